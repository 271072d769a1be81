package gg.melnonix.mobile.social;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Friends, crews, presence, invites, calls and plans, kept in step with
 * snapshots and protocol frames.
 */
public final class SocialState {

    /** Everything worth telling the user about. */
    public static final class Notice {
        public enum Kind {
            REQUEST, INVITE, CALL, CALL_ENDED,
            FRIEND_ADDED, TEAM_INVITE, TEAM_GONE, MOD_NOTICE, RESTRICTED, JOIN_REQUEST, REQUEST_ACCEPTED, PLAN, PLAN_REMOVED, TAG_OFF, CROWDED
        }
        public final Kind kind;
        public final SocialModel.Profile who;
        public final SocialModel.Invite invite;
        public final SocialModel.Call call;
        /** The invite itself, when there is one to act on. */
        public final SocialModel.TeamInvite teamInvite;
        /** The reason the frame gave, if any. */
        public final String reason;
        /** The name of the team or crew the notice is about. */
        public final String teamName;
        /** The change was made by me. */
        public final boolean byMe;
        /** The call the notice is about; by default the call's own id. */
        public final String callId;
        /** Came from staff or moderation. */
        public final boolean byStaff;
        /** The call was already known: it changed rather than arrived. */
        public final boolean moved;
        public final SocialModel.ModNotice modNotice;
        /** bye/restricted: when the restriction lifts; 0 when none was given. */
        public final long until;
        /** The crew the notice is about. */
        public final String crewId;
        /** The plan a plan notice is about. */
        public final SocialModel.Plan plan;
        /** plan_removed: the plan id. */
        public final String planId;

        Notice(Kind kind, SocialModel.Profile who, SocialModel.Invite invite,
               SocialModel.Call call, SocialModel.TeamInvite teamInvite,
               String reason, String teamName, boolean byMe) {
            this(kind, who, invite, call, teamInvite, reason,
                 teamName, byMe, call == null ? null : call.id,
                 false, false, null, 0);
        }

        private Notice(Kind kind, SocialModel.Profile who, SocialModel.Invite invite,
               SocialModel.Call call, SocialModel.TeamInvite teamInvite,
               String reason, String teamName, boolean byMe,
               String callId, boolean byStaff, boolean moved,
               SocialModel.ModNotice modNotice, long until) {
            this(kind, who, invite, call, teamInvite, reason, teamName, byMe,
                 callId, byStaff, moved, modNotice, until, null, null, null);
        }

        private Notice(Kind kind, SocialModel.Profile who, SocialModel.Invite invite,
               SocialModel.Call call, SocialModel.TeamInvite teamInvite,
               String reason, String teamName, boolean byMe,
               String callId, boolean byStaff, boolean moved,
               SocialModel.ModNotice modNotice, long until,
               String crewId, SocialModel.Plan plan, String planId) {
            this.kind = kind;
            this.who = who;
            this.invite = invite;
            this.call = call;
            this.teamInvite = teamInvite;
            this.reason = reason;
            this.teamName = teamName;
            this.byMe = byMe;
            this.callId = callId;
            this.byStaff = byStaff;
            this.moved = moved;
            this.modNotice = modNotice;
            this.until = until;
            this.crewId = crewId;
            this.plan = plan;
            this.planId = planId;
        }

        static Notice joinRequest(SocialModel.Profile who, String crewId, String crewName) {
            return new Notice(Kind.JOIN_REQUEST, who, null, null, null, null, crewName, false, null,
                false, false, null, 0, crewId, null, null);
        }

        static Notice requestAccepted(String crewId, String crewName) {
            return new Notice(Kind.REQUEST_ACCEPTED, null, null, null, null, null, crewName, false, null,
                false, false, null, 0, crewId, null, null);
        }

        static Notice plan(SocialModel.Profile who, SocialModel.Plan p, String crewName) {
            return new Notice(Kind.PLAN, who, null, null, null, null, crewName, false, null, false, false, null, 0,
                p.crew, p, p.id);
        }

        static Notice planRemoved(String planId, String crewId, boolean byMe) {
            return new Notice(Kind.PLAN_REMOVED, null, null, null, null, null, null, byMe, null,
                false, false, null, 0, crewId, null, planId);
        }

        static Notice of(Kind kind, SocialModel.Profile who) {
            return new Notice(kind, who, null, null, null, null, null, false);
        }
        static Notice callEnded(String id, String reason) {
            return new Notice(Kind.CALL_ENDED, null, null, null, null, reason, null, false, id,
                false, false, null, 0);
        }
        static Notice call(SocialModel.Profile who, SocialModel.Call call, boolean moved) {
            return new Notice(Kind.CALL, who, null, call, null, null, null, false, call.id,
                false, moved, null, 0);
        }
        static Notice teamGone(String reason, String teamName, boolean byMe, boolean byStaff) {
            return new Notice(Kind.TEAM_GONE, null, null, null, null, reason,
                              teamName, byMe, null, byStaff, false, null, 0);
        }
        static Notice modNotice(SocialModel.ModNotice n) {
            return new Notice(Kind.MOD_NOTICE, null, null, null, null, n.kind,
                              null, false, null, true, false, n, 0);
        }
        /** My crew tag was taken off. */
        static Notice tagOff(String crewId, String crewName) {
            return new Notice(Kind.TAG_OFF, null, null, null, null, null,
                              crewName, false, null, false, false, null, 0, crewId, null, null);
        }

        /** A crew was muted as crowded. */
        static Notice crowded(String crewId, String crewName) {
            return new Notice(Kind.CROWDED, null, null, null, null, null,
                              crewName, false, null, false, false, null, 0, crewId, null, null);
        }

        static Notice restricted(long until) {
            return new Notice(Kind.RESTRICTED, null, null, null, null, "restricted",
                              null, false, null, true, false, null, until);
        }
    }

    private SocialModel.Me mMe;
    private final Map<String, SocialModel.Friend> mFriends = new LinkedHashMap<>();
    private final List<SocialModel.Request> mIncoming = new ArrayList<>();
    private final List<SocialModel.Request> mOutgoing = new ArrayList<>();
    private final List<SocialModel.Profile> mBlocked = new ArrayList<>();
    private SocialModel.Limits mLimits = new SocialModel.Limits(0, 0, 0);

    /** The crews I am in, in display order; the first stands in as the
     *  primary team. */
    private final List<SocialModel.Crew> mCrews = new ArrayList<>();
    /** How many crews I may be in; <= 0 reads as one. */
    private int mCrewLimit;
    private final List<SocialModel.TeamInvite> mTeamInvites = new ArrayList<>();
    private Set<String> mTeamFeatures = new HashSet<>();
    private SocialModel.TeamNotifications mTeamNotifications =
        SocialModel.TeamNotifications.DEFAULT;
    /** Service features; null until a friends snapshot names them. */
    private Set<String> mFeatures;
    private boolean mLoaded;

    /** Live presence by user id. */
    private final Map<String, SocialModel.Presence> mPresence = new HashMap<>();
    /** Live invites by id. */
    private final Map<String, SocialModel.Invite> mInvites = new LinkedHashMap<>();
    /** Live calls by id. */
    private final Map<String, SocialModel.Call> mCalls = new LinkedHashMap<>();
    /** Invites dismissed this session. */
    private final Set<String> mDismissedInvites = new HashSet<>();

    /** True from hello until setOffline. */
    private boolean mLive;
    /** Hub now minus local now, learned from hello and call frames. */
    private long mClockOffset;
    private Set<String> mCaps = new HashSet<>();
    private SocialModel.ChatState mChat = SocialModel.ChatState.UNKNOWN;
    /** bye/restricted: when the restriction lifts (0 if not given);
     *  null when not restricted. */
    private Long mRestrictedUntil;
    /** Outstanding requests to teams, mirrored from the server. */
    private final List<SocialModel.MyRequest> mMyRequests = new ArrayList<>();
    /** Planned calls by id. */
    private final Map<String, SocialModel.Plan> mPlans = new LinkedHashMap<>();
    /** Whether the last hello carried a plans list. */
    private boolean mPlansKnown;
    /** Recent crew joins, oldest first. */
    private final List<CrewJoin> mJoins = new ArrayList<>();
    /** Set when a marks change to me went unsaid; read by takeMyMarksUnsure. */
    private boolean mMyMarksUnsure;

