package gg.melnonix.mobile.launch;

import gg.melnonix.mobile.content.AtomicFiles;
import gg.melnonix.mobile.content.Hashes;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The files that were already hashed, keyed by absolute path, each with the stamp the file had when
 * its SHA-1 was taken. A file whose stamp no longer matches is hashed again rather than believed by
 * name, and a stamp the filesystem did not fill in is not remembered at all.
 *
 * The stamp is the length, the modification time, the change time and the inode together. Paths
 * under the base directory are stored relative to it.
 */
public final class CheckedFiles {

    /** What was seen of a file when its hash was taken. */
    public static final class Stamp {
        public final long size;
        public final long modified;
        public final long changed;
        public final long inode;

        public Stamp(long size, long modified, long changed, long inode) {
            this.size = size;
            this.modified = modified;
            this.changed = changed;
            this.inode = inode;
        }

        boolean trusted() {
            // A zero modification or change time means the filesystem did not fill it in, so the
            // hash cannot be tied to the file. The inode may be zero.
            return size >= 0 && modified != 0L && changed != 0L;
        }

        boolean same(Stamp other) {
            return other != null && size == other.size && modified == other.modified
                    && changed == other.changed && inode == other.inode;
        }

        @Override
        public String toString() {
            return size + " " + modified + " " + changed + " " + inode;
        }
    }

    private static final class Entry {
        final Stamp stamp;
        final String sha1;
        /**
         * Volatile because known() can update it from several threads without a lock.
         */
        volatile int seen;

        Entry(Stamp stamp, String sha1, int seen) {
            this.stamp = stamp;
            this.sha1 = sha1;
            this.seen = seen;
        }
    }

    static final String HEADER = "projects-checked-files 1";

    /** Entries nothing has checked for in more than this many days are dropped on the next write. */
    static final int KEEP_DAYS = 60;

    private static final long MAX_STORE_BYTES = 16L * 1024L * 1024L;

    private final String base;
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    private final int today;
    private volatile boolean changed;

    private CheckedFiles(File base, int today) {
        this.base = base == null ? null : base.getAbsolutePath();
        this.today = today;
    }

    /** An index with nothing in it. */
    public static CheckedFiles empty(File relativeTo, int today) {
        return new CheckedFiles(relativeTo, today);
    }

    /**
     * Reads an index, folding anything it does not understand into ignorance: a missing, corrupt,
     * oversized or unknown line only ever means a file is hashed again.
     */
    public static CheckedFiles load(File file, File relativeTo, int today) {
        CheckedFiles index = new CheckedFiles(relativeTo, today);
        if (file == null || !file.isFile()) return index;
        String text;
        try {
            text = new String(AtomicFiles.read(file, MAX_STORE_BYTES), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return index;
        }

        String[] lines = text.split("\n");
        // A missing or different header discards the whole file, so every file is hashed again.
        if (lines.length == 0 || !lines[0].trim().equals(HEADER)) return index;
        for (int i = 1; i < lines.length; i++) index.parse(lines[i]);
        return index;
    }

    private void parse(String line) {
        // sha1 size modified changed inode day path. Seven fields, so a path that itself contains
        // spaces still survives intact.
        String[] fields = line.split(" ", 7);
        if (fields.length != 7) return;
        String sha1 = Hashes.normalizeHex(fields[0], 40);
        if (sha1 == null || fields[6].isEmpty()) return;
        try {
            Stamp stamp = new Stamp(Long.parseLong(fields[1]), Long.parseLong(fields[2]),
                    Long.parseLong(fields[3]), Long.parseLong(fields[4]));
            int day = Integer.parseInt(fields[5]);
            // Untrusted stamps are dropped. For a repeated path the later line wins.
            if (stamp.trusted()) entries.put(absolute(fields[6]), new Entry(stamp, sha1, day));
        } catch (NumberFormatException ignored) {}
    }

    /**
     * The SHA-1 recorded for this file and stamp, or null when the file has to be hashed.
     */
    public String known(File file, Stamp stamp) {
        if (file == null || stamp == null || !stamp.trusted()) return null;
        Entry entry = entries.get(file.getAbsolutePath());
        if (entry == null || !entry.stamp.same(stamp)) return null;
        // Marks the index changed at most once per entry per day, so lookups alone do not force a
        // rewrite on every call.
        if (entry.seen != today) {
            entry.seen = today;
            changed = true;
        }
        return entry.sha1;
    }

    public void put(File file, Stamp stamp, String sha1) {
        sha1 = Hashes.normalizeHex(sha1, 40);
        if (file == null || stamp == null || !stamp.trusted() || sha1 == null) return;
        Entry previous = entries.put(file.getAbsolutePath(), new Entry(stamp, sha1, today));
        // Re-putting an identical entry already seen today leaves the index unchanged.
        if (previous == null || !previous.stamp.same(stamp) || !previous.sha1.equals(sha1)
                || previous.seen != today) changed = true;
    }

    public void forget(File file) {
        if (file != null && entries.remove(file.getAbsolutePath()) != null) changed = true;
    }

    public int size() {
        return entries.size();
    }

    /** Writes the index when it changed or does not exist yet; returns whether it wrote. */
    public boolean save(File file) throws IOException {
        // A missing file is written even with no changes, so an empty index gets created.
        if (!changed && file.isFile()) return false;
        // Cleared before the snapshot is taken, so a change made while it is built or written
        // marks the index changed again.
        changed = false;
        List<String> keys = new ArrayList<>(entries.keySet());
        // Sorted so the same entries always produce the same file.
        Collections.sort(keys);
        StringBuilder text = new StringBuilder(64 + keys.size() * 120);
        text.append(HEADER).append('\n');
        for (String key : keys) {
            Entry entry = entries.get(key);
            // With today 100, an entry seen on day 39 (61 days) is dropped and one seen on day 40
            // is kept. Dropped entries stay in memory until the next load.
            if (entry == null || today - entry.seen > KEEP_DAYS) continue;
            text.append(entry.sha1).append(' ');
            // Stamp.toString gives size, modified, changed and inode, which parse reads back as
            // fields 1 to 4.
            text.append(entry.stamp).append(' ');
            text.append(entry.seen).append(' ');
            text.append(relative(key)).append('\n');
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            changed = true;
            throw new IOException("cannot create " + parent);
        }
        try {
            AtomicFiles.write(file, text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            // A failed write leaves the index marked changed.
            changed = true;
            throw e;
        }
        return true;
    }

    private String relative(String path) {
        // The separator is required, so base "/a/b" does not match "/a/bc/x". With base "/d/x",
        // "/d/x/lib/a.jar" is stored as "~/lib/a.jar".
        return base != null && path.startsWith(base + File.separator)
                ? "~" + path.substring(base.length()) : path;
    }

    private String absolute(String path) {
        // The reverse of relative(). Without a base, a stored "~" path stays literal.
        return base != null && path.startsWith("~" + File.separator)
                ? base + path.substring(1) : path;
    }

    /** The file hashed the way a manifest entry names it, so the two can be compared directly. */
    public static String sha1(File file, byte[] buffer) throws IOException {
        return Hashes.fileHex(file, "SHA-1", buffer).toLowerCase(Locale.ROOT);
    }

    /** Whole days since the epoch. */
    public static int day(long nowMillis) {
        // Days are cut at UTC midnight, since epoch millis carry no zone. 86_400_000 gives 1.
        return (int) (nowMillis / 86_400_000L);
    }
}
