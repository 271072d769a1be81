/*
 * Builds the on-screen controls from a CustomControls layout, read from or written to a JSON file
 * through Tools.GLOBAL_GSON, and keeps each control's data list and its views in step. Each
 * ControlData becomes a button and each ControlJoystickData a stick, both through the
 * ControlInterface methods, which size, place and show them. Visibility is worked out again
 * whenever the grab state, edit mode or the hidden toggle changes. Positions are stored as
 * fractions of this view's size, so every resize places the controls again. In edit mode a tap on
 * a control shows a hint whose action opens EditControlSideDialog on it.
 */
package net.telvira.pojavlaunch.customcontrols;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import gg.melnonix.mobile.controls.ControlHint;

import net.telvira.pojavlaunch.MinecraftGLSurface;
import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.customcontrols.buttons.ControlButton;
import net.telvira.pojavlaunch.customcontrols.buttons.ControlJoystick;
import net.telvira.pojavlaunch.customcontrols.buttons.ControlInterface;
import net.telvira.pojavlaunch.customcontrols.handleview.EditControlSideDialog;
import net.telvira.pojavlaunch.customcontrols.keyboard.TouchCharInput;

import org.lwjgl.glfw.CallbackBridge;

import gg.melnonix.mobile.controls.JoystickSkin;

import ru.quaravel.client.VeilButton;
import ru.quaravel.client.VeilJoystick;

/** The touch controls over the game: built from a layout file, shown per grab state, editable. */
public class ControlLayout extends FrameLayout {
    protected CustomControls mLayout;
    private String mLayoutFileName;
    private boolean mModifiable = false;
    private boolean mControlVisible = true;
    private MinecraftGLSurface mGameSurface;
    private TouchCharInput mCharInput;
    private EditControlSideDialog mEditDialog;
    private ControlHint mHint;

    public ControlLayout(Context context) {
        super(context);
    }

    public ControlLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A file that Gson parses to null, such as an empty one, is turned down before the file name
     * is recorded, so the name still points to the last layout that loaded.
     */
    public void loadLayout(String jsonPath) throws IOException {
        CustomControls layout = Tools.GLOBAL_GSON.fromJson(Tools.read(jsonPath), CustomControls.class);
        if (layout == null) throw new IOException("empty layout " + jsonPath);
        mLayoutFileName = jsonPath;
        loadLayout(layout);
    }

    public void loadLayout(CustomControls controlLayout) {
        // A file can set either list to null; an empty list here lets the loops below and
        // addControlButton/addJoystickButton work without null checks.
        if (controlLayout.mControlDataList == null) controlLayout.mControlDataList = new ArrayList<>();
        if (controlLayout.mJoystickDataList == null) controlLayout.mJoystickDataList = new ArrayList<>();
        // Only the ControlInterface children are removed, so any other child views of this layout
        // stay in place.
        removeAllButtons();
        mLayout = controlLayout;
        for (ControlData button : mLayout.mControlDataList) addControlView(button);
        for (ControlJoystickData joystick : mLayout.mJoystickDataList) addJoystickView(joystick);
        // New controls are visible by default, so they must be matched to the current grab state
        // right away.
        onGrabState(CallbackBridge.isGrabbing());
    }

    public String getLayoutFileName() {
        return mLayoutFileName;
    }

    /**
     * The path is recorded only after the write succeeds; if Tools.write throws, getLayoutFileName
     * keeps the old path.
     */
    public void saveLayout(String path) throws IOException {
        Tools.write(path, Tools.GLOBAL_GSON.toJson(mLayout));
        mLayoutFileName = path;
    }

    private void removeAllButtons() {
        for (ControlInterface button : getButtonChildren()) removeView(button.getControlView());
    }

    public CustomControls getLayout() {
        return mLayout;
    }

    /**
     * Adding to mLayout as well as to the views means the control is written by the next
     * saveLayout.
     */
    public void addControlButton(ControlData controlButton) {
        mLayout.mControlDataList.add(controlButton);
        addControlView(controlButton);
    }

    public void addJoystickButton(ControlJoystickData joystick) {
        mLayout.mJoystickDataList.add(joystick);
        addJoystickView(joystick);
    }

