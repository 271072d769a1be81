/*
 * Draws one chamfered shape, a rectangle with its top-left and bottom-right corners cut, as a fill
 * and an optional stroke, and provides factories that pack several such shapes into state lists
 * for buttons, toggles and answer keys. The path is rebuilt in onBoundsChange and only read in
 * draw, so the shape follows whatever bounds the host view assigns. Each factory scales its cut,
 * border and padding by the display density, so the same dp values look alike on every screen.
 */
package gg.melnonix.mobile.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import gg.melnonix.mobile.R;

/**
 * A fill and an optional stroke drawn along one path: a rectangle with its top-left and
 * bottom-right corners cut off.
 */
public final class ChamferDrawable extends Drawable
{
	private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Shared between onBoundsChange, which rebuilds it, and draw, which only reads it; it stays
	 * empty until bounds are first set.
	 */
	private final Path mPath = new Path();
	/**
	 * Null when the shape has no stroke, so every use of it checks for null first.
	 */
	private final Paint mStroke;
	private final float mCut;
	private final Rect mPadding;

	/**
	 * A strokeWidth of zero or less creates no stroke paint, and strokeColor is then ignored;
	 * padding may be null to report no padding of its own.
	 */
	public ChamferDrawable(int fillColor, int strokeColor, float strokeWidth, float cut, Rect padding)
	{
		mFill.setStyle(Paint.Style.FILL);
		mFill.setColor(fillColor);
		if (strokeWidth > 0f) {
			mStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
			mStroke.setStyle(Paint.Style.STROKE);
			mStroke.setStrokeWidth(strokeWidth);
			mStroke.setColor(strokeColor);
		} else {
			mStroke = null;
		}
		mCut = cut;
		mPadding = padding;
	}

	public ChamferDrawable(int fillColor, float cut, Rect padding)
	{
		// Fill only: a zero stroke width leaves mStroke null.
		this(fillColor, 0, 0f, cut, padding);
	}

	@Override protected void onBoundsChange(Rect bounds)
	{
		super.onBoundsChange(bounds);
		// Inset by half the stroke width so the whole stroke stays inside the bounds.
		float inset = mStroke == null ? 0f : mStroke.getStrokeWidth() / 2f;
		float left = bounds.left + inset;
		float top = bounds.top + inset;
		float right = bounds.right - inset;
		float bottom = bounds.bottom - inset;
		// Clamped to half the shorter inset side so the two diagonals never cross; for example, a
		// 100 by 20 shape with mCut 27 gets a cut of 10.
		float cut = Math.min(mCut, Math.min(right - left, bottom - top) / 2f);
		mPath.reset();
		// The path starts just past the top-left cut and runs clockwise: the top edge, down the
		// right side to the bottom-right cut, along that diagonal, across the bottom, and up to
		// the top-left cut; close() draws the last diagonal.
		mPath.moveTo(left + cut, top);
		mPath.lineTo(right, top);
		mPath.lineTo(right, bottom - cut);
		mPath.lineTo(right - cut, bottom);
		mPath.lineTo(left, bottom);
		mPath.lineTo(left, top + cut);
		mPath.close();
	}

	@Override public void draw(Canvas canvas)
	{
		// Compares the alpha byte of the fill colour, so a fully transparent fill, as in the
		// outlined states, draws nothing and only the stroke shows.
		if (mFill.getColor() >>> 24 > 0) {
			canvas.drawPath(mPath, mFill);
		}
		if (mStroke != null) {
			canvas.drawPath(mPath, mStroke);
		}
	}

	@Override public boolean getPadding(Rect out)
	{
		// Without its own padding the base Drawable behaviour applies, which reports zero padding.
		if (mPadding == null) return super.getPadding(out);
		out.set(mPadding);
		return true;
	}

	/**
	 * Always translucent, because the cut corners leave pixels uncovered even when the fill is
	 * opaque.
	 */
	@Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

	@Override public void setAlpha(int alpha)
	{
		// Paint.setAlpha replaces the alpha part of each paint's colour, so the alphas given at
		// construction are lost once this is called.
		mFill.setAlpha(alpha);
		if (mStroke != null) mStroke.setAlpha(alpha);
		invalidateSelf();
	}

	@Override public void setColorFilter(ColorFilter filter)
	{
		mFill.setColorFilter(filter);
		if (mStroke != null) mStroke.setColorFilter(filter);
		invalidateSelf();
	}

