/*
 * Installs the game into a private folder for the lightweight app build. It first refreshes the
 * bundled loader files, then returns early when a ready marker and the key game files are already
 * present. Otherwise it downloads one archive over HTTPS, checks its size and SHA-256, unpacks it
 * through Payload and repairs any file that does not match. If any step of that archive path
 * throws, it falls back to a signed update manifest, verifies its RSA signature and downloads each
 * listed file by its hash. Most writes go to a temporary file that is then renamed over the
 * target, and the marker is written last, so an interrupted install is retried on the next run.
 */
package ru.quaravel.client;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;

import ru.quaravel.installer.Payload;

/**
 * Holds only static helpers; the private constructor below prevents instances.
 */
final class VeilLitePayload {
    /**
     * Signed update manifest: a magic line, a Base64 properties body and a Base64 signature over
     * that body.
     */
    static final class Manifest {
        /**
         * One listed file: a path relative to the game's the-veil folder, its exact byte size and
         * its SHA-256 as 64 lowercase hex characters.
         */
        static final class Entry {
            final String path;
            final long size;
            final String hash;

            Entry(String path, long size, String hash) {
                this.path = path;
                this.size = size;
                this.hash = hash;
            }
        }

        final long release;
        final String version;
        /**
         * Hex SHA-256 of the signed body; it is stored in the ready marker to identify which
         * manifest was installed.
         */
        final String payloadHash;
        final java.util.List<Entry> entries;

        private Manifest(long release, String version, String payloadHash, java.util.List<Entry> entries) {
            this.release = release;
            this.version = version;
            this.payloadHash = payloadHash;
            this.entries = entries;
        }