    /** The Veil client's controls draw themselves; every other button is a plain ControlButton. */
    protected ControlInterface createButton(ControlData controlButton) {
        if (controlButton.veilIcon != null) return new VeilButton(this, controlButton);
        return new ControlButton(this, controlButton);
    }

    /** A stick with the launcher's skin ("stick") is a ControlJoystick; the others are the Veil client's sticks. */
    protected ControlInterface createJoystick(ControlJoystickData joystick) {
        if (JoystickSkin.wants(joystick)) return new ControlJoystick(this, joystick);
        return new VeilJoystick(this, joystick);
    }

    private void addControlView(ControlData controlButton) {
        addButtonView(createButton(controlButton));
    }

    private void addJoystickView(ControlJoystickData joystick) {
        addButtonView(createJoystick(joystick));
    }

    /**
     * The constructors call setProperties before the view has a parent, so getControlLayoutParent
     * is null and placement is skipped. Calling setProperties again after addView sizes and places
     * the control against this layout. The parent check stops addView from throwing for a view
     * that is already attached.
     */
    private void addButtonView(ControlInterface button) {
        if (button == null) return;
        View view = button.getControlView();
        if (view.getParent() == null) addView(view);
        button.setProperties(button.getProperties(), true);
        button.onGrabState(CallbackBridge.isGrabbing());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Positions are fractions, so they are turned into pixels again for the new size. For
        // example, x = 0.5 on a layout 2000 px wide puts the control's left edge at 1000 px.
        for (ControlInterface button : getButtonChildren()) button.place(w, h);
    }

    public Iterable<ControlInterface> getButtonChildren() {
        // A new list is returned rather than a live view of the children, so callers such as
        // removeAllButtons can remove views while they loop without skipping children.
        List<ControlInterface> buttons = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ControlInterface) buttons.add((ControlInterface) child);
        }
        return buttons;
    }

    public void onGrabState(boolean isGrabbing) {
        for (ControlInterface button : getButtonChildren()) button.onGrabState(isGrabbing);
    }

    public void setGameSurface(MinecraftGLSurface surface) {
        mGameSurface = surface;
    }

    public MinecraftGLSurface getGameSurface() {
        return mGameSurface;
    }

    public void setCharInput(TouchCharInput input) {
        mCharInput = input;
    }

    public boolean getModifiable() {
        return mModifiable;
    }

    public void setModifiable(boolean modifiable) {
        mModifiable = modifiable;
        // The dialog is closed when edit mode ends so it cannot change a control outside edit
        // mode; visibility is then worked out again because edit mode shows every control.
        if (!modifiable && mEditDialog != null) mEditDialog.dismiss();
        onGrabState(CallbackBridge.isGrabbing());
    }

    public boolean areControlVisible() {
        return mControlVisible;
    }

    public void setControlVisible(boolean visible) {
        // Hiding keeps the controls attached; only their visibility changes, through onGrabState.
        mControlVisible = visible;
        onGrabState(CallbackBridge.isGrabbing());
    }

    /** The launcher's own actions of the negative keycodes. */
    public void runSpecialAction(int keycode) {
        // Only these two codes are handled here, and the keyboard toggle needs setCharInput to
        // have been called first. The mouse codes and 0 do nothing here; ControlButton sends the
        // mouse codes itself.
        if (keycode == ControlData.SPECIALBTN_KEYBOARD && mCharInput != null) mCharInput.switchKeyboardState();
        else if (keycode == ControlData.SPECIALBTN_TOGGLECTRL) setControlVisible(!mControlVisible);
    }

    /** Names the tapped control in a hint whose action opens the side dialog on it. */
    public void editControl(ControlInterface button) {
        // The dialog and the hint are each created once, on the first edit, and reused; the hint
        // is added as a full-size child of this layout.
        if (mEditDialog == null) mEditDialog = new EditControlSideDialog(getContext());
        if (mHint == null) {
            mHint = new ControlHint(getContext());
            addView(mHint, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        View view = button.getControlView();
        // The bounds use the view's translated X/Y, which place sets, so they match where the
        // control is drawn within this layout.
        RectF bounds = new RectF(view.getX(), view.getY(), view.getX() + view.getWidth(), view.getY() + view.getHeight());
        mHint.show(view, bounds, button.getProperties().name, false,
                new ControlHint.Action(getContext().getString(R.string.customctrl_edit), () -> mEditDialog.show(button)));
    }
}
