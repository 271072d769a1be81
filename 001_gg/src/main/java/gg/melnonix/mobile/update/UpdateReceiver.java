/*
 * Routes two broadcasts to AppUpdates: the install session's status, with the confirmation intent
 * when the user still has to act, and the notice that this package was replaced. Any other action,
 * or a null intent, is ignored.
 */
package gg.melnonix.mobile.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/**
 * Receives the install session's status broadcasts and the notice that this
 * app's package was replaced.
 */
public final class UpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if ("gg.melnonix.mobile.update.INSTALL_STATUS".equals(action)) {
            // A broadcast without a status extra reads as STATUS_FAILURE, so it is handled as a
            // failed install.
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE);
            Intent confirm;
            // The confirmation intent is read only while user action is pending; for every other
            // status null is passed.
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            } else {
                confirm = null;
            }
            AppUpdates.onInstallStatus(context, status, confirm,
                    intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            AppUpdates.onPackageReplaced(context);
        }
    }
}
