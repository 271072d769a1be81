/*
 * Checks a fixed set of files under a subdirectory of base against a listing read from a classpath
 * resource, then scans a second subdirectory for forbidden file names. verify parses the listing
 * into Entry records and resolves each path to a canonical file that must lie inside the root. It
 * hashes the files either on the calling thread or on up to four daemon workers, and only after
 * all of them finish does it rethrow failures in listing order. verifyEntry checks file type, size
 * and digest, hex formats the digest, and checkModsAbsent walks the second directory. Every
 * mismatch ends in an exception, never a false return.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class VeilAssets {
    /**
     * Returns normally only when all 224 entries match and the directory scan passes; otherwise it
     * throws.
     */
    public static void verify(File base) throws Exception {
        // Canonicalising the root means the startsWith check below compares canonical paths with
        // canonical paths; a base containing links or ".." would otherwise make every entry fail.
        File root = new File(base, decodeString("", 497862860 + 1297457777, 554290905 - 554290878)).getCanonicalFile();
        Path rootPath = root.toPath();
        InputStream signed = VeilAssets.class.getResourceAsStream(decodeString("", 0xc0df19f0 ^ 0xe168bb80, -1684769628 + 1684769773));
        if (signed == null) {
            throw new IOException(decodeString("", 1752056219 + 1852612789, -941709381 + 941709438));
        }
        List<Entry> entries = new ArrayList<>(224);
        Set<String> names = new HashSet<>(256);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(signed,
                decodeString("", -2009080461 + 1148799145, 0x80de85fa ^ 0x80de8519)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line holds a hash, a size and a relative path
                String[] parts = line.split(decodeString("", 0x2d1aab30 ^ 0x7893e5e7, -391737443 + 391737452), 3);
                // Rejects a wrong field count, a hash that fails the pattern, an empty path or a
                // repeated path; a blank line splits into one empty field and fails too.
                if (parts.length != 3 || !parts[0].matches(decodeString("", 0x5bee3995 ^ 0x243ec801, -1521223127 + 1521223188))
                        || parts[2].isEmpty() || !names.add(parts[2])) {
                    throw new IOException(decodeString("", -1050981269 - 123038582, -152139816 + 152139963));
                }
                long size;
                try {
                    size = Long.parseLong(parts[1]);
                } catch (NumberFormatException exception) {
                    throw new IOException(decodeString("", 0xdca054e9 ^ 0xb1816c05, 0xebe3d11f ^ 0xebe3d1c6));
                }
                // parseLong accepts a leading minus, so a value such as "-5" has to be rejected
                // here.
                if (size < 0L) {
                    throw new IOException(decodeString("", -1478686605 - 180258584, 0x3d07b21c ^ 0x3d07b265));
                }
                entries.add(new Entry(parts[0], size, parts[2]));
                // Checked inside the loop, so an oversized listing stops at entry 225 instead of
                // being read to the end.
                if (entries.size() > 224) {
                    throw new IOException(decodeString("", 2091209548 + 1016126717, 0x9b46b4e3 ^ 0x9b46b43e));
                }
            }
        }
        int count = entries.size();
        // Fewer than 224 entries fails as well; the count must be exact.
        if (count != 224) {
            throw new IOException(decodeString("", 1742433304 + 590892971, 0x699e91cb ^ 0x699e9158));
        }
        File[] targets = new File[count];
        for (int index = 0; index < count; index++) {
            // Canonical resolution collapses "..", so "../x" lands outside root and fails
            // startsWith, which compares whole path components rather than characters.
            File file = new File(root, entries.get(index).path);
            File canonical = file.getCanonicalFile();
            if (!canonical.toPath().startsWith(rootPath)) {
                throw new IOException(decodeString("", 868127326 - 949184975, 0x38197c0d ^ 0x38197c26));
            }
            // A symlinked final component gets a null target, which leaves its valid slot false
            // and fails verification later.
            targets[index] = Files.isSymbolicLink(file.toPath()) ? null : canonical;
        }
        // Both arrays share the entry indexes, and each task writes only its own slot, so no
        // locking is needed; future.get makes those writes visible to the final loop.
        boolean[] valid = new boolean[count];
        Throwable[] problems = new Throwable[count];
        int processors = Runtime.getRuntime().availableProcessors();
        // Clamped to 1..4, so 8 processors give 4 threads and 1 processor takes the sequential
        // branch.
        int threads = Math.min(4, Math.max(1, processors));
        if (threads <= 1) {
            // A single digest and a 64 KiB buffer are reused for every entry; verifyEntry resets
            // the digest each time.
            MessageDigest digest = MessageDigest.getInstance(decodeString("", 716871426 + 1757917455, 0xddb564a2 ^ 0xddb56463));
            byte[] buffer = new byte[64 * 1024];
            for (int index = 0; index < count; index++) {
                valid[index] = targets[index] != null && verifyEntry(targets[index], entries.get(index), digest, buffer);
            }
        } else {
            // MessageDigest instances are not thread-safe, so each worker lazily creates its own
            // and keeps its own buffer.
            ThreadLocal<MessageDigest> localDigest = new ThreadLocal<>();
            ThreadLocal<byte[]> localBuffer = ThreadLocal.withInitial(() -> new byte[64 * 1024]);
            ExecutorService pool = Executors.newFixedThreadPool(
                    threads,
                    runnable -> {
                        Thread thread = new Thread(runnable,
                                decodeString("", 0x462ae8d ^ 0x9bbf1d1e, 1909581986 - 1909581857));
                        // Daemon threads cannot keep the JVM alive if a task hangs.
                        thread.setDaemon(true);
                        return thread;
                    });
            try {
                List<Future<?>> futures = new ArrayList<>(count);
                for (int index = 0; index < count; index++) {
                    final int current = index;
                    futures.add(pool.submit(() -> {
                        if (targets[current] == null) {
                            return null;
                        }
                        try {
                            MessageDigest digest = localDigest.get();
                            if (digest == null) {
                                digest = MessageDigest.getInstance(decodeString("", 1239031111 + 1627089503, 0xa43cbbae ^ 0xa43cbb21));
                                localDigest.set(digest);
                            }
                            valid[current] = verifyEntry(targets[current], entries.get(current), digest, localBuffer.get());
                        } catch (Throwable exception) {
                            problems[current] = exception;
                        }
                        return null;
                    }));
                }
                for (Future<?> future : futures) {
                    try {
                        future.get();
                    } catch (ExecutionException exception) {
                        Throwable cause = exception.getCause();
                        if (cause instanceof Exception) {
                            throw (Exception) cause;
                        }
                        if (cause instanceof Error) {
                            throw (Error) cause;
                        }
                        throw new IOException(cause);
                    }
                }
            } finally {
                // Running in finally also stops the workers when a get throws, including an
                // InterruptedException, which verify lets propagate.
                pool.shutdownNow();
                // Clearing the interrupt flag first keeps awaitTermination from aborting at once;
                // the flag is restored afterwards.
                boolean interrupted = Thread.interrupted();
                try {
                    if (!pool.awaitTermination(5, TimeUnit.SECONDS)) {
                        pool.shutdownNow();
                    }
                } catch (InterruptedException exception) {
                    interrupted = true;
                } finally {
                    if (interrupted) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
        // At a given index a recorded exception wins over an invalid result, and the lowest
        // failing index is reported.
        for (int index = 0; index < count; index++) {
            if (problems[index] != null) {
                if (problems[index] instanceof Exception) {
                    throw (Exception) problems[index];
                }
                if (problems[index] instanceof Error) {
                    throw (Error) problems[index];
                }
                throw new IOException(problems[index]);
            }
            if (!valid[index]) {
                throw new IOException(decodeString("", 0xbbd6d237 ^ 0x9ceecc1a, 1984641972 - 1984641967) + entries.get(index).path);
            }
        }
        // The scan runs only after every entry has passed, with nesting counted from depth 0.
        checkModsAbsent(new File(base, decodeString("", 121402919 + 185147621, 0x3e65e098 ^ 0x3e65e01d)), 0);
    }

    /**
     * Returns false for a non-regular file, a wrong size, or a file that vanishes before it is
     * opened; other I/O errors propagate. The size test avoids hashing files of the wrong length.
     */
    private static boolean verifyEntry(File file, Entry entry, MessageDigest digest, byte[] buffer) throws IOException {
        Path path = file.toPath();
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.size(path) != entry.size) {
            return false;
        }
        digest.reset();
        try (InputStream input = Files.newInputStream(path)) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        } catch (NoSuchFileException missing) {
            return false;
        }
        // String.equals makes the comparison exact, including letter case, so listing hashes must
        // use the same characters as HEX.
        return hex(digest.digest()).equals(entry.hash);
    }

    /**
     * Throws on a symlinked directory or on depth 9 and beyond; a missing path or a non-directory
     * passes silently.
     */
    private static void checkModsAbsent(File directory, int depth) throws IOException {
        if (Files.isSymbolicLink(directory.toPath()) || depth > 8) {
            throw new IOException(decodeString("", 0x1c8db586 ^ 0x46cf1fbb, 0xd1be138b ^ 0xd1be1324));
        }
        if (!directory.isDirectory()) {
            return;
        }
        File[] files = directory.listFiles();
        // listFiles returns null on an I/O error, and that case is treated as a pass.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (Files.isSymbolicLink(file.toPath())) {
                throw new IOException(decodeString("", -1028995740 + 1023983515, -888211218 + 888211427));
            }
            if (file.isDirectory()) {
                checkModsAbsent(file, depth + 1);
                continue;
            }
            // Locale.ROOT keeps the suffix match case-insensitive regardless of the default
            // locale.
            String name = file.getName().toLowerCase(Locale.ROOT);
            // A file whose name ends with any of the four suffixes fails the whole check.
            if (name.endsWith(decodeString("", 0xa7c25b24 ^ 0xcb4e60e, -603985125 + 603985150))
                    || name.endsWith(decodeString("", 0x91c8fe9e ^ 0x4607f393, 0x7389e24 ^ 0x7389ea1))
                    || name.endsWith(decodeString("", 0x7c9e55a8 ^ 0xe5207677, 1913620125 - 1913620112))
                    || name.endsWith(decodeString("", -1464816062 - 70879923, 0x64672cbb ^ 0x64672cfa))) {
                throw new IOException(decodeString("", 0xa7e5666b ^ 0x238c6158, 0x8532d69 ^ 0x8532db0));
            }
        }
    }

    // Decodes an encoded string constant
    private static String decodeString(String value, int base, int step) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Each character is XORed with a mask built from base, step and its index, and the
            // final "| 1" ensures no character stays unchanged. The output length always equals
            // the input length.
            int mask = ((base ^ (i * step + 0x5A)) & 0x3FFF) ^ ((base >>> ((i & 3) << 2)) & 0x0FFF);
            chars[i] ^= (char) (mask | 1);
        }
        return new String(chars);
    }

    /**
     * hex indexes this table from 0 to 15, so it must hold at least 16 characters.
     */
    private static final char[] HEX = decodeString("", 1300488509 + 595014903, 0x4c7a0c8b ^ 0x4c7a0cf4).toCharArray();
    private static String hex(byte[] value) {
        // Each byte yields two characters, high nibble first; byte 0xAB gives unsigned 171, which
        // maps to HEX[10] and HEX[11].
        char[] result = new char[value.length * 2];
        for (int i = 0; i < value.length; i++) {
            // Masking stops sign extension; byte -1 would otherwise shift to a negative index.
            int unsigned = value[i] & 0xFF;
            result[i * 2] = HEX[unsigned >>> 4];
            result[i * 2 + 1] = HEX[unsigned & 0x0F];
        }
        return new String(result);
    }

    /**
     * Holds one listing line. Note that the constructor takes hash, size and path in a different
     * order from the field declarations.
     */
    private static final class Entry {
        final String hash;
        final String path;
        final long size;

        Entry(String hash, long size, String path) {
            this.hash = hash;
            this.size = size;
            this.path = path;
        }
    }
}