    // --- Read -------------------------------------------------------------

    public SocialModel.Me me() { return mMe; }

    public String myId() { return mMe == null ? null : mMe.profile.id; }

    public boolean loaded() { return mLoaded; }

    /** True while connected. */
    public boolean live() { return mLive; }

    public List<SocialModel.Friend> friends() {
        return new ArrayList<>(mFriends.values());
    }

    public SocialModel.Friend friend(String id) { return mFriends.get(id); }

    public boolean isFriend(String id) { return mFriends.containsKey(id); }

    public List<SocialModel.Request> incoming() {
        return Collections.unmodifiableList(new ArrayList<>(mIncoming));
    }

    public List<SocialModel.Request> outgoing() {
        return Collections.unmodifiableList(new ArrayList<>(mOutgoing));
    }

    public List<SocialModel.Profile> blocked() {
        return Collections.unmodifiableList(new ArrayList<>(mBlocked));
    }

    public SocialModel.Limits limits() { return mLimits; }

    /** The first crew's team, or null. */
    public SocialModel.Team team() {
        return mCrews.isEmpty() ? null : mCrews.get(0).team;
    }

    /** The first crew's invited user ids. */
    public Set<String> teamInvited() {
        return mCrews.isEmpty() ? Collections.<String>emptySet()
                                : mCrews.get(0).invited;
    }

    /** Every crew I am in, in order. */
    public List<SocialModel.Crew> crews() {
        return Collections.unmodifiableList(new ArrayList<>(mCrews));
    }

    public SocialModel.Crew crew(String id) {
        if (id == null) return null;
        for (SocialModel.Crew c : mCrews) if (c.id().equals(id)) return c;
        return null;
    }

    public List<String> crewIds() {
        List<String> ids = new ArrayList<>();
        for (SocialModel.Crew c : mCrews) ids.add(c.id());
        return ids;
    }

    public int crewLimit() { return mCrewLimit; }

    /** At the server ceiling for crews. */
    public boolean atCrewLimit() {
        return mCrews.size() >= (mCrewLimit > 0 ? mCrewLimit : 1);
    }

    public List<SocialModel.TeamInvite> teamInvites() {
        return Collections.unmodifiableList(new ArrayList<>(mTeamInvites));
    }

    /** Whether a team feature is granted. */
    public boolean hasTeamFeature(String name) { return mTeamFeatures.contains(name); }
    /** The granted team features as the server sends them. */
    public Set<String> teamFeatures() {
        return Collections.unmodifiableSet(mTeamFeatures);
    }

    public SocialModel.TeamNotifications teamNotifications() { return mTeamNotifications; }

    /** The service features; null until a snapshot says. */
    public Set<String> features() {
        return mFeatures == null ? null : Collections.unmodifiableSet(mFeatures);
    }

    /** Team membership may be offered at all. */
    public boolean serviceHasTeams() { return mLimits.teamMembers > 0; }

    public Set<String> caps() { return Collections.unmodifiableSet(mCaps); }

    public SocialModel.ChatState chat() { return mChat; }

    /** null: not restricted; 0: a restriction with no lift date. */
    public Long restrictedUntil() { return mRestrictedUntil; }

    // --- Presence and calls -----------------------------------------------

    /** Current presence for a user, offline when unknown. */
    public SocialModel.Presence presence(String id) {
        SocialModel.Presence p = mPresence.get(id);
        if (p != null) return p;
        SocialModel.Friend f = mFriends.get(id);
        return SocialModel.Presence.offline(id, f == null ? null : f.lastSeen);
    }

    /** Hub now: the current clock as the server sees it. */
    public long hubNow(long localNow) { return localNow + mClockOffset; }

    /** Live invites from friends that were not dismissed, newest first. */
    public List<SocialModel.Invite> invites(long realNow) {
        List<SocialModel.Invite> live = new ArrayList<>();
        for (SocialModel.Invite inv : mInvites.values()) {
            if (inv.expired(realNow)) continue;
            if (!mFriends.containsKey(inv.fromId)) continue;
            if (mDismissedInvites.contains(inv.id)) continue;
            live.add(inv);
        }
        Collections.sort(live, (a, b) -> Long.compare(b.at, a.at)); // newest first
        return live;
    }

    public SocialModel.Invite invite(String id) { return mInvites.get(id); }

    /** Every call still on the clock, oldest first. */
    public List<SocialModel.Call> calls(long realNow) {
        long hubNow = hubNow(realNow);
        List<SocialModel.Call> live = new ArrayList<>();
        for (SocialModel.Call c : mCalls.values()) {
            if (c.until > hubNow) live.add(c);
        }
        Collections.sort(live, (a, b) -> Long.compare(a.at, b.at));
        return live;
    }

    /** The calls of one crew, oldest first. */
    public List<SocialModel.Call> calls(long realNow, String crewId) {
        List<SocialModel.Call> out = new ArrayList<>();
        for (SocialModel.Call c : calls(realNow)) {
            if (callCrewIds(c).contains(crewId)) out.add(c);
        }
        return out;
    }

    public SocialModel.Call call(String id) { return mCalls.get(id); }

    /** The crews of mine a call names; a call naming none counts as the
     *  first crew's. */
    public List<String> callCrewIds(SocialModel.Call c) {
        List<String> out = new ArrayList<>();
        if (c.crews.isEmpty()) {
            if (!mCrews.isEmpty()) out.add(mCrews.get(0).id());
            return out;
        }
        for (SocialModel.Crew cr : mCrews) if (c.crews.contains(cr.id())) out.add(cr.id());
        return out;
    }

    public List<SocialModel.Crew> callCrews(SocialModel.Call c) {
        List<SocialModel.Crew> out = new ArrayList<>();
        for (String id : callCrewIds(c)) {
            SocialModel.Crew cr = crew(id);
            if (cr != null) out.add(cr);
        }
        return out;
    }

    /** Whether a call should make noise: calls are audible overall and
     *  at least one of its crews is unmuted (or it has none). */
    public boolean callAudible(SocialModel.Call c, long realNow) {
        long now = hubNow(realNow);
        if (!mTeamNotifications.callsAudible(now)) return false;
        List<SocialModel.Crew> ladder = callCrews(c);
        if (ladder.isEmpty()) return true;
        for (SocialModel.Crew cr : ladder) {
            if (!cr.mute.mutedAt(now)) return true;
        }
        return false;
    }

    /** My own live call, if any. */
    public SocialModel.Call ownCall(long realNow) {
        String me = myId();
        if (me == null) return null;
        for (SocialModel.Call c : calls(realNow)) {
            if (c.from.equals(me)) return c;
        }
        return null;
    }

    /** The oldest live call from someone else that I have not answered. */
    public SocialModel.Call unansweredCall(long realNow) {
        String me = myId();
        if (me == null) return null;
        for (SocialModel.Call c : calls(realNow)) {
            if (!c.from.equals(me) && !c.answers.containsKey(me)) return c;
        }
        return null;
    }

    /** Seconds left on the clock, never negative. */
    public long secondsLeft(SocialModel.Call c, long realNow) {
        return Math.max(0, c.until - hubNow(realNow));
    }

    /** A profile for a user: from friends, then crew members, then me. */
    public SocialModel.Profile profile(String id) {
        SocialModel.Friend friend = mFriends.get(id);
        if (friend != null) return friend.profile;
        for (SocialModel.Crew crew : mCrews) {
            SocialModel.Member m = crew.team.member(id);
            if (m != null) return m.profile;
        }
        if (mMe != null && mMe.profile.id.equals(id)) return mMe.profile;
        return null;
    }

    /** Every crew a user is a member of. */
    public List<SocialModel.Crew> crewsOf(String userId) {
        List<SocialModel.Crew> out = new ArrayList<>();
        for (SocialModel.Crew crew : mCrews) {
            if (crew.team.member(userId) != null) out.add(crew);
        }
        return out;
    }

