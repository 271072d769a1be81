package gg.melnonix.mobile.launch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import net.telvira.pojavlaunch.TestStorageActivity;

/**
 * Restarts the launcher flow through TestStorageActivity in a fresh task,
 * optionally carrying a server to connect to.
 */
public final class ProjectsRelaunch {

    /** Marks an intent as a relaunch. */
    public static final String EXTRA = "gg.melnonix.mobile.RELAUNCH";

    /** The wire form of a ConnectTarget to join after the relaunch. */
    public static final String EXTRA_CONNECT = "gg.melnonix.mobile.RELAUNCH_CONNECT";

    private ProjectsRelaunch() {
    }

    public static void start(Context context) {
        // NEW_TASK is needed when context is not an activity, and CLEAR_TASK removes the old
        // task's activities; CLEAR_TASK only takes effect together with NEW_TASK.
        context.startActivity(new Intent(context, TestStorageActivity.class)
                .putExtra(EXTRA, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /** Relaunch that joins the given server. */
    public static void startConnect(Context context, ConnectTarget target) {
        context.startActivity(new Intent(context, TestStorageActivity.class)
                .putExtra(EXTRA, true)
                .putExtra(EXTRA_CONNECT, target.wire())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /** Copies the relaunch extras from one intent to the next. */
    public static void forward(Intent from, Intent to) {
        // The connect target is forwarded only together with the relaunch flag.
        if (from == null || !from.getBooleanExtra(EXTRA, false)) {
            return;
        }
        to.putExtra(EXTRA, true);
        String connect = from.getStringExtra(EXTRA_CONNECT);
        if (connect != null) {
            to.putExtra(EXTRA_CONNECT, connect);
        }
    }

    /**
     * Consumes the plain relaunch flag. A connect relaunch is left alone
     * and read by {@link #takeConnect}.
     */
    public static boolean take(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent == null || !intent.getBooleanExtra(EXTRA, false)) {
            return false;
        }
        // A connect relaunch is left untouched, so takeConnect still finds both extras; calling
        // take first does not consume it.
        if (intent.getStringExtra(EXTRA_CONNECT) != null) {
            return false;
        }
        intent.removeExtra(EXTRA);
        return true;
    }

    /**
     * Consumes a connect relaunch. Returns null, leaving the intent as it
     * is, when no readable target is present.
     */
    public static ConnectTarget takeConnect(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent == null || !intent.getBooleanExtra(EXTRA, false)) {
            return null;
        }
        ConnectTarget target = ConnectTarget.read(intent.getStringExtra(EXTRA_CONNECT));
        // An unreadable target keeps both extras, so take will also keep returning false for this
        // intent.
        if (target == null) {
            return null;
        }
        // Both extras are removed, so a later take or takeConnect on the same intent finds
        // nothing.
        intent.removeExtra(EXTRA);
        intent.removeExtra(EXTRA_CONNECT);
        return target;
    }
}
