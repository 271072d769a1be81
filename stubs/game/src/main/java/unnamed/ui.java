package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Stand-in: the sign text packet (position a b c). */
public class ui extends ki {
    public int a; int b; int c;

    public ui() {}

    public ui(int a, int b, int c) { this.a = a; this.b = b; this.c = c; }

    public void a(DataInputStream in) throws IOException { a = in.readInt(); b = in.readInt(); c = in.readInt(); }
    public void a(DataOutputStream out) throws IOException { out.writeInt(a); out.writeInt(b); out.writeInt(c); }
    public void a(ti handler) { ((nb) handler).a(this); }
    public int a() { return 12; }
}
