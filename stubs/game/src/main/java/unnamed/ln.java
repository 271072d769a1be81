package unnamed;

/** Stand-in: a block material (air, water, lava, rock, wood...). */
public class ln {
    public static final ln a = new ln(false, false), b = new ln(true, false), c = new ln(true, false),
            d = new ln(false, false), g = new ln(false, true), h = new ln(false, true);
    private final boolean solid, liquid;

    public ln(boolean solid, boolean liquid) {
        this.solid = solid;
        this.liquid = liquid;
    }

    /** Solid. */
    public boolean c() { return solid; }

    /** Liquid. */
    public boolean d() { return liquid; }

    /** Blocks sight (readable name: the mod names it only so). */
    public boolean isOpaque() { return solid; }
}
