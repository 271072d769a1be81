/*
 * Shows a saved-layout notice, with an undo action when the save allows it, on the screen the
 * player returns to. offerOnReturn stores the save and resets its shown time; showPending, called
 * by the returning activity, schedules show after a settle delay. show asks EditorRules whether
 * the line may appear, given when it first showed and the repeat window, and drops the save
 * otherwise. Undo runs through LayoutBackups.run and reports its result in a main-thread toast.
 */
package gg.melnonix.mobile.controls;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.social.ui.ActionToast;

import java.io.IOException;
import java.lang.ref.WeakReference;

public final class SavedLayoutNotice {


    /** Delay before the notice shows, so the returning screen has settled. */
    private static final long SETTLE_MS = 450;

    /** Repeat window handed to EditorRules.showSavedLine. */
    private static final long AGAIN_MS = 3000;

    /**
     * Stays set after the notice shows, so a later showPending may show it again while EditorRules
     * allows; cleared when refused or undone.
     */
    private static volatile LayoutBackups.Saved sPending;
    
    /**
     * Uptime of the first showing, 0 until then; only set when 0, so the window counts from the
     * first showing.
     */
    private static volatile long sShownAt;

    private SavedLayoutNotice() {}

    public static void offerOnReturn(final LayoutBackups.Saved saved) {
        sPending = saved;
        sShownAt = 0;
    }

    public static void showPending(@NonNull final Activity host) {
        final LayoutBackups.Saved saved = sPending;
        if (saved == null) return;
        final View content = host.findViewById(android.R.id.content);
        if (content == null) return;
        // The delayed lambda holds the activity until it runs.
        content.postDelayed(() -> show(host), SETTLE_MS);
    }

    private static void show(@NonNull final Activity host) {
        final LayoutBackups.Saved saved = sPending;
        // Read again because the save may have been cleared during the delay.
        if (saved == null) return;
        if (host.isFinishing() || host.isDestroyed() || host.isChangingConfigurations()) return;
        
        final long now = android.os.SystemClock.uptimeMillis();
        if (!EditorRules.showSavedLine(sShownAt, now, AGAIN_MS)) {
            // Not shown again; the pending save is dropped.
            sPending = null;
            return;
        }
        if (sShownAt == 0) sShownAt = now;

        final String message = host.getString(R.string.projects_ctrl_saved);

        if (!saved.undoable()) {
            ActionToast.show(host, message, null, null);
            return;
        }

        // Weak, so an undo finishing after the screen is gone does not keep the activity alive.
        final WeakReference<Activity> weak = new WeakReference<>(host);
        ActionToast.show(host, message, host.getString(R.string.projects_undo), () -> {
            // Cleared first so the notice is not offered again after undo.
            sPending = null;
            undo(weak, saved);
        });
    }

    private static void undo(final WeakReference<Activity> host, final LayoutBackups.Saved saved) {
        final Handler main = new Handler(Looper.getMainLooper());
        LayoutBackups.run(() -> {
            final boolean undone;
            try {
                undone = LayoutBackups.undo(saved);
            } catch (IOException | RuntimeException e) {
                Log.w("SavedLayoutNotice", "save not taken back", e);
                main.post(() -> {
                    final Activity activity = host.get();
                    // A finished or collected activity gets no toast.
                    if (activity == null || activity.isFinishing()) return;
                    ActionToast.show(activity, activity.getString(R.string.projects_ctrl_undo_failed), null, null);
                });
                return;
            }
            main.post(() -> {
                final Activity activity = host.get();
                if (activity == null || activity.isFinishing()) return;
                // An undo that returns false shows the same failure text as one that throws.
                ActionToast.show(activity, activity.getString(undone ? R.string.projects_ctrl_undone : R.string.projects_ctrl_undo_failed), null, null);
            });
        });
    }
}
