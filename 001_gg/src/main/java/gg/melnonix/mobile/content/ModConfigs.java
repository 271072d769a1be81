package gg.melnonix.mobile.content;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * First-run settings files for known mods.
 *
 * <p>Each {@link Entry} names a settings file under {@code config/}, the bytes
 * to write there, and the project ids that bring it along. {@link #seed}
 * writes an entry only when one of its projects is placed and nothing exists
 * at the path yet.
 *
 * <h2>Adding a mod</h2>
 * Append an {@link Entry} with the mod's name, the relative path the mod reads,
 * the file contents and the project ids it belongs to.
 */
public final class ModConfigs {

    private static final String TAG = "ModConfigs";
    private static final String CONFIG_DIR = "config";

    /**
     * One mod's settings file: what to write, where, and which projects it belongs to.
     * Any of the listed project ids being placed is enough to bring it along.
     */
    public static final class Entry {
        /** The projectIds that bring this settings file along with them. */
        public final List<String> projects;
        /** The mod's display name. */
        public final String mod;
        /** Relative to the instance root, prefix {@code config/}. */
        public final String path;
        private final byte[] contents;

        Entry(String mod, String path, String contents, String... projects) {
            // Wraps the varargs array in a read-only list. An entry given no project ids can never
            // match in configsFor.
            this.projects = Collections.unmodifiableList(Arrays.asList(projects));
            this.mod = mod;
            this.path = path;
            // Encoded once as UTF-8 at construction. contents() hands out a clone of these bytes.
            this.contents = contents.getBytes(StandardCharsets.UTF_8);
        }

        /** A fresh copy, so callers cannot mutate the stored bytes. */
        public byte[] contents() {
            return contents.clone();
        }
    }

    /** What we know how to configure. */
    private static final List<Entry> TABLE = Collections.unmodifiableList(Arrays.asList(

            new Entry("Sodium Extra Information",
                    "config/sodiumextrainformation/telemetry-config.json",
                    // Telemetry off.
                    "{\n"
                            + "  \"enable_telemetry\": false\n"
                            + "}\n",
                    "696WgnvT"),

            new Entry("XaeroLib (Better PvP)",
                    "config/xaero/lib/common.cfg",
                    // No internet access.
                    "allow_internet_access = false\n",
                    "better-pvp")));

    private ModConfigs() {
    }

    /** Everything we know how to configure. */
    public static List<Entry> table() {
        return TABLE;
    }

    /** The entries the given projects bring along. */
    public static List<Entry> configsFor(List<String> projectIds) {
        List<Entry> out = new ArrayList<>();
        for (Entry e : TABLE) {
            // The break adds an entry once even if several of its project ids are placed. The
            // result follows TABLE order, not the order of projectIds.
            for (String p : e.projects) {
                if (projectIds.contains(p)) {
                    out.add(e);
                    break;
                }
            }
        }
        return out;
    }

    /**
     * Is this a path we may write: below {@code config/}, with no backslash,
     * no colon, and no empty, {@code .} or {@code ..} segment?
     *
     * <p>Guards against a table entry that would write outside the instance.
     */
    static boolean settingsPath(String path) {
        // Examples: "config\x" and "config/c:x" fail here. "config/../x" and "config/a//b" pass
        // here but fail on their segments below.
        if (path == null || !path.startsWith("config/") || path.indexOf('\\') >= 0 || path.indexOf(':') >= 0) {
            return false;
        }
        String rest = path.substring("config/".length());
        if (rest.isEmpty()) {
            return false;
        }
        // A limit of -1 keeps trailing empty strings, so a trailing slash ("config/a/") yields an
        // empty last segment and is rejected.
        for (String segment : rest.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Write the first-run settings for the given projects into the instance
     * at {@code root}. Returns the paths written.
     *
     * <p>An existing file is never overwritten, and a write failure propagates
     * to the caller.
     *
     * @param root       the instance root
     * @param projectIds the ids of the mods being placed
     */
    public static List<String> seed(File root, List<String> projectIds) throws IOException {
        List<String> written = new ArrayList<>();
        if (projectIds.isEmpty()) {
            return written;
        }
        for (Entry e : configsFor(projectIds)) {
            // An entry with a bad path is skipped silently. It does not abort the other entries.
            if (!settingsPath(e.path)) {
                continue;
            }
            File target = new File(root, e.path);
            // An existing file, a directory or a dangling link at the path is left untouched and
            // not reported as written.
            if (somethingAt(target)) {
                continue;
            }
            // A throw here ends the loop. Files written earlier in this call stay on disk, but
            // their paths are not returned.
            AtomicFiles.write(target, e.contents());
            written.add(e.path);
        }
        return written;
    }

    /**
     * Is there anything at this path, present or broken?
     *
     * <p>{@link File#exists() exists} answers no to a dangling symlink, so the
     * parent's listing is consulted as well: a link still appears there by name.
     */
    static boolean somethingAt(File file) {
        if (file.exists()) return true;
        File parent = file.getParentFile();
        // list() gives null when the parent is missing or not a directory. That is read as nothing
        // being there.
        String[] listing = parent == null ? null : parent.list();
        if (listing == null) {
            return false;
        }
        String name = file.getName();
        for (String n : listing) {
            if (n.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** {@link #seed}, logging instead of throwing. */
    public static void seedQuietly(File root, List<String> projectIds) {
        try {
            List<String> written = seed(root, projectIds);
            if (!written.isEmpty()) {
                Log.i(TAG, "wrote the first settings of newly placed mods: " + written);
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "could not write a placed mod's first settings", e);
        }
    }
}
