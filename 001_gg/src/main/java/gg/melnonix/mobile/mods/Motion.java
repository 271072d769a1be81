package gg.melnonix.mobile.mods;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

/**
 * Shared animation timing and curves. Enters ease out, exits are quicker and ease in.
 */
public final class Motion {

    public static final long ENTER_MS = 280;
    /**
     * Exits are 90 ms shorter than enters.
     */
    public static final long EXIT_MS = 190;

    /** Strong ease-out for enters. */
    public static final Interpolator EASE_OUT = new PathInterpolator(0.16f, 1f, 0.3f, 1f);
    /** Ease-in for exits. */
    public static final Interpolator EASE_IN = new PathInterpolator(0.55f, 0f, 1f, 0.45f);
    /** Curve for the drawer panel. */
    public static final Interpolator EASE_DRAWER = new PathInterpolator(0.32f, 0.72f, 0f, 1f);
    /** Gentle ease-in-out. */
    public static final Interpolator EASE_IN_OUT = new PathInterpolator(0.45f, 0f, 0.55f, 1f);

    private Motion() {}

    /**
     * Whether animations should run: false when the user turned them off in system settings
     * (animator duration scale 0).
     */
    public static boolean enabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // API 26 and later ask the system directly.
            return ValueAnimator.areAnimatorsEnabled();
        }
        float scale;
        try {
            // Older releases read the setting, and an unset value counts as 1.
            scale = Settings.Global.getFloat(context.getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        } catch (RuntimeException e) {
            // If the setting can't be read, animations run.
            return true;
        }
        // Only an exact 0 disables animations. Any other scale animates.
        return scale != 0f;
    }
}
