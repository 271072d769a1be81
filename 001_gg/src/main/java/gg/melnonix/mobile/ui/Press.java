/*
 * Gives a view press feedback through a StateListAnimator: it scales down while pressed and
 * enabled, and scales back to 1 on any other state. The press set's start listener fires the press
 * haptic and, for long-clickable views, schedules a deeper shrink after the long-press timeout.
 * The release set's start listener cancels that pending step, stops the deeper shrink, and may
 * play a release haptic. A one-element flag shared by both listeners makes each side act once per
 * press, and a view tag holding the style stops the same style being attached twice.
 */
package gg.melnonix.mobile.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.mods.Motion;

public final class Press {
    private Press() {}

    public static void attach(@Nullable View view, @NonNull Style style) {
        // Attaching the style the view already has does nothing; a different style replaces the
        // animator.
        if (view == null || view.getTag(R.id.projects_press_style) == style) {
            return;
        }
        view.setTag(R.id.projects_press_style, style);
        boolean animate = Motion.enabled(view.getContext());
        // With motion off, the press target is 1f, so the animators and haptics still run but the
        // view does not shrink.
        final float pressed = animate ? style.scale : 1f;
        final boolean[] down = {false};
        final AnimatorSet[] deeper = new AnimatorSet[1];
        // The deeper target goes past the press scale by half the shrink. BUTTON goes 0.96 − 0.04
        // × 0.5 = 0.94, and ICON goes 0.88 − 0.12 × 0.5 = 0.82.
        deeper[0] = scale(view, style.scale - (1f - style.scale) * 0.5f,
                160L, PRESS_IN);
        Runnable held = () -> {
            // Checked again when the delay fires, because the press may have ended or long-click
            // may have been turned off since it was scheduled.
            if (down[0] && view.isPressed() && view.isLongClickable() && animate) {
                deeper[0].start();
            }
        };
        AnimatorSet scaleDown = scale(view, pressed, PRESS_MS, PRESS_IN);
        scaleDown.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The flag ensures the haptic and the long-press timer fire only once until the
                // release set clears it.
                if (!down[0]) {
                    down[0] = true;
                    Haptics.perform(view, style.down);
                    if (view.isLongClickable()) {
                        view.postDelayed(held, ViewConfiguration.getLongPressTimeout());
                    }
                }
            }
        });
        // The spring curve's second control y of 1.45 pushes the scale past 1 before it settles;
        // the other curve uses Motion.EASE_OUT.
        AnimatorSet scaleUp = scale(view, 1f, RELEASE_MS,
                style.spring ? RELEASE_SPRING : Motion.EASE_OUT);
        scaleUp.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (down[0]) {
                    down[0] = false;
                    view.removeCallbacks(held);
                    if (deeper[0].isRunning()) {
                        deeper[0].cancel();
                    }
                    if (style.tickOnRelease) {
                        Haptics.release(view);
                    }
                }
            }
        });
        StateListAnimator animator = new StateListAnimator();
        // Needing the enabled state means a disabled view never shrinks. The empty state set after
        // it matches every other state.
        animator.addState(
                new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled }, scaleDown);
        animator.addState(new int[0], scaleUp);
        view.setStateListAnimator(animator);
    }

    /**
     * Each animator sets only an end value and starts from the current scale, so a quick release
     * begins wherever the shrink had reached.
     */
    private static AnimatorSet scale(View view, float amount, long duration, Interpolator curve) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(view, View.SCALE_X, amount),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, amount));
        set.setDuration(duration);
        set.setInterpolator(curve);
        return set;
    }

    public enum Style {
        /**
         * Fields in order: press scale, press haptic, whether release ticks, and whether release
         * uses the spring curve.
         */
        BUTTON(0.96f, HapticMap.Kind.PRESS, true, true),
        ICON(0.88f, HapticMap.Kind.PRESS, true, true),
        ROW(0.985f, HapticMap.Kind.ROW_PRESS, false, false),
        CARD(0.975f, HapticMap.Kind.ROW_PRESS, false, false);

        final float scale;
        final HapticMap.Kind down;
        final boolean tickOnRelease;
        final boolean spring;

        Style(float scale, HapticMap.Kind down, boolean tickOnRelease, boolean spring) {
            this.scale = scale;
            this.down = down;
            this.tickOnRelease = tickOnRelease;
            this.spring = spring;
        }
    }

    static final long PRESS_MS = 100;
    static final long RELEASE_MS = 240;
    static final Interpolator PRESS_IN = new PathInterpolator(0.2f, 0f, 0f, 1f);
    static final Interpolator RELEASE_SPRING = new PathInterpolator(0.3f, 1.45f, 0.55f, 1f);
}
