/*
 * Chooses the single line Home shows about the user's social activity from a SocialState snapshot.
 * The shorter of overloads fill in defaults and delegate to the full one, which returns at the
 * first case that applies. It attaches hasPending and severalCrews to every signed-in line, so a
 * badge can show whichever line wins. Each line holds its kind, up to three profiles, a count, and
 * the call, invite, plan, request, crew or unread summary it refers to, if any.
 */
package gg.melnonix.mobile.social;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The single most relevant line for passive Home presence. This type carries
 * structured data and counts only.
 */
public final class HomeLine {

    /**
     * Declaration order is not the priority; the branch order in the full of decides.
     */
    public enum Kind {
        SIGNED_OUT, LOADING, UNAVAILABLE,
        CALL, INVITE, MESSAGE, PLAN, CREW_ON_PROJECTS, FRIENDS_ON_PROJECTS,
        REQUEST, JOIN_REQUEST, CREW_INVITE, ONLINE, NOBODY_ONLINE, NO_FRIENDS
    }

    /** An unread summary: sender, conversation and counts. */
    public static final class Unread {
        public final String conv;
        public final String from;
        public final int count;
        public final int conversations;
        public Unread(String conv, String from, int count, int conversations) {
            this.conv = conv; this.from = from; this.count = count;
            this.conversations = conversations;
        }
    }

    /** Windows passed to {@code SocialState.soonPlan} for a plan line. */
    public static final long PLAN_AFTER_SECONDS = 30 * 60L;
    /**
     * Both values are in seconds, 900 here and 1800 for PLAN_AFTER_SECONDS; the L suffix makes the
     * products long.
     */
    public static final long PLAN_WINDOW_SECONDS = 15 * 60L;

    public final Kind kind;
    /** Profiles shown on the line, at most three. */
    public final List<SocialModel.Profile> faces;
    /** Incoming call or invite for the line, otherwise null. */
    public final SocialModel.Call call;
    /**
     * invite, teamInvite, plan and joinRequest are set only on INVITE, CREW_INVITE, PLAN and
     * JOIN_REQUEST lines and are null elsewhere.
     */
    public final SocialModel.Invite invite;
    public final SocialModel.TeamInvite teamInvite;
    public final SocialModel.Plan plan;
    public final SocialModel.JoinRequest joinRequest;
    /** Count shown on the line; for {@link Kind#MESSAGE}, the unread-message count. */
    public final int count;
    /** Whether a request or invite is pending. */
    public final boolean pending;
    /** The one crew to name on a crew line, otherwise null. */
    public final SocialModel.Crew crew;
    /** The one conversation to disclose on a message line, otherwise null. */
    public final Unread unread;
    /** The user has more than one crew. */
    public final boolean severalCrews;

    /**
     * Leaves plan and joinRequest null; every kind except PLAN and JOIN_REQUEST goes through here.
     */
    private HomeLine(Kind kind, SocialModel.Call call, SocialModel.Invite invite,
            SocialModel.TeamInvite teamInvite, List<SocialModel.Profile> faces,
            int count, boolean pending, SocialModel.Crew crew, Unread unread,
            boolean severalCrews) {
        this(kind, call, invite, teamInvite, faces, count, pending, crew, unread,
                severalCrews, null, null);
    }

    private HomeLine(Kind kind, SocialModel.Call call, SocialModel.Invite invite,
            SocialModel.TeamInvite teamInvite, List<SocialModel.Profile> faces,
            int count, boolean pending, SocialModel.Crew crew, Unread unread,
            boolean severalCrews, SocialModel.Plan plan,
            SocialModel.JoinRequest joinRequest) {
        this.kind = kind;
        this.call = call;
        this.invite = invite;
        this.teamInvite = teamInvite;
        this.plan = plan;
        this.joinRequest = joinRequest;
        // Wrapped without copying; each line gets a list built for it in of, which isn't touched
        // after the line is made.
        this.faces = Collections.unmodifiableList(faces);
        this.count = count;
        this.pending = pending;
        this.crew = crew;
        this.unread = unread;
        this.severalCrews = severalCrews;
    }

    /**
     * For lines that refer to no call, invite, crew or unread item.
     */
    private static HomeLine line(Kind kind, List<SocialModel.Profile> faces,
            int count, boolean pending, boolean severalCrews) {
        return new HomeLine(kind, null, null, null, faces, count, pending, null, null,
                severalCrews);
    }

