package gg.melnonix.mobile.accounts;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import gg.melnonix.mobile.ProjectsContent;
import gg.melnonix.mobile.content.AtomicFiles;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/** Mojang profile lookup for Minecraft skins, over public endpoints:
 *  1) {@code api.minecraftservices.com/minecraft/profile/lookup/name/<nick>} — NAME → profile id
 *     (falling back to {@code api.mojang.com/users/profiles/minecraft/<nick>}), then
 *  2) {@code sessionserver.mojang.com/session/minecraft/profile/<id>} — the profile + its signed
 *     {@code textures} property,
 *  3) {@code textures.minecraft.net/texture/<texture-id>} — the skin PNG.
 *
 *  <p>{@link Result} carries the signed value+signature pair and the PNG. Network failures return
 *  {@link Kind#UNREACHABLE}. Lookups are cached per name for 10 min. */
public final class MojangSkinLookup {

    private static final String TAG = "ProjectsSkin";

    public enum Kind { FOUND, NO_ACCOUNT, NO_SKIN, UNREACHABLE }

    public static final class Result {
        public final Kind kind;
        public final String name, id, texture;   // null for non-FOUND
        public final boolean slim;
        public final String value, signature;    // the signed textures pair (null for non-FOUND)
        public final byte[] png;                 // set by lookUp; null from fromSession

        Result(Kind k, String n, String i, String t, boolean s, String v, String sig, byte[] png) {
            kind = k; name = n; id = i; texture = t; slim = s; value = v; signature = sig; this.png = png;
        }
        static Result of(Kind k) { return new Result(k, null, null, null, false, null, null, null); }
    }

    /**
     * The body caps are 65,536 bytes for JSON and 2,097,152 bytes for a skin PNG.
     */
    private static final int JSON_MAX = 64 * 1024, TEXTURE_MAX = 2 * 1024 * 1024;
    /**
     * This is 600,000 ms.
     */
    private static final long KEEP_MS = 10 * 60_000L;
    private static final int KEEP_MAX = 64;
    /** Insertion-ordered cache: key → [timestamp, Result]; the oldest stored entry is evicted first.
     *  Guarded by itself. */
    private static final Map<String, Object[]> KEPT = new LinkedHashMap<>();

    private MojangSkinLookup() {}

    /** Everything (texture included) for a player nick — several HTTPS calls on a miss, cached 10 min. */
    public static Result lookUp(String nick) {
        // Names that ProjectsSkinState.premiumName rejects answer NO_ACCOUNT with no request, and
        // that answer is not cached.
        if (!ProjectsSkinState.premiumName(nick)) return Result.of(Kind.NO_ACCOUNT);
        // The key is lowered with Locale.ROOT so "Steve" and "steve" share one entry whatever the
        // device locale is.
        String key = nick.toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        synchronized (KEPT) {
            Object[] e = KEPT.get(key);
            // An expired entry is ignored here but stays in the map until the put below replaces
            // it.
            if (e != null && now - (long) e[0] < KEEP_MS) return (Result) e[1];
        }
        // The fetch runs outside the lock, so two threads missing the same key may both fetch, and
        // the later put wins.
        Result r = fetch(nick);
        synchronized (KEPT) {
            // Removing first moves the key to the end of the insertion order, since put on an
            // existing key keeps its old place. Every kind is stored, UNREACHABLE included, and
            // entries beyond KEEP_MAX are then evicted oldest first.
            KEPT.remove(key);
            // The timestamp was taken before the fetch, so the 10 minutes count from the start of
            // the lookup.
            KEPT.put(key, new Object[]{now, r});
            while (KEPT.size() > KEEP_MAX) KEPT.remove(KEPT.keySet().iterator().next());
        }
        return r;
    }

    private static Result fetch(String nick) {
        try {
            Answer a = get("https://api.minecraftservices.com/minecraft/profile/lookup/name/" + nick);
            // Only 204, 400 and 404 mean no account. Any other non-200 status tries the second
            // endpoint.
            if (a.status == 204 || a.status == 400 || a.status == 404) return Result.of(Kind.NO_ACCOUNT);
            JsonObject p = null;
            if (a.status == 200) {
                p = object(a.body);
            } else {
                // Fall back to the api.mojang.com endpoint before answering UNREACHABLE.
                a = get("https://api.mojang.com/users/profiles/minecraft/" + nick);
                // Here 400 is not read as no account, so it ends as UNREACHABLE.
                if (a.status == 204 || a.status == 404) return Result.of(Kind.NO_ACCOUNT);
                if (a.status != 200) return Result.of(Kind.UNREACHABLE);
                p = object(a.body);
            }
            String id   = p == null ? null : ProjectsSkinState.str(p, "id");
            String name = p == null ? null : ProjectsSkinState.str(p, "name");
            // The id goes into the session URL unescaped, so only an undashed 32-hex-digit id is
            // accepted.
            if (id == null || !id.matches("[0-9a-fA-F]{32}")) return Result.of(Kind.UNREACHABLE); // not a Mojang uuid
            // unsigned=false asks sessionserver to include the signature on each property.
            a = get("https://sessionserver.mojang.com/session/minecraft/profile/" + id + "?unsigned=false");
            if (a.status != 200) return Result.of(Kind.UNREACHABLE);
            // The profile's own spelling of the name is preferred, and the nick as typed is the
            // fallback.
            Result r = fromSession(object(a.body), id, name != null ? name : nick);
            if (r.kind != Kind.FOUND) return r;
            a = getBytes("https://textures.minecraft.net/texture/" + r.texture);
            if (a.status != 200 || !SkinPng.looksLikePng(a.bytes)) return Result.of(Kind.UNREACHABLE);
            // Result fields are final, so the PNG is attached by building a new Result.
            return new Result(Kind.FOUND, r.name, r.id, r.texture, r.slim, r.value, r.signature, a.bytes);
        } catch (IOException | RuntimeException e) {
            // Parse errors land here too. Every failure becomes UNREACHABLE, and the log carries
            // no details.
            Log.w(TAG, "skin lookup failed");
            return Result.of(Kind.UNREACHABLE);
        }
    }

