/*
 * Resolves a social profile to one face source (a bundled preset asset, a Minecraft texture or a
 * Discord avatar) and delivers the decoded bitmap through a callback. load checks the memory cache
 * first, then a ten-minute failure record, then joins any fetch already in flight for the same
 * key, and only otherwise starts a background fetch. For remote sources, the fetch fills a file
 * cache under the app cache directory before decoding. A task posted to the main looper stores
 * each result and runs the waiting callbacks.
 */
package gg.melnonix.mobile.social.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import gg.melnonix.mobile.ProjectsContent;
import gg.melnonix.mobile.accounts.AccountHeads;
import gg.melnonix.mobile.content.AtomicFiles;
import gg.melnonix.mobile.social.SocialModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads Social faces from bundled assets, Minecraft textures or Discord avatars.
 * A bounded memory cache prevents repeated work while scrolling.
 */
public final class SocialFaces {
    private static final String TAG = "ProjectsSocial";
    /**
     * Upper limit in bytes (512 KiB) passed to the bounded read of a Discord download.
     */
    private static final int MAX_BYTES = 512 * 1024;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Two worker threads do the asset reads, downloads and decodes, and MAIN carries the results
     * back.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(2);
    /**
     * The 6 MiB budget counts pixel bytes, because sizeOf returns each bitmap's byte count rather
     * than 1 per entry.
     */
    private static final LruCache<String, Bitmap> MEMORY =
            new LruCache<String, Bitmap>(6 * 1024 * 1024) {
                @Override protected int sizeOf(String key, Bitmap face) {
                    return face.getByteCount();
                }
            };
    /**
     * Callbacks for keys whose fetch is in flight, so a second request for the same key is queued
     * rather than fetched again. It is touched only in load and in load's main-looper task.
     */
    private static final Map<String, List<Callback>> WAITING = new HashMap<>();
    /**
     * Time of the last failed fetch for each key, used to hold back retries for ten minutes.
     */
    private static final Map<String, Long> FAILED = new HashMap<>();

    private SocialFaces() {}

    public interface Callback { void onFace(Bitmap face, boolean pixelArt); }

    /**
     * The key serves as the memory-cache key and, after sanitizing, as the disk file name. source
     * sets at most one of asset and url.
     */
    static final class Source {
        final String key;
        final boolean pixelArt;
        final String asset;
        final String url;
        Source(String key, boolean pixelArt, String asset, String url) {
            this.key = key;
            this.pixelArt = pixelArt;
            this.asset = asset;
            this.url = url;
        }
    }

    /**
     * Sources are tried in the order preset, texture hash, Discord. For example, a profile with id
     * 42 and neither a preset nor a texture, and no avatar hash, gets key dc-42-default. A changed
     * avatar hash therefore yields a new key.
     */
    static Source source(SocialModel.Profile profile) {
        String preset = profile.presetSlug();
        if (preset != null) {
            return new Source("preset-" + preset, false, "avatars/" + preset + ".webp", null);
        }
        String texture = profile.textureHash();
        if (texture != null) {
            return new Source("mc-" + texture, true, null,
                    "https://textures.minecraft.net/texture/" + texture);
        }
        String discord = profile.discordAvatarUrl(128);
        String avatarHash = profile.avatarHash == null ? "default" : profile.avatarHash;
        return new Source("dc-" + profile.id + "-" + avatarHash,
                false, null, discord);
    }

    static Bitmap cached(SocialModel.Profile profile) {
        return MEMORY.get(source(profile).key);
    }

    static boolean pixelArt(SocialModel.Profile profile) {
        return source(profile).pixelArt;
    }

