/*
 * Mirrors the text changes of an invisible edit field into game key input through CallbackBridge:
 * each deleted or replaced character becomes a Backspace press, each inserted character is sent as
 * a char, and an editor action sends Enter. enable and disable show and hide the field together
 * with the soft keyboard. While the field is shown, Back closes it instead of reaching the
 * activity.
 */
package net.telvira.pojavlaunch.customcontrols.keyboard;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

import org.lwjgl.glfw.CallbackBridge;

/** The soft keyboard's hidden text field: typed characters go to the game as key input. */
public class TouchCharInput extends AppCompatEditText {
    /**
     * These match GLFW's key codes for Enter and Backspace, which CallbackBridge.sendKeyPress
     * passes on to the game.
     */
    public static final int KEY_ENTER = 257, KEY_BACKSPACE = 259;
    private boolean mEnabled;

    public TouchCharInput(Context context) {
        this(context, null);
    }

    public TouchCharInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAlpha(0f);
        addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Runs before the edit. If an IME swaps "teh" for "the", 3 characters are
                // replaced, so 3 Backspaces go out here and onTextChanged then sends t, h and e.
                for (int i = 0; i < count; i++) CallbackBridge.sendKeyPress(KEY_BACKSPACE);
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                for (int i = start; i < start + count; i++) CallbackBridge.sendChar(s.charAt(i));
            }

            @Override public void afterTextChanged(Editable s) {}
        });
        setOnEditorActionListener((v, actionId, event) -> {
            CallbackBridge.sendKeyPress(KEY_ENTER);
            // Enter is sent for every action. Returning false for IME_ACTION_NEXT leaves that
            // action unconsumed so the system can move focus on; every other action is consumed.
            return actionId != EditorInfo.IME_ACTION_NEXT;
        });
        // The field starts hidden and disabled until enable is called.
        disable();
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the release of Back is taken, and only while the field is shown; consuming it keeps
        // that Back from the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mEnabled) {
            disable();
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void switchKeyboardState() {
        if (mEnabled) disable(); else enable();
    }

    public void enable() {
        mEnabled = true;
        // The field is made visible and enabled before requestFocus, since a gone or disabled view
        // cannot take focus, and showSoftInput works on the focused view.
        setVisibility(View.VISIBLE);
        setEnabled(true);
        requestFocus();
        InputMethodManager ime = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (ime != null) ime.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
    }

    public void disable() {
        mEnabled = false;
        InputMethodManager ime = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through this view's window token first; focus is then dropped,
        // and only after that is the view disabled and removed from layout.
        if (ime != null) ime.hideSoftInputFromWindow(getWindowToken(), 0);
        clearFocus();
        setEnabled(false);
        setVisibility(View.GONE);
    }

    /** The Veil client's field: {@code secret} hides what is typed, {@code next} leads to another field. */
    public void configureVeilInput(boolean secret, boolean next) {
        setInputType(InputType.TYPE_CLASS_TEXT | (secret ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0));
        setImeOptions(next ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
    }
}
