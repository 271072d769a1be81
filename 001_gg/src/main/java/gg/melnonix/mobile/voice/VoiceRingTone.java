package gg.melnonix.mobile.voice;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Ring tone + vibrate for the voice overlay: loops the ring sound while the call rings and
 * stops when it leaves that state. Honors Do Not Disturb and the ringer mode: silent plays
 * nothing, vibrate only vibrates, normal plays the tone.
 */
final class VoiceRingTone {

    private final Context mApp;
    private MediaPlayer mPlayer;
    private boolean mVibrating;

    /**
     * The application context outlives any Activity passed in, so holding it keeps nothing
     * shorter-lived alive.
     */
    VoiceRingTone(Context app) { mApp = app.getApplicationContext(); }

    /** Rings or stops per the ringing edge; idempotent (a no-op on a repeat of the current state). */
    void set(boolean ringing) {
        if (ringing) start(); else stop();
    }

    private void start() {
        // Prevents a second player or vibration pattern from stacking on a repeat call.
        if (mPlayer != null || mVibrating) return;  // already ringing
        AudioManager am = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Interruption filter >1 == priority/alarms/none: Do Not Disturb is on, so stay silent.
        boolean dnd = Build.VERSION.SDK_INT >= 23 && nm != null && nm.getCurrentInterruptionFilter() > NotificationManager.INTERRUPTION_FILTER_ALL;
        // Without an AudioManager, ringing falls back to the normal mode.
        int mode = am == null ? AudioManager.RINGER_MODE_NORMAL : am.getRingerMode();
        // Do Not Disturb wins over the ringer mode, so vibration is skipped too.
        if (dnd) return;
        if (mode == AudioManager.RINGER_MODE_SILENT) return;
        if (mode == AudioManager.RINGER_MODE_VIBRATE) { vibrate(true); return; }  // Vibrate leg: pattern only, no tone
        MediaPlayer mp = null;
        try {
            mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            mp.setDataSource(mApp, VoiceNotify.ringSound(mApp));
            mp.setLooping(true);
            mp.prepare();
            mp.start();
            mPlayer = mp;
        } catch (Exception ignore) {
            // Leaving mPlayer null means the next set(true) tries again.
            if (mp != null) mp.release();
            mPlayer = null;  // best-effort
        }
    }

    private void stop() {
        if (mPlayer != null) {
            // release() runs even when stop() throws.
            try { mPlayer.stop(); } catch (IllegalStateException ignore) { /* never started */ }
            mPlayer.release(); mPlayer = null;
        }
        if (mVibrating) vibrate(false);
    }

    /** Starts or cancels the repeating ring-vibration pattern (true/false respectively). */
    private void vibrate(boolean start) {
        Vibrator vib = (Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE);
        if (vib == null) return;  // no vibrator hardware — nothing to drive
        // If there is no vibrator, the flag stays false, so a later start can retry.
        mVibrating = start;
        if (!start) { vib.cancel(); return; }
        // off/on durations in ms; repeat index 0 loops the whole pattern
        long[] pattern = new long[]{0, 300, 700, 300, 1300};
        if (Build.VERSION.SDK_INT >= 26) vib.vibrate(VibrationEffect.createWaveform(pattern, 0));
        else vib.vibrate(pattern, 0);
    }
}
