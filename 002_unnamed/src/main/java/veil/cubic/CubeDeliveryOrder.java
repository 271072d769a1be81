/*
 * Returns at most maximum positions per call. The first pass follows the iteration order of active
 * and stops as soon as the budget is filled. The second pass picks positions that have a sent
 * entry and whose positive revision differs from it, starting from a cursor that persists across
 * calls.
 */
package veil.cubic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Picks cubes to deliver: never-sent cubes first, then cubes whose revision
 * changed since they were sent, visited round-robin.
 */
public final class CubeDeliveryOrder {

    public interface Revisions {
        long revision(CubePos pos);
    }

    /**
     * The cursor is an index into the copied list, not a position, so if active changes between
     * calls, the resumed position shifts.
     */
    private int cursor;

    public List<CubePos> select(Collection<CubePos> active, Map<CubePos, Long> sent,
                                Revisions authoritative, int maximum) {
        if (maximum < 1) {
            throw new IllegalArgumentException("Positive delivery budget required");
        }
        List<CubePos> ordered = new ArrayList<CubePos>(active);
        List<CubePos> result = new ArrayList<CubePos>();
        for (CubePos pos : ordered) {
            // A position whose revision is 0 or less is skipped even if it was never sent.
            if (!sent.containsKey(pos) && authoritative.revision(pos) > 0L) {
                result.add(pos);
                if (result.size() == maximum) {
                    return result;
                }
            }
        }
        int size = ordered.size();
        // Each position is visited at most once per call, starting at cursor mod size; with 5
        // positions and cursor 3, the order is 3, 4, 0, 1, 2. The cursor advances for every
        // position visited, whether or not it is picked.
        for (int i = 0; i < size && result.size() < maximum; i++) {
            CubePos pos = ordered.get(Math.floorMod(cursor++, size));
            Long generation = sent.get(pos);
            long current = authoritative.revision(pos);
            if (generation != null && current > 0L && generation.longValue() != current) {
                result.add(pos);
            }
        }
        // Folds the cursor back into 0 to size-1 so it cannot grow without bound; with no
        // positions it is left unchanged.
        if (size > 0) {
            cursor = Math.floorMod(cursor, size);
        }
        return result;
    }
}
