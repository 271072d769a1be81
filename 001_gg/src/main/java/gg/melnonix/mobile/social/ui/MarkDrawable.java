package gg.melnonix.mobile.social.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.view.View;
import android.widget.TextView;

import gg.melnonix.mobile.social.MarkCatalog;
import gg.melnonix.mobile.social.MarkGeometry;

import java.lang.ref.WeakReference;

/**
 * A profile mark drawn from {@link MarkGeometry}: a filled outline with a white glyph on top, optionally followed by
 * a trailing drawable. When anchored to a {@link TextView}, the mark is shifted to sit beside the last line of text.
 */
public final class MarkDrawable extends Drawable {

    private final MarkGeometry.Drawing mDrawing;

    private final Path mOutline, mGlyph;
    private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint mGlyphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** The size the mark is drawn at, in px. */
    private final int mSize;
    /** Key, colour, glyph and shape of the mark, joined, to answer {@link #draws}. */
    private final String mLook;

    private int mAlpha = 255;

    /** Text view whose layout positions the mark; held weakly. */
    private WeakReference<TextView> mAnchor;

    /** Optional drawable drawn after the mark. */
    private Drawable mTrailing;

    private int mTrailingGap;

    /** Returns null when the mark has no drawing. */
    public static MarkDrawable of(MarkCatalog.Def def, int grid, float vary) {
        MarkGeometry.Drawing drawing
                = MarkGeometry.drawing(MarkGeometry.gridFor(grid), def.shape, def.glyph);
        if (drawing == null)
            return null;
        return new MarkDrawable(drawing, def.argb(), Math.round(grid * vary), lookOf(def));
    }

    private static String lookOf(MarkCatalog.Def def) {
        return def.key + "/" + def.color + "/" + def.glyph + "/" + def.shape;
    }

    private MarkDrawable(MarkGeometry.Drawing drawing, int argb, int size, String look) {
        mDrawing = drawing;
        mOutline = path(drawing.outline);
        mGlyph = path(drawing.glyph);
        mSize = size;
        mLook = look;
        mFill.setStyle(Paint.Style.FILL);
        mFill.setColor(argb);
        mGlyphPaint.setColor(0xFFFFFFFF);
        if (drawing.stroke > 0) {
            mGlyphPaint.setStyle(Paint.Style.STROKE);
            mGlyphPaint.setStrokeWidth(drawing.stroke);
            mGlyphPaint.setStrokeCap(Paint.Cap.ROUND);
            mGlyphPaint.setStrokeJoin(Paint.Join.ROUND);
        } else
            mGlyphPaint.setStyle(Paint.Style.FILL);
        setBounds(0, 0, size, size);
    }

    /** Whether this drawable already draws the given mark at the given size. */
    boolean draws(MarkCatalog.Def def, int grid) {
        return mSize == grid && mLook.equals(lookOf(def));
    }

    /** Sets the text view whose layout positions the mark; null clears it. */
    void anchor(TextView anchor) {
        mAnchor = anchor == null ? null : new WeakReference<>(anchor);
    }

    /**
     * Sets a drawable drawn after the mark, {@code gap} px away. Returns {@code false} when nothing changed.
     */
    boolean setTrailing(Drawable trailing, int gap) {
        if (trailing == null)
            gap = 0;
        if (trailing == mTrailing && gap == mTrailingGap)
            return false;
        mTrailing = trailing;
        mTrailingGap = gap;
        // Widen the bounds to cover the trailing drawable.
        setBounds(0, 0, getIntrinsicWidth(), mSize);
        return true;
    }

