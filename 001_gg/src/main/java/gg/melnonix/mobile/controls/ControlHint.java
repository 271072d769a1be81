/*
 * Draws one floating hint bubble inside its parent ViewGroup, sized to its wrapped text and placed
 * below or above an anchor key, with an optional action button under the text. show lays out the
 * text, measures the box, positions it with FrameLayout margins, animates it in or refreshes it in
 * place, and then schedules hideLater; release restarts that timer, and hide fades or drops the
 * view, after which settle clears the action. onTouchEvent tracks a finger on the button through
 * the shared press and fingerOnButton fields, onDraw reads press to sink and tint the button, and
 * performClick runs the action. show does nothing until the view has a parent.
 */
package gg.melnonix.mobile.controls;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;

import androidx.core.content.res.ResourcesCompat;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.mods.Motion;
import gg.melnonix.mobile.ui.Haptics;

import net.telvira.pojavlaunch.customcontrols.buttons.ControlInterface;

/**
 * A single reusable hint bubble drawn next to a control, optionally offering one action button.
 * {@link #show} repositions and refills it.
 */
public final class ControlHint extends View {

    /** The one thing the hint can offer: a label and what it does. */
    public static final class Action {
        /**
         * Drawn on the button and appended to the accessibility description and announcement.
         */
        public final String label;
        /**
         * Run by performClick when the button is tapped, or when the view is clicked through
         * accessibility, while the hint is showing.
         */
        public final Runnable run;

        public Action(String label, Runnable run) {
            this.label = label;
            this.run = run;
        }
    }


    /**
     * Lengths of the enter and exit animations, and how long a hint without an action stays before
     * hideLater runs.
     */
    static final long ENTER_MS = 160;
    static final long EXIT_MS = 110;
    static final long VISIBLE_MS = 2800;
    private static final long REFRESH_MS = 160;

    /** How long a hint that offers an action stays. */
    static final long ACTION_VISIBLE_MS = 6000;

    /** Fixed colours. */
    private static final int FILL = 0xF2121016;
    private static final int RING = 0x52F3EBDD;
    private static final int INK = 0xFFF3EBDD;
    private static final int GOLD = 0xFFF6D58E;
    private static final int BUTTON_FILL = 0x1FE89A2C;
    private static final int BUTTON_FILL_PRESSED = 0x47E89A2C;
    private static final int BUTTON_RING = 0xB3F6D58E;

    /** Ease-out-quint. */
    private static final Interpolator EASE_OUT = new PathInterpolator(0.23F, 1.0F, 0.32F, 1.0F);

    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint buttonPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint buttonFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint buttonRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path shape = new Path();
    private final Path buttonShape = new Path();
    private final RectF button = new RectF();
    /**
     * Display density; every size and touch distance in this class is multiplied by it, so they
     * are all in dp.
     */
    private final float dp;

    /**
     * The text currently laid out into text; show compares new hints against it to decide whether
     * to rebuild the layout.
     */
    private String shown = "";
    private StaticLayout text;
    /**
     * action is what the button runs, and actionShown keeps its label so that show can tell
     * whether the offered action changed.
     */
    private Action action;
    private String actionShown;
    /**
     * A single Runnable instance, so removeCallbacks can cancel the pending hide whether show,
     * release or the touch handler posted it.
     */
    private final Runnable hideLater = this::hide;
    /**
     * The logical state: show sets it and hide clears it first, so the view can still be VISIBLE
     * while it fades out with showing already false.
     */
    private boolean showing;
    /**
     * True while a press that began on the button is still within the slop; release does not start
     * the timer while it holds.
     */
    private boolean fingerOnButton;
    /**
     * The anchor of the current hint; show compares it with the new anchor to decide whether new
     * content is a refresh in the same place.
     */
    private View shownFor;

    /** 0 at rest, 1 pushed in - the button's sink. */
    private float press;
    /**
     * Kept so that a new press target can cancel the running animation and start again from the
     * current press value.
     */
    private ValueAnimator pressAnimator;


