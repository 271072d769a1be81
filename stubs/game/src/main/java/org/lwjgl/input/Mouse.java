package org.lwjgl.input;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for LWJGL 2's Mouse: position, button states and an event queue (with the time of
 * each event) the host feeds.
 * y counts from the bottom of the window, as in LWJGL.
 */
public final class Mouse {
    private static final boolean[] down = new boolean[8];
    private static final Deque<long[]> events = new ArrayDeque<long[]>();
    private static long[] current = {-1, 0, 0, 0, 0, 0};
    private static int x, y;

    private Mouse() {}

    public static boolean isCreated() { return true; }
    public static synchronized boolean isButtonDown(int button) { return button >= 0 && button < down.length && down[button]; }
    public static int getX() { return x; }
    public static int getY() { return y; }

    /** Queues a move (button -1), a button change, or a wheel turn (button -1 with a delta). */
    public static synchronized void event(int button, boolean pressed, int newX, int newY, int wheel) {
        x = newX;
        y = newY;
        if (button >= 0) down[button] = pressed;
        events.add(new long[] {button, pressed ? 1 : 0, newX, newY, wheel, System.nanoTime()});
    }

    public static synchronized boolean next() {
        if (events.isEmpty()) return false;
        current = events.poll();
        return true;
    }

    public static int getEventButton() { return (int) current[0]; }
    public static boolean getEventButtonState() { return current[1] != 0; }
    public static int getEventX() { return (int) current[2]; }
    public static int getEventY() { return (int) current[3]; }
    public static int getEventDWheel() { return (int) current[4]; }
    /** When the event was queued (System.nanoTime). */
    public static long getEventNanoseconds() { return current[5]; }
}