    /** Skin PNG by texture id, or null when it can't be fetched or isn't a PNG. Not cached. */
    public static byte[] texturePng(String textureId) {
        // The id is lowered so that one texture always maps to one URL.
        if (textureId == null || !textureId.matches("[0-9a-fA-F]{32,64}")) return null;
        try {
            Answer a = getBytes("https://textures.minecraft.net/texture/" + textureId.toLowerCase(Locale.ROOT));
            return a.status == 200 && SkinPng.looksLikePng(a.bytes) ? a.bytes : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Parse a sessionserver profile — struct-checks only, no download. {@code name} is passed through
     *  as given. */
    static Result fromSession(JsonObject profile, String id, String name) {
        // A body that did not parse as a JSON object ends up here.
        if (profile == null) return Result.of(Kind.UNREACHABLE);
        JsonElement props = profile.get("properties");
        if (props == null || !props.isJsonArray()) return Result.of(Kind.NO_SKIN);
        String value = null, signature = null;
        // If several "textures" properties appear, the last one wins.
        for (JsonElement pe : props.getAsJsonArray()) {
            if (!pe.isJsonObject()) continue;
            JsonObject po = pe.getAsJsonObject();
            if (!"textures".equals(ProjectsSkinState.str(po, "name"))) continue;
            value = ProjectsSkinState.str(po, "value");
            signature = ProjectsSkinState.str(po, "signature");
        }
        if (value == null) return Result.of(Kind.NO_SKIN);
        // A textures property without a signature counts as UNREACHABLE, not NO_SKIN.
        if (signature == null || signature.isEmpty()) return Result.of(Kind.UNREACHABLE);  // unsigned textures
        JsonObject textures;
        try {
            String json = new String(Base64.decodeBase64(value.getBytes(StandardCharsets.US_ASCII)), StandardCharsets.UTF_8);
            textures = object(json);
        } catch (RuntimeException e) { return Result.of(Kind.UNREACHABLE); }   // undecodable blob, not "no skin"
        // The textures blob must belong to the requested profile.
        if (textures == null || !id.equalsIgnoreCase(ProjectsSkinState.str(textures, "profileId"))) return Result.of(Kind.UNREACHABLE);
        JsonObject skin = ProjectsSkinState.obj(ProjectsSkinState.obj(textures, "textures"), "SKIN");
        if (skin == null) return Result.of(Kind.NO_SKIN);      // a real account, no skin
        String texture = textureOf(ProjectsSkinState.str(skin, "url"));
        // A skin URL outside textures.minecraft.net/texture/ gives UNREACHABLE.
        if (texture == null) return Result.of(Kind.UNREACHABLE);
        // Only a model of "slim" gives true. A missing or other model means the classic one.
        boolean slim = "slim".equals(ProjectsSkinState.str(ProjectsSkinState.obj(skin, "metadata"), "model"));
        return new Result(Kind.FOUND, name, id.toLowerCase(Locale.ROOT), texture, slim, value, signature, null);
    }

    /** The texture hash off a {@code textures.minecraft.net/texture/<hash>} URL, or null. Only host+path
     *  prefixes count, so an attacker-chosen host can't impersonate one. */
    static String textureOf(String url) {
        if (url == null) return null;
        String t = url.startsWith("http://textures.minecraft.net/texture/") ? url.substring(38)
                 : url.startsWith("https://textures.minecraft.net/texture/") ? url.substring(39) : null;
        return t != null && t.matches("[0-9a-fA-F]{32,64}") ? t.toLowerCase(Locale.ROOT) : null;
    }

    private static JsonObject object(String s) {
        if (s == null) return null;
        // Valid JSON that is not an object, such as an array, also gives null.
        try { JsonElement e = JsonParser.parseString(s); return e.isJsonObject() ? e.getAsJsonObject() : null; }
        catch (RuntimeException e) { return null; }
    }

    // ------------------------------------------------------------ HTTP — GET with a UA and a hard body cap.

    /** One GET. Non-200 carries the status and no body. */
    private static final class Answer {
        final int status; final byte[] bytes; final String body;
        /**
         * A PNG body is decoded into body too, and only bytes is read for it.
         */
        Answer(int s, byte[] b) { status = s; bytes = b; body = b == null ? null : new String(b, StandardCharsets.UTF_8); }
    }
    /** GET + status; JSON body bounded. */
    private static Answer get(String url) throws IOException { return request(url, JSON_MAX); }
    /** GET + status; skin-PNG body bounded. */
    private static Answer getBytes(String url) throws IOException { return request(url, TEXTURE_MAX); }

    private static Answer request(String url, int cap) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Each of these limits is 10 s.
            c.setConnectTimeout(10_000); c.setReadTimeout(10_000);
            c.setRequestProperty("User-Agent", ProjectsContent.userAgent());
            int code = c.getResponseCode();
            // A non-200 response body is never read.
            if (code != 200) return new Answer(code, null);
            try (InputStream in = c.getInputStream()) {
                return new Answer(code, AtomicFiles.readBounded(in, cap));
            }
        } finally { c.disconnect(); }
    }
}
