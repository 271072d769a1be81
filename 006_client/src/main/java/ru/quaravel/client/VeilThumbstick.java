/*
 * On-screen movement stick that turns a finger drag into W, A, S and D key presses through
 * CallbackBridge. The stick's centre is wherever the finger first lands. It only reacts while the
 * window has focus, the game holds the grab, the controls are visible and the layout is not being
 * edited, and any other state releases all keys. The parent draws it by calling drawControl in the
 * parent's coordinates and is asked to repaint through the Runnable set with onVisualChange.
 */
package ru.quaravel.client;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import net.telvira.pojavlaunch.GrabListener;
import net.telvira.pojavlaunch.customcontrols.ControlLayout;

import org.lwjgl.glfw.CallbackBridge;

final class VeilThumbstick extends View implements GrabListener {

    private static final int SIZE_DP = 132;
    // GLFW-коды W, D, S, A.
    private static final int[] KEYS = {
            87, 68, 83, 65
    };

    private final ControlLayout controls;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float size;
    /**
     * A pointer id of -1 means no finger is being tracked. drawControl checks for this before
     * drawing.
     */
    private int pointer = -1;
    private float centerX;
    private float centerY;
    private float x;
    private float y;
    /**
     * Bit mask of the keys currently reported as pressed, used by keys() to send only changes.
     */
    private int held;
    private Runnable redraw = () -> {
    };

    VeilThumbstick(ControlLayout controls) {
        super(controls.getContext());
        this.controls = controls;
        size = SIZE_DP * getResources().getDisplayMetrics().density;
        setContentDescription("Движение");
    }

    void onVisualChange(Runnable invalidateParent) {
        redraw = invalidateParent;
    }

    /**
     * The width is 36% of the parent's width, capped at 84% of its height. On a 2400x1080 parent
     * this gives min(864, 907.2), which rounds to 864, and areaHeight gives 583.
     */
    static int areaWidth(int parentWidth, int parentHeight) {
        return Math.round(Math.min(parentWidth * 0.36f, parentHeight * 0.84f));
    }

    static int areaHeight(int parentHeight) {
        return Math.round(parentHeight * 0.54f);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int parentWidth = MeasureSpec.getSize(widthSpec);
        int parentHeight = MeasureSpec.getSize(heightSpec);
        setMeasuredDimension(areaWidth(parentWidth, parentHeight), areaHeight(parentHeight));
    }

    private boolean canMove() {
        return hasWindowFocus() && CallbackBridge.isGrabbing() &&
                controls.areControlVisible() && !controls.getModifiable();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        CallbackBridge.addGrabListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        CallbackBridge.removeGrabListener(this);
        release();
        super.onDetachedFromWindow();
    }

    @Override
    public void onGrabState(boolean grabbing) {
        // Обработка переносится в UI-поток.
        post(() -> {
            if (!grabbing) release();
            redraw.run();
        });
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (!focused) release();
        redraw.run();
    }

    /**
     * The dead zone has a radius of 0.18, since 0.18² is 0.0324. An axis key is pressed when that
     * axis exceeds tan 22.5° times the other axis, which splits the circle into eight 45° sectors.
     * (0.7, -0.7) gives D and W, mask 3, while (0.9, 0.1) gives only D, mask 2.
     */
    static int movement(float directionX, float directionY) {
        int keys = 0;
        if (directionX * directionX + directionY * directionY <= 0.0324f) return keys;
        // Диагональ преобразуется в две составные кнопки Minecraft.
        if (Math.abs(directionX) > Math.abs(directionY) * 0.41421357f) {
            keys |= directionX > 0 ? 1 << 1 : 1 << 3;
        }
        if (Math.abs(directionY) > Math.abs(directionX) * 0.41421357f) {
            keys |= directionY > 0 ? 1 << 2 : 1 << 0;
        }
        return keys;
    }

    /**
     * Only bits that differ from held produce a key event, pressed or released, with the current
     * modifiers. Repeated identical masks send nothing.
     */
    private void keys(int next) {
        for (int index = 0; index < KEYS.length; index++) {
            int mask = 1 << index;
            if ((held & mask) != (next & mask)) {
                CallbackBridge.sendKeyPress(KEYS[index], CallbackBridge.getCurrentMods(),
                        (next & mask) != 0);
            }
        }
        held = next;
    }

    private void release() {
        keys(0);
        pointer = -1;
        x = 0;
        y = 0;
        redraw.run();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that arrive while movement is not allowed release any held keys and are not
        // consumed.
        if (!canMove()) {
            release();
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Only a finger can start the stick. Stylus or mouse touches are left to other views.
            if (event.getToolType(0) != MotionEvent.TOOL_TYPE_FINGER) return false;
            pointer = event.getPointerId(0);
            centerX = event.getX();
            centerY = event.getY();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            release();
            return true;
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            if (event.getPointerId(event.getActionIndex()) == pointer) release();
            return true;
        }
        // ACTION_DOWN, ACTION_MOVE and other actions fall through to here. A zero offset right
        // after ACTION_DOWN sits inside the dead zone and presses nothing.
        int index = event.findPointerIndex(pointer);
        if (index < 0) return false;

        // The offset is scaled by a quarter of the stick size, and the vector is shortened only
        // when it is longer than 1. At density 2, size is 264 px and maximum 66 px: a 33 px drag
        // gives x = 0.5, and a 132 px drag is clamped to x = 1.
        float maximum = Math.max(1f, size * 0.25f);
        float deltaX = (event.getX(index) - centerX) / maximum;
        float deltaY = (event.getY(index) - centerY) / maximum;
        float length = Math.max(1f, (float) Math.hypot(deltaX, deltaY));
        x = deltaX / length;
        y = deltaY / length;
        keys(movement(x, y));
        redraw.run();
        return true;
    }

    /**
     * getLeft() and getTop() are added because the canvas belongs to the parent, not this view.
     * The knob moves at most 0.62 of the ring radius from the touch-down point.
     */
    void drawControl(Canvas canvas) {
        if (pointer < 0 || !canMove()) return;
        float bound = getLeft() + centerX;
        float policyCenterY = getTop() + centerY;
        float radius = size * 0.365f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x7315181D);
        canvas.drawCircle(bound, policyCenterY, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(radius * 0.04f);
        paint.setColor(0xAAB9BBC0);
        for (int quarter = 0; quarter < 4; quarter++) {
            canvas.drawArc(bound - radius, policyCenterY - radius, bound + radius, policyCenterY + radius,
                    quarter * 90f + 9f, 72f, false, paint);
        }
        float knobX = bound + x * radius * 0.62f;
        float knobY = policyCenterY + y * radius * 0.62f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xD2695639);
        canvas.drawCircle(knobX, knobY, radius * 0.34f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFFFD394);
        canvas.drawCircle(knobX, knobY, radius * 0.32f, paint);
        canvas.drawCircle(knobX, knobY, radius * 0.105f, paint);
    }
}
