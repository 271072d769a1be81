/*
 * Packet 251 carrying one SkinBinary.Frame. It is read and written with SkinBinary, sized with
 * SkinBinary.size, and handed to VeilSkinClient.receivePacket only when the handler is an nb.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import veil.skin.SkinBinary;

public final class VeilSkinPacket extends ki {
    public static final int ID=251;
    private static boolean registered;
    public SkinBinary.Frame frame=SkinBinary.empty(1);

    public VeilSkinPacket(){}
    public VeilSkinPacket(SkinBinary.Frame frame){this.frame=frame;}

    /**
     * Synchronized with the flag, so ki.a runs once however often this is called.
     */
    public static synchronized void register(){
        if(registered)return;
        ki.a(ID,true,true,VeilSkinPacket.class);
        registered=true;
    }

    @Override
    public void a(DataInputStream input){
        // IOException is rethrown unchecked because these overrides declare none.
        try{frame=SkinBinary.read(input);}catch(IOException e){throw new RuntimeException(e);}
    }

    @Override
    public void a(DataOutputStream output){
        try{SkinBinary.write(frame,output);}catch(IOException e){throw new RuntimeException(e);}
    }

    @Override
    public void a(ti handler){
        if(handler instanceof nb) VeilSkinClient.receivePacket((nb)handler,frame);
    }

    @Override
    public int a(){return SkinBinary.size(frame);}
}
