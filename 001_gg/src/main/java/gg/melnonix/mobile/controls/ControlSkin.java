/*
 * Draws one custom control's face and eases it between states. attach creates a skin once per
 * view, and update copies colours, stroke, corner, glyph and label from the control data, marking
 * the label sizes stale when text or glyph changes. The state setters record boolean targets and
 * call kick, which either snaps the channels to their targets under reduced motion or invalidates
 * the view. Each draw advances the five eased channels by elapsed time and rebuilds the cached
 * outline only when its inputs change. It then layers fill, ring, glyphs and label under a press
 * scale, and asks for another frame while any channel is still moving.
 */
package gg.melnonix.mobile.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextPaint;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ResourcesCompat;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.mods.Motion;

import net.telvira.pojavlaunch.customcontrols.ControlData;

/**
 * Real-time visuals for one button.
 *
 * Draws the skinned face of a custom control: chamfered fill and outline, a centred glyph that can
 * cross-fade to an alternate glyph, and a fitted label that can switch to an alternate label,
 * easing between the press, hold, on, alt and unavailable states.
 */
public final class ControlSkin {

    /**
     * Density, scaled density and the reduced-motion choice are read once here, so a skin keeps
     * the motion setting it was built with; the mitre join keeps the chamfered corners of the ring
     * sharp.
     */
    private ControlSkin(View view) {
        this.view = view;
        Context context = view.getContext();
        dp = context.getResources().getDisplayMetrics().density;
        sp = context.getResources().getDisplayMetrics().scaledDensity;
        motion = Motion.enabled(context);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeJoin(Paint.Join.MITER);
        labelPaint.setTypeface(typeface(context));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setLetterSpacing(0.04f);
    }

    /**
     * Creates or updates the skin of a control that carries an icon; returns null when it has none.
     * {@code uppercase} uppercases the drawn label.
     */
    public static ControlSkin attach(View view, ControlSkin existing, ControlData data, boolean uppercase) {
        // Returns null even when an existing skin is passed in, as soon as the data or its icon is
        // null.
        if (data == null || data.icon == null) return null;
        ControlSkin skin = existing != null ? existing : new ControlSkin(view);
        skin.update(data, uppercase);
        return skin;
    }

    /**
     * The font is loaded once into a static shared by every skin; a missing font or a
     * RuntimeException falls back to bold default, and that fallback is cached too, so loading is
     * never retried.
     */
    private static Typeface typeface(Context context) {
        if (sTypeface == null) {
            try {
                sTypeface = ResourcesCompat.getFont(context, R.font.figtree_semibold);
            } catch (RuntimeException ignored) { sTypeface = null; }
            if (sTypeface == null) sTypeface = Typeface.DEFAULT_BOLD;
        }
        return sTypeface;
    }

    private static Typeface sTypeface;

    private final View view;
    private final float dp, sp;
    private final boolean motion;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private final Path shape = new Path();
    /**
     * The -1 sentinels cannot match a real size, which forces the first draw to build the path.
     */
    private int shapeW = -1, shapeH = -1;
    private float shapeCorner = -1, shapeStroke = -1;

    private int baseFill, baseRing;
    private float ringDp, corner;

    /**
     * Empty strings rather than null let update and setAlt compare with equals without null
     * checks.
     */
    private String glyphName = "", label = "";
    private String altGlyphName = "", altLabel = "";
    private Drawable glyph;
    private Drawable altGlyph;
    // Last tint applied, so a glyph is only re-tinted when the ink changes.
    private int glyphInk;
    /**
     * False means the drawable has not been tinted yet, so the next draw tints it whatever
     * glyphInk holds.
     */
    private boolean glyphInked;
    private int altGlyphInk;
    private boolean altGlyphInked;

    /**
     * fittedW of -1 marks the fitted label sizes as stale; draw compares it with the current width
     * and height.
     */
    private int fittedW = -1, fittedH = -1;
    private float labelPx;
    private float altLabelPx;

