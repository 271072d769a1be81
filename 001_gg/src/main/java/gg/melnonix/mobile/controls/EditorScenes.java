/*
 * A two-segment picker that lets the editor switch between the game scene and the menu scene. Each
 * segment is a bar tile from EditorBar.button with its own skin. A tap on the segment that is not
 * current gives a haptic tick and reports the scene through Picked, but it does not move the
 * highlight itself; the chosen segment changes only through setScene. It appears and leaves
 * through EditorBar's shared fades, and it starts GONE with Game chosen.
 */
package gg.melnonix.mobile.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.ui.ChamferDrawable;
import gg.melnonix.mobile.ui.Haptics;

/**
 * The Game/Menus segment picker: two equal segments, the chosen one shown activated.
 * <p>
 * Both segments hold the width of their longer word.
 */
public final class EditorScenes extends LinearLayout {

    /**
     * Receives the scene the user tapped; it is never called for the scene already chosen.
     */
    public interface Picked {
        void scene(EditorRules.Scene scene);
    }

    private final Button mGame;
    private final Button mMenus;
    private final int mMinWidth;

    /**
     * Read by pick to ignore taps on the current segment; only setScene writes it.
     */
    private EditorRules.Scene mScene = EditorRules.Scene.GAME;

    /** The chosen segment's skin. */
    private static final int RING_CHOSEN = 0x80F3EBDD;
    private static final int FILL_CHOSEN = 0xE638363B;

    public EditorScenes(Context context, Picked picked) {
        super(context);
        float dp = context.getResources().getDisplayMetrics().density;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClipChildren(false);
        setClipToPadding(false);
        setOutlineProvider(null);
        setTranslationZ(9.5f);

        // The width floor used by onMeasure: at density 2, 72 dp is 144 px.
        mMinWidth = Math.round(72 * dp);

        mGame = EditorBar.button(context, R.string.projects_ctrl_scene_game,
                segment(context, dp), 0, R.font.figtree_semibold);
        mGame.setOnClickListener(v -> pick(picked, EditorRules.Scene.GAME));
        addView(mGame, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mMenus = EditorBar.button(context, R.string.projects_ctrl_scene_menus,
                segment(context, dp), 0, R.font.figtree_semibold);
        mMenus.setOnClickListener(v -> pick(picked, EditorRules.Scene.MENU));
        LayoutParams mlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mlp.setMarginStart(Math.round(6 * dp));
        addView(mMenus, mlp);

        setScene(EditorRules.Scene.GAME);
        setVisibility(GONE);
    }

    /**
     * The tick plays on the tapped button. Any change to the highlight waits for the listener to
     * call setScene.
     */
    private void pick(Picked picked, EditorRules.Scene scene) {
        if (scene == mScene) return;
        Haptics.tick(scene == EditorRules.Scene.GAME ? mGame : mMenus);
        picked.scene(scene);
    }

    public void setScene(EditorRules.Scene scene) {
        mScene = scene;
        mark(mGame, scene == EditorRules.Scene.GAME);
        mark(mMenus, scene == EditorRules.Scene.MENU);
    }

    /**
     * Activation selects the chosen skin in segment(). On API 30+, the chosen button also gets a
     * spoken state description, and the other button's description is cleared.
     */
    private static void mark(Button button, boolean chosen) {
        Context context = button.getContext();
        button.setActivated(chosen);
        button.setTextColor(ContextCompat.getColor(context, chosen
                ? R.color.projects_bone_50 : R.color.projects_ash_300));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            button.setStateDescription(chosen
                    ? context.getString(R.string.projects_cloud_selected) : null);
        }
    }

    public void appear() {
        EditorBar.fadeIn(this);
    }

    public void disappear() {
        EditorBar.fadeOut(this);
    }

    /**
     * The target is the largest of the floor and each label's text width plus its padding. At
     * density 2, labels of 90 and 120 px plus 64 px of padding give 154 and 184, so both segments
     * become 184 px wide. The equality check skips setters whose value would not change.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Equal segments, each as wide as the longer word.
        int target = Math.max(mMinWidth, Math.max(wordWidth(mGame), wordWidth(mMenus)));
        for (Button b : new Button[]{mGame, mMenus}) {
            if (b.getMinWidth() != target) {
                b.setMinWidth(target);
                b.setMinimumWidth(target);
            }
        }
        super.onMeasure(widthSpec, heightSpec);
    }

    private static int wordWidth(Button b) {
        return (int) Math.ceil(b.getPaint().measureText(b.getText().toString()))
                + b.getPaddingLeft() + b.getPaddingRight();
    }

    /**
     * StateListDrawable uses the first state that matches, so focus outranks activation, and
     * activation outranks press. As a result, the chosen segment keeps its chosen skin while it is
     * pressed.
     */
    private static Drawable segment(Context context, float dp) {
        float radius = 9 * dp;
        float stroke = Math.max(1f, dp);
        StateListDrawable skin = new StateListDrawable();
        skin.addState(new int[]{android.R.attr.state_focused},
                new ChamferDrawable(EditorBar.FILL,
                        ContextCompat.getColor(context, R.color.projects_gold_300),
                        stroke * 2f, radius, null));
        skin.addState(new int[]{android.R.attr.state_activated},
                new ChamferDrawable(FILL_CHOSEN, RING_CHOSEN, stroke, radius, null));
        skin.addState(new int[]{android.R.attr.state_pressed},
                new ChamferDrawable(EditorBar.FILL_PRESSED, EditorBar.RING_PRESSED, stroke, radius, null));
        skin.addState(new int[]{}, new ChamferDrawable(EditorBar.FILL,
                EditorBar.RING_QUIET, stroke, radius, null));
        return EditorBar.inset(skin, dp);
    }
}
