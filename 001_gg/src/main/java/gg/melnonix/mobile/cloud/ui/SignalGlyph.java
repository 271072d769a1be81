package gg.melnonix.mobile.cloud.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import gg.melnonix.mobile.cloud.CloudStatus;

/**
 * A pixel-art signal meter: five rising bars on a 15x8 grid, scaled by a whole
 * pixel unit and drawn without anti-aliasing.
 *
 * ONLINE lights all bars, PENDING lights the first two, OFFLINE dims them further
 * and lays a cross over them; any other signal shows dim bars.
 */
public final class SignalGlyph extends Drawable {

    private static final int W = 15;
    private static final int H = 8;

    private static final int LIT_FACE   = 0xFF5FCB8E;
    private static final int LIT_SHADE  = 0xFF1B6843;
    private static final int HOT_FACE   = 0xFFFAE5B3;
    private static final int HOT_SHADE  = 0xFFC9741A;
    private static final int DIM_FACE   = 0x33FFFFFF;
    private static final int DIM_SHADE  = 0x14FFFFFF;
    private static final int OFF_FACE   = 0x1FFFFFFF;
    private static final int OFF_SHADE  = 0x0DFFFFFF;
    private static final int CROSS_COLOR = 0xFFF0624D;

    // The offline cross, as grid cells.
    private static final int[][] CROSS = { {0, 0}, {4, 0}, {1, 1}, {3, 1}, {2, 2},
            {1, 3}, {3, 3}, {0, 4}, {4, 4} };

    private final Paint mPaint = new Paint();
    private int mAlpha = 255;
    private final int mUnit;
    private CloudStatus.Signal mSignal = CloudStatus.Signal.IDLE;

    public SignalGlyph(int unitPx) {
        mUnit = Math.max(1, unitPx);
        mPaint.setAntiAlias(false);
    }

    /** Repaints only when the signal actually changes. */
    public void setSignal(CloudStatus.Signal signal) {
        if (mSignal == signal) return;
        mSignal = signal;
        invalidateSelf();
    }

    @Override public int getIntrinsicWidth()  { return W * mUnit; }
    @Override public int getIntrinsicHeight() { return H * mUnit; }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        boolean pending = mSignal == CloudStatus.Signal.PENDING;
        boolean online = mSignal == CloudStatus.Signal.ONLINE;
        boolean muted = mSignal == CloudStatus.Signal.OFFLINE;
        for (int i = 0; i < 5; i++) {
            int face, shade;
            if (online) { face = LIT_FACE; shade = LIT_SHADE; }
            else if (pending && i < 2) { face = HOT_FACE; shade = HOT_SHADE; }
            else if (muted) { face = OFF_FACE; shade = OFF_SHADE; }
            else { face = DIM_FACE; shade = DIM_SHADE; }
            // Shade one cell right and down, then the face on top.
            cell(canvas, b, i * 3 + 1, 5 - i, 2, i + 3, shade);
            cell(canvas, b, i * 3, 4 - i, 2, i + 3, face);
        }
        // Offline: the cross goes over the bars.
        if (muted) {
            for (int[] c : CROSS) cell(canvas, b, c[0], c[1], 1, 1, CROSS_COLOR);
        }
    }

    private void cell(Canvas canvas, Rect b, int x, int y, int w, int h, int color) {
        mPaint.setColor(color);
        mPaint.setAlpha((color >>> 24) * mAlpha / 255);
        int l = b.left + x * mUnit;
        int t = b.top + y * mUnit;
        canvas.drawRect(l, t, l + w * mUnit, t + h * mUnit, mPaint);
    }

    @Override public void setAlpha(int alpha) { mAlpha = alpha; invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter cf) { mPaint.setColorFilter(cf); }
    @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
}