    public ControlHint(Context context) {
        super(context);
        dp = context.getResources().getDisplayMetrics().density;
        // Text sizes use scaledDensity so they follow the user's font-size setting, while shapes
        // and gaps use dp.
        float sp = context.getResources().getDisplayMetrics().scaledDensity;

        // Figtree where it loads; the system default (bold for the button) as the fallback.
        Typeface figtree = null;
        Typeface semibold = null;
        // getFont can throw when a font resource fails to load; catching RuntimeException keeps
        // the system fallbacks below in place.
        try {
            figtree = ResourcesCompat.getFont(context, R.font.figtree_regular);
            semibold = ResourcesCompat.getFont(context, R.font.figtree_semibold);
        } catch (RuntimeException ignored) {
        }
        if (figtree != null) textPaint.setTypeface(figtree);
        buttonPaint.setTypeface(semibold != null ? semibold : Typeface.DEFAULT_BOLD);

        textPaint.setTextSize(13 * sp);
        textPaint.setColor(INK);
        buttonPaint.setTextSize(13 * sp);
        buttonPaint.setColor(GOLD);

        fillPaint.setColor(FILL);
        ringPaint.setStyle(Paint.Style.STROKE);
        // The stroke is at least 1px, so the ring stays visible where dp is below 1.
        ringPaint.setStrokeWidth(Math.max(1, dp));
        ringPaint.setColor(RING);
        buttonRingPaint.setStyle(Paint.Style.STROKE);
        buttonRingPaint.setStrokeWidth(Math.max(1, dp));

        setWillNotDraw(false);

        // Not clickable or accessible until an action is offered; no system shadow.
        setClickable(false);
        setFocusable(false);
        setContentDescription(null);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        setOutlineProvider(null);
        // With the outline provider removed, elevation casts no shadow, while a translationZ of 12
        // pixels still draws the hint above siblings at a lower Z.
        setTranslationZ(12);
        // The view starts GONE, so it takes no layout space until the first show.
        setVisibility(GONE);
    }


    /**
     * Used by show when no action is offered and by settle; it restores the defaults set in the
     * constructor.
     */
    private void quiet() {
        setClickable(false);
        setFocusable(false);
        setContentDescription(null);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }


    /**
     * Only the action button takes touches. Once pressed, the finger may stray a small slop off the
     * button and still count as on it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false without an action, or once hide has begun, lets the parent offer the
        // touch to the views beneath.
        if (action == null || !showing) return false;

        // The 12dp of leeway applies only after the press has started; ACTION_DOWN tests with a
        // slop of zero.
        float slop = 12 * dp;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // onButton widens the button vertically to a 48dp target, so a 36dp button accepts
                // touches up to 6dp above and below it.
                if (!onButton(event.getX(), event.getY(), 0)) return false;

                // A press over a control key belongs to that key.
                if (overAKey(event.getX() + getLeft(), event.getY() + getTop())) return false;

                fingerOnButton = true;
                // Cancelling the pending hide keeps the hint from vanishing under the finger; a
                // hide is posted again only on a lift without a click, or on ACTION_CANCEL.
                removeCallbacks(hideLater);
                pressTo(1);
                Haptics.press(this);
                return true;
            }

            case MotionEvent.ACTION_MOVE: {
                boolean over = onButton(event.getX(), event.getY(), slop);
                // press animates only when the finger crosses the slop boundary, not on every
                // move.
                if (over != fingerOnButton) {
                    fingerOnButton = over;
                    pressTo(over ? 1 : 0);
                }
                return true;
            }

            case MotionEvent.ACTION_UP: {
                // The click fires only if the finger was still within the slop when it lifted.
                boolean fire = fingerOnButton;
                fingerOnButton = false;
                pressTo(0);
                if (fire) {
                    performClick();
                } else {
                    // The finger slid off before letting go: no click, and the hint stays for now.
                    postDelayed(hideLater, ACTION_VISIBLE_MS);
                }
                return true;
            }

            case MotionEvent.ACTION_CANCEL:
                fingerOnButton = false;
                pressTo(0);
                postDelayed(hideLater, ACTION_VISIBLE_MS);
                return true;

            // Other actions, such as extra pointers, are consumed with no effect once this view
            // owns the press.
            default:
                return true;
        }
    }


    /** Whether the point, in the parent's coordinates, lies over one of its visible control keys. */
    private boolean overAKey(float x, float y) {
        ViewGroup stage = (ViewGroup) getParent();
        if (stage == null) return false;
        for (int i = 0; i < stage.getChildCount(); i++) {
            View child = stage.getChildAt(i);
            // Only ControlInterface siblings count; the hint itself and every other kind of view
            // are skipped.
            if (child == this || !(child instanceof ControlInterface)) continue;
            // Keys that are hidden or fully transparent do not claim the press.
            if (child.getVisibility() != View.VISIBLE || child.getAlpha() <= 0) continue;
            // getX and getY include translation, so the test uses each key's drawn position; its
            // right and bottom edges are exclusive.
            if (x >= child.getX() && x < child.getX() + child.getWidth()
                    && y >= child.getY() && y < child.getY() + child.getHeight()) return true;
        }
        return false;
    }


