package gg.melnonix.mobile.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import gg.melnonix.mobile.R;

/**
 * The focus look for keyboard/D-pad navigation: one stroked line around the
 * focused control, drawn in an overlay on the content root and hidden in touch
 * mode.
 *
 * <p>Controls that draw their own focus appearance are left alone. Otherwise the
 * ring follows the control's rect, a tagged or ripple-derived circle, or a
 * chamfered outline for {@link ChamferDrawable} backgrounds.
 */
public final class FocusRing implements ViewTreeObserver.OnGlobalFocusChangeListener,
        ViewTreeObserver.OnTouchModeChangeListener, ViewTreeObserver.OnPreDrawListener {

    private final ViewGroup mRoot;
    private final Ring mRing;
    /**
     * Reused on every place() call, which runs each frame, to avoid allocating while drawing.
     */
    private final int[] mRootAt = new int[2];
    private final int[] mViewAt = new int[2];
    private final Rect mRect = new Rect();
    private View mTarget;

    private FocusRing(final ViewGroup root) {
        mRoot = root;
        mRing = new Ring(root);
    }

    /** Install on the content frame of an Activity. */
    public static void attach(final Activity activity) {
        attach(activity.findViewById(android.R.id.content));
    }

    /** Install on a dialog's content frame. */
    public static void attach(final Dialog dialog) {
        attach(dialog.findViewById(android.R.id.content));
    }

    /** Adds the ring overlay and registers the listeners on the frame. */
    private static void attach(final View frame) {
        // A missing or non-group frame installs nothing.
        if (!(frame instanceof ViewGroup)) {
            return;
        }
        final FocusRing ring = new FocusRing((ViewGroup) frame);
        final ViewTreeObserver observer = frame.getViewTreeObserver();
        observer.addOnGlobalFocusChangeListener(ring);
        observer.addOnTouchModeChangeListener(ring);
        observer.addOnPreDrawListener(ring);
        // The overlay draws after the frame's children, so the ring sits on top of the focused
        // control.
        frame.getOverlay().add(ring.mRing);
    }

    @Override
    public void onGlobalFocusChanged(final View oldFocus, final View newFocus) {
        // newFocus is null when focus leaves the tree, and place() then hides the ring.
        mTarget = newFocus;
        place();
    }

    @Override
    public void onTouchModeChanged(final boolean inTouchMode) {
        place();
    }

    @Override
    public boolean onPreDraw() {
        // Scroll, layout and transforms move the target without moving focus.
        if (mTarget != null && !mRoot.isInTouchMode()) {
            place();
        }
        // Returning true never cancels the pending draw.
        return true;
    }

    private void place() {
        final View target = mTarget;
        if (target == null || mRoot.isInTouchMode() || !target.isShown()
                || !target.isFocused() || target.getWidth() == 0
                || ownsFocusLook(target)) {
            mRing.hide();
            return;
        }
        mRoot.getLocationInWindow(mRootAt);
        target.getLocationInWindow(mViewAt);
        // Overlay coordinates are relative to the root, so the window positions are subtracted.
        final int left = mViewAt[0] - mRootAt[0], top = mViewAt[1] - mRootAt[1];
        // Follow the drawn size, including the current scale.
        mRect.set(left, top,
                left + Math.round(target.getWidth() * target.getScaleX()),
                top + Math.round(target.getHeight() * target.getScaleY()));
        // Done on each placement, since focus can land on any control.
        if (Build.VERSION.SDK_INT >= 26 && target.getDefaultFocusHighlightEnabled()) {
            // The platform highlight is replaced by this ring.
            target.setDefaultFocusHighlightEnabled(false);
        }
        // A tagged shape wins over one derived from a ripple.
        final Shape explicit = target.getTag(R.id.projects_focus_shape) instanceof Shape
                ? (Shape) target.getTag(R.id.projects_focus_shape) : null;
        final Shape round = explicit != null ? explicit : roundShape(target);
        if (round != null) {
            mRect.inset(round.insetHorizontal, round.insetVertical);
        }
        // A chamfer is only drawn when there is no circle; -1 tells show() to use the default
        // corner radius.
        mRing.show(mRect,
                round == null && chamfered(target),
                round == null ? -1f : round.radius);
    }

    /**
     * Whether the view draws its own focus appearance: EditText, or a background
     * that is a {@link PlayButtonDrawable} or a state list keyed on
     * state_focused (also inside an {@link InsetDrawable}).
     */
    static boolean ownsFocusLook(final View target) {
        // EditText is treated as drawing its own focus state.
        if (target instanceof EditText) {
            return true;
        }
        return drawsFocus(target.getBackground());
    }

    private static boolean drawsFocus(final Drawable drawable) {
        if (drawable == null) {
            return false;
        }
        if (drawable instanceof PlayButtonDrawable) {
            return true;
        }
        if (drawable instanceof InsetDrawable) {
            return drawsFocus(((InsetDrawable) drawable).getDrawable());
        }
        if (drawable instanceof StateListDrawable) {
            // A state keyed on state_focused draws the focused appearance itself.
            return hasFocusedState((StateListDrawable) drawable);
        }
        return false;
    }

    private static boolean hasFocusedState(final StateListDrawable drawable) {
        try {
            final int editions;
            // These accessors are public from API 29; older releases reach them by reflection. Any
            // failure counts as no focused state, so the ring is drawn.
            if (Build.VERSION.SDK_INT >= 29) {
                editions = drawable.getStateCount();
            } else {
                editions = (int) StateListDrawable.class
                        .getMethod("getStateCount")
                        .invoke(drawable);
            }
            for (int index = 0; index < editions; index++) {
                final int[] states;
                if (Build.VERSION.SDK_INT >= 29) {
                    states = drawable.getStateSet(index);
                } else {
                    states = (int[]) StateListDrawable.class
                            .getMethod("getStateSet", int.class)
                            .invoke(drawable, index);
                }
                if (states == null) {
                    continue;
                }
                for (final int state : states) {
                    if (state == android.R.attr.state_focused) {
                        return true;
                    }
                }
            }
        } catch (final ReflectiveOperationException
                | RuntimeException ignored) {
            return false;
        }
        return false;
    }

    /** A circle inside the view's rect: insets to it and its radius. */
    public static final class Shape {
        final float radius;
        final int insetHorizontal;
        final int insetVertical;

        public Shape(final int insetHorizontal, final int insetVertical,
              final float radius) {
            this.insetHorizontal = insetHorizontal;
            this.insetVertical = insetVertical;
            this.radius = radius;
        }
    }

    /**
     * The circle of a view whose background is a {@link RippleDrawable} without
     * layers, or null for anything else. The radius is the ripple's own when it
     * is readable and fits, else the largest circle that fits the bounds.
     */
    static Shape roundShape(final View target) {
        final Drawable host = target.getBackground();
        if (!(host instanceof RippleDrawable)) {
            return null;
        }
        final RippleDrawable ripple = (RippleDrawable) host;
        if (ripple.getNumberOfLayers() > 0) {
            return null;
        }
        final int width = target.getWidth(), height = target.getHeight();
        // The largest fitting circle. For example, a 48×40 view gives radius 20, so the insets are
        // 4 and 0.
        final int radius = Math.min(width, height) / 2;
        final int mask = Build.VERSION.SDK_INT >= 23 ? ripple.getRadius() : -1;
        // The ripple's own radius is used only when it is positive and fits inside the view.
        final int shown = mask > 0 && mask <= radius ? mask : radius;
        return new Shape(width / 2 - shown, height / 2 - shown, shown);
    }

    /** Whether the control's background is a {@link ChamferDrawable}. */
    private static boolean chamfered(final View target) {
        Drawable drawable = target.getBackground();
        if (drawable instanceof InsetDrawable) {
            drawable = ((InsetDrawable) drawable).getDrawable();
        }
        if (drawable instanceof StateListDrawable) {
            // The drawable for the current state decides whether the ring is chamfered.
            drawable = drawable.getCurrent();
        }
        return drawable instanceof ChamferDrawable;
    }

    /** Overlay drawable that strokes one path. */
    private static final class Ring extends Drawable {

        private final View mHost;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mPath = new Path();
        private final RectF mBox = new RectF();
        /** Size of the chamfer cut at the ring's corners. */
        private final float mCut;
        private final float mRadius;
        /** Space between the control's bounds and the stroke. */
        private final float mGap;
        private final float mStroke;
        private boolean mShown;
        private boolean mChamfer;
        private float mRound;

        Ring(final View host) {
            mHost = host;
            final float density = host.getResources().getDisplayMetrics().density;
            mStroke = 2f * density;
            mGap = 2f * density;
            mRadius = 10f * density;
            mCut = 9f * density;
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(mStroke);
            mPaint.setColor(ContextCompat.getColor(host.getContext(),
                    R.color.projects_gold_300));
        }

        void show(final Rect rect, final boolean chamfer,
                  final float roundInk) {
            // The stroke is centered on the path, so the inner edge sits mGap outside the control.
            // At density 2, outset is 4 + 2 = 6 px.
            final float outset = mGap + mStroke / 2f;
            final float edge = mStroke / 2f;
            // Clamped to the host so a control at the edge keeps its whole stroke visible.
            final float left = Math.max(edge, rect.left - outset);
            final float top = Math.max(edge, rect.top - outset);
            final float right = Math.min(mHost.getWidth() - edge, rect.right + outset);
            final float bottom = Math.min(mHost.getHeight() - edge, rect.bottom + outset);
            // Negative: no circle, use the default corner radius.
            final float round = roundInk < 0f ? mRadius
                    : roundInk + outset;
            // onPreDraw calls this every frame. Rebuilding and invalidating unchanged geometry
            // would schedule another frame each time.
            if (mShown && chamfer == mChamfer && round == mRound
                    && mBox.left == left && mBox.top == top
                    && mBox.right == right && mBox.bottom == bottom) {
                return;
            }
            mBox.set(left, top, right, bottom);
            mChamfer = chamfer;
            mRound = round;
            mShown = true;
            mPath.reset();
            if (chamfer) {
                // Cuts the top-left and bottom-right corners, clamped so the
                // cuts never cross on a small box.
                final float cut = Math.min(mCut + outset,
                        Math.min(right - left, bottom - top) / 2f);
                mPath.moveTo(left + cut, top);
                mPath.lineTo(right, top);
                mPath.lineTo(right, bottom - cut);
                mPath.lineTo(right - cut, bottom);
                mPath.lineTo(left, bottom);
                mPath.lineTo(left, top + cut);
                mPath.close();
            } else {
                // Never fillet past half the short side.
                final float fillet = Math.min(round,
                        Math.min(right - left, bottom - top) / 2f);
                mPath.addRoundRect(mBox, fillet, fillet, Path.Direction.CW);
            }
            // Bounds span the whole host so the path can lie anywhere in it.
            setBounds(0, 0, mHost.getWidth(), mHost.getHeight());
            invalidateSelf();
        }

        void hide() {
            if (!mShown) {
                return;
            }
            mShown = false;
            invalidateSelf();
        }

        @Override
        public void draw(final Canvas canvas) {
            if (mShown) {
                canvas.drawPath(mPath, mPaint);
            }
        }

        @Override
        public void setAlpha(final int alpha) {
            mPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(final ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Only a stroke is drawn, so most pixels stay see-through.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
