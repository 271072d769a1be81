/*
 * Gson form of launcher_profiles.json: profiles by key and a selectedProfile string.
 */
package net.telvira.pojavlaunch.value.launcherprofiles;

import java.util.HashMap;
import java.util.Map;

/** The content of launcher_profiles.json. */
public class MinecraftLauncherProfiles {
    public Map<String, MinecraftProfile> profiles = new HashMap<>();
    public String selectedProfile;
}
