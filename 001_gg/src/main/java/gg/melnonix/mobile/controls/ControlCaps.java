/*
 * Shows a view's text in upper case at draw time through ControlLabels.upper, while the view keeps
 * its source text; views share the single INSTANCE as their transformation method.
 */
package gg.melnonix.mobile.controls;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

/**
 * A transformation method that shows a view's text upper-cased through {@link ControlLabels#upper}.
 */
public final class ControlCaps implements TransformationMethod {

    public static final ControlCaps INSTANCE = new ControlCaps();

    private ControlCaps() {
    }


    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        // A null source is returned as null and never reaches toString.
        if (source == null) return null;
        return ControlLabels.upper(source.toString());
    }


    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
    }
}
