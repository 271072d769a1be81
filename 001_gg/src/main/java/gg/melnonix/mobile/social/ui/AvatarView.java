package gg.melnonix.mobile.social.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.language.LanguageManager;
import gg.melnonix.mobile.social.SocialModel;

/**
 * Draws a profile as a rounded-square tile, sized from the smaller usable (non-padded) dimension, with an optional presence dot
 * anchored to the tile's bottom-right corner, overlapping it and spilling past the edge.
 *
 * Without a face bitmap the tile falls back to the profile name's first letter. Face bitmaps come from SocialFaces.
 */
public final class AvatarView extends View {

    public enum Dot {NONE, PLAYING, LAUNCHER, DND, INVISIBLE}

    private final Paint mFace = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTile = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRing = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLetter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDot = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Reused per-draw scratch — drawing avatars in lists adds no per-frame allocations
    private final RectF mRect = new RectF();
    private final Matrix mMatrix = new Matrix();
    private String mKey; // identity|face of the profile being loaded, guards stale arrivals
    private Bitmap mBitmap;
    private boolean mPixelArt; // pixel-art source: drawn without bitmap filtering
    private final float mDp;
    private boolean mCentered; // center the tile within the usable area instead of anchoring it top-left

    private String mLetterText = "";
    private boolean mDimmed; // presence dimming
    private Dot mDotKind = Dot.NONE;
    private int mSurface; // the colour drawn behind the presence dot
    public AvatarView(Context c) { this(c, null); }

