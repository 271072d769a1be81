/*
 * Hosts the control layout editor. onCreate loads the layout from the intent's path, or from
 * CTRLDEF_FILE, or from the bundled default asset when no file exists, then adds the EditorBar and
 * EditorScenes overlays and picks the first scene. A finger lifted outside those two overlays sets
 * mTouched, which enables save and makes leaving ask before dropping edits. Revert reloads from
 * disk and clears that flag. Save writes the layout's JSON through LayoutBackups and passes the
 * result to SavedLayoutNotice before finishing.
 */
package net.telvira.pojavlaunch;

import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import gg.melnonix.mobile.controls.ControlLayouts;
import gg.melnonix.mobile.controls.EditorBar;
import gg.melnonix.mobile.controls.EditorHost;
import gg.melnonix.mobile.controls.EditorRules;
import gg.melnonix.mobile.controls.EditorScenes;
import gg.melnonix.mobile.controls.LayoutBackups;
import gg.melnonix.mobile.controls.SavedLayoutNotice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.telvira.pojavlaunch.customcontrols.ControlData;
import net.telvira.pojavlaunch.customcontrols.ControlLayout;
import net.telvira.pojavlaunch.customcontrols.CustomControls;
import net.telvira.pojavlaunch.customcontrols.buttons.ControlInterface;

/**
 * The control layout editor: the controls of one scene (in game, or menus) at a time; drag a
 * control, tap it to edit it; the bar's menu adds a control or leaves, its save keeps a backup of
 * the old file and leaves.
 */
