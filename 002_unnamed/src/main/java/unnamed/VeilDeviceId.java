/*
 * Builds a machine identifier string by collecting platform-specific hardware or system values,
 * hashing each with a category label, and adding a random token kept in a file on disk.
 * descriptor() caches the result of collectDefault(), which reads system properties and the
 * environment to choose the platform branch and the candidate directories, then calls collect()
 * with those inputs and a CommandProbe. Each raw value goes through addToken, which validates it
 * with normalizeAndValidate, hashes it with hashToken and drops duplicates. joinWithinLimit then
 * joins the hashed tokens with ';' up to 512 characters.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class VeilDeviceId {
    /**
     * A normalized value that contains any of these decoded substrings is rejected by
     * normalizeAndValidate.
     */
    private static final String[] bannedSubstrings = {
            decodeString("", 0xf3d72d36, 9), decodeString("", 0x9013db1e, 87), decodeString("", 0xd52f3b5e, 23),
            decodeString("", -1612332543, 31), decodeString("", -1892454299, 211), decodeString("", 0xc142dd41, 195),
            decodeString("", -1769441878, 193), decodeString("", 1875911188, 135), decodeString("", 346136659, 125),
            decodeString("", 0xbbebc89f, 203), decodeString("", -289409516, 193), decodeString("", 0xc2e1ff33, 235),
            decodeString("", 1026473567, 247), decodeString("", 0xea1b2a61, 27), decodeString("", -2133983515, 7),
            decodeString("", -1282018053, 119), decodeString("", 0x26be8b97, 7)
    };

    /**
     * Exact normalized values rejected by normalizeAndValidate; the lookup happens after trimming,
     * the regex replacement and lowercasing.
     */
    private static final Set<String> bannedTokens = new HashSet<>(Arrays.asList(
            decodeString("", 0xe5056010, 227), decodeString("", -1098784806, 151), decodeString("", 0x97b09ee1, 57),
            decodeString("", 0x72b1be62, 151), decodeString("", -1470152576, 9), decodeString("", 0x66e88aaf, 141),
            decodeString("", -1141782474, 57), decodeString("", 0x0e18ad02, 95), decodeString("", 1828410049, 11),
            decodeString("", 0x891e6de6, 33), decodeString("", 624189994, 17), decodeString("", 0x4c826707, 239),
            decodeString("", 0xee15bc3c, 147), decodeString("", 0x00baee4c, 137), decodeString("", 535374590, 21),
            decodeString("", 0xa613a5de, 5), decodeString("", 0xa5130cbb, 193)
    ));

    /**
     * collect only calls commands through this interface. collectDefault passes runProcessOutput,
     * whose contract is the command's output or null on any failure.
     */
    interface CommandProbe {
        String run(String... command);
    }

    /**
     * Guarded by the lock on descriptor(); it is null until the first call.
     */
    private static String cachedDescriptor;

    private VeilDeviceId() {
    }

    /**
     * Because the method is synchronized and collect never returns null, collection runs at most
     * once per class load, and every caller gets the same string.
     */
    public static synchronized String descriptor() {
        if (cachedDescriptor != null) return cachedDescriptor;
        cachedDescriptor = collectDefault();
        return cachedDescriptor;
    }

    /**
     * In helper mode the hardware value comes from a system property instead of probing.
     * candidateDirectories then also skips the directory taken from the environment variable.
     */
    static String collectDefault() {
        String osName = System.getProperty(decodeString("", -380727800, 163), decodeString("", -1010511238, 83));
        boolean helper = Boolean.getBoolean(decodeString("", 0x8a268fd9, 91));
        return collect(
                osName,
                helper,
                helper ? System.getProperty(decodeString("", -2095505643, 51)) : null,
                candidateDirectories(helper),
                VeilDeviceId::runProcessOutput
        );
    }

    /**
     * In helper mode, helperOutput is the only hardware source. Otherwise the lowercased OS name
     * selects one of three branches: two commands, or files plus a block-device scan, or one
     * command. A name matching no branch contributes no hardware values. The persistent token is
     * attempted in every case.
     */
    static String collect(String osName, boolean helper, String helperOutput,
                          List<Path> directories, CommandProbe commandProbe) {
        List<String> values = new ArrayList<>();
        // Holds hashed tokens, not raw values, so the same raw value under the same category is
        // added once. The same value under two categories hashes differently and is kept twice.
        Set<String> seen = new LinkedHashSet<>();

        if (helper) {
            addToken(values, seen, decodeString("", 751861207, 177), helperOutput);
        } else {
            // A null OS name falls back to a decoded default before the branch tests.
            String os = osName == null ? decodeString("", 276403684, 13) : osName.toLowerCase(Locale.ROOT);
            if (os.contains(decodeString("", 0x48882621, 77))) {
                addToken(values, seen, decodeString("", 0x2e50b418, 121),
                        parseRegValue(commandProbe.run(
                                decodeString("", 0x4c859d15, 185), decodeString("", 0xd3cba487, 7),
                                decodeString("", 0x06f10947, 249), decodeString("", 1927369578, 133),
                                decodeString("", 0xfe1a6a67, 203))));
                // The second command's output is captured once and scanned twice, for two
                // different line prefixes.
                String bios = commandProbe.run(
                        decodeString("", 0xe5a6aaf9, 81), decodeString("", -720755921, 219),
                        decodeString("", 0xaf471b8d, 241), decodeString("", 0x37e57d8d, 123),
                        decodeString("", 0x44dac4fd, 89), decodeString("", 0x8174dc6d, 1),
                        decodeString("", -303488124, 133));
                addToken(values, seen, decodeString("", 160694931, 177),
                        extractPrefixedLine(bios, decodeString("", 0x0f8532f4, 87)));
                addToken(values, seen, decodeString("", 1276037425, 241),
                        extractPrefixedLine(bios, decodeString("", 0xdeb1d0bf, 135)));
            } else if (os.contains(decodeString("", 1487215306, 117)) || os.contains(decodeString("", 0xce566594, 107))
                    || os.contains(decodeString("", 0x99649ff1, 47))) {
                addToken(values, seen, decodeString("", -1152405559, 21),
                        readFirstNonEmptyFile(Paths.get(decodeString("", -1370707034, 15)),
                                Paths.get(decodeString("", 1922938552, 143))));
                addToken(values, seen, decodeString("", 318567381, 131),
                        readFirstNonEmptyFile(Paths.get(decodeString("", 0x120a1f5b, 47))));
                addToken(values, seen, decodeString("", 1177264395, 151),
                        firstLinuxBlockSerial(Paths.get(decodeString("", 0x4edd1e26, 139))));
            } else if (os.contains(decodeString("", 0xd527117b, 139))) {
                addToken(values, seen, decodeString("", 186810918, 183),
                        parseMacPlatformUuid(commandProbe.run(
                                decodeString("", -986125519, 239), decodeString("", -1895328424, 97),
                                decodeString("", 0x5b8d5995, 239), decodeString("", -29503925, 159)
                        )));
            }
        }

        // Added after the hardware values, so when joinWithinLimit runs out of room this token is
        // the first one dropped.
        addToken(values, seen, decodeString("", 0xd58a9223, 55), ensurePersistentToken(directories));

        // This fallback is random and is never written to disk, so descriptors built this way
        // differ from run to run.
        if (values.isEmpty()) {
            values.add(hashToken(decodeString("", 0xfa4d8ef9, 13), randomHexString(16)));
        }

        return joinWithinLimit(values, 512);
    }

    /**
     * Null and empty values are skipped. Collection stops at the first value that does not fit
     * rather than trying later, shorter ones. Example with limit 10 and values abcd, efgh, ij: 4,
     * then 4+5=9, then 9+3=12 > 10, so the result is abcd;efgh.
     */
    static String joinWithinLimit(List<String> values, int limit) {
        StringBuilder result = new StringBuilder();
        for (String value : values) {
            if (value == null || value.isEmpty()) continue;
            int additional = result.length() == 0 ? value.length() : value.length() + 1;
            if (result.length() + additional > limit) break;
            if (result.length() > 0) result.append(';');
            result.append(value);
        }
        return result.toString();
    }

    /**
     * Returns true only when a new token was appended. It returns false both for a value that
     * fails validation and for a duplicate token.
     */
    static boolean addToken(List<String> out, Set<String> seen, String category, String raw) {
        String normalized = normalizeAndValidate(raw);
        if (normalized == null) return false;
        String token = hashToken(category, normalized);
        if (seen.add(token)) {
            out.add(token);
            return true;
        }
        return false;
    }

    /**
     * Returns the cleaned value or null. The length must be 6 to 256 inclusive, the value must not
     * be banned, and it must contain at least 6 ASCII letters or digits with at least 3 distinct
     * ones. For example, aaaaaa has 6 such characters but only 1 distinct one, so it is rejected.
     */
    static String normalizeAndValidate(String raw) {
        if (raw == null) return null;
        String normalized = raw.trim()
                .replaceAll(decodeString("", -604415119, 59), decodeString("", 0xdabbf82e, 173))
                .toLowerCase(Locale.ROOT);
        if (normalized.length() < 6 || normalized.length() > 256) return null;
        if (bannedTokens.contains(normalized)) return null;
        for (String bad : bannedSubstrings) {
            if (normalized.contains(bad)) return null;
        }
        Set<Character> uniqueAlnum = new HashSet<>();
        int alnum = 0;
        for (int i = 0; i < normalized.length(); i++) {
            char ch = normalized.charAt(i);
            // 97 to 122 are 'a' to 'z' and 48 to 57 are '0' to '9'. Uppercase was already folded
            // by toLowerCase, and non-ASCII letters do not count.
            if ((ch >= 97 && ch <= 122) || (ch >= 48 && ch <= 57)) {
                alnum++;
                uniqueAlnum.add(ch);
            }
        }
        if (alnum < 6 || uniqueAlnum.size() < 3) return null;

        // Both further replacements, each applied to the reduced string, must leave at least 4
        // characters. A value made up largely of the replaced sequences therefore fails even after
        // passing the checks above.
        String reduced = normalized.replace(decodeString("", 1145089585, 211), decodeString("", 1678872841, 1))
                .replace(decodeString("", -692118058, 185), decodeString("", -1418245034, 251));
        if (reduced.replace(decodeString("", 0xc2e080aa, 49), decodeString("", -35441213, 65)).length() < 4) return null;
        if (reduced.replace(decodeString("", -864131534, 211), decodeString("", 1689355683, 211)).length() < 4) return null;
        return normalized;
    }

    /**
     * Hashes a decoded prefix, the category, a decoded separator and the normalized value as
     * UTF-8. The result is the category, a colon and the first 16 digest bytes, each formatted
     * with a decoded pattern. The digest must be at least 16 bytes long for the loop to stay in
     * range.
     */
    static String hashToken(String category, String normalized) {
        try {
            MessageDigest digest = MessageDigest.getInstance(decodeString("", -1969072689, 83));
            byte[] hash = digest.digest((decodeString("", -1168203764, 103) + category
                    + decodeString("", 0xb8033986, 47) + normalized)
                    .getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(category.length() + 1 + 32);
            sb.append(category).append(':');
            // only the first half of the digest is kept
            for (int i = 0; i < 16; i++) {
                sb.append(String.format(decodeString("", 0x3fb7528a, 105), hash[i] & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // A missing digest algorithm is turned into an unchecked exception, so callers of
            // addToken declare nothing.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns up to three directories, in priority order: the environment variable (skipped when
     * noEnv is set), then two system properties. Null or blank entries are skipped, and each base
     * gets a decoded subdirectory appended.
     */
    private static List<Path> candidateDirectories(boolean noEnv) {
        List<Path> out = new ArrayList<>();
        String base = System.getenv(decodeString("", 1086882356, 199));
        if (!noEnv && base != null && !base.trim().isEmpty()) {
            out.add(Paths.get(base.trim(), decodeString("", 0x77cc3e64, 125)));
        }
        String propertyDir = System.getProperty(decodeString("", 0x7576f817, 161));
        if (propertyDir != null && !propertyDir.trim().isEmpty()) {
            out.add(Paths.get(propertyDir.trim(), decodeString("", 1939957402, 237)));
        }
        String fallbackDir = System.getProperty(decodeString("", 0x90a88fb8, 195));
        if (fallbackDir != null && !fallbackDir.trim().isEmpty()) {
            out.add(Paths.get(fallbackDir.trim(), decodeString("", -433984399, 69)));
        }
        return out;
    }

    /**
     * The first pass only reads, returning the first existing token that validates. The second
     * pass creates directories and writes a fresh 24-byte hex token into the first directory that
     * accepts it. The file content is returned trimmed but not normalized, because addToken
     * normalizes it later. The method returns null when every directory fails or the list is
     * empty.
     */
    static String ensurePersistentToken(List<Path> dirs) {
        for (Path dir : dirs) {
            try {
                Path candidate = dir.resolve(decodeString("", 0x6e67bcbc, 197));
                // NOFOLLOW_LINKS means a symbolic link in place of the token file is not read.
                if (!Files.isRegularFile(candidate, LinkOption.NOFOLLOW_LINKS)) continue;
                String value = new String(readFileBytesUpTo(candidate, 256), StandardCharsets.UTF_8).trim();
                // Any failure here, including an unreadable file, just moves on to the next
                // directory.
                if (normalizeAndValidate(value) != null) return value;
            } catch (Throwable ignored) {
            }
        }
        String token = randomHexString(24);
        for (Path dir : dirs) {
            try {
                Files.createDirectories(dir);
                Path file = dir.resolve(decodeString("", -1154939305, 59));
                // Rechecked because the file may have appeared since the first pass, for example
                // written by another process. A valid existing token wins over the freshly
                // generated one.
                if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                    String existing = new String(readFileBytesUpTo(file, 256), StandardCharsets.UTF_8).trim();
                    if (normalizeAndValidate(existing) != null) return existing;
                }
                // The random suffix keeps concurrent writers from sharing a temporary file.
                Path tmp = dir.resolve(decodeString("", -1934193184, 231) + randomHexString(6));
                try {
                    Files.write(tmp, (token + decodeString("", 0x79b24193, 113)).getBytes(StandardCharsets.UTF_8));
                    try {
                        // A filesystem that cannot move atomically throws an IOException here, and
                        // the plain replacing move is tried instead.
                        Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException atomicFail) {
                        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
                    }
                    return token;
                } finally {
                    // Removes the temporary file when the write or both moves failed. After a
                    // successful move the file is gone, so this does nothing.
                    Files.deleteIfExists(tmp);
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Each byte is formatted with a decoded pattern into a builder sized for two characters per
     * byte.
     */
    private static String randomHexString(int bytes) {
        byte[] b = new byte[bytes];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder(bytes * 2);
        for (byte value : b) sb.append(String.format(decodeString("", 0x3b462382, 43), value & 0xff));
        return sb.toString();
    }

    /**
     * Stops after limit bytes even if the file is longer. A multi-byte UTF-8 character cut at the
     * limit decodes as a replacement character in the callers.
     */
    private static byte[] readFileBytesUpTo(Path path, int limit) throws IOException {
        try (InputStream input = Files.newInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            int total = 0;
            int read;
            while (total < limit && (read = input.read(buf, 0, Math.min(buf.length, limit - total))) != -1) {
                out.write(buf, 0, read);
                total += read;
            }
            return out.toByteArray();
        }
    }

    /**
     * Takes the first trimmed line that starts with a decoded prefix and contains a decoded
     * marker, and returns the trimmed text after that marker. Returns null when the output is null
     * or no line matches.
     */
    static String parseRegValue(String out) {
        if (out == null) return null;
        for (String line : out.split(decodeString("", 1591425206, 83))) {
            String trimmed = line.trim();
            if (trimmed.startsWith(decodeString("", 0xb84a9aab, 75))) {
                int idx = trimmed.indexOf(decodeString("", 0x89fb57bd, 169));
                if (idx >= 0) {
                    return trimmed.substring(idx + decodeString("", 1258817637, 45).length()).trim();
                }
            }
        }
        return null;
    }

    /**
     * The remainder may be empty, in which case normalizeAndValidate later rejects it on length.
     */
    static String extractPrefixedLine(String out, String prefix) {
        if (out == null) return null;
        for (String line : out.split(decodeString("", 1221138815, 123))) {
            String trimmed = line.trim();
            if (trimmed.startsWith(prefix)) return trimmed.substring(prefix.length()).trim();
        }
        return null;
    }

    /**
     * On the first line containing the decoded marker, takes the text after the first '=' at or
     * after the marker, applies a decoded replacement and trims. Lines without '=' after the
     * marker are skipped.
     */
    static String parseMacPlatformUuid(String out) {
        if (out == null) return null;
        for (String line : out.split(decodeString("", 0xa0417203, 145))) {
            int marker = line.indexOf(decodeString("", -143417972, 39));
            if (marker < 0) continue;
            int first = line.indexOf('=', marker);
            if (first < 0) continue;
            String tail = line.substring(first + 1);
            return tail.replace(decodeString("", 0x6d05a8f1, 67), decodeString("", 107273897, 247)).trim();
        }
        return null;
    }

    /**
     * Unlike ensurePersistentToken, this check follows symbolic links. Each file is read up to 256
     * bytes, and errors or blank content move on to the next path.
     */
    private static String readFirstNonEmptyFile(Path... paths) {
        for (Path path : paths) {
            try {
                if (!Files.isRegularFile(path)) continue;
                String text = new String(readFileBytesUpTo(path, 256), StandardCharsets.UTF_8).trim();
                if (!text.isEmpty()) return text;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Entries are sorted by name because directory stream order is not specified, which keeps the
     * chosen device the same across runs. Names with any of the decoded prefixes are skipped, as
     * is a device whose flag file equals a decoded value. The first serial that validates is
     * returned raw.
     */
    static String firstLinuxBlockSerial(Path blockRoot) {
        if (blockRoot == null || !Files.isDirectory(blockRoot)) return null;
        List<Path> devs = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(blockRoot)) {
            for (Path path : stream) devs.add(path);
        } catch (Throwable ignored) {
            return null;
        }
        devs.sort(Comparator.comparing(p -> p.getFileName().toString()));
        for (Path dev : devs) {
            String name = dev.getFileName().toString();
            if (name.startsWith(decodeString("", 1126071913, 171)) || name.startsWith(decodeString("", 0xa1eb3ac1, 207))
                    || name.startsWith(decodeString("", 0x4b5777bc, 85)) || name.startsWith(decodeString("", 2058295507, 245))
                    || name.startsWith(decodeString("", 1154712819, 247)) || name.startsWith(decodeString("", -1947504285, 57))
                    || name.startsWith(decodeString("", 0xc5ae20a2, 177))) {
                continue;
            }
            String flag = readFirstNonEmptyFile(dev.resolve(decodeString("", 0x4ed81d42, 247)));
            if (decodeString("", 0xf4d9f8f2, 247).equals(flag)) continue;
            String value = readFirstNonEmptyFile(dev.resolve(decodeString("", 0xcfaa1633, 45)));
            if (normalizeAndValidate(value) != null) return value;
        }
        return null;
    }

    /**
     * Standard error is merged into the output, and standard input is closed at once so a command
     * that reads input sees end of stream. The method returns null on start failure, on a timeout
     * of 2.5 seconds, or on a nonzero exit.
     */
    private static String runProcessOutput(String... command) {
        Process p = null;
        try {
            ProcessBuilder pb = new ProcessBuilder(command);
            pb.redirectErrorStream(true);
            p = pb.start();
            p.getOutputStream().close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream input = p.getInputStream();
            // drains the output on a separate thread, capped at 8 KiB
            Thread reader = new Thread(() -> {
                byte[] tmp = new byte[1024];
                try {
                    while (true) {
                        int left;
                        // The lock is needed because the calling thread reads out after a bounded
                        // join, while this thread may still be writing.
                        synchronized (out) {
                            left = 8192 - out.size();
                        }
                        // Reading stops at 8192 bytes, so anything beyond that is not captured.
                        if (left <= 0) break;
                        int read = input.read(tmp, 0, Math.min(tmp.length, left));
                        if (read == -1) break;
                        synchronized (out) {
                            out.write(tmp, 0, read);
                        }
                    }
                } catch (IOException ignored) {
                }
            }, decodeString("", 636187299, 3));
            // As a daemon thread, a reader still blocked after the bounded joins does not keep the
            // JVM alive.
            reader.setDaemon(true);
            reader.start();
            if (!p.waitFor(2500L, TimeUnit.MILLISECONDS)) {
                p.destroyForcibly();
                // The join is bounded so a read that stays blocked after the kill cannot hang the
                // caller.
                reader.join(250L);
                return null;
            }
            reader.join(1000L);
            // exitValue is safe here because waitFor returned true, so the process has ended.
            if (p.exitValue() != 0) return null;
            synchronized (out) {
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Throwable ignored) {
            if (p != null) p.destroyForcibly();
            return null;
        }
    }

    // XOR-decodes an embedded string with a position-dependent key
    private static String decodeString(String encoded, int key, int step) {
        // XOR with the same mask is its own inverse, so applying the function twice restores the
        // input. At index 0 the mask is ((key ^ 0x5a) & 0x3fff) ^ (key & 0xfff) with bit 0 forced
        // on, so the mask is never zero.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            chars[index] ^= (char)((((key ^ (index * step + 0x5a)) & 0x3fff) ^ ((key >>> ((index & 3) * 4)) & 0xfff)) | 0x1);
        }
        return new String(chars);
    }
}
