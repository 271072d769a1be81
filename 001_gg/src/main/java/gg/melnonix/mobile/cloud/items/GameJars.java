package gg.melnonix.mobile.cloud.items;

import android.content.Context;

import java.io.File;
import java.util.regex.Pattern;

import net.telvira.pojavlaunch.Tools;

/**
 * Finds the client jar to take item textures from.
 *
 * <p>The chosen version's jar is used when it is installed. Otherwise the newest installed release
 * or snapshot jar of a plausible size is taken.
 */
public final class GameJars {
    /**
     * Accepts releases such as "1.20.1" or "1.20-rc1" and snapshots such as "24w10a". Any other
     * directory name is skipped.
     */
    private static final Pattern GAME_VERSION =
            Pattern.compile("^(\\d+\\.\\d+(\\.\\d+)?(-(pre|rc)\\d+)?|\\d\\dw\\d\\d[a-z])$");

    private GameJars() {
    }

    /** The jar to parse, or null when this install has none. */
    public static File find(Context context, String chosenVersion) {
        if (Tools.DIR_HOME_VERSION == null) return null;
        File dir = new File(Tools.DIR_HOME_VERSION);
        // A matching name holds only digits, dots, a dash and letters, so it never adds a path
        // separator to the jar path.
        if (chosenVersion != null && GAME_VERSION.matcher(chosenVersion).matches()) {
            File picked = new File(dir, chosenVersion + File.separator + chosenVersion + ".jar");
            if (picked.isFile()) return picked;
        }
        File[] versions = dir.listFiles(File::isDirectory);
        if (versions == null) return null;
        File newest = null;
        for (File version : versions) {
            if (!GAME_VERSION.matcher(version.getName()).matches()) continue;
            File jar = new File(version, version.getName() + ".jar");
            // Jars of 1,000,000 bytes or less are skipped.
            if (!jar.isFile() || jar.length() <= 1_000_000L) continue;
            // Newest means the latest modification time, not the highest version. On a tie, the
            // jar listed first wins.
            if (newest == null || jar.lastModified() > newest.lastModified()) newest = jar;
        }
        return newest;
    }

    /** The jar's file name without its ".jar" extension. */
    public static String versionOf(File jar) {
        String name = jar.getName();
        // "1.20.1.jar" gives "1.20.1".
        return name.endsWith(".jar") ? name.substring(0, name.length() - 4) : name;
    }
}
