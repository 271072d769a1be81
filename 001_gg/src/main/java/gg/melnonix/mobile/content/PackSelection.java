package gg.melnonix.mobile.content;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** The player's choices. */
public final class PackSelection {
    /** itemId -> enabled */
    public final Map<String, Boolean> items = new TreeMap<>();
    /** group key -> enabled */
    public final Map<String, Boolean> groups = new TreeMap<>();
    /** managed paths the player chose to bring back */
    public final Set<String> revert = new TreeSet<>();

    /**
     * True when no item, group or revert choice is recorded; the sorted collections keep iteration
     * order stable.
     */
    public boolean isEmpty() {
        return items.isEmpty() && groups.isEmpty() && revert.isEmpty();
    }
}
