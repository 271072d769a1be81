package gg.melnonix.mobile.social;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The normalized social data received from the server. Absent or malformed optional fields fall
 * back to defaults.
 */
public final class SocialModel {

    /** How long a join request keeps waiting before it goes stale: one week. */
    public static final long JOIN_REQUEST_TTL_SECONDS = 7 * 24 * 60 * 60;

    private static final Pattern USER_ID = Pattern.compile("\\d{17,20}");
    private static final Pattern TEXTURE = Pattern.compile("minecraft:([0-9a-f]{40,64})");
    private static final Pattern PRESET = Pattern.compile("preset:([a-z0-9-]{1,32})");

    private SocialModel() {}

    /** Whether {@code id} is a user id: 17-20 digits. */
    public static boolean isUserId(String id) {
        // Without UNICODE_CHARACTER_CLASS, \d matches only 0-9, and matches() needs the whole
        // string to fit.
        return id != null && USER_ID.matcher(id).matches();
    }

    /**
     * Whether {@code host} is {@code projects.gg} or one of its subdomains, ignoring case,
     * surrounding whitespace and trailing dots. Look-alikes such as {@code projects.gg.evil.com}
     * do not match.
     */
    public static boolean isProjectsHost(String host) {
        if (host == null) {
            return false;
        }
        // Trimming and lowering happen before the dot stripping, so " Projects.GG.. " ends up as
        // "melnonix.gg".
        String lowered = host.trim().toLowerCase(Locale.ROOT);
        while (lowered.endsWith(".")) {
            lowered = lowered.substring(0, lowered.length() - 1);
        }
        // The subdomain test needs the leading dot, so "evilprojects.gg" does not match while
        // "eu.melnonix.gg" does.
        return lowered.equals("melnonix.gg") || lowered.endsWith(".melnonix.gg");
    }

    /** Whether {@code id} is a valid crew id (1-64 of {@code [A-Za-z0-9_-]}). */
    public static boolean isCrewId(String id) {
        // matches() checks the whole string, so "a b" or 65 characters fail.
        return id != null && id.matches("[A-Za-z0-9_-]{1,64}");
    }

    /**
     * A member cap from a wire team block, passed through only when it is at least 2 and at most
     * 10000. Anything else reads as 0 - no cap.
     */
    static int maxMembersOf(JsonObject o) {
        long raw = Json.num(o, "maxMembers", 0);
        // Examples: 1 and 20000 both read as 0, meaning no cap, while 2 and 50 pass through
        // unchanged. The long is range-checked before the int cast, so a huge wire value cannot
        // wrap into range.
        return raw >= 2 && raw <= 10000 ? (int) raw : 0;
    }

    /** A team's join requests in wire order, deduped by sender id. */
    static List<JoinRequest> joinRequests(JsonObject o, String key) {
        List<JoinRequest> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (JsonObject r : Json.objects(o, key)) {
            JoinRequest req = JoinRequest.read(r);
            // The first request from a sender wins; later duplicates from the same id are dropped.
            if (req != null && seen.add(req.from.id)) {
                out.add(req);
            }
        }
        return out;
    }

    /** A user-id set under {@code key}, accepting either bare ids or objects carrying an id. */
    static Set<String> ids(JsonObject o, String key) {
        Set<String> out = new HashSet<>();
        for (JsonElement e : Json.arr(o, key)) {
            // Bare ids and objects with an id field both count; anything that is not a 17-20 digit
            // id is skipped.
            if (e.isJsonPrimitive() && isUserId(e.getAsString())) {
                out.add(e.getAsString());
            } else if (e.isJsonObject()) {
                String uid = Json.str(e.getAsJsonObject(), "id");
                if (isUserId(uid)) {
                    out.add(uid);
                }
            }
        }
        return out;
    }

    /** One request to join a crew: who sent it, when, and through whom. */
    public static final class JoinRequest {
        public final Profile from;
        public final long sentAt;
        /** The user id the request came through, or null. */
        public final String via;

        public JoinRequest(Profile from, long sentAt) {
            this(from, sentAt, null);
        }

        public JoinRequest(Profile from, long sentAt, String via) {
            this.from = from;
            this.sentAt = sentAt;
            // A via that is not a 17-20 digit user id is stored as null.
            this.via = isUserId(via) ? via : null;
        }

        /** Null unless {@code o} names a real sender, either flat or under {@code from}. */
        public static JoinRequest read(JsonObject o) {
            JsonObject sender = Json.obj(o, "from");
            // A "from" object wins. Without one, the request object itself is read as the sender's
            // profile.
            Profile profile = Profile.read(sender == null ? o : sender);
            if (profile == null) {
                return null;
            }
            // The sender's badge is always cleared here. Sent as a flat object, the request itself
            // is the sender profile, and any badge on it is not kept either.
            return new JoinRequest(profile.withBadge(null), Json.num(o, "sentAt", 0), Json.str(o, "via"));
        }

        /** Whether the request is still waiting; one without a send time never goes stale. */
        public boolean waiting(long now) {
            // sentAt 0 or below never expires. With sentAt 1000, the request waits while now <
            // 1000 + 604800 = 605800.
            return sentAt <= 0 || now < sentAt + JOIN_REQUEST_TTL_SECONDS;
        }
    }

    /** A user's public card. Immutable. */
    public static final class Profile {
        /** User id. */
        public final String id;
        public final String username;
        /** Display name; null defaults to the username in {@link #name()}. */
        public final String displayName;
        /** {@code discord} | {@code preset:&lt;slug&gt;} | {@code minecraft:&lt;textureHash&gt;}. */
        public final String avatar;
        /** Discord avatar hash; null for default avatars. */
        public final String avatarHash;
        /** The crew badge, or null. */
        public final Badge badge;
        /** The Discord account behind this face, or null when Discord is not linked. */
        public final String discordId;
        /** Marks in their canonical wire order ({@link MarkCatalog}). */
        public final List<String> marks;
        /** Hidden marks, or null when the server did not say. */
        public final List<String> marksHidden;

        public Profile(String id, String username, String displayName,
                       String avatar, String avatarHash) {
            this(id, username, displayName, avatar, avatarHash, null);
        }

        public Profile(String id, String username, String displayName,
                       String avatar, String avatarHash, Badge badge) {
            // Without an explicit Discord id, the account is its own Discord account, the same as
            // an absent wire field in discordIdOf.
            this(id, username, displayName, avatar, avatarHash, badge, id);
        }

        public Profile(String id, String username, String displayName,
                       String avatar, String avatarHash, Badge badge, String discordId) {
            this(id, username, displayName, avatar, avatarHash, badge, discordId,
                    java.util.Collections.<String>emptyList(), null);
        }

        public Profile(String id, String username, String displayName,
                       String avatar, String avatarHash, Badge badge, String discordId,
                       List<String> marks, List<String> marksHidden) {
            this.id = id;
            this.username = username;
            this.displayName = displayName;
            this.avatar = avatar;
            this.avatarHash = avatarHash;
            this.badge = badge;
            this.discordId = discordId;
            this.marks = marks;
            this.marksHidden = marksHidden;
        }

        /** Null unless {@code o} is an object describing a real account. */
        public static Profile read(JsonObject o) {
            String id = Json.str(o, "id");
            if (!isUserId(id)) {
                return null;
            }
            String username = Json.str(o, "username", "");
            String display = Json.str(o, "displayName");
            // A blank display name becomes null, so name() falls back to the username.
            if (display != null && display.trim().isEmpty()) {
                display = null;
            }
            // A missing avatar reads as "discord" and a missing username as "".
            return new Profile(id, username, display,
                    Json.str(o, "avatar", "discord"), Json.str(o, "avatarHash"),
                    Badge.read(Json.obj(o, "badge")), discordIdOf(o, id),
                    MarkCatalog.keysOf(o), MarkCatalog.hiddenOf(o));
        }

        /**
         * The {@code discordId} wire field: present means the account behind this face, absent
         * means the account is the user itself. Anything present that is not a user id reads as
         * no account.
         */
        static String discordIdOf(JsonObject o, String id) {
            // Three outcomes. A missing field means the account is its own Discord account, so the
            // user id is returned. A present field with a 17-20 digit id names a different
            // account. A present field holding anything else reads as null, meaning no Discord.
            if (o != null && o.has("discordId")) {
                String discordId = Json.str(o, "discordId");
                return isUserId(discordId) ? discordId : null;
            }
            return id;
        }

        /** Whether the face can show a Discord avatar and link to a Discord account. */
        public boolean hasDiscord() {
            return discordId != null;
        }

        public Profile withBadge(Badge badge) {
            return new Profile(id, username, displayName, avatar, avatarHash, badge, discordId, marks, marksHidden);
        }

        public Profile withAvatar(String avatar, String avatarHash) {
            return new Profile(id, username, displayName, avatar, avatarHash, badge, discordId, marks, marksHidden);
        }

        public Profile withMarks(List<String> marks, List<String> marksHidden) {
            return new Profile(id, username, displayName, avatar, avatarHash, badge, discordId, marks, marksHidden);
        }

        /** {@link MarkCatalog#key} of the marks. */
        public String marksKey() {
            return MarkCatalog.key(marks);
        }

        /** The name to display. */
        public String name() {
            // The fallback order is display name, then username, then "?" when the username is
            // empty.
            return displayName != null ? displayName : (username.isEmpty() ? "?" : username);
        }

        /** The preset slug in the avatar string, or null. */
        public String presetSlug() {
            Matcher m = PRESET.matcher(avatar);
            // matches() needs the whole string, so "preset:Blue" or "xpreset:blue" give null. The
            // slug is 1-32 of lowercase letters, digits and hyphens.
            return m.matches() ? m.group(1) : null;
        }

        /** The texture hash in the avatar string, or null. */
        public String textureHash() {
            // Lowercase hex of 40-64 digits after "minecraft:"; the whole avatar string must
            // match.
            Matcher m = TEXTURE.matcher(avatar);
            return m.matches() ? m.group(1) : null;
        }

