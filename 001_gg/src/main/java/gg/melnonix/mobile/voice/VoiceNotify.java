/*
 * Builds and posts the voice chat notifications: the two channels, a loud per-caller ring, a quiet
 * missed-call notice, the ongoing stay and a short-lived ended notice. It also turns refusal and
 * leave reasons into the sentences those notices show, and makes service pending intents for their
 * actions. Each posting method wraps the context with LanguageManager, returns quietly when
 * SocialNotifications.canNotify refuses, ensures the channels and then posts through the private
 * notify helper. A notification is identified by its tag and id together, so rings and missed
 * notices share one id each and tell callers apart by tag. stay is the exception: it builds a
 * Notification and returns it without posting or checking permission.
 */
package gg.melnonix.mobile.voice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.language.LanguageManager;
import gg.melnonix.mobile.social.SocialNotifications;
import gg.melnonix.mobile.social.SocialOpenActivity;
import gg.melnonix.mobile.ui.AppDates;

/** The notifications voice chat shows: the ring on a high-importance channel
 * with its own sound, the ongoing stay with the call controls, and the missed
 * and ended notices. */
public final class VoiceNotify {
    private static final String TAG = "ProjectsVoice";

    /**
     * Once a channel exists on Android 8.0 and later, the system keeps its importance, sound and
     * vibration, so later changes to the settings below do not reach channels already created.
     */
    public static final String CHANNEL_RINGS = "projects_voice_rings";
    public static final String CHANNEL_STAY = "projects_voice_stay";

    /**
     * The ended notice is posted with a null tag, so only one exists at a time and each new one
     * replaces the last; cancelEnded cancels it by id alone.
     */
    static final int ID_RING = 0x5A000020;
    static final int ID_STAY = 0x5A000021;
    static final int ID_ENDED = 0x5A000022;
    static final int ID_MISSED = 0x5A000023;

    private VoiceNotify() {}

    /** Stable tag for one caller's ring, so a re-ring replaces it and a cancel
     * finds the right one. */
    static String ringTag(String caller) {
        // For example, caller "u42" gives "voice_ring:u42", which is paired with ID_RING both when
        // posting and when cancelling.
        return "voice_ring:" + caller;
    }

    /**
     * Paired with ID_MISSED, so a second missed call from the same caller replaces the first
     * notice instead of stacking.
     */
    static String missedTag(String caller) {
        return "voice_missed:" + caller;
    }

    /** The bundled ring sound, as an android.resource uri. */
    public static Uri ringSound(Context c) {
        // The uri carries the numeric resource id. It is used both as the channel sound and as the
        // builder sound in showRing.
        return Uri.parse("android.resource://" + c.getPackageName() + "/" + R.raw.projects_ring);
    }

    public static void ensureChannels(Context app) {
        // Channels exist only from API 26. Below that, the sound, vibration and priority set on
        // the builder in showRing take their place.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // The localized context supplies the channel names, while app builds the sound uri.
        Context c = LanguageManager.wrap(app);
        // Runs before the two voice channels are created, and both name the projects_social group.
        SocialNotifications.ensureChannels(app);
        // The ring sounds on the ringtone usage, like a phone call.
        NotificationChannel rings = new NotificationChannel(CHANNEL_RINGS,
                c.getString(R.string.projects_voice_channel_rings), NotificationManager.IMPORTANCE_HIGH);
        rings.setGroup("projects_social");
        rings.setSound(ringSound(app), new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        rings.enableVibration(true);
        // The pattern reads wait 0 ms, vibrate 300, pause 700, vibrate 300. showRing repeats the
        // same array for devices without channels.
        rings.setVibrationPattern(new long[] {0, 300, 700, 300});
        NotificationChannel stay = new NotificationChannel(CHANNEL_STAY,
                c.getString(R.string.projects_voice_channel_stay), NotificationManager.IMPORTANCE_LOW);
        stay.setGroup("projects_social");
        stay.setShowBadge(false);
        // Both channels are created on every show call. For an existing channel this keeps the
        // user's sound and importance choices.
        nm.createNotificationChannel(rings);
        nm.createNotificationChannel(stay);
    }

    /** A loud heads-up ring with join and decline actions, tagged per caller so
     * one device can hold several rings at once. */
    public static void showRing(Context app, String caller, String name, String others,
            long autoCancelAt, PendingIntent joinIntent, PendingIntent declineIntent,
            PendingIntent contentIntent) {
        Context c = LanguageManager.wrap(app);
        // Without permission nothing is posted and nothing is reported to the caller.
        if (!SocialNotifications.canNotify(c)) return;
        ensureChannels(c);
        // The decline action is added before join, so it shows first. The builder's priority,
        // sound and vibrate values only take effect on devices without channels.
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CHANNEL_RINGS)
                .setSmallIcon(R.drawable.notif_icon)
                .setColor(ContextCompat.getColor(c, R.color.projects_gold_500))
                .setContentTitle(c.getString(R.string.projects_voice_ring_calling, name))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(ringSound(c))
                .setVibrate(new long[] {0, 300, 700, 300})
                .setOngoing(true)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .addAction(0, c.getString(R.string.projects_voice_decline), declineIntent);
        b.addAction(0, c.getString(R.string.projects_voice_join), joinIntent);
        // With no other participants the ring shows only the title.
        if (others != null) b.setContentText(c.getString(R.string.projects_voice_ring_others, others));
        // A value of zero or less sets no timeout, so the ring stays until it is cancelled. A
        // positive value goes to setTimeoutAfter, which reads it as milliseconds.
        if (autoCancelAt > 0) b.setTimeoutAfter(autoCancelAt);
        Notification n = b.build();
        n.flags |= Notification.FLAG_INSISTENT; // keep ringing until answered or gone
        // Because the tag is per caller, a ring from a second caller appears beside the first, and
        // a re-ring from the same caller replaces its own.
        notify(c, ringTag(caller), ID_RING, n);
    }

