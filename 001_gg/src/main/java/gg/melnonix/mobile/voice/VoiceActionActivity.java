package gg.melnonix.mobile.voice;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import gg.melnonix.mobile.language.LanguageManager;
import gg.melnonix.mobile.social.SocialService;

/**
 * Short-lived trampoline behind the Answer ring action and the mic-only
 * launches: asks for the microphone permission when needed, then answers the
 * room (or runs the pending continuation) and finishes.
 */
public final class VoiceActionActivity extends Activity {
    private static final String EXTRA_ROOM = "gg.melnonix.mobile.voice.ROOM";
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private String mRoom;
    private static final int ASK_MIC = 23041;

    /** Mic-only mode: ask for the mic, then run the pending continuation
     *  instead of answering a room. */
    private static final String EXTRA_MIC = "gg.melnonix.mobile.voice.MIC_ONLY";
    private boolean mMicOnly;
    private static Runnable sThen;

    private boolean mDone;

    /** Immutable PendingIntent that opens this activity to answer {@code room}. */
    public static PendingIntent join(final Context context, final String room) {
        final android.content.Intent intent = new android.content.Intent(context, VoiceActionActivity.class)
            .putExtra(EXTRA_ROOM, room)
            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION);
        final int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        return PendingIntent.getActivity(context, ("join|" + room).hashCode(), intent, flags);
    }

    /** Mic-only launch: ask for the mic here, then run {@code then} and
     *  finish. {@code then} runs whether or not the permission was granted. */
    public static void askMicThen(final Context context, final Runnable then) {
        sThen = then;
        context.startActivity(new android.content.Intent(context, VoiceActionActivity.class)
            .putExtra(EXTRA_MIC, true)
            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION));
    }

    @Override protected void onCreate(final Bundle state) {
        super.onCreate(state);
        if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_MIC, false)) {
            mMicOnly = true;
            final String[] perms = Build.VERSION.SDK_INT >= 23 ? new String[]{Manifest.permission.RECORD_AUDIO} : null;
            if (Build.VERSION.SDK_INT < 23 || checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
                runThen();
            } else requestPermissions(perms, ASK_MIC);
            return;
        }
        mRoom = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_ROOM);
        if (mRoom == null || !VoiceWire.isRoomId(mRoom)) {
            finishNow();
            return;
        }
        // tapping the action dismisses the ring
        VoiceNotify.cancelRing(this, mRoom);
        // give up quietly if the answer never completes
        mMain.postDelayed(this::finishNow, 15000);
        final String[] perms = Build.VERSION.SDK_INT >= 23 ? new String[]{Manifest.permission.RECORD_AUDIO} : null;
        if (Build.VERSION.SDK_INT < 23 || checkSelfPermission(
            Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) answer();
        else requestPermissions(perms, ASK_MIC);
    }

    @Override public void onRequestPermissionsResult(final int code, final String[] perms, final int[] grants) {
        super.onRequestPermissionsResult(code, perms, grants);
        if (code != ASK_MIC) return;
        // proceeds whether or not the permission was granted
        if (mMicOnly) runThen();
        else answer();
    }

    /** Mic-only completion: run the pending continuation, then finish after
     *  a short delay. */
    private void runThen() {
        final Runnable then = sThen;
        sThen = null;
        if (then != null) then.run();
        mMain.postDelayed(this::finishNow, 1500);
    }

    private void answer() {
        if (mDone || mRoom == null) return;
        // make sure the social service (and with it the voice hub) is up
        SocialService.get(this);
        final VoiceHub hub = VoiceHub.instance();
        if (hub == null) {
            finishNow();
            return;
        }
        hub.answer(mRoom, answer -> {
            if (!answer.ok()) {
                final String text = VoiceNotify.refusalText(
                    LanguageManager.wrap(this),
                    answer, null);
                if (!text.isEmpty()) {
                    Toast.makeText(
                        getApplicationContext(), text, Toast.LENGTH_LONG).show();
                }
            }
            finishNow();
        });
    }

    private void finishNow() {
        if (mDone) return;
        mDone = true;
        mMain.removeCallbacksAndMessages(null);
        finish();
        overridePendingTransition(0, 0);
    }
}
