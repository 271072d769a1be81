package gg.melnonix.mobile.content;

/** One feed generation the UI can render, with enough context to explain its origin. */
public final class FeedSnapshot {

	public final BotFeed feed;

	public final FeedSettings settings;

	/** Mirror that served these bytes, or null when there is no feed. */
	public final String mirror;

	public final long fetchedAt;

	/** True when this is a previously verified cache rather than a fresh fetch. */
	public final boolean fromCache;

	/** Why the network result was not adopted; null unless the network was rejected. */
	public final ContentException lastError;

	/**
	 * lastError may accompany a cached feed as well as an empty snapshot.
	 */
	FeedSnapshot(BotFeed feed, FeedSettings settings, String mirror,
			long fetchedAt, boolean fromCache, ContentException lastError) {
		this.feed = feed;
		this.settings = settings;
		this.mirror = mirror;
		this.fetchedAt = fetchedAt;
		this.fromCache = fromCache;
		this.lastError = lastError;
	}

	static FeedSnapshot none(FeedSettings settings, ContentException lastError) {
		// An empty snapshot reports fromCache true and fetchedAt 0.
		return new FeedSnapshot(null, settings, null, 0L, true, lastError);
	}

	public long sequence() {
		// Returns -1 when there is no feed.
		return feed == null ? -1L : feed.sequence;
	}
}
