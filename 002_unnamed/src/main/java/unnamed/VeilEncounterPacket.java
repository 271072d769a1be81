package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Single-byte encounter state messages. */
public final class VeilEncounterPacket extends Packet {
  public static final int ID=250, HELLO=1, SEEN=2, UNSEEN=3, ALREADY_SEEN=4, SAVED=5;
  private static boolean registered;
  public int kind;

  public VeilEncounterPacket(){}
  public VeilEncounterPacket(int kind){this.kind=kind;}

  public static synchronized void register(){
    if(!registered){addMapping(ID,true,true,VeilEncounterPacket.class);registered=true;}
  }

  @Override public void read(DataInputStream in){try{kind=in.readUnsignedByte();}catch(IOException e){throw new RuntimeException(e);} }
  @Override public void write(DataOutputStream out){try{out.writeByte(kind);}catch(IOException e){throw new RuntimeException(e);} }
  @Override public void handle(PacketHandler raw){if(raw instanceof NetHandler)VeilEncounterClient.receivePacket((NetHandler)raw,kind);}
  @Override public int size(){return 1;}
}
