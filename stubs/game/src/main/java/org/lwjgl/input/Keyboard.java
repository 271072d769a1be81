package org.lwjgl.input;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for LWJGL 2's Keyboard: a key state table and an event queue. The host feeds it
 * (press/release), the game loop reads it with next() and the getEvent* calls.
 */
public final class Keyboard {
    public static final int KEY_ESCAPE = 1, KEY_BACK = 14, KEY_TAB = 15, KEY_W = 17, KEY_RETURN = 28, KEY_A = 30,
            KEY_S = 31, KEY_D = 32, KEY_NUMPADENTER = 156, KEY_HOME = 199, KEY_UP = 200, KEY_PRIOR = 201,
            KEY_LEFT = 203, KEY_RIGHT = 205, KEY_END = 207, KEY_DOWN = 208, KEY_NEXT = 209;
    private static final boolean[] down = new boolean[256];
    private static final Deque<int[]> events = new ArrayDeque<int[]>();
    private static int[] current = {0, 0, 0, 0};
    private static boolean repeat;

    private Keyboard() {}

    public static boolean isCreated() { return true; }
    public static void enableRepeatEvents(boolean enable) { repeat = enable; }
    public static boolean areRepeatEventsEnabled() { return repeat; }
    public static synchronized boolean isKeyDown(int key) { return key >= 0 && key < down.length && down[key]; }

    /** Queues a key event; a press of a key already down is a repeat event. */
    public static synchronized void press(int key, char character, boolean pressed) {
        boolean repeated = pressed && down[key];
        if (repeated && !repeat) return;
        down[key] = pressed;
        events.add(new int[] {key, character, pressed ? 1 : 0, repeated ? 1 : 0});
    }

    public static synchronized boolean next() {
        if (events.isEmpty()) return false;
        current = events.poll();
        return true;
    }

    public static int getEventKey() { return current[0]; }
    public static char getEventCharacter() { return (char) current[1]; }
    public static boolean getEventKeyState() { return current[2] != 0; }
    public static boolean isRepeatEvent() { return current[3] != 0; }
}
