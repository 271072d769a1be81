/*
 * Preference row that keeps the default binding, then recolours the title TextView with the colour
 * state list the context's theme resolves for textColorPrimary. The default colour is kept when
 * the title view is missing, is not a TextView, or the attribute yields no colour.
 */
package gg.melnonix.mobile.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

/**
 * Preference row whose title is always drawn in the theme's
 * {@code ?android:textColorPrimary}.
 */
public class InfoPreference extends Preference {

    public InfoPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View title = holder.findViewById(android.R.id.title);
        if (!(title instanceof TextView)) {
            return;
        }
        TypedArray attr = getContext().obtainStyledAttributes(new int[]{
                android.R.attr.textColorPrimary,
        });
        try {
            ColorStateList color = attr.getColorStateList(0);
            if (color != null) {
                ((TextView) title).setTextColor(color);
            }
        } finally {
            // Done in finally so the TypedArray is returned even if reading the colour throws.
            attr.recycle();
        }
    }
}
