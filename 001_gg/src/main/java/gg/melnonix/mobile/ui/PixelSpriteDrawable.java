/*
 * Paints a sprite as solid rectangles with anti-aliasing and dithering off, so each grid cell is a
 * sharp block. onBoundsChange must run before draw. It picks the whole-pixel cell size and the
 * centred top-left corner that draw reads. Alpha is held in a field rather than in the paint,
 * because each run sets a new colour and fill reapplies the alpha per colour.
 */
package gg.melnonix.mobile.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws a {@link PixelSprites.Sprite} as filled rects: the 16x16 grid is
 * scaled by {@link PixelSprites#scale} to fit the bounds and centred in them.
 * The shadow runs, if any, are painted first.
 */
public final class PixelSpriteDrawable extends Drawable {

    private final PixelSprites.Sprite mSprite;
    private final boolean mQuiet;
    private final Paint mPaint = new Paint();
    private int mAlpha = 255;

    /** Resolved in {@link #onBoundsChange}. */
    private int mScale = 1;
    private int mLeft;
    private int mTop;

    public PixelSpriteDrawable(PixelSprites.Sprite sprite, boolean quiet) {
        this.mSprite = sprite;
        this.mQuiet = quiet;
        mPaint.setAntiAlias(false);
        mPaint.setDither(false);
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // The shorter side is used so that one square grid is sized against the tighter dimension.
        mScale = PixelSprites.scale(Math.min(bounds.width(), bounds.height()));
        int size = mScale * 16;
        // Worked example: a width of 100 at scale 6 gives a size of 96 and an offset of (100 - 96)
        // / 2 = 2. If the grid is larger than the bounds, the offset goes negative and the grid
        // overflows evenly on both sides.
        mLeft = bounds.left + (bounds.width() - size) / 2;
        mTop = bounds.top + (bounds.height() - size) / 2;
    }

    @Override
    public void draw(Canvas canvas) {
        int cellPx = mScale;
        // Each run is {x, y, length, colour token}.
        if (mSprite.hasShadow()) {
            // Shadow runs carry no colour of their own; all of them use the 'o' token.
            fill(PixelSprites.color('o', mQuiet));
            for (int[] run : mSprite.shadowRuns()) {
                // A run covers one row, from column run[0] for run[2] cells on row run[1], so each
                // rect is exactly one cell tall.
                canvas.drawRect(
                        mLeft + run[0] * cellPx,
                        mTop + run[1] * cellPx,
                        mLeft + (run[0] + run[2]) * cellPx,
                        mTop + (run[1] + 1) * cellPx,
                        mPaint);
            }
        }
        for (int[] run : mSprite.runs()) {
            fill(PixelSprites.color((char) run[3], mQuiet));
            canvas.drawRect(
                    mLeft + run[0] * cellPx,
                    mTop + run[1] * cellPx,
                    mLeft + (run[0] + run[2]) * cellPx,
                    mTop + (run[1] + 1) * cellPx,
                    mPaint);
        }
    }

    /** Sets the paint colour, scaling its alpha by the drawable's alpha. */
    private void fill(int argb) {
        mPaint.setColor(argb);
        if (mAlpha != 255) {
            // Worked example: a colour alpha of 128 at a drawable alpha of 64 gives 128 * 64 / 255
            // = 32. At 255 the colour's own alpha is kept unchanged.
            mPaint.setAlpha(Color.alpha(argb) * mAlpha / 255);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // An unchanged alpha skips invalidation.
        if (alpha == mAlpha) {
            return;
        }
        mAlpha = alpha;
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return mAlpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

}
