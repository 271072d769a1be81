package gg.melnonix.mobile.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

/**
 * Horizontal row for a name line. Given an exact width it measures its
 * children as if it wrapped them, but still reports the full width.
 */
public final class NameLine extends LinearLayout {

    public NameLine(Context context) {
        this(context, null);
    }

    public NameLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        // Other width modes measure normally.
        if (mode != MeasureSpec.EXACTLY) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // AT_MOST lets the children size to their content, capped at the given width.
        int childSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        super.onMeasure(childSpec, heightMeasureSpec);
        // The row still reports the exact width its parent asked for, whatever the children took.
        setMeasuredDimension(width, getMeasuredHeight());
    }
}
