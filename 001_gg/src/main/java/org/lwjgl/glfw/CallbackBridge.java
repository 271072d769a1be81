package org.lwjgl.glfw;

import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

import net.telvira.pojavlaunch.GrabListener;
import net.telvira.pojavlaunch.Logger;

import stubs.android.EmbeddedJvm;

import ru.quaravel.client.VeilBootOverlay;
import ru.quaravel.client.VeilInputBridge;

/**
 * The launcher's side of the bridge to the game's window system: input goes to the game, the
 * game's pointer grab, frames and notify messages come back. Messages of the game arrive as output
 * lines that start with {@link #FRAME_PREFIX}.
 */
public class CallbackBridge {
    public static final String FRAME_PREFIX = "\u0001bridge ";
    public static final int LWJGL_KEY_LEFT_SHIFT = 340, LWJGL_KEY_RIGHT_SUPER = 347;

    public static volatile int windowWidth, windowHeight;
    public static volatile float mouseX, mouseY, deltaX, deltaY;

    private static volatile boolean sGrabbing;
    private static volatile int sMods;
    private static final CopyOnWriteArrayList<GrabListener> sGrabListeners = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<Runnable> sFrameListeners = new CopyOnWriteArrayList<>();

    // --- to the game ---

    public static void sendKeyPress(int keycode) {
        sendKeyPress(keycode, getCurrentMods(), true);
        sendKeyPress(keycode, getCurrentMods(), false);
    }

    public static void sendKeyPress(int keycode, int modifiers, boolean isDown) {
        if (keycode >= LWJGL_KEY_LEFT_SHIFT && keycode <= LWJGL_KEY_RIGHT_SUPER) {
            int bit = 1 << ((keycode - LWJGL_KEY_LEFT_SHIFT) % 4);
            sMods = isDown ? sMods | bit : sMods & ~bit;
        }
        EmbeddedJvm.send("key " + keycode + " " + modifiers + " " + (isDown ? 1 : 0));
    }

    public static void sendChar(char codepoint) {
        EmbeddedJvm.send("char " + (int) codepoint);
    }

    public static void sendMouseButton(int button, boolean isDown) {
        EmbeddedJvm.send("mouse " + button + " " + (isDown ? 1 : 0));
    }

    public static void sendCursorPos(float x, float y) {
        mouseX = x;
        mouseY = y;
        EmbeddedJvm.send("cursor " + x + " " + y);
    }

    public static void sendUpdateWindowSize(int width, int height) {
        windowWidth = width;
        windowHeight = height;
        EmbeddedJvm.send("size " + width + " " + height);
    }

    public static int getCurrentMods() {
        return sMods;
    }

    /** Asks the game to close its window; false when no game listens. */
    public static boolean nativeRequestClose() {
        return EmbeddedJvm.send("close");
    }

    // --- from the game ---

    public static boolean isGrabbing() {
        return sGrabbing;
    }

    public static void addGrabListener(GrabListener listener) {
        sGrabListeners.addIfAbsent(listener);
        listener.onGrabState(sGrabbing);
    }

    public static void removeGrabListener(GrabListener listener) {
        sGrabListeners.remove(listener);
    }

    /** Told of each frame the game shows. */
    public static void addFrameListener(Runnable listener) {
        sFrameListeners.addIfAbsent(listener);
    }

    public static void removeFrameListener(Runnable listener) {
        sFrameListeners.remove(listener);
    }

    public static void onGrabStateChanged(boolean grabbing) {
        sGrabbing = grabbing;
        for (GrabListener listener : sGrabListeners) listener.onGrabState(grabbing);
    }

    /** A notify message of the game for the launcher. */
    public static void nativeNotifyLauncher(int type, int[] data) {
        Log.i("CallbackBridge", "notify " + Integer.toHexString(type) + " of " + data.length + " values");
        if (type == VeilInputBridge.TYPE) VeilInputBridge.handle(data);
    }

    /** Handles one output line of the game: a bridge message, else a log line. */
    public static void receiveLine(String line) {
        if (!line.startsWith(FRAME_PREFIX)) {
            Logger.appendToLog(line);
            return;
        }
        String[] parts = line.substring(FRAME_PREFIX.length()).trim().split(" ");
        try {
            switch (parts[0]) {
                case "grab":
                    onGrabStateChanged("1".equals(parts[1]));
                    break;
                case "frame":
                    for (Runnable listener : sFrameListeners) listener.run();
                    VeilBootOverlay.onFirstFrame();
                    break;
                case "notify":
                    String[] values = parts.length > 2 && !parts[2].isEmpty() ? parts[2].split(",") : new String[0];
                    int[] data = new int[values.length];
                    for (int i = 0; i < values.length; i++) data[i] = Integer.parseInt(values[i]);
                    nativeNotifyLauncher((int) Long.parseLong(parts[1]), data);
                    break;
                default:
                    Logger.appendToLog(line);
            }
        } catch (RuntimeException e) {
            Log.w("CallbackBridge", "bad bridge message: " + line, e);
        }
    }
}
