package unnamed;

/** Stand-in: the entity render dispatcher: instance a, camera position b c d, viewer h, view yaw i and pitch j. */
public class th {
    public static th a = new th();
    public static double b, c, d;
    public final ra f = new ra();
    public ls h;
    public float i, j;
    private final bw renderer = new bw();

    /** The renderer for an entity. */
    public bw a(sn entity) {
        return renderer;
    }
}
