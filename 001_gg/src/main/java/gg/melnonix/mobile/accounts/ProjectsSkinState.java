package gg.melnonix.mobile.accounts;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The server-owned skin and account-link state: the link to a Minecraft
 * identity, the skin, pending jobs, the daily skin quota and any block or
 * limit on the account, plus the small decisions taken on it. Written
 * without Android so it can be tested in isolation.
 */
public final class ProjectsSkinState {

    /**
     * How long, in seconds, a linked account's check stays fresh before it
     * must be re-verified.
     */
    public static final long CHECK_EVERY_SECONDS = 24L * 60L * 60L;

    private ProjectsSkinState() {}

    /** A job id the server minted: {@code j} plus 22 URL-safe characters. */
    public static boolean validId(String id) {
        // Full match only: exactly 23 characters including the leading j, and null is invalid.
        // Job.read drops any job whose id fails this.
        return id != null && id.matches("j[A-Za-z0-9_-]{22}");
    }

    /** Which caption/glyph a link card uses; see {@link #linkArea}. */
    public enum LinkArea {
        /** Fetched and not yet known -- neither caption may be drawn. */
        CHECKING,
        /** Not linked. */
        CODE,
        /** Linked to THIS player. */
        LINKED,
        /** Linked to someone else. */
        OTHER
    }

    /**
     * A linked account counts as this player's only when the link name equals lastName, ignoring
     * case. A null name or null lastName gives OTHER.
     */
    public static LinkArea linkArea(State state, String lastName) {
        if (state.link.state == LinkState.UNKNOWN) {
            return LinkArea.CHECKING;
        }
        if (state.link.state == LinkState.NONE) {
            return LinkArea.CODE;
        }
        if (state.link.name != null && state.link.name.equalsIgnoreCase(lastName)) {
            return LinkArea.LINKED;
        }
        return LinkArea.OTHER;
    }

    /**
     * Whether the shown link state is stale and must be re-fetched.
     *
     * An unknown state is always due; a linked account is due once its last
     * check is older than {@link #CHECK_EVERY_SECONDS}. A
     * {@link LinkState#NONE} is never due.
     */
    public static boolean needsCheck(State state, long nowSeconds) {
        if (state.link.state == LinkState.UNKNOWN) {
            return true;
        }
        if (state.link.state != LinkState.LINKED) {
            return false;
        }
        // A missing checkedAt reads as 0 and is never due. Due means strictly older than a day:
        // checked at 1000, it is due from 87401 on.
        return state.link.checkedAt > 0L && nowSeconds - state.link.checkedAt > CHECK_EVERY_SECONDS;
    }

    /** What stands in the way of a fresh skin change right now; null = free. */
    public enum Hold {
        LIMITED,
        BLOCKED,
        QUOTA,
        PENDING
    }

    /**
     * @param nowSeconds the current time in seconds, compared against the
     *     instants the server sent
     */
    public static Hold hold(State state, long nowSeconds) {
        // The first matching hold wins, in this order. A blockedUntil of 0 means blocked with no
        // end.
        if (state.blocked && (state.blockedUntil == 0L || state.blockedUntil > nowSeconds)) {
            return Hold.BLOCKED;
        }
        if (state.limitedUntil > nowSeconds) {
            return Hold.LIMITED;
        }
        if (state.openJob("skin") != null) {
            return Hold.PENDING;
        }
        // A state read without a limits block has skinsLeft 1, so it never reports QUOTA. A limits
        // block that lacks skinsLeft reads 0 and does.
        if (state.skinsLeft <= 0) {
            return Hold.QUOTA;
        }
        return null;
    }

    /** The small set of things the app actually <em>does</em> about a failure. */
    public enum Refusal {
        SESSION,
        OFF,
        LIMITED,
        BLOCKED,
        RESTRICTED,
        PENDING,
        NOT_LINKED,
        OTHER_ACCOUNT,
        ALREADY_LINKED,
        QUOTA,
        TRIES,
        INVALID_PIN,
        INVALID_SKIN,
        UNREACHABLE
    }

