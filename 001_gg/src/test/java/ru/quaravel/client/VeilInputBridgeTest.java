package ru.quaravel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.quaravel.client.VeilTests.await;

import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.FrameLayout;

import net.telvira.pojavlaunch.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lwjgl.glfw.CallbackBridge;
import org.robolectric.RobolectricTestRunner;

/** The in-game input bridge: the game asks for a text field or a skin file through notify frames. */
@RunWith(RobolectricTestRunner.class)
public class VeilInputBridgeTest extends VeilGameBase {
    @Test public void gameOpensASecretTextFieldAndTheSkinPicker() throws Exception {
        MainActivity game = VeilTests.gameBehindThePin(origin, log);
        Thread running = VeilTests.standInGame(game);
        // A password field at (60, 40), 120 x 80 in a 480 x 320 reference screen.
        VeilTests.notify(1, 1, 0, 60, 40, 120, 80, 480, 320);
        shadowOf(Looper.getMainLooper()).idle();
        View surface = game.findViewById(net.telvira.pojavlaunch.R.id.main_game_render_view);
        FrameLayout.LayoutParams area = (FrameLayout.LayoutParams) MainActivity.touchCharInput.getLayoutParams();
        assertEquals(View.VISIBLE, MainActivity.touchCharInput.getVisibility());
        // The field's margin and width are scaled from the 480-wide reference screen to the render
        // view's width. For example, with a 960-pixel view, 60 becomes 120 and 120 becomes 240.
        assertEquals(60 * surface.getWidth() / 480, area.leftMargin);
        assertEquals(120 * surface.getWidth() / 480, area.width);
        assertTrue((MainActivity.touchCharInput.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);
        MainActivity.touchCharInput.setText("ы");
        await(() -> log.stream().anyMatch(line -> line.contains("input char " + (int) 'ы')), "the typed text in the game");

        VeilTests.notify(0, 0, 0, 60, 40, 120, 80, 480, 320);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, MainActivity.touchCharInput.getVisibility());

        VeilTests.notify(2, 0, 0, 0, 0, 0, 0, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VeilSkinPickerActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        CallbackBridge.nativeRequestClose();
        running.join(30000);
    }
}
