package gg.melnonix.mobile.content;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fetches, verifies, and caches the signed feed with mirror failover.
 *
 * <p>Each mirror is tried in turn; a signature failure is retried once with a
 * cache-busted URL. A new feed must have a higher sequence than the cached one, and
 * different bytes under the cached sequence are treated as rollback.
 */
public final class FeedRepository {

	private final FeedStore store;

	private final HttpFetcher fetcher;

	private final ContentRepository.Clock clock;

	/**
	 * Serialises cache writes from media(), which is not synchronized on this. Downloads run
	 * outside the lock and may overlap.
	 */
	private final Object mediaLock = new Object();

	public FeedRepository(FeedStore store, HttpFetcher fetcher, ContentRepository.Clock clock) {
		this.store = store;
		this.fetcher = fetcher;
		this.clock = clock;
	}

	private static IndexVerifier verifier(FeedSettings settings) throws ContentException {
		return new IndexVerifier(settings.keys);
	}

	private Cached readCached(FeedSettings settings) {
		FeedStore.Current stored = store.readCurrent();
		if (stored == null) {
			return null;
		}

		try {
			// The cache is re-verified against the current keys, so dropping a key from the
			// settings invalidates a cache signed with it.
			verifier(settings).verify(stored.feed, stored.signature);
			return new Cached(stored, BotFeed.parse(stored.feed));
		} catch (ContentException rejected) {
			// A cache that does not verify or parse is treated as absent.
			return null;
		}
	}

	/** The cached feed if it still verifies against {@code settings}, without the network. */
	public synchronized FeedSnapshot loadCached(FeedSettings settings) {
		Cached cached = readCached(settings);
		if (cached == null) {
			return null;
		}

		return new FeedSnapshot(cached.feed, settings, cached.current.mirror,
				cached.current.fetchedAt, true, null);
	}

	/**
	 * Attempts a refresh and returns the network result, else the cache, else an
	 * empty snapshot carrying the most informative rejection.
	 */
	public synchronized FeedSnapshot refresh(FeedSettings settings) {
		Cached cached = readCached(settings);
		IndexVerifier verifier;
		try {
			verifier = verifier(settings);
		} catch (ContentException broken) {
			// readCached has already returned null in this case because it builds the same
			// verifier, so no cache is offered.
			return FeedSnapshot.none(settings, broken);
		}

		ContentException last = null;
		// The first mirror that yields a snapshot wins. With no mirrors, the result is an empty
		// snapshot with a null error.
		for (String mirror : settings.mirrors) {
			try {
				return refreshFrom(mirror, settings, verifier, cached);
			} catch (ContentException rejection) {
				last = preferContentError(last, rejection);
			}
		}

		if (cached != null) {
			return new FeedSnapshot(cached.feed, settings, cached.current.mirror,
					cached.current.fetchedAt, true, last);
		}
		return FeedSnapshot.none(settings, last);
	}

