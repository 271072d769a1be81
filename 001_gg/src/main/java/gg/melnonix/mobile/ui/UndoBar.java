package gg.melnonix.mobile.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.mods.Motion;

/**
 * A short-lived strip that confirms an action and, when given a reverse action, offers to undo it.
 *
 * <p>One bar is created per layout and stored on it under the tag {@link R.id#projects_undo_bar};
 * {@link #find} walks up from any view to reach it. A new {@link #show} replaces whatever the bar
 * currently displays.
 */
public final class UndoBar extends LinearLayout {

    /**
     * How long a bar with an undo button stays up after show().
     */
    private static final long STAY_MS = 6000L;
    /**
     * Stay after showResult(), and after a touch when no undo button is showing.
     */
    private static final long RESULT_STAY_MS = 1800L;
    private static final long ENTER_MS = 240L;
    private static final long EXIT_MS = 160L;

    private final TextView mText;
    private final ImageView mMark;
    private final TextView mAction;
    /**
     * One Runnable instance, so removeCallbacks can find and cancel the pending dismiss.
     */
    private final Runnable mLeave = this::dismiss;
    /**
     * True from enter() until dismiss(). It may already be false while the exit fade is still
     * running.
     */
    private boolean mShowing;

    private UndoBar(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(Math.round(52 * density));
        setPaddingRelative(Math.round(14 * density), Math.round(2 * density), Math.round(4 * density),
                Math.round(2 * density));
        GradientDrawable frame = new GradientDrawable();
        frame.setCornerRadius(10 * density);
        frame.setColor(ContextCompat.getColor(context, R.color.projects_obsidian_800));
        frame.setStroke(Math.max(1, Math.round(density)), 0x29F3EBDD);
        setBackground(frame);
        setElevation(6 * density);
        // Swallow taps so a touch on the bar can't leak to the screen behind it.
        setClickable(true);
        // Text changes are announced to screen readers without interrupting them.
        setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);

        mMark = new ImageView(context);
        setMark(R.drawable.projects_ic_check_circle, R.color.projects_jade_400);
        mMark.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(mMark, new LayoutParams(Math.round(20 * density), Math.round(20 * density)));

        mText = new TextView(context);
        mText.setTextColor(ContextCompat.getColor(context, R.color.projects_bone_100));
        mText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mText.setTypeface(ResourcesCompat.getFont(context, R.font.figtree_regular));
        mText.setMaxLines(2);
        // Zero width with weight 1: the message takes the remaining space and wraps, and the
        // action keeps its full width.
        LayoutParams textLp = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        textLp.setMarginStart(Math.round(10 * density));
        textLp.setMarginEnd(Math.round(4 * density));
        addView(mText, textLp);

        mAction = new TextView(context);
        mAction.setTextColor(ContextCompat.getColor(context, R.color.projects_bone_100));
        mAction.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mAction.setTypeface(ResourcesCompat.getFont(context, R.font.figtree_semibold));
        mAction.setGravity(Gravity.CENTER);
        mAction.setMinWidth(Math.round(64 * density));
        // 48 dp minimum height for the button's touch target.
        mAction.setMinHeight(Math.round(48 * density));
        mAction.setPadding(Math.round(14 * density), 0, Math.round(14 * density), 0);
        mAction.setBackgroundResource(R.drawable.projects_row_ripple);
        mAction.setClickable(true);
        mAction.setFocusable(true);
        Press.attach(mAction, Press.Style.BUTTON);
        addView(mAction, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Hidden until shown, otherwise it eats the taps of whatever sits beneath it.
        setVisibility(GONE);
    }

    /**
     * Returns the layout's undo bar, creating it and anchoring it above the given view on first use.
     *
     * <p>The bar is stored on the layout, so later calls return the same instance.
     */
    public static UndoBar attach(ConstraintLayout column, int anchorTo) {
        // Only the first call per layout creates a bar. Later calls return it and ignore anchorTo.
        Object existing = column.getTag(R.id.projects_undo_bar);
        if (existing instanceof UndoBar) {
            return (UndoBar) existing;
        }
        UndoBar bar = new UndoBar(column.getContext());
        bar.setId(View.generateViewId());
        float density = column.getResources().getDisplayMetrics().density;
        // Width 0 with start and end constraints makes the bar span the anchor, minus the margins.
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.startToStart = anchorTo;
        lp.endToEnd = anchorTo;
        lp.bottomToTop = anchorTo;
        lp.setMarginStart(Math.round(12 * density));
        lp.setMarginEnd(Math.round(12 * density));
        // Matches the column's own width so a wide window doesn't stretch it edge to edge.
        lp.matchConstraintMaxWidth = column.getResources().getDimensionPixelSize(
                R.dimen.projects_column_max) - Math.round(24 * density);
        lp.bottomMargin = Math.round(10 * density);
        column.addView(bar, lp);
        column.setTag(R.id.projects_undo_bar, bar);
        return bar;
    }

