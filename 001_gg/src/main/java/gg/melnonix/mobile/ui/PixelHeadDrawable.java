package gg.melnonix.mobile.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws an account-head bitmap as a rounded square at a crisp size (see
 * {@link PixelMath#crispHeadSize}), centred on whole pixels and unfiltered so
 * the texels stay sharp while the rounded edge stays anti-aliased.
 */
public final class PixelHeadDrawable extends Drawable {

    private final Bitmap mHead;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mMatrix = new Matrix();
    private final RectF mRect = new RectF();
    private final int mSizePx;
    private final float mRadiusPx;

    public PixelHeadDrawable(Bitmap head, int sizePx, float radiusPx) {
        mHead = head;
        // Example: 44 px becomes 48, so the drawn square can differ from the size asked for.
        mSizePx = PixelMath.crispHeadSize(sizePx);
        mRadiusPx = radiusPx;
        mPaint.setShader(new BitmapShader(mHead, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Unfiltered sampling keeps texel edges hard when magnified. ANTI_ALIAS_FLAG only softens
        // the rounded outline.
        mPaint.setFilterBitmap(false);
        mPaint.setDither(false);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Centre the square in the bounds on a whole-pixel origin, then scale
        // the shader so the bitmap fills it exactly.
        float left = (bounds.width() - mSizePx) / 2;
        float top = (bounds.height() - mSizePx) / 2;
        // Halved with integer division, then placed on the bounds' origin. Bounds 50 wide with
        // size 48 give left = bounds.left + 1. Bounds smaller than the size give a negative
        // offset, and the square spills past them.
        left = Math.round(bounds.left + left);
        top = Math.round(bounds.top + top);
        mRect.set(left, top, left + mSizePx, top + mSizePx);
        // Example: a 8 px bitmap at size 48 is magnified 6 times per texel.
        mMatrix.setScale(
                (float) mSizePx / mHead.getWidth(),
                (float) mSizePx / mHead.getHeight());
        // The translate follows the scale, so the bitmap's corner lands on the square's corner
        // rather than on the canvas origin.
        mMatrix.postTranslate(left, top);
        Shader shader = mPaint.getShader();
        shader.setLocalMatrix(mMatrix);
        mPaint.setShader(shader);
    }

    @Override
    public void draw(Canvas canvas) {
        // Draw nothing once the bitmap has been recycled.
        if (mHead.isRecycled()) {
            return;
        }
        canvas.drawRoundRect(mRect, mRadiusPx, mRadiusPx, mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return mSizePx;
    }

    @Override
    public int getIntrinsicHeight() {
        return mSizePx;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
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
