/*
 * Shows an AlertDialog that edits the name, width and height of one control and can also remove or
 * copy it. show builds the fields and then asks the control to fill them through loadValues or
 * loadJoystickValues. OK writes the fields back into the control's ControlData and applies them
 * with setProperties(data, true), which sizes and places the view again. Remove and copy call the
 * control's own removeButton and cloneButton.
 */
package net.telvira.pojavlaunch.customcontrols.handleview;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.customcontrols.ControlData;
import net.telvira.pojavlaunch.customcontrols.ControlJoystickData;
import net.telvira.pojavlaunch.customcontrols.buttons.ControlInterface;

/** Edits one control of the layout: its name and size; removes or copies it. */
public class EditControlSideDialog {
    private final Context mContext;
    /**
     * The control being edited, replaced on each show; apply works on whichever control was shown
     * last.
     */
    private ControlInterface mButton;
    private AlertDialog mDialog;
    private EditText mName, mWidth, mHeight;

    public EditControlSideDialog(Context context) {
        mContext = context;
    }

    public void show(ControlInterface button) {
        // New fields are built on every show and the old ones are dropped, so loadEditValues must
        // run after them, as it does here.
        mButton = button;
        LinearLayout fields = new LinearLayout(mContext);
        fields.setOrientation(LinearLayout.VERTICAL);
        mName = field(fields, R.string.customctrl_name, InputType.TYPE_CLASS_TEXT);
        mWidth = field(fields, R.string.customctrl_size_width, InputType.TYPE_CLASS_NUMBER);
        mHeight = field(fields, R.string.customctrl_size_height, InputType.TYPE_CLASS_NUMBER);
        button.loadEditValues(this);
        // The Remove and Clone actions use the button passed in directly, while OK goes through
        // mButton in apply.
        mDialog = new AlertDialog.Builder(mContext).setView(fields)
                .setPositiveButton(android.R.string.ok, (d, w) -> apply())
                .setNegativeButton(R.string.global_remove, (d, w) -> button.removeButton())
                .setNeutralButton(R.string.customctrl_clone, (d, w) -> button.cloneButton())
                .show();
    }

    private EditText field(LinearLayout fields, int hint, int type) {
        EditText edit = new EditText(mContext);
        edit.setHint(hint);
        edit.setInputType(type);
        fields.addView(edit);
        return edit;
    }

    public void loadValues(ControlData data) {
        mName.setText(data.name);
        // Sizes are shown rounded to whole dp, so 50.6 is shown as 51, and pressing OK writes 51
        // back.
        mWidth.setText(String.valueOf(Math.round(data.width)));
        mHeight.setText(String.valueOf(Math.round(data.height)));
    }

    public void loadJoystickValues(ControlJoystickData data) {
        loadValues(data);
        // The name field is only disabled, not left empty, so apply writes the stick's own name
        // back unchanged.
        mName.setEnabled(false);
    }

    private void apply() {
        ControlData data = mButton.getProperties();
        data.name = mName.getText().toString();
        data.width = number(mWidth, data.width);
        data.height = number(mHeight, data.height);
        // true makes setProperties resize and place the view for the new width and height.
        mButton.setProperties(data, true);
    }

    /** The field's number; a field that holds none leaves that size as it was. */
    private static float number(EditText field, float was) {
        // An empty field makes parseFloat throw NumberFormatException, so clearing a size field
        // keeps the old size.
        try {
            return Float.parseFloat(field.getText().toString());
        } catch (NumberFormatException e) {
            return was;
        }
    }

    public void dismiss() {
        // Does nothing until show has built a dialog.
        if (mDialog != null) mDialog.dismiss();
    }
}
