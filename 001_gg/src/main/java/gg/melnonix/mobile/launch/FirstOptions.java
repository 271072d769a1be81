/*
 * Writes a first-run options.txt into a game directory. seed first reads any existing file and
 * goes on only when every line is a window setting or a key it writes itself. It then looks
 * through the client jars for a world_version in version.json and skips writing when none is found
 * for 1.19.3 or 22w42 and later. Otherwise it writes the version, lang, tutorial, preset, extra
 * and kept window lines through AtomicFiles. Version names are sorted by era, and atLeast compares
 * them against the thresholds that gameLanguage and hasAccessibilityOnboarding use. keyLines
 * separately turns a JSON bindings table into key lines.
 */
package gg.melnonix.mobile.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import gg.melnonix.mobile.content.AtomicFiles;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** İlk açılışta `options.txt` dosyasını sürüm, dil ve ek satırlarla hazırlar. */
public final class FirstOptions {
    public static final String FILE_NAME = "options.txt";
    /**
     * A name or key must be 1 to 100 letters, digits, underscores or dots, so neither can contain
     * a colon or a line break and cannot split a line or start another key.
     */
    private static final Pattern KEY_PART = Pattern.compile("[A-Za-z0-9_.]{1,100}");
    /**
     * This limit is checked against the entry's declared size and also caps the bytes actually
     * read.
     */
    private static final long MAX_VERSION_JSON_BYTES = 64L * 1024L;
    private static final long MAX_OPTIONS_BYTES = 1024L * 1024L;
    /**
     * This limit is compared with the JSON string's length in chars.
     */
    private static final long MAX_KEY_TABLE_BYTES = 64L * 1024L;