    /** The bar attached to {@code anywhere} or one of its ancestors, or {@code null} if there is none. */
    @Nullable
    public static UndoBar find(@Nullable View anywhere) {
        View v = anywhere;
        while (v != null) {
            Object bar = v.getTag(R.id.projects_undo_bar);
            if (bar instanceof UndoBar) {
                return (UndoBar) bar;
            }
            // Stops at the root, whose parent is not a View.
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return null;
    }

    /**
     * Announces a completed action.
     *
     * @param onUndo the reverse action, or {@code null} for a plain confirmation with no button.
     */
    public void show(CharSequence message, @Nullable Runnable onUndo) {
        // Cancels the earlier message's timer, so it can't dismiss this one early.
        removeCallbacks(mLeave);
        mText.setText(message);
        // A fade started by showResult() could otherwise leave the mark transparent or swap its
        // glyph later.
        mMark.animate().cancel();
        mMark.setAlpha(1f);
        mAction.animate().cancel();
        mAction.setAlpha(1f);
        setMark(R.drawable.projects_ic_check_circle, R.color.projects_jade_400);
        boolean reversible = onUndo != null;
        // Without an undo action there is no button, and the bar stays 3000 ms instead of STAY_MS.
        mAction.setVisibility(reversible ? VISIBLE : GONE);
        if (reversible) {
            mAction.setText(R.string.projects_undo);
            // Replaced on every show, so a tap never runs the previous message's undo.
            mAction.setOnClickListener(v -> {
                // One shot: a second tap while the reverse runs does nothing.
                mAction.setOnClickListener(null);
                onUndo.run();
            });
        }
        enter();
        postDelayed(mLeave, reversible ? STAY_MS : 3000L);
    }

    /** As {@link #show(CharSequence, Runnable)}, but with the given glyph, tinted ash, instead of the check. */
    public void show(CharSequence message, int markDrawable, @Nullable Runnable onUndo) {
        // show() sets the check mark first. The glyph must be set after it, or the check would
        // win.
        show(message, onUndo);
        setMark(markDrawable, R.color.projects_ash_400);
    }

    /** A brief, non-reversible result. Replaces any pending undo. */
    public void showResult(CharSequence message, int markDrawable) {
        removeCallbacks(mLeave);
        // Not on screen: take the normal path, entrance included.
        if (!mShowing) {
            show(message, null);
            setMark(markDrawable, R.color.projects_ash_400);
            removeCallbacks(mLeave);
            postDelayed(mLeave, RESULT_STAY_MS);
            return;
        }
        // Already on screen: change the words in place rather than re-running the entrance.
        if (Motion.enabled(getContext())) {
            mText.animate().cancel();
            mText.setAlpha(0f);
            mText.setText(message);
            mText.animate().alpha(1f).setDuration(140L).setInterpolator(Motion.EASE_OUT).start();
            // Hidden at the end and alpha restored to 1, so a later show() with undo displays the
            // button fully.
            mAction.animate().alpha(0f).setDuration(110L).setInterpolator(Motion.EASE_OUT)
                    .withEndAction(() -> {
                        mAction.setVisibility(GONE);
                        mAction.setAlpha(1f);
                    }).start();
            mMark.animate().cancel();
            mMark.animate().alpha(0f).setDuration(90L).setInterpolator(Motion.EASE_OUT)
                    .withEndAction(() -> {
                        // The glyph is swapped while the mark is invisible, then faded back in.
                        setMark(markDrawable, R.color.projects_ash_400);
                        mMark.animate().alpha(1f).setDuration(140L).setInterpolator(Motion.EASE_OUT).start();
                    }).start();
        } else {
            mText.setText(message);
            mAction.setVisibility(GONE);
            setMark(markDrawable, R.color.projects_ash_400);
        }
        postDelayed(mLeave, RESULT_STAY_MS);
    }

    private void setMark(int drawable, int tintColor) {
        mMark.setImageResource(drawable);
        mMark.setImageTintList(ContextCompat.getColorStateList(getContext(), tintColor));
        mMark.setVisibility(VISIBLE);
    }

    private void enter() {
        // Stops an exit fade that may still be running.
        animate().cancel();
        // Already on screen: no second entrance, just snap to the resting position.
        boolean already = mShowing && getVisibility() == VISIBLE;
        mShowing = true;
        setVisibility(VISIBLE);
        if (already || !Motion.enabled(getContext())) {
            setAlpha(1f);
            setTranslationY(0f);
            return;
        }
        setAlpha(0f);
        setTranslationY(10 * getResources().getDisplayMetrics().density);
        // The view's animator keeps its listener between runs; clearing it stops dismiss()'s end
        // listener from firing after this entrance.
        animate().alpha(1f).translationY(0f).setDuration(ENTER_MS).setInterpolator(Motion.EASE_OUT)
                .setListener(null).start();
    }

    public void dismiss() {
        removeCallbacks(mLeave);
        if (!mShowing) {
            return;
        }
        // Cleared before the fade starts, so the end listener can tell whether show() re-entered
        // meanwhile.
        mShowing = false;
        animate().cancel();
        // Hidden at once when motion is off or the bar isn't visible anyway.
        if (!Motion.enabled(getContext()) || getVisibility() != VISIBLE) {
            setVisibility(GONE);
            return;
        }
        animate().alpha(0f).translationY(6 * getResources().getDisplayMetrics().density)
                .setDuration(EXIT_MS).setInterpolator(Motion.EASE_OUT)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // A new show() may have re-entered while this fade ran.
                        if (!mShowing) {
                            setVisibility(GONE);
                        }
                    }
                }).start();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Keep the bar up while it is touched; lifting the finger restarts the timer.
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A finger on the bar pauses the timer until it lifts.
            removeCallbacks(mLeave);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (mShowing) {
                removeCallbacks(mLeave);
                // After a touch: 3000 ms with an undo button, RESULT_STAY_MS without.
                postDelayed(mLeave, mAction.getVisibility() == VISIBLE ? 3000L : RESULT_STAY_MS);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        // A pending dismiss is dropped when the bar leaves the window.
        removeCallbacks(mLeave);
        super.onDetachedFromWindow();
    }
}
