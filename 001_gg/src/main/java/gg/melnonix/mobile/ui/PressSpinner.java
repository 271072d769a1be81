/*
 * An AppCompat spinner that gets the CARD press feedback at construction: a slight shrink, a row
 * haptic, and no release tick or spring.
 */
package gg.melnonix.mobile.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;

public class PressSpinner extends AppCompatSpinner {
    public PressSpinner(@NonNull Context context) {
        this(context, null);
    }

    public PressSpinner(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        Press.attach(this, Press.Style.CARD);
    }
}
