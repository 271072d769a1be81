/*
 * Reports whether any library coordinate starts with the LWJGL Vulkan group and artifact prefix. A
 * null array or null entries count as absent.
 */
package gg.melnonix.mobile.launch;

public final class GameSurface {
    private static final String VULKAN_LIBRARY = "org.lwjgl:lwjgl-vulkan:";

    private GameSurface() {
    }

    public static boolean mayUseVulkan(String[] librarySpecs) {
        if (librarySpecs == null) return false;
        for (String spec : librarySpecs) {
            if (spec != null && spec.startsWith(VULKAN_LIBRARY)) return true;
        }
        return false;
    }
}
