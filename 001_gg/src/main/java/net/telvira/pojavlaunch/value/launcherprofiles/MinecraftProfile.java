package net.telvira.pojavlaunch.value.launcherprofiles;

/** One launcher profile (an entry of launcher_profiles.json). */
public class MinecraftProfile {
    /** Symbolic version ids, resolved against the version list at launch. */
    public static final String LATEST_RELEASE = "latest-release";
    public static final String LATEST_SNAPSHOT = "latest-snapshot";

    public String name;
    public String icon;
    public String lastVersionId;
    /** Relative paths ("./custom_instances/x") resolve against the game home. */
    public String gameDir;
    /** "<scheme>://<runtime name>", or null for the default runtime. */
    public String javaDir;
    public String javaArgs;
    public String pojavRendererName;
    public String controlFile;

    public static MinecraftProfile createTemplate() {
        MinecraftProfile profile = new MinecraftProfile();
        profile.name = "(Default)";
        profile.lastVersionId = "1.7.10";
        return profile;
    }
}
