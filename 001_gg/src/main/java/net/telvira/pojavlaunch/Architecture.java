/*
 * Maps a CPU name (an Android ABI or the os.arch property) to one of four family codes, or
 * UNSUPPORTED_ARCH, and maps a code back to a short name. getDeviceArchitecture feeds the device's
 * first reported ABI through archAsInt.
 */
package net.telvira.pojavlaunch;

import android.os.Build;

/** The device's CPU family, as the runtime packages name it. */
public final class Architecture {
    public static final int UNSUPPORTED_ARCH = -1;
    public static final int ARCH_ARM64 = 1;
    public static final int ARCH_ARM = 2;
    public static final int ARCH_X86_64 = 3;
    public static final int ARCH_X86 = 4;

    private Architecture() {}

    public static int getDeviceArchitecture() {
        // The first entry of SUPPORTED_ABIS is the device's preferred ABI; os.arch is used only
        // when that array is empty.
        String abi = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : System.getProperty("os.arch", "");
        return archAsInt(abi);
    }

    public static int archAsInt(String arch) {
        // Normalizes before matching, so "ARM 64" becomes "arm64".
        arch = arch.toLowerCase().trim().replace(" ", "");
        // Order matters: "arm64" also contains "arm" and "x86_64" also contains "x86", so the
        // 64-bit checks come first. "i686" falls through to the startsWith/endsWith test and gives
        // ARCH_X86.
        if (arch.contains("arm64") || arch.contains("aarch64")) return ARCH_ARM64;
        if (arch.contains("arm") || arch.contains("aarch32")) return ARCH_ARM;
        if (arch.contains("x86_64") || arch.contains("amd64")) return ARCH_X86_64;
        if (arch.contains("x86") || (arch.startsWith("i") && arch.endsWith("86"))) return ARCH_X86;
        return UNSUPPORTED_ARCH;
    }

    public static String archAsString(int arch) {
        switch (arch) {
            case ARCH_ARM64: return "arm64";
            case ARCH_ARM: return "arm";
            case ARCH_X86_64: return "x86_64";
            case ARCH_X86: return "x86";
            // Any other int, including UNSUPPORTED_ARCH itself, lands here.
            default: return "UNSUPPORTED_ARCH";
        }
    }
}
