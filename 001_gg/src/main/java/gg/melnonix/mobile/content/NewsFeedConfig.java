package gg.melnonix.mobile.content;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The feed's configuration: whether it is enabled, its mirrors, its keys and
 * the maximum item age.
 */
public final class NewsFeedConfig {

    /** Used when maxAgeDays is absent, unreadable or out of range. */
    private static final int DEFAULT_MAX_AGE_DAYS = 60;

    /** One configured key. */
    public static final class Key {
        public final String keyId;
        public final String publicKey;

        public Key(String keyId, String publicKey) {
            this.keyId = keyId;
            this.publicKey = publicKey;
        }
    }

    public final boolean enabled;                 // on only by an explicit boolean true
    public final List<String> mirrors;            // as configured, in order
    public final List<Key> keys;                  // as configured, in order
    public final long maxAgeDays;                 // absent/unreadable -> DEFAULT

    public NewsFeedConfig(boolean enabled, List<String> mirrors, List<Key> keys, long maxAgeDays) {
        this.enabled = enabled;
        // Copies, so later changes to the caller's lists do not show here.
        this.mirrors = Collections.unmodifiableList(new ArrayList<>(mirrors));
        this.keys = Collections.unmodifiableList(new ArrayList<>(keys));
        this.maxAgeDays = maxAgeDays;
    }

    /**
     * Read the config; null when the element is not a JSON object.
     *
     * <p>{@code mirrors} and {@code keys} are read leniently: a malformed entry
     * is skipped while its valid siblings survive.
     */
    static NewsFeedConfig read(JsonElement element) {
        if (element == null || !element.isJsonObject()) return null;
        JsonObject o = element.getAsJsonObject();

        // Only a real boolean true enables the feed; a string "true" does not.
        JsonElement enabledValue = o.get("enabled");
        // Example: true enables; "true", 1 or a missing field leave the feed off.
        boolean enabled = enabledValue != null && enabledValue.isJsonPrimitive()
                && enabledValue.getAsJsonPrimitive().isBoolean() && enabledValue.getAsBoolean();

        List<String> mirrors = new ArrayList<>();
        JsonElement mirrorsElement = o.get("mirrors");
        if (mirrorsElement != null && mirrorsElement.isJsonArray()) {
            for (JsonElement m : mirrorsElement.getAsJsonArray()) {
                // String elements only.
                if (m.isJsonPrimitive() && m.getAsJsonPrimitive().isString()) mirrors.add(m.getAsString());
            }
        }

        List<Key> keys = new ArrayList<>();
        JsonElement keysElement = o.get("keys");
        if (keysElement != null && keysElement.isJsonArray()) {
            for (JsonElement k : keysElement.getAsJsonArray()) {
                // Non-object entries are skipped like malformed ones.
                if (!k.isJsonObject()) continue;
                try {
                    // A field JsonFields cannot read skips only this key.
                    keys.add(new Key(
                            JsonFields.defaultString(k.getAsJsonObject(), "keyId", ""),
                            JsonFields.defaultString(k.getAsJsonObject(), "publicKey", "")));
                } catch (JsonFields.Unreadable skipped) {
                    // keep the valid siblings
                }
            }
        }

        long maxAgeDays = DEFAULT_MAX_AGE_DAYS;
        JsonElement ma = o.get("maxAgeDays");
        // An explicit JSON null counts as absent.
        if (ma != null && !ma.isJsonNull()) {
            // A value JsonFields rejects falls back to the default. A stored value outside 1..365
            // is narrowed later by effectiveMaxAgeDays.
            try { maxAgeDays = JsonFields.integer(ma, "maxAgeDays", 0, 4294967295L); }
            catch (JsonFields.Unreadable u) { maxAgeDays = DEFAULT_MAX_AGE_DAYS; }
        }

        return new NewsFeedConfig(enabled, mirrors, keys, maxAgeDays);
    }

    /**
     * The first 4 valid mirrors after removing duplicates (compared in
     * normalized form), each in its configured spelling.
     */
    public List<String> mirrorBases() {
        List<String> out = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (String m : mirrors) {
            String key = normalizedMirror(m);
            // Invalid and duplicate mirrors are skipped before the size check, so they never take
            // one of the 4 places.
            if (key == null || seen.contains(key)) continue;
            if (out.size() >= 4) break;           // 4 valid mirrors, not 4 entries
            seen.add(key);
            out.add(m);
        }
        return out;
    }

    /**
     * The public keys to trust: entries that decode and whose stated keyId
     * matches the one derived from their bytes, deduplicated by keyId in
     * configured order, at most 4.
     */
    public List<String> trustedKeys() {
        List<String> out = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (Key k : keys) {
            byte[] raw;
            try { raw = IndexVerifier.decodePublicKey(k.publicKey); }
            catch (ContentException broken) { continue; }
            String derived = IndexVerifier.keyId(raw);
            // A key whose stated id does not match its bytes is dropped, as is a second key with
            // an id already taken.
            if (!derived.equals(k.keyId) || seen.contains(derived)) continue;
            if (out.size() >= 4) break;
            seen.add(derived);
            // Returned trimmed, while the decode above was given the untrimmed text.
            out.add(k.publicKey.trim());
        }
        return out;
    }

    /** {@code maxAgeDays} when within 1..365, otherwise the default. */
    public int effectiveMaxAgeDays() {
        // Examples: 0 and 400 give 60, 30 stays 30. The range check makes the int cast lossless.
        return maxAgeDays >= 1 && maxAgeDays <= 365 ? (int) maxAgeDays : DEFAULT_MAX_AGE_DAYS;
    }

    /**
     * A mirror's normalized form, or null when it is not a valid mirror: HTTPS
     * only, with a host, no user info, query or fragment, and a path ending in
     * {@code /}. The host is lower-cased and the default port dropped.
     */
    static String normalizedMirror(String raw) {
        // Surrounding whitespace rejects the mirror instead of being trimmed.
        if (raw == null || raw.isEmpty() || !raw.equals(ContentText.trim(raw))) return null;
        URI uri;
        try { uri = new URI(raw); } catch (URISyntaxException broken) { return null; }
        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getRawPath();
        if (scheme == null || !scheme.equalsIgnoreCase("https")
                || host == null || host.isEmpty()
                || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                || uri.getRawFragment() != null
                || path == null || !path.endsWith("/")) return null;
        int port = uri.getPort();
        // An explicit :443 and no port normalize alike. Any other port is kept.
        if (port == 443) port = -1;
        // Only the host is lower-cased. Path case is significant for duplicates.
        return "https://" + host.toLowerCase(Locale.ROOT)
                + (port < 0 ? "" : ":" + port)
                + path;
    }
}
