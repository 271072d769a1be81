package gg.melnonix.mobile.launch;

/**
 * <p>Where in its boot the game is - read off the lines it logs.</p>
 */
public final class LaunchStages {
    /**
     * The numeric order is the boot order; advance compares with less-than and never moves
     * backwards.
     */
    public static final int PREPARING = 0;
    /** The JVM is up, before any mod loader answers. */
    public static final int JAVA = 1;
    /** The mod loader is loading the mods. */
    public static final int MODS = 2;
    /** Minecraft itself is running. */
    public static final int MINECRAFT = 3;
    /** The resource reload started. */
    public static final int RESOURCES = 4;

    /** Lines that close {@link #PREPARING}. */
    private static final String[] JAVA_MARKERS = {
            "Starting game with Launcher Debug",
            "Info: Selected Minecraft version",
            "Info: Launcher version"
    };

    /** Lines that appear once a mod loader runs. */
    private static final String[] MODS_MARKERS = {
            "with Fabric Loader", "Fabric Loader ", "Quilt Loader", //Fabric and Quilt
            "ModLauncher", "Forge Mod Loader", "/FML",              //Forge
            "fml.", "NeoForge"
    };

    /** Lines that appear once Minecraft itself is running. */
    private static final String[] MINECRAFT_MARKERS = {
            "[Render thread/", "[Client thread/", //the game's own threads logging
            "Setting user:",
            "Backend library:",
            "LWJGL Version"
    };

    /** Lines that mark the resource reload. */
    private static final String[] RESOURCES_MARKERS = {
            "Reloading ResourceManager"
    };

    private LaunchStages() {
    }

    /** The furthest stage this line reaches, given the stage we are at. */
    public static int advance(int stage, String line) {
        if (line == null || line.isEmpty()) return stage;
        // The furthest stage is tested first so one line can skip stages, e.g. a "[Render thread/"
        // line while PREPARING goes straight to MINECRAFT.
        if (stage < MINECRAFT && containsAny(line, MINECRAFT_MARKERS)) return MINECRAFT;
        if (stage < MODS && containsAny(line, MODS_MARKERS)) return MODS;
        if (stage < JAVA && containsAny(line, JAVA_MARKERS)) return JAVA;
        // Never returns RESOURCES; the reload is reported only through loadingResources.
        return stage;
    }

    /** Whether the line marks the resource reload. */
    public static boolean loadingResources(String line) {
        return line != null && containsAny(line, RESOURCES_MARKERS);
    }

    /** Whether the line is the "Trying to complete load early" one. */
    public static boolean earlyTitle(String line) {
        return line != null && line.contains("Trying to complete load early");
    }

    /** Whether the line says the loading overlay is removed. */
    public static boolean loadDone(String line) {
        return line != null && line.contains("Overlay is removed!");
    }

    private static boolean containsAny(String line, String[] markers) {
        // Case-sensitive substring match anywhere in the line.
        for (String marker : markers) if (line.contains(marker)) return true;
        return false;
    }
}
