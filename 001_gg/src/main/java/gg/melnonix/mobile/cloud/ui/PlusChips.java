/*
 * Lays out pill buttons in rows that wrap. onMeasure and onLayout walk the visible children in the
 * same way. Each child is placed at a running x offset, and a new row starts when the child would
 * overflow the inner width and isn't first in its row. onMeasure sums the row heights, the gaps
 * and the padding into the view's height, and onLayout positions each child, mirroring x in RTL.
 */
package gg.melnonix.mobile.cloud.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.ui.ChamferDrawable;
import gg.melnonix.mobile.ui.Haptics;
import gg.melnonix.mobile.ui.Press;

/**
 * A wrapping cluster of pill buttons: children flow from the start edge and
 * break to the next line when one no longer fits, mirrored in RTL. Each pill
 * is at least 44dp tall and 48dp wide.
 */
final class PlusChips extends ViewGroup {

    /**
     * Used both as the horizontal gap between pills and the vertical gap between rows.
     */
    private final int mGap;

    PlusChips(Context ctx) {
        super(ctx);
        mGap = CloudUi.dp(ctx, 8);
        setLayoutParams(CloudUi.matchWrap());
    }

    /** Append one pill; a click ticks haptically before the listener runs. */
    Button add(CharSequence label, OnClickListener click) {
        Context ctx = getContext();
        Button b = new Button(ctx, null, android.R.attr.borderlessButtonStyle);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        b.setTypeface(CloudUi.font(ctx, R.font.figtree_semibold));
        b.setTextColor(CloudUi.color(ctx, R.color.projects_bone_100));
        // Both the TextView minimum and the View minimum are set to 44dp, so the floor holds
        // whichever one measurement consults; width does the same with 48dp.
        b.setMinHeight(CloudUi.dp(ctx, 44));
        b.setMinimumHeight(CloudUi.dp(ctx, 44));
        b.setMinWidth(CloudUi.dp(ctx, 48));
        b.setMinimumWidth(CloudUi.dp(ctx, 48));
        b.setGravity(Gravity.CENTER);
        b.setBackground(ChamferDrawable.toggle(ctx));
        b.setPaddingRelative(CloudUi.dp(ctx, 14), CloudUi.dp(ctx, 6),
                CloudUi.dp(ctx, 14), CloudUi.dp(ctx, 6));
        Press.attach(b, Press.Style.BUTTON);
        b.setOnClickListener(v -> {
            Haptics.tick(v);
            click.onClick(v);
        });
        addView(b, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return b;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int w = MeasureSpec.getSize(widthSpec);
        int inner = w - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, rowH = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c.getVisibility() == GONE) continue;
            // AT_MOST caps a pill at the row width; the height is left unconstrained.
            c.measure(MeasureSpec.makeMeasureSpec(inner, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int cw = c.getMeasuredWidth();
            // x already includes the gap after the previous pill. With inner 300 and pills 120,
            // 120 and 100, x goes 0 → 128 → 256. Then 256 + 100 > 300, so the third pill wraps.
            // The x > 0 test keeps at least one pill in every row, even one wider than the row.
            if (x > 0 && x + cw > inner) {       // wrap to a new row
                x = 0;
                y += rowH + mGap;
                rowH = 0;
            }
            x += cw + mGap;
            rowH = Math.max(rowH, c.getMeasuredHeight());
        }
        // The last row's height is added here because the loop adds rowH to y only when it wraps;
        // with no visible children the height is just the padding.
        setMeasuredDimension(w, y + rowH + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int inner = w - getPaddingLeft() - getPaddingRight();
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        int x = 0, y = 0, rowH = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c.getVisibility() == GONE) continue;
            int cw = c.getMeasuredWidth();
            int ch = c.getMeasuredHeight();
            // Must use the same wrap test as onMeasure, or the rows would not fit the measured
            // height.
            if (x > 0 && x + cw > inner) {
                x = 0;
                y += rowH + mGap;
                rowH = 0;
            }
            // In RTL, x counts from the right padding edge. With w 320, no padding and a first
            // pill 120 wide, left is 320 − 0 − 120 = 200.
            int left = rtl ? (w - getPaddingRight() - x - cw) : (getPaddingLeft() + x);
            // Child positions are relative to this view, which is why w is r − l and not r.
            c.layout(left, getPaddingTop() + y, left + cw, getPaddingTop() + y + ch);
            x += cw + mGap;
            rowH = Math.max(rowH, ch);
        }
    }
}
