package gg.melnonix.mobile.controls;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import gg.melnonix.mobile.content.AtomicFiles;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Applies {@link KeyFix} to a game directory's {@code options.txt}: reads it, writes the planned
 * changes, keeps a dated backup of what stood, and takes the fix back from that backup.
 *
 * <p>Only the newest few backups are kept.
 */
public final class KeyFixer {

  private static final String TAG = "ProjectsKeyFix";

  public static final String OPTIONS_NAME = "options.txt";
  public static final String BACKUP_DIR = "options-backups";

  /**
   * options.txt and its backups are read with a 1 MiB cap.
   */
  private static final long MAX_OPTIONS_BYTES = 1024 * 1024;
  private static final int KEPT_BACKUPS = 5;
  private static final Pattern BACKUP_NAME =
      Pattern.compile("options-(\\d{8}-\\d{6})(?:-(\\d{1,3}))?\\.txt");

  /** Marker file under the app's files dir naming the game directory a fix is queued for. */
  private static final String QUEUE_FILE = "projects/key-fix-queued";

  private static final Object LOCK = new Object();
  /**
   * One thread runs queued tasks in order, so two fixes submitted through run never overlap.
   */
  private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

  /** The bundled table, read once. */
  private static volatile List<KeyFix.Pair> sPairs;

  private KeyFixer() {}

  /** Runs the task on a single background thread, one task at a time. */
  public static void run(Runnable task) {
    EXECUTOR.execute(task);
  }

  /** The table, parsed from the bundled asset once; empty if it cannot be read. */
  static List<KeyFix.Pair> pairs(Context ctx) {
    // A single volatile read. Racing callers may each parse the asset, but they get the same
    // table. An empty result is cached too, so a failed read is not retried.
    List<KeyFix.Pair> cached = sPairs;
    if (cached != null) return cached;
    List<KeyFix.Pair> out;
    try (InputStream in = ctx.getAssets().open("key-bindings.json")) {
      out = KeyFix.pairs(new String(AtomicFiles.readBounded(in, 64 * 1024), StandardCharsets.UTF_8));
    } catch (IOException | RuntimeException e) {
      Log.w(TAG, "key table unavailable", e);
      out = Collections.emptyList();
    }
    return sPairs = out;
  }

  /** What the table finds wrong in these bindings. */
  public static List<KeyFix.Change> plan(Context ctx, Map<String, String> file) {
    return KeyFix.plan(file, pairs(ctx));
  }

  /** What the table finds wrong in a game directory's {@code options.txt}; empty if missing or unreadable. */
  public static List<KeyFix.Change> plan(Context ctx, File gameDir) {
    File options = new File(gameDir, OPTIONS_NAME);
    if (!options.isFile()) return Collections.emptyList();
    try {
      return KeyFix.plan(KeyFix.bindings(read(options)), pairs(ctx));
    } catch (IOException | RuntimeException e) {
      Log.w(TAG, "options.txt not read", e);
      return Collections.emptyList();
    }
  }

  /** The outcome of a write: the options file, its backup and the changes made. */
  public static final class Applied {
    public final File options;
    public final File backup;
    public final List<KeyFix.Change> changes;

    Applied(File options, File backup, List<KeyFix.Change> changes) {
      this.options = options;
      this.backup = backup;
      this.changes = java.util.Collections.unmodifiableList(changes);
    }
  }

  /**
   * Writes the fix: backup first, then the options file. Null — and nothing touched — when there is
   * no {@code options.txt} yet or the table finds nothing wrong.
   */
  public static Applied apply(Context ctx, File gameDir) throws IOException {
    List<KeyFix.Pair> table = pairs(ctx); // read outside the lock
    synchronized (LOCK) {
      File options = new File(gameDir, OPTIONS_NAME);
      if (!options.isFile()) return null;
      // Raw bytes are kept so the backup is an exact copy, whatever the decoding does.
      byte[] was = AtomicFiles.read(options, MAX_OPTIONS_BYTES);
      String text = new String(was, StandardCharsets.UTF_8);
      List<KeyFix.Change> changes = KeyFix.plan(KeyFix.bindings(text), table);
      if (changes.isEmpty()) return null;
      File dir = backupDir(gameDir);
      if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
      File backup = new File(dir, newBackupName(dir, System.currentTimeMillis()));
      // The backup is written before the options file. If that second write fails, the original
      // still stands in the backup.
      AtomicFiles.write(backup, was);
      AtomicFiles.write(options, KeyFix.apply(text, changes).getBytes(StandardCharsets.UTF_8));
      // Pruning runs after the new backup exists, so it counts among the kept few.
      prune(dir);
      Log.i(TAG, "fixed " + changes + " in " + options + "; backup " + backup.getName());
      return new Applied(options, backup, changes);
    }
  }

  /** Takes the fix back and deletes the used backup; false if the backup is gone. */
  public static boolean undo(Context ctx, Applied applied) throws IOException {
    List<KeyFix.Pair> table = pairs(ctx);
    synchronized (LOCK) {
      if (!applied.backup.isFile()) return false;
      String copy = read(applied.backup);
      // If the options file is gone, current stays null and the full backup is written back in its
      // place.
      String current = null;
      if (applied.options.isFile()) {
        current = read(applied.options);
        copy = KeyFix.undo(current, copy, table);
      }
      // Nothing is written when undoing leaves the file as it is.
      if (!copy.equals(current)) {
        AtomicFiles.write(applied.options, copy.getBytes(StandardCharsets.UTF_8));
      }
      // The backup is deleted only after a successful write. An exception above leaves it in
      // place.
      if (!applied.backup.delete())
        Log.w(TAG, "used backup not removed: " + applied.backup.getName());
      Log.i(TAG, "fix taken back in " + applied.options);
      return true;
    }
  }

