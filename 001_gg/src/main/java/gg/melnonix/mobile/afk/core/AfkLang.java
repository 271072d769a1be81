/*
 * Loads string tables for two locales from a pluggable Source and caches each table once it is
 * loaded. Only string values are kept, and keys that are screen-only are dropped. get looks up a
 * key in table 0 (en_us) or table 1 (tr_tr). The first lookup in a table opens and parses that
 * locale, and a read or parse failure caches an empty table instead. setSource swaps the source
 * and clears both cached tables, so the next lookup reloads from the new source. nameOfId
 * separately builds a readable name from an entity, item or block key, and Capped limits how many
 * bytes one parse may consume.
 */
package gg.melnonix.mobile.afk.core;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class AfkLang {

    private AfkLang() {}

    /**
     * Upper limit of 4 MiB on bytes read from one language file; going past it makes read throw,
     * and table turns that into an empty table.
     */
    static final long MAX_BYTES = 4L * 1024 * 1024;

    public interface Source {
        /**
         * May return null, which table treats as an absent file and caches as an empty table.
         */
        InputStream open(String locale) throws IOException;
    }

    private static Source source;
    /**
     * Slot 0 caches en_us and slot 1 caches tr_tr, and null means not loaded yet; both slots are
     * only touched inside synchronized methods.
     */
    private static final Map<String, String>[] loaded = newTables();

    @SuppressWarnings("unchecked")
    private static Map<String, String>[] newTables() {
        return (Map<String, String>[]) new Map[2];
    }

    public static synchronized void setSource(Source s) {
        source = s;
        loaded[0] = null;
        loaded[1] = null;
    }

    /**
     * Any table value other than 1 loads en_us, but the value also indexes the two-slot cache, so
     * only 0 and 1 are valid; returns null for a key the table lacks.
     */
    static String get(String key, int table) {
        return table(table).get(key);
    }

    private static synchronized Map<String, String> table(int t) {
        Map<String, String> m = loaded[t];
        if (m != null) {
            return m;
        }
        Map<String, String> result = Collections.emptyMap();
        Source s = source;
        if (s != null) {
            try (InputStream in = s.open(t == 1 ? "tr_tr" : "en_us")) {
                if (in != null) {
                    result = read(in);
                }
            } catch (IOException | RuntimeException ignored) {
                result = Collections.emptyMap();
            }
        }
        loaded[t] = result;
        return result;
    }

    /**
     * Expects a single top-level JSON object; nested or non-string values are skipped, and for a
     * duplicate key the later value wins.
     */
    static Map<String, String> read(InputStream raw) throws IOException {
        Map<String, String> out = new HashMap<>();
        JsonReader r = new JsonReader(new InputStreamReader(
                new Capped(raw, MAX_BYTES), StandardCharsets.UTF_8));
        r.beginObject();
        while (r.hasNext()) {
            String key = r.nextName();
            if (r.peek() == JsonToken.STRING && !screensOnly(key)) {
                out.put(key, r.nextString());
            } else {
                r.skipValue();
            }
        }
        r.endObject();
        return out;
    }

    static boolean screensOnly(String key) {
        for (String prefix : SCREENS_ONLY) {
            if (key.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    // Key prefixes that are only used by game screens and are skipped when loading.
    private static final String[] SCREENS_ONLY = {
            "mco.", "subtitles.", "narrator.", "narration.", "accessibility.", "gui.", "menu.",
            "controls.", "key.", "selectWorld.", "createWorld.", "soundCategory.", "telemetry.",
            "telemetry_info.", "title.", "resourcePack.", "resourcepack.", "dataPack.",
            "datapackFailure.", "structure_block.", "jigsaw_block.", "debug.", "lanServer.",
            "demo.", "spectatorMenu.", "tutorial.", "recipe.", "book.", "credits_and_attribution.",
            "editGamerule.", "symlink_warning.", "language.", "pack.", "quickplay.", "report.",
            "chat_screen.", "addServer.", "selectServer.", "editServer.", "stat.", "stat_type.",
            "advMode.", "screenshot.", "outOfMemory.", "optimizeWorld.", "recover_world.",
            "known_server_link.", "server_links.", "deathScreen.", "connect.",
            "multiplayerWarning.", "multiplayer.status.", "multiplayer.socialInteractions",
            "authentication.", "realms.", "skinCustomisation.", "flat_world_preset.", "generator."
    };

    /**
     * For keys whose first segment is entity, item or block, returns the last segment as
     * title-cased words, e.g. "item.x.iron_ingot" gives "Iron Ingot"; other namespaces, a trailing
     * dot or a last segment of only underscores give null, and empty words from doubled
     * underscores are dropped.
     */
    static String nameOfId(String key) {
        int dot = key.indexOf('.');
        if (dot < 0) {
            return null;
        }
        String ns = key.substring(0, dot);
        if (!ns.equals("entity") && !ns.equals("item") && !ns.equals("block")) {
            return null;
        }
        String path = key.substring(key.lastIndexOf('.') + 1);
        if (path.isEmpty()) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (String word : path.split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return out.length() == 0 ? null : out.toString();
    }

    // Stream that fails once more than the given number of bytes has been read.
    private static final class Capped extends FilterInputStream {
        /**
         * Bytes still allowed; once it reaches zero, any further read throws, whether or not more
         * data remains.
         */
        private long left;

        Capped(InputStream in, long max) {
            super(in);
            left = max;
        }

        @Override
        public int read() throws IOException {
            if (left <= 0) {
                throw new IOException("language file too large");
            }
            int b = super.read();
            if (b >= 0) {
                left--;
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (left <= 0) {
                throw new IOException("language file too large");
            }
            // Clamps the request to the remaining budget so one bulk read cannot overshoot it; -1
            // at end of stream leaves the budget unchanged.
            int n = super.read(b, off, (int) Math.min(len, left));
            if (n > 0) {
                left -= n;
            }
            return n;
        }
    }
}
