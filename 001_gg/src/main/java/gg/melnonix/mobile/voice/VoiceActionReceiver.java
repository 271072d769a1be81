package gg.melnonix.mobile.voice;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import gg.melnonix.mobile.social.SocialService;

/**
 * Non-launching "decline" action on the ringing call notification: stops the
 * ring and declines the room through {@code VoiceHub} when it is available.
 * {@link #goAsync()} keeps the receiver alive until the decline completes.
 */
public final class VoiceActionReceiver extends BroadcastReceiver
{
    private static final String ACTION_DECLINE = "gg.melnonix.mobile.voice.DECLINE";
    private static final String EXTRA_ROOM = "gg.melnonix.mobile.voice.ROOM";

    /** Immutable broadcast PendingIntent that declines {@code room}. */
    public static PendingIntent decline(final Context context, final String room)
    {
        final Intent intent = new Intent(context, VoiceActionReceiver.class)
            .setAction(ACTION_DECLINE)
            .putExtra(EXTRA_ROOM, room);
        final int flags = PendingIntent.FLAG_UPDATE_CURRENT
            | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        return PendingIntent.getBroadcast(context, ("decline|" + room).hashCode(), intent, flags);
    }

    @Override public void onReceive(final Context context, final Intent intent)
    {
        if (!ACTION_DECLINE.equals(intent.getAction())) return;
        final String room = intent.getStringExtra(EXTRA_ROOM);
        if (!VoiceWire.isRoomId(room)) return;
        VoiceNotify.cancelRing(context, room);
        final PendingResult pending = goAsync();
        final Context app = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> {
            SocialService.get(app);
            final VoiceHub hub = VoiceHub.instance();
            if (hub == null) { pending.finish(); return; }
            hub.decline(room, pending::finish);
        });
    }
}
