/*
 * Paints a chamfered button face that follows view state and can play a one-shot highlight sweep.
 * onBoundsChange builds every path and shader to fit the current bounds. draw then picks paints
 * from the pressed, enabled and focused flags that onStateChange records, and scales each paint by
 * the alpha from setAlpha. sheen runs an animator that moves mSheen from 0 to 1 and invalidates on
 * each frame; draw paints the band only while mSheen is not negative.
 */
package gg.melnonix.mobile.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.animation.PathInterpolator;

import androidx.core.content.ContextCompat;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.mods.Motion;

/**
 * The play button face: a chamfered gold gradient slab, optionally on a dark
 * socket, with pressed, disabled and focused states and a one-shot diagonal
 * highlight started via {@link #sheen(Context)}.
 */
public final class PlayButtonDrawable extends Drawable {

    /** Position of the gold 400 stop on the raised face gradient. */
    private static final float STOP = 0.38f;

    /**
     * Decides whether the socket is drawn and sets the inset, the chamfer size and where the focus
     * ring sits.
     */
    private final boolean mWithSocket;
    private final float mDensity;
    /**
     * Gap in px between the bounds and the face: 3dp with a socket, 0 without, so 6px at density
     * 2.
     */
    private final float mSocketInset;
    /**
     * Chamfer size in px: 11dp with a socket, 9dp without, so 22px or 18px at density 2.
     */
    private final float mCut;
    private final int mGold200;
    private final int mGold400;
    private final int mGold500;
    private final int mGold600;
    private final int mDisabled;
    /** Color of the dark bottom edge of the face. */
    private final int mInk;
    private final Paint mSocketPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFacePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSheenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFocusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mSocket = new Path();
    private final Path mFace = new Path();
    private final Path mFocusRing = new Path();
    private final RectF mFaceRect = new RectF();
    private final Matrix mSheenMatrix = new Matrix();
    /**
     * Content padding, which includes the socket inset; at density 2 with a socket it is
     * round(32+6)=38 horizontally and round(16+6)=22 vertically.
     */
    private final Rect mPadding;
    /**
     * These stay null until onBoundsChange runs.
     */
    private LinearGradient mFaceUp;
    private LinearGradient mFaceDown;
    private boolean mPressed;
    private boolean mEnabled = true;
    private boolean mFocused;
    /**
     * Sweep progress from 0 to 1; -1 means no band is drawn.
     */
    private float mSheen = -1f;
    private ValueAnimator mSheenAnimator;
    /**
     * Drawable alpha from 0 to 255, applied to each paint at draw time because draw overwrites
     * every paint's alpha on each pass.
     */
    private int mAlpha = 255;
    /** Alpha of the focus ring color at full drawable alpha. */
    private final int mFocusAlpha;

    /** @param withSocket false for the inline buttons, without the socket frame. */
    public PlayButtonDrawable(Context context, boolean withSocket) {
        mDensity = context.getResources().getDisplayMetrics().density;
        mWithSocket = withSocket;
        mSocketInset = withSocket ? 3f * mDensity : 0f;
        mCut = (withSocket ? 11 : 9) * mDensity;
        mGold200 = ContextCompat.getColor(context, R.color.projects_gold_200);
        mGold400 = ContextCompat.getColor(context, R.color.projects_gold_400);
        mGold500 = ContextCompat.getColor(context, R.color.projects_gold_500);
        mGold600 = ContextCompat.getColor(context, R.color.projects_gold_600);
        mDisabled = ContextCompat.getColor(context, R.color.projects_obsidian_700);
        mInk = ContextCompat.getColor(context, R.color.projects_ember_900);
        mFocusPaint.setStyle(Paint.Style.STROKE);
        mFocusPaint.setStrokeWidth(2f * mDensity);
        // Without a socket, the ring takes ember 900's RGB with its alpha forced to 0xD9; with a
        // socket, gold 300 is used as it is.
        mFocusPaint.setColor(withSocket
                ? ContextCompat.getColor(context, R.color.projects_gold_300)
                : ContextCompat.getColor(context, R.color.projects_ember_900) & 0xFFFFFF | 0xD9000000);
        // The paint's base alpha is saved so draw can scale it by mAlpha, because setAlpha on the
        // paint would otherwise lose it.
        mFocusAlpha = mFocusPaint.getAlpha();
        final int pad = Math.round(16 * mDensity + mSocketInset);
        final int padV = Math.round(8 * mDensity + mSocketInset);
        mPadding = new Rect(pad, padV, pad, padV);
    }

