package unnamed;

/** Stand-in: the tessellator: batches quads (counted) and draws them. */
public class nw {
    public static final nw a = new nw();
    public int vertices, drawn;
    /** The colour of the next vertices. */
    public int color = 0xFFFFFF;

    public void b() {
        vertices = 0;
    }

    public void a(double x, double y, double z, double u, double v) {
        vertices++;
    }

    /** Sets the normal. */
    public void a(float x, float y, float z) {}

    public int a() {
        int count = vertices;
        drawn += count;
        vertices = 0;
        return count;
    }
}
