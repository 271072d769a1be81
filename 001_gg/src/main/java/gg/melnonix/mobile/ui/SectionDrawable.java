/*
 * Draws a section background: a hairline along the top edge, plus, in the pressable variant, a
 * translucent wash over the whole bounds while the view is pressed or focused. Only the pressable
 * variant reports itself stateful, so only it is fed view states; onStateChange lights or clears
 * the wash and redraws only when that flag changes.
 */
package gg.melnonix.mobile.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import gg.melnonix.mobile.R;

/**
 * The background of a home-card section: a hairline along its top edge and, for a section that
 * opens something, a gold wash while it is pressed or focused.
 */
public final class SectionDrawable extends Drawable
{
	private final Paint mLine = new Paint();
	private final Paint mWash;
	private final float mLineWidth;
	/**
	 * Whether the wash is drawn; changed only through onStateChange.
	 */
	private boolean mLit;

	private SectionDrawable(Context context, boolean pressable)
	{
		mLine.setColor(ContextCompat.getColor(context, R.color.projects_hairline));
		// One density-pixel thick but never under 1px; at density 3 the line is 3px tall.
		mLineWidth = Math.max(1f, context.getResources().getDisplayMetrics().density);
		if (pressable) {
			mWash = new Paint();
			mWash.setColor(0x26F0CC6A);
		} else {
			// A null wash marks the plain variant, and every method that uses the wash checks for
			// it.
			mWash = null;
		}
	}

	/** A section that reacts to presses. */
	public static Drawable pressable(Context context)
	{
		return new SectionDrawable(context, true);
	}

	/** A plain section: the hairline alone. */
	public static Drawable divider(Context context)
	{
		return new SectionDrawable(context, false);
	}

	@Override public void draw(Canvas canvas)
	{
		Rect b = getBounds();
		// The wash is drawn first so the hairline stays visible on top.
		if (mLit) canvas.drawRect(b, mWash);
		canvas.drawRect(b.left, b.top, b.right, b.top + mLineWidth, mLine);
	}

	@Override public boolean isStateful()
	{
		return mWash != null;
	}

	@Override protected boolean onStateChange(int[] state)
	{
		if (mWash == null) return false;
		boolean lit = false;
		for (int s : state) {
			// Either pressed or focused lights the wash.
			if (s == android.R.attr.state_pressed || s == android.R.attr.state_focused) lit = true;
		}
		// Returning false when nothing changed spares a redraw.
		if (lit == mLit) return false;
		mLit = lit;
		invalidateSelf();
		return true;
	}

	@Override public void setAlpha(int alpha)
	{
		mLine.setAlpha(alpha);
		if (mWash != null) mWash.setAlpha(alpha);
		invalidateSelf();
	}

	@Override public void setColorFilter(ColorFilter filter)
	{
		mLine.setColorFilter(filter);
		if (mWash != null) mWash.setColorFilter(filter);
		invalidateSelf();
	}

	@Override public int getOpacity()
	{
		// Reported translucent because the drawable covers only a thin line and an optional
		// semi-transparent wash.
		return PixelFormat.TRANSLUCENT;
	}
}
