/*
 * Decides when to fetch the mark catalog. A kept catalog is loaded once, the server names its
 * current rev, and visible mark keys the catalog lacks can force a fetch. Every entry point
 * funnels into decide, which starts a fetch only after loading, when no fetch is reading and one
 * is pending. A fetch runs between begin, which hands out the kept etag and clears the pending
 * flags, and ended, which installs any new catalog and may start another.
 */
package gg.melnonix.mobile.social;

import java.util.Collection;

/**
 * Mark catalog state: decides whether and when to fetch the catalog. Each
 * method returns whether a fetch should start now.
 */
public final class MarkBook {

    /**
     * 30 minutes, which is 1,800,000 ms, between refetches forced by unknown keys.
     */
    public static final long UNKNOWN_GAP_MS = 30 * 60_000L;

    private MarkCatalog mCatalog = MarkCatalog.BUILTIN;
    private String mEtag;
    private long mNamed = -1;
    private boolean mLoaded;
    private boolean mLoadAsked;
    private boolean mPending;
    private boolean mReading;
    private boolean mForce;
    private boolean mUnknownOnce;
    private long mUnknownAt;

    public MarkCatalog catalog() {
        return mCatalog;
    }

    /** True only for the first ask. */
    public boolean takeLoad() {
        if (mLoadAsked) return false;
        mLoadAsked = true;
        return true;
    }

    /** The kept catalog was loaded (null = nothing kept, builtins stay). Only the first call counts. */
    public boolean loaded(MarkStore.Kept kept) {
        if (mLoaded) return false;
        mLoaded = true;
        mLoadAsked = true;
        if (kept != null) {
            mCatalog = kept.catalog;
            mEtag = kept.etag;
        }
        return decide();
    }

    /** A catalog rev named by the server; negative revs are ignored. */
    public boolean named(long rev) {
        if (rev < 0) return false;
        mNamed = rev;
        // A rev equal to the current catalog's needs no fetch unless an unknown key forced one;
        // with the built-in catalog at rev 0, a named 0 starts nothing.
        if (rev == mCatalog.rev && !mForce) return false;
        mPending = true;
        return decide();
    }

    /**
     * Visible mark keys; a key the catalog does not know forces a refetch, at
     * most once per {@link #UNKNOWN_GAP_MS}.
     */
    public boolean saw(Collection<String> visible, long now) {
        if (mNamed < 0 || !mLoaded || mReading || visible.isEmpty()) return false;
        for (final String key : visible) {
            if (mCatalog.get(key) == null) {
                // After one forced fetch, another unknown key inside the gap returns false: an
                // unknown key at 0 ms forces a fetch, one at 600000 ms is ignored, and one at
                // 1800000 ms forces again.
                if (mUnknownOnce && now - mUnknownAt < UNKNOWN_GAP_MS) return false;
                mUnknownOnce = true;
                mUnknownAt = now;
                mForce = true;
                mPending = true;
                return decide();
            }
        }
        return false;
    }

    /** Re-checks the last named rev. */
    public boolean retry() {
        // Before any rev is named, mNamed is -1, so this returns false.
        return named(mNamed);
    }

    /** A fetch begins; returns the kept etag to send with it. */
    public String begin() {
        mReading = true;
        mPending = false;
        mForce = false;
        return mEtag;
    }

    public boolean reading() {
        return mReading;
    }

    /** The fetch ended (null = no new catalog). */
    public boolean ended(MarkStore.Kept kept) {
        mReading = false;
        if (kept != null) {
            mCatalog = kept.catalog;
            mEtag = kept.etag;
        }
        return decide();
    }

    private boolean decide() {
        if (!mLoaded || mReading || !mPending) return false;
        // A pending fetch is dropped when the server named no rev or the rev the catalog already
        // has, while a forced fetch skips this check; with catalog rev 3 and named rev 5 it
        // returns true.
        if (!mForce && (mNamed < 0 || mNamed == mCatalog.rev)) {
            mPending = false;
            return false;
        }
        return true;
    }
}
