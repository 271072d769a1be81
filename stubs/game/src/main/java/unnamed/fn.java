package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Stand-in: the block change packet (position a b c, block d, metadata e). */
public class fn extends ki {
    public int a; int b; int c; byte d; int e;

    public fn() {}

    public fn(int a, int b, int c, byte d, int e) { this.a = a; this.b = b; this.c = c; this.d = d; this.e = e; }

    public void a(DataInputStream in) throws IOException { a = in.readInt(); b = in.readInt(); c = in.readInt(); d = in.readByte(); e = in.readInt(); }
    public void a(DataOutputStream out) throws IOException { out.writeInt(a); out.writeInt(b); out.writeInt(c); out.writeByte(d); out.writeInt(e); }
    public void a(ti handler) { ((nb) handler).a(this); }
    public int a() { return 17; }
}
