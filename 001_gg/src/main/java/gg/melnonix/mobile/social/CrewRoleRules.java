package gg.melnonix.mobile.social;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The rights table's rules: which rights are listed, what level each starts at, and how one tap
 * moves a right's wire level between "leader", "moderators" and "members".
 */
public final class CrewRoleRules {

    private CrewRoleRules() {}

    /** One tappable rights-table row: its snapshot key and whether it opens up to members. */
    public static final class Right {
        public final String key;
        public final boolean members;

        Right(String key, boolean members) { this.key = key; this.members = members; }
    }

    /** The rights in display order; "admit" is listed only when asked for. */
    public static List<Right> rights(boolean propose) {
        List<Right> rights = new ArrayList<>();
        rights.add(new Right("invite", true));
        rights.add(new Right("call", true));
        rights.add(new Right("kick", false));
        rights.add(new Right("edit", false));
        // "admit" always comes last, and only when propose is true.
        if (propose) rights.add(new Right("admit", false));
        return Collections.unmodifiableList(rights);
    }

    /** The snapshot's wire level for a right; any other key reads "admit". */
    public static String level(SocialModel.Permissions permissions, String key) {
        // Switching on a null key throws. Any unknown key reads the admit level.
        switch (key) {
            case "invite": return permissions.invite;
            case "call": return permissions.call;
            case "kick": return permissions.kick;
            case "edit": return permissions.edit;
            default: return permissions.admit;
        }
    }

    /** Moderators may act at "moderators" and at "members". */
    public static boolean moderatorsMay(String level) {
        return "moderators".equals(level) || "members".equals(level);
    }

    /** Only "members" lets every member act. */
    public static boolean membersMay(String level) {
        return "members".equals(level);
    }

    /** Flipping the moderators toggle: down to "leader" when moderators may, else up to "moderators". */
    public static String toggleModerators(String level) {
        // "members" and "moderators" both go to "leader", and "leader" goes to "moderators". So
        // this toggle also closes a members-level right entirely.
        return moderatorsMay(level) ? "leader" : "moderators";
    }

    /** Flipping the members toggle: down to "moderators" when members may, else up to "members".
     *  From "leader" the toggle widens. */
    public static String toggleMembers(String level) {
        // "leader" and "moderators" both go to "members", and "members" goes back to "moderators".
        return membersMay(level) ? "moderators" : "members";
    }

    /** True when this user may edit the crew: the founder always, another member only when allowed
     *  and the edit level admits them. */
    public static boolean mayEdit(SocialModel.Team team, String callerId, boolean branchAvailable) {
        SocialModel.Member self = team.member(callerId);
        if (self == null) return false;
        // The founder may always edit, whatever branchAvailable and the edit level say.
        if (self.founder) return true;
        return branchAvailable
                && SocialModel.Permissions.allows(team.permissions.edit, false, self.moderator);
    }
}
