/*
 * Turns each ModloaderDownloadListener callback into a notification on the launcher's channel. A
 * finished download gets a tap action that opens MainActivity with the installer's path in
 * EXTRA_INSTALLER; unavailable data and errors get text only. Every result reuses one notification
 * id, so a newer result replaces the one shown.
 */
package net.telvira.pojavlaunch.modloaders.modpacks.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.File;

import net.telvira.pojavlaunch.MainActivity;
import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.modloaders.ModloaderDownloadListener;

/** Tells by notification that a loader's installer is ready; tapping it runs the installer in the game's JVM. */
public class NotificationDownloadListener implements ModloaderDownloadListener {
    private static final int NOTIFICATION_ID = 3;
    private final Context mContext;
    private final ModLoader mModLoader;

    public NotificationDownloadListener(Context context, ModLoader modLoader) {
        // Only the application context is kept, so the listener holds no activity while a download
        // runs.
        mContext = context.getApplicationContext();
        mModLoader = modLoader;
    }

    @Override
    public void onDownloadFinished(File downloadedFile) {
        Intent install = new Intent(mContext, MainActivity.class)
                .putExtra(MainActivity.EXTRA_INSTALLER, downloadedFile.getAbsolutePath())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android. With request code 0,
        // FLAG_UPDATE_CURRENT makes an existing pending intent take this installer's path instead
        // of an older one.
        post(mContext.getString(R.string.modpack_install_notification_success, mModLoader.getVersionId()),
                PendingIntent.getActivity(mContext, 0, install, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    }

    @Override
    public void onDataNotAvailable() {
        post(mContext.getString(R.string.modpack_install_notification_data_not_available, mModLoader.getVersionId()), null);
    }

    @Override
    public void onDownloadError(Exception e) {
        // String.valueOf turns a missing message into the text "null".
        post(mContext.getString(R.string.modpack_install_notification_download_failed, String.valueOf(e.getMessage())), null);
    }

    private void post(String text, PendingIntent intent) {
        // The channel is built before every post, so even the first notification finds its
        // channel.
        Tools.buildNotificationChannel(mContext);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, mContext.getString(R.string.notif_channel_id))
                .setSmallIcon(R.drawable.notif_icon)
                .setContentTitle(mContext.getString(R.string.modpack_install_notification_title))
                .setContentText(text)
                .setAutoCancel(true);
        if (intent != null) builder.setContentIntent(intent);
        // Posting without notification permission can throw SecurityException; the result is then
        // not shown at all.
        try {
            NotificationManagerCompat.from(mContext).notify(NOTIFICATION_ID, builder.build());
        } catch (SecurityException e) {
            // notifications not allowed
        }
    }
}
