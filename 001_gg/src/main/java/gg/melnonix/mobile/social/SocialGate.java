package gg.melnonix.mobile.social;

import java.util.Set;

/**
 * How much of the social layer is live, derived from the build flag, the
 * server's teams feature, the owned crew count and two sets of enabled
 * feature names.
 */
public final class SocialGate {

    /** Everything off. */
    public static final SocialGate OFF = new SocialGate(false, false, false,
            false, false, false, false, false, false,
            false, false, false, false, false,
            false, false, false, false, false);

    /** The friendship layer is on. */
    public final boolean friends;
    /** The crews surface is on. */
    public final boolean teams;
    /** Crew look editing is on. */
    public final boolean look;
    /** Crew calls are on. */
    public final boolean calls;
    /** Crew roles are on. */
    public final boolean roles;
    /** Mute is on. */
    public final boolean mute;
    /** Push is on. */
    public final boolean push;
    /** Several crew codes at once is on. */
    public final boolean multi;
    /** The crew-call server is on. */
    public final boolean callServer;
    /** Chat is on. */
    public final boolean chat;
    /** In-app reports are on. */
    public final boolean reports;
    /** Crew join requests are on. */
    public final boolean requests;
    /** Crew invite links are on. */
    public final boolean link;
    /** Crew plans are on. */
    public final boolean plans;
    /** Plan notes are on (requires plans). */
    public final boolean planNotes;
    /** Crew friend requests are on. */
    public final boolean crewFriendRequests;
    /** Crew badges are on. */
    public final boolean badges;
    /** Badge requests are on (requires badges). */
    public final boolean badgeRequests;
    /** Slow mode is on (requires chat). */
    public final boolean slow;

    private SocialGate(boolean friends, boolean teams, boolean look, boolean calls,
                       boolean roles, boolean mute, boolean push, boolean multi,
                       boolean callServer, boolean chat, boolean reports,
                       boolean requests, boolean link, boolean plans,
                       boolean planNotes, boolean crewFriendRequests,
                       boolean badges, boolean badgeRequests, boolean slow) {
        this.friends = friends;
        this.teams = teams;
        this.look = look;
        this.calls = calls;
        this.roles = roles;
        this.mute = mute;
        this.push = push;
        this.multi = multi;
        this.callServer = callServer;
        this.chat = chat;
        this.reports = reports;
        this.requests = requests;
        this.link = link;
        this.plans = plans;
        this.planNotes = planNotes;
        this.crewFriendRequests = crewFriendRequests;
        this.badges = badges;
        this.badgeRequests = badgeRequests;
        this.slow = slow;
    }

    /**
     * Passes false for featureChat and serverReports, so chat, slow mode and reports are always
     * off through this overload.
     */
    public static SocialGate of(boolean buildFlag, boolean serverTeams, int ownedAtCount,
                                Set<String> features, Set<String> capabilities, boolean pushFlag) {
        return of(buildFlag, serverTeams, false, ownedAtCount, features, capabilities, pushFlag, false);
    }

    /**
     * @param buildFlag    the master social switch
     * @param serverTeams  the server's teams feature
     * @param features     crew feature names; must not be null when crews are on
     * @param capabilities push / chat capability names, may be null
     */
    public static SocialGate of(boolean buildFlag, boolean serverTeams, boolean featureChat,
                                int ownedAtCount,
                                Set<String> features, Set<String> capabilities,
                                boolean pushFlag, boolean serverReports) {
        // Returned before any other argument is read, so features may be null when the build flag
        // is off.
        if (!buildFlag) return OFF;
        // Crew features need the server's teams feature and at least one owned crew.
        boolean hasCrews = serverTeams && ownedAtCount > 0;
        boolean pushOn = pushFlag && capabilities != null
                && capabilities.contains("push");
        boolean chatOn = featureChat && capabilities != null
                && capabilities.contains("chat");
        // All nineteen arguments are booleans in constructor order, so a swap still compiles; keep
        // positions aligned. features is read only when hasCrews is true. Dependent flags also
        // check their parent name, so planNotes without plans stays off, and slow also needs
        // chatOn. Push and chat do not depend on crews.
        return new SocialGate(
                true,
                hasCrews,
                hasCrews && features.contains("look"),
                hasCrews && features.contains("calls"),
                hasCrews && features.contains("roles"),
                hasCrews && features.contains("mute"),
                pushOn,
                hasCrews && features.contains("multi"),
                hasCrews && features.contains("callServer"),
                chatOn,
                // Reports follow the server flag alone.
                serverReports,
                hasCrews && features.contains("requests"),
                hasCrews && features.contains("link"),
                hasCrews && features.contains("plans"),
                hasCrews && features.contains("plans")
                        && features.contains("planNotes"),
                hasCrews && features.contains("crewFriendRequests"),
                hasCrews && features.contains("badges"),
                hasCrews && features.contains("badges")
                        && features.contains("badgeRequests"),
                hasCrews && chatOn && features.contains("slow"));
    }
}
