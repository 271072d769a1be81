package gg.melnonix.mobile.social.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A {@link RecyclerView} whose rows fade into the top edge as they rise past it, instead of being cut at a hard line.
 *
 * <p>Only the top edge fades; the bottom never does. The fade is {@value #FADE_DP} dp long.</p>
 *
 * <p>The strength ramps linearly across the whole fade length.</p>
 */
public class FadingRecyclerView extends RecyclerView {
    /** Fade length in dp. */
    static final int FADE_DP = 20;

    public FadingRecyclerView(Context context) {
        super(context);
        fadeTop(this);
    }

    public FadingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fadeTop(this);
    }

    public FadingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        fadeTop(this);
    }

    /** Applies the top fade to any fading-edge view. FadingScrollView reuses this so the two cannot drift apart. */
    static void fadeTop(View view) {
        view.setVerticalFadingEdgeEnabled(true);
        // Example: 20 dp at density 2.625 is 52.5, which rounds to 53 px.
        view.setFadingEdgeLength(Math.round(FADE_DP * view.getResources().getDisplayMetrics().density));
        // The fading edge is painted in draw(), which a view flagged will-not-draw skips.
        // ViewGroups set that flag by default.
        view.setWillNotDraw(false);
    }

    /** Top-edge fade strength for a view scrolled by {@code scrolledPx}. Zero at rest, full once scrolled past the fade. */
    static float strength(int scrolledPx, int fadingEdgeLengthPx) {
        // A zero or negative length means no fade. A zero or negative scroll means the view is at
        // rest or overscrolled.
        if (fadingEdgeLengthPx <= 0 || scrolledPx <= 0) {
            return 0f;
        }
        // Example: 26 px scrolled over a 52 px edge gives 0.5, and 80 px is capped at 1.
        return Math.min(1f, scrolledPx / (float) fadingEdgeLengthPx);
    }

    @Override
    protected float getTopFadingEdgeStrength() {
        // The offset is whatever the layout manager reports, in px.
        return strength(computeVerticalScrollOffset(), getVerticalFadingEdgeLength());
    }

    @Override
    protected float getBottomFadingEdgeStrength() {
        return 0f;
    }

    // With clipToPadding off, these offsets put the fade on the edges of the view rather than inside the padding.

    @Override
    protected boolean isPaddingOffsetRequired() {
        return getClipToPadding() != true;
    }

    @Override
    protected int getTopPaddingOffset() {
        return getClipToPadding() ? 0 : -getPaddingTop();
    }

    @Override
    protected int getBottomPaddingOffset() {
        return getClipToPadding() ? 0 : getPaddingBottom();
    }

    @Override
    protected int getLeftPaddingOffset() {
        return getClipToPadding() ? 0 : -getPaddingLeft();
    }

    @Override
    protected int getRightPaddingOffset() {
        return getClipToPadding() ? 0 : getPaddingRight();
    }
}
