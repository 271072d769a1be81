/*
 * Turns an incoming cloud push into a notice, drops it when the offer switch is off, then lets the
 * notice decide against the saved session's user id, its push tag and the current time in seconds.
 * SHOW posts a notification, CANCEL removes the approval notification the notice names; any other
 * action is logged and returns early. Only after SHOW or CANCEL is a refresh posted to the main
 * looper.
 */
package gg.melnonix.mobile.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import gg.melnonix.mobile.social.SessionStore;
import gg.melnonix.mobile.social.SocialDebug;
import gg.melnonix.mobile.social.SocialPrefs;
import gg.melnonix.mobile.social.SocialRoutes;

import java.util.Map;

/**
 * A cloud push reaching this app: its notification is shown or cancelled, then a running {@link CloudService} is
 * asked to refresh.
 */
public final class CloudPush {

  private static final String TAG = "ProjectsCloud";

  private CloudPush() {}

  public static void handle(Context context, Map<String, String> data) {
    Context appContext = context.getApplicationContext();

    CloudNotice notice = CloudNotice.fromPush(data);
    if (notice == null) {
      Log.i(TAG, "cloud push ignored: not a notice of this app's format");
      return;
    }

    if (!new CloudPrefs(appContext).offerOn()) {
      // the service is off: no notice is shown.
      Log.i(TAG, "cloud push dropped (" + notice.event + "): the service is off");
      return;
    }

    SocialDebug debug = SocialDebug.read(appContext);
    // The debug override picks which session file is read, so debug and normal sessions give
    // separate user ids and tokens.
    SessionStore.Saved saved =
        new SessionStore(appContext, debug.override ? "session-debug.json" : "session.json").load();
    // Without a saved token, both the user id and the push tag go in as null.
    CloudNotice.Decision decision =
        notice.decide(
            saved.token != null ? saved.userId : null,
            saved.token != null ? new SocialPrefs(appContext).pushTag(saved.token) : null,
            System.currentTimeMillis() / 1000);

    switch (decision.action) {
      case SHOW:
        Log.i(TAG, "cloud push shown: " + notice.event);
        CloudNotifications.show(appContext, notice, gameRunning(appContext));
        break;

      case CANCEL:
        String id = notice.approvalId();
        if (id != null) {
          CloudNotifications.cancelApproval(appContext, id);
        }
        break;

      default:
        Log.i(TAG, "cloud push dropped (" + notice.event + "): " + decision.why);
        return;
    }

    // let a running service refresh, on the main thread.
    new Handler(Looper.getMainLooper())
        .post(
            () -> {
              // Checked when the posted task runs, so only a service existing at that moment is
              // refreshed.
              if (CloudService.exists()) {
                CloudService.get(appContext).refresh(true);
              }
            });
  }

  static boolean gameRunning(Context context) {
    return SocialRoutes.gameRunning(context);
  }
}
