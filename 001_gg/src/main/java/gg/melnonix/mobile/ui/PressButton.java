/*
 * A standard AppCompat button that gets the BUTTON press feedback (scale, haptics and spring
 * release) as soon as it is constructed.
 */
package gg.melnonix.mobile.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

public class PressButton extends AppCompatButton {
    public PressButton(@NonNull Context context) {
        this(context, null);
    }

    public PressButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        Press.attach(this, Press.Style.BUTTON);
    }
}
