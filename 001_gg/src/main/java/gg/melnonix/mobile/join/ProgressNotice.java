package gg.melnonix.mobile.join;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import gg.melnonix.mobile.R;

import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.progresskeeper.ProgressKeeper;
import net.telvira.pojavlaunch.progresskeeper.ProgressListener;

/**
 * Keeps a notification up to date for the length of an operation.
 *
 * <p>Follows the progress records listed below. If several operations overlap, the first
 * record with a description, in list order, is shown.
 */
public final class ProgressNotice {

    /**
     * The progress records that together represent the current operation.
     */
    private static final String[] RECORDS = new String[]{
            "install_modpack",
            "download_minecraft",
            "unpack_runtime",
            "extract_components",
            "extract_single_files",
            "download_verlist",
            "authenticate_microsoft"
    };

    /**
     * The minimum pause between posts.
     */
    private static final long MIN_GAP_MS = 500;

    private static final String TAG = "ProjectsProgress";

    private final Context context;

    private final Runnable post;

    /**
     * The scheduling fields posted, stopped and lastPost are read and set inside runnables on the
     * main looper.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Every access synchronizes on this map itself. Insertion order does not matter, because fill
     * walks RECORDS.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    /**
     * Each record is paired with its listener so that stop removes exactly the listeners start
     * added.
     */
    private final List<Object[]> listeners = new ArrayList<>();

    /**
     * This is a single Runnable instance, so removeCallbacks in stop can match the queued post. A
     * new method reference each time would not match.
     */
    private final Runnable postNow = this::postNow;

    private boolean posted;

    private boolean stopped;

    private long lastPost;

    /**
     * Creates a notice, which has an effect only after {@link #start}.
     *
     * @param context Resource context for the progress texts.
     * @param post Called to post the notification again.
     */
    public ProgressNotice(Context context, Runnable post) {
        // The application context keeps the notice from holding on to an activity.
        this.context = context.getApplicationContext();
        this.post = post;
    }

    /**
     * Registers listeners on the fixed progress records.
     */
    public void start() {
        for (String record : RECORDS) {
            ProgressListener listener = new ProgressListener() {
                @Override
                public void onProgressStarted() {
                    // A start creates the entry with progress 0 but keeps any description already
                    // stored.
                    changed(record, 0, null);
                }

                @Override
                public void onProgressUpdated(int progress, int resourceString, Object... args) {
                    // line returns null when there is no text, and changed then keeps the previous
                    // description.
                    changed(record, progress, line(resourceString, args));
                }

                @Override
                public void onProgressEnded() {
                    synchronized (entries) {
                        // An ended record no longer contributes to the notification.
                        entries.remove(record);
                    }
                    schedule();
                }
            };
            listeners.add(new Object[]{record, listener});
            ProgressKeeper.addListener(record, listener);
        }
    }

    /**
     * Removes all registered listeners and cancels a pending update.
     */
    public void stop() {
        stopped = true;
        for (Object[] pair : listeners) {
            ProgressKeeper.removeListener((String) pair[0], (ProgressListener) pair[1]);
        }
        listeners.clear();
        main.removeCallbacks(postNow);
    }

    /**
     * Saves the state of a record and schedules an update.
     */
    private void changed(String record, int progress, String line) {
        synchronized (entries) {
            Entry entry = entries.get(record);
            if (entry == null) {
                entry = new Entry();
                entries.put(record, entry);
            }
            entry.progress = progress;
            // Null or empty lines keep the last description instead of blanking it.
            if (line != null && !line.isEmpty()) entry.line = line;
        }
        schedule();
    }

    /**
     * Plans a notification update on the main thread under the minimum spacing.
     */
    private void schedule() {
        main.post(() -> {
            // posted lets only one delayed post be pending at a time. Later changes are picked up
            // when fill reads the entries.
            if (posted || stopped) return;
            posted = true;
            // With lastPost at 1000 and now at 1200, the wait is 300. At 1600 it is 0, and it is
            // never negative.
            long wait = Math.max(0, lastPost + MIN_GAP_MS - SystemClock.uptimeMillis());
            main.postDelayed(postNow, wait);
        });
    }

