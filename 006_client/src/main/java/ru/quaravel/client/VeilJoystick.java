/*
 * On-screen stick with three behaviours chosen by its data. Movement mode turns the stick
 * direction into W, A, S and D key presses, and look mode turns deflection into cursor motion
 * stepped once per Choreographer frame. Relative look (look plus veilRelative) moves the cursor by
 * finger deltas, turns a still hold into a held left button and turns a short tap into a click.
 * Only one pointer is tracked, and input works only while canControl holds. Losing focus,
 * visibility, grab or size, or swapping properties, all go through cancelInput, which releases
 * held keys and the button and stops the frame loop.
 */
package ru.quaravel.client;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;

import net.telvira.pojavlaunch.customcontrols.ControlData;
import net.telvira.pojavlaunch.customcontrols.ControlJoystickData;
import net.telvira.pojavlaunch.customcontrols.ControlLayout;
import net.telvira.pojavlaunch.customcontrols.buttons.ControlInterface;
import net.telvira.pojavlaunch.customcontrols.handleview.EditControlSideDialog;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;

import org.lwjgl.glfw.CallbackBridge;

public final class VeilJoystick extends View implements ControlInterface, Choreographer.FrameCallback {
    /**
     * DEAD_ZONE is a fraction of the normalized stick length; LOOK_SPEED is cursor units per
     * second at full deflection, before the mouse-speed preference is applied.
     */
    private static final float DEAD_ZONE = .18f, LOOK_SPEED = 1_200f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Runs 230 ms after a relative-look touch; if the finger has not dragged by then, it presses
     * the left button and holds it until release or cancel.
     */
    private final Runnable lookMineTask = new Runnable() {
        @Override
        public void run() {
            if (pointer != -1 && !lookMoved && !lookMine && canControl()) {
                lookMine = true;
                CallbackBridge.sendMouseButton(0, true);
            }
        }
    };
    private ControlJoystickData data;
    /**
     * pointer is the tracked pointer id, or -1 when idle; heldKeys is a bitmask over MOVEMENT_KEYS
     * of keys currently reported as down.
     */
    private int pointer = -1, heldKeys;
    private boolean windowFocused = true;
    private float stickX, stickY, lookLastX, lookLastY;
    private long lookDownAt, lastFrame;
    /**
     * framePending stops the frame callback from being posted twice; lookMine records that
     * lookMineTask pressed the button.
     */
    private boolean lookMoved, lookMine, framePending;

    public VeilJoystick(ControlLayout layout, ControlJoystickData source) {
        super(layout.getContext());
        // Lets other fingers reach sibling controls while this one is held.
        layout.setMotionEventSplittingEnabled(true);
        data = source;
        setProperties(preProcessProperties(source, layout));
        injectBehaviors();
    }

    @Override public ControlData getProperties() { return data; }
    @Override public void setProperties(ControlData properties, boolean changePos) {
        // Cancelling before the data is swapped releases anything held under the old mode.
        cancelInput();
        data = (ControlJoystickData) properties;
        data.isHideable = true;
        setContentDescription(data.name);
        ControlInterface.super.setProperties(properties, changePos);
        invalidate();
    }
    @Override public void setBackground() { invalidate(); }
    @Override public void sendKeyPresses(boolean isDown) { if (!isDown) cancelInput(); }
    @Override public void loadEditValues(EditControlSideDialog dialog) { dialog.loadJoystickValues(data); }
    @Override public void removeButton() {
        cancelInput();
        ControlLayout layout = getControlLayoutParent();
        layout.getLayout().mJoystickDataList.remove(data);
        layout.removeView(this);
    }
    @Override public void cloneButton() { getControlLayoutParent().addJoystickButton(new ControlJoystickData(data)); }
    @Override public void onGrabState(boolean isGrabbing) {
        if (!isGrabbing) cancelInput();
        if (getControlLayoutParent() != null) ControlInterface.super.onGrabState(isGrabbing);
    }

