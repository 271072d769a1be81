package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in: the world renderer: counts full reloads, keeps a chunk renderer for each 16-block
 * section marked for redraw, and rebuilds them each frame (the patched game hands the list to
 * the mod, which rebuilds within its frame budget).
 */
public class cl {
    public int reloads, marks;
    /** The block outlined this frame (null: none). */
    public vf selected;
    /** Chunk renderers waiting for a rebuild. */
    public final List dirty = new ArrayList();
    private fd world;

    /** The world to draw (null: none). */
    public void a(fd shown) {
        world = shown;
        dirty.clear();
    }

    /** Reloads all chunk renderers. */
    public void a() {
        reloads++;
    }

    /** Marks blocks for redraw. */
    public void a(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        marks++;
        if (world == null) return;
        for (int x = minX >> 4; x <= maxX >> 4; x++)
            for (int y = minY >> 4; y <= maxY >> 4; y++)
                for (int z = minZ >> 4; z <= maxZ >> 4; z++) {
                    boolean queued = false;
                    for (Object item : dirty) {
                        dk chunk = (dk) item;
                        queued |= chunk.a == x << 4 && chunk.b == y << 4 && chunk.c == z << 4;
                    }
                    if (!queued) dirty.add(new dk(world, x << 4, y << 4, z << 4));
                }
    }

    /** This frame's chunk rebuilds. */
    public void b(ls viewer) {
        if (dirty.isEmpty()) return;
        if (PatchHooks.call("VeilSurvivalClient", "rebuildChunks", dirty, viewer, false) != null) return;
        for (Object chunk : dirty) ((dk) chunk).a();
        dirty.clear();
    }
}
