package gg.melnonix.mobile.social.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import gg.melnonix.mobile.language.LanguageManager;
import gg.melnonix.mobile.mods.Motion;
import gg.melnonix.mobile.social.emoji.EmojiData;
import gg.melnonix.mobile.social.emoji.EmojiRecents;
import gg.melnonix.mobile.social.emoji.EmojiSearch;
import gg.melnonix.mobile.social.emoji.EmojiText;
import gg.melnonix.mobile.social.emoji.QuickReactions;
import gg.melnonix.mobile.social.emoji.StickerAnimator;
import gg.melnonix.mobile.social.emoji.StickerSet;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Owns the emoji data, loaded lazily. {@link #whenLoaded(Context, Runnable)} parses the asset off the main thread and runs
 * the waiting callbacks on the main thread once it is ready.
 *
 * <p>It also keeps {@link EmojiRecents} (persisted in shared preferences) and the bundled sticker set.</p>
 */
public final class EmojiStore {
    private static final String TAG = "ProjectsSocial";
    private static final String PREFS = "projects_emoji";
    private static final String KEY = "recents";

    /** Single-threaded: one asset read and parse at a time. */
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Written only from the main-thread post after a load and read from any thread. It is volatile
     * so a reader sees the finished object.
     */
    private static volatile EmojiData sData;
    /**
     * sLoading and WAITING are not synchronized and are cleared inside a MAIN post, so whenLoaded
     * must also be called on the main thread.
     */
    private static boolean sLoading;
    private static final List<Runnable> WAITING = new ArrayList<>();

    private static EmojiRecents sRecents;

    private EmojiStore() {}

    // ===== recents =====

    private static EmojiRecents recents(Context ctx) {
        // Read from preferences once. After that the in-memory copy is the source, and save()
        // writes it back whole. A missing key passes null to fromStored.
        if (sRecents == null) {
            sRecents = EmojiRecents.fromStored(
                    ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null));
        }
        return sRecents;
    }

    private static void save(Context ctx) {
        if (sRecents == null) {
            return;
        }
        // apply() writes in the background, and each change rewrites the whole stored string.
        ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY, sRecents.toStored()).apply();
    }

    /** The quick reaction row, built from the recents and whatever data is loaded. */
    public static List<String> quickReactions(Context ctx) {
        // sData is null until the first load finishes, so QuickReactions gets null before then.
        return QuickReactions.of(recents(ctx).emoji(), sData);
    }

    public static List<String> recentEmoji(Context ctx) {
        return recents(ctx).emoji();
    }

    public static List<String> recentStickers(Context ctx) {
        return recents(ctx).stickers();
    }

    public static void usedEmoji(Context ctx, String emoji) {
        recents(ctx).usedEmoji(emoji);
        save(ctx);
    }

    public static void usedSticker(Context ctx, String ref) {
        recents(ctx).usedSticker(ref);
        save(ctx);
    }

    public static int tone(Context ctx) {
        return recents(ctx).tone();
    }

    public static void setTone(Context ctx, int tone) {
        recents(ctx).setTone(tone);
        save(ctx);
    }

    // ===== the index =====

    /** The parsed index, or null until {@link #whenLoaded} has loaded it. */
    public static EmojiData data() {
        return sData;
    }

    /**
     * Runs {@code then} once the index for the current language is ready: at once if it already is, otherwise after the load,
     * on the main thread. Further calls during a load queue rather than each re-parsing the file.
     */
    public static void whenLoaded(Context ctx, Runnable then) {
        // The language is checked on every call, so after a language switch the next call reloads
        // the asset.
        String lang = LanguageManager.isTurkish(ctx) ? "tr" : "en";
        EmojiData current = sData;
        // Data for the other language counts as not ready, but it stays in sData until a new load
        // replaces it.
        if (current != null && current.lang().equals(lang)) {
            then.run();
            return;
        }

        WAITING.add(then);
        if (sLoading) {
            return;
        }
        sLoading = true;

        // The worker keeps only the application context, not the caller's.
        Context app = ctx.getApplicationContext();
        LOADER.execute(() -> {
            EmojiData loaded = null;
            try (InputStream in = app.getAssets().open(EmojiData.assetPath(lang))) {
                loaded = EmojiData.parse(in);
                // Prepare the search data and warm the sheet here, on the worker, rather than on first use on the UI thread.
                EmojiSearch.prepare(loaded);
                EmojiSheet.warm(loaded);
            } catch (Exception e) {
                Log.w(TAG, "emoji data not read", e);
            }
            EmojiData result = loaded;
            MAIN.post(() -> {
                // On failure sData keeps its old value, which may be null or the other language,
                // so callbacks must check data() themselves.
                sLoading = false;
                if (result != null) {
                    sData = result;
                }
                // A failed read still drains the queue.
                List<Runnable> queued = new ArrayList<>(WAITING);
                // Copied and cleared before running, so a callback that calls whenLoaded again
                // queues into the emptied list, not the one being iterated.
                WAITING.clear();
                // The language changed while this load ran, so queue the callbacks again for a load of the current language.
                if (!lang.equals(LanguageManager.isTurkish(app) ? "tr" : "en")) {
                    for (Runnable r : queued) {
                        whenLoaded(app, r);
                    }
                    return;
                }
                for (Runnable r : queued) {
                    r.run();
                }
            });
        });
    }

    // ===== big emoji =====

    /** True when {@link EmojiText} counts {@code text} as big emoji. */
    public static boolean isBigEmoji(String text) {
        return EmojiText.bigEmojiCount(text) > 0;
    }

    // ===== stickers =====

    private static StickerSet sStickers;
    private static final Map<String, Integer> DRAWABLES = new HashMap<>();

    /** The bundled sticker set, read on first use; null if it could not be read. */
    public static StickerSet stickers(Context ctx) {
        // A failed read leaves sStickers null, so the next call opens the asset again. This read
        // runs on the calling thread, not on LOADER.
        if (sStickers == null) {
            try (InputStream in = ctx.getAssets().open("stickers/pl1.json")) {
                sStickers = StickerSet.parse(in);
            } catch (Exception e) {
                Log.w(TAG, "sticker set not read", e);
            }
        }
        return sStickers;
    }

    /**
     * The drawable to show for {@code ref}, resolved by name from the bundled drawables, or 0. Cached: {@code getIdentifier}
     * is not free.
     */
    public static int stickerRes(Context ctx, String ref) {
        StickerSet set = stickers(ctx);
        StickerSet.Sticker sticker = set == null ? null : set.byRef(ref);
        if (sticker == null) {
            return 0;
        }
        Integer hit = DRAWABLES.get(sticker.drawable);
        if (hit != null) {
            return hit;
        }
        int res = ctx.getResources().getIdentifier(sticker.drawable, "drawable", ctx.getPackageName());
        // A name that is not found caches 0 as well, so it is not looked up again.
        DRAWABLES.put(sticker.drawable, res);
        return res;
    }

    /** The sticker's name in the active language. */
    public static String stickerName(Context ctx, String ref) {
        StickerSet set = stickers(ctx);
        StickerSet.Sticker sticker = set == null ? null : set.byRef(ref);
        if (sticker == null) {
            return null;
        }
        return sticker.name(LanguageManager.isTurkish(ctx) ? "tr" : "en");
    }

    /**
     * Plays {@code ref} once on {@code target}. Only that view is affected.
     *
     * <p>With motion turned off it plays only when {@code forcePlay} is set, and then in its reduced form.</p>
     */
    public static void playSticker(View target, String ref, boolean forcePlay) {
        Context ctx = target.getContext();
        StickerSet set = stickers(ctx);
        StickerSet.Sticker sticker = set == null ? null : set.byRef(ref);
        if (sticker == null) {
            return;
        }
        boolean motion = Motion.enabled(ctx);
        if (!motion && !forcePlay) {
            return;
        }
        // The last argument asks for the reduced form whenever motion is off.
        StickerAnimator.play(target, sticker.motion, !motion);
    }

    public static void stopSticker(View target) {
        StickerAnimator.cancel(target);
    }
}
