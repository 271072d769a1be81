/*
 * Turns a ControlData into a touchable label that presses its keycodes while held, or flips them
 * on and off with each tap when isToggle is set. Outside edit mode onTouchEvent drives
 * sendKeyPresses. In edit mode the listener from injectBehaviors takes the touch, so drags move
 * the control instead. The look comes from a ControlSkin when ControlSkin.attach returns one, and
 * from a GradientDrawable built from the colour, stroke and corner fields otherwise. removeButton
 * and cloneButton change both the parent's data list and its views.
 */
package net.telvira.pojavlaunch.customcontrols.buttons;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

import net.telvira.pojavlaunch.customcontrols.ControlData;
import net.telvira.pojavlaunch.customcontrols.ControlLayout;
import net.telvira.pojavlaunch.customcontrols.handleview.EditControlSideDialog;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;

import org.lwjgl.glfw.CallbackBridge;

import gg.melnonix.mobile.controls.ControlSkin;

/** A key button: held while touched (or toggled per tap), sending its keycodes to the game. */
@SuppressLint("ViewConstructor")
public class ControlButton extends TextView implements ControlInterface {
    protected ControlData mProperties;
    /**
     * The state of a toggle control: it sets the skin's on state or the inverted fill colour, and
     * every tap flips it.
     */
    protected boolean mIsToggled = false;
    /** The launcher's look of a control with an icon; null for the plain look. */
    private ControlSkin mSkin;

    public ControlButton(ControlLayout layout, ControlData properties) {
        super(layout.getContext());
        setGravity(Gravity.CENTER);
        setTextColor(0xffffffff);
        mProperties = properties;
        // preProcessProperties clamps x and y into 0..1 on the object it is given, so the shared
        // ControlData is changed in place.
        setProperties(preProcessProperties(properties, layout));
        injectBehaviors();
    }

    @Override
    public android.view.View getControlView() {
        return this;
    }

    @Override
    public ControlData getProperties() {
        return mProperties;
    }

    @Override
    public void setProperties(ControlData properties, boolean changePos) {
        mProperties = properties;
        setText(LauncherPreferences.PREF_BUTTON_ALL_CAPS ? properties.name.toUpperCase() : properties.name);
        setContentDescription(properties.name);
        ControlInterface.super.setProperties(properties, changePos);
    }

    @Override
    public void setBackground() {
        // The current skin is handed back in, so attach can reuse it; when a skin is returned, the
        // view's background is cleared and onDraw hands drawing to the skin.
        mSkin = ControlSkin.attach(this, mSkin, mProperties, LauncherPreferences.PREF_BUTTON_ALL_CAPS);
        if (mSkin != null) {
            setBackground(null);
            mSkin.setOn(mIsToggled);
            return;
        }
        GradientDrawable background = new GradientDrawable();
        // invert keeps the alpha and flips the RGB bits, so the default 0x4d000000 becomes
        // 0x4dffffff while toggled.
        background.setColor(mIsToggled ? invert(mProperties.bgColor) : mProperties.bgColor);
        float density = getResources().getDisplayMetrics().density;
        // Stroke width and corner radius are in dp and are scaled by the display density. A
        // negative width counts as 0, and 1.5 dp at density 2 gives a 3 px stroke.
        background.setStroke(Math.round(Math.max(0f, mProperties.strokeWidth) * density), mProperties.strokeColor);
        background.setCornerRadius(mProperties.cornerRadius * density);
        setBackground(background);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mSkin != null) mSkin.draw(canvas);
        else super.onDraw(canvas);
    }

    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);
        // Pressing is shown through the activated state, so the skin's pressed look follows
        // onTouchEvent and cancelPress.
        if (mSkin != null) mSkin.setPressed(activated);
    }

    private static int invert(int color) {
        return (color & 0xff000000) | (~color & 0x00ffffff);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ControlLayout parent = getControlLayoutParent();
        // In edit mode, or while detached, touches get default TextView handling and no input is
        // sent.
        if (parent == null || parent.getModifiable()) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A toggle sends its new state on touch-down and ignores the release, so one tap
                // presses the key and the next tap lets it go.
                if (mProperties.isToggle) {
                    mIsToggled = !mIsToggled;
                    setBackground();
                    sendKeyPresses(mIsToggled);
                } else {
                    setActivated(true);
                    sendKeyPresses(true);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mProperties.isToggle) {
                    setActivated(false);
                    sendKeyPresses(false);
                }
                return true;
            default:
                // Move and other events are consumed so the view keeps getting the events of this
                // gesture.
                return true;
        }
    }

    @Override
    public void sendKeyPresses(boolean isDown) {
        ControlLayout parent = getControlLayoutParent();
        // Each keycode is handled on its own. A positive one is sent as a key with the current
        // modifiers. A zero or negative one runs the layout's special action, on press only, so
        // the keyboard and hide toggles fire once per tap; the unused zero entries of the default
        // array do nothing there. The mouse codes also reach the switch below, which sends both
        // press and release.
        for (int keycode : mProperties.keycodes) {
            if (keycode > 0) {
                CallbackBridge.sendKeyPress(keycode, CallbackBridge.getCurrentMods(), isDown);
            } else if (isDown && parent != null) {
                parent.runSpecialAction(keycode);
            }
            switch (keycode) {
                case ControlData.SPECIALBTN_MOUSEPRI: CallbackBridge.sendMouseButton(0, isDown); break;
                case ControlData.SPECIALBTN_MOUSESEC: CallbackBridge.sendMouseButton(1, isDown); break;
                case ControlData.SPECIALBTN_MOUSEMID: CallbackBridge.sendMouseButton(2, isDown); break;
                default: break;
            }
        }
    }

    @Override
    public void cancelPress() {
        // Clearing the toggle first makes the look match the release that is sent right after.
        if (mIsToggled) {
            mIsToggled = false;
            setBackground();
        }
        setActivated(false);
        sendKeyPresses(false);
    }

    @Override
    public void loadEditValues(EditControlSideDialog editControlPopup) {
        editControlPopup.loadValues(mProperties);
    }

    @Override
    public void removeButton() {
        ControlLayout parent = getControlLayoutParent();
        // ControlData does not override equals, so remove takes out this exact object and leaves
        // copies with equal values.
        parent.getLayout().mControlDataList.remove(mProperties);
        parent.removeView(this);
    }

    @Override
    public void cloneButton() {
        // The copy is moved right by 5% of the layout width and capped at 1, so x = 0.97 becomes
        // 1.0.
        ControlData copy = new ControlData(mProperties);
        copy.x = Math.min(1f, copy.x + 0.05f);
        getControlLayoutParent().addControlButton(copy);
    }
}
