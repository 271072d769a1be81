package gg.melnonix.mobile.social;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A timed set of people typing per chat, for the typing indicator.
 *
 * A typing hint has a short lifetime: it shows while fresh, {@link #stop} withdraws it at once,
 * {@link #offline} withdraws everything from one writer, and anything else simply expires.
 */
public final class ChatTyping {

    /**
     * A receiver keeps showing a hint for this long after it was last seen. Larger than [SEND_MS] so
     * the indicator does not flicker between renewals.
     */
    public static final long SHOW_MS = 6000;
    /**
     * The sender-side throttle: at most one announcement per chat per this long.
     */
    public static final long SEND_MS = 4000;

    /** chat key → { username → horizon }. Insertion order is stable so writers list in arrival order. */
    private final Map<String, LinkedHashMap<String, Long>> mWriters = new HashMap<>();
    /** chat key → when we last announced typing there (sender-side throttle). */
    private final Map<String, Long> mSent = new HashMap<>();

    /** A typing hint: extend (or start) the writer's horizon. */
    public void saw(String chat, String user, long now) {
        // Every hint shows for SHOW_MS from the last time it was seen. For example, a writer seen
        // at 10000 shows until just before 16000.
        LinkedHashMap<String, Long> set = mWriters.get(chat);
        if (set == null) { set = new LinkedHashMap<>(); mWriters.put(chat, set); }
        // Putting a key that is already there keeps its place in a LinkedHashMap, so a renewing
        // writer keeps their arrival position.
        set.put(user, now + SHOW_MS);
    }

    /** Withdraw a writer's hint immediately. Returns true when something was withdrawn,
     *  so the caller can refresh the UI exactly when it changed. */
    public boolean stop(String chat, String user) {
        LinkedHashMap<String, Long> set = mWriters.get(chat);
        if (set == null || set.remove(user) == null) return false;
        // Empty chats are removed, so mWriters only holds chats that still have at least one hint.
        if (set.isEmpty()) mWriters.remove(chat);
        return true;
    }

    /** A writer went offline: their hints in every chat are dropped. Returns true when anything changed. */
    public boolean offline(String user) {
        boolean changed = false;
        Iterator<Map.Entry<String, LinkedHashMap<String, Long>>> chats = mWriters.entrySet().iterator();
        while (chats.hasNext()) {
            LinkedHashMap<String, Long> set = chats.next().getValue();
            if (set.remove(user) != null) changed = true;
            // Removing through the iterator avoids a ConcurrentModificationException while the map
            // is being walked.
            if (set.isEmpty()) chats.remove();
        }
        return changed;
    }

    /** Still-typing usernames in one chat, in arrival order; empty when none. Expired hints are skipped,
     *  so the list empties at the horizon even before the next {@link #prune}. */
    public List<String> writers(String chat, long now) {
        List<String> out = new ArrayList<>();
        LinkedHashMap<String, Long> set = mWriters.get(chat);
        if (set == null) return out;
        // The strict > means a hint is already gone at exactly its horizon, which matches prune's
        // <=.
        for (Map.Entry<String, Long> e : set.entrySet()) if (e.getValue() > now) out.add(e.getKey());
        return out;
    }

    /** True when anyone is still typing in the chat. */
    public boolean anyone(String chat, long now) { return !writers(chat, now).isEmpty(); }

    /** Drop expired hints. True when anything was dropped. */
    public boolean prune(long now) {
        boolean changed = false;
        Iterator<Map.Entry<String, LinkedHashMap<String, Long>>> chats = mWriters.entrySet().iterator();
        while (chats.hasNext()) {
            LinkedHashMap<String, Long> set = chats.next().getValue();
            Iterator<Map.Entry<String, Long>> who = set.entrySet().iterator();
            while (who.hasNext()) {
                if (who.next().getValue() <= now) { who.remove(); changed = true; }
            }
            if (set.isEmpty()) chats.remove();
        }
        return changed;
    }

    /** The soonest horizon anywhere, or 0 when the model is empty. */
    public long nextEnd() {
        long next = 0;
        for (LinkedHashMap<String, Long> set : mWriters.values()) {
            // 0 doubles as "unset", so the first horizon seen always replaces it.
            for (long end : set.values()) if (next == 0 || end < next) next = end;
        }
        return next;
    }

    /** Drop everything, received hints and the sender throttle alike. */
    public void clear() { mWriters.clear(); mSent.clear(); }

    // Sender side.

    /** Throttle: true at most once per {@link #SEND_MS} per chat, and remembers the announcement. */
    public boolean wrote(String chat, long now) {
        Long last = mSent.get(chat);
        // With last = 1000, a call at 4999 is refused and one at 5000 announces. If the clock runs
        // backwards the difference is negative, so calls keep being refused until the throttle
        // window passes.
        if (last != null && now - last < SEND_MS) return false;
        mSent.put(chat, now);
        return true;
    }

    /** Forget the last announcement so the next {@link #wrote} announces immediately. */
    public void sent(String chat) { mSent.remove(chat); }

    /** Face-pile shape for the writers, or null for nobody typing:
     *  one → {1,0}; two → {2,0}; three or more → {3,n-2}. */
    public static int[] shape(List<String> writers) {
        if (writers.isEmpty()) return null;
        if (writers.size() == 1) return new int[] {1, 0};
        if (writers.size() == 2) return new int[] {2, 0};
        // For example, five writers give {3, 3}.
        return new int[] {3, writers.size() - 2};
    }
}
