/*
 * recommended feeds the current content snapshot's config to DefaultVersion, or null when there is
 * no snapshot. apply loads the launcher profiles, walks them in sorted id order skipping the
 * Projects profile, and asks DefaultVersion.next for each. The last profile moved and its version
 * live in private shared preferences; the stored version is handed back only for that remembered
 * profile. Profiles and preferences are written only when some profile moved.
 */
package gg.melnonix.mobile.join;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import gg.melnonix.mobile.ProjectsContent;
import gg.melnonix.mobile.content.DefaultVersion;
import gg.melnonix.mobile.content.LauncherConfig;
import gg.melnonix.mobile.content.Snapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.telvira.pojavlaunch.value.launcherprofiles.LauncherProfiles;
import net.telvira.pojavlaunch.value.launcherprofiles.MinecraftProfile;

/**
 * Moves launcher profiles to the recommended game version, as DefaultVersion decides.
 */
public final class DefaultProfiles {

    private static final String TAG = "ProjectsProfiles";

    private static final String PREFS = "projects_default_profile";
    
    private static final String KEY_PROFILE = "profile";
    private static final String KEY_VERSION = "version";

    private DefaultProfiles() {}


    @Nullable
    public static String recommended() {
        final Snapshot current = ProjectsContent.current();
        return DefaultVersion.recommended(current == null ? null : current.config);
    }


    /**
     * Returns whether any profile moved. The last profile moved and its new version are remembered for the next pass.
     */
    public static boolean apply(@NonNull final Context context, @Nullable final LauncherConfig config) {
        final SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        final String remembered = prefs.getString(KEY_PROFILE, null);
        // The version last given to the remembered profile, or null before any move.
        String selected = prefs.getString(KEY_VERSION, null);
        final String should = DefaultVersion.recommended(config);
        try {
            LauncherProfiles.load();
            Map<String, MinecraftProfile> profiles = LauncherProfiles.mainProfileJson.profiles;
            List<String> keys = new ArrayList<>(profiles.keySet());
            // Sorted so the remembered profile is the same across runs: if ids "a" and "b" both
            // move, "b" is remembered.
            Collections.sort(keys);
            boolean changed = false;
            String newSelected = selected;
            String newRemembered = remembered;
            for (final String id : keys) {
                if (ProjectsProfile.KEY.equals(id)) continue;
                MinecraftProfile profile = profiles.get(id);
                if (profile == null) continue;
                // Only the remembered profile gets its last version; every other profile gets
                // null.
                String next = DefaultVersion.next(profile.name, profile.lastVersionId, id.equals(remembered) ? selected : null, should);
                // Null leaves this profile's version as it is.
                if (next == null) continue;
                profile.lastVersionId = next;
                newSelected = next;
                newRemembered = id;
                changed = true;
            }
            if (!changed) return false;
            // Written before the preferences, so a write that throws leaves the remembered pair
            // unchanged.
            LauncherProfiles.write();
            prefs.edit()
                    .putString(KEY_PROFILE, newRemembered)
                    .putString(KEY_VERSION, newSelected)
                    .apply();
            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, "default profile left as it is", e);
            return false;
        }
    }
}