    /**
     * Eased channels from 0 to 1 that each chase the matching boolean target below.
     */
    private float press, hold, on, alt, dim;
    /**
     * Zero means no animation is under way; step then treats the frame as 16 ms long.
     */
    private long lastFrame;
    private boolean pressTo, holdTo, onTo, altTo, dimTo;

    /* ---- state in --------------------------------------------------------------------------- */

    private void update(ControlData data, boolean uppercase) {
        baseFill = data.bgColor;
        baseRing = data.strokeColor;
        // Negative widths clamp to 0, and draw skips the ring entirely at 0.
        ringDp = Math.max(0f, data.strokeWidth);
        corner = data.cornerRadius;

        // Icon names outside ControlStyle.GLYPHS are treated as the empty name.
        String icon = ControlStyle.knownGlyph(data.icon) ? data.icon : "";
        if (!icon.equals(glyphName)) {
            glyphName = icon;
            glyph = load(icon);
            // The newly loaded drawable carries no tint, so the next draw must tint it.
            glyphInked = false;
            fittedW = -1; // re-fit
        }

        String text = ControlStyle.labelText(data.name, uppercase);
        if (!text.equals(label)) {
            label = text;
            fittedW = -1; // re-fit
        }

        // TalkBack reads the control by its label.
        view.setContentDescription(label);
        view.invalidate();
    }

    private Drawable load(String name) {
        int res = ControlGlyphs.drawable(name);
        // A resource id of 0 yields no glyph; draw then centres the label alone.
        if (res == 0) return null;
        Drawable drawable = AppCompatResources.getDrawable(view.getContext(), res);
        // Mutated so tinting never touches the shared drawable state.
        return drawable == null ? null : drawable.mutate();
    }

    public void setPressed(boolean on) {
        // A repeated value does nothing, so no extra frames are scheduled.
        if (pressTo == on) return;
        pressTo = on;
        kick();
    }

    public void setHeld(boolean on) {
        if (holdTo == on) return;
        holdTo = on;
        kick();
    }

    public void setOn(boolean on) {
        if (onTo == on) return;
        onTo = on;
        kick();
    }

    public void setUnavailable(boolean on) {
        if (dimTo == on) return;
        dimTo = on;
        kick();
    }

    /** Sets the alternate glyph and label and whether they are shown; {@code text} may be null. */
    public void setAlt(boolean on, String name, String text) {
        // name must be non-null because equals is called on it; the alternate glyph reloads only
        // when the name changes.
        if (!name.equals(altGlyphName)) {
            altGlyphName = name;
            altGlyph = load(name);
            altGlyphInked = false;
        }
        if (text == null) text = "";
        if (!text.equals(altLabel)) {
            altLabel = text;
            fittedW = -1; // re-fit
        }
        // When visibility is unchanged, a new glyph or label still needs a redraw, even though no
        // animation starts.
        if (altTo == on) {
            view.invalidate();
            return;
        }
        altTo = on;
        kick();
    }

    /* ---- animation -------------------------------------------------------------------------- */

    private void kick() {
        // Under reduced motion every channel jumps straight to its target.
        if (!motion) { settle(); return; }
        // The clock is seeded only when idle, dated one nominal frame back, so the first step
        // measures time from this call.
        if (lastFrame == 0) lastFrame = SystemClock.uptimeMillis() - 16;
        view.invalidate();
    }

    /** Snap every channel to the target state — reduced motion and a freshly bound view. */
    public void settle() {
        press = pressTo ? 1f : 0f;
        hold = holdTo ? 1f : 0f;
        on = onTo ? 1f : 0f;
        alt = altTo ? 1f : 0f;
        dim = dimTo ? 1f : 0f;
        lastFrame = 0;
        view.invalidate();
    }

