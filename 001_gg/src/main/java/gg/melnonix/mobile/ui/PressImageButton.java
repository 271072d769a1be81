/*
 * An AppCompat image button that gets the ICON press feedback, the deepest shrink of the styles,
 * with haptics and a spring release, at construction.
 */
package gg.melnonix.mobile.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;

public class PressImageButton extends AppCompatImageButton {
    public PressImageButton(@NonNull Context context) {
        this(context, null);
    }

    public PressImageButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        Press.attach(this, Press.Style.ICON);
    }
}
