/*
 * Holds the loaded cubes for one thread and replaces the whole set through want. Wanted cubes that
 * are already held are reused, and the others are read from the Source and checked. Only after
 * every read and the prepare hook succeed are dirty cubes that leave the set saved and the new
 * maps installed. Each position gets an epoch when it enters the set and keeps it while it stays;
 * a position that leaves and later returns gets a new one. The store serves the default Source,
 * flush and eviction saves.
 */
package veil.cubic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Owner-thread-only cube lease set. Switching it is transactional:
 * every new absolute cube is fully materialised before the previous lease
 * cube can be written and evicted. A failed read leaves the prior lease and
 * its packed arrays unchanged.
 */
public final class CubeLeaseProvider {

    public interface Source {
        /** Returned cube positions must equal the requested position. */
        Cube read(CubePos pos) throws IOException;
    }

    /**
     * This is the default budget; the constructor accepts budgets from 1 to 32 times this value,
     * 131072.
     */
    public static final int MAX_LOADED = 4096;

    private final CubeStore store;
    private final Source source;
    private final int maximumLoaded;
    /**
     * The thread that constructs the provider is the only one that thread() lets through, and
     * every public method that touches state checks it first.
     */
    private final Thread owner = Thread.currentThread();
    private Map<CubePos, Cube> cubes = new HashMap<CubePos, Cube>();
    /**
     * Epochs start at 1 because nextEpoch begins at 0 and is pre-incremented, so epoch() returning
     * 0 means the position is not leased.
     */
    private Map<CubePos, Long> epochs = new HashMap<CubePos, Long>();
    private long nextEpoch;

    public CubeLeaseProvider(CubeStore store) {
        this(store, MAX_LOADED);
    }

    public CubeLeaseProvider(CubeStore store, int maximumLoaded) {
        this(store, maximumLoaded, new Source() {
            public Cube read(CubePos pos) throws IOException {
                // The default Source turns an empty load result into null, which want rejects as a
                // missing cube.
                return store.load(pos).orElse(null);
            }
        });
    }

    public CubeLeaseProvider(CubeStore store, int maximumLoaded, Source source) {
        if (store == null || source == null || maximumLoaded < 1 || maximumLoaded > MAX_LOADED * 32) {
            throw new IllegalArgumentException("Invalid cube store/budget");
        }
        this.store = store;
        this.maximumLoaded = maximumLoaded;
        this.source = source;
    }

    private void thread() {
        if (Thread.currentThread() != owner) {
            throw new IllegalStateException("Cube provider accessed outside owning world thread");
        }
    }

    public Cube peek(CubePos pos) {
        thread();
        return cubes.get(pos);
    }

    /** Monotonic identity of the absolute slot, not merely of its bytes. */
    public long epoch(CubePos position) {
        thread();
        Long epoch = epochs.get(position);
        return epoch == null ? 0L : epoch.longValue();
    }

    public int size() {
        thread();
        return cubes.size();
    }

    public Map<CubePos, Cube> snapshot() {
        thread();
        // The map is copied, so later switches do not show through it, but the Cube objects are
        // the same ones the provider holds.
        return Collections.unmodifiableMap(new HashMap<CubePos, Cube>(cubes));
    }

    /**
     * Saves every dirty cube in one batch and keeps them all leased; no save call is made when
     * none is dirty.
     */
    public void flush() throws IOException {
        thread();
        List<Cube> dirty = new ArrayList<Cube>();
        for (Cube cube : cubes.values()) {
            if (cube.dirty) {
                dirty.add(cube);
            }
        }
        if (!dirty.isEmpty()) {
            store.saveBatch(dirty);
        }
    }

    public interface Incoming {
        /** Inspect/roll back an incoming leased cube before any eviction. */
        void inspect(Cube cube) throws IOException;
    }

    public interface BeforeSwitch {
        /** Last rollback point before dirty cubes are persisted/evicted or state advances. */
        void prepare() throws IOException;
    }

    public void want(Set<CubePos> requested) throws IOException {
        want(requested, new Incoming() {
            public void inspect(Cube cube) { }
        });
    }

    public void want(Set<CubePos> requested, Incoming incoming) throws IOException {
        want(requested, incoming, new BeforeSwitch() {
            public void prepare() { }
        });
    }

