package unnamed;

/** Stand-in: a light channel: a sky, b block. */
public final class eb {
    public static final eb a = new eb(15), b = new eb(0);
    /** The level where nothing is stored. */
    public final int c;

    private eb(int defaultValue) {
        this.c = defaultValue;
    }
}
