package net.telvira.pojavlaunch.utils;

import net.telvira.pojavlaunch.JMinecraftVersionList;

/** Settings old game versions need before their JVM starts. */
public final class OldVersionsUtils {
    /** The OpenGL version the game's GL library offers ("LIBGL_GL"), or null for its default. */
    public static String sGlVersion;

    private OldVersionsUtils() {}

    /** Versions released before 1.13's rendering changes (2017-10) get OpenGL 2, later ones OpenGL 3. */
    public static void selectOpenGlVersion(JMinecraftVersionList.Version version) {
        String released = version == null ? null : version.releaseTime;
        boolean old = released == null || released.compareTo("2017-10") < 0;
        sGlVersion = old ? "20" : "32";
    }
}
