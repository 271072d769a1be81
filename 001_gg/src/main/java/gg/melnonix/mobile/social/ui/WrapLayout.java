/*
 * A flow layout: children are placed left to right and wrap to a new row when the next one would
 * pass the inner width, with one gap between children and between rows. onMeasure and onLayout
 * walk the children with the same wrapping rule, so the size measured matches the places laid out.
 * Children that are GONE take no space, and in right-to-left layouts each row is mirrored from the
 * right edge.
 */
package gg.melnonix.mobile.social.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out in rows, start to end, and moves a child to the next row when it no
 * longer fits. One gap is kept between chips and between rows.
 */
public class WrapLayout extends ViewGroup {

    /**
     * Zero until setGap is called; kept non-negative.
     */
    private int mGap;

    public WrapLayout(Context context) {
        this(context, null);
    }

    public WrapLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The space between two children and between two rows, in px. */
    public void setGap(int px) {
        mGap = Math.max(0, px);
        // The gap changes both the measured size and the positions, hence a new layout pass.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int mode = MeasureSpec.getMode(widthSpec);
        // With an unspecified width there is no limit, so every child goes on a single row.
        int limit = mode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0, rowHeight = 0, height = 0, widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            // Each child may be at most the full width; padding is added back because measureChild
            // takes it off again, and with no limit the child is measured unspecified.
            measureChild(child, MeasureSpec.makeMeasureSpec(limit == Integer.MAX_VALUE ? 0
                    : limit + getPaddingLeft() + getPaddingRight(),
                    limit == Integer.MAX_VALUE ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST), heightSpec);
            int w = child.getMeasuredWidth();
            // x > 0 keeps a child wider than the limit on its own row instead of leaving an empty
            // one. Example: limit 100, gap 8, widths 40, 40, 40 give x 48, then 96, and the third
            // wraps because 96 + 40 > 100.
            if (x > 0 && x + w > limit) {
                height += rowHeight + mGap;
                x = 0;
                rowHeight = 0;
            }
            x += w + mGap;
            // The trailing gap is dropped, so in the example above widest is 88, not 96.
            widest = Math.max(widest, x - mGap);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // The last row adds its height with no gap after it, plus the top and bottom padding.
        height += rowHeight + getPaddingTop() + getPaddingBottom();
        int width = widest + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(width, widthSpec), resolveSize(height, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        // The limit here comes from the bounds actually given, which can differ from the width
        // measured.
        int limit = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0, y = getPaddingTop(), rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            if (x > 0 && x + w > limit) {
                y += rowHeight + mGap;
                x = 0;
                rowHeight = 0;
            }
            // In RTL, x counts from the right inner edge, so the first child sits at the right and
            // each row runs leftward.
            int left = rtl ? r - l - getPaddingRight() - x - w : getPaddingLeft() + x;
            child.layout(left, y, left + w, y + h);
            x += w + mGap;
            rowHeight = Math.max(rowHeight, h);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }
}