  static File backupDir(File gameDir) {
    return new File(new File(gameDir, ".projects"), BACKUP_DIR);
  }

  /**
   * {@code options-<timestamp>.txt} in UTC, numbered past other backups from the same second so
   * none is overwritten.
   */
  static String newBackupName(File dir, long time) {
    SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT);
    fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
    String stamp = fmt.format(new Date(time));
    int taken = 0;
    String[] names = dir.list();
    if (names != null) {
      for (String name : names) {
        Matcher m = BACKUP_NAME.matcher(name);
        if (m.matches() && m.group(1).equals(stamp))
          taken = Math.max(taken, m.group(2) == null ? 1 : Integer.parseInt(m.group(2)));
      }
    }
    return taken == 0 ? "options-" + stamp + ".txt" : "options-" + stamp + "-" + (taken + 1) + ".txt";
  }

  /** Keeps the newest few backups, ordered by timestamp and then by number. */
  static void prune(File dir) {
    String[] names = dir.list();
    if (names == null) return;
    List<String> backups = new ArrayList<>();
    for (String name : names) if (BACKUP_NAME.matcher(name).matches()) backups.add(name);
    Collections.sort(
        backups,
        (a, b) -> {
          Matcher x = BACKUP_NAME.matcher(a), y = BACKUP_NAME.matcher(b);
          // matches() must run before group() can be read. The names were filtered by the same
          // pattern, so it always succeeds.
          x.matches();
          y.matches();
          int stamp = x.group(1).compareTo(y.group(1));
          if (stamp != 0) return stamp;
          // Same second: an unnumbered name counts as 1.
          return Integer.compare(x.group(2) == null ? 1 : Integer.parseInt(x.group(2)),
              y.group(2) == null ? 1 : Integer.parseInt(y.group(2)));
        });
    // The list is sorted oldest first, so the first size - 5 entries go: with 7 backups, the two
    // oldest are deleted.
    for (int i = 0; i < backups.size() - KEPT_BACKUPS; i++) {
      if (!new File(dir, backups.get(i)).delete()) Log.w(TAG, "old backup not removed: " + backups.get(i));
    }
  }

  private static File queueFile(Context ctx) {
    return new File(ctx.getFilesDir(), QUEUE_FILE);
  }

  /** Queues a fix for this game directory, to be applied by {@link #applyQueued}. */
  public static void queue(Context ctx, File gameDir) throws IOException {
    synchronized (LOCK) {
      File queue = queueFile(ctx);
      File parent = queue.getParentFile();
      if (parent != null && !parent.isDirectory() && !parent.mkdirs())
        throw new IOException("cannot create " + parent);
      AtomicFiles.write(queue, path(gameDir).getBytes(StandardCharsets.UTF_8));
      Log.i(TAG, "fix queued for " + gameDir);
    }
  }

  /** Drops a queued fix, if any. */
  public static void unqueue(Context ctx) {
    synchronized (LOCK) {
      File queue = queueFile(ctx);
      if (queue.exists() && !queue.delete()) Log.w(TAG, "queued fix not removed");
    }
  }

  /** Whether a fix is queued for this directory. The stored path is trimmed before comparing. */
  public static boolean queued(Context ctx, File gameDir) {
    File queue = queueFile(ctx);
    if (!queue.isFile()) return false;
    try {
      // The marker is read with a 4096-byte cap.
      String asked = new String(AtomicFiles.read(queue, 4096), StandardCharsets.UTF_8).trim();
      return asked.equals(path(gameDir));
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Writes the fix if one is queued for this directory, consuming the queue. The marker is first
   * renamed to a per-process claim, so only one caller acts on it; the claim is deleted afterwards.
   */
  public static Applied applyQueued(Context ctx, File gameDir) {
    synchronized (LOCK) {
      if (!queued(ctx, gameDir)) return null;
      File queue = queueFile(ctx);
      // The pid suffix gives each process its own claim name.
      File claim = new File(queue.getParentFile(), "key-fix-claimed-" + android.os.Process.myPid());
      // A failed rename, e.g. another process already claimed the marker, leaves the fix to that
      // caller.
      if (!queue.renameTo(claim)) return null;
      try {
        // apply synchronizes on LOCK again. Java monitors are reentrant, so this nested call does
        // not block.
        return apply(ctx, gameDir);
      } catch (IOException | RuntimeException e) {
        Log.w(TAG, "queued fix not made", e);
        return null;
      } finally {
        // The claim is removed whether apply wrote, found nothing, or failed, so a queued fix is
        // consumed once either way.
        if (!claim.delete()) Log.w(TAG, "claimed queue not removed");
      }
    }
  }

  /** True while this package's {@code :game} process is running. */
  public static boolean gameRunning(Context ctx) {
    ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
    if (am == null) return false;
    List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
    if (procs == null) return false;
    // The game runs in this package's process with the ":game" suffix.
    String world = ctx.getPackageName() + ":game";
    for (ActivityManager.RunningAppProcessInfo p : procs) if (world.equals(p.processName)) return true;
    return false;
  }

  private static String path(File f) {
    try {
      // Canonical paths make different spellings of the same directory compare equal. The absolute
      // path is the fallback.
      return f.getCanonicalPath();
    } catch (IOException e) {
      return f.getAbsolutePath();
    }
  }

  private static String read(File f) throws IOException {
    return new String(AtomicFiles.read(f, MAX_OPTIONS_BYTES), StandardCharsets.UTF_8);
  }
}
