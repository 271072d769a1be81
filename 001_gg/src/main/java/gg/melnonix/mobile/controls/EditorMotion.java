package gg.melnonix.mobile.controls;

import android.view.View;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.mods.Motion;

/**
 * Reveal motion for the editor's views: a fade with a slight scale, each view shown and hidden
 * on its own.
 * <p>
 * A view that arrives can grow out of an origin view: the scale pivots on the origin's centre.
 * Without an origin it fades in place.
 */
public final class EditorMotion {

    public static final long STAGGER_MS = 12;

    static final long ENTER_MS = 160;
    static final long EXIT_MS = 110;

    private EditorMotion() {}

    /** The alpha a view settles at: the stored tag while it moves, else its live alpha. */
    private static float restAlpha(View view) {
        Object tag = view.getTag(R.id.projects_editor_rest_alpha);
        return tag instanceof Float ? (Float) tag : view.getAlpha();
    }

    private static boolean moving(View view) {
        return view.getTag(R.id.projects_editor_rest_alpha) != null;
    }

    /**
     * Shows {@code view}. {@code origin}, when not null, is the view it grows out of.
     * {@code delayMs} holds the start of the animation.
     * <p>
     * A view already visible and at rest is left as it is.
     */
    public static void show(View view, boolean animate, long delayMs, View origin) {
        // A view mid-hide is still VISIBLE but leaving, so it falls through and is brought back.
        if (view.getVisibility() == View.VISIBLE && !moving(view)
                && !DrawerMotion.isLeaving(view)) return;
        float alpha = restAlpha(view);
        // Cancelling before clearing the leaving tag keeps a hide's end action from setting GONE
        // afterwards.
        view.animate().cancel();
        view.setTag(R.id.projects_drawer_leaving, null);
        // Only a view that was not visible starts from transparent; one caught mid-hide
        // animates back from where it is.
        boolean arriving = view.getVisibility() != View.VISIBLE;
        view.setVisibility(View.VISIBLE);

        if (!animate) {
            settle(view, alpha);
            return;
        }
        // The animation changes the live alpha, so the resting value is kept in a tag.
        view.setTag(R.id.projects_editor_rest_alpha, alpha);
        if (arriving) {
            view.setAlpha(0f);
            if (origin != null) {
                // The origin's centre moved into the view's own coordinates: origin at x 100 and
                // 40 wide, view at x 60, gives pivot 60. Both positions are taken from their own
                // parents.
                view.setPivotX(origin.getX() + origin.getWidth() / 2f - view.getX());
                view.setPivotY(origin.getY() + origin.getHeight() / 2f - view.getY());
                view.setScaleX(0.92f);
                view.setScaleY(0.92f);

            }
        }
        view.animate().alpha(alpha).scaleX(1f).scaleY(1f).setStartDelay(delayMs).setDuration(ENTER_MS)
                .setInterpolator(Motion.EASE_OUT)
                .withLayer()
                .withEndAction(() -> settle(view, alpha));
    }

    /** Hides {@code view}, fading and shrinking it slightly when animated. */
    public static void hide(View view, boolean animate) {
        // INVISIBLE and GONE views are left as they are.
        if (view.getVisibility() != View.VISIBLE) return;
        float alpha = restAlpha(view);
        view.animate().cancel();
        if (!animate) {
            view.setVisibility(View.GONE);
            settle(view, alpha);
            return;
        }
        view.setTag(R.id.projects_editor_rest_alpha, alpha);
        view.setTag(R.id.projects_drawer_leaving, true);

        // The start delay is kept on the view's animator, so a delay left by show() is reset here.
        view.animate().alpha(0f).scaleX(0.96f).scaleY(0.96f).setStartDelay(0).setDuration(EXIT_MS)
                .setInterpolator(Motion.EASE_OUT)
                .withLayer()
                .withEndAction(() -> {
                    view.setVisibility(View.GONE);
                    settle(view, alpha);
                });
    }

    /** Shared by every ending, so a hidden view cannot wake carrying mid-animation state. */
    private static void settle(View view, float alpha) {
        view.setTag(R.id.projects_drawer_leaving, null);
        view.setTag(R.id.projects_editor_rest_alpha, null);
        view.setAlpha(alpha);
        view.setScaleX(1f);
        view.setScaleY(1f);
    }
}
