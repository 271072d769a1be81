package unnamed;

/** Stand-in: the game's math helper. */
public final class in {
    private in() {}

    /** Floor to int. */
    public static int b(double value) {
        int whole = (int) value;
        return value < whole ? whole - 1 : whole;
    }
}
