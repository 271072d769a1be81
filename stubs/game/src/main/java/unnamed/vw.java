package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Stand-in: the note block packet (position a b c with y as a short on the wire, instrument d, pitch e). */
public class vw extends ki {
    public int a, b, c, d, e;

    public void a(DataInputStream in) throws IOException { a = in.readInt(); b = in.readShort(); c = in.readInt(); d = in.read(); e = in.read(); }
    public void a(DataOutputStream out) throws IOException { out.writeInt(a); out.writeShort(b); out.writeInt(c); out.write(d); out.write(e); }
    public void a(ti handler) { ((nb) handler).a(this); }
    public int a() { return 12; }
}