    public AvatarView(Context c, AttributeSet a) {
        super(c, a);
        mDp = getResources().getDisplayMetrics().density;
        mTile.setColor(ContextCompat.getColor(c, R.color.projects_obsidian_700)); // fallback tile
        mRing.setStyle(Paint.Style.STROKE);
        // The ring stays at least one pixel wide on low-density screens.
        mRing.setStrokeWidth(Math.max(1f, mDp));
        mRing.setColor(0x1affffff); // white hairline at ~10% opacity
        mLetter.setColor(ContextCompat.getColor(c, R.color.projects_bone_100));
        mLetter.setTextAlign(Paint.Align.CENTER);
        Typeface display = null;
        try {
            // If the font fails to load, the letter keeps the default typeface.
            display = ResourcesCompat.getFont(c, R.font.figtree_semibold);
        } catch (RuntimeException ignored) {
        }
        if (display != null)
            mLetter.setTypeface(display);
        mSurface = ContextCompat.getColor(c, R.color.projects_obsidian_900);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); // decorative
    }

    /** The colour drawn behind the presence dot — obsidian_900 by default. */
    public void setSurfaceColor(int color) { mSurface = color; invalidate(); }

    public void setProfile(SocialModel.Profile profile) {
        if (profile == null) {
            // Clearing the key makes any load still in flight discard its result.
            mKey = null;
            mBitmap = null;
            mLetterText = "";
            invalidate();
            return;
        }
        // Including the face key means a changed face with the same id triggers a reload.
        final String key = profile.id + "|" + profile.faceKey();
        String n = profile.name().trim();
        // Taking one code point keeps a surrogate pair such as an emoji whole. Names that trim to
        // empty show "?".
        mLetterText = n.isEmpty() ? "?" : n.substring(0, n.offsetByCodePoints(0, 1)).toUpperCase(LanguageManager.effectiveLocale(getContext()));
        // The letter was already refreshed above, and it is drawn only when there is no bitmap, so
        // no redraw is needed here.
        if (key.equals(mKey) && mBitmap != null)
            return; // same face already drawn
        mKey = key;
        // A cached face paints at once; otherwise the fallback letter stays until load() delivers.
        Bitmap hit = SocialFaces.cached(profile);
        // Must be set before setBitmap, which reads it to choose filtering; the same order holds
        // in the load callback.
        mPixelArt = SocialFaces.pixelArt(profile);
        setBitmap(hit);
        if (hit == null)
            SocialFaces.load(getContext(), profile, (b, pixel) -> {
                if (!key.equals(mKey))
                    return; // a newer profile was set while this loaded
                mPixelArt = pixel;
                setBitmap(b);
            });
    }

    private void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        if (bitmap != null) {
            // The shader's local matrix depends on the tile size, so it is set in onDraw.
            mFace.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            mFace.setFilterBitmap(!mPixelArt); // pixel-art: nearest-neighbor keeps the pixels crisp; photos: bilinear
        } else
            mFace.setShader(null);
        invalidate();
    }

    /** Presence dimming: desaturates the face and lowers the tile's alpha. */
    public void setDimmed(boolean dimmed) {
        if (dimmed == mDimmed)
            return;
        mDimmed = dimmed;
        if (dimmed) {
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0.55f);
            mFace.setColorFilter(new ColorMatrixColorFilter(cm));
        } else
            mFace.setColorFilter(null);
        invalidate();
    }

    public void setDot(Dot dot) {
        if (dot == mDotKind)
            return;
        mDotKind = dot;
        invalidate();
    }

    /** Centers the tile within the usable area instead of anchoring it top-left. */
    public void setCentered(boolean centered) {
        if (centered == mCentered)
            return;
        mCentered = centered;
        invalidate();
    }

    /**
     * The tile's bounds within the view: a square sized from the smaller usable dimension, anchored top-left unless centered.
     * Empty when the view is too small.
     */
    public void tileRect(RectF out) {
        float usableW = getWidth() - getPaddingLeft() - getPaddingRight();
        float usableH = getHeight() - getPaddingTop() - getPaddingBottom();
        // The tile plus the dot's spill must fit the smaller usable side: the dot reaches 0.1 *
        // side + 2dp past the corner when it is 0.3 * side. For example, a 96px box at density 2
        // gives (96 - 4) / 1.1 ≈ 83.6px.
        float side = (Math.min(usableW, usableH) - 2 * mDp) / 1.1f;
        if (side <= 0) {
            out.setEmpty();
            return;
        }
        // When centered, the tile and the dot's spill are centered together so the dot stays inside the view.
        float spill = mDotKind != Dot.NONE ? 0.1f * side + 2 * mDp : 0;
        float left = getPaddingLeft() + (mCentered ? (usableW - side - spill) / 2f : 0);
        float top = getPaddingTop() + (mCentered ? (usableH - side - spill) / 2f : 0);
        out.set(left, top, left + side, top + side);
    }

    /** The 20% corner radius for a tile of this size. */
    public float tileRadius(RectF tile) {
        return tile.width() * 0.2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        tileRect(mRect);
        if (mRect.isEmpty())
            return;
        final float side = mRect.width(), x = mRect.left, y = mRect.top, r = tileRadius(mRect);
        // 140 of 255 is about 55% opacity while dimmed.
        int alpha = mDimmed ? 140 : 255;
        if (mBitmap != null) {
            // Cover-fill the tile, translated to recenter the scaled bitmap in the tile (the shader anchors at its origin)
            final float s = Math.max(side / mBitmap.getWidth(), side / mBitmap.getHeight());
            mMatrix.setScale(s, s);
            mMatrix.postTranslate(x + (side - mBitmap.getWidth() * s) / 2f, y + (side - mBitmap.getHeight() * s) / 2f);
            mFace.getShader().setLocalMatrix(mMatrix);
            mFace.setAlpha(alpha);
            canvas.drawRoundRect(mRect, r, r, mFace);
        } else {
            // No face: the plain tile and the initial letter
            mTile.setAlpha(alpha);
            canvas.drawRoundRect(mRect, r, r, mTile);
            mLetter.setTextSize(side * 0.46f);
            mLetter.setAlpha(alpha);
            Paint.FontMetrics fm = mLetter.getFontMetrics();
            // Ascent is negative, so this baseline centres the glyph box vertically on the tile.
            float gy = mRect.centerY() - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(mLetterText, mRect.centerX(), gy, mLetter);
        }
        // The ring goes on top of either face or tile, and it is not dimmed.
        canvas.drawRoundRect(mRect, r, r, mRing);
        drawDot(canvas, x + side, y + side, side);
    }

    /** The presence dot alone — overlapping the tile's bottom-right corner, spilling past the edge. No-op for NONE. */
    private void drawDot(Canvas canvas, float right, float bottom, float side) {
        if (mDotKind == Dot.NONE)
            return;
        float dotSize = Math.max(9 * mDp, side * 0.30f);
        // Insetting the centre by a sixth of the dot pulls it over the corner, so a third of the
        // dot spills past the tile edge.
        float cx = right - dotSize / 6f;
        float cy = bottom - dotSize / 6f;
        // The style is reset every draw because the LAUNCHER and INVISIBLE rings leave the paint
        // in STROKE.
        mDot.setStyle(Paint.Style.FILL);
        mDot.setColor(mSurface);
        // This surface-coloured disc, 2dp wider than the dot, cuts a gap between dot and tile, so
        // it must be drawn first.
        canvas.drawCircle(cx, cy, dotSize / 2f + 2 * mDp, mDot);
        int green = ContextCompat.getColor(getContext(), R.color.projects_jade_400);
        switch (mDotKind) {
            case PLAYING: // solid green disc
                mDot.setColor(green);
                canvas.drawCircle(cx, cy, dotSize / 2f, mDot);
                break;
            case LAUNCHER: // hollow green ring
                mDot.setStyle(Paint.Style.STROKE);
                mDot.setStrokeWidth(2 * mDp);
                mDot.setColor(green);
                // The stroke is centred on the path, so shrinking the radius by 1dp keeps the 2dp
                // ring's outer edge at dotSize / 2.
                canvas.drawCircle(cx, cy, dotSize / 2f - mDp, mDot);
                break;
            case DND: // gold disc crossed by a dark bar
                mDot.setColor(ContextCompat.getColor(getContext(), R.color.projects_gold_400));
                canvas.drawCircle(cx, cy, dotSize / 2f, mDot);
                mDot.setColor(ContextCompat.getColor(getContext(), R.color.projects_obsidian_950));
                // The bar is at least 4dp wide and 2dp tall, with fully rounded ends.
                float bar = Math.max(4 * mDp, dotSize / 2f);
                float h = mDp;
                canvas.drawRoundRect(cx - bar / 2f, cy - h, cx + bar / 2f, cy + h, h, h, mDot);
                break;
            case INVISIBLE: // hollow grey ring
                mDot.setStyle(Paint.Style.STROKE);
                mDot.setStrokeWidth(2 * mDp);
                mDot.setColor(ContextCompat.getColor(getContext(), R.color.projects_ash_400));
                canvas.drawCircle(cx, cy, dotSize / 2f - mDp, mDot);
                break;
        }
    }

}
