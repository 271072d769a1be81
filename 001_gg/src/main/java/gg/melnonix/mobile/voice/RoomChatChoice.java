package gg.melnonix.mobile.voice;

import java.util.HashMap;
import java.util.Map;

/**
 * The chat pane's panel choice: room chat, a DM ("dm:" plus the friend),
 * or none. The choice can also be kept per room.
 */
public final class RoomChatChoice {
    public static final String ROOM = "room";
    public static final String NONE = "none";
    private static final String DM = "dm:";

    private RoomChatChoice() {}

    /**
     * When {@code busy} or {@code settled} is set the toggle alone decides:
     * room when {@code chatOn}, else none. Otherwise a DM choice that fits
     * {@code friend} stays, a DM with {@code friend} is chosen when
     * {@code master}, {@code joined} and {@code opened} all hold, and none
     * is chosen when a friend is given without {@code master} and the
     * current choice is not room.
     *
     * @return the choice to render
     */
    public static String decide(String current, boolean busy, boolean settled, String friend,
            boolean joined, boolean opened, boolean chatOn, boolean master) {
        String withToggle = chatOn ? ROOM : NONE;
        if (busy || settled) return withToggle;
        // A DM choice stays when no friend is given or the friend is the same. A DM with another
        // friend falls through.
        if (current != null && current.startsWith(DM) && (friend == null || current.equals(DM + friend))) {
            return current;
        }
        if (friend != null && master && joined && opened) {
            return DM + friend;
        }
        // Room, no friend, or master all follow the toggle. Only a friend without master, against
        // a non-room choice, gives none.
        if (ROOM.equals(current) || friend == null || master) return withToggle;
        return NONE;
    }

    /** The DM choice's friend, or null for every non-DM choice (room/none). */
    public static String friendOf(String choice) {
        // Choice must not be null.
        return choice.startsWith(DM) ? choice.substring(DM.length()) : null;
    }

    /**
     * Static, so shared by every caller until forgetAll; accessed only under the class lock.
     */
    private static final Map<String, String> KEPT = new HashMap<>();

    /** The choice kept for a room, or null when there is none. */
    public static synchronized String kept(String room) {
        return room == null ? null : KEPT.get(room);
    }

    /**
     * Remember a choice for this room only. None is never kept; room only
     * when {@code explicit}.
     */
    public static synchronized void keep(String room, String choice, boolean explicit) {
        if (room == null || NONE.equals(choice)) return;
        // Kept choices are never removed here, only replaced.
        if (choice.startsWith(DM) || explicit) KEPT.put(room, choice);
    }

    static synchronized void forgetAll() { KEPT.clear(); }
}
