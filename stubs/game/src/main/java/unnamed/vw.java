package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Stand-in: the multi-block change packet (chunk a c, count b). */
public class vw extends ki {
    public int a; short b; int c;

    public vw() {}

    public vw(int a, short b, int c) { this.a = a; this.b = b; this.c = c; }

    public void a(DataInputStream in) throws IOException { a = in.readInt(); b = in.readShort(); c = in.readInt(); }
    public void a(DataOutputStream out) throws IOException { out.writeInt(a); out.writeShort(b); out.writeInt(c); }
    public void a(ti handler) { ((nb) handler).a(this); }
    public int a() { return 10; }
}
