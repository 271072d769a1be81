/*
 * Runs the game activity with the joysticks preset and a game thread from VeilTests.standInGame.
 * It finds the menu VeilButton and both VeilJoysticks among the layout's children, then checks
 * through awaitKey and CallbackBridge.mouseX that their touches reach the game. The test ends by
 * requesting close and joining the game thread.
 */
package ru.quaravel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.telvira.pojavlaunch.MainActivity;
import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.customcontrols.ControlJoystickData;
import net.telvira.pojavlaunch.customcontrols.ControlLayout;
import net.telvira.pojavlaunch.customcontrols.buttons.ControlInterface;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lwjgl.glfw.CallbackBridge;
import org.robolectric.RobolectricTestRunner;

/** The Veil controls of a layout file: VeilButton keys, the movement stick and the look stick. */
@RunWith(RobolectricTestRunner.class)
public class VeilCustomControlsTest extends VeilGameBase {
    /**
     * Presses at the view's centre and moves to the target with no UP, so the stick stays held.
     */
    private static void drag(View view, float toX, float toY) {
        long down = SystemClock.uptimeMillis();
        VeilTests.touch(view, down, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
        VeilTests.touch(view, down, MotionEvent.ACTION_MOVE, toX, toY);
    }

    @Test public void veilButtonsAndSticksOfTheLayoutReachTheGame() throws Exception {
        VeilControls.setPreset(LauncherPreferences.DEFAULT_PREF, "joysticks");
        MainActivity game = VeilTests.gameBehindThePin(origin, log);
        Thread running = VeilTests.standInGame(game);
        ControlLayout controls = game.findViewById(R.id.main_control_layout);
        VeilButton menu = null;
        List<VeilJoystick> sticks = new ArrayList<>();
        for (ControlInterface control : controls.getButtonChildren()) {
            if (control instanceof VeilButton && "menu".equals(control.getProperties().veilIcon)) menu = (VeilButton) control;
            if (control instanceof VeilJoystick) sticks.add((VeilJoystick) control);
        }
        // The joysticks preset must give exactly two sticks.
        assertEquals(2, sticks.size());

        long down = SystemClock.uptimeMillis();
        VeilTests.touch(menu, down, MotionEvent.ACTION_DOWN, 5, 5);
        // awaitKey with 1 waits for the press to arrive after DOWN, and with 0 for the release
        // after UP.
        awaitKey(256, 1);
        VeilTests.touch(menu, down, MotionEvent.ACTION_UP, 5, 5);
        awaitKey(256, 0);

        // The stick with no veilMode is the movement stick; the other is the look stick.
        VeilJoystick move = ((ControlJoystickData) sticks.get(0).getProperties()).veilMode == null ? sticks.get(0) : sticks.get(1);
        VeilJoystick look = move == sticks.get(0) ? sticks.get(1) : sticks.get(0);
        // Dragging to the top centre pushes the movement stick straight up.
        drag(move, move.getWidth() / 2f, 0);
        awaitKey(87, 1);
        VeilTests.touch(move, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, move.getWidth() / 2f, 0);
        awaitKey(87, 0);

        // The look stick turns the view on each display frame while it is held.
        float before = CallbackBridge.mouseX;
        drag(look, look.getWidth(), look.getHeight() / 2f);
        long frame = System.nanoTime();
        // Two frames 16,000,000 ns (16 ms) apart let the held stick turn the view, so the
        // right-edge drag must raise mouseX.
        look.doFrame(frame);
        look.doFrame(frame + 16_000_000L);
        VeilTests.touch(look, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, look.getWidth(), look.getHeight() / 2f);
        assertTrue(CallbackBridge.mouseX > before);

        // The close request ends the game thread, which is joined for up to 30 seconds.
        CallbackBridge.nativeRequestClose();
        running.join(30000);
    }
}
