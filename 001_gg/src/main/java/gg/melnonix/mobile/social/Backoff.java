package gg.melnonix.mobile.social;

import java.util.Random;

/**
 * Reconnect delays for the chat connection.
 *
 * <p>The window starts at {@link #MIN_MS} and doubles up to {@link #MAX_MS};
 * each delay is drawn uniformly from the upper half of the current window.
 * The first retry after a healthy connection is drawn from
 * {@link #FIRST_SPREAD_MS} instead.
 *
 * <p>Pure: the randomness comes in, so tests can pin the draw.
 */
public final class Backoff {

    public static final long MIN_MS = 2_000, MAX_MS = 5 * 60_000;

    /** The spread of the first retry after a healthy connection. */
    public static final long FIRST_SPREAD_MS = 5_000;

    private final Random mRandom;
    private long mNext = MIN_MS;
    // Set by healthy(): the next retry is a first one and spreads over
    // FIRST_SPREAD_MS.
    private boolean mHealthy;

    public Backoff(Random random) { mRandom = random; }

    /** An attempt just took: start the ladder over. */
    public void healthy() {
        mNext = MIN_MS;
        mHealthy = true;
    }

    /** Next delay: jitter over the window, which then doubles to the cap. */
    public long nextDelayMs() {
        if (mHealthy) {
            mHealthy = false;
            // A first retry draws from [0, 5000) ms and leaves mNext alone, so the retry after it
            // still uses the MIN_MS window.
            return (long)(mRandom.nextDouble() * FIRST_SPREAD_MS);
        }
        long window = mNext;
        mNext = Math.min(MAX_MS, window * 2);
        long floor = window / 2;
        // Example: a window of 2000 draws from [1000, 2000) and the next window is 4000. At the
        // 300000 cap every draw falls in [150000, 300000).
        return floor + (long)(mRandom.nextDouble() * (window - floor));
    }

    /**
     * Next delay, floored at the server's retry-after hint in seconds, with
     * the hint capped at one hour.
     */
    public long atLeastMs(long retryAfterS) {
        // Example: a hint of 30 sets a 30000 ms floor, and any hint above 3600 is capped at
        // 3600000 ms. The ladder advances either way.
        return Math.max(nextDelayMs(), Math.min(60 * 60_000, retryAfterS * 1000));
    }

    /** Back to the start of the ladder, without the first-retry spread. */
    public void reset() {
        mNext = MIN_MS;
        mHealthy = false;
    }
}
