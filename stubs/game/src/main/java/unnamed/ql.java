package unnamed;

/** Stand-in: a world provider: no-sky flag e, light brightness table f, dimension g. */
public class ql {
    public boolean e;
    public final float[] f = new float[16];
    public int g;

    public ql() {
        for (int i = 0; i <= 15; i++) {
            float dark = 1.0F - i / 15.0F;
            f[i] = (1.0F - dark) / (dark * 3.0F + 1.0F) * 0.95F + 0.05F;
        }
    }
}
