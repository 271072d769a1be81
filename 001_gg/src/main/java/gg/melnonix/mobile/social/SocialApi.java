package gg.melnonix.mobile.social;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import gg.melnonix.mobile.voice.VoiceWire;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.EventListener;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The social HTTP client: friends, teams, identity, mark catalogue and the voice thumbnail, plus
 * the shared transport that the rest of the {@code social} package layers its own calls on —
 * which is why the raw {@link #client} and bearer {@linkplain #token() token} are package-visible.
 */
public final class SocialApi {

    /**
     * Upper bound for a thumbnail: 65,536 bytes. Larger images become NONE, not an error.
     */
    private static final int MAX_THUMB = 64 * 1024;
    /**
     * Upper bound for any JSON or error body: 524,288 bytes. Larger answers fail as an
     * IOException.
     */
    private static final int MAX_BODY = 512 * 1024;
    private static final String TAG = "ProjectsSocial";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final String mBase;
    private final OkHttpClient mClient;
    /**
     * Whether a new connection was opened during the attempt.
     */
    private static final class Attempt {volatile boolean newConnection;}

    public static final class Thumb {
        public enum Kind {IMAGE, LOCKED, NONE}
        public final Kind kind;
        /**
         * Callers must check kind before reading jpeg.
         */
        public final byte[] jpeg;    // non-null only for IMAGE
        Thumb(Kind kind, byte[] jpeg) {
            this.kind = kind;
            this.jpeg = jpeg;
        }
    }
    private final String mUserAgent;
    /**
     * Per-thread override of mToken. It is never visible to other threads and must be unbound by
     * the thread that bound it.
     */
    private final ThreadLocal<String> mBoundToken = new ThreadLocal<>();

    /**
     * The current token. Read from several threads, so it is {@code volatile}.
     */
    private volatile String mToken;

    public SocialApi(String base, String userAgent) {
        this.mBase = base.endsWith("/") ? base : base + "/";
        this.mUserAgent = userAgent;
        this.mClient = new OkHttpClient.Builder()
            // Tight timeouts so a stuck network fails the call instead of hanging it.
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            // Periodic pings let a dead idle connection be noticed before the next call uses it.
            .pingInterval(45, TimeUnit.SECONDS)
            // One pooled connection, kept idle for at most a minute.
            .connectionPool(new ConnectionPool(1, 1, TimeUnit.MINUTES))
            // Retries are decided in exchange(), not by OkHttp.
            .retryOnConnectionFailure(false)
            .eventListenerFactory(call -> {
                // Only requests tagged with an Attempt get a listener. The voice thumbnail request
                // carries no tag, so it gets EventListener.NONE. connectStart fires only when
                // OkHttp opens a socket, so newConnection stays false when a pooled connection is
                // reused.
                Attempt attempt = call.request().tag(Attempt.class);
                if (attempt == null) return EventListener.NONE;
                return new EventListener() {
                    @Override public void connectStart(Call c, InetSocketAddress a, Proxy p) {
                        attempt.newConnection = true;
                    }
                };
            })
            .build();
    }

    public String base() { return mBase; }

    public void setToken(String token) { mToken = token; }

    OkHttpClient client() { return mClient; }

    String userAgent() { return mUserAgent; }

    /**
     * Use a token on the calling thread without publishing it; {@code null} unbinds.
     */
    void bind(String token) {
        // remove rather than set(null), so nothing stays stored for a pooled thread.
        if (token == null) mBoundToken.remove();
        else mBoundToken.set(token);
    }

    String token() { return mToken; }

    /**
     * {@code GET v1/health}; throws unless the server answers {@code ok: true}.
     */
    public void health() throws SocialProblem {
        JsonObject json = send("GET", "v1/health", null, false, false);
        // A 204, which yields null, counts as unhealthy too.
        if (json == null || !Json.bool(json, "ok", false)) throw SocialProblem.unavailable("health");
    }

    public JsonObject claim(String verifier, String code, String device) throws SocialProblem {
        JsonObject body = new JsonObject();
        body.addProperty("verifier", verifier);
        body.addProperty("code", code);
        body.addProperty("device", device);
        JsonObject json = send("POST", "v1/auth/claim", body, false, false);
        // Both token and me must be present. A partial answer is treated as unavailable.
        if (json == null || Json.str(json, "token") == null || Json.obj(json, "me") == null) {
            throw SocialProblem.unavailable("claim");
        }
        return json;
    }

    /**
     * {@code GET v1/auth/providers} — which providers can sign a user in. A 404 means Discord only,
     * so it is not an error.
     */
    public SignInOptions providers() throws SocialProblem {
        try {
            return SignInOptions.read(send("GET", "v1/auth/providers", null, false, false));
        } catch (SocialProblem p) {
            // Only a 404 maps to the Discord-only default. Every other failure, including
            // SIGNED_OUT, is rethrown.
            if (p.status == 404) return SignInOptions.DISCORD_ONLY;
            throw p;
        }
    }

    /**
     * {@code POST v1/me/identities/link} → the provider's consent URL.
     */
    public String linkIdentity(String provider, String challenge) throws SocialProblem {
        JsonObject json = send("POST", "v1/me/identities/link", identityBody(provider, challenge),
                true, false);
        String url = Json.str(require(json), "url");
        if (url == null) throw SocialProblem.unavailable("no url");
        return url;
    }

    /**
     * {@code POST v1/me/identities/unlink} → {@code { me }} or {@code { url }}; an answer with
     * neither is an error.
     */
    public JsonObject unlinkIdentity(String provider, String challenge) throws SocialProblem {
        JsonObject json = require(send("POST", "v1/me/identities/unlink",
                identityBody(provider, challenge), true, false));
        if (Json.str(json, "url") == null && Json.obj(json, "me") == null) {
            throw SocialProblem.unavailable("no url or me");
        }
        return json;
    }

    /** {@code POST v1/me/identities/claim} → the reconciled {@code me}. */
    public JsonObject claimIdentity(String verifier, String code) throws SocialProblem {
        JsonObject body = new JsonObject();
        body.addProperty("verifier", verifier);
        body.addProperty("code", code);
        JsonObject json = Json.obj(require(send("POST", "v1/me/identities/claim", body, true, false)),
                "me");
        if (json == null) throw SocialProblem.unavailable("claim without me");
        return json;
    }

    private static JsonObject identityBody(String provider, String challenge) {
        JsonObject body = new JsonObject();
        body.addProperty("provider", provider);
        body.addProperty("challenge", challenge);
        return body;
    }

    public void logout() throws SocialProblem {
        send("POST", "v1/auth/logout", null, true, false);
    }

    public JsonObject me() throws SocialProblem {
        return require(send("GET", "v1/me", null, true, false));
    }

    /** {@code PATCH v1/me}. */
    public JsonObject patchMe(JsonObject body) throws SocialProblem {
        return require(send("PATCH", "v1/me", body, true, false));
    }

    /** {@code POST v1/me/friend-code} → the new code. */
    public String rotateFriendCode() throws SocialProblem {
        String code = Json.str(require(send("POST", "v1/me/friend-code", null, true, false)), "friendCode");
        if (code == null) throw SocialProblem.unavailable("friend code");
        return code;
    }

    /** {@code DELETE v1/me} — deletes the account. */
    public void deleteAccount() throws SocialProblem {
        send("DELETE", "v1/me", null, true, false);
    }

    public JsonObject friends() throws SocialProblem {
        // rel=1 asks for the friend relationship layer in the same exchange.
        return require(send("GET", "v1/friends?crews=lite&rel=1", null, true, false));
    }

    /**
     * The crew's details, guarded by {@code If-None-Match}: with a held tag an unchanged crew is
     * answered 304 and {@link CrewDetails.Detail.Status#NOT_MODIFIED} keeps what we have. The
     * server's current ETag is returned either way; a 404 is {@link CrewDetails.Detail.Status#GONE}.
     */
    public CrewDetails.Detail teamDetail(String crewId, String etag) throws SocialProblem {
        final Answer answer;
        try {
            answer = exchange("GET", "v1/teams/" + segment(crewId), null, true, false, etag);
        } catch (SocialProblem p) {
            // GONE carries no tag and no team. Any other failure propagates.
            if (p.status == 404) return new CrewDetails.Detail(CrewDetails.Detail.Status.GONE, null, null);
            throw p;
        }
        if (answer.status == 304) {
            return new CrewDetails.Detail(CrewDetails.Detail.Status.NOT_MODIFIED,
                    answer.etag != null ? answer.etag : etag, null);
        }
        JsonObject json = Json.obj(answer.json, "team");
        if (json == null) throw SocialProblem.unavailable("no team");
        return new CrewDetails.Detail(CrewDetails.Detail.Status.OK, answer.etag, json);
    }

    /**
     * The badge catalogue, guarded by {@code If-None-Match}. Public — no bearer is sent.
     * Null when the server answers 304: the caller keeps the catalogue it already holds.
     */
    public MarkStore.Kept markCatalog(String etag) throws SocialProblem {
        Answer answer = exchange("GET", "v1/marks", null, false, false, etag);
        // A 304 reaches here only when etag was non-null. With a null etag exchange treats a 304
        // as an error.
        if (answer.status == 304) return null;
        MarkCatalog catalog = MarkCatalog.read(answer.json);
        if (catalog == null) throw SocialProblem.unavailable("not a badge catalogue");
        return new MarkStore.Kept(catalog, MarkStore.etag(answer.etag));
    }

    public JsonObject lookup(String code) throws SocialProblem {
        return require(send("POST", "v1/friends/lookup", codeBody(code), true, false));
    }

    public JsonObject request(String code) throws SocialProblem {
        return require(send("POST", "v1/friends/requests", codeBody(code), true, false));
    }

    /** {@code POST v1/friends/requests} by {@code user} — befriend from a shared crew. */
    public JsonObject requestCrewmate(String userId) throws SocialProblem {
        JsonObject body = new JsonObject();
        body.addProperty("user", id(userId));
        return require(send("POST", "v1/friends/requests", body, true, false));
    }

    public JsonObject accept(String userId) throws SocialProblem {
        return require(send("POST", "v1/friends/requests/" + id(userId) + "/accept", null, true, false));
    }

    /** {@code POST v1/friends/requests/{userId}/decline}. */
    public void decline(String userId) throws SocialProblem {
        send("POST", "v1/friends/requests/" + id(userId) + "/decline", null, true, false);
    }

    public void cancelRequest(String userId) throws SocialProblem {
        send("DELETE", "v1/friends/requests/" + id(userId), null, true, false);
    }

    public void removeFriend(String userId) throws SocialProblem {
        send("DELETE", "v1/friends/" + id(userId), null, true, false);
    }

    public void block(String userId) throws SocialProblem {
        send("PUT", "v1/blocks/" + id(userId), null, true, false);
    }

    public void unblock(String userId) throws SocialProblem {
        send("DELETE", "v1/blocks/" + id(userId), null, true, false);
    }

    /** {@code PUT v1/push/device} — (re)register the push token, without {@code to}. */
    public JsonObject putPushDevice(String token, String app, List<String> kinds) throws SocialProblem {
        return putPushDevice(token, app, kinds, false);
    }

    /**
     * {@code useTags} sends {@code to:"tag"}, asking the server to push by tag.
     */
    public JsonObject putPushDevice(String token, String app, List<String> kinds, boolean useTags) throws SocialProblem {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        // The platform is fixed; only token, app and kinds vary.
        body.addProperty("platform", "android");
        body.addProperty("app", app);
        JsonArray arr = new JsonArray();
        for (String kind : kinds) arr.add(kind);
        body.add("kinds", arr);
        // Without useTags the field is left out altogether.
        if (useTags) body.addProperty("to", "tag");
        return require(send("PUT", "v1/push/device", body, true, false));
    }

    /** {@code DELETE v1/push/device}. */
    public void deletePushDevice() throws SocialProblem {
        send("DELETE", "v1/push/device", null, true, false);
    }

    public JsonObject teams() throws SocialProblem {
        return require(send("GET", "v1/teams", null, true, false));
    }

    /** {@code PATCH v1/teams/notifications}. */
    public JsonObject teamNotifications(JsonObject body) throws SocialProblem {
        return require(send("PATCH", "v1/teams/notifications", body, true, false));
    }

    /**
     * {@code POST v1/teams} → {@code { team }}.
     */
    public JsonObject createTeam(JsonObject body) throws SocialProblem {
        // The only call that passes multiAware true to the error mapping.
        return require(send("POST", "v1/teams", body, true, true));
    }

    /**
     * {@code POST v1/teams/lookup} with {@code { code }}.
     */
    public JsonObject lookupTeam(String code) throws SocialProblem {
        return lookupTeam(code, false);
    }

    /** {@code multi} adds the {@code multi} field to the lookup. */
    public JsonObject lookupTeam(String code, boolean multi) throws SocialProblem {
        return require(send("POST", "v1/teams/lookup", multi(codeBody(code), multi), true, false));
    }

    /** {@code POST v1/teams/lookup} with {@code { link }}; same shape as a code lookup. */
    public JsonObject lookupTeamByLink(String link, boolean multi) throws SocialProblem {
        return require(send("POST", "v1/teams/lookup", multi(linkBody(link), multi), true, false));
    }

    /**
     * {@code POST v1/teams/join} with {@code { code }} → {@code { team }}.
     */
    public JsonObject joinTeam(String code) throws SocialProblem {
        return joinTeam(code, false);
    }

    /** {@code multi} adds the {@code multi} field to the join. */
    public JsonObject joinTeam(String code, boolean multi) throws SocialProblem {
        return require(send("POST", "v1/teams/join", multi(codeBody(code), multi), true, false));
    }

    /**
     * The join form that can also carry {@code request}.
     *
     * <p>Exactly one of {@code code} / {@code link} is sent, and the link wins when both exist.
     */
    public JsonObject joinTeam(String code, String link, boolean multi, boolean request)
            throws SocialProblem {
        // With both code and link null the body is {"code":""}. The empty code is still sent, not
        // rejected here.
        JsonObject body =
                link != null ? linkBody(link) : codeBody(code != null ? code : "");
        if (request) body.addProperty("request", true);
        return require(send("POST", "v1/teams/join", multi(body, multi), true, false));
    }

    /**
     * {@code POST v1/teams/{crewId}/requests} {@code { via }} — open a request to a crew a badge
     * is showing.
     */
    public JsonObject requestFromBadge(String crewId, String viaId) throws SocialProblem {
        JsonObject body = new JsonObject();
        body.addProperty("via", id(viaId));
        return require(send("POST", "v1/teams/" + segment(crewId) + "/requests", body, true, false));
    }

    /**
     * {@code DELETE v1/teams/requests/{crewId}} — withdraw my join request.
     */
    public void withdrawJoinRequest(String crewId) throws SocialProblem {
        send("DELETE", "v1/teams/requests/" + segment(crewId), null, true, false);
    }

    /**
     * {@code POST v1/teams/{crewId}/requests/{userId}/accept}.
     */
    public JsonObject acceptJoinRequest(String crewId, String userId) throws SocialProblem {
        return require(send("POST", "v1/teams/" + segment(crewId) + "/requests/" + id(userId)
                + "/accept", null, true, false));
    }

    /**
     * {@code POST v1/teams/{crewId}/requests/{userId}/decline}.
     */
    public void declineJoinRequest(String crewId, String userId) throws SocialProblem {
        send("POST", "v1/teams/" + segment(crewId) + "/requests/" + id(userId) + "/decline",
                null, true, false);
    }

    /**
     * {@code POST v1/teams/{crewId}/link} — create an invite link.
     */
    public JsonObject createInviteLink(String crewId) throws SocialProblem {
        return require(send("POST", "v1/teams/" + segment(crewId) + "/link", null, true, false));
    }

    /** {@code DELETE v1/teams/{crewId}/link}. */
    public void deleteInviteLink(String crewId) throws SocialProblem {
        send("DELETE", "v1/teams/" + segment(crewId) + "/link", null, true, false);
    }

    /** {@code PATCH v1/teams/{crewId}} — just the fields the body carries. */
    public JsonObject patchTeam(String crewId, JsonObject body) throws SocialProblem {
        return require(send("PATCH", "v1/teams/" + segment(crewId), body, true, false));
    }

    /**
     * {@code POST v1/teams/invites/{inviteId}/accept} — no body unless {@code multi}, which sends
     * {@code {multi:true}}.
     */
    public JsonObject acceptTeamInvite(String crewId) throws SocialProblem {
        return acceptTeamInvite(crewId, false);
    }

    public JsonObject acceptTeamInvite(String crewId, boolean multi) throws SocialProblem {
        // Without multi the body is null, and exchange then posts an empty body.
        return require(send("POST", "v1/teams/invites/" + segment(crewId) + "/accept",
                multi ? multi(new JsonObject(), true) : null, true, false));
    }

    /** {@code PUT v1/teams/order} — persist a full rail order. */
    public JsonObject crewOrder(List<String> order) throws SocialProblem {
        JsonObject body = new JsonObject();
        JsonArray arr = new JsonArray();
        // Every id is checked before anything is sent, so one bad id fails the whole order with no
        // request made.
        for (String crewId : order) arr.add(segment(crewId));
        body.add("order", arr);
        return require(send("PUT", "v1/teams/order", body, true, false));
    }

    /** {@code PATCH v1/teams/{crewId}/notifications}. */
    public JsonObject crewNotifications(String crewId, JsonObject body) throws SocialProblem {
        return require(send("PATCH", "v1/teams/" + segment(crewId) + "/notifications", body, true, false));
    }

    /**
     * {@code POST v1/reports}; an empty answer becomes an empty object.
     */
    public JsonObject report(JsonObject body) throws SocialProblem {
        JsonObject json = send("POST", "v1/reports", body, true, false);
        // A 204 yields null from send; callers always get an object.
        return json != null ? json : new JsonObject();
    }

    /**
     * {@code POST v1/me/notices/seen} with the ids to clear.
     */
    public void noticesSeen(List<String> ids) throws SocialProblem {
        JsonObject body = new JsonObject();
        JsonArray arr = new JsonArray();
        for (String id : ids) arr.add(id);
        body.add("ids", arr);
        send("POST", "v1/me/notices/seen", body, true, false);
    }

    private static JsonObject multi(JsonObject body, boolean multi) {
        if (multi) body.addProperty("multi", true);
        return body;
    }

    /** {@code POST v1/teams/invites/{inviteId}/decline}. */
    public void declineTeamInvite(String crewId) throws SocialProblem {
        send("POST", "v1/teams/invites/" + segment(crewId) + "/decline", null, true, false);
    }

    public void leaveTeam(String crewId) throws SocialProblem {
        send("POST", "v1/teams/" + segment(crewId) + "/leave", null, true, false);
    }

    /** {@code DELETE v1/teams/{id}}. */
    public void disbandTeam(String crewId) throws SocialProblem {
        send("DELETE", "v1/teams/" + segment(crewId), null, true, false);
    }

    public void inviteToTeam(String crewId, String userId) throws SocialProblem {
        JsonObject body = new JsonObject();
        body.addProperty("to", id(userId));
        send("POST", "v1/teams/" + segment(crewId) + "/invites", body, true, false);
    }

    public void removeMember(String crewId, String userId) throws SocialProblem {
        send("DELETE", "v1/teams/" + segment(crewId) + "/members/" + id(userId), null, true, false);
    }

    /** {@code POST v1/teams/{id}/founder} {@code { to }} — hand the crew over. */
    public JsonObject handOver(String crewId, String userId) throws SocialProblem {
        JsonObject body = new JsonObject();
        body.addProperty("to", id(userId));
        return require(send("POST", "v1/teams/" + segment(crewId) + "/founder", body, true, false));
    }

    /**
     * {@code POST v1/voice/crew} {@code { crew, room }}. {@code crew} is required; {@code room} is
     * only sent when given.
     */
    public JsonObject voiceCrew(String crewId, String room) throws SocialProblem {
        JsonObject body = new JsonObject();
        body.addProperty("crew", segment(crewId));
        if (room != null) body.addProperty("room", room);
        return require(send("POST", "v1/voice/crew", body, true, false));
    }

    public JsonObject mcState() throws SocialProblem {
        return require(send("GET", "v1/mc", null, true, false));
    }

    public JsonObject mcLink(String name, String pin) throws SocialProblem {
        JsonObject b = new JsonObject();
        b.addProperty("name", name);
        b.addProperty("pin", pin);
        return require(send("POST", "v1/mc/link", b, true, false));
    }

    public JsonObject mcUnlink() throws SocialProblem {
        return require(send("DELETE", "v1/mc/link", null, true, false));
    }

    public JsonObject mcCheck() throws SocialProblem {
        // An empty object is sent as the body, not an empty request body.
        return require(send("POST", "v1/mc/link/check", new JsonObject(), true, false));
    }

    /**
     * {@code PUT v1/mc/skin} with the name and a {@code source} object, not bytes.
     */
    public JsonObject mcSkin(String name, JsonObject source) throws SocialProblem {
        JsonObject b = new JsonObject();
        b.addProperty("name", name);
        b.add("source", source);
        return require(send("PUT", "v1/mc/skin", b, true, false));
    }

    public JsonObject mcJob(String jobId) throws SocialProblem {
        return require(send("GET", "v1/mc/jobs/" + segment(jobId), null, true, false));
    }

    /**
     * {@code POST v1/voice/crew/room}. Unless {@code keepMax}, {@code max} is sent, as JSON null
     * when {@code max} is null.
     */
    public void voiceCrewRoom(String crewId, String room, String name, boolean keepMax, Integer max) throws SocialProblem {
        JsonObject body = new JsonObject();
        body.addProperty("crew", segment(crewId));
        body.addProperty("room", room);
        if (name != null) body.addProperty("name", name);
        if (!keepMax) {
            // An explicit JSON null is sent, not an omitted field. Leaving the field out is what
            // keepMax does.
            if (max == null) body.add("max", JsonNull.INSTANCE);
            else body.addProperty("max", max);
        }
        send("POST", "v1/voice/crew/room", body, true, false);
    }

    public void voiceCrewOrder(String crewId, List<String> rooms) throws SocialProblem {
        JsonObject body = new JsonObject();
        body.addProperty("crew", segment(crewId));
        JsonArray arr = new JsonArray();
        for (String id : rooms) arr.add(id);
        body.add("rooms", arr);
        send("POST", "v1/voice/crew/order", body, true, false);
    }

    /**
     * {@code POST v1/voice/crew/remove} {@code { crew, room, empty }}.
     */
    public void voiceCrewRemove(String crewId, String room, boolean empty) throws SocialProblem {
        JsonObject body = new JsonObject();
        body.addProperty("crew", segment(crewId));
        body.addProperty("room", room);
        body.addProperty("empty", empty);
        send("POST", "v1/voice/crew/remove", body, true, false);
    }

    /**
     * {@code POST v1/voice/crew/new} {@code { crew }}.
     */
    public JsonObject voiceCrewNew(String crewId) throws SocialProblem {
        JsonObject body = new JsonObject();
        body.addProperty("crew", segment(crewId));
        return require(send("POST", "v1/voice/crew/new", body, true, false));
    }

    /**
     * {@code POST v1/voice/ring} {@code { room, answer }}, where {@code answer} is {@code "join"}
     * or {@code "decline"}. The answer may be null.
     */
    public JsonObject voiceRing(String room, boolean join) throws SocialProblem {
        JsonObject body = new JsonObject();
        body.addProperty("room", room);
        body.addProperty("answer", join ? "join" : "decline");
        // Not passed through require, so a 204 returns null.
        return send("POST", "v1/voice/ring", body, true, false);
    }

    /**
     * {@code GET v1/voice/thumb?room&u&n} — an occupant's avatar. 200 with at most
     * {@link #MAX_THUMB} bytes is {@link Thumb.Kind#IMAGE}, 403 is {@link Thumb.Kind#LOCKED}, 404
     * and an empty or oversized image are {@link Thumb.Kind#NONE}; anything else throws.
     */
    public Thumb voiceThumb(String room, String userId, int number) throws SocialProblem {
        // The room rides in the URL, so it must have the room id shape.
        if (!VoiceWire.isRoomId(room) || number < 1 || number > 255) {
            // Status 0 marks a local refusal; nothing was sent.
            throw new SocialProblem(SocialProblem.Kind.FAILED, 0, "bad id", 0L);
        }
        // The thumbnail builds its own request, so it repeats exchange's token choice: the
        // thread-bound token first, then the shared one.
        String token = mBoundToken.get() != null ? mBoundToken.get() : mToken;
        if (token == null) throw new SocialProblem(SocialProblem.Kind.SIGNED_OUT, 401, "no session", 0L);
        Request request = new Request.Builder()
                .url(mBase + "v1/voice/thumb?room=" + room + "&u=" + id(userId) + "&n=" + number)
                .header("User-Agent", mUserAgent)
                .header("Accept", "image/jpeg")
                .header("Authorization", "Bearer " + token)
                .get()
                .build();
        try (Response res = mClient.newCall(request).execute()) {
            final int status = res.code();
            if (status == 200) {
                ResponseBody body = res.body();
                // A declared length over MAX_THUMB is refused without reading. An unknown length
                // (-1) is read in full and then checked by length below.
                byte[] bytes = body == null || body.contentLength() > MAX_THUMB ? null : body.bytes();
                return bytes == null || bytes.length == 0 || bytes.length > MAX_THUMB
                        ? new Thumb(Thumb.Kind.NONE, null) : new Thumb(Thumb.Kind.IMAGE, bytes);
            }
            if (status == 403) return new Thumb(Thumb.Kind.LOCKED, null);
            if (status == 404) return new Thumb(Thumb.Kind.NONE, null);
            // readBody may throw for an oversized error body; the catch maps that to unavailable.
            String raw = readBody(res.body());
            Log.i(TAG, "GET v1/voice/thumb -> " + status);
            throw SocialProblem.of(status, raw, res.header("Retry-After"), false);
        } catch (IOException error) {
            // Network failures and oversized bodies both end here. The thumbnail path has no
            // retry.
            throw SocialProblem.unavailable(error.getClass().getSimpleName());
        }
    }

    // ---- Device sessions --------------------------------------------------

    /** {@code GET v1/sessions}. */
    public JsonObject sessions() throws SocialProblem {
        return require(send("GET", "v1/sessions", null, true, false));
    }

    /** {@code DELETE v1/sessions/{id}}. */
    public void revokeSession(String id) throws SocialProblem {
        // Session ids must be exactly 16 lowercase hex characters. Anything else, null included,
        // fails locally with status 0.
        if (id == null || !id.matches("[0-9a-f]{16}")) throw new SocialProblem(SocialProblem.Kind.FAILED, 0, "bad id", 0L);
        send("DELETE", "v1/sessions/" + id, null, true, false);
    }

    /** {@code POST v1/sessions/revoke-others} → the count revoked. */
    public int revokeOtherSessions() throws SocialProblem {
        // A missing "revoked" count reads as 0. The long is narrowed to int.
        return (int) Json.num(require(send("POST", "v1/sessions/revoke-others", null, true, false)), "revoked", 0);
    }

    // ---- Friend groups ----------------------------------------------------

    /** {@code PUT v1/friends/groups} → the server's new version. */
    public long saveFriendGroups(FriendGroups groups) throws SocialProblem {
        // A missing "version" reads as 0.
        return Json.num(require(send("PUT", "v1/friends/groups", groups.body(), true, false)), "version", 0);
    }

    // ---- Moderators -------------------------------------------------------

    /**
     * {@code PUT} (grant) or {@code DELETE} (revoke) {@code v1/teams/{id}/moderators/{userId}}.
     */
    public void setModerator(String crewId, String userId, boolean grant) throws SocialProblem {
        // The same path serves both grant and revoke; only the method differs.
        send(grant ? "PUT" : "DELETE", "v1/teams/" + segment(crewId) + "/moderators/" + id(userId), null, true, false);
    }

    /**
     * {@code PATCH v1/teams/{id}}; {@code multi} is handed to the error mapping.
     */
    public JsonObject editTeam(String crewId, JsonObject body, boolean multi) throws SocialProblem {
        // multiAware is passed through to SocialProblem.of, so errors from this call are mapped
        // with multi in mind.
        return require(send("PATCH", "v1/teams/" + segment(crewId), body, true, multi));
    }

    // ---- Find a crew (discovery) -----------------------------------------

    /** {@code GET v1/discover}, guarded by {@code If-None-Match}. */
    Answer discoverListing(String etag) throws SocialProblem {
        // Returns the whole Answer so the caller can tell a 304 from fresh JSON and read the ETag.
        return exchange("GET", "v1/discover", null, true, false, etag);
    }

    public JsonObject discoverJoin(String crewId, boolean multi) throws SocialProblem {
        JsonObject body = new JsonObject();
        // The body is sent even when empty, as {}.
        if (multi) body.addProperty("multi", true);
        return require(send("POST", "v1/discover/" + segment(crewId) + "/join", body, true, false));
    }

    public JsonObject discoverStatus(String crewId, String method, JsonObject body) throws SocialProblem {
        return require(send(method, "v1/teams/" + segment(crewId) + "/discover", body, true, false));
    }

    // ---- helpers ----------------------------------------------------------

    private static JsonObject codeBody(String code) {
        JsonObject b = new JsonObject();
        b.addProperty("code", code);
        return b;
    }

    private static JsonObject linkBody(String link) {
        JsonObject b = new JsonObject();
        b.addProperty("link", link);
        return b;
    }

    private static String id(String userId) throws SocialProblem {
        // Same local "bad id" failure as segment, with status 0, so no request is made.
        if (!SocialModel.isUserId(userId)) throw new SocialProblem(SocialProblem.Kind.FAILED, 0, "bad id", 0L);
        return userId;
    }

    private static String segment(String crewId) throws SocialProblem {
        // Reject anything that could escape the URL path segment.
        if (crewId == null || !crewId.matches("[A-Za-z0-9_-]{1,64}")) {
            throw new SocialProblem(SocialProblem.Kind.FAILED, 0, "bad id", 0L);
        }
        return crewId;
    }

    private static JsonObject require(JsonObject json) throws SocialProblem {
        if (json == null) throw SocialProblem.unavailable("empty answer");
        return json;
    }

    /**
     * An unconditional {@link #exchange}; returns the JSON answer, or null for a 204.
     */
    JsonObject send(String method, String path, JsonObject body, boolean bearer, boolean multiAware) throws SocialProblem {
        return exchange(method, path, body, bearer, multiAware, null).json;
    }

    /**
     * One request, with retries. {@code etag} turns this into a conditional request: a held tag
     * rides out as {@code If-None-Match}.
     */
    Answer exchange(String method, String path, JsonObject body, boolean bearer, boolean multiAware,
            String etag) throws SocialProblem {
        // Only GET and DELETE are retried by default.
        final boolean retryable = method.equals("GET") || method.equals("DELETE");
        int attempts = retryable ? 2 : 1;
        SocialProblem last = null;
        for (int attempt = 0; attempt < attempts; attempt++) {
            // A new Attempt for every try, so newConnection describes only this try's connection
            // and not an earlier one.
            final Attempt made = new Attempt();
            Request.Builder builder = new Request.Builder()
                    .url(mBase + path)
                    .tag(Attempt.class, made)
                    .header("User-Agent", mUserAgent)
                    .header("Accept", "application/json");
            // A token bound to this thread wins over the shared one. It is read again on every
            // attempt.
            String token = mBoundToken.get() != null ? mBoundToken.get() : mToken;
            if (bearer) {
                // Missing session fails before any network I/O and is never retried.
                if (token == null) throw new SocialProblem(SocialProblem.Kind.SIGNED_OUT, 401, "no session", 0L);
                builder.header("Authorization", "Bearer " + token);
            }
            if (etag != null) builder.header("If-None-Match", etag);
            // A body-carrying method with no body gets an empty one with no content type. GET and
            // DELETE get none.
            builder.method(method, body != null ? RequestBody.create(body.toString(), JSON)
                    // OkHttp forbids a bodyless POST/PUT/PATCH; send an empty one.
                    : method.equals("POST") || method.equals("PUT") || method.equals("PATCH")
                    ? RequestBody.create(new byte[0], null) : null);
            try (Response response = mClient.newCall(builder.build()).execute()) {
                final int status = response.code();
                // The body is read and size-checked before the status is looked at. An oversized
                // answer of any status throws an IOException here, and that lands in the catch
                // below like a network failure.
                String raw = readBody(response.body());
                String eTag = response.header("ETag");
                // 204 and a 304 to a conditional request have no body to parse.
                if (status == 204 || (status == 304 && etag != null)) return new Answer(status, eTag, null);
                if (status < 200 || status >= 300) {
                    last = SocialProblem.of(status, raw, response.header("Retry-After"), multiAware);
                    Log.i(TAG, method + " " + route(path) + " -> " + status
                            + (last.code == null ? "" : " " + last.code));
                    // A retryable request gets its second try on a 502 or 504.
                    if (retryable && (status == 502 || status == 504) && attempt + 1 < attempts) continue;
                    throw last;
                }
                JsonObject json = Json.parseObject(raw);
                if (json == null) throw SocialProblem.unavailable("not JSON");
                return new Answer(status, eTag, json);
            } catch (IOException e) {
                Log.i(TAG, method + " " + route(path) + " failed: "
                        + e.getClass().getSimpleName()
                        + (made.newConnection ? "" : " (idle connection)"));
                last = SocialProblem.unavailable(e.getClass().getSimpleName());
                // A non-retryable request that failed on a reused pooled connection gets one retry
                // on a fresh connection.
                if (!retryable && attempt == 0 && !made.newConnection
                        && !(e instanceof InterruptedIOException)) {
                    mClient.connectionPool().evictAll();
                    // Retryable methods already have two attempts, so this only raises a POST, PUT
                    // or PATCH from one to two. A retried one can fail again, but it cannot be
                    // retried a third time.
                    attempts = 2;
                }
                // A retryable request retries once on any IOException, timeouts included. On the
                // final pass the last problem is thrown.
                if (attempt + 1 >= attempts) throw last;
            }
        }
        // The final pass always returns or throws, so this only gives the method an exit Java
        // accepts.
        throw last != null ? last : SocialProblem.unavailable("no answer");
    }

    /**
     * The path for logging, with user ids collapsed to {@code :id} and hex team ids to
     * {@code :team}.
     */
    static String route(String path) {
        // User ids go first. For example "v1/friends/123456789012345678" becomes "v1/friends/:id".
        // A 16-character team id is too short for the 17–20 digit pattern, so it is left for the
        // next step.
        String noId = path.replaceAll("\\d{17,20}", ":id");
        // "v1/teams/invites/0123456789abcdef/accept" becomes "v1/teams/invites/:team/accept", and
        // "v1/teams/0123456789abcdef" becomes "v1/teams/:team".
        return noId.replaceAll("/teams/((?:invites|requests)/)?[0-9a-f]{16}", "/teams/$1:team");
    }

    private static String readBody(ResponseBody body) throws IOException {
        if (body == null) return "";
        // contentLength is -1 when the length is unknown, so this only rejects declared sizes. The
        // check after reading catches the rest.
        if (body.contentLength() > MAX_BODY) throw new IOException("answer too large");
        byte[] bytes = body.bytes();
        if (bytes.length > MAX_BODY) throw new IOException("answer too large");
        return new String(bytes, StandardCharsets.UTF_8);
    }

    static final class Answer {
        final int status;
        final String etag;
        final JsonObject json;
        Answer(int status, String etag, JsonObject json) {
            this.status = status;
            this.etag = etag;
            this.json = json;
        }
    }
}
