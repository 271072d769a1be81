package gg.melnonix.mobile.afk.store;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import gg.melnonix.mobile.afk.core.AfkLang;
import gg.melnonix.mobile.content.AtomicFiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * An {@link AfkLang.Source} over the game's own files:
 *
 * <ul>
 *   <li>the base language {@code en_us} is read in place from inside the
 *       version jar;</li>
 *   <li>every other language comes from the asset cache, looked up in the
 *       version's asset index and read from
 *       {@code assets/objects/<hh>/<hash>}.</li>
 * </ul>
 */
public final class AfkGameLang implements AfkLang.Source {

    /** The language that ships inside the version jar. */
    private static final String ENGLISH = "en_us";

    /** Cap for a version .json; larger or corrupt files fail whole. */
    private static final long MAX_VERSION_JSON = 2L << 20;

    private final File gameDir;

    /**
     * @param gameDir the game directory (the folder that holds
     *     {@code versions/} and {@code assets/})
     */
    public AfkGameLang(File gameDir) {
        this.gameDir = gameDir;
    }

    @Override
    public InputStream open(String language) throws IOException {
        // The first version that yields a stream wins. IOException from opening a found entry
        // propagates rather than moving on.
        for (Installed installed : installed()) {
            InputStream in =
                    ENGLISH.equals(language)
                            ? fromJar(installed.jar)
                            : fromAssets(installed.assetIndex, language);
            if (in != null) {
                return in;
            }
        }
        return null;
    }

    /**
     * The resolvable versions, newest jar first. One entry per jar:
     * children repeating their parent's jar collapse into it. Empty when
     * the game directory has no versions.
     */
    List<Installed> installed() {
        File versions = new File(gameDir, "versions");
        File[] children = versions.listFiles();
        if (children == null) {
            return Collections.emptyList();
        }
        List<Installed> all = new ArrayList<Installed>();
        // Paths are deduplicated, so several versions inheriting one jar yield a single entry.
        List<String> seen = new ArrayList<String>();
        for (File dir : children) {
            if (!dir.isDirectory()) {
                continue;
            }
            Installed installed = resolve(versions, dir.getName(), 0);
            if (installed != null && !seen.contains(installed.jar.getPath())) {
                seen.add(installed.jar.getPath());
                all.add(installed);
            }
        }
        Collections.sort(
                all,
                new java.util.Comparator<Installed>() {
                    @Override
                    public int compare(Installed a, Installed b) {
                        // The arguments are reversed, giving newest modification time first.
                        return Long.compare(b.jar.lastModified(), a.jar.lastModified());
                    }
                });
        return all;
    }

    /**
     * id/id.json + its inheritsFrom chain (at most 4 levels deep) → the jar
     * that bears it and the asset index id.
     */
    private static Installed resolve(File versions, String id, int depth) {
        // Depth 0 to 4 allows up to four parent levels and also ends inheritance cycles. Ids with
        // separators or a leading dot are refused, so the path stays a direct child of versions.
        if (depth > 4 || id.isEmpty() || id.contains("/") || id.contains("\\") || id.startsWith(".")) {
            return null;
        }
        File json = new File(new File(versions, id), id + ".json");
        if (!json.isFile()) {
            return null;
        }
        JsonObject object;
        try {
            JsonElement parsed =
                    JsonParser.parseString(
                            new String(AtomicFiles.read(json, MAX_VERSION_JSON), StandardCharsets.UTF_8));
            if (!parsed.isJsonObject()) {
                return null;
            }
            object = parsed.getAsJsonObject();
        } catch (IOException | RuntimeException ex) {
            return null;
        }
        File jar = new File(new File(versions, id), id + ".jar");
        String assetIndex = assetIndexOf(object);
        // With its own jar and asset index, a version needs no parent.
        if (jar.isFile() && assetIndex != null) {
            return new Installed(jar, assetIndex);
        }
        JsonElement inherits = object.get("inheritsFrom");
        if (inherits == null || !inherits.isJsonPrimitive()) {
            return null;
        }
        // An unresolvable parent fails the whole chain, even when the child has its own jar.
        Installed parent = resolve(versions, inherits.getAsString(), depth + 1);
        if (parent == null) {
            return null;
        }
        // A child's own jar or asset index wins over the parent's.
        return new Installed(jar.isFile() ? jar : parent.jar, assetIndex != null ? assetIndex : parent.assetIndex);
    }

