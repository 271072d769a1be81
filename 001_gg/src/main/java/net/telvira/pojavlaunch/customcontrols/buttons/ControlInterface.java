package net.telvira.pojavlaunch.customcontrols.buttons;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import net.telvira.pojavlaunch.GrabListener;
import net.telvira.pojavlaunch.customcontrols.ControlData;
import net.telvira.pojavlaunch.customcontrols.ControlLayout;
import net.telvira.pojavlaunch.customcontrols.handleview.EditControlSideDialog;

/** What every control of a {@link ControlLayout} does: place itself, show itself, send its input, be edited. */
public interface ControlInterface extends GrabListener {
    View getControlView();

    ControlData getProperties();

    /** Draws the control's look from its properties. */
    void setBackground();

    /** Sends the control's input: down or up. */
    void sendKeyPresses(boolean isDown);

    void loadEditValues(EditControlSideDialog editControlPopup);

    void removeButton();

    void cloneButton();

    default void setProperties(ControlData properties) {
        setProperties(properties, true);
    }

    /** Applies the properties; {@code changePos} also moves and sizes the view. */
    default void setProperties(ControlData properties, boolean changePos) {
        View view = getControlView();
        if (changePos) {
            float density = view.getResources().getDisplayMetrics().density;
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params == null) params = new FrameLayout.LayoutParams(0, 0);
            params.width = Math.round(properties.width * density);
            params.height = Math.round(properties.height * density);
            view.setLayoutParams(params);
            ControlLayout parent = getControlLayoutParent();
            if (parent != null) place(parent.getWidth(), parent.getHeight());
        }
        view.setAlpha(properties.opacity);
        setBackground();
    }

    /** Puts the view where its fractional position says, in a layout of that size. */
    default void place(int layoutWidth, int layoutHeight) {
        View view = getControlView();
        ControlData properties = getProperties();
        view.setX(properties.x * layoutWidth);
        view.setY(properties.y * layoutHeight);
    }

    default ControlLayout getControlLayoutParent() {
        return getControlView().getParent() instanceof ControlLayout ? (ControlLayout) getControlView().getParent() : null;
    }

    /** Keeps the position inside the layout. */
    default ControlData preProcessProperties(ControlData properties, ControlLayout layout) {
        properties.x = Math.max(0f, Math.min(1f, properties.x));
        properties.y = Math.max(0f, Math.min(1f, properties.y));
        return properties;
    }

    /** Shows the control in game or in menus, as its properties say; always while editing. */
    @Override
    default void onGrabState(boolean isGrabbing) {
        ControlLayout parent = getControlLayoutParent();
        if (parent == null) return;
        ControlData properties = getProperties();
        boolean shown = parent.getModifiable()
                || parent.areControlVisible() && (isGrabbing ? properties.displayInGame : properties.displayInMenu);
        getControlView().setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
    }

    /** Lets go of a held press. */
    default void cancelPress() {
        sendKeyPresses(false);
    }

    /** While the layout is edited, a drag moves the control and a tap opens its editor. */
    @SuppressLint("ClickableViewAccessibility")
    default void injectBehaviors() {
        View view = getControlView();
        float[] grab = new float[3];
        view.setOnTouchListener((v, event) -> {
            ControlLayout parent = getControlLayoutParent();
            if (parent == null || !parent.getModifiable()) return false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    grab[0] = event.getRawX() - v.getX();
                    grab[1] = event.getRawY() - v.getY();
                    grab[2] = 0;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    v.setX(event.getRawX() - grab[0]);
                    v.setY(event.getRawY() - grab[1]);
                    grab[2] = 1;
                    return true;
                case MotionEvent.ACTION_UP:
                    if (grab[2] == 0) {
                        parent.editControl(this);
                    } else if (parent.getWidth() > 0 && parent.getHeight() > 0) {
                        getProperties().x = v.getX() / parent.getWidth();
                        getProperties().y = v.getY() / parent.getHeight();
                    }
                    return true;
                default:
                    return true;
            }
        });
    }
}
