package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;

/**
 * Stand-in: the world the client plays in: chunk columns, entities (b; players d), tile entities,
 * time and light. Where the patched game asks the cubic-world client first (block, metadata,
 * light lookups and block changes while it is active), this world does the same through
 * PatchHooks.
 */
public class fd implements xp {
    /** Remote (a network game's world). */
    public boolean B;
    public final List b = new ArrayList();
    public final List d = new ArrayList();
    /** Sky light subtracted by the time of day. */
    public int f;
    public final ql t = new ql();
    private final Map<Long, lm> chunks = new HashMap<Long, lm>();
    private final Map<Long, ow> tiles = new HashMap<Long, ow>();
    private long time;
    private final WorldChunkManager biomes = new WorldChunkManager();

    private static long key(int x, int z) {
        return (long) x << 32 | z & 0xFFFFFFFFL;
    }

    /** The chunk holding the column, loading (creating) it when asked. */
    public lm c(int chunkX, int chunkZ, boolean load) {
        lm chunk = chunks.get(key(chunkX, chunkZ));
        if (chunk == null && load) {
            chunks.put(key(chunkX, chunkZ), chunk = new lm(this, chunkX, chunkZ));
            if (!B) generate(chunk);
        }
        return chunk;
    }

    /**
     * A local world's new chunk: flat land (stone, three layers of dirt, grass at 63), then its
     * features from the patched game's generators: dungeon tries underground and one tree.
     */
    private void generate(lm chunk) {
        for (int x = 0; x < 16; x++)
            for (int z = 0; z < 16; z++)
                for (int y = 0; y < 64; y++) chunk.b[lm.index(x, y, z)] = (byte) (y < 60 ? 1 : y < 63 ? 3 : 2);
        java.util.Random random = new java.util.Random(chunk.j * 341873128712L + chunk.k * 132897987541L);
        int baseX = chunk.j * 16, baseZ = chunk.k * 16;
        for (int i = 0; i < 8; i++)
            PatchHooks.generate("DungeonGenerator", this, random, baseX + 4 + random.nextInt(8), 5 + random.nextInt(50), baseZ + 4 + random.nextInt(8));
        PatchHooks.generate("TreeFeature", this, random, baseX + 2 + random.nextInt(12), 64, baseZ + 2 + random.nextInt(12));
    }

    private lm chunk(int x, int y, int z) {
        return y < 0 || y >= 128 ? null : c(x >> 4, z >> 4, false);
    }

    public long t() { return time; }
    public void a(long worldTime) { time = worldTime; }

    /** Random display ticks of the blocks around a point (particles, as the game shows them near the player). */
    public void displayTick(int x, int y, int z, java.util.Random random) {
        for (int i = 0; i < 1000; i++) {
            int bx = x + random.nextInt(33) - 16, by = y + random.nextInt(33) - 16, bz = z + random.nextInt(33) - 16;
            uu block = uu.m[a(bx, by, bz) & 0xFF];
            if (block != null) block.b(this, bx, by, bz, random);
        }
    }

    /** One world tick: time moves on and entities take their tick. */
    public void k() {
        time++;
        f = (int) (11.0F * Math.max(0.0, Math.cos((time % 24000L) / 24000.0 * 2 * Math.PI) * -2.0 + 0.5 > 1 ? 1 : 0));
        for (Object entity : new ArrayList(b)) update((sn) entity);
    }

    /**
     * An entity's tick where the world within the tick radius is loaded, over the heights the
     * patched world asks the cubic client for (else 32 blocks, 0 to 128); below the void the
     * entity is gone, else it is filed under its chunk's slice.
     */
    private void update(sn entity) {
        int x = in.b(entity.aM), z = in.b(entity.aO);
        Object radius = PatchHooks.call("VeilCubeClient", "entityTickRadius", this);
        Object low = PatchHooks.call("VeilCubeClient", "entityMinimumY", this, entity), high = PatchHooks.call("VeilCubeClient", "entityMaximumY", this, entity);
        int r = radius == null ? 32 : (Integer) radius;
        if (!a(x - r, low == null ? 0 : (Integer) low, z - r, x + r, high == null ? 128 : (Integer) high, z + r)) return;
        entity.w_();
        Object floor = PatchHooks.call("VeilCubeClient", "voidLimit", this);
        if (entity.aN < (floor == null ? -64.0D : (Double) floor)) {
            entity.be = true;
            b.remove(entity);
            d.remove(entity);
            return;
        }
        int chunkY = in.b(entity.aN / 16.0D);
        if (entity.added && entity.chunkX == x >> 4 && entity.chunkY == chunkY && entity.chunkZ == z >> 4) return;
        if (entity.added) for (List slice : c(entity.chunkX, entity.chunkZ, true).entities) slice.remove(entity);
        Object clamped = PatchHooks.call("VeilCubeClient", "clampEntitySlice", chunkY);
        int slice = clamped == null ? Math.max(0, Math.min(7, chunkY)) : (Integer) clamped;
        c(x >> 4, z >> 4, true).entities[slice].add(entity);
        Object stored = PatchHooks.call("VeilCubeClient", "storedEntityCubeY", entity, slice);
        entity.added = true;
        entity.chunkX = x >> 4;
        entity.chunkY = stored == null ? slice : (Integer) stored;
        entity.chunkZ = z >> 4;
    }