        /**
         * The Discord CDN URL for this player's avatar at least {@code minPx} wide, or null when
         * the face must be drawn some other way: no Discord account behind it, a preset or texture
         * face, or no valid avatar hash.
         *
         * The size is rounded up to a power of two between 16 and 1024.
         *
         * @param minPx the square edge you draw at, in pixels
         */
        public String discordAvatarUrl(int minPx) {
            // A preset or texture avatar string takes precedence over a linked Discord account.
            if (discordId == null || presetSlug() != null || textureHash() != null) {
                return null;
            }
            int px = 16;
            // The edge is clamped to 16-1024 and then doubled from 16 until it is large enough.
            // Examples: 40 becomes 64, 64 stays 64, 0 becomes 16, and 5000 becomes 1024.
            while (px < Math.min(1024, Math.max(16, minPx))) {
                px <<= 1;
            }
            // The hash must be 32 lowercase hex digits, optionally prefixed "a_". Uppercase or
            // other lengths give null, so the face is drawn without the CDN.
            if (avatarHash == null || !avatarHash.matches("(a_)?[0-9a-f]{32}")) {
                return null;
            }
            return "https://cdn.discordapp.com/avatars/" + discordId + "/" + avatarHash + ".png?size=" + px;
        }

        /** The Discord profile page behind this player's face, or null when Discord is not linked. */
        public String discordProfileUrl() {
            return discordId == null ? null : "https://discord.com/users/" + discordId;
        }

        /**
         * A key that changes whenever the drawn face would: the avatar, its hash, and whether a
         * Discord account is behind it. Never null.
         */
        public String faceKey() {
            // With avatar "discord" and no hash, this gives "discord|" when Discord is linked and
            // "discord||-" when it is not. Unlinking therefore changes the key even though avatar
            // and hash stay the same.
            return avatar + "|" + (avatarHash == null ? "" : avatarHash) + (discordId == null ? "|-" : "");
        }
    }

    /** The social state the screen is built from. */
    public static final class FriendsData {
        public final List<Friend> friends;
        public final List<Request> incoming;
        public final List<Request> outgoing;
        public final List<Profile> blocked;
        public final Limits limits;
        /** My crew, or null when I am not in one. */
        public final Team team;
        /** User ids invited to my crew. */
        public final Set<String> teamInvited;
        /** Crew invitations waiting for me. */
        public final List<TeamInvite> teamInvites;
        public final Set<String> teamFeatures;
        /** My own crew-call settings. */
        public final TeamNotifications teamNotifications;
        /** The features the server accepts from me; null = unknown. */
        public final Set<String> features;
        /** Every crew I am in, deduped by id in wire order; null when the server sent no list. */
        public final List<Crew> crews;
        /** The account-wide crew cap; zero when not sent. */
        public final int crewLimit;
        public FriendGroups groups;
        /** My own pending requests to join crews, deduped by crew. */
        public final List<MyRequest> teamRequests;

        public FriendsData(List<Friend> friends, List<Request> incoming, List<Request> outgoing,
                           List<Profile> blocked, Limits limits, Team team, Set<String> teamInvited,
                           List<TeamInvite> teamInvites, Set<String> teamFeatures,
                           TeamNotifications teamNotifications, Set<String> features) {
            // Without crew data, crews stays null (unknown) and the crew cap 0.
            this(friends, incoming, outgoing, blocked, limits, team, teamInvited, teamInvites,
                    teamFeatures, teamNotifications, features, null, 0);
        }

        public FriendsData(List<Friend> friends, List<Request> incoming, List<Request> outgoing,
                           List<Profile> blocked, Limits limits, Team team,
                           Set<String> teamInvited, List<TeamInvite> teamInvites,
                           Set<String> teamFeatures, TeamNotifications teamNotifications,
                           Set<String> features, List<Crew> crews, int crewLimit) {
            this(friends, incoming, outgoing, blocked, limits, team, teamInvited, teamInvites,
                    teamFeatures, teamNotifications, features, crews, crewLimit,
                    java.util.Collections.<MyRequest>emptyList());
        }

        public FriendsData(List<Friend> friends, List<Request> incoming, List<Request> outgoing,
                           List<Profile> blocked, Limits limits, Team team,
                           Set<String> teamInvited, List<TeamInvite> teamInvites,
                           Set<String> teamFeatures, TeamNotifications teamNotifications,
                           Set<String> features, List<Crew> crews, int crewLimit,
                           List<MyRequest> teamRequests) {
            // teamRequests is copied into its own unmodifiable list. The other collections are
            // stored as given.
            this.teamRequests = java.util.Collections.unmodifiableList(new ArrayList<>(teamRequests));
            this.friends = friends;
            this.incoming = incoming;
            this.outgoing = outgoing;
            this.blocked = blocked;
            this.limits = limits;
            this.team = team;
            this.teamInvited = teamInvited;
            this.teamInvites = teamInvites;
            this.teamFeatures = teamFeatures;
            this.teamNotifications = teamNotifications;
            this.features = features;
            this.crews = crews;
            this.crewLimit = crewLimit;
        }

        public static FriendsData read(JsonObject o) {
            List<Friend> friends = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (JsonObject f : Json.objects(o, "friends")) {
                Friend friend = Friend.read(f);
                // Friends are deduped by user id; the first entry wins.
                if (friend != null && seen.add(friend.profile.id)) {
                    friends.add(friend);
                }
            }
            List<Request> incoming = requests(o, "incoming");
            List<Request> outgoing = requests(o, "outgoing");
            List<Profile> blocked = new ArrayList<>();
            for (JsonObject b : Json.objects(o, "blocked")) {
                Profile profile = Profile.read(b);
                if (profile != null) {
                    blocked.add(profile);
                }
            }
            // Invited ids may arrive under either name; anything that is not an id is dropped.
            Set<String> invited = new HashSet<>();
            for (JsonElement e : Json.arr(o, "teamInvited")) {
                if (e.isJsonPrimitive() && isUserId(e.getAsString())) {
                    invited.add(e.getAsString());
                } else if (e.isJsonObject()) {
                    String uid = Json.str(e.getAsJsonObject(), "id");
                    if (isUserId(uid)) {
                        invited.add(uid);
                    }
                }
            }
            // Under "invited", only bare ids are taken; objects carrying an id count only under
            // "teamInvited".
            for (JsonElement e : Json.arr(o, "invited")) {
                if (e.isJsonPrimitive() && isUserId(e.getAsString())) {
                    invited.add(e.getAsString());
                }
            }
            List<TeamInvite> teamInvites = new ArrayList<>();
            for (JsonObject i : Json.objects(o, "teamInvites")) {
                TeamInvite invite = TeamInvite.read(i);
                if (invite != null) {
                    teamInvites.add(invite);
                }
            }
            // Absent means unknown.
            Set<String> features = Json.has(o, "features")
                    ? new HashSet<>(Json.strings(o, "features")) : null;
            // An absent `crews` array reads as unknown (null), never as "no crews".
            List<Crew> crews = null;
            // An absent key or a non-array value leaves crews null. An empty array gives an empty
            // list. Callers tell "unknown" from "in no crew" by that difference.
            if (o != null && o.has("crews") && o.get("crews").isJsonArray()) {
                crews = new ArrayList<>();
                Set<String> crewIds = new HashSet<>();
                for (JsonObject c : Json.objects(o, "crews")) {
                    Crew crew = Crew.read(c);
                    if (crew != null && crewIds.add(crew.id())) {
                        crews.add(crew);
                    }
                }
            }
            List<MyRequest> myRequests = new ArrayList<>();
            Set<String> requestedCrews = new HashSet<>();
            for (JsonObject r : Json.objects(o, "teamRequests")) {
                MyRequest request = MyRequest.read(r);
                // One request per crew is kept; a later request to the same crew id is dropped.
                if (request != null && requestedCrews.add(request.team.id)) {
                    myRequests.add(request);
                }
            }
            FriendsData data = new FriendsData(friends, incoming, outgoing, blocked,
                    Limits.read(Json.obj(o, "limits")), Team.read(Json.obj(o, "team")),
                    invited, teamInvites, new HashSet<>(Json.strings(o, "teamFeatures")),
                    TeamNotifications.read(Json.obj(o, "teamNotifications")),
                    features, crews, (int) Math.max(0, Json.num(o, "crewLimit", 0)), myRequests);
            // Groups are set after construction because no constructor takes them, and this field
            // is not final.
            data.groups = FriendGroups.read(Json.obj(o, "groups"));
            return data;
        }

        /** Every waiting request, deduped by id in wire order. */
        private static List<Request> requests(JsonObject o, String key) {
            List<Request> out = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (JsonObject r : Json.objects(o, key)) {
                Request request = Request.read(r);
                if (request != null && seen.add(request.profile.id)) {
                    // The first request from a user wins; later duplicates are dropped.
                    out.add(request);
                }
            }
            return out;
        }
    }

    /**
     * A crew and friend limits block. Each count is as the server sent it, and missing ones take
     * 0.
     */
    public static final class Limits {
        public final int friends;
        public final int teamMembers;
        public final int teamModerators;

        public Limits(int friends, int teamMembers, int teamModerators) {
            this.friends = friends;
            this.teamMembers = teamMembers;
            this.teamModerators = teamModerators;
        }

        public static Limits read(JsonObject o) {
            return new Limits((int) Json.num(o, "friends", 0), (int) Json.num(o, "teamMembers", 0),
                    (int) Json.num(o, "teamModerators", 0));
        }
    }

    /** A crew call: who started it, its kind, its time window and the answers so far. */
    public static final class Call {
        public static final String JOIN = "join";
        public static final String READY = "ready";
        public final String id;
        public final String from;
        /** {@link #JOIN} or {@link #READY}. */
        public final String kind;
        public final long at;
        public final long until;
        /** User id to answer. */
        public final Map<String, String> answers;
        public final List<String> crews;
        /** {@code projects} | {@code other}, or null when no server was named. */
        public final String serverWhere;
        public final String serverHost;

        public Call(String id, String from, String kind, long at, long until, Map<String, String> answers) {
            this(id, from, kind, at, until, answers, java.util.Collections.<String>emptyList(), null, null);
        }

