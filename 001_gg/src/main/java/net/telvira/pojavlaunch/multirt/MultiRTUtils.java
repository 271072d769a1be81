/*
 * Manages Java runtimes, each stored as one folder under MULTIRT_HOME. installRuntimeNamed unpacks
 * an xz-compressed tar into a fresh folder, and read parses a folder's "release" properties file
 * into a Runtime, caching it by name in sCache. forceReread and installRuntimeNamed drop the
 * cached entry first, so the next read sees the files on disk.
 */
package net.telvira.pojavlaunch.multirt;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.tukaani.xz.XZInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.telvira.pojavlaunch.Tools;

/** The Java runtimes in {@link Tools#MULTIRT_HOME}: install from a tar.xz, read their "release" file. */
public final class MultiRTUtils {
    /**
     * Guarded by its own lock. read fills it lazily, and an entry stays until forceReread or a
     * reinstall removes it.
     */
    private static final Map<String, Runtime> sCache = new HashMap<>();

    private MultiRTUtils() {}

    public static List<Runtime> getRuntimes() {
        List<Runtime> runtimes = new ArrayList<>();
        // list() returns null when the folder is missing or unreadable, which gives an empty list;
        // every entry, whether file or folder, becomes a Runtime.
        String[] names = new File(Tools.MULTIRT_HOME).list();
        if (names != null) {
            for (String name : names) runtimes.add(read(name));
        }
        return runtimes;
    }

    /** The installed runtime with the lowest Java version at or above {@code major}, or null. */
    public static String getNearestJreName(int major) {
        Runtime best = null;
        for (Runtime runtime : getRuntimes()) {
            // Runtimes without a known version are skipped. With 8, 17 and 21 installed and major
            // 11, 8 is too low and 17 is lower than 21, so 17's name is returned.
            if (runtime.versionString == null || runtime.javaVersion < major) continue;
            if (best == null || runtime.javaVersion < best.javaVersion) best = runtime;
        }
        return best == null ? null : best.name;
    }

    /** Unpacks the tar.xz into {@code MULTIRT_HOME/<name>}, replacing an older install of that name. */
    public static Runtime installRuntimeNamed(String nativeLibDir, InputStream runtimeInputStream, String name) throws IOException {
        File dest = new File(Tools.MULTIRT_HOME, name);
        // An earlier install of the same name is removed first, so any of its files that the
        // archive lacks do not remain.
        if (dest.exists()) deleteRecursively(dest);
        if (!dest.mkdirs()) throw new IOException("cannot create " + dest);
        // The trailing separator makes the prefix check match whole folder names. With dest
        // ".../jre17/", an entry resolving to ".../jre17b/x" fails, although ".../jre17" is a
        // string prefix of it.
        String destPath = dest.getCanonicalPath() + File.separator;
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new XZInputStream(runtimeInputStream))) {
            for (TarArchiveEntry entry; (entry = tar.getNextEntry()) != null; ) {
                File file = new File(dest, entry.getName());
                // The entry's path also gets a separator, so an entry that resolves to the folder
                // itself, such as "./", passes.
                if (!(file.getCanonicalPath() + File.separator).startsWith(destPath)) throw new IOException("entry outside the runtime: " + entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else if (entry.isSymbolicLink()) {
                    file.getParentFile().mkdirs();
                    // createSymbolicLink fails if the path exists, so an earlier entry of that
                    // name is deleted first. The link target is stored as written in the archive.
                    Files.deleteIfExists(file.toPath());
                    Files.createSymbolicLink(file.toPath(), new File(entry.getLinkName()).toPath());
                } else {
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        // The tar stream reads only up to the end of the current entry, so this
                        // copies just this file's bytes.
                        tar.transferTo(out);
                    }
                    // 0100 is octal for the owner-execute bit of the stored mode; only that bit
                    // decides whether the file is made executable.
                    if ((entry.getMode() & 0100) != 0) file.setExecutable(true);
                }
            }
        }
        synchronized (sCache) {
            // The name's cached entry is dropped so that the read below parses the new release
            // file.
            sCache.remove(name);
        }
        return read(name);
    }

    /** Checks an unpacked runtime and reads it afresh. */
    public static void postPrepare(String name) throws IOException {
        File dest = new File(Tools.MULTIRT_HOME, name);
        // Throws unless both the folder and its release file exist, then rereads so the cache
        // matches the disk.
        if (!dest.isDirectory()) throw new IOException("runtime " + name + " is not installed");
        File release = new File(dest, "release");
        if (!release.isFile()) throw new IOException("runtime " + name + " has no release file");
        forceReread(name);
    }

    public static Runtime forceReread(String name) {
        synchronized (sCache) {
            sCache.remove(name);
        }
        return read(name);
    }

    public static Runtime read(String name) {
        synchronized (sCache) {
            // The lock is held only for cache access, not for reading the file. Two threads
            // reading the same uncached name may both parse it, and the later put wins.
            Runtime cached = sCache.get(name);
            if (cached != null) return cached;
        }
        Runtime runtime;
        File release = new File(Tools.MULTIRT_HOME + "/" + name, "release");
        // A missing release file, a missing JAVA_VERSION or a read error each yields a Runtime
        // with no version and javaVersion 0.
        if (!release.isFile()) {
            runtime = new Runtime(name);
        } else {
            Properties properties = new Properties();
            try (InputStream in = new FileInputStream(release)) {
                properties.load(in);
                String version = unquote(properties.getProperty("JAVA_VERSION"));
                runtime = version == null ? new Runtime(name) : new Runtime(name, version, majorOf(version));
            } catch (IOException e) {
                runtime = new Runtime(name);
            }
        }
        synchronized (sCache) {
            sCache.put(name, runtime);
        }
        return runtime;
    }

    private static String unquote(String value) {
        // Release files quote their values, as in JAVA_VERSION="17.0.10", and Properties keeps the
        // quotes, so they are stripped here.
        return value == null ? null : value.replace("\"", "").trim();
    }

    /** "1.8.0_402" is 8, "17.0.10" is 17. */
    static int majorOf(String version) {
        // The version is split on '.', '_', '+' and '-'. "1.8.0_402" gives 1, 8, 0, 402, and the
        // leading 1 selects 8; "17.0.10" gives 17; "21" alone gives 21.
        String[] parts = version.split("[._+-]");
        int first = Integer.parseInt(parts[0]);
        return first == 1 && parts.length > 1 ? Integer.parseInt(parts[1]) : first;
    }

    private static void deleteRecursively(File file) throws IOException {
        // A symlink to a folder is deleted as a link without being walked into, so files outside
        // the runtime are left alone.
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) for (File child : children) deleteRecursively(child);
        }
        Files.deleteIfExists(file.toPath());
    }
}