    /**
     * Posts the notification once.
     */
    private void postNow() {
        // posted is cleared first, so a change during post.run schedules another post.
        posted = false;
        if (stopped) return;
        // uptimeMillis is the clock postDelayed counts in, so the spacing matches.
        lastPost = SystemClock.uptimeMillis();
        post.run();
    }

    /**
     * Formats a progress description, with its arguments where needed.
     */
    private String line(int resourceString, Object[] args) {
        try {
            if (resourceString != -1) {
                // A resourceString of -1 means no resource, and then a first String argument is
                // used as literal text.
                return context.getString(resourceString, args);
            }
            if (args != null && args.length > 0 && args[0] instanceof String) {
                return (String) args[0];
            }
        } catch (java.util.IllegalFormatException | Resources.NotFoundException ex) {
            // A bad format or a missing text only costs the line, never the notice.
            Log.w(TAG, "progress text not shown", ex);
        }
        return null;
    }

    /**
     * Fills the notification with the first available description of an operation and its percentage.
     *
     * @param builder Existing builder, whose icon and actions remain.
     * @param alive Number of currently running tasks.
     */
    public void fill(NotificationCompat.Builder builder, int alive) {
        String line = null;
        int progress = -1;
        boolean downloads = false;
        synchronized (entries) {
            for (String record : RECORDS) {
                Entry entry = entries.get(record);
                if (entry == null) continue;
                // An empty line is overwritten by the next record present, together with its
                // progress. If A has ("", 40) and B has ("", 70), the result is "", 70. If A has
                // ("x", 40) and B has ("", 70), the result is "x", 40.
                if (line == null || line.isEmpty()) {
                    line = entry.line;
                    progress = entry.progress;
                }
                // The download flag is set whenever that record is present, whichever record
                // supplied the line.
                downloads |= record.equals("download_minecraft");
            }
        }
        String title = line;
        String text = null;
        if (ProjectsJoin.isJoining() || (downloads && projectsSelected())) {
            // While joining, or while the game downloads for Projects, the preparing title is shown.
            title = context.getString(R.string.projects_join_preparing);
            text = line != null && !line.isEmpty() ? line : null;
        } else if (line == null || line.isEmpty()) {
            // Without a description, show the app name and the task count.
            title = context.getString(R.string.app_name);
            text = context.getResources().getQuantityString(R.plurals.projects_tasks_in_progress,
                    Math.max(1, alive), Math.max(1, alive));
        } else if (alive > 1) {
            text = context.getResources().getQuantityString(R.plurals.projects_tasks_in_progress, alive, alive);
        }
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setColor(ContextCompat.getColor(context, R.color.projects_gold_500));
        // The -1 start value, or anything outside 0..100, shows an indeterminate bar.
        if (progress >= 0 && progress <= 100) {
            builder.setProgress(100, progress, false);
        } else {
            builder.setProgress(0, 0, true);
        }

        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (open != null) {
            // Opens the app the way its launcher icon does.
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            // A fixed request code plus FLAG_UPDATE_CURRENT makes repeated fills update the same
            // PendingIntent instead of creating new ones.
            builder.setContentIntent(PendingIntent.getActivity(context, 1243021315, open, flags));
        }
    }

    /**
     * Returns whether the Projects profile is currently selected for launch.
     *
     * <p>A failure to read the preference counts as not selected.
     *
     * @return True when the game download uses the preparing text.
     */
    private static boolean projectsSelected() {
        try {
            return ProjectsProfile.KEY.equals(
                    LauncherPreferences.DEFAULT_PREF.getString("currentProfile", ""));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * State for one progress record.
     */
    private static final class Entry {

        /**
         * -1 means no percentage yet, and fill shows that as an indeterminate bar.
         */
        int progress = -1;

        String line = "";

    }
}