    /** Builds a {@link Path} from op-coded geometry: 0 move, 1 line, 2 quad, 3 cubic, anything else closes. */
    private static Path path(float[] geometry) {
        Path path = new Path();
        for (int i = 0; i < geometry.length; ) {
            int op = (int) geometry[i++];
            switch (op) {
            case 0:
                path.moveTo(geometry[i++], geometry[i++]);
                break;
            case 1:
                path.lineTo(geometry[i++], geometry[i++]);
                break;
            case 2:
                path.quadTo(geometry[i++], geometry[i++], geometry[i++], geometry[i++]);
                break;
            case 3:
                path.cubicTo(geometry[i++], geometry[i++], geometry[i++], geometry[i++], geometry[i++], geometry[i++]);
                break;
            default:
                path.close();
                break;
            }
        }
        return path;
    }

    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty())
            return;
        TextView anchor = mAnchor == null ? null : mAnchor.get();

        // In right-to-left layouts the mark sits at the right edge of the bounds.
        final boolean rtl = anchor != null
                && anchor.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        final float right = rtl ? bounds.right - mSize : bounds.left;

        // Shift the mark to follow the last line of the anchor's text.
        float dx = 0, dy = 0;
        if (anchor != null) {
            Layout layout = anchor.getLayout();
            if (layout != null && layout.getLineCount() > 0) {
                dx = shiftX(anchor, layout, right - bounds.left, rtl);
                dy = shiftY(anchor, layout);
            }
        }

        int restore = canvas.save();
        canvas.translate(right + dx, bounds.top + dy);
        float scale = (float) mSize / mDrawing.grid;
        canvas.scale(scale, scale);
        canvas.drawPath(mOutline, mFill);
        canvas.drawPath(mGlyph, mGlyphPaint);
        canvas.restoreToCount(restore);

        Drawable trailing = mTrailing;
        if (trailing != null) {
            // The trailing drawable sits on the edge opposite the mark, vertically centred on it.
            Rect ink = trailing.getBounds();
            float x = (rtl ? bounds.left : bounds.right - ink.width()) - ink.left;
            float y = bounds.top + (mSize - ink.height()) / 2f - ink.top;
            int save = canvas.save();
            canvas.translate(x, y);
            trailing.draw(canvas);
            canvas.restoreToCount(save);
        }

    }

    /**
     * Horizontal shift that moves the mark towards the end of the last text line, never past its resting position.
     */
    private float shiftX(TextView anchor, Layout layout, float slack, boolean rtl) {
        int last = layout.getLineCount() - 1;
        int gap = anchor.getCompoundDrawablePadding();
        int left = anchor.getCompoundPaddingLeft();

        if (rtl) {
            float inward = slack + anchor.getPaddingLeft();
            return Math.max(0f, left + layout.getLineLeft(last) - gap - mSize - inward);
        }
        float inward = slack + anchor.getWidth() - anchor.getPaddingRight() - getBounds().width();
        return Math.min(0f, left + layout.getLineRight(last) + gap - inward);
    }

    /** Vertical shift that centres the mark on the last text line rather than on the view; none for one line. */
    private static float shiftY(TextView anchor, Layout layout) {
        int last = layout.getLineCount() - 1;
        if (last == 0)
            return 0;
        float pad = anchor.getCompoundPaddingTop();
        float span = pad + (anchor.getHeight() - anchor.getCompoundPaddingBottom() - pad) / 2f;
        return anchor.getTotalPaddingTop() + (layout.getLineTop(last) + layout.getLineBottom(last)) / 2f - span;
    }


    public void setAlpha(int alpha) {
        if (alpha == mAlpha)
            return;
        mAlpha = alpha;
        mFill.setAlpha(alpha);
        mGlyphPaint.setAlpha(alpha);
        invalidateSelf();
    }

    public int getAlpha() {
        return mAlpha;
    }

    public void setColorFilter(ColorFilter filter) {
        mFill.setColorFilter(filter);
        mGlyphPaint.setColorFilter(filter);
        invalidateSelf();
    }

    public int getIntrinsicWidth() {
        Drawable trailing = mTrailing;
        return trailing == null
                ? mSize
                : mSize + mTrailingGap + trailing.getBounds().width();
    }

    public int getIntrinsicHeight() {
        return mSize;
    }

    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