    /** Advance one frame. Returns true while anything is still travelling. */
    private boolean step() {
        long now = SystemClock.uptimeMillis();
        // Elapsed time is capped at 64 ms so a stalled frame cannot leap far; with press tau 22
        // ms, one capped step leaves about 5% of the gap.
        float dt = lastFrame == 0 ? 16f : Math.min(64f, now - lastFrame);
        lastFrame = now;
        // Press rises on a 22 ms constant and falls on 52 ms; from 0 toward 1, one 16 ms frame
        // reaches about 0.52.
        press = ControlStyle.approach(press, pressTo ? 1f : 0f, dt, pressTo ? ControlStyle.PRESS_TAU_MS : ControlStyle.RELEASE_TAU_MS);
        hold = ControlStyle.approach(hold, holdTo ? 1f : 0f, dt, holdTo ? ControlStyle.HOLD_TAU_MS : ControlStyle.RELEASE_TAU_MS);
        on = ControlStyle.approach(on, onTo ? 1f : 0f, dt, ControlStyle.TOGGLE_TAU_MS);
        alt = ControlStyle.approach(alt, altTo ? 1f : 0f, dt, ControlStyle.TOGGLE_TAU_MS);
        dim = ControlStyle.approach(dim, dimTo ? 1f : 0f, dt, ControlStyle.TOGGLE_TAU_MS);
        // approach snaps to the exact target within 0.01, so these exact float comparisons do end
        // the animation.
        boolean moving = press != (pressTo ? 1f : 0f) || hold != (holdTo ? 1f : 0f)
                || on != (onTo ? 1f : 0f) || alt != (altTo ? 1f : 0f) || dim != (dimTo ? 1f : 0f);
        // Resetting the clock lets the next kick seed it afresh.
        if (!moving) lastFrame = 0;
        return moving;
    }

    /* ---- drawing ---------------------------------------------------------------------------- */

    public void draw(Canvas canvas) {
        int w = view.getWidth(), h = view.getHeight();
        if (w <= 0 || h <= 0) return;

        // Without motion, settle has already placed the channels, so no stepping is needed.
        boolean moving = motion && step();
        // The extra half dp equals the most ringWidth adds under press, hold or on, so insetting
        // by half of this keeps even the thickest ring inside the view.
        float strokePx = (ringDp + 0.5f) * dp;

        if (w != shapeW || h != shapeH || corner != shapeCorner || strokePx != shapeStroke) {
            float[] points = ControlStyle.outline(w, h, ControlStyle.chamfer(w, h, corner), strokePx / 2f);
            shape.reset();
            shape.moveTo(points[0], points[1]);
            // outline returns x,y pairs for 8 vertices, and the first pair starts the path.
            for (int i = 2; i < points.length; i += 2) shape.lineTo(points[i], points[i + 1]);
            shape.close();
            shapeW = w;
            shapeH = h;
            shapeCorner = corner;
            shapeStroke = strokePx;
        }
        // A size change or a reset from update or setAlt triggers re-measurement.
        if (fittedW != w || fittedH != h) fitLabels(w, h);

        // With motion, a full press shrinks the face to 94% about its centre.
        float scale = ControlStyle.scale(press, motion);
        int saved = canvas.save();
        canvas.scale(scale, scale, w / 2f, h / 2f);

        // Hold is suppressed while the control is unavailable.
        float held = hold * (1f - dim);
        fillPaint.setColor(ControlStyle.fill(baseFill, press, held, on));
        canvas.drawPath(shape, fillPaint);

        if (ringDp > 0f) {
            // At full dim the ring keeps half its alpha.
            ringPaint.setColor(ControlStyle.faded(ControlStyle.ring(baseRing, press, held, on), dim, ControlStyle.UNAVAILABLE_RING));
            ringPaint.setStrokeWidth(ControlStyle.ringWidth(ringDp * dp, dp, press, held, on));
            canvas.drawPath(shape, ringPaint);
        }

        int ink = ControlStyle.faded(ControlStyle.ink(press, held, on), dim, ControlStyle.UNAVAILABLE_INK);
        int labelInk = ControlStyle.faded(ControlStyle.label(press, held, on), dim, ControlStyle.UNAVAILABLE_INK);

        // The glyph is sized by the shorter side in dp; for example, a 48 by 60 dp control gets a
        // 20 dp glyph.
        float glyphPx = ControlStyle.glyphDp(w / dp, h / dp) * dp;
        boolean hasGlyph = glyph != null;
        // The alternate label takes over once the alt channel is past halfway.
        boolean showAlt = alt > 0.5f && !altLabel.isEmpty();
        String text = showAlt ? altLabel : label;
        float textPx = showAlt ? altLabelPx : labelPx;
        boolean hasLabel = !text.isEmpty();

        // The label counts as 0.72 of its text size, plus a 3 dp gap under a glyph; at dp 2, a 40
        // px glyph with an 18 px label stacks to 40 + 12.96 + 6 = 58.96 px, centred vertically.
        float stack = (hasGlyph ? glyphPx : 0) + (hasLabel ? textPx * 0.72f + (hasGlyph ? 3 * dp : 0) : 0);
        float top = (h - stack) / 2f;
        float labelTop = top + (hasGlyph ? glyphPx + 3 * dp : 0);

        if (hasGlyph) {
            int left = Math.round((w - glyphPx) / 2f), glyphTop = Math.round(top), size = Math.round(glyphPx);
            if (!glyphInked || glyphInk != ink) {
                glyph.setTint(ink);
                glyphInk = ink;
                glyphInked = true;
            }
            // The primary glyph fades out only when an alternate exists, but it always shrinks
            // toward 85% as alt rises, while the alternate grows from 85% to full size.
            drawGlyph(canvas, glyph, left, glyphTop, size, altGlyph != null ? 1f - alt : 1f, 1f - alt * 0.15f);
            if (altGlyph != null && alt > 0f) {
                if (!altGlyphInked || altGlyphInk != ink) {
                    altGlyph.setTint(ink);
                    altGlyphInk = ink;
                    altGlyphInked = true;
                }
                drawGlyph(canvas, altGlyph, left, glyphTop, size, alt, 0.15f * alt + 0.85f);
            }
        }
        if (hasLabel) {
            labelPaint.setTextSize(textPx);
            labelPaint.setColor(labelInk);
            // The baseline sits 0.72 of the text size below labelTop, which fills the band the
            // stack reserved.
            canvas.drawText(text, w / 2f, labelTop + textPx * 0.72f, labelPaint);
        }

        canvas.restoreToCount(saved);
        // Another frame is scheduled only while a channel is travelling, so the loop stops by
        // itself.
        if (moving) view.postInvalidateOnAnimation();
    }

