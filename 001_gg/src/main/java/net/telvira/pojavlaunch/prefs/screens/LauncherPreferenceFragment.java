/*
 * Shows the settings from pref_main and listens to the shared preferences only between onResume
 * and onPause. Any change reloads all of LauncherPreferences, and a change of the language choice
 * is also passed to LanguageManager together with the activity.
 */
package net.telvira.pojavlaunch.prefs.screens;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;

import gg.melnonix.mobile.language.LanguageManager;

import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;

/** The launcher's settings screen; every change is read back into {@link LauncherPreferences}. */
public class LauncherPreferenceFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_main, rootKey);
        ListPreference language = findPreference(LanguageManager.KEY_CHOICE);
        // The labels are set in code because the first one, the automatic choice, is worded by
        // LanguageManager for this context. If no such preference is found, the list stays as the
        // XML defines it.
        if (language != null) language.setEntries(new CharSequence[]{LanguageManager.autoLabel(requireContext()),
                getString(R.string.projects_language_turkish), getString(R.string.projects_language_english)});
        // Until one is chosen, the memory slider shows the memory the game gets.
        ((SeekBarPreference) findPreference("allocation")).setValue(LauncherPreferences.PREF_RAM_ALLOCATION);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered only while the screen is resumed, so changes made while it is
        // paused are not reloaded here.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Every field is reloaded whatever key changed. setChoice runs afterwards with the value
        // just saved, or null if it was removed.
        LauncherPreferences.loadPreferences(requireContext());
        if (LanguageManager.KEY_CHOICE.equals(key)) LanguageManager.setChoice(requireActivity(), preferences.getString(key, null));
    }
}
