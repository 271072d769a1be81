package gg.melnonix.mobile.social.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A {@link ScrollView} whose content fades into the top edge as it scrolls past, instead of being cut at a hard line.
 *
 * <p>It uses the same {@link FadingRecyclerView#FADE_DP} fade and the same {@link FadingRecyclerView#strength}, shared so
 * the list's and the ScrollView's fades cannot drift apart.</p>
 */
public class FadingScrollView extends ScrollView {
    public FadingScrollView(Context context) {
        super(context);
        FadingRecyclerView.fadeTop(this);
    }

    public FadingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        FadingRecyclerView.fadeTop(this);
    }

    public FadingScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        FadingRecyclerView.fadeTop(this);
    }

    @Override
    protected float getTopFadingEdgeStrength() {
        // An empty ScrollView has nothing to fade.
        if (getChildCount() == 0) {
            return 0f;
        }
        // getScrollY is in px and is matched against the same edge length that fadeTop set.
        return FadingRecyclerView.strength(getScrollY(), getVerticalFadingEdgeLength());
    }

    @Override
    protected float getBottomFadingEdgeStrength() {
        return 0f;
    }

    // As in FadingRecyclerView: with clipToPadding off, these put the fade on the edges of the view.

    @Override
    protected boolean isPaddingOffsetRequired() {
        // Same as !getClipToPadding(). The four offsets below only take effect when this is true.
        return getClipToPadding() != true;
    }

    @Override
    protected int getTopPaddingOffset() {
        // Negative top and left offsets push the fade out over the padding to the view's own edge.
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