    /** A crew's joins within the last day, oldest first. */
    public List<CrewJoin> joins(String crewId, long realNow) {
        List<CrewJoin> out = new ArrayList<>();
        for (CrewJoin j : mJoins) {
            if (j.crewId.equals(crewId)
                    && realNow - j.at < CrewJoin.KEEP_SECONDS) {
                out.add(j);
            }
        }
        return out;
    }

    /** Remember a join, ignoring a repeat within a minute; keeps the last 60. */
    public void noteJoin(String crewId, String userId, long realNow) {
        for (CrewJoin j : mJoins) {
            if (j.crewId.equals(crewId) && j.userId.equals(userId)
                    && realNow - j.at < 60) return;
        }
        mJoins.add(new CrewJoin(crewId, userId, realNow));
        while (mJoins.size() > 60) mJoins.remove(0);
    }

    /** The badge a user wears, from whichever profile knows it. */
    public SocialModel.Badge badgeOf(String id) {
        SocialModel.Profile p = profile(id);
        return p == null ? null : p.badge;
    }

    /** My requests to teams that are still waiting and not yet joined. */
    public List<SocialModel.MyRequest> myRequests(long realNow) {
        List<SocialModel.MyRequest> live = new ArrayList<>();
        for (SocialModel.MyRequest mr : mMyRequests) {
            if (mr.waiting(realNow) && crew(mr.team.id) == null) live.add(mr);
        }
        return live;
    }

    public SocialModel.MyRequest myRequest(String teamId, long realNow) {
        for (SocialModel.MyRequest mr : myRequests(realNow)) {
            if (mr.team.id.equals(teamId)) return mr;
        }
        return null;
    }

    /** May I take requests for this crew? */
    public boolean mayAdmit(String crewId) {
        SocialModel.Crew crew = crew(crewId);
        String me = myId();
        return crew != null && me != null
            && crew.team.allows(me, crew.team.permissions.admit);
    }

    /** A crew's waiting join requests from non-members; empty unless I
     *  may admit. */
    public List<SocialModel.JoinRequest> requests(String crewId, long realNow) {
        List<SocialModel.JoinRequest> out = new ArrayList<>();
        SocialModel.Crew crew = crew(crewId);
        if (crew == null || !mayAdmit(crewId)) return out;
        for (SocialModel.JoinRequest r : crew.requests) {
            if (r.waiting(realNow) && crew.team.member(r.from.id) == null) out.add(r);
        }
        return out;
    }

    /** The newest join request across crews that are not muted. */
    public SocialModel.JoinRequest newestRequest(long realNow) {
        SocialModel.JoinRequest newest = null;
        for (SocialModel.Crew crew : mCrews) {
            if (crewMuted(crew, realNow)) continue;
            for (SocialModel.JoinRequest r : requests(crew.id(), realNow)) {
                if (newest == null || r.sentAt > newest.sentAt) newest = r;
            }
        }
        return newest;
    }

    /** The crew a request belongs to. */
    public SocialModel.Crew crewOfRequest(SocialModel.JoinRequest request, long realNow) {
        for (SocialModel.Crew crew : mCrews) {
            for (SocialModel.JoinRequest r : requests(crew.id(), realNow)) {
                if (r.from.id.equals(request.from.id) && r.sentAt == request.sentAt) {
                    return crew;
                }
            }
        }
        return null;
    }

    /** Pending requests across crews that are not muted. */
    public int requestCount(long realNow) {
        int n = 0;
        for (SocialModel.Crew crew : mCrews) {
            if (crewMuted(crew, realNow)) continue;
            n += requests(crew.id(), realNow).size();
        }
        return n;
    }

    /** A crew is muted when team notifications are, or its own mute is. */
    private boolean crewMuted(SocialModel.Crew crew, long realNow) {
        long now = hubNow(realNow);
        return mTeamNotifications.mutedAt(now) || crew.mute.mutedAt(now);
    }

    // --- Plans -------------------------------------------------------------

    /** Whether the last hello carried a plans list. */
    public boolean plansKnown() { return mPlansKnown; }

    public SocialModel.Plan plan(String id) {
        return id == null ? null : mPlans.get(id);
    }

    /** Live plans on crews I am still in, soonest first. */
    public List<SocialModel.Plan> plans(long realNow) {
        long now = hubNow(realNow);
        List<SocialModel.Plan> live = new ArrayList<>();
        for (SocialModel.Plan p : mPlans.values()) {
            if (p.live(now) && crew(p.crew) != null) live.add(p);
        }
        Collections.sort(live, (a, b) -> a.at != b.at
            ? Long.compare(a.at, b.at) : a.id.compareTo(b.id));
        return live;
    }

    public List<SocialModel.Plan> plans(long realNow, String crewId) {
        List<SocialModel.Plan> out = new ArrayList<>();
        for (SocialModel.Plan p : plans(realNow)) if (p.crew.equals(crewId)) out.add(p);
        return out;
    }

    /** How many of a crew's live plans are upcoming. */
    public int upcomingPlans(long realNow, String crewId) {
        long now = hubNow(realNow);
        int n = 0;
        for (SocialModel.Plan p : plans(realNow, crewId)) if (p.upcoming(now)) n++;
        return n;
    }

    /** May I plan on this crew? */
    public boolean mayPlan(String crewId) {
        SocialModel.Crew crew = crew(crewId);
        String me = myId();
        return crew != null && me != null
            && crew.team.allows(me, crew.team.permissions.call);
    }

    /** May I retract this one: my own, or as founder or moderator? */
    public boolean mayCancel(SocialModel.Plan p) {
        String me = myId();
        if (me == null) return false;
        if (p.by.equals(me)) return true;
        SocialModel.Crew crew = crew(p.crew);
        SocialModel.Member member = crew == null ? null : crew.team.member(me);
        return member != null && (member.founder || member.moderator);
    }

    /** May I write a note on this one?  My own live plan on a crew I am in. */
    public boolean mayWriteNote(SocialModel.Plan p, long realNow) {
        String me = myId();
        return me != null && p.by.equals(me)
            && p.live(hubNow(realNow)) && crew(p.crew) != null;
    }

    /** May I clear someone else's note?  As founder or moderator, while
     *  the plan is live. */
    public boolean mayClearNote(SocialModel.Plan p, long realNow) {
        String me = myId();
        if (me == null || p.note == null || p.by.equals(me)) return false;
        if (!p.live(hubNow(realNow))) return false;
        SocialModel.Crew crew = crew(p.crew);
        SocialModel.Member member = crew == null ? null : crew.team.member(me);
        return member != null && (member.founder || member.moderator);
    }

    public String myPlanAnswer(String planId) {
        SocialModel.Plan p = mPlans.get(planId);
        String me = myId();
        return p == null || me == null ? null : p.answers.get(me);
    }

    /**
     * The soonest live plan I answered yes or maybe that is under way or
     * due within the window, and not more than two hours past its start.
     */
    public SocialModel.Plan soonPlan(long realNow, long withinSeconds) {
        return soonPlan(realNow, withinSeconds, 7200);
    }

    /** As above, with the time allowed after the start given in seconds. */
    public SocialModel.Plan soonPlan(long realNow, long withinSeconds, long graceSeconds) {
        long now = hubNow(realNow);
        String me = myId();
        if (me == null) return null;
        for (SocialModel.Plan p : plans(realNow)) {
            String a = p.answers.get(me);
            if (!"yes".equals(a) && !"maybe".equals(a)) continue;
            if (now >= p.at + graceSeconds) continue;
            if (!p.underWay(now) && (p.at - now) > withinSeconds) continue; // too far ahead
            return p;
        }
        return null;
    }

    // --- Updates: snapshot ------------------------------------------------

    public void setMe(SocialModel.Me me) {
        mMe = me;
        if (me != null) applyMarks(me.profile.id, me.profile.marks);
    }

