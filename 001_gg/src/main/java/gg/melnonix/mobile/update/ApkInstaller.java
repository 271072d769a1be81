/*
 * Streams an APK file into a new PackageInstaller session and commits it; commit returns at once
 * and the outcome arrives later through the PendingIntent built here. Any I/O or runtime failure
 * abandons the session, if one was created, and is rethrown as an UpdateException of kind
 * INSTALL_FAILED.
 */
package gg.melnonix.mobile.update;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hands a verified APK to Android's PackageInstaller. The session's status comes back as a
 * {@code gg.melnonix.mobile.update.INSTALL_STATUS} broadcast to {@link UpdateReceiver}.
 */
public final class ApkInstaller {

    static final String ACTION_INSTALL_STATUS = "gg.melnonix.mobile.update.INSTALL_STATUS";

    private ApkInstaller() {
    }

    public static void install(Context context, File apk) throws UpdateException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Names this app's package as the one being installed and gives the byte size up front.
        params.setAppPackageName(context.getPackageName());
        params.setSize(apk.length());
        // -1 marks that no session exists yet, so the failure path abandons only a session that
        // was really created.
        int id = -1;
        try {
            id = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(id)) {
                try (InputStream in = new FileInputStream(apk);
                     OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                    byte[] buffer = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    // Flushes the written bytes to storage before the stream closes and the
                    // session is committed.
                    session.fsync(out);
                }
                Intent status = new Intent(ACTION_INSTALL_STATUS).setPackage(context.getPackageName());
                // The session id is the request code, so each session gets its own PendingIntent;
                // on API 31 and up it must be mutable because the installer adds the status extras
                // to it.
                PendingIntent callback = PendingIntent.getBroadcast(context, id, status,
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
                session.commit(callback.getIntentSender());
            }
        } catch (IOException | RuntimeException e) {
            if (id >= 0) {
                try {
                    installer.abandonSession(id);
                } catch (RuntimeException ignored) {
                    // The session is already gone.
                }
            }
            throw new UpdateException(UpdateException.Kind.INSTALL_FAILED, "the installer refused the APK", e);
        }
    }
}
