/*
 * Serves each HTTP request through a dispatcher that turns any runtime exception into a 500
 * "internal" error and otherwise hands the request to route. Route runs under this object's lock.
 * It answers offer, versions and vault-key without a token, then checks the bearer token and the
 * mode, and then branches by path to the account, Plus and socket handlers. A socket joins the
 * shared list when it opens and leaves it on closing or failure. Each state change (changed,
 * console, audit, inventory) is pushed as a JSON frame to the sockets watching that account, and
 * frames meant for the assistant go only to sockets that watched with ai set. Times come from
 * now(), the wall clock in seconds shifted by advance; the action rate limit is the exception and
 * counts real milliseconds.
 */
package stubs.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import stubs.social.SocialStandIn;

/**
 * Stand-in for the cloud AFK service (gg.melnonix.mobile.cloud.CloudApi and CloudLive): the REST API
 * under {@code /api/v1/} and the live WebSocket {@code /api/v1/live}, on loopback, answering from
 * its own state: users signed in by session token, accounts with revisions (If-Match, 412),
 * their machines ("hosts", online or not), console lines, inventory, position, automation, Plus
 * documents with history, orders, approvals, conversations and activity, notification settings,
 * and a per-account rate limit on actions. Secrets are opened and revealed by {@link CloudVault}.
 * The item-data CDN is served under {@code /itemdata/v1/} by {@link ItemDataCdn}.
 * Joined to the social stand-in ({@link #withSocial}), it takes the sessions that service issues
 * and tells the owner's apps its notices (an approval, a stop) as {@code afk_notice} frames on it.
 * An operator (a test or a start command) shapes the state through the public methods.
 */
public final class CloudStandIn implements Closeable {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String CROCKFORD = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    private static final Pattern ACCOUNT_PATH = Pattern.compile("^accounts/(a_[0-9A-HJKMNP-TV-Z]{16})(/.*)?$");

    private final MockWebServer http = new MockWebServer();
    public final CloudVault vault = new CloudVault();
    public final ItemDataCdn itemData = new ItemDataCdn();

    // ---- the service's own state ----------------------------------------------------------
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, JsonObject> users = new HashMap<>();
    private final Map<String, Acct> accounts = new LinkedHashMap<>();
    private final Map<String, Boolean> hosts = new HashMap<>();
    private final Map<String, JsonObject> notify = new HashMap<>();
    private final List<Live> sockets = new CopyOnWriteArrayList<>();
    private String mode = "on";
    private JsonObject maintenance;
    private boolean plusOffered = true;
    /** Start/stop/restart/send per account per minute. */
    private int actionsPerMinute = 10;
    private long clockOffset;
    /** The social service whose sessions this service takes and whose socket carries its notices. */
    private SocialStandIn social;
    /** Order checks per day; server changes per hour; the assistant's allowance per 5 hours and per week. */
    private static final int CHECKS_PER_DAY = 20, SERVER_CHANGES = 3, CAP_5H = 100, CAP_WEEK = 1000;
    private static final long HOUR = 3600, FIVE_HOURS = 5 * HOUR, DAY = 24 * HOUR, WEEK = 7 * DAY;
    /** The most the game server's money allows in one deal. */
    private static final long MAX_DEAL = 100000;

    /** One cloud account of a user, as the service keeps it. */
    static final class Acct {
        String id;
        String owner;
        String name;
        String host = "h1";
        String serverHost;
        int port = 25565;
        String version = "1.21.4";
        String lang = "tr";
        String tier = "plain";
        String desired = "stop";
        JsonObject live = liveOf("stopped", null);
        JsonObject hold;
        JsonObject moderation;
        long createdAt;
        long expiresAt;
        boolean expired;
        long graceUntil;
        long rev = 1;
        JsonObject config = new JsonObject();
        final Map<String, String> secrets = new HashMap<>();
        final List<JsonObject> console = new ArrayList<>();
        final List<Long> actions = new ArrayList<>();
        /** When the server was changed, an order checked, the assistant worked (seconds). */
        final List<Long> serverChanges = new ArrayList<>();
        final List<Long> checks = new ArrayList<>();
        final List<Long> used = new ArrayList<>();
        // live game state
        final Map<Integer, JsonObject> slots = new LinkedHashMap<>();
        JsonObject cursor;
        int held;
        boolean tradeLock;
        /** The inventory setting as the current game session started with it. */
        boolean invLive;
        int x = 100, y = 64, z = -20;
        boolean sneak;
        String doing = "idle";
        JsonObject fishing = autoOf("off", "setting");
        JsonObject mining = autoOf("off", "setting");
        // Plus
        JsonObject plusConfig;
        long aiRev = 1;
        final List<JsonObject> history = new ArrayList<>();
        final Map<String, JsonObject> approvals = new LinkedHashMap<>();
        final Map<String, List<JsonObject>> inbox = new LinkedHashMap<>();
        final Map<String, Long> handoff = new HashMap<>();
        final List<JsonObject> audit = new ArrayList<>();
        final List<JsonObject> receipts = new ArrayList<>();
        String aiState = "on";
        long spent;
    }

    // ---- lifecycle ----------------------------------------------------------------------

