/*
 * Turns single-finger gestures on the game surface into records appended to a file. A quick tap
 * that stays within touch slop writes PLACE, holding still for HOLD_MS writes MINE, and ending
 * that hold writes RELEASE. Only one pointer is tracked, and cancel clears it and closes an open
 * hold. Grab loss, focus loss and detach all call cancel.
 */
package ru.quaravel.client;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import net.telvira.pojavlaunch.GrabListener;
import net.telvira.pojavlaunch.customcontrols.ControlLayout;

import org.lwjgl.glfw.CallbackBridge;

final class VeilTouchMining implements GrabListener, View.OnAttachStateChangeListener,
        ViewTreeObserver.OnWindowFocusChangeListener {
    private static final int PLACE = 1, MINE = 2, RELEASE = 3;

    private static final long HOLD_MS = 250;

    private final ControlLayout layout;
    private final View surface;
    private final File events;
    /**
     * Squared so outsideSlop needs no square root; a slop of 24 pixels gives 576.
     */
    private final float slopSquared;
    private final Runnable hold = this::startMining;

    private int pointer = -1;
    private boolean mining;
    private float downX, downY;

    VeilTouchMining(ControlLayout layout, View surface, File events) {
        this.layout = layout;
        this.surface = surface;
        this.events = events;
        float slop = ViewConfiguration.get(surface.getContext()).getScaledTouchSlop();
        slopSquared = slop * slop;
        // Returning false for down and up leaves those events to the surface's own touch handling.
        surface.setOnTouchListener((view, event) -> onTouch(event));
        surface.addOnAttachStateChangeListener(this);
        // The attach callback fires only on later attaches, so an already attached surface is set
        // up here.
        if (surface.isAttachedToWindow()) onViewAttachedToWindow(surface);
    }

    private boolean active() {
        return CallbackBridge.isGrabbing() && surface.hasWindowFocus() && !layout.getModifiable();
    }

    private boolean onTouch(MotionEvent event) {
        int index = event.getActionIndex();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new first finger always ends earlier tracking, sending RELEASE if a hold was
                // open.
                cancel();
                if (active() && event.getToolType(index) == MotionEvent.TOOL_TYPE_FINGER) {
                    pointer = event.getPointerId(index);
                    downX = event.getX(index);
                    downY = event.getY(index);
                    surface.postDelayed(hold, HOLD_MS);
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerId(index) == pointer) {
                    if (!mining && active() && !moved(event, index) &&
                            event.getEventTime() - event.getDownTime() < HOLD_MS) send(PLACE);
                    cancel();
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (pointer == -1) return false;
                int moved = event.findPointerIndex(pointer);
                if (moved < 0 || moved(event, moved) || !active()) {
                    cancel();
                    return false;
                }
                // Returning true consumes moves within slop, so the surface does not act on them.
                return true;
            case MotionEvent.ACTION_CANCEL:
                cancel();
                return false;
            default:
                return false;
        }
    }

    private boolean moved(MotionEvent event, int index) {
        // Historical samples count too, so a fast move out and back within one batched event still
        // breaks the gesture.
        for (int history = 0; history < event.getHistorySize(); history++) {
            if (outsideSlop(event.getHistoricalX(index, history),
                    event.getHistoricalY(index, history))) return true;
        }
        return outsideSlop(event.getX(index), event.getY(index));
    }

    private boolean outsideSlop(float x, float y) {
        float dx = x - downX, dy = y - downY;
        // Example with 576: dx 15 and dy 20 give 625, which lies outside the slop.
        return dx * dx + dy * dy > slopSquared;
    }

    private void startMining() {
        // mining follows the write result, so RELEASE is sent only after MINE was actually
        // written.
        if (pointer != -1 && active()) mining = send(MINE);
    }

    private void cancel() {
        surface.removeCallbacks(hold);
        pointer = -1;
        if (mining) send(RELEASE);
        mining = false;
    }

    private boolean send(int type) {
        // A zero-sized surface would make the fractions meaningless, so nothing is written.
        if (surface.getWidth() <= 0 || surface.getHeight() <= 0) return false;
        // 12-byte record: event type, then the touch point as fractions of the surface size.
        byte[] message = ByteBuffer.allocate(12)
                .putInt(type)
                .putFloat(downX / surface.getWidth())
                .putFloat(downY / surface.getHeight())
                .array();
        // Opened in append mode for each record, so records accumulate after the file's existing
        // content.
        try (FileOutputStream output = new FileOutputStream(events, true)) {
            output.write(message);
            return true;
        } catch (IOException error) {
            Log.w("VeilWorldTouch", "Could not send a block touch", error);
            return false;
        }
    }

    @Override public void onGrabState(boolean grabbing) {
        if (!grabbing) cancel();
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        if (!focused) cancel();
    }

    @Override public void onViewAttachedToWindow(View view) {
        surface.getViewTreeObserver().addOnWindowFocusChangeListener(this);
        CallbackBridge.addGrabListener(this);
    }

    @Override public void onViewDetachedFromWindow(View view) {
        cancel();
        CallbackBridge.removeGrabListener(this);
        surface.getViewTreeObserver().removeOnWindowFocusChangeListener(this);
    }
}
