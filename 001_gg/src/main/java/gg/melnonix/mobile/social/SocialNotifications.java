/*
 * Builds, posts and cancels the app's social notifications for friend requests, invites, calls,
 * chat messages and plan reminders. Each show method reads its strings through the context from
 * LanguageManager.wrap and fills in a fallback for a missing name. Most then hand off to post,
 * which checks canNotify, calls ensureChannels and posts under a tag and id pair; messages and
 * plan reminders build their notification directly. The id fixes the kind and the tag names the
 * item, so posting again for the same item replaces it and the cancel methods remove exactly one.
 * Bulk clearing lists active notifications on Android 6 and up, and otherwise rebuilds tags from
 * SocialState.
 */
package gg.melnonix.mobile.social;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.language.LanguageManager;
import gg.melnonix.mobile.ui.AppDates;

import java.util.Collections;
import java.util.List;

/**
 * Social notifications: friend requests, invites, calls, chat messages and plan reminders, each
 * posted under its own channel, a fixed id per kind and a per-item tag.
 */
public final class SocialNotifications {

    /**
     * These strings are the channel identities registered with the system; a changed id makes a
     * new channel and leaves the user's settings on the old one behind.
     */
    public static final String CHANNEL_INVITES = "projects_social_invites";
    public static final String CHANNEL_CALLS = "projects_social_calls";
    public static final String CHANNEL_REQUESTS = "projects_social_requests";
    public static final String CHANNEL_MESSAGES = "projects_social_messages";
    public static final String CHANNEL_PLANS = "projects_social_plans";
    public static final String GROUP = "projects_social";

    /** Notification ids, one per kind; the tag tells items of the same kind apart. */
    static final int ID_REQUEST = 1509949441;
    static final int ID_INVITE = 1509949442;
    static final int ID_CALL = 1509949443;
    static final int ID_MESSAGE = 1509949444;
    static final int ID_PLAN = 1509949445;
    private static final String TAG = "ProjectsSocial";

    private SocialNotifications() {}

    /** Idempotent: creates the channel group and the social channels on Android 8+. */
    public static void ensureChannels(Context context) {
        // Channels exist only from Android 8; below that, NotificationCompat ignores the channel
        // id handed to its builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        // Names come from the localized context, and creating an existing channel again updates
        // its name but not the importance the user set, so calling this after a language change
        // renames the channels and keeps the user's choices.
        Context localized = LanguageManager.wrap(context);
        manager.createNotificationChannelGroup(new NotificationChannelGroup(GROUP,
                localized.getString(R.string.projects_social_title)));
        // Invites, calls, messages and plans get high importance, which allows heads-up display,
        // while requests stay at default; importance only takes effect when a channel is first
        // created.
        NotificationChannel invites = new NotificationChannel(CHANNEL_INVITES,
                localized.getString(R.string.projects_social_channel_invites),
                NotificationManager.IMPORTANCE_HIGH);
        invites.setGroup(GROUP);
        NotificationChannel calls = new NotificationChannel(CHANNEL_CALLS,
                localized.getString(R.string.projects_social_channel_calls),
                NotificationManager.IMPORTANCE_HIGH);
        calls.setGroup(GROUP);
        NotificationChannel requests = new NotificationChannel(CHANNEL_REQUESTS,
                localized.getString(R.string.projects_social_channel_requests),
                NotificationManager.IMPORTANCE_DEFAULT);
        requests.setGroup(GROUP);
        NotificationChannel messages = new NotificationChannel(CHANNEL_MESSAGES,
                localized.getString(R.string.projects_chat_channel),
                NotificationManager.IMPORTANCE_HIGH);
        messages.setGroup(GROUP);
        NotificationChannel plans = new NotificationChannel(CHANNEL_PLANS,
                localized.getString(R.string.projects_plans_channel),
                NotificationManager.IMPORTANCE_HIGH);
        plans.setGroup(GROUP);
        manager.createNotificationChannel(invites);
        manager.createNotificationChannel(calls);
        manager.createNotificationChannel(requests);
        manager.createNotificationChannel(messages);
        manager.createNotificationChannel(plans);
    }

