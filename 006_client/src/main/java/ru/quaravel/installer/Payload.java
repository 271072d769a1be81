/*
 * Reads the list of game files from a properties stream and installs them from a zip archive. The
 * constructor turns count entries of path, size and lowercase SHA-256 into an unmodifiable list.
 * install walks that list in order, skips each path the Target reports as existing, and streams
 * the matching zip entry to Target.create with the expected size and hash. copyChecked, hash and
 * hex let a Target verify what it writes.
 */
package ru.quaravel.installer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The game payload that the app installs: veil/payload.properties names the archive (archive.size,
 * archive.sha256) and each file in it (file.N.path, file.N.size, file.N.sha256, count entries).
 */
public final class Payload {
    public interface Progress { void update(String message, int percent); }

    public interface Target {
        boolean exists(String path) throws Exception;
        void create(String path, InputStream in, long size, String sha256) throws Exception;
    }

    public static final class Entry {
        public final String path;
        public final long size;
        public final String sha256;

        Entry(String path, long size, String sha256) {
            this.path = path;
            this.size = size;
            this.sha256 = sha256;
        }
    }

    public final List<Entry> entries;
    public final String archiveHash;

    public Payload(InputStream payloadProperties) throws IOException {
        Properties properties = new Properties();
        properties.load(new InputStreamReader(payloadProperties, StandardCharsets.UTF_8));
        archiveHash = properties.getProperty("archive.sha256");
        List<Entry> list = new ArrayList<>();
        try {
            // A missing count gives zero entries; a non-numeric count, or a missing or non-numeric
            // size (Long.parseLong of null also throws NumberFormatException), becomes the same
            // IOException.
            int count = Integer.parseInt(properties.getProperty("count", "0"));
            for (int index = 0; index < count; index++) {
                String path = properties.getProperty("file." + index + ".path");
                String hash = properties.getProperty("file." + index + ".sha256");
                // Hashes must be exactly 64 lowercase hex digits, the form hex produces, so
                // copyChecked's string comparison can succeed.
                if (path == null || hash == null || !hash.matches("[0-9a-f]{64}")) throw new IOException("Неверное описание игры.");
                list.add(new Entry(path, Long.parseLong(properties.getProperty("file." + index + ".size")), hash));
            }
        } catch (NumberFormatException error) {
            throw new IOException("Неверное описание игры.", error);
        }
        entries = Collections.unmodifiableList(list);
    }

    /** Creates each listed file that the target lacks from the archive; progress goes from 0 to 100. */
    public void install(File zipArchive, Target target, Progress progress) throws Exception {
        try (ZipFile zip = new ZipFile(zipArchive)) {
            int done = 0;
            for (Entry entry : entries) {
                // Percent counts entries, not bytes: with 4 entries the updates read 0, 25, 50,
                // 75, then 100 after the loop; an empty list skips the loop, so nothing divides by
                // zero.
                progress.update(entry.path, done++ * 100 / entries.size());
                if (target.exists(entry.path)) continue;
                ZipEntry source = zip.getEntry(entry.path);
                // An entry missing from the archive aborts the install; files created before it
                // stay.
                if (source == null) throw new IOException("В архиве игры нет файла " + entry.path + ".");
                try (InputStream input = zip.getInputStream(source)) {
                    target.create(entry.path, input, entry.size, entry.sha256);
                }
            }
            progress.update("", 100);
        }
    }

    /** Copies exactly {@code size} bytes whose SHA-256 is {@code sha256}, or throws. */
    public static void copyChecked(InputStream input, OutputStream output, long size, String sha256) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        for (int read; (read = input.read(buffer)) != -1; ) {
            total += read;
            // Oversized input is caught while reading, before the extra bytes are hashed or
            // written; bytes already written stay in output when it throws.
            if (total > size) throw new IOException("Файл игры больше ожидаемого.");
            digest.update(buffer, 0, read);
            output.write(buffer, 0, read);
        }
        // A short stream or a different digest fails only after all its bytes were written.
        if (total != size || !hex(digest.digest()).equals(sha256)) throw new IOException("Файл игры повреждён.");
    }

    public static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }

    public static String hex(byte[] data) {
        StringBuilder text = new StringBuilder(data.length * 2);
        // Masking with 15 drops the sign extension: byte 0xAB, which is -85, gives (-85 >> 4) & 15
        // = 10 and -85 & 15 = 11, so "ab".
        for (byte value : data) text.append(Character.forDigit((value >> 4) & 15, 16)).append(Character.forDigit(value & 15, 16));
        return text.toString();
    }
}
