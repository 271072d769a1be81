/*
 * Stand-in for the LannoVan launcher API (login, register, session, keepalive, end, status, live, info),
 * answering from its own accounts and state.
 */
package stubs.lannovan;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the LannoVan launcher API (net.lannovan.launcher.Api): info, live, status, register, login, session,
 * keepalive and end, answered from its own accounts, tokens, tickets, bans, maintenance switch and published content.
 * An operator (a test, or the README's run) changes that state through the public methods.
 */
public final class LauncherApi {
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class Account {
        String name;
        String passwordHash;
        String email;
        /** Null when not banned. */
        JsonObject ban;
        /** The one game session this account may run; a newer session replaces it. */
        String ticket = "";
    }

    /** Names of the calls answered so far. */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private long banCounter;
    private long contentCounter;
    private boolean maintenance;
    private String maintenanceMessage = "";
    private String minVersion = "";
    private String downloadUrl = "";
    private boolean registerOpen = true;
    private final int minPassword = 8;
    private final int maxPassword = 30;

    /**
     * Published content of the info call: server, minecraft, links, announcement, news, slides, patch, resourcePacks and
     * anticheat. Edit it, then call {@link #contentChanged()}.
     */
    public final JsonObject content = new JsonObject();

    public LauncherApi() {
        content.add("news", new JsonArray());
        content.add("slides", new JsonArray());
        content.add("resourcePacks", new JsonArray());
    }

    // ---- operator ----------------------------------------------------

    public synchronized void contentChanged() { contentCounter++; }

    /** Bans an account; {@code expiresAt} in epoch seconds, 0 = forever. */
    public synchronized void ban(String name, String reason, String ref, long expiresAt) {
        JsonObject ban = new JsonObject();
        ban.addProperty("reason", reason);
        ban.addProperty("ref", ref);
        ban.addProperty("expiresAt", expiresAt);
        account(name).ban = ban;
        banCounter++;
    }

    public synchronized void unban(String name) {
        account(name).ban = null;
        banCounter++;
    }

    public synchronized void maintenance(boolean enabled, String message) {
        maintenance = enabled;
        maintenanceMessage = message;
        contentCounter++;
    }

    public synchronized void requireLauncher(String version, String url) {
        minVersion = version;
        downloadUrl = url;
        contentCounter++;
    }

    public synchronized void registration(boolean open) {
        registerOpen = open;
        contentCounter++;
    }

    /** Opens an account as the register call does. */
    public synchronized void addAccount(String name, String password) {
        JsonObject reply = register(name, password, "");
        if (!reply.get("ok").getAsBoolean()) throw new IllegalArgumentException(reply.get("message").getAsString());
    }

    /** The current game ticket of an account, "" when none is open. */
    public synchronized String ticketOf(String name) {
        Account account = accounts.get(name.toLowerCase(Locale.ROOT));
        return account == null ? "" : account.ticket;
    }

    private Account account(String name) {
        Account account = accounts.get(name.toLowerCase(Locale.ROOT));
        if (account == null) throw new IllegalArgumentException("no account " + name);
        return account;
    }

    // ---- calls -------------------------------------------------------

    synchronized MockResponse handle(RecordedRequest request, String call) {
        JsonObject body = new JsonObject();
        if ("POST".equals(request.getMethod())) {
            JsonElement parsed = JsonParser.parseString(request.getBody().readUtf8());
            if (parsed.isJsonObject()) body = parsed.getAsJsonObject();
        }
        calls.add(call);
        JsonObject reply;
        switch (call) {
            case "info": reply = info(); break;
            case "live": reply = ok(); reply.addProperty("ban", banCounter); reply.addProperty("content", contentCounter); break;
            case "status": reply = status(str(body, "token"), str(body, "username")); break;
            case "register": reply = register(str(body, "username"), str(body, "password"), str(body, "email")); break;
            case "login": reply = login(str(body, "username"), str(body, "password"), request.getHeader("User-Agent")); break;
            case "session": reply = session(str(body, "token")); break;
            case "keepalive": reply = keepalive(str(body, "token"), str(body, "ticket")); break;
            case "end": reply = end(str(body, "token"), str(body, "ticket")); break;
            default: return new MockResponse().setResponseCode(404).setBody("{\"ok\":false,\"code\":\"NOT_FOUND\"}");
        }
        return new MockResponse().setResponseCode(reply.get("ok").getAsBoolean() ? 200 : 403)
                .setHeader("Content-Type", "application/json; charset=utf-8").setBody(reply.toString());
    }

    private JsonObject info() {
        JsonObject reply = content.deepCopy();
        reply.addProperty("ok", true);
        JsonObject m = new JsonObject();
        m.addProperty("enabled", maintenance);
        m.addProperty("message", maintenanceMessage);
        reply.add("maintenance", m);
        JsonObject register = new JsonObject();
        register.addProperty("enabled", registerOpen);
        register.addProperty("requireEmail", false);
        register.addProperty("minPassword", minPassword);
        register.addProperty("maxPassword", maxPassword);
        reply.add("register", register);
        JsonObject launcher = new JsonObject();
        launcher.addProperty("minVersion", minVersion);
        launcher.addProperty("downloadUrl", downloadUrl);
        reply.add("launcher", launcher);
        return reply;
    }

    private JsonObject status(String token, String name) {
        Account account = tokens.get(token);
        if (account == null) account = accounts.get(name.toLowerCase(Locale.ROOT));
        JsonObject reply = ok();
        if (account != null && account.ban != null) reply.add("ban", account.ban);
        if (maintenance) {
            JsonObject m = new JsonObject();
            m.addProperty("message", maintenanceMessage);
            reply.add("maintenance", m);
        }
        return reply;
    }

    private JsonObject register(String name, String password, String email) {
        if (!registerOpen) return refuse("REGISTER_CLOSED", "ตอนนี้ปิดรับสมัครสมาชิก");
        if (!name.matches("[A-Za-z0-9_]{3,16}")) return refuse("BAD_NAME", "ชื่อผู้ใช้ต้องเป็น A-Z, 0-9 หรือ _ ยาว 3-16 ตัว");
        if (password.length() < minPassword || password.length() > maxPassword) {
            return refuse("BAD_PASSWORD", "รหัสผ่านต้องยาว " + minPassword + "-" + maxPassword + " ตัว");
        }
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return refuse("BAD_EMAIL", "อีเมลไม่ถูกต้อง");
        if (accounts.containsKey(name.toLowerCase(Locale.ROOT))) return refuse("NAME_TAKEN", "ชื่อนี้มีคนใช้แล้ว");
        Account account = new Account();
        account.name = name;
        account.passwordHash = hash(name, password);
        account.email = email;
        accounts.put(name.toLowerCase(Locale.ROOT), account);
        return ok();
    }

    private JsonObject login(String name, String password, String userAgent) {
        if (maintenance) return refuse("MAINTENANCE", maintenanceMessage);
        String version = userAgent == null ? "" : userAgent.substring(userAgent.lastIndexOf('/') + 1);
        if (!minVersion.isEmpty() && older(version, minVersion)) {
            JsonObject reply = refuse("OUTDATED", "ต้องอัปเดตลันเชอร์เป็นเวอร์ชัน " + minVersion);
            reply.addProperty("minVersion", minVersion);
            reply.addProperty("downloadUrl", downloadUrl);
            return reply;
        }
        Account account = accounts.get(name.toLowerCase(Locale.ROOT));
        if (account == null || !account.passwordHash.equals(hash(account.name, password))) {
            return refuse("WRONG_PASSWORD", "ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง");
        }
        if (account.ban != null) return banned(account);
        JsonObject reply = ok();
        reply.addProperty("username", account.name);
        reply.addProperty("token", newToken(account));
        return reply;
    }

    private JsonObject session(String token) {
        Account account = tokens.remove(token);
        if (account == null) return refuse("INVALID_TOKEN", "เซสชันหมดอายุ กรุณาเข้าสู่ระบบใหม่");
        if (account.ban != null) return banned(account);
        if (maintenance) return refuse("MAINTENANCE", maintenanceMessage);
        account.ticket = randomId();
        JsonObject reply = ok();
        reply.addProperty("token", newToken(account));
        reply.addProperty("ticket", account.ticket);
        return reply;
    }

    private JsonObject keepalive(String token, String ticket) {
        Account account = tokens.get(token);
        if (account == null) return refuse("INVALID_TOKEN", "เซสชันหมดอายุ");
        if (account.ban != null) return banned(account);
        if (maintenance) return refuse("MAINTENANCE", maintenanceMessage);
        if (ticket.isEmpty() || !ticket.equals(account.ticket)) return refuse("INVALID_TICKET", "มีการเปิดเกมอีกเครื่อง");
        tokens.remove(token);
        JsonObject reply = ok();
        reply.addProperty("token", newToken(account));
        return reply;
    }

    private JsonObject end(String token, String ticket) {
        Account account = tokens.remove(token);
        if (account != null && !ticket.isEmpty() && ticket.equals(account.ticket)) account.ticket = "";
        return ok();
    }

    // ---- helpers -----------------------------------------------------

    private JsonObject banned(Account account) {
        JsonObject reply = refuse("BANNED", "บัญชีนี้ถูกระงับ");
        reply.add("ban", account.ban);
        return reply;
    }

    private String newToken(Account account) {
        String token = randomId();
        tokens.put(token, account);
        return token;
    }

    private static JsonObject ok() {
        JsonObject reply = new JsonObject();
        reply.addProperty("ok", true);
        return reply;
    }

    private static JsonObject refuse(String code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("ok", false);
        reply.addProperty("code", code);
        reply.addProperty("message", message);
        return reply;
    }

    private static String str(JsonObject body, String key) {
        JsonElement value = body.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    private static boolean older(String version, String required) {
        String[] a = version.split("\\.");
        String[] b = required.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int left = i < a.length && a[i].matches("\\d+") ? Integer.parseInt(a[i]) : 0;
            int right = i < b.length && b[i].matches("\\d+") ? Integer.parseInt(b[i]) : 0;
            if (left != right) return left < right;
        }
        return false;
    }

    private static String randomId() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return hex.toString();
    }

    private static String hash(String name, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(name.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
            byte[] sum = digest.digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : sum) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
