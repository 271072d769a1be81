package ru.quaravel.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.telvira.pojavlaunch.Logger;
import net.telvira.pojavlaunch.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lwjgl.glfw.CallbackBridge;
import org.robolectric.RobolectricTestRunner;

import stubs.quaravel.VeilUpdateServer;

/** The boot overlay over MainActivity, fed by the bootstrap's progress frames and ended by the game's first frame. */
@RunWith(RobolectricTestRunner.class)
public class VeilBootOverlayTest {
    private VeilUpdateServer origin;
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final Logger.eventLogListener listener = log::add;

    @Before public void setUp() throws Exception {
        VeilTests.resetActivityState();
        origin = VeilTests.origin();
        Logger.addLogListener(listener);
    }

    @After public void tearDown() throws Exception {
        Logger.removeLogListener(listener);
        origin.close();
    }

    @Test public void overlayShowsTheBootStagesUntilTheFirstFrame() throws Exception {
        MainActivity game = VeilTests.gameBehindThePin(origin, log);
        VeilBootOverlay.attach(game);
        VeilTests.notify(9, 3, 48, 12, 48, 0, 0, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VeilBootOverlay.SHOW_DELAY_MS + 100));
        assertTrue(VeilTests.shows(game, "Загружаем обновление: 12 из 48"));
        // A frame that breaks the layout is not progress.
        VeilTests.notify(9, 4, 80, 0, 0, 0, 0, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(VeilTests.shows(game, "Загружаем обновление: 12 из 48"));

        VeilTests.notify(9, 6, 95, 0, 0, 0, 0, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(VeilTests.shows(game, "Запускаем Пелену…"));
        CallbackBridge.receiveLine(CallbackBridge.FRAME_PREFIX + "frame");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(VeilTests.shows(game, "Запускаем Пелену…"));
    }
}
