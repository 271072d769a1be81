package unnamed;

import org.lwjgl.input.Keyboard;

/** Stand-in: the chat screen: typed text a, Enter sends it (in a local world the patched game lets the mobile chat show it). */
public class gc extends da {
    protected String a = "";

    public gc() {}

    public void b() { Keyboard.enableRepeatEvents(true); }
    public void h() { Keyboard.enableRepeatEvents(false); }

    protected void a(char character, int key) {
        if (key == Keyboard.KEY_ESCAPE) {
            b.a((da) null);
        } else if (key == Keyboard.KEY_RETURN) {
            String line = a.trim();
            if (line.length() > 0 && b.h instanceof tk && ((tk) b.h).bN != null) ((tk) b.h).bN.b(new pe(line));
            else if (line.length() > 0) PatchHooks.call("VeilMobileChat", "local", b, line);
            b.a((da) null);
        } else if (key == Keyboard.KEY_BACK) {
            if (a.length() > 0) a = a.substring(0, a.length() - 1);
        } else if (character >= ' ' && a.length() < 100) {
            a += character;
        }
    }
}
