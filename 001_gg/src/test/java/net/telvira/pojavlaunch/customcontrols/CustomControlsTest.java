/*
 * Runs CustomControlsActivity under Robolectric in two ways: on a layout file written by the test,
 * and on the default layout reached from the launcher's controls button before any game has run.
 * Each test reads the ControlLayout's children to see which control classes the JSON produced. It
 * then adds a control through the first item of the editor menu, presses the view whose text is
 * the save string, and parses the saved file back with Tools.GLOBAL_GSON to count controls. The
 * first test also turns editing off and fires the toggle-controls action; the second edits a
 * control through its hint dialog.
 */
package net.telvira.pojavlaunch.customcontrols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import gg.melnonix.mobile.controls.ControlHint;
import gg.melnonix.mobile.controls.ControlLabels;

import java.io.File;

import java.util.ArrayList;
import java.util.List;

import net.telvira.pojavlaunch.CustomControlsActivity;
import net.telvira.pojavlaunch.LauncherActivity;
import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.TestStorageActivity;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.customcontrols.buttons.ControlButton;
import net.telvira.pojavlaunch.customcontrols.buttons.ControlInterface;
import net.telvira.pojavlaunch.customcontrols.buttons.ControlJoystick;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.quaravel.client.VeilButton;
import ru.quaravel.client.VeilJoystick;

/** The layout editor: a layout file (or, before any game, the default one) becomes its controls, a control is edited and added, and leaving saves the file. */
@RunWith(RobolectricTestRunner.class)
public class CustomControlsTest {
    @Test
    public void editorBuildsAddsAndSavesTheLayout() throws Exception {
        // The layout has three buttons and two joysticks; Jump carries x 0.8 so that the save can
        // be checked to keep a coordinate.
        String path = Tools.CTRLMAP_PATH + "/test.json";
        Tools.write(path, "{\"version\":1,\"mControlDataList\":["
                + "{\"name\":\"Jump\",\"keycodes\":[32,0,0,0],\"x\":0.8,\"y\":0.7},"
                + "{\"name\":\"Menu\",\"keycodes\":[256,0,0,0],\"veilIcon\":\"menu\"},"
                + "{\"name\":\"Hide\",\"keycodes\":[-2,0,0,0]}],"
                + "\"mJoystickDataList\":[{\"name\":\"stick\",\"icon\":\"stick\"},{\"name\":\"look\",\"veilMode\":\"look\"}]}");
        // EXTRA_LAYOUT makes the editor open this file instead of the default layout.
        CustomControlsActivity editor = Robolectric.buildActivity(CustomControlsActivity.class,
                new Intent().putExtra(CustomControlsActivity.EXTRA_LAYOUT, path)).setup().get();
        ControlLayout layout = editor.findViewById(R.id.customctrl_controllayout);
        List<Class<?>> kinds = new ArrayList<>();
        for (ControlInterface control : layout.getButtonChildren()) kinds.add(control.getClass());
        // Buttons come first in file order, then joysticks; only entries carrying veilIcon or
        // veilMode become Veil classes, so the stick with just an icon stays a ControlJoystick.
        assertEquals(List.of(ControlButton.class, VeilButton.class, ControlButton.class, ControlJoystick.class, VeilJoystick.class), kinds);
        assertTrue(layout.getModifiable());

        editor.openEditorMenu(); // the bar's menu: add a control
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the menu adds a new control to the layout.
        shadowOf(menu.getListView()).performItemClick(0);
        ArrayList<View> save = new ArrayList<>();
        // The save button is found by its visible text rather than by an id.
        editor.getWindow().getDecorView().findViewsWithText(save, editor.getString(R.string.projects_ctrl_save), View.FIND_VIEWS_WITH_TEXT);
        save.get(0).performClick();
        assertTrue(editor.isFinishing());
        // After saving, the folder holds more than the one file written above.
        assertTrue(new File(path).getParentFile().list().length > 1); // the old file kept as a backup
        CustomControls saved = Tools.GLOBAL_GSON.fromJson(Tools.read(path), CustomControls.class);
        // Three written controls plus the one added make 4; Jump's x of 0.8 survives the load and
        // save round trip unchanged.
        assertEquals(4, saved.mControlDataList.size());
        assertEquals(0.8f, saved.mControlDataList.get(0).x, 0f);

        // in game, the "toggle controls" key hides the other controls
        layout.setModifiable(false);
        // The first child is Jump, by the order checked above.
        ControlInterface jump = layout.getButtonChildren().iterator().next();
        assertEquals(View.VISIBLE, jump.getControlView().getVisibility());
        layout.runSpecialAction(ControlData.SPECIALBTN_TOGGLECTRL);
        assertEquals(View.INVISIBLE, jump.getControlView().getVisibility());
    }

    @Test
    public void editorOpenedBeforeAnyGameStartsFromTheDefaultLayout() throws Exception {
        // The intent TestStorageActivity starts is reused to start LauncherActivity.
        Intent icon = shadowOf(Robolectric.buildActivity(TestStorageActivity.class).setup().get()).getNextStartedActivity();
        ActivityController<LauncherActivity> home = Robolectric.buildActivity(LauncherActivity.class, icon).setup();
        home.get().findViewById(R.id.custom_controls_button).performClick();
        CustomControlsActivity editor = Robolectric.buildActivity(CustomControlsActivity.class,
                shadowOf(home.get()).getNextStartedActivity()).setup().get();
        ControlLayout layout = editor.findViewById(R.id.customctrl_controllayout);
        // The expected count comes from the English default asset, buttons plus joysticks.
        CustomControls defaults = Tools.GLOBAL_GSON.fromJson(Tools.read(editor.getAssets().open(ControlLabels.ENGLISH_ASSET)), CustomControls.class);
        int count = defaults.mControlDataList.size() + defaults.mJoystickDataList.size();
        int shown = 0;
        for (ControlInterface control : layout.getButtonChildren()) shown++;
        assertEquals(count, shown);

        // a tap on a control, its hint's Edit: a width that is no number, a new height
        ControlInterface first = layout.getButtonChildren().iterator().next();
        // A DOWN then an UP at (1, 1) form a tap that brings up the control's ControlHint.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            first.getControlView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        }
        // Clicking the ControlHint opens the edit dialog for that control.
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof ControlHint) layout.getChildAt(i).performClick();
        }
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ArrayList<View> fields = new ArrayList<>();
        // Fields are gathered in forward focus order, so index 1 takes the width and index 2 the
        // height.
        edit.getWindow().getDecorView().addFocusables(fields, View.FOCUS_FORWARD);
        ((EditText) fields.get(1)).setText("wide");
        ((EditText) fields.get(2)).setText("64");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets any update posted to the main thread apply before the height is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Height 64 is applied even though the width text "wide" is not a number.
        assertEquals(64f, first.getProperties().height, 0f);

        editor.openEditorMenu(); // add a control, save
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        ArrayList<View> save = new ArrayList<>();
        editor.getWindow().getDecorView().findViewsWithText(save, editor.getString(R.string.projects_ctrl_save), View.FIND_VIEWS_WITH_TEXT);
        save.get(0).performClick();
        // With no EXTRA_LAYOUT the editor saves to Tools.CTRLDEF_FILE, which must now hold one
        // control more than the asset.
        CustomControls saved = Tools.GLOBAL_GSON.fromJson(Tools.read(Tools.CTRLDEF_FILE), CustomControls.class);
        assertEquals(count + 1, saved.mControlDataList.size() + saved.mJoystickDataList.size());
        // The launcher is torn down through its lifecycle at the end of the test.
        home.pause().stop().destroy();
    }
}