    /** Overload without unread messages. */
    public static HomeLine of(boolean signedIn, boolean unavailable,
            SocialState state, Set<String> pinned, boolean teams,
            long realNow) {
        return of(signedIn, unavailable, state, pinned, teams, realNow,
                null);
    }

    /** Overload that doesn't wait for a live state. */
    public static HomeLine of(boolean signedIn, boolean unavailable,
            SocialState state, Set<String> pinned, boolean teams,
            long realNow, Unread unread) {
        // With liveOnly false, live is always true, so presence lines show from a loaded state
        // that isn't live yet.
        return of(signedIn, unavailable, false, state, pinned, teams,
                realNow, unread);
    }

    /**
     * Picks the line by a fixed priority: call, invite, plan, message, crew on
     * projects, friends on projects, request, join request, crew invite, then
     * friend presence. Crew lines need {@code teams}; with
     * {@code liveOnly}, presence lines wait until the state is live.
     */
    public static HomeLine of(boolean signedIn, boolean unavailable,
            boolean liveOnly, SocialState state, Set<String> pinned,
            boolean teams, long realNow, Unread unread) {
        // live is false only when liveOnly is set and the state is not live yet.
        boolean live = !liveOnly || state.live();
        // Empty faces for lines that show no profiles; each of those returns immediately, so the
        // list backs one line only.
        List<SocialModel.Profile> pended = new ArrayList<>();
        // state is read here, before the sign-in check, so it must be non-null even when signed
        // out. severalCrews needs teams and more than one crew.
        boolean severalCrews = teams && state.crews().size() > 1;
        if (!signedIn) {
            return line(Kind.SIGNED_OUT, pended, 0, false, false);
        }
        // Incoming friend requests always set pending; crew invites and join requests count only
        // with teams.
        boolean hasPending = !state.incoming().isEmpty()
                || (teams && !state.teamInvites().isEmpty())
                || (teams && state.requestCount(realNow) > 0);
        // Checks state.live() directly rather than live, so liveOnly has no effect here, and a
        // live state overrides the unavailable flag.
        if (unavailable && !state.live()) {
            return line(Kind.UNAVAILABLE, pended, 0, hasPending, severalCrews);
        }
        if (!state.loaded()) {
            return line(Kind.LOADING, pended, 0, hasPending, severalCrews);
        }

        // An unanswered call outranks everything. Its count is 1, faces holds the caller when
        // their profile is known, and the first of the call's crews, if any, is named.
        if (teams) {
            SocialModel.Call call = state.unansweredCall(realNow);
            if (call != null) {
                SocialModel.Profile profile = state.profile(call.from);
                List<SocialModel.Profile> faces = new ArrayList<>();
                if (profile != null) faces.add(profile);
                List<SocialModel.Crew> crews = state.callCrews(call);
                return new HomeLine(Kind.CALL, call, null, null, faces, 1,
                        hasPending, crews.isEmpty() ? null : crews.get(0), null,
                        severalCrews);
            }
        }
        // Shows the first invite, with the number of invites as the count.
        List<SocialModel.Invite> invites = state.invites(realNow);
        if (!invites.isEmpty()) {
            SocialModel.Invite invite = invites.get(0);
            List<SocialModel.Profile> faces = new ArrayList<>();
            SocialModel.Profile profile = state.profile(invite.fromId);
            if (profile != null) faces.add(profile);
            return new HomeLine(Kind.INVITE, null, invite, null, faces,
                    invites.size(), hasPending, null, null, severalCrews);
        }
        if (teams) {
            // The window comes first in the arguments, then PLAN_AFTER_SECONDS.
            SocialModel.Plan plan = state.soonPlan(realNow,
                    PLAN_WINDOW_SECONDS, PLAN_AFTER_SECONDS);
            if (plan != null) {
                List<SocialModel.Profile> faces = new ArrayList<>();
                // Counts the other members who answered "yes".
                int yes = 0;
                // The user's own yes is skipped, and faces stop at three while yes keeps counting;
                // e.g. five others saying yes gives count 5 and three faces.
                for (Map.Entry<String, String> answer : plan.answers.entrySet()) {
                    if (!"yes".equals(answer.getValue())
                            || answer.getKey().equals(state.myId())) continue;
                    yes++;
                    SocialModel.Profile profile = state.profile(answer.getKey());
                    if (profile != null && faces.size() < 3) faces.add(profile);
                }
                return new HomeLine(Kind.PLAN, null, null, null, faces, yes,
                        hasPending, state.crew(plan.crew), null, severalCrews,
                        plan, null);
            }
        }
        // An unread summary from someone who isn't a friend makes no line and falls through to the
        // presence and request lines.
        if (unread != null && state.isFriend(unread.from)) {
            List<SocialModel.Profile> faces = new ArrayList<>();
            SocialModel.Profile profile = state.profile(unread.from);
            if (profile != null) faces.add(profile);
            return new HomeLine(Kind.MESSAGE, null, null, null, faces, unread.count,
                    hasPending, null, unread, severalCrews);
        }
        if (teams && live) {
            List<SocialModel.Member> cohort = state.crewOnProjects();
            // A crew line needs at least two crew members on projects; with only one, the friends
            // line below can still apply. Faces are the first three members and the count is the
            // total.
            if (cohort.size() >= 2) {
                List<SocialModel.Profile> faces = new ArrayList<>();
                for (SocialModel.Member member : cohort) {
                    if (faces.size() < 3) faces.add(member.profile);
                }
                return new HomeLine(Kind.CREW_ON_PROJECTS, null, null, null, faces,
                        cohort.size(), hasPending, state.busiestCrewOnProjects(),
                        null, severalCrews);
            }
        }
        // When the state isn't live, an empty list skips the friends line without asking the
        // state.
        List<SocialModel.Friend> projects = live
                ? state.friendsOnProjects(pinned) : new ArrayList<SocialModel.Friend>();
        if (!projects.isEmpty()) {
            List<SocialModel.Profile> faces = new ArrayList<>();
            for (SocialModel.Friend friend : projects) {
                if (faces.size() < 3) faces.add(friend.profile);
            }
            return line(Kind.FRIENDS_ON_PROJECTS, faces, projects.size(),
                    hasPending, severalCrews);
        }
        // Friend requests show the first requester and the total number of requests.
        if (!state.incoming().isEmpty()) {
            List<SocialModel.Profile> faces = new ArrayList<>();
            faces.add(state.incoming().get(0).profile);
            return line(Kind.REQUEST, faces, state.incoming().size(), hasPending,
                    severalCrews);
        }
        if (teams) {
            // Shows the newest join request, but the count covers all requests from requestCount,
            // and the crew comes from crewOfRequest.
            SocialModel.JoinRequest request = state.newestRequest(realNow);
            if (request != null) {
                List<SocialModel.Profile> faces = new ArrayList<>();
                faces.add(request.from);
                return new HomeLine(Kind.JOIN_REQUEST, null, null, null, faces,
                        state.requestCount(realNow), hasPending,
                        state.crewOfRequest(request, realNow), null,
                        severalCrews, null, request);
            }
        }
        // Crew invites show the first inviter and the total number of invites.
        if (teams && !state.teamInvites().isEmpty()) {
            SocialModel.TeamInvite invite = state.teamInvites().get(0);
            List<SocialModel.Profile> faces = new ArrayList<>();
            faces.add(invite.from);
            return new HomeLine(Kind.CREW_INVITE, null, null, invite, faces,
                    state.teamInvites().size(), hasPending, null, null, severalCrews);
        }
        // Runs before the live check, so a user with no friends sees NO_FRIENDS even while the
        // state isn't live.
        if (state.friends().isEmpty()) {
            return line(Kind.NO_FRIENDS, pended, 0, hasPending, severalCrews);
        }
        if (!live) {
            return line(Kind.LOADING, pended, 0, hasPending, severalCrews);
        }
        // The count is onlineCount, not the number of faces, so it can exceed three; e.g. seven
        // friends online gives count 7 with at most three faces.
        int online = state.onlineCount();
        if (online == 0) {
            return line(Kind.NOBODY_ONLINE, pended, 0, hasPending, severalCrews);
        }
        List<SocialModel.Profile> faces = new ArrayList<>();
        // Playing friends come before online ones.
        SocialState.Sections sections = state.sections(pinned);
        // Adding stops at three across both loops.
        for (SocialModel.Friend f : sections.playing) {
            if (faces.size() < 3) faces.add(f.profile);
        }
        for (SocialModel.Friend f : sections.online) {
            if (faces.size() < 3) faces.add(f.profile);
        }
        return line(Kind.ONLINE, faces, online, hasPending, severalCrews);
    }
}
