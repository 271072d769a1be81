package gg.melnonix.mobile.ui;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.annotation.Nullable;

/**
 * Turns a stored game version string into a readable label, such as {@code Minecraft 1.20.1, Fabric}.
 *
 * <p>A string it doesn't recognize is returned trimmed but otherwise unchanged.
 */
public final class VersionLabel {

    /** A release such as {@code 1.20.1}, optionally with {@code -preN} or {@code -rcN}, or a snapshot such as {@code 23w13a}. */
    private static final String MC = "(\\d+(?:\\.\\d+)+(?:-(?:pre|rc)\\d+)?|\\d{2}w\\d{2}[a-z])";

    /**
     * Group 1 is the game version; the loader version is any run without a hyphen. Example:
     * "fabric-loader-0.15.7-1.20.1" gives "Minecraft 1.20.1, Fabric".
     */
    private static final Pattern FABRIC = Pattern.compile("fabric-loader-[^-]+-" + MC);

    private static final Pattern QUILT = Pattern.compile("quilt-loader-[^-]+-" + MC);

    private static final Pattern FORGE = Pattern.compile(MC + "-forge.*", Pattern.CASE_INSENSITIVE);

    private static final Pattern OPTIFINE = Pattern.compile(MC + "-OptiFine.*", Pattern.CASE_INSENSITIVE);

    /**
     * NeoForge versions carry the Minecraft version in their first two numbers: {@code neoforge-20.4.x} is for
     * Minecraft 1.20.4.
     */
    private static final Pattern NEOFORGE = Pattern.compile("neoforge-(\\d+)\\.(\\d+)\\.[^-]+.*", Pattern.CASE_INSENSITIVE);

    private static final Pattern VANILLA = Pattern.compile(MC);

    private VersionLabel() {
    }

    /**
     * Renders a stored game version for display, as {@code Minecraft 1.20.4, NeoForge}.
     *
     * <p>The Minecraft version in the label is lowercased.
     */
    public static String describe(@Nullable String version) {
        if (version == null) {
            return "";
        }
        String v = version.trim();
        if (v.isEmpty()) {
            return "";
        }
        Matcher fabric = FABRIC.matcher(v);
        if (fabric.matches()) {
            return minecraft(fabric.group(1)) + ", Fabric";
        }
        Matcher quilt = QUILT.matcher(v);
        if (quilt.matches()) {
            return minecraft(quilt.group(1)) + ", Quilt";
        }
        Matcher optifine = OPTIFINE.matcher(v);
        if (optifine.matches()) {
            return minecraft(optifine.group(1)) + ", OptiFine";
        }
        Matcher forge = FORGE.matcher(v);
        if (forge.matches()) {
            return minecraft(forge.group(1)) + ", Forge";
        }
        Matcher neoforge = NEOFORGE.matcher(v);
        if (neoforge.matches()) {
            // The first two numbers of the NeoForge version, e.g. 20 and 4 in "neoforge-20.4.80".
            int minor = Integer.parseInt(neoforge.group(1));
            int patch = Integer.parseInt(neoforge.group(2));

            // 20 to 25 map to Minecraft 1.20 to 1.25; anything else shows the NeoForge version itself.
            if (minor >= 20 && minor < 26) {
                // "neoforge-20.4.80" gives "Minecraft 1.20.4, NeoForge". A zero second number is
                // dropped: "neoforge-21.0.5" gives "Minecraft 1.21, NeoForge".
                return minecraft("1." + minor + (patch != 0 ? "." + patch : "")) + ", NeoForge";
            }
            // Drops the nine-character "neoforge-" prefix, e.g. "neoforge-19.1.2" gives "NeoForge
            // 19.1.2".
            return "NeoForge " + v.substring(9);
        }
        if (VANILLA.matcher(v).matches()) {
            return minecraft(v);
        }
        return v;
    }

    /** {@code Minecraft <version>}, with the version in lower case. */
    private static String minecraft(String gameVersion) {
        return "Minecraft " + gameVersion.toLowerCase(Locale.ROOT);
    }

    /**
     * Whether {@code stored} is an installed mod loader (Fabric, Quilt, Forge or NeoForge) rather than a plain game
     * version. OptiFine does not count as one.
     */
    public static boolean isModLoader(@Nullable String stored) {
        if (stored == null) {
            return false;
        }
        String v = stored.trim();
        // OptiFine strings are ruled out before any loader pattern is tried.
        if (v.isEmpty() || OPTIFINE.matcher(v).matches()) {
            return false;
        }
        return FABRIC.matcher(v).matches()
                || QUILT.matcher(v).matches()
                || FORGE.matcher(v).matches()
                || v.toLowerCase(Locale.ROOT).startsWith("neoforge-");
    }

    /** Whether {@code name} is the default profile name, {@code (Default)} or {@code Default}. */
    public static boolean isDefaultName(@Nullable String name) {
        if (name == null) {
            return false;
        }
        String n = name.trim();
        // Exact and case-sensitive after trimming; "default" does not count.
        return n.equals("(Default)") || n.equals("Default");
    }
}
