package gg.melnonix.mobile.controls;

import gg.melnonix.mobile.content.AtomicFiles;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every overwrite of a layout file first copies the previous bytes into {@code .backups/}.
 */
public final class LayoutBackups {

    /** Backups kept per base name; older ones are pruned. */
    static final int KEPT = 5;

    /** Read limit for a layout file. */
    private static final long MAX_LAYOUT_BYTES = 4L << 20;

    /**
     * Save and undo run under this lock, so backup naming, writing and pruning in one directory
     * never interleave.
     */
    private static final Object LOCK = new Object();

    /** Single worker thread for layout I/O. */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public static final String DIR = ".backups";

    private LayoutBackups() {
    }

    /** Queue layout I/O off the calling thread. */
    public static void run(final Runnable task) {
        EXECUTOR.execute(task);
    }

    /** What one save did, plus the handle that undoes it. */
    public static final class Saved {
        public final File target;
        /** null when nothing was overwritten - first save of this file, or no change at all. */
        public final File backup;
        /** True when this save created the file, so undoing must delete rather than restore. */
        public final boolean created;
        /** True when the bytes were already identical: no backup, nothing to undo. */
        public final boolean unchanged;

        Saved(final File target, final File backup, final boolean created, final boolean unchanged) {
            this.target = target;
            this.backup = backup;
            this.created = created;
            this.unchanged = unchanged;
        }

        /** Whether "undo" is meaningful for this save. */
        public boolean undoable() {
            return backup != null || created;
        }
    }

    /**
     * Atomically writes {@code bytes} over {@code target}, backing up the current bytes first.
     *
     * <p>When {@code target} does not exist there is nothing to preserve: it is simply created and
     * the save is marked {@link Saved#created}. {@code modifiedMillis} gives the UTC time stamp in
     * the backup's name.
     */
    public static Saved save(final File target, final byte[] bytes, final long modifiedMillis)
            throws IOException {
        synchronized (LOCK) {
            // With no existing file there is nothing to back up. The save is marked created, so
            // undo deletes the file.
            if (!target.isFile()) {
                AtomicFiles.write(target, bytes);
                return new Saved(target, null, true, false);
            }
            // The read is capped at 4L << 20, which is 4,194,304 bytes.
            final byte[] previous = AtomicFiles.read(target, MAX_LAYOUT_BYTES);
            // An identical save writes nothing, so a no-op neither creates a backup nor pushes an
            // older one out.
            if (Arrays.equals(previous, bytes)) {
                return new Saved(target, null, false, true);
            }
            final File dir = backupDir(target);
            // mkdirs can return false when the directory appeared in the meantime. The second
            // isDirectory check accepts that case.
            if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
                throw new IOException("cannot create " + dir);
            }
            final String base = baseName(target);
            final File backup = new File(dir, newBackupName(dir, base, modifiedMillis));
            // The old content is written to .backups before the target is overwritten.
            AtomicFiles.write(backup, previous);
            // The target is overwritten only after the backup write has returned. If the backup
            // write throws, the target keeps its old bytes.
            AtomicFiles.write(target, bytes);
            // Pruning runs after the new backup exists, so the new backup counts toward KEPT.
            prune(dir, base);
            return new Saved(target, backup, false, false);
        }
    }

    /** Reverses {@link #save}; false when there is nothing left to undo. */
    public static boolean undo(final Saved saved) throws IOException {
        synchronized (LOCK) {
            if (saved.backup == null) {
                // A created save is undone by deleting the file, and a file that is already gone
                // counts as undone. An unchanged save returns false.
                return saved.created && (!saved.target.exists() || saved.target.delete());
            }
            // The backup may have been pruned or removed since the save, which leaves nothing to
            // restore.
            if (!saved.backup.isFile()) {
                return false;
            }
            AtomicFiles.write(saved.target, AtomicFiles.read(saved.backup, MAX_LAYOUT_BYTES));
            // Deleting the backup makes a second undo of the same save return false. The delete
            // result is not checked.
            saved.backup.delete();
            return true;
        }
    }

    static File backupDir(final File target) {
        // Using the absolute path gives a bare file name a parent directory, so it never gets a
        // null parent.
        return new File(target.getAbsoluteFile().getParentFile(), DIR);
    }

    static String baseName(final File file) {
        final String name = file.getName();
        // The extension test ignores case, so "Main.JSON" gives the base "Main". Backup names
        // always end in lowercase ".json".
        return name.toLowerCase(Locale.ROOT).endsWith(".json")
                ? name.substring(0, name.length() - ".json".length())
                : name;
    }

    /** base-stamp, then an optional {@code -n} same-second suffix; group 1 stamp, group 2 counter. */
    private static Pattern backupPattern(final String base) {
        // Quoting makes dots and other symbols in the base name match literally.
        return Pattern.compile(Pattern.quote(base) + "-(\\d{8}-\\d{6})(?:-(\\d{1,3}))?\\.json");
    }

    /** The newest name sorts last; a second backup in the same second gets a counting suffix. */
    static String newBackupName(final File dir, final String base, final long modifiedMillis) {
        // A new formatter is built on each call because SimpleDateFormat keeps mutable state. UTC
        // and Locale.ROOT keep names independent of the device's zone and locale.
        final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String stamp = format.format(new Date(modifiedMillis));
        int used = 0;
        final String[] existing = dir.list();
        if (existing != null) {
            final Pattern pattern = backupPattern(base);
            for (final String child : existing) {
                final Matcher match = pattern.matcher(child);
                if (match.matches() && match.group(1).equals(stamp)) {
                    // An unsuffixed name in the same second counts as 1, so the next names get -2,
                    // then -3.
                    used = Math.max(used, match.group(2) == null ? 1 : Integer.parseInt(match.group(2)));
                }
            }
        }
        // For example, if "main-<stamp>.json" and "main-<stamp>-2.json" exist, this returns
        // "main-<stamp>-3.json".
        return used == 0 ? base + "-" + stamp + ".json"
                : base + "-" + stamp + "-" + (used + 1) + ".json";
    }

    /** Keeps the newest {@link #KEPT}; a fixed-width stamp sorts chronologically, so name order is age. */
    static void prune(final File dir, final String base) {
        final String[] existing = dir.list();
        if (existing == null) {
            return;
        }
        final Pattern pattern = backupPattern(base);
        final List<String> backups = new ArrayList<>();
        for (final String child : existing) {
            if (pattern.matcher(child).matches()) {
                backups.add(child);
            }
        }
        // Every name here already matched the pattern, so matches() succeeds and the groups are
        // set. Counters compare as numbers so -10 sorts after -9, and a missing counter ranks as
        // 1.
        Collections.sort(backups, (a, b) -> {
            final Matcher left = pattern.matcher(a);
            final Matcher right = pattern.matcher(b);
            left.matches();
            right.matches();
            final int byStamp = left.group(1).compareTo(right.group(1));
            if (byStamp != 0) {
                return byStamp;
            }
            return Integer.compare(left.group(2) == null ? 1 : Integer.parseInt(left.group(2)),
                    right.group(2) == null ? 1 : Integer.parseInt(right.group(2)));
        });
        // Deletion runs oldest first. With 7 backups, indexes 0 and 1 go, and with KEPT or fewer
        // nothing goes. Failed deletes are ignored.
        for (int i = 0; i < backups.size() - KEPT; i++) {
            new File(dir, backups.get(i)).delete();
        }
    }
}