    /** Replace friends, requests, crews and the rest from a snapshot. */
    public void applyFriends(SocialModel.FriendsData data) {
        mFriends.clear();
        for (SocialModel.Friend f : data.friends) mFriends.put(f.profile.id, f);
        mIncoming.clear();
        mIncoming.addAll(data.incoming);
        mOutgoing.clear();
        mOutgoing.addAll(data.outgoing);
        mBlocked.clear();
        mBlocked.addAll(data.blocked);
        mLimits = data.limits;
        mCrews.clear();
        if (data.crews != null) {
            mCrews.addAll(data.crews);
        } else if (data.team != null) {
            // Only a single team was sent.
            mCrews.add(new SocialModel.Crew(data.team, data.teamInvited,
                SocialModel.TeamNotifications.DEFAULT));
        }
        mCrewLimit = data.crewLimit;
        mTeamInvites.clear();
        mTeamInvites.addAll(data.teamInvites);
        mTeamFeatures = new HashSet<>(data.teamFeatures);
        mTeamNotifications = data.teamNotifications;
        mFeatures = data.features == null ? null : new HashSet<>(data.features);
        mMyRequests.clear();
        mMyRequests.addAll(data.teamRequests);
        // Friend groups: an older version never replaces a newer one.
        if (data.groups == null || mGroups == null
                || data.groups.version >= mGroups.version) {
            mGroups = data.groups;
        }
        mLoaded = true;
        mRestrictedUntil = null;
        // A refetch can drop whoever the last list named.
        prunePresence();
        pruneCalls();
        prunePlans();
    }

    /**
     * Make this team the only crew, or clear crews, calls and plans when
     * it is null.  A null invited set keeps the one already known.
     */
    public void setTeam(SocialModel.Team team, Set<String> invited) {
        if (team == null) {
            mCrews.clear();
            mCalls.clear();
            mPlans.clear();
        } else {
            SocialModel.Crew old = crew(team.id);
            Set<String> inv = invited != null ? invited
                : (old != null ? old.invited : java.util.Collections.<String>emptySet());
            mCrews.clear();
            mCrews.add(keepRequestsIfAllowed(new SocialModel.Crew(team, inv,
                old != null ? old.mute : SocialModel.TeamNotifications.DEFAULT,
                old != null ? old.requests : java.util.Collections.<SocialModel.JoinRequest>emptyList())));
            removeTeamInvite(team.id);
            removeMyRequest(team.id);
            pruneCalls();
            prunePlans();
        }
        prunePresence();
    }

    /** Install or refresh one crew in place, keeping its mute and requests. */
    public void upsertCrew(SocialModel.Team team, Set<String> invited) {
        for (int i = 0; i < mCrews.size(); i++) {
            SocialModel.Crew c = mCrews.get(i);
            if (!c.id().equals(team.id)) continue;
            SocialModel.Crew n = c.withTeam(team);
            if (invited != null) n = n.withInvited(invited);
            mCrews.set(i, keepRequestsIfAllowed(n));
            removeTeamInvite(team.id);
            prunePresence();
            return;
        }
        mCrews.add(new SocialModel.Crew(team,
            invited != null ? invited : java.util.Collections.<String>emptySet(),
            SocialModel.TeamNotifications.DEFAULT));
        removeTeamInvite(team.id);
        removeMyRequest(team.id);
        prunePresence();
    }

    // Join requests are kept only while I may admit on that crew.
    private SocialModel.Crew keepRequestsIfAllowed(SocialModel.Crew update) {
        String me = myId();
        boolean drop = !update.requests.isEmpty()
            && (me == null || !update.team.allows(me, update.team.permissions.admit));
        return drop ? update.withRequests(java.util.Collections.<SocialModel.JoinRequest>emptyList()) : update;
    }

    /** Drop one crew and whatever only it held. */
    public void removeCrew(String crewId) {
        for (int i = mCrews.size() - 1; i >= 0; i--) {
            if (mCrews.get(i).id().equals(crewId)) mCrews.remove(i);
        }
        pruneCalls();
        prunePlans();
        prunePresence();
    }

    /** Add one outstanding request (one per team, so it replaces). */
    public void addMyRequest(SocialModel.MyRequest mr) {
        removeMyRequest(mr.team.id);
        mMyRequests.add(0, mr);
    }

    public void removeMyRequest(String teamId) {
        for (int i = mMyRequests.size() - 1; i >= 0; i--) {
            if (mMyRequests.get(i).team.id.equals(teamId)) mMyRequests.remove(i);
        }
    }

    /** Replace one crew's join requests with the server's set. */
    public void setCrewRequests(String crewId, List<SocialModel.JoinRequest> requests) {
        for (int i = 0; i < mCrews.size(); i++) {
            if (mCrews.get(i).id().equals(crewId)) {
                mCrews.set(i, mCrews.get(i).withRequests(requests));
            }
        }
    }

    public void removeCrewRequest(String crewId, String userId) {
        SocialModel.Crew crew = crew(crewId);
        if (crew == null) return;
        List<SocialModel.JoinRequest> left = new ArrayList<>();
        for (SocialModel.JoinRequest r : crew.requests) {
            if (!r.from.id.equals(userId)) left.add(r);
        }
        setCrewRequests(crewId, left);
    }

    public void setCrewLink(String crewId, String peerId) {
        for (int i = 0; i < mCrews.size(); i++) {
            SocialModel.Crew crew = mCrews.get(i);
            if (crew.id().equals(crewId)) {
                mCrews.set(i, crew.withTeam(crew.team.withLink(peerId)));
            }
        }
    }

    /** Install one plan. */
    public void putPlan(SocialModel.Plan p) { mPlans.put(p.id, p); }

    public void removePlan(String id) { mPlans.remove(id); }

    /** Mirror my own answer onto the local plan at once. */
    public void answerPlanLocally(String id, String answer) {
        SocialModel.Plan p = mPlans.get(id);
        String me = myId();
        if (p != null && me != null) mPlans.put(id, p.withAnswer(me, answer));
    }

    /** Put back my earlier answer to a plan. */
    public void restorePlanAnswer(String id, String prior) {
        SocialModel.Plan p = mPlans.get(id);
        String me = myId();
        if (p == null || me == null) return;
        mPlans.put(id, p.withAnswer(me, prior));
    }

    /** Reorder crews: listed ones first, the rest after in their old
     *  order; unknown ids are ignored. */
    public void setCrewOrder(List<String> order) {
        List<SocialModel.Crew> ordered = new ArrayList<>();
        for (String id : order) {
            SocialModel.Crew c = crew(id);
            if (c != null && !ordered.contains(c)) ordered.add(c);
        }
        for (SocialModel.Crew c : mCrews) {
            if (!ordered.contains(c)) ordered.add(c);
        }
        mCrews.clear();
        mCrews.addAll(ordered);
    }

    public void setCrewMute(String crewId, SocialModel.TeamNotifications mute) {
        for (int i = 0; i < mCrews.size(); i++) {
            if (mCrews.get(i).id().equals(crewId)) {
                mCrews.set(i, mCrews.get(i).withMute(mute));
            }
        }
    }

    public void setTeamNotifications(SocialModel.TeamNotifications notifications) {
        mTeamNotifications = notifications;
    }

    public void addFriend(SocialModel.Friend f) {
        mFriends.put(f.profile.id, f);
        removeRequest(mIncoming, f.profile.id);
        removeRequest(mOutgoing, f.profile.id);
    }

    public void removeFriend(String id) {
        mFriends.remove(id);
        removeRequest(mIncoming, id);
        removeRequest(mOutgoing, id);
        dropInvitesFrom(id);
        // Presence is kept only for teammates.
        if (!isTeammate(id)) mPresence.remove(id);
    }

    public void removeIncoming(String id) { removeRequest(mIncoming, id); }

    public void removeOutgoing(String id) { removeRequest(mOutgoing, id); }

    public void addOutgoing(SocialModel.Request r) {
        removeRequest(mOutgoing, r.profile.id);
        mOutgoing.add(0, r);
    }

    /** Blocking drops any friendship. */
    public void block(SocialModel.Profile p) {
        removeFriend(p.id);
        for (SocialModel.Profile b : mBlocked) if (b.id.equals(p.id)) return;
        mBlocked.add(p);
    }

    public void unblock(String id) {
        for (int i = mBlocked.size() - 1; i >= 0; i--) {
            if (mBlocked.get(i).id.equals(id)) mBlocked.remove(i);
        }
    }

