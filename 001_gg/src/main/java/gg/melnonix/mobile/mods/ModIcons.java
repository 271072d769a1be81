package gg.melnonix.mobile.mods;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import gg.melnonix.mobile.ProjectsContent;
import gg.melnonix.mobile.content.AtomicFiles;
import gg.melnonix.mobile.content.ContentPaths;
import gg.melnonix.mobile.content.Hashes;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads mod icons for display cells.
 *
 * <ul>
 *   <li>On-disk copies are named by the SHA-256 of the URL.</li>
 *   <li>Downloads are bounded and HTTPS-validated after redirects.</li>
 *   <li>Decoding samples to the cell size instead of keeping full-resolution art.</li>
 *   <li>Decoded bitmaps live in a memory-budgeted cache.</li>
 * </ul>
 *
 * <p>A recycled {@link ImageView} never keeps a stale icon: binding starts with the URL in its
 * tag, network work completes on a bounded pool, and delivery rechecks that tag.</p>
 */
final class ModIcons {

    /**
     * Byte cap handed to both the network read and the disk-cache read: 1_048_576 bytes is 1 MiB.
     */
    private static final long MAX_ICON_BYTES = 1_048_576;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * At most three fetches run at once, so a fast scroll queues work instead of opening a
     * connection per cell.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

    /** Decoded-bitmap memory cache, budgeted at 4 MiB of bitmap bytes. */
    private static final LruCache<String, Bitmap> MEMORY = new LruCache<String, Bitmap>(4 << 20) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // The cache is sized in bitmap bytes, so the 4 << 20 (4,194,304) budget limits memory,
            // not entry count; a 128x128 ARGB_8888 icon counts as 65,536.
            return value.getByteCount();
        }
    };

    private ModIcons() {}

    /**
     * Show the mod's icon in {@code image}, falling back to {@code placeholder}, which keeps a
     * tile's layout still when the icon cannot be shown.
     */
    static void load(Context context, String url, ImageView image, View placeholder,
                     int targetPx, boolean animate) {
        // Bindings are recycled, so cancel any fade left over from this cell's previous icon;
        // completions below install their own end action.
        image.animate().cancel();
        // The tag is cleared too, so a fetch still running for this view's previous URL fails the
        // tag check when it delivers.
        if (url == null || !ContentPaths.isHttpsUrl(url)) {
            image.setTag(null);
            image.setImageDrawable(null);
            image.setVisibility(View.INVISIBLE);
            placeholder.setVisibility(View.VISIBLE);
            return;
        }
        // The tag is set before any async work starts, because delivery compares against it.
        image.setTag(url);

        Bitmap cached = MEMORY.get(url);
        if (cached != null) {
            // A memory hit shows at once, with no fade.
            show(image, placeholder, cached, false);
            return;
        }
        // Drops the previous cell's bitmap so it can't show while this URL loads.
        image.setImageDrawable(null);
        image.setVisibility(View.INVISIBLE);
        placeholder.setVisibility(View.VISIBLE);

        // The directory is resolved here, so the worker never reads the Context.
        File directory = new File(context.getApplicationContext().getCacheDir(), "projects-icons");
        EXECUTOR.execute(() -> {
            Bitmap decoded = null;
            try {
                decoded = fetch(directory, url, targetPx);
            } catch (IOException | RuntimeException ignored) {
                // No icon beats a broken list row.
            }
            if (decoded != null) {
                // Cached even if the view has since been rebound, so the next bind of this URL
                // hits memory.
                MEMORY.put(url, decoded);
            }
            final Bitmap ready = decoded;
            MAIN.post(() -> {
                // A failed fetch leaves the placeholder showing. A tag mismatch means the view now
                // shows another URL, so its icon must not be touched.
                if (ready == null || !url.equals(image.getTag())) return;
                show(image, placeholder, ready, animate);
            });
        });
    }

    /**
     * The icon itself fades in; the placeholder stays in layout and disappears only at the
     * fade's end.
     */
    private static void show(ImageView image, View placeholder, Bitmap bitmap, boolean fadeIn) {
        image.setImageBitmap(bitmap);
        image.setVisibility(View.VISIBLE);
        // When no fade is wanted or animations are off, the placeholder hides immediately.
        if (!fadeIn || !Motion.enabled(image.getContext())) {
            image.setAlpha(1f);
            placeholder.setVisibility(View.INVISIBLE);
            return;
        }
        image.setAlpha(0f);
        image.animate().alpha(1f).setDuration(180).setInterpolator(Motion.EASE_OUT)
                .withEndAction(() -> placeholder.setVisibility(View.INVISIBLE)).start();
    }

    private static Bitmap fetch(File directory, String url, int targetPx) throws IOException {
        // The file name is the hex SHA-256 of the URL's UTF-8 bytes, so every URL maps to a
        // fixed-length name with no path characters.
        File cached = new File(directory, Hashes.sha256Hex(url.getBytes(StandardCharsets.UTF_8)));
        byte[] bytes;
        // A disk hit skips the network. The result is still decoded and may be null.
        if (cached.isFile()) {
            bytes = AtomicFiles.read(cached, MAX_ICON_BYTES);
        } else {
            // Redirects are followed; the final URL is re-validated below.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setConnectTimeout(8_000);
                connection.setReadTimeout(15_000);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("User-Agent", ProjectsContent.userAgent());
                // A non-200 response, or a redirect chain that ends off HTTPS, yields null and
                // writes nothing to disk.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                        || !ContentPaths.isHttpsUrl(connection.getURL().toString())) {
                    return null;
                }
                try (InputStream input = connection.getInputStream()) {
                    bytes = AtomicFiles.readBounded(input, MAX_ICON_BYTES);
                }
            } finally {
                connection.disconnect();
            }
            if (decode(bytes, targetPx) == null) return null;  // don't cache what cannot be shown
            AtomicFiles.write(cached, bytes);
        }
        // Null when the bytes do not decode.
        return decode(bytes, targetPx);
    }

    private static Bitmap decode(byte[] bytes, int targetPx) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        // Bytes that are not an image leave the bounds at zero or below.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        int sample = 1;
        // The sample doubles while halving again keeps the short side at or above the target. For
        // a 512x512 image and target 96: 256≥96 gives 2, 128≥96 gives 4, 64<96 stops, so the icon
        // decodes at 128px, never below the target. Math.max(1, targetPx) keeps a zero or negative
        // target from looping forever.
        while (Math.min(bounds.outWidth, bounds.outHeight) / (sample * 2) >= Math.max(1, targetPx)) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }
}
