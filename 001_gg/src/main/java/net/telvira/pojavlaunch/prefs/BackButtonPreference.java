package net.telvira.pojavlaunch.prefs;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

import net.telvira.pojavlaunch.extra.ExtraCore;

/** A settings row that leaves the settings screen: it posts "back_preference" for its host. */
public class BackButtonPreference extends Preference {
    public BackButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackButtonPreference(Context context) {
        super(context);
    }

    @Override
    protected void onClick() {
        ExtraCore.setValue("back_preference", "true");
    }
}