    /** Runs the offered action, if any. */
    @Override
    public boolean performClick() {
        // super.performClick runs first, so click listeners and the accessibility click event
        // still fire even when no action is offered.
        super.performClick();
        // A click that arrives with no action, or after hide has started, does nothing and returns
        // false.
        if (action == null || !showing) return false;
        Haptics.confirm(this);
        action.run.run();
        return true;
    }


    private boolean onButton(float x, float y, float slop) {
        if (action == null) return false;
        // gap pads the button to a touch area at least 48dp tall: with a 36dp button it is 6dp on
        // each side, and it is 0 for a button 48dp or taller.
        float gap = Math.max(0, (48 * dp - button.height()) / 2);
        return x >= button.left - slop && x <= button.right + slop
                && y >= button.top - gap - slop && y <= button.bottom + gap + slop;
    }


    private void pressTo(float target) {
        if (pressAnimator != null) pressAnimator.cancel();
        // With motion off, press jumps straight to the target and the view redraws.
        if (!Motion.enabled(getContext())) {
            press = target;
            invalidate();
            return;
        }
        pressAnimator = ValueAnimator.ofFloat(press, target);
        // Pressing in (a target above the current value) takes 90ms, and letting go takes 160ms.
        pressAnimator.setDuration(target > press ? 90 : 160);
        pressAnimator.setInterpolator(EASE_OUT);
        pressAnimator.addUpdateListener(v -> {
            // Each frame stores the value in press and invalidates, because onDraw reads press for
            // the button's scale and colours.
            press = (float) v.getAnimatedValue();
            invalidate();
        });
        pressAnimator.start();
    }


    /**
     * Fills the hint with {@code hint} and places it by {@code anchor}, with no action.
     */
    public void show(View anchor, RectF anchorRect, String hint, boolean sticky) {
        show(anchor, anchorRect, hint, sticky, null);
    }