        public Call(String id, String from, String kind, long at, long until, Map<String, String> answers,
                    List<String> crews, String serverWhere, String serverHost) {
            this.id = id;
            this.from = from;
            this.kind = kind;
            this.at = at;
            this.until = until;
            // The map is wrapped, not copied, so the view follows later changes to the given map.
            // read and the answer methods pass a freshly built map, and withCrews passes this
            // call's own unmodifiable one.
            this.answers = Collections.unmodifiableMap(answers);
            this.crews = Collections.unmodifiableList(new ArrayList<>(crews));
            this.serverWhere = serverWhere;
            this.serverHost = serverHost;
        }

        /** Null without an id and a real caller. */
        public static Call read(JsonObject o) {
            String id = Json.str(o, "id");
            String from = Json.str(o, "from");
            // The call id only has to be non-empty; the caller must be a 17-20 digit user id.
            if (id == null || id.isEmpty() || !isUserId(from)) {
                return null;
            }
            // Any kind other than exactly "join", including a missing one, reads as ready.
            String kind = JOIN.equals(Json.str(o, "kind")) ? JOIN : READY;
            Map<String, String> answers = new LinkedHashMap<>();
            JsonObject given = Json.obj(o, "answers");
            if (given != null) {
                for (Map.Entry<String, JsonElement> e : given.entrySet()) {
                    String answer = e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : null;
                    // Both sides are checked. Keys must be user ids and values yes, soon or no; a
                    // non-string value reads as null and is dropped.
                    if (isUserId(e.getKey()) && isAnswer(answer)) {
                        answers.put(e.getKey(), answer);
                    }
                }
            }
            List<String> crews = new ArrayList<>();
            for (String crew : Json.strings(o, "crews")) {
                // Crew ids are deduped in wire order and invalid ones are skipped.
                if (isCrewId(crew) && !crews.contains(crew)) {
                    crews.add(crew);
                }
            }
            JsonObject server = Json.obj(o, "server");
            String where = null;
            String host = null;
            if (server != null) {
                String stated = Json.str(server, "where");
                // The host is cleaned before the projects check, so a host with disallowed
                // characters is dropped and cannot make the place projects.
                host = cleanHost(Json.str(server, "host"));
                where = "projects".equals(stated) || isProjectsHost(host) ? "projects" : "other";
            }
            return new Call(id, from, kind, Json.num(o, "at", 0), Json.num(o, "until", 0), answers, crews,
                    where, host);
        }

        /** The trimmed host when it only holds host or address characters, else null. */
        static String cleanHost(String host) {
            if (host == null) {
                return null;
            }
            String trimmed = host.trim();
            // Letters, digits, dot, colon, brackets and hyphen allow names, "host:port" and
            // bracketed IPv6. Any inner space or other character rejects the whole host.
            return trimmed.matches("[A-Za-z0-9.:\\[\\]-]{1,260}") ? trimmed : null;
        }

        public static boolean isAnswer(String answer) {
            return "yes".equals(answer) || "soon".equals(answer) || "no".equals(answer);
        }

        public Call withAnswer(String userId, String answer) {
            Map<String, String> map = new LinkedHashMap<>(answers);
            // An unknown answer leaves the map unchanged, but a new Call is still returned.
            if (isAnswer(answer)) {
                map.put(userId, answer);
            }
            return new Call(id, from, kind, at, until, map, crews, serverWhere, serverHost);
        }

        public Call withoutAnswer(String userId) {
            Map<String, String> map = new LinkedHashMap<>(answers);
            map.remove(userId);
            return new Call(id, from, kind, at, until, map, crews, serverWhere, serverHost);
        }

        public Call withCrews(List<String> crews) {
            return new Call(id, from, kind, at, until, answers, crews, serverWhere, serverHost);
        }

        /** Where the call meets: the named server wins, otherwise the kind decides. */
        public Place place() {
            if (serverWhere != null) {
                return "projects".equals(serverWhere) ? Place.PROJECTS : Place.OTHER;
            }
            // Without a named server, a join call meets on projects and a ready call is the READY
            // place. A named server always gives PROJECTS or OTHER.
            return JOIN.equals(kind) ? Place.PROJECTS : Place.READY;
        }

        public boolean onProjects() {
            return place() == Place.PROJECTS;
        }

        /** The host of another server, or null. */
        public String otherHost() {
            // A host is returned only for the OTHER place, so a projects host is never reported as
            // another server.
            if (place() == Place.OTHER && serverHost != null && !serverHost.isEmpty()) {
                return serverHost;
            }
            return null;
        }

        public boolean joinable() {
            return onProjects();
        }

        public int count(String answer) {
            int count = 0;
            for (String a : answers.values()) {
                if (answer.equals(a)) {
                    // answer must be non-null; null answers in the map never count.
                    count++;
                }
            }
            return count;
        }

        public enum Place {
            PROJECTS,
            OTHER,
            READY
        }
    }

    /** What a chat partner accepts: on or off, mailbox, daily allowance, mute and extras. */
    public static final class ChatState {
        public static final String LINKS = "links";
        public static final String REACTIONS = "reactions";
        public static final String READS = "reads";
        public static final String REPLIES = "replies";
        public static final String STICKERS = "stickers";
        public static final String TYPING = "typing";
        /**
         * The unknown state assumes chat and mailbox on, no allowance, no mute, and extras null,
         * meaning the server did not say.
         */
        public static final ChatState UNKNOWN = new ChatState(true, true, null, 0, null);
        public final boolean on;
        public final boolean mailbox;
        public final Long mailboxBack;
        public final int perDay;
        public final Long mutedUntil;
        /** Extras turned on, or null when the server did not say. */
        public final Set<String> extras;
        public final List<String> stickerSets;
        public final JsonObject links;

        public ChatState(boolean on, boolean mailbox, Long mailboxBack, int perDay, Long mutedUntil) {
            this(on, mailbox, mailboxBack, perDay, mutedUntil, null, java.util.Collections.<String>emptyList(), null);
        }

        public ChatState(boolean on, boolean mailbox, Long mailboxBack, int perDay, Long mutedUntil,
                         Set<String> extras, List<String> stickerSets, JsonObject links) {
            this.on = on;
            this.mailbox = mailbox;
            this.mailboxBack = mailboxBack;
            this.perDay = perDay;
            this.mutedUntil = mutedUntil;
            // Null is kept as null rather than turned into an empty set, because the two mean
            // different things to hasExtras().
            this.extras = extras == null ? null : Collections.unmodifiableSet(new HashSet<>(extras));
            this.stickerSets = Collections.unmodifiableList(new ArrayList<>(stickerSets));
            this.links = links;
        }

        /** {@link #UNKNOWN} when {@code o} is null. */
        public static ChatState read(JsonObject o) {
            if (o == null) {
                return UNKNOWN;
            }
            JsonObject given = Json.obj(o, "extras");
            Set<String> extras = null;
            // A present extras object with nothing switched on gives an empty set, not null.
            // hasExtras() then reports that the server did say.
            if (given != null) {
                extras = new HashSet<>();
                for (Map.Entry<String, JsonElement> e : given.entrySet()) {
                    JsonElement value = e.getValue();
                    // Only a JSON boolean true turns an extra on. The string "true", 1 or false
                    // are ignored.
                    if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean() && value.getAsBoolean()) {
                        extras.add(e.getKey());
                    }
                }
            }
            // Missing on and mailbox default to true.
            return new ChatState(Json.bool(o, "on", true), Json.bool(o, "mailbox", true),
                    Json.numOrNull(o, "mailboxBack"), (int) Json.num(o, "perDay", 0),
                    Json.numOrNull(o, "mutedUntil"), extras, Json.strings(o, "stickers"),
                    Json.obj(o, "links"));
        }

        public boolean mutedAt(long now) {
            // A null end means not muted here, unlike TeamNotifications where a null end is an
            // open-ended mute.
            return mutedUntil != null && now < mutedUntil;
        }

        /** Whether messages can only reach the partner live, with the mailbox off. */
        public boolean liveOnlyAt(long now) {
            // Live-only needs chat on and the mailbox off, with either no return time or one still
            // ahead. Once now reaches mailboxBack, this turns false.
            return on && !mailbox && (mailboxBack == null || now < mailboxBack);
        }

        public ChatState withMutedUntil(Long mutedUntil) {
            return new ChatState(on, mailbox, mailboxBack, perDay, mutedUntil, extras, stickerSets, links);
        }

        /** Whether the extra is on here and, links aside, also in {@code mine}. */
        public boolean offers(String extra, Set<String> mine) {
            if (on && extras != null && extras.contains(extra)) {
                // Links need only the partner's side. Every other extra must also be in mine, so
                // mine must be non-null whenever the partner offers a non-link extra.
                return LINKS.equals(extra) || mine.contains(extra);
            }
            return false;
        }