    public void removeTeamInvite(String teamId) {
        for (int i = mTeamInvites.size() - 1; i >= 0; i--) {
            if (mTeamInvites.get(i).team.id.equals(teamId)) mTeamInvites.remove(i);
        }
    }

    /** Mark a user invited on the first crew. */
    public void addTeamInvited(String userId) {
        if (!mCrews.isEmpty()) {
            mCrews.set(0, mCrews.get(0).withInvitedAdded(userId));
        }
    }

    /** Mark a user invited on one crew. */
    public void addCrewInvited(String crewId, String userId) {
        for (int i = 0; i < mCrews.size(); i++) {
            if (mCrews.get(i).id().equals(crewId)) {
                mCrews.set(i, mCrews.get(i).withInvitedAdded(userId));
            }
        }
    }

    public void dismissInvite(String id) { mDismissedInvites.add(id); }

    /** Mirror my own answer onto the local call at once. */
    public void answerLocally(String callId, String answer) {
        SocialModel.Call c = mCalls.get(callId);
        String me = myId();
        if (c != null && me != null) {
            mCalls.put(callId, c.withAnswer(me, answer));
        }
    }

    /** The answer the call records for me, or null. */
    public String myAnswer(String callId) {
        SocialModel.Call c = mCalls.get(callId);
        String me = myId();
        return c == null || me == null ? null : c.answers.get(me);
    }

    /** Put back what myAnswer returned; null removes my answer. */
    public void restoreAnswer(String callId, String recorded) {
        SocialModel.Call c = mCalls.get(callId);
        String me = myId();
        if (c == null || me == null) return;
        mCalls.put(callId, recorded == null ? c.withoutAnswer(me) : c.withAnswer(me, recorded));
    }

    /** The user has read these notices: drop exactly those. */
    public void noticesSeen(java.util.Set<String> ids) {
        if (mMe != null) mMe = mMe.withoutNotices(ids);
    }

    /** The socket went away: presence is no longer vouched for. */
    public void setOffline() {
        mLive = false;
        mPresence.clear();
    }

    /** Friend groups; null until known. */
    private FriendGroups mGroups;

    public FriendGroups groups() { return mGroups; }

    public void setGroups(FriendGroups g) { mGroups = g; }

    /** Forget everything. */
    public void clear() {
        mMe = null;
        mGroups = null;
        mFriends.clear();
        mIncoming.clear();
        mOutgoing.clear();
        mBlocked.clear();
        mLimits = new SocialModel.Limits(0, 0, 0);
        mCrews.clear();
        mCrewLimit = 0;
        mTeamInvites.clear();
        mTeamFeatures = new HashSet<>();
        mTeamNotifications = SocialModel.TeamNotifications.DEFAULT;
        mFeatures = null;
        mLoaded = false;
        mPresence.clear();
        mInvites.clear();
        mCalls.clear();
        mDismissedInvites.clear();
        mLive = false;
        mClockOffset = 0;
        mCaps = new HashSet<>();
        mChat = SocialModel.ChatState.UNKNOWN;
        mRestrictedUntil = null;
        mMyRequests.clear();
        mPlans.clear();
        mPlansKnown = false;
        mJoins.clear();
    }

    // --- Updates: protocol frames ------------------------------------------

    /** Apply one decoded frame and say what, if anything, to notify about. */
    public List<Notice> apply(JsonObject o, long realNow) {
        List<Notice> out = new ArrayList<>();
        String t = Json.str(o, "t", "");
        switch (t) {

            case "hello": {
                onHello(o, realNow);
                break;
            }
            case "request": {
                SocialModel.Profile p = SocialModel.Profile.read(Json.obj(o, "from"));
                if (p != null && !mFriends.containsKey(p.id)) {
                    boolean already = false;
                    for (SocialModel.Request r : mIncoming) {
                        if (r.profile.id.equals(p.id)) already = true;
                    }
                    removeRequest(mIncoming, p.id);          // a re-ask stays one request
                    mIncoming.add(0, new SocialModel.Request(p, realNow));
                    if (!already) out.add(Notice.of(Notice.Kind.REQUEST, p));
                }
                break;
            }
            case "friend_added": {
                SocialModel.Profile p = SocialModel.Profile.read(Json.obj(o, "friend"));
                if (p != null) {
                    boolean already = mFriends.containsKey(p.id);
                    addFriend(new SocialModel.Friend(p, null, null));
                    // The frame may carry the friend's presence.
                    SocialModel.Presence pr = SocialModel.Presence.read(Json.obj(o, "presence"));
                    if (pr != null && pr.id.equals(p.id)) setPresence(pr);
                    if (!already) out.add(Notice.of(Notice.Kind.FRIEND_ADDED, p));
                }
                break;
            }
            case "friend_removed": {
                String id = Json.str(o, "id");
                if (id != null) removeFriend(id);
                break;
            }
            case "marks":
            case "mark": {
                // With the marks2 capability only "marks" frames count.
                if (t.equals("mark") && mCaps.contains("marks2")) break;
                String id = Json.str(o, "id");
                if (SocialModel.isUserId(id)) applyMarks(id, MarkCatalog.keysOf(o));
                break;
            }
            case "badge": {
                String id = Json.str(o, "id");
                if (SocialModel.isUserId(id)) {
                    applyBadge(id, SocialModel.Badge.read(Json.obj(o, "badge")), out);
                }
                break;
            }
            case "plans": {
                // The whole set for one crew: every plan held for it is replaced.
                String crew = Json.str(o, "crew");
                if (!SocialModel.isCrewId(crew)) break;
                for (String id : new ArrayList<>(mPlans.keySet())) {
                    SocialModel.Plan have = mPlans.get(id);
                    if (have != null && have.crew.equals(crew)) mPlans.remove(id);
                }
                for (JsonObject pj : Json.objects(o, "plans")) {
                    SocialModel.Plan pl = SocialModel.Plan.read(pj);
                    if (pl != null && pl.crew.equals(crew)) mPlans.put(pl.id, pl);
                }
                break;
            }
            case "plan": {
                SocialModel.Plan incoming = SocialModel.Plan.read(Json.obj(o, "plan"));
                if (incoming != null) {
                    boolean fresh = mPlans.put(incoming.id, incoming) == null;
                    SocialModel.Crew crew = crew(incoming.crew);
                    if (fresh && crew != null
                            && !Json.bool(o, "quiet", false)
                            && !incoming.by.equals(myId())
                            && incoming.live(hubNow(realNow))) {
                        out.add(Notice.plan(profile(incoming.by), incoming, crew.team.name));
                    }
                }
                break;
            }
            case "plan_removed": {
                String id = Json.str(o, "plan");
                if (id == null) break;
                SocialModel.Plan gone = mPlans.remove(id);
                String by = Json.str(o, "by");
                out.add(Notice.planRemoved(id,
                    gone != null ? gone.crew : Json.str(o, "crew"),
                    by != null && by.equals(myId())));
                break;
            }
            case "crew_order": {
                setCrewOrder(Json.strings(o, "order"));
                break;
            }
            case "request_cancelled": {
                String id = Json.str(o, "id");
                if (id != null) removeRequest(mIncoming, id);
                break;
            }
            case "presence": {
                SocialModel.Presence p = SocialModel.Presence.read(Json.obj(o, "presence"));
                if (p != null) setPresence(p);
                break;
            }
            case "invite": {
                JsonObject raw = Json.obj(o, "invite");
                SocialModel.Invite inv = SocialModel.Invite.read(raw);
                if (inv != null && !inv.expired(realNow)) {
                    boolean fresh = !mInvites.containsKey(inv.id);
                    mInvites.put(inv.id, inv);
                    // A quiet invite is stored without a notice.
                    boolean quiet = Json.bool(raw, "quiet", false);
                    if (fresh && !quiet) {
                        out.add(new Notice(Notice.Kind.INVITE, profile(inv.fromId),
                                inv, null, null, null, null, false));
                    }
                }
                break;
            }
            case "invites": {
                for (JsonObject raw : Json.objects(o, "invites")) {
                    SocialModel.Invite inv = SocialModel.Invite.read(raw);
                    if (inv != null && !inv.expired(realNow)) {
                        mInvites.put(inv.id, inv);
                    }
                }
                break;
            }
            case "call": {
                onCall(o, realNow, out);
                break;
            }
            case "call_answer": {
                String id = Json.str(o, "call");
                String who = Json.str(o, "by");
                String answer = Json.str(o, "answer");
                SocialModel.Call c = id == null ? null : mCalls.get(id);
                if (c != null && who != null && SocialModel.Call.isAnswer(answer)) {
                    mCalls.put(id, c.withAnswer(who, answer));
                }
                break;
            }
            case "call_end": {
                String id = Json.str(o, "call");
                if (id != null) {
                    mCalls.remove(id);
                    out.add(Notice.callEnded(id, Json.str(o, "reason")));
                }
                break;
            }
            case "chat_state": {
                mChat = SocialModel.ChatState.read(Json.obj(o, "chat"));
                break;
            }
            case "bye": {
                if ("restricted".equals(Json.str(o, "reason"))) {
                    Long until = Json.numOrNull(o, "until");
                    mRestrictedUntil = until == null ? 0L : until;
                    out.add(Notice.restricted(mRestrictedUntil));
                }
                break;
            }
            case "status": {
                String s = Json.str(o, "status");
                if (mMe != null && SocialModel.Status.isKnown(s)) {
                    mMe = mMe.withStatus(s);
                }
                break;
            }
            case "team": {
                onTeam(o, out, realNow);
                break;
            }
            case "team_invite": {
                SocialModel.TeamInvite ti =
                    SocialModel.TeamInvite.read(Json.obj(o, "invite"));
                if (ti != null) {
                    boolean fresh = true;
                    for (SocialModel.TeamInvite have : mTeamInvites) {
                        if (have.team.id.equals(ti.team.id)) fresh = false;
                    }
                    removeTeamInvite(ti.team.id);            // one invite per team
                    mTeamInvites.add(0, ti);
                    if (fresh) {
                        out.add(new Notice(Notice.Kind.TEAM_INVITE, ti.from,
                                null, null, ti, null, null, false));
                    }
                }
                break;
            }
            case "groups": {
                // An older version is ignored.
                FriendGroups incoming =
                    FriendGroups.read(Json.obj(o, "groups"));
                if (incoming != null && (mGroups == null
                        || incoming.version >= mGroups.version)) {
                    mGroups = incoming;
                }
                break;
            }
            case "team_requests": {
                onTeamRequests(o, realNow, out);
                break;
            }
            case "team_notifications": {
                mTeamNotifications = SocialModel.TeamNotifications.read(
                    Json.obj(o, "notifications"));
                break;
            }
            case "crew_notifications": {
                // A crew's mute changed; a mute for crowding gets a notice.
                String crewId = Json.str(o, "crew");
                if (crewId == null) break;
                SocialModel.TeamNotifications mmute =
                    SocialModel.TeamNotifications.read(Json.obj(o, "notifications"));
                setCrewMute(crewId, mmute);
                SocialModel.Crew crow = crew(crewId);
                if (Json.bool(o, "crowded", false) && mmute.muted && crow != null) {
                    out.add(Notice.crowded(crewId, crow.team.name));
                }
                break;
            }
            case "notice": {
                SocialModel.ModNotice mn = mMe == null ? null
                    : SocialModel.ModNotice.read(Json.obj(o, "notice"));
                if (mn != null) {
                    boolean fresh = true;
                    for (SocialModel.ModNotice have : mMe.notices) {
                        if (have.id.equals(mn.id)) fresh = false;
                    }
                    mMe = mMe.withNotice(mn);
                    if (fresh) out.add(Notice.modNotice(mn));
                }
                break;
            }
            default:
                break;
        }
        return out;
    }

