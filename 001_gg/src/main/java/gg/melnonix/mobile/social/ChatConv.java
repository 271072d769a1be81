/*
 * Builds and checks conversation ids: a crew room is "c:" plus a crew id, and a direct room is
 * "d:" plus two user ids put in a fixed order by smaller, so either user gets the same id for
 * their room.
 */
package gg.melnonix.mobile.social;

/**
 * Conversation ids: "c:" + crew id, or "d:" + two user ids in order.
 */
public final class ChatConv {

    private ChatConv() {}

    public static String crew(String crewId) { return "c:" + crewId; }

    public static String direct(String userA, String userB) {
        // For example, users "ab" and "c" give "d:c:ab", because the shorter id goes first.
        return smaller(userA, userB) ? "d:" + userA + ":" + userB : "d:" + userB + ":" + userA;
    }

    /** Shorter wins, then string order. */
    static boolean smaller(String a, String b) {
        return a.length() != b.length() ? a.length() < b.length() : a.compareTo(b) <= 0;
    }

    public static boolean isCrew(String id) {
        return id != null && id.startsWith("c:") && SocialModel.isCrewId(id.substring(2));
    }

    public static boolean isDirect(String id) {
        if (id == null || !id.startsWith("d:")) return false;
        // The -1 limit keeps empty trailing pieces, so "d:a:b:" splits into three parts and fails
        // the count check.
        String[] ids = id.substring(2).split(":", -1);
        // Only the ordered spelling is accepted, so each pair of users has exactly one valid id.
        return ids.length == 2 && SocialModel.isUserId(ids[0]) && SocialModel.isUserId(ids[1])
            && !ids[0].equals(ids[1]) && smaller(ids[0], ids[1]);
    }

    public static boolean valid(String id) { return isCrew(id) || isDirect(id); }

    public static String crewId(String id) {
        return isCrew(id) ? id.substring(2) : null;
    }

    /** The other side of a direct room, or null. */
    public static String other(String id, String me) {
        if (!isDirect(id) || me == null) return null;
        // No limit is needed here, since isDirect has already checked the shape.
        String[] ids = id.substring(2).split(":");
        if (ids[0].equals(me)) return ids[1];
        if (ids[1].equals(me)) return ids[0];
        // The caller is not one of the two users in this room.
        return null;
    }
}
