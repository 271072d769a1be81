/*
 * Hooks into AppCompat's layout inflation so that buttons, image buttons, spinners, seek bars,
 * check boxes and radio buttons are built as the app's own subclasses instead of AppCompat's
 * defaults. Switches have no dedicated factory method, so createView catches them by tag name and
 * returns the app's toggle types. Every other tag gets null from createView, which leaves its
 * creation to AppCompat's normal path.
 */
package gg.melnonix.mobile.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.app.AppCompatViewInflater;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatSpinner;

/**
 * Replaces the standard widgets with the app's pressable and toggle variants during inflation.
 */
public class ProjectsViewInflater extends AppCompatViewInflater {

    @Override
    protected AppCompatButton createButton(Context context, AttributeSet attrs) {
        return new PressButton(context, attrs);
    }

    @Override
    protected AppCompatImageButton createImageButton(Context context, AttributeSet attrs) {
        return new PressImageButton(context, attrs);
    }

    @Override
    protected AppCompatSpinner createSpinner(Context context, AttributeSet attrs) {
        return new PressSpinner(context, attrs);
    }

    @Override
    protected AppCompatSeekBar createSeekBar(Context context, AttributeSet attrs) {
        return new TickSeekBar(context, attrs);
    }

    @Override
    protected AppCompatCheckBox createCheckBox(Context context, AttributeSet attrs) {
        return new ToggleCheckBox(context, attrs);
    }

    @Override
    protected AppCompatRadioButton createRadioButton(Context context, AttributeSet attrs) {
        return new ToggleRadioButton(context, attrs);
    }

    @Override
    protected View createView(Context context, String name, AttributeSet attrs) {
        // Both the short tag "Switch" and its fully qualified name are matched, since a layout may
        // use either form.
        if ("Switch".equals(name) || "android.widget.Switch".equals(name)) {
            return new ToggleSwitch(context, attrs);
        }
        if ("androidx.appcompat.widget.SwitchCompat".equals(name)) {
            return new ToggleSwitchCompat(context, attrs);
        }
        // Returning null tells AppCompat to create the view the usual way.
        return null;
    }

}