        /**
         * The signature is verified before any property is read, so unsigned content never drives
         * parsing. A missing numeric property makes the parse call throw NumberFormatException,
         * which the caller treats like any other failure.
         */
        static Manifest parse(byte[] data, byte[] publicKey, long minimumRelease) throws Exception {
            // The trim lets a file that ends with a newline still split into exactly three lines,
            // and the optional \r accepts CRLF line endings.
            String[] lines = new String(data, "UTF-8").trim().split("\\r?\\n");
            if (lines.length != 3 || !"THE-VEIL-UPDATE-1".equals(lines[0])) {
                throw new IOException("Неверный формат обновления.");
            }
            byte[] body = Base64.decode(lines[1], Base64.DEFAULT);
            Signature signature = Signature.getInstance("SHA256withRSA");
            // publicKey must hold DER bytes in X.509 SubjectPublicKeyInfo form, the encoding
            // X509EncodedKeySpec expects.
            signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey)));
            signature.update(body);
            if (!signature.verify(Base64.decode(lines[2], Base64.DEFAULT))) {
                throw new SecurityException("Подпись обновления неверна.");
            }

            Properties properties = new Properties();
            properties.load(new java.io.StringReader(new String(body, "UTF-8")));
            // minimumRelease blocks rollback: the installer passes the app's bundled release, so a
            // manifest with bundled release 10 and release 9 is refused, while release 10 or
            // higher is accepted.
            long release = Long.parseLong(properties.getProperty("release"));
            if (!"1".equals(properties.getProperty("format"))
                    || !"mobile".equals(properties.getProperty("platform"))
                    || release < minimumRelease) {
                throw new SecurityException("Обновление не подходит для этого клиента.");
            }
            String version = properties.getProperty("version", "");
            int count = Integer.parseInt(properties.getProperty("count"));
            // Accepts between 1 and 2048 entries; a count of zero would otherwise leave nothing to
            // install and still write a marker.
            if (count < 1 || count > 2048) {
                throw new IOException("Неверное число файлов.");
            }
            java.util.List<Entry> entries = new java.util.ArrayList<>();
            java.util.Set<String> paths = new java.util.HashSet<>();
            for (int index = 0; index < count; index++) {
                // Entries are read by index, so a count of 2 reads file.0.* and file.1.*, and keys
                // past that count are ignored.
                String path = properties.getProperty("file." + index + ".path");
                String hash = properties.getProperty("file." + index + ".sha256");
                long size = Long.parseLong(properties.getProperty("file." + index + ".size"));
                validGamePath(path);
                // Paths are compared in lowercase, so "lib/A.jar" and "LIB/a.jar" count as
                // duplicates. Uppercase hex is rejected, and sizes are capped at 256 MiB
                // (268435456 bytes).
                if (!paths.add(path.toLowerCase(Locale.ROOT)) || hash == null || !hash.matches("[0-9a-f]{64}")
                        || size < 0 || size > 256L * 1024L * 1024L) {
                    throw new IOException("Неверный список файлов.");
                }
                entries.add(new Entry(path, size, hash));
            }
            return new Manifest(release, version,
                    Payload.hex(MessageDigest.getInstance("SHA-256").digest(body)), entries);
        }

        /**
         * Checks the shape of a manifest path before it is resolved on disk: at most 220
         * characters from letters, digits, underscore, dot, slash, space and hyphen, with no
         * leading slash.
         */
        static void validGamePath(String path) throws IOException {
            if (path == null || path.length() > 220 || !path.matches("[A-Za-z0-9_./ -]+") || path.startsWith("/")) {
                throw new IOException("Неверный путь файла.");
            }
            // The -1 limit keeps trailing empty segments, so "lib/" and "lib//x" fail the empty
            // check. Names ending in a dot or a space and reserved device names such as "CON" or
            // "com1.txt" are also rejected.
            for (String part : path.split("/", -1)) {
                if (part.isEmpty() || part.equals(".") || part.equals("..")
                        || part.endsWith(".") || part.endsWith(" ")
                        || part.matches("(?i)(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(\\..*)?")) {
                    throw new IOException("Неверный путь файла.");
                }
            }
            // Allows only five top-level jar names or four folder prefixes. For example
            // "the-veil-mods.jar" and "lib/x.jar" pass, but "config/a.cfg" fails.
            if (!path.matches("(veil-client|minecraft|the-veil-(fog|mods|runtime|security))\\.jar")
                    && !path.startsWith("assets/") && !path.startsWith("lib/")
                    && !path.startsWith("natives/") && !path.startsWith("game/resources/")) {
                throw new IOException("Файл вне разрешённой папки.");
            }
        }
    }

    /**
     * The presence of this asset marks the lite build; it also supplies the download origin and
     * the optional remote paths.
     */
    private static final String LITE = "veil/lite.properties";
    private static final String BOOTSTRAP_JAR = "veil/bootstrap/QuaraVel.jar";
    private static final String BOOTSTRAP_JSON = "veil/bootstrap/QuaraVel.json";
    /**
     * Ready marker in the game root; it is written only after a complete install.
     */
    private static final String MARKER = ".veil-lite-ready";
    /**
     * 1 MiB cap shared by the bundled payload properties and the downloaded signed manifest.
     */
    private static final long MAX_MANIFEST = 1024L * 1024L;

    private VeilLitePayload() {
    }

    /**
     * Only tests whether the asset opens; the stream is closed right away without being read.
     */
    static boolean isLite(Context context) {
        try (InputStream ignored = context.getAssets().open(LITE)) {
            return true;
        } catch (IOException error) {
            return false;
        }
    }

    static void install(Context context, File game, Payload.Progress progress) throws Exception {
        // Runs before the early return so the loader files are refreshed even when the game is
        // already installed.
        reconcileBootstrap(context, game);
        if (installed(game)) {
            return;
        }
        Properties lite = readProperties(context, LITE, 16 * 1024);
        Properties manifest = readProperties(context, "veil/payload.properties", MAX_MANIFEST);
        String origin = origin(lite.getProperty("origin"));
        // Release of the copy bundled with the app; it is both the target for the archive path and
        // the minimum release for the manifest path.
        long release = Long.parseLong(manifest.getProperty("release"));
        String version = manifest.getProperty("version");
        long installedRelease = installedRelease(game);
        // Game files read from veil-client.jar at this release or newer need no download. For
        // example, installed release 12 against bundled release 10 records a marker for release
        // 12.
        if (installedRelease >= release && filesPresent(game)) {
            marker(game, installedRelease, installedVersion(game, version), manifest.getProperty("archive.sha256"));
            return;
        }

        // Fixed cache name, so a complete archive from an earlier run is reused when its size and
        // hash still match.
        File cache = new File(context.getCacheDir(), "veil-game.zip");
        try {
            File archive = downloadZip(origin, lite, manifest, cache, progress);
            Payload payload;
            try (InputStream assetManifest = context.getAssets().open("veil/payload.properties")) {
                // A second opening of the same asset is needed because the earlier readProperties
                // call has already consumed and closed its stream.
                payload = new Payload(assetManifest);
            }
            progress.update("Установка игры", 40);
            // Maps the installer's 0 to 100 fraction onto 40 to 80 percent; a fraction of 50
            // reports 40 + 50*40/100 = 60.
            payload.install(archive, new PrivateTarget(game), (label, fraction) ->
                    progress.update("Установка игры", 40 + fraction * 40 / 100));
            // Needed because PrivateTarget.create leaves existing files untouched, so stale files
            // from an older install are only fixed here.
            repair(archive, game, payload);
            if (!archive.delete()) {
                archive.deleteOnExit();
            }
            // Runs again because the unpacked archive may have changed the installed release that
            // the loader check compares against.
            reconcileBootstrap(context, game);
            marker(game, release, version, payload.archiveHash);
        } catch (Exception zipError) {
            // Fall back to downloading single files listed in the signed update manifest.
            progress.update("Скачивание обновлённой игры", 2);
            // Any exception from the archive path, including a download, hash or missing-entry
            // error, lands here. That error is discarded, and a failure in this fallback
            // propagates to the caller.
            installFromManifest(context, game, origin, lite, release, version, progress);
            reconcileBootstrap(context, game);
        }
    }

    /**
     * Returns the verified archive at output. The download goes to a separate part file, so a
     * partial download never replaces a good cached archive.
     */
    private static File downloadZip(
            String origin, Properties lite, Properties manifest, File output, Payload.Progress progress) throws Exception {
        long size = Long.parseLong(manifest.getProperty("archive.size"));
        String hash = manifest.getProperty("archive.sha256");
        if (output.isFile() && output.length() == size && Payload.hash(output).equals(hash)) {
            return output;
        }
        String path = lite.getProperty("archive.path", "/Minecraft-The-Veil-Mobile.zip");
        File part = new File(output.getParentFile(), "veil-game.part");
        // The declared archive size is the hard cap and the declared hash is required; this
        // download reports progress from 0 to 38 percent.
        fetch(origin + path, part, size, hash, progress, "Скачивание игры", 0, 38);
        // The old file is deleted first because File.renameTo may fail when the destination
        // already exists on some platforms.
        if (output.exists() && !output.delete()) {
            throw new IOException("Не удалось заменить старый архив игры.");
        }
        if (!part.renameTo(output)) {
            throw new IOException("Не удалось сохранить архив игры.");
        }
        return output;
    }

    /**
     * Installs from the signed manifest. Each file is fetched from origin/objects/<sha256> and
     * placed under the-veil, and the manifest is recorded only after every file is in place.
     */
    private static void installFromManifest(
            Context context, File game, String origin, Properties lite, long minimumRelease,
            String fallbackVersion, Payload.Progress progress) throws Exception {
        String updatePath = lite.getProperty("manifest.path", "/updates/mobile.manifest");
        File signedFile = new File(context.getCacheDir(), "mobile.manifest");
        // No hash is expected here because the manifest's integrity comes from its signature; the
        // size is capped at 1 MiB and progress runs from 0 to 3 percent.
        fetch(origin + updatePath, signedFile, MAX_MANIFEST, null, progress, "Проверка обновления", 0, 3);
        byte[] signed = readBytes(signedFile, MAX_MANIFEST);

        byte[] publicKey;
        try (InputStream key = context.getAssets().open("veil/update-public.der")) {
            // The bundled public key is read with an 8 KiB cap.
            publicKey = readBytes(key, 8 * 1024L);
        }
        Manifest updates = Manifest.parse(signed, publicKey, minimumRelease);
        // Only plain three-part numeric versions such as "1.4.2" are accepted.
        if (!updates.version.matches("[0-9]+\\.[0-9]+\\.[0-9]+")) {
            throw new IOException("Неверная версия игры.");
        }
        // Caps the total at 1 GiB before anything is downloaded, since 2048 entries of up to 256
        // MiB each could otherwise add up to far more.
        long totalSize = 0L;
        for (Manifest.Entry entry : updates.entries) {
            totalSize += entry.size;
            if (totalSize > 1024L * 1024L * 1024L) {
                throw new IOException("Слишком большой набор файлов.");
            }
        }

        File quaraVel = new File(game, "the-veil");
        int done = 0;
        for (Manifest.Entry entry : updates.entries) {
            // Spreads the files over 3 to 73 percent. With 10 entries and 4 done, the value is
            // 4*70/10+3 = 31.
            int value = done * 70 / Math.max(1, updates.entries.size()) + 3;
            progress.update("Скачивание игры: " + entry.path, value);
            File target = inside(quaraVel, entry.path);
            // Files that already match are skipped, so a rerun after an interruption resumes
            // instead of downloading everything again.
            if (target.isFile() && target.length() == entry.size && Payload.hash(target).equals(entry.hash)) {
                done++;
                continue;
            }
            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Не удалось создать папку игры.");
            }
            // A random name in the target's own folder avoids clashes, and the rename happens
            // within that same folder.
            File partial = new File(parent, ".veil-download-" + UUID.randomUUID());
            try {
                // Equal minimum and maximum percentages make fetch skip per-chunk progress, so
                // each file reports a single step.
                fetch(origin + "/objects/" + entry.hash, partial, entry.size, entry.hash,
                        progress, "Скачивание игры", value, value);
                if (target.exists() && !target.delete()) {
                    throw new IOException("Не удалось заменить файл игры.");
                }
                if (!partial.renameTo(target)) {
                    throw new IOException("Не удалось установить файл игры.");
                }
            } finally {
                // On success the partial file has already been renamed away, so this only removes
                // the leftovers of a failed download.
                if (partial.exists()) {
                    partial.delete();
                }
            }
            done++;
        }

        reconcileBootstrap(context, game);
        // Record the signed manifest only after every listed file is in place.
        File ledger = new File(game, "the-veil/.updates/installed.manifest");
        File ledgerParent = ledger.getParentFile();
        if (ledgerParent != null && !ledgerParent.isDirectory() && !ledgerParent.mkdirs()) {
            throw new IOException("Не удалось создать папку обновлений.");
        }
        File ledgerPart = new File(ledgerParent, "installed.manifest.part");
        try (OutputStream output = new FileOutputStream(ledgerPart)) {
            output.write(signed);
        }
        if (ledger.exists() && !ledger.delete()) {
            throw new IOException("Не удалось заменить отметку обновления.");
        }
        if (!ledgerPart.renameTo(ledger)) {
            throw new IOException("Не удалось сохранить отметку обновления.");
        }
        // The marker gets the signed release and version and the body hash, not the bundled
        // values.
        marker(game, updates.release, updates.version, updates.payloadHash);
        progress.update("Игра установлена", 75);
    }

    private static boolean installed(File game) {
        return new File(game, MARKER).isFile() && filesPresent(game);
    }

    /**
     * Checks only that the files exist; their contents are not verified here.
     */
    private static boolean filesPresent(File game) {
        return new File(game, "the-veil/veil-client.jar").isFile()
                && new File(game, "the-veil/minecraft.jar").isFile()
                && new File(game, "versions/QuaraVel/QuaraVel.jar").isFile()
                && new File(game, "versions/QuaraVel/QuaraVel.json").isFile();
    }

    /**
     * Returns -1 when the client jar, its properties or a valid release number is missing, so any
     * real release compares greater.
     */
    private static long installedRelease(File game) {
        Properties build = installedProperties(game);
        try {
            return Long.parseLong(build.getProperty("release", "-1"));
        } catch (NumberFormatException error) {
            return -1;
        }
    }

    private static String installedVersion(File game, String fallback) {
        return installedProperties(game).getProperty("version", fallback);
    }

    /**
     * Reads veil/build.properties from inside the installed veil-client.jar. Empty properties come
     * back when the jar or the entry is missing.
     */
    private static Properties installedProperties(File game) {
        Properties build = new Properties();
        File client = new File(game, "the-veil/veil-client.jar");
        if (!client.isFile()) {
            return build;
        }
        try (ZipFile archive = new ZipFile(client)) {
            ZipEntry entry = archive.getEntry("veil/build.properties");
            if (entry == null) {
                return build;
            }
            try (InputStream input = archive.getInputStream(entry)) {
                build.load(input);
            }
        } catch (IOException ignored) {
            // An unreadable client jar yields whatever was loaded so far.
        }
        return build;
    }

    /**
     * Copies the app's bundled loader jar and json into versions/QuaraVel unless the installed
     * copy is already current. The release marker and hash marker written at the end decide that
     * on later runs.
     */
    private static void reconcileBootstrap(Context context, File game) throws IOException {
        Properties manifest = readProperties(context, "veil/payload.properties", MAX_MANIFEST);
        long appRelease;
        try {
            // A missing or malformed bundled release is treated as 0.
            appRelease = Long.parseLong(manifest.getProperty("release", "0"));
        } catch (NumberFormatException error) {
            appRelease = 0;
        }
        File loaderJar = new File(game, "versions/QuaraVel/QuaraVel.jar");
        File loaderJson = new File(game, "versions/QuaraVel/QuaraVel.json");
        // A game client newer than the app's bundle keeps its own loader files, so the older
        // bundled loader never overwrites them.
        if (installedRelease(game) > appRelease && loaderJar.isFile() && loaderJson.isFile()) {
            return;
        }

        File markerFile = new File(game, "versions/QuaraVel/.bootstrap-release");
        File hashFile = new File(game, "versions/QuaraVel/.bootstrap-sha256");
        long installedLoader = readLong(markerFile, -1);
        byte[] jar = assetBytes(context, BOOTSTRAP_JAR);
        byte[] json = assetBytes(context, BOOTSTRAP_JSON);
        // Builds without bundled loader assets skip this step entirely.
        if (jar == null || json == null) {
            return;
        }
        java.security.MessageDigest digest;
        try {
            digest = java.security.MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IOException("SHA-256 недоступен.");
        }
        // The hash covers the jar bytes followed by the json bytes, so swapping that order would
        // change every stored hash.
        digest.update(jar);
        digest.update(json);
        String hash = Payload.hex(digest.digest());
        String installedHash = "";
        try {
            installedHash = new String(readBytes(hashFile, 128L), "UTF-8").trim();
        } catch (IOException ignored) {
            // A missing hash marker counts as a mismatch.
        }
        // Keeps the files when the marker release is newer than the app, or equal with a matching
        // hash. Marker 10, app 10 and a differing hash triggers a recopy, and so does marker 9
        // with app 10.
        if (loaderJar.isFile() && loaderJson.isFile()
                && (installedLoader > appRelease
                || (installedLoader == appRelease && hash.equals(installedHash)))) {
            return;
        }

        // The hash marker is written last, so an interruption before it leaves a mismatch that
        // forces a recopy next time.
        copyBytes(jar, loaderJar);
        copyBytes(json, loaderJson);
        writeText(markerFile, Long.toString(appRelease));
        writeText(hashFile, hash);
    }

    /**
     * Returns null only for a missing asset; other read errors propagate. Reads are capped at 4
     * MiB.
     */
    private static byte[] assetBytes(Context context, String path) throws IOException {
        try (InputStream input = context.getAssets().open(path)) {
            return readBytes(input, 4L * 1024L * 1024L);
        } catch (FileNotFoundException error) {
            return null;
        }
    }

    /**
     * Writes to a uniquely named temporary file in the target folder, then replaces the target by
     * delete and rename; the finally block removes the temporary file if any step fails.
     */
    private static void copyBytes(byte[] bytes, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Не удалось создать папку игры.");
        }
        File temporary = new File(parent, ".veil-bootstrap-" + UUID.randomUUID());
        try {
            try (OutputStream output = new FileOutputStream(temporary)) {
                output.write(bytes);
            }
            if (target.exists() && !target.delete()) {
                throw new IOException("Не удалось заменить загрузчик игры.");
            }
            if (!temporary.renameTo(target)) {
                throw new IOException("Не удалось установить загрузчик игры.");
            }
        } finally {
            if (temporary.exists()) {
                temporary.delete();
            }
        }
    }

    /**
     * Uses a fixed name.part temporary file beside the target, then replaces the target the same
     * way as copyBytes.
     */
    private static void writeText(File target, String value) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Не удалось создать папку игры.");
        }
        File temporary = new File(parent, target.getName() + ".part");
        try (OutputStream output = new FileOutputStream(temporary)) {
            output.write(value.getBytes("UTF-8"));
        }
        if (target.exists() && !target.delete()) {
            throw new IOException("Не удалось заменить отметку загрузчика.");
        }
        if (!temporary.renameTo(target)) {
            throw new IOException("Не удалось сохранить отметку загрузчика.");
        }
    }

    /**
     * Any failure, whether a missing file, an oversized file or a non-number, yields the fallback.
     */
    private static long readLong(File file, long fallback) {
        try {
            return Long.parseLong(new String(readBytes(file, 128L), "UTF-8").trim());
        } catch (Exception error) {
            return fallback;
        }
    }

    /**
     * The marker is plain key=value lines, for example format=THE-VEIL-LITE-1, release=12,
     * version=1.4.2 and sha256=<hex>.
     */
    private static void marker(
            File game, long release, String version, String hash) throws IOException {
        File marker = new File(game, MARKER);
        File temporary = new File(game, MARKER + ".part");
        String value = "format=THE-VEIL-LITE-1\nrelease=" + release + "\nversion=" + version
                + "\nsha256=" + hash + "\n";
        try (OutputStream output = new FileOutputStream(temporary)) {
            output.write(value.getBytes("UTF-8"));
        }
        if (marker.exists() && !marker.delete()) {
            throw new IOException("Не удалось заменить отметку установки.");
        }
        if (!temporary.renameTo(marker)) {
            throw new IOException("Не удалось сохранить отметку установки.");
        }
    }

    /**
     * Checks every archive entry against its size and hash on disk and rewrites mismatches from
     * the zip. Each rewrite goes through a verified copy into a temporary file that is then
     * renamed.
     */
    private static void repair(File archive, File game, Payload payload) throws Exception {
        try (ZipFile zip = new ZipFile(archive)) {
            for (Payload.Entry entry : payload.entries) {
                if ("QuaraVel-controls.json".equals(entry.path)) {
                    // The controls file is not restored from the archive.
                    continue;
                }
                // Archive entry paths are relative to the game root, unlike manifest paths, which
                // sit under the-veil.
                File target = inside(game, entry.path);
                if (target.isFile() && target.length() == entry.size
                        && Payload.hash(target).equals(entry.sha256)) {
                    continue;
                }
                ZipEntry source = zip.getEntry(entry.path);
                // A missing entry throws, which sends install onto the signed-manifest fallback.
                if (source == null) {
                    throw new IOException("В архиве игры нет файла " + entry.path + ".");
                }
                File parent = target.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Не удалось создать папку игры.");
                }
                File temporary = new File(parent, ".veil-repair-" + UUID.randomUUID());
                try {
                    try (InputStream input = zip.getInputStream(source);
                         OutputStream output = new FileOutputStream(temporary)) {
                        Payload.copyChecked(input, output, entry.size, entry.sha256);
                    }
                    if (target.exists() && !target.delete()) {
                        throw new IOException("Не удалось заменить файл игры.");
                    }
                    if (!temporary.renameTo(target)) {
                        throw new IOException("Не удалось восстановить файл игры.");
                    }
                } finally {
                    if (temporary.exists()) {
                        temporary.delete();
                    }
                }
            }
        }
    }

    /**
     * Loads the asset as UTF-8 properties; a missing asset throws IOException.
     */
    private static Properties readProperties(Context context, String path, long maximum) throws IOException {
        Properties properties = new Properties();
        try (InputStream input = context.getAssets().open(path)) {
            properties.load(new InputStreamReader(input, "UTF-8"));
        }
        return properties;
    }

    private static String origin(String value) throws IOException {
        if (value == null) {
            throw new IOException("Не указан адрес загрузки игры.");
        }
        URI uri = URI.create(value);
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null
                || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                || uri.getRawFragment() != null) {
            throw new IOException("Неверный адрес загрузки игры.");
        }
        String text = uri.toString();
        while (text.endsWith("/")) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }

    /**
     * Resolves a relative path under root and rejects backslashes, colons, NUL and empty or dot
     * segments. The canonical check below also catches escapes through symbolic links.
     */
    private static File inside(File root, String path) throws IOException {
        if (path == null || path.startsWith("/") || path.contains("\\")
                || path.contains(":") || path.contains("\0")) {
            throw new IOException("Неверный путь файла игры.");
        }
        for (String part : path.split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                throw new IOException("Неверный путь файла игры.");
            }
        }
        File candidate = new File(root, path).getCanonicalFile();
        // The separator is appended so that a sibling such as "game2" does not pass as being
        // inside "game".
        String prefix = root.getCanonicalPath() + File.separator;
        if (!candidate.getPath().startsWith(prefix)) {
            throw new IOException("Файл вне папки игры.");
        }
        return candidate;
    }

    private static void fetch(
            String address, File target, long expectedSize, String expectedHash,
            Payload.Progress progress, String label, int minimumPercent, int maximumPercent) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(address).openConnection();
        // Redirects are not followed, so a 3xx response fails the HTTP_OK check below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(60000);
        connection.setUseCaches(false);
        try {
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                throw new IOException("Сервер загрузки ответил: " + connection.getResponseCode());
            }
            // getContentLength returns -1 when the length is unknown; a larger declared length is
            // rejected before any byte is read.
            long declaredSize = connection.getContentLength();
            if (declaredSize > expectedSize) {
                throw new IOException("Сервер вернул слишком большой файл.");
            }
            byte[] buffer = new byte[64 * 1024];
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            int lastPercent = -1;
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(target)) {
                while (true) {
                    int read = input.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    total += read;
                    // The size cap is enforced while streaming, whatever the header said, so an
                    // unbounded body stops just past expectedSize.
                    if (total > expectedSize) {
                        throw new IOException("Сервер вернул слишком большой файл.");
                    }
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    if (maximumPercent > minimumPercent) {
                        // Scales bytes to the given range. With a range of 0 to 38, an expected
                        // 1000 bytes and 500 read, the value is 19; it is reported only when it
                        // changes.
                        int percent = minimumPercent + (int) ((maximumPercent - minimumPercent)
                                * total / Math.max(1L, expectedSize));
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            progress.update(label, percent);
                        }
                    }
                }
            }
            // Detects a truncated body only when the server declared a length.
            if (declaredSize >= 0 && total != declaredSize) {
                throw new IOException("Загрузка оборвалась.");
            }
            // A null expectedHash skips this check, which is the case for the signed manifest.
            if (expectedHash != null && !Payload.hex(digest.digest()).equals(expectedHash)) {
                throw new IOException("Контрольная сумма загруженного файла не совпала.");
            }
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readBytes(File file, long maximum) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            return readBytes(input, maximum);
        }
    }

    /**
     * Reads the whole stream into memory and throws once more than maximum bytes arrive; it
     * returns an empty array for an empty stream.
     */
    private static byte[] readBytes(InputStream input, long maximum) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[32 * 1024];
        long total = 0;
        while (true) {
            int read = input.read(buffer);
            if (read == -1) {
                return output.toByteArray();
            }
            total += read;
            if (total > maximum) {
                throw new IOException("Слишком большой ответ сервера.");
            }
            output.write(buffer, 0, read);
        }
    }

    /**
     * Payload.Target that confines every path under root through inside.
     */
    private static final class PrivateTarget implements Payload.Target {
        private final File root;

        private PrivateTarget(File root) {
            this.root = root;
        }

        @Override
        public boolean exists(String path) throws Exception {
            return inside(root, path).exists();
        }

        @Override
        public void create(String path, InputStream input, long expectedSize, String expectedHash) throws Exception {
            File target = inside(root, path);
            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Не удалось создать папку игры.");
            }
            // An existing file is left untouched here, even if its content is stale; repair
            // corrects it afterwards.
            if (target.exists()) {
                return;
            }
            File temporary = new File(parent, ".veil-install-" + UUID.randomUUID());
            try {
                try (OutputStream output = new FileOutputStream(temporary)) {
                    Payload.copyChecked(input, output, expectedSize, expectedHash);
                }
                if (target.exists()) {
                    // Keep a target that appeared while copying.
                    return;
                }
                if (!temporary.renameTo(target)) {
                    throw new IOException("Не удалось установить файл игры.");
                }
            } finally {
                if (temporary.exists()) {
                    temporary.delete();
                }
            }
        }
    }
}
