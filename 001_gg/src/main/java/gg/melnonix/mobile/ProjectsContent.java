package gg.melnonix.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import gg.melnonix.mobile.content.ContentException;
import gg.melnonix.mobile.content.ContentRepository;
import gg.melnonix.mobile.content.ContentSources;
import gg.melnonix.mobile.content.ContentStore;
import gg.melnonix.mobile.content.FeedRepository;
import gg.melnonix.mobile.content.FeedSettings;
import gg.melnonix.mobile.content.FeedSnapshot;
import gg.melnonix.mobile.content.FeedStore;
import gg.melnonix.mobile.content.HttpFetcher;
import gg.melnonix.mobile.content.IndexVerifier;
import gg.melnonix.mobile.content.MediaRef;
import gg.melnonix.mobile.content.NewsFeed;
import gg.melnonix.mobile.content.Snapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide access to the launcher's managed content (catalog + news).
 *
 * <p>The UI asks this class for the current {@link Snapshot}, and this class is where the refresh
 * policy lives (when to fetch, what to fetch, what survives a failure).</p>
 *
 * <p>Refresh policy:</p>
 * <ul>
 *   <li>On start, the cache is served immediately; a network refresh follows in the background.</li>
 *   <li>A failed feed refresh is logged and never thrown into the UI.</li>
 *   <li>Unless forced, a refresh is skipped within {@link #MINIMUM_INTERVAL_MS} of the last
 *       attempt.</li>
 * </ul>
 */
public final class ProjectsContent {
  /** A refresh attempt inside this window since the last attempt is skipped. */
  private static final long MINIMUM_INTERVAL_MS = 60_000L;
  private static final String TAG = "ProjectsContent";

  /** Listener callbacks arrive on the main thread. */
  public interface Listener {
    void onContent(Snapshot snapshot, boolean refreshing);
  }

  /** Cover callbacks arrive on the main thread; null means unavailable. */
  public interface CoverCallback {
    void onCover(Bitmap bitmap);
  }

  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

  private static volatile Snapshot currentSnapshot;
  private static volatile long lastAttemptAt;
  private static boolean refreshing;
  private static ContentRepository repository;
  private static ContentSources sources;
  private static FeedRepository feedRepository;
  private static final ExecutorService MEDIA_EXECUTOR = Executors.newFixedThreadPool(2);

  private static final String DEBUG_OVERRIDE_FILE = "projects-debug.json";
  private static final List<Listener> listeners = new ArrayList<>();

  private ProjectsContent() {
  }

  /** Shared so the verifier and its cache are built once. */
  public static synchronized ContentRepository repository(Context context) {
    if (repository == null) {
      Context app = context.getApplicationContext();
      sources = sources(app);
      IndexVerifier verifier;
      try {
        verifier = new IndexVerifier(sources.trustedKeys);
      } catch (ContentException bad) {
        // Bundled keys that do not parse are a build defect, not a runtime condition.
        throw new IllegalStateException("content keys are invalid", bad);
      }
      // Override installs use their own directory, so their content never mixes with the
      // production cache.
      repository = new ContentRepository(
          new ContentStore(new java.io.File(app.getFilesDir(),
              sources.override ? "projects-content-debug" : "projects-content")),
          new HttpFetcher.UrlConnection(userAgent()),
          verifier,
          sources.mirrors,
          System::currentTimeMillis);
    }
    return repository;
  }


  /** Shared so the feed cache is built once. */
  public static synchronized FeedRepository feedRepository(Context context) {
    if (feedRepository == null) {
      // This sets sources, which the directory choice below reads.
      repository(context); // keys and overrides are configured together
      java.io.File dir = new java.io.File(context.getApplicationContext().getFilesDir(),
          sources.override ? "projects-feed-debug" : "projects-feed");
      feedRepository = new FeedRepository(
          new FeedStore(dir), new HttpFetcher.UrlConnection(userAgent()), System::currentTimeMillis);
    }
    return feedRepository;
  }

  /** Where this install reads from. */
  public static synchronized ContentSources contentSources(Context context) {
    repository(context); // ensure configured
    return sources;
  }

  /** Feed settings for the snapshot's configuration, or null without a snapshot. */
  private static FeedSettings feedSettings(Snapshot snapshot) {
    if (snapshot == null) {
      return null;
    }
    // sources is assigned by repository(), and every path here has called that first.
    return FeedSettings.of(snapshot.config, sources);
  }

  private static ContentSources sources(Context context) {
    // The production sources, unless the debug file in the app's files directory names others.
    return ContentSources.read(new java.io.File(context.getFilesDir(), DEBUG_OVERRIDE_FILE));
  }

  public static String userAgent() {
    return "ProjectsLauncher-Android/0.5.7";
  }

  /** Add a listener; it receives the current snapshot immediately. */
  public static void addListener(Listener listener) {
    listeners.add(listener);
    // The first call can receive null while nothing has loaded yet.
    listener.onContent(currentSnapshot, refreshing);
  }

  public static void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  /** The current snapshot, or null before the first load resolves. */
  public static Snapshot current() {
    return currentSnapshot;
  }

  /** Attaches the cached feed, if any, to the snapshot. */
  private static Snapshot withCachedFeed(FeedRepository feed, Snapshot snapshot) {
    FeedSettings settings = feedSettings(snapshot);
    FeedSnapshot cached = null;
    if (settings != null) {
      try {
        cached = feed.loadCached(settings);
      } catch (RuntimeException unusable) {
        // The feed is optional; a cache it cannot read must never block the catalog.
        Log.w(TAG, "ignoring the news feed cache", unusable);
      }
    }
    return snapshot.withFeed(cached);
  }

  /**
   * Start loading from cache (once), then refresh in the background. The network result then
   * replaces the current snapshot.
   */
  public static void refresh(Context context, boolean force) {
    // refreshing is cleared only by the posted main-thread callback, so calls made during a
    // refresh are dropped rather than queued.
    if (refreshing || (!force && currentSnapshot != null && isRecent())) {
      return;
    }
    ContentRepository repo = repository(context);
    FeedRepository feed = feedRepository(context);
    // Only the very first refresh reads the disk cache; later ones go straight to the network.
    boolean loadCached = currentSnapshot == null;
    refreshing = true;
    notifyListeners();

    EXECUTOR.execute(() -> {
      boolean useBackgroundFeed = false;

      if (loadCached) {
        Snapshot cached = repo.loadCached();
        if (cached.hasContent()) {
          cached = withCachedFeed(feed, cached);
        }
        // A fresh feed is only awaited when the disk held nothing to show.
        useBackgroundFeed = !cached.hasContent();
        Snapshot seed = cached;
        MAIN.post(() -> {
          // A network result that already arrived must not be overwritten by a slower disk read,
          // and content that never arrived is never replaced by nothing.
          if (currentSnapshot == null && seed.hasContent()) {
            currentSnapshot = seed;
            notifyListeners();
          }
        });
      }

      Snapshot fresh = repo.refresh();
      Snapshot current;
      if (fresh.lastError != null) {
        Log.i(TAG, "content refresh failed: " + fresh.lastError);
      }

      current = withCachedFeed(feed, fresh);
      // An offline result fetches no news; only the cached feed stays attached.
      FeedSettings settings = current.offline ? null : feedSettings(current);
      java.util.concurrent.Future<FeedSnapshot> feedWork = null;
      if (useBackgroundFeed && settings != null && current.feed == null) {
        // With nothing cached, give fresh news a brief chance to be in the first frame; a stalled
        // request still cannot hold the first result back for long.
        FeedSettings waitSettings = settings;
        feedWork = FEED_EXECUTOR.submit(() -> feed.refresh(waitSettings));
        // On a timeout the request keeps running, and refreshFeed picks up its result later.
        FeedSnapshot quickFeed = await(feedWork, FIRST_FEED_WAIT_MS);
        if (quickFeed != null && quickFeed.feed != null) {
          current = current.withFeed(quickFeed);
        }
      }
      // This records the attempt whether it succeeded or not, so failures are also throttled.
      lastAttemptAt = System.currentTimeMillis();

      Snapshot done = current;
      MAIN.post(() -> {
        currentSnapshot = done;
        refreshing = false;
        notifyListeners();
      });

      if (current.offline) {
        return;
      }
      refreshFeed(feed, current, feedWork);
    });
  }

  private static final long FIRST_FEED_WAIT_MS = 1_200L;
  /**
   * This is kept apart from EXECUTOR because the refresh task waits on the feed future from that
   * single thread, and a task submitted to the same thread could not start until the wait ended.
   */
  private static final ExecutorService FEED_EXECUTOR = Executors.newSingleThreadExecutor();

  private static FeedSnapshot await(java.util.concurrent.Future<FeedSnapshot> pending,
      long timeoutMs) {
    try {
      return pending.get(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS);
    } catch (java.util.concurrent.TimeoutException ignored) {
      return null;
    } catch (InterruptedException ignored) {
      Thread.currentThread().interrupt();
      return null;
    } catch (java.util.concurrent.ExecutionException unusable) {
      Log.w(TAG, "news feed refresh failed", unusable.getCause());
      return null;
    }
  }

  /** A feed failure only leaves the news section in its own previous state. */
  private static void refreshFeed(FeedRepository feed, Snapshot base,
      java.util.concurrent.Future<FeedSnapshot> inFlight) {
    try {
      FeedSettings settings = feedSettings(base);
      if (settings == null) {
        // Without feed settings, the feed's cache is dropped too.
        if (feed.hasCache()) {
          // A feed cache left behind without settings is deleted rather than kept.
          feed.clear();
        }
        return;
      }
      // This reuses the request started for the first frame instead of fetching twice. EXECUTOR
      // stays busy until it finishes, so the next refresh task queues behind it.
      FeedSnapshot news = inFlight == null ? null : await(inFlight, Long.MAX_VALUE);
      // A null result also covers a failed or interrupted wait, and those fall back to a fresh
      // request.
      if (news == null) {
        news = feed.refresh(settings);
      }
      if (news.lastError != null) {
        Log.i(TAG, "news feed refresh failed: " + news.lastError);
      }
      if (news.feed != null && !news.feed.problems.isEmpty()) {
        Log.w(TAG, "news feed entries dropped or repaired: " + news.feed.problems);
      }
      // Files are prepared off the main thread; the current snapshot is swapped in one step.
      int downloaded = feed.prefetch(news, System.currentTimeMillis());
      // -1 stands for no feed in the base snapshot, so the first feed that arrives always counts
      // as a change.
      boolean sequenceChanged = news.sequence() != (base.feed == null ? -1L : base.feed.sequence());
      if (sequenceChanged || downloaded != 0) {
        // A result without a feed detaches the news section instead of attaching an empty
        // snapshot.
        FeedSnapshot preparedNews = news.feed == null ? null : news;
        MAIN.post(() -> {
          Snapshot updated = currentSnapshot;
          // The reference comparison drops news prepared for a configuration that a newer snapshot
          // has since replaced.
          if (updated != null && updated.config == base.config) {
            currentSnapshot = updated.withFeed(preparedNews);
            notifyListeners();
          }
        });
      }
    } catch (RuntimeException problem) {
      // An optional feed and its images must never take the launcher down.
      Log.w(TAG, "news feed refresh failed", problem);
    }
  }

  /**
   * Synchronous counterpart of {@link #refresh}. It blocks the calling thread while fetching, so
   * it is meant for background threads.
   */
  public static Snapshot latestBlocking(Context context) {
    Snapshot current = currentSnapshot;
    // An online snapshot is returned regardless of age. An offline one is returned only within the
    // minimum interval, and after that a blocking fetch is tried again.
    if (current != null && (!current.offline || isRecent())) {
      return current;
    }
    Snapshot fresh = repository(context).refresh();
    Snapshot result = withCachedFeed(feedRepository(context), fresh);
    lastAttemptAt = System.currentTimeMillis();
    MAIN.post(() -> {
      // An offline result only fills an empty slot; it never replaces an earlier snapshot.
      if (result.offline && currentSnapshot != null) {
        return; // an earlier result wins over a fresh offline one
      }
      currentSnapshot = result;
      notifyListeners();
    });
    return result;
  }

  private static boolean isRecent() {
    return System.currentTimeMillis() - lastAttemptAt < MINIMUM_INTERVAL_MS;
  }

  private static void notifyListeners() {
    // The copy lets a listener add or remove listeners from inside its callback.
    for (Listener listener : new ArrayList<>(listeners)) {
      listener.onContent(currentSnapshot, refreshing);
    }
  }

  // -- cover pixels ---------------------

  private static String coverKey(String fileName, int side) {
    // The size is part of the key, so "a.jpg@256" and "a.jpg@512" are cached separately.
    return fileName + "@" + side;
  }

  /** Decoded covers keyed by file name and display size, kept for the process. */
  private static final LruCache<String, Bitmap> COVERS = new LruCache<String, Bitmap>(24 << 20) {
    @Override
    protected int sizeOf(String key, Bitmap cover) {
      return cover.getByteCount();
    }
  };

  public static Bitmap memoryCover(String fileName, int side) {
    return COVERS.get(coverKey(fileName, side));
  }

  /**
   * Load and decode a news cover off the main thread and hand the pixels back on it; null when
   * the cover is unavailable.
   */
  public static void loadNewsCover(Context context, Snapshot snapshot,
      NewsFeed.NewsItem item, int side, CoverCallback callback) {
    MediaRef ref = item.cover == null ? null : item.cover.displayImage();
    if (ref == null || !ref.isValid()) {
      // This path calls back directly on the caller's thread, without a post.
      callback.onCover(null);
      return;
    }
    ContentRepository content = repository(context);
    FeedRepository feed = feedRepository(context);
    FeedSnapshot news = snapshot.feed;
    MEDIA_EXECUTOR.execute(() -> {
      Bitmap bitmap = null;
      try {
        java.io.File file;
        if (item.fromFeed()) {
          if (news == null || news.feed == null) {
            // Thrown so that a missing feed takes the same unavailable path as other missing
            // media.
            throw new ContentException(ContentException.Kind.INVALID, "no feed");
          }
          file = feed.media(news, ref);
        } else {
          file = content.media(snapshot, ref);
        }
        bitmap = decode(file, side);
      } catch (ContentException unavailable) {
        // Anything not available simply is not shown.
        Log.i(TAG, "cover unavailable: " + unavailable);
      } catch (RuntimeException | OutOfMemoryError problem) {
        Log.w(TAG, "cover could not be decoded", problem);
      }
      Bitmap result = bitmap;
      MAIN.post(() -> {
        if (result != null) {
          // The cache is filled only on the main thread, right before the callback.
          COVERS.put(coverKey(ref.cacheFileName(), side), result);
        }
        callback.onCover(result);
      });
    });
  }

  /** Decode with power-of-two sampling, bounded by the pixels actually displayed. */
  private static Bitmap decode(java.io.File file, int side) {
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
    // A file that does not decode as an image leaves the bounds at zero or below; that cover is
    // reported as unavailable.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
      return null;
    }
    int sample = 1;
    // Only the width decides the sample; it doubles while half the width still covers the side.
    // For example, width 4000 and side 500 give 2, 4, then 8, and 4000 / 16 = 250 stops the loop,
    // so the decode is 500 wide. Math.max keeps a side of 0 or less from making the loop run until
    // the int overflows.
    while (bounds.outWidth / (sample * 2) >= Math.max(1, side)) {
      sample *= 2;
    }
    BitmapFactory.Options decode = new BitmapFactory.Options();
    decode.inSampleSize = sample;
    return BitmapFactory.decodeFile(file.getAbsolutePath(), decode);
  }

}