    /** If they are allowed. Pair this with {@link #channelOn}, since either can decide. */
    public static boolean canNotify(Context context) {
        // The permission only exists from 13, so before that NotificationManagerCompat is all we
        // have to go with.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            // On 13 and up a missing POST_NOTIFICATIONS grant settles it, whatever the app-level
            // switch says.
            return false;
        }
        // The app-level switch, checked on every version.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Whether a channel is on: not switched off by the user and, from Android 9, not in a blocked
     * group.
     */
    public static boolean channelOn(Context context, String channelId) {
        // Below 8 there is no per-channel switch, so every channel counts as on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // A channel that was never created, or a missing manager, counts as on, since post creates
        // the channels before it notifies.
        NotificationChannel channel = manager == null ? null : manager.getNotificationChannel(channelId);
        if (channel != null && channel.getImportance()
                == NotificationManager.IMPORTANCE_NONE) return false;
        // Group blocking exists from Android 9, and it is only checked when the channel itself was
        // found.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && manager != null && channel != null) {
            NotificationChannelGroup group = manager.getNotificationChannelGroup(GROUP);
            if (group != null && group.isBlocked()) return false;
        }
        return true;
    }

    /**
     * Each tag is a kind prefix plus the item id, so "42" gives "request:42"; a null id still
     * yields a tag, "request:null". The cancel methods rebuild the same tag to remove one item.
     */
    static String requestTag(String userId) { return "request:" + userId; }
    static String inviteTag(String userId) { return "invite:" + userId; }
    static String callTag(String callId) { return "call:" + callId; }
    static String messageTag(String chatId) { return "message:" + chatId; }
    static String planTag(String planId) { return "plan:" + planId; }

    /** A friend request; tapping opens the friends screen. */
    public static void showRequest(Context context, String fromId, String fromName) {
        // Senders for which IgnoreList.quiet returns true get no notification at all.
        if (IgnoreList.quiet(context, fromId)) return;
        Context localized = LanguageManager.wrap(context);
        // Requests fall back to the someone_unknown string, while invites and messages use
        // projects_social_someone.
        String name = fromName == null || fromName.isEmpty()
                ? localized.getString(R.string.projects_social_someone_unknown) : fromName;
        // A timeout of 0 means the request never expires on its own, and PRIORITY_DEFAULT stands
        // in for the channel's importance below Android 8.
        post(localized, CHANNEL_REQUESTS, requestTag(fromId), ID_REQUEST,
                localized.getString(R.string.projects_social_push_request, name),
                null, NotificationCompat.PRIORITY_DEFAULT, 0L,
                SocialOpenActivity.open(localized, "friends", null));
    }

    /** An invite; tapping opens the invite route with {@code hostTag}. */
    public static void showInvite(Context context, String fromId, String fromName,
            String hostTag, String server, String place, long timeoutMs) {
        if (IgnoreList.quiet(context, fromId)) return;
        Context localized = LanguageManager.wrap(context);
        String name = fromName == null || fromName.isEmpty()
                ? localized.getString(R.string.projects_social_someone) : fromName;
        // Can be null, in which case post shows the title only.
        String where = invitePlace(localized, server, place);
        post(localized, CHANNEL_INVITES, inviteTag(fromId), ID_INVITE,
                localized.getString(R.string.projects_social_push_invite, name), where,
                NotificationCompat.PRIORITY_HIGH, timeoutMs,
                SocialOpenActivity.open(localized, "invite", hostTag));
    }

    /** A friend's call, worded from the caller's name and whether they are on Projects. */
    public static void showCall(Context context, String callId, String fromId, String fromName,
            boolean themOnAndroid, long timeoutMs) {
        if (IgnoreList.quiet(context, fromId)) return;
        Context localized = LanguageManager.wrap(context);
        // An empty list with wholeCrew false always gives the single-caller title.
        String title = callTitle(localized, fromName, Collections.emptyList(), false);
        // The second line says the caller is on Projects or only that the call is ready.
        String where = localized.getString(themOnAndroid
                ? R.string.projects_social_on_projects
                : R.string.projects_crew_call_ready);
        // With roomId null, a tap routes to the crew screen by callId.
        showCall(localized, callId, null, title, where, timeoutMs);
    }

    /**
     * A call with the given words; tapping opens the crew route for {@code roomId}, or for the call
     * itself when there is no room.
     */
    public static void showCall(Context context, String callId, String roomId, String title,
            String where, long timeoutMs) {
        // This overload does not consult IgnoreList; the name-based overload above does so before
        // delegating here.
        Context localized = LanguageManager.wrap(context);
        post(localized, CHANNEL_CALLS, callTag(callId), ID_CALL, title, where,
                NotificationCompat.PRIORITY_HIGH, timeoutMs,
                SocialOpenActivity.open(localized, "crew", roomId != null ? roomId : callId));
    }

    /** A request posted while in game, with the caller's own tap intent. */
    public static void showRequestInGame(Context context, String fromId, String fromName,
            PendingIntent open) {
        // Same wording and tag as showRequest, so one replaces the other for the same sender; only
        // the tap intent comes from the caller.
        if (IgnoreList.quiet(context, fromId)) return;
        Context localized = LanguageManager.wrap(context);
        String name = fromName == null || fromName.isEmpty()
                ? localized.getString(R.string.projects_social_someone_unknown) : fromName;
        post(localized, CHANNEL_REQUESTS, requestTag(fromId), ID_REQUEST,
                localized.getString(R.string.projects_social_push_request, name),
                null, NotificationCompat.PRIORITY_DEFAULT, 0L, open);
    }

    /** An invite posted while in game, with the caller's tap intent and a "Connect" action. */
    public static void showInviteInGame(Context context, String fromId, String fromName,
            String server, String place, long timeoutMs, PendingIntent open,
            PendingIntent connect) {
        if (IgnoreList.quiet(context, fromId)) return;
        Context localized = LanguageManager.wrap(context);
        // Passing connect adds the Connect action through the longer post overload.
        post(localized, CHANNEL_INVITES, inviteTag(fromId), ID_INVITE,
                inviteTitle(localized, fromName), invitePlace(localized, server, place),
                NotificationCompat.PRIORITY_HIGH, timeoutMs, open, connect);
    }

    /** A call posted while in game, with the caller's tap intent and a "Connect" action. */
    public static void showCallInGame(Context context, String callId, String title, String where,
            long timeoutMs, PendingIntent open, PendingIntent connect) {
        Context localized = LanguageManager.wrap(context);
        // No IgnoreList check here; title and where are used as given.
        post(localized, CHANNEL_CALLS, callTag(callId), ID_CALL, title, where,
                NotificationCompat.PRIORITY_HIGH, timeoutMs, open, connect);
    }

    /** The title of an invite notification. */
    public static String inviteTitle(Context context, String fromName) {
        // Strings are read from the context exactly as passed, without LanguageManager.wrap; the
        // callers in this class pass an already wrapped context.
        String name = fromName == null || fromName.isEmpty()
                ? context.getString(R.string.projects_social_someone) : fromName;
        return context.getString(R.string.projects_social_push_invite, name);
    }

    private static String invitePlace(Context context, String server, String place) {
        // The "projects" server replaces any place with a fixed string; otherwise an empty place
        // becomes null so that no second line is shown.
        if ("projects".equals(server)) {
            return context.getString(R.string.projects_social_server_projects);
        }
        return place == null || place.isEmpty() ? null : place;
    }

    public static void cancelRequest(Context context, String fromId) {
        // Removes only this sender's request, matching the tag and id used by showRequest and
        // showRequestInGame.
        NotificationManagerCompat.from(context).cancel(requestTag(fromId), ID_REQUEST);
    }

    /**
     * The title of a call. For a whole crew, one or two others are named and more are counted;
     * otherwise only the caller is named.
     */
    public static String callTitle(Context context, String fromName,
            List<String> others, boolean wholeCrew) {
        String name = fromName == null || fromName.isEmpty()
                ? context.getString(R.string.projects_crew_someone) : fromName;
        // Traced: wholeCrew false gives "theirs" without touching others, which may then be null;
        // ["A"] gives the one form, ["A","B"] the two form, and ["A","B","C"] falls through to the
        // plural below with count 3. When wholeCrew is true, others must not be null.
        if (!wholeCrew || others.isEmpty()) {
            return context.getString(R.string.projects_crew_call_theirs, name);
        }
        if (others.size() == 1) {
            return context.getString(R.string.projects_crews_call_one, name, others.get(0));
        }
        if (others.size() == 2) {
            return context.getString(R.string.projects_crews_call_two,
                    name, others.get(0), others.get(1));
        }
        // The count both picks the plural form and fills the format together with the name.
        return context.getResources().getQuantityString(
                R.plurals.projects_crews_call_many, others.size(), name, others.size());
    }

    /** The second line of a call, naming where the caller is. */
    public static String callPlace(Context context, SocialModel.Call.Place place, String serverName) {
        // place must not be null, since switching on a null enum throws NullPointerException.
        switch (place) {
            case OTHER:
                // OTHER names the server when one is known, and otherwise uses a generic line.
                return serverName == null || serverName.isEmpty()
                        ? context.getString(R.string.projects_social_presence_other)
                        : context.getString(R.string.projects_social_presence_other_host, serverName);
            case PROJECTS:
                return context.getString(R.string.projects_social_on_projects);
            // Any other Place value says the call is ready.
            default:
                return context.getString(R.string.projects_crew_call_ready);
        }
    }

    /** A chat message, one notification per chat; {@code quiet} posts it without sound. */
    public static void showMessage(Context context, String chatId, String fromName, boolean quiet) {
        Context localized = LanguageManager.wrap(context);
        String name = fromName == null || fromName.isEmpty()
                ? localized.getString(R.string.projects_social_someone) : fromName;
        if (!canNotify(localized)) return;
        ensureChannels(localized);
        // Unlike post, quiet lowers priority and silences the message, and setOnlyAlertOnce(false)
        // lets every new message in the same chat alert again. The tag is per chat, so a newer
        // message replaces the older one.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(localized,
                CHANNEL_MESSAGES)
                .setSmallIcon(R.drawable.notif_icon)
                .setColor(ContextCompat.getColor(localized, R.color.projects_gold_500))
                .setContentTitle(localized.getString(R.string.projects_chat_push, name))
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(quiet ? NotificationCompat.PRIORITY_LOW : NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setSilent(quiet)
                .setContentIntent(SocialOpenActivity.open(localized, "chat", chatId));
        // A permission revoked after the check surfaces as SecurityException and is only logged.
        try {
            NotificationManagerCompat.from(localized)
                    .notify(messageTag(chatId), ID_MESSAGE, builder.build());
        } catch (SecurityException stale) {
            Log.w(TAG, "notification not shown", stale);
        }
    }

    public static void cancelMessage(Context context, String chatId) {
        NotificationManagerCompat.from(context).cancel(messageTag(chatId), ID_MESSAGE);
    }

    /**
     * A reminder for a plan starting at {@code when} (seconds): with {@code remaining} above zero it
     * says how long is left, otherwise that the plan has started. Tapping opens the crew route for
     * {@code roomId}.
     */
    public static void showPlanReminder(Context context, String planId, String roomId,
            String headline, long when, int remaining, long timeoutMs) {
        Context localized = LanguageManager.wrap(context);
        // when is in seconds; the long literal keeps the product in long arithmetic, so 90 becomes
        // 90000 ms.
        String time = AppDates.time(when * 1000L);
        // With remaining at 5, the plural form for 5 is filled with the time and 5; zero or
        // negative gives the started line with the time.
        String where = remaining > 0
                ? localized.getResources().getQuantityString(
                R.plurals.projects_plans_remind, remaining, time, remaining)
                : localized.getString(R.string.projects_plans_started, time);
        String title = headline == null || headline.isEmpty()
                ? localized.getString(R.string.projects_plans_title) : headline;
        if (!canNotify(localized)) return;
        ensureChannels(localized);
        // setShowWhen(false) because the time is already written in the text, and the category is
        // reminder rather than social.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(localized,
                CHANNEL_PLANS)
                .setSmallIcon(R.drawable.notif_icon)
                .setColor(ContextCompat.getColor(localized, R.color.projects_gold_500))
                .setContentTitle(title)
                .setContentText(where)
                .setShowWhen(false)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(SocialOpenActivity.open(localized, "crew", roomId));
        // A timeout of zero or less leaves the reminder up until it is tapped or cancelled.
        if (timeoutMs > 0L) {
            builder.setTimeoutAfter(timeoutMs);
            // Before Android 8 there is no timeout, so the expiry is scheduled separately.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // The tag and id are passed so the scheduled expiry can cancel exactly this
                // reminder.
                SocialNotificationExpiry.schedule(localized, planTag(planId), ID_PLAN, timeoutMs);
            }
        }
        try {
            NotificationManagerCompat.from(localized)
                    .notify(planTag(planId), ID_PLAN, builder.build());
        } catch (SecurityException stale) {
            Log.w(TAG, "notification not shown", stale);
        }
    }

    public static void cancelPlanReminder(Context context, String planId) {
        NotificationManagerCompat.from(context).cancel(planTag(planId), ID_PLAN);
    }

    /**
     * Overload for notifications without a Connect action.
     */
    private static void post(Context context, String channel, String tag, int id,
            String title, String detail, int priority, long timeoutMs, PendingIntent intent) {
        post(context, channel, tag, id, title, detail, priority, timeoutMs, intent, null);
    }

    private static void post(Context context, String channel, String tag, int id,
            String title, String detail, int priority, long timeoutMs, PendingIntent intent,
            PendingIntent connect) {
        // Returns silently when posting is not allowed; the channels are created before notifying
        // so they exist on Android 8 and up.
        if (!canNotify(context)) return;
        ensureChannels(context);
        // setOnlyAlertOnce(true) means a repeat post for the same tag and id, such as a second
        // invite from the same sender, updates the notification without alerting again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.notif_icon)
                .setColor(ContextCompat.getColor(context, R.color.projects_gold_500))
                .setContentTitle(title)
                .setCategory(NotificationCompat.CATEGORY_SOCIAL)
                .setPriority(priority)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(intent);
        // A null detail leaves the notification with a title only.
        if (detail != null) builder.setContentText(detail);
        if (connect != null) {
            // Icon 0 shows the action as text only.
            builder.addAction(0, context.getString(R.string.projects_connect), connect);
        }
        // Same expiry rule as plan reminders: a timeout of zero or less means no expiry, and below
        // Android 8 the expiry is scheduled by tag and id.
        if (timeoutMs > 0L) {
            builder.setTimeoutAfter(timeoutMs);
            // Before Android 8 there is no timeout, so the expiry is scheduled separately.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                SocialNotificationExpiry.schedule(context, tag, id, timeoutMs);
            }
        }
        try {
            NotificationManagerCompat.from(context).notify(tag, id, builder.build());
        } catch (SecurityException stale) {
            // Permission revoked between the check and the post; not worth crashing over.
            Log.w(TAG, "notification not shown", stale);
        }
    }

    public static void cancelCall(Context context, String callId) {
        NotificationManagerCompat.from(context).cancel(callTag(callId), ID_CALL);
    }

    public static void cancelInvite(Context context, String fromId) {
        NotificationManagerCompat.from(context).cancel(inviteTag(fromId), ID_INVITE);
    }

    /** Cancels every social notification. */
    public static void cancelAll(Context context) {
        // Below Android 6 both this call and the rest of the method return without cancelling,
        // since the active list can't be read there.
        cancelMatching(context, true, true, true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        // Messages and plan reminders carry per-item tags, so they are found in the active list.
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        try {
            // getActiveNotifications lists only this app's notifications, so matching by id alone
            // is enough.
            for (StatusBarNotification sign : manager.getActiveNotifications()) {
                if (sign.getId() == ID_MESSAGE || sign.getId() == ID_PLAN) {
                    // Each entry is cancelled with its own tag, so every chat and every plan goes,
                    // whatever its id.
                    manager.cancel(sign.getTag(), sign.getId());
                }
            }
        } catch (RuntimeException noShade) {
            // Listing can fail at runtime; the failure is logged and the remaining notifications
            // stay.
            Log.w(TAG, "notifications not listed", noShade);
        }
    }

    /**
     * Clears requests and invites when {@code requests} is set, and calls when {@code calls} is set.
     */
    static void cancelSeen(Context context, SocialState state,
            boolean requests, boolean calls) {
        // With both flags false there is nothing to clear.
        if (!requests && !calls) return;
        // The requests flag selects both request and invite ids.
        cancelMatching(context, requests, requests, calls);
        // Before Android 6 the active notifications can't be listed, so the tags are rebuilt
        // from the state instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return;
        NotificationManagerCompat shade = NotificationManagerCompat.from(context);
        if (requests) {
            // Only items the state still returns for the current time are reached; a notification
            // whose item has left the state keeps showing.
            for (SocialModel.Request request : state.incoming()) {
                shade.cancel(requestTag(request.profile.id), ID_REQUEST);
            }
            for (SocialModel.Invite invite : state.invites(SocialService.nowSeconds())) {
                shade.cancel(inviteTag(invite.fromId), ID_INVITE);
            }
        }
        if (calls) {
            for (SocialModel.Call call : state.calls(SocialService.nowSeconds())) {
                shade.cancel(callTag(call.id), ID_CALL);
            }
        }
    }

    /** Cancels the active notifications matching one of the three kinds, found on 6 or up. */
    private static void cancelMatching(Context context,
            boolean quiet, boolean loud, boolean calls) {
        // Below Android 6 the active list can't be read, so this returns without cancelling.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        try {
            for (StatusBarNotification sign : manager.getActiveNotifications()) {
                int id = sign.getId();
                // quiet selects request ids, loud invite ids and calls call ids.
                if ((quiet && id == ID_REQUEST)
                        || (loud && id == ID_INVITE)
                        || (calls && id == ID_CALL)) {
                    // Uses the notification's own tag, so every item of a matching kind is
                    // removed.
                    manager.cancel(sign.getTag(), id);
                }
            }
        } catch (RuntimeException stale) {
            // A listing failure is logged, and no notification is cancelled past the point of
            // failure.
            Log.w(TAG, "notifications not listed", stale);
        }
    }
}
