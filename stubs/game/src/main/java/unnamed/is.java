package unnamed;

/** Stand-in: a shaped recipe: a width x height grid of ingredients (null = empty) and its result. */
public class is implements dt {
    public final int a, b;
    public final iz[] c;
    private final iz d;

    public is(int width, int height, iz[] items, iz result) {
        this.a = width;
        this.b = height;
        this.c = items;
        this.d = result;
    }

    public iz b() { return d; }
}