    public CloudStandIn start() throws IOException {
        http.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return route(request);
                } catch (RuntimeException e) {
                    return error(500, "internal", null);
                }
            }
        });
        http.start(InetAddress.getLoopbackAddress(), 0);
        return this;
    }

    /** The API base the app is pointed at (CloudDebug's cloudUrl). */
    public String base() {
        return http.url("/api/v1/").toString();
    }

    /** The item-data CDN base (CloudDebug's cloudItemData). */
    public String itemDataBase() {
        return http.url("/itemdata/v1/").toString();
    }

    public int requestCount() {
        return http.getRequestCount();
    }

    @Override
    public void close() throws IOException {
        for (Live live : sockets) live.ws.close(1001, null);
        http.shutdown();
    }

    // ---- operator -----------------------------------------------------------------------

    /** Takes the sessions the social service issues, and tells the owners' apps notices through it. */
    public synchronized CloudStandIn withSocial(SocialStandIn social) {
        this.social = social;
        return this;
    }

    /** Accepts a session token (as the social sign-in issued it) for a user. */
    public synchronized void signIn(String token, String userId, String username) {
        tokens.put(token, userId);
        users.put(userId, userView(userId, username));
    }

    private static JsonObject userView(String userId, String username) {
        JsonObject user = new JsonObject();
        user.addProperty("id", userId);
        user.addProperty("username", username);
        user.addProperty("displayName", username);
        return user;
    }

    /** Signs a token out: its calls answer 401 and its sockets close with 4001. */
    public synchronized void signOut(String token) {
        tokens.remove(token);
        for (Live live : sockets) if (token.equals(live.token)) live.ws.close(4001, "signed out");
    }

    /** on, paused (maintenance) or off. */
    public synchronized void mode(String mode, String maintenanceTr, String maintenanceEn) {
        this.mode = mode;
        maintenance = null;
        if (maintenanceTr != null) {
            maintenance = new JsonObject();
            maintenance.addProperty("tr", maintenanceTr);
            maintenance.addProperty("en", maintenanceEn);
        }
    }

    public synchronized void plusOffered(boolean offered) {
        plusOffered = offered;
    }

    public synchronized void actionsPerMinute(int n) {
        actionsPerMinute = n;
    }

    /** Moves the service's clock (seconds). */
    public synchronized void advance(long seconds) {
        clockOffset += seconds;
    }

    /** A new paid account of a user, 30 days left, on a game server; returns its id. */
    public synchronized String addAccount(String owner, String name, String serverHost, String tier) {
        Acct a = new Acct();
        a.id = "a_" + crockford(16);
        a.owner = owner;
        a.name = name;
        a.serverHost = serverHost;
        a.tier = tier;
        a.createdAt = now();
        a.expiresAt = now() + 30 * 86400L;
        JsonObject afk = new JsonObject();
        afk.addProperty("enabled", true);
        afk.addProperty("delayMin", 60);
        afk.addProperty("delayMax", 90);
        a.config.add("antiAfk", afk);
        a.config.add("commands", new JsonArray());
        a.config.add("rules", new JsonArray());
        a.config.add("inventory", enabled(false));
        a.config.add("movement", enabled(false));
        hosts.putIfAbsent(a.host, true);
        item(a, 36, "minecraft:diamond_pickaxe", 1);
        item(a, 37, "minecraft:fishing_rod", 1);
        item(a, 9, "minecraft:cobblestone", 64);
        item(a, 10, "minecraft:bread", 12);
        if ("plus".equals(tier)) {
            a.plusConfig = defaultPlus();
            saveHistory(a, "you");
        }
        accounts.put(a.id, a);
        return a.id;
    }

    /** The account's JSON as the API serves it. */
    public synchronized JsonObject account(String id) {
        return view(accounts.get(id));
    }

    public synchronized void expire(String id) {
        Acct a = accounts.get(id);
        a.expired = true;
        a.expiresAt = now() - 60;
        a.graceUntil = now() + 7 * 86400L;
        a.desired = "stop";
        a.live = liveOf("stopped", null);
        a.rev++;
        changed(a);
    }

    /** Holds an account (kind cause/server/restricted/paused/noHost) with a cause code. */
    public synchronized void hold(String id, String kind, String cause) {
        Acct a = accounts.get(id);
        a.hold = new JsonObject();
        a.hold.addProperty("kind", kind);
        if (cause != null) a.hold.addProperty("cause", cause);
        a.hold.addProperty("at", now());
        a.desired = "stop";
        a.live = liveOf("stopped", cause);
        a.rev++;
        changed(a);
        Map<String, String> data = new LinkedHashMap<>();
        data.put("acct", a.id);
        data.put("name", a.name);
        if (cause != null) data.put("cause", cause);
        tell(a, "n_" + crockford(16), "stopped", "afk_alert", data);
    }

    /** Takes a machine offline or back; its sockets hear it. */
    public synchronized void hostOnline(String host, boolean online) {
        hosts.put(host, online);
        JsonObject f = frame("host", null);
        f.addProperty("online", online);
        for (Live live : sockets) if (host.equals(live.host)) live.send(f);
    }

    /** A line the game server says to an account (chat from a player when {@code who} is set). */
    public synchronized void say(String id, String text, String who) {
        Acct a = accounts.get(id);
        console(a, text, "n", who != null ? "chat" : "sys", who);
    }

    /** Locks the inventory for a trade: ops answer busy_trade. */
    public synchronized void tradeLock(String id, boolean on) {
        accounts.get(id).tradeLock = on;
    }

    /** Turns a feature (inventory, movement, fishing, mining) on or off in the account's settings. */
    public synchronized void setting(String id, String key, boolean on) {
        Acct a = accounts.get(id);
        JsonObject o = obj(a.config, key);
        if (o == null) a.config.add(key, o = new JsonObject());
        o.addProperty("enabled", on);
        a.rev++;
        autoFromConfig(a);
        changed(a);
    }

    /** Where the account stands. */
    public synchronized int[] position(String id) {
        Acct a = accounts.get(id);
        return new int[]{a.x, a.y, a.z};
    }

    /** The state of an automator ("fishing" or "mining"). */
    public synchronized String autoState(String id, String mode) {
        Acct a = accounts.get(id);
        return str("fishing".equals(mode) ? a.fishing : a.mining, "state", "off");
    }

    /** What the account holds in an inventory slot, or null. */
    public synchronized JsonObject slot(String id, int slot) {
        JsonObject item = accounts.get(id).slots.get(slot);
        return item == null ? null : item.deepCopy();
    }

    /** A deal waiting for the owner's approval; returns its id. */
    public synchronized String addApproval(String id, String item, long qty, long price, String counterpart) {
        Acct a = accounts.get(id);
        JsonObject ap = new JsonObject();
        String ulid = crockford(26);
        ap.addProperty("id", ulid);
        ap.addProperty("acct", id);
        ap.addProperty("kind", "deal");
        JsonObject deal = new JsonObject();
        deal.addProperty("side", "buy");
        deal.addProperty("item", item);
        deal.addProperty("qty", qty);
        deal.addProperty("price", price);
        deal.addProperty("pay", "money");
        ap.add("deal", deal);
        ap.addProperty("counterpart", counterpart);
        JsonArray why = new JsonArray();
        why.add("above");
        ap.add("why", why);
        ap.addProperty("createdAt", now());
        ap.addProperty("expiresAt", now() + 600);
        ap.addProperty("state", "pending");
        a.approvals.put(ulid, ap);
        audit(a, "ask_owner", counterpart, item, qty, price, null);
        JsonObject f = frame("aiapproval", id);
        f.add("approval", ap.deepCopy());
        broadcast(a, f, true);
        tell(a, "n_" + ulid, "approval", "afk_deal", approvalData(a, ap));
        return ulid;
    }

    /** A Plus account whose assistant waits for its first setup. */
    public synchronized void plusReady(String id) {
        accounts.get(id).plusConfig.addProperty("ready", true);
    }

    public synchronized JsonObject plusConfig(String id) {
        return accounts.get(id).plusConfig.deepCopy();
    }

    /** The data of the push the service sends the owner's phones about a pending approval. */
    public synchronized Map<String, String> approvalPush(String id, String ulid) {
        Acct a = accounts.get(id);
        Map<String, String> push = new LinkedHashMap<>();
        push.put("v", "1");
        push.put("type", "afk");
        push.put("id", "n_" + ulid);
        push.put("event", "approval");
        push.put("kind", "afk_deal");
        push.put("at", String.valueOf(now()));
        push.put("to", a.owner);
        push.putAll(approvalData(a, a.approvals.get(ulid)));
        return push;
    }

    /** What a notice about an approval says: the account, the deal and until when it waits. */
    private static Map<String, String> approvalData(Acct a, JsonObject ap) {
        JsonObject deal = obj(ap, "deal");
        Map<String, String> d = new LinkedHashMap<>();
        d.put("acct", a.id);
        d.put("name", a.name);
        d.put("approval", str(ap, "id", ""));
        d.put("item", str(deal, "item", ""));
        d.put("qty", str(deal, "qty", "1"));
        d.put("price", str(deal, "price", "0"));
        d.put("expires", str(ap, "expiresAt", "0"));
        return d;
    }

    /** Tells the owner's apps a notice on the social socket, unless the owner turned its event off. */
    private void tell(Acct a, String id, String event, String kind, Map<String, String> data) {
        JsonObject events = obj(notify.computeIfAbsent(a.owner, k -> defaultNotify()), "events");
        if (social == null || !bool(events, event)) return;
        JsonObject n = new JsonObject();
        n.addProperty("id", id);
        n.addProperty("event", event);
        n.addProperty("kind", kind);
        n.addProperty("priority", "high");
        n.addProperty("at", now());
        JsonObject d = new JsonObject();
        data.forEach(d::addProperty);
        n.add("data", d);
        JsonObject f = frame("afk_notice", null);
        f.add("notice", n);
        social.tell(a.owner, f);
    }

    /** A user's notification settings as the service keeps them. */
    public synchronized JsonObject notifySettings(String user) {
        return notify.computeIfAbsent(user, k -> defaultNotify()).deepCopy();
    }

    public synchronized JsonObject approval(String id, String ulid) {
        return accounts.get(id).approvals.get(ulid).deepCopy();
    }

    /** A player writes to a Plus account. */
    public synchronized void playerWrites(String id, String player, String text) {
        Acct a = accounts.get(id);
        JsonObject line = new JsonObject();
        line.addProperty("at", now());
        line.addProperty("from", "them");
        line.addProperty("text", text);
        line.addProperty("unread", true);
        a.inbox.computeIfAbsent(player, k -> new ArrayList<>()).add(line);
        audit(a, "pm_in", player, null, null, null, null);
        // The running assistant takes the line up, from its allowance, unless the owner has the talk.
        if (a.plusConfig != null && "on".equals(str(ai(a), "state", "")) && !a.handoff.containsKey(player)) {
            a.used.add(now());
            changed(a);
        }
        JsonObject f = frame("aimsg", id);
        f.addProperty("count", unread(a));
        f.addProperty("at", now());
        broadcast(a, f, true);
    }

    /** A finished trade of a Plus account, for its receipts and activity. */
    public synchronized void trade(String id, String side, String item, long qty, long price, String counterpart) {
        Acct a = accounts.get(id);
        JsonObject r = new JsonObject();
        r.addProperty("at", now());
        r.addProperty("side", side);
        r.addProperty("item", item);
        r.addProperty("qty", qty);
        r.addProperty("price", price);
        r.addProperty("pay", "money");
        r.addProperty("currency", "coins");
        r.addProperty("counterpart", counterpart);
        a.receipts.add(0, r);
        if ("buy".equals(side)) a.spent += price;
        audit(a, "trade_done", counterpart, item, qty, price, null);
    }

    /** Lines the socket got from the app (its frames), for a test to read. */
    public final List<String> frames = new CopyOnWriteArrayList<>();

    /** Paths (as "offer" or "accounts") whose next answer is malformed: it declares a negative length. */
    public final Set<String> malformed = ConcurrentHashMap.newKeySet();

    /** What the game server received from an account (sent lines, opened secrets). */
    public final List<String> received = new CopyOnWriteArrayList<>();

    // ---- routing ------------------------------------------------------------------------

    private synchronized MockResponse route(RecordedRequest request) {
        String full = request.getPath();
        if (full.startsWith("/itemdata/v1/")) return itemData.serve(full.substring("/itemdata/v1/".length()));
        if (!full.startsWith("/api/v1/")) return error(404, "not_found", null);
        String rest = full.substring("/api/v1/".length());
        String path = rest.contains("?") ? rest.substring(0, rest.indexOf('?')) : rest;
        Map<String, String> query = query(rest);
        String method = request.getMethod();
        if (malformed.remove(path)) return ok(new JsonObject()).setHeader("Content-Length", "-5");
        if ("GET".equals(method) && "offer".equals(path)) return ok(offer());
        if ("GET".equals(method) && "versions".equals(path)) return ok(versions());
        if ("GET".equals(method) && "vault-key".equals(path)) {
            JsonObject o = new JsonObject();
            o.addProperty("kid", vault.kid);
            o.addProperty("alg", CloudVault.SUITE);
            o.addProperty("publicKey", vault.publicKey());
            return ok(o);
        }
        String user = user(request.getHeader("Authorization"));
        if ("live".equals(path)) return live(request, user, query);
        if (user == null) return error(401, "signed_out", null);
        if ("off".equals(mode)) return error(503, "unavailable", null);
        JsonObject body = body(request);
        if ("me".equals(path)) return ok(me(user));
        if ("me/notifications".equals(path)) {
            if ("PUT".equals(method)) notify.put(user, body);
            return ok(notify.computeIfAbsent(user, k -> defaultNotify()));
        }
        if ("me/plus/report".equals(path)) return ok(report(user));
        if ("accounts".equals(path)) {
            JsonObject o = new JsonObject();
            JsonArray list = new JsonArray();
            for (Acct a : accounts.values()) if (a.owner.equals(user)) list.add(view(a));
            o.add("accounts", list);
            o.addProperty("now", now());
            return ok(o);
        }
        Matcher m = ACCOUNT_PATH.matcher(path);
        if (!m.matches()) return error(404, "not_found", null);
        Acct a = accounts.get(m.group(1));
        if (a == null || !a.owner.equals(user)) return error(404, "not_found", null);
        String tail = m.group(2) == null ? "" : m.group(2);
        String ifMatch = request.getHeader("If-Match");
        if (tail.isEmpty()) {
            if ("PATCH".equals(method)) return patch(a, body, ifMatch);
            return ok(wrap("account", view(a)));
        }
        if (tail.equals("/start") || tail.equals("/stop") || tail.equals("/restart")) {
            return act(a, tail.substring(1));
        }
        if (tail.equals("/send")) return send(a, body);
        if (tail.equals("/logs")) return logs(a, query);
        if (tail.equals("/reveal")) return reveal(a, body);
        if (tail.equals("/refusal-report")) return ok(new JsonObject());
        if (tail.startsWith("/plus")) return plus(a, method, tail.substring("/plus".length()), body, query, ifMatch);
        return error(404, "not_found", null);
    }

    // ---- accounts -----------------------------------------------------------------------

    private MockResponse patch(Acct a, JsonObject body, String ifMatch) {
        if (!("\"" + a.rev + "\"").equals(ifMatch)) return error(412, "rev_conflict", null);
        if (body == null) return error(400, "invalid", null);
        String host = a.serverHost;
        int port = a.port;
        JsonObject server = obj(body, "server");
        if (server != null) {
            host = str(server, "host", host);
            port = server.has("port") ? server.get("port").getAsInt() : port;
        }
        boolean moved = !host.equals(a.serverHost) || port != a.port;
        if (moved && within(a.serverChanges, HOUR) >= SERVER_CHANGES) return error(409, "server_change_limit", null);
        JsonObject config = obj(body, "config");
        Map<String, String> secrets = new HashMap<>(a.secrets);
        if (config != null) {
            // Sealed rows open here, bound to the server the account will be on.
            for (String list : new String[]{"commands", "rules"}) {
                JsonArray rows = config.has(list) ? config.getAsJsonArray(list) : new JsonArray();
                for (JsonElement e : rows) {
                    JsonObject row = e.getAsJsonObject();
                    JsonObject payload = "rules".equals(list) ? obj(row, "reply") : row;
                    String rowId = str(row, "id", "");
                    if (payload == null || !bool(payload, "secret")) continue;
                    if (bool(payload, "keep")) {
                        if (!secrets.containsKey(rowId)) return issue("secret_unreadable", "secret", rowId);
                        continue;
                    }
                    String plain = vault.open(str(payload, "sealed", null),
                            CloudVault.sealAad(a.owner, a.id, rowId, host, port));
                    if (plain == null) return issue("secret_unreadable", "secret", rowId);
                    secrets.put(rowId, plain);
                }
            }
        }
        if (body.has("name")) a.name = body.get("name").getAsString();
        if (moved) {
            a.serverHost = host;
            a.port = port;
            a.serverChanges.add(now());
        }
        if (body.has("version")) a.version = body.get("version").getAsString();
        if (body.has("lang")) a.lang = body.get("lang").getAsString();
        if (config != null) {
            for (Map.Entry<String, JsonElement> e : config.entrySet()) a.config.add(e.getKey(), e.getValue().deepCopy());
            a.secrets.clear();
            a.secrets.putAll(secrets);
            if (a.hold != null && "cause".equals(str(a.hold, "kind", "")) ) a.hold = null;
            autoFromConfig(a);
        }
        a.rev++;
        changed(a);
        sendInventory(a);
        return ok(wrap("account", view(a)));
    }

    private MockResponse act(Acct a, String action) {
        MockResponse limited = rateLimited(a);
        if (limited != null) return limited;
        if (a.expired) return error(409, "account_expired", null);
        if (!online(a) && !"stop".equals(action)) return error(409, "host_offline", null);
        switch (action) {
            case "start":
            case "restart":
                a.invLive = enabledIn(a.config, "inventory");
                a.desired = "run";
                a.hold = null;
                a.live = liveOf("online", now());
                console(a, "Connecting to " + a.serverHost + ":" + a.port + "…", "n", "sys", null);
                console(a, a.name + " joined the game", "n", "sys", null);
                break;
            default:
                a.desired = "stop";
                a.live = liveOf("stopped", "user");
                console(a, a.name + " left the game", "n", "sys", null);
        }
        autoFromConfig(a);
        changed(a);
        sendInventory(a);
        return ok(wrap("account", view(a)));
    }

    private MockResponse send(Acct a, JsonObject body) {
        MockResponse limited = rateLimited(a);
        if (limited != null) return limited;
        if (!online(a)) return error(409, "host_offline", null);
        if (!"online".equals(str(a.live, "state", ""))) return error(409, "not_running", null);
        String line = body == null ? null : str(body, "line", null);
        if (line == null && body != null && body.has("sealed")) {
            line = vault.open(str(body, "sealed", null),
                    CloudVault.sealAad(a.owner, a.id, "console", a.serverHost, a.port));
            if (line == null) return issue("secret_unreadable", "line", null);
            received.add(line);
            // The console never shows a sealed line's words.
            console(a, line.split(" ")[0] + " ••••", "s", null, null);
            return ok(new JsonObject());
        }
        if (line == null || line.isEmpty()) return issue("invalid_command", "line", null);
        received.add(line);
        console(a, line, "s", line.startsWith("/") ? null : "chat", line.startsWith("/") ? null : a.name);
        return ok(new JsonObject());
    }

    private MockResponse logs(Acct a, Map<String, String> query) {
        long from = num(query.get("from"), 0);
        long to = num(query.get("to"), Long.MAX_VALUE);
        int limit = (int) num(query.get("limit"), 500);
        JsonArray lines = new JsonArray();
        for (JsonObject l : a.console) {
            long at = l.get("at").getAsLong();
            if (at >= from && at <= to && lines.size() < limit) lines.add(l.deepCopy());
        }
        JsonObject o = new JsonObject();
        o.add("lines", lines);
        o.add("next", JsonNull.INSTANCE);
        return ok(o);
    }

    private MockResponse reveal(Acct a, JsonObject body) {
        if (!online(a)) return error(409, "host_offline", null);
        String rowId = str(body, "rowId", "");
        String secret = a.secrets.get(rowId);
        if (secret == null) return error(409, "secret_unreadable", null);
        String nonce = crockford(16);
        String revealed = CloudVault.sealTo(str(body, "pub", ""), secret,
                CloudVault.revealAad(a.owner, a.id, rowId, nonce));
        if (revealed == null) return error(400, "invalid", null);
        JsonObject o = new JsonObject();
        o.addProperty("rowId", rowId);
        o.addProperty("nonce", nonce);
        o.addProperty("revealed", revealed);
        return ok(o);
    }

    private MockResponse rateLimited(Acct a) {
        long now = System.currentTimeMillis();
        a.actions.removeIf(t -> t < now - 60_000);
        if (a.actions.size() >= actionsPerMinute) {
            long wait = Math.max(1, (a.actions.get(0) + 60_000 - now) / 1000);
            JsonObject extra = new JsonObject();
            extra.addProperty("retryAfter", wait);
            return error(429, "rate_limited", extra).setHeader("Retry-After", wait);
        }
        a.actions.add(now);
        return null;
    }

    private boolean online(Acct a) {
        return hosts.getOrDefault(a.host, true);
    }

    // ---- Plus ---------------------------------------------------------------------------

    private MockResponse plus(Acct a, String method, String tail, JsonObject body, Map<String, String> query,
            String ifMatch) {
        if (!"plus".equals(a.tier) || a.plusConfig == null) return error(409, "plus_not_active", null);
        if (a.expired) return error(409, "account_expired", null);
        switch (tail) {
            case "":
                if ("PUT".equals(method)) {
                    if (!("\"" + a.aiRev + "\"").equals(ifMatch)) return error(412, "rev_conflict", null);
                    JsonObject config = obj(body, "config");
                    if (config == null) config = body;
                    config = config.deepCopy();
                    // No money limit may pass what one deal can hold on the server.
                    JsonObject limits = obj(config, "limits");
                    for (String key : new String[]{"perDealMax", "dailySpendMax", "totalBudget", "approvalAbove",
                            "newCounterpartApprovalAbove", "balanceFloor"}) {
                        if (limits != null && limits.has(key) && limits.get(key).isJsonPrimitive()
                                && limits.get(key).getAsDouble() > MAX_DEAL) {
                            JsonObject extra = new JsonObject();
                            extra.addProperty("field", "limits." + key);
                            extra.addProperty("reason", "range");
                            return error(422, "invalid_plus_config", extra);
                        }
                    }
                    // The settings are written; orders and custom items stay as they are.
                    for (String kept : new String[]{"orders", "customItems"}) {
                        if (!config.has(kept) && a.plusConfig.has(kept)) config.add(kept, a.plusConfig.get(kept));
                    }
                    a.plusConfig = config;
                    a.aiRev++;
                    saveHistory(a, "you");
                }
                return ok(plusDoc(a));
            case "/control": {
                String action = str(body, "action", "");
                if ("pause".equals(action)) a.aiState = "paused";
                else if ("resume".equals(action)) {
                    a.aiState = "on";
                    a.plusConfig.remove("ready");
                }
                else if ("reset_spent".equals(action)) a.spent = 0;
                else return error(400, "invalid", null);
                changed(a);
                return ok(wrap("ai", ai(a)));
            }
            case "/quota":
                return ok(quota(a));
            case "/downgrade":
                if ("POST".equals(method)) {
                    a.tier = "plain";
                    a.expiresAt += 86400L * 5;
                    a.rev++;
                    changed(a);
                    return ok(wrap("account", view(a)));
                } else {
                    JsonObject o = new JsonObject();
                    o.addProperty("allowed", true);
                    o.addProperty("plainGainSeconds", 86400L * 5);
                    o.addProperty("retryAfter", 0);
                    return ok(o);
                }
            case "/approvals": {
                JsonArray list = new JsonArray();
                for (JsonObject ap : a.approvals.values()) if ("pending".equals(str(ap, "state", ""))) list.add(ap.deepCopy());
                return ok(wrap("approvals", list));
            }
            case "/audit": {
                JsonArray items = new JsonArray();
                Long before = query.containsKey("before") ? num(query.get("before"), 0) : null;
                int limit = (int) num(query.get("limit"), 50);
                for (int i = a.audit.size() - 1; i >= 0 && items.size() < limit; i--) {
                    JsonObject e = a.audit.get(i);
                    if (before == null || e.get("s").getAsLong() < before) items.add(e.deepCopy());
                }
                JsonObject o = new JsonObject();
                o.add("items", items);
                o.addProperty("more", false);
                o.addProperty("from", now() - 7 * 86400L);
                return ok(o);
            }
            case "/receipts": {
                JsonArray list = new JsonArray();
                for (JsonObject r : a.receipts) list.add(r.deepCopy());
                JsonObject o = wrap("receipts", list);
                o.add("next", JsonNull.INSTANCE);
                return ok(o);
            }
            case "/receipts/summary":
                return ok(summary(a));
            case "/history": {
                JsonArray list = new JsonArray();
                for (int i = a.history.size() - 1; i >= 0; i--) list.add(a.history.get(i).deepCopy());
                return ok(wrap("entries", list));
            }
            case "/orders/check":
                if (within(a.checks, DAY) >= CHECKS_PER_DAY) return error(429, "rate_limited", null);
                a.checks.add(now());
                return ok(check(a, str(body, "text", "")));
            case "/orders":
                if (!("\"" + a.aiRev + "\"").equals(ifMatch)) return error(412, "rev_conflict", null);
                return order(a, null, obj(body, "order"), false);
            case "/items/pick": {
                JsonObject slot = a.slots.get(body.get("slot").getAsInt());
                if (slot == null || !str(slot, "id", "").equals(str(body, "id", ""))) return error(409, "invalid", null);
                JsonObject pick = new JsonObject();
                pick.addProperty("ref", str(slot, "id", ""));
                pick.addProperty("name", str(slot, "id", ""));
                return ok(wrap("pick", pick));
            }
            case "/inbox": {
                JsonArray threads = new JsonArray();
                for (Map.Entry<String, List<JsonObject>> e : a.inbox.entrySet()) {
                    List<JsonObject> lines = e.getValue();
                    JsonObject last = lines.get(lines.size() - 1);
                    JsonObject t = new JsonObject();
                    t.addProperty("name", e.getKey());
                    t.addProperty("lastAt", last.get("at").getAsLong());
                    JsonObject lastView = new JsonObject();
                    lastView.addProperty("from", str(last, "from", ""));
                    lastView.addProperty("text", str(last, "text", ""));
                    t.add("last", lastView);
                    int unread = 0;
                    for (JsonObject l : lines) if (bool(l, "unread")) unread++;
                    t.addProperty("unread", unread);
                    t.addProperty("state", a.handoff.containsKey(e.getKey()) ? "handoff" : "bot");
                    threads.add(t);
                }
                JsonObject o = wrap("threads", threads);
                o.add("next", JsonNull.INSTANCE);
                return ok(o);
            }
            default:
                break;
        }
        Matcher ap = Pattern.compile("^/approvals/([0-9A-HJKMNP-TV-Z]{26})$").matcher(tail);
        if (ap.matches()) return decide(a, ap.group(1), body);
        Matcher ord = Pattern.compile("^/orders/([a-z0-9]{1,8})$").matcher(tail);
        if (ord.matches()) {
            if (!("\"" + a.aiRev + "\"").equals(ifMatch)) return error(412, "rev_conflict", null);
            return order(a, ord.group(1), body, "DELETE".equals(method));
        }
        Matcher th = Pattern.compile("^/inbox/([A-Za-z0-9_]{3,16})(/read|/handoff)?$").matcher(tail);
        if (th.matches()) return thread(a, th.group(1), th.group(2), method, body);
        Matcher hi = Pattern.compile("^/history/(\\d+)/restore$").matcher(tail);
        if (hi.matches()) {
            if (!("\"" + a.aiRev + "\"").equals(ifMatch)) return error(412, "rev_conflict", null);
            long rev = Long.parseLong(hi.group(1));
            for (JsonObject h : a.history) {
                if (h.get("aiRev").getAsLong() == rev) {
                    JsonArray orders = a.plusConfig.has("orders") ? a.plusConfig.getAsJsonArray("orders").deepCopy() : null;
                    a.plusConfig = h.getAsJsonObject("config").deepCopy();
                    if (orders != null) a.plusConfig.add("orders", orders);
                    a.aiRev++;
                    saveHistory(a, "restore");
                    return ok(plusDoc(a));
                }
            }
            return error(404, "not_found", null);
        }
        return error(404, "not_found", null);
    }

    private MockResponse decide(Acct a, String ulid, JsonObject body) {
        JsonObject ap = a.approvals.get(ulid);
        if (ap == null) return error(404, "approval_not_found", null);
        if (!"pending".equals(str(ap, "state", ""))) return error(409, "approval_closed", null);
        boolean approve = "approve".equals(str(body, "decision", ""));
        ap.addProperty("state", approve ? "approved" : "rejected");
        if (approve && body.has("maxPrice")) ap.addProperty("maxPrice", body.get("maxPrice").getAsLong());
        JsonObject deal = obj(ap, "deal");
        audit(a, approve ? "owner_ok" : "owner_no", str(ap, "counterpart", null), str(deal, "item", null),
                deal.get("qty").getAsLong(), deal.get("price").getAsLong(), null);
        changed(a);
        return ok(wrap("approval", ap.deepCopy()));
    }

    private MockResponse order(Acct a, String oid, JsonObject change, boolean delete) {
        JsonArray orders = a.plusConfig.has("orders") ? a.plusConfig.getAsJsonArray("orders") : new JsonArray();
        a.plusConfig.add("orders", orders);
        JsonObject written = null;
        if (oid == null) {
            if (change == null || !change.has("item")) return issue("order_rejected", "item", null);
            written = change.deepCopy();
            written.addProperty("id", crockford(6).toLowerCase(Locale.ROOT));
            orders.add(written);
        } else {
            for (Iterator<JsonElement> it = orders.iterator(); it.hasNext(); ) {
                JsonObject o = it.next().getAsJsonObject();
                if (!oid.equals(str(o, "id", ""))) continue;
                if (delete) it.remove();
                else for (Map.Entry<String, JsonElement> e : change.entrySet()) o.add(e.getKey(), e.getValue().deepCopy());
                written = o;
            }
            if (written == null) return error(404, "not_found", null);
        }
        a.aiRev++;
        saveHistory(a, "you");
        JsonObject o = new JsonObject();
        o.add("config", a.plusConfig.deepCopy());
        if (!delete) o.add("order", written.deepCopy());
        o.addProperty("aiRev", a.aiRev);
        o.addProperty("deferred", false);
        JsonObject f = frame("aiord", a.id);
        f.add("orders", orderViews(a));
        broadcast(a, f, true);
        return ok(o);
    }

    private MockResponse thread(Acct a, String name, String tail, String method, JsonObject body) {
        List<JsonObject> lines = a.inbox.get(name);
        if (lines == null) return error(404, "not_found", null);
        if ("/read".equals(tail)) {
            for (JsonObject l : lines) l.remove("unread");
            JsonObject f = frame("aimsg", a.id);
            f.addProperty("count", unread(a));
            f.addProperty("at", now());
            broadcast(a, f, true);
            return ok(new JsonObject());
        }
        if ("/handoff".equals(tail)) {
            a.handoff.remove(name);
            return ok(new JsonObject());
        }
        if ("POST".equals(method)) {
            String text = str(body, "text", "").trim();
            if (text.isEmpty() || text.length() > 200) {
                JsonObject extra = new JsonObject();
                extra.addProperty("reason", text.isEmpty() ? "empty" : "length");
                return error(400, "invalid_command", extra);
            }
            JsonObject line = new JsonObject();
            line.addProperty("at", now());
            line.addProperty("from", "you");
            line.addProperty("text", text);
            lines.add(line);
            a.handoff.put(name, now() + 600);
            received.add("/msg " + name + " " + text);
            audit(a, "owner_msg", name, null, null, null, null);
            return ok(wrap("line", line.deepCopy()));
        }
        JsonArray out = new JsonArray();
        for (JsonObject l : lines) {
            JsonObject v = l.deepCopy();
            v.remove("unread");
            out.add(v);
        }
        JsonObject o = wrap("lines", out);
        if (a.handoff.containsKey(name)) o.addProperty("handoffUntil", a.handoff.get(name));
        o.addProperty("canReply", true);
        o.add("next", JsonNull.INSTANCE);
        return ok(o);
    }

    /** Reads an order from free text: side, quantity, item, unit price. */
    private JsonObject check(Acct a, String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        JsonObject draft = new JsonObject();
        draft.addProperty("side", lower.contains("sell") || lower.contains("sat") ? "sell" : "buy");
        JsonArray questions = new JsonArray();
        Matcher n = Pattern.compile("(\\d+)").matcher(lower);
        List<Long> numbers = new ArrayList<>();
        while (n.find()) numbers.add(Long.parseLong(n.group(1)));
        String item = itemData.match(lower);
        if (item != null) draft.addProperty("item", item);
        else questions.add("item");
        if (!numbers.isEmpty()) draft.addProperty("qty", numbers.get(0));
        else questions.add("qty");
        draft.addProperty("pay", "money");
        // "for 40 each" prices one item, a bare "for 2560" the whole lot; the price is both the aim
        // and the bound.
        draft.addProperty("unit", lower.contains("each") || lower.contains("tane") ? "each" : "total");
        if (numbers.size() > 1) {
            draft.addProperty("target", numbers.get(1));
            draft.addProperty("limit", numbers.get(1));
        } else {
            questions.add("target");
        }
        JsonObject o = wrap("draft", draft);
        o.add("questions", questions);
        o.add("notes", new JsonArray());
        o.addProperty("left", CHECKS_PER_DAY - within(a.checks, DAY));
        return o;
    }

    /** Records the settings as they are now, under their revision. */
    private void saveHistory(Acct a, String by) {
        JsonObject h = new JsonObject();
        h.addProperty("aiRev", a.aiRev);
        h.addProperty("at", now());
        h.addProperty("by", by);
        h.add("config", a.plusConfig.deepCopy());
        a.history.add(h);
    }

    private JsonObject plusDoc(Acct a) {
        JsonObject o = new JsonObject();
        o.add("config", a.plusConfig.deepCopy());
        o.addProperty("aiRev", a.aiRev);
        JsonObject spent = new JsonObject();
        spent.addProperty("total", a.spent);
        spent.addProperty("today", a.spent);
        o.add("spent", spent);
        JsonObject server = new JsonObject();
        server.addProperty("kind", "verified");
        server.addProperty("mode", "on");
        JsonObject name = new JsonObject();
        name.addProperty("tr", a.serverHost);
        name.addProperty("en", a.serverHost);
        server.add("name", name);
        server.addProperty("trade", "on");
        JsonObject money = new JsonObject();
        JsonObject label = new JsonObject();
        label.addProperty("tr", "altın");
        label.addProperty("en", "coins");
        money.add("label", label);
        money.addProperty("fixed", false);
        money.addProperty("maxDeal", MAX_DEAL);
        money.addProperty("currency", "coins");
        server.add("money", money);
        server.addProperty("mc", a.version);
        o.add("server", server);
        JsonObject rules = new JsonObject();
        rules.addProperty("orderMax", 20);
        rules.addProperty("orderStore", 50);
        rules.addProperty("orders", true);
        rules.addProperty("audit", true);
        rules.addProperty("itemPay", true);
        rules.addProperty("currency", true);
        rules.addProperty("orderMenu", true);
        rules.addProperty("orderDaysDefault", 7);
        rules.addProperty("orderDaysMax", 30);
        rules.addProperty("friendsMax", 20);
        rules.addProperty("textMax", 80);
        rules.addProperty("checksPerDay", CHECKS_PER_DAY);
        rules.addProperty("checksLeft", CHECKS_PER_DAY - within(a.checks, DAY));
        JsonArray timeouts = new JsonArray();
        timeouts.add(5);
        timeouts.add(15);
        timeouts.add(60);
        rules.add("approvalTimeoutMin", timeouts);
        o.add("rules", rules);
        o.add("orders", orderViews(a));
        o.addProperty("asOf", now());
        o.addProperty("ready", true);
        return o;
    }

    private JsonObject orderViews(Acct a) {
        JsonObject views = new JsonObject();
        if (a.plusConfig != null && a.plusConfig.has("orders")) {
            for (JsonElement e : a.plusConfig.getAsJsonArray("orders")) {
                JsonObject v = new JsonObject();
                v.addProperty("status", "looking");
                v.addProperty("got", 0);
                v.addProperty("at", now());
                views.add(str(e.getAsJsonObject(), "id", ""), v);
            }
        }
        return views;
    }

    private JsonObject quota(Acct a) {
        JsonObject o = new JsonObject();
        JsonObject bought = new JsonObject();
        bought.addProperty("remaining", 0);
        o.add("bought", bought);
        JsonObject w5h = new JsonObject();
        int used5 = within(a.used, FIVE_HOURS);
        int usedWeek = within(a.used, WEEK);
        w5h.addProperty("used", used5);
        w5h.addProperty("cap", CAP_5H);
        w5h.addProperty("resetAt", resetAt(a.used, FIVE_HOURS));
        o.add("w5h", w5h);
        JsonObject week = new JsonObject();
        week.addProperty("used", usedWeek);
        week.addProperty("cap", CAP_WEEK);
        week.addProperty("resetAt", resetAt(a.used, WEEK));
        o.add("week", week);
        o.add("gifts", new JsonArray());
        o.addProperty("frozen", false);
        o.addProperty("estReplies", Math.max(0, Math.min(CAP_5H - used5, CAP_WEEK - usedWeek)));
        o.addProperty("pct5", used5 * 100 / CAP_5H);
        o.addProperty("pctWeek", usedWeek * 100 / CAP_WEEK);
        o.addProperty("asOf", now());
        return o;
    }

    private JsonObject summary(Acct a) {
        Map<String, JsonObject> byItem = new LinkedHashMap<>();
        for (JsonObject r : a.receipts) {
            String key = str(r, "side", "") + "|" + str(r, "item", "");
            JsonObject s = byItem.computeIfAbsent(key, k -> {
                JsonObject n = new JsonObject();
                n.addProperty("side", str(r, "side", ""));
                n.addProperty("item", str(r, "item", ""));
                n.addProperty("currency", "coins");
                n.addProperty("deals", 0);
                n.addProperty("qty", 0);
                n.addProperty("total", 0);
                n.addProperty("minUnit", Long.MAX_VALUE);
                n.addProperty("maxUnit", 0);
                return n;
            });
            long qty = r.get("qty").getAsLong();
            long price = r.get("price").getAsLong();
            long unit = qty == 0 ? 0 : price / qty;
            s.addProperty("deals", s.get("deals").getAsLong() + 1);
            s.addProperty("qty", s.get("qty").getAsLong() + qty);
            s.addProperty("total", s.get("total").getAsLong() + price);
            s.addProperty("minUnit", Math.min(s.get("minUnit").getAsLong(), unit));
            s.addProperty("maxUnit", Math.max(s.get("maxUnit").getAsLong(), unit));
            s.addProperty("avgUnit", s.get("qty").getAsLong() == 0 ? 0 : s.get("total").getAsLong() / s.get("qty").getAsLong());
        }
        JsonArray items = new JsonArray();
        byItem.values().forEach(items::add);
        JsonObject o = new JsonObject();
        o.addProperty("from", now() - 7 * 86400L);
        o.addProperty("to", now());
        o.add("items", items);
        o.add("totals", new JsonArray());
        return o;
    }

    private JsonObject report(String user) {
        JsonArray list = new JsonArray();
        for (Acct a : accounts.values()) {
            if (!a.owner.equals(user) || !"plus".equals(a.tier)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", a.id);
            o.addProperty("name", a.name);
            o.addProperty("pms", a.inbox.size());
            long bought = 0, sold = 0, spent = 0, earned = 0;
            for (JsonObject r : a.receipts) {
                if ("buy".equals(str(r, "side", ""))) { bought += r.get("qty").getAsLong(); spent += r.get("price").getAsLong(); }
                else { sold += r.get("qty").getAsLong(); earned += r.get("price").getAsLong(); }
            }
            o.addProperty("bought", bought);
            o.addProperty("sold", sold);
            o.addProperty("spent", spent);
            o.addProperty("earned", earned);
            o.addProperty("currency", "coins");
            list.add(o);
        }
        JsonObject o = wrap("accounts", list);
        o.addProperty("from", now() - 7 * 86400L);
        o.addProperty("to", now());
        return o;
    }

    private JsonObject ai(Acct a) {
        JsonObject ai = new JsonObject();
        boolean ready = a.plusConfig != null && bool(a.plusConfig, "ready");
        // An expired account's assistant does not run.
        ai.addProperty("state", ready || a.expired ? "off" : a.aiState);
        if (ready || a.expired) ai.addProperty("reason", a.expired ? "expired" : "ready");
        int pending = 0;
        for (JsonObject ap : a.approvals.values()) if ("pending".equals(str(ap, "state", ""))) pending++;
        ai.addProperty("pendingApprovals", pending);
        JsonObject quota = new JsonObject();
        quota.addProperty("pct5", within(a.used, FIVE_HOURS) * 100 / CAP_5H);
        quota.addProperty("pctWeek", within(a.used, WEEK) * 100 / CAP_WEEK);
        quota.addProperty("w5hResetAt", resetAt(a.used, FIVE_HOURS));
        quota.addProperty("weekResetAt", resetAt(a.used, WEEK));
        ai.add("quota", quota);
        JsonObject spent = new JsonObject();
        spent.addProperty("total", a.spent);
        spent.addProperty("today", a.spent);
        ai.add("spent", spent);
        ai.addProperty("asOf", now());
        return ai;
    }

    private void audit(Acct a, String k, String who, String item, Long qty, Long price, String reason) {
        JsonObject e = new JsonObject();
        e.addProperty("s", (long) a.audit.size() + 1);
        e.addProperty("t", System.currentTimeMillis() + clockOffset * 1000);
        e.addProperty("k", k);
        if (who != null) e.addProperty("w", who);
        if (item != null) e.addProperty("i", item);
        if (qty != null) e.addProperty("q", qty);
        if (price != null) e.addProperty("p", price);
        if (reason != null) e.addProperty("r", reason);
        a.audit.add(e);
        JsonObject f = frame("aud", a.id);
        JsonArray items = new JsonArray();
        items.add(e.deepCopy());
        f.add("items", items);
        broadcast(a, f, true);
    }

    /** How many of the times (oldest first) fall in the last {@code window} seconds. */
    private int within(List<Long> times, long window) {
        int n = 0;
        for (long t : times) if (t > now() - window) n++;
        return n;
    }

    /** When the window frees again: the oldest time in it leaves it. */
    private long resetAt(List<Long> times, long window) {
        for (long t : times) if (t > now() - window) return t + window;
        return now() + window;
    }

    private static int unread(Acct a) {
        int n = 0;
        for (List<JsonObject> lines : a.inbox.values()) for (JsonObject l : lines) if (bool(l, "unread")) n++;
        return n;
    }

    private static JsonObject defaultPlus() {
        JsonObject c = new JsonObject();
        JsonObject replies = new JsonObject();
        replies.addProperty("scope", "all");
        c.add("replies", replies);
        JsonObject limits = new JsonObject();
        limits.addProperty("perDealMax", 1000);
        limits.addProperty("totalBudget", 10000);
        limits.addProperty("approvalAbove", 500);
        c.add("limits", limits);
        c.add("orders", new JsonArray());
        return c;
    }

    // ---- views --------------------------------------------------------------------------

    private JsonObject offer() {
        JsonObject o = new JsonObject();
        o.addProperty("mode", mode);
        if (maintenance != null) o.add("maintenanceMessage", maintenance.deepCopy());
        JsonObject sales = new JsonObject();
        sales.addProperty("newAccounts", true);
        sales.addProperty("renewals", true);
        o.add("sales", sales);
        JsonArray prices = new JsonArray();
        JsonObject price = new JsonObject();
        price.addProperty("plan", "month");
        price.addProperty("priceTl", "149");
        price.addProperty("days", 30);
        prices.add(price);
        o.add("prices", prices);
        JsonObject stock = new JsonObject();
        stock.addProperty("soldOut", false);
        o.add("stock", stock);
        o.addProperty("renewalWindowDays", 7);
        o.addProperty("graceDays", 7);
        o.addProperty("recommendedVersion", "1.21.4");
        JsonObject limits = new JsonObject();
        limits.addProperty("perPlayerCap", 5);
        limits.addProperty("serverChangesPerHour", SERVER_CHANGES);
        limits.addProperty("maxCommandRows", 10);
        limits.addProperty("maxRules", 10);
        limits.addProperty("minIntervalSec", 60);
        limits.addProperty("minRuleCooldownSec", 10);
        limits.addProperty("chatCooldownSec", 3);
        limits.addProperty("consoleLinesPerMinute", 20);
        limits.addProperty("minDiscordAgeDays", 0);
        o.add("limits", limits);
        if (plusOffered) {
            JsonObject plus = new JsonObject();
            plus.addProperty("mode", "on");
            plus.addProperty("sales", true);
            plus.add("prices", prices.deepCopy());
            plus.add("stock", stock.deepCopy());
            plus.addProperty("refundWindowHours", 48);
            plus.addProperty("termsVersion", 1);
            JsonObject servers = new JsonObject();
            servers.addProperty("any", true);
            servers.add("verified", new JsonArray());
            plus.add("servers", servers);
            JsonObject features = new JsonObject();
            for (String f : new String[]{"inbox", "schedule", "history", "report", "saver"}) features.addProperty(f, true);
            plus.add("features", features);
            o.add("plus", plus);
        }
        JsonObject features = new JsonObject();
        features.addProperty("inventory", "full");
        features.addProperty("consoleKinds", true);
        features.addProperty("placeholders", true);
        features.add("placeholderCommands", new JsonArray());
        features.addProperty("movement", true);
        features.addProperty("fishing", true);
        features.addProperty("mining", true);
        o.add("features", features);
        return o;
    }

    private static JsonObject versions() {
        JsonArray list = new JsonArray();
        for (String v : new String[]{"auto", "1.21.4", "1.20.4", "1.8.9"}) {
            JsonObject o = new JsonObject();
            o.addProperty("value", v);
            o.addProperty("label", "auto".equals(v) ? "Auto" : v);
            list.add(o);
        }
        JsonObject o = wrap("versions", list);
        o.addProperty("recommended", "1.21.4");
        return o;
    }

    private JsonObject me(String user) {
        JsonObject o = new JsonObject();
        o.add("user", users.get(user).deepCopy());
        int count = 0;
        for (Acct a : accounts.values()) if (a.owner.equals(user)) count++;
        JsonObject acc = new JsonObject();
        acc.addProperty("count", count);
        acc.addProperty("cap", 5);
        o.add("accounts", acc);
        JsonObject canBuy = new JsonObject();
        canBuy.addProperty("ok", count < 5);
        o.add("canBuy", canBuy);
        o.addProperty("now", now());
        return o;
    }

    private static JsonObject defaultNotify() {
        JsonObject o = new JsonObject();
        JsonObject events = new JsonObject();
        for (String e : new String[]{"stopped", "renewal", "expired", "found", "approval", "deal_done",
                "deal_failed", "message", "paused", "quota_80", "quota_full", "summary", "weekly",
                "gift_ending", "incident"}) {
            events.addProperty(e, true);
        }
        o.add("events", events);
        JsonObject quiet = new JsonObject();
        quiet.addProperty("enabled", false);
        quiet.addProperty("from", "23:00");
        quiet.addProperty("to", "08:00");
        o.add("quiet", quiet);
        return o;
    }

    private JsonObject view(Acct a) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("name", a.name);
        JsonObject server = new JsonObject();
        server.addProperty("host", a.serverHost);
        server.addProperty("port", a.port);
        o.add("server", server);
        o.addProperty("version", a.version);
        o.addProperty("lang", a.lang);
        o.addProperty("host", a.host);
        o.addProperty("createdAt", a.createdAt);
        o.addProperty("expiresAt", a.expiresAt);
        o.addProperty("expired", a.expired);
        if (a.expired) o.addProperty("graceUntil", a.graceUntil);
        JsonObject renewal = new JsonObject();
        boolean open = a.expiresAt - now() <= 7 * 86400L;
        renewal.addProperty("open", open);
        renewal.addProperty("opensAt", a.expiresAt - 7 * 86400L);
        o.add("renewal", renewal);
        o.addProperty("desired", a.desired);
        if (a.hold != null) o.add("hold", a.hold.deepCopy());
        o.add("live", a.live.deepCopy());
        o.addProperty("everJoined", true);
        o.add("config", configView(a));
        o.addProperty("rev", a.rev);
        JsonObject changes = new JsonObject();
        changes.addProperty("used", within(a.serverChanges, HOUR));
        changes.addProperty("limit", SERVER_CHANGES);
        if (within(a.serverChanges, HOUR) > 0) changes.addProperty("resetAt", resetAt(a.serverChanges, HOUR));
        o.add("serverChanges", changes);
        o.addProperty("tier", a.tier);
        if ("plus".equals(a.tier)) o.add("ai", ai(a));
        if (a.moderation != null) o.add("moderation", a.moderation.deepCopy());
        JsonObject features = new JsonObject();
        JsonObject inv = new JsonObject();
        inv.addProperty("mode", "full");
        inv.addProperty("on", enabledIn(a.config, "inventory"));
        features.add("inventory", inv);
        features.addProperty("consoleKinds", true);
        features.addProperty("placeholders", true);
        JsonObject move = new JsonObject();
        move.addProperty("mode", "on");
        move.addProperty("on", enabledIn(a.config, "movement"));
        move.addProperty("slot", "host");
        features.add("movement", move);
        // A slot would name what keeps an automator from starting; here one is always free.
        for (String k : new String[]{"fishing", "mining"}) {
            JsonObject f = new JsonObject();
            f.addProperty("mode", "on");
            f.addProperty("on", enabledIn(a.config, k));
            features.add(k, f);
        }
        o.add("features", features);
        return o;
    }

    /** The config as served: secret rows show a preview and a fingerprint, never their words. */
    private JsonObject configView(Acct a) {
        JsonObject c = a.config.deepCopy();
        c.remove("v");
        for (String list : new String[]{"commands", "rules"}) {
            if (!c.has(list)) continue;
            for (JsonElement e : c.getAsJsonArray(list)) {
                JsonObject row = e.getAsJsonObject();
                JsonObject payload = "rules".equals(list) ? obj(row, "reply") : row;
                if (payload == null || !bool(payload, "secret")) continue;
                String plain = a.secrets.get(str(row, "id", ""));
                payload.remove("sealed");
                payload.remove("keep");
                payload.remove("text");
                if (!payload.has("preview")) payload.addProperty("preview", "••••");
                payload.addProperty("fp", plain == null ? "" : Integer.toHexString(plain.hashCode()));
            }
        }
        return c;
    }

    private static boolean enabledIn(JsonObject config, String key) {
        JsonObject o = obj(config, key);
        return o != null && bool(o, "enabled");
    }

    private static JsonObject enabled(boolean on) {
        JsonObject o = new JsonObject();
        o.addProperty("enabled", on);
        return o;
    }

    private static JsonObject liveOf(String state, Object sinceOrReason) {
        JsonObject live = new JsonObject();
        live.addProperty("state", state);
        if (sinceOrReason instanceof Long) live.addProperty("since", (Long) sinceOrReason);
        if (sinceOrReason instanceof String) live.addProperty("reason", (String) sinceOrReason);
        live.addProperty("attempt", 0);
        return live;
    }

    private static JsonObject autoOf(String state, String reason) {
        JsonObject o = new JsonObject();
        o.addProperty("state", state);
        if (reason != null) o.addProperty("reason", reason);
        return o;
    }

    private void autoFromConfig(Acct a) {
        boolean running = "online".equals(str(a.live, "state", ""));
        for (String k : new String[]{"fishing", "mining"}) {
            boolean on = enabledIn(a.config, k);
            JsonObject state = !on ? autoOf("off", "setting") : !running ? autoOf("off", "not_running")
                    : autoOf("on", null);
            if ("on".equals(str(state, "state", ""))) {
                state.addProperty("since", now());
                JsonObject today = new JsonObject();
                today.addProperty("fishing".equals(k) ? "catches" : "blocks", 0);
                state.add("today", today);
                if ("fishing".equals(k)) state.addProperty("doing", "wait");
            }
            if ("fishing".equals(k)) a.fishing = state;
            else a.mining = state;
        }
    }

    private void item(Acct a, int slot, String id, int count) {
        JsonObject it = new JsonObject();
        it.addProperty("slot", slot);
        it.addProperty("id", id);
        it.addProperty("count", count);
        a.slots.put(slot, it);
    }

    private void console(Acct a, String text, String k, String c, String who) {
        JsonObject l = new JsonObject();
        l.addProperty("at", now());
        l.addProperty("text", text);
        l.addProperty("k", k);
        if (c != null) l.addProperty("c", c);
        if (who != null) l.addProperty("who", who);
        a.console.add(l);
        JsonObject f = frame("con", a.id);
        JsonArray lines = new JsonArray();
        lines.add(l.deepCopy());
        f.add("lines", lines);
        broadcast(a, f, false);
    }

    /** Tells every socket watching the account its new state. */
    private void changed(Acct a) {
        JsonObject f = frame("st", a.id);
        f.add("live", a.live.deepCopy());
        broadcast(a, f, false);
        if ("plus".equals(a.tier)) {
            JsonObject ai = frame("aist", a.id);
            ai.add("ai", ai(a));
            broadcast(a, ai, true);
        }
        JsonObject auto = frame("autost", a.id);
        auto.add("fishing", a.fishing.deepCopy());
        auto.add("mining", a.mining.deepCopy());
        for (Live live : sockets) if (live.wants(a.id, "auto")) live.send(auto);
    }

    private void broadcast(Acct a, JsonObject frame, boolean aiOnly) {
        for (Live live : sockets) if (live.watching.containsKey(a.id) && (!aiOnly || live.watching.get(a.id))) live.send(frame);
    }

    // ---- live socket --------------------------------------------------------------------

    private MockResponse live(RecordedRequest request, String user, Map<String, String> query) {
        if (user == null) return error(401, "signed_out", null);
        String host = query.getOrDefault("host", "");
        String token = request.getHeader("Authorization").substring("Bearer ".length());
        return new MockResponse().withWebSocketUpgrade(new Live(user, token, host));
    }

    /** One phone's socket to one machine. */
    final class Live extends WebSocketListener {
        final String user;
        final String token;
        final String host;
        final Map<String, Boolean> watching = new HashMap<>();
        final Map<String, JsonObject> subscriptions = new HashMap<>();
        WebSocket ws;

        Live(String user, String token, String host) {
            this.user = user;
            this.token = token;
            this.host = host;
        }

        boolean wants(String acct, String what) {
            JsonObject s = subscriptions.get(acct);
            return s != null && bool(s, what);
        }

        void send(JsonObject frame) {
            if (ws != null) ws.send(frame.toString());
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            ws = webSocket;
            sockets.add(this);
            synchronized (CloudStandIn.this) {
                JsonObject hello = frame("hello", null);
                JsonObject h = new JsonObject();
                h.addProperty("online", hosts.getOrDefault(host, true));
                hello.add("host", h);
                JsonArray accts = new JsonArray();
                for (Acct a : accounts.values()) if (a.owner.equals(user) && a.host.equals(host)) accts.add(a.id);
                hello.add("accts", accts);
                hello.addProperty("leaseSeconds", 600);
                hello.addProperty("now", now());
                send(hello);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            frames.add(text);
            JsonObject f;
            try {
                f = JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) {
                return;
            }
            synchronized (CloudStandIn.this) {
                String t = str(f, "t", "");
                String id = str(f, "acct", null);
                Acct a = id == null ? null : accounts.get(id);
                if ("ping".equals(t)) {
                    send(frame("pong", null));
                    return;
                }
                if (a == null || !a.owner.equals(user)) {
                    if (!"keep".equals(t)) {
                        JsonObject err = frame("error", id);
                        err.addProperty("code", "not_found");
                        send(err);
                    }
                    return;
                }
                switch (t) {
                    case "watch":
                        watch(a, f);
                        break;
                    case "unwatch":
                        watching.remove(a.id);
                        subscriptions.remove(a.id);
                        break;
                    case "invop":
                        answer("invres", str(f, "id", ""), invop(a, obj(f, "op")));
                        break;
                    case "move":
                        answer("movres", str(f, "id", ""), move(a, obj(f, "op")));
                        break;
                    case "auto":
                        answer("autores", str(f, "id", ""), auto(a, obj(f, "op")));
                        break;
                    default:
                        break;
                }
            }
        }

        private void watch(Acct a, JsonObject f) {
            boolean had = watching.containsKey(a.id);
            watching.put(a.id, bool(f, "ai") || watching.getOrDefault(a.id, false));
            JsonObject subs = subscriptions.computeIfAbsent(a.id, k -> new JsonObject());
            for (String k : new String[]{"inv", "move", "auto"}) if (f.has(k)) subs.addProperty(k, bool(f, k));
            if (!had) {
                JsonObject st = frame("st", a.id);
                st.add("live", a.live.deepCopy());
                send(st);
                JsonObject con = frame("con", a.id);
                JsonArray lines = new JsonArray();
                for (int i = Math.max(0, a.console.size() - 100); i < a.console.size(); i++) lines.add(a.console.get(i).deepCopy());
                con.add("lines", lines);
                con.addProperty("snapshot", true);
                send(con);
            }
            if (bool(subs, "inv")) sendInventory(a);
            if (bool(subs, "move")) sendMovement(a);
            if (bool(subs, "auto")) {
                JsonObject auto = frame("autost", a.id);
                auto.add("fishing", a.fishing.deepCopy());
                auto.add("mining", a.mining.deepCopy());
                send(auto);
            }
        }

        private void answer(String type, String id, JsonObject error) {
            JsonObject res = frame(type, null);
            res.addProperty("id", id);
            res.addProperty("ok", error == null);
            if (error != null) res.add("error", error);
            send(res);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            sockets.remove(this);
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            sockets.remove(this);
        }
    }

    /** The inventory turns on with the next game session after the setting does. */
    private void sendInventory(Acct a) {
        boolean set = enabledIn(a.config, "inventory");
        boolean running = "online".equals(str(a.live, "state", ""));
        boolean on = set && running && a.invLive;
        JsonObject st = frame("invst", a.id);
        st.addProperty("state", on ? "ok" : "off");
        if (!set) st.addProperty("reason", "setting");
        else if (!running) st.addProperty("reason", "not_running");
        else if (!a.invLive) st.addProperty("reason", "restart");
        if (a.tradeLock) st.addProperty("lock", "trade");
        for (Live live : sockets) if (live.wants(a.id, "inv")) live.send(st);
        if (!on) return;
        JsonObject inv = frame("inv", a.id);
        inv.addProperty("held", a.held);
        if (a.cursor != null) inv.add("cursor", a.cursor.deepCopy());
        JsonArray items = new JsonArray();
        for (JsonObject it : a.slots.values()) items.add(it.deepCopy());
        inv.add("items", items);
        inv.addProperty("snap", true);
        for (Live live : sockets) if (live.wants(a.id, "inv")) live.send(inv);
    }

    /** Applies an inventory op to the account's inventory; the error object, or null when done. */
    private JsonObject invop(Acct a, JsonObject op) {
        if (!online(a)) return code("host_offline");
        if (!"online".equals(str(a.live, "state", ""))) return code("not_running");
        if (!enabledIn(a.config, "inventory") || !a.invLive) return code("inventory_off");
        if (a.tradeLock) return code("busy_trade");
        String action = str(op, "action", "");
        int slot = op.has("slot") ? op.get("slot").getAsInt() : -1;
        switch (action) {
            case "click": {
                if (!"inv".equals(str(op, "area", "")) || slot < 5 || slot > 45) return code("invalid");
                JsonObject at = a.slots.remove(slot);
                boolean right = op.has("button") && op.get("button").getAsInt() == 1;
                if (a.cursor == null && at != null && right) {
                    int count = at.get("count").getAsInt();
                    int half = (count + 1) / 2;
                    a.cursor = at.deepCopy();
                    a.cursor.addProperty("count", half);
                    a.cursor.remove("slot");
                    if (count - half > 0) {
                        at.addProperty("count", count - half);
                        a.slots.put(slot, at);
                    }
                } else if (a.cursor != null && at != null && str(at, "id", "").equals(str(a.cursor, "id", ""))) {
                    int total = at.get("count").getAsInt() + a.cursor.get("count").getAsInt();
                    at.addProperty("count", Math.min(64, total));
                    a.slots.put(slot, at);
                    a.cursor = total > 64 ? a.cursor : null;
                    if (a.cursor != null) a.cursor.addProperty("count", total - 64);
                } else {
                    JsonObject placed = a.cursor;
                    a.cursor = at;
                    if (a.cursor != null) a.cursor.remove("slot");
                    if (placed != null) {
                        placed.addProperty("slot", slot);
                        a.slots.put(slot, placed);
                    }
                }
                break;
            }
            case "drop": {
                JsonObject at = a.slots.get(slot);
                if (at == null) return code("invalid");
                int count = at.get("count").getAsInt();
                if (bool(op, "stack") || count <= 1) a.slots.remove(slot);
                else at.addProperty("count", count - 1);
                console(a, "Dropped " + str(at, "id", ""), "n", "sys", null);
                break;
            }
            case "hold":
                if (slot < 0 || slot > 8) return code("invalid");
                a.held = slot;
                break;
            case "use":
                console(a, "Used " + (a.slots.containsKey(36 + Math.max(0, slot))
                        ? str(a.slots.get(36 + Math.max(0, slot)), "id", "") : "hand"), "n", "sys", null);
                break;
            case "close":
            case "snapshot":
                break;
            default:
                return code("invalid");
        }
        sendInventory(a);
        return null;
    }

    private void sendMovement(Acct a) {
        boolean on = enabledIn(a.config, "movement");
        boolean running = "online".equals(str(a.live, "state", ""));
        JsonObject st = frame("movst", a.id);
        st.addProperty("state", on && running ? "ok" : "off");
        if (!on) st.addProperty("reason", "setting");
        else if (!running) st.addProperty("reason", "not_running");
        st.addProperty("doing", a.doing);
        st.addProperty("sneak", a.sneak);
        if ("idle".equals(a.doing)) st.addProperty("ended", "arrived");
        JsonObject pos = frame("pos", a.id);
        pos.addProperty("x", a.x);
        pos.addProperty("y", a.y);
        pos.addProperty("z", a.z);
        pos.addProperty("dim", "minecraft:overworld");
        pos.addProperty("facing", "south");
        for (Live live : sockets) {
            if (!live.wants(a.id, "move")) continue;
            live.send(st);
            live.send(pos);
        }
    }

    /** Moves the account: steps and goto arrive at once on this flat stand-in world. */
    private JsonObject move(Acct a, JsonObject op) {
        if (!online(a)) return code("host_offline");
        if (!"online".equals(str(a.live, "state", ""))) return code("not_running");
        if (!enabledIn(a.config, "movement")) return reason(code("movement_off"), "setting");
        String action = str(op, "action", "");
        switch (action) {
            case "step": {
                int n = op.has("n") ? op.get("n").getAsInt() : 1;
                switch (str(op, "dir", "")) {
                    case "north": a.z -= n; break;
                    case "south": a.z += n; break;
                    case "east": a.x += n; break;
                    case "west": a.x -= n; break;
                    default: return code("invalid");
                }
                break;
            }
            case "goto":
                a.x = op.get("x").getAsInt();
                a.y = op.get("y").getAsInt();
                a.z = op.get("z").getAsInt();
                break;
            case "sneak":
                a.sneak = bool(op, "on");
                break;
            case "jump":
            case "stop":
                break;
            case "approach":
            case "follow":
                // Nobody else stands in this stand-in world.
                return code("not_visible");
            default:
                return code("invalid");
        }
        a.doing = "idle";
        sendMovement(a);
        return null;
    }

    private JsonObject auto(Acct a, JsonObject op) {
        if (!online(a)) return code("host_offline");
        if (!"online".equals(str(a.live, "state", ""))) return code("not_running");
        String action = str(op, "action", "");
        if ("aim".equals(action)) return null;
        String mode = str(op, "mode", "");
        JsonObject state = "fishing".equals(mode) ? a.fishing : "mining".equals(mode) ? a.mining : null;
        if (state == null) return code("invalid");
        if ("off".equals(str(state, "state", ""))) return reason(code("auto_off"), str(state, "reason", "setting"));
        if ("pause".equals(action)) {
            state.addProperty("state", "paused");
            state.addProperty("reason", "owner");
        } else if ("resume".equals(action)) {
            state.addProperty("state", "on");
            state.remove("reason");
        } else {
            return code("invalid");
        }
        changed(a);
        return null;
    }

    // ---- helpers ------------------------------------------------------------------------

    private long now() {
        return System.currentTimeMillis() / 1000 + clockOffset;
    }

    private String user(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        String token = authorization.substring("Bearer ".length()).trim();
        if (tokens.containsKey(token) || social == null) return tokens.get(token);
        // A session of the social service, for as long as it lasts there.
        String[] session = social.sessionOf(token);
        if (session == null) return null;
        users.computeIfAbsent(session[0], id -> userView(id, session[1]));
        return session[0];
    }

    private static JsonObject frame(String t, String acct) {
        JsonObject f = new JsonObject();
        f.addProperty("t", t);
        if (acct != null) f.addProperty("acct", acct);
        return f;
    }

    private static JsonObject code(String code) {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        return e;
    }

    private static JsonObject reason(JsonObject error, String reason) {
        error.addProperty("reason", reason);
        return error;
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static MockResponse ok(JsonObject o) {
        return new MockResponse().setResponseCode(200).setHeader("Content-Type", "application/json")
                .setBody(o.toString());
    }

    private static MockResponse error(int status, String code, JsonObject extra) {
        JsonObject e = extra == null ? new JsonObject() : extra.deepCopy();
        e.addProperty("code", code);
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json")
                .setBody(wrap("error", e).toString());
    }

    /** A refused write naming the field (and row) it is about. */
    private static MockResponse issue(String code, String field, String row) {
        JsonObject extra = new JsonObject();
        extra.addProperty("field", field);
        if (row != null) extra.addProperty("row", row);
        return error(422, code, extra);
    }

    private static JsonObject body(RecordedRequest request) {
        String text = request.getBody().readString(StandardCharsets.UTF_8);
        if (text.isEmpty()) return null;
        try {
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Map<String, String> query(String pathAndQuery) {
        Map<String, String> out = new HashMap<>();
        int q = pathAndQuery.indexOf('?');
        if (q < 0) return out;
        for (String pair : pathAndQuery.substring(q + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    static String str(JsonObject o, String key, String fallback) {
        if (o == null) return fallback;
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : fallback;
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() && e.getAsBoolean();
    }

    static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static long num(String s, long fallback) {
        try {
            return s == null ? fallback : Long.parseLong(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String crockford(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(CROCKFORD.charAt(RANDOM.nextInt(32)));
        return sb.toString();
    }
}
