package gg.melnonix.mobile.cloud.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import gg.melnonix.mobile.content.AtomicFiles;
import gg.melnonix.mobile.social.Json;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads item atlases built from the installed game jar, building them in the background when no
 * cached one exists.
 *
 * <p>Atlases are keyed by the jar's path, its modification time and the block size. Until an
 * atlas is ready, stand-ins are returned and the waiting callers are told once it is.
 */
public final class ItemAtlases {
    private static final String TAG = "ProjectsItemArt";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** One decode at a time. */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    /**
     * Both maps are unsynchronised and are written in the main-thread callback, so art() must be
     * called on the main thread.
     */
    private static final Map<String, ItemArt> LOADED = new HashMap<>();
    private static final Map<String, List<Ready>> WAITING = new HashMap<>();

    private ItemAtlases() {
    }

    public interface Ready {
        void ready(ItemArt art);
    }

    /**
     * The art for the installed jar. Returns stand-ins when there is no jar or the builder is
     * unavailable, and also while the atlas is being loaded; {@code ready} is then called on the
     * main thread with the result.
     */
    public static ItemArt art(Context context, String chosen, int bits, Ready ready) {
        Context app = context.getApplicationContext();
        File jar = GameJars.find(app, chosen);
        // Here ready is never called.
        if (jar == null || !PlItems.available()) return ItemArt.standIns();
        int block = PlItems.blockSize(bits);
        // The modification time is part of the key, so a replaced jar gets a new bucket and a new
        // build.
        String bucket = jar.getAbsolutePath() + "|" + jar.lastModified() + "|" + block;
        ItemArt hit = LOADED.get(bucket);
        if (hit != null) return hit;
        List<Ready> waiting = WAITING.get(bucket);
        // A build for this bucket is already queued: join its waiters instead of queueing another.
        if (waiting != null) {
            if (ready != null) waiting.add(ready);
            return ItemArt.standIns();
        }
        waiting = new ArrayList<>();
        if (ready != null) waiting.add(ready);
        WAITING.put(bucket, waiting);
        final File root = cacheDir(app, jar, block);
        WORKER.execute(() -> {
            // An atlas built earlier is reused from disk before anything is rebuilt.
            ItemArt art = load(root);
            if (art == null) {
                long started = System.currentTimeMillis();
                boolean drawn = PlItems.build(jar, root, GameJars.versionOf(jar), block);
                Log.i(TAG, "atlas " + (drawn ? "drawn" : "failed")
                        + " in " + (System.currentTimeMillis() - started)
                        + " ms (block " + block + ")");
                art = drawn ? load(root) : null;
            }
            final ItemArt done = art != null ? art : ItemArt.standIns();
            MAIN.post(() -> {
                // Only real atlases are kept. After a failure the waiters are still removed, so
                // the next call tries again.
                if (done.hasAtlas()) LOADED.put(bucket, done);
                List<Ready> all = WAITING.remove(bucket);
                if (all != null) for (Ready r : all) r.ready(done);
            });
        });
        return ItemArt.standIns();
    }

    /**
     * The cache directory for this jar and block size. Other directories of the same version
     * that do not belong to this jar's modification time are deleted.
     */
    static File cacheDir(Context context, File jar, int block) {
        File base = new File(context.getCacheDir(), "items");
        String version = GameJars.versionOf(jar);
        // For example, "1.20.1-r6-b32-" followed by the jar's modification time.
        String prefix = version + "-r6-b";
        String name = prefix + block + "-" + jar.lastModified();
        File[] old = base.listFiles();
        if (old != null) for (File file : old) {
            // Keep this jar's atlases at any block size.
            boolean keep = file.getName().startsWith(prefix)
                    && file.getName().endsWith("-" + jar.lastModified());
            // Directories of this version from another modification time or another prefix are
            // deleted.
            if (file.getName().startsWith(version + "-") && !keep) deleteTree(file);
        }
        return new File(base, name);
    }

    private static ItemArt load(File root) {
        File index = new File(root, "index.json");
        File atlas = new File(root, "atlas.png");
        // If either file is missing, the cache reads as absent and the atlas is rebuilt.
        if (!index.isFile() || !atlas.isFile()) return null;
        try {
            ItemIndex decoded = ItemIndex.read(Json.parseObject(new String(
                    AtomicFiles.read(index, 4 * 1024 * 1024L), StandardCharsets.UTF_8)));
            if (decoded == null) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Unscaled, the atlas keeps its stored pixel size, so the index's rects point at the
            // right pixels.
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap png = BitmapFactory.decodeFile(atlas.getAbsolutePath(), options);
            return png == null ? null : new ItemArt(png, decoded);
        } catch (Exception e) {
            Log.w(TAG, "unreadable atlas", e);
            return null;
        }
    }

    /** Best effort. */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }
}