    private static String assetIndexOf(JsonObject object) {
        // assetIndex.id is preferred over the plain "assets" string.
        JsonElement assetIndex = object.get("assetIndex");
        if (assetIndex != null && assetIndex.isJsonObject()) {
            JsonElement id = assetIndex.getAsJsonObject().get("id");
            if (id != null && id.isJsonPrimitive()) {
                return id.getAsString();
            }
        }
        JsonElement assets = object.get("assets");
        if (assets != null && assets.isJsonPrimitive()) {
            return assets.getAsString();
        }
        return null;
    }

    /**
     * Streams the base language out of the jar; the jar closes when the
     * stream does. Null when the jar can't be opened or lacks the entry.
     */
    private static InputStream fromJar(final File jar) throws IOException {
        final ZipFile zip;
        try {
            // An unopenable jar returns null so the next version is tried.
            zip = new ZipFile(jar);
        } catch (IOException ex) {
            return null;
        }
        ZipEntry entry = zip.getEntry("assets/minecraft/lang/" + ENGLISH + ".json");
        if (entry == null) {
            // No stream will own the zip here, so it must be closed now.
            zip.close();
            return null;
        }
        // The returned stream owns the zip. The caller must close the stream or the jar stays
        // open.
        final InputStream raw;
        try {
            raw = zip.getInputStream(entry);
        } catch (IOException ex) {
            // No stream owns the zip yet, so it is closed before the error propagates.
            zip.close();
            throw ex;
        }
        return new FilterInputStream(raw) {
            @Override
            public void close() throws IOException {
                try {
                    // The finally block closes the zip even when closing the entry stream throws.
                    super.close();
                } finally {
                    zip.close();
                }
            }
        };
    }

    /**
     * Opens the cached asset object of {@code minecraft/lang/<language>.json}
     * under the index named {@code assetIndex}. Null when the language is
     * absent from that index or its object isn't cached.
     */
    private InputStream fromAssets(String assetIndex, String language) throws IOException {
        // The same path rule as version ids keeps the index inside assets/indexes.
        if (assetIndex.contains("/") || assetIndex.contains("\\") || assetIndex.startsWith(".")) {
            return null;
        }
        File assets = new File(gameDir, "assets");
        File index = new File(new File(assets, "indexes"), assetIndex + ".json");
        if (!index.isFile()) {
            return null;
        }
        String hash = objectHash(index, "minecraft/lang/" + language + ".json");
        // The hash must be lower-case hex of at least 3 characters, because its first two
        // characters name the subfolder: "abcd…" lives at objects/ab/abcd….
        if (hash == null || hash.length() < 3 || !hash.matches("[0-9a-f]+")) {
            return null;
        }
        File object = new File(new File(new File(assets, "objects"), hash.substring(0, 2)), hash);
        if (!object.isFile()) {
            return null;
        }
        return new FileInputStream(object);
    }

    /**
     * Streams through the index's {@code "objects"} map and returns the
     * hash of {@code name}, holding only that one digest. Null when the
     * entry is missing or the index has an unexpected shape.
     */
    static String objectHash(File index, String name) throws IOException {
        try {
            try (JsonReader reader =
                    new JsonReader(new InputStreamReader(new FileInputStream(index), StandardCharsets.UTF_8))) {
                reader.beginObject();
                while (reader.hasNext()) {
                    // Only the top-level "objects" map is read. Every other key is skipped whole.
                    if (!"objects".equals(reader.nextName()) || reader.peek() != JsonToken.BEGIN_OBJECT) {
                        reader.skipValue();
                        continue;
                    }
                    reader.beginObject();
                    while (reader.hasNext()) {
                        // Keys are compared exactly, e.g. "minecraft/lang/de_de.json".
                        if (!reader.nextName().equals(name) || reader.peek() != JsonToken.BEGIN_OBJECT) {
                            reader.skipValue();
                            continue;
                        }
                        reader.beginObject();
                        String hash = null;
                        while (reader.hasNext()) {
                            if ("hash".equals(reader.nextName()) && reader.peek() == JsonToken.STRING) {
                                hash = reader.nextString();
                            } else {
                                reader.skipValue();
                            }
                        }
                        // Returns at the first match. An entry without a string "hash" gives null.
                        return hash;
                    }
                    // Once the "objects" map ends without a match, later top-level keys are not
                    // read.
                    return null;
                }
                return null;
            }
        } catch (IllegalStateException | NumberFormatException ex) {
            return null;
        }
    }

    /** One resolvable version: the jar bearing the phrases + its asset index id. */
    static final class Installed {
        final File jar;
        final String assetIndex;

        Installed(File jar, String assetIndex) {
            this.jar = jar;
            this.assetIndex = assetIndex;
        }
    }
}