    // --- Internals ----------------------------------------------------------

    /** Replace a crew's join requests; a newly added requester gets a notice. */
    private void onTeamRequests(JsonObject o, long realNow, List<Notice> out) {
        SocialModel.Crew c = crew(Json.str(o, "crew"));
        if (c == null) return;
        Set<String> had = new HashSet<>();
        for (SocialModel.JoinRequest r : c.requests) had.add(r.from.id);

        List<SocialModel.JoinRequest> after =
            SocialModel.joinRequests(o, "requests");
        setCrewRequests(c.id(), after);

        String added = Json.str(o, "added");
        if (added != null && !had.contains(added)) {
            for (SocialModel.JoinRequest r : after) {
                if (r.from.id.equals(added) && r.waiting(realNow)) {
                    out.add(Notice.joinRequest(r.from, c.id(), c.team.name));
                }
            }
        }
    }

    private void onHello(JsonObject o, long realNow) {
        mLive = true;
        // The hub's "now" is the reference clock; keep the skew.
        if (Json.has(o, "now")) mClockOffset = Json.num(o, "now", realNow) - realNow;

        String s = Json.str(o, "status");
        if (mMe != null && SocialModel.Status.isKnown(s)) {
            mMe = mMe.withStatus(s);
        }

        mCaps = new HashSet<>(Json.strings(o, "caps"));
        mChat = SocialModel.ChatState.read(Json.obj(o, "chat"));

        // These lists are the hub's whole truth at connect time, so they replace.
        mPresence.clear();
        for (JsonObject p : Json.objects(o, "friends")) {
            SocialModel.Presence pr = SocialModel.Presence.read(p);
            if (pr != null) setPresence(pr);
        }
        // Teammates' presence too.
        for (JsonObject p : Json.objects(o, "team")) {
            SocialModel.Presence pr = SocialModel.Presence.read(p);
            if (pr != null) setPresence(pr);
        }
        mInvites.clear();
        for (JsonObject raw : Json.objects(o, "invites")) {
            SocialModel.Invite inv = SocialModel.Invite.read(raw);
            if (inv != null && !inv.expired(realNow)) {
                mInvites.put(inv.id, inv);
            }
        }
        mCalls.clear();
        for (JsonObject raw : Json.objects(o, "calls")) {
            SocialModel.Call c = SocialModel.Call.read(raw);
            if (c != null) mCalls.put(c.id, c);
        }
        mPlans.clear();
        mPlansKnown = Json.has(o, "plans");
        for (JsonObject raw : Json.objects(o, "plans")) {
            SocialModel.Plan p = SocialModel.Plan.read(raw);
            if (p != null) mPlans.put(p.id, p);
        }
    }

    private void onTeam(JsonObject o, List<Notice> out, long realNow) {
        JsonObject raw = Json.obj(o, "team");
        String by = Json.str(o, "by");
        boolean byMe = by != null && by.equals(myId());
        boolean byStaff = "staff".equals(by);
        String crewId = Json.str(o, "crew");

        if (raw == null) {
            // No team: the named crew, or else the first, is gone.
            String away = crewId;
            if (away == null && !mCrews.isEmpty()) away = mCrews.get(0).id();
            SocialModel.Crew c = crew(away);
            if (c != null) {
                removeCrew(c.id());
                // A badge of the crew I left goes with it.
                if (mMe != null && mMe.profile.badge != null
                    && mMe.profile.badge.crew.equals(c.id())) {
                    applyBadge(mMe.profile.id, null, new ArrayList<Notice>());
                }
                out.add(Notice.teamGone(Json.str(o, "reason"), c.team.name, byMe, byStaff));
            }
            return;
        }

        SocialModel.Team team = SocialModel.Team.read(raw);
        if (team == null) return;
        if (crewId == null && crew(team.id) == null) {
            setTeam(team, null);
            return;
        }

        boolean wasRequesting = crew(team.id) == null && !byMe && myRequestEver(team.id);
        SocialModel.Crew old = crew(team.id);
        boolean wasHidden = old != null && old.team.hidden;
        upsertCrew(team, null);
        if (wasRequesting) out.add(Notice.requestAccepted(team.id, team.name));

        for (String userId : Json.strings(o, "joined")) {
            if (SocialModel.isUserId(userId) && team.member(userId) != null) {
                noteJoin(team.id, userId, realNow);
            }
        }
        String myId = myId();
        SocialModel.Member casterM  = team.founder();
        boolean byFounder = casterM != null && myId != null && casterM.profile.id.equals(myId);
        if (team.hidden && !wasHidden) {
            // A team that became hidden takes my tag of it off; unless I
            // did it or founded it, say so.
            if (mMe != null && mMe.profile.badge != null
                && mMe.profile.badge.crew.equals(team.id)) {
                applyBadge(mMe.profile.id, null, new ArrayList<Notice>());
                if (!byMe && !byFounder) out.add(Notice.tagOff(team.id, team.name));
            }
        }

        // Take my badge from my member entry when it differs.
        SocialModel.Member me2 = myId == null ? null : team.member(myId);
        if (me2 != null && mMe != null && me2.profile.badge != null
                && !sameBadge(mMe.profile.badge, me2.profile.badge)) {
            mMe = mMe.withBadge(me2.profile.badge);
        }
    }

