package gg.melnonix.mobile.voice;

import java.util.ArrayList;
import java.util.List;

/**
 * What the room's owner, the crew's leadership and everyone else may do with
 * it.
 */
public final class VoiceRoomRules {
    /** How long a name may be, in characters. */
    public static final int NAME_MAX = 24;

    /** The shortest a name may be. */
    public static final int NAME_MIN = 3;

    /** The most rooms a crew keeps in order. */
    public static final int ORDER_MAX = 10;

    /** The biggest headcount a room asks for. */
    public static final int LIMIT_CEILING = 25;

    /**
     * What one person may do with one room.
     */
    public static final class Powers {
        /** Rename it, and set or clear the headcount. */
        public final boolean edit;
        /** Put it in the order, move it. */
        public final boolean order;
        /** Take it away. */
        public final boolean remove;

        Powers(boolean edit, boolean order, boolean remove) {
            this.edit = edit;
            this.order = order;
            this.remove = remove;
        }

        /** Whether there is any call for the menu at all. */
        public boolean any() {
            return edit || order || remove;
        }
    }

    /** What may be done on no room, and always the answer for the general one. */
    private static final Powers NONE = new Powers(false, false, false);

    private VoiceRoomRules() {
    }

    /**
     * What may be done with this room.
     *
     * <p>Crew members only, never the general channel. The leader and
     * moderators may do everything; the room's owner may edit and remove it,
     * but not order it.</p>
     */
    public static Powers powers(boolean crewMember, boolean leader, boolean mod,
                                VoiceRings.CrewRoom room) {
        // Not a member, or the general channel, gives nothing, whatever the leader or mod flags
        // say.
        if (!crewMember || room.general()) {
            return NONE;
        }
        boolean crew = leader || mod;
        // The owner gets edit and remove. Only leader or mod get order.
        boolean own = crew || room.own;
        return new Powers(own, crew, own);
    }

    /**
     * The headcounts offered, from the least that makes a room to the most that
     * can.
     */
    public static List<Integer> limitChoices(int crewMax) {
        List<Integer> out = new ArrayList<>();
        // crewMax is clamped to 2..25. For example, 0 gives [2], 10 gives 2..10, and 40 gives
        // 2..25.
        int ceiling = Math.min(LIMIT_CEILING, Math.max(2, crewMax));
        for (int i = 2; i <= ceiling; i++) {
            out.add(i);
        }
        return out;
    }

    /**
     * The number the picker opens on: the room's stored limit, kept within
     * the choices, or the largest choice when none is stored.
     */
    public static int limitShown(int stored, int crewMax) {
        int ceiling = Math.min(LIMIT_CEILING, Math.max(2, crewMax));
        if (stored > 0) {
            // The stored limit is held inside the choices. With crewMax 12, stored 30 opens on 12,
            // and stored 1 opens on 2.
            return Math.max(2, Math.min(stored, ceiling));
        }
        return ceiling;
    }

    /**
     * The number to write when the picker is accepted, or null for an open
     * one.
     *
     * <p>A pick at the crew's largest room stores nothing: open is open.</p>
     */
    public static Integer limitToSend(int picked, int crewMax) {
        // With crewMax 12, a pick of 12 gives null and 11 gives 11. With crewMax 40, a pick of 25
        // gives null.
        if (picked >= Math.min(LIMIT_CEILING, crewMax)) {
            return null;
        }
        return picked;
    }

    /** Whether a name will be accepted. */
    public static boolean nameFits(String name) {
        if (name == null) {
            return false;
        }
        String trimmed = name.trim();
        // This counts code points after trimming, so a character outside the BMP counts once and
        // edge spaces count not at all.
        int chars = trimmed.codePointCount(0, trimmed.length());
        return chars >= NAME_MIN && chars <= NAME_MAX;
    }

    /**
     * The order after one room has been moved, or null for a move that cannot
     * be made.
     *
     * <p>The general channel is left out of the order. An order longer than
     * ten is cut to its first ten.</p>
     */
    public static List<String> moved(List<VoiceRings.CrewRoom> crew, String room, int by) {
        List<String> ids = new ArrayList<>();
        for (VoiceRings.CrewRoom r : crew) {
            if (!r.general()) {
                ids.add(r.id);
            }
        }
        int from = ids.indexOf(room);
        int to = from + by;
        // A room not in the order, such as the general one, has `from` at -1 and gets null, as
        // does a move past either end.
        if (from < 0 || to < 0 || to >= ids.size()) {
            return null;
        }
        // [a,b,c] with a moved by 2 gives [b,c,a].
        ids.remove(from);
        ids.add(to, room);
        // The cut comes after the move, so a room placed at index ten or beyond is left out of the
        // result.
        if (ids.size() > ORDER_MAX) {
            return new ArrayList<>(ids.subList(0, ORDER_MAX));
        }
        return ids;
    }
}
