/*
 * Shows and edits the signed-in user's notification preferences, which are loaded from
 * CloudService on every resume and kept in mPrefs. CloudScreen.onResume calls render(), and so do
 * each load reply and each save. render() builds a key from everything it displays and rebuilds
 * the column only when that key changes. Every switch flip and time pick goes through put(). put()
 * applies the new prefs at once, sends them to the server, and restores the previous prefs if the
 * server refuses.
 */
package gg.melnonix.mobile.cloud.ui;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.app.NotificationManagerCompat;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.CloudModel.Account;
import gg.melnonix.mobile.cloud.CloudModel.NotifyPrefs;
import gg.melnonix.mobile.cloud.CloudProblem;
import gg.melnonix.mobile.cloud.CloudService;
import gg.melnonix.mobile.ui.PixelSprites;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Notifications & quiet hours: a row per alert with its own switch (the
 * account events, plus the plan events when a Plus account is present), and
 * a quiet-hours window with a start and an end time. Saved the instant it
 * flips.
 *
 * When the OS has notifications blocked, the screen shows the
 * "Notifications are off" line with a way out to the system settings.
 */
public final class CloudNotifyFragment extends CloudScreen {

    public static final String TAG = "ProjectsCloudNotifyFragment";

    /** "HH:mm" → TimePickerDialog feedback. */
    private interface Picked { void picked(String hhmm); }

    /** Fixed display order of the switches. */
    private static final String[] ACCOUNT_EVENTS = { "stopped", "renewal", "expired"};
    /**
     * Display order of the Plus switches; render() drops "message" and "weekly" when their Plus
     * feature is off, and label() maps each entry to its text.
     */
    private static final String[] PLUS_EVENTS = { "approval", "found", "deal_done", "deal_failed",
            "message", "quota_full", "quota_80", "gift_ending", "paused", "incident", "summary",
            "weekly" };

    /**
     * Null until the first successful load; after that it is replaced optimistically by put() and
     * then by each server reply.
     */
    private NotifyPrefs mPrefs;
    /**
     * True only when a load failed while no prefs were ever held, which selects the
     * error-and-retry body over the loading spinner.
     */
    private boolean mFailed;
    /**
     * Key of the last drawn state; the empty string matches no real key, so it forces the next
     * render() to rebuild.
     */
    private String mShown = "";

    @Override protected void created(View view) {
        mHeader.setTitle(getString(R.string.projects_cloud_notifications));
    }

    @Override public void onResume() {
        // Cleared before super.onResume(), which calls render(), so the body is rebuilt on each
        // resume even if the state key matches the last one drawn.
        mShown = "";
        super.onResume();
        // needsAccount() is false, so CloudScreen skips its sign-in check; this screen makes that
        // check itself on resume.
        if (!mService.signedIn()) {
            leaveNow();
            return;
        }
        load();
    }

    private void load() {
        mService.notifyPrefs(new CloudService.Result<NotifyPrefs>() {
            @Override public void ok(NotifyPrefs prefs) {
                mPrefs = prefs;
                mFailed = false;
                // mPrefs is stored even after the view is gone, so a later resume starts from the
                // fetched values.
                if (alive()) render();
            }

            @Override public void failed(CloudProblem problem) {
                // A failed refresh after an earlier success keeps showing the held prefs rather
                // than the error.
                mFailed = mPrefs == null;
                if (alive()) render();
            }
        });
    }

    /**
     * Without an account requirement, CloudScreen neither leaves for a missing account nor waits
     * for one; the data load runs from onResume instead.
     */
    @Override protected boolean needsAccount() {
        return false;
    }