    /** Badge equality by key. */
    private static boolean sameBadge(SocialModel.Badge a, SocialModel.Badge b) {
        if (a == null) return b == null;
        if (b == null) return false;
        return a.key().equals(b.key());
    }

    /** Set a user's badge everywhere they appear.  When mine is cleared
     *  from a hidden crew I did not found, that is noticed. */
    private void applyBadge(String userId, SocialModel.Badge badge,
                            List<Notice> out) {
        SocialModel.Friend f = mFriends.get(userId);
        if (f != null) {
            mFriends.put(userId, new SocialModel.Friend(
                f.profile.withBadge(badge), f.since, f.lastSeen));
        }
        for (int i = 0; i < mCrews.size(); i++) {
            SocialModel.Crew c = mCrews.get(i);
            SocialModel.Team t = c.team.withMemberBadge(userId, badge);
            if (t != c.team) mCrews.set(i, c.withTeam(t));
        }
        if (mMe != null && mMe.profile.id.equals(userId)) {
            SocialModel.Badge was = mMe.profile.badge;
            mMe = mMe.withBadge(badge);
            if (badge == null && was != null) {
                SocialModel.Crew c = crew(was.crew);
                SocialModel.Member founder = c == null ? null : c.team.founder();
                boolean caster = founder != null
                    && founder.profile.id.equals(userId);
                if (c != null && c.team.hidden && !caster) {
                    out.add(Notice.tagOff(c.id(), c.team.name));
                }
            }
        }
    }

    /** Set my own badge. */
    public void setMyBadge(SocialModel.Badge badge) {
        if (mMe == null) return;
        applyBadge(mMe.profile.id,
            badge, new ArrayList<Notice>());
    }

    /**
     * Apply one user's marks to every copy of that user: friend, crew
     * member, me.  Unchanged copies are left alone.
     */
    void applyMarks(String userId, List<String> marks) {
        SocialModel.Friend f = mFriends.get(userId);
        if (f != null && !f.profile.marks.equals(marks)) {
            mFriends.put(userId, new SocialModel.Friend(
                f.profile.withMarks(marks, f.profile.marksHidden), f.since, f.lastSeen));
        }
        for (int i = 0; i < mCrews.size(); i++) {
            SocialModel.Crew c = mCrews.get(i);
            SocialModel.Member m = c.team.member(userId);
            if (m != null && !m.profile.marks.equals(marks)) {
                mCrews.set(i, c.withTeam(c.team.withMemberMarks(userId, marks)));
            }
        }
        if (mMe != null && mMe.profile.id.equals(userId)
                && !mMe.profile.marks.equals(marks)) {
            SocialModel.Profile profile = mMe.profile;
            if (MarkCatalog.wentUnsaid(profile.marks, profile.marksHidden, marks)) {
                mMyMarksUnsure = true;
            }

            List<String> newHidden = MarkCatalog.hiddenAfterFrame(profile.marks, profile.marksHidden, marks);
            mMe = mMe.withMarks(marks, newHidden);
        }
    }

    /** Apply my own marks. */
    public void setMyMarks(List<String> marks) {
        if (mMe == null) return;
        applyMarks(mMe.profile.id, marks);
    }

    /** Read and clear the flag set when a change to my marks went unsaid. */
    public boolean takeMyMarksUnsure() {
        boolean was = mMyMarksUnsure;
        mMyMarksUnsure = false;
        return was;
    }

    /** Every mark key carried anywhere in the state. */
    public java.util.Set<String> markKeys() {
        java.util.Set<String> keys = new java.util.HashSet<>();
        if (mMe != null) keys.addAll(mMe.profile.marks);
        for (SocialModel.Friend f : mFriends.values()) keys.addAll(f.profile.marks);
        for (SocialModel.Request r : mIncoming) keys.addAll(r.profile.marks);
        for (SocialModel.Request r : mOutgoing) keys.addAll(r.profile.marks);
        for (SocialModel.Crew c : mCrews) {
            for (SocialModel.Member m : c.team.members) keys.addAll(m.profile.marks);
            for (SocialModel.JoinRequest r : c.requests) keys.addAll(r.from.marks);
        }
        for (SocialModel.TeamInvite i : mTeamInvites) keys.addAll(i.from.marks);
        return keys;
    }

    private boolean myRequestEver(String teamId) {
        for (SocialModel.MyRequest mr : mMyRequests) {
            if (mr.team.id.equals(teamId)) return true;
        }
        return false;
    }

    private void onCall(JsonObject o, long realNow, List<Notice> out) {
        SocialModel.Call incoming = SocialModel.Call.read(Json.obj(o, "call"));
        if (incoming == null) return;
        // A call frame may carry the hub's now too.
        if (Json.has(o, "now")) mClockOffset = Json.num(o, "now", realNow) - realNow;

        SocialModel.Call prior = mCalls.put(incoming.id, incoming);
        boolean quiet = Json.bool(o, "quiet", false);
        boolean mine = incoming.from.equals(myId());

        boolean joined = prior != null
            && !"join".equals(prior.kind)
            && "join".equals(incoming.kind);
        // The server the call points at changed.
        boolean moved = prior != null && incoming.serverWhere != null
            && (!eq(prior.serverWhere, incoming.serverWhere)
                || !eq(prior.serverHost, incoming.serverHost));
        // Someone else's live call: notice it when new, turned into a join, or moved.
        if (!quiet && !mine && (prior == null || joined || moved)
                && incoming.until > hubNow(realNow)) {
            out.add(Notice.call(profile(incoming.from), incoming, prior != null));
        }
    }

    private void setPresence(SocialModel.Presence p) {
        if (mMe != null && p.id.equals(mMe.profile.id)) return;   // never about ourselves
        if (p.online()) {
            mPresence.put(p.id, p);
        } else {
            mPresence.remove(p.id);
            // Keep the last-seen an offline presence reports.
            SocialModel.Friend f = mFriends.get(p.id);
            if (f != null && p.lastSeen != null) {
                mFriends.put(p.id, new SocialModel.Friend(f.profile, f.since, p.lastSeen));
            }
        }
        if (p.avatar != null) updateAvatar(p.id, p.avatar, p.avatarHash);
    }

