package gg.melnonix.mobile.social;

import java.util.List;

/**
 * Where a store is in the relations cursor protocol: the {@code rel} it stands on and the
 * epoch under which that evidence was gathered.
 */
final class RelVersion {

    /** The three possible answers to {@link #hello(String, boolean)}. */
    enum Hello { SAME, CHANGED, UNSAID }

    /** The rel the store stands on, or null. */
    private String mRel;

    /** @return the rel the store stands on, or null: the next read is a bootstrap. */
    String held() { return mRel; }

    /** Bumped by {@link #forget()}: a rel read under an older epoch is never kept. */
    private long mEpoch;

    /** @return the current epoch, sampled by a read before it starts. */
    long readStarts() { return mEpoch; }

    /**
     * Store the rel a read answered with, if the epoch has not moved since the read started
     * and the rel is well formed; otherwise the held rel is dropped.
     *
     * @return whether the cursor may be stored.
     */
    boolean keep(String witness, long epoch) {
        // A stale epoch or malformed witness also clears the held rel, so the next read is a
        // bootstrap.
        if (epoch != mEpoch || !KeptLists.isRel(witness)) {
            mRel = null;
            return false;
        }
        mRel = witness;
        return true;
    }

    /** Forget the cursor and bump the epoch, so reads already in flight are not kept. */
    void forget() {
        // Any read that sampled the older epoch now fails keep.
        mEpoch++;
        mRel = null;
    }

    /**
     * The opening of a connection: compare the {@code hello} rel with the held one. A
     * malformed rel proves nothing and is never compared; any other difference drops the
     * held rel.
     */
    Hello hello(String rel, boolean store) {
        // A malformed hello rel leaves the held rel untouched.
        if (!KeptLists.isRel(rel)) return Hello.UNSAID;
        // With store false the answer is never SAME, and the held rel is always dropped.
        if (store && rel.equals(mRel)) return Hello.SAME;
        mRel = null;   // CHANGED: the evidence this store stood on did not survive
        return Hello.CHANGED;
    }

    /**
     * Whether a refresh may be skipped: not forced, with the lists loaded, a live
     * socket and a held rel.
     */
    boolean refreshSkips(boolean force, boolean loaded,
            boolean socketLive) {
        // Without a held rel the refresh always runs.
        return !force && loaded && socketLive && mRel != null;
    }

    /** The presence path: the watched capabilities and, when valid, the held rel. */
    static String presencePath(List<String> watched, String rel) {
        final StringBuilder path = new StringBuilder("v1/presence");
        // '?' until caps is written, then '&'.
        char param_sep = '?';
        if (!watched.isEmpty()) {
            path.append("?caps=");
            for (int i = 0; i < watched.size(); i++)
                path.append(i == 0 ? "" : ",").append(watched.get(i));
            param_sep = '&';
        }
        // Watched [a,b] and rel r give "v1/presence?caps=a,b&rel=r"; none watched gives
        // "v1/presence?rel=r".
        if (KeptLists.isRel(rel))
            path.append(param_sep).append("rel=").append(rel);
        return path.toString();
    }

    /** Whether a push of this type changes the lists: only a request does. */
    static boolean pushChangesLists(String type) { return "request".equals(type); }

    /** Which change-feed kinds touch the relations; an unknown kind changes nothing. */
    static boolean changesRelations(String kind) {
        // Null counts as unknown and changes nothing.
        if (kind == null) return false;
        switch (kind) {
            case "groups":
            case "status": case "marks": case "mark": case "badge": case "notice":
            case "profile": case "crew_notifications": case "team_notifications":
            case "crew_order": case "team": case "team_invite": case "team_requests":
            case "request": case "request_cancelled": case "friend_added":
            case "friend_removed":
                return true;
        }
        return false;
    }
}