    /** Whether the blocks of a box are all loaded; the patched world asks the cubic client for a box beyond the old height. */
    public boolean a(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        if (PatchHooks.bool("VeilCubeClient", "extendedBox", this, minY, maxY)) {
            return PatchHooks.bool("VeilCubeClient", "loadedBox", this, minX, minY, minZ, maxX, maxY, maxZ);
        }
        if (maxY < 0 || minY >= 128) return false;
        for (int x = minX >> 4; x <= maxX >> 4; x++)
            for (int z = minZ >> 4; z <= maxZ >> 4; z++) if (c(x, z, false) == null) return false;
        return true;
    }

    /** Block exists (its chunk is loaded). */
    public boolean i(int x, int y, int z) {
        if (PatchHooks.cubic(this, y)) return PatchHooks.bool("VeilCubeClient", "loaded", this, x, y, z);
        return chunk(x, y, z) != null;
    }

    public int a(int x, int y, int z) {
        if (PatchHooks.cubic(this, y)) return PatchHooks.integer("VeilCubeClient", "block", this, x, y, z);
        lm chunk = chunk(x, y, z);
        return chunk == null ? 0 : chunk.b[lm.index(x & 15, y, z & 15)] & 0xFF;
    }

    public int e(int x, int y, int z) {
        if (PatchHooks.cubic(this, y)) return PatchHooks.integer("VeilCubeClient", "metadata", this, x, y, z);
        lm chunk = chunk(x, y, z);
        return chunk == null ? 0 : lm.nibble(chunk.meta, lm.index(x & 15, y, z & 15));
    }

    /** Sets a block and its metadata, relights around it and marks it for redraw. */
    public boolean b(int x, int y, int z, int id, int metadata) {
        if (PatchHooks.cubic(this, y)) return PatchHooks.bool("VeilCubeClient", "set", this, x, y, z, id, metadata);
        lm chunk = chunk(x, y, z);
        if (chunk == null) return false;
        int index = lm.index(x & 15, y, z & 15);
        chunk.b[index] = (byte) id;
        lm.nibble(chunk.meta, index, metadata);
        lm.nibble(chunk.block, index, uu.s[id & 0xFF]);
        tiles.remove(key(x, z) * 131 + y);
        if (uu.m[id & 0xFF] instanceof rw) {
            ow tile = ((rw) uu.m[id & 0xFF]).a_();
            tile.d = this;
            tile.e = x;
            tile.f = y;
            tile.g = z;
            tiles.put(key(x, z) * 131 + y, tile);
        }
        chunk.a();
        PatchHooks.call("VeilSurvivalClient", "changed", chunk, x & 15, y, z & 15);
        b(x - 1, y - 1, z - 1, x + 1, y + 1, z + 1);
        return true;
    }

    /** Saved light of a channel. */
    public int a(eb type, int x, int y, int z) {
        if (PatchHooks.cubic(this, y)) return PatchHooks.integer("VeilCubeClient", "savedLight", this, type, x, y, z);
        lm chunk = chunk(x, y, z);
        if (chunk == null) return type.c;
        return lm.nibble(type == eb.a ? chunk.sky : chunk.block, lm.index(x & 15, y, z & 15));
    }

    public void a(eb type, int x, int y, int z, int value) {
        lm chunk = chunk(x, y, z);
        if (chunk != null) lm.nibble(type == eb.a ? chunk.sky : chunk.block, lm.index(x & 15, y, z & 15), value);
    }

