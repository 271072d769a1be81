/*
 * Attaches VeilBootOverlay to a MainActivity reached through VeilTests.gameBehindThePin and feeds
 * it frames with VeilTests.notify, advancing the main looper after each one. The overlay's text is
 * checked after each frame, and a line carrying CallbackBridge.FRAME_PREFIX is expected to remove
 * it.
 */
package ru.quaravel.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import net.telvira.pojavlaunch.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lwjgl.glfw.CallbackBridge;
import org.robolectric.RobolectricTestRunner;

/** The boot overlay over MainActivity, fed by the bootstrap's progress frames and ended by the game's first frame. */
@RunWith(RobolectricTestRunner.class)
public class VeilBootOverlayTest extends VeilGameBase {
    @Test public void overlayShowsTheBootStagesUntilTheFirstFrame() throws Exception {
        MainActivity game = VeilTests.gameBehindThePin(origin, log);
        VeilBootOverlay.attach(game);
        VeilTests.notify(9, 3, 48, 12, 48, 0, 0, 0, 0);
        // The looper is run 100 ms past SHOW_DELAY_MS, because the overlay is not shown before
        // that delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VeilBootOverlay.SHOW_DELAY_MS + 100));
        assertTrue(VeilTests.shows(game, "Загружаем обновление: 12 из 48"));
        // A frame that breaks the layout is not progress.
        VeilTests.notify(9, 4, 80, 0, 0, 0, 0, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The unchanged text shows that the frame was ignored rather than shown.
        assertTrue(VeilTests.shows(game, "Загружаем обновление: 12 из 48"));

        VeilTests.notify(9, 6, 95, 0, 0, 0, 0, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(VeilTests.shows(game, "Запускаем Пелену…"));
        // A line with the frame prefix counts as the game's first frame and ends the overlay.
        CallbackBridge.receiveLine(CallbackBridge.FRAME_PREFIX + "frame");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(VeilTests.shows(game, "Запускаем Пелену…"));
    }
}
