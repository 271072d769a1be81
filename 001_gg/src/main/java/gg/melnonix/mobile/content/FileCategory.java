/*
 * Classifies a modpack-relative path by its first path segment alone. A file at the root with no
 * segment is CONFIG when its extension is a known text or config type. All case folding ignores
 * the device locale, so the result is the same on every device.
 */
package gg.melnonix.mobile.content;

import java.util.Locale;

/** The kinds of file a modpack path is classified into. Everything else collapses
 *  to {@link #OTHER}. */
public enum FileCategory {
    MOD, RESOURCE_PACK, SHADER_PACK, CONFIG, OTHER;

    private static final String[] CONFIG_EXTENSIONS = {
            ".txt", ".json", ".json5", ".toml", ".properties", ".cfg", ".yml", ".yaml"
    };

    /** Classify a modpack-relative path ({@code mods/foo.jar}, {@code config/bar.toml}, …).
     *  The top-level directory is matched case-insensitively; files at the root
     *  classify as config by extension. */
    public static FileCategory of(String relativePath) {
        int slash = relativePath.indexOf('/');
        // For example, "mods/foo.jar" gives top "mods"; "options.txt" gives top "" with the whole
        // path as remainder; "a/b/c" gives top "a".
        String top = slash >= 0 ? relativePath.substring(0, slash) : "";
        String remainder = slash >= 0 ? relativePath.substring(slash + 1) : relativePath;
        if (asciiEqualsIgnoreCase(top, "mods")) return MOD;
        if (asciiEqualsIgnoreCase(top, "resourcepacks")) return RESOURCE_PACK;
        if (asciiEqualsIgnoreCase(top, "shaderpacks")) return SHADER_PACK;
        if (asciiEqualsIgnoreCase(top, "config") || asciiEqualsIgnoreCase(top, "defaultconfigs")) return CONFIG;
        // Only root-level files are checked by extension, so "foo/bar.toml" under an unknown
        // directory is OTHER.
        if (top.isEmpty()) {
            // Locale.ROOT keeps the lowercasing independent of the device's default locale.
            String lower = remainder.toLowerCase(Locale.ROOT);
            for (String extension : CONFIG_EXTENSIONS) {
                if (lower.endsWith(extension)) return CONFIG;
            }
        }
        return OTHER;
    }

    // Locale-free ASCII case folding.
    static boolean asciiEqualsIgnoreCase(String a, String b) {
        if (a.length() != b.length()) return false;
        for (int i = 0; i < a.length(); i++) {
            char x = a.charAt(i);
            char y = b.charAt(i);
            // Only A–Z are shifted, by the fixed distance to a–z. Every other character, including
            // non-ASCII, must match exactly.
            if (x >= 'A' && x <= 'Z') x = (char) (x + ('a' - 'A'));
            if (y >= 'A' && y <= 'Z') y = (char) (y + ('a' - 'A'));
            if (x != y) return false;
        }
        return true;
    }
}
