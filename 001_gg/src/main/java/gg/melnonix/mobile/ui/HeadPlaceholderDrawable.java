/*
 * Draws a placeholder avatar. Each draw fills the current bounds with a rounded tile in a fixed
 * colour, then lays the glyph over its middle if the glyph resource loaded. Alpha and colour
 * filter go to both the tile paint and the glyph, so the two fade and tint together. The intrinsic
 * size is the constructor's size on both axes, but drawing always follows whatever bounds are set.
 */
package gg.melnonix.mobile.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import gg.melnonix.mobile.R;

/**
 * Sized fallback for an account-head avatar: a rounded tile in
 * {@code projects_obsidian_700} with the head glyph inset on top.
 */
public final class HeadPlaceholderDrawable extends Drawable {

    private final Paint mTile = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Drawable mGlyph;
    private final RectF mRect = new RectF();
    /**
     * Reported as both intrinsic width and height only; draw ignores it and uses the bounds.
     */
    private final int mSize;
    private final float mRadius;

    public HeadPlaceholderDrawable(Context context, int sizePx, float radiusPx) {
        mSize = sizePx;
        mRadius = radiusPx;
        mTile.setColor(ContextCompat.getColor(context, R.color.projects_obsidian_700));
        // Mutated so alpha and color filter changes stay local to this instance.
        Drawable glyph = ContextCompat.getDrawable(context, R.drawable.projects_account_head_glyph);
        // Null when the glyph resource cannot be loaded; draw then shows the tile alone.
        mGlyph = glyph == null ? null : glyph.mutate();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        mRect.set(bounds);
        canvas.drawRoundRect(mRect, mRadius, mRadius, mTile);
        if (mGlyph == null) {
            return;
        }
        // The glyph is inset by a sixth of the width on every side.
        int inset = Math.round(bounds.width() / 6f);
        // Recomputed on every draw, so the glyph follows bounds changes without an onBoundsChange
        // override.
        mGlyph.setBounds(
                bounds.left + inset,
                bounds.top + inset,
                bounds.right - inset,
                bounds.bottom - inset);
        mGlyph.draw(canvas);
    }

    @Override
    public int getIntrinsicWidth() {
        return mSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return mSize;
    }

    @Override
    public void setAlpha(int alpha) {
        mTile.setAlpha(alpha);
        if (mGlyph != null) {
            mGlyph.setAlpha(alpha);
        }
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mTile.setColorFilter(colorFilter);
        if (mGlyph != null) {
            mGlyph.setColorFilter(colorFilter);
        }
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The rounded corners leave transparent pixels, so the drawable is never opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
