package gg.melnonix.mobile.join;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.value.launcherprofiles.LauncherProfiles;
import net.telvira.pojavlaunch.value.launcherprofiles.MinecraftProfile;

/**
 * The one launcher profile Projects owns, under a FIXED id and a FIXED game directory.
 */
public final class ProjectsProfile {

    private static final String TAG = "ProjectsProfile";
    /**
     * Preference flag that marks seedOnce as done.
     */
    private static final String KEY_SEEDED = "projects_profile_seeded";

    public static final String NAME = "Projects";
    public static final String ICON = "projects";

    /** The single owned directory. */
    public static final String GAME_DIR = "./custom_instances/projects";

    /**
     * The stable profile id, derived from a fixed seed rather than hard-coded as a literal UUID.
     */
    public static final String KEY = UUID.nameUUIDFromBytes(
            "gg.melnonix.mobile/profile/projects".getBytes(StandardCharsets.UTF_8)).toString();

    private ProjectsProfile() { }

    /** The existing projects profile, or null. Never creates one. */
    public static MinecraftProfile find() {
        // Reloads the profiles from disk on every call.
        LauncherProfiles.load();
        return LauncherProfiles.mainProfileJson.profiles.get(KEY);
    }

    /** Create or update the profile; a non-null {@code lastVersionId} replaces its version. */
    public static MinecraftProfile ensure(String lastVersionId) {
        return ensure(lastVersionId, null);
    }

    /**
     * Create, restore from the trash or update the profile, writing the profiles file only on a change.
     * {@code declaredMinecraft} is the version of a newly created profile when no
     * {@code lastVersionId} is given.
     */
    private static MinecraftProfile ensure(String lastVersionId,
                                           String declaredMinecraft) {
        // Shares ProfileRemoval's lock so that a restore from the trash and a removal cannot
        // interleave.
        synchronized (ProfileRemoval.LOCK) {
            LauncherProfiles.load();
            final MinecraftProfile profile;
            final boolean restored;
            final boolean changed;
            MinecraftProfile existing = LauncherProfiles.mainProfileJson.profiles.get(KEY);
            if (existing == null) {
                // A profile in the trash is restored with its settings rather than created anew.
                MinecraftProfile restoredProfile = ProfileRemoval.fromTrash(KEY);
                restored = restoredProfile != null;
                if (restored) {
                    profile = restoredProfile;
                    // A restored profile keeps its saved version unless lastVersionId is given.
                    if (lastVersionId != null) profile.lastVersionId = lastVersionId;
                } else {
                    profile = new MinecraftProfile();
                    profile.name = NAME;
                    profile.icon = ICON;
                    profile.gameDir = GAME_DIR;
                    // Precedence: lastVersionId, then declaredMinecraft, then LATEST_RELEASE.
                    profile.lastVersionId = lastVersionId != null ? lastVersionId : declaredMinecraft != null ? declaredMinecraft
                            : MinecraftProfile.LATEST_RELEASE;
                }
                LauncherProfiles.mainProfileJson.profiles.put(KEY, profile);
                // A new or restored profile is always written.
                changed = true;
            } else {
                profile = existing;
                restored = false;
                // An equal or null version leaves the file unwritten.
                changed = lastVersionId != null && !lastVersionId.equals(profile.lastVersionId);
                if (changed) profile.lastVersionId = lastVersionId;
            }
            // A record saved without a game directory gets the owned one.
            boolean healedGameDir = profile.gameDir == null;
            if (healedGameDir) profile.gameDir = GAME_DIR;
            // Persisted only on an actual change.
            if (changed || healedGameDir) LauncherProfiles.write();
            // The trash copy goes only after the restored record has been written.
            if (restored) {
                ProfileRemoval.forget(KEY);
                Log.i(TAG, "Projects profile back from the trash with its settings");
            }
            return profile;
        }
    }