    /**
     * @param sticky stays until hidden or released instead of fading on a timer.
     * @param action offers one thing to do from here; the hint then stays longer.
     */
    public void show(View anchor, RectF anchorRect, String hint, boolean sticky, Action action) {
        ViewGroup stage = (ViewGroup) getParent();
        // Needs a parent, which supplies the stage bounds and the keys, and a non-empty hint;
        // otherwise the call is ignored and the current state stays as it is.
        if (stage == null || hint == null || hint.isEmpty()) return;

        // wasShowing is false during a fade-out, because showing is already false then, so showing
        // the hint again during its exit replays the enter animation.
        boolean wasShowing = showing && getVisibility() == View.VISIBLE;
        String actionLabel = action == null ? null : action.label;
        boolean samePlace = wasShowing && anchor == shownFor;
        // changed compares both the text and the action label with the last ones shown, counting a
        // null label and a non-null label as different.
        boolean changed = !hint.equals(shown)
                || (actionLabel == null ? actionShown != null : !actionLabel.equals(actionShown));

        int gap = Math.round(12 * dp);
        int pad = Math.round(12 * dp);
        int padY = Math.round(9 * dp);
        int minText = Math.round(120 * dp);
        // maxWidth is the text width: the box is at most 336dp, or the stage less a gap on each
        // side, minus the padding; at dp 2 on a 600px stage, min(672, 552) = 552, less 48, gives
        // 504.
        int maxWidth = Math.min(Math.round(336 * dp), stage.getWidth() - gap * 2) - pad * 2;

        // The layout is rebuilt only for new text, so a repeated hint keeps the wrap width it was
        // first laid out with.
        if (text == null || !hint.equals(shown)) {
            // The wrap width is at least 120dp even when maxWidth is smaller.
            text = layout(hint, Math.max(minText, maxWidth));
            shown = hint;
        }
        this.action = action;
        this.actionShown = actionLabel;

        // The box hugs the widest real line rather than the wrap width, so a short hint gets a
        // narrow bubble.
        int width = Math.round(widest(text));
        int height = text.getHeight();

        if (action != null) {
            // The button is 96dp wide, or the label plus 14dp on each side if that is wider; it
            // sits 10dp under the text, is 36dp tall, and its rect is in this view's coordinates.
            float buttonWidth = Math.max(96 * dp, buttonPaint.measureText(action.label) + 28 * dp);
            float buttonTop = padY + height + 10 * dp;
            button.set(pad, buttonTop, pad + buttonWidth, buttonTop + 36 * dp);
            width = Math.max(width, Math.round(buttonWidth));
            // Height grows by the gap and the button, so boxHeight below covers both.
            height += Math.round(10 * dp + 36 * dp);

            // With an action the hint becomes clickable and is exposed to accessibility.
            setClickable(true);
            setFocusable(true);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            // Newlines become spaces so that the description reads as one line.
            setContentDescription(hint.replace('\n', ' ') + " " + action.label);
        } else {
            button.setEmpty();
            quiet();
        }

        int boxWidth = width + pad * 2;
        int boxHeight = height + padY * 2;

        // Below the anchor when it fits, otherwise above it.
        float anchorX = anchor.getX();
        float below = anchorRect.bottom + 8 * dp;
        // Example: with the anchor bottom at 500, dp 2, boxHeight 100 and a stage 700 high, 516 +
        // 100 = 616 fits within 676, so the box goes below, with its top at 516.
        boolean fitsBelow = below + boxHeight <= stage.getHeight() - gap;

        // left starts at the anchor's left edge and is clamped between gap and stage width - gap -
        // boxWidth; Math.max is applied last, so on a stage narrower than the box it stays at gap.
        int left = Math.round(Math.max(gap, Math.min(anchorX, stage.getWidth() - gap - boxWidth)));
        int top = Math.round(fitsBelow
                ? anchorRect.bottom + 8 * dp
                : anchorRect.top - 8 * dp - boxHeight);

        // Existing FrameLayout params are reused and changed in place, or new ones are made; the
        // position is set as margins under START|TOP gravity.
        FrameLayout.LayoutParams params = getLayoutParams() instanceof FrameLayout.LayoutParams
                ? (FrameLayout.LayoutParams) getLayoutParams()
                : new FrameLayout.LayoutParams(boxWidth, boxHeight);
        params.width = boxWidth;
        params.height = boxHeight;
        params.gravity = Gravity.START | Gravity.TOP;
        params.leftMargin = left;
        params.topMargin = top;
        setLayoutParams(params);

        // bringToFront moves the hint to the end of the parent's child order so that it draws over
        // the keys.
        bringToFront();
        invalidate();

        // Cancelling here skips the end action of an exit fade still running, so that fade cannot
        // set the view GONE afterwards.
        animate().cancel();
        setVisibility(VISIBLE);
        showing = true;
        shownFor = anchor;

        boolean animate = Motion.enabled(getContext());
        // The enter animation plays only for a fresh appearance with motion on; in every other
        // case the transforms reset to rest.
        if (!wasShowing && animate) {
            // Grows out of the key it explains.
            float cx = anchorX + anchor.getWidth() / 2f - left;
            setPivotX(Math.max(0, Math.min(boxWidth, cx)));
            setPivotY(fitsBelow ? 0 : boxHeight);
            setAlpha(0f);
            setScaleX(0.96f);
            setScaleY(0.96f);
            // The box starts 4dp toward the anchor and slides into place.
            setTranslationY((fitsBelow ? -4 : 4) * dp);

            animate()
                    .alpha(1f).scaleX(1f).scaleY(1f).translationY(0)
                    .setDuration(ENTER_MS)
                    .setInterpolator(EASE_OUT)
                    .withLayer();
        } else {
            rest();
            // New content for the same anchor: a brief dip so the change is noticed.
            if (samePlace && changed && animate) {
                setAlpha(0.55f);
                animate().alpha(1f).setDuration(ENTER_MS).setInterpolator(EASE_OUT).withLayer();
            }
        }

        // Announced only when it newly appears or its content changed.
        if (!wasShowing || changed) {
            // Showing the same content again stays silent for accessibility.
            announceForAccessibility(action == null ? hint : hint + " " + action.label);
        }

        // Any earlier timer is replaced; a sticky hint gets none, so release or hide must end it.
        removeCallbacks(hideLater);
        if (!sticky) {
            postDelayed(hideLater, action != null ? ACTION_VISIBLE_MS : VISIBLE_MS);
        }
    }


    /** Starts the fade timer, unless the finger is on the action button. */
    public void release() {
        // While the finger holds the button nothing is posted; the touch handler posts the hide
        // itself on a lift without a click, or on a cancel.
        if (!showing || fingerOnButton) return;
        removeCallbacks(hideLater);
        postDelayed(hideLater, action != null ? ACTION_VISIBLE_MS : VISIBLE_MS);
    }


    public void hide() {
        removeCallbacks(hideLater);
        if (!showing) return;
        // Clearing showing first lets the fade's end action detect a show that came in during the
        // fade.
        showing = false;
        shownFor = null;
        fingerOnButton = false;
        animate().cancel();

        // The hint fades only when motion is on and the view is actually VISIBLE; otherwise it is
        // dropped at once.
        if (Motion.enabled(getContext()) && getVisibility() == View.VISIBLE) {
            animate()
                    .alpha(0f).scaleX(0.98f).scaleY(0.98f)
                    .setDuration(EXIT_MS)
                    .setInterpolator(EASE_OUT)
                    .withLayer()
                    // Only drop it if nothing re-showed it meanwhile.
                    .withEndAction(() -> {
                        if (!showing) {
                            setVisibility(GONE);
                            rest();
                            // settle runs only after the fade, so the button is still drawn while
                            // the hint fades out.
                            settle();
                        }
                    });
        } else {
            setVisibility(GONE);
            rest();
            settle();
        }
    }


