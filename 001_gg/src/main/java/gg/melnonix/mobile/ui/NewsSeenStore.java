package gg.melnonix.mobile.ui;

import android.content.Context;
import android.content.SharedPreferences;

import gg.melnonix.mobile.content.NewsFeed;
import gg.melnonix.mobile.content.NewsSeen;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-global owner of {@link NewsSeen}: the one place that reads and
 * writes its prefs. Listeners are run after every change.
 */
public final class NewsSeenStore {

    private static final String PREFS = "projects_news_seen";
    private static final String KEY = "state";

    /**
     * Cached for the process; the prefs are read only on the first get.
     */
    private static NewsSeen sSeen;
    private static final List<Runnable> sListeners = new ArrayList<>();

    private NewsSeenStore() {
    }

    /** Reads the state, starting the clock the first time it is ever asked. */
    public static NewsSeen get(Context context) {
        if (sSeen == null) {
            NewsSeen loaded = NewsSeen.fromJson(
                    prefs(context).getString(KEY, null));
            sSeen = loaded.start(System.currentTimeMillis());
            // Saves only when start returned a different instance.
            if (sSeen != loaded) {
                save(context);
            }
        }
        return sSeen;
    }

    /** Records that the post was opened. */
    public static void markRead(Context context, NewsFeed.NewsItem item) {
        update(context, get(context).markRead(item.id, System.currentTimeMillis()));
    }

    /** Advances the state to the newest publish time in {@code items}. */
    public static void advance(Context context, List<NewsFeed.NewsItem> items) {
        // An empty list changes nothing, and newestPublished is never called on it.
        if (items.isEmpty()) {
            return;
        }
        update(context, get(context)
                .advance(NewsSeen.newestPublished(items), System.currentTimeMillis()));
    }

    public static void addListener(Runnable listener) {
        // A listener added twice runs twice. remove takes out one copy.
        sListeners.add(listener);
    }

    public static void removeListener(Runnable listener) {
        sListeners.remove(listener);
    }

    private static void update(Context context, NewsSeen updated) {
        // An identical instance skips the write and does not notify listeners.
        if (updated == sSeen) {
            return;
        }
        sSeen = updated;
        save(context);
        // Iterate a copy so listeners may add or remove themselves.
        for (Runnable listener : new ArrayList<>(sListeners)) {
            listener.run();
        }
    }

    private static void save(Context context) {
        // apply writes asynchronously. sSeen already holds the new state, so later gets see it at
        // once.
        prefs(context).edit().putString(KEY, sSeen.toJson()).apply();
    }

    private static SharedPreferences prefs(Context context) {
        // Looked up through the application context, so every caller reaches the same prefs file.
        return context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
