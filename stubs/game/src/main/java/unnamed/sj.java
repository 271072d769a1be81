package unnamed;

/** Stand-in: the font renderer: 6 pixels a character (formatting codes take none), 8 high; it keeps the texts drawn this frame. */
public class sj {
    /** Texts drawn since the frame began, as "x,y text". */
    public final java.util.List<String> drawn = new java.util.ArrayList<String>();

    /** Width of a text. */
    public int a(String text) {
        if (text == null) return 0;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) i++;
            else width += 6;
        }
        return width;
    }

    /** Draws text. */
    public void a(String text, int x, int y, int color) {
        drawn.add(x + "," + y + " " + text);
    }

    /** Draws text with a shadow. */
    public void b(String text, int x, int y, int color) {
        a(text, x + 1, y + 1, color);
        a(text, x, y, color);
    }
}
