package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Stand-in: the vehicle spawn packet (entity a, position b c d, type h, owner i). */
public class so extends ki {
    public int a; int b; int c; int d; int h; int i;

    public so() {}

    public so(int a, int b, int c, int d, int h, int i) { this.a = a; this.b = b; this.c = c; this.d = d; this.h = h; this.i = i; }

    public void a(DataInputStream in) {
        // Read errors are wrapped unchecked here, unlike the game's packets, whose read method
        // throws IOException.
        try { a = in.readInt(); b = in.readInt(); c = in.readInt(); d = in.readInt(); h = in.readInt(); i = in.readInt(); } catch (IOException e) { throw new java.io.UncheckedIOException(e); }
    }
    public void a(DataOutputStream out) {
        try { out.writeInt(a); out.writeInt(b); out.writeInt(c); out.writeInt(d); out.writeInt(h); out.writeInt(i); } catch (IOException e) { throw new java.io.UncheckedIOException(e); }
    }
    public void a(ti handler) { ((nb) handler).a(this); }
    public int a() { return 24; }
}
