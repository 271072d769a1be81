package gg.melnonix.mobile.accounts;

/**
 * The swipe-to-switch-account gesture behind the chip strip: gesture state,
 * velocity-assisted commit decisions, and the motion maths for the drag and
 * the commit animation. Pure and Android-free.
 */
public final class ChipSwipe {
    public static final long HOLD_LEAD_MS = 40;
    public static final long SETTLE_MS = 200;
    /** Travel that commits a swipe (dp). */
    public static final float COMMIT_DP = 24f;
    /** Finger speed that commits regardless of distance (dp per second). */
    public static final float FLING_DP_PER_S = 300f;
    /** Only samples this recent count towards the release velocity. */
    static final long VELOCITY_WINDOW_MS = 100;
    /** Drawn displacement reached at the commit distance (dp). */
    public static final float SHIFT_DP = 12f;
    static final float FOLLOW_FADE = 0.4f;
    /** Cap of the drawn displacement, as a multiple of SHIFT_DP; past the
     *  commit distance the displacement grows at RUBBER. */
    static final float FOLLOW_MAX = 1.6f;
    static final float RUBBER = 0.2f;
    /** Horizontal travel must exceed ACROSS times the vertical travel to be
     *  a swipe. */
    static final float ACROSS = 1.2f;
    public static final long IN_MS = 160;
    /** Longest exit animation. */
    public static final long OUT_MS = 120;
    public static final long HINT_DELAY_MS = 600;

    /** Ring of timestamped x samples the fling velocity is measured over. */
    private static final int SAMPLES = 24;

    public enum Touch {
        UNDECIDED, SWIPE, OTHER
    }

    /** Where a swipe lands. */
    public enum Result { NONE, NEXT, PREVIOUS, BACK }

    private final float mDensity;

    /** Touch slop in pixels. */
    private final float mSlop;

    /** Touches still undecided after this long are not swipes. */
    private final long mHoldMs;

    /**
     * Starts as OTHER, so moves before down() are ignored.
     */
    private Touch mTouch = Touch.OTHER;
    private boolean mRtl;
    private float mDownX, mDownY, mX, mY;
    private long mDownT;
    private final float[] mSampleX = new float[SAMPLES];
    private final long[] mSampleT = new long[SAMPLES];
    private int mSamples;
    private int mNext;

    /**
     * @param density display density, making the dp thresholds here pixels.
     * @param slopPx  touch slop in pixels.
     * @param holdMs  time after which an undecided touch is not a swipe.
     */
    public ChipSwipe(float density, float slopPx, long holdMs) {
        mDensity = density;
        mSlop = slopPx;
        mHoldMs = holdMs;
    }

    /**
     * The hold time for a given long-press timeout: the timeout minus
     * HOLD_LEAD_MS, floored at 60ms.
     */
    public static long holdFor(long longPressTimeoutMs) {
        // For example, a 400 ms timeout gives 360 ms, and an 80 ms timeout gives the 60 ms floor.
        return Math.max(60, longPressTimeoutMs - HOLD_LEAD_MS);
    }

    public void down(float x, float y, long t, boolean rtl) {
        mTouch = Touch.UNDECIDED;
        mRtl = rtl;
        mDownX = mX = x;
        mDownY = mY = y;
        mDownT = t;
        mSamples = 0;
        mNext = 0;
        sample(x, t);
    }

    /**
     * Classify the drag once it passes the touch slop, and keep the
     * velocity samples flowing. Decided touches never change.
     */
    public Touch move(float x, float y, long t) {
        if (mTouch == Touch.OTHER) return mTouch;
        // Samples keep being recorded after the touch is decided, because up() measures the
        // release velocity from them.
        sample(x, t);
        mX = x;
        mY = y;
        if (mTouch != Touch.UNDECIDED) return mTouch;
        // Still undecided after the hold time: not a swipe.
        if (t - mDownT >= mHoldMs) return mTouch = Touch.OTHER;
        float dx = Math.abs(x - mDownX), dy = Math.abs(y - mDownY);
        // The swipe needs more than 1.2 times the vertical travel. For example, with dy = 10 px,
        // dx must exceed 12 px as well as the slop. Ratios between this and 1:1 stay undecided.
        if (dx > mSlop && dx > ACROSS * dy) {
            mTouch = Touch.SWIPE;
        } else if (dy > mSlop && dy >= dx) {
            // Mostly vertical: leave it to scrolling.
            mTouch = Touch.OTHER;
        }
        return mTouch;
    }

    /**
     * Decide an undecided touch from the travel so far: a swipe if it passed
     * the slop mostly horizontally, otherwise not.
     */
    public Touch decideNow() {
        if (mTouch != Touch.UNDECIDED) return mTouch;
        float dx = Math.abs(mX - mDownX), dy = Math.abs(mY - mDownY);
        // This forced decision only needs dx > dy, a looser test than ACROSS in move().
        return mTouch = (dx > mSlop && dx > dy) ? Touch.SWIPE : Touch.OTHER;
    }

    /** End the gesture; the result is NONE when it never became a swipe. */
    public Result up(float x, float y, long t) {
        if (mTouch != Touch.SWIPE) {
            mTouch = Touch.OTHER;
            return Result.NONE;
        }
        sample(x, t);
        mX = x;
        mTouch = Touch.OTHER;
        return decide(x - mDownX, velocity());
    }

    public void cancel() {
        mTouch = Touch.OTHER;
    }

    public Touch touch() {
        return mTouch;
    }

    /** Finger travel so far, raw - commit decisions read this, not the follow. */
    public float travel() {
        return mX - mDownX;
    }

