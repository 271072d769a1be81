/*
 * Caches the chunks that cover a block box and answers block id, metadata, tile entity, light and
 * material queries by block coordinates. The constructor turns the corner coordinates into chunk
 * coordinates with >> 4, which rounds down for negatives too, and stores each chunk from
 * world.getChunkFromChunkCoords in an array indexed from minChunkX and minChunkZ. Block id, tile
 * entity, metadata and brightness lookups first ask VeilCubeClient.active for the y level and hand
 * the query to VeilCubeClient when it agrees. Otherwise they read the cached chunk, using the low
 * four bits of x and z as local coordinates.
 */
package unnamed;

public class ChunkRegion extends ew {
    public int minChunkX;
    public int minChunkZ;
    public lm[][] chunks;
    public fd world;

    public ChunkRegion(fd world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        super(world);
        this.world = world;
        this.minChunkX = minX >> 4;
        this.minChunkZ = minZ >> 4;
        int maxChunkX = maxX >> 4;
        int maxChunkZ = maxZ >> 4;
        // Example: minX = -20 and maxX = 20 give chunks -2 to 1, a width of 4.
        this.chunks = new lm[maxChunkX - this.minChunkX + 1][maxChunkZ - this.minChunkZ + 1];
        for (int cx = this.minChunkX; cx <= maxChunkX; ++cx) {
            for (int cz = this.minChunkZ; cz <= maxChunkZ; ++cz) {
                this.chunks[cx - this.minChunkX][cz - this.minChunkZ] = world.getChunkFromChunkCoords(cx, cz);
            }
        }
    }

    public int a(int x, int y, int z) {
        if (VeilCubeClient.active(this.world, y)) {
            return VeilCubeClient.block(this.world, x, y, z);
        }
        // Heights outside 0..127 count as empty, id 0.
        if (y < 0) {
            return 0;
        }
        if (y >= 128) {
            return 0;
        }
        int cx = (x >> 4) - this.minChunkX;
        int cz = (z >> 4) - this.minChunkZ;
        // Only this lookup bounds-checks the array and returns 0 for a chunk outside the region or
        // null; getTileEntity, getLightValueAt and e index it directly, so their x and z must fall
        // inside the region.
        if (cx < 0 || cx >= this.chunks.length || cz < 0 || cz >= this.chunks[cx].length) {
            return 0;
        }
        lm chunk = this.chunks[cx][cz];
        if (chunk == null) {
            return 0;
        }
        // x = -1 gives chunk -1 and local column 15.
        return chunk.getBlockID(x & 0xF, y, z & 0xF);
    }

    public ow getTileEntity(int x, int y, int z) {
        if (VeilCubeClient.active(this.world, y)) {
            return VeilCubeClient.tile(this.world, x, y, z);
        }
        int cx = (x >> 4) - this.minChunkX;
        int cz = (z >> 4) - this.minChunkZ;
        return this.chunks[cx][cz].getChunkBlockTileEntity(x & 0xF, y, z & 0xF);
    }

    public float getBrightnessAtLeast(int x, int y, int z, int minLight) {
        if (VeilCubeClient.active(this.world, y)) {
            return VeilCubeClient.brightness(this.world, x, y, z, minLight);
        }
        int light = this.getLightLevel(x, y, z);
        // The light level is raised to at least minLight before it indexes world.t.f.
        if (light < minLight) {
            light = minLight;
        }
        return this.world.t.f[light];
    }

    public float getBrightness(int x, int y, int z) {
        if (VeilCubeClient.active(this.world, y)) {
            return VeilCubeClient.brightness(this.world, x, y, z, 0);
        }
        return this.world.t.f[this.getLightLevel(x, y, z)];
    }

    public int getLightLevel(int x, int y, int z) {
        return this.getLightValueAt(x, y, z, true);
    }

    public int getLightValueAt(int x, int y, int z, boolean edgeCheck) {
        // Coordinates this far out return full light 15 without touching the chunks.
        if (x < -32000000 || z < -32000000 || x >= 32000000 || z > 32000000) {
            return 15;
        }
        if (edgeCheck) {
            int id = this.a(x, y, z);
            // Для плит, пашни и ступенек берётся самый яркий из соседей.
            if (id == uu.stairSingle.bn || id == uu.tilledField.bn || id == uu.stairCompactPlanks.bn || id == uu.stairCompactCobblestone.bn) {
                // Neighbours are read with edgeCheck false, so a neighbour of the same kind does
                // not recurse again; the block below is not among the five.
                int up = this.getLightValueAt(x, y + 1, z, false);
                int east = this.getLightValueAt(x + 1, y, z, false);
                int west = this.getLightValueAt(x - 1, y, z, false);
                int south = this.getLightValueAt(x, y, z + 1, false);
                int north = this.getLightValueAt(x, y, z - 1, false);
                if (east > up) {
                    up = east;
                }
                if (west > up) {
                    up = west;
                }
                if (south > up) {
                    up = south;
                }
                if (north > up) {
                    up = north;
                }
                return up;
            }
        }
        if (y < 0) {
            return 0;
        }
        if (y >= 128) {
            // Above the top, light is 15 minus world.f, kept at 0 or more: world.f = 4 gives 11,
            // world.f = 20 gives 0.
            int skyLight = 15 - this.world.f;
            if (skyLight < 0) {
                skyLight = 0;
            }
            return skyLight;
        }
        int cx = (x >> 4) - this.minChunkX;
        int cz = (z >> 4) - this.minChunkZ;
        return this.chunks[cx][cz].getBlockLightValue(x & 0xF, y, z & 0xF, this.world.f);
    }

    public int e(int x, int y, int z) {
        if (VeilCubeClient.active(this.world, y)) {
            return VeilCubeClient.metadata(this.world, x, y, z);
        }
        if (y < 0) {
            return 0;
        }
        if (y >= 128) {
            return 0;
        }
        int cx = (x >> 4) - this.minChunkX;
        int cz = (z >> 4) - this.minChunkZ;
        return this.chunks[cx][cz].getBlockMetadata(x & 0xF, y, z & 0xF);
    }

    public ln getBlockState(int x, int y, int z) {
        int id = this.a(x, y, z);
        // Id 0 maps to ln.a; any other id must have an entry in uu.m.
        if (id == 0) {
            return ln.a;
        }
        return uu.m[id].bA;
    }

    public WorldChunkManager getWorldInfo() {
        return this.world.getWorldChunkManager();
    }

    public boolean isNormalCube(int x, int y, int z) {
        uu block = uu.m[this.a(x, y, z)];
        // An id with no registered block counts as not a cube.
        if (block == null) {
            return false;
        }
        return block.c();
    }

    public boolean isSolidFullCube(int x, int y, int z) {
        uu block = uu.m[this.a(x, y, z)];
        if (block == null) {
            return false;
        }
        return block.bA.isOpaque() && block.d();
    }
}