    /** Duration of the sheen sweep. */
    public static final long SHEEN_MS = 650;

    /**
     * Sweeps one diagonal highlight across the face. Does nothing when motion is
     * disabled.
     *
     * @return true iff the sheen animation started.
     */
    public boolean sheen(Context context) {
        // Returns without touching a running sweep.
        if (!Motion.enabled(context)) return false;
        // Cancelling also fires the old listener's onAnimationEnd, which resets mSheen before the
        // new sweep starts.
        if (mSheenAnimator != null) mSheenAnimator.cancel();
        mSheenAnimator = ValueAnimator.ofFloat(0f, 1f);
        mSheenAnimator.setDuration(SHEEN_MS);
        mSheenAnimator.setInterpolator(new PathInterpolator(0.45f, 0f, 0.25f, 1f));
        mSheenAnimator.addUpdateListener(anim -> {
            mSheen = (float) anim.getAnimatedValue();
            invalidateSelf();
        });
        mSheenAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs on a normal end and on cancel, so the band never stays on the face.
                mSheen = -1f;
                invalidateSelf();
            }
        });
        mSheenAnimator.start();
        return true;
    }

    /** Writes a rectangle with its top-left and bottom-right corners cut into {@code path}. */
    private static void chamfer(Path path, float left, float top, float right, float bottom, float cut) {
        // The cut is capped at half the shorter side so the diagonals cannot cross; a 40x30 rect
        // with cut 22 gets c=15.
        final float c = Math.min(cut, Math.min(right - left, bottom - top) / 2f);
        path.reset();
        // The path starts after the top-left cut and goes clockwise; the top-right and bottom-left
        // corners stay square.
        path.moveTo(left + c, top);
        path.lineTo(right, top);
        path.lineTo(right, bottom - c);
        path.lineTo(right - c, bottom);
        path.lineTo(left, bottom);
        path.lineTo(left, top + c);
        path.close();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // The socket's cut is larger by 0.6 of the inset so its diagonal roughly follows the
        // face's; at density 2 it is 22+3.6=25.6.
        chamfer(mSocket, bounds.left, bounds.top, bounds.right, bounds.bottom, mCut + mSocketInset * 0.6f);
        final float il = bounds.left + mSocketInset;
        final float it = bounds.top + mSocketInset;
        final float ir = bounds.right - mSocketInset;
        final float ib = bounds.bottom - mSocketInset;
        mFaceRect.set(il, it, ir, ib);
        chamfer(mFace, il, it, ir, ib, mCut);
        // with the socket the focus ring sits just outside the face, within the
        // socket; without it the ring is inset into the face.
        final float ring = mWithSocket
                ? -Math.min(2f * mDensity, mSocketInset - mDensity)
                : 3f * mDensity;
        // With a socket at density 2, ring = -min(4, 4) = -4, so the ring sits 4px outside the
        // face with cut 22+1.6; without one, ring = 6 and the cut is 18-2.4.
        chamfer(mFocusRing, il + ring, it + ring, ir - ring, ib - ring, mCut - ring * 0.4f);

        // the socket: a dark vertical gradient behind the face.
        mSocketPaint.setShader(new LinearGradient(0f, bounds.top, 0f, bounds.bottom,
                0xE63F0A0A, 0xF20A090C, Shader.TileMode.CLAMP));

        // raised: gold 200 at the top down to gold 600 at the foot.
        mFaceUp = new LinearGradient(0f, it, 0f, ib,
                new int[] {mGold200, mGold400, mGold500, mGold600},
                new float[] {0f, STOP, 0.62f, 1f},
                Shader.TileMode.CLAMP);
        // pressed: the whole gradient one shade darker.
        mFaceDown = new LinearGradient(0f, it, 0f, ib,
                new int[] {mGold400, mGold500, mGold600, mGold600},
                new float[] {0f, 0.35f, 0.80f, 1f},
                Shader.TileMode.CLAMP);

        // Band one third of the face wide, fading from clear to about 55% white and back, anchored
        // at x 0; draw moves it with the local matrix.
        mSheenPaint.setShader(new LinearGradient(0f, 0f, (ir - il) / 3f, 0f,
                new int[] {0x00FFFFFF, 0x8CFFFFFF, 0x00FFFFFF},
                new float[] {0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(Canvas canvas) {
        // Also keeps draw away from shaders that onBoundsChange has not built yet.
        if (getBounds().isEmpty()) return;

        if (mWithSocket) {
            mSocketPaint.setAlpha(mAlpha);
            canvas.drawPath(mSocket, mSocketPaint);
        }

        // Disabled is checked before pressed, so a disabled face ignores the pressed state.
        if (!mEnabled) {
            // disabled: flat fill, no gradient, edges or sheen.
            mFacePaint.setShader(null);
            mFacePaint.setColor(mDisabled);
            mFacePaint.setAlpha(mAlpha);
            canvas.drawPath(mFace, mFacePaint);
            return;
        }

        // White is set before the shader is applied, clearing the disabled color left on the
        // shared paint; setAlpha comes after because setColor resets the alpha.
        mFacePaint.setColor(0xFFFFFFFF);
        mFacePaint.setShader(mPressed ? mFaceDown : mFaceUp);
        mFacePaint.setAlpha(mAlpha);
        canvas.drawPath(mFace, mFacePaint);

        // The clip keeps the edge lines and the sheen inside the chamfered shape.
        final int save = canvas.save();
        canvas.clipPath(mFace);

        // a light line along the top edge and a dark ink band along the bottom.
        mEdgePaint.setColor(mPressed ? 0x40FFFFFF : 0x8CFFFFFF);
        // Scales the edge color's own alpha by the drawable alpha: with mAlpha 128 and 0x8C,
        // round(140*0.502)=70.
        mEdgePaint.setAlpha(Math.round(mEdgePaint.getAlpha() * (mAlpha / 255f)));
        canvas.drawRect(mFaceRect.left, mFaceRect.top, mFaceRect.right,
                mFaceRect.top + mDensity, mEdgePaint);
        mEdgePaint.setColor(mInk);
        // 0x59 (89) at full drawable alpha.
        mEdgePaint.setAlpha(Math.round(mAlpha / 255f * 0x59));
        canvas.drawRect(mFaceRect.left, mFaceRect.bottom - 2f * mDensity,
                mFaceRect.right, mFaceRect.bottom, mEdgePaint);

        if (mSheen >= 0f) {
            // a skewed highlight band travels from fully left of the face to fully right of it.
            final float bandW = mFaceRect.width() / 3f;
            final float travel = mFaceRect.width() + bandW * 2.8f;
            final float cx = mFaceRect.left - bandW * 1.4f + travel * mSheen;
            mSheenMatrix.reset();
            mSheenMatrix.setTranslate(cx, 0f);
            // The skew pivots on the face's centre row, so the band leans without shifting
            // sideways there.
            mSheenMatrix.postSkew(-0.32f, 0f, cx, mFaceRect.centerY());
            final Shader sheenShader = mSheenPaint.getShader();
            // The same shader is reused and only its local matrix is replaced, so no object is
            // allocated per frame.
            sheenShader.setLocalMatrix(mSheenMatrix);
            mSheenPaint.setShader(sheenShader);
            mSheenPaint.setAlpha(mAlpha);
            canvas.drawRect(mFaceRect, mSheenPaint);
        }

        // The clip is restored first so a ring drawn outside the face is not cut off.
        canvas.restoreToCount(save);
        if (mFocused) {
            mFocusPaint.setAlpha(Math.round(mFocusAlpha * (mAlpha / 255f)));
            canvas.drawPath(mFocusRing, mFocusPaint);
        }
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        // Any state missing from the set counts as false, so the face is disabled unless
        // state_enabled is present.
        boolean pressed = false;
        boolean enabled = false;
        boolean focused = false;
        for (int state : stateSet) {
            if (state == android.R.attr.state_pressed) pressed = true;
            else if (state == android.R.attr.state_enabled) enabled = true;
            else if (state == android.R.attr.state_focused) focused = true;
        }
        // Invalidates and returns true only when at least one flag changed.
        final boolean changed = pressed != mPressed || enabled != mEnabled || focused != mFocused;
        mPressed = pressed;
        mEnabled = enabled;
        mFocused = focused;
        if (changed) invalidateSelf();
        return changed;
    }

    @Override
    public boolean getPadding(Rect padding) {
        padding.set(mPadding);
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Only the face paint takes the filter; the socket, edges, sheen and ring are drawn
        // without it.
        mFacePaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because of the cut corners, the socket's translucent gradient and the
        // adjustable alpha.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean isStateful() {
        // Returning true makes the view pass its state changes on to onStateChange.
        return true;
    }
}