    public void want(Set<CubePos> requested, Incoming incoming, BeforeSwitch beforeSwitch) throws IOException {
        thread();
        // An oversized set is rejected before any read, so the budget bounds how many cubes are
        // held after a switch.
        if (requested == null || requested.size() > maximumLoaded || requested.contains(null)
                || incoming == null || beforeSwitch == null) {
            throw new IOException("Invalid cube lease set");
        }
        List<CubePos> ordered = new ArrayList<CubePos>(requested);
        // Sorting by x, then y, then z fixes the read and inspect order and the epoch order
        // regardless of the set's iteration order; for example, (0,0,5) comes before (0,1,0).
        Collections.sort(ordered, new Comparator<CubePos>() {
            @Override
            public int compare(CubePos left, CubePos right) {
                int horizontal = Integer.compare(left.x, right.x);
                if (horizontal != 0) {
                    return horizontal;
                }
                int vertical = Integer.compare(left.y, right.y);
                return vertical != 0 ? vertical : Integer.compare(left.z, right.z);
            }
        });
        // The new maps are built apart from cubes and epochs, so any exception from read, the
        // checks or inspect leaves the current lease in place.
        Map<CubePos, Cube> next = new HashMap<CubePos, Cube>();
        Map<CubePos, Long> nextEpochs = new HashMap<CubePos, Long>();
        for (CubePos pos : ordered) {
            Cube cube = cubes.get(pos);
            if (cube == null) {
                cube = source.read(pos);
                if (cube == null) {
                    // A missing cube fails the switch instead of becoming an
                    // empty cube that could later overwrite stored data.
                    throw new IOException("Cube data not prepared: " + pos);
                }
                if (!cube.pos.equals(pos)) {
                    throw new IOException("Incoming cube source coordinate mismatch");
                }
                // inspect is called only for newly read cubes, never for cubes carried over.
                incoming.inspect(cube);
            }
            next.put(pos, cube);
            if (epochs.containsKey(pos)) {
                nextEpochs.put(pos, epochs.get(pos));
            }
        }
        // Counts the positions not yet leased, each of which needs a new epoch; the check keeps
        // nextEpoch + allocations from passing Long.MAX_VALUE.
        int allocations = ordered.size() - nextEpochs.size();
        if (allocations > Long.MAX_VALUE - nextEpoch) {
            throw new IOException("Cube lease epoch exhausted");
        }
        // prepare runs after every read has succeeded and before any save, so a throw here leaves
        // nothing saved or switched.
        beforeSwitch.prepare();
        List<Cube> dirty = new ArrayList<Cube>();
        // Only dirty cubes that are leaving the set are saved here; dirty cubes that stay remain
        // in memory, and if saveBatch throws, the old maps stay installed.
        for (Map.Entry<CubePos, Cube> entry : cubes.entrySet()) {
            if (!requested.contains(entry.getKey()) && entry.getValue().dirty) {
                dirty.add(entry.getValue());
            }
        }
        if (!dirty.isEmpty()) {
            store.saveBatch(dirty);
        }
        // New positions take consecutive epochs in sorted order; with nextEpoch 7 and two new
        // positions, they receive 8 and 9, and nextEpoch becomes 9.
        long epoch = nextEpoch;
        for (CubePos pos : ordered) {
            if (!nextEpochs.containsKey(pos)) {
                nextEpochs.put(pos, ++epoch);
            }
        }
        nextEpoch = epoch;
        // Both maps are replaced only here, after every step that can throw.
        cubes = next;
        epochs = nextEpochs;
    }

    /** True when every cube touched by the block box is currently leased. */
    public boolean loadedBox(int minimumX, int minimumY, int minimumZ,
                             int maximumX, int maximumY, int maximumZ) {
        thread();
        // The policy check rejects bad bounds and boxes of more than 4096 cubes before the loop;
        // >> 4 floors negatives, so block -1 falls in cube -1.
        if (!CubePolicy.leasedBox(minimumX, minimumY, minimumZ, maximumX, maximumY, maximumZ)) {
            return false;
        }
        for (int x = minimumX >> 4; x <= (maximumX >> 4); x++) {
            for (int y = minimumY >> 4; y <= (maximumY >> 4); y++) {
                for (int z = minimumZ >> 4; z <= (maximumZ >> 4); z++) {
                    if (!cubes.containsKey(new CubePos(x, y, z))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
