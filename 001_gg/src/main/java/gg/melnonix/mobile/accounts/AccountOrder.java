package gg.melnonix.mobile.accounts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Ordering of the account chip strip: the user's pins keep their own order at
 * the front, the rest follow most-recently-played first.
 */
public final class AccountOrder {
    private AccountOrder() {}

    /**
     * Keeps only accounts that still exist, in pinned-first display order.
     * Unpinned accounts run with the selected one first, then most-recently
     * played, then most-recently added, then name, so ties are deterministic.
     */
    public static List<String> sort(Collection<String> names, List<String> pinned, String selected,
                                    Map<String, Long> lastPlayed, Map<String, Long> added) {
        // Duplicate names collapse to their first occurrence.
        Set<String> known = new LinkedHashSet<>(names);
        List<String> ordered = new ArrayList<>(known.size());
        for (String name : pinned) {
            // Pins for accounts that no longer exist are dropped, and a repeated pin is placed
            // only once.
            if (known.contains(name) && !ordered.contains(name)) ordered.add(name);
        }
        List<String> rest = new ArrayList<>(known.size());
        for (String name : known) {
            if (!ordered.contains(name)) rest.add(name);
        }
        Collections.sort(rest, new Comparator<String>() {
            @Override public int compare(String a, String b) {
                // The selected account leads the unpinned ones.
                boolean activeA = a.equals(selected);
                boolean activeB = b.equals(selected);
                // The selected account only leads the unpinned part. If it is pinned, it keeps its
                // pin position.
                if (activeA != activeB) return activeA ? -1 : 1;

                // b is compared before a, so times sort newest first. An account with no time maps
                // to Long.MIN_VALUE and sorts after all timed ones.
                int byLaunch = Long.compare(time(lastPlayed, b), time(lastPlayed, a));
                if (byLaunch != 0) return byLaunch;
                int byAdded = Long.compare(time(added, b), time(added, a));
                if (byAdded != 0) return byAdded;
                int byName = String.CASE_INSENSITIVE_ORDER.compare(a, b);
                if (byName != 0) return byName;
                // Names equal apart from case still get a fixed order, so the comparator never
                // calls two distinct names equal.
                return a.compareTo(b);
            }
        });
        ordered.addAll(rest);
        return ordered;
    }

    private static long time(Map<String, Long> values, String key) {
        Long value = values.get(key);
        return value == null ? Long.MIN_VALUE : value;
    }

    /**
     * The account a swipe moves to, or null when there is no different
     * account to move to.
     */
    public static String neighbour(List<String> ordered, String current, int step) {
        int size = ordered.size();
        if (size == 0 || step == 0) return null;
        int index = current == null ? -1 : ordered.indexOf(current);
        if (index < 0) {
            // The selection is gone or was never chosen: step from its end.
            return ordered.get(step > 0 ? 0 : size - 1);
        }
        // With one account there is nothing different to move to.
        if (size < 2) return null;
        // Both modulos are needed for negative steps. For example, index 0, step -1, size 3 gives
        // ((-1 % 3) + 3) % 3 = 2.
        int target = ((index + step) % size + size) % size;
        // A step that is a multiple of the size returns to the current account, which counts as no
        // move.
        return target == index ? null : ordered.get(target);
    }

    /** Adds or removes a pin, preserving the pinned order. */
    public static List<String> setPinned(List<String> pinned, String name, boolean isPinned) {
        List<String> updated = new ArrayList<>(pinned);
        if (isPinned) {
            if (!updated.contains(name)) updated.add(name);
        } else {
            while (updated.remove(name)) {
                // Remove every copy.
            }
        }
        return updated;
    }

    /** Serialises account names for the line-per-name preference. */
    public static String joinNames(List<String> names) {
        StringBuilder builder = new StringBuilder();
        for (String name : names) {
            // A name containing a newline would split into two names when read back, so it is left
            // out.
            if (name == null || name.isEmpty() || name.indexOf('\n') >= 0) continue;
            if (builder.length() > 0) builder.append('\n');
            builder.append(name);
        }
        return builder.toString();
    }

    /** Non-null inverse of joinNames: blank lines and duplicates dropped. */
    public static List<String> splitNames(String joined) {
        List<String> names = new ArrayList<>();
        if (joined == null) return names;
        for (String part : joined.split("\n")) {
            // Names are trimmed on reading, so leading or trailing spaces do not survive a round
            // trip.
            String name = part.trim();
            if (!name.isEmpty() && !names.contains(name)) names.add(name);
        }
        return names;
    }

    /**
     * Serialises name=millis times, one per line. Entries sort by name.
     */
    public static String joinTimes(Map<String, Long> times) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Long> entry : new TreeMap<>(times).entrySet()) {
            String name = entry.getKey();
            if (name == null || name.isEmpty() || name.indexOf('\n') >= 0
                    || entry.getValue() == null) continue;
            if (builder.length() > 0) builder.append('\n');
            builder.append(name).append('=').append(entry.getValue().longValue());
        }
        return builder.toString();
    }

    /** Non-null inverse of joinTimes; malformed lines are dropped. */
    public static Map<String, Long> splitTimes(String joined) {
        Map<String, Long> times = new TreeMap<>();
        if (joined == null) return times;
        for (String part : joined.split("\n")) {
            // The last '=' separates the time, so a name may contain '='. For example, "a=b=5"
            // reads as name "a=b", time 5. No '=', or '=' first, skips the line.
            int separator = part.lastIndexOf('=');
            if (separator <= 0) continue;
            String name = part.substring(0, separator).trim();
            if (name.isEmpty()) continue;
            try {
                times.put(name, Long.parseLong(part.substring(separator + 1).trim()));
            } catch (NumberFormatException malformed) {
                // Malformed lines are skipped.
            }
        }
        return times;
    }
}