    /** Maps a failed response's status and error code to a {@link Refusal}. */
    public static Refusal refusal(int httpStatus, String error, String scope, String reason) {
        // Switching on a null String would throw, so a missing code reaches the default branch as
        // an empty string.
        if (error == null) {
            error = "";
        }
        // A 401 wins over any error code in the body.
        if (httpStatus == 401) {
            return Refusal.SESSION;
        }
        if ((httpStatus == 503 && "off".equals(reason)) || (httpStatus == 404 && "not_found".equals(error))) {
            return Refusal.OFF;
        }
        switch (error) {
            case "not_linked":
                return Refusal.NOT_LINKED;
            case "account_limited":
                return Refusal.LIMITED;
            case "skin_blocked":
                return Refusal.BLOCKED;
            case "account_restricted":
                return Refusal.RESTRICTED;
            case "job_pending":
                return Refusal.PENDING;
            case "other_account":
                return Refusal.OTHER_ACCOUNT;
            case "already_linked":
                return Refusal.ALREADY_LINKED;
            case "invalid_pin":
                return Refusal.INVALID_PIN;
            case "invalid_skin":
            case "payload_too_large":
                return Refusal.INVALID_SKIN;
            case "rate_limited":
                // skin_changes is the daily quota; link_tries the guard on
                // link attempts.
                if ("skin_changes".equals(scope)) {
                    return Refusal.QUOTA;
                }
                if ("link_tries".equals(scope)) {
                    return Refusal.TRIES;
                }
                // A rate limit of any other scope falls back to UNREACHABLE.
                return Refusal.UNREACHABLE;
            default:
                // A body over the request cap (413, no JSON error code) means
                // the file itself was refused, not the network.
                if (httpStatus == 413) {
                    return Refusal.INVALID_SKIN;
                }
                // An unknown code is still named, never shown as success.
                return Refusal.UNREACHABLE;
        }
    }