    /** Combined light with the sky darkened by the time of day. */
    public int l(int x, int y, int z) {
        return Math.max(a(eb.a, x, y, z) - f, a(eb.b, x, y, z));
    }

    public float c(int x, int y, int z) {
        return t.f[Math.max(0, Math.min(15, l(x, y, z)))];
    }

    public ow b(int x, int y, int z) {
        if (PatchHooks.cubic(this, y)) return (ow) PatchHooks.call("VeilCubeClient", "tile", this, x, y, z);
        return tiles.get(key(x, z) * 131 + y);
    }

    public void a(Collection added) {
        for (Object tile : added) {
            ow entity = (ow) tile;
            tiles.put(key(entity.e, entity.g) * 131 + entity.f, entity);
        }
    }

    /** Marks the block range for redraw. */
    public void b(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        Minecraft.redraw(this, minX, minY, minZ, maxX, maxY, maxZ);
    }

    public void a(String particle, double x, double y, double z, double vx, double vy, double vz) {}
    /** A sound at a point, played by the game's sound manager while this world is shown. */
    public void a(double x, double y, double z, String sound, float volume, float pitch) {
        Minecraft game = Minecraft.instance();
        if (game != null && game.f == this) game.B.b(sound, (float) x, (float) y, (float) z, volume, pitch);
    }
    /** A sound at an entity, played by the game's sound manager. */
    public void a(sn entity, String sound, float volume, float pitch) {
        a(entity.aM, entity.aN, entity.aO, sound, volume, pitch);
    }

    /** Boxes of the solid blocks the box overlaps, in loaded columns (the patched world asks the cubic client which are). */
    public List a(sn entity, eq box) {
        List boxes = new ArrayList();
        for (int x = in.b(box.a); x < in.b(box.d + 1); x++)
            for (int z = in.b(box.c); z < in.b(box.f + 1); z++) {
                Object loaded = PatchHooks.call("VeilCubeClient", "collisionLoaded", this, x, 64, z, box);
                if (loaded == null ? !i(x, 64, z) : !(Boolean) loaded) continue;
                for (int y = in.b(box.b) - 1; y < in.b(box.e + 1); y++) {
                    uu block = uu.m[a(x, y, z)];
                    eq bounds = block == null ? null : block.e(this, x, y, z);
                    if (bounds != null && bounds.a(box)) boxes.add(bounds);
                }
            }
        return boxes;
    }

    /** The first block a ray from start to end hits (fluids only when asked), or null. */
    public vf a(bt start, bt end, boolean fluids, boolean ignoreUncollidable) {
        double dx = end.a - start.a, dy = end.b - start.b, dz = end.c - start.c;
        int steps = (int) Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz) * 20.0);
        int lastX = in.b(start.a), lastY = in.b(start.b), lastZ = in.b(start.c);
        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 0 : (double) i / steps;
            double px = start.a + dx * t, py = start.b + dy * t, pz = start.c + dz * t;
            int x = in.b(px), y = in.b(py), z = in.b(pz);
            int id = a(x, y, z);
            boolean fluid = id >= 8 && id <= 11;
            if (id != 0 && (!fluid || fluids) && (!ignoreUncollidable || uu.m[id] == null || uu.m[id].e(this, x, y, z) != null)) {
                int side = y != lastY ? (y > lastY ? 0 : 1) : z != lastZ ? (z > lastZ ? 2 : 3) : x > lastX ? 4 : 5;
                return new vf(x, y, z, side, bt.b(px, py, pz));
            }
            lastX = x;
            lastY = y;
            lastZ = z;
        }
        return null;
    }

    /** The chunk column, loaded (readable name: the mod names it only so). */
    public lm getChunkFromChunkCoords(int chunkX, int chunkZ) {
        return c(chunkX, chunkZ, true);
    }

    public WorldChunkManager getWorldChunkManager() {
        return biomes;
    }

    public ln getBlockMaterial(int x, int y, int z) {
        uu block = uu.m[a(x, y, z)];
        return block == null ? ln.a : block.bA;
    }

    public boolean isAirBlock(int x, int y, int z) {
        return a(x, y, z) == 0;
    }

    public boolean setBlock(int x, int y, int z, int id) {
        return b(x, y, z, id, 0);
    }

    public boolean setBlockAndUpdate(int x, int y, int z, int id) {
        return b(x, y, z, id, 0);
    }

    public void a(sn entity) {
        entity.aI = this;
        b.add(entity);
        if (entity instanceof gs) d.add(entity);
    }
}