    /**
     * Needs window focus, a cursor grabbed by the game, a parent layout not in edit mode, and
     * visibility.
     */
    private boolean canControl() {
        return windowFocused && CallbackBridge.isGrabbing() &&
                getControlLayoutParent() != null && !getControlLayoutParent().getModifiable() && getVisibility() == VISIBLE;
    }
    private boolean isLook() { return "look".equals(data.veilMode); }
    private float radius() { return Math.min(getWidth(), getHeight()) * .47f; }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!canControl()) { cancelInput(); return false; }
        int action = event.getActionMasked();
        // In movement and plain look modes, the down event falls through to the position code
        // below, so the stick responds at once.
        if (action == MotionEvent.ACTION_DOWN) {
            cancelInput();
            pointer = event.getPointerId(event.getActionIndex());
            if (lookRelative()) {
                int index = event.findPointerIndex(pointer);
                if (index < 0) {
                    pointer = -1;
                    return true;
                }
                lookLastX = event.getX(index);
                lookLastY = event.getY(index);
                lookDownAt = SystemClock.uptimeMillis();
                lookMoved = false;
                lookMine = false;
                removeCallbacks(lookMineTask);
                postDelayed(lookMineTask, 230L);
                return true;
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ||
                action == MotionEvent.ACTION_POINTER_UP && event.getPointerId(event.getActionIndex()) == pointer) {
            if (lookRelative()) {
                finishRelativeLook();
                return true;
            }
            cancelInput();
            return true;
        }
        if (pointer == -1) return true;
        int pointerIndex = event.findPointerIndex(pointer);
        if (pointerIndex < 0) { cancelInput(); return true; }
        if (lookRelative()) {
            float x = event.getX(pointerIndex), y = event.getY(pointerIndex);
            float dx = x - lookLastX, dy = y - lookLastY;
            lookLastX = x;
            lookLastY = y;
            // Moving more than 3 pixels in a single event counts as a drag and cancels the pending
            // hold press.
            if (dx * dx + dy * dy > 9f) {
                lookMoved = true;
                removeCallbacks(lookMineTask);
            }
            if (dx != 0f || dy != 0f) {
                float speed = LauncherPreferences.PREF_MOUSESPEED * 1.35f;
                CallbackBridge.deltaX = dx * speed;
                CallbackBridge.deltaY = dy * speed;
                CallbackBridge.sendCursorPos(CallbackBridge.mouseX + CallbackBridge.deltaX,
                        CallbackBridge.mouseY + CallbackBridge.deltaY);
            }
            return true;
        }
        // Stick travel is 60% of the drawn radius, which is 47% of the smaller side, and is at
        // least 1. Example: a 200×200 view has radius 94 and travel 56.4, so a touch 56.4 pixels
        // right of centre gives x = 1; farther touches are clipped to unit length.
        float usableRadius = Math.max(1f, radius() * .60f);
        float x = (event.getX(pointerIndex) - getWidth() * .5f) / usableRadius;
        float y = (event.getY(pointerIndex) - getHeight() * .5f) / usableRadius;
        float length = (float) Math.hypot(x, y);
        if (length > 1f) {
            x /= length;
            y /= length;
        }
        stickX = x;
        stickY = y;
        if (isLook()) {
            if (Math.hypot(x, y) <= DEAD_ZONE) stopFrames();
            else if (!framePending) {
                framePending = true;
                Choreographer.getInstance().postFrameCallback(this);
            }
        } else {
            // Bits are 1 W, 2 D, 4 S and 8 A, with y growing downward. For x .8 and y .5, .8 >
            // .207 sets D and .5 > .331 adds S, giving 6; with y .2, only D is pressed.
            int keys = 0;
            if (length > DEAD_ZONE) {
                // tan(22.5°): eight-way direction sectors
                if (Math.abs(x) > Math.abs(y) * .41421357f) keys = x > 0f ? 2 : 8;
                if (Math.abs(y) > Math.abs(x) * .41421357f) keys |= y > 0f ? 4 : 1;
            }
            updateKeys(keys);
        }
        invalidate();
        return true;
    }

    private boolean lookRelative() { return isLook() && data.veilRelative; }

    /**
     * If the hold fired, this releases the button. An unmoved press released within 260 ms becomes
     * a click, and any other press sends nothing.
     */
    private void finishRelativeLook() {
        removeCallbacks(lookMineTask);
        if (lookMine) {
            lookMine = false;
            CallbackBridge.sendMouseButton(0, false);
        } else if (!lookMoved && SystemClock.uptimeMillis() - lookDownAt < 260L) {
            CallbackBridge.sendMouseButton(0, true);
            CallbackBridge.sendMouseButton(0, false);
        }
        pointer = -1;
        lookMoved = false;
        lookMine = false;
        invalidate();
    }

    private static final int[] MOVEMENT_KEYS = {'W', 'D', 'S', 'A'};

    /**
     * Sends a press or release only for bits that changed; for example, going from 6 to 2 releases
     * S alone.
     */
    private void updateKeys(int keys) {
        for (int index = 0; index < MOVEMENT_KEYS.length; ++index) {
            int mask = 1 << index;
            if ((heldKeys & mask) != (keys & mask))
                CallbackBridge.sendKeyPress(MOVEMENT_KEYS[index], CallbackBridge.getCurrentMods(), (keys & mask) != 0);
        }
        heldKeys = keys;
    }

    /**
     * Reposts itself every frame while control holds and a pointer is tracked; otherwise it
     * cancels and the loop ends.
     */
    @Override public void doFrame(long nanos) {
        framePending = false;
        if (!canControl() || pointer == -1) { cancelInput(); return; }
        advanceLook(nanos);
        framePending = true;
        Choreographer.getInstance().postFrameCallback(this);
    }

    /**
     * The first frame after a start only records the time. Response rises quadratically past the
     * dead zone, and each step is capped at 50 ms. Example: magnitude .59 gives response .5, so
     * .25 × 1200 = 300 units per second at mouse speed 1, about 5 per 16.7 ms frame; a 200 ms
     * stall counts as only 50 ms.
     */
    void advanceLook(long nanos) {
        if (lastFrame != 0 && nanos > lastFrame) {
            float magnitude = (float) Math.hypot(stickX, stickY);
            if (magnitude > DEAD_ZONE) {
                float response = (magnitude - DEAD_ZONE) / (1f - DEAD_ZONE);
                float seconds = Math.min((nanos - lastFrame) / 1_000_000_000f, .05f);
                float speed = response * response * LOOK_SPEED * LauncherPreferences.PREF_MOUSESPEED * seconds;
                CallbackBridge.deltaX = stickX / magnitude * speed;
                CallbackBridge.deltaY = stickY / magnitude * speed;
                CallbackBridge.sendCursorPos(CallbackBridge.mouseX + CallbackBridge.deltaX, CallbackBridge.mouseY + CallbackBridge.deltaY);
            }
        }
        lastFrame = nanos;
    }

    /**
     * Resetting lastFrame makes the next loop skip its first delta instead of measuring from a
     * stale frame.
     */
    private void stopFrames() {
        if (framePending) Choreographer.getInstance().removeFrameCallback(this);
        framePending = false;
        lastFrame = 0;
    }

    private void cancelInput() {
        removeCallbacks(lookMineTask);
        if (lookMine) {
            lookMine = false;
            CallbackBridge.sendMouseButton(0, false);
        }
        pointer = -1;
        updateKeys(0);
        stopFrames();
        stickX = 0f;
        stickY = 0f;
        lookMoved = false;
        invalidate();
    }

    @Override protected void onDetachedFromWindow() { cancelInput(); super.onDetachedFromWindow(); }
    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
        windowFocused = hasWindowFocus;
        if (!hasWindowFocus) cancelInput();
        super.onWindowFocusChanged(hasWindowFocus);
    }
    @Override public void setVisibility(int visibility) {
        if (visibility != VISIBLE) cancelInput();
        super.setVisibility(visibility);
    }
    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        if (visibility != VISIBLE) cancelInput();
        super.onVisibilityChanged(changedView, visibility);
    }
    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // A zero old width is the first layout, not an interruption of input.
        if (oldWidth != 0 && (width != oldWidth || height != oldHeight)) cancelInput();
        super.onSizeChanged(width, height, oldWidth, oldHeight);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Relative look draws no stick of its own.
        if (lookRelative()) return;
        float centerX = getWidth() * .5f, centerY = getHeight() * .5f, radius = radius();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(data.bgColor);
        canvas.drawCircle(centerX, centerY, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density * data.strokeWidth));
        paint.setColor(data.strokeColor);
        canvas.drawCircle(centerX, centerY, radius, paint);
        paint.setColor(0x559BCEAE);
        // The inner ring marks the stick travel at 60% of the radius, which matches the knob
        // offset below.
        canvas.drawCircle(centerX, centerY, radius * .6f, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(pointer == -1 ? 0xAA9BCEAE : 0xEE9BCEAE);
        canvas.drawCircle(centerX + stickX * radius * .6f, centerY + stickY * radius * .6f, radius * .30f, paint);
        // The name label is shown only while no pointer is held.
        if (pointer == -1) {
            paint.setColor(0xFFE4EBDC);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(radius * .17f);
            canvas.drawText(data.name, centerX, centerY + radius * .84f, paint);
        }
    }

    @Override public View getControlView() { return this; }
}