	private FeedSnapshot refreshFrom(String mirror, FeedSettings settings,
			IndexVerifier verifier, Cached cached) throws ContentException {
		for (int attempt = 0; attempt < 2; attempt++) {
			// The retry adds a query parameter so HTTP caches are bypassed.
			String bust = attempt == 0 ? "" : "?t=" + clock.now();
			// The feed is capped at 524288 bytes and its signature at 16384. A signature failure
			// on the first attempt fetches both again with the cache-busting suffix.
			byte[] bytes = get(mirror + "feed.json" + bust, 524288L);

			// Unchanged bytes are the common case and need no signature work at all.
			if (cached != null && Arrays.equals(bytes, cached.current.feed)) {
				long fetchedAt = clock.now();
				save(new FeedStore.Current(cached.current.feed, cached.current.signature, mirror,
						fetchedAt, cached.current.previousMedia));
				return new FeedSnapshot(cached.feed, settings, mirror, fetchedAt, false, null);
			}

			byte[] signature = get(mirror + "feed.json.sig" + bust, 16384L);

			ContentException cause;
			try {
				verifier.verify(bytes, signature);
			} catch (ContentException unverified) {
				cause = unverified;
				// A feed and a signature fetched at different moments can disagree, so only these
				// two kinds get the busted retry. Other kinds propagate at once.
				boolean retryable = cause.kind == ContentException.Kind.BAD_SIGNATURE
						|| cause.kind == ContentException.Kind.UNTRUSTED_KEY;
				if (attempt == 0 && retryable) {
					continue;
				}

				throw cause;
			}

			// Parsing happens only after verification, so unsigned bytes are never parsed. A parse
			// failure moves on to the next mirror.
			BotFeed next = BotFeed.parse(bytes);
			if (cached != null) {
				long current = cached.feed.sequence;
				if (next.sequence < current) {
					throw new ContentException(ContentException.Kind.ROLLBACK, "feed mirror "
							+ mirror + " serves sequence " + next.sequence + " < " + current);
				}
				// Identical bytes already returned above, so an equal sequence here means
				// different content. With a cached sequence of 7, a served 7 is rejected and 8 is
				// accepted.
				if (next.sequence == current) {
					throw new ContentException(ContentException.Kind.ROLLBACK, "feed mirror "
							+ mirror + " serves different bytes for sequence " + current);
				}
			}

			long fetchedAt = clock.now();
			Set<String> previous = cached == null ? Collections.<String>emptySet() : mediaNames(cached.feed);
			// The save happens before pruning. A failed write is ignored, and pruning still runs.
			save(new FeedStore.Current(bytes, signature, mirror, fetchedAt, previous));

			// Retain only what the new feed or its predecessor still names.
			Set<String> keep = new HashSet<>(mediaNames(next));
			// Covers of the replaced feed survive one more generation. Anything older is deleted.
			keep.addAll(previous);
			store.pruneMedia(keep);
			return new FeedSnapshot(next, settings, mirror, fetchedAt, false, null);
		}

		throw new ContentException(ContentException.Kind.BAD_SIGNATURE, "no verified feed on " + mirror);
	}

	private static ContentException preferContentError(ContentException a, ContentException b) {
		if (a == null) {
			return b;
		}
		// A network failure explains less than a signature or rollback rejection, so
		// it never masks one.
		return a.kind == ContentException.Kind.NETWORK && b.kind != ContentException.Kind.NETWORK ? b : a;
	}

	private void save(FeedStore.Current current) {
		try {
			store.writeCurrent(current);
		} catch (IOException ignored) {
			// The cache is an optimization; the verified snapshot is still returned.
		}
	}

	private static Set<String> mediaNames(BotFeed feed) {
		Set<String> names = new HashSet<>();
		for (MediaRef ref : feed.mediaRefs()) {
			// Refs whose hash normalizeHex rejects protect no file.
			String hex = Hashes.normalizeHex(ref.sha256, 64);
			if (hex != null) {
				names.add(hex);
			}
		}

		return names;
	}

	/** Cache probe that never touches the network. */
	public File cachedMedia(MediaRef ref) {
		return BotFeed.isValidCover(ref) ? store.mediaFile(ref) : null;
	}

