package gg.melnonix.mobile.content;

/**
 * The launcher-data snapshot: the parsed documents plus the metadata of the sync that produced
 * them, and the derivations the screens read.
 */
public final class Snapshot {
    /** The root index, or {@code null} for {@link #empty}. */
    public final RootIndex index;
    public final LauncherConfig config;
    public final NewsFeed news;

    public final boolean offline;
    /** Millis of the sync that produced this snapshot. */
    public final long fetchedAt;
    /** The mirror that served it. */
    public final String mirror;
    /** The failure that forced an offline start, when one did. */
    public final ContentException lastError;

    /** The feed section, or {@code null} when none was merged. */
    public final FeedSnapshot feed;

    /**
     * A snapshot built here carries no feed until withFeed adds one.
     */
    Snapshot(RootIndex index, LauncherConfig config, NewsFeed news, boolean offline,
             long fetchedAt, String mirror, ContentException lastError) {
        this(index, config, news, offline, fetchedAt, mirror, lastError, null);
    }

    private Snapshot(RootIndex index, LauncherConfig config, NewsFeed news, boolean offline,
                     long fetchedAt, String mirror, ContentException lastError, FeedSnapshot feed) {
        this.index = index;
        this.config = config;
        this.news = news;
        this.offline = offline;
        this.fetchedAt = fetchedAt;
        this.mirror = mirror;
        this.lastError = lastError;
        this.feed = feed;
    }

    /** An offline snapshot with no content. */
    static Snapshot empty(ContentException cause) {
        // With no index, hasContent() is false and officialPack() returns null. fetchedAt is 0
        // because no sync produced this snapshot.
        return new Snapshot(null, null, null, true, 0L, null, cause);
    }

    /** The same documents stamped offline, with the failure still visible. */
    Snapshot asOffline(ContentException cause) {
        // Keeps the original fetchedAt, mirror and feed, so they still describe the sync that
        // produced the kept documents. Only the error is replaced.
        return new Snapshot(index, config, news, true, fetchedAt, mirror, cause, feed);
    }

    /** Merges a feed section, keeping everything else as it is. */
    public Snapshot withFeed(FeedSnapshot feedSnapshot) {
        // Every derivation returns a new instance and leaves this one unchanged.
        return new Snapshot(index, config, news, offline, fetchedAt, mirror, lastError, feedSnapshot);
    }

    public HomeContent home(long nowMillis) {
        return HomeContent.of(news, config, feed, nowMillis);
    }

    public boolean hasContent() {
        return index != null;
    }

    /** The config's recommended pack id, or null without a config. */
    public String recommendedPack() {
        if (config == null) return null;
        return config.recommendedPack;
    }

    /** The entry a fresh install should create, or null when this snapshot carries no index. */
    public RootIndex.PackRef officialPack() {
        if (index == null) return null;
        // A null recommended id misses in pack(), so newInstallPack falls back to the line of the
        // first pack.
        return index.newInstallPack(recommendedPack());
    }

    public PackChoice packChoice(PackState state) {
        // index is null for an empty snapshot.
        return PackChoice.choose(index, recommendedPack(), state);
    }
}
