/*
 * Downloads, verifies and installs signed client updates into an installation root. fetch reads
 * the installed receipt to find the lowest acceptable release number, downloads the manifest
 * envelope with retries, and parse checks its RSA signature, dates, file list and platform.
 * changes hashes the files already in the root to pick the ones that differ. apply checks that
 * selection against the signed list and checks free space, then downloads each object into
 * .updates/staging with resumable ranges. applyStaged backs up the targets, writes a transaction
 * journal, copies staged files into place and rechecks them, and recover replays the journal to
 * restore backups and the old receipt when a later step fails.
 */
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
     * Prefix for both the manifest URL and the objects/ URLs; paths are appended to it directly,
     * so it must end with a slash.
     */
    public static final String BASE = "https://203.0.113.10/";
    /**
     * Lowest release number accepted from the server when neither the mobile version code nor the
     * installed receipt gives a higher one.
     */
    public static final long MIN_RELEASE = 3;

    /**
     * Connect timeout shared by manifest and object requests; the read timeouts below differ per
     * request kind.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int MANIFEST_READ_TIMEOUT_MS = 25_000;
    private static final int OBJECT_READ_TIMEOUT_MS = 35_000;
    /**
     * FETCH_ATTEMPTS bounds manifest downloads in fetchWith; OBJECT_ATTEMPTS bounds each object in
     * downloadObjectWith.
     */
    private static final int FETCH_ATTEMPTS = 3;
    private static final int OBJECT_ATTEMPTS = 4;

    /**
     * Lets fetchWith and downloadObjectWith take the connection opener as a parameter; the static
     * open(URL, int, long) matches it. A resumeFrom of zero or less requests the whole body.
     */
    @FunctionalInterface interface Connector {
        HttpURLConnection open(URL url, int readTimeoutMs, long resumeFrom) throws IOException;
    }

    /**
     * Run by applyStaged after the files are copied and rechecked but before the receipt is
     * written; any exception it throws triggers recover.
     */
    @FunctionalInterface public interface Validator { void check() throws Exception; }
    /**
     * Receives status text during apply; apply accepts null and then reports nothing.
     */
    @FunctionalInterface public interface Progress { void show(String message); }

    /**
     * One file of a release: a relative path, its expected byte size and its lowercase hex
     * SHA-256, which also names the object on the server.
     */
    public static final class Entry {
        public final String path, hash;
        public final long size;
        Entry(String path, long size, String hash) { this.path = path; this.size = size; this.hash = hash; }
    }

    /**
     * Parsed, verified manifest. envelope keeps the raw signed bytes so applyStaged can store them
     * as the receipt that fetchWith later parses again.
     */
    public static final class Release {
        public final long number;
        public final String version, notes, platform;
        public final byte[] envelope;
        public final List<Entry> files;
        Release(long number, String version, String notes, byte[] envelope, List<Entry> files) {
            // Five-argument form defaults the platform to windows-x64, the same default parse uses
            // when the payload names none.
            this(number, version, notes, envelope, files, "windows-x64");
        }
        Release(long number, String version, String notes, byte[] envelope,
                List<Entry> files, String platform) {
            this.number = number; this.version = version; this.notes = notes;
            this.envelope = envelope; this.files = files; this.platform = platform;
        }
    }

    /**
     * Loads the RSA public key from a DER X.509 classpath resource, reading at most 8192 bytes; a
     * missing resource raises an IOException before any parsing.
     */
    public static PublicKey key() throws Exception {
        try (InputStream input = VeilUpdater.class.getResourceAsStream("/veil/update-public.der")) {
            if (input == null) throw new IOException("Нет ключа проверки обновлений.");
            return KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(read(input, 8192)));
        }
    }

    /**
     * Buffers the stream in memory and fails as soon as the running total would pass limit. The
     * check runs before each write, so the output never holds more than limit bytes; with limit
     * 1_048_576, the chunk that brings the total to 1_048_577 throws.
     */
    static byte[] read(InputStream input, long limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] data = new byte[32768];
        for (int read; (read = input.read(data)) != -1;) {
            if (output.size() + (long) read > limit) throw new IOException("Превышен размер загрузки.");
            output.write(data, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Envelope layout is three text lines: a fixed format tag, a Base64 properties payload, and a
     * Base64 SHA256withRSA signature over the decoded payload bytes. installed is the lowest
     * release number accepted; enforceClock turns the current-time checks on.
     */
    public static Release parse(byte[] envelope, PublicKey key, long installed,
                                boolean enforceClock) throws Exception {
        // Reject oversized input before building strings from it.
        if (envelope.length > 1_048_576) throw new IOException("Слишком большой список обновлений.");
        // Decoded as US-ASCII, trimmed and split on LF or CRLF; any count other than exactly three
        // lines is rejected.
        String[] lines = new String(envelope, StandardCharsets.US_ASCII).trim().split("\\r?\\n");
        if (lines.length != 3 || !lines[0].equals("THE-VEIL-UPDATE-1"))
            throw new IOException("Неизвестный формат обновления.");
        byte[] payload = Base64.getDecoder().decode(lines[1]);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(payload);
        // The signature is checked before the payload is loaded as properties, so no unsigned
        // content is interpreted.
        if (!verifier.verify(Base64.getDecoder().decode(lines[2])))
            throw new SecurityException("Подпись обновления не подтверждена.");

        Properties properties = new Properties();
        properties.load(new StringReader(new String(payload, StandardCharsets.UTF_8)));
        // A missing release, published, expires or count property makes the parse call throw
        // NumberFormatException.
        long release = Long.parseLong(properties.getProperty("release"));
        // A release equal to installed passes, so the already installed manifest can be fetched
        // again; a lower one is rejected.
        if (!"1".equals(properties.getProperty("format")) || release < installed)
            throw new SecurityException("Устаревшее обновление отклонено.");
        long published = Long.parseLong(properties.getProperty("published"));
        long expires = Long.parseLong(properties.getProperty("expires"));
        long now = System.currentTimeMillis() / 1000;
        // The validity window must be positive and at most 183 days, that is 15,811,200 seconds
        // between published and expires.
        if (published <= 0 || expires <= published || expires - published > 183L * 24 * 60 * 60)
            throw new SecurityException("Неверный срок обновления.");
        // A manifest dated up to one day in the future still passes, which allows for clock skew.
        // fetchWith turns this check off when re-reading the stored receipt, so an expired receipt
        // can still be read.
        if (enforceClock && (now > expires || published > now + 86_400))
            throw new SecurityException("Проверь дату компьютера: срок проверки обновления истёк.");

        // Files are read as file.N.path, file.N.sha256 and file.N.size for N from 0 to count minus
        // 1, with 1 to 2048 entries.
        int count = Integer.parseInt(properties.getProperty("count"));
        if (count < 1 || count > 2048) throw new IOException("Неверное число файлов.");
        Set<String> paths = new HashSet<>();
        List<Entry> files = new ArrayList<>();
        long total = 0;
        for (int index = 0; index < count; index++) {
            String path = properties.getProperty("file." + index + ".path");
            String hash = properties.getProperty("file." + index + ".sha256");
            long size = Long.parseLong(properties.getProperty("file." + index + ".size"));
            validatePath(path);
            // Detect duplicates case-insensitively with a locale-independent mapping.
            if (!paths.add(path.toLowerCase(Locale.ROOT)) || hash == null || !hash.matches("[0-9a-f]{64}")
                    || size < 0 || size > 256L * 1024 * 1024)
                throw new IOException("Неверный файл обновления.");
            // Total is capped at 1 GiB. Each size is at most 256 MiB and there are at most 2048
            // entries, so the sum cannot overflow a long.
            total += size;
            if (total > 1_073_741_824L)
                throw new IOException("Обновление слишком велико.");
            files.add(new Entry(path, size, hash));
        }
        // The empty default fails the pattern, so a version of 1 to 40 safe characters is
        // required.
        String version = properties.getProperty("version", "");
        if (!version.matches("[A-Za-z0-9._-]{1,40}"))
            throw new IOException("Неверная версия.");
        // Notes are Base64 UTF-8 text of at most 4000 characters; a missing notes property becomes
        // an empty string.
        String notes = new String(Base64.getDecoder().decode(properties.getProperty("notes", "")),
                StandardCharsets.UTF_8);
        if (notes.length() > 4000)
            throw new IOException("Слишком длинное описание.");
        String platform = properties.getProperty("platform", "windows-x64");
        if (!Arrays.asList("windows-x64", "linux-x64", "mobile").contains(platform))
            throw new IOException("Неизвестная платформа обновления.");
        // Files are wrapped unmodifiable so callers cannot change the verified list that apply
        // later checks against.
        return new Release(release, version, notes, envelope, Collections.unmodifiableList(files), platform);
    }

    /**
     * Rejects null, paths over 220 characters, characters outside letters, digits, underscore,
     * dot, slash, space and hyphen, and absolute paths.
     */
    static void validatePath(String path) throws IOException {
        if (path == null || path.length() > 220 || !path.matches("[A-Za-z0-9_./ -]+") || path.startsWith("/"))
            throw new IOException("Недопустимый путь обновления.");
        // The -1 limit keeps trailing empty segments, so "lib/" and "lib//a" yield an empty part
        // and fail.
        for (String part : path.split("/", -1)) {
            // Segments that are dot names, end in a dot or space, or are reserved device names
            // with or without an extension, in any case (for example "nul.txt" or "Com1"), are
            // rejected.
            if (part.isEmpty() || part.equals(".") || part.equals("..") || part.endsWith(".")
                    || part.endsWith(" ")
                    || part.matches("(?i)(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(\\..*)?"))
                throw new IOException("Небезопасный путь обновления.");
        }
        // Allowlist: one of six named top-level jars, or a file under assets/, lib/, natives/ or
        // game/resources/. For example "lib/x.jar" passes and "config/options.txt" fails.
        if (!path.matches("(veil-client|minecraft|the-veil-(fog|mods|runtime|security))\\.jar")
                && !path.startsWith("assets/") && !path.startsWith("lib/")
                && !path.startsWith("natives/") && !path.startsWith("game/resources/"))
            throw new IOException("Обновление пытается изменить личные файлы.");
    }

    /**
     * Resolves a relative path under the real root and refuses to leave it. With root /opt/c,
     * "lib/../../x" normalizes to /opt/x and fails the prefix check.
     */
    static Path target(Path root, String path) throws IOException {
        Path real = root.toRealPath();
        Path resolved = real.resolve(path).normalize();
        if (!resolved.startsWith(real)) throw new IOException("Путь за пределами клиента.");
        Path checked = real;
        // Walks each component from the root; a component that is a symbolic link, or that exists
        // and really resolves outside the root, is refused. Components that do not exist yet are
        // allowed, so new staging and backup paths resolve.
        for (Path part : real.relativize(resolved)) {
            checked = checked.resolve(part);
            if (Files.isSymbolicLink(checked) ||
                    (Files.exists(checked) && !checked.toRealPath().startsWith(real)))
                throw new IOException("Ссылка в пути обновления запрещена.");
        }
        return resolved;
    }

    /**
     * Same checks as target, but the caller passes the already real root and a set of directories
     * proven clean, so changes does not repeat the walk for shared parents.
     */
    static Path targetFast(Path real, Set<Path> checked, String path) throws IOException {
        Path resolved = real.resolve(path).normalize();
        if (!resolved.startsWith(real)) throw new IOException("Путь за пределами клиента.");
        // A path that normalizes to the root itself returns the root without walking.
        if (resolved.equals(real)) return real;
        Path relative = real.relativize(resolved);
        Path current = real;
        int parts = relative.getNameCount();
        for (int index = 0; index < parts; index++) {
            current = current.resolve(relative.getName(index));
            boolean intermediate = index < parts - 1;
            // Only intermediate components are skipped from the cache; the final component is
            // always checked.
            if (intermediate && checked.contains(current)) continue;
            if (Files.isSymbolicLink(current) || (Files.exists(current) &&
                    !current.toRealPath().startsWith(real)))
                throw new IOException("Ссылка в пути обновления запрещена.");
            // Only existing directories that passed are cached; files and missing components are
            // checked again each time.
            if (intermediate && Files.isDirectory(current)) checked.add(current);
        }
        return resolved;
    }

    /**
     * Full-body request with the object read timeout.
     */
    static HttpURLConnection open(URL url) throws IOException {
        return open(url, OBJECT_READ_TIMEOUT_MS, -1);
    }

    static HttpURLConnection open(URL url, int readTimeoutMs, long resumeFrom) throws IOException {
        // Only HTTPS is allowed. Redirects are not followed, so a 3xx reply fails the status check
        // below.
        if (!url.getProtocol().equals("https")) throw new IOException("Для обновлений требуется HTTPS.");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(readTimeoutMs);
        connection.setRequestProperty("User-Agent", "Minecraft-The-Veil-Updater/1");
        connection.setRequestProperty("Cache-Control", "no-cache");
        // A positive resumeFrom asks for the rest of the object from that byte offset.
        if (resumeFrom > 0) connection.setRequestProperty("Range", "bytes=" + resumeFrom + "-");
        // The request is sent and the status read here, before the caller touches the body.
        int code = connection.getResponseCode();
        // Accepts 200, or 206 only when a range was requested. Any other status disconnects and
        // throws a message ending in the code, which isRetryableHttpError parses back.
        if (code != 200 && !(resumeFrom > 0 && code == 206)) {
            connection.disconnect();
            throw new IOException("Сервер обновлений ответил: " + code);
        }
        return connection;
    }

    private static boolean isRetryableHttpError(IOException e) {
        // Retry transient HTTP statuses and network failures, but not refused
        // statuses, malformed URLs or non-HTTPS addresses.
        String message = e.getMessage();
        // An exception without a message is treated as a transient network failure.
        if (message == null) return true;
        if (message.startsWith("Сервер обновлений ответил: ")) {
            try {
                int code = Integer.parseInt(message.substring("Сервер обновлений ответил: ".length()).trim());
                // For example 503 or 429 is retried, while 404 or 403 fails at once; a code that
                // does not parse is not retried.
                return code == 408 || code == 416 || code == 429 || (code >= 500 && code <= 599);
            } catch (NumberFormatException ignored) {
                return false;
            }
        }
        // Any other IOException, including the short-body EOFException and checksum failures from
        // downloadObjectWith, is retried.
        return !(e instanceof MalformedURLException)
                && !"Для обновлений требуется HTTPS.".equals(message);
    }

    /**
     * Accepts a Content-Range of the form "bytes first-last/size" only if first is the requested
     * start, last lies in start to fullSize minus 1, and size is "*" or fullSize. With start 1000
     * and fullSize 5000, "bytes 1000-4999/5000" passes and "bytes 0-4999/5000" fails.
     */
    private static boolean isValidPartialRange(String header, long start, long fullSize) {
        if (header == null || !header.regionMatches(true, 0, "bytes ", 0, 6)) return false;
        int dash = header.indexOf('-', 6);
        int slash = header.indexOf('/', dash + 1);
        // Requires at least one character before the dash and between the dash and the slash.
        if (dash <= 6 || slash <= dash + 1) return false;
        try {
            long first = Long.parseLong(header.substring(6, dash).trim());
            long last = Long.parseLong(header.substring(dash + 1, slash).trim());
            String size = header.substring(slash + 1).trim();
            if (first != start || last < start || last >= fullSize) return false;
            return "*".equals(size) || Long.parseLong(size) == fullSize;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Linear backoff of 400 ms times the attempt number: 400, 800 and 1200 ms between the retries.
     */
    private static void pauseRetry(int attempt) throws InterruptedIOException {
        try {
            Thread.sleep(400L * attempt);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again and reports the interruption as an
            // InterruptedIOException, which ends the retry loop in the caller.
            Thread.currentThread().interrupt();
            InterruptedIOException interrupted =
                    new InterruptedIOException("Загрузка прервана.");
            interrupted.initCause(e);
            throw interrupted;
        }
    }

    /**
     * Downloads objects/<hash> into a .veil-part sibling of staged, resuming from its current size
     * where the server honours Range, then verifies the SHA-256 and moves it over staged.
     */
    static void downloadObjectWith(Path staged, Entry entry, Connector connector) throws Exception {
        if (Files.isSymbolicLink(staged)) throw new IOException("Небезопасный временный файл.");
        Files.createDirectories(staged.getParent());
        // A zero-byte file is written locally without a download.
        if (entry.size == 0) {
            atomic(staged, new byte[0]);
            if (!hash(staged).equals(entry.hash))
                throw new SecurityException("Повреждённый файл обновления отклонён.");
            return;
        }
        // Partial download kept beside the destination so it can be resumed.
        Path buffer = staged.resolveSibling(staged.getFileName() + ".veil-part");
        if (Files.isSymbolicLink(buffer))
            throw new IOException("Небезопасный временный файл.");
        IOException retryable = null;
        for (int attempt = 1; attempt <= OBJECT_ATTEMPTS; attempt++) {
            // The offset is read again from the partial file on every attempt, so bytes kept from
            // a failed attempt or an earlier run are resumed.
            long offset = Files.isRegularFile(buffer, LinkOption.NOFOLLOW_LINKS)
                    ? Files.size(buffer) : 0;
            // A partial file that is already full length is verified and promoted without any
            // request; a full one that fails the hash is deleted and downloaded again.
            if (offset == entry.size) {
                if (hash(buffer).equals(entry.hash)) {
                    promoteAtomic(buffer, staged);
                    if (!hash(staged).equals(entry.hash))
                        throw new SecurityException("Повреждённый файл обновления отклонён.");
                    return;
                }
                Files.deleteIfExists(buffer);
                offset = 0;
            } else if (offset > entry.size) {
                Files.deleteIfExists(buffer);
                offset = 0;
            }

            HttpURLConnection connection = null;
            try {
                URL url = new URL(BASE + "objects/" + entry.hash);
                connection = connector.open(url, OBJECT_READ_TIMEOUT_MS, offset);
                boolean append = false;
                long total = 0;
                int code = connection.getResponseCode();
                // A 206 is accepted only with a Content-Range starting exactly at the offset;
                // otherwise the partial file is deleted and the attempt fails.
                if (code == 206 && offset > 0) {
                    if (!isValidPartialRange(connection.getHeaderField("Content-Range"),
                            offset, entry.size)) {
                        Files.deleteIfExists(buffer);
                        throw new IOException("Некорректный диапазон загрузки.");
                    }
                    append = true;
                    // Counting starts at the offset so the size cap below covers the bytes already
                    // on disk.
                    total = offset;
                } else if (offset > 0) {
                    // The server ignored Range. Discard the partial file and
                    // fall through to a clean full download.
                    Files.deleteIfExists(buffer);
                }
                byte[] data = new byte[32768];
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(buffer.toFile(), append)) {
                    for (int read; (read = input.read(data)) != -1;) {
                        // The size cap is checked before each write, so the file never grows past
                        // entry.size.
                        if (total + read > entry.size)
                            throw new IOException("Превышен размер загрузки.");
                        output.write(data, 0, read);
                        total += read;
                    }
                    // Make the downloaded bytes durable before they are moved.
                    output.getFD().sync();
                }
                // A short body throws EOFException but keeps the partial file, so the next attempt
                // resumes from its size.
                if (total != entry.size)
                    throw new EOFException("Файл загрузился не полностью: " + total + "/" + entry.size);
                // A completed file with the wrong hash is deleted; the last attempt turns this
                // into a SecurityException, earlier ones retry after the pause.
                if (!hash(buffer).equals(entry.hash)) {
                    Files.deleteIfExists(buffer);
                    if (attempt == OBJECT_ATTEMPTS)
                        throw new SecurityException("Повреждённый файл обновления отклонён.");
                    retryable = new IOException("Контрольная сумма загруженного файла не совпала.");
                } else {
                    // The staged copy is hashed again after the move, so a failed or partial move
                    // is not accepted.
                    promoteAtomic(buffer, staged);
                    if (!hash(staged).equals(entry.hash))
                        throw new SecurityException("Повреждённый файл обновления отклонён.");
                    return;
                }
            } catch (IOException e) {
                retryable = e;
                String message = e.getMessage();
                // These failures mean the partial bytes cannot be resumed, so deleting them makes
                // the next attempt start at offset 0.
                if (message != null && (message.contains("ответил: 416")
                        || message.contains("Превышен размер загрузки")
                        || message.contains("Некорректный диапазон загрузки"))) {
                    // Drop a partial file that cannot be resumed.
                    Files.deleteIfExists(buffer);
                }
                // A non-retryable error, or any error on the last attempt, propagates with the
                // partial file left as handled above.
                if (!isRetryableHttpError(e) || attempt == OBJECT_ATTEMPTS) throw e;
            } finally {
                // The connection is released on every path, including return and throw inside the
                // try.
                if (connection != null) connection.disconnect();
            }
            pauseRetry(attempt);
        }
        throw retryable != null ? retryable : new IOException("Не удалось загрузить файл обновления.");
    }

    /**
     * Moves the verified buffer over staged, replacing any older staged copy and using an atomic
     * rename where the file system supports it.
     */
    private static void promoteAtomic(Path buffer, Path staged) throws IOException {
        try {
            Files.move(buffer, staged,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            // Fall back to a plain move where atomic moves are unsupported.
            Files.move(buffer, staged, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Returns the platform name of the running client. */
    public static String platform() throws IOException {
        // The veil.mobile system property set to "true" selects mobile; otherwise
        // VeilPlatform.desktop() supplies the name.
        return "true".equals(System.getProperty("veil.mobile")) ? "mobile" : VeilPlatform.desktop();
    }

    /**
     * Returns the manifest path for this installation's distribution
     * channel and platform.
     */
    public static String manifestPath() throws IOException {
        // The channel comes from an optional classpath resource and defaults to stable; only
        // stable and preview are accepted.
        Properties channel = new Properties();
        try (InputStream input = VeilUpdater.class.getResourceAsStream("/veil/channel.properties")) {
            if (input != null) channel.load(input);
        }
        String name = channel.getProperty("channel", "stable");
        if (!name.equals("stable") && !name.equals("preview"))
            throw new IOException("Неизвестный канал обновлений.");
        String platform = platform();
        // For example, preview on linux-x64 gives "updates/preview/linux-x64.manifest", and stable
        // on windows-x64 gives "updates/stable.manifest".
        return "updates/" + (name.equals("preview") ? "preview/" : "")
                + (platform.equals("windows-x64") ? "stable" : platform) + ".manifest";
    }

    /** Ensures a signed envelope was produced for the running platform. */
    public static void requirePlatform(Release release) throws IOException {
        // Compares the signed platform with the running one. fetchWith, changes, apply and
        // applyStaged each call it, so a manifest for another platform is never installed.
        if (!release.platform.equals(platform()))
            throw new IOException("Это обновление предназначено для другой платформы: " + release.platform);
    }

    public static Release fetch(Path root) throws Exception {
        // Production entry point using the real HTTPS opener.
        return fetchWith(root, VeilUpdater::open);
    }

    static Release fetchWith(Path root, Connector connector) throws Exception {
        PublicKey key = key();
        // The starting floor is MIN_RELEASE, raised on mobile to the version code divided by 100;
        // for example version code 512 gives max(3, 5) = 5.
        long release = Math.max(MIN_RELEASE, "true".equals(System.getProperty("veil.mobile"))
                ? Integer.getInteger("veil.android.versionCode", 0) / 100L : 0);
        Path receipt = target(root, ".updates/installed.manifest");
        if (Files.isRegularFile(receipt)) {
            if (Files.size(receipt) > 1_048_576)
                throw new IOException("Слишком большой список обновлений.");
            // The receipt is parsed with installed 0 and no clock check, so an expired receipt
            // still loads; its release number then raises the floor the new manifest must reach.
            Release current = parse(Files.readAllBytes(receipt), key, 0, false);
            requirePlatform(current);
            release = Math.max(release, current.number);
        }
        URL url = new URL(BASE + manifestPath());
        byte[] envelope = null;
        for (int attempt = 1; attempt <= FETCH_ATTEMPTS; attempt++) {
            HttpURLConnection connection = null;
            try {
                connection = connector.open(url, MANIFEST_READ_TIMEOUT_MS, -1);
                try (InputStream input = connection.getInputStream()) {
                    // Capped at the same 1 MiB that parse accepts.
                    envelope = read(input, 1_048_576);
                }
                break;
            } catch (IOException e) {
                // A non-retryable error, or one on the final attempt, propagates, so after the
                // loop envelope always holds a downloaded body.
                if (!isRetryableHttpError(e) || attempt == FETCH_ATTEMPTS) throw e;
            } finally {
                if (connection != null) connection.disconnect();
            }
            pauseRetry(attempt);
        }
        // The fresh manifest is checked against the current time and must be at least the release
        // floor.
        Release parsed = parse(envelope, key, release, true);
        requirePlatform(parsed);
        return parsed;
    }

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Writes each byte as two lowercase hex digits, high nibble first, so 0xAB becomes "ab"; the
     * lowercase output is what the manifest's hash pattern expects.
     */
    static String hex(byte[] bytes) {
        char[] value = new char[bytes.length * 2];
        for (int index = 0; index < bytes.length; index++) {
            int item = bytes[index] & 255;
            value[index * 2] = HEX[item >>> 4];
            value[index * 2 + 1] = HEX[item & 15];
        }
        return new String(value);
    }

    /**
     * Uses a fresh digest and a 64 KiB buffer per call.
     */
    static String hash(Path file) throws Exception {
        return hash(file, MessageDigest.getInstance("SHA-256"), new byte[65536]);
    }

    private static String hash(Path file, MessageDigest digest, byte[] data) throws Exception {
        // Reset first because changes reuses one digest across many files.
        digest.reset();
        try (InputStream input = Files.newInputStream(file)) {
            for (int read; (read = input.read(data)) != -1;) digest.update(data, 0, read);
        }
        return hex(digest.digest());
    }

    /**
     * Returns the manifest entries whose file in the root is missing, is not a regular file, has
     * the wrong size or has the wrong hash, in manifest order.
     */
    public static List<Entry> changes(Path root, Release release) throws Exception {
        requirePlatform(release);
        List<Entry> selected = release.files;
        int fileCount = selected.size();
        if (fileCount == 0) return Collections.emptyList();
        Path real = root.toRealPath();
        // Resolve and ancestor-check every path once before reading any byte;
        // already checked intermediate directories are remembered in the set.
        HashSet<Path> checked = new HashSet<>();
        // Every path is resolved and link-checked before any file is read, so one unsafe path
        // fails the whole call without hashing anything.
        Path[] resolved = new Path[fileCount];
        for (int index = 0; index < fileCount; index++)
            resolved[index] = targetFast(real, checked, selected.get(index).path);
        // Each task writes only its own slot; reading the array after every Future.get has
        // returned sees those writes.
        boolean[] reusable = new boolean[fileCount];
        // Hash in parallel only for larger file lists.
        int workers = fileCount >= 16
                ? Math.min(4, Math.max(1, Runtime.getRuntime().availableProcessors())) : 1;
        if (workers <= 1) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            for (int index = 0; index < fileCount; index++) {
                Entry entry = selected.get(index);
                Path file = resolved[index];
                // A missing file is a change; any other failure propagates.
                try {
                    // The size is compared before hashing, so a file of the wrong length is marked
                    // changed without reading it.
                    reusable[index] = Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                            && Files.size(file) == entry.size
                            && hash(file, digest, buffer).equals(entry.hash);
                } catch (NoSuchFileException expected) {
                    reusable[index] = false;
                }
            }
        } else {
            // MessageDigest instances are not shared between threads, so each worker creates its
            // own digest on first use and keeps its own buffer.
            ThreadLocal<MessageDigest> digests = new ThreadLocal<>();
            ThreadLocal<byte[]> buffers = ThreadLocal.withInitial(() -> new byte[65536]);
            // Worker threads are daemons so a pool that does not stop cannot keep the JVM running.
            ExecutorService pool = Executors.newFixedThreadPool(workers, task -> {
                Thread thread = new Thread(task, "VeilUpdater-Hash");
                thread.setDaemon(true);
                return thread;
            });
            try {
                List<Future<?>> tasks = new ArrayList<>(fileCount);
                for (int index = 0; index < fileCount; index++) {
                    final int position = index;
                    tasks.add(pool.submit(() -> {
                        Entry entry = selected.get(position);
                        Path file = resolved[position];
                        try {
                            if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                                    && Files.size(file) == entry.size) {
                                MessageDigest digest = digests.get();
                                if (digest == null) {
                                    digest = MessageDigest.getInstance("SHA-256");
                                    digests.set(digest);
                                }
                                reusable[position] = hash(file, digest, buffers.get()).equals(entry.hash);
                            }
                        } catch (NoSuchFileException ignored) {
                            // Missing files are expected changes.
                        }
                        return null;
                    }));
                }
                // Results are awaited in submission order; the first failure is rethrown unwrapped
                // if it is an Exception or Error and wrapped in an IOException otherwise.
                for (Future<?> task : tasks) {
                    try {
                        task.get();
                    } catch (ExecutionException e) {
                        Throwable cause = e.getCause();
                        if (cause instanceof Exception) throw (Exception) cause;
                        if (cause instanceof Error) throw (Error) cause;
                        throw new IOException(cause);
                    }
                }
            } finally {
                // The pool is shut down on success and failure alike, interrupting any tasks still
                // running.
                awaitPoolTermination(pool);
            }
        }
        List<Entry> changed = new ArrayList<>();
        for (int index = 0; index < fileCount; index++)
            if (!reusable[index]) changed.add(selected.get(index));
        return changed;
    }

    /**
     * Writes content to a .veil-tmp sibling, syncs it and moves it over target, so readers see the
     * old or the new file whole where atomic moves are supported.
     */
    static void atomic(Path target, byte[] content) throws IOException {
        Files.createDirectories(target.getParent());
        Path buffer = target.resolveSibling(target.getFileName() + ".veil-tmp");
        // A link at the temporary name is refused so the write cannot follow it elsewhere.
        if (Files.isSymbolicLink(buffer)) throw new IOException("Небезопасный временный файл.");
        try (FileOutputStream output = new FileOutputStream(buffer.toFile())) {
            output.write(content);
            // Flush the new bytes to disk before the move.
            output.getFD().sync();
        }
        try {
            Files.move(buffer, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            // Without atomic move support the replacement is a plain move.
            Files.move(buffer, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Used to install, back up and restore files, so each of those writes goes through the
     * temp-file-and-move in atomic; the whole file is held in memory, up to 256 MiB per manifest
     * entry.
     */
    static void copyAtomic(Path source, Path target) throws IOException {
        // Read the whole source before writing the target.
        atomic(target, Files.readAllBytes(source));
    }
    /**
     * Replays the journal written by applyStaged: count, path.N, existed.N and the Base64 receipt
     * that was installed before the transaction.
     */
    public static void recover(Path root) throws Exception {
        Path journal = target(root, ".updates/transaction.properties");
        // Without a journal there is nothing to undo.
        if (!Files.exists(journal)) return;
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(journal, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        int count = Integer.parseInt(properties.getProperty("count"));
        if (count < 0 || count > 2048) throw new IOException("Повреждён журнал восстановления.");
        // Validate every backup before mutating any file.
        for (int index = 0; index < count; index++) {
            String path = properties.getProperty("path." + index);
            // Journal paths pass the same allowlist and link checks as manifest paths before
            // anything is changed.
            validatePath(path);
            target(root, path);
            boolean existed = Boolean.parseBoolean(properties.getProperty("existed." + index));
            // A file recorded as existing must have its backup, or recovery stops before touching
            // any file.
            if (existed && !Files.isRegularFile(target(root, ".updates/backup/" + path)))
                throw new IOException("Не найдена резервная копия: " + path);
        }
        for (int index = 0; index < count; index++) {
            String path = properties.getProperty("path." + index);
            Path destination = target(root, path);
            // Files that existed are restored from backup; files the update created are deleted.
            if (Boolean.parseBoolean(properties.getProperty("existed." + index)))
                copyAtomic(target(root, ".updates/backup/" + path), destination);
            else Files.deleteIfExists(destination);
        }
        Path receipt = target(root, ".updates/installed.manifest");
        String old = properties.getProperty("receipt", "");
        // An empty receipt value means there was no receipt before the update, so the current one
        // is removed.
        if (old.isEmpty()) Files.deleteIfExists(receipt);
        else atomic(receipt, Base64.getDecoder().decode(old));
        // The journal is deleted last, so a failure inside recover leaves it in place. Each step
        // copies from a backup or deletes, so the next call can run the same steps again.
        Files.delete(journal);
    }

    /**
     * Stops the pool, interrupting running tasks, and waits at most 5 seconds for it to finish.
     */
    private static void awaitPoolTermination(ExecutorService pool) {
        pool.shutdownNow();
        // Clear the caller's interrupt flag for the bounded wait and restore
        // it afterwards.
        boolean interrupted = Thread.interrupted();
        try {
            // If the pool has not finished in time, it is interrupted again and left behind; its
            // threads are daemons.
            if (!pool.awaitTermination(5, TimeUnit.SECONDS)) pool.shutdownNow();
        } catch (InterruptedException e) {
            interrupted = true;
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    /**
     * Selects the changed files now and installs them.
     */
    public static void apply(Path root, Release release, Progress progress, Validator validator) throws Exception {
        apply(root, release, changes(root, release), progress, validator);
    }

    /**
     * precomputed is an earlier result of changes; null makes this method compute it again.
     */
    public static void apply(Path root, Release release, List<Entry> precomputed,
                             Progress progress, Validator validator) throws Exception {
        requirePlatform(release);
        List<Entry> selected;
        if (precomputed == null) {
            selected = changes(root, release);
        } else {
            if (precomputed.size() > 2048)
                throw new SecurityException("Слишком большой список изменений обновления.");
            // Revalidate caller-supplied entries against the signed manifest.
            Map<String, Entry> authoritative = new HashMap<>(release.files.size() * 2);
            // The signed list, keyed by exact path, is the only source of sizes and hashes used
            // from here on.
            for (Entry file : release.files) authoritative.put(file.path, file);
            Set<String> seen = new HashSet<>(precomputed.size() * 2);
            selected = new ArrayList<>(precomputed.size());
            for (Entry entry : precomputed) {
                if (entry == null || entry.path == null) {
                    throw new SecurityException("Некорректная запись обновления.");
                }
                Entry expected = authoritative.get(entry.path);
                if (expected == null || expected.size != entry.size
                        || !expected.hash.equals(entry.hash) || !seen.add(entry.path)) {
                    throw new SecurityException("Список изменений не соответствует подписанному обновлению: "
                            + entry.path);
                }
                selected.add(expected);
            }
        }
        long required = 0;
        try {
            for (Entry entry : selected) required = Math.addExact(required, entry.size);
            // Account conservatively for staging, every target and possible
            // backup. Do this before downloading any byte.
            required = Math.addExact(Math.multiplyExact(required, 3L), 64L * 1024 * 1024);
            if (Files.getFileStore(root).getUsableSpace() < required)
                throw new IOException("Недостаточно свободного места для обновления и резервной копии.");
        } catch (ArithmeticException e) {
            throw new IOException("Некорректный суммарный размер обновления.");
        }

        int done = 0;
        for (Entry entry : selected) {
            // The counter is 1-based, so the first message reads 1 of N.
            if (progress != null) progress.show("Загружаем обновление: " + (++done) + " из " + selected.size());
            // Staging mirrors the entry path under .updates/staging, resolved through the same
            // link checks.
            Path staged = target(root, ".updates/staging/" + entry.path);
            // Reuse staged bytes that already match the expected size and SHA-256.
            if (Files.isRegularFile(staged) && Files.size(staged) == entry.size && hash(staged).equals(entry.hash))
                continue;
            // Always uses the real HTTPS opener, not an injected Connector.
            downloadObjectWith(staged, entry, VeilUpdater::open);
        }
        // Runs only after every selected object is staged and verified.
        applyStaged(root, release, selected, progress, validator);
    }

    static void applyStaged(Path root, Release release, List<Entry> selected,
                            Progress progress, Validator validator) throws Exception {
        requirePlatform(release);
        // An interrupted transaction must be recovered before a new one
        // overwrites its journal.
        if (Files.exists(target(root, ".updates/transaction.properties")))
            throw new IOException("Сначала требуется восстановить прерванное обновление.");
        Properties journal = new Properties();
        journal.setProperty("count", Integer.toString(selected.size()));
        Path receipt = target(root, ".updates/installed.manifest");
        // The previous receipt is stored as Base64 so recover can restore it exactly; empty means
        // there was none.
        journal.setProperty("receipt", Files.exists(receipt)
                ? Base64.getEncoder().encodeToString(Files.readAllBytes(receipt)) : "");
        int index = 0;
        for (Entry entry : selected) {
            Path staged = target(root, ".updates/staging/" + entry.path);
            // Staged files are verified again just before install, since they may have changed
            // since they were downloaded.
            if (!Files.isRegularFile(staged) || Files.size(staged) != entry.size || !hash(staged).equals(entry.hash))
                throw new SecurityException("Контрольная сумма не совпала.");
            Path destination = target(root, entry.path);
            journal.setProperty("path." + index, entry.path);
            // Records whether each destination exists so recover knows whether to restore it or
            // delete it.
            journal.setProperty("existed." + index, Boolean.toString(Files.exists(destination)));
            index++;
            // Backups are taken before the journal exists and before any destination changes, so a
            // failure here leaves the installed files untouched.
            if (Files.exists(destination))
                copyAtomic(destination, target(root, ".updates/backup/" + entry.path));
        }

        StringWriter writer = new StringWriter();
        journal.store(writer, "The Veil atomic update recovery");
        Path transaction = target(root, ".updates/transaction.properties");
        // The journal is written atomically before the first destination is replaced; from here on
        // any failure, or a later startup, can roll back through recover.
        atomic(transaction, writer.toString().getBytes(StandardCharsets.UTF_8));
        try {
            if (progress != null) progress.show("Устанавливаем и проверяем обновление…");
            for (Entry entry : selected)
                copyAtomic(target(root, ".updates/staging/" + entry.path), target(root, entry.path));
            // Re-running changes confirms that every signed file in the root now matches its size
            // and hash.
            if (!changes(root, release).isEmpty()) throw new IOException("Не все файлы обновлены.");
            validator.check();
            // The receipt is written only after validation, so fetchWith uses the new release
            // number as its floor from then on.
            atomic(receipt, release.envelope);
            // Deleting the journal commits the transaction; recover then has nothing to undo.
            Files.delete(transaction);
        } catch (Exception failed) {
            // A failure during recovery is attached to the original exception, which is rethrown;
            // the journal stays in that case for a later recover.
            try { recover(root); } catch (Exception recovery) { failed.addSuppressed(recovery); }
            throw failed;
        }
    }
}
