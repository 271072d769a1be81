/*
 * Turns a notification tap into an in-app route. open builds a PendingIntent to this activity
 * carrying a target and an optional argument. onCreate stores them with SocialRoutes.set, calls
 * SocialRoutes.bringUp, then finishes with no transition; a tap without a target just finishes.
 */
package gg.melnonix.mobile.social;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/** Trampoline that records the tapped route and brings the app up, then finishes. */
public final class SocialOpenActivity extends Activity {

    private static final String EXTRA_TARGET = "gg.melnonix.mobile.social.TARGET";
    private static final String EXTRA_ARG = "gg.melnonix.mobile.social.ARG";

    public static PendingIntent open(Context context, String target, String arg) {
        Intent intent = new Intent(context, SocialOpenActivity.class)
                .putExtra(EXTRA_TARGET, target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (arg != null) intent.putExtra(EXTRA_ARG, arg);
        // The request code is the hash of "target|arg", so ("chat","7") hashes "chat|7" and
        // distinct routes get distinct PendingIntents. The same pair reuses one, with
        // FLAG_UPDATE_CURRENT refreshing its extras; a null arg hashes as "null".
        return PendingIntent.getActivity(context, (target + "|" + arg).hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? PendingIntent.FLAG_IMMUTABLE : 0));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String target = intent == null ? null : intent.getStringExtra(EXTRA_TARGET);
        if (target != null) {
            SocialRoutes.set(target, intent.getStringExtra(EXTRA_ARG));
            SocialRoutes.bringUp(this);
        }
        finish();
        overridePendingTransition(0, 0);
    }
}