    /** Pencere ayarları: var olan dosyada bulunursa korunur ve yeniden yazılır. */
    private static final Set<String> WINDOW_KEYS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("fullscreen", "overrideWidth", "overrideHeight")));
    /** Burada yazılan anahtarlar; dosyada yalnız bunlar varsa dosya yeniden yazılabilir. */
    private static final Set<String> SEEDED_KEYS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("version", "lang", "tutorialStep")));

    /** Öğreticiyi kapatan satır. */
    static final String PHONE_LINE = "tutorialStep:none";

    /**
     * WRITTEN means the file was written. EXISTS means the file holds a line seed does not own, so
     * it was left as it is. SKIPPED means no data version was found for a version at or past the
     * onboarding threshold.
     */
    public enum Result {
        WRITTEN,
        EXISTS,
        SKIPPED
    }

    /** Sürüme göre dosyaya eklenecek satırları verir. */
    public interface Preset {
        /**
         * Each returned line is written after the tutorial line and before extraLines.
         */
        List<String> lines(String version);
    }

    private FirstOptions() {}

    public static Result seed(File gameDir, String versionName, List<File> clientJars, boolean turkish)
            throws IOException {
        // This overload uses no extra lines, no extra keys and no preset.
        return seed(gameDir, versionName, clientJars, turkish, Collections.<String>emptyList());
    }

    public static Result seed(File gameDir, String versionName, List<File> clientJars, boolean turkish,
                              List<String> extraLines) throws IOException {
        return seed(gameDir, versionName, clientJars, turkish, extraLines, Collections.<String>emptySet(), null);
    }

    /**
     * A missing file is always seeded. An existing file is rewritten only when launcherOnly
     * accepts it, and its window lines then go at the end.
     */
    public static Result seed(File gameDir, String versionName, List<File> clientJars, boolean turkish,
                              List<String> extraLines, Set<String> extraKeys,
                              Preset preset) throws IOException {
        File optionsFile = new File(gameDir, FILE_NAME);
        List<String> launcherLines = new ArrayList<>();
        if (optionsFile.exists()) {
            String existing = new String(AtomicFiles.read(optionsFile, MAX_OPTIONS_BYTES), StandardCharsets.UTF_8);
            // The keys of extraLines, together with extraKeys, count as owned, so a file an
            // earlier call seeded with the same extras can be seeded again.
            Set<String> knownKeys = keysOf(extraLines);
            knownKeys.addAll(extraKeys);
            if (!launcherOnly(existing, launcherLines, knownKeys)) {
                return Result.EXISTS;
            }
        }
        Integer worldVersion = null;
        // The first jar that yields a world_version wins. An empty list leaves the value null.
        for (File jar : clientJars) {
            worldVersion = clientDataVersion(jar);
            if (worldVersion != null) break;
        }
        //Veri sürümü okunamayan 1.19.3+ sürümlerde dosya yazılmaz.
        if (worldVersion == null && hasAccessibilityOnboarding(versionName)) {
            return Result.SKIPPED;
        }
        StringBuilder body = new StringBuilder();
        // The version line is left out only for versions older than the onboarding threshold,
        // because newer ones returned SKIPPED above.
        if (worldVersion != null) body.append("version:").append(worldVersion).append('\n');
        body.append("lang:").append(gameLanguage(versionName, turkish)).append('\n');
        body.append(PHONE_LINE).append('\n');
        if (preset != null) for (String line : preset.lines(versionName)) body.append(line).append('\n');
        for (String line : extraLines) body.append(line).append('\n');
        // Window lines come last, in file order, so a kept "fullscreen:true" survives the rewrite.
        for (String line : launcherLines) body.append(line).append('\n');
        AtomicFiles.write(optionsFile, body.toString().getBytes(StandardCharsets.UTF_8));
        return Result.WRITTEN;
    }

    /** `options.txt`'deki her satır pencere ayarı ya da bilinen anahtarlardan biri mi?
     * Öyleyse bulunan pencere satırları [launcherLines]'e konur. */
    static boolean launcherOnly(String text, List<String> launcherLines) {
        return launcherOnly(text, launcherLines, Collections.<String>emptySet());
    }

    static boolean launcherOnly(String text, List<String> launcherLines, Set<String> extraKeys) {
        // The limit of -1 keeps trailing empty pieces, and "\r?\n" handles both LF and CRLF files.
        for (String raw : text.split("\r?\n", -1)) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            int colon = line.indexOf(':');
            // A missing colon, or a colon at index 0, means the line has no key.
            if (colon <= 0) return false; //sahibi belirsiz satır: dosyaya dokunma.
            String key = line.substring(0, colon);
            // Window lines are stored trimmed. If a later line returns false, the lines collected
            // so far are ignored by seed.
            if (WINDOW_KEYS.contains(key)) launcherLines.add(line);
            else if (!SEEDED_KEYS.contains(key) && !extraKeys.contains(key)) return false;
        }
        return true;
    }

    /**
     * The key is the text before the first colon. A line with no colon, or one that starts with a
     * colon, adds nothing.
     */
    private static Set<String> keysOf(List<String> lines) {
        Set<String> keys = new HashSet<>();
        for (String line : lines) {
            int colon = line.indexOf(':');
            if (colon > 0) keys.add(line.substring(0, colon));
        }
        return keys;
    }

    /** JSON'daki `bindings` dizisinden `key_<ad>:<tuş>` satırları üretir.
     * Hatalı ya da fazla büyük girdide boş liste döner. */
    public static List<String> keyLines(String json) {
        List<String> lines = new ArrayList<>();
        // A null or oversized input yields an empty list without being parsed.
        if (json == null || json.length() > MAX_KEY_TABLE_BYTES) return lines;
        try {
            JsonElement root = JsonParser.parseString(json);
            if (!root.isJsonObject()) return lines;
            JsonElement bindings = root.getAsJsonObject().get("bindings");
            if (bindings == null || !bindings.isJsonArray()) return lines;
            // Entries that are not objects, or whose name or key is missing or fails KEY_PART, are
            // skipped. For example, {"name":"jump","key":"key.keyboard.space"} becomes
            // "key_jump:key.keyboard.space".
            for (JsonElement element : bindings.getAsJsonArray()) {
                if (!element.isJsonObject()) continue;
                String name = string(element.getAsJsonObject(), "name");
                String key = string(element.getAsJsonObject(), "key");
                if (name != null && key != null
                        && KEY_PART.matcher(name).matches() && KEY_PART.matcher(key).matches()) {
                    lines.add("key_" + name + ":" + key);
                }
            }
        } catch (RuntimeException ignored) {
            // Gson's parse errors are RuntimeExceptions, and clearing the list makes the result
            // all or nothing.
            lines.clear();
        }
        return lines;
    }

    /**
     * Returns a value only for JSON string primitives. Numbers, booleans, null, arrays and objects
     * all give null.
     */
    private static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        if (element == null || !element.isJsonPrimitive()
                || !element.getAsJsonPrimitive().isString()) return null;
        return element.getAsString();
    }

    /** İstemci JAR'ındaki `version.json` dosyasından `world_version` değerini okur. */
    public static Integer clientDataVersion(File jar) {
        if (jar == null || !jar.isFile()) return null;
        try (ZipFile zip = new ZipFile(jar)) {
            ZipEntry json = zip.getEntry("version.json");
            // getSize is -1 when the size is unknown, which passes this check, so readBounded
            // still caps the read.
            if (json == null || json.getSize() > MAX_VERSION_JSON_BYTES) return null;
            final String body;
            try (InputStream input = zip.getInputStream(json)) {
                body = new String(AtomicFiles.readBounded(input, MAX_VERSION_JSON_BYTES),
                        StandardCharsets.UTF_8);
            }
            JsonElement root = JsonParser.parseString(body);
            if (!root.isJsonObject()) return null;
            JsonElement value = root.getAsJsonObject().get("world_version");
            if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
                return null;
            }
            // A value that is negative, larger than Integer.MAX_VALUE or fractional is rejected.
            // For example, 3120.5 gives a long of 3120, and 3120.5 != 3120.0 returns null.
            long version = value.getAsLong();
            if (version < 0L || version > Integer.MAX_VALUE
                    || value.getAsDouble() != (double) version) return null;
            return (int) version;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    public static String turkishLanguage(String versionId) {
        return gameLanguage(versionId, true);
    }

    /** 1.11 ve sonrası (16w32+) küçük harfli dil kodu kullanır. */
    public static String gameLanguage(String versionId, boolean turkish) {
        // Lowercase is used from release 1.11.0, snapshot 16w32 or any year-numbered version. For
        // example, "1.10.2" gives tr_TR, "1.12" gives tr_tr and "16w31a" gives tr_TR.
        boolean hyphenated = atLeast(versionId, 1, 11, 0, 16, 32);
        if (turkish) return hyphenated ? "tr_tr" : "tr_TR";
        return hyphenated ? "en_us" : "en_US";
    }

    /** `lang:` satırını değiştirir, yoksa sona ekler; satır sonlarını korur. */
    public static String withLanguage(String text, String versionId, boolean turkish) {
        // The code is written in the form the version reads, as gameLanguage gives it.
        String wanted = "lang:" + gameLanguage(versionId, turkish);
        StringBuilder out = new StringBuilder();
        // Only "\n" is split on, so each piece keeps its "\r". The -1 limit keeps a trailing empty
        // piece, so a final newline survives the rejoin.
        String[] lines = text.split("\n", -1);
        boolean done = false;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            boolean carriage = line.endsWith("\r");
            String key = carriage ? line.substring(0, line.length() - 1) : line;
            // Every "lang:" line is replaced. A line with leading spaces does not match.
            if (key.startsWith("lang:")) {
                line = wanted + (carriage ? "\r" : "");
                done = true;
            }
            out.append(line);
            if (i < lines.length - 1) out.append('\n');
        }
        if (!done) {
            // For example, "a:1" becomes "a:1\nlang:…\n", an empty text becomes "lang:…\n", and
            // "a:1\n" already ends in a newline, so only the lang line is added.
            if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') out.append('\n');
            out.append(wanted).append('\n');
        }
        return out.toString();
    }

    public static boolean hasAccessibilityOnboarding(String versionId) {
        // True for release 1.19.3 and later, snapshot 22w42 and later, and year-numbered versions.
        return atLeast(versionId, 1, 19, 3, 22, 42);
    }

    static boolean atLeast(String versionId, int release1, int release2, int release3,
                           int snapshotYear, int snapshotWeek) {
        Era era = era(versionId);
        switch (era.kind) {
            case RELEASE:
                return compare(new int[] {era.major, era.minor, era.patch},
                        new int[] {release1, release2, release3}) >= 0;
            case SNAPSHOT:
                return compare(new int[] {era.major, era.minor},
                        new int[] {snapshotYear, snapshotWeek}) >= 0;
            case YEAR_NUMBERED:
                // Year-numbered versions count as newer than any threshold, and ancient ones as
                // older.
                return true;
            case ANCIENT:
            default:
                return false;
        }
    }

    /**
     * Compares the arrays element by element. It reads only actual's length, so both arrays must
     * be the same length.
     */
    private static int compare(int[] actual, int[] expected) {
        for (int i = 0; i < actual.length; i++) {
            if (actual[i] != expected[i]) return actual[i] < expected[i] ? -1 : 1;
        }
        return 0;
    }

    /** Sürüm adının türü ve numaraları. */
    static final class Era {
        enum Kind {
            ANCIENT,
            RELEASE,
            SNAPSHOT,
            YEAR_NUMBERED
        }

        final Kind kind;
        final int major;
        final int minor;
        final int patch;

        Era(Kind kind, int major, int minor, int patch) {
            this.kind = kind;
            this.major = major;
            this.minor = minor;
            this.patch = patch;
        }
    }

    /**
     * For example, "22w42a" gives SNAPSHOT(22,42), "1.20-pre1" gives RELEASE(1,20,0) from its
     * "1.20" prefix, "26.1" gives YEAR_NUMBERED, and "b1.7.3" or "1" gives ANCIENT. A name with a
     * 'w' that fails the snapshot parse falls through to the numeric scan.
     */
    static Era era(String versionId) {
        String value = versionId == null ? "" : versionId.trim();
        int week = value.indexOf('w');
        if (week >= 0) {
            Integer year = number(value.substring(0, week));
            String tail = value.substring(week + 1);
            //Haftanın yalnız ilk iki hanesi okunur.
            Integer snapshotWeek = tail.length() >= 2 ? number(tail.substring(0, 2)) : null;
            if (year != null && snapshotWeek != null) {
                return new Era(Era.Kind.SNAPSHOT, year, snapshotWeek, 0);
            }
        }
        int end = 0;
        while (end < value.length() && (isAsciiDigit(value.charAt(end)) || value.charAt(end) == '.')) end++;
        List<Integer> parts = new ArrayList<>();
        for (String part : value.substring(0, end).split("\\.", -1)) {
            Integer parsed = number(part);
            // Parsing stops at the first empty or invalid part, so "1..2" gives only [1].
            if (parsed == null) break;
            parts.add(parsed);
        }
        if (parts.size() >= 2 && parts.get(0) == 1) {
            return new Era(Era.Kind.RELEASE, 1, parts.get(1),
                    parts.size() > 2 ? parts.get(2) : 0);
        }
        if (!parts.isEmpty() && parts.get(0) >= 2) {
            return new Era(Era.Kind.YEAR_NUMBERED, 0, 0, 0);
        }
        return new Era(Era.Kind.ANCIENT, 0, 0, 0);
    }

    private static Integer number(String value) {
        // At most nine digits, so parseInt cannot overflow. An empty string gives null.
        if (value.isEmpty() || value.length() > 9) return null;
        for (int i = 0; i < value.length(); i++) if (!isAsciiDigit(value.charAt(i))) return null;
        return Integer.parseInt(value);
    }

    private static boolean isAsciiDigit(char value) {
        return value >= '0' && value <= '9';
    }
}
