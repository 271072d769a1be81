package gg.melnonix.mobile.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A {@link LinearLayout} whose width is capped by {@code android:maxWidth}; below the cap it
 * measures as usual.
 */
public class ColumnLayout extends LinearLayout
{
	private static final int[] ATTRS = {android.R.attr.maxWidth};

	/** The cap in pixels, or {@code 0} for none. */
	private int mMaxWidth;

	public ColumnLayout(Context context)
	{
		this(context, null);
	}

	public ColumnLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		TypedArray t = context.obtainStyledAttributes(attrs, ATTRS);
		// The cap is read in pixels. With no attribute it is 0, meaning no cap.
		mMaxWidth = t.getDimensionPixelSize(0, 0);
		t.recycle();
	}

	/** Sets the cap in pixels, {@code 0} for none. */
	public void setMaxWidth(int maxWidth)
	{
		// An unchanged value skips a needless relayout.
		if (mMaxWidth == maxWidth) return;
		mMaxWidth = maxWidth;
		requestLayout();
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int available = MeasureSpec.getSize(widthMeasureSpec);
		// The cap only ever narrows. With 1200 px offered and a 600 px cap, children are measured
		// against 600. EXACTLY stays EXACTLY, so the layout fills the cap.
		if (mMaxWidth > 0 && available > mMaxWidth) {
			// Keep the parent's mode; an unspecified width becomes at most the cap.
			int mode = MeasureSpec.getMode(widthMeasureSpec);
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxWidth,
				mode == MeasureSpec.UNSPECIFIED ? MeasureSpec.AT_MOST : mode);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
