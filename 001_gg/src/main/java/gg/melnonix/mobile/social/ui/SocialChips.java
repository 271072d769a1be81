package gg.melnonix.mobile.social.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.ui.ChamferDrawable;

/** The chip and button drawables of the social sheets: quiet, selectable, gold and reaction
 *  controls, plus the Discord mark. */
final class SocialChips {

    // Width-to-height ratio of the Discord glyph — single-sourced for every mark's drawing bounds.
    static final float DISCORD_RATIO = 1.3194271f;

    // The Discord brand blurple.
    static final int BLURPLE = 0xFF5865F2;

    // Selected-chip line.
    static final int CHOSEN_LINE = 0x80F3EBDD;

    // Quiet swatches: translucent white fill and line, heavier on press.
    private static final int QUIET_FILL = 0x0FFFFFFF;
    /**
     * Line alpha 0x14 sits just above the 0x0F fill, so the edge stays faintly visible.
     */
    private static final int QUIET_LINE = 0x14FFFFFF;
    private static final int QUIET_PRESSED_FILL = 0x1AFFFFFF;
    private static final int QUIET_PRESSED_LINE = 0x29FFFFFF;

    // Selected-chip fill, brighter on press.
    private static final int CHOSEN_FILL = 0x1FF3EBDD;
    private static final int CHOSEN_PRESSED_FILL = 0x2EF3EBDD;

    // The primary CTA fill, deeper on press.
    private static final int GOLD_PRESSED_FILL = 0x33E89A2C;
    private static final int GOLD_FILL = 0x1FE89A2C;

    private SocialChips() {}

    private static float dp(Context ctx) { return ctx.getResources().getDisplayMetrics().density; }

    /** A quiet white-swatch control. */
    static Drawable quiet(Context ctx, float radiusDp) {
        float d = dp(ctx);
        float r = radiusDp * d;
        StateListDrawable sd = new StateListDrawable();
        // StateListDrawable uses the first matching entry. Disabled comes first so it wins over
        // pressed and focused, and the empty set last acts as the fallback.
        sd.addState(new int[] { -android.R.attr.state_enabled }, new ChamferDrawable(
                0x08FFFFFF, QUIET_FILL, d, r, null));
        sd.addState(new int[] { android.R.attr.state_pressed }, new ChamferDrawable(
                QUIET_PRESSED_FILL, QUIET_PRESSED_LINE, d, r, null));
        sd.addState(new int[] { android.R.attr.state_focused },
                focusRing(ctx, QUIET_FILL, r));
        sd.addState(new int[] {}, new ChamferDrawable(QUIET_FILL, QUIET_LINE, d, r, null));
        return sd;
    }

    /** A selectable chip — quiet at rest, with the selected fill and line when selected. */
    static Drawable choice(Context ctx, float radiusDp) {
        float d = dp(ctx);
        float r = radiusDp * d;
        StateListDrawable sd = new StateListDrawable();
        // Selected combinations must precede plain selected, and plain selected must precede plain
        // pressed and focused. Otherwise a selected chip would draw quiet when pressed or focused.
        sd.addState(new int[] { android.R.attr.state_selected, android.R.attr.state_pressed },
                new ChamferDrawable(CHOSEN_PRESSED_FILL, CHOSEN_LINE, d, r, null));
        sd.addState(new int[] { android.R.attr.state_selected, android.R.attr.state_focused },
                focusRing(ctx, CHOSEN_FILL, r));
        sd.addState(new int[] { android.R.attr.state_selected },
                new ChamferDrawable(CHOSEN_FILL, CHOSEN_LINE, d, r, null));
        sd.addState(new int[] { android.R.attr.state_pressed }, new ChamferDrawable(
                QUIET_PRESSED_FILL, QUIET_PRESSED_LINE, d, r, null));
        sd.addState(new int[] { android.R.attr.state_focused },
                focusRing(ctx, QUIET_FILL, r));
        sd.addState(new int[] {}, new ChamferDrawable(QUIET_FILL, QUIET_LINE, d, r, null));
        return sd;
    }

    /** The primary CTA's button baseline: gold fill at rest, deeper gold on press. */
    static Drawable gold(Context ctx, float radiusDp) {
        float r = radiusDp * dp(ctx);
        StateListDrawable sd = new StateListDrawable();
        // Gold controls take the lineless ChamferDrawable form, so only the fill changes on press.
        sd.addState(new int[] { android.R.attr.state_pressed }, new ChamferDrawable(
                GOLD_PRESSED_FILL, r, null));
        sd.addState(new int[] { android.R.attr.state_focused },
                focusRing(ctx, GOLD_FILL, r));
        sd.addState(new int[] {}, new ChamferDrawable(GOLD_FILL, r, null));
        return sd;
    }

    /** The reaction bar's pill: obsidian_800 with an obsidian_700 outline at rest, the selected
     *  fill composited onto obsidian_800 over {@link #CHOSEN_LINE} when chosen. */
    static Drawable reaction(Context ctx, boolean chosen) {
        float d = dp(ctx);
        int base = ContextCompat.getColor(ctx, R.color.projects_obsidian_800);
        int fill = chosen ? chosenOn(base) : base;
        int line = chosen ? CHOSEN_LINE : ContextCompat.getColor(ctx, R.color.projects_obsidian_700);
        // The stroke is whole pixels and never under 1px. For example, density 0.75 rounds to 1px
        // and density 2.625 to 3px. The corner is 5dp.
        return new ChamferDrawable(fill, line, Math.max(1f, Math.round(d)), d * 5f, null);
    }

    /** The selected fill composited onto {@code base} as one opaque color. */
    static int chosenOn(int base) { return ColorUtils.compositeColors(CHOSEN_FILL, base); }

    /** The Discord glyph painted {@link #BLURPLE}, its bounds pre-sized to sizeDp high and
     *  sizeDp·DISCORD_RATIO wide. Null if the asset is missing. */
    static Drawable discordMark(Context ctx, float sizeDp) {
        Drawable raw = ContextCompat.getDrawable(ctx, R.drawable.projects_ic_discord_glyph);
        if (raw == null) return null;
        // mutate() keeps the tint and bounds from leaking into other users of the same drawable
        // state.
        Drawable mark = raw.mutate();
        mark.setTint(BLURPLE);
        float d = dp(ctx);
        // For example, sizeDp 16 at density 2 gives 32px high and round(42.22) = 42px wide.
        mark.setBounds(0, 0, Math.round(sizeDp * DISCORD_RATIO * d), Math.round(sizeDp * d));
        return mark;
    }

    /** A focused state: the given fill inside a 2dp gold-300 chamfered outline. */
    private static Drawable focusRing(Context ctx, int fill, float radiusPx) {
        // The focus outline is 2dp thick, whatever the control's own line width.
        return new ChamferDrawable(fill, ContextCompat.getColor(ctx, R.color.projects_gold_300),
                dp(ctx) * 2f, radiusPx, null);
    }
}
