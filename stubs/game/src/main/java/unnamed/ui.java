package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Stand-in: the sign text packet (position a b c with y as a short on the wire, four lines d). */
public class ui extends ki {
    public int a, b, c;
    public String[] d = {"", "", "", ""};

    public void a(DataInputStream in) {
        try {
            a = in.readInt(); b = in.readShort(); c = in.readInt();
            for (int i = 0; i < 4; i++) d[i] = in.readUTF();
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public void a(DataOutputStream out) {
        try {
            out.writeInt(a); out.writeShort(b); out.writeInt(c);
            for (int i = 0; i < 4; i++) out.writeUTF(d[i]);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public void a(ti handler) { ((nb) handler).a(this); }
    public int a() { return 10 + d[0].length() + d[1].length() + d[2].length() + d[3].length(); }
}