    /** Draws a square glyph at the given opacity, scaled about its centre; skipped when nearly transparent. */
    private static void drawGlyph(Canvas canvas, Drawable drawable, int left, int top, int size, float opacity, float scale) {
        // Below 1% opacity the glyph is skipped entirely.
        if (opacity <= 0.01f) return;
        drawable.setBounds(left, top, left + size, top + size);
        drawable.setAlpha(Math.round(Math.min(1f, opacity) * 255f));
        // At unit scale the canvas save and restore are not needed.
        if (scale == 1f) {
            drawable.draw(canvas);
            return;
        }
        int saved = canvas.save();
        float half = size / 2f;
        canvas.scale(scale, scale, left + half, top + half);
        drawable.draw(canvas);
        canvas.restoreToCount(saved);
    }

    private void fitLabels(int w, int h) {
        // With a glyph the base size comes from labelSp; without one it is 12 sp. maxW leaves 4 dp
        // on each side.
        float basePx = (glyph != null ? ControlStyle.labelSp(w / dp, h / dp) : 12f) * sp;
        float maxW = w - 8 * dp;
        ControlStyle.Measure measure =
                (text, size) -> { labelPaint.setTextSize(size); return labelPaint.measureText(text); };
        // The floor never exceeds the base, so fitting can only shrink text, never enlarge it.
        float floorPx = Math.min(basePx, ControlStyle.MIN_LABEL_DP * dp);
        labelPx = label.isEmpty() ? basePx : ControlStyle.fit(measure, label, maxW, basePx, floorPx);
        // An empty alternate label reuses the primary size.
        altLabelPx = altLabel.isEmpty() ? labelPx : ControlStyle.fit(measure, altLabel, maxW, basePx, floorPx);
        fittedW = w;
        fittedH = h;
    }
}
