package gg.melnonix.mobile.ui;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Device form-factor checks shared by the app's surfaces.
 */
public final class DeviceKind {

    private DeviceKind() {
    }

    /**
     * Whether this device has a touch screen.
     */
    public static boolean hasTouchScreen(final Context context) {
        // Reads the declared system feature; false means input comes from keys or a pointer.
        return context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_TOUCHSCREEN);
    }
}
