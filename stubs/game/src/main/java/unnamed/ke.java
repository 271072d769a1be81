package unnamed;

/** Stand-in: a button: id f, position a b, size c d, label e, enabled g, visible h. */
public class ke extends ub {
    public int a, b, c, d;
    public String e;
    public int f;
    public boolean g = true, h = true;

    public ke(int id, int x, int y, int width, int height, String label) {
        this.f = id;
        this.a = x;
        this.b = y;
        this.c = width;
        this.d = height;
        this.e = label;
    }

    public ke(int id, int x, int y, String label) {
        this(id, x, y, 200, 20, label);
    }

    /** Draws the button. */
    public void a(net.minecraft.client.Minecraft game, int mouseX, int mouseY) {
        if (!h) return;
        a(a, b, a + c, b + d, g ? 0xFF6F6F6F : 0xFF2F2F2F);
        a(game.q, e, a + c / 2, b + (d - 8) / 2, g ? 0xE0E0E0 : 0xA0A0A0);
    }

    /** True when a click at the point presses it. */
    public boolean c(net.minecraft.client.Minecraft game, int mouseX, int mouseY) {
        return g && h && mouseX >= a && mouseY >= b && mouseX < a + c && mouseY < b + d;
    }
}
