/*
 * Packet 249 carries a CubeWire frame both ways. Outgoing frames pass through
 * VeilCubeClient.outgoing in the constructor and are serialized with write. Incoming bytes are
 * parsed by CubeWire.read and handed to VeilCubeClient.receive.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import veil.cubic.CubeWire;

/** Carries cubic frames between client and server. */
public final class VeilCubePacket extends ki {
  /**
   * A default frame keeps the field non-null for packets made by the no-argument constructor
   * before a read fills them.
   */
  public CubeWire frame = new CubeWire();
  public VeilCubePacket(){}
  public VeilCubePacket(CubeWire source){frame=VeilCubeClient.outgoing(source);}

  public static void register(){a(249,true,true,VeilCubePacket.class);}

  @Override public void a(DataInputStream in){
    // The IOException is rethrown unchecked, with the cause kept.
    try{frame=CubeWire.read(in);}catch(IOException e){throw new IllegalArgumentException("Bad cubic server packet",e);}
  }

  @Override public void a(DataOutputStream out){
    try{frame.write(out);}catch(IOException e){throw new IllegalArgumentException("Bad cubic client packet",e);}
  }

  /**
   * Frames reaching any handler that is not an nb are dropped.
   */
  @Override public void a(ti handler){if(handler instanceof nb)VeilCubeClient.receive((nb)handler,frame);}
  @Override public int a(){return frame.size();}
}