    /** Clears the offered action and takes the view out of touch and accessibility again. */
    private void settle() {
        action = null;
        actionShown = null;
        // press goes back to 0 so the next action button starts unpressed.
        press = 0;
        quiet();
    }


    /**
     * Used by the show path without an enter animation and by the last step of hide, so the next
     * appearance starts from neutral transforms.
     */
    private void rest() {
        setAlpha(1f);
        setScaleX(1f);
        setScaleY(1f);
        setTranslationY(0);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Insetting by half the stroke keeps the ring's full width inside the view bounds.
        float inset = ringPaint.getStrokeWidth() / 2f;
        // The returned array is read as x,y pairs: the first pair starts the path and each later
        // pair adds a line to it.
        float[] outline = ControlStyle.outline(w, h, 6 * dp, inset);
        shape.reset();
        shape.moveTo(outline[0], outline[1]);
        for (int i = 2; i < outline.length; i += 2) shape.lineTo(outline[i], outline[i + 1]);
        shape.close();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until a show has built a layout.
        if (text == null) return;

        canvas.drawPath(shape, fillPaint);
        canvas.drawPath(shape, ringPaint);

        int save = canvas.save();
        // These are the same 12dp and 9dp that show uses for pad and padY, so the two must change
        // together.
        canvas.translate(12 * dp, 9 * dp);
        text.draw(canvas);
        canvas.restoreToCount(save);

        if (action == null || button.isEmpty()) return;

        save = canvas.save();
        // Sinks with the finger, scaled about its centre.
        float scale = Motion.enabled(getContext()) ? 1f - 0.04f * press : 1f;
        canvas.scale(scale, scale, button.centerX(), button.centerY());

        float inset = buttonRingPaint.getStrokeWidth() / 2f;
        // The button outline is rebuilt on every frame, and its points are offset by the button's
        // left and top.
        float[] outline = ControlStyle.outline(button.width(), button.height(), 7 * dp, inset);
        buttonShape.reset();
        buttonShape.moveTo(button.left + outline[0], button.top + outline[1]);
        for (int i = 2; i < outline.length; i += 2) {
            buttonShape.lineTo(button.left + outline[i], button.top + outline[i + 1]);
        }
        buttonShape.close();

        // ControlStyle.mix gets press as its weight between the resting and pressed colours.
        buttonFillPaint.setColor(ControlStyle.mix(BUTTON_FILL, BUTTON_FILL_PRESSED, press));
        buttonRingPaint.setColor(ControlStyle.mix(BUTTON_RING, GOLD, press));
        canvas.drawPath(buttonShape, buttonFillPaint);
        canvas.drawPath(buttonShape, buttonRingPaint);

        Paint.FontMetrics metrics = buttonPaint.getFontMetrics();
        // Subtracting half of ascent plus descent centres the glyphs vertically; ascent is
        // negative, so the baseline falls below centerY.
        float baseline = button.centerY() - (metrics.ascent + metrics.descent) / 2;
        float textWidth = buttonPaint.measureText(action.label);
        canvas.drawText(action.label, button.centerX() - textWidth / 2, baseline, buttonPaint);
        canvas.restoreToCount(save);
    }


    private StaticLayout layout(String copy, int width) {
        // From API 23 the builder gives balanced line breaks and a four-line cap; the older
        // constructor has no line cap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return StaticLayout.Builder.obtain(copy, 0, copy.length(), textPaint, width)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setLineSpacing(2 * dp, 1f)
                    .setIncludePad(false)
                    .setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED)
                    .setMaxLines(4)
                    .build();
        }
        return new StaticLayout(copy, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 2 * dp, false);
    }


    private static float widest(StaticLayout layout) {
        float widest = 0;
        for (int i = 0; i < layout.getLineCount(); i++) {
            widest = Math.max(widest, layout.getLineWidth(i));
        }
        // Rounding up keeps the box from cutting off the last partial pixel of a line.
        return (float) Math.ceil(widest);
    }


    @Override
    public boolean hasOverlappingRendering() {
        // Returning true makes alpha fades composite the fill, ring, text and button as one layer
        // rather than fading each draw on its own.
        return true;
    }
}
