/*
 * Packet 250 carries one kind byte, read unsigned and passed to VeilEncounterClient.receivePacket
 * when the handler is an nb.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Single-byte encounter state messages. */
public final class VeilEncounterPacket extends ki {
  public static final int ID=250, HELLO=1, SEEN=2, UNSEEN=3, ALREADY_SEEN=4, SAVED=5;
  private static boolean registered;
  public int kind;

  public VeilEncounterPacket(){}
  public VeilEncounterPacket(int kind){this.kind=kind;}

  public static synchronized void register(){
    // The flag makes repeat calls no-ops, and synchronized stops two threads from both
    // registering.
    if(!registered){a(ID,true,true,VeilEncounterPacket.class);registered=true;}
  }

  /**
   * Yields 0..255, matching the kind constants.
   */
  @Override public void a(DataInputStream in){try{kind=in.readUnsignedByte();}catch(IOException e){throw new RuntimeException(e);} }
  /**
   * writeByte keeps only the low 8 bits; for example, a kind of 257 arrives as 1.
   */
  @Override public void a(DataOutputStream out){try{out.writeByte(kind);}catch(IOException e){throw new RuntimeException(e);} }
  @Override public void a(ti raw){if(raw instanceof nb)VeilEncounterClient.receivePacket((nb)raw,kind);}
  /**
   * The size is the single kind byte.
   */
  @Override public int a(){return 1;}
}
