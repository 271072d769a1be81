package gg.melnonix.mobile.content;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fetches, verifies, and caches the signed content index and the documents it names, with
 * mirror failover.
 *
 * <p>Each mirror is tried in turn; a signature failure is retried once with a cache-busted URL.
 * Every document must match the size and SHA-256 the signed index gives it. A new index must not
 * have a lower sequence than the cached one, and different bytes under the cached sequence are
 * treated as rollback. When no mirror yields a verified index, the cache is served offline.
 */
public final class ContentRepository {

    /** Time source, so tests can pin it. */
    public interface Clock {
        long now();
    }

    private final ContentStore store;
    private final HttpFetcher fetcher;
    private final IndexVerifier verifier;
    private final List<String> mirrors;
    private final Clock clock;

    /** Serialises cache writes from media() and packManifest(), which are not synchronized on this. */
    private final Object docLock = new Object();

    public ContentRepository(ContentStore store, HttpFetcher fetcher, IndexVerifier verifier,
            List<String> mirrors, Clock clock) {
        this.store = store;
        this.fetcher = fetcher;
        this.verifier = verifier;
        this.mirrors = new ArrayList<>(mirrors);
        this.clock = clock;
    }

    /** The cached snapshot, re-verified, stamped offline; an empty snapshot when there is none. */
    public synchronized Snapshot loadCached() {
        Cached cached = readCached();
        return cached == null ? Snapshot.empty(null) : cached.snapshot;
    }

    private Cached readCached() {
        ContentStore.Current stored = store.readCurrent();
        if (stored == null) {
            return null;
        }
        try {
            // The cache is re-verified against the current keys, and its documents against the
            // index, so a changed key or a damaged file drops the cache.
            verifier.verify(stored.index, stored.signature);
            RootIndex index = RootIndex.parse(stored.index);
            byte[] config = store.readDoc(index.config);
            byte[] news = store.readDoc(index.news);
            if (config == null || news == null) {
                return null;
            }
            return new Cached(stored, new Snapshot(index, LauncherConfig.parse(config), NewsFeed.parse(news),
                    true, stored.fetchedAt, stored.mirror, null));
        } catch (ContentException rejected) {
            return null;
        }
    }

    /**
     * Attempts a refresh and returns the network result; otherwise the cache, stamped offline with
     * the most informative rejection; otherwise an empty snapshot carrying it. Never throws.
     */
    public synchronized Snapshot refresh() {
        Cached cached = readCached();
        ContentException last = null;
        for (String mirror : mirrors) {
            try {
                return refreshFrom(mirror, cached);
            } catch (ContentException rejection) {
                last = preferContentError(last, rejection);
            }
        }
        if (last == null) {
            last = new ContentException(ContentException.Kind.NETWORK, "no content mirror");
        }
        return cached != null ? cached.snapshot.asOffline(last) : Snapshot.empty(last);
    }

    private Snapshot refreshFrom(String mirror, Cached cached) throws ContentException {
        for (int attempt = 0; attempt < 2; attempt++) {
            // The retry adds a query parameter so HTTP caches are bypassed.
            String bust = attempt == 0 ? "" : "?t=" + clock.now();
            byte[] bytes = get(mirror + "index.json" + bust, 1048576L);
            byte[] signature = get(mirror + "index.json.sig" + bust, 16384L);
            try {
                verifier.verify(bytes, signature);
            } catch (ContentException unverified) {
                // An index and a signature fetched at different moments can disagree.
                boolean retryable = unverified.kind == ContentException.Kind.BAD_SIGNATURE
                        || unverified.kind == ContentException.Kind.UNTRUSTED_KEY;
                if (attempt == 0 && retryable) {
                    continue;
                }
                throw unverified;
            }

            // Parsed only after verification, so unsigned bytes are never parsed.
            RootIndex index = RootIndex.parse(bytes);
            if (cached != null && !Arrays.equals(bytes, cached.current.index)) {
                long current = cached.snapshot.index.sequence;
                if (index.sequence <= current) {
                    throw new ContentException(ContentException.Kind.ROLLBACK, "content mirror " + mirror
                            + " serves sequence " + index.sequence + " over cached " + current);
                }
            }
            LauncherConfig config = LauncherConfig.parse(document(mirror, index.config));
            NewsFeed news = NewsFeed.parse(document(mirror, index.news));

            long fetchedAt = clock.now();
            try {
                store.writeCurrent(new ContentStore.Current(bytes, signature, fetchedAt, mirror));
            } catch (IOException ignored) {
                // The cache is an optimization; the verified snapshot is still returned.
            }
            // Documents the index names and media the news names stay; the rest goes.
            Set<String> live = new HashSet<>();
            for (RootIndex.DocRef ref : index.documents()) {
                live.add(ref.sha256());
            }
            for (MediaRef ref : news.mediaRefs()) {
                String hex = Hashes.normalizeHex(ref.sha256, 64);
                if (hex != null) {
                    live.add(hex);
                }
            }
            store.prune(live);
            return new Snapshot(index, config, news, false, fetchedAt, mirror, null);
        }
        throw new ContentException(ContentException.Kind.BAD_SIGNATURE, "no verified index on " + mirror);
    }

