package gg.melnonix.mobile.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.mods.Motion;

/**
 * A progress line docked to the bottom edge of the top bar.
 *
 * <p>It always draws a thin hairline. While an operation runs it overlays a two-pixel gold bar that
 * eases toward the reported progress, then fades out once it is full. On failure the bar fills in the
 * flare color and holds there before fading.
 */
public final class TopBarLine extends View {

    /** Idle: the quiet hairline below the bar. */
    private final Paint mHairline = new Paint();

    /** The active segment, drawn over the hairline while a task runs. */
    private final Paint mBar = new Paint();

    /**
     * Bar color for normal progress; fail() swaps in mFlare and showProgress() swaps this back.
     */
    private final int mGold;

    private final int mFlare;

    /**
     * Two dp in pixels, e.g. 6 px at density 3.
     */
    private final float mBarHeight;

    /**
     * Fraction of the width the bar covers, 0 to 1; 0 draws no bar.
     */
    private float mProgress;

    /**
     * 0 means the bar is hidden. finish() uses this to do nothing once a run has faded out.
     */
    private float mBarAlpha;

    private ValueAnimator mProgressAnimator;

    private ValueAnimator mFadeAnimator;

    public TopBarLine(Context context) {
        this(context, null);
    }

    public TopBarLine(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mHairline.setColor(ContextCompat.getColor(context, R.color.projects_hairline));
        mGold = ContextCompat.getColor(context, R.color.projects_gold_500);
        mFlare = ContextCompat.getColor(context, R.color.projects_flare_400);
        mBar.setColor(mGold);
        mBarHeight = 2f * getResources().getDisplayMetrics().density;
        // Pure decoration, silent to screen readers.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /** Reports how far through a determinate step the operation is. {@code itemsTotal <= 0} fills the bar at once. */
    public void showProgress(int itemsDone, int itemsTotal) {
        // fail() may have left the flare color on the paint.
        mBar.setColor(mGold);
        // A new step restarts the bar even if the previous run never fully faded out.
        cancelFade();
        mBarAlpha = 1f;
        float fraction;
        if (itemsTotal <= 0) {
            fraction = 1f;
        } else {
            // Clamped to 0..1, e.g. 3 of 4 gives 0.75 and 5 of 4 gives 1.
            fraction = Math.max(0f, Math.min(1f, itemsDone / (float) itemsTotal));
        }
        animateProgressTo(fraction);
        if (fraction >= 1f) {
            fadeOut(500L);
        }
    }

    /** The current task succeeded. Fills the bar if it never did, then fades it out. */
    public void finish() {
        // Nothing on screen, so don't bring back a bar that has already faded.
        if (mBarAlpha <= 0f) {
            return;
        }
        animateProgressTo(1f);
        fadeOut(450L);
    }

    /** The task failed. The bar fills in the flare color, holds for 2.4 seconds, then fades out. */
    public void fail() {
        cancelFade();
        if (mProgressAnimator != null) {
            mProgressAnimator.cancel();
        }
        mBar.setColor(mFlare);
        // A failure jumps straight to full width; there is no fill animation.
        mProgress = 1f;
        mBarAlpha = 1f;
        invalidate();
        fadeOut(2400L);
    }

    private void animateProgressTo(float fraction) {
        if (mProgressAnimator != null) {
            mProgressAnimator.cancel();
        }
        // A detached view gets no frames, so set the value directly instead of animating.
        if (!Motion.enabled(getContext()) || !isAttachedToWindow()) {
            mProgress = fraction;
            invalidate();
            return;
        }
        // Starts from the current value, so a new target picked up mid-animation carries on
        // without a jump.
        mProgressAnimator = ValueAnimator.ofFloat(mProgress, fraction);
        mProgressAnimator.setDuration(320L);
        mProgressAnimator.setInterpolator(Motion.EASE_OUT);
        mProgressAnimator.addUpdateListener(a -> {
            mProgress = (float) a.getAnimatedValue();
            invalidate();
        });
        mProgressAnimator.start();
    }

    private void fadeOut(long delay) {
        cancelFade();
        mFadeAnimator = ValueAnimator.ofFloat(1f, 0f);
        mFadeAnimator.setStartDelay(delay);
        mFadeAnimator.setDuration(250L);
        mFadeAnimator.addUpdateListener(a -> {
            mBarAlpha = (float) a.getAnimatedValue();
            invalidate();
        });
        mFadeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Reset both, so the next run grows from zero instead of reappearing at the old
                // width.
                mBarAlpha = 0f;
                mProgress = 0f;
                invalidate();
            }
        });
        mFadeAnimator.start();
    }

    private void cancelFade() {
        if (mFadeAnimator != null) {
            // cancel() also fires onAnimationEnd, which would zero the progress and alpha just set
            // by the caller. The listeners are removed first to prevent that.
            mFadeAnimator.removeAllListeners();
            mFadeAnimator.cancel();
            mFadeAnimator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mProgressAnimator != null) {
            mProgressAnimator.cancel();
        }
        if (mFadeAnimator != null) {
            // end() runs the end listener, so a pending or running fade still hides and resets the bar.
            mFadeAnimator.end();
            mFadeAnimator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float bottom = getHeight();
        // The hairline is always drawn; the bar is painted over it.
        float density = getResources().getDisplayMetrics().density;
        // At least one pixel tall, so the hairline stays visible at low densities.
        canvas.drawRect(0, bottom - Math.max(1f, density), getWidth(), bottom, mHairline);

        if (mBarAlpha <= 0f || mProgress <= 0f) {
            return;
        }
        // setAlpha changes the paint's color, so the opaque color is saved here and restored after
        // drawing.
        int barSolid = mBar.getColor();
        mBar.setAlpha(Math.round(255 * mBarAlpha));
        int width = getWidth();
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        // Grow outward from the leading edge: left to right in LTR layouts, right to left in RTL ones.
        float right = rtl ? width : width * mProgress;
        // RTL example: width 400 at progress 0.25 draws from 300 to 400.
        float left = rtl ? width * (1f - mProgress) : 0f;
        canvas.drawRect(left, bottom - mBarHeight, right, bottom, mBar);
        mBar.setColor(barSolid);
    }
}