    /** The existing profile, else the one restored from the trash, else null. */
    public static MinecraftProfile restoreFromTrash() {
        synchronized (ProfileRemoval.LOCK) {
            MinecraftProfile existing = find();
            if (existing != null) return existing;
            // This only checks the trash; ensure does the actual restore and forgets the trash
            // copy. The lock is reentrant, so the nested call in ensure does not block.
            if (ProfileRemoval.fromTrash(KEY) == null) return null;
            // With null arguments, the restored profile keeps its own version.
            return ensure(null, null);
        }
    }

    /**
     * Provision the profile, create its game directory and select it as the current profile.
     */
    public static MinecraftProfile install(String declaredMinecraft) {
        MinecraftProfile profile = ensure(null, declaredMinecraft);
        File gameDir = gameDir(profile);
        if (!gameDir.isDirectory() && !gameDir.mkdirs()) {
            Log.w(TAG, "cannot create " + gameDir);
        }
        // Committed synchronously so the selection is in place before anything reads it.
        LauncherPreferences.DEFAULT_PREF.edit().putString("currentProfile", KEY).commit();
        return profile;
    }

    public static File gameDir(MinecraftProfile profile) {
        return Tools.getGameDirPath(profile);
    }

    /**
     * Create the profile once per install when it does not exist yet, and select it when
     * {@link PlayChoice} says so.
     *
     * @return whether the profile was selected.
     */
    public static boolean seedOnce(SharedPreferences preferences, String versionId) {
        // Once the flag is set, this never runs again, even if the profile is deleted later.
        if (preferences.getBoolean(KEY_SEEDED, false)) return false;
        boolean select = false;
        try {
            LauncherProfiles.load();
            Map<String, MinecraftProfile> profiles = LauncherProfiles.mainProfileJson.profiles;
            if (!profiles.containsKey(KEY)) {
                String current = preferences.getString("currentProfile", "");
                MinecraftProfile currentProfile = LauncherProfiles.mainProfileJson.profiles.get(current);
                // Whether to select the profile is decided from the current profile's existence
                // and name, before the Projects profile is created.
                select = PlayChoice.selectProjectsAtFirstStart(false, currentProfile != null,
                        currentProfile == null ? null : currentProfile.name);
                File gameDir = gameDir(ensure(versionId));
                if (!gameDir.isDirectory() && !gameDir.mkdirs()) {
                    Log.w(TAG, "cannot create " + gameDir);
                }
                Log.i(TAG, "Projects profile created for Play" + (select ? " and selected" : ""));
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Projects profile not created", e);
            return false;
        }
        // The flag and the selection go out in one synchronous commit.
        SharedPreferences.Editor editor = preferences.edit().putBoolean(KEY_SEEDED, true);
        if (select) editor.putString("currentProfile", KEY);
        editor.commit();
        return select;
    }

    /** The profile's game directory, or the owned default when there is no profile. */
    public static File gameDir() {
        return gameDirOf(find());
    }

    /** Like {@link #gameDir()}, but without reloading profiles that are already loaded. */
    public static File knownGameDir() {
        // Reads the loaded profiles without reloading; when none are loaded, gameDir() loads them.
        if (LauncherProfiles.mainProfileJson != null && LauncherProfiles.mainProfileJson.profiles != null) {
            return gameDirOf(LauncherProfiles.mainProfileJson.profiles.get(KEY));
        }
        return gameDir();
    }

    /** The profile's renderer, or null; reads already loaded profiles when there are any. */
    public static String knownRenderer() {
        if (LauncherProfiles.mainProfileJson != null && LauncherProfiles.mainProfileJson.profiles != null) {
            MinecraftProfile profile = LauncherProfiles.mainProfileJson.profiles.get(KEY);
            return profile == null ? null : profile.pojavRendererName;
        }
        MinecraftProfile profile = find();
        return profile == null ? null : profile.pojavRendererName;
    }

    private static File gameDirOf(MinecraftProfile profile) {
        if (profile != null) return gameDir(profile);
        // A throwaway profile used only to resolve the default path. It is never stored.
        MinecraftProfile fallback = new MinecraftProfile();
        fallback.gameDir = GAME_DIR;
        return gameDir(fallback);
    }
}