    public static void load(Context context, SocialModel.Profile profile, Callback callback) {
        Source source = source(profile);
        // Only the Discord branch can set neither field, when discordAvatarUrl returns null. The
        // callback then receives null at once.
        if (source.asset == null && source.url == null) {
            callback.onFace(null, source.pixelArt);
            return;
        }
        Bitmap hit = MEMORY.get(source.key);
        // Cache hits and recent failures call back synchronously on the caller's thread, not
        // through MAIN.
        if (hit != null) { callback.onFace(hit, source.pixelArt); return; }
        Long until = FAILED.get(source.key);
        // For example, a failure recorded nine minutes ago returns null here, while after 600000
        // ms a new fetch is allowed.
        if (until != null && System.currentTimeMillis() - until < 10L * 60L * 1000L) {
            callback.onFace(null, source.pixelArt); return;
        }
        List<Callback> queue = WAITING.get(source.key);
        if (queue != null) { queue.add(callback); return; }
        List<Callback> added = new ArrayList<>();
        added.add(callback);
        WAITING.put(source.key, added);
        Context app = context.getApplicationContext();
        IO.execute(() -> {
            Bitmap result;
            try {
                result = fetch(app, source);
            } catch (RuntimeException | OutOfMemoryError e) {
                /* A failed decode is reported as no face instead of crashing. */
                Log.w(TAG, "face not drawn", e);
                result = null;
            }
            final Bitmap loaded = result;
            // The cache update and the callbacks run on the main thread, so every caller queued
            // for this key gets the same bitmap or null.
            MAIN.post(() -> {
                if (loaded != null) MEMORY.put(source.key, loaded);
                else FAILED.put(source.key, System.currentTimeMillis());
                List<Callback> done = WAITING.remove(source.key);
                if (done != null) for (Callback one : done) one.onFace(loaded, source.pixelArt);
            });
        });
    }

    private static Bitmap fetch(Context context, Source source) {
        if (source.asset != null) {
            try (InputStream input = context.getAssets().open(source.asset)) {
                return BitmapFactory.decodeStream(input);
            } catch (IOException ignored) {
                return null;
            }
        }
        if (source.url == null) {
            return null;
        }
        File directory = new File(context.getCacheDir(), "social-faces");
        // Characters other than letters, digits, underscore and hyphen become underscores, so key
        // dc-42-a.b maps to dc-42-a_b.png.
        String safe = source.key.replaceAll("[^A-Za-z0-9_-]", "_");
        File file = new File(directory, safe + ".png");
        // An existing file is decoded directly, with no new download.
        if (!file.isFile()) {
            // AccountHeads.saveFromTexture writes texture sources, and download writes the others;
            // both return a success flag.
            boolean ok = source.pixelArt
                    ? AccountHeads.saveFromTexture(source.url, file)
                    : download(source.url, file);
            if (!ok) return null;
        }
        // decodeFile gives null for an unreadable file, and load records that as a failure.
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    private static boolean download(String address, File file) {
        // Only Discord CDN addresses are fetched, and redirects are not followed, so the host
        // checked here is the one contacted.
        if (!address.startsWith("https://cdn.discordapp.com/")) {
            return false;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", ProjectsContent.userAgent());
            // Any status other than 200, redirects included, counts as failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            byte[] bytes;
            try (InputStream input = connection.getInputStream()) {
                bytes = AtomicFiles.readBounded(input, MAX_BYTES);
            }
            // The bytes are decoded only to confirm that they form an image. The bitmap is
            // recycled because fetch decodes the saved file later.
            Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (decoded == null) {
                return false;
            }
            decoded.recycle();
            File directory = file.getParentFile();
            if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
                return false;
            }
            // Writing to a .tmp file and then renaming keeps a half-written download from
            // appearing under the final name, which fetch treats as a complete cache entry.
            File partial = new File(file.getPath() + ".tmp");
            try (OutputStream output = new FileOutputStream(partial)) {
                output.write(bytes);
            }
            return partial.renameTo(file);
        } catch (IOException | RuntimeException failure) {
            /* Network and file failures are logged and treated as no picture. */
            Log.i(TAG, "Discord picture not downloaded: " + failure.getClass().getSimpleName());
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
