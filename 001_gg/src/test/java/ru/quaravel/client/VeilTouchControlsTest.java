package ru.quaravel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;

import net.telvira.pojavlaunch.MainActivity;
import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.customcontrols.ControlLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lwjgl.glfw.CallbackBridge;
import org.robolectric.RobolectricTestRunner;

/** The touch profile: hotbar taps, the thumbstick and block touch on the game surface reach the game. */
@RunWith(RobolectricTestRunner.class)
public class VeilTouchControlsTest extends VeilGameBase {
    /**
     * Returns the first direct child of the given type, so a control that was not added fails the
     * test with an AssertionError naming the type.
     */
    private static <T extends View> T child(ControlLayout controls, Class<T> type) {
        for (int i = 0; i < controls.getChildCount(); i++) if (type.isInstance(controls.getChildAt(i))) return type.cast(controls.getChildAt(i));
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test public void hotbarThumbstickAndBlockTouchReachTheGame() throws Exception {
        MainActivity game = VeilTests.gameBehindThePin(origin, log);
        File events = File.createTempFile("veil-block-touch-", ".events", game.getCacheDir());
        // What VeilRuntime.launch does for the touch profile once the pins pass.
        game.runOnUiThread(() -> VeilTouchControls.install(game, VeilTouchControls.FILE, events));
        Thread running = VeilTests.standInGame(game);
        ControlLayout controls = game.findViewById(R.id.main_control_layout);

        // The game reports its hotbar: 180 x 20 units at (123, 219) of a 427 x 240 screen; slot 5 sends key 53.
        VeilTests.notify(3, 0, 0, 123, 219, 180, 20, 427, 240);
        // Runs the main looper's queued work so the report has been handled before the hotbar view
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        VeilTouchControls hotbar = child(controls, VeilTouchControls.class);
        // Aims at the hotbar's centre in game units, (123 + 90, 219 + 10), scaled to view pixels.
        // With 20-unit slots across 180 units, x offset 90 gives 90 / 20 = 4.5, the fifth slot.
        float x = (123 + 90) * hotbar.getWidth() / 427f, y = (219 + 10) * hotbar.getHeight() / 240f;
        long down = SystemClock.uptimeMillis();
        assertTrue(VeilTests.touch(hotbar, down, MotionEvent.ACTION_DOWN, x, y));
        VeilTests.touch(hotbar, down, MotionEvent.ACTION_UP, x, y);
        awaitKey(53, 0);

        VeilThumbstick stick = child(controls, VeilThumbstick.class);
        down = SystemClock.uptimeMillis();
        VeilTests.touch(stick, down, MotionEvent.ACTION_DOWN, 40, 200);
        VeilTests.touch(stick, down, MotionEvent.ACTION_MOVE, 40, 20);
        // The drag from y 200 up to 20 pushes the stick forward, and key 87 is expected at 1 while
        // held, then 0 after release.
        awaitKey(87, 1);
        VeilTests.touch(stick, down, MotionEvent.ACTION_UP, 40, 20);
        awaitKey(87, 0);

        // A short tap places, a still hold mines and its end releases.
        View surface = controls.getGameSurface();
        down = SystemClock.uptimeMillis();
        VeilTests.touch(surface, down, MotionEvent.ACTION_DOWN, surface.getWidth() / 2f, surface.getHeight() / 4f);
        VeilTests.touch(surface, down, MotionEvent.ACTION_UP, surface.getWidth() / 2f, surface.getHeight() / 4f);
        down = SystemClock.uptimeMillis();
        VeilTests.touch(surface, down, MotionEvent.ACTION_DOWN, 0, 0);
        // Advances looper time 300 ms with the finger still down, so this touch counts as a hold
        // rather than a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        VeilTests.touch(surface, down, MotionEvent.ACTION_UP, 0, 0);
        ByteBuffer records = ByteBuffer.wrap(Files.readAllBytes(events.toPath()));
        // 36 bytes are three 12-byte records, each an int kind followed by two floats. The tap
        // gives kind 1 at (0.5, 0.25), its position as fractions of the surface. The absolute
        // reads at offsets 12 and 24 take the kinds of the hold (2) and its release (3).
        assertEquals(36, records.remaining());
        assertEquals(1, records.getInt());
        assertEquals(0.5f, records.getFloat(), 0.01f);
        assertEquals(0.25f, records.getFloat(), 0.01f);
        assertEquals(2, records.getInt(12));
        assertEquals(3, records.getInt(24));

        CallbackBridge.nativeRequestClose();
        running.join(30000);
    }
}
