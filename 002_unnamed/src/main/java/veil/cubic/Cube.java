/*
 * Stores one cube of blocks: one byte of block id per position and three 4-bit arrays for
 * metadata, block light and sky light, packed two values per byte. All four arrays share the 0 to
 * 4095 index from index(). change validates and writes all four values for one index and marks the
 * cube dirty. copy duplicates the arrays and the runtime data for the same position, but leaves
 * the copy's dirty flag false.
 */
package veil.cubic;

/** Fixed-size 16x16x16 block cube. */
public final class Cube {

    public final CubePos pos;
    public final byte[] blocks = new byte[4096];
    public final byte[] metadata = new byte[2048];
    public final byte[] blockLight = new byte[2048];
    public final byte[] skyLight = new byte[2048];

    /**
     * Set by change; CubeLeaseProvider saves cubes that have this flag set.
     */
    public boolean dirty;

    /** Opaque runtime data carried with the cube. */
    public byte[] runtimeData = new byte[0];

    public Cube(CubePos pos) {
        this.pos = pos;
    }

    public static int index(int x, int y, int z) {
        // OR-ing the three coordinates and testing for a negative result rejects any negative
        // coordinate in one test.
        if ((x | y | z) < 0 || x > 15 || y > 15 || z > 15) {
            throw new IllegalArgumentException("Local block coordinate outside cube");
        }
        // The layout is x*256 + z*16 + y, so y varies fastest; for example, (1,2,3) gives 256 + 48
        // + 2 = 306.
        return (x << 8) | (z << 4) | y;
    }

    public static int nibble(byte[] values, int index) {
        // Even indexes read the low four bits and odd indexes read the high four bits of byte
        // index/2; for example, index 5 reads bits 4 to 7 of byte 2.
        return ((values[index >> 1] & 0xFF) >> ((index & 1) * 4)) & 15;
    }

    public static void nibble(byte[] values, int index, int value) {
        if (value < 0 || value > 15) {
            throw new IllegalArgumentException("Nibble value out of range");
        }
        int shift = (index & 1) * 4;
        // Only the target half is cleared before the value is OR-ed in, so the neighbouring nibble
        // is kept.
        values[index >> 1] = (byte) ((values[index >> 1] & 0xFF & ~(15 << shift)) | (value << shift));
    }

    public int block(int x, int y, int z) {
        // The & 0xFF mask returns ids 128 to 255 as positive values.
        return blocks[index(x, y, z)] & 0xFF;
    }

    public void change(int index, int block, int meta, int blockLight, int skyLight) {
        // Every argument is checked before any array is written, so a rejected change leaves the
        // cube unchanged.
        if (index < 0 || index >= 4096 || block < 0 || block > 255) {
            throw new IllegalArgumentException("Invalid cube block change");
        }
        if (meta < 0 || meta > 15 || blockLight < 0 || blockLight > 15 || skyLight < 0 || skyLight > 15) {
            throw new IllegalArgumentException("Invalid cube light or metadata");
        }
        blocks[index] = (byte) block;
        nibble(metadata, index, meta);
        nibble(this.blockLight, index, blockLight);
        nibble(this.skyLight, index, skyLight);
        dirty = true;
    }

    public Cube copy() {
        Cube copy = new Cube(pos);
        System.arraycopy(blocks, 0, copy.blocks, 0, blocks.length);
        System.arraycopy(metadata, 0, copy.metadata, 0, metadata.length);
        System.arraycopy(blockLight, 0, copy.blockLight, 0, blockLight.length);
        System.arraycopy(skyLight, 0, copy.skyLight, 0, skyLight.length);
        copy.runtimeData = runtimeData.clone();
        return copy;
    }
}
