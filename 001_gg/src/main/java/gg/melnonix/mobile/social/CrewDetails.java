package gg.melnonix.mobile.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Resolves lite crew entries of a snapshot into full team records, from the per-crew disk cache
 * or by fetching the crew's detail.
 */
public final class CrewDetails {

    /** One crew's detail fetch. Throws [SocialProblem] on failure. */
    public interface Fetcher {
        /**
         * cachedEtag is null when nothing is cached for the crew.
         */
        Detail fetch(String crewId, String cachedEtag) throws SocialProblem;
    }

    /** A fetch that records whether it ever failed. */
    public static final class Noted implements Fetcher {
        private final Fetcher mFetcher;
        /**
         * volatile, so missed() sees a failure recorded on another thread.
         */
        private volatile boolean mMissed;

        public Noted(Fetcher fetcher) { mFetcher = fetcher; }

        @Override
        public Detail fetch(String crewId, String cachedEtag) throws SocialProblem {
            // The failure is only noted, then rethrown, so the caller still sees it.
            try { return mFetcher.fetch(crewId, cachedEtag); }
            catch (SocialProblem e) { mMissed = true; throw e; }
        }

        public boolean missed() { return mMissed; }
    }

    public static final class Detail {
        public enum Status { OK, NOT_MODIFIED, GONE }
        public final Status status;
        public final String etag;
        public final JsonObject team;

        public Detail(Status status, String etag, JsonObject team) {
            this.status = status;
            this.etag = etag;
            this.team = team;
        }
    }

    private CrewDetails() {}

    /** Day number in Turkey time (UTC+3), never negative. */
    public static long turkeyDay(long unixTime) { return Math.max(0, unixTime + 3 * 3600) / 86400; }

    /** A lite team record: it has "members", but not as an array. */
    static boolean isLite(JsonObject team) {
        // "members" given as an array marks a full record. A team without "members" is not lite
        // either.
        return team != null && team.has("members") && !team.get("members").isJsonArray();
    }

    /** Replaces each lite crew's team with the cached or fetched full record and returns the number of
     *  fetches made. A cache hit needs the same rev and day. Throws when a crew cannot be resolved. */
    public static int resolve(JsonObject data, CrewCache cache, Fetcher fetch, long day) throws SocialProblem {
        // With no crews array there is nothing to resolve, and the result is 0 fetches.
        if (data == null || !data.has("crews") || !data.get("crews").isJsonArray()) return 0;

        JsonArray crews = data.getAsJsonArray("crews");
        JsonArray kept = new JsonArray();
        Set<String> live = new HashSet<>();
        int fetched = 0;
        boolean changed = false;

        for (JsonElement element : crews) {
            if (!element.isJsonObject()) continue;
            JsonObject crew = element.getAsJsonObject();
            JsonObject team = Json.obj(crew, "team");
            String id = Json.str(team, "id");
            // Full records, and entries with no id or an invalid id, pass through untouched and
            // are never fetched.
            if (!isLite(team) || id == null || !SocialModel.isCrewId(id)) {
                kept.add(crew);
                continue;
            }

            long rev = Json.num(team, "rev", -1);
            CrewCache.Entry cached = cache.load(id);
            // A hit needs a real rev matching the cached one and today's day. A cached copy
            // therefore goes stale each day even if the rev is unchanged.
            if (cached != null && rev >= 0 && cached.rev == rev && cached.day == day) {
                crew.add("team", cached.team.deepCopy()); // hit: zero requests
                kept.add(crew);
                live.add(id);
                changed = true;
                continue;
            }

            Detail result;
            try {
                // The cached etag is offered so the fetcher can answer NOT_MODIFIED.
                result = fetch.fetch(id, cached == null ? null : cached.etag);
            } catch (SocialProblem e) {
                // Without a cached copy, when signed out, or when restricted, the failure stands.
                if (cached != null && e.kind != SocialProblem.Kind.SIGNED_OUT && !e.restricted()) {
                    // Otherwise the crew stays with its cached team and the lite record's look.
                    crew.add("team", withLook(cached.team.deepCopy(), team));
                    kept.add(crew);
                    live.add(id);
                    changed = true;
                    continue;
                }
                throw e;
            }
            fetched++;
            changed = true;
            // A GONE crew is left out of kept, so it disappears from data, and its file is
            // deleted.
            if (result.status == Detail.Status.GONE) {
                cache.remove(id);
                continue;
            }
            JsonObject full;
            // NOT_MODIFIED keeps the cached team and rev but restamps the day, so later pulls that
            // same day hit. The cached etag stays if the reply has none.
            if (result.status == Detail.Status.NOT_MODIFIED && cached != null) {
                full = cached.team;
                cache.store(id, result.etag != null ? result.etag : cached.etag, cached.rev, day, full);
            } else if (result.status == Detail.Status.OK && result.team != null && id.equals(Json.str(result.team, "id"))) {
                full = result.team;
                // The rev comes from the full record, falling back to the lite record's rev.
                cache.store(id, result.etag, Json.num(full, "rev", rev), day, full);
            } else {
                // NOT_MODIFIED with no cached copy, or an empty or mismatched OK reply, fails the
                // whole resolve.
                throw SocialProblem.unavailable("crew detail");
            }
            crew.add("team", full.deepCopy());
            kept.add(crew);
            live.add(id);
        }

        // data is rewritten only when some lite crew was resolved or dropped. Only then are files
        // of crews absent from this snapshot deleted.
        if (changed) {
            // Non-object elements of crews are left out of kept, so they vanish here.
            data.add("crews", kept);
            cache.keepOnly(live);
        }
        return fetched;
    }

    /**
     * Keep the cache current between pulls: a full team record with a rev is stored, lite records
     * leave the file untouched, and a frame without a team evicts the named crew.
     */
    public static void onTeamFrame(JsonObject data, CrewCache cache, long day) {
        JsonObject team = Json.obj(data, "team");
        if (team == null) {
            String gone = Json.str(data, "crew");
            // An invalid id is ignored by the cache itself.
            if (gone != null) cache.remove(gone);
            return;
        }
        String id = Json.str(team, "id");
        // A team without a rev could never hit, so nothing is stored for it. Stored frames carry
        // no etag.
        if (id == null || isLite(team) || !Json.has(team, "rev")) return;
        cache.store(id, null, Json.num(team, "rev", -1), day, team);
    }

    /** Appearance fields copied from the lite record onto a cached team when the detail fetch fails. */
    private static final String[] LOOK = {"name", "tag", "emblem", "color", "frame", "hidden", "slow"};

    private static JsonObject withLook(JsonObject cached, JsonObject frame) {
        // Values are deep-copied, so the cached team shares no elements with the lite frame.
        for (String key : LOOK) if (frame.has(key)) cached.add(key, frame.get(key).deepCopy());
        return cached;
    }
}
