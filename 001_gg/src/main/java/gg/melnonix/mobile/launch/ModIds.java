package gg.melnonix.mobile.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import gg.melnonix.mobile.content.AtomicFiles;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * <p>Finds which jars of a folder carry a Sodium-family mod, or depend on one, by reading the
 * mod metadata inside them.</p>
 */
public final class ModIds {
    /**
     * Metadata entries declared larger than 256 KiB are skipped.
     */
    private static final long MAX_METADATA_BYTES = 256 * 1024;

    /** The mod ids the Sodium family starts from. */
    static final Set<String> SODIUM_IDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "sodium", "embeddium", "rubidium", "iris", "oculus")));

    public static final class Info {
        /** Ids the jar provides. */
        public final Set<String> ids = new LinkedHashSet<>();
        /** Ids the jar depends on. */
        public final Set<String> depends = new LinkedHashSet<>();
    }

    private ModIds() {
    }

    public static Info read(File jar) {
        Info info = new Info();
        try (ZipFile zip = new ZipFile(jar)) {
            // A jar that has both files adds the ids of both to the same Info.
            for (String name : new String[]{"fabric.mod.json", "quilt.mod.json"}) {
                String json = entry(zip, name);
                if (json != null) readJson(json, info);
            }
            for (String name : new String[]{"META-INF/mods.toml", "META-INF/neoforge.mods.toml"}) {
                String toml = entry(zip, name);
                if (toml != null) readToml(toml, info);
            }
        } catch (IOException | RuntimeException oh_well) {
            //an unreadable jar yields whatever was read so far
        }
        return info;
    }

    private static String entry(ZipFile zip, String name) throws IOException {
        ZipEntry e = zip.getEntry(name);
        if (e == null) return null;
        // An unknown size is reported as -1 and passes this check; the read below still stops at
        // the cap.
        if (e.getSize() > MAX_METADATA_BYTES) return null;
        try (InputStream in = zip.getInputStream(e)) {
            //bounded read: the declared entry size may be unknown or wrong
            return new String(AtomicFiles.readBounded(in, MAX_METADATA_BYTES), StandardCharsets.UTF_8);
        }
    }

    static void readJson(String json, Info info) {
        JsonElement root;
        try {
            root = JsonParser.parseString(json);
        } catch (RuntimeException broken) {
            return;
        }
        if (!root.isJsonObject()) return;
        JsonObject meta = root.getAsJsonObject();
        //Quilt nests its mod data in a quilt_loader block
        JsonElement quiltLoader = meta.get("quilt_loader");
        // When the block exists, top-level id and depends are ignored.
        if (quiltLoader != null && quiltLoader.isJsonObject()) meta = quiltLoader.getAsJsonObject();
        JsonElement id = meta.get("id");
        // Ids are lowercased so matching against SODIUM_IDS ignores case.
        if (id != null && id.isJsonPrimitive()) info.ids.add(id.getAsString().toLowerCase(Locale.ROOT));
        JsonElement depends = meta.get("depends");
        if (depends != null && depends.isJsonObject()) {
            // In the object form the keys are the ids; their values are ignored.
            for (String key : depends.getAsJsonObject().keySet()) {
                info.depends.add(key.toLowerCase(Locale.ROOT));
            }
        } else if (depends != null && depends.isJsonArray()) {
            //array form: entries are either plain ids or objects with an id
            for (JsonElement dep : depends.getAsJsonArray()) {
                if (dep.isJsonPrimitive()) {
                    info.depends.add(dep.getAsString().toLowerCase(Locale.ROOT));
                } else if (dep.isJsonObject() && dep.getAsJsonObject().get("id") != null) {
                    info.depends.add(dep.getAsJsonObject().get("id").getAsString().toLowerCase(Locale.ROOT));
                }
            }
        }
    }

    /**
     * A line-based reader for the few mods.toml fields needed here, written for flat one-line
     * assignments; no TOML library is used.
     */
    private static final Pattern TOML_SECTION = Pattern.compile("^\\s*\\[\\[\\s*([\\w.\\-]+)\\s*]]");
    private static final Pattern TOML_MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"");

    static void readToml(String toml, Info info) {
        //a sentinel section at the end closes the last block the same way as every other one
        String[] lines = (toml + "\n[[end]]").split("\r?\n");
        // Section starts empty, so modId lines before any [[...]] header are ignored.
        String section = "", depFor = null;
        boolean depRequired = true;
        for (String line : lines) {
            Matcher open = TOML_SECTION.matcher(line);
            if (open.find()) {
                // A dependency is recorded only when its block closes, since mandatory or type may
                // come after the modId line.
                if (depFor != null && depRequired) info.depends.add(depFor);
                section = open.group(1);
                depFor = null;
                depRequired = true;
                continue;
            }
            Matcher key = TOML_MOD_ID.matcher(line);
            if (key.find()) {
                String id = key.group(1).toLowerCase(Locale.ROOT);
                // [[mods]] blocks give provided ids; any [[dependencies...]] block gives a
                // dependency candidate.
                if (section.equals("mods")) info.ids.add(id);
                else if (section.startsWith("dependencies")) depFor = id;
                continue;
            }
            // Spaces are removed and case folded, so "mandatory = False" matches; tabs are kept,
            // and only the start of the line is tested.
            String flat = line.replace(" ", "").toLowerCase(Locale.ROOT);
            //these spellings mark a dependency as not required
            if (flat.startsWith("mandatory=false") || flat.startsWith("type=\"optional\"")
                    || flat.startsWith("type=\"incompatible\"") || flat.startsWith("type=\"discouraged\"")) {
                depRequired = false;
            }
        }
    }

    /**
     * The jars of the Sodium family: those that provide or depend on a family id, where the ids
     * of every jar taken in join the family, repeated until nothing changes.
     */
    public static Set<String> sodiumFamily(Map<String, Info> infoByJar) {
        // A jar providing sodium-extra and depending on sodium joins, adding sodium-extra, so a
        // jar depending only on sodium-extra joins on the same or the next pass.
        Set<String> family = new HashSet<>(SODIUM_IDS);
        Set<String> held = new LinkedHashSet<>();
        boolean changed = true;
        // Each pass either takes a jar or ends the loop, so there are at most one more pass than
        // there are jars.
        while (changed) {
            changed = false;
            for (Map.Entry<String, Info> jar : infoByJar.entrySet()) {
                if (held.contains(jar.getKey())) continue;
                Info info = jar.getValue();
                // A jar with no ids and no dependencies never joins.
                if (Collections.disjoint(info.ids, family) && Collections.disjoint(info.depends, family)) continue;
                held.add(jar.getKey());
                // Only provided ids join the family, so a member's other dependencies pull in no
                // further jars.
                family.addAll(info.ids);
                changed = true;
            }
        }
        // Returns the map keys of the jars taken, in map order.
        return held;
    }

    /** The Sodium-family jars inside {@code modsDir}, by file name. */
    public static Set<String> sodiumFamily(File modsDir) {
        Map<String, Info> infoByJar = new LinkedHashMap<>();
        // The suffix test ignores case; listFiles gives null when modsDir is not a readable
        // folder, which ends in an empty set.
        File[] jars = modsDir.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".jar"));
        if (jars != null) {
            for (File jar : jars) {
                // Folders whose names end in .jar are skipped.
                if (jar.isFile()) infoByJar.put(jar.getName(), read(jar));
            }
        }
        return sodiumFamily(infoByJar);
    }
}
