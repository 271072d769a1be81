/*
 * Installs signed file updates into a client directory. fetch reads the local receipt and then
 * downloads a manifest, and parse checks it against a bundled RSA key. The result is a Release
 * with one Entry per file. changes hashes the local files to find which entries differ. apply
 * downloads those objects by hash into .updates/staging, with resumable .veil-part files.
 * applyStaged then backs up the current files, writes a recovery journal, copies the staged files
 * in and re-checks them. Any failure calls recover, which uses the journal to roll back.
 * applyStaged refuses to start while a journal exists, so recover must run first after a crash.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class VeilUpdater {
    /**
     * Receives status text during apply. The callback may be null, because each call site checks
     * for null first.
     */
    public interface Progress { void show(String text); }
    /**
     * Runs after the new files are copied and re-hashed, but before the receipt is written. Any
     * exception it throws rolls the install back through recover.
     */
    public interface Validator { void check() throws Exception; }
    /**
     * Timeouts are in milliseconds. Manifest and object reads use separate read timeouts, but both
     * share this connect timeout.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int MANIFEST_READ_TIMEOUT_MS = 25_000;
    private static final int OBJECT_READ_TIMEOUT_MS = 35_000;
    /**
     * The manifest is tried up to 3 times and each object up to 4 times. pauseRetry waits 400 ms
     * times the attempt number between tries, which gives 400, 800 and then 1200 ms.
     */
    private static final int FETCH_ATTEMPTS = 3;
    private static final int OBJECT_ATTEMPTS = 4;
    /**
     * Default server root, used only when the veil.updater.base system property is unset. Request
     * paths are appended directly, so the value must end with a slash.
     */
    public static final String BASE = "https://203.0.113.10/";
    /**
     * Lowest release number fetchWith accepts, even when no receipt is installed.
     */
    public static final long MIN_RELEASE = 3;

    /**
     * Loads an X.509 DER public key from the classpath. read caps the resource at 8192 bytes.
     */
    public static PublicKey key() throws Exception {
        try (InputStream in = VeilUpdater.class.getResourceAsStream("/veil/update-public.der")) {
            if (in == null) throw new IOException("Нет ключа проверки обновлений.");
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(read(in, 8192)));
        }
    }

    /**
     * Buffers the whole stream and checks the limit before each write. A stream of exactly max
     * bytes passes, while max+1 bytes fails with an IOException.
     */
    static byte[] read(InputStream input, long max) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] data = new byte[32768];
        for (int length; (length = input.read(data)) != -1; ) {
            if ((long) output.size() + length > max) throw new IOException("Превышен размер загрузки.");
            output.write(data, 0, length);
        }
        return output.toByteArray();
    }

    /**
     * The envelope has three lines: a format tag, the Base64 payload and a Base64 signature over
     * the decoded payload bytes. No property is read until the signature checks out. A missing
     * numeric property makes parseLong or parseInt throw NumberFormatException.
     */
    public static Release parse(byte[] bytes, PublicKey publicKey, long previousRelease, boolean enforceCertificateDate) throws Exception {
        if (bytes.length > 1_048_576) throw new IOException("Слишком большой список обновлений.");
        // trim lets a file that ends in a newline still split into exactly three lines. The
        // pattern accepts both LF and CRLF line endings.
        String[] lines = new String(bytes, StandardCharsets.US_ASCII).trim().split("\\r?\\n");
        if (lines.length != 3 || !lines[0].equals("THE-VEIL-UPDATE-1")) throw new IOException("Неизвестный формат обновления.");
        byte[] payload = Base64.getDecoder().decode(lines[1]);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(publicKey);
        signature.update(payload);
        if (!signature.verify(Base64.getDecoder().decode(lines[2]))) throw new SecurityException("Подпись обновления не подтверждена.");
        Properties properties = new Properties();
        properties.load(new StringReader(new String(payload, StandardCharsets.UTF_8)));
        // An equal release number is accepted, so re-fetching the release already installed
        // passes. Only a strictly lower number is rejected.
        long release = Long.parseLong(properties.getProperty("release"));
        if (!"1".equals(properties.getProperty("format")) || release < previousRelease) throw new SecurityException("Устаревшее обновление отклонено.");
        long issued = Long.parseLong(properties.getProperty("published"));
        long expires = Long.parseLong(properties.getProperty("expires"));
        long now = System.currentTimeMillis() / 1000;
        // Checked in every case: the validity window must be positive and at most 183 days long.
        if (issued <= 0 || expires <= issued || expires - issued > 183 * 24L * 60 * 60) throw new SecurityException("Неверный срок обновления.");
        // The clock check runs only when requested, and it allows the issue time to be up to one
        // day in the future. fetchWith parses the local receipt with this off, so an expired
        // receipt still loads.
        if (enforceCertificateDate && (now > expires || issued > now + 86_400)) throw new SecurityException("Проверь дату компьютера: срок проверки обновления истёк.");
        int count = Integer.parseInt(properties.getProperty("count"));
        if (count < 1 || count > 2048) throw new IOException("Неверное число файлов.");
        Set<String> paths = new HashSet<>();
        List<Entry> entries = new ArrayList<>();
        long total = 0;
        for (int i = 0; i < count; i++) {
            String path = properties.getProperty("file." + i + ".path");
            String hash = properties.getProperty("file." + i + ".sha256");
            long size = Long.parseLong(properties.getProperty("file." + i + ".size"));
            validatePath(path);
            // Duplicates are compared in lower case, so "Assets/a" and "assets/a" collide. The
            // hash must be exactly 64 lowercase hex digits, and each file may be at most 256 MiB.
            if (!paths.add(path.toLowerCase(Locale.ROOT)) || hash == null || !hash.matches("[0-9a-f]{64}") || size < 0 || size > 256L * 1024 * 1024) throw new IOException("Неверный файл обновления.");
            total += size;
            // The running total is checked after each entry, so parsing fails as soon as the sum
            // passes 1 GiB.
            if (total > 1024L * 1024 * 1024) throw new IOException("Обновление слишком велико.");
            entries.add(new Entry(path, size, hash));
        }
        String version = properties.getProperty("version", "");
        if (!version.matches("[A-Za-z0-9._-]{1,40}")) throw new IOException("Неверная версия.");
        // notes is Base64. When the property is absent, the empty default decodes to an empty
        // string.
        String notes = new String(Base64.getDecoder().decode(properties.getProperty("notes", "")), StandardCharsets.UTF_8);
        if (notes.length() > 4000) throw new IOException("Слишком длинное описание.");
        // A manifest without a platform property is treated as windows-x64.
        String platform = properties.getProperty("platform", "windows-x64");
        if (!Arrays.asList("windows-x64", "linux-x64", "mobile").contains(platform)) throw new IOException("Неизвестная платформа обновления.");
        // The raw envelope bytes are kept, and applyStaged later writes them verbatim as the
        // installed receipt.
        return new Release(release, version, notes, bytes, Collections.unmodifiableList(entries), platform);
    }

    /**
     * The character class has no backslash or colon, so only forward slashes separate parts, and a
     * leading slash is rejected.
     */
    static void validatePath(String path) throws IOException {
        if (path == null || path.length() > 220 || !path.matches("[A-Za-z0-9_./ -]+") || path.startsWith("/")) throw new IOException("Недопустимый путь обновления.");
        // The -1 limit keeps empty trailing parts, so "a//b" and "lib/" both fail on the empty
        // part. The regex also rejects Windows device names, even with an extension such as
        // "nul.txt".
        for (String part : path.split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..") || part.endsWith(".") || part.endsWith(" ") || part.matches("(?i)(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(\\..*)?")) throw new IOException("Небезопасный путь обновления.");
        }
        // Allowlist: the listed jar names at the top level, or any path under the four prefixes.
        if (!path.matches("(veil-client|minecraft|the-veil-(fog|mods|runtime|security))\\.jar") && !path.startsWith("assets/") && !path.startsWith("lib/") && !path.startsWith("natives/") && !path.startsWith("game/resources/")) throw new IOException("Обновление пытается изменить личные файлы.");
    }

    /**
     * Works on the real root and rejects paths that escape it lexically. It then walks each
     * component and rejects any symlink, or any existing component whose real path leaves the
     * root. Components that do not exist yet pass, so this also works for files about to be
     * created.
     */
    public static Path target(Path root, String relative) throws IOException {
        Path realRoot = root.toRealPath();
        Path candidate = realRoot.resolve(relative).normalize();
        if (!candidate.startsWith(realRoot)) throw new IOException("Путь за пределами клиента.");
        Path current = realRoot;
        for (Path part : realRoot.relativize(candidate)) {
            current = current.resolve(part);
            if (Files.isSymbolicLink(current) || (Files.exists(current) && !current.toRealPath().startsWith(realRoot))) throw new IOException("Ссылка в пути обновления запрещена.");
        }
        return candidate;
    }

    // Like target(), but expects an already real root and remembers intermediate directories that were checked.
    static Path targetFast(Path root, Set<Path> verified, String relative) throws IOException {
        Path candidate = root.resolve(relative).normalize();
        if (!candidate.startsWith(root)) throw new IOException("Путь за пределами клиента.");
        // A relative path such as "." normalizes to the root itself, which has no components to
        // check.
        if (candidate.equals(root)) return root;
        Path relativePath = root.relativize(candidate);
        int parts = relativePath.getNameCount();
        Path current = root;
        for (int i = 0; i < parts; i++) {
            current = current.resolve(relativePath.getName(i));
            boolean intermediate = i < parts - 1;
            // Only intermediate directories are cached. The last component is checked on every
            // call because it is the file that gets hashed.
            if (intermediate && verified.contains(current)) continue;
            if (Files.isSymbolicLink(current) || (Files.exists(current) && !current.toRealPath().startsWith(root)))
                throw new IOException("Ссылка в пути обновления запрещена.");
            // Only existing directories are recorded, so a directory that is missing now is
            // checked again on later calls.
            if (intermediate && Files.isDirectory(current)) verified.add(current);
        }
        return candidate;
    }

    /**
     * Lets fetchWith and downloadObjectWith take another way of opening connections. The public
     * entry points pass VeilUpdater::open.
     */
    interface Connector {
        HttpURLConnection open(URL url, int readTimeoutMs, long offset) throws IOException;
    }

    static HttpURLConnection open(URL url) throws IOException { return open(url, OBJECT_READ_TIMEOUT_MS, -1); }

    /**
     * Refuses non-HTTPS URLs and does not follow redirects, so a 3xx reply becomes an error. 206
     * is accepted only when a Range was requested. isRetryableHttpError parses the text of the
     * thrown message, so that text must stay in sync with its prefix.
     */
    static HttpURLConnection open(URL url, int readTimeoutMs, long offset) throws IOException {
        if (!url.getProtocol().equals("https")) throw new IOException("Для обновлений требуется HTTPS.");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(readTimeoutMs);
        connection.setRequestProperty("User-Agent", "Minecraft-The-Veil-Updater/1");
        connection.setRequestProperty("Cache-Control", "no-cache");
        if (offset > 0L) connection.setRequestProperty("Range", "bytes=" + offset + "-");
        int status = connection.getResponseCode();
        if (status == HttpURLConnection.HTTP_OK || (offset > 0L && status == HttpURLConnection.HTTP_PARTIAL)) return connection;
        connection.disconnect();
        throw new IOException("Сервер обновлений ответил: " + status);
    }

    /**
     * A null message counts as retryable. Status errors retry only on 408, 416, 429 or any 5xx, so
     * 404 fails at once. Other IOExceptions, such as timeouts, retry unless they come from a
     * malformed URL or the HTTPS refusal.
     */
    private static boolean isRetryableHttpError(IOException error) {
        String message = error.getMessage();
        if (message == null) return true;
        final String prefix = "Сервер обновлений ответил: ";
        if (message.startsWith(prefix)) {
            try {
                int status = Integer.parseInt(message.substring(prefix.length()).trim());
                return status == 408 || status == 416 || status == 429 || status >= 500 && status <= 599;
            } catch (NumberFormatException ignored) {
                return false;
            }
        }
        return !(error instanceof MalformedURLException) && !"Для обновлений требуется HTTPS.".equals(message);
    }

    private static boolean isValidPartialRange(String header, long expectedStart, long expectedLength) {
        if (header == null || !header.regionMatches(true, 0, "bytes ", 0, 6)) return false;
        int dash = header.indexOf('-', 6);
        int slash = header.indexOf('/', dash + 1);
        // Requires at least one character between "bytes " and the dash, and between the dash and
        // the slash.
        if (dash <= 6 || slash <= dash + 1) return false;
        try {
            long start = Long.parseLong(header.substring(6, dash).trim());
            long end = Long.parseLong(header.substring(dash + 1, slash).trim());
            String total = header.substring(slash + 1).trim();
            if (start != expectedStart || end < start || end >= expectedLength) return false;
            return "*".equals(total) || Long.parseLong(total) == expectedLength;
        } catch (NumberFormatException error) {
            return false;
        }
    }

    /**
     * Linear backoff. An interrupt restores the thread's flag and surfaces as
     * InterruptedIOException, which callers let propagate because this runs outside their catch
     * blocks.
     */
    private static void pauseRetry(int attempt) throws InterruptedIOException {
        try {
            Thread.sleep(400L * attempt);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            InterruptedIOException error = new InterruptedIOException("Загрузка прервана.");
            error.initCause(interrupted);
            throw error;
        }
    }

    /**
     * Fetches objects/<hash> into a .veil-part sibling, resuming from its current length, and
     * promotes it to target only after its SHA-256 matches. The target is hashed again after the
     * move.
     */
    static void downloadObjectWith(Path target, Entry entry, Connector connector) throws Exception {
        if (Files.isSymbolicLink(target)) throw new IOException("Небезопасный временный файл.");
        Files.createDirectories(target.getParent());
        // An empty entry needs no network request, only an atomic write of zero bytes.
        if (entry.size == 0) {
            atomic(target, new byte[0]);
            if (!hash(target).equals(entry.hash)) throw new SecurityException("Повреждённый файл обновления отклонён.");
            return;
        }
        // The part file survives failed attempts and later calls, and that is what makes resuming
        // possible.
        Path part = target.resolveSibling(target.getFileName() + ".veil-part");
        if (Files.isSymbolicLink(part)) throw new IOException("Небезопасный временный файл.");
        IOException lastRecoverableError = null;
        for (int attempt = 1; attempt <= OBJECT_ATTEMPTS; attempt++) {
            // NOFOLLOW_LINKS makes a part path that is not a plain regular file count as empty.
            long offset = Files.isRegularFile(part, LinkOption.NOFOLLOW_LINKS) ? Files.size(part) : 0L;
            // A part that is already full length is promoted without a download if its hash
            // matches. Otherwise it is discarded and the download starts over.
            if (offset == entry.size) {
                if (hash(part).equals(entry.hash)) {
                    promoteAtomic(part, target);
                    if (!hash(target).equals(entry.hash)) throw new SecurityException("Повреждённый файл обновления отклонён.");
                    return;
                }
                Files.deleteIfExists(part);
                offset = 0L;
            } else if (offset > entry.size) {
                Files.deleteIfExists(part);
                offset = 0L;
            }
            HttpURLConnection connection = null;
            try {
                connection = connector.open(new URL(System.getProperty("veil.updater.base", BASE) + "objects/" + entry.hash), OBJECT_READ_TIMEOUT_MS, offset);
                boolean append = false;
                long written = 0L;
                // A 206 reply is used only if Content-Range starts exactly at offset. A 200 reply
                // to a range request means the server sent the whole file, so the part is deleted
                // and append stays false, which writes from byte zero.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL && offset > 0) {
                    if (!isValidPartialRange(connection.getHeaderField("Content-Range"), offset, entry.size)) {
                        Files.deleteIfExists(part);
                        throw new IOException("Некорректный диапазон загрузки.");
                    }
                    append = true;
                    // Starting written at offset makes the size limit below cover the whole file,
                    // not just this response.
                    written = offset;
                } else if (offset > 0) {
                    Files.deleteIfExists(part);
                }
                byte[] data = new byte[32768];
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(part.toFile(), append)) {
                    for (int length; (length = input.read(data)) != -1; ) {
                        if (written + length > entry.size) throw new IOException("Превышен размер загрузки.");
                        output.write(data, 0, length);
                        written += length;
                    }
                    // Syncs before hashing and moving, so the bytes checked are the bytes on disk.
                    output.getFD().sync();
                }
                // A short body throws EOFException, which is retryable, and the part is kept so
                // the next attempt resumes where this one stopped.
                if (written != entry.size) throw new EOFException("Файл загрузился не полностью: " + written + "/" + entry.size);
                if (!hash(part).equals(entry.hash)) {
                    Files.deleteIfExists(part);
                    // SecurityException is unchecked, so the IOException catch below does not
                    // swallow it on the final attempt.
                    if (attempt == OBJECT_ATTEMPTS) throw new SecurityException("Повреждённый файл обновления отклонён.");
                    lastRecoverableError = new IOException("Контрольная сумма загруженного файла не совпала.");
                } else {
                    promoteAtomic(part, target);
                    if (!hash(target).equals(entry.hash)) throw new SecurityException("Повреждённый файл обновления отклонён.");
                    return;
                }
            } catch (IOException error) {
                lastRecoverableError = error;
                String message = error.getMessage();
                // These errors mean the partial data cannot be resumed, so the part is deleted and
                // the next attempt starts from zero. A 416 is still retried after the deletion.
                if (message != null && (message.contains("ответил: 416") || message.contains("Превышен размер загрузки") || message.contains("Некорректный диапазон загрузки"))) Files.deleteIfExists(part);
                if (!isRetryableHttpError(error) || attempt == OBJECT_ATTEMPTS) throw error;
            } finally {
                if (connection != null) connection.disconnect();
            }
            pauseRetry(attempt);
        }
        throw lastRecoverableError != null ? lastRecoverableError : new IOException("Не удалось загрузить файл обновления.");
    }

    /**
     * Falls back to a plain replacing move when the file system cannot rename atomically.
     */
    private static void promoteAtomic(Path part, Path target) throws IOException {
        try {
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException error) {
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * The mobile platform is chosen only when veil.mobile is exactly "true".
     */
    public static String platform() throws IOException {
        return "true".equals(System.getProperty("veil.mobile")) ? "mobile" : VeilPlatform.desktop();
    }

    /**
     * The channel comes from an optional bundled properties file and defaults to stable. For
     * example, stable on linux-x64 gives "updates/linux-x64.manifest". Preview on windows-x64
     * gives "updates/preview/stable.manifest".
     */
    public static String manifestPath() throws IOException {
        Properties channel = new Properties();
        try (InputStream input = VeilUpdater.class.getResourceAsStream("/veil/channel.properties")) {
            if (input != null) channel.load(input);
        }
        String name = channel.getProperty("channel", "stable");
        if (!name.equals("stable") && !name.equals("preview")) throw new IOException("Неизвестный канал обновлений.");
        String platform = platform();
        return "updates/" + (name.equals("preview") ? "preview/" : "") + (platform.equals("windows-x64") ? "stable" : platform) + ".manifest";
    }

    public static void requirePlatform(Release release) throws IOException {
        if (!release.platform.equals(platform())) throw new IOException("Это обновление предназначено для другой платформы: " + release.platform);
    }

    public static Release fetch(Path root) throws Exception { return fetchWith(root, VeilUpdater::open); }

    /**
     * Sets the lowest acceptable release. It is MIN_RELEASE, raised on mobile to versionCode/100,
     * so code 1234 gives 12. An installed receipt then raises it to that receipt's number, which
     * rejects any older manifest from the server.
     */
    static Release fetchWith(Path root, Connector connector) throws Exception {
        PublicKey publicKey = key();
        long previous = Math.max(MIN_RELEASE,
                "true".equals(System.getProperty("veil.mobile")) ? Integer.getInteger("veil.android.versionCode", 0) / 100L : 0L);
        Path installed = target(root, ".updates/installed.manifest");
        if (Files.isRegularFile(installed)) {
            if (Files.size(installed) > 1048576L) throw new IOException("Слишком большой список обновлений.");
            // The local receipt is parsed with a floor of 0 and no date check, so only its
            // signature and structure must still hold.
            Release current = parse(Files.readAllBytes(installed), publicKey, 0L, false);
            requirePlatform(current);
            previous = Math.max(previous, current.number);
        }
        URL url = new URL(System.getProperty("veil.updater.base", BASE) + manifestPath());
        byte[] body = null;
        // body is set on a successful try and the loop breaks. The last failure, or any
        // non-retryable one, is rethrown, so body is never null at parse.
        for (int attempt = 1; attempt <= FETCH_ATTEMPTS; attempt++) {
            HttpURLConnection connection = null;
            try {
                connection = connector.open(url, MANIFEST_READ_TIMEOUT_MS, -1L);
                try (InputStream input = connection.getInputStream()) { body = read(input, 1048576); }
                break;
            } catch (IOException error) {
                if (!isRetryableHttpError(error) || attempt == FETCH_ATTEMPTS) throw error;
            } finally {
                if (connection != null) connection.disconnect();
            }
            pauseRetry(attempt);
        }
        Release release = parse(body, publicKey, previous, true);
        requirePlatform(release);
        return release;
    }

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Writes the high nibble and then the low one, in lowercase, to match the manifest format. For
     * example, byte 0xAB becomes "ab".
     */
    static String hex(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            int value = data[i] & 0xff;
            out[i * 2] = HEX[value >>> 4];
            out[i * 2 + 1] = HEX[value & 15];
        }
        return new String(out);
    }

    public static String hash(Path file) throws Exception { return hash(file, MessageDigest.getInstance("SHA-256"), new byte[65536]); }

    /**
     * Resets and reuses the caller's digest and buffer. Each caller must own its pair, which is
     * why changes gives every worker thread its own.
     */
    private static String hash(Path file, MessageDigest digest, byte[] buffer) throws Exception {
        digest.reset();
        try (InputStream input = Files.newInputStream(file)) {
            int length;
            while ((length = input.read(buffer)) != -1) {
                digest.update(buffer, 0, length);
            }
        }
        return hex(digest.digest());
    }

    /**
     * Returns, in manifest order, the entries whose local file is missing, not a regular file, the
     * wrong size or the wrong hash. All paths are resolved first on the calling thread, because
     * targetFast shares a plain HashSet.
     */
    public static List<Entry> changes(Path root, Release release) throws Exception {
        requirePlatform(release);
        List<Entry> files = release.files;
        int total = files.size();
        if (total == 0) return Collections.emptyList();
        Path canonicalRoot = root.toRealPath();
        Set<Path> checkedDirectories = new HashSet<>();
        Path[] paths = new Path[total];
        for (int i = 0; i < total; i++) paths[i] = targetFast(canonicalRoot, checkedDirectories, files.get(i).path);
        boolean[] valid = new boolean[total];
        // Hashing runs in parallel only for 16 or more files, on up to 4 threads. With 8 cores, 20
        // files get 4 workers, while 10 files run on this thread.
        int workers = total >= 16 ? Math.min(4, Math.max(1, Runtime.getRuntime().availableProcessors())) : 1;
        if (workers <= 1) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            for (int i = 0; i < total; i++) {
                Entry entry = files.get(i);
                Path file = paths[i];
                try {
                    // The size check short-circuits, so a file of the wrong length is never
                    // hashed.
                    valid[i] = Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) && Files.size(file) == entry.size && hash(file, digest, buffer).equals(entry.hash);
                } catch (NoSuchFileException ignored) {
                    valid[i] = false;
                }
            }
        } else {
            ThreadLocal<MessageDigest> digests = new ThreadLocal<>();
            ThreadLocal<byte[]> buffers = ThreadLocal.withInitial(() -> new byte[65536]);
            ExecutorService pool = Executors.newFixedThreadPool(workers, task -> {
                Thread thread = new Thread(task, "VeilUpdater-Hash"); thread.setDaemon(true); return thread;
            });
            try {
                List<Future<Void>> jobs = new ArrayList<>(total);
                for (int i = 0; i < total; i++) {
                    final int index = i;
                    // Each task writes only its own slot of valid. Future.get below makes those
                    // writes visible before the result list is built.
                    jobs.add(pool.submit(() -> {
                        Entry currentEntry = files.get(index);
                        Path currentPath = paths[index];
                        try {
                            // Returning early leaves the slot at its default of false, which marks
                            // the file as changed.
                            if (!Files.isRegularFile(currentPath, LinkOption.NOFOLLOW_LINKS) || Files.size(currentPath) != currentEntry.size) return null;
                            MessageDigest threadDigest = digests.get();
                            if (threadDigest == null) { threadDigest = MessageDigest.getInstance("SHA-256"); digests.set(threadDigest); }
                            valid[index] = hash(currentPath, threadDigest, buffers.get()).equals(currentEntry.hash);
                        } catch (NoSuchFileException ignored) {
                            valid[index] = false;
                        }
                        return null;
                    }));
                }
                // Jobs are waited on in order, and the first failure is rethrown as its original
                // exception. The finally block always stops the pool.
                for (Future<Void> job : jobs) {
                    try { job.get(); } catch (ExecutionException error) {
                        Throwable cause = error.getCause();
                        if (cause instanceof Exception) throw (Exception) cause;
                        if (cause instanceof Error) throw (Error) cause;
                        throw new IOException(cause);
                    }
                }
            } finally {
                awaitPoolTermination(pool);
            }
        }
        List<Entry> result = new ArrayList<>();
        for (int i = 0; i < total; i++) if (!valid[i]) result.add(files.get(i));
        return result;
    }

    /**
     * Writes to a .veil-tmp sibling, syncs it and renames it over the target. When atomic moves
     * are supported, readers see either the old content or the new, never a partial file.
     */
    public static void atomic(Path target, byte[] data) throws IOException {
        Files.createDirectories(target.getParent());
        Path temporary = target.resolveSibling(target.getFileName() + ".veil-tmp");
        if (Files.isSymbolicLink(temporary)) throw new IOException("Небезопасный временный файл.");
        try (FileOutputStream output = new FileOutputStream(temporary.toFile())) { output.write(data); output.getFD().sync(); }
        try { Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
        catch (AtomicMoveNotSupportedException error) { Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING); }
    }

    /**
     * Reads the whole source into memory before the write.
     */
    static void copyAtomic(Path from, Path target) throws IOException { atomic(target, Files.readAllBytes(from)); }

    /**
     * Rolls back using the journal. The first pass checks every path and backup before anything
     * changes, so a bad journal fails without a partial restore. The second pass restores each
     * backup, or deletes files that did not exist before. The journal is deleted last, so recover
     * can run again if interrupted.
     */
    public static void recover(Path root) throws Exception {
        Path journalPath = target(root, ".updates/transaction.properties");
        if (!Files.exists(journalPath)) return;
        Properties journal = new Properties();
        try (Reader reader = Files.newBufferedReader(journalPath, StandardCharsets.UTF_8)) { journal.load(reader); }
        int count = Integer.parseInt(journal.getProperty("count"));
        if (count < 0 || count > 2048) throw new IOException("Повреждён журнал восстановления.");
        for (int i = 0; i < count; i++) {
            String relative = journal.getProperty("path." + i);
            validatePath(relative); target(root, relative);
            if (Boolean.parseBoolean(journal.getProperty("existed." + i)) && !Files.isRegularFile(target(root, ".updates/backup/" + relative))) throw new IOException("Не найдена резервная копия: " + relative);
        }
        for (int i = 0; i < count; i++) {
            String relative = journal.getProperty("path." + i);
            Path destination = target(root, relative);
            if (Boolean.parseBoolean(journal.getProperty("existed." + i))) copyAtomic(target(root, ".updates/backup/" + relative), destination);
            else Files.deleteIfExists(destination);
        }
        Path installed = target(root, ".updates/installed.manifest");
        String receipt = journal.getProperty("receipt", "");
        // An empty receipt means no manifest was installed before the update, so the current one
        // is removed.
        if (receipt.isEmpty()) Files.deleteIfExists(installed);
        else atomic(installed, Base64.getDecoder().decode(receipt));
        Files.delete(journalPath);
    }

    /**
     * shutdownNow interrupts the running hash tasks. The caller's interrupt flag is cleared while
     * waiting so that awaitTermination does not return at once, and it is restored afterwards.
     */
    private static void awaitPoolTermination(ExecutorService pool) {
        pool.shutdownNow();
        boolean interrupted = Thread.interrupted();
        try {
            if (!pool.awaitTermination(5, TimeUnit.SECONDS)) pool.shutdownNow();
        } catch (InterruptedException ignored) {
            interrupted = true;
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    public static void apply(Path root, Release release, Progress progress, Validator validator) throws Exception {
        apply(root, release, changes(root, release), progress, validator);
    }

    /**
     * A caller-supplied list is checked against the signed entries by path, size and hash, with no
     * repeats, and the signed Entry is the one used. A null list computes the changes again.
     */
    public static void apply(Path root, Release release, List<Entry> expectedChanges, Progress progress, Validator validator) throws Exception {
        requirePlatform(release);
        List<Entry> pending;
        if (expectedChanges == null) {
            pending = changes(root, release);
        } else {
            if (expectedChanges.size() > 2048) throw new SecurityException("Слишком большой список изменений обновления.");
            Map<String, Entry> signed = new HashMap<>(release.files.size() * 2);
            for (Entry entry : release.files) signed.put(entry.path, entry);
            Set<String> seen = new HashSet<>(expectedChanges.size() * 2);
            pending = new ArrayList<>(expectedChanges.size());
            for (Entry entry : expectedChanges) {
                if (entry == null || entry.path == null) throw new SecurityException("Некорректная запись обновления.");
                Entry authoritative = signed.get(entry.path);
                if (authoritative == null || authoritative.size != entry.size || !authoritative.hash.equals(entry.hash) || !seen.add(entry.path))
                    throw new SecurityException("Список изменений не соответствует подписанному обновлению: " + entry.path);
                pending.add(authoritative);
            }
        }
        long required = 0;
        try {
            // Requires three times the pending size plus 64 MiB. For example, 100 MiB pending
            // needs 364 MiB free. An overflowing sum becomes an IOException.
            for (Entry entry : pending) required = Math.addExact(required, entry.size);
            required = Math.addExact(Math.multiplyExact(required, 3L), 64L * 1024 * 1024);
            if (Files.getFileStore(root).getUsableSpace() < required)
                throw new IOException("Недостаточно свободного места для обновления и резервной копии.");
        } catch (ArithmeticException ignored) {
            throw new IOException("Некорректный суммарный размер обновления.");
        }
        int done = 0;
        for (Entry entry : pending) {
            if (progress != null) progress.show("Загружаем обновление: " + ++done + " из " + pending.size());
            Path staged = target(root, ".updates/staging/" + entry.path);
            // A file already staged with a matching size and hash is skipped, so a rerun after an
            // interruption reuses finished downloads.
            if (Files.isRegularFile(staged) && Files.size(staged) == entry.size && hash(staged).equals(entry.hash)) continue;
            downloadObjectWith(staged, entry, VeilUpdater::open);
        }
        applyStaged(root, release, pending, progress, validator);
    }

    /**
     * Checks every staged file, records each destination and whether it existed, and backs up the
     * existing ones. The journal is written before any destination changes. Afterwards it copies,
     * re-checks the whole release, runs the validator, writes the receipt and deletes the journal.
     * On failure recover runs and the original error is rethrown, with any recovery error attached
     * as suppressed.
     */
    static void applyStaged(Path root, Release release, List<Entry> pending, Progress progress, Validator validator) throws Exception {
        requirePlatform(release);
        if (Files.exists(target(root, ".updates/transaction.properties"))) throw new IOException("Сначала требуется восстановить прерванное обновление.");
        Properties journal = new Properties();
        journal.setProperty("count", Integer.toString(pending.size()));
        Path installed = target(root, ".updates/installed.manifest");
        // The previous receipt is stored in Base64 so that recover can restore it byte for byte.
        journal.setProperty("receipt", Files.exists(installed)
                ? Base64.getEncoder().encodeToString(Files.readAllBytes(installed)) : "");
        int transaction = 0;
        for (Entry entry : pending) {
            Path stagedPath = target(root, ".updates/staging/" + entry.path);
            if (!Files.isRegularFile(stagedPath) || Files.size(stagedPath) != entry.size || !hash(stagedPath).equals(entry.hash)) throw new SecurityException("Контрольная сумма не совпала.");
            Path destination = target(root, entry.path);
            journal.setProperty("path." + transaction, entry.path);
            journal.setProperty("existed." + transaction, Boolean.toString(Files.exists(destination)));
            transaction++;
            if (Files.exists(destination)) copyAtomic(destination, target(root, ".updates/backup/" + entry.path));
        }
        StringWriter rendered = new StringWriter();
        journal.store(rendered, "The Veil atomic update recovery");
        Path journalPath = target(root, ".updates/transaction.properties");
        atomic(journalPath, rendered.toString().getBytes(StandardCharsets.UTF_8));
        try {
            if (progress != null) progress.show("Устанавливаем и проверяем обновление…");
            for (Entry entry : pending) copyAtomic(target(root, ".updates/staging/" + entry.path), target(root, entry.path));
            // changes checks every file in the release, not just the pending ones, so any file
            // that differs now also aborts the install.
            if (!changes(root, release).isEmpty()) throw new IOException("Не все файлы обновлены.");
            validator.check();
            // The receipt is written before the journal is deleted. A crash between these two
            // steps leaves a journal, and recover then restores the old receipt.
            atomic(installed, release.envelope);
            Files.delete(journalPath);
        } catch (Exception error) {
            try { recover(root); } catch (Exception recoveryError) { error.addSuppressed(recoveryError); }
            throw error;
        }
    }

    /**
     * path is relative to the client root, hash is lowercase hex SHA-256 and size is in bytes.
     */
    public static final class Entry {
        public final String path, hash; public final long size;
        Entry(String path, long size, String hash) { this.path = path; this.size = size; this.hash = hash; }
    }

    /**
     * envelope is the full signed text. The five-argument constructor sets the platform to
     * windows-x64.
     */
    public static final class Release {
        public final long number; public final String version, notes, platform; public final byte[] envelope; public final List<Entry> files;
        Release(long number, String version, String notes, byte[] envelope, List<Entry> files) {
            this(number, version, notes, envelope, files, "windows-x64");
        }
        Release(long number, String version, String notes, byte[] envelope, List<Entry> files, String platform) { this.number = number; this.version = version; this.notes = notes; this.envelope = envelope; this.files = files; this.platform = platform; }
    }
}
