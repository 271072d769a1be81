package unnamed;

/** Stand-in: what a crosshair hit is: a a block, b an entity. */
public final class jg {
    public static final jg a = new jg(), b = new jg();

    private jg() {}
}
