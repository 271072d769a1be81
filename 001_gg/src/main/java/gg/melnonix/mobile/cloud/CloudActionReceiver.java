package gg.melnonix.mobile.cloud;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import gg.melnonix.mobile.ProjectsContent;
import gg.melnonix.mobile.social.SessionStore;
import gg.melnonix.mobile.social.SocialDebug;

/**
 * Handles the reject button on an approval notification.
 */
public final class CloudActionReceiver extends BroadcastReceiver {

    private static final String TAG = "ProjectsCloud";

    static final String ACTION_REJECT = "gg.melnonix.mobile.cloud.REJECT";

    private static final String EXTRA_ACCOUNT = "gg.melnonix.mobile.cloud.ACCOUNT";
    private static final String EXTRA_APPROVAL = "gg.melnonix.mobile.cloud.APPROVAL";

    /**
     * The reject button's intent for one approval. The request code is derived
     * from the approval id, so each approval gets its own pending intent.
     */
    static PendingIntent reject(Context context, String acct, String approval) {
        Intent intent = new Intent(context, CloudActionReceiver.class)
                .setAction(ACTION_REJECT)
                .putExtra(EXTRA_ACCOUNT, acct)
                .putExtra(EXTRA_APPROVAL, approval);
        // FLAG_UPDATE_CURRENT refreshes the extras of a pending intent that already exists for
        // this request code. FLAG_IMMUTABLE exists only from M on, so older versions add 0 there.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        return PendingIntent.getBroadcast(context, ("reject|" + approval).hashCode(), intent, flags);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        // Any other action is ignored, so a stray broadcast rejects nothing.
        if (!ACTION_REJECT.equals(intent.getAction())) {
            return;
        }
        String acct = intent.getStringExtra(EXTRA_ACCOUNT);
        String approval = intent.getStringExtra(EXTRA_APPROVAL);
        // Without both ids there is nothing to reject, and the notification is left as it is.
        if (acct == null || approval == null) return;

        // The application context stays valid after onReceive returns, while the background thread
        // is still using it.
        Context app = context.getApplicationContext();
        // decide() touches the network, so it runs on its own thread and
        // goAsync keeps the receiver alive until that thread is done.
        final PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                SessionStore sessions =
                        new SessionStore(app, SocialDebug.read(app).override
                                ? "session-debug.json" : "session.json");
                SessionStore.Saved session = sessions.load();
                // Nothing to reject with when no one is signed in.
                if (session.token == null) {
                    // This return still passes through finally, so the broadcast is finished.
                    return;
                }
                CloudApi api = new CloudApi(CloudDebug.read(app).url, ProjectsContent.userAgent(),
                        m -> Log.i(TAG, m));
                try {
                    api.decide(session.token, acct, approval, false, null);
                    Log.i(TAG, "approval rejected from its notification");
                    CloudNotifications.cancelApproval(app, approval);
                } catch (CloudProblem problem) {
                    // Other problems are only logged; the notification was already cleared in
                    // onReceive either way.
                    Log.i(TAG, "approval not rejected from its notification: " + problem.kind);
                    // An approval that is already closed or gone needs no notification either.
                    if (problem.is("approval_closed") || problem.is("approval_not_found")) {
                        CloudNotifications.cancelApproval(app, approval);
                    }
                }
            } finally {
                // Must run on every path, including exceptions other than CloudProblem, or the
                // pending broadcast is never finished.
                pending.finish();
            }
        }, "projects-cloud-reject").start();

        // Clear the notification right away, without waiting for the request.
        CloudNotifications.cancelApproval(app, approval);
    }
}