    public static void cancelRing(Context app, String caller) {
        // The cancel must use the same tag and id as the post, or nothing is removed.
        NotificationManagerCompat.from(app).cancel(ringTag(caller), ID_RING);
    }

    public static void showMissed(Context app, String caller, String name) {
        Context c = LanguageManager.wrap(app);
        if (!SocialNotifications.canNotify(c)) return;
        ensureChannels(c);
        // Posted on the low-importance stay channel so a miss arrives quietly, and tapping it
        // opens the friends screen.
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CHANNEL_STAY)
                .setSmallIcon(R.drawable.notif_icon)
                .setColor(ContextCompat.getColor(c, R.color.projects_gold_500))
                .setContentTitle(c.getString(R.string.projects_voice_missed))
                .setContentText(c.getString(R.string.projects_voice_missed_from, name))
                .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(SocialOpenActivity.open(c, "friends", null));
        notify(c, missedTag(caller), ID_MISSED, b.build());
    }

    public static void cancelMissed(Context app, String caller) {
        NotificationManagerCompat.from(app).cancel(missedTag(caller), ID_MISSED);
    }

    /** The stay: an ongoing, low-priority notification with the mic toggle and
     * the leave action. */
    static Notification stay(Context app, String text, boolean muted, PendingIntent toggle,
            PendingIntent leave) {
        // The caller decides how the result is shown. setOnlyAlertOnce means rebuilding it with
        // new text or a flipped mute label does not alert again.
        Context c = LanguageManager.wrap(app);
        ensureChannels(c);
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CHANNEL_STAY)
                .setSmallIcon(R.drawable.notif_icon)
                .setColor(ContextCompat.getColor(c, R.color.projects_gold_500))
                .setContentTitle(c.getString(R.string.projects_voice_stay_title))
                .setContentText(text)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setContentIntent(SocialOpenActivity.open(c, "voice", null))
                .addAction(0, c.getString(muted ? R.string.projects_voice_unmute_mic
                        : R.string.projects_voice_mute_mic), toggle)
                .addAction(0, c.getString(R.string.projects_voice_leave), leave);
        return b.build();
    }

    /** A short-lived notice that the call ended, with the given sentence. Not
     * ongoing. */
    static void ended(Context app, String text) {
        Context c = LanguageManager.wrap(app);
        if (!SocialNotifications.canNotify(c)) return;
        ensureChannels(c);
        // The timeout of 300_000 ms is five minutes, after which the system removes the notice.
        Notification n = new NotificationCompat.Builder(c, CHANNEL_STAY)
                .setSmallIcon(R.drawable.notif_icon)
                .setColor(ContextCompat.getColor(c, R.color.projects_gold_500))
                .setContentTitle(c.getString(R.string.projects_voice_title))
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setAutoCancel(true)
                .setTimeoutAfter(300_000)
                .setContentIntent(SocialOpenActivity.open(c, "friends", null))
                .build();
        notify(c, null, ID_ENDED, n);
    }

    static void cancelEnded(Context app) {
        NotificationManagerCompat.from(app).cancel(ID_ENDED);
    }

    /**
     * Every posting path in this class goes through here. The tag may be null, as it is for the
     * ended notice.
     */
    private static void notify(Context c, String tag, int id, Notification n) {
        try {
            NotificationManagerCompat.from(c).notify(tag, id, n);
        } catch (SecurityException e) {
            // Permission denied between the check and the call: a notification
            // is never worth a crash.
            Log.w(TAG, "notification not shown");
        }
    }

    /** "We could not call", as one sentence. */
    public static String refusalText(Context c, VoiceAnswer answer, String who) {
        // A null refusal and NOTHING both give an empty string, so callers can treat empty as "no
        // refusal".
        if (answer.refused == null) return "";
        switch (answer.refused) {
            case OFF:
                return c.getString(R.string.projects_voice_refused_off);
            case UNREACHABLE:
                // Without a name the generic unreachable sentence is used; otherwise the name is
                // filled into the sentence.
                return who == null ? c.getString(R.string.projects_voice_unreachable)
                        : c.getString(R.string.projects_voice_refused_unreachable, who);
            case RATE_LIMITED:
                return c.getString(R.string.projects_voice_refused_rate);
            case ACCOUNT_LIMITED:
                return c.getString(R.string.projects_voice_refused_daily);
            case STAFF_MUTED:
                // until is in seconds and AppDates takes milliseconds. For example, 90 becomes
                // 90000. A null or non-positive value falls back to the staff sentence. The text
                // reuses the restricted-until string from the leave sentences.
                return answer.until != null && answer.until > 0
                        ? c.getString(R.string.projects_voice_left_restricted_until,
                                AppDates.longDate(c, answer.until * 1000))
                        : c.getString(R.string.projects_voice_refused_staff);
            case ROOM_FULL:
                return c.getString(R.string.projects_voice_refused_full);
            case ROOMS_FULL:
                return c.getString(R.string.projects_voice_refused_rooms_full);
            case ROOM_GONE:
                return c.getString(R.string.projects_voice_refused_gone);
            case KICKED:
                return c.getString(R.string.projects_voice_refused_kicked);
            case NOT_MEMBER:
                return c.getString(R.string.projects_voice_refused_not_member);
            case NOT_ALLOWED:
                return c.getString(R.string.projects_voice_refused_not_allowed);
            case NOT_FOUND:
                return c.getString(R.string.projects_voice_refused_not_found);
            case INVALID_NAME:
                return c.getString(R.string.projects_voice_refused_invalid_name);
            case NAME_REJECTED:
                return c.getString(R.string.projects_voice_refused_name_rejected);
            case NOTHING:
                return "";
            default:
                // Catches any refusal constant not listed above.
                return c.getString(R.string.projects_voice_refused_failed);
        }
    }

    /** The sentence for one call notice; any other kind is told by the reason
     * the call was left. */
    public static String noticeText(Context c, VoiceMachine.Notice.Kind kind,
            VoiceMachine.LeftReason reason, Long until, VoiceMachine.Mic mic) {
        // The switch has no default, so any kind other than these three falls through to the
        // leave-reason sentences below.
        switch (kind) {
            case MOVED:
                return c.getString(R.string.projects_voice_moved);
            case MUTED_BY_MODERATOR:
                return c.getString(R.string.projects_voice_muted_by_mod);
            case MIC:
                // Only MISSING picks the missing-mic sentence; any other mic value, null included,
                // gives the denied sentence.
                return c.getString(mic == VoiceMachine.Mic.MISSING
                        ? R.string.projects_voice_mic_missing : R.string.projects_voice_mic_denied);
        }
        // Checked first because switching on a null enum throws.
        if (reason == null) return c.getString(R.string.projects_voice_left_failed);
        switch (reason) {
            case CLOSED:
                return c.getString(R.string.projects_voice_left_closed);
            case IDLE:
                return c.getString(R.string.projects_voice_left_idle);
            case ALONE:
                return c.getString(R.string.projects_voice_left_alone);
            case RESTRICTED:
                // The same seconds-to-milliseconds step as in refusalText, with the plain
                // restricted sentence when until is null or not positive.
                return until != null && until > 0
                        ? c.getString(R.string.projects_voice_left_restricted_until,
                                AppDates.longDate(c, until * 1000)) : c.getString(
                        R.string.projects_voice_left_restricted);
            case CREW:
                return c.getString(R.string.projects_voice_left_crew);
            case UNAVAILABLE:
                return c.getString(R.string.projects_voice_left_unavailable);
            case KICKED:
                return c.getString(R.string.projects_voice_left_kicked);
            case ELSEWHERE:
                return c.getString(R.string.projects_voice_left_elsewhere);
            case NO_ANSWER:
                return c.getString(R.string.projects_voice_no_answer);
            default:
                return c.getString(R.string.projects_voice_left_failed);
        }
    }

    /** Service-targeted pending intent for a notification action. */
    static PendingIntent serviceAction(Context app, String action) {
        // An explicit intent to VoiceService, told apart only by its action string.
        Intent i = new Intent(app, VoiceService.class).setAction(action);
        // FLAG_UPDATE_CURRENT reuses any matching pending intent. FLAG_IMMUTABLE exists from API
        // 23, and Android 12 and later require a mutability flag.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        // Using the action's hash as the request code gives each action its own pending intent,
        // while the same action again returns the existing one.
        return PendingIntent.getService(app, action.hashCode(), i, flags);
    }
}
