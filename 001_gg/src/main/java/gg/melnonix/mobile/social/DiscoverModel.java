/*
 * Parses a version 1 crew listing feed into immutable Crew and Listing values, and filters those
 * crews by a folded text query, tags and menu options. It also decides whether a cached listing is
 * fetched again, revalidated or kept, and picks the action slot shown for a crew. For the owner's
 * own entry, it reads the listing status and checks whether an edited text and tag set may be
 * sent, then builds the request body. Every method is static and stateless; Filter and Listing
 * hand back new copies instead of changing themselves, and calendar-day helpers convert server
 * seconds against local milliseconds.
 */
package gg.melnonix.mobile.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class DiscoverModel {
    /**
     * Fifteen minutes in milliseconds, 900,000; freshness compares it against the age of the local
     * fetch.
     */
    public static final long REVALIDATE_MS = 15 * 60 * 1000L;

    /**
     * TEXT_MIN and TEXT_MAX bound the code points of the cleaned text in textReady, MAX_TAGS caps
     * the tags in maySend, and FULL is the seat cap used when a crew has no maxMembers.
     */
    public static final int TEXT_MIN = 10, TEXT_MAX = 160, MAX_TAGS = 3, FULL = 30;

    /**
     * Tag whitelist: readListing and Text.read drop any tag not in it, and body emits tags in this
     * list's order.
     */
    public static final List<String> TAGS = Collections.unmodifiableList(Arrays.asList(
            "survival", "skyblock", "smp", "hg", "pvp", "build", "events", "chat", "voice", "newcomers"));

    private DiscoverModel() {
    }

    public enum Slot {JOIN, ASK, MEMBER, WAITING, FULL, LIMIT}

    public enum Freshness {FETCH, REVALIDATE, KEEP}

    public enum Day {TODAY, TOMORROW, LATER}

    public enum Size {ANY, SMALL, MID, BIG}

    public static final class Crew {
        public final String id, name, tag, emblem, color, frame, motto, text;
        public final List<String> tags;
        /** "open" or "approval". */
        public final String join;
        public final int members, maxMembers;
        public final boolean active;

        /**
         * Passes maxMembers 0, which cap() reads as unset, so such a crew is capped at FULL.
         */
        Crew(String id, String name, String tag, String emblem, String color, String frame,
             String motto, String text, List<String> tags, String join, int members, boolean active) {
            this(id, name, tag, emblem, color, frame, motto, text, tags, join, members, active, 0);
        }

        Crew(String id, String name, String tag, String emblem, String color, String frame,
             String motto, String text, List<String> tags, String join, int members, boolean active, int maxMembers) {
            this.id = id;
            this.name = name;
            this.tag = tag;
            this.emblem = emblem;
            this.color = color;
            this.frame = frame;
            this.motto = motto;
            this.text = text;
            this.tags = Collections.unmodifiableList(tags);
            this.join = join;
            this.members = members;
            this.active = active;
            // A negative maxMembers clamps to 0, so cap() falls back to FULL instead of a negative
            // cap that would report every crew as full.
            this.maxMembers = Math.max(0, maxMembers);
        }

        public boolean open() {
            return "open".equals(join);
        }

        /** Seat cap: maxMembers when set, otherwise FULL. */
        public int cap() {
            return maxMembers > 0 ? maxMembers : FULL;
        }

        public SocialModel.TeamSummary summary() {
            // An empty motto is passed on as null, and join is normalized to exactly "open" or
            // "approval".
            return new SocialModel.TeamSummary(id, name, tag, emblem, color, frame,
                    motto.isEmpty() ? null : motto, members, open() ? "open" : "approval", maxMembers);
        }

        /** Change key built from every field. */
        public String key() {
            // Any difference in a field changes the string, so comparing keys detects a changed
            // row without a field-by-field equals.
            return id + '|' + name + '|' + tag + '|' + emblem + color + frame + '|' + motto + '|'
                    + text + '|' + tags + '|' + join + '|' + members + '|' + active + '|' + maxMembers;
        }
    }

    public static final class Listing {
        /**
         * next is in seconds; freshness multiplies it by 1000 before comparing with a millisecond
         * clock.
         */
        public final long ver, at, next;
        public final List<Crew> crews;

        Listing(long ver, long at, long next, List<Crew> crews) {
            this.ver = ver;
            this.at = at;
            this.next = next;
            this.crews = Collections.unmodifiableList(crews);
        }

        /** A copy without one crew. */
        public Listing without(String teamId) {
            // Keeps ver, at and next, so removing a crew does not change the listing's freshness.
            List<Crew> rest = new ArrayList<>();
            for (Crew c : crews) if (!c.id.equals(teamId)) rest.add(c);
            return new Listing(ver, at, next, rest);
        }
    }

    /** Null unless the feed is a version 1 envelope; malformed crews are skipped. */
    public static Listing readListing(JsonObject feed) {
        // A null feed, or any v other than 1, yields null rather than a partial listing.
        if (feed == null || Json.num(feed, "v", 0) != 1) return null;
        List<Crew> crews = new ArrayList<>();
        for (JsonObject e : Json.objects(feed, "crews")) {
            String id = Json.str(e, "id"), name = Json.str(e, "name");
            // The id must be 1 to 64 letters, digits, underscores or hyphens: "crew-7" passes, "a
            // b" is skipped, and so is a crew with no name.
            if (id == null || name == null || !id.matches("[A-Za-z0-9_-]{1,64}")) continue;
            List<String> tags = new ArrayList<>();
            for (String tag : Json.strings(e, "tags")) {
                // Keeps feed order, drops unknown tags and repeats: ["pvp", "x", "pvp"] becomes
                // ["pvp"].
                if (TAGS.contains(tag) && !tags.contains(tag)) tags.add(tag);
            }
            String join = Json.str(e, "join");
            // Any join other than exactly "open", including a missing one, becomes "approval";
            // negative member counts clamp to 0.
            crews.add(new Crew(
                    id, name, Json.str(e, "tag", ""),
                    Json.str(e, "emblem", "shield"), CrewLook.color(Json.str(e, "color")),
                    CrewLook.frame(Json.str(e, "frame")), Json.str(e, "motto", "").trim(),
                    Json.str(e, "text", ""), tags, "open".equals(join) ? "open" : "approval",
                    (int) Math.max(0, Json.num(e, "members", 0)), Json.bool(e, "active", false),
                    SocialModel.maxMembersOf(e)));
        }
        return new Listing(Json.num(feed, "ver", 0), Json.num(feed, "at", 0), Json.num(feed, "next", 0), crews);
    }

    public static Size sizeOf(int members) {
        // Buckets: 20 and up is BIG, 10 to 19 is MID, 0 to 9 is SMALL; ANY is never returned.
        return members >= 20 ? Size.BIG : members >= 10 ? Size.MID : Size.SMALL;
    }

    /** Searchable words for a tag. */
    public interface TagWords {
        String words(String tag);
    }

    public static final class Filter {
        public static final Filter NONE = new Filter("", Collections.<String>emptyList(), false, false, Size.ANY);

        public final String query;
        public final List<String> tags;
        public final boolean open, active;
        public final Size size;

        public Filter(String query, List<String> tags, boolean open, boolean active, Size size) {
            // A null query becomes "", so later trim and fold calls need no null check.
            this.query = query == null ? "" : query;
            // Copies the caller's list, so later changes to it do not reach this filter.
            this.tags = Collections.unmodifiableList(new ArrayList<>(tags));
            this.open = open;
            this.active = active;
            this.size = size;
        }

        public Filter withQuery(String q) {
            return new Filter(q, tags, open, active, size);
        }

        public Filter withTag(String tag, boolean on) {
            List<String> next = new ArrayList<>(tags);
            // Removing before adding means switching a tag on twice keeps one entry, and it moves
            // to the end.
            next.remove(tag);
            if (on) next.add(tag);
            return new Filter(query, next, open, active, size);
        }

        public Filter withOpen(boolean v) {
            return new Filter(query, tags, v, active, size);
        }

        public Filter withActive(boolean v) {
            return new Filter(query, tags, open, v, size);
        }

        public Filter withSize(Size s) {
            return new Filter(query, tags, open, active, s);
        }

        /** Number of menu options set: open, active and size. */
        public int menuCount() {
            return (open ? 1 : 0) + (active ? 1 : 0) + (size != Size.ANY ? 1 : 0);
        }

        public boolean filtering() {
            // A whitespace-only query does not count as filtering, in step with filter(), which
            // trims before matching.
            return !query.trim().isEmpty() || !tags.isEmpty() || menuCount() > 0;
        }

        public String key() {
            return query + '|' + tags + '|' + open + active + size;
        }
    }

    /** Crews matching the folded query, all chosen tags and the menu options. */
    public static List<Crew> filter(List<Crew> listing, Filter f, TagWords tagWords) {
        // The query is folded once here; crew fields are folded on each comparison in matches.
        String q = fold(f.query.trim());
        List<Crew> out = new ArrayList<>();
        for (Crew c : listing) {
            if (!q.isEmpty() && !matches(c, q, tagWords)) continue;
            // Every chosen tag must be present; an empty tag list lets every crew through.
            if (!c.tags.containsAll(f.tags)) continue;
            if (f.open && !c.open()) continue;
            if (f.active && !c.active) continue;
            // Compares size buckets, so 12 members matches MID.
            if (f.size != Size.ANY && sizeOf(c.members) != f.size) continue;
            out.add(c);
        }
        return out;
    }

    private static boolean matches(Crew c, String q, TagWords tagWords) {
        if (fold(c.name).contains(q) || fold(c.tag).contains(q) || fold(c.text).contains(q)) return true;
        // Tags are searched through the words TagWords returns for them, not through the tag ids
        // themselves.
        for (String tag : c.tags) if (fold(tagWords.words(tag)).contains(q)) return true;
        return false;
    }

    static String fold(String s) {
        String folded = s.replace('\u0130', 'i').replace('I', 'i').replace('\u0131', 'i').toLowerCase(Locale.ROOT);
        return Normalizer.normalize(folded, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").replace('\u0131', 'i');
    }

    /** FETCH once the listing's next time has passed, REVALIDATE when it is older than REVALIDATE_MS. */
    public static Freshness freshness(Listing have, long fetchedAt, long now) {
        if (have == null) return Freshness.FETCH;
        // Passing next forces FETCH ahead of the age check: next = 1,000 means FETCH once now
        // reaches 1,000,000 ms.
        if (now >= have.next * 1000) return Freshness.FETCH;
        // Age is measured from fetchedAt, the local fetch time in milliseconds, not from the
        // listing's at.
        if (now - fetchedAt >= REVALIDATE_MS) return Freshness.REVALIDATE;
        return Freshness.KEEP;
    }

    public static Slot slot(Crew c, boolean isMine, boolean pending, boolean canJoin) {
        // Precedence: own crew, then a pending request, then full, then the join limit, then open
        // or approval; a full crew the user belongs to still shows MEMBER.
        if (isMine) return Slot.MEMBER;
        if (pending) return Slot.WAITING;
        // With maxMembers 0 and 30 members, cap() is 30, so the slot is FULL.
        if (c.members >= c.cap()) return Slot.FULL;
        if (!canJoin) return Slot.LIMIT;
        return c.open() ? Slot.JOIN : Slot.ASK;
    }

    public static final class Check {
        public final int need, have;

        Check(int need, int have) {
            this.need = need;
            this.have = have;
        }

        static Check read(JsonObject o) {
            return new Check((int) Json.num(o, "need", 0), (int) Json.num(o, "have", 0));
        }

        public boolean holds() {
            // Equal counts pass: need 5 with have 5 holds.
            return have >= need;
        }
    }

    public static final class Text {
        public final String text;
        public final List<String> tags;

        Text(String text, List<String> tags) {
            this.text = text;
            this.tags = Collections.unmodifiableList(tags);
        }

        static Text read(JsonObject o) {
            if (o == null) return null;
            List<String> tags = new ArrayList<>();
            for (String tag : Json.strings(o, "tags")) {
                // Same whitelist and dedup rule as readListing.
                if (TAGS.contains(tag) && !tags.contains(tag)) tags.add(tag);
            }
            return new Text(Json.str(o, "text", ""), tags);
        }
    }

    public static final class Status {
        public final String state;
        public final Text listed, draft;
        public final boolean changeWaits;
        public final long waveAt;
        public final Long retryAt;
        public final Check members, crewDays, leaderDays;
        public final boolean visible;
        public final int editsLeft;
        public final long editsReset;

        Status(String state, Text listed, Text draft, boolean changeWaits, long waveAt, Long retryAt,
               Check members, Check crewDays, Check leaderDays, boolean visible, int editsLeft, long editsReset) {
            this.state = state;
            this.listed = listed;
            this.draft = draft;
            this.changeWaits = changeWaits;
            this.waveAt = waveAt;
            this.retryAt = retryAt;
            this.members = members;
            this.crewDays = crewDays;
            this.leaderDays = leaderDays;
            this.visible = visible;
            this.editsLeft = editsLeft;
            this.editsReset = editsReset;
        }

        public boolean on() {
            // A listing counts as switched on in the waiting, listed or held states.
            return "waiting".equals(state) || "listed".equals(state) || "held".equals(state);
        }

        public boolean checksHold() {
            // The listing must be visible and meet all three requirements.
            return visible && members.holds() && crewDays.holds() && leaderDays.holds();
        }
    }

    /** Reads the "discover" object, or the response itself; null when it has no state. */
    public static Status readStatus(JsonObject response) {
        JsonObject o = Json.obj(response, "discover");
        // Accepts a status wrapped in "discover" or the bare object.
        if (o == null) o = response;
        String state = Json.str(o, "state");
        // Without a state, the rest of the object is ignored.
        if (state == null) return null;
        JsonObject checks = Json.obj(o, "checks");
        return new Status(
                state,
                Text.read(Json.obj(o, "listed")),
                Text.read(Json.obj(o, "draft")),
                Json.bool(o, "changeWaits", false),
                Json.num(o, "waveAt", 0),
                Json.numOrNull(o, "retryAt"),
                Check.read(Json.obj(checks, "members")),
                Check.read(Json.obj(checks, "crewDays")),
                Check.read(Json.obj(checks, "leaderDays")),
                Json.bool(checks, "visible", true),
                (int) Json.num(o, "editsLeft", 0),
                Json.num(o, "editsReset", 0));
    }

    /** Collapses whitespace runs to one space and trims. */
    public static String cleanText(String s) {
        // Null becomes empty; "  a \n b " becomes "a b".
        return s == null ? "" : s.replaceAll("\\s+", " ").trim();
    }

    public static int textLength(String s) {
        s = cleanText(s);
        // Counts code points, so a character outside the Basic Multilingual Plane counts once, not
        // twice.
        return s.codePointCount(0, s.length());
    }

    /** The cleaned text is within the length bounds and has at least five letters. */
    public static boolean textReady(String raw) {
        String text = cleanText(raw);
        int len = text.codePointCount(0, text.length());
        if (len < TEXT_MIN || len > TEXT_MAX) return false;
        int letters = 0;
        // Steps by code point, so a surrogate pair is tested as one character.
        for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
            if (Character.isLetter(text.codePointAt(i))) letters++;
        }
        // "1234567890ab" is 12 code points but has 2 letters, so it is not ready.
        return letters >= 5;
    }

    /** The send floor: a ready text, at most MAX_TAGS tags, an edit left, and a change. */
    public static boolean maySend(Status status, String text, List<String> tags) {
        if (!textReady(text) || tags.size() > MAX_TAGS || status.editsLeft <= 0) return false;
        // While a change waits or the state is waiting, the edit is compared with the draft;
        // otherwise it is compared with the live listing.
        Text reference = (status.changeWaits || "waiting".equals(status.state)) ? status.draft : status.listed;
        // With nothing to compare against, any ready text counts as a change.
        if (reference == null) return true;
        // Tag order is ignored: listed ["pvp", "smp"] with new ["smp", "pvp"] and the same text is
        // not a change.
        return !reference.text.equals(cleanText(text)) || reference.tags.size() != tags.size()
                || !reference.tags.containsAll(tags);
    }

    public static JsonObject body(String text, List<String> tags) {
        JsonObject o = new JsonObject();
        o.addProperty("text", cleanText(text));
        JsonArray ids = new JsonArray();
        // Walking TAGS emits tags in whitelist order, drops unknown ones and collapses repeats.
        for (String tag : TAGS) if (tags.contains(tag)) ids.add(tag);
        o.add("tags", ids);
        return o;
    }

    /** Compares calendar days in the given zone. */
    public static Day waveDay(long waveAt, long now, TimeZone zone) {
        // waveAt is in seconds and now is in milliseconds; a wave on an earlier day gives a
        // negative diff, which still reads as TODAY.
        long diff = localDay(waveAt * 1000, zone) - localDay(now, zone);
        if (diff <= 0) return Day.TODAY;
        if (diff == 1) return Day.TOMORROW;
        return Day.LATER;
    }

    private static long localDay(long millis, TimeZone zone) {
        // Uses the zone offset at that instant, so daylight-saving shifts land on the right
        // calendar day.
        long shifted = millis + zone.getOffset(millis);
        // Floor division for times before the epoch: shifted -1 gives (-1 - 86,399,999) /
        // 86,400,000 = -1, not 0.
        return shifted >= 0 ? shifted / 86_400_000L : (shifted - 86_399_999L) / 86_400_000L;
    }

    /** Whole days until the time, rounded up, at least one. */
    public static int daysUntil(long unixSeconds, long now) {
        // Ceiling division: 1.5 days away is 129,600,000 ms, plus 86,399,999 is 215,999,999,
        // divided by 86,400,000 gives 2; past times give 1.
        return (int) Math.max(1, (unixSeconds * 1000 - now + 86_399_999L) / 86_400_000L);
    }
}