    /**
     * Drawn displacement along the swipe axis: signed like the travel,
     * linear up to the commit distance and rubber-banding past it.
     */
    public float follow() {
        return followOf(travel());
    }

    /**
     * The follow curve: travel past the slop maps linearly onto SHIFT_DP up
     * to the commit distance, grows at RUBBER past it, and is capped at
     * FOLLOW_MAX.
     */
    public float followOf(float travel) {
        float k = mDensity;
        float commitPx = COMMIT_DP * k, drawPx = SHIFT_DP * k;
        // Floored at 1 px to avoid dividing by zero when the slop reaches the commit distance.
        float which = Math.max(1, commitPx - mSlop);
        float t = Math.max(0, Math.abs(travel) - mSlop);
        // For example, at density 2 with a 16 px slop: commit 48 px, draw 24 px, which 32 px. A
        // travel of 48 px gives 24 px, and 80 px gives 24 + 32 * 0.2 = 30.4 px. The 38.4 px cap is
        // reached at a travel of 120 px.
        float off = t <= which ? t * drawPx / which
                : drawPx + (t - which) * RUBBER;
        off = Math.min(off, drawPx * FOLLOW_MAX);
        return travel < 0 ? -off : off;
    }

    /**
     * Release decision: committed on distance past the commit threshold or
     * on fling speed, but never against an opposing fling.
     */
    Result decide(float dx, float vx) {
        float commit = COMMIT_DP * mDensity;
        // Velocity is in pixels per millisecond.
        float fling = FLING_DP_PER_S / 1000f * mDensity;
        boolean byVelocity = Math.abs(vx) >= fling;
        // No travel, or a fling against the travel direction, always snaps back.
        if (dx == 0 || (byVelocity && (vx < 0) != (dx < 0))) return Result.BACK;
        if (!byVelocity && Math.abs(dx) < commit) return Result.BACK;
        boolean left = dx < 0;
        // Leftward travel means next in LTR and previous in RTL.
        return left != mRtl ? Result.NEXT : Result.PREVIOUS;
    }

    /** Velocity between the newest sample and the oldest one within the
     *  recency window, in pixels per millisecond. */
    float velocity() {
        if (mSamples < 2) return 0;
        // mNext points one past the newest sample in the ring.
        int end = (mNext + SAMPLES - 1) % SAMPLES;
        int count = 1;
        int start = end;
        while (count < mSamples) {
            int i = (end - count + SAMPLES) % SAMPLES;
            // The walk stops at the first sample older than the window. Samples at t = 0, 50, 120
            // and 150 give start t = 50.
            if (mSampleT[end] - mSampleT[i] > VELOCITY_WINDOW_MS) break;
            start = i;
            count++;
        }
        // If even the previous sample is outside the window, the two newest samples are used.
        if (start == end) start = (end + SAMPLES - 1) % SAMPLES;
        long span = mSampleT[end] - mSampleT[start];
        // Equal timestamps give zero velocity instead of dividing by zero.
        return span <= 0 ? 0 : (mSampleX[end] - mSampleX[start]) / span;
    }

    /**
     * Fade tracking the follow motion: down to 1 - FOLLOW_FADE at SHIFT_DP,
     * held there beyond.
     */
    public static float followAlpha(float follow, float density) {
        // For example, at density 2, a follow of 12 px gives 1 - 0.5 * 0.4 = 0.8, and 24 px or
        // more gives 0.6.
        return 1 - Math.min(1, Math.abs(follow) / (SHIFT_DP * density)) * FOLLOW_FADE;
    }

    /**
     * Exit offset in the given direction: at least SHIFT_DP, or the follow
     * along that direction plus half of SHIFT_DP.
     */
    public static float exitShift(float follow, int sign, float density) {
        float shift = SHIFT_DP * density;
        // For example, at density 2: follow 30, sign +1 gives max(24, 42) = 42 px. Follow -30,
        // sign +1 gives the 24 px minimum.
        return sign * Math.max(shift, follow * sign + shift / 2);
    }

    /**
     * Exit duration: OUT_MS scaled by the given fraction, clamped to
     * between half and all of it.
     */
    public static long outMs(float fraction) {
        return Math.round(Math.max(0.5f, Math.min(1, fraction)) * OUT_MS);
    }

    /** Exit direction for a result: next is -1 in LTR and +1 in RTL,
     *  previous the opposite, 0 otherwise. */
    public static int sign(Result result, boolean rtl) {
        int s = rtl ? 1 : -1;
        return result == Result.NEXT ? s : (result == Result.PREVIOUS ? -s : 0);
    }

    /** Index step for a committed result: +1 next, -1 previous, 0 none. */
    public static int step(Result result) {
        return result == Result.NEXT ? 1 : (result == Result.PREVIOUS ? -1 : 0);
    }

    public static final long HINT_SHOW_MS = 6000;
    public static final long HINT_SEEN_MS = 3000;

    /**
     * Starting offset of an entering chip: SHIFT_DP against the step
     * direction.
     */
    public static float enterShift(int next, float density) {
        return -next * SHIFT_DP * density;
    }

    /** The hint is due after at least two swipes, when not hinted yet, and
     *  within HINT_SEEN_MS. */
    public static boolean hintDue(int swipes, boolean hinted, long sinceFirstMs) {
        // The hint is never shown once sinceFirstMs reaches HINT_SEEN_MS.
        return swipes >= 2 && !hinted && sinceFirstMs < HINT_SEEN_MS;
    }

    private void sample(float x, long t) {
        mSampleX[mNext] = x;
        mSampleT[mNext] = t;
        mNext = (mNext + 1) % SAMPLES;
        // The count saturates at SAMPLES, and older samples are then overwritten in place.
        if (mSamples < SAMPLES) mSamples++;
    }

}
