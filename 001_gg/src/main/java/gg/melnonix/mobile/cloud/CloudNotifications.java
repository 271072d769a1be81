package gg.melnonix.mobile.cloud;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.language.LanguageManager;
import gg.melnonix.mobile.social.SocialNotificationExpiry;
import gg.melnonix.mobile.social.SocialNotifications;
import gg.melnonix.mobile.social.SocialOpenActivity;
import gg.melnonix.mobile.social.SocialRoutes;
import gg.melnonix.mobile.social.ui.ActionToast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * OS notifications for account events.
 *
 * {@link #show} posts an OS notification; {@link #showInApp} is used while the
 * app itself is in front.
 */
public final class CloudNotifications {

    private static final String TAG = "ProjectsCloud";

    /** One group holds all three channels. */
    public static final String GROUP = "projects_cloud";

    private CloudNotifications() {
    }

    /** Three channels, one per notice kind. */
    public static final String CHANNEL_ALERTS = "projects_cloud_alerts";
    public static final String CHANNEL_DEALS = "projects_cloud_deals";
    public static final String CHANNEL_INFO = "projects_cloud_info";

    /**
     * Stable IDs per kind, so a repeated delivery with the same tag replaces a
     * notification instead of stacking.
     */
    static final int ID_ALERT = 0x5a000010;
    static final int ID_DEAL = 0x5a000011;
    static final int ID_INFO = 0x5a000012;

    /**
     * Runs on every show. Re-creating an existing channel only refreshes its name in the current
     * language and cannot raise an importance the user lowered. Below 8.0 there are no channels.
     */
    public static void ensureChannels(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;

        Context lc = LanguageManager.wrap(ctx);
        nm.createNotificationChannelGroup(new NotificationChannelGroup(GROUP,
                lc.getString(R.string.projects_cloud_channel_group)));

        NotificationChannel alerts = new NotificationChannel(CHANNEL_ALERTS,
                lc.getString(R.string.projects_cloud_channel_alerts),
                NotificationManager.IMPORTANCE_HIGH);
        alerts.setGroup(GROUP);

        NotificationChannel deals = new NotificationChannel(CHANNEL_DEALS,
                lc.getString(R.string.projects_cloud_channel_deals),
                NotificationManager.IMPORTANCE_HIGH);
        deals.setGroup(GROUP);

        NotificationChannel info = new NotificationChannel(CHANNEL_INFO,
                lc.getString(R.string.projects_cloud_channel_info),
                NotificationManager.IMPORTANCE_DEFAULT);
        info.setGroup(GROUP);

        nm.createNotificationChannel(alerts);
        nm.createNotificationChannel(deals);
        nm.createNotificationChannel(info);
    }

    /**
     * Channel for a notice kind. Unknown kinds fall to INFO, never to the loud
     * channel.
     */
    public static String channelOf(String kind) {
        // kind must not be null, because a switch on a null string throws. Parsed notices always
        // carry a known kind.
        return switch (kind) {
            case CloudNotice.KIND_ALERT -> CHANNEL_ALERTS;
            case CloudNotice.KIND_DEAL -> CHANNEL_DEALS;
            default -> CHANNEL_INFO;
        };
    }

    /**
     * The OS keys a notification by tag and id together. The same tag under a different kind
     * therefore posts a second notification rather than replacing the first.
     */
    private static int idOf(String kind) {
        return switch (kind) {
            case CloudNotice.KIND_ALERT -> ID_ALERT;
            case CloudNotice.KIND_DEAL -> ID_DEAL;
            default -> ID_INFO;
        };
    }

    /**
     * Whether a channel is one the system will actually deliver on.
     *
     * Two veto paths: channel importance "none" is the user turning one channel
     * off, group "blocked" is them refusing the whole group.
     */
    public static boolean channelOn(Context ctx, String channelId) {
        // Without channels, or without a NotificationManager, every channel counts as on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        NotificationChannel ch = nm == null ? null : nm.getNotificationChannel(channelId);
        // An absent channel is not treated as a blocked one.
        if (ch != null && ch.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
        // The group check needs 9.0 and only runs for a channel that exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && nm != null && ch != null) {
            NotificationChannelGroup g = nm.getNotificationChannelGroup(GROUP);
            if (g != null && g.isBlocked()) return false;
        }
        return true;
    }

    /** Tag an approval's notification is posted under and that {@link #cancelApproval} cancels. */
    static String approvalTag(String approval) {
        return "approval:" + approval;
    }

    private static String tagOf(CloudNotice n) {
        // Approvals tag by approval identity, so a follow-up replaces the request.
        String approval = n.approvalId();
        if (approval != null) return approvalTag(approval);
        // Anything else tags by the server's tag, or by event and account.
        if (n.tag != null && !n.tag.isEmpty()) return n.tag;
        // For example, event "found" with no account gives "found:all", so account-less notices of
        // one event replace each other.
        return n.event + ":" + (n.account() == null ? "all" : n.account());
    }

    /** Recently displayed notice ids, so the two delivery paths cannot double up. */
    private static final Map<String, Boolean> SHOWN =
            new LinkedHashMap<String, Boolean>() {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Boolean> e) {
                    // The map keeps insertion order, so the 65th distinct id evicts the oldest. An
                    // id older than that can be shown again.
                    return size() > 64;
                }
            };

    static synchronized boolean firstShow(String id) {
        // Tests and marks in one step, true only the first time an id is seen. A repeat does not
        // refresh the id's place in the eviction order.
        return SHOWN.put(id, Boolean.TRUE) == null;
    }

    /** Where tapping a notification should land. */
    private static PendingIntent openFor(Context ctx, CloudNotice n) {
        // These routes must stay in step with the ones the banner uses in showInApp.
        String acct = n.account();
        if (acct == null) {
            return SocialOpenActivity.open(ctx, "cloud", null);
        }
        String tab = switch (n.event) {
            case "approval" -> "cloud_approvals";
            case "message" -> "cloud_inbox";
            case "summary", "weekly" -> "cloud_summary";
            default -> "cloud_account";
        };
        return SocialOpenActivity.open(ctx, tab, acct);
    }

    /**
     * Post a notice to the OS. A quiet delivery is posted silently at low
     * priority.
     */
    public static void show(Context ctx, CloudNotice n, boolean quiet) {
        Context lc = LanguageManager.wrap(ctx);
        if (!SocialNotifications.canNotify(lc)) return;
        CloudPrefs prefs = new CloudPrefs(lc);
        String[] msg = CloudWords.notice(lc, n, prefs, System.currentTimeMillis() / 1000L);
        if (msg == null) return;
        // This runs after the permission and wording checks, so a notice that was not worded stays
        // unmarked and can still show on the other path. A SecurityException at notify still
        // leaves the id marked.
        if (!firstShow(n.id)) return;

        ensureChannels(lc);
        String channel = channelOf(n.kind);

        // Priority only matters below 8.0. From 8.0 the channel's importance decides.
        NotificationCompat.Builder b = new NotificationCompat.Builder(lc, channel)
                .setSmallIcon(R.drawable.notif_icon)
                .setColor(ContextCompat.getColor(lc, R.color.projects_gold_500))
                .setContentTitle(msg[0])
                .setContentText(msg[1])
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg[1]))
                // An approval is a reminder that still needs a tap; everything else is status.
                .setCategory("approval".equals(n.event)
                        ? NotificationCompat.CATEGORY_REMINDER
                        : NotificationCompat.CATEGORY_STATUS)
                .setPriority(quiet ? NotificationCompat.PRIORITY_LOW
                        : (n.high ? NotificationCompat.PRIORITY_HIGH
                        : NotificationCompat.PRIORITY_DEFAULT))
                .setSilent(quiet)
                .setAutoCancel(true)
                // A second event under the same tag must not re-ring.
                .setOnlyAlertOnce(true)
                .setContentIntent(openFor(lc, n));

        String tag = tagOf(n);
        String approval = n.approvalId();
        if ("approval".equals(n.event) && approval != null && n.account() != null) {
            // Only the rejecting half is offered as a button; the label names the decision.
            String kind = n.get("approvalKind");
            int no = "handoff".equals(kind) ? R.string.projects_handoff_no
                    : "confirm_item".equals(kind) ? R.string.projects_firstsight_no
                    : R.string.projects_cloud_reject;
            b.addAction(0, lc.getString(no),
                    CloudActionReceiver.reject(lc, n.account(), approval));
            // expires is in epoch seconds. A missing value gives 0 and a negative remainder, so no
            // timeout is set.
            long expires = n.number("expires", 0) * 1000L;
            long remaining = expires - System.currentTimeMillis();
            if (remaining > 0) {
                b.setTimeoutAfter(remaining);
                // Before 8.0 the timeout is not applied by the system, so schedule the expiry here.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    SocialNotificationExpiry.schedule(lc, tag, idOf(n.kind), remaining);
                }
            }
        }

        try {
            // The same tag and id replace an earlier notification instead of stacking.
            NotificationManagerCompat.from(lc).notify(tag, idOf(n.kind), b.build());
        } catch (SecurityException e) {
            // POST_NOTIFICATIONS can be revoked at any time.
            Log.w(TAG, "notification not shown", e);
        }
    }

    /**
     * Show as an in-app banner instead, for when the app is in the foreground.
     * Returns whether it did.
     */
    public static boolean showInApp(Activity activity, CloudNotice n) {
        // There is no permission or channel check here. firstShow is shared with show, so a notice
        // shown as a banner is not posted to the OS afterwards.
        CloudPrefs prefs = new CloudPrefs(activity);
        String[] msg = CloudWords.notice(activity, n, prefs,
                System.currentTimeMillis() / 1000L);
        if (msg == null || !firstShow(n.id)) return false;

        // Approvals and messages show "title: body". Other events show the body only.
        String text = "approval".equals(n.event) || "message".equals(n.event)
                ? msg[0] + ": " + msg[1]
                : msg[1];
        String acct = n.account();
        Runnable open = () -> {
            SocialRoutes.set(acct == null ? "cloud"
                    : "approval".equals(n.event) ? "cloud_approvals"
                    : "message".equals(n.event) ? "cloud_inbox"
                    : ("summary".equals(n.event) || "weekly".equals(n.event)) ? "cloud_summary"
                    : "cloud_account", acct);
            if (activity instanceof FragmentActivity) {
                SocialRoutes.consume((FragmentActivity) activity);
            }
        };
        ActionToast.show(activity, text, activity.getString(R.string.projects_cloud_open), open);
        return true;
    }

    /** Cancel a posted approval notification. */
    public static void cancelApproval(Context ctx, String approval) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
        String tag = approvalTag(approval);
        nm.cancel(tag, ID_ALERT);
        nm.cancel(tag, ID_DEAL);
        nm.cancel(tag, ID_INFO);
    }

    /** Remove posted cloud notifications by this app's reserved ids. */
    public static void cancelAll(Context ctx) {
        // Only the reserved ids are cancelled, never another feature's notifications.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        // getActiveNotifications needs 6.0, so below that nothing is cancelled. A listing failure
        // is logged and not rethrown.
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        try {
            for (StatusBarNotification sb : nm.getActiveNotifications()) {
                int id = sb.getId();
                if (id == ID_ALERT || id == ID_DEAL || id == ID_INFO) {
                    nm.cancel(sb.getTag(), id);
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "notifications not listed", e);
        }
    }

    /** The notice kinds whose channels are currently on. */
    public static List<String> wantedKinds(Context ctx) {
        // Kinds come out in the order alerts, deals, info. A channel that has not been created yet
        // counts as on.
        List<String> out = new ArrayList<>();
        if (channelOn(ctx, CHANNEL_ALERTS)) out.add(CloudNotice.KIND_ALERT);
        if (channelOn(ctx, CHANNEL_DEALS)) out.add(CloudNotice.KIND_DEAL);
        if (channelOn(ctx, CHANNEL_INFO)) out.add(CloudNotice.KIND_INFO);
        return out;
    }

    /** The part of a tag after its first ':', or null when there is none. */
    static String accountOf(String tag) {
        // Splits at the first ':' only: "found:acct7" gives "acct7", "a:b:c" gives "b:c", and
        // "approval:" gives "".
        if (tag == null) return null;
        int i = tag.indexOf(':');
        return i < 0 ? null : tag.substring(i + 1);
    }
}
