package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Stand-in: the chat packet (text a). */
public class pe extends ki {
    public String a;

    public pe() {}

    public pe(String text) {
        this.a = text.length() > 119 ? text.substring(0, 119) : text;
    }

    public void a(DataInputStream in) {
        // Wraps read errors unchecked; the game's packet methods throw IOException directly.
        try { a = in.readUTF(); } catch (IOException e) { throw new java.io.UncheckedIOException(e); }
    }
    public void a(DataOutputStream out) {
        try { out.writeUTF(a); } catch (IOException e) { throw new java.io.UncheckedIOException(e); }
    }
    public void a(ti handler) { ((nb) handler).a(this); }
    public int a() { return a.length(); }
}