    @Override protected void render() {
        Context ctx = ctx();
        // Read on every render and included in the key, so coming back from the system settings
        // adds or removes the notice.
        boolean systemOn = NotificationManagerCompat.from(ctx).areNotificationsEnabled();
        boolean showPlus = mService.plusOn() && hasPlusAccount();

        // Re-run only when something the screen displays actually changed.
        String key = systemOn + "|" + mFailed + "|"
                + (mPrefs == null ? "-" : mPrefs.toJson().toString())
                + "|" + showPlus;
        // The key carries the full prefs JSON, so a server reply equal to the optimistic value
        // leaves the views untouched.
        if (key.equals(mShown)) return;
        mShown = key;
        LinearLayout content = clear();
        // clear() returns null when the content column isn't bound; there is nothing to draw into
        // then.
        if (content == null) return;

        // The notice is shown above the switches, which stay editable while the system blocks
        // notifications.
        if (!systemOn) {
            content.addView(CloudUi.notice(ctx, R.drawable.projects_ic_bell_slash,
                    R.color.projects_gold_300, getString(R.string.projects_social_notifications_off)));
            View open = CloudUi.textButton(ctx, getString(R.string.projects_cloud_notify_os_open),
                    v -> openSystemSettings());
            content.addView(open, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        NotifyPrefs prefs = mPrefs;
        // Three bodies: a spinner while the first load is pending, an error with retry after it
        // failed, or the full form.
        if (prefs == null) {
            if (mFailed) {
                content.addView(CloudUi.empty(ctx, PixelSprites.Sprite.FAILED,
                        getString(R.string.projects_cloud_notify_load_failed)));
                View retry = CloudUi.textButton(ctx, getString(R.string.projects_cloud_retry),
                        v -> load());
                content.addView(retry, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                content.addView(CloudUi.loading(ctx));
            }
            return;
        }

        content.addView(CloudUi.section(ctx, getString(R.string.projects_cloud_notify_accounts)));
        content.addView(switches(ctx, prefs, ACCOUNT_EVENTS));
        if (showPlus) {
            // The message alert needs the inbox feature, the weekly alert
            // needs the report feature.
            List<String> plusEvents = new ArrayList<>();
            for (String event : PLUS_EVENTS) {
                if ("message".equals(event) && !mService.plusFeature("inbox")) continue;
                if ("weekly".equals(event) && !mService.plusFeature("report")) continue;
                plusEvents.add(event);
            }
            content.addView(CloudUi.section(ctx, getString(R.string.projects_plus_title)));
            content.addView(switches(ctx, prefs, plusEvents.toArray(new String[0])));
        }

        content.addView(CloudUi.gap(ctx, 24));
        LinearLayout quiet = CloudUi.group(ctx);
        // Turning quiet hours off keeps the from and to times, so switching back on restores the
        // same window.
        quiet.addView(CloudUi.toggle(ctx, getString(R.string.projects_cloud_notify_quiet),
                prefs.quiet, on -> put(prefs.withQuiet(on, prefs.from, prefs.to))));
        // The time rows are shown only while quiet hours are on.
        if (prefs.quiet) {
            quiet.addView(CloudUi.textDivider(ctx));
            // Picking a start time keeps the end time and sets quiet hours on.
            quiet.addView(CloudUi.valueRow(ctx, getString(R.string.projects_cloud_notify_from),
                    prefs.from, v -> pick(prefs.from,
                            t -> put(prefs.withQuiet(true, t, prefs.to)))).view);
            quiet.addView(CloudUi.textDivider(ctx));
            quiet.addView(CloudUi.valueRow(ctx, getString(R.string.projects_cloud_notify_to),
                    prefs.to, v -> pick(prefs.to,
                            t -> put(prefs.withQuiet(true, prefs.from, t)))).view);
        }
        content.addView(quiet);
        content.addView(CloudUi.note(ctx, getString(R.string.projects_cloud_notify_quiet_help)));
    }

    /** Any signed-in Plus account is enough to show the plan toggles. */
    private boolean hasPlusAccount() {
        for (Account a : mService.accounts()) {
            if (a.plus()) return true;
        }
        return false;
    }

    /** One toggles group: a switch per event, with dividers between them. */
    private View switches(Context ctx, NotifyPrefs prefs, String[] events) {
        LinearLayout group = CloudUi.group(ctx);
        for (int i = 0; i < events.length; i++) {
            String event = events[i];
            // Dividers go only between rows, so n events give n − 1 dividers.
            if (i > 0) {
                View line = new View(ctx);
                line.setBackgroundColor(CloudUi.color(ctx, R.color.projects_obsidian_700));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, CloudUi.dp(ctx, 1)));
                lp.setMarginStart(CloudUi.dp(ctx, 16));
                group.addView(line, lp);
            }
            group.addView(CloudUi.toggle(ctx, getString(label(event)), prefs.on(event),
                    // Latest state, not the render-time snapshot.
                    on -> { if (mPrefs != null) put(mPrefs.with(event, on)); }));
        }
        return group;
    }

    /** The label for an event; anything unknown falls back to the incident label. */
    private static int label(String event) {
        // The default branch covers "incident" and any other string.
        switch (event) {
            case "stopped":     return R.string.projects_cloud_notify_stopped;
            case "renewal":     return R.string.projects_cloud_notify_renewal;
            case "expired":     return R.string.projects_cloud_notify_expired;
            case "approval":    return R.string.projects_cloud_notify_approval;
            case "gift_ending": return R.string.projects_cloud_notify_gift_ending;
            case "paused":      return R.string.projects_cloud_notify_paused;
            case "quota_80":    return R.string.projects_cloud_notify_quota_80;
            case "quota_full":  return R.string.projects_cloud_notify_quota_full;
            case "found":       return R.string.projects_cloud_notify_found;
            case "deal_done":   return R.string.projects_cloud_notify_deal_done;
            case "deal_failed": return R.string.projects_cloud_notify_deal_failed;
            case "message":     return R.string.projects_cloud_notify_message;
            case "summary":     return R.string.projects_cloud_notify_summary;
            case "weekly":      return R.string.projects_cloud_notify_weekly;
            default:            return R.string.projects_cloud_notify_incident; // "incident"
        }
    }

    /** The stock picker, seeded from the current value; an unreadable value
     * starts at 23:00. 24h format. */
    private void pick(String current, Picked picked) {
        int hour = 23, minute = 0;
        try {
            // Expects "HH:mm", with the hour at characters 0–1 and the minute at 3–4. For "07:30"
            // it gives 7 and 30. For "07" the minute substring throws, so the picker opens at
            // 07:00. Too-short text, non-digits and null all throw RuntimeExceptions, which are
            // caught below.
            hour = Integer.parseInt(current.substring(0, 2));
            minute = Integer.parseInt(current.substring(3, 5));
        } catch (RuntimeException ignored) {}
        new TimePickerDialog(requireActivity(),
                (view, h, m) -> picked.picked(String.format(Locale.ROOT, "%02d:%02d", h, m)),
                hour, minute, true).show();
    }

    /** Optimistic save: the switch moves instantly, reverts (with a word)
     * when the server refuses. */
    private void put(NotifyPrefs next) {
        // Kept for rollback; the optimistic value replaces mPrefs right away.
        final NotifyPrefs before = mPrefs;
        mPrefs = next;
        // The key now differs from the last one drawn, so the flipped switch is redrawn from the
        // new prefs.
        render();
        mService.putNotifyPrefs(next, new CloudService.Result<NotifyPrefs>() {
            @Override public void ok(NotifyPrefs saved) {
                mPrefs = saved;
                if (alive()) render();
            }

            @Override public void failed(CloudProblem problem) {
                // Restored even when the view is gone, so the next resume does not show the
                // refused value.
                mPrefs = before;
                if (!alive()) return;
                // Forces the rollback to redraw whatever key was drawn last, so each switch
                // visibly returns to the restored state.
                mShown = "";
                render();
                // A reject haptic on the root view and a long toast with the failure text.
                problem(problem, getView());
            }
        });
    }

    /** The app's notification settings page (API 26+); the generic app-info
     * page before that. */
    private void openSystemSettings() {
        Context ctx = ctx();
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", ctx.getPackageName(), null));
        }
        // startActivity throws ActivityNotFoundException, a RuntimeException, when no activity
        // handles the intent.
        try {
            startActivity(intent);
        } catch (RuntimeException ignored) {
            // No settings screen to open: nothing to do.
        }
    }
}
