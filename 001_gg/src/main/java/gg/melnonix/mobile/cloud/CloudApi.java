/*
 * Wraps the cloud service's REST endpoints as blocking Java calls over one shared OkHttp client.
 * Every public call builds a relative path and an optional JSON body, then passes them to send.
 * send adds the auth and If-Match headers and runs at most two attempts. It returns the parsed
 * JSON object, or null on 204, or throws a CloudProblem. Path segments taken from callers (account
 * ids, order ids, approval ids, thread names) are checked against fixed patterns before they are
 * put into a URL. Each call passes a Repeat value, which decides whether send may try the call a
 * second time.
 */
package gg.melnonix.mobile.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import gg.melnonix.mobile.social.Json;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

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
 * The REST calls the app makes against the cloud service, in one place. The methods are
 * synchronous; the retry policy lives in {@link #send}.
 */
public final class CloudApi {

    /**
     * Default API base. It already ends with the /api/v1/ suffix that siteUrl strips.
     */
    public static final String PRODUCTION = "https://service.example/api/v1/";

    /**
     * Sink for the diagnostic lines send writes. It gets one line per non-2xx answer and one per
     * network failure.
     */
    public interface Log {
        void line(String s);
    }

    /** Largest answer body that is read. */
    private static final int MAX_BODY = 512 * 1024;

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * The prefix a_ followed by sixteen characters drawn from the digits and the uppercase letters
     * except I, L, O and U.
     */
    private static final Pattern ACCOUNT_ID = Pattern.compile("^a_[0-9A-HJKMNP-TV-Z]{16}$");

    /**
     * Twenty-six characters from the same alphabet as ACCOUNT_ID, with no prefix. decide checks
     * approval ids against it.
     */
    private static final Pattern ULID = Pattern.compile("^[0-9A-HJKMNP-TV-Z]{26}$");

    private static final Pattern GAME_NAME = Pattern.compile("^[A-Za-z0-9_]{3,16}$");

    /** Public site pages that have an English version under {@code /en}. */
    private static final String[] PUBLIC_PAGES = {
            "/satin-al", "/afk-plus", "/kosullar", "/girilemeyen-sunucular", "/sikayet"
    };

    /**
     * One to eight lowercase letters or digits. orderPath applies it, and route relies on the same
     * shape to hide order ids.
     */
    private static final Pattern ORDER_ID = Pattern.compile("^[a-z0-9]{1,8}$");

    private final String mBase;

    private final String mUserAgent;

    private final Log mLog;

    private final OkHttpClient mClient;

    public CloudApi(String base, String userAgent, Log log) {
        // A trailing slash is added when missing, so relative paths like "accounts" join cleanly.
        // A base ending in v1 becomes one ending in v1/.
        mBase = base.endsWith("/") ? base : base + "/";
        mUserAgent = userAgent;
        mLog = log;
        // The pool keeps at most one idle connection, for one minute. OkHttp's own retry on
        // connection failure is off, so the only repeat decisions are the ones send makes.
        mClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(1, 1, TimeUnit.MINUTES))
                .retryOnConnectionFailure(false)
                // Marks a tagged request whose attempt opened a new connection.
                .eventListenerFactory(c -> {
                    // send tags every request it builds. Untagged requests get the no-op listener
                    // and are never marked.
                    Attempt slot = c.request().tag(Attempt.class);
                    if (slot == null) {
                        return EventListener.NONE;
                    }
                    return new EventListener() {
                        @Override
                        public void connectStart(Call call, InetSocketAddress a, Proxy p) {
                            // Only fires when this attempt dials. If the attempt reuses a pooled
                            // connection, the flag stays false, and send reads that as a reused
                            // connection.
                            slot.newConnection = true;
                        }
                    };
                })
                .build();
    }

    public String base() {
        return mBase;
    }

    OkHttpClient client() {
        return mClient;
    }

    String userAgent() {
        return mUserAgent;
    }

    /** The live console socket: the API base with a ws/wss scheme. */
    public String liveUrl(String hostScheme) {
        // An https base becomes wss and an http base becomes ws, with the rest unchanged, so the
        // socket sits under the same API path. A base with any other scheme is used as it is.
        String ws = mBase.startsWith("https://")
                ? "wss://" + mBase.substring("https://".length())
                : (mBase.startsWith("http://") ? "ws://" + mBase.substring("http://".length()) : mBase);
        // The host scheme value is percent-encoded. The client value is fixed.
        return ws + "live?host=" + encode(hostScheme) + "&client=phone";
    }

    /**
     * The site itself, which is the API origin without its {@code /api/v1/} suffix.
     */
    public String siteUrl(String path) {
        // When the base lacks the suffix, it is used whole, trailing slash included.
        String site = mBase.endsWith("/api/v1/")
                ? mBase.substring(0, mBase.length() - "/api/v1/".length())
                : mBase;
        return site + path;
    }

    /**
     * In English, the home page and the public pages get an {@code /en} prefix; other paths stay as they are.
     */
    public static String sitePath(String path, String lang) {
        // Only "en" changes anything. Every other language, including null, returns the path
        // untouched.
        if (!"en".equals(lang)) {
            return path;
        }
        // With lang "en", "/" gives "/en/", and "/?x=1" gives "/en/?x=1".
        if (path.equals("/") || path.startsWith("/?") || path.startsWith("/#")) {
            return "/en" + path;
        }
        for (String page : PUBLIC_PAGES) {
            // A match is the exact page, or the page followed by a query or a fragment. So
            // "/sikayet#top" becomes "/en/sikayet#top", but "/sikayet-old" does not match and is
            // kept as it is.
            if (path.equals(page) || path.startsWith(page + "?") || path.startsWith(page + "#")) {
                return "/en" + path;
            }
        }
        return path;
    }

    // ───────────────────────────────────────────────────────────────────────────
    // Catalogue, versions

    public CloudModel.Offer offer() throws CloudProblem {
        // A 204 makes send return null. read then presumably yields null, and the call surfaces as
        // unavailable rather than returning nothing.
        CloudModel.Offer o = CloudModel.Offer.read(send("GET", "offer", null, null, null, Repeat.SAFE));
        if (o == null) {
            throw CloudProblem.unavailable("offer");
        }
        return o;
    }

    public CloudModel.Versions versions() throws CloudProblem {
        // Unlike offer, this has no null check, so the caller gets whatever Versions.read returns
        // for a 204 or a partial answer.
        return CloudModel.Versions.read(send("GET", "versions", null, null, null, Repeat.SAFE));
    }

    public CloudSeal.VaultKey vaultKey() throws CloudProblem {
        JsonObject o = send("GET", "vault-key", null, null, null, Repeat.SAFE);
        String kid = Json.str(o, "kid");
        String alg = Json.str(o, "alg");
        String spki = Json.str(o, "publicKey");
        // All three fields are required. A key with any part missing is reported as unavailable
        // instead of being built half-filled.
        if (kid == null || alg == null || spki == null) {
            throw CloudProblem.unavailable("vault key");
        }
        return new CloudSeal.VaultKey(kid, alg, spki);
    }

    // ───────────────────────────────────────────────────────────────────────────
    // Accounts

    public CloudModel.Me me(String token) throws CloudProblem {
        CloudModel.Me m = CloudModel.Me.read(send("GET", "me", token, null, null, Repeat.SAFE));
        if (m == null) {
            throw CloudProblem.unavailable("me");
        }
        return m;
    }

    /** The account list together with the server's clock. */
    public static final class AccountList {
        public final List<CloudModel.Account> accounts;
        public final long now;

        AccountList(List<CloudModel.Account> accounts, long now) {
            this.accounts = accounts;
            this.now = now;
        }
    }

    public AccountList accounts(String token) throws CloudProblem {
        // require turns a 204 into an unavailable problem. A body without "now" yields a clock of
        // 0.
        JsonObject o = require(send("GET", "accounts", token, null, null, Repeat.SAFE));
        return new AccountList(CloudModel.Account.list(o, "accounts"), Json.num(o, "now", 0L));
    }

    public CloudModel.Account account(String token, String id) throws CloudProblem {
        return accountOf(send("GET", accountPath(id, ""), token, null, null, Repeat.SAFE));
    }

    public CloudModel.Account patchAccount(String token, String id, long rev, JsonObject body) throws CloudProblem {
        // The revision goes out as a quoted entity tag in If-Match, so rev 42 is sent as "42" with
        // its quotes. As a NEVER call, it is not re-sent after a 502 or 504.
        return accountOf(send("PATCH", accountPath(id, ""), token, body, "\"" + rev + "\"", Repeat.NEVER));
    }

    public CloudModel.Account start(String token, String id) throws CloudProblem {
        // start and stop are marked SAFE, so each may be sent twice after a network failure or a
        // 502/504. restart is not.
        return accountOf(send("POST", accountPath(id, "/start"), token, null, null, Repeat.SAFE));
    }

    public CloudModel.Account stop(String token, String id) throws CloudProblem {
        return accountOf(send("POST", accountPath(id, "/stop"), token, null, null, Repeat.SAFE));
    }

    public CloudModel.Account restart(String token, String id) throws CloudProblem {
        return accountOf(send("POST", accountPath(id, "/restart"), token, null, null, Repeat.NEVER));
    }

    /**
     * Goes to the same /send endpoint as sendSealed, with the plain text under "line". Any 2xx
     * answer, including 204, counts as success, and the body is ignored.
     */
    public void sendLine(String token, String id, String line) throws CloudProblem {
        JsonObject b = new JsonObject();
        b.addProperty("line", line);
        send("POST", accountPath(id, "/send"), token, b, null, Repeat.NEVER);
    }

    /**
     * Same endpoint as sendLine, but the already sealed package is sent under "sealed" instead of
     * the plain line.
     */
    public void sendSealed(String token, String id, String package_) throws CloudProblem {
        JsonObject b = new JsonObject();
        b.addProperty("sealed", package_);
        send("POST", accountPath(id, "/send"), token, b, null, Repeat.NEVER);
    }

    // ───────────────────────────────────────────────────────────────────────────
    // Logs, reveal

    public CloudModel.LogPage logs(String token, String id, long sinceSec, long upToSec, int limit, String after)
            throws CloudProblem {
        // Negative times are clamped to 0, so a since of -5 sends from=0. The limit is passed
        // through unclamped. The after cursor is appended already encoded.
        String path = accountPath(id, "/logs")
                + "?from=" + Math.max(0, sinceSec)
                + "&to=" + Math.max(0, upToSec)
                + "&limit=" + limit
                + afterParam(after);
        return CloudModel.LogPage.read(send("GET", path, token, null, null, Repeat.SAFE));
    }

    /**
     * The fields of a reveal answer, once reveal has checked that they belong to the row that was
     * asked for.
     */
    public static final class Revealed {
        public final String rowId;
        public final String nonce;
        public final String revealed;

        Revealed(String rowId, String nonce, String revealed) {
            this.rowId = rowId;
            this.nonce = nonce;
            this.revealed = revealed;
        }
    }

    public Revealed reveal(String token, String id, String rowId, String pub) throws CloudProblem {
        JsonObject b = new JsonObject();
        b.addProperty("rowId", rowId);
        b.addProperty("pub", pub);
        JsonObject r = require(send("POST", accountPath(id, "/reveal"), token, b, null, Repeat.NEVER));
        String gotRow = Json.str(r, "rowId");
        String nonce = Json.str(r, "nonce");
        String revealed = Json.str(r, "revealed");
        // The answer must echo the requested row and carry a non-empty nonce and a non-empty
        // revealed value. A mismatch or a blank field fails the whole call, so no result is ever
        // attributed to the wrong row.
        if (!rowId.equals(gotRow) || nonce == null || nonce.isEmpty() || revealed == null || revealed.isEmpty()) {
            throw CloudProblem.failed("reveal answer for another row");
        }
        return new Revealed(gotRow, nonce, revealed);
    }

    // ───────────────────────────────────────────────────────────────────────────
    // Notifications, Plus settings

    public CloudModel.NotifyPrefs notifications(String token) throws CloudProblem {
        return CloudModel.NotifyPrefs.read(send("GET", "me/notifications", token, null, null, Repeat.SAFE));
    }

    public CloudModel.NotifyPrefs putNotifications(String token, CloudModel.NotifyPrefs p) throws CloudProblem {
        // The body is the preferences' own JSON form. The answer is read back as the stored
        // preferences.
        return CloudModel.NotifyPrefs.read(send("PUT", "me/notifications", token, p.toJson(), null, Repeat.NEVER));
    }

    public CloudModel.PlusDoc plus(String token, String id) throws CloudProblem {
        CloudModel.PlusDoc p = CloudModel.PlusDoc.read(send("GET", accountPath(id, "/plus"), token, null, null, Repeat.SAFE));
        if (p == null) {
            throw CloudProblem.unavailable("plus settings");
        }
        return p;
    }

    public CloudModel.PlusDoc putPlus(String token, String id, long rev, JsonObject body) throws CloudProblem {
        // Works like patchAccount: rev is sent as a quoted If-Match value, and the call is never
        // repeated.
        CloudModel.PlusDoc p = CloudModel.PlusDoc.read(send("PUT", accountPath(id, "/plus"), token, body, "\"" + rev + "\"", Repeat.NEVER));
        if (p == null) {
            throw CloudProblem.unavailable("plus settings");
        }
        return p;
    }

    /** Sends {@code {"action":…}}, with {@code "name"} only when one is given. */
    public JsonObject plusControl(String token, String id, String action, String name) throws CloudProblem {
        JsonObject b = new JsonObject();
        b.addProperty("action", action);
        if (name != null) {
            b.addProperty("name", name);
        }
        return require(send("POST", accountPath(id, "/plus/control"), token, b, null, Repeat.NEVER));
    }

    public JsonObject refusalReport(String token, String id, String line) throws CloudProblem {
        JsonObject b = new JsonObject();
        // The line goes to the server under the key "text".
        b.addProperty("text", line);
        return require(send("POST", accountPath(id, "/refusal-report"), token, b, null, Repeat.NEVER));
    }

    // ───────────────────────────────────────────────────────────────────────────
    // Plus: orders, items, audit

    public PlusModel.Check checkOrder(String token, String id, String text, String lang) throws CloudProblem {
        // Shorthand for the in-game flag set to false. The body then has no inGame key at all.
        return checkOrder(token, id, text, lang, false);
    }

    /** Any language other than English is sent as {@code tr}. */
    public PlusModel.Check checkOrder(String token, String id, String text, String lang, boolean inGame) throws CloudProblem {
        JsonObject b = new JsonObject();
        b.addProperty("text", text);
        // A null language is also sent as tr.
        b.addProperty("lang", "en".equals(lang) ? "en" : "tr");
        if (inGame) {
            b.addProperty("inGame", Boolean.TRUE);
        }
        PlusModel.Check c = PlusModel.Check.read(send("POST", accountPath(id, "/plus/orders/check"), token, b, null, Repeat.NEVER));
        if (c == null) {
            throw CloudProblem.unavailable("order check");
        }
        return c;
    }

    /**
     * rev guards the Plus document through If-Match. The order object is always sent.
     */
    public PlusModel.Written postOrder(String token, String id, long rev, JsonObject order,
                                       JsonArray customs, JsonObject settings) throws CloudProblem {
        JsonObject b = new JsonObject();
        b.add("order", order);
        // Empty or null custom item lists and settings are left out of the body rather than sent
        // empty.
        if (customs != null && customs.size() > 0) {
            b.add("customItems", customs);
        }
        if (settings != null && settings.size() > 0) {
            b.add("settings", settings);
        }
        return written(send("POST", accountPath(id, "/plus/orders"), token, b, "\"" + rev + "\"", Repeat.NEVER));
    }

    public PlusModel.Written patchOrder(String token, String id, long rev, String oid, JsonObject patch) throws CloudProblem {
        return written(send("PATCH", orderPath(id, oid), token, patch, "\"" + rev + "\"", Repeat.NEVER));
    }

    public PlusModel.Written deleteOrder(String token, String id, long rev, String oid) throws CloudProblem {
        return written(send("DELETE", orderPath(id, oid), token, null, "\"" + rev + "\"", Repeat.NEVER));
    }

    /**
     * slot and id are always sent. cmd and model are added only when non-null.
     */
    public PlusModel.Pick pick(String token, String id, int slot, String itemId, Long cmd, String model) throws CloudProblem {
        JsonObject b = new JsonObject();
        b.addProperty("slot", slot);
        b.addProperty("id", itemId);
        if (cmd != null) {
            b.addProperty("cmd", cmd);
        }
        if (model != null) {
            b.addProperty("model", model);
        }
        // The result is the "pick" member of the answer. A missing member surfaces as unavailable.
        PlusModel.Pick p = PlusModel.Pick.read(Json.obj(require(
                send("POST", accountPath(id, "/plus/items/pick"), token, b, null, Repeat.NEVER)), "pick"));
        if (p == null) {
            throw CloudProblem.unavailable("pick");
        }
        return p;
    }

    /** The limit is clamped to 1..200. */
    public PlusModel.AuditPage audit(String token, String id, Long before, Long after, int limit, String group)
            throws CloudProblem {
        // A limit of 500 sends 200, and 0 or a negative limit sends 1.
        StringBuilder q = new StringBuilder("?limit=").append(Math.max(1, Math.min(200, limit)));
        if (before != null) {
            // before and after are numbers, so they are appended without encoding. group is free
            // text and is encoded.
            q.append("&before=").append(before);
        }
        if (after != null) {
            q.append("&after=").append(after);
        }
        if (group != null) {
            q.append("&group=").append(encode(group));
        }
        return PlusModel.AuditPage.read(send("GET", accountPath(id, "/plus/audit") + q, token, null, null, Repeat.SAFE));
    }

    public PlusModel.ReceiptPage receipts(String token, String id, String before) throws CloudProblem {
        // The first page has no query. Later pages pass the previous page's next cursor as before.
        String path = accountPath(id, "/plus/receipts") + (before == null ? "" : "?before=" + encode(before));
        JsonObject o = require(send("GET", path, token, null, null, Repeat.SAFE));
        // A missing next or a JSON null next both give a null cursor, which marks the last page.
        JsonElement next = o.get("next");
        return new PlusModel.ReceiptPage(PlusModel.Receipt.list(o, "receipts"),
                next == null || next.isJsonNull() ? null : next.getAsString());
    }

    /**
     * Shared by the three order writes. An answer that does not read as a Written result is
     * reported as unavailable.
     */
    private static PlusModel.Written written(JsonObject o) throws CloudProblem {
        PlusModel.Written w = PlusModel.Written.read(o);
        if (w == null) {
            throw CloudProblem.unavailable("order write");
        }
        return w;
    }

    private static String orderPath(String id, String oid) throws CloudProblem {
        // A null or badly formed order id fails before any request is sent. Since it is checked
        // against ORDER_ID, it cannot add extra path segments.
        if (oid == null || !ORDER_ID.matcher(oid).matches()) {
            throw CloudProblem.failed("bad order id");
        }
        return accountPath(id, "/plus/orders/" + oid);
    }

    public List<CloudModel.Approval> approvals(String token, String id) throws CloudProblem {
        // There is no require here, so a 204 hands null straight to Approval.list.
        return CloudModel.Approval.list(send("GET", accountPath(id, "/plus/approvals"), token, null, null, Repeat.SAFE), "approvals");
    }

    /** A new maximum price is sent only with an approval. */
    public CloudModel.Approval decide(String token, String id, String approvalId, boolean approve, Long newMax)
            throws CloudProblem {
        // The id is checked before it goes into the path. A string that is not 26 characters long
        // fails here.
        if (!ULID.matcher(approvalId).matches()) {
            throw CloudProblem.failed("bad approval id");
        }
        JsonObject b = new JsonObject();
        b.addProperty("decision", approve ? "approve" : "reject");
        // A rejection never carries maxPrice, even when newMax is given.
        if (approve && newMax != null) {
            b.addProperty("maxPrice", newMax);
        }
        // The decided approval is read from the answer's "approval" member.
        CloudModel.Approval a = CloudModel.Approval.read(Json.obj(require(
                send("POST", accountPath(id, "/plus/approvals/" + approvalId), token, b, null, Repeat.NEVER)), "approval"));
        if (a == null) {
            throw CloudProblem.unavailable("approval");
        }
        return a;
    }

    public CloudModel.QuotaView quota(String token, String id) throws CloudProblem {
        CloudModel.QuotaView q = CloudModel.QuotaView.read(send("GET", accountPath(id, "/plus/quota"), token, null, null, Repeat.SAFE));
        if (q == null) {
            throw CloudProblem.unavailable("quota");
        }
        return q;
    }

    public CloudModel.DowngradePreview downgradePreview(String token, String id) throws CloudProblem {
        CloudModel.DowngradePreview d = CloudModel.DowngradePreview.read(send(
                "GET", accountPath(id, "/plus/downgrade"), token, null, null, Repeat.SAFE));
        if (d == null) {
            throw CloudProblem.unavailable("downgrade preview");
        }
        return d;
    }

    public CloudModel.Account downgrade(String token, String id) throws CloudProblem {
        JsonObject b = new JsonObject();
        // The body always carries confirm set to true. A separate downgradePreview call is what
        // shows the effect beforehand.
        b.addProperty("confirm", Boolean.TRUE);
        return accountOf(send("POST", accountPath(id, "/plus/downgrade"), token, b, null, Repeat.NEVER));
    }

    // ── Inbox ────────────────────────────────────────────────────────────────

    public static final class InboxList {
        /**
         * Threads of one page, in the order the answer lists them.
         */
        public final List<CloudModel.InboxThread> threads;
        /** Cursor for the next page; pass it back as {@code after}. */
        public final String next;

        InboxList(List<CloudModel.InboxThread> threads, String next) {
            this.threads = threads;
            this.next = next;
        }
    }

    public InboxList inbox(String token, String id, String after) throws CloudProblem {
        JsonObject o = require(send("GET",
                accountPath(id, "/plus/inbox") + "?limit=30" + afterParam(after), token, null, null, Repeat.SAFE));
        return new InboxList(CloudModel.InboxThread.list(o, "threads"), Json.str(o, "next"));
    }

    public CloudModel.InboxPage thread(String token, String id, String name, String after) throws CloudProblem {
        return CloudModel.InboxPage.read(send("GET",
                threadPath(id, name, "") + "?limit=100" + afterParam(after), token, null, null, Repeat.SAFE));
    }

    public CloudModel.InboxLine reply(String token, String id, String name, String text) throws CloudProblem {
        JsonObject b = new JsonObject();
        b.addProperty("text", text);
        // The stored line is read from the answer's "line" member.
        CloudModel.InboxLine l = CloudModel.InboxLine.read(Json.obj(require(
                send("POST", threadPath(id, name, ""), token, b, null, Repeat.NEVER)), "line"));
        if (l == null) {
            throw CloudProblem.unavailable("reply");
        }
        return l;
    }

    public void markRead(String token, String id, String name, long upTo) throws CloudProblem {
        JsonObject b = new JsonObject();
        // upTo is sent as given, with no clamping.
        b.addProperty("upTo", upTo);
        send("POST", threadPath(id, name, "/read"), token, b, null, Repeat.NEVER);
    }

    /** Ends the handoff of the thread. */
    public void handBack(String token, String id, String name) throws CloudProblem {
        JsonObject b = new JsonObject();
        b.addProperty("action", "end");
        send("POST", threadPath(id, name, "/handoff"), token, b, null, Repeat.NEVER);
    }

    // ── History panel ────────────────────────────────────────────────────────

    public List<CloudModel.HistoryEntry> history(String token, String id) throws CloudProblem {
        return CloudModel.HistoryEntry.list(
                send("GET", accountPath(id, "/plus/history"), token, null, null, Repeat.SAFE), "entries");
    }

    public CloudModel.PlusDoc restore(String token, String id, long revision, long rev) throws CloudProblem {
        // revision picks the history entry and goes into the path. rev is the current document
        // revision and goes into If-Match. The two are separate numbers.
        CloudModel.PlusDoc p = CloudModel.PlusDoc.read(send("POST",
                accountPath(id, "/plus/history/" + revision + "/restore"), token, null, "\"" + rev + "\"", Repeat.NEVER));
        if (p == null) {
            throw CloudProblem.unavailable("restore");
        }
        return p;
    }

    // ── Deals panel ──────────────────────────────────────────────────────────

    public static final class DealSummary {
        /**
         * from and to fall back to 0 when the answer omits them.
         */
        public final long from;
        public final long to;
        public final List<CloudModel.ItemSummary> items;
        public final JsonArray totals;

        DealSummary(long from, long to, List<CloudModel.ItemSummary> items, JsonArray totals) {
            this.from = from;
            this.to = to;
            this.items = items;
            this.totals = totals;
        }
    }

    public DealSummary dealSummary(String token, String id) throws CloudProblem {
        JsonObject o = require(send("GET", accountPath(id, "/plus/receipts/summary"), token, null, null, Repeat.SAFE));
        return new DealSummary(Json.num(o, "from", 0L), Json.num(o, "to", 0L),
                CloudModel.ItemSummary.list(o, "items"), Json.arr(o, "totals"));
    }

    // ── Weekly reports ───────────────────────────────────────────────────────

    public List<CloudModel.WeeklyAccount> weekly(String token) throws CloudProblem {
        // An account-wide report, so no account id or path check is involved. The raw answer, null
        // on 204, goes straight to the list reader.
        return CloudModel.WeeklyAccount.list(send("GET", "me/plus/report", token, null, null, Repeat.SAFE));
    }

    // ───────────────────────────────────────────────────────────────────────────

    private static String afterParam(String after) {
        // The parameter starts with "&", so it must follow a query that already has a "?". Every
        // caller appends it after a limit or a to parameter.
        return after == null ? "" : "&after=" + encode(after);
    }

    /** URL-encodes a query value, with spaces as {@code %20}. */
    static String encode(String s) {
        try {
            // URLEncoder form-encodes a space as "+" and a literal plus as "%2B". The replace
            // therefore only touches spaces, so "a b+c" becomes "a%20b%2Bc".
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /** The account id goes into the URL, so it is checked against the id format first. */
    static String accountPath(String id, String tail) throws CloudProblem {
        // A null or malformed id throws before any request is built, so nothing reaches the
        // network.
        if (id == null || !ACCOUNT_ID.matcher(id).matches()) {
            throw CloudProblem.failed("bad account id");
        }
        return "accounts/" + id + tail;
    }

    /** The thread name goes into the URL too: three to sixteen letters, digits or underscores. */
    private static String threadPath(String id, String name, String tail) throws CloudProblem {
        if (name == null || !GAME_NAME.matcher(name).matches()) {
            throw CloudProblem.failed("bad name");
        }
        return accountPath(id, "/plus/inbox/" + name + tail);
    }

    /**
     * Used where the caller needs fields from the answer. A 204, which send returns as null,
     * becomes an unavailable problem.
     */
    private static JsonObject require(JsonObject o) throws CloudProblem {
        if (o == null) {
            throw CloudProblem.unavailable("empty answer");
        }
        return o;
    }

    private static CloudModel.Account accountOf(JsonObject o) throws CloudProblem {
        // The account is read from the answer's "account" member, not from the top level.
        CloudModel.Account a = CloudModel.Account.read(Json.obj(o, "account"));
        if (a == null) {
            throw CloudProblem.unavailable("no account in the answer");
        }
        return a;
    }

    /** The path for log lines: no query, and ids and names replaced by placeholders. */
    static String route(String path) {
        // Everything after the first "?" is dropped before the replacements run, so cursors and
        // other query values never reach the log.
        String p = path.contains("?") ? path.substring(0, path.indexOf('?')) : path;
        // An id anywhere in the path becomes :id. So accounts/ followed by an id and /plus/audit
        // is logged as accounts/:id/plus/audit.
        p = p.replaceAll("a_[0-9A-HJKMNP-TV-Z]{16}", ":id");
        p = p.replaceAll("/approvals/[0-9A-HJKMNP-TV-Z]{26}", "/approvals/:aid");
        p = p.replaceAll("/inbox/[A-Za-z0-9_]{3,16}", "/inbox/:name");
        p = p.replaceAll("/history/\\d+", "/history/:rev");
        // "check" is a sub-resource, not an order id.
        p = p.replaceAll("/plus/orders/(?!check$)[a-z0-9]{1,8}$", "/plus/orders/:oid");
        return p;
    }

    // ───────────────────────────────────────────────────────────────────────────
    // The one place a request reaches the network.

    private enum Repeat { SAFE, NEVER }

    /**
     * Per-attempt record of whether a new connection was opened, carried on the request as a tag.
     */
    private static final class Attempt {
        /**
         * Written by the event listener when a connection is opened and read by send in its catch
         * block. It is volatile so that write is seen.
         */
        volatile boolean newConnection;
    }

    /**
     * Each candidate is a letter followed by five letters or digits, six characters in all. At
     * most 1000 candidates are drawn. One already in taken is skipped, and if every draw collides
     * the method throws.
     */
    public static String newRowId(Random rnd, Collection<String> taken) {
        String alpha = "abcdefghijklmnopqrstuvwxyz";
        for (int tries = 0; tries < 1000; tries++) {
            StringBuilder sb = new StringBuilder().append(alpha.charAt(rnd.nextInt(26)));
            for (int i = 0; i < 5; i++) {
                sb.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(rnd.nextInt(36)));
            }
            String id = sb.toString();
            if (!id.equals("console") && !taken.contains(id)) {
                return id;
            }
        }
        throw new IllegalStateException("no free row id");
    }

    public static String langOf(Locale loc) {
        // Matches checkOrder's rule: only an English locale maps to "en", and every other language
        // maps to "tr".
        return "en".equals(loc.getLanguage()) ? "en" : "tr";
    }

    /**
     * Keeps the fleet's order, one id per account, duplicates included.
     */
    static List<String> ids(List<CloudModel.Account> fleet) {
        List<String> ids = new ArrayList<>();
        for (CloudModel.Account a : fleet) {
            ids.add(a.id);
        }
        return ids;
    }

    /**
     * Sends one request.
     *
     * <ul>
     *   <li>A {@link Repeat#SAFE} call is tried once more after a network failure or a 502/504.</li>
     *   <li>A {@link Repeat#NEVER} call is tried once more only when its first attempt failed on a
     *       reused connection, unanswered and not interrupted; the pool is emptied first.</li>
     * </ul>
     * <p>Everything else surfaces as a {@link CloudProblem}.
     */
    JsonObject send(String method, String path, String token, JsonObject body, String etag, Repeat repeat)
            throws CloudProblem {
        boolean safe = repeat == Repeat.SAFE;
        // The budget is the number of attempts allowed. It only grows from 1 to 2 for a NEVER call
        // that gets a redial.
        int budget = safe ? 2 : 1;
        CloudProblem last = null;
        for (int attempt = 0; attempt < budget; attempt++) {
            // A fresh tag per attempt, so the connection flag describes only this attempt and not
            // the one before it.
            Attempt tracked = new Attempt();
            Request.Builder rb = new Request.Builder()
                    .url(mBase + path)
                    .tag(Attempt.class, tracked)
                    .header("User-Agent", mUserAgent)
                    .header("Accept", "application/json");
            if (token != null) {
                rb.header("Authorization", "Bearer " + token);
            }
            if (etag != null) {
                rb.header("If-Match", etag);
            }
            // A body is sent as UTF-8 JSON. POST, PUT and PATCH without a body get an empty body
            // with no media type. GET and DELETE without a body send none.
            rb.method(method, body != null
                    ? RequestBody.create(body.toString(), JSON)
                    : ((method.equals("POST") || method.equals("PUT") || method.equals("PATCH"))
                        ? RequestBody.create(new byte[0], null) // OkHttp insists a POST carries a body
                        : null));
            boolean answered = false;
            try (Response r = mClient.newCall(rb.build()).execute()) {
                int code = r.code();
                // Set once the status line has arrived. An IOException after this point, while
                // reading the body, counts as answered and is never redialed.
                answered = true;
                // The body is read even for 204, so an oversized body throws before any status
                // check.
                String raw = readBody(r.body());
                if (code == 204) {
                    return null; // no content
                }
                if (code >= 200 && code < 300) {
                    // A 2xx with a body that does not parse as a JSON object is an unavailable
                    // problem, not a null result.
                    JsonObject o = Json.parseObject(raw);
                    if (o == null) {
                        throw CloudProblem.unavailable("not JSON");
                    }
                    return o;
                }
                // Retry-After is handed to CloudProblem along with the status and body. Only the
                // route, the status and the problem's code are logged, never the raw body.
                last = CloudProblem.of(code, raw, r.header("Retry-After"));
                mLog.line(method + " " + route(path) + " -> " + code
                        + (last.code == null ? "" : (" " + last.code)));
                // Only a SAFE call on its first attempt continues after a 502 or 504. Any other
                // non-2xx status, or a second failure, throws at once.
                boolean retriable = safe && (code == 502 || code == 504);
                if (!retriable || attempt + 1 >= budget) {
                    throw last;
                }
            } catch (IOException e) {
                // "(idle connection)" marks an attempt that opened no new connection, meaning it
                // ran over a pooled one.
                mLog.line(method + " " + route(path) + " failed: " + e.getClass().getSimpleName()
                        + (tracked.newConnection ? "" : " (idle connection)"));
                last = CloudProblem.unavailable(e.getClass().getSimpleName());
                // A non-repeatable call that failed on a reused (possibly stale) connection gets
                // one more try on a fresh one; an interrupted or already answered call does not.
                boolean redial = repeat == Repeat.NEVER && attempt == 0 && !tracked.newConnection
                        && !answered && !(e instanceof InterruptedIOException);
                if (redial) {
                    // Emptying the pool drops idle connections, so the next attempt cannot pick up
                    // another reused one.
                    mClient.connectionPool().evictAll();
                    budget = 2;
                }
                // A SAFE call already has a budget of 2, so it gets its second attempt after any
                // IOException, including timeouts and oversized answers.
                if (attempt + 1 >= budget) {
                    throw last;
                }
            }
        }
        // Reached only if the loop ends without returning or throwing. A recorded problem is
        // preferred over the generic one.
        throw last == null ? CloudProblem.unavailable("no answer") : last;
    }

    private static String readBody(ResponseBody body) throws IOException {
        if (body == null) {
            return "";
        }
        // contentLength is -1 when the size is not declared, so this early check only catches
        // declared sizes.
        long declared = body.contentLength();
        if (declared > MAX_BODY) {
            throw new IOException("answer too large");
        }
        // Undeclared sizes are caught only after bytes() has read the whole body into memory.
        // Exceeding the limit raises an IOException, which send handles like a network failure.
        byte[] bytes = body.bytes();
        if (bytes.length > MAX_BODY) {
            throw new IOException("answer too large");
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