    /** Store a changed avatar on a friend's profile. */
    private void updateAvatar(String id, String avatar, String hash) {
        SocialModel.Friend f = mFriends.get(id);
        if (f == null) return;
        if (avatar.equals(f.profile.avatar) && eq(hash, f.profile.avatarHash)) return;
        mFriends.put(id, new SocialModel.Friend(
            f.profile.withAvatar(avatar, hash), f.since, f.lastSeen));
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private boolean isTeammate(String id) {
        for (SocialModel.Crew c : mCrews) if (c.team.member(id) != null) return true;
        return false;
    }

    private void prunePresence() {
        for (String id : new ArrayList<>(mPresence.keySet())) {
            if (!mFriends.containsKey(id) && !isTeammate(id)) mPresence.remove(id);
        }
    }

    private void pruneCalls() {
        if (mCrews.isEmpty()) { mCalls.clear(); return; }
        // Drop the crews a call names that I am no longer in; drop the
        // call when none remain.
        for (String id : new ArrayList<>(mCalls.keySet())) {
            SocialModel.Call c = mCalls.get(id);
            if (c == null || c.crews.isEmpty()) continue;
            List<String> kept = new ArrayList<>();
            for (String cr : c.crews) if (crew(cr) != null) kept.add(cr);
            if (kept.isEmpty()) mCalls.remove(id);
            else if (kept.size() != c.crews.size()) mCalls.put(id, c.withCrews(kept));
        }
    }

    /** Drop plans whose crew is no longer mine. */
    private void prunePlans() {
        for (String id : new ArrayList<>(mPlans.keySet())) {
            SocialModel.Plan p = mPlans.get(id);
            if (p != null && crew(p.crew) != null) continue;
            mPlans.remove(id);
        }
    }

    private void dropInvitesFrom(String userId) {
        for (String id : new ArrayList<>(mInvites.keySet())) {
            SocialModel.Invite inv = mInvites.get(id);
            if (inv != null && inv.fromId.equals(userId)) mInvites.remove(id);
        }
    }

    private static void removeRequest(List<SocialModel.Request> list, String id) {
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).profile.id.equals(id)) list.remove(i);
        }
    }

    // --- Sections (the Friends screen) --------------------------------------

    /**
     * The friend list split the way the screen shows it, each section
     * sorted with pinned users first.  Playing puts those on Projects
     * next; offline sorts by how recently each was last seen.
     */
    public Sections sections(Set<String> pinned) {
        Sections s = new Sections();
        for (SocialModel.Friend f : mFriends.values()) {
            SocialModel.Presence pr = presence(f.profile.id);
            if (pr.playing()) s.playing.add(f);
            else if (pr.online()) s.online.add(f);
            else s.offline.add(f);
        }
        final Comparator<SocialModel.Friend> byName = (a, b) ->
            a.profile.name().toLowerCase(Locale.ROOT)
                .compareTo(b.profile.name().toLowerCase(Locale.ROOT));

        Collections.sort(s.playing, (a, b) -> {
            int pin = Boolean.compare(pinned.contains(b.profile.id), pinned.contains(a.profile.id));
            if (pin != 0) return pin;
            int proj = Boolean.compare(presence(b.profile.id).onProjects(),
                presence(a.profile.id).onProjects());
            if (proj != 0) return proj;
            return byName.compare(a, b);
        });
        Collections.sort(s.online, (a, b) -> {
            int pin = Boolean.compare(pinned.contains(b.profile.id), pinned.contains(a.profile.id));
            if (pin != 0) return pin;
            return byName.compare(a, b);
        });
        // Offline reads by how recently seen, most recent first; unknown goes last.
        Collections.sort(s.offline, (a, b) -> {
            int pin = Boolean.compare(pinned.contains(b.profile.id), pinned.contains(a.profile.id));
            if (pin != 0) return pin;
            int r = Integer.compare(seenRank(a.lastSeen), seenRank(b.lastSeen));
            if (r != 0) return r;
            return byName.compare(a, b);
        });
        return s;
    }

    /** today > yesterday > week > long > unknown. */
    static int seenRank(String seen) {
        if (seen == null) return 4;
        switch (seen) {
            case "today": return 0;
            case "yesterday": return 1;
            case "week": return 2;
            case "long": return 3;
            default: return 4;
        }
    }

    /** Where someone is, for the strip and the team roster. */
    public enum Place {
        PROJECTS,
        PLAYING, LAUNCHER, OFFLINE,
    }

    /** Where a user is.  I am in the launcher, or offline when invisible. */
    public Place place(String id) {
        if (mMe != null && mMe.profile.id.equals(id)) {
            return "invisible".equals(mMe.status)
                ? Place.OFFLINE : Place.LAUNCHER;
        }
        SocialModel.Presence pr = presence(id);
        if (pr.onProjects()) return Place.PROJECTS;
        if (pr.playing()) return Place.PLAYING;
        if (pr.online()) return Place.LAUNCHER;
        return Place.OFFLINE;
    }

    /** The first crew's roster grouped by place. */
    public Map<Place, List<SocialModel.Member>> roster() {
        return roster(mCrews.isEmpty() ? null : mCrews.get(0).id());
    }

    /** A crew's roster grouped by place; founders, then moderators, then by name. */
    public Map<Place, List<SocialModel.Member>> roster(String crewId) {
        Map<Place, List<SocialModel.Member>> groups = new LinkedHashMap<>();
        for (Place p : Place.values()) groups.put(p, new ArrayList<SocialModel.Member>());
        SocialModel.Crew crew = crew(crewId);
        if (crew != null) {
            for (SocialModel.Member m : crew.team.members) groups.get(place(m.profile.id)).add(m);
            for (List<SocialModel.Member> g : groups.values()) {
                Collections.sort(g, (a, b) -> {
                    int founder = Boolean.compare(b.founder, a.founder);
                    if (founder != 0) return founder;
                    int mod = Boolean.compare(b.moderator, a.moderator);
                    if (mod != 0) return mod;
                    return a.profile.name().toLowerCase(Locale.ROOT)
                        .compareTo(b.profile.name().toLowerCase(Locale.ROOT));
                });
            }
        }
        return groups;
    }

    /** Other members on Projects across all crews, each listed once. */
    public List<SocialModel.Member> crewOnProjects() {
        List<SocialModel.Member> out = new ArrayList<>();
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (SocialModel.Crew c : mCrews) {
            for (SocialModel.Member m : c.team.members) {
                if (m.profile.id.equals(myId())) continue;
                if (seen.add(m.profile.id) && presence(m.profile.id).onProjects()) {
                    out.add(m);
                }
            }
        }
        return out;
    }

    /** Other members of one crew on Projects. */
    public List<SocialModel.Member> crewOnProjects(String crewId) {
        List<SocialModel.Member> out = new ArrayList<>();
        SocialModel.Crew crew = crew(crewId);
        if (crew == null) return out;
        for (SocialModel.Member m : crew.team.members) {
            if (m.profile.id.equals(myId())) continue;
            if (presence(m.profile.id).onProjects()) out.add(m);
        }
        return out;
    }

    /** The crew with the most members on Projects; null when nobody is. */
    public SocialModel.Crew busiestCrewOnProjects() {
        SocialModel.Crew best = null;
        int most = 0;
        for (SocialModel.Crew c : mCrews) {
            int n = crewOnProjects(c.id()).size();
            if (n > most) { most = n; best = c; }
        }
        return best;
    }

    /** Other members of a crew who are online. */
    public int onlineInCrew(String crewId) {
        SocialModel.Crew crew = crew(crewId);
        if (crew == null) return 0;
        int n = 0;
        for (SocialModel.Member m : crew.team.members) {
            if (!m.profile.id.equals(myId()) && presence(m.profile.id).online()) n++;
        }
        return n;
    }

    /** Friends on Projects, pinned first. */
    public List<SocialModel.Friend> friendsOnProjects(Set<String> pinned) {
        List<SocialModel.Friend> out = new ArrayList<>();
        for (SocialModel.Friend f : sections(pinned).playing) {
            if (presence(f.profile.id).onProjects()) out.add(f);
        }
        return out;
    }

    /** Friends currently online. */
    public int onlineCount() {
        int n = 0;
        for (SocialModel.Friend f : mFriends.values()) {
            if (presence(f.profile.id).online()) n++;
        }
        return n;
    }

    /** A member joining a crew. */
    public static final class CrewJoin {
        /** How long a join is kept. */
        public static final long KEEP_SECONDS = 24 * 3600;
        /** How long a join can still be greeted. */
        public static final long GREET_SECONDS = 10 * 60;

        public final String crewId;
        public final String userId;
        public final long at;

        public CrewJoin(String crewId, String userId, long at) {
            this.crewId = crewId;
            this.userId = userId;
            this.at = at;
        }

        public boolean greetable(long realNow) {
            return realNow < at + GREET_SECONDS;
        }
    }

    /** Three lists, each sorted. */
    public static final class Sections {
        public final List<SocialModel.Friend> playing = new ArrayList<>();
        public final List<SocialModel.Friend> online = new ArrayList<>();
        public final List<SocialModel.Friend> offline = new ArrayList<>();
    }
}