    /** A document's bytes: the cache if it still matches, else the mirror, checked and cached. */
    private byte[] document(String mirror, RootIndex.DocRef ref) throws ContentException {
        byte[] cached = store.readDoc(ref);
        if (cached != null) {
            return cached;
        }
        byte[] bytes = get(mirror + ref.path, ref.size);
        if (bytes.length != ref.size || !Hashes.sha256Hex(bytes).equals(ref.sha256())) {
            throw new ContentException(ContentException.Kind.HASH_MISMATCH,
                    ref.path + " does not match its size and SHA-256");
        }
        synchronized (docLock) {
            try {
                store.writeDoc(ref, bytes);
            } catch (IOException ignored) {
                // Served from memory this time; fetched again next time.
            }
        }
        return bytes;
    }

    /**
     * The manifest of {@code pack}: from the cache, else from the snapshot's mirror (then every
     * other mirror), checked against the index. It may go to the network.
     */
    public PackManifest packManifest(Snapshot snapshot, RootIndex.PackRef pack) throws ContentException {
        if (pack == null || pack.manifest == null) {
            throw new ContentException(ContentException.Kind.INVALID, "no such pack");
        }
        ContentException last = null;
        for (String mirror : ordered(snapshot == null ? null : snapshot.mirror)) {
            try {
                return PackManifest.parse(document(mirror, pack.manifest));
            } catch (ContentException rejection) {
                // A manifest that fails its hash or does not parse may be right on another mirror.
                last = preferContentError(last, rejection);
            }
        }
        throw last != null ? last
                : new ContentException(ContentException.Kind.NETWORK, "no mirror for " + pack.manifest.path);
    }

    /**
     * The file of a news media item: the cache if present, otherwise fetched from the snapshot's
     * mirror (then every other mirror) and checked against size and SHA-256 before it is stored.
     */
    public File media(Snapshot snapshot, MediaRef ref) throws ContentException {
        if (ref == null || !ref.isValid()) {
            throw new ContentException(ContentException.Kind.INVALID, "not a media reference");
        }
        File cached = store.mediaFile(ref);
        if (cached != null) {
            return cached;
        }
        String wanted = Hashes.normalizeHex(ref.sha256, 64);
        ContentException last = null;
        for (String mirror : ordered(snapshot == null ? null : snapshot.mirror)) {
            byte[] bytes;
            try {
                bytes = get(mirror + ref.path, ref.size);
            } catch (ContentException fetchFailure) {
                last = preferContentError(last, fetchFailure);
                continue;
            }
            if (bytes.length != ref.size || !Hashes.sha256Hex(bytes).equals(wanted)) {
                last = preferContentError(last, new ContentException(ContentException.Kind.HASH_MISMATCH,
                        ref.path + " does not match its size and SHA-256"));
                continue;
            }
            synchronized (docLock) {
                try {
                    return store.writeMedia(ref, bytes);
                } catch (IOException cacheFailure) {
                    throw new ContentException(ContentException.Kind.NETWORK,
                            "cannot cache " + ref.path, cacheFailure);
                }
            }
        }
        throw last != null ? last
                : new ContentException(ContentException.Kind.NETWORK, "no mirror for " + ref.path);
    }

    private List<String> ordered(String preferred) {
        List<String> out = new ArrayList<>();
        // The mirror that served the snapshot leads only if it is still configured.
        if (preferred != null && mirrors.contains(preferred)) {
            out.add(preferred);
        }
        for (String mirror : mirrors) {
            if (!out.contains(mirror)) {
                out.add(mirror);
            }
        }
        return out;
    }

    private static ContentException preferContentError(ContentException a, ContentException b) {
        if (a == null) {
            return b;
        }
        // A network failure explains less than a signature or rollback rejection, so it never
        // masks one.
        return a.kind == ContentException.Kind.NETWORK && b.kind != ContentException.Kind.NETWORK ? b : a;
    }

    private byte[] get(String url, long maxBytes) throws ContentException {
        try {
            return fetcher.get(url, maxBytes);
        } catch (IOException networkFailure) {
            throw new ContentException(ContentException.Kind.NETWORK,
                    "GET " + url + " failed: " + networkFailure.getMessage(), networkFailure);
        }
    }

    private static final class Cached {
        final ContentStore.Current current;
        final Snapshot snapshot;

        Cached(ContentStore.Current current, Snapshot snapshot) {
            this.current = current;
            this.snapshot = snapshot;
        }
    }
}
