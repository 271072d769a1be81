/*
 * Serves a JSON HTTP API and a WebSocket on the loopback address through MockWebServer, keeping
 * every account, session, crew, chat and plan in in-memory maps. Each request reaches the
 * synchronized handle method, which answers health, sign-in and mark-catalogue paths without a
 * token and all other paths only for a live Bearer session. Open presence sockets are held as Hub
 * objects, and state changes reach users' apps by frames sent to those hubs. The public operator
 * methods, the skin timer task and the socket callbacks lock the same instance monitor, so they
 * never interleave with a request.
 */
package stubs.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Stand-in for the social service (gg.melnonix.mobile.social.SocialApi, PresenceConnection and
 * the voice signalling of voice.VoiceSocket) on loopback, answering from its own state: people
 * signed in through its own sign-in page (Discord or Microsoft by name: the page completes to
 * {@code projects://auth/done?c=<code>}, claimed with the PKCE verifier), sessions with
 * {@code pls_} tokens, marks from a small catalogue, the Minecraft identity linked with the code
 * the game server shows and the skin its bot puts on (v1/mc), friend codes, requests, friends, blocks and groups, crews ("teams") with
 * members, roles, codes, invite links, invites, join requests and a discover listing, chat held
 * per conversation and carried over the presence WebSocket {@code v1/presence} (links on, each
 * link's card read from the linked page), presence rows, and voice rooms with rings and tickets
 * ({@link VoiceRooms}, socket {@code v1/voice}).
 * An operator (a test or a start command) shapes the state through the public methods.
 */
public final class SocialStandIn implements Closeable {
    static final SecureRandom RANDOM = new SecureRandom();
    private static final String SYMBOLS = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    private static final Pattern USER = Pattern.compile("\\d{17,20}");
    private static final String[] TEAM_FEATURES = {"look", "calls", "roles", "mute", "multi", "callServer",
        "requests", "link", "plans", "planNotes", "crewFriendRequests", "badges", "badgeRequests", "slow", "discover"};

    private final MockWebServer http = new MockWebServer();
    /** Reads linked pages for their cards. */
    private final OkHttpClient web = new OkHttpClient.Builder().callTimeout(10, TimeUnit.SECONDS).build();
    /** Where linked pages are read when set: a web host on this machine standing in for the sites links name. */
    private HttpUrl pages;
    final VoiceRooms voice = new VoiceRooms(this);

    // ---- the service's own state ----------------------------------------------------------
    final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    /** Sign-in pages opened: challenge -> provider, purpose and (for identities) the user. */
    private final Map<String, String[]> challenges = new HashMap<>();
    /** Codes the page handed back: code -> {challenge, provider, name, purpose, user}. */
    private final Map<String, String[]> codes = new HashMap<>();
    final Map<String, Crew> crews = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> chats = new HashMap<>();
    private final List<JsonObject> reports = new ArrayList<>();
    /** Crew plans and calls (to play together), by id. */
    private final Map<String, JsonObject> plans = new LinkedHashMap<>();
    private final Map<String, JsonObject> calls = new LinkedHashMap<>();
    final List<Hub> hubs = new CopyOnWriteArrayList<>();
    private long nextUser = 710000000000000000L;
    private long lastMessage;
    private boolean microsoftSignUp = true;
    /** Link codes the game server showed: lowercase Minecraft name -> six digits. */
    private final Map<String, String> mcCodes = new HashMap<>();
    private static final int SKINS_PER_DAY = 3;
    /** The game server's bot, which applies skin changes a moment after they are asked for. */
    private final Timer bot = new Timer("social stand-in skin bot", true);
    /** The mark catalogue (rev 1): the marks an account may hold and show on its profile. */
    private static final String MARKS = "[{key:'verified',name:{tr:'Doğrulanmış hesap',en:'Verified account'},color:'blue',glyph:'check',shape:'seal'},"
        + "{key:'tester',name:{tr:'Test ekibi',en:'Tester'},color:'teal',glyph:'flask',shape:'round'}]";

    /** One account. */
    static final class User {
        String id, username, displayName, status = "online", friendCode, avatar = "discord", badge, provider;
        String nameSource = "unset";
        final long createdAt = System.currentTimeMillis() / 1000;
        final Map<String, String> identities = new LinkedHashMap<>();
        /** The day each identity was linked (yyyy-MM-dd). */
        final Map<String, String> linkedOn = new HashMap<>();
        /** Marks the account holds, and those its owner hides. */
        final List<String> marks = new ArrayList<>();
        List<String> marksHidden = new ArrayList<>();
        /** The linked Minecraft name (null: none), when it was last checked, the skin worn (null: the
         *  default), the skin jobs, and the day's skin changes. */
        String mcName, skinsDay;
        long mcCheckedAt;
        int skinsUsed;
        JsonObject mcSkin;
        final List<JsonObject> mcJobs = new ArrayList<>();
        final Map<String, Long> friends = new LinkedHashMap<>();
        /** Requests this user sent: target -> sent at. */
        final Map<String, Long> outgoing = new LinkedHashMap<>();
        final Set<String> blocked = new LinkedHashSet<>();
        final JsonObject privacy = new JsonObject();
        List<String> crewOrder = new ArrayList<>();
        /** The friend groups; a new account's set is empty (version 0). */
        JsonObject groups = new JsonObject();
        JsonObject push;
        long lastSeen;
    }

    /** One signed-in device. */
    static final class Session {
        String token, id, user, device;
        long lastSeen;
    }

    /** One crew. */
    static final class Crew {
        String id, name, tag, motto, emblem = "shield", color = "gold", frame = "plain", code, link, founder;
        String join = "open";
        final String createdOn = LocalDate.now(ZoneOffset.UTC).toString();
        final Map<String, Long> members = new LinkedHashMap<>();
        final Set<String> moderators = new LinkedHashSet<>();
        final Map<String, String> invited = new LinkedHashMap<>();
        final Map<String, Long> requests = new LinkedHashMap<>();
        boolean hidden, badgeRequests = true;
        /** Name, tag and motto stay as they are until then (epoch seconds); null: not locked. */
        Long textLockedUntil;
        JsonObject discover;
        long rev = 1;
    }

    public SocialStandIn() throws IOException {
        this(0);
    }

    /** On 127.0.0.1:{@code port} (0: any free port). */
    public SocialStandIn(int port) throws IOException {
        http.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return handle(request);
                } catch (RuntimeException e) {
                    return error(500, "internal");
                }
            }
        });
        http.start(InetAddress.getLoopbackAddress(), port);
    }

    /** Runs the stand-in until stopped: {@code [port]}; prints the base URL the app's debug file names as socialUrl. */
    public static void main(String[] args) throws Exception {
        SocialStandIn server = new SocialStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("socialUrl " + server.url());
        Thread.currentThread().join();
    }

    /** The base URL the app's debug file names as {@code socialUrl}. */
    public String url() {
        return http.url("/").toString();
    }

    @Override
    public void close() throws IOException {
        bot.cancel();
        for (Hub hub : hubs) hub.ws.close(1001, "going away");
        voice.close();
        http.shutdown();
    }

    // ---- operator -------------------------------------------------------------------------

    /** Someone else signed up through Discord with that name; returns the user id. */
    public synchronized String addUser(String name) {
        return signUp("discord", name).id;
    }

    /** A fresh session token of a user, as if they had signed in on another device. */
    public synchronized String tokenOf(String userId) {
        return newSession(userId, "other device").token;
    }

    /** The user id and name of a live session, or null: the cloud service takes this service's sessions. */
    public synchronized String[] sessionOf(String token) {
        Session s = session("Bearer " + token);
        return s == null ? null : new String[] {s.user, users.get(s.user).username};
    }

    public synchronized String friendCodeOf(String userId) {
        return users.get(userId).friendCode;
    }

    /** Linked pages are read from this origin (a web host on this machine), the Host header naming the linked site. */
    public synchronized void pagesAt(String origin) {
        pages = HttpUrl.get(origin);
    }

    /** The user signed up with that provider name, or null. */
    public synchronized String userNamed(String name) {
        for (User u : users.values()) if (u.username.equals(name)) return u.id;
        return null;
    }

    /** Whether Microsoft may make new accounts (false: it only signs existing ones in). */
    public synchronized void setMicrosoftSignUp(boolean on) {
        microsoftSignUp = on;
    }

    /** The service gives a user a mark of its catalogue, telling their apps and their circle. */
    public synchronized void giveMark(String userId, String key) {
        User u = users.get(userId);
        u.marks.add(key);
        toUser(u.id, marksFrame(u));
        for (String other : circle(u)) toUser(other, marksFrame(u));
    }

    /** How many devices a user is signed in on. */
    public synchronized int sessionsOf(String userId) {
        int n = 0;
        for (Session s : sessions.values()) if (s.user.equals(userId)) n++;
        return n;
    }

    /** The six-digit code the Projects game server shows a player of that name, to link it in the app. */
    public synchronized String mcCode(String name) {
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        mcCodes.put(name.toLowerCase(java.util.Locale.ROOT), code);
        return code;
    }

    /** A frame the service sends to every app the user has open (a cloud account's notice, say). */
    public synchronized void tell(String userId, JsonObject frame) {
        toUser(userId, frame);
    }

    /** Makes two people friends, telling their hubs. */
    public synchronized void befriend(String a, String b) {
        makeFriends(users.get(a), users.get(b));
    }

    /** A friend request from one user to another, as their app would send it. */
    public synchronized void request(String from, String to) {
        sendRequest(users.get(from), users.get(to));
    }

    /** A crew founded by a user; returns its id. */
    public synchronized String addCrew(String founder, String name, String tag) {
        Crew c = newCrew(users.get(founder), name, tag, null);
        return c.id;
    }

    /** A member joins a crew. */
    public synchronized void addMember(String crewId, String userId) {
        joinCrew(crews.get(crewId), users.get(userId), null);
    }

    /** An invited user accepts the crew's invite, as their app would. */
    public synchronized void acceptInvite(String userId, String crewId) {
        Crew c = crews.get(crewId);
        if (c.invited.remove(userId) != null) joinCrew(c, users.get(userId), null);
    }

    /** Staff lock the crew's words (name, tag, motto) until {@code until}, in epoch seconds. */
    public synchronized void lockText(String crewId, long until) {
        Crew c = crews.get(crewId);
        c.textLockedUntil = until;
        crewChanged(c, null);
    }

    /** A crew's join code, as its card shows it. */
    public synchronized String crewCodeOf(String crewId) {
        return crews.get(crewId).code;
    }

    /** A crewmate calls the crew to play on a server; returns the call id. */
    public synchronized String callCrew(String from, String crewId, String host) {
        JsonObject call = obj("id", "k" + hex(6));
        call.addProperty("from", from);
        call.addProperty("kind", "join");
        call.addProperty("at", now());
        call.addProperty("until", now() + 15 * 60);
        call.add("answers", new JsonObject());
        call.add("crews", strings(crewId));
        call.add("server", obj("host", host));
        calls.put(str(call, "id"), call);
        toCrew(crewId, wrapped("call", call.deepCopy()), "call");
        return str(call, "id");
    }

    /** A call's answers: user -> yes/soon/no. */
    public synchronized JsonObject callAnswers(String callId) {
        return obj(calls.get(callId), "answers").deepCopy();
    }

    /** The plans a crew has. */
    public synchronized List<JsonObject> plansOf(String crewId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject pl : plans.values()) if (crewId.equals(str(pl, "crew"))) out.add(pl.deepCopy());
        return out;
    }

    /** Whether a user's device registered for pushes. */
    public synchronized boolean pushRegistered(String userId) {
        return users.get(userId).push != null;
    }

    /** A crew's leader lists it in the discover listing with that text. */
    public synchronized void listCrew(String crewId, String text) {
        Crew c = crews.get(crewId);
        c.discover = obj("text", text);
        c.discover.add("tags", strings("smp"));
    }

    /** A crew's discover listing as its leader set it, or null. */
    public synchronized JsonObject listingOf(String crewId) {
        Crew c = crews.get(crewId);
        return c.discover == null ? null : c.discover.deepCopy();
    }

    /** A crew's invite link (made when it has none), as its leader would share it. */
    public synchronized String inviteLinkOf(String crewId) {
        Crew c = crews.get(crewId);
        if (c.link == null) c.link = symbols(4) + "-" + symbols(4) + "-" + symbols(4);
        return c.link;
    }

    /** A chat message from a user in a conversation, delivered as their app's send would be. */
    public synchronized JsonObject say(String from, String conv, String text) {
        JsonObject in = new JsonObject();
        in.addProperty("conv", conv);
        in.addProperty("text", text);
        return postMessage(users.get(from), in, null);
    }

    /** A user reacts to a message, as their app's reaction would. */
    public synchronized void react(String userId, String conv, long messageId, String emoji) {
        JsonObject in = frame("chat_react", "conv", conv);
        in.addProperty("id", messageId);
        in.addProperty("e", emoji);
        in.addProperty("on", true);
        User u = users.get(userId);
        for (Hub hub : hubs) {
            if (hub.me == u) {
                onFrame(hub, in);
                return;
            }
        }
        throw new IllegalStateException("the reacting user has no app open");
    }

    /** The messages a conversation holds, oldest first. */
    public synchronized List<JsonObject> messages(String conv) {
        return new ArrayList<>(chats.getOrDefault(conv, List.of()));
    }

    public synchronized List<JsonObject> reports() {
        return new ArrayList<>(reports);
    }

    /** The profile the service shows of a user. */
    public synchronized JsonObject profileOf(String userId) {
        return me(users.get(userId));
    }

    public synchronized boolean areFriends(String a, String b) {
        return users.get(a).friends.containsKey(b);
    }

    public synchronized boolean memberOf(String crewId, String userId) {
        Crew c = crews.get(crewId);
        return c != null && c.members.containsKey(userId);
    }

    /** The crew ids a user is in. */
    public synchronized List<String> crewsOf(String userId) {
        List<String> out = new ArrayList<>();
        for (Crew c : crews.values()) if (c.members.containsKey(userId)) out.add(c.id);
        return out;
    }

    /** Calls a user from another, as the caller's app would; returns the room id. */
    public synchronized String call(String from, String to) {
        return voice.call(users.get(from), users.get(to)).id;
    }

    public VoiceRooms voice() {
        return voice;
    }

    // ---- dispatch ---------------------------------------------------------------------------

    private synchronized MockResponse handle(RecordedRequest request) {
        String target = request.getPath();
        int q = target.indexOf('?');
        String path = (q < 0 ? target : target.substring(0, q)).replaceAll("^/+", "");
        Map<String, String> query = query(q < 0 ? "" : target.substring(q + 1));
        String method = request.getMethod();
        JsonObject body = body(request);
        if (!path.startsWith("v1/")) return error(404, "not_found");
        path = path.substring(3);

        switch (path) {
            case "health": return ok(obj("ok", true));
            case "auth/providers": return ok(providers());
            case "auth/start": return page(query, null);
            case "auth/finish": return finish(form(request.getBody().readUtf8()));
            case "auth/claim": return claim(body);
            case "marks": {
                JsonObject marks = obj("rev", 1);
                marks.add("marks", JsonParser.parseString(MARKS));
                return ok(marks).setHeader("ETag", "\"marks-1\"");
            }
            default: break;
        }
        Session session = session(request.getHeader("Authorization"));
        if (session == null) return error(401, "unauthorized");
        session.lastSeen = now();
        User me = users.get(session.user);
        me.lastSeen = now();

        if (path.equals("presence")) {
            return new MockResponse().withWebSocketUpgrade(new Hub(session, me, list(query.get("caps"))));
        }
        if (path.equals("voice")) return voice.open(me, query.get("ticket"));
        if (path.startsWith("me") || path.startsWith("auth/") || path.startsWith("sessions")) {
            return account(method, path, body, session, me);
        }
        if (path.startsWith("friends") || path.startsWith("blocks/") || path.startsWith("push/")) {
            return friends(method, path, body, me);
        }
        if (path.startsWith("teams") || path.startsWith("discover")) return teams(method, path, body, me);
        if (path.startsWith("voice/")) return voice.rest(method, path, body, query, me);
        if (path.equals("reports") && method.equals("POST")) {
            JsonObject r = body == null ? new JsonObject() : body.deepCopy();
            r.addProperty("by", me.id);
            reports.add(r);
            return ok(obj("id", reports.size()));
        }
        if (path.equals("mc") || path.startsWith("mc/")) return mc(method, path, body, me);
        return error(404, "not_found");
    }

    // ---- Minecraft identity and skin ------------------------------------------------------------

    private MockResponse mc(String method, String path, JsonObject body, User me) {
        switch (method + " " + path) {
            case "GET mc": return ok(mcState(me));
            case "POST mc/link": {
                String name = str(body, "name");
                if (me.mcName != null) return error(409, "already_linked");
                String key = name == null ? "" : name.toLowerCase(java.util.Locale.ROOT);
                if (str(body, "pin") == null || !str(body, "pin").equals(mcCodes.get(key))) return error(400, "invalid_pin");
                for (User u : users.values()) if (name.equalsIgnoreCase(u.mcName)) return error(409, "other_account");
                mcCodes.remove(key);
                me.mcName = name;
                me.mcCheckedAt = now();
                return ok(mcState(me));
            }
            case "DELETE mc/link":
                me.mcName = null;
                me.mcSkin = null;
                return ok(mcState(me));
            case "POST mc/link/check":
                if (me.mcName == null) return error(409, "not_linked");
                me.mcCheckedAt = now();
                return ok(mcState(me));
            case "PUT mc/skin": return mcSkin(me, obj(body, "source"));
            default: break;
        }
        if (method.equals("GET") && path.startsWith("mc/jobs/")) {
            for (JsonObject job : me.mcJobs) if (path.substring(8).equals(str(job, "id"))) return ok(job.deepCopy());
            return error(404, "job_not_found");
        }
        return error(404, "not_found");
    }

    /** A skin change: checked, then a job the bot finishes a moment later, telling the user's apps. */
    private MockResponse mcSkin(User me, JsonObject source) {
        if (me.mcName == null) return error(409, "not_linked");
        for (JsonObject job : me.mcJobs) if ("pending".equals(str(job, "state"))) return error(409, "job_pending");
        String today = LocalDate.now(ZoneOffset.UTC).toString();
        if (!today.equals(me.skinsDay)) {
            me.skinsDay = today;
            me.skinsUsed = 0;
        }
        if (me.skinsUsed >= SKINS_PER_DAY) return error(429, "rate_limited");
        String kind = String.valueOf(str(source, "kind"));
        JsonObject skin = obj("kind", kind);
        if (kind.equals("png")) {
            byte[] png;
            try {
                png = Base64.getDecoder().decode(String.valueOf(str(source, "png")));
            } catch (IllegalArgumentException e) {
                return error(400, "invalid_skin");
            }
            String sha = sha256(png);
            if (png.length < 8 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G' || !sha.equals(str(source, "sha256"))) {
                return error(400, "invalid_skin");
            }
            skin.addProperty("texture", sha);
            skin.addProperty("variant", bool(source, "slim") ? "slim" : "classic");
        } else if (kind.equals("premium")) {
            if (str(source, "name") == null || str(source, "value") == null || str(source, "signature") == null) {
                return error(400, "invalid_skin");
            }
            skin.add("premium", obj("name", str(source, "name")));
        } else if (!kind.equals("default")) {
            return error(400, "invalid_skin");
        }
        me.skinsUsed++;
        JsonObject job = obj("id", "j" + Base64.getUrlEncoder().withoutPadding().encodeToString(random(16)));
        job.addProperty("kind", "skin");
        job.addProperty("state", "pending");
        job.addProperty("name", me.mcName);
        me.mcJobs.add(job);
        bot.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (SocialStandIn.this) {
                    job.addProperty("state", "done");
                    job.add("result", obj("code", "applied"));
                    me.mcSkin = skin;
                    JsonObject f = wrapped("job", job.deepCopy());
                    f.addProperty("t", "mc");
                    f.add("skin", skin.deepCopy());
                    toUser(me.id, f);
                }
            }
        }, 300);
        return ok(mcState(me));
    }

    /** The state the skin page reads: features, link, skin, jobs and the day's limits. */
    private JsonObject mcState(User u) {
        JsonObject o = new JsonObject();
        o.add("features", strings("skins", "mcLink"));
        JsonObject link = obj("state", u.mcName == null ? "none" : "linked");
        if (u.mcName != null) {
            link.addProperty("name", u.mcName);
            link.addProperty("checkedAt", u.mcCheckedAt);
        }
        o.add("link", link);
        o.add("skin", u.mcSkin == null ? obj("kind", "default") : u.mcSkin.deepCopy());
        JsonArray jobs = new JsonArray();
        for (JsonObject job : u.mcJobs) jobs.add(job.deepCopy());
        o.add("jobs", jobs);
        String today = LocalDate.now(ZoneOffset.UTC).toString();
        JsonObject limits = obj("skinsPerDay", SKINS_PER_DAY);
        limits.addProperty("skinsLeft", SKINS_PER_DAY - (today.equals(u.skinsDay) ? u.skinsUsed : 0));
        limits.addProperty("resetAt", LocalDate.now(ZoneOffset.UTC).plusDays(1).toEpochDay() * 86400);
        o.add("limits", limits);
        return o;
    }

    // ---- sign-in ------------------------------------------------------------------------------

    private JsonObject providers() {
        JsonObject ms = obj("id", "microsoft");
        ms.addProperty("signIn", true);
        ms.addProperty("signUp", microsoftSignUp);
        JsonArray list = new JsonArray();
        list.add(ms);
        JsonObject o = new JsonObject();
        o.add("providers", list);
        return o;
    }

    /** The provider's page: the person says who they are there and goes back to the app. */
    private MockResponse page(Map<String, String> query, String problem) {
        String provider = query.get("provider");
        String challenge = query.get("challenge");
        if (!"discord".equals(provider) && !"microsoft".equals(provider) || challenge == null
                || !challenge.matches("[A-Za-z0-9_-]{43}")) {
            return new MockResponse().setResponseCode(400).setBody("bad sign-in request");
        }
        challenges.putIfAbsent(challenge, new String[] {provider, "sign_in", null});
        String title = provider.equals("discord") ? "Discord" : "Microsoft";
        String html = "<!doctype html><html><body><h1>" + title + "</h1>"
            + (problem == null ? "" : "<p>" + problem + "</p>")
            + "<form method=\"post\" action=\"finish\">"
            + "<input type=\"hidden\" name=\"challenge\" value=\"" + challenge + "\">"
            + "<label>Name <input name=\"name\"></label>"
            + "<button name=\"answer\" value=\"allow\">Allow</button>"
            + "<button name=\"answer\" value=\"deny\">Cancel</button></form></body></html>";
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(html);
    }

    private MockResponse finish(Map<String, String> form) {
        String challenge = form.get("challenge");
        String[] started = challenge == null ? null : challenges.remove(challenge);
        if (started == null) return new MockResponse().setResponseCode(400).setBody("this page has expired");
        if ("deny".equals(form.get("answer"))) {
            return new MockResponse().setResponseCode(302).setHeader("Location", "projects://auth/done?error=denied");
        }
        // The page accepts any name that is not blank and is at most 32 characters after trimming,
        // and that name becomes the provider identity. No password or provider account is checked
        // here, whereas a real Discord or Microsoft sign-in authenticates the person before it
        // returns to the app.
        String name = form.getOrDefault("name", "").trim();
        if (name.isEmpty() || name.length() > 32) {
            challenges.put(challenge, started);
            Map<String, String> again = new HashMap<>();
            again.put("provider", started[0]);
            again.put("challenge", challenge);
            return page(again, "Enter a name");
        }
        byte[] raw = new byte[32];
        RANDOM.nextBytes(raw);
        String code = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        codes.put(code, new String[] {challenge, started[0], name, started[1], started[2]});
        return new MockResponse().setResponseCode(302).setHeader("Location", "projects://auth/done?c=" + code);
    }

    private MockResponse claim(JsonObject body) {
        String[] pending = codes.get(str(body, "code"));
        if (pending == null || !"sign_in".equals(pending[3])) return error(404, "auth_pending_not_found");
        if (!pending[0].equals(challengeOf(str(body, "verifier")))) return error(400, "proof_failed");
        codes.remove(str(body, "code"));
        User u = null;
        for (User have : users.values()) if (pending[2].equals(have.identities.get(pending[1]))) u = have;
        if (u == null) {
            if (pending[1].equals("microsoft") && !microsoftSignUp) return error(403, "signups_closed");
            u = signUp(pending[1], pending[2]);
        }
        Session s = newSession(u.id, str(body, "device") == null ? "Android" : str(body, "device"));
        JsonObject answer = new JsonObject();
        answer.addProperty("token", s.token);
        answer.add("me", me(u));
        return ok(answer);
    }

    private User signUp(String provider, String name) {
        User u = new User();
        u.id = String.valueOf(nextUser++);
        u.username = name;
        u.provider = provider;
        u.identities.put(provider, name);
        u.linkedOn.put(provider, LocalDate.now(ZoneOffset.UTC).toString());
        u.friendCode = "PRJ-" + symbols(4) + "-" + symbols(4);
        u.lastSeen = now();
        users.put(u.id, u);
        return u;
    }

    private Session newSession(String userId, String device) {
        Session s = new Session();
        s.token = "pls_" + Base64.getUrlEncoder().withoutPadding().encodeToString(random(24));
        s.id = hex(8);
        s.user = userId;
        s.device = device;
        s.lastSeen = now();
        sessions.put(s.token, s);
        return s;
    }

    private void endSession(Session s, int code) {
        sessions.remove(s.token);
        for (Hub hub : hubs) if (hub.session == s) hub.ws.close(code, "session ended");
        voice.dropUser(s.user, code);
    }

    // ---- account --------------------------------------------------------------------------------

    private MockResponse account(String method, String path, JsonObject body, Session session, User me) {
        switch (method + " " + path) {
            case "GET me": return ok(me(me));
            case "PATCH me": return patchMe(me, body);
            case "DELETE me": {
                for (User other : users.values()) {
                    if (other.friends.remove(me.id) != null) toUser(other.id, frame("friend_removed", "id", me.id));
                    other.outgoing.remove(me.id);
                }
                for (Crew c : new ArrayList<>(crews.values())) if (c.members.containsKey(me.id)) leave(c, me);
                for (Session s : new ArrayList<>(sessions.values())) if (s.user.equals(me.id)) endSession(s, 4002);
                users.remove(me.id);
                return new MockResponse().setResponseCode(204);
            }
            case "POST me/friend-code":
                me.friendCode = "PRJ-" + symbols(4) + "-" + symbols(4);
                return ok(obj("friendCode", me.friendCode));
            case "POST me/notices/seen": return new MockResponse().setResponseCode(204);
            case "POST me/identities/link":
            case "POST me/identities/unlink": {
                String provider = str(body, "provider");
                String challenge = str(body, "challenge");
                if (!"discord".equals(provider) && !"microsoft".equals(provider) || challenge == null) {
                    return error(400, "invalid");
                }
                if (path.endsWith("unlink")) {
                    if (!me.identities.containsKey(provider)) return error(404, "identity_not_found");
                    if (me.identities.size() == 1) return error(409, "last_identity");
                    me.identities.remove(provider);
                    me.linkedOn.remove(provider);
                    return ok(wrapped("me", me(me)));
                }
                if (me.identities.containsKey(provider)) return error(409, "identity_exists");
                challenges.put(challenge, new String[] {provider, "link", me.id});
                return ok(obj("url", url() + "v1/auth/start?provider=" + provider + "&challenge=" + challenge));
            }
            case "POST me/identities/claim": {
                String[] pending = codes.get(str(body, "code"));
                if (pending == null || !me.id.equals(pending[4])) return error(404, "auth_pending_not_found");
                if (!pending[0].equals(challengeOf(str(body, "verifier")))) return error(400, "proof_failed");
                codes.remove(str(body, "code"));
                for (User other : users.values()) {
                    if (other != me && pending[2].equals(other.identities.get(pending[1]))) return error(409, "identity_taken");
                }
                me.identities.put(pending[1], pending[2]);
                me.linkedOn.put(pending[1], LocalDate.now(ZoneOffset.UTC).toString());
                return ok(wrapped("me", me(me)));
            }
            case "POST auth/logout":
                endSession(session, 4001);
                return new MockResponse().setResponseCode(204);
            case "GET sessions": {
                JsonArray list = new JsonArray();
                for (Session s : sessions.values()) {
                    if (!s.user.equals(me.id)) continue;
                    JsonObject row = obj("id", s.id);
                    row.addProperty("device", s.device);
                    row.addProperty("lastUsedOn", LocalDate.ofEpochDay(s.lastSeen / 86400).toString());
                    row.addProperty("current", s == session);
                    list.add(row);
                }
                JsonObject o = new JsonObject();
                o.add("sessions", list);
                return ok(o);
            }
            case "POST sessions/revoke-others": {
                int n = 0;
                for (Session s : new ArrayList<>(sessions.values())) {
                    if (s.user.equals(me.id) && s != session) {
                        endSession(s, 4001);
                        n++;
                    }
                }
                return ok(obj("revoked", n));
            }
            default: break;
        }
        if (method.equals("DELETE") && path.startsWith("sessions/")) {
            for (Session s : new ArrayList<>(sessions.values())) {
                if (s.user.equals(me.id) && s.id.equals(path.substring(9))) {
                    endSession(s, 4001);
                    return new MockResponse().setResponseCode(204);
                }
            }
            return error(404, "not_found");
        }
        return error(404, "not_found");
    }

    private MockResponse patchMe(User me, JsonObject body) {
        if (body == null) return error(400, "invalid");
        if (body.has("name")) {
            String name = str(body, "name");
            if (name == null || name.trim().length() < 2 || name.trim().length() > 32) return error(400, "invalid_name");
            me.displayName = name.trim();
            me.nameSource = "own";
        }
        if (body.has("status")) {
            String s = str(body, "status");
            if (!List.of("online", "dnd", "invisible").contains(s)) return error(400, "invalid");
            me.status = s;
            toUser(me.id, frame("status", "status", s));
            presenceChanged(me);
        }
        if (body.has("badge")) {
            String crew = str(body, "badge");
            if (crew != null && (!crews.containsKey(crew) || !crews.get(crew).members.containsKey(me.id))) {
                return error(404, "team_not_found");
            }
            me.badge = crew;
            JsonObject f = frame("badge", "id", me.id);
            f.add("badge", crew == null ? JsonNull.INSTANCE : badge(crews.get(crew)));
            for (String other : circle(me)) toUser(other, f);
        }
        if (body.has("avatar")) me.avatar = str(body, "avatar");
        if (body.has("marksHidden")) {
            me.marksHidden = new ArrayList<>();
            for (JsonElement e : arr(body, "marksHidden")) me.marksHidden.add(e.getAsString());
            if (!me.marks.isEmpty()) for (String other : circle(me)) toUser(other, marksFrame(me));
        }
        for (String key : List.of("shareServer", "shareLastSeen", "shareRead", "shareTyping", "sharePlayTime")) {
            if (body.has(key)) me.privacy.add(key, body.get(key));
        }
        return ok(me(me));
    }

    JsonObject profile(User u) {
        JsonObject p = obj("id", u.id);
        p.addProperty("username", u.username);
        if (u.displayName != null) p.addProperty("displayName", u.displayName);
        p.addProperty("avatar", u.avatar);
        if (!u.identities.containsKey("discord")) p.add("discordId", JsonNull.INSTANCE);
        if (u.badge != null && crews.containsKey(u.badge)) p.add("badge", badge(crews.get(u.badge)));
        JsonArray shown = new JsonArray();
        for (String m : u.marks) if (!u.marksHidden.contains(m)) shown.add(m);
        if (!u.marks.isEmpty()) p.add("marks", shown);
        return p;
    }

    /** The marks a user shows, as a presence frame. */
    private JsonObject marksFrame(User u) {
        JsonObject f = frame("marks", "id", u.id);
        f.add("marks", profile(u).get("marks"));
        return f;
    }

    private JsonObject me(User u) {
        JsonObject o = profile(u);
        o.addProperty("friendCode", u.friendCode);
        o.addProperty("status", u.status);
        o.add("privacy", u.privacy.deepCopy());
        o.addProperty("createdOn", LocalDate.ofEpochDay(u.createdAt / 86400).toString());
        JsonArray ids = new JsonArray();
        for (Map.Entry<String, String> e : u.identities.entrySet()) {
            JsonObject i = obj("provider", e.getKey());
            i.addProperty("hint", e.getValue());
            i.addProperty("linkedOn", u.linkedOn.get(e.getKey()));
            ids.add(i);
        }
        o.add("identities", ids);
        o.addProperty("signInVia", u.provider);
        o.addProperty("nameSource", u.nameSource);
        o.add("notices", new JsonArray());
        JsonArray hidden = new JsonArray();
        for (String m : u.marksHidden) hidden.add(m);
        o.add("marksHidden", hidden);
        return o;
    }

    // ---- friends --------------------------------------------------------------------------------

    private MockResponse friends(String method, String path, JsonObject body, User me) {
        Matcher m;
        switch (method + " " + path) {
            case "GET friends": return ok(lists(me));
            case "POST friends/lookup": {
                User u = byCode(str(body, "code"));
                if (u == null) return error(404, "code_not_found");
                if (u == me) return error(400, "self");
                JsonObject o = new JsonObject();
                o.add("user", profile(u));
                o.addProperty("relation", me.friends.containsKey(u.id) ? "friends"
                    : me.outgoing.containsKey(u.id) ? "requested" : u.outgoing.containsKey(me.id) ? "incoming" : "none");
                return ok(o);
            }
            case "POST friends/requests": {
                User u = body != null && body.has("user") ? users.get(str(body, "user")) : byCode(str(body, "code"));
                if (u == null) return error(404, body != null && body.has("user") ? "target_not_found" : "code_not_found");
                if (u == me) return error(400, "self");
                if (me.friends.containsKey(u.id)) return error(409, "already_friends");
                if (me.blocked.contains(u.id) || u.blocked.contains(me.id)) return error(403, "blocked");
                if (me.outgoing.containsKey(u.id)) return error(409, "already_requested");
                return ok(sendRequest(me, u));
            }
            case "PUT friends/groups": {
                long version = num(me.groups, "version") + 1;
                me.groups = body == null ? new JsonObject() : body.deepCopy();
                me.groups.addProperty("version", version);
                JsonObject f = new JsonObject();
                f.addProperty("t", "groups");
                f.add("groups", me.groups.deepCopy());
                toUser(me.id, f);
                return ok(obj("version", version));
            }
            case "PUT push/device": {
                me.push = body;
                return ok(obj("to", "tag".equals(str(body, "to")) ? "tag" : "token"));
            }
            case "DELETE push/device":
                me.push = null;
                return new MockResponse().setResponseCode(204);
            default: break;
        }
        if ((m = Pattern.compile("friends/requests/(\\d+)/(accept|decline)").matcher(path)).matches()) {
            User u = users.get(m.group(1));
            if (u == null || !u.outgoing.containsKey(me.id)) return error(404, "request_not_found");
            if (m.group(2).equals("decline")) {
                u.outgoing.remove(me.id);
                return new MockResponse().setResponseCode(204);
            }
            makeFriends(u, me);
            JsonObject row = profile(u);
            row.addProperty("since", me.friends.get(u.id));
            return ok(wrapped("friend", row));
        }
        if ((m = Pattern.compile("friends/requests/(\\d+)").matcher(path)).matches() && method.equals("DELETE")) {
            if (me.outgoing.remove(m.group(1)) == null) return error(404, "request_not_found");
            toUser(m.group(1), frame("request_cancelled", "id", me.id));
            return new MockResponse().setResponseCode(204);
        }
        if ((m = Pattern.compile("friends/(\\d+)").matcher(path)).matches() && method.equals("DELETE")) {
            User u = users.get(m.group(1));
            if (u == null || me.friends.remove(u.id) == null) return error(404, "friend_not_found");
            u.friends.remove(me.id);
            toUser(u.id, frame("friend_removed", "id", me.id));
            return new MockResponse().setResponseCode(204);
        }
        if ((m = Pattern.compile("blocks/(\\d+)").matcher(path)).matches()) {
            User u = users.get(m.group(1));
            if (u == null) return error(404, "target_not_found");
            if (method.equals("DELETE")) {
                me.blocked.remove(u.id);
                return new MockResponse().setResponseCode(204);
            }
            me.blocked.add(u.id);
            me.outgoing.remove(u.id);
            if (u.outgoing.remove(me.id) != null) toUser(u.id, frame("request_cancelled", "id", me.id));
            if (me.friends.remove(u.id) != null) {
                u.friends.remove(me.id);
                toUser(u.id, frame("friend_removed", "id", me.id));
            }
            return new MockResponse().setResponseCode(204);
        }
        return error(404, "not_found");
    }

    private JsonObject sendRequest(User from, User to) {
        if (to.outgoing.containsKey(from.id)) {
            makeFriends(from, to);
            JsonObject o = obj("status", "friends");
            JsonObject row = profile(to);
            row.addProperty("since", from.friends.get(to.id));
            o.add("friend", row);
            return o;
        }
        long at = now();
        from.outgoing.put(to.id, at);
        JsonObject f = new JsonObject();
        f.addProperty("t", "request");
        f.add("from", profile(from));
        toUser(to.id, f);
        JsonObject o = obj("status", "requested");
        o.add("user", profile(to));
        o.addProperty("sentAt", at);
        return o;
    }

    private void makeFriends(User a, User b) {
        long since = now();
        a.outgoing.remove(b.id);
        b.outgoing.remove(a.id);
        a.friends.put(b.id, since);
        b.friends.put(a.id, since);
        for (User[] pair : new User[][] {{a, b}, {b, a}}) {
            JsonObject f = new JsonObject();
            f.addProperty("t", "friend_added");
            f.add("friend", profile(pair[1]));
            f.add("presence", presence(pair[1]));
            toUser(pair[0].id, f);
        }
    }

    private User byCode(String code) {
        if (code == null) return null;
        String symbols = code.toUpperCase().replaceAll("[\\s_-]", "").replaceFirst("^PRJ(?=.{8}$)", "");
        for (User u : users.values()) if (u.friendCode.replace("-", "").substring(3).equals(symbols)) return u;
        return null;
    }

    /** The friends answer: the whole of one person's relations. */
    private JsonObject lists(User me) {
        JsonObject o = new JsonObject();
        o.add("me", me(me));
        o.addProperty("marksRev", 1);
        JsonArray friends = new JsonArray(), incoming = new JsonArray(), outgoing = new JsonArray(), blocked = new JsonArray();
        for (Map.Entry<String, Long> f : me.friends.entrySet()) {
            User u = users.get(f.getKey());
            JsonObject row = profile(u);
            row.addProperty("since", f.getValue());
            friends.add(row);
        }
        for (User u : users.values()) {
            Long at = u.outgoing.get(me.id);
            if (at != null) {
                JsonObject row = profile(u);
                row.addProperty("sentAt", at);
                incoming.add(row);
            }
        }
        for (Map.Entry<String, Long> r : me.outgoing.entrySet()) {
            JsonObject row = profile(users.get(r.getKey()));
            row.addProperty("sentAt", r.getValue());
            outgoing.add(row);
        }
        for (String b : me.blocked) if (users.containsKey(b)) blocked.add(profile(users.get(b)));
        o.add("friends", friends);
        o.add("incoming", incoming);
        o.add("outgoing", outgoing);
        o.add("blocked", blocked);
        JsonObject limits = obj("friends", 100);
        limits.addProperty("teamMembers", 50);
        limits.addProperty("teamModerators", 5);
        o.add("limits", limits);
        o.add("features", strings("chat"));
        o.add("teamFeatures", strings(TEAM_FEATURES));
        JsonArray mine = new JsonArray(), invites = new JsonArray(), asked = new JsonArray();
        for (String id : ordered(me)) mine.add(crewEntry(crews.get(id), me));
        for (Crew c : crews.values()) {
            String from = c.invited.get(me.id);
            if (from != null) invites.add(teamInvite(c, users.get(from)));
            Long at = c.requests.get(me.id);
            if (at != null) {
                JsonObject r = new JsonObject();
                r.add("team", summary(c));
                r.addProperty("sentAt", at);
                asked.add(r);
            }
        }
        o.add("crews", mine);
        o.addProperty("crewLimit", 5);
        o.add("teamInvites", invites);
        o.add("teamRequests", asked);
        o.add("teamNotifications", obj("calls", true));
        o.add("groups", me.groups.deepCopy());
        return o;
    }

    // ---- crews ----------------------------------------------------------------------------------

    private MockResponse teams(String method, String path, JsonObject body, User me) {
        Matcher m;
        switch (method + " " + path) {
            case "GET teams": {
                JsonObject o = new JsonObject();
                JsonArray list = new JsonArray();
                for (String id : ordered(me)) list.add(crewEntry(crews.get(id), me));
                o.add("crews", list);
                if (list.size() > 0) o.add("team", list.get(0).getAsJsonObject().get("team"));
                return ok(o);
            }
            case "POST teams": {
                if (crewsOf(me.id).size() >= 5) return error(409, "limit_crews");
                String name = str(body, "name"), tag = str(body, "tag");
                if (name == null || name.trim().length() < 3 || name.trim().length() > 24) return error(400, "invalid_team_name");
                if (tag == null || !tag.trim().matches("[\\p{L}\\p{N}]{2,4}")) return error(400, "invalid_team_tag");
                Crew c = newCrew(me, name.trim(), tag.trim(), body);
                return ok(wrapped("team", team(c)));
            }
            case "PUT teams/order": {
                List<String> order = new ArrayList<>();
                for (JsonElement e : arr(body, "order")) if (crews.containsKey(e.getAsString())) order.add(e.getAsString());
                me.crewOrder = order;
                JsonObject f = new JsonObject();
                f.addProperty("t", "crew_order");
                f.add("order", strings(order.toArray(new String[0])));
                toUser(me.id, f);
                return ok(wrapped("order", strings(order.toArray(new String[0]))));
            }
            case "PATCH teams/notifications": return ok(notifications(body));
            case "POST teams/lookup":
            case "POST teams/join": {
                Crew c = byCrewCode(body);
                if (c == null) return error(404, body != null && body.has("link") ? "team_not_found" : "code_not_found");
                if (path.endsWith("lookup")) {
                    JsonObject o = new JsonObject();
                    o.add("team", summary(c));
                    o.addProperty("relation", c.members.containsKey(me.id) ? "member" : "none");
                    return ok(o);
                }
                return join(c, me, bool(body, "request"));
            }
            case "GET discover": {
                JsonObject feed = obj("v", 1);
                feed.addProperty("ver", 1);
                feed.addProperty("at", now());
                feed.addProperty("next", now() + 3600);
                JsonArray list = new JsonArray();
                for (Crew c : crews.values()) {
                    if (c.discover == null || c.members.containsKey(me.id)) continue;
                    JsonObject e = summary(c);
                    e.addProperty("text", str(c.discover, "text"));
                    e.add("tags", c.discover.has("tags") ? c.discover.get("tags") : new JsonArray());
                    e.addProperty("members", c.members.size());
                    e.addProperty("active", true);
                    list.add(e);
                }
                feed.add("crews", list);
                return ok(feed).setHeader("ETag", "\"discover-" + list.size() + "\"");
            }
            default: break;
        }
        if ((m = Pattern.compile("discover/([A-Za-z0-9_-]+)/join").matcher(path)).matches()) {
            Crew c = crews.get(m.group(1));
            if (c == null || c.discover == null) return error(404, "discover_gone");
            return join(c, me, true);
        }
        if ((m = Pattern.compile("teams/invites/([A-Za-z0-9_-]+)/(accept|decline)").matcher(path)).matches()) {
            Crew c = crews.get(m.group(1));
            if (c == null || !c.invited.containsKey(me.id)) return error(404, "team_invite_not_found");
            c.invited.remove(me.id);
            if (m.group(2).equals("decline")) return new MockResponse().setResponseCode(204);
            if (crewsOf(me.id).size() >= 5) return error(409, "limit_crews");
            joinCrew(c, me, null);
            return ok(wrapped("team", team(c)));
        }
        if ((m = Pattern.compile("teams/requests/([A-Za-z0-9_-]+)").matcher(path)).matches() && method.equals("DELETE")) {
            Crew c = crews.get(m.group(1));
            if (c == null || c.requests.remove(me.id) == null) return error(404, "team_request_not_found");
            crewChanged(c, me.id);
            return new MockResponse().setResponseCode(204);
        }
        if (!(m = Pattern.compile("teams/([A-Za-z0-9_-]+)(/.*)?").matcher(path)).matches()) return error(404, "not_found");
        Crew c = crews.get(m.group(1));
        String rest = m.group(2) == null ? "" : m.group(2);
        if (c == null) return error(404, "team_not_found");
        boolean member = c.members.containsKey(me.id);
        boolean leader = c.founder.equals(me.id);
        boolean moderator = leader || c.moderators.contains(me.id);
        if (rest.equals("/requests") && method.equals("POST")) {
            if (member) return error(409, "already_member");
            c.requests.put(me.id, now());
            crewChanged(c, me.id);
            JsonObject r = new JsonObject();
            r.add("team", summary(c));
            r.addProperty("sentAt", c.requests.get(me.id));
            return ok(wrapped("request", r));
        }
        if (!member) return error(403, "team_not_permitted");
        switch (method + " " + rest) {
            case "GET ": {
                String etag = "\"" + c.id + "-" + c.rev + "\"";
                return ok(wrapped("team", team(c))).setHeader("ETag", etag);
            }
            case "PATCH ": {
                if (!leader && !(moderator && body != null && body.has("slow"))) return error(403, "team_not_permitted");
                edit(c, body);
                if (body != null && body.has("join")) c.join = "open".equals(str(body, "join")) ? "open" : "approval";
                if (body != null && body.has("hidden")) c.hidden = bool(body, "hidden");
                if (body != null && body.has("badgeRequests")) c.badgeRequests = bool(body, "badgeRequests");
                crewChanged(c, me.id);
                return ok(wrapped("team", team(c)));
            }
            case "DELETE ": {
                if (!leader) return error(403, "team_founder_only");
                disband(c, me.id);
                return new MockResponse().setResponseCode(204);
            }
            case "PATCH /notifications": return ok(notifications(body));
            case "POST /leave": {
                if (leader && c.members.size() > 1) return error(409, "founder_must_transfer");
                leave(c, me);
                return new MockResponse().setResponseCode(204);
            }
            case "POST /link":
                if (!moderator) return error(403, "team_not_permitted");
                c.link = symbols(4) + "-" + symbols(4) + "-" + symbols(4);
                crewChanged(c, me.id);
                return ok(obj("link", c.link));
            case "DELETE /link":
                if (!moderator) return error(403, "team_not_permitted");
                c.link = null;
                crewChanged(c, me.id);
                return new MockResponse().setResponseCode(204);
            case "POST /invites": {
                User to = users.get(str(body, "to"));
                if (to == null) return error(404, "target_not_found");
                if (c.members.containsKey(to.id)) return error(409, "already_member");
                c.invited.put(to.id, me.id);
                JsonObject f = new JsonObject();
                f.addProperty("t", "team_invite");
                f.add("invite", teamInvite(c, me));
                toUser(to.id, f);
                return new MockResponse().setResponseCode(204);
            }
            case "POST /founder": {
                String to = str(body, "to");
                if (!leader) return error(403, "team_founder_only");
                if (!c.members.containsKey(to)) return error(404, "member_not_found");
                c.founder = to;
                c.moderators.remove(to);
                crewChanged(c, me.id);
                return ok(wrapped("team", team(c)));
            }
            case "PUT /discover":
            case "DELETE /discover":
            case "GET /discover": {
                if (!leader && !method.equals("GET")) return error(403, "team_not_permitted");
                if (method.equals("PUT")) c.discover = body == null ? new JsonObject() : body.deepCopy();
                if (method.equals("DELETE")) c.discover = null;
                return ok(wrapped("discover", discoverStatus(c)));
            }
            default: break;
        }
        if ((m = Pattern.compile("/requests/(\\d+)/(accept|decline)").matcher(rest)).matches()) {
            if (!moderator) return error(403, "team_not_permitted");
            User u = users.get(m.group(1));
            if (u == null || c.requests.remove(u.id) == null) return error(404, "team_request_not_found");
            if (m.group(2).equals("accept")) joinCrew(c, u, me.id);
            else crewChanged(c, me.id);
            return m.group(2).equals("accept") ? ok(wrapped("team", team(c))) : new MockResponse().setResponseCode(204);
        }
        if ((m = Pattern.compile("/members/(\\d+)").matcher(rest)).matches() && method.equals("DELETE")) {
            String uid = m.group(1);
            if (!moderator || uid.equals(c.founder) || c.moderators.contains(uid) && !leader) return error(403, "team_not_permitted");
            if (!c.members.containsKey(uid)) return error(404, "member_not_found");
            leave(c, users.get(uid));
            return new MockResponse().setResponseCode(204);
        }
        if ((m = Pattern.compile("/moderators/(\\d+)").matcher(rest)).matches()) {
            if (!leader) return error(403, "team_founder_only");
            if (!c.members.containsKey(m.group(1))) return error(404, "member_not_found");
            if (method.equals("PUT")) c.moderators.add(m.group(1));
            else c.moderators.remove(m.group(1));
            crewChanged(c, me.id);
            return new MockResponse().setResponseCode(204);
        }
        return error(404, "not_found");
    }

    /** A join: straight in when the crew is open, else a request when the app may send one. */
    private MockResponse join(Crew c, User me, boolean mayAsk) {
        if (c.members.containsKey(me.id)) return error(409, "already_member");
        if (crewsOf(me.id).size() >= 5) return error(409, "limit_crews");
        if (c.members.size() >= 50) return error(409, "limit_team_members");
        if (!c.join.equals("open")) {
            if (!mayAsk) return error(403, "team_approval_required");
            c.requests.put(me.id, now());
            crewChanged(c, me.id);
            JsonObject r = new JsonObject();
            r.add("team", summary(c));
            r.addProperty("sentAt", c.requests.get(me.id));
            return ok(wrapped("request", r));
        }
        joinCrew(c, me, null);
        return ok(wrapped("team", team(c)));
    }

    private Crew newCrew(User founder, String name, String tag, JsonObject look) {
        Crew c = new Crew();
        c.id = hex(8);
        c.name = name;
        c.tag = tag;
        c.founder = founder.id;
        c.code = symbols(4) + "-" + symbols(4);
        edit(c, look);
        c.members.put(founder.id, now());
        crews.put(c.id, c);
        founder.crewOrder.add(c.id);
        crewChanged(c, founder.id);
        return c;
    }

    private void edit(Crew c, JsonObject body) {
        if (body == null) return;
        for (String key : List.of("name", "tag", "motto", "emblem", "color", "frame")) {
            String v = str(body, key);
            if (v == null) continue;
            switch (key) {
                case "name": c.name = v.trim(); break;
                case "tag": c.tag = v.trim(); break;
                case "motto": c.motto = v.trim(); break;
                case "emblem": c.emblem = v; break;
                case "color": c.color = v; break;
                default: c.frame = v; break;
            }
        }
    }

    void joinCrew(Crew c, User u, String by) {
        c.members.put(u.id, now());
        c.invited.remove(u.id);
        c.requests.remove(u.id);
        u.crewOrder.add(c.id);
        crewChanged(c, by == null ? u.id : by);
    }

    private void leave(Crew c, User u) {
        if (c.members.size() == 1) {
            disband(c, u.id);
            return;
        }
        c.members.remove(u.id);
        c.moderators.remove(u.id);
        u.crewOrder.remove(c.id);
        if (c.id.equals(u.badge)) u.badge = null;
        JsonObject gone = frame("team", "crew", c.id);
        gone.addProperty("by", u.id);
        toUser(u.id, gone);
        crewChanged(c, u.id);
    }

    private void disband(Crew c, String by) {
        crews.remove(c.id);
        for (String uid : c.members.keySet()) {
            User u = users.get(uid);
            u.crewOrder.remove(c.id);
            if (c.id.equals(u.badge)) u.badge = null;
            JsonObject gone = frame("team", "crew", c.id);
            gone.addProperty("by", by);
            toUser(uid, gone);
        }
        voice.crewGone(c.id);
    }

    /** Every member's hub hears of the crew as it now stands; the rev moves on. */
    void crewChanged(Crew c, String by) {
        c.rev++;
        for (String uid : c.members.keySet()) {
            JsonObject f = new JsonObject();
            f.addProperty("t", "team");
            f.addProperty("crew", c.id);
            f.addProperty("by", by);
            f.add("team", team(c));
            JsonObject entry = crewEntry(c, users.get(uid));
            f.add("invited", entry.get("invited"));
            f.add("requests", entry.get("requests"));
            toUser(uid, f);
        }
    }

    private Crew byCrewCode(JsonObject body) {
        String code = str(body, "code"), link = str(body, "link");
        for (Crew c : crews.values()) {
            if (code != null && c.code.replace("-", "").equalsIgnoreCase(code.replace("-", ""))) return c;
            if (link != null && c.link != null && c.link.replace("-", "").equalsIgnoreCase(link.replace("-", ""))) return c;
        }
        return null;
    }

    private List<String> ordered(User me) {
        List<String> out = new ArrayList<>();
        for (String id : me.crewOrder) if (crews.containsKey(id) && crews.get(id).members.containsKey(me.id) && !out.contains(id)) out.add(id);
        return out;
    }

    JsonObject summary(Crew c) {
        JsonObject o = obj("id", c.id);
        o.addProperty("name", c.name);
        o.addProperty("tag", c.tag);
        o.addProperty("emblem", c.emblem);
        o.addProperty("color", c.color);
        o.addProperty("frame", c.frame);
        if (c.motto != null) o.addProperty("motto", c.motto);
        o.addProperty("members", c.members.size());
        o.addProperty("join", c.join);
        o.addProperty("maxMembers", 50);
        return o;
    }

    JsonObject team(Crew c) {
        JsonObject o = summary(c);
        JsonArray members = new JsonArray();
        for (Map.Entry<String, Long> e : c.members.entrySet()) {
            JsonObject m = new JsonObject();
            m.add("profile", profile(users.get(e.getKey())));
            m.addProperty("role", e.getKey().equals(c.founder) ? "founder" : "member");
            m.addProperty("moderator", c.moderators.contains(e.getKey()));
            m.addProperty("joinedAt", e.getValue());
            members.add(m);
        }
        o.add("members", members);
        o.addProperty("code", c.code);
        o.addProperty("createdOn", c.createdOn);
        if (c.link != null) o.addProperty("link", c.link);
        o.addProperty("hidden", c.hidden);
        o.addProperty("badgeRequests", c.badgeRequests);
        if (c.textLockedUntil != null) o.addProperty("textLockedUntil", c.textLockedUntil);
        o.addProperty("rev", c.rev);
        return o;
    }

    private JsonObject crewEntry(Crew c, User me) {
        JsonObject o = new JsonObject();
        o.add("team", team(c));
        o.add("invited", strings(c.invited.keySet().toArray(new String[0])));
        o.add("notifications", obj("calls", true));
        JsonArray requests = new JsonArray();
        if (c.founder.equals(me.id) || c.moderators.contains(me.id)) {
            for (Map.Entry<String, Long> r : c.requests.entrySet()) {
                JsonObject row = new JsonObject();
                row.add("from", profile(users.get(r.getKey())));
                row.addProperty("sentAt", r.getValue());
                requests.add(row);
            }
        }
        o.add("requests", requests);
        return o;
    }

    private JsonObject teamInvite(Crew c, User from) {
        JsonObject o = new JsonObject();
        o.add("team", summary(c));
        o.add("from", profile(from));
        o.addProperty("sentAt", now());
        return o;
    }

    private JsonObject badge(Crew c) {
        JsonObject b = obj("crew", c.id);
        b.addProperty("tag", c.tag);
        b.addProperty("name", c.name);
        b.addProperty("color", c.color);
        b.addProperty("frame", c.frame);
        b.addProperty("emblem", c.emblem);
        if (c.motto != null) b.addProperty("motto", c.motto);
        b.addProperty("createdOn", c.createdOn);
        b.addProperty("members", c.members.size());
        b.addProperty("requests", c.badgeRequests);
        return b;
    }

    private JsonObject discoverStatus(Crew c) {
        JsonObject o = obj("state", c.discover == null ? "off" : "listed");
        if (c.discover != null) o.add("listed", c.discover.deepCopy());
        JsonObject checks = new JsonObject();
        JsonObject need = obj("need", 1);
        need.addProperty("have", c.members.size());
        checks.add("members", need);
        checks.add("crewDays", obj("need", 0));
        checks.add("leaderDays", obj("need", 0));
        checks.addProperty("visible", !c.hidden);
        o.add("checks", checks);
        o.addProperty("editsLeft", 5);
        return o;
    }

    private static JsonObject notifications(JsonObject body) {
        JsonObject o = obj("calls", body == null || !body.has("calls") || bool(body, "calls"));
        o.addProperty("muted", bool(body, "muted"));
        if (bool(body, "muted") && body.has("muteUntil")) o.add("muteUntil", body.get("muteUntil"));
        return o;
    }

    // ---- presence and chat -------------------------------------------------------------------------

    /** Everyone whose lists show this person: friends and crewmates. */
    Set<String> circle(User u) {
        Set<String> out = new LinkedHashSet<>(u.friends.keySet());
        for (Crew c : crews.values()) if (c.members.containsKey(u.id)) out.addAll(c.members.keySet());
        out.remove(u.id);
        return out;
    }

    boolean online(String userId) {
        for (Hub hub : hubs) if (hub.me.id.equals(userId)) return true;
        return false;
    }

    JsonObject presence(User u) {
        JsonObject p = obj("id", u.id);
        boolean shown = online(u.id) && !"invisible".equals(u.status);
        Hub playing = null;
        for (Hub hub : hubs) if (hub.me == u && hub.game != null) playing = hub;
        p.addProperty("state", !shown ? "offline" : playing != null ? "playing" : "launcher");
        if (shown && playing != null) {
            p.add("game", playing.game.deepCopy());
            p.addProperty("playingSince", playing.playingSince);
        }
        if (shown) {
            p.addProperty("status", u.status);
            boolean voiceCap = false;
            for (Hub hub : hubs) if (hub.me == u && hub.caps.contains("voice1") && hub.voiceOn) voiceCap = true;
            if (voiceCap) p.addProperty("voice", voice.inRoom(u.id) ? "in" : "ready");
        } else {
            p.addProperty("lastSeen", java.time.Instant.ofEpochSecond(u.lastSeen).toString());
        }
        return p;
    }

    void presenceChanged(User u) {
        JsonObject f = new JsonObject();
        f.addProperty("t", "presence");
        f.add("presence", presence(u));
        for (String other : circle(u)) toUser(other, f);
    }

    /** A frame to every member of a crew ({@code t} set when given). */
    private void toCrew(String crewId, JsonObject frame, String t) {
        if (t != null) frame.addProperty("t", t);
        Crew c = crews.get(crewId);
        if (c != null) for (String uid : c.members.keySet()) toUser(uid, frame);
    }

    void toUser(String userId, JsonObject frame) {
        for (Hub hub : hubs) if (hub.me.id.equals(userId)) hub.send(frame);
    }

    private boolean canChat(User u, String conv) {
        if (conv == null) return false;
        if (conv.startsWith("c:")) {
            Crew c = crews.get(conv.substring(2));
            return c != null && c.members.containsKey(u.id);
        }
        String[] ids = conv.startsWith("d:") ? conv.substring(2).split(":") : new String[0];
        if (ids.length != 2 || !(ids[0].equals(u.id) || ids[1].equals(u.id))) return false;
        String other = ids[0].equals(u.id) ? ids[1] : ids[0];
        return u.friends.containsKey(other);
    }

    private Set<String> audience(String conv) {
        Set<String> out = new LinkedHashSet<>();
        if (conv.startsWith("c:")) {
            Crew c = crews.get(conv.substring(2));
            if (c != null) out.addAll(c.members.keySet());
        } else {
            for (String id : conv.substring(2).split(":")) out.add(id);
        }
        return out;
    }

    private void toConv(String conv, JsonObject frame, Hub except) {
        for (String uid : audience(conv)) for (Hub hub : hubs) if (hub.me.id.equals(uid) && hub != except) hub.send(frame);
    }

    private JsonObject message(String conv, long id) {
        for (JsonObject m : chats.getOrDefault(conv, List.of())) if (num(m, "id") == id) return m;
        return null;
    }

    /** Stores a message and hands it to the conversation; returns it, or null when refused. */
    private JsonObject postMessage(User from, JsonObject in, Hub via) {
        String conv = str(in, "conv");
        if (!canChat(from, conv)) return null;
        String text = str(in, "text"), sticker = str(in, "sticker");
        if (sticker == null && (text == null || text.trim().isEmpty() || text.length() > 4000)) return null;
        long id = Math.max(System.currentTimeMillis(), lastMessage + 1);
        lastMessage = id;
        JsonObject m = obj("conv", conv);
        m.addProperty("id", id);
        m.addProperty("from", from.id);
        if (sticker != null) m.addProperty("sticker", sticker);
        else m.addProperty("text", text);
        m.addProperty("mac", Base64.getUrlEncoder().withoutPadding().encodeToString(random(12)));
        if (str(in, "nonce") != null) m.addProperty("nonce", str(in, "nonce"));
        JsonObject quoted = obj(obj(in, "reply"), "msg");
        JsonObject original = quoted == null ? null : message(conv, num(quoted, "id"));
        if (original != null) {
            JsonObject reply = obj("id", num(original, "id"));
            reply.addProperty("from", str(original, "from"));
            m.add("reply", reply);
            m.addProperty("rmac", str(original, "mac"));
        }
        m.add("reactions", new JsonArray());
        chats.computeIfAbsent(conv, k -> new ArrayList<>()).add(m);
        JsonObject f = new JsonObject();
        f.addProperty("t", "chat");
        f.add("msg", m.deepCopy());
        toConv(conv, f, via);
        return m;
    }

    /** One client frame on the presence socket; returns the reply (with its rid), or null. */
    private JsonObject onFrame(Hub hub, JsonObject in) {
        User me = hub.me;
        String t = str(in, "t");
        if (t == null) return null;
        switch (t) {
            case "chat": {
                if (!canChat(me, str(in, "conv"))) return errorFrame("chat_not_permitted");
                JsonObject m = postMessage(me, in, hub);
                return m == null ? errorFrame("chat_rejected") : wrapped("msg", m.deepCopy());
            }
            case "chat_edit":
            case "chat_delete": {
                JsonObject ref = obj(in, "msg");
                String conv = str(ref, "conv");
                JsonObject m = conv == null ? null : message(conv, num(ref, "id"));
                if (m == null) return errorFrame("message_not_found");
                if (!me.id.equals(str(m, "from"))) return errorFrame("chat_not_permitted");
                if (t.equals("chat_delete")) {
                    chats.get(conv).remove(m);
                    JsonObject f = frame("chat_deleted", "conv", conv);
                    f.addProperty("id", num(m, "id"));
                    f.addProperty("by", me.id);
                    f.addProperty("at", now());
                    toConv(conv, f, hub);
                    return new JsonObject();
                }
                String text = str(in, "text");
                if (text == null || text.trim().isEmpty()) return errorFrame("chat_rejected");
                m.addProperty("text", text);
                m.addProperty("editedAt", now());
                JsonObject f = new JsonObject();
                f.addProperty("t", "chat_edited");
                f.add("msg", m.deepCopy());
                toConv(conv, f, hub);
                return wrapped("msg", m.deepCopy());
            }
            case "chat_react": {
                String conv = str(in, "conv"), e = str(in, "e");
                JsonObject m = canChat(me, conv) ? message(conv, num(in, "id")) : null;
                if (m == null || e == null) return errorFrame("message_not_found");
                JsonArray reactions = m.getAsJsonArray("reactions");
                JsonObject entry = null;
                for (JsonElement r : reactions) if (e.equals(str(r.getAsJsonObject(), "e"))) entry = r.getAsJsonObject();
                if (entry == null) {
                    if (reactions.size() >= 20) return errorFrame("chat_reactions_full");
                    entry = obj("e", e);
                    entry.add("by", new JsonArray());
                    reactions.add(entry);
                }
                JsonArray by = entry.getAsJsonArray("by");
                JsonElement mine = new com.google.gson.JsonPrimitive(me.id);
                by.remove(mine);
                if (bool(in, "on")) by.add(mine);
                if (by.size() == 0) reactions.remove(entry);
                JsonObject f = frame("chat_reacted", "conv", conv);
                f.addProperty("id", num(m, "id"));
                f.addProperty("by", me.id);
                f.addProperty("e", e);
                f.addProperty("on", bool(in, "on"));
                f.add("reactions", reactions.deepCopy());
                toConv(conv, f, hub);
                return wrapped("reactions", reactions.deepCopy());
            }
            case "chat_sync": {
                long since = num(in, "since");
                for (Map.Entry<String, List<JsonObject>> e : chats.entrySet()) {
                    if (!audience(e.getKey()).contains(me.id)) continue;
                    JsonArray list = new JsonArray();
                    for (JsonObject m : e.getValue()) if (num(m, "id") > since) list.add(m.deepCopy());
                    if (list.size() == 0) continue;
                    JsonObject f = frame("chat_sync", "conv", e.getKey());
                    f.add("messages", list);
                    hub.send(f);
                }
                JsonObject done = frame("chat_synced", "now", System.currentTimeMillis());
                done.add("rid", in.get("rid"));
                return done;
            }
            case "chat_typing":
            case "chat_read": {
                String conv = str(in, "conv");
                if (!canChat(me, conv)) return errorFrame("chat_not_permitted");
                JsonObject f = frame(t, "conv", conv);
                f.addProperty("by", me.id);
                if (t.equals("chat_read")) f.addProperty("id", num(in, "id"));
                toConv(conv, f, hub);
                return new JsonObject();
            }
            case "status": {
                if ("playing".equals(str(in, "state"))) {
                    JsonObject game = obj("where", str(in, "host") != null ? "other" : "singleplayer");
                    if (str(in, "host") != null) game.addProperty("host", str(in, "host"));
                    if (str(in, "ver") != null) game.addProperty("ver", str(in, "ver"));
                    if (hub.game == null) hub.playingSince = now();
                    hub.game = game;
                } else {
                    hub.voiceOn = !"off".equals(str(in, "voice"));
                }
                presenceChanged(me);
                return new JsonObject();
            }
            case "voice_call": {
                User to = users.get(str(in, "to"));
                if (to == null || !me.friends.containsKey(to.id)) return errorFrame("friend_not_found");
                if (!online(to.id)) return errorFrame("target_not_found");
                VoiceRooms.Room room = voice.call(me, to);
                JsonObject a = obj("room", room.id);
                a.addProperty("ticket", voice.ticket(room, me));
                return a;
            }
            case "voice_decline": {
                voice.decline(me, str(in, "room"));
                return new JsonObject();
            }
            case "plan": {
                String crew = str(in, "crew");
                if (!crews.containsKey(crew) || !crews.get(crew).members.containsKey(me.id)) return errorFrame("team_not_permitted");
                if (num(in, "at") <= now()) return errorFrame("plan_time");
                JsonObject plan = obj("id", "p" + hex(6));
                plan.addProperty("crew", crew);
                plan.addProperty("by", me.id);
                plan.addProperty("at", num(in, "at"));
                plan.addProperty("until", num(in, "at") + 2 * 3600);
                plan.addProperty("createdAt", now());
                plan.add("answers", obj(me.id, "yes"));
                if (str(in, "note") != null) plan.addProperty("note", str(in, "note"));
                plans.put(str(plan, "id"), plan);
                toCrew(crew, wrapped("plan", plan.deepCopy()), "plan");
                return wrapped("plan", plan.deepCopy());
            }
            case "plan_answer":
            case "plan_note":
            case "plan_cancel": {
                JsonObject plan = plans.get(str(in, "plan"));
                String crew = str(plan, "crew");
                if (plan == null || !crews.containsKey(crew) || !crews.get(crew).members.containsKey(me.id)) return errorFrame("plan_not_found");
                if (t.equals("plan_cancel")) {
                    if (!me.id.equals(str(plan, "by")) && !me.id.equals(crews.get(crew).founder)) return errorFrame("team_not_permitted");
                    plans.remove(str(plan, "id"));
                    JsonObject gone = frame("plan_removed", "plan", str(plan, "id"));
                    gone.addProperty("crew", crew);
                    gone.addProperty("by", me.id);
                    toCrew(crew, gone, null);
                    return new JsonObject();
                }
                if (t.equals("plan_answer")) obj(plan, "answers").addProperty(me.id, str(in, "answer"));
                else if (str(in, "note") == null || str(in, "note").isEmpty()) plan.remove("note");
                else plan.addProperty("note", str(in, "note"));
                JsonObject f = wrapped("plan", plan.deepCopy());
                f.addProperty("quiet", true);
                toCrew(crew, f, "plan");
                return wrapped("plan", plan.deepCopy());
            }
            case "call_answer":
            case "call_end": {
                JsonObject call = calls.get(str(in, "call"));
                if (call == null) return errorFrame("call_not_found");
                String crew = arr(call, "crews").get(0).getAsString();
                if (t.equals("call_end")) {
                    if (!me.id.equals(str(call, "from"))) return errorFrame("team_not_permitted");
                    calls.remove(str(call, "id"));
                    JsonObject end = frame("call_end", "call", str(call, "id"));
                    end.addProperty("reason", "ended");
                    toCrew(crew, end, null);
                    return new JsonObject();
                }
                obj(call, "answers").addProperty(me.id, str(in, "answer"));
                JsonObject f = frame("call_answer", "call", str(call, "id"));
                f.addProperty("by", me.id);
                f.addProperty("answer", str(in, "answer"));
                toCrew(crew, f, null);
                return new JsonObject();
            }
            case "chat_unfurl":
                return unfurl(str(in, "url"));
            default:
                return new JsonObject();
        }
    }

    /** A link's card from its page: the site, title, description and picture (as a data URL) the page gives. */
    private JsonObject unfurl(String url) {
        HttpUrl link = url == null ? null : HttpUrl.parse(url);
        if (link == null) return errorFrame("unfurl_failed");
        try {
            Document page = Jsoup.parse(read(link).string(), link.toString());
            JsonObject card = obj("site", meta(page, "og:site_name", link.host()));
            card.addProperty("title", meta(page, "og:title", page.title()));
            card.addProperty("desc", meta(page, "og:description", meta(page, "description", "")));
            HttpUrl image = link.resolve(meta(page, "og:image", ""));
            if (image != null && !image.equals(link)) {
                ResponseBody picture = read(image);
                MediaType type = picture.contentType();
                String kind = type == null ? "" : type.type() + "/" + type.subtype();
                byte[] bytes = picture.bytes();
                if (kind.matches("image/(jpeg|png|webp)")) {
                    card.addProperty("image", "data:" + kind + ";base64," + Base64.getEncoder().encodeToString(bytes));
                    java.awt.image.BufferedImage size = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(bytes));
                    if (size != null) {
                        card.addProperty("w", size.getWidth());
                        card.addProperty("h", size.getHeight());
                    }
                }
            }
            return wrapped("card", card);
        } catch (IOException | RuntimeException e) {
            return errorFrame("unfurl_failed");
        }
    }

    /** The body of a linked page or picture, read where {@link #pagesAt} says. */
    private ResponseBody read(HttpUrl link) throws IOException {
        HttpUrl at = pages == null ? link : pages.newBuilder().encodedPath(link.encodedPath()).encodedQuery(link.encodedQuery()).build();
        Response answer = web.newCall(new Request.Builder().url(at).header("Host", link.host()).build()).execute();
        if (!answer.isSuccessful()) {
            answer.close();
            throw new IOException("HTTP " + answer.code());
        }
        return answer.body();
    }

    /** A page's meta tag (by property or name), or {@code otherwise} when it has none. */
    private static String meta(Document page, String key, String otherwise) {
        Element tag = page.selectFirst("meta[property=\"" + key + "\"], meta[name=\"" + key + "\"]");
        String value = tag == null ? "" : tag.attr("content").trim();
        return value.isEmpty() ? otherwise : value;
    }

    /** One presence WebSocket. */
    final class Hub extends WebSocketListener {
        final Session session;
        final User me;
        final List<String> caps;
        boolean voiceOn = true;
        /** Where the game of this socket's app is, once it said it plays. */
        JsonObject game;
        long playingSince;
        WebSocket ws;

        Hub(Session session, User me, List<String> caps) {
            this.session = session;
            this.me = me;
            this.caps = caps;
        }

        void send(JsonObject frame) {
            if (ws != null) ws.send(frame.toString());
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (SocialStandIn.this) {
                ws = webSocket;
                // The same app opening its socket again replaces the old one; the game's own socket
                // (other capabilities) stands beside the launcher's.
                for (Hub other : hubs) if (other.session == session && other.caps.equals(caps)) other.ws.close(4000, "replaced");
                hubs.add(this);
                JsonObject hello = frame("hello", "now", now());
                hello.addProperty("status", me.status);
                hello.add("caps", strings(caps.toArray(new String[0])));
                JsonObject chat = obj("on", true);
                JsonObject extras = new JsonObject();
                for (String e : new String[] {"replies", "stickers", "reactions", "typing", "reads", "links"}) extras.addProperty(e, true);
                chat.add("extras", extras);
                chat.add("stickers", strings("pl1"));
                hello.add("chat", chat);
                JsonArray friends = new JsonArray(), team = new JsonArray();
                for (String id : me.friends.keySet()) friends.add(presence(users.get(id)));
                for (String id : circle(me)) if (!me.friends.containsKey(id)) team.add(presence(users.get(id)));
                hello.add("friends", friends);
                hello.add("team", team);
                hello.add("invites", new JsonArray());
                JsonArray myCalls = new JsonArray(), myPlans = new JsonArray();
                Set<String> mine = new LinkedHashSet<>(crewsOf(me.id));
                for (JsonObject c : calls.values()) if (mine.contains(arr(c, "crews").get(0).getAsString())) myCalls.add(c.deepCopy());
                for (JsonObject pl : plans.values()) if (mine.contains(str(pl, "crew"))) myPlans.add(pl.deepCopy());
                hello.add("calls", myCalls);
                hello.add("plans", myPlans);
                hello.add("voice", voice.service());
                hello.add("voiceRooms", voice.crewRooms(me));
                send(hello);
                presenceChanged(me);
                voice.ringsFor(me, this);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            synchronized (SocialStandIn.this) {
                JsonObject in;
                try {
                    in = JsonParser.parseString(text).getAsJsonObject();
                } catch (RuntimeException e) {
                    return;
                }
                JsonObject reply = onFrame(this, in);
                if (reply != null && in.has("rid")) {
                    if (!reply.has("t")) reply.addProperty("t", "ack");
                    reply.add("rid", in.get("rid"));
                    send(reply);
                }
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            gone();
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            gone();
        }

        private void gone() {
            synchronized (SocialStandIn.this) {
                if (hubs.remove(this)) {
                    me.lastSeen = now();
                    presenceChanged(me);
                }
            }
        }
    }

    // ---- helpers --------------------------------------------------------------------------------

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private Session session(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        Session s = sessions.get(authorization.substring(7).trim());
        return s != null && users.containsKey(s.user) ? s : null;
    }

    static String challengeOf(String verifier) {
        if (verifier == null) return "";
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String sha256(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    static String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : random(bytes)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static String symbols(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(SYMBOLS.charAt(RANDOM.nextInt(SYMBOLS.length())));
        return sb.toString();
    }

    static JsonObject frame(String t, String key, Object value) {
        JsonObject f = new JsonObject();
        f.addProperty("t", t);
        if (value instanceof Number) f.addProperty(key, (Number) value);
        else f.addProperty(key, String.valueOf(value));
        return f;
    }

    static JsonObject errorFrame(String code) {
        return frame("error", "code", code);
    }

    static JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof Boolean) o.addProperty(key, (Boolean) value);
        else if (value instanceof Number) o.addProperty(key, (Number) value);
        else o.addProperty(key, (String) value);
        return o;
    }

    static JsonObject wrapped(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    static JsonArray strings(String... values) {
        JsonArray a = new JsonArray();
        for (String v : values) a.add(v);
        return a;
    }

    static MockResponse ok(JsonObject o) {
        return new MockResponse().setResponseCode(200).setHeader("Content-Type", "application/json").setBody(o.toString());
    }

    static MockResponse error(int status, String code) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json")
            .setBody(wrapped("error", obj("code", code)).toString());
    }

    private static JsonObject body(RecordedRequest request) {
        if (request.getBodySize() <= 0) return null;
        String text = request.getBody().clone().readString(StandardCharsets.UTF_8);
        try {
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Map<String, String> query(String q) {
        return form(q);
    }

    private static Map<String, String> form(String q) {
        Map<String, String> out = new HashMap<>();
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static List<String> list(String csv) {
        List<String> out = new ArrayList<>();
        if (csv != null) for (String s : csv.split(",")) if (!s.isEmpty()) out.add(s);
        return out;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    static long num(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        try {
            return e != null && e.isJsonPrimitive() ? e.getAsLong() : 0;
        } catch (NumberFormatException bad) {
            return 0;
        }
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() && e.getAsBoolean();
    }

    static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static boolean isUser(String id) {
        return id != null && USER.matcher(id).matches();
    }
}
