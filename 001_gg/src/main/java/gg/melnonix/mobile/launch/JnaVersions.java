package gg.melnonix.mobile.launch;

/**
 * <p>JNA versions a version JSON may ask for that get swapped for a known one, and the recorded
 * SHA-1 of each jar swapped in.</p>
 *
 * <ul>
 *   <li>anything older than {@code 5.13} is replaced by {@code 5.13.0};</li>
 *   <li>{@code 5.14} through {@code 5.16} are replaced by {@code 5.17.0};</li>
 *   <li>{@code 5.13} itself and {@code 5.17} onward are left as they are.</li>
 * </ul>
 */
public final class JnaVersions {
    /**
     * Anything below 5.13 maps to this, e.g. 5.12.1 and 4.5 both become 5.13.0.
     */
    public static final String ALIGNED = "5.17.0";
    public static final String LEGACY = "5.13.0";

    private static final String ALIGNED_SHA1 = "33d12735bef894440780fce64f9758d420c7bae2";
    private static final String LEGACY_SHA1 = "1200e7ebeedbe0d10062093f32925a912020e747";

    private JnaVersions() {
    }

    /** The version to use instead of {@code library}, or null when it is not one we replace. */
    public static String replacement(String library) {
        int[] ver = majorMinor(library);
        if (ver == null) {
            return null;
        }
        // Catches every major below 5 and 5.0 through 5.12.
        if (ver[0] < 5 || (ver[0] == 5 && ver[1] < 13)) {
            return LEGACY;
        }
        // Only 5.14 to 5.16 get this; 5.13, 5.17 and later, and any major above 5 fall through to
        // null.
        if (ver[0] == 5 && ver[1] >= 14 && ver[1] <= 16) {
            return ALIGNED;
        }
        return null;
    }

    /** The recorded SHA-1 of {@code version}, or empty for a version we have no recorded hash for. */
    public static String sha1(String version) {
        if (ALIGNED.equals(version)) {
            return ALIGNED_SHA1;
        }
        if (LEGACY.equals(version)) {
            return LEGACY_SHA1;
        }
        return "";
    }

    /** The Maven repository path of {@code version}. */
    public static String path(String version) {
        // Maven layout group/artifact/version/artifact-version.jar, e.g. 5.17.0 gives
        // net/java/dev/jna/jna/5.17.0/jna-5.17.0.jar.
        return "net/java/dev/jna/jna/" + version + "/jna-" + version + ".jar";
    }

    /**
     * Maven Central address of path(version).
     */
    public static String url(String version) {
        return "https://repo1.maven.org/maven2/" + path(version);
    }

    /** The first two numbers of {@code 5.18.2} or {@code 5.18.2-SNAPSHOT}, or null for anything else. */
    private static int[] majorMinor(String version) {
        if (version == null) {
            return null;
        }
        String[] parts = version.trim().split("\\.");
        // A bare "5" has no minor number and gets null.
        if (parts.length < 2) {
            return null;
        }
        try {
            // The minor keeps only its leading digits, so "18-SNAPSHOT" gives 18; a minor that
            // starts with a non-digit becomes empty, fails to parse and gets null.
            return new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1].replaceAll("[^0-9].*$", ""))};
        } catch (NumberFormatException nope) {
            return null;
        }
    }
}