	/**
	 * The file of a feed cover: the cache if present, otherwise fetched from the
	 * snapshot's mirror (then every other mirror) and checked against size and
	 * SHA-256 before it is stored and returned.
	 *
	 * @throws ContentException if the ref is not a valid cover, no mirror serves
	 *         matching bytes, or the cache write fails
	 */
	public File media(FeedSnapshot snapshot, MediaRef ref) throws ContentException {
		if (!BotFeed.isValidCover(ref)) {
			throw new ContentException(ContentException.Kind.INVALID, "not a feed cover");
		}

		File cached = store.mediaFile(ref);
		if (cached != null) {
			return cached;
		}

		String wanted = Hashes.normalizeHex(ref.sha256, 64);
		ContentException last = null;
		// The mirror that served the snapshot is tried first.
		for (String mirror : ordered(snapshot.settings.mirrors, snapshot.mirror)) {
			byte[] bytes;
			try {
				// ref.size is used as the byte cap, so an oversized body is bounded.
				bytes = get(mirror + ref.path, ref.size);
			} catch (ContentException fetchFailure) {
				last = preferContentError(last, fetchFailure);
				continue;
			}

			if (bytes.length != ref.size || !Hashes.sha256Hex(bytes).equals(wanted)) {
				// Another mirror may serve the right bytes; keep looking.
				last = preferContentError(last, new ContentException(ContentException.Kind.HASH_MISMATCH,
						ref.path + " does not match its size and SHA-256"));
				continue;
			}

			synchronized (mediaLock) {
				try {
					return store.writeMedia(ref, bytes);
				} catch (IOException cacheFailure) {
					// A failed cache write ends the search with NETWORK; no further mirror is
					// tried.
					throw new ContentException(ContentException.Kind.NETWORK,
							"cannot cache " + ref.path, cacheFailure);
				}
			}
		}

		// last is null only when there were no mirrors to try.
		throw last != null ? last
				: new ContentException(ContentException.Kind.NETWORK, "no mirror for " + ref.path);
	}

	/**
	 * Downloads any uncached covers of visible items inside the retention window.
	 * Best-effort: failures are skipped. Returns the number fetched.
	 */
	public int prefetch(FeedSnapshot snapshot, long now) {
		int fetched = 0;
		if (snapshot == null || snapshot.feed == null) {
			return fetched;
		}

		long floor = snapshot.settings.ageFloor(now);
		Set<String> attempted = new HashSet<>();
		// The lists are copied, so the snapshot's own item list is not modified.
		List<NewsFeed.NewsItem> items = new ArrayList<>(snapshot.feed.items);
		items.addAll(snapshot.feed.minecraft);

		for (NewsFeed.NewsItem item : items) {
			if (item.cover == null || !item.isVisible(now) || item.publishedAtMillis() < floor) {
				continue;
			}

			String hex = Hashes.normalizeHex(item.cover.sha256, 64);
			// Each hash is tried at most once per call, even if it failed. Covers shared by
			// several items are not downloaded again.
			if (!attempted.add(hex) || cachedMedia(item.cover) != null) {
				continue;
			}

			try {
				media(snapshot, item.cover);
				fetched++;
			} catch (ContentException lost) {
				// Skip this cover and try the next one.
			}
		}

		return fetched;
	}

	/** Drops the cached snapshot and all media. */
	public synchronized void clear() {
		store.clear();
	}

	/** Whether the store holds a cache. */
	public boolean hasCache() {
		return store.exists();
	}

	private static List<String> ordered(List<String> mirrors, String preferred) {
		List<String> out = new ArrayList<>();
		// The preferred mirror leads only if it is still configured.
		if (preferred != null && mirrors.contains(preferred)) {
			out.add(preferred);
		}

		for (String mirror : mirrors) {
			// Duplicate mirrors are dropped while the configured order is kept.
			if (!out.contains(mirror)) {
				out.add(mirror);
			}
		}

		return out;
	}

	private byte[] get(String url, long maxBytes) throws ContentException {
		try {
			return fetcher.get(url, maxBytes);
		} catch (IOException networkFailure) {
			// I/O errors become NETWORK, which preferContentError ranks lowest.
			throw new ContentException(ContentException.Kind.NETWORK,
					"GET " + url + " failed: " + networkFailure.getMessage(), networkFailure);
		}
	}

	private static final class Cached {

		final FeedStore.Current current;

		final BotFeed feed;

		Cached(FeedStore.Current current, BotFeed feed) {
			this.current = current;
			this.feed = feed;
		}
	}
}
