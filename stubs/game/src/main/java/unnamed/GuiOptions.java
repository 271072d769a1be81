package unnamed;

/** Stand-in: the options screen (readable name: the mod names it only so); Done goes back. */
public class GuiOptions extends da {
    private final da a;
    public final kv i;

    public GuiOptions(da parent, kv settings) {
        this.a = parent;
        this.i = settings;
    }

    public void b() {
        e.add(new ke(200, c / 2 - 100, d / 6 + 168, "Done"));
    }

    protected void a(ke button) {
        if (button.f == 200) b.a(a);
    }
}
