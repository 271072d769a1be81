package gg.melnonix.mobile.accounts;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import gg.melnonix.mobile.ProjectsContent;
import gg.melnonix.mobile.content.AtomicFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.telvira.pojavlaunch.Tools;

/**
 * Caches the skin head shown for an account. The face is cropped from the
 * player's downloaded skin with SkinFace; a player without a downloaded skin
 * falls back to the default skin found in the installed client jars.
 */
public final class AccountHeads {
    private static final String TAG = "AccountHeads";

    private static final int HEAD_PIXELS = 96;
    private static final int MAX_TEXTURE_BYTES = 2 * 1024 * 1024;

    /** Only the newest client jars are searched for a default skin. */
    private static final int MAX_JARS = 12;

    /** Default heads are attempted at most once per minute per account. */
    private static final long RETRY_MS = 60_000L;

    /**
     * Time of the last failed default-head attempt per account, guarded by locking the map itself.
     * A success removes the entry, so only accounts that keep failing stay in it.
     */
    private static final Map<UUID, Long> MISSED = new HashMap<>();

    private AccountHeads() {}

    /** Download an account's skin and cache its head. Network errors return
     *  false without a retry marker. */
    public static boolean saveFromTexture(String undashedUuid, File output) {
        String urlSpec = SkinFace.mojangTextureUrl(undashedUuid);
        if (urlSpec == null) return false;

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urlSpec).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setRequestProperty("User-Agent", ProjectsContent.userAgent());
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            byte[] skin;
            try (InputStream in = connection.getInputStream()) {
                skin = AtomicFiles.readBounded(in, MAX_TEXTURE_BYTES);
            }
            return save(skin, output);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "skin not downloaded", e);
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** Seed a default-skin head from the installed client jars, throttled
     *  per account. */
    public static boolean saveDefault(UUID uuid, File output) {
        long now = System.currentTimeMillis();
        synchronized (MISSED) {
            Long last = MISSED.get(uuid);
            // A failure less than RETRY_MS ago skips the jar scan, which opens up to MAX_JARS zip
            // files.
            if (last != null && now - last < RETRY_MS) return false;
        }
        // The scan runs outside the lock so one slow account does not block the others. Two calls
        // for the same account can therefore both scan.
        boolean saved = saveDefault(SkinFace.defaultSkin(uuid), output);
        synchronized (MISSED) {
            // A failure stores the time taken before the scan, so the one-minute wait starts from
            // when the attempt began.
            if (saved) MISSED.remove(uuid);
            else MISSED.put(uuid, now);
        }
        return saved;
    }

    private static boolean saveDefault(SkinFace.DefaultSkin skin, File output) {
        for (File jar : clientJars()) {
            // Each jar is closed before the next is opened. A jar without the entry, or whose
            // image does not decode or crop, falls through to the next.
            try (ZipFile zip = new ZipFile(jar)) {
                ZipEntry entry = zip.getEntry(skin.jarEntry());
                if (entry == null) continue;
                byte[] png;
                try (InputStream in = zip.getInputStream(entry)) {
                    png = AtomicFiles.readBounded(in, MAX_TEXTURE_BYTES);
                }
                // If this jar's skin cannot be cropped, try the next jar.
                if (save(png, output)) return true;
            } catch (IOException | RuntimeException ignored) {
                // Unreadable jar - try the next one.
            }
        }
        return false;
    }

    /**
     * Crops the face out of the skin, scales it to HEAD_PIXELS and writes it
     * as PNG through a temporary file.
     */
    private static boolean save(byte[] png, File output) throws IOException {
        // decodeByteArray returns null for bytes that are not an image. That counts as "not
        // saved", not as an error.
        Bitmap skin = BitmapFactory.decodeByteArray(png, 0, png.length);
        if (skin == null) return false;
        try {
            int width = skin.getWidth();
            int height = skin.getHeight();
            int[] pixels = new int[width * height];
            skin.getPixels(pixels, 0, width, 0, 0, width, height);
            int[] face = SkinFace.face(pixels, width, height);
            if (face == null) return false;
            int faceSize = SkinFace.faceSize(width);
            Bitmap cropped = Bitmap.createBitmap(face, faceSize, faceSize, Bitmap.Config.ARGB_8888);
            // Filtering is off, so each skin pixel scales up as a hard-edged block instead of
            // being blurred.
            Bitmap scaled = Bitmap.createScaledBitmap(cropped, HEAD_PIXELS, HEAD_PIXELS, false);
            File parent = output.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("cannot create " + parent);
            }
            // The PNG is written next to the output and then renamed, so the output file never
            // holds a half-written image.
            File temp = new File(output.getPath() + ".tmp");
            boolean written = false;
            try (OutputStream out = new FileOutputStream(temp)) {
                written = scaled.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            if (!written) {
                temp.delete();
                throw new IOException("cannot write " + output);
            }
            if (!temp.renameTo(output)) {
                temp.delete();
                throw new IOException("cannot write " + output);
            }
            // createScaledBitmap can hand back its source when the size already matches. Only a
            // distinct copy is recycled here, so cropped is not recycled twice.
            if (scaled != cropped) scaled.recycle();
            cropped.recycle();
            return true;
        } finally {
            skin.recycle();
        }
    }

    /** The newest installed client jars, newest first, at most MAX_JARS. */
    private static List<File> clientJars() {
        List<File> jars = new ArrayList<>();
        // With no versions directory the list is empty and saveDefault returns false.
        if (Tools.DIR_HOME_VERSION == null) return jars;
        File[] versions = new File(Tools.DIR_HOME_VERSION).listFiles(File::isDirectory);
        if (versions == null) return jars;
        for (File version : versions) {
            // A client jar is expected at <version>/<version>.jar. Folders without one are
            // skipped.
            File jar = new File(version, version.getName() + ".jar");
            if (jar.isFile()) jars.add(jar);
        }
        Collections.sort(jars, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        // When there are more than twelve jars, the oldest by modification time are never
        // searched.
        if (jars.size() > MAX_JARS) jars = jars.subList(0, MAX_JARS);
        return jars;
    }

}
