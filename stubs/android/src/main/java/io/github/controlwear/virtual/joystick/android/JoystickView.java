package io.github.controlwear.virtual.joystick.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the virtual joystick view library (not served by any registry): a round base with
 * a border and a knob that follows the finger inside it, reporting the angle (degrees,
 * counter-clockwise from the right) and strength (0-100) of each move.
 */
public class JoystickView extends View {

    /** Called on every move of the knob. */
    public interface OnMoveListener {
        void onMove(int angle, int strength);
    }

    private final Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint button = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float backgroundSizeRatio = 0.75f;
    private float buttonSizeRatio = 0.25f;
    private float knobX;
    private float knobY;
    private OnMoveListener listener;

    public JoystickView(Context context) {
        this(context, null);
    }

    public JoystickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        background.setColor(0x66000000);
        border.setStyle(Paint.Style.STROKE);
        border.setColor(0xFFFFFFFF);
        border.setStrokeWidth(3);
        button.setColor(0xFFFFFFFF);
    }

    public void setOnMoveListener(OnMoveListener listener) {
        this.listener = listener;
    }

    /** The base's diameter as a share of the view's smaller side. */
    public void setBackgroundSizeRatio(float ratio) {
        backgroundSizeRatio = ratio;
        invalidate();
    }

    /** The knob's diameter as a share of the view's smaller side. */
    public void setButtonSizeRatio(float ratio) {
        buttonSizeRatio = ratio;
        invalidate();
    }

    @Override
    public void setBackgroundColor(int color) {
        background.setColor(color);
        invalidate();
    }

    public void setBorderColor(int color) {
        int alpha = border.getAlpha();
        border.setColor(color);
        border.setAlpha(alpha);
        invalidate();
    }

    public void setBorderWidth(int width) {
        border.setStrokeWidth(width);
        invalidate();
    }

    public void setBorderAlpha(int alpha) {
        border.setAlpha(alpha);
        invalidate();
    }

    public void setButtonColor(int color) {
        button.setColor(color);
        invalidate();
    }

    private float baseRadius() {
        return Math.min(getWidth(), getHeight()) / 2f * backgroundSizeRatio;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = baseRadius();
        canvas.drawCircle(cx, cy, r, background);
        canvas.drawCircle(cx, cy, r, border);
        canvas.drawCircle(cx + knobX, cy + knobY, Math.min(getWidth(), getHeight()) / 2f * buttonSizeRatio, button);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            knobX = 0;
            knobY = 0;
        } else {
            knobX = event.getX() - getWidth() / 2f;
            knobY = event.getY() - getHeight() / 2f;
            float r = baseRadius();
            float d = (float) Math.hypot(knobX, knobY);
            // The knob stays on the base's rim when the finger leaves it.
            if (d > r && d > 0) {
                knobX *= r / d;
                knobY *= r / d;
            }
        }
        if (listener != null) {
            float r = baseRadius();
            int angle = (int) ((Math.toDegrees(Math.atan2(-knobY, knobX)) + 360) % 360);
            int strength = r <= 0 ? 0 : (int) Math.min(100, Math.hypot(knobX, knobY) * 100 / r);
            listener.onMove(angle, strength);
        }
        invalidate();
        return true;
    }
}