    /** Keep only the digits of the input, at most six: what a PIN can be made of. */
    public static String pinDigits(CharSequence raw) {
        if (raw == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        // Non-digits are skipped, not treated as an end: "12-34 56 78" gives "123456". Only ASCII
        // 0-9 count.
        for (int i = 0; i < raw.length() && out.length() < 6; i++) {
            char ch = raw.charAt(i);
            if (ch >= '0' && ch <= '9') {
                out.append(ch);
            }
        }
        return out.toString();
    }

    /** Client-side premium-name check: 3 to 16 letters, digits or underscores. */
    public static boolean premiumName(String name) {
        return name != null && name.matches("[A-Za-z0-9_]{3,16}");
    }

    /**
     * The lowercase form applied to profile names for comparison, always in
     * {@link Locale#ROOT} so the result does not depend on the device locale.
     */
    public static String lower(String name) {
        // name must not be null.
        return name.toLowerCase(Locale.ROOT);
    }

    // --- the tolerant reader: unknown fields and codes are ignored, never
    // fatal ----------------------------------------------------------------

    static String str(JsonObject b, String k) {
        if (b == null) {
            return null;
        }
        JsonElement e = b.get(k);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    /**
     * Absent keys, a null object and non-primitives read as 0, so 0 doubles as "not sent" for
     * every instant and count.
     */
    static long num(JsonObject b, String k) {
        if (b == null) {
            return 0L;
        }
        JsonElement e = b.get(k);
        try {
            return e != null && e.isJsonPrimitive() ? e.getAsLong() : 0L;
        } catch (NumberFormatException nonNumeric) {
            // A non-numeric value degrades to "absent" instead of failing the parse.
            return 0L;
        }
    }

    /**
     * Unlike the other readers, b must not be null; State.read only calls this with a non-null
     * health block. A non-boolean primitive is parsed as text, so only "true" in any case yields
     * true.
     */
    static boolean bool(JsonObject b, String k, boolean dflt) {
        JsonElement e = b.get(k);
        return e != null && e.isJsonPrimitive() ? e.getAsBoolean() : dflt;
    }

    static JsonObject obj(JsonObject b, String k) {
        if (b == null) {
            return null;
        }
        JsonElement e = b.get(k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    /**
     * Non-primitive elements are skipped. A null array gives an empty list that cannot be added
     * to.
     */
    static List<String> strings(JsonArray a) {
        if (a == null) {
            return Collections.emptyList();
        }
        List<String> out = new ArrayList<>();
        for (JsonElement e : a) {
            if (e.isJsonPrimitive()) {
                out.add(e.getAsString());
            }
        }
        return out;
    }

    /**
     * A snapshot of one server response. withFrame returns a new State instead of changing this
     * one.
     */
    public static final class State {
        public final Set<String> features;
        public final boolean botHealthy;
        public final Link link;
        public final Skin skin;
        public final List<Job> jobs;
        public final int skinsPerDay;
        public final int skinsLeft;
        public final long resetAt;
        public final boolean blocked;
        public final long blockedUntil;
        public final long limitedUntil;

        State(Set<String> features, boolean botHealthy, Link link, Skin skin, List<Job> jobs, int skinsPerDay,
                int skinsLeft, long resetAt, boolean blocked, long blockedUntil, long limitedUntil) {
            this.features = features;
            this.botHealthy = botHealthy;
            this.link = link;
            this.skin = skin;
            this.jobs = jobs;
            this.skinsPerDay = skinsPerDay;
            this.skinsLeft = skinsLeft;
            this.resetAt = resetAt;
            this.blocked = blocked;
            this.blockedUntil = blockedUntil;
            this.limitedUntil = limitedUntil;
        }

        /**
         * b must not be null. Features form a set, so duplicates collapse, and entries that are
         * not primitives are skipped.
         */
        public static State read(JsonObject b) {
            Set<String> features = new HashSet<>();
            JsonElement f = b.get("features");
            if (f != null && f.isJsonArray()) {
                for (JsonElement e : f.getAsJsonArray()) {
                    if (e.isJsonPrimitive()) {
                        features.add(e.getAsString());
                    }
                }
            }
            // bot defaults healthy: a response without the health block must
            // not invent an outage the service never reported.
            JsonObject health = obj(b, "health");
            // Entries that are not objects or carry no valid id are dropped rather than failing
            // the read.
            List<Job> jobs = new ArrayList<>();
            JsonElement j = b.get("jobs");
            if (j != null && j.isJsonArray()) {
                for (JsonElement e : j.getAsJsonArray()) {
                    Job job = e.isJsonObject() ? Job.read(e.getAsJsonObject()) : null;
                    if (job != null) {
                        jobs.add(job);
                    }
                }
            }
            // An absent limits block reads as skinsPerDay 0, skinsLeft 1 and resetAt 0, which
            // keeps hold from reporting QUOTA. Blocked means a blocked object is present; an until
            // of 0 means no end.
            JsonObject limits = obj(b, "limits");
            JsonObject blocked = obj(b, "blocked");
            JsonObject limited = obj(b, "limited");
            return new State(
                features,
                health == null || bool(health, "bot", true),
                Link.read(obj(b, "link")),
                Skin.read(obj(b, "skin")),
                jobs,
                (int) num(limits, "skinsPerDay"),
                limits == null ? 1 : (int) num(limits, "skinsLeft"),
                num(limits, "resetAt"),
                blocked != null,
                num(blocked, "until"),
                num(limited, "until")
            );
        }

        /**
         * Fold one frame into this state: link, skin and blocked are taken
         * from the frame when it carries them, a job the frame names is
         * dropped from the job list, and everything else is kept. A key
         * ABSENT from the frame is "no change", never a deletion.
         */
        public State withFrame(JsonObject frame) {
            // has() is also true for an explicit JSON null. A null link reads as UNKNOWN, which
            // forces a re-check, and a null skin clears the skin.
            Link link = frame.has("link") ? Link.read(obj(frame, "link")) : this.link;
            Skin skin = frame.has("skin") ? Skin.read(obj(frame, "skin")) : this.skin;
            // A blocked key that is present but not an object unblocks and zeroes blockedUntil.
            boolean blockedPresent = frame.has("blocked");
            JsonObject blocked = obj(frame, "blocked");
            List<Job> jobs = new ArrayList<>(this.jobs);
            // Job.read(null) returns null, so a frame without a valid job leaves the list
            // unchanged. Walking backward lets remove(i) drop every entry with that id without
            // skipping one.
            Job terminal = Job.read(obj(frame, "job"));
            if (terminal != null) {
                for (int i = jobs.size() - 1; i >= 0; i--) {
                    if (jobs.get(i).id.equals(terminal.id)) {
                        jobs.remove(i);
                    }
                }
            }
            // A frame never changes features, bot health, quota or limitedUntil; only a fresh read
            // does.
            return new State(
                features,
                botHealthy,
                link,
                skin,
                jobs,
                skinsPerDay,
                skinsLeft,
                resetAt,
                blockedPresent ? blocked != null : this.blocked,
                blockedPresent ? num(blocked, "until") : this.blockedUntil,
                this.limitedUntil
            );
        }

        /**
         * Returns the first open job of that kind in server order. kind must not be null.
         */
        public Job openJob(String kind) {
            for (Job job : jobs) {
                if (job.open() && kind.equals(job.kind)) {
                    return job;
                }
            }
            return null;
        }

        public boolean skinsOn() {
            return features.contains("skins");
        }

        public boolean linkOn() {
            return features.contains("mcLink");
        }
    }

    public enum LinkState {
        LINKED,
        NONE,
        UNKNOWN
    }

    public static final class Link {
        public final LinkState state;
        public final String name;
        public final long checkedAt;

        Link(LinkState state, String name, long checkedAt) {
            this.state = state;
            this.name = name;
            this.checkedAt = checkedAt;
        }

        static Link read(JsonObject b) {
            String s = str(b, "state");
            // Any other or missing value, including a null object, is UNKNOWN.
            LinkState state = "linked".equals(s) ? LinkState.LINKED : "none".equals(s) ? LinkState.NONE : LinkState.UNKNOWN;
            return new Link(state, str(b, "name"), num(b, "checkedAt"));
        }
    }

    public static final class Skin {
        public final String kind;
        public final String texture;
        public final boolean slim;
        public final String premiumName;

        Skin(String kind, String texture, boolean slim, String premiumName) {
            this.kind = kind;
            this.texture = texture;
            this.slim = slim;
            this.premiumName = premiumName;
        }

        public boolean isDefault() {
            return "default".equals(kind);
        }

        static Skin read(JsonObject b) {
            if (b == null) {
                return null;
            }
            JsonObject premium = obj(b, "premium");
            // No kind means the default skin, and any variant but slim is the wide model.
            return new Skin(
                str(b, "kind") == null ? "default" : str(b, "kind"),
                str(b, "texture"),
                "slim".equals(str(b, "variant")),
                str(premium, "name")
            );
        }
    }

    public static final class Job {
        public final String id;
        public final String kind;
        public final String state;
        public final String name;
        public final String resultCode;
        public final String resultName;
        public final Long resultUntil;

        Job(String id, String kind, String state, String name, String resultCode, String resultName, Long resultUntil) {
            this.id = id;
            this.kind = kind;
            this.state = state;
            this.name = name;
            this.resultCode = resultCode;
            this.resultName = resultName;
            this.resultUntil = resultUntil;
        }

        /**
         * Any other state counts as finished, including the empty string read for a missing one.
         */
        public boolean open() {
            return "pending".equals(state) || "working".equals(state) || "queued".equals(state);
        }

        public boolean queued() {
            return "queued".equals(state);
        }

        /**
         * A finished job with any other result code, or none, is not a success.
         */
        public boolean succeeded() {
            return "done".equals(state)
                && resultCode != null
                && (resultCode.equals("linked") || resultCode.equals("unlinked") || resultCode.equals("applied"));
        }

        public static Job read(JsonObject b) {
            String id = str(b, "id");
            // This also covers a null b, since str returns null for it.
            if (!validId(id)) {
                return null;
            }
            JsonObject result = obj(b, "result");
            // Null rather than 0 marks a missing until, so a 0 the server sent stays
            // distinguishable.
            Long resultUntil = result != null && result.has("until") && result.get("until").isJsonPrimitive()
                ? result.get("until").getAsLong()
                : null;
            return new Job(
                id,
                str(b, "kind") == null ? "" : str(b, "kind"),
                str(b, "state") == null ? "" : str(b, "state"),
                str(b, "name"),
                str(result, "code"),
                str(result, "name"),
                resultUntil
            );
        }
    }
}
