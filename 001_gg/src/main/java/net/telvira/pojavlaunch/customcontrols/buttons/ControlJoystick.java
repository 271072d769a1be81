/*
 * Turns a ControlJoystickData into a stick whose direction holds movement keys. The JoystickView
 * move listener reports an angle and a strength, and these are turned into one of eight sectors or
 * -1 for none. setDirection then sends the matching set of keys and updates the skin. A
 * JoystickSkin draws the look and the direction over the base view. Releasing through
 * sendKeyPresses(false) sends up for all four keys, and in edit mode movement sends nothing.
 */
package net.telvira.pojavlaunch.customcontrols.buttons;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.view.View;

import gg.melnonix.mobile.controls.JoystickSkin;

import io.github.controlwear.virtual.joystick.android.JoystickView;

import net.telvira.pojavlaunch.customcontrols.ControlData;
import net.telvira.pojavlaunch.customcontrols.ControlJoystickData;
import net.telvira.pojavlaunch.customcontrols.ControlLayout;
import net.telvira.pojavlaunch.customcontrols.handleview.EditControlSideDialog;

import org.lwjgl.glfw.CallbackBridge;

/** The launcher's movement stick: its direction holds W, A, S, D (two at a diagonal). */
@SuppressLint("ViewConstructor")
public class ControlJoystick extends JoystickView implements ControlInterface {
    /** Keys of the eight directions, counter-clockwise from the right. */
    private static final int[][] DIRECTION_KEYS = {{68}, {68, 87}, {87}, {87, 65}, {65}, {65, 83}, {83}, {83, 68}};
    /**
     * Every direction change sends all four of these keys, down for those in the new sector and up
     * for the rest, so no key stays held from the previous sector.
     */
    private static final int[] KEYS = {87, 65, 83, 68};
    private ControlJoystickData mProperties;
    private final JoystickSkin mSkin;
    /**
     * -1 means no direction, which is the state at rest.
     */
    private int mDirection = -1;

    public ControlJoystick(ControlLayout layout, ControlJoystickData properties) {
        super(layout.getContext());
        mProperties = properties;
        mSkin = new JoystickSkin(this);
        // A strength under 30 counts as centred. Otherwise the angle is rounded to the nearest
        // multiple of 45°, with the % 8 folding 360° back into sector 0. For example 100° gives
        // round(2.22) = 2, and 350° gives round(7.78) = 8, which becomes 0.
        setOnMoveListener((angle, strength) -> setDirection(strength < 30 ? -1 : Math.round(angle / 45f) % 8));
        setProperties(preProcessProperties(properties, layout));
        injectBehaviors();
    }

    private void setDirection(int direction) {
        ControlLayout parent = getControlLayoutParent();
        // && binds tighter than ||, so the call returns in edit mode or when the sector is
        // unchanged; the second test keeps repeated move events from sending the keys again.
        if (parent != null && parent.getModifiable() || direction == mDirection) return;
        mDirection = direction;
        mSkin.setActive(direction != -1);
        mSkin.setDirection(direction);
        for (int key : KEYS) {
            boolean down = false;
            if (direction != -1) for (int wanted : DIRECTION_KEYS[direction]) down |= wanted == key;
            CallbackBridge.sendKeyPress(key, CallbackBridge.getCurrentMods(), down);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The skin is drawn after the base view, so it shows on top of it.
        mSkin.drawOver(canvas);
    }

    @Override
    public View getControlView() {
        return this;
    }

    @Override
    public ControlData getProperties() {
        return mProperties;
    }

    @Override
    public void setProperties(ControlData properties, boolean changePos) {
        // The cast requires a ControlJoystickData; any other ControlData throws ClassCastException
        // here.
        mProperties = (ControlJoystickData) properties;
        ControlInterface.super.setProperties(properties, changePos);
    }

    @Override
    public void setBackground() {
        mSkin.apply(mProperties);
    }

    @Override
    public void sendKeyPresses(boolean isDown) {
        // A stick has no press of its own to send, so only release does anything: it returns to -1
        // and sends up for all four keys.
        if (!isDown) setDirection(-1);
    }

    @Override
    public void loadEditValues(EditControlSideDialog editControlPopup) {
        editControlPopup.loadJoystickValues(mProperties);
    }

    @Override
    public void removeButton() {
        ControlLayout parent = getControlLayoutParent();
        parent.getLayout().mJoystickDataList.remove(mProperties);
        parent.removeView(this);
    }

    @Override
    public void cloneButton() {
        // The copy keeps the same x and y, so it is placed exactly over the original stick.
        getControlLayoutParent().addJoystickButton(new ControlJoystickData(mProperties));
    }
}
