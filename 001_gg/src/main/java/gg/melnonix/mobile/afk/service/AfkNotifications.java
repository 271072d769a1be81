package gg.melnonix.mobile.afk.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.afk.api.AfkAlert;
import gg.melnonix.mobile.afk.api.AfkEnd;
import gg.melnonix.mobile.afk.api.AfkReason;
import gg.melnonix.mobile.afk.api.AfkState;
import gg.melnonix.mobile.afk.api.AfkStatus;
import gg.melnonix.mobile.afk.api.AfkTexts;
import gg.melnonix.mobile.afk.api.PhoneAfk;
import gg.melnonix.mobile.language.LanguageManager;
import gg.melnonix.mobile.social.SocialNotifications;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the AFK notifications.
 *
 * <p>The foreground one is silent and lists every account in a single inbox. An
 * alert repeated under the same tag within a short time is shown silently. The end
 * notification says why the session ended, with a shortcut to fix it where there is one.
 *
 * <p>Alerts and the end notification honour
 * {@link gg.melnonix.mobile.social.SocialNotifications#canNotify}.
 */
public final class AfkNotifications {
	/** The ongoing one, shown while accounts run. */
	public static final String CHANNEL_RUNNING = "projects_afk_running";
	/** Alerts and the end notification. */
	public static final String CHANNEL_ALERTS = "projects_afk_alerts";

	/** Foreground, alerts and the end notification. */
	static final int ID_RUNNING = 0x5A000040;
	/**
	 * All alerts share this id. The tag tells them apart, so a new alert with the same tag
	 * replaces the old one.
	 */
	static final int ID_ALERT = 0x5A000041;
	static final int ID_END = 0x5A000042;

	/** How long after a loud alert another one under the same tag stays silent. */
	private static final long QUIET_REPEAT_MS = 30_000;
	private static final String TAG = "ProjectsAfk";

	/** when each live alert last made a sound, by tag */
	private static final Map<String, Long> LAST_LOUD = new HashMap<>();

	private AfkNotifications() {
	}

	/**
	 * Register the AFK channels: the running one at low importance, the alerts at high.
	 * Idempotent.
	 */
	public static void ensureChannels(Context context) {
		// Channels exist only from API 26. Below that, NotificationCompat ignores the channel id.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
		NotificationManager nm = context.getSystemService(NotificationManager.class);
		if (nm == null) return;
		// Wrapped so the channel names follow the app's chosen language.
		Context L = LanguageManager.wrap(context);

		NotificationChannel running = new NotificationChannel(CHANNEL_RUNNING,
			L.getString(R.string.projects_afk_channel_running), NotificationManager.IMPORTANCE_LOW);
		running.setShowBadge(false);

		NotificationChannel alerts = new NotificationChannel(CHANNEL_ALERTS,
			L.getString(R.string.projects_afk_channel_alerts), NotificationManager.IMPORTANCE_HIGH);

		// Creating an existing channel again updates its name but keeps its importance and the
		// user's settings.
		nm.createNotificationChannel(running);
		nm.createNotificationChannel(alerts);
	}

	private static int immutable() {
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		// FLAG_IMMUTABLE exists from API 23. Newer platforms require a mutability flag on every
		// PendingIntent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
		return flags;
	}

	/* ================================================================== */
	/* foreground                                                          */
	/* ================================================================== */

	/** The ongoing notification: it says only what is happening. */
	static Notification running(Context context, List<AfkStatus> statuses) {
		Context L = LanguageManager.wrap(context);

		int inGame = 0;
		for (AfkStatus s : statuses) if (s.state == AfkState.IN_GAME) inGame++;

		String head;
		// The headline: none yet means "starting", any in game gives a count (3 accounts, 2 in
		// game gives the plural for 2), otherwise the first account's line.
		if (statuses.isEmpty()) {
			head = L.getString(R.string.projects_afk_notify_starting);
		} else if (inGame > 0) {
			head = L.getResources().getQuantityString(R.plurals.projects_afk_notify_in_game,
				inGame, inGame);
		} else {
			head = L.getString(R.string.projects_afk_notify_account_line,
				statuses.get(0).name, AfkTexts.state(L, statuses.get(0), System.currentTimeMillis()));
		}

		NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();
		// One timestamp for all lines so their relative times agree.
		long now = System.currentTimeMillis();
		for (AfkStatus s : statuses) {
			inbox.addLine(L.getString(R.string.projects_afk_notify_account_line,
				s.name, AfkTexts.state(L, s, now)));
		}

		// Request code 1. The fix PendingIntent uses 2.
		PendingIntent stopAll = PendingIntent.getService(L, 1,
			AfkService.stopAllIntent(L, false), immutable());

		return new NotificationCompat.Builder(L, CHANNEL_RUNNING)
			.setSmallIcon(R.drawable.notif_icon)
			.setColor(ContextCompat.getColor(L, R.color.projects_gold_500))
			.setContentTitle(L.getString(R.string.projects_afk_notify_title))
			.setContentText(head)
			.setStyle(statuses.size() <= 1 ? null : inbox)
			.setOngoing(true)
			.setOnlyAlertOnce(true)
			.setSilent(true)
			.setShowWhen(false)
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.setContentIntent(AfkOpenActivity.open(L, null))
			.addAction(0, L.getString(R.string.projects_afk_notify_stop_all), stopAll)
			.build();
	}

	/** Promote the service to foreground with the running notification. */
	static void startForeground(Service service, Notification n) {
		// The three-argument form exists from API 29. FOREGROUND_SERVICE_TYPE_MANIFEST takes the
		// types declared in the manifest.
		if (Build.VERSION.SDK_INT >= 29) {
			service.startForeground(ID_RUNNING, n,
				android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
		} else {
			service.startForeground(ID_RUNNING, n);
		}
	}

	/** Refresh only: the service is already foreground. */
	static void updateRunning(Context context, Notification n) {
		// A null tag with ID_RUNNING replaces the foreground notification in place.
		notifyQuietly(context, null, ID_RUNNING, n);
	}

	/* ================================================================== */
	/* alerts and the end                                                  */
	/* ================================================================== */

	private static String tagOf(String id, AfkAlert.Kind kind) {
		// For example "afk:acc1:MENTION". There is one slot per account and kind, and cancelAlerts
		// matches on the "afk:" prefix.
		return "afk:" + id + ":" + kind.name();
	}

	/** Show an alert about one account. */
	static void alert(Context context, AfkAlert alert) {
		Context L = LanguageManager.wrap(context);
		if (!SocialNotifications.canNotify(L)) return;

		String title;
		String body = alert.text;

		switch (alert.kind) {
			case DROPPED:
				title = L.getString(R.string.projects_afk_alert_dropped, alert.name);
				body = L.getString(R.string.projects_afk_alert_dropped_text,
					AfkTexts.reason(L, alert.reason == null ? AfkReason.DISCONNECTED : alert.reason));
				break;
			case MENTION:
				title = L.getString(R.string.projects_afk_alert_mention, alert.name);
				break;
			case PRIVATE_MESSAGE:
				title = L.getString(R.string.projects_afk_alert_private, alert.name);
				break;
			case SERVER_WINDOW:
				title = L.getString(R.string.projects_afk_alert_window, alert.name);
				break;
			// Any other kind shows the reason, with the alert text in parentheses when it is not
			// empty.
			default:
				title = L.getString(R.string.projects_afk_alert_stopped, alert.name);
				body = AfkTexts.reason(L, alert.reason);
				if (!alert.text.isEmpty()) body += " (" + alert.text + ")";
				break;
		}
		show(L, tagOf(alert.accountId, alert.kind), ID_ALERT, title, body,
			AfkOpenActivity.open(L, alert.accountId), null);
	}

	/** Withdraw one account's alert of the given kind. */
	static void clearAlert(Context context, String id, AfkAlert.Kind kind) {
		NotificationManagerCompat.from(context).cancel(tagOf(id, kind), ID_ALERT);
	}

	/** Tell the user the phone stopped AFK because it was too hot or the battery was low. */
	static void phoneStop(Context context, AfkReason reason) {
		Context L = LanguageManager.wrap(context);
		if (!SocialNotifications.canNotify(L)) return;
		boolean hot = reason == AfkReason.TOO_HOT;
		String body = L.getString(hot ? R.string.projects_afk_alert_hot
			: R.string.projects_afk_alert_battery);
		// Uses ID_ALERT and an "afk:" tag, so cancelAlerts withdraws it too.
		show(L, "afk:phone", ID_ALERT, L.getString(R.string.projects_afk_end_title),
			body, AfkOpenActivity.open(L, null), null);
	}

	/** The end of a session not stopped by the player, with a fix action where one applies. */
	static void end(Context context, AfkEnd end) {
		if (end == null) return;
		// A session the player stopped ends without a notification.
		if (end.kind == AfkEnd.Kind.STOPPED_BY_PLAYER) return;
		Context L = LanguageManager.wrap(context);
		if (!SocialNotifications.canNotify(L)) return;

		PendingIntent fix = null;
		if (end.batteryFix()) {
			fix = PendingIntent.getActivity(L, 2, batteryFix(L),
				immutable());
		}
		show(L, "afk:end", ID_END, L.getString(R.string.projects_afk_end_title),
			AfkTexts.end(L, end), AfkOpenActivity.open(L, null), fix);
	}

	/**
	 * Ask to take the launcher off the battery optimiser's list, or, where it already is
	 * off it or the phone does not support AFK, open the app info page instead.
	 */
	static Intent batteryFix(Context context) {
		android.os.PowerManager pm = (android.os.PowerManager)
			context.getSystemService(Context.POWER_SERVICE);
		boolean exempt = pm != null && pm.isIgnoringBatteryOptimizations(
			context.getPackageName());
		// Already exempt, or AFK unsupported: asking to be exempted would be pointless, so open
		// the app info page instead.
		if (exempt || !PhoneAfk.phoneSupported()) {
			return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
				.setData(Uri.parse("package:" + context.getPackageName()))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
			.setData(Uri.parse("package:" + context.getPackageName()))
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	private static void show(Context context, String tag, int id, String title, String body,
	                         PendingIntent open, PendingIntent fix) {
		// Channels are ensured before every post, so posting works even if no caller registered
		// them first.
		ensureChannels(context);

		// A recent loud alert under the same tag makes this one a silent update, so
		// repeated alerts do not buzz every time.
		long now = System.currentTimeMillis();
		boolean quiet = false;
		Long last = LAST_LOUD.get(tag);
		// Only a loud alert records its time, so silent repeats do not extend the window. Loud at
		// 0 s, repeat at 20 s is silent, repeat at 31 s is loud again.
		if (last != null && now - last < QUIET_REPEAT_MS) quiet = true;
		else LAST_LOUD.put(tag, now);

		NotificationCompat.Builder b = new NotificationCompat.Builder(context, CHANNEL_ALERTS)
			.setSmallIcon(R.drawable.notif_icon)
			.setColor(ContextCompat.getColor(context, R.color.projects_gold_500))
			.setContentTitle(title)
			.setContentText(body)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(body))
			.setCategory(NotificationCompat.CATEGORY_STATUS)
			.setPriority(NotificationCompat.PRIORITY_HIGH)
			.setSilent(quiet)
			.setAutoCancel(true)
			.setContentIntent(open);
		if (fix != null) {
			b.addAction(0, context.getString(R.string.projects_afk_end_fix), fix);
		}
		notifyQuietly(context, tag, id, b.build());
	}

	/**
	 * A SecurityException is only logged. The caller carries on as if the notification was posted.
	 */
	private static void notifyQuietly(Context context, String tag, int id, Notification n) {
		try {
			NotificationManagerCompat.from(context).notify(tag, id, n);
		} catch (SecurityException denied) {
			// Denied POST_NOTIFICATIONS.
			Log.w(TAG, "AFK notification not shown", denied);
		}
	}

	/**
	 * Withdraw every AFK alert, matched by the alert id and a tag starting with "afk:".
	 */
	static void cancelAlerts(Context context) {
		NotificationManager nm = context.getSystemService(NotificationManager.class);
		// getActiveNotifications exists only from API 23.
		if (nm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
		try {
			for (StatusBarNotification sbn : nm.getActiveNotifications()) {
				// Only alerts. The running and end notifications use other ids and are left alone.
				if (sbn.getId() != ID_ALERT || sbn.getTag() == null
					|| !sbn.getTag().startsWith("afk:")) continue;
				nm.cancel(sbn.getTag(), sbn.getId());
			}
		} catch (RuntimeException e) {
			Log.w(TAG, "notifications not listed", e);
		}
	}
}