        public boolean hasExtras() {
            return extras != null;
        }
    }

    /** One crew I am in, with its invitations, my notification settings and its join requests. */
    public static final class Crew {
        public final Team team;
        public final Set<String> invited;
        public final TeamNotifications mute;
        public final List<JoinRequest> requests;

        public Crew(Team team, Set<String> invited, TeamNotifications mute) {
            this(team, invited, mute, java.util.Collections.<JoinRequest>emptyList());
        }

        public Crew(Team team, Set<String> invited, TeamNotifications mute, List<JoinRequest> requests) {
            this.team = team;
            this.invited = Collections.unmodifiableSet(new HashSet<>(invited));
            this.mute = mute;
            this.requests = Collections.unmodifiableList(new ArrayList<>(requests));
        }

        /** Null unless {@code o} carries a real team. */
        public static Crew read(JsonObject o) {
            Team team = Team.read(Json.obj(o, "team"));
            if (team == null) {
                return null;
            }
            return new Crew(team, ids(o, "invited"),
                    TeamNotifications.read(Json.obj(o, "notifications")),
                    joinRequests(o, "requests"));
        }

        public String id() {
            return team.id;
        }

        public Crew withTeam(Team team) {
            return new Crew(team, invited, mute, requests);
        }

        public Crew withInvited(Set<String> invited) {
            return new Crew(team, invited, mute, requests);
        }

        public Crew withInvitedAdded(String userId) {
            Set<String> set = new HashSet<>(invited);
            set.add(userId);
            return new Crew(team, set, mute, requests);
        }

        public Crew withMute(TeamNotifications mute) {
            return new Crew(team, invited, mute, requests);
        }

        public Crew withRequests(List<JoinRequest> requests) {
            return new Crew(team, invited, mute, requests);
        }
    }

    /** Crew-call settings: calls on or off, and a mute with an optional end. */
    public static final class TeamNotifications {
        /**
         * The default has calls on and no mute.
         */
        public static final TeamNotifications DEFAULT = new TeamNotifications(true, false, null);
        public final boolean calls;
        public final boolean muted;
        /** Epoch seconds the mute ends, or null for an open-ended mute. */
        public final Long muteUntil;

        public TeamNotifications(boolean calls, boolean muted, Long muteUntil) {
            this.calls = calls;
            this.muted = muted;
            this.muteUntil = muteUntil;
        }

        /** {@link #DEFAULT} when {@code o} is null. */
        public static TeamNotifications read(JsonObject o) {
            if (o == null) {
                return DEFAULT;
            }
            boolean muted = Json.bool(o, "muted", false);
            return new TeamNotifications(Json.bool(o, "calls", true), muted,
                    muted ? Json.numOrNull(o, "muteUntil") : null);
        }

        public boolean mutedAt(long now) {
            if (!muted) {
                return false;
            }
            // Muted with a null end never ends; with an end, the mute stops once now reaches it.
            return muteUntil == null || now < muteUntil;
        }

        public boolean callsAudible(long now) {
            return calls && !mutedAt(now);
        }
    }

    /** A planned crew meeting with its time window, answers and note. */
    public static final class Plan {
        /** How long a plan lasts when no valid end is given. */
        public static final long AFTER_SECONDS = 7200L;
        public static final long AHEAD_SECONDS = 604800L;
        public static final String MAYBE = "maybe";
        public static final String NO = "no";
        public static final int PER_CREW = 3;
        public static final long STEP_SECONDS = 900L;
        public static final String YES = "yes";
        public final String id;
        public final String crew;
        public final String by;
        public final long at;
        public final long until;
        public final long createdAt;
        public final Map<String, String> answers;
        public final String note;

        public Plan(String id, String crew, String by, long at, long until, long createdAt,
                    Map<String, String> answers) {
            this(id, crew, by, at, until, createdAt, answers, null);
        }

        public Plan(String id, String crew, String by, long at, long until, long createdAt,
                    Map<String, String> answers, String note) {
            this.id = id;
            this.crew = crew;
            this.by = by;
            this.at = at;
            this.until = until;
            this.createdAt = createdAt;
            // The answers are copied, so later changes to the given map do not reach the plan.
            this.answers = Collections.unmodifiableMap(new LinkedHashMap<>(answers));
            this.note = PlanNote.of(note);
        }

        /** Null without a valid id, crew, author and a positive start. */
        public static Plan read(JsonObject o) {
            String id = Json.str(o, "id");
            String crew = Json.str(o, "crew");
            String by = Json.str(o, "by");
            long at = Json.num(o, "at", 0);
            // The plan id has the same shape as a crew id, and the start must be positive.
            if (id == null || !id.matches("[A-Za-z0-9_-]{1,64}") || !isCrewId(crew) || !isUserId(by) || at <= 0) {
                return null;
            }
            Map<String, String> answers = new LinkedHashMap<>();
            JsonObject given = Json.obj(o, "answers");
            if (given != null) {
                for (Map.Entry<String, JsonElement> e : given.entrySet()) {
                    String answer = e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : null;
                    // The Plan's own isAnswer applies here, so the accepted answers are yes, maybe
                    // and no. Call's soon is not among them.
                    if (isUserId(e.getKey()) && isAnswer(answer)) {
                        answers.put(e.getKey(), answer);
                    }
                }
            }
            long until = Json.num(o, "until", 0);
            // A missing end, or one at or before the start, becomes two hours after the start.
            // Example: at 1000 and until 0 give until 8200.
            if (until <= at) {
                until = at + AFTER_SECONDS;
            }
            JsonElement n = o.get("note");
            // Only a JSON string counts as a note; numbers, objects and arrays read as no note.
            String note = n != null && n.isJsonPrimitive() && n.getAsJsonPrimitive().isString()
                    ? n.getAsString() : null;
            return new Plan(id, crew, by, at, until, Json.num(o, "createdAt", 0), answers, note);
        }

        public static boolean isAnswer(String answer) {
            return YES.equals(answer) || MAYBE.equals(answer) || NO.equals(answer);
        }

        /** A null answer removes the user's answer. */
        public Plan withAnswer(String userId, String answer) {
            Map<String, String> map = new LinkedHashMap<>(answers);
            // A null answer removes; an unknown non-null answer leaves the map as it was.
            if (answer == null) {
                map.remove(userId);
            } else if (isAnswer(answer)) {
                map.put(userId, answer);
            }
            return new Plan(id, crew, by, at, until, createdAt, map, note);
        }

        public Plan withNote(String note) {
            return new Plan(id, crew, by, at, until, createdAt, answers, note);
        }

        /** The user ids that gave {@code answer}, in answer order. */
        public List<String> answered(String answer) {
            List<String> out = new ArrayList<>();
            for (Map.Entry<String, String> e : answers.entrySet()) {
                if (answer.equals(e.getValue())) {
                    out.add(e.getKey());
                }
            }
            return out;
        }

        public int count(String answer) {
            int count = 0;
            for (String a : answers.values()) {
                // answer must be non-null, as in answered().
                if (answer.equals(a)) {
                    count++;
                }
            }
            return count;
        }

        public boolean live(long now) {
            // Live also covers a plan that has not started yet; only reaching the end turns it
            // off.
            return now < until;
        }

        public boolean underWay(long now) {
            // The window is half-open, [at, until): a plan is under way at exactly at, but no
            // longer at until.
            return now >= at && now < until;
        }

        public boolean upcoming(long now) {
            // Strictly after now. At the start second a plan is under way, not upcoming.
            return at > now;
        }
    }

    /** My own request to join a crew. */
    public static final class MyRequest {
        public final TeamSummary team;
        public final long sentAt;

        public MyRequest(TeamSummary team, long sentAt) {
            this.team = team;
            this.sentAt = sentAt;
        }

        public static MyRequest read(JsonObject o) {
            TeamSummary team = TeamSummary.read(Json.obj(o, "team"));
            // A request without a readable crew reads as none.
            return team == null ? null : new MyRequest(team, Json.num(o, "sentAt", 0));
        }

        /** Whether the request is still waiting; one without a send time never goes stale. */
        public boolean waiting(long now) {
            // sentAt 0 or below never expires, as with JoinRequest.
            return sentAt <= 0 || now < sentAt + SocialModel.JOIN_REQUEST_TTL_SECONDS;
        }
    }

    /** An invitation to a crew, from a member of it. */
    public static final class TeamInvite {
        public final TeamSummary team;
        public final Profile from;
        public final long sentAt;

        public TeamInvite(TeamSummary team, Profile from, long sentAt) {
            this.team = team;
            this.from = from;
            this.sentAt = sentAt;
        }

        /** Null unless both the crew and the sender are real. */
        public static TeamInvite read(JsonObject o) {
            TeamSummary team = TeamSummary.read(Json.obj(o, "team"));
            Profile from = Profile.read(Json.obj(o, "from"));
            // An invitation needs both a readable crew and a real sender.
            if (team == null || from == null) {
                return null;
            }
            return new TeamInvite(team, from, Json.num(o, "sentAt", 0));
        }
    }

    /** What a crew member can do. The server always checks — these only shape the UI. */
    public static final class Permissions {
        /** Founder only. */
        public static final String LEADER = "leader";
        /** Any member. */
        public static final String MEMBERS = "members";
        public static final String MODERATORS = "moderators";

        /**
         * By default any member may invite and call, moderators may kick and admit, and only the
         * founder may edit.
         */
        public static final Permissions DEFAULTS =
                new Permissions(MEMBERS, MEMBERS, MODERATORS, LEADER, MODERATORS);

        /** Who may invite. */
        public final String invite;
        public final String call;
        public final String kick;
        /** Who may edit the crew card. */
        public final String edit;
        /** Who may admit join requests; never {@link #MEMBERS}. */
        public final String admit;

        public Permissions(String invite, String call, String kick, String edit) {
            // Without an admit level, moderators admit.
            this(invite, call, kick, edit, MODERATORS);
        }

        public Permissions(String invite, String call, String kick, String edit, String admit) {
            this.invite = invite;
            this.call = call;
            this.kick = kick;
            this.edit = edit;
            this.admit = admit;
        }

        public static Permissions read(JsonObject o) {
            if (o == null) {
                return DEFAULTS;
            }
            String admit = level(Json.str(o, "admit"), MODERATORS);
            return new Permissions(level(Json.str(o, "invite"), MEMBERS),
                    level(Json.str(o, "call"), MEMBERS),
                    level(Json.str(o, "kick"), MODERATORS),
                    level(Json.str(o, "edit"), LEADER),
                    // Admitting is never open to every member; that value reads as moderators.
                    MEMBERS.equals(admit) ? MODERATORS : admit);
        }

        /** The default when absent; anything unknown reads as the strictest level. */
        private static String level(String value, String dflt) {
            if (value == null) {
                return dflt;
            }
            // An unrecognised value such as "everyone" reads as leader, the strictest level, so an
            // unknown setting never widens who may act. Only a missing value takes the per-field
            // default.
            return MEMBERS.equals(value) || MODERATORS.equals(value) ? value : LEADER;
        }

        public static boolean allows(String level, boolean leader, boolean moderator) {
            // The founder passes every level, even leader. A moderator passes members and
            // moderators; a plain member only members.
            if (leader) {
                return true;
            }
            if (moderator) {
                return MEMBERS.equals(level) || MODERATORS.equals(level);
            }
            return MEMBERS.equals(level);
        }
    }

    /**
     * One crew member: the profile, founder and moderator flags, and join time.
     */
    public static final class Member {
        public final Profile profile;
        /** Whether this member founded the crew. */
        public final boolean founder;
        public final boolean moderator;
        /** When the member joined. */
        public final long joinedAt;

        public Member(Profile profile, boolean founder, boolean moderator, long joinedAt) {
            this.profile = profile;
            this.founder = founder;
            this.moderator = moderator;
            this.joinedAt = joinedAt;
        }

        /** Null unless {@code o} is an object describing a real member. */
        public static Member read(JsonObject o) {
            JsonObject p = Json.obj(o, "profile");
            // A nested "profile" object wins; otherwise the member object itself is read as the
            // profile.
            Profile profile = Profile.read(p != null ? p : o);
            if (profile == null) {
                return null;
            }
            // With a nested profile, a badge beside it fills in when the profile carries none.
            if (profile.badge == null && p != null) {
                profile = profile.withBadge(Badge.read(Json.obj(o, "badge")));
            }
            boolean founder = "founder".equals(Json.str(o, "role"));
            // A founder is never also a moderator, even when the wire sets both; founder rights
            // already cover everything in Permissions.allows.
            return new Member(profile, founder, !founder && Json.bool(o, "moderator", false),
                    Json.num(o, "joinedAt", 0));
        }

        public Member withBadge(Badge badge) {
            return new Member(profile.withBadge(badge), founder, moderator, joinedAt);
        }

        public Member withMarks(List<String> marks) {
            // The hidden marks stay as they were.
            Profile p = profile;
            return new Member(p.withMarks(marks, p.marksHidden), founder, moderator, joinedAt);
        }
    }

    /**
     * A crew with its full member list and settings. The summary fields are taken from the given
     * summary, but the member count comes from the list.
     */
    public static final class Team extends TeamSummary {
        /** Crew code; empty when not sent. */
        public final String code;
        public final String createdOn;
        public final List<Member> members;
        public final Permissions permissions;
        /** Text chat lock, epoch seconds, or null when not locked. */
        public final Long textLockedUntil;
        /** The normalized invite link, or null. */
        public final String link;
        /** The crew stops showing up in other people's crew lists. */
        public final boolean hidden;
        /** Whether the crew takes badge requests; on unless the server says otherwise. */
        public final boolean badgeRequests;
        /** The crew's slow mode in seconds, 0 when off. */
        public final int slow;

        public Team(TeamSummary summary, String code, String createdOn, List<Member> members,
                    Permissions permissions) {
            this(summary, code, createdOn, members, permissions, null);
        }

        public Team(TeamSummary summary, String code, String createdOn, List<Member> members,
                    Permissions permissions, Long textLockedUntil) {
            this(summary, code, createdOn, members, permissions, textLockedUntil, null);
        }

        public Team(TeamSummary summary, String code, String createdOn, List<Member> members,
                    Permissions permissions, Long textLockedUntil, String link) {
            this(summary, code, createdOn, members, permissions, textLockedUntil, link, false, true);
        }

        public Team(TeamSummary summary, String code, String createdOn, List<Member> members,
                    Permissions permissions, Long textLockedUntil, String link,
                    boolean hidden, boolean badgeRequests) {
            this(summary, code, createdOn, members, permissions, textLockedUntil, link, hidden,
                    badgeRequests, 0);
        }

        public Team(TeamSummary summary, String code, String createdOn, List<Member> members,
                    Permissions permissions, Long textLockedUntil, String link,
                    boolean hidden, boolean badgeRequests, int slow) {
            // memberCount comes from the member list actually kept, not from the summary. A wire
            // array of 5 entries with one duplicate and one invalid member gives a summary count
            // of 5 but a Team count of 3. A Team's memberCount therefore always equals
            // members.size().
            super(summary.id, summary.name, summary.tag, summary.emblem,
                    summary.color, summary.frame, summary.motto, members.size(), summary.join,
                    summary.maxMembers);
            this.code = code;
            this.createdOn = createdOn;
            // The list is wrapped, not copied, so the view follows any later change to the given
            // list. Every caller here hands over a list it no longer touches: a fresh list from
            // read, a copy in withLink, or the lazily made copy in the with-member methods.
            this.members = java.util.Collections.unmodifiableList(members);
            this.permissions = permissions;
            this.textLockedUntil = textLockedUntil;
            this.link = link;
            this.hidden = hidden;
            this.badgeRequests = badgeRequests;
            // A negative slow mode reads as 0, which means off.
            this.slow = Math.max(0, slow);
        }

        /** Null unless {@code o} is an object describing a real team. */
        public static Team read(JsonObject o) {
            TeamSummary summary = TeamSummary.read(o);
            if (summary == null) {
                return null;
            }
            List<Member> members = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (JsonObject m : Json.objects(o, "members")) {
                Member member = Member.read(m);
                if (member != null && seen.add(member.profile.id)) {
                    members.add(member);
                }
            }
            return new Team(summary, Json.str(o, "code", ""), Json.str(o, "createdOn"),
                    members, Permissions.read(Json.obj(o, "permissions")),
                    Json.numOrNull(o, "textLockedUntil"),
                    SocialCodes.normalizeInviteLink(Json.str(o, "link")),
                    Json.bool(o, "hidden", false),
                    Json.bool(o, "badgeRequests", true),
                    SlowMode.read(o));
        }

        public Team withLink(String link) {
            // Passing this as the summary keeps id, name and the other summary fields. The list
            // copy keeps the new team from sharing this one's members.
            return new Team(this, code, createdOn, new ArrayList<>(members), permissions,
                    textLockedUntil, link, hidden, badgeRequests, slow);
        }

        /** A copy with one member's badge replaced; this team itself when no member matches. */
        public Team withMemberBadge(String memberId, Badge badge) {
            List<Member> out = null;
            for (int i = 0; i < members.size(); i++) {
                Member m = members.get(i);
                if (m.profile.id.equals(memberId)) {
                    // The copy is made only on the first match, so with no match the same instance
                    // is returned and callers can compare by identity.
                    if (out == null) {
                        out = new ArrayList<>(members);
                    }
                    out.set(i, m.withBadge(badge));
                }
            }
            return out == null ? this : new Team(this, code, createdOn, out, permissions,
                    textLockedUntil, link, hidden, badgeRequests, slow);
        }

        /** A copy with one member's marks replaced; this team itself when no member matches. */
        public Team withMemberMarks(String memberId, List<String> marks) {
            List<Member> out = null;
            for (int i = 0; i < members.size(); i++) {
                Member m = members.get(i);
                if (m.profile.id.equals(memberId)) {
                    if (out == null) {
                        out = new ArrayList<>(members);
                    }
                    out.set(i, m.withMarks(marks));
                }
            }
            return out == null ? this : new Team(this, code, createdOn, out, permissions,
                    textLockedUntil, link, hidden, badgeRequests, slow);
        }

        /** How many members wear this crew's badge. */
        public int wearers() {
            int count = 0;
            for (Member m : members) {
                // Only badges for this crew count; a member wearing another crew's badge is not a
                // wearer.
                if (m.profile.badge != null && m.profile.badge.crew.equals(id)) {
                    count++;
                }
            }
            return count;
        }

        public boolean textLocked(long nowEpochSeconds) {
            return textLockedUntil != null && nowEpochSeconds < textLockedUntil;
        }

        public Member member(String id) {
            for (Member m : members) {
                if (m.profile.id.equals(id)) {
                    return m;
                }
            }
            return null;
        }

        public Member founder() {
            for (Member m : members) {
                if (m.founder) {
                    return m;
                }
            }
            return null;
        }

        /** Whether the member {@code id} may do {@code level} under these permissions. */
        public boolean allows(String id, String level) {
            Member m = member(id);
            // Someone not in the member list is never allowed.
            return m != null && Permissions.allows(level, m.founder, m.moderator);
        }
    }

    /**
     * The short crew card used in invites and requests.
     */
    public static class TeamSummary {
        public static final String JOIN_OPEN = "open";
        public static final String JOIN_APPROVAL = "approval";

        public final String id;
        public final String name;
        public final String tag;
        /** Emblem slug; {@code "shield"} when absent. */
        public final String emblem;
        /** The crew's color as given by {@link CrewLook#color}. */
        public final String color;
        /** The crew's frame as given by {@link CrewLook#frame}. */
        public final String frame;
        /** Null when blank. */
        public final String motto;
        public final int memberCount;
        /** How newcomers get in: {@link #JOIN_OPEN} or {@link #JOIN_APPROVAL}. */
        public final String join;
        /** The crew's own member cap, 0 when unset. */
        public final int maxMembers;

        public TeamSummary(String id, String name, String tag, String emblem, String color,
                           String frame, String motto, int memberCount) {
            this(id, name, tag, emblem, color, frame, motto, memberCount, JOIN_OPEN);
        }

        public TeamSummary(String id, String name, String tag, String emblem, String color,
                           String frame, String motto, int memberCount, String join) {
            this(id, name, tag, emblem, color, frame, motto, memberCount, join, 0);
        }

        public TeamSummary(String id, String name, String tag, String emblem, String color,
                           String frame, String motto, int memberCount, String join,
                           int maxMembers) {
            this.id = id;
            this.name = name;
            this.tag = tag;
            this.emblem = emblem;
            this.color = color;
            this.frame = frame;
            this.motto = motto;
            this.memberCount = memberCount;
            this.join = join;
            // Only negatives are clamped here. The 2-10000 window applies when reading from the
            // wire in maxMembersOf.
            this.maxMembers = Math.max(0, maxMembers);
        }

        /** Null unless {@code o} is an object describing a real crew. */
        public static TeamSummary read(JsonObject o) {
            String id = Json.str(o, "id");
            String name = Json.str(o, "name");
            if (id == null || name == null) {
                return null;
            }
            String motto = Json.str(o, "motto");
            if (motto != null && motto.trim().isEmpty()) {
                motto = null;
            }
            // `members` is either the member list itself or a plain count.
            int memberCount = Json.has(o, "members") && o.get("members").isJsonArray()
                    ? o.getAsJsonArray("members").size() : (int) Json.num(o, "members", 0);
            return new TeamSummary(id, name, Json.str(o, "tag", ""),
                    Json.str(o, "emblem", "shield"), CrewLook.color(Json.str(o, "color")),
                    CrewLook.frame(Json.str(o, "frame")),
                    motto, memberCount, joinOf(Json.str(o, "join")), SocialModel.maxMembersOf(o));
        }

        /** Absent or {@code open} reads as open; anything else as approval. */
        static String joinOf(String stated) {
            // Any stated value other than "open", such as "closed", reads as approval, the
            // stricter mode.
            return stated == null || JOIN_OPEN.equals(stated) ? JOIN_OPEN : JOIN_APPROVAL;
        }

        /** Whether newcomers wait for approval. */
        public boolean approval() {
            return JOIN_APPROVAL.equals(join);
        }
    }

    /** A crew's badge as worn on a profile. */
    public static final class Badge {
        public final String crew;
        public final String tag;
        public final String color;
        public final String frame;
        public final String emblem;
        public final String name;
        public final String motto;
        public final String createdOn;
        public final int members;
        public final boolean requests;
        /** The crew's own member cap, 0 when unset. */
        public final int maxMembers;

        public Badge(String crew, String tag, String color, String frame, String emblem,
                     String name, String motto, String createdOn, int members, boolean requests) {
            this(crew, tag, color, frame, emblem, name, motto, createdOn, members, requests, 0);
        }

        public Badge(String crew, String tag, String color, String frame, String emblem,
                     String name, String motto, String createdOn, int members, boolean requests,
                     int maxMembers) {
            this.crew = crew;
            this.tag = tag;
            this.color = color;
            this.frame = frame;
            this.emblem = emblem;
            this.name = name;
            this.motto = motto;
            this.createdOn = createdOn;
            this.members = members;
            this.requests = requests;
            this.maxMembers = Math.max(0, maxMembers);
        }

        /** Null unless {@code o} carries a valid crew id and a non-blank tag and name. */
        public static Badge read(JsonObject o) {
            if (o == null) {
                return null;
            }
            String crew = Json.str(o, "crew");
            String tag = Json.str(o, "tag");
            String name = Json.str(o, "name");
            // The crew id must have the crew-id shape, and tag and name must be non-blank. The tag
            // is stored trimmed.
            if (!isCrewId(crew) || tag == null || tag.trim().isEmpty()
                    || name == null || name.trim().isEmpty()) {
                return null;
            }
            // A missing motto becomes "" here, unlike TeamSummary where a blank motto is null.
            String motto = Json.str(o, "motto", "").trim();
            return new Badge(crew, tag.trim(), CrewLook.color(Json.str(o, "color")),
                    CrewLook.frame(Json.str(o, "frame")), Json.str(o, "emblem", "shield"),
                    name, motto, Json.str(o, "createdOn"),
                    (int) Math.max(0, Json.num(o, "members", 0)), Json.bool(o, "requests", false),
                    SocialModel.maxMembersOf(o));
        }

        /** A key that changes whenever any field of the badge does. */
        public String key() {
            return crew + "|" + tag + "|" + color + "|" + frame + "|" + emblem + "|" + name
                    + "|" + motto + "|" + members + "|" + requests + "|" + maxMembers;
        }
    }

    /**
     * A one-way friend request. The request object itself is the sender's profile, plus a send
     * time.
     */
    public static final class Request {
        public final Profile profile;
        public final long sentAt;

        public Request(Profile profile, long sentAt) {
            this.profile = profile;
            this.sentAt = sentAt;
        }

        /** Null unless {@code o} describes a real one-way request. */
        public static Request read(JsonObject o) {
            Profile profile = Profile.read(o);
            return profile == null ? null : new Request(profile, Json.num(o, "sentAt", 0));
        }
    }

    /** An invitation to play together, valid for an hour after it was sent. */
    public static final class Invite {
        public static final long LIFETIME_SECONDS = 3600L;
        public final String id;
        public final String fromId;
        public final long at;
        /** Epoch seconds the invite expires, or 0 when unknown. */
        public final long expires;
        public final String where;
        public final String host;

        public Invite(String id, String fromId, long at, long expires, String where, String host) {
            this.id = id;
            this.fromId = fromId;
            this.at = at;
            this.expires = expires;
            this.where = where;
            this.host = host;
        }

        /** Null unless the sender is a real user; a missing id is made from sender and time. */
        public static Invite read(JsonObject o) {
            String from = Json.str(o, "from");
            if (!isUserId(from)) {
                return null;
            }
            String id = Json.str(o, "id");
            // A numeric id is turned into its decimal text.
            if (id == null && Json.has(o, "id")) {
                id = String.valueOf(Json.num(o, "id", 0));
            }
            long at = Json.num(o, "at", 0);
            if (id == null || id.isEmpty()) {
                // With no usable id, sender and time form one, such as "<from>@1000". Two invites
                // from the same sender at the same second share it.
                id = from + "@" + at;
            }
            JsonObject server = Json.obj(o, "server");
            String where = normalizeWhere(Json.str(server, "where"));
            String host = server != null ? Json.str(server, "host") : null;
            // An invite with no positive send time gets expires 0, which expired() treats as never
            // expiring. Example: at 1000 expires at 4600.
            return new Invite(id, from, at, at > 0 ? at + LIFETIME_SECONDS : 0, where, host);
        }

        /** {@code projects} and {@code singleplayer} stay; anything else non-null reads as {@code other}. */
        static String normalizeWhere(String where) {
            if (where == null) {
                return null;
            }
            // Case matters: "Projects" reads as other.
            return where.equals("projects") || where.equals("singleplayer") ? where : "other";
        }

        public boolean onProjects() {
            return "projects".equals(where);
        }

        public boolean expired(long now) {
            // Expired from the expiry second on, not only after it.
            return expires > 0 && now >= expires;
        }
    }

    /** A friend, with when the friendship began and when they were last seen. */
    public static final class Friend {
        public final Profile profile;
        /** When the friendship began, as the server sent it. */
        public final String since;
        /** When the friend was last seen, or null when unknown. */
        public final String lastSeen;

        public Friend(Profile profile, String since, String lastSeen) {
            this.profile = profile;
            this.since = since;
            this.lastSeen = lastSeen;
        }

        public static Friend read(JsonObject o) {
            Profile profile = Profile.read(o);
            if (profile == null) {
                return null;
            }
            String since = Json.str(o, "since");
            // A numeric since is turned into its decimal text, so callers always see a string.
            if (since == null && Json.has(o, "since")) {
                since = String.valueOf(Json.num(o, "since", 0));
            }
            return new Friend(profile, since, Json.str(o, "lastSeen"));
        }
    }

    /** Whether and where a user is online; missing data reads as offline. */
    public static final class Presence {
        public static final String OFFLINE = "offline";
        public static final String LAUNCHER = "launcher";
        public static final String PLAYING = "playing";

        /** User id. */
        public final String id;
        /** {@code offline} | {@code launcher} | {@code playing}. */
        public final String state;
        /** Do-not-disturb: online, but asking for silence. */
        public final boolean dnd;
        /** {@code projects} | {@code singleplayer} | {@code other}; null outside {@code playing}
         *  and whenever no server is known. */
        public final String where;
        /** The server host while {@code playing}, where known. */
        public final String host;
        /** When this account was last seen (see {@link Friend#lastSeen}). */
        public final String lastSeen;
        /** The avatar and its hash, or null when the server sent none. */
        public final String avatar;
        public final String avatarHash;
        /** The player's game version while {@code playing}, normalized by {@link GameVersion};
         *  null when not playing or not sent. */
        public final String ver;
        /** When this session began, epoch seconds; 0 when not playing or not sent. */
        public final long playingSince;

        public Presence(String id, String state, boolean dnd, String where, String host, String lastSeen) {
            this(id, state, dnd, where, host, lastSeen, null, null);
        }

        public Presence(String id, String state, boolean dnd, String where, String host, String lastSeen,
                        String avatar, String avatarHash) {
            this(id, state, dnd, where, host, lastSeen, avatar, avatarHash, null);
        }

        public Presence(String id, String state, boolean dnd, String where, String host, String lastSeen,
                        String avatar, String avatarHash, String ver) {
            this(id, state, dnd, where, host, lastSeen, avatar, avatarHash, ver, 0);
        }

        public Presence(String id, String state, boolean dnd, String where, String host, String lastSeen,
                        String avatar, String avatarHash, String ver, long playingSince) {
            this.id = id;
            this.state = state;
            this.dnd = dnd;
            this.where = where;
            this.host = host;
            this.lastSeen = lastSeen;
            this.avatar = avatar;
            this.avatarHash = avatarHash;
            // Version and start time only mean something while playing.
            this.ver = PLAYING.equals(state) ? GameVersion.wire(ver) : null;
            // A start time of 0 or below reads as not sent.
            this.playingSince = PLAYING.equals(state) && playingSince > 0 ? playingSince : 0;
        }

        /** An offline presence that keeps only the last-seen time. */
        public static Presence offline(String id, String lastSeen) {
            // Going offline clears dnd, where and host.
            return new Presence(id, OFFLINE, false, null, null, lastSeen);
        }

        /** Null unless {@code o} describes a real account. */
        public static Presence read(JsonObject o) {
            String id = Json.str(o, "id");
            if (!isUserId(id)) {
                return null;
            }
            String state = Json.str(o, "state", OFFLINE);
            // Any state other than launcher or playing, including a missing one, reads as offline.
            if (!LAUNCHER.equals(state) && !PLAYING.equals(state)) {
                state = OFFLINE;
            }
            JsonObject game = Json.obj(o, "game");
            String where = Invite.normalizeWhere(Json.str(game, "where"));
            boolean playing = PLAYING.equals(state);
            // Do-not-disturb comes from "status", not from "state". Where, host, version and start
            // time are read only while playing.
            return new Presence(id, state, "dnd".equals(Json.str(o, "status")),
                    playing ? where : null, playing ? Json.str(game, "host") : null, Json.str(o, "lastSeen"),
                    Json.str(o, "avatar"), Json.str(o, "avatarHash"),
                    playing ? Json.str(game, "ver") : null,
                    playing ? Json.num(o, "playingSince", 0) : 0);
        }

        /** The label with the version appended while it is known. */
        public String withVersion(String position) {
            return ver == null ? position : position + " " + ver;
        }

        public boolean online() {
            return !OFFLINE.equals(state);
        }

        public boolean playing() {
            return PLAYING.equals(state);
        }

        public boolean onProjects() {
            return playing() && "projects".equals(where);
        }

        /** A presence without its own lastSeen takes the other one's. */
        public Presence keepingLastSeen(Presence directoryEntry) {
            // A presence that has its own time, or a directory entry without one, leaves this
            // presence unchanged.
            if (lastSeen != null || directoryEntry == null || directoryEntry.lastSeen == null) {
                return this;
            }
            return new Presence(id, state, dnd, where, host, directoryEntry.lastSeen,
                    avatar, avatarHash, ver, playingSince);
        }
    }

    /** The signed-in account as the server describes it. */
    public static final class Me {
        public static final String NAME_DISCORD = "discord";
        public static final String NAME_OWN = "own";
        /** The account has no display name yet. */
        public static final String NAME_UNSET = "unset";
        public final Profile profile;
        public final String friendCode;
        /** {@link Status#ONLINE} / {@link Status#DND} / {@link Status#INVISIBLE}. */
        public final String status;
        /** Publish the join server / last-seen time to friends? */
        public final boolean shareServer;
        public final boolean shareLastSeen;
        /** The account's creation date, or null. */
        public final String createdOn;
        /** The limited state, or null when there is none. */
        public final Limited limited;
        public final List<ModNotice> notices;
        /** Whether the server sent a notice trail; then {@link #notices} is the full list. */
        public final boolean moderation;
        /** Privacy flags; on unless the server says otherwise. */
        public final boolean shareRead;
        public final boolean shareTyping;
        /** Whether the privacy block carried the read or typing flags. */
        public final boolean chatPrivacy;
        /** Sign-in identities, discord first; a single synthesized discord entry when the server
         *  sent no list. */
        public final List<Identity> identities;
        /** Whether the server sent the identity list. */
        public final boolean identitiesListed;
        /** The provider of this session, or null. */
        public final String signInVia;
        /** Where the display name comes from: {@code discord}, {@code own} or {@code unset}. */
        public final String nameSource;
        /** The Discord CDN photo URL, or null when missing or a default avatar. */
        public final String discordPhoto;
        /** Whether play time is shared; on by default. */
        public final boolean sharePlayTime;
        /** Whether the server sent the play-time flag. */
        public final boolean playTimeListed;

        public Me(Profile profile, String friendCode, String status, boolean shareServer,
                  boolean shareLastSeen, String createdOn) {
            this(profile, friendCode, status, shareServer, shareLastSeen, createdOn, null,
                    Collections.<ModNotice>emptyList(), false);
        }

        public Me(Profile profile, String friendCode, String status, boolean shareServer,
                  boolean shareLastSeen, String createdOn, Limited limited, List<ModNotice> notices,
                  boolean moderation) {
            this(profile, friendCode, status, shareServer, shareLastSeen, createdOn, limited,
                    notices, moderation, true, true, false);
        }

        public Me(Profile profile, String friendCode, String status, boolean shareServer,
                  boolean shareLastSeen, String createdOn, Limited limited, List<ModNotice> notices,
                  boolean moderation, boolean shareRead, boolean shareTyping, boolean chatPrivacy) {
            // Built without wire data, this has the single synthesized discord identity, name
            // source discord, and play-time sharing on. None of these count as listed by the
            // server.
            this(profile, friendCode, status, shareServer, shareLastSeen, createdOn, limited,
                    notices, moderation, shareRead, shareTyping, chatPrivacy,
                    java.util.Collections.singletonList(Identity.discordOf(profile, createdOn)), false,
                    null, NAME_DISCORD, null, true, false);
        }

        private Me(Profile profile, String friendCode, String status, boolean shareServer,
                   boolean shareLastSeen, String createdOn, Limited limited, List<ModNotice> notices,
                   boolean moderation, boolean shareRead, boolean shareTyping, boolean chatPrivacy,
                   List<Identity> identities, boolean identitiesListed, String signInVia,
                   String nameSource, String discordPhoto, boolean sharePlayTime,
                   boolean playTimeListed) {
            this.profile = profile;
            this.friendCode = friendCode;
            this.status = status;
            this.shareServer = shareServer;
            this.shareLastSeen = shareLastSeen;
            this.createdOn = createdOn;
            this.limited = limited;
            this.notices = java.util.Collections.unmodifiableList(new ArrayList<>(notices));
            this.moderation = moderation;
            this.shareRead = shareRead;
            this.shareTyping = shareTyping;
            this.chatPrivacy = chatPrivacy;
            this.identities = java.util.Collections.unmodifiableList(new ArrayList<>(identities));
            this.identitiesListed = identitiesListed;
            this.signInVia = signInVia;
            this.nameSource = nameSource;
            this.discordPhoto = discordPhoto;
            this.sharePlayTime = sharePlayTime;
            this.playTimeListed = playTimeListed;
        }

        /** Null unless {@code o} is an object describing a real account. */
        public static Me read(JsonObject o) {
            Profile profile = Profile.read(o);
            if (profile == null) {
                return null;
            }
            JsonObject privacy = Json.obj(o, "privacy");
            String status = Json.str(o, "status", Status.ONLINE);
            // An unknown status reads as online.
            if (!Status.isKnown(status)) {
                status = Status.ONLINE;
            }
            List<ModNotice> notices = new ArrayList<>();
            // Moderation and identity notices arrive in two fields but share one list.
            for (String field : new String[]{"notices", "identityNotices"}) {
                for (JsonObject n : Json.objects(o, field)) {
                    ModNotice notice = ModNotice.read(n);
                    if (notice != null) {
                        notices.add(notice);
                    }
                }
            }
            // A present trail, even an empty one, is the server's answer.
            boolean moderation = o != null && (o.has("notices") || o.has("limited"));
            // chatPrivacy is true when either read or typing flag was present. A block carrying
            // only one of them still counts.
            boolean writes = privacy != null
                    && (privacy.has("shareRead") || privacy.has("shareTyping"));
            String createdOn = Json.str(o, "createdOn");
            // An absent list gets the synthesized discord entry; a present one, even empty, is
            // authoritative.
            boolean idsListed = o != null && o.has("identities") && o.get("identities").isJsonArray();
            List<Identity> identities = new ArrayList<>();
            if (idsListed) {
                for (JsonObject i : Json.objects(o, "identities")) {
                    Identity identity = Identity.read(i);
                    // Deduped by provider; the first entry for a provider wins and later ones are
                    // dropped.
                    if (identity != null && identities.stream()
                            .noneMatch(x -> x.provider.equals(identity.provider))) {
                        identities.add(identity);
                    }
                }
                // Discord first.
                java.util.Collections.sort(identities,
                        java.util.Comparator.comparingInt(i -> Identity.order(i.provider)));
            } else {
                identities.add(Identity.discordOf(profile, createdOn));
            }
            String signInVia = Json.str(o, "signInVia");
            // A sign-in provider that SignInFlow does not know reads as no provider.
            if (!SignInFlow.isProvider(signInVia)) {
                signInVia = null;
            }
            // Only own and unset are kept; anything else reads as discord.
            String nameSource = Json.str(o, "nameSource", NAME_DISCORD);
            // An unknown name source reads as discord, the same as a missing one.
            if (!NAME_OWN.equals(nameSource) && !NAME_UNSET.equals(nameSource)) {
                nameSource = NAME_DISCORD;
            }
            return new Me(profile, Json.str(o, "friendCode", ""),
                    status,
                    Json.bool(privacy, "shareServer", false),
                    Json.bool(privacy, "shareLastSeen", true),
                    Json.str(o, "createdOn"),
                    Limited.read(Json.obj(o, "limited")), notices, moderation,
                    Json.bool(privacy, "shareRead", true),
                    Json.bool(privacy, "shareTyping", true),
                    writes,
                    identities, idsListed, signInVia, nameSource, discordPhotoOf(Json.str(o, "discordAvatarUrl")),
                    Json.bool(privacy, "sharePlayTime", true),
                    privacy != null && privacy.has("sharePlayTime"));
        }

        /**
         * Only a URL on the Discord CDN counts as a photo; default avatars under
         * {@code embed/avatars/} do not.
         */
        static String discordPhotoOf(String url) {
            if (url == null || !url.startsWith("https://cdn.discordapp.com/")) {
                return null;
            }
            return url.startsWith("https://cdn.discordapp.com/embed/avatars/") ? null : url;
        }

        public Me withStatus(String status) {
            return new Me(profile, friendCode, status, shareServer, shareLastSeen, createdOn,
                    limited, notices, moderation, shareRead, shareTyping, chatPrivacy, identities, identitiesListed, signInVia, nameSource, discordPhoto, sharePlayTime, playTimeListed);
        }

        public Me withoutNotices(java.util.Set<String> acknowledged) {
            List<ModNotice> kept = new ArrayList<>();
            for (ModNotice notice : notices) {
                if (!acknowledged.contains(notice.id)) {
                    // Notices are dropped by id; moderation keeps its value even when every notice
                    // is acknowledged.
                    kept.add(notice);
                }
            }
            return new Me(profile, friendCode, status, shareServer, shareLastSeen, createdOn,
                    limited, kept, moderation, shareRead, shareTyping, chatPrivacy, identities, identitiesListed, signInVia, nameSource, discordPhoto, sharePlayTime, playTimeListed);
        }

        /** Add a notice received live; the trail exists from that moment on. */
        public Me withNotice(ModNotice notice) {
            for (ModNotice n : notices) {
                if (n.id.equals(notice.id)) {
                    // A notice with an id already in the list leaves this Me unchanged.
                    return this;
                }
            }
            List<ModNotice> kept = new ArrayList<>(notices);
            kept.add(notice);
            return new Me(profile, friendCode, status, shareServer, shareLastSeen, createdOn,
                    limited, kept, true, shareRead, shareTyping, chatPrivacy, identities, identitiesListed, signInVia, nameSource, discordPhoto, sharePlayTime, playTimeListed);
        }

        public Me withBadge(Badge badge) {
            return new Me(profile.withBadge(badge), friendCode, status, shareServer, shareLastSeen,
                    createdOn, limited, notices, moderation, shareRead, shareTyping, chatPrivacy, identities, identitiesListed, signInVia, nameSource, discordPhoto, sharePlayTime, playTimeListed);
        }

        /** The changed marks plus the hidden set that came with them. */
        public Me withMarks(List<String> marks, List<String> marksHidden) {
            return new Me(profile.withMarks(marks, marksHidden), friendCode, status, shareServer,
                    shareLastSeen, createdOn, limited, notices, moderation, shareRead, shareTyping, chatPrivacy, identities, identitiesListed, signInVia, nameSource, discordPhoto, sharePlayTime, playTimeListed);
        }

        /** Whether the Discord account behind the face is the account id itself. */
        public boolean discordNumber() {
            // False when Discord is unlinked or when a different Discord account is behind the
            // face.
            return profile.discordId != null && profile.discordId.equals(profile.id);
        }

        public boolean nameUnset() {
            return NAME_UNSET.equals(nameSource);
        }

        /** The identity for one provider, or null when it is not listed. */
        public Identity identity(String provider) {
            // With a synthesized list, only discord is found.
            for (Identity i : identities) {
                if (i.provider.equals(provider)) {
                    return i;
                }
            }
            return null;
        }
    }

    /** What a moderation action did to the account: a warning, a wiped profile, or a sign-in change. */
    public static final class ModNotice {
        public static final String WARNING = "warning";
        /** The public profile was reset. */
        public static final String PROFILE_RESET = "profile_reset";
        /** A sign-in method was linked to the account. */
        public static final String IDENTITY_LINKED = "identity_linked";
        /** A sign-in method was unlinked from the account. */
        public static final String IDENTITY_REMOVED = "identity_removed";

        public final String id;
        /** One of the kinds above, or an unknown one passed through. */
        public final String kind;
        /** Epoch seconds. */
        public final long at;
        /** The stated reason, or null. */
        public final String reason;
        /** Which sign-in provider is meant for the identity kinds; null when not a known one. */
        public final String provider;

        public ModNotice(String id, String kind, long at, String reason) {
            this(id, kind, at, reason, null);
        }

        public ModNotice(String id, String kind, long at, String reason, String provider) {
            this.id = id;
            this.kind = kind;
            this.at = at;
            this.reason = reason;
            // A provider that SignInFlow does not know is dropped. The identity kinds then do not
            // count as shown.
            this.provider = SignInFlow.isProvider(provider) ? provider : null;
        }

        /** Null without a well-formed id. Unknown kinds pass through untouched. */
        public static ModNotice read(JsonObject o) {
            String id = Json.str(o, "id");
            if (id == null) {
                Long numeric = Json.numOrNull(o, "id");
                if (numeric != null) {
                    id = String.valueOf(numeric);
                }
            }
            // A numeric id is turned into text first. Either form must then be 1-64 of letters,
            // digits, underscore, colon or hyphen.
            if (id == null || !id.matches("[A-Za-z0-9_:-]{1,64}")) {
                return null;
            }
            // Unknown kinds are kept as sent, and shown() later leaves them out.
            String kind = Json.str(o, "kind", WARNING);
            return new ModNotice(id, kind, Json.num(o, "at", 0), Json.str(o, "reason"), Json.str(o, "provider"));
        }

        /** A moderation action: a warning or a profile reset. */
        public boolean moderation() {
            return WARNING.equals(kind) || PROFILE_RESET.equals(kind);
        }

        /** A sign-in change with a known provider. */
        public boolean identity() {
            // An identity notice without a known provider is never shown.
            return (IDENTITY_LINKED.equals(kind) || IDENTITY_REMOVED.equals(kind)) && provider != null;
        }

        /** Something a user should be shown. */
        public boolean shown() {
            return moderation() || identity();
        }
    }

    /** A sign-in method linked to the account. */
    public static final class Identity {
        public final String provider;
        /** yyyy-MM-dd, or null. */
        public final String linkedOn;
        public final boolean isNew;
        /** A trimmed hint, or null. */
        public final String hint;

        public Identity(String provider, String linkedOn, boolean isNew, String hint) {
            this.provider = provider;
            this.linkedOn = linkedOn;
            this.isNew = isNew;
            this.hint = hint;
        }

        /** Null unless {@code o} names a known provider. */
        public static Identity read(JsonObject o) {
            String provider = Json.str(o, "provider");
            if (!SignInFlow.isProvider(provider)) {
                return null;
            }
            String linkedOn = Json.str(o, "linkedOn");
            // Only the digit shape is checked, not whether the month or day exist.
            if (linkedOn != null && !linkedOn.matches("\\d{4}-\\d{2}-\\d{2}")) {
                linkedOn = null;
            }
            // Trimmed; an empty or overlong hint reads as absent.
            String hint = Json.str(o, "hint");
            if (hint != null) {
                hint = hint.trim();
                // The length limit applies after trimming, so surrounding spaces do not count
                // toward 64.
                if (hint.isEmpty() || hint.length() > 64) {
                    hint = null;
                }
            }
            return new Identity(provider, linkedOn, Json.bool(o, "isNew", false), hint);
        }

        /** The discord entry synthesized from the profile when the server sends no list. */
        static Identity discordOf(Profile profile, String createdOn) {
            // The hint is the trimmed username; a blank username gives no hint.
            String hint = profile.username.trim().isEmpty() ? null : profile.username.trim();
            // The same date format read() accepts.
            String linkedOn = createdOn != null && createdOn.matches("\\d{4}-\\d{2}-\\d{2}") ? createdOn : null;
            return new Identity("discord", linkedOn, false, hint);
        }

        /** Discord first, every other provider after it. */
        static int order(String provider) {
            return "discord".equals(provider) ? 0 : 1;
        }
    }

    /** Which actions are limited per day, until when, and why. */
    public static final class Limited {
        public static final String CODE_LOOKUPS = "code_lookups";
        public static final String CREW_INVITES = "crew_invites";
        public static final String CREW_FOUND = "crew_found";
        public static final String CREW_LINK = "crew_link";
        public static final String CREW_PLANS = "crew_plans";
        public static final String SETTINGS_BACKUP = "settings_backup";
        public static final String CHAT_MESSAGES = "chat_messages";
        public static final String CHAT_STICKERS = "chat_stickers";
        public static final String CHAT_REACTIONS = "chat_reactions";
        public static final String CHAT_LINKS = "chat_links";
        /** Why: {@link #REASON_ACCOUNT}, anything else read as {@link #REASON_DISCORD}. */
        public static final String REASON_DISCORD = "discord";
        public static final String REASON_ACCOUNT = "account";
        /** Epoch seconds; the limit ends there. */
        public final long until;
        public final Map<String, Integer> items;
        /** The wire {@code reason}, normalized: only {@link #REASON_ACCOUNT} is special. */
        public final String reason;

        public Limited(long until, Map<String, Integer> items) {
            this(until, items, REASON_DISCORD);
        }

        public Limited(long until, Map<String, Integer> items, String reason) {
            this.until = until;
            this.items = Collections.unmodifiableMap(new LinkedHashMap<>(items));
            // Every reason except "account", including null, is stored as discord.
            this.reason = REASON_ACCOUNT.equals(reason) ? REASON_ACCOUNT : REASON_DISCORD;
        }

        /** Null without a positive end time. */
        public static Limited read(JsonObject o) {
            if (o == null) {
                return null;
            }
            long until = Json.num(o, "until", 0);
            // A limit without a positive end reads as no limit at all, not as one that is already
            // over.
            if (until <= 0) {
                return null;
            }
            Map<String, Integer> items = new LinkedHashMap<>();
            for (JsonObject item : Json.objects(o, "items")) {
                String key = Json.str(item, "key");
                // Keys are 1-32 of lowercase letters and underscores; any other key is skipped.
                if (key != null && key.matches("[a-z_]{1,32}")) {
                    // A repeated key keeps its first position in the map but takes the last perDay
                    // sent. A negative allowance reads as 0.
                    items.put(key, (int) Math.max(0, Json.num(item, "perDay", 0)));
                }
            }
            return new Limited(until, items, Json.str(o, "reason", REASON_DISCORD));
        }

        /** Whether the limit is about the account's age. */
        public boolean accountAge() {
            return REASON_ACCOUNT.equals(reason);
        }

        public boolean active(long now) {
            return now < until;
        }

        public boolean has(String key) {
            return items.containsKey(key);
        }

        /** The daily allowance; 0 when the item is not listed. */
        public int perDay(String key) {
            Integer n = items.get(key);
            // A listed item sent with no allowance reads as 0 as well; has() tells it apart from
            // an unlisted one.
            return n == null ? 0 : n;
        }

        /** Whole days left, rounded up and capped at 366; 0 once the end has passed. */
        public static int daysLeft(long until, long now) {
            long remaining = until - now;
            if (remaining <= 0) {
                return 0;
            }
            // Partial days round up: 1 second and 86400 seconds both give 1, and 86401 gives 2.
            // The result is then capped at 366.
            return (int) Math.min(366, Math.max(1, (remaining + 86_399) / 86_400));
        }

    }

    /** The account statuses the client knows. */
    public static final class Status {
        public static final String ONLINE = "online";
        public static final String DND = "dnd";
        public static final String INVISIBLE = "invisible";

        private Status() {
        }

        /** Whether {@code status} is one of the known values. */
        public static boolean isKnown(String status) {
            return ONLINE.equals(status) || DND.equals(status) || INVISIBLE.equals(status);
        }
    }
}
