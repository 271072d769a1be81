package gg.melnonix.mobile.join;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.value.launcherprofiles.LauncherProfiles;
import net.telvira.pojavlaunch.value.launcherprofiles.MinecraftProfile;

/**
 * Deletes a launcher profile reversibly.
 *
 * <p>Deleting moves the profile to the trash ({@link ProfileTrash}), from where it can be restored.
 */
public final class ProfileRemoval {

    private static final String TAG = "ProjectsProfiles";

    /** How long an undo offer stays valid. */
    private static final long UNDO_PICKUP_MS = 15000;

    /* The last deletion that can still be undone; kept in memory only. */
    private static Undo sPendingUndo;

    /**
     * This serializes delete and restore within the process. ProfileTrash guards its own file with
     * a separate lock.
     */
    static final Object LOCK = new Object();

    private ProfileRemoval() {}

    /** Returns the trash holding deleted profiles, beside the profiles file. */
    public static ProfileTrash trash() {
        // A new ProfileTrash is built on each call, but every instance shares ProfileTrash's
        // static lock.
        return ProfileTrash.beside(new File(Tools.GAME_PROFILES_FILE));
    }

    /**
     * Returns whether a profile can be deleted at all: never the last profile.
     *
     * @param key The profile key.
     * @return True when deleting this profile leaves at least one.
     */
    public static boolean canDelete(String key) {
        // This loads only when nothing is in memory yet, whereas delete and restore always reload.
        if (LauncherProfiles.mainProfileJson == null) LauncherProfiles.load();
        Map<String, MinecraftProfile> profiles = LauncherProfiles.mainProfileJson.profiles;
        if (key == null || !profiles.containsKey(key)) return false;
        // The last remaining profile can never be deleted.
        return profiles.size() > 1;
    }

    /**
     * Deletes a profile, remembers it in the trash, and moves Play's choice to the list's first
     * profile if the selected one is gone. The selection is left alone whenever it names a profile
     * that still exists.
     *
     * @param key The profile key.
     * @return The chosen profile key, or null when nothing was deleted.
     * @throws IOException When the trash file cannot be written; nothing was removed then.
     */
    public static String delete(String key) throws IOException {
        synchronized (LOCK) {
            // Reloading makes the removal act on the file's current contents.
            LauncherProfiles.load();
            Map<String, MinecraftProfile> profiles = LauncherProfiles.mainProfileJson.profiles;
            MinecraftProfile doomed = profiles.get(key);
            // The rule from canDelete is checked again under the lock.
            if (doomed == null || profiles.size() <= 1) return null;
            /* The trash entry is written before the profile is removed, so a failed trash write
               leaves the profile in place. */
            JsonObject snapshot = Tools.GLOBAL_GSON.toJsonTree(doomed).getAsJsonObject();
            trash().put(key, snapshot, System.currentTimeMillis());
            // If the profile write fails below, the profile is put back in memory, but the trash
            // entry filed above stays.
            profiles.remove(key);
            try {
                LauncherProfiles.write();
            } catch (RuntimeException failed) {
                profiles.put(key, doomed);
                throw failed;
            }
            String selected = LauncherPreferences.DEFAULT_PREF.getString("currentProfile", "");
            if (profiles.containsKey(selected)) return selected;
            // first is never null here: at least two profiles existed before the removal, so one
            // is left.
            String first = ProfileOrder.first(profiles, Locale.getDefault());
            // commit writes the preference synchronously before the new key is returned.
            choose(first);
            Log.i(TAG, "profile moved to the trash; Play's choice moved to the list's first profile");
            return first;
        }
    }

    /**
     * Restores a trash entry into {@code launcher_profiles.json}, or only clears the entry when the
     * profile already exists, and leaves Play's choice on the restored profile.
     *
     * @param key The profile key the entry was saved under.
     * @return True when the profile is back and selectable.
     * @throws IOException When the profile file cannot be written.
     */
    public static boolean restore(String key) throws IOException {
        synchronized (LOCK) {
            LauncherProfiles.load();
            Map<String, MinecraftProfile> profiles = LauncherProfiles.mainProfileJson.profiles;
            // A profile that already exists is never overwritten by its trash copy.
            if (!profiles.containsKey(key)) {
                MinecraftProfile back = fromTrash(key);
                // A missing, expired or unreadable entry returns false and changes nothing.
                if (back == null) return false;
                profiles.put(key, back);
                try {
                    LauncherProfiles.write();
                } catch (RuntimeException failed) {
                    profiles.remove(key);
                    throw failed;
                }
            }
            // The trash entry is forgotten only after the profile write succeeded, so a failed
            // write keeps it for another try.
            forget(key);
            choose(key);
            return true;
        }
    }

    /**
     * Rebuilds a trash entry's profile.
     *
     * @param key The profile key the entry was saved under.
     * @return The profile, or null when there is no readable entry to rebuild from.
     */
    static MinecraftProfile fromTrash(String key) {
        // Expired entries are not found, so a restore more than 30 days after deletion returns
        // null.
        ProfileTrash.Entry entry = trash().find(key, System.currentTimeMillis());
        if (entry == null) return null;
        try {
            return Tools.GLOBAL_GSON.fromJson(entry.profile, MinecraftProfile.class);
        } catch (JsonParseException broken) {
            Log.w(TAG, "trash entry unreadable", broken);
            return null;
        }
    }

    /**
     * Removes a trash entry whose profile lives again.
     *
     * <p>Best-effort and never throwing: a failed removal only leaves the entry behind.
     *
     * @param key The profile key the entry was saved under.
     */
    static void forget(String key) {
        try {
            trash().remove(key, System.currentTimeMillis());
        } catch (IOException keepsTheEntry) {
            Log.w(TAG, "trash entry kept", keepsTheEntry);
        }
    }

    /** Play's choice always follows the profile key. */
    private static void choose(String key) {
        if (key == null) return;
        SharedPreferences.Editor editor = LauncherPreferences.DEFAULT_PREF.edit();
        editor.putString("currentProfile", key);
        editor.commit();
    }

    /**
     * Remembers that a profile is one undo away. A process death loses it (static state).
     *
     * @param key The deleted profile's key.
     * @param name The deleted profile's name, for the label.
     */
    public static void offerUndo(String key, String name) {
        // elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes. A new offer
        // replaces any pending one.
        sPendingUndo = new Undo(key, name, android.os.SystemClock.elapsedRealtime());
    }

    /**
     * Returns whether an undoable deletion is pending and still within its window.
     *
     * @return True when {@link #takeUndo} would return the entry.
     */
    public static boolean hasUndo() {
        if (sPendingUndo == null) return false;
        // The window includes its end: 15000 ms after the offer is still valid. An offer past the
        // window is cleared here.
        if (android.os.SystemClock.elapsedRealtime() - sPendingUndo.offeredAt <= UNDO_PICKUP_MS) return true;
        sPendingUndo = null;
        return false;
    }

    /**
     * Takes the pending undo, at most once and only while still within the window.
     *
     * @return The deletion, or null.
     */
    public static Undo takeUndo() {
        if (!hasUndo()) return null;
        Undo taken = sPendingUndo;
        // Clearing the offer makes a second take return null.
        sPendingUndo = null;
        return taken;
    }

    /** One deletion that can be rolled back. The key goes to {@link #restore}, the name to the label. */
    public static final class Undo {

        public final String key;

        public final String name;

        final long offeredAt;

        Undo(String key, String name, long offeredAt) {
            this.key = key;
            this.name = name;
            this.offeredAt = offeredAt;
        }
    }
}
