/*
 * Provides JDBC connections to SQLite through a driver loaded in its own class loader. That
 * loader's parent is the platform loader where one exists, so the application class path takes no
 * part in it. On first use, connect extracts the two sqlite-jdbc archives from bundled resources
 * into a runtime directory, checks each against a fixed SHA-256, builds the loader and
 * instantiates the driver. Later calls reuse the static driver. Archives already on disk are
 * checked against the same hashes, so extraction happens only once per runtime directory.
 */
package veil.cubic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.Driver;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

/** Privately loads and caches the pinned sqlite-jdbc archives. */
final class IsolatedSqliteDriver {
    /**
     * Set together with loader, and only after the driver class instantiates; while it is null,
     * each connect call runs the whole setup again.
     */
    private static Driver driver;
    private static URLClassLoader loader;
    private static final String VERSION = "3.53.4.0";
    /**
     * Parallel arrays: NAMES[i] is checked against HASHES[i], and indexes 0 and 1 become the
     * loader's class path in that order.
     */
    private static final String[] NAMES = {
        "sqlite-jdbc-" + VERSION + "-without-natives.jar",
        "sqlite-jdbc-" + VERSION + "-natives-all.jar"
    };
    private static final String[] HASHES = {
        "1bda70707c6df2eb9ff0a08076ba44b6c3cb3a07ecdeb4a5c0087c5ee7970a7b",
        "ef8f9e4cdbc41abfbb818b432af5aa23a134e03aefd841a18fb842fe2c2d9b06"
    };

    /**
     * Lowercase hex of the SHA-256 digest, two digits per byte, so it compares directly with the
     * HASHES strings.
     */
    private static String hash(byte[] bytes) throws IOException {
        try {
            StringBuilder result = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IOException("SHA-256 unavailable", impossible);
        }
    }

    /**
     * Reads the whole stream but throws as soon as the total would pass 16 MiB. The check runs
     * before each chunk is stored, so memory use stays near that cap.
     */
    private static byte[] bounded(InputStream input) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            if (result.size() + count > 16 * 1024 * 1024) {
                throw new IOException("SQLite artifact exceeds bound");
            }
            result.write(buffer, 0, count);
        }
        return result.toByteArray();
    }

    /**
     * Returns the path of a verified archive inside the version directory. An existing entry must
     * be a regular file, not a symbolic link, and have the expected hash, or extraction fails
     * rather than overwrite it. Otherwise the bundled resource is hashed, written to a uniquely
     * named temporary file, forced to disk and moved into place.
     */
    private static Path extract(Path version, int index) throws IOException {
        Path target = version.resolve(NAMES[index]);
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            if (Files.isSymbolicLink(target) || !Files.isRegularFile(
                    target, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("Invalid cached SQLite artifact");
            }
            try (InputStream cached = Files.newInputStream(target)) {
                if (!hash(bounded(cached)).equals(HASHES[index])) {
                    throw new IOException(
                            "Cached SQLite artifact checksum mismatch");
                }
            }
            return target;
        }
        byte[] bytes;
        try (InputStream embedded = IsolatedSqliteDriver.class.getResourceAsStream(
                "/veil/cubic/dependencies/" + NAMES[index])) {
            if (embedded == null) {
                throw new IOException("Missing pinned SQLite artifact: "
                        + NAMES[index]);
            }
            bytes = bounded(embedded);
        }
        if (!hash(bytes).equals(HASHES[index])) {
            throw new IOException("Embedded SQLite artifact checksum mismatch");
        }
        Path temporary = version.resolve(
                ".extract-" + UUID.randomUUID());
        try {
            // CREATE_NEW fails if the random name already exists, so an existing file is never
            // written into.
            try (FileChannel channel = FileChannel.open(temporary,
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE)) {
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                while (buffer.hasRemaining()) { channel.write(buffer); }
                channel.force(true);
            }
            // With ATOMIC_MOVE, other readers see either no archive or a complete one; where the
            // file system cannot move atomically, this throws.
            Files.move(temporary, target,
                    StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temporary name no longer exists, so this only removes
            // leftovers from a failure.
            Files.deleteIfExists(temporary);
        }
        return target;
    }

    /**
     * synchronized so that only one thread runs the setup and assigns driver and loader.
     * IOExceptions pass through unchanged, and any other failure, such as reflection or
     * class-loading errors, is wrapped in an IOException.
     */
    static synchronized Connection connect(Path database) throws IOException {
        try {
            if (driver == null) {
                // Relative paths resolve against the working directory; the symbolic-link check
                // looks at the last component of the normalised path.
                Path root = Paths.get(System.getProperty("veil.cubic.sqlite.runtime",
                        "veil-cubic-runtime")).toAbsolutePath().normalize();
                if (Files.isSymbolicLink(root)) {
                    throw new IOException("Symbolic SQLite runtime directory rejected");
                }
                Files.createDirectories(root);
                Path version = root.resolve(VERSION);
                if (Files.isSymbolicLink(version)) {
                    throw new IOException("Symbolic SQLite version directory rejected");
                }
                Files.createDirectories(version);
                URL[] artifacts = {
                    extract(version, 0).toUri().toURL(),
                    extract(version, 1).toUri().toURL()
                };
                // Looked up by reflection so the code still runs where the method is absent; a
                // null parent delegates only to the bootstrap loader.
                ClassLoader parent = null;
                try {
                    parent = (ClassLoader) ClassLoader.class
                            .getMethod("getPlatformClassLoader")
                            .invoke(null);
                } catch (NoSuchMethodException ignored) {
                    // Java 8: keep the bootstrap loader as parent.
                }
                URLClassLoader jdbcLoader =
                        new URLClassLoader(artifacts, parent);
                try {
                    // forName with true runs the class's static initialisers inside the isolated
                    // loader. The instance is then used directly rather than through
                    // DriverManager.
                    driver = (Driver) Class.forName(
                            "org.sqlite.JDBC", true, jdbcLoader)
                            .newInstance();
                    loader = jdbcLoader;
                } catch (Exception incompatible) {
                    // On failure the new loader is closed so its archive files are released, and
                    // driver stays null so a later call can retry.
                    jdbcLoader.close();
                    throw incompatible;
                }
            }
            // Passes an empty Properties. A JDBC driver returns null for a URL it does not handle,
            // and that case is turned into an IOException.
            Connection result = driver.connect(
                    "jdbc:sqlite:" + database.toAbsolutePath(),
                    new Properties());
            if (result == null) {
                throw new IOException(
                        "Pinned SQLite driver rejected database URL");
            }
            return result;
        } catch (IOException loadFailure) {
            throw loadFailure;
        } catch (Exception failure) {
            throw new IOException("Cannot load/connect isolated SQLite driver",
                    failure);
        }
    }
}