public class CustomControlsActivity extends BaseActivity implements EditorHost {
    /**
     * Intent extra holding the path of the layout file to edit; when it is absent, CTRLDEF_FILE is
     * used.
     */
    public static final String EXTRA_LAYOUT = "layout";
    protected ControlLayout mControlLayout;
    protected String mLayoutPath;
    private EditorBar mBar;
    private EditorScenes mScenes;
    private EditorRules.Scene mScene = EditorRules.Scene.GAME;
    /**
     * Set only by touched() and cleared only by editorLayoutReloaded; it decides whether leaving
     * asks first.
     */
    private boolean mTouched;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_controls);
        mControlLayout = findViewById(R.id.customctrl_controllayout);
        mLayoutPath = getIntent().getStringExtra(EXTRA_LAYOUT);
        if (mLayoutPath == null) mLayoutPath = Tools.CTRLDEF_FILE;
        loadLayout();
        mControlLayout.setModifiable(true);
        FrameLayout root = findViewById(R.id.customctrl_root);
        mBar = new EditorBar(this, this::openEditorMenu, this::exitEditor);
        root.addView(mBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        mScenes = new EditorScenes(this, this::showScene);
        root.addView(mScenes, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        // Save starts disabled because nothing has been edited yet.
        mBar.setCanSave(false);
        mBar.appear();
        mScenes.appear();
        // Records whether any control shows in game and whether any shows in menus; firstScene
        // receives the menu flag and whether both kinds exist.
        boolean game = false, menu = false;
        for (ControlInterface control : mControlLayout.getButtonChildren()) {
            game |= control.getProperties().displayInGame;
            menu |= control.getProperties().displayInMenu;
        }
        showScene(EditorRules.firstScene(menu, game && menu));
    }

    private void loadLayout() {
        try {
            // Only an existing regular file is read from disk; otherwise the asset that
            // ControlLayouts.sync names is parsed.
            if (new File(mLayoutPath).isFile()) {
                mControlLayout.loadLayout(mLayoutPath);
            } else {
                // No file yet (no game has run): the default layout the game starts with.
                try (InputStream in = getAssets().open(ControlLayouts.sync(this))) {
                    mControlLayout.loadLayout(Tools.GLOBAL_GSON.fromJson(Tools.read(in), CustomControls.class));
                }
            }
        } catch (IOException | RuntimeException e) {
            Tools.showError(this, e);
            mControlLayout.loadLayout(new CustomControls());
        }
    }

    /** A finger lifted off the layout counts as an edit. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // super runs first so the layout handles the touch before it is counted as an edit.
        boolean handled = super.dispatchTouchEvent(event);
        // Only ACTION_UP counts, so a whole drag is marked once, when the finger lifts. Releases
        // over the bar or the scene picker are left out, so using them never counts as an edit.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && !within(mBar, event) && !within(mScenes, event)) touched();
        return handled;
    }

    /**
     * Compares screen coordinates with half-open bounds: for a view at x=100 that is 50 wide, rawX
     * 100 is inside and 150 is outside.
     */
    private static boolean within(View view, MotionEvent event) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return event.getRawX() >= at[0] && event.getRawX() < at[0] + view.getWidth()
                && event.getRawY() >= at[1] && event.getRawY() < at[1] + view.getHeight();
    }

    private void touched() {
        mTouched = true;
        // Once anything is edited, the bar's save becomes available.
        if (mBar != null) mBar.setCanSave(true);
    }

    /** Shows the controls of one scene. */
    private void showScene(EditorRules.Scene scene) {
        // Kept so that revert and add-control both use the scene currently being edited.
        mScene = scene;
        mScenes.setScene(scene);
        for (ControlInterface control : mControlLayout.getButtonChildren()) {
            ControlData data = control.getProperties();
            // Controls outside the scene become INVISIBLE rather than GONE, so they stay in the
            // layout but are not drawn.
            control.getControlView().setVisibility(EditorRules.shownIn(scene, data.displayInGame, data.displayInMenu, true)
                    ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public String activeLayoutPath() {
        return mLayoutPath;
    }

    @Override
    public void editorLayoutReloaded() {
        // Revert path: reload, make the layout editable again, clear the edit flag, then reapply
        // the current scene's visibility to the freshly loaded controls.
        loadLayout();
        mControlLayout.setModifiable(true);
        mTouched = false;
        mBar.setCanSave(false);
        showScene(mScene);
    }

    /** The bar's menu: add a control (shown in the scene being edited), take back the edits, or leave. */
    @Override
    public void openEditorMenu() {
        String[] items = {getString(R.string.customctrl_addbutton), getString(R.string.customctrl_revert),
                getString(R.string.customctrl_leave)};
        new AlertDialog.Builder(this).setItems(items, (d, which) -> {
            if (which == 0) {
                // The new control is named from resources and placed at 0.4, 0.4.
                ControlData data = new ControlData(getString(R.string.customctrl_new_button), new int[4], 0.4f, 0.4f);
                // In the GAME scene it gets displayInGame only, and in MENU it gets displayInMenu
                // only, so it appears in the scene being edited.
                data.displayInGame = mScene == EditorRules.Scene.GAME;
                data.displayInMenu = mScene == EditorRules.Scene.MENU;
                mControlLayout.addControlButton(data);
                touched();
            } else if (which == 1) {
                editorLayoutReloaded();
            } else {
                leave();
            }
        }).show();
    }

    /** Leaves at once when nothing changed; else asks to save or drop the edits. */
    private void leave() {
        // When EditorRules.leave returns NOW for the current edit flag, the activity finishes
        // without a dialog.
        if (EditorRules.leave(mTouched) == EditorRules.Leave.NOW) {
            finish();
            return;
        }
        // Save goes through exitEditor, which writes the file and then finishes. Discard finishes
        // without writing. Cancel stays in the editor.
        new AlertDialog.Builder(this).setMessage(R.string.customctrl_leave_question)
                .setPositiveButton(R.string.global_save, (d, w) -> exitEditor())
                .setNegativeButton(R.string.customctrl_discard, (d, w) -> finish())
                .setNeutralButton(android.R.string.cancel, null).show();
    }

    @Override
    public void onBackPressed() {
        // Back uses the same path as the menu's leave, so edits are never dropped without the
        // question.
        leave();
    }

    /** Saves the layout (keeping a backup of the old file) and leaves. */
    @Override
    public void exitEditor() {
        // The layout is serialized to UTF-8 JSON before the write; the current time goes to
        // LayoutBackups with it.
        byte[] json = Tools.GLOBAL_GSON.toJson(mControlLayout.getLayout()).getBytes(StandardCharsets.UTF_8);
        try {
            editorSavedAndLeft(LayoutBackups.save(new File(mLayoutPath), json, System.currentTimeMillis()));
        } catch (IOException e) {
            // When the write fails, the editor stays open with the edits intact, so the save can
            // be tried again.
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /** The host the editor returns to offers to take the save back. */
    @Override
    public void editorSavedAndLeft(LayoutBackups.Saved saved) {
        // The notice is handed over before finish, so the screen the editor returns to can show
        // it.
        SavedLayoutNotice.offerOnReturn(saved);
        finish();
    }
}
