package net.telvira.pojavlaunch;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.telvira.pojavlaunch.value.MinecraftAccount;

/** The selected account (preference "minecraftProfile") and the stored accounts. */
public final class PojavProfile {
    private static final String PROFILE_PREF = "minecraftProfile";

    private PojavProfile() {}

    public static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The account of that name, or of the selected one when the name is null. */
    public static MinecraftAccount getCurrentProfileContent(Context context, String profileName) {
        return MinecraftAccount.load(profileName == null ? getCurrentProfileName(context) : profileName);
    }

    public static String getCurrentProfileName(Context context) {
        String name = getPrefs(context).getString(PROFILE_PREF, "");
        // a name whose file has gone is no selection
        if (!name.isEmpty() && !new File(Tools.DIR_ACCOUNT_NEW, name + ".json").isFile()) return "";
        return name;
    }

    public static void setCurrentProfile(Context context, String name) {
        getPrefs(context).edit().putString(PROFILE_PREF, name).apply();
    }

    /** The names of the stored accounts, sorted. */
    public static List<String> getAllProfilesList() {
        List<String> names = new ArrayList<>();
        String[] files = new File(Tools.DIR_ACCOUNT_NEW).list();
        if (files != null) {
            for (String file : files) if (file.endsWith(".json")) names.add(file.substring(0, file.length() - 5));
        }
        Collections.sort(names);
        return names;
    }
}
