package unnamed;

/**
 * Stand-in: a chunk column of 16 x 128 x 16 blocks (index x << 11 | z << 7 | y), with metadata and
 * the two light channels as nibbles, at chunk position (j, k) of world d.
 */
public class lm {
    public final byte[] b = new byte[32768];
    final byte[] meta = new byte[16384], sky = new byte[16384], block = new byte[16384];
    public final fd d;
    public final int j, k;
    /** Changed since saved. */
    public boolean u;
    /** The entities in it, by 16-block slice of height. */
    public final java.util.List[] entities = new java.util.List[8];

    public lm(fd world, int x, int z) {
        this.d = world;
        this.j = x;
        this.k = z;
        java.util.Arrays.fill(sky, (byte) 0xFF);
        for (int i = 0; i < entities.length; i++) entities[i] = new java.util.ArrayList();
    }

    static int index(int x, int y, int z) {
        return x << 11 | z << 7 | y;
    }

    static int nibble(byte[] values, int index) {
        return values[index >> 1] >> ((index & 1) << 2) & 15;
    }

    static void nibble(byte[] values, int index, int value) {
        int shift = (index & 1) << 2;
        values[index >> 1] = (byte) (values[index >> 1] & ~(15 << shift) | (value & 15) << shift);
    }

    /** Set when a lit block is drawn, so the chunk is redrawn as light changes (readable name: the mod names it only so). */
    public static boolean dirty;

    // Readable names below: the mod names these chunk reads only so.
    /** A block of the column (the patched chunk lets the cubic client answer in its world). */
    public int getBlockID(int x, int y, int z) {
        Object cubic = PatchHooks.call("VeilCubeClient", "legacyBlockRead", this, index(x, y, z));
        return cubic == null ? b[index(x, y, z)] & 0xFF : (Integer) cubic;
    }

    public int getBlockMetadata(int x, int y, int z) {
        return nibble(meta, index(x, y, z));
    }

    public ow getChunkBlockTileEntity(int x, int y, int z) {
        return d.b(j * 16 + x, y, k * 16 + z);
    }

    public int getSavedLightValue(eb type, int x, int y, int z) {
        return nibble(type == eb.a ? sky : block, index(x, y, z));
    }

    /** The brighter of sky light (less the darkening) and block light. */
    public int getBlockLightValue(int x, int y, int z, int skyDarkening) {
        return Math.max(getSavedLightValue(eb.a, x, y, z) - skyDarkening, getSavedLightValue(eb.b, x, y, z));
    }

    /** Marks the chunk changed. */
    public void a() {
        u = true;
    }
}