	/**
	 * Converts dp to whole pixels, using the same value for left and right and the same value for
	 * top and bottom; for example, 16dp by 8dp at density 2 gives 32 by 16.
	 */
	private static Rect padding(Context context, int horizontalDp, int verticalDp)
	{
		float density = context.getResources().getDisplayMetrics().density;
		int x = Math.round(horizontalDp * density);
		int y = Math.round(verticalDp * density);
		return new Rect(x, y, x, y);
	}

	private static float cut(Context context)
	{
		// A 9dp cut, shared by every factory except toggle, which uses 7dp.
		return 9f * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * StateListDrawable uses the first entry whose states all match, so disabled comes first,
	 * pressed outranks focused, and the empty set is the fallback for everything else.
	 */
	public static Drawable primary(Context context)
	{
		Rect padding = padding(context, 16, 8);
		float cut = cut(context);
		StateListDrawable result = new StateListDrawable();
		result.addState(new int[]{-android.R.attr.state_enabled},
			new ChamferDrawable(ContextCompat.getColor(context, R.color.projects_obsidian_700), cut, padding));
		result.addState(new int[]{android.R.attr.state_pressed},
			new ChamferDrawable(ContextCompat.getColor(context, R.color.projects_gold_600), cut, padding));
		result.addState(new int[]{android.R.attr.state_focused},
			new ChamferDrawable(ContextCompat.getColor(context, R.color.projects_gold_500),
				ContextCompat.getColor(context, R.color.projects_gold_300),
				2f * context.getResources().getDisplayMetrics().density, cut, padding));
		result.addState(new int[0],
			new ChamferDrawable(ContextCompat.getColor(context, R.color.projects_gold_500), cut, padding));
		return result;
	}

	public static Drawable outlined(Context context)
	{
		Rect padding = padding(context, 14, 8);
		float cut = cut(context);
		// A 1dp border; the focused state doubles it.
		float border = context.getResources().getDisplayMetrics().density;
		StateListDrawable result = new StateListDrawable();
		result.addState(new int[]{-android.R.attr.state_enabled},
			new ChamferDrawable(Color.TRANSPARENT, 0x1FF3EBDD, border, cut, padding));
		result.addState(new int[]{android.R.attr.state_pressed},
			new ChamferDrawable(0x1AF3EBDD, 0x66F3EBDD, border, cut, padding));
		result.addState(new int[]{android.R.attr.state_focused},
			new ChamferDrawable(Color.TRANSPARENT, ContextCompat.getColor(context, R.color.projects_gold_300),
				2f * border, cut, padding));
		result.addState(new int[0],
			new ChamferDrawable(Color.TRANSPARENT, 0x47F3EBDD, border, cut, padding));
		return result;
	}

	/**
	 * A toggle segment with a smaller cut and no padding, inset 6dp at the top and bottom.
	 */
	public static Drawable toggle(Context context)
	{
		float border = context.getResources().getDisplayMetrics().density;
		float cut = 7f * border;
		StateListDrawable result = new StateListDrawable();
		// Activated comes before selected, so a segment that is both draws the stronger outlined
		// style.
		result.addState(new int[]{android.R.attr.state_activated},
			new ChamferDrawable(0x1FF3EBDD, 0x80F3EBDD, border, cut, null));
		result.addState(new int[]{android.R.attr.state_selected},
			new ChamferDrawable(0x0AF3EBDD, 0x00000000, 0f, cut, null));
		result.addState(new int[]{android.R.attr.state_pressed},
			new ChamferDrawable(0x1AF3EBDD, 0x66F3EBDD, border, cut, null));
		result.addState(new int[]{android.R.attr.state_focused},
			new ChamferDrawable(Color.TRANSPARENT,
				ContextCompat.getColor(context, R.color.projects_gold_300), 2f * border, cut, null));
		result.addState(new int[0],
			new ChamferDrawable(Color.TRANSPARENT, 0x33F3EBDD, border, cut, null));
		// The inset sits outside the state list, so every state shrinks by 6dp at the top and the
		// bottom.
		int inset = Math.round(6f * context.getResources().getDisplayMetrics().density);
		return new InsetDrawable(result, 0, inset, 0, inset);
	}

	/**
	 * An answer key: outlined, with a tinted fill and gold stroke when activated.
	 */
	public static Drawable key(Context context)
	{
		float border = context.getResources().getDisplayMetrics().density;
		float cut = cut(context);
		Rect padding = padding(context, 8, 6);
		int activeTerminal = ContextCompat.getColor(context, R.color.projects_gold_300);
		StateListDrawable result = new StateListDrawable();
		result.addState(new int[]{-android.R.attr.state_enabled},
			new ChamferDrawable(Color.TRANSPARENT, 0x1FF3EBDD, border, cut, padding));
		// Activated and focused together must come before activated alone; otherwise focus could
		// never thicken the 1.5dp activated stroke to 2dp.
		result.addState(new int[]{android.R.attr.state_activated, android.R.attr.state_focused},
			new ChamferDrawable(0x24F6D58E, activeTerminal, 2f * border, cut, padding));
		result.addState(new int[]{android.R.attr.state_activated},
			new ChamferDrawable(0x24F6D58E, activeTerminal, border * 1.5f, cut, padding));
		result.addState(new int[]{android.R.attr.state_pressed},
			new ChamferDrawable(0x1AF3EBDD, 0x66F3EBDD, border, cut, padding));
		result.addState(new int[]{android.R.attr.state_focused},
			new ChamferDrawable(Color.TRANSPARENT, activeTerminal, 2f * border, cut, padding));
		result.addState(new int[0],
			new ChamferDrawable(Color.TRANSPARENT, 0x47F3EBDD, border, cut, padding));
		return result;
	}

	/**
	 * An answer key whose answer was refused: unfilled, with a translucent flare stroke.
	 */
	public static Drawable keyRefused(Context context)
	{
		float border = context.getResources().getDisplayMetrics().density;
		float cut = cut(context);
		Rect padding = padding(context, 8, 6);
		// Keeps only the red, green and blue parts of the flare colour; the next line gives it a
		// fixed alpha of 0xB3.
		int flare = ContextCompat.getColor(context, R.color.projects_flare_400) & 0x00FFFFFF;
		int refusedBorder = 0xB3000000 | flare;
		StateListDrawable result = new StateListDrawable();
		result.addState(new int[]{-android.R.attr.state_enabled},
			new ChamferDrawable(Color.TRANSPARENT, 0x1FF3EBDD, border, cut, padding));
		result.addState(new int[]{android.R.attr.state_pressed},
			new ChamferDrawable(0x1AF3EBDD, refusedBorder, 1.5f * border, cut, padding));
		result.addState(new int[]{android.R.attr.state_focused},
			new ChamferDrawable(Color.TRANSPARENT,
				ContextCompat.getColor(context, R.color.projects_gold_300), 2f * border, cut, padding));
		result.addState(new int[0],
			new ChamferDrawable(Color.TRANSPARENT, refusedBorder, 1.5f * border, cut, padding));
		return result;
	}

	/**
	 * A button for a dangerous action: a dark fill tinted with flare and a flare stroke.
	 */
	public static Drawable danger(Context context)
	{
		Rect padding = padding(context, 16, 8);
		float cut = cut(context);
		float border = context.getResources().getDisplayMetrics().density;
		int labelColor = ContextCompat.getColor(context, R.color.projects_obsidian_900);
		int redColor = ContextCompat.getColor(context, R.color.projects_flare_400);
		// The same flare colour with its alpha set to 0x73, used as the translucent stroke.
		int flare = ColorUtils.setAlphaComponent(redColor, 0x73);
		StateListDrawable result = new StateListDrawable();
		result.addState(new int[]{-android.R.attr.state_enabled},
			new ChamferDrawable(ContextCompat.getColor(context, R.color.projects_obsidian_700), cut, padding));
		result.addState(new int[]{android.R.attr.state_pressed},
			new ChamferDrawable(ColorUtils.blendARGB(labelColor, redColor, 0.22f), flare, border, cut, padding));
		result.addState(new int[]{android.R.attr.state_focused},
			new ChamferDrawable(ColorUtils.blendARGB(labelColor, redColor, 0.14f),
				ContextCompat.getColor(context, R.color.projects_gold_300),
				2f * border, cut, padding));
		result.addState(new int[0],
			new ChamferDrawable(ColorUtils.blendARGB(labelColor, redColor, 0.14f), flare, border, cut, padding));
		return result;
	}

	public static Drawable secondary(Context context)
	{
		Rect padding = padding(context, 14, 8);
		float cut = cut(context);
		float border = context.getResources().getDisplayMetrics().density;
		int fill = ContextCompat.getColor(context, R.color.projects_obsidian_700);
		StateListDrawable result = new StateListDrawable();
		// Pressed fills with the same colour as the border, so the outline becomes a solid shape;
		// at rest only the border is drawn.
		result.addState(new int[]{android.R.attr.state_pressed},
			new ChamferDrawable(fill, fill, border, cut, padding));
		result.addState(new int[]{android.R.attr.state_focused},
			new ChamferDrawable(Color.TRANSPARENT, ContextCompat.getColor(context, R.color.projects_gold_300),
				2f * border, cut, padding));
		result.addState(new int[0],
			new ChamferDrawable(Color.TRANSPARENT, fill, border, cut, padding));
		return result;
	}
}
