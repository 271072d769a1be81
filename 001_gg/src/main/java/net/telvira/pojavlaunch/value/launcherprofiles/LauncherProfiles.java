/*
 * Loads launcher_profiles.json into the shared mainProfileJson and saves it back; after load the
 * profile map is non-null and holds at least one entry.
 */
package net.telvira.pojavlaunch.value.launcherprofiles;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import net.telvira.pojavlaunch.Tools;

/** Reads and writes {@link Tools#GAME_PROFILES_FILE}; a launcher without profiles gets the default one. */
public final class LauncherProfiles {
    public static MinecraftLauncherProfiles mainProfileJson;

    private LauncherProfiles() {}

    public static synchronized void load() {
        File file = new File(Tools.GAME_PROFILES_FILE);
        MinecraftLauncherProfiles read = null;
        // A missing, unreadable or malformed file ends in a fresh object below instead of an
        // error.
        if (file.isFile()) {
            try {
                read = Tools.GLOBAL_GSON.fromJson(Tools.read(file), MinecraftLauncherProfiles.class);
            } catch (IOException | RuntimeException e) {
                Log.w("LauncherProfiles", "launcher_profiles.json unreadable", e);
            }
        }
        if (read == null) read = new MinecraftLauncherProfiles();
        if (read.profiles == null) read.profiles = new HashMap<>();
        // Assigned before write() is called, because write returns early while mainProfileJson is
        // null.
        mainProfileJson = read;
        if (read.profiles.isEmpty()) {
            read.profiles.put(Tools.getRandomProfileKey(), MinecraftProfile.createTemplate());
            write();
        }
    }

    public static synchronized void write() {
        if (mainProfileJson == null) return;
        try {
            File file = new File(Tools.GAME_PROFILES_FILE);
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory()) parent.mkdirs();
            // Failures are only logged, so callers cannot tell whether the profiles reached disk.
            Tools.write(file.getAbsolutePath(), Tools.GLOBAL_GSON.toJson(mainProfileJson));
        } catch (IOException e) {
            Log.e("LauncherProfiles", "launcher_profiles.json not written", e);
        }
    }
}
