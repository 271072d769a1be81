package gg.melnonix.mobile.controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.mods.Motion;
import gg.melnonix.mobile.ui.ChamferDrawable;
import gg.melnonix.mobile.ui.Press;

/**
 * The bar floating over the grid while you edit.
 * <p>
 * <b>Menu</b> opens the editor actions. <b>Save</b> runs the save action, and is enabled only
 * while there is something to save.
 */
public final class EditorBar extends LinearLayout {

    /**
     * Package-visible so EditorScenes dresses its segments in the same colors.
     */
    static final int FILL = 0xE0121016;
    static final int FILL_PRESSED = 0xE6272229;

    static final int RING = 0x4DF3EBDD;
    static final int RING_PRESSED = 0x80F3EBDD;

    /** The dimmer ring, for disabled and idle tiles. */
    static final int RING_QUIET = 0x29F3EBDD;

    private final Button mSave;
    private final Button mMenu;

    /** Fade durations in and out. */
    private static final long ENTER_MS = 160;
    private static final long EXIT_MS = 110;

    public EditorBar(Context context, Runnable onMenu, Runnable onSave) {
        super(context);
        float dp = context.getResources().getDisplayMetrics().density;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        setClipChildren(false);
        setClipToPadding(false);
        // With no outline provider the Z lift casts no shadow; it only raises the bar above its
        // siblings in drawing order.
        setOutlineProvider(null);
        setTranslationZ(9.5f);

        int textNormal = ContextCompat.getColor(context, R.color.projects_bone_100);

        // Menu gets a fixed label color; Save passes 0 so button() leaves its color to the state
        // list set below.
        mMenu = button(context, R.string.projects_ctrl_menu, quiet(context, dp), textNormal,
                R.font.figtree_semibold);
        mMenu.setOnClickListener(v -> onMenu.run());
        addView(mMenu, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Save wears the gold accent.
        mSave = button(context, R.string.projects_ctrl_save, save(context, dp), 0, R.font.figtree_semibold);

        // Its label follows: dark on the gold tile, ash while disabled.
        int[] off = {-android.R.attr.state_enabled};
        int[] on = {};
        mSave.setTextColor(new ColorStateList(
                new int[][]{off, on},
                new int[]{ContextCompat.getColor(context, R.color.projects_ash_400),
                        ContextCompat.getColor(context, R.color.projects_on_gold)}));
        mSave.setOnClickListener(v -> onSave.run());
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMarginStart(Math.round(8 * dp));
        addView(mSave, lp);

        // Nothing to keep yet: an untouched layout has nothing to write out.
        setCanSave(false);
        setVisibility(GONE);
    }

    public void setCanSave(boolean can) {
        mSave.setEnabled(can);
    }

    /** Fades in. */
    public void appear() {
        fadeIn(this);
    }

    /** Fades out, then goes {@code GONE}. */
    public void disappear() {
        fadeOut(this);
    }

    /** The fade in, shared with the scene picker so both arrive in step. */
    static void fadeIn(View view) {
        // Cancelling first drops any pending fade-out end action, so a view faded back in is never
        // set GONE afterwards.
        view.animate().cancel();
        // A fade in ends any "away" state, so a later back() does nothing.
        view.setTag(R.id.projects_editor_bar_away, null);
        if (!Motion.enabled(view.getContext())) {
            view.setAlpha(1f);
            view.setVisibility(VISIBLE);
            return;
        }
        // Only a hidden view starts from transparent; one caught mid-fade rises from its current
        // alpha.
        if (view.getVisibility() != VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(VISIBLE);
        }
        view.animate().alpha(1f)
                .setDuration(ENTER_MS)
                .setInterpolator(Motion.EASE_OUT)
                .withLayer();
    }

    /** The fade out, shared with the scene picker so both leave in step. */
    static void fadeOut(View view) {
        // Cancelling drops a pending "away" end action, so it cannot set INVISIBLE after this.
        view.animate().cancel();
        view.setTag(R.id.projects_editor_bar_away, null); // a full exit supersedes an "away"
        // An "away" view is only INVISIBLE; a full exit takes it out of layout.
        if (view.getVisibility() == INVISIBLE) view.setVisibility(View.GONE);
        // A view that is already GONE is left as it is, with no animation.
        if (view.getVisibility() != VISIBLE) return;
        if (!Motion.enabled(view.getContext())) {
            view.setVisibility(GONE);
            return;
        }

        view.animate().alpha(0f)
                .setDuration(EXIT_MS)
                .setInterpolator(Motion.EASE_OUT)
                .withLayer()
                .withEndAction(() -> view.setVisibility(GONE));
    }

    /**
     * Fades the view out without taking it out of layout: it ends {@code INVISIBLE} and keeps
     * its place. Marked with a tag so {@link #back} can restore it.
     */
    public static void away(View view) {
        // Does nothing twice, and a GONE view stays out of layout rather than becoming INVISIBLE.
        if (isAway(view) || view.getVisibility() == GONE) return;
        // The tag is set before the fade starts, so isAway() is true for the whole exit.
        view.setTag(R.id.projects_editor_bar_away, Boolean.TRUE);
        view.animate().cancel();
        if (!Motion.enabled(view.getContext())) {
            view.setAlpha(0f);
            view.setVisibility(INVISIBLE);
            return;
        }
        view.animate().alpha(0f).setDuration(EXIT_MS)
                .setInterpolator(Motion.EASE_OUT)
                .withLayer()
                .withEndAction(() -> view.setVisibility(INVISIBLE));
    }

    /** Brings an {@link #away} view back. */
    public static void back(View view) {
        if (!isAway(view)) return;
        view.setTag(R.id.projects_editor_bar_away, null);
        view.animate().cancel();
        // Made VISIBLE before fading, and rises from the current alpha: 0 after a finished away,
        // higher if interrupted.
        view.setVisibility(VISIBLE);
        if (!Motion.enabled(view.getContext())) {
            view.setAlpha(1f);
            return;
        }
        view.animate().alpha(1f)
                .setDuration(ENTER_MS)
                .setInterpolator(Motion.EASE_OUT)
                .withLayer();
    }

    public static boolean isAway(View view) {
        // Boolean.TRUE.equals also covers an absent tag.
        return Boolean.TRUE.equals(view.getTag(R.id.projects_editor_bar_away));
    }

    /** A bar tile: a skin, a font and a minimum size. */
    static Button button(Context context, int label, Drawable background, int textColor, int font) {
        float dp = context.getResources().getDisplayMetrics().density;
        Button b = new Button(context, null, android.R.attr.borderlessButtonStyle);
        b.setText(label);
        b.setAllCaps(false);
        b.setBackground(background);

        // A font that fails to load leaves the style's default typeface.
        try {
            b.setTypeface(ResourcesCompat.getFont(context, font));
        } catch (RuntimeException ignored) {}
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        // 0 means "leave the color alone", so a caller may set a state list afterwards.
        if (textColor != 0) b.setTextColor(textColor);
        b.setGravity(Gravity.CENTER);
        // TextView and View each keep their own minimum; both are set so neither undercuts 48 dp
        // (132 px at density 2.75).
        b.setMinHeight(Math.round(48 * dp));
        b.setMinimumHeight(Math.round(48 * dp));
        b.setMinWidth(Math.round(72 * dp));
        b.setMinimumWidth(Math.round(72 * dp));
        b.setPadding(Math.round(16 * dp), Math.round(4 * dp),
                Math.round(16 * dp), Math.round(4 * dp));
        b.setIncludeFontPadding(false);
        Press.attach(b, Press.Style.BUTTON);
        return b;
    }

    /**
     * Dresses an existing button in the bar's chamfered style, without the bar tiles' 48 dp
     * minimum height.
     */
    public static void dressAction(Button button) {
        Context context = button.getContext();
        float dp = context.getResources().getDisplayMetrics().density;
        button.setAllCaps(false);
        button.setSingleLine(true);
        // No elevation animation on press.
        button.setStateListAnimator(null);

        float radius = 9 * dp;
        // The stroke is at least 1 px, so it stays visible on densities below 1.
        float stroke = Math.max(1f, dp);
        StateListDrawable skin = new StateListDrawable();
        // Pressed is listed before focused, so a focused button still shows its press.
        skin.addState(new int[]{android.R.attr.state_pressed},
                new ChamferDrawable(0xFF272229, RING_PRESSED, stroke, radius, null));
        skin.addState(new int[]{android.R.attr.state_focused},
                new ChamferDrawable(0xFF121016, ContextCompat.getColor(context, R.color.projects_gold_300),
                        stroke * 2f, radius, null));
        skin.addState(new int[]{}, new ChamferDrawable(0xFF121016, RING, stroke, radius, null));
        button.setBackground(inset(skin, dp));

        try {
            button.setTypeface(ResourcesCompat.getFont(context, R.font.figtree_semibold));
        } catch (RuntimeException ignored) {}
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        button.setTextColor(ContextCompat.getColor(context, R.color.projects_bone_100));
        button.setIncludeFontPadding(false);
        button.setGravity(Gravity.CENTER);
        // Clear the style's minimum height so the button wraps its label.
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setMinWidth(Math.round(64 * dp));
        button.setMinimumWidth(Math.round(64 * dp));
        button.setPadding(Math.round(12 * dp), 0, Math.round(12 * dp), 0);
        Press.attach(button, Press.Style.BUTTON);
    }

    /** The bar's quiet tile: a dark chamfer with a light ring, brighter while pressed. */
    private static Drawable quiet(Context context, float dp) {
        float radius = 9 * dp;
        float stroke = Math.max(1f, dp);
        StateListDrawable skin = new StateListDrawable();
        skin.addState(new int[]{android.R.attr.state_pressed},
                new ChamferDrawable(FILL_PRESSED, RING_PRESSED, stroke, radius, null));
        skin.addState(new int[]{android.R.attr.state_focused},
                new ChamferDrawable(FILL, ContextCompat.getColor(context, R.color.projects_gold_300),
                        stroke * 2f, radius, null));
        skin.addState(new int[]{}, new ChamferDrawable(FILL, RING, stroke, radius, null));
        return inset(skin, dp);
    }

    /** Save's skin: gold while enabled, the quiet tile while disabled. */
    private static Drawable save(Context context, float dp) {
        float radius = 9 * dp;
        float stroke = Math.max(1f, dp);
        int gold = ContextCompat.getColor(context, R.color.projects_gold_500);

        StateListDrawable skin = new StateListDrawable();
        // Disabled is listed first, so a disabled Save ignores press and focus.
        skin.addState(new int[]{-android.R.attr.state_enabled},
                new ChamferDrawable(FILL, RING_QUIET, stroke, radius, null));
        skin.addState(new int[]{android.R.attr.state_pressed},
                new ChamferDrawable(ContextCompat.getColor(context, R.color.projects_gold_600), radius, null));
        skin.addState(new int[]{android.R.attr.state_focused},
                new ChamferDrawable(gold, ContextCompat.getColor(context, R.color.projects_gold_300),
                        stroke * 2f, radius, null));
        skin.addState(new int[]{}, new ChamferDrawable(gold, radius, null));
        return inset(skin, dp);
    }

    static Drawable inset(Drawable skin, float dp) {
        // Insets the tile 4 dp top and bottom: at density 3 that is 12 px each, so the drawn tile
        // is 24 px shorter than the button.
        int v = Math.round(4 * dp);
        return new InsetDrawable(skin, 0, v, 0, v);
    }
}
