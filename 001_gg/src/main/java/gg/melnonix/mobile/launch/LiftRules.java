package gg.melnonix.mobile.launch;

/**
 * <p>When the pre-launch wait is over - a pure function of what came out of the game's log and
 * when, so it can be checked without a game running.</p>
 */
public final class LiftRules {
    /** While frames are seen, the timeouts wait until the log has been quiet this long. */
    public static final long QUIET_MS = 2 * 60 * 1000;
    /** Log silence after the first picture that counts as settled. */
    public static final long SETTLE_QUIET_MS = 10_000;
    /** The settle wait gives up after this long past the first picture. */
    public static final long SETTLE_LIMIT_MS = 40_000;
    /** How long frames must hold steady to count. */
    public static final long STEADY_MS = 10_000;
    /** Limit of the wait while Minecraft has not started. */
    public static final long BEFORE_MINECRAFT_LIMIT_MS = 5 * 60 * 1000;
    /** Time after the resource reload starts before the wait ends when no frames are seen. */
    public static final long RESOURCES_FALLBACK_MS = 3_000;
    /** Limit of the whole wait. */
    public static final long HARD_LIMIT_MS = 20 * 60 * 1000;
    /** Limit of the wait once Minecraft has started. */
    public static final long MINECRAFT_FALLBACK_MS = 2_500 * 60;
    /** Limit of the wait in any other case. */
    public static final long ABSOLUTE_FALLBACK_MS = 8 * 60 * 1000;

    private LiftRules() {
    }

    /** The state {@link #reason} decides on. */
    public static final class State {
        /** One of the {@link LaunchStages} stages. */
        public int stage = LaunchStages.PREPARING;
        public boolean seesFrames;
        /**
         * Times are in milliseconds, and 0 means the event has not happened.
         */
        public long startedAt, lastLogAt, minecraftAt, resourcesAt, loadDoneAt, pictureAt, firstFrameAt;
    }

    /** Why the pre-launch wait is over now, or null while it is not. First matching trigger wins. */
    public static String reason(State s, long now) {
        // Once a picture is seen only these three rules apply, so the wait ends at most 40 s after
        // it.
        if (s.pictureAt > 0) {
            if (s.loadDoneAt > 0) return "loaded";
            if (now - s.pictureAt >= SETTLE_LIMIT_MS) return "settle timeout";
            // Quiet counts from the later of picture and last log line: picture at 0 and last line
            // at 7000 settle at 17000.
            if (now - Math.max(s.pictureAt, s.lastLogAt) >= SETTLE_QUIET_MS) return "settled";
            return null;
        }
        // Steady frames also need 10 s of log quiet.
        if (FrameContent.steadyFrames(s.firstFrameAt, now, s.stage, STEADY_MS)
                && now - s.lastLogAt >= SETTLE_QUIET_MS) return "steady frames";
        // Applies only while no frames are seen, 3 s after the reload starts.
        if (!s.seesFrames && s.resourcesAt > 0 && now - s.resourcesAt >= RESOURCES_FALLBACK_MS) return "resources";
        long elapsed = now - s.startedAt;
        // Tested before the frame hold below, so the 20-minute limit always applies.
        if (elapsed > HARD_LIMIT_MS) return "hard timeout";
        // While frames are seen and the log, Minecraft start or launch was less than 2 minutes
        // ago, the remaining timeouts are held off.
        if (s.seesFrames && now - Math.max(Math.max(s.lastLogAt, s.minecraftAt), s.startedAt) <= QUIET_MS) {
            return null;
        }
        // 2_500 * 60 is 150000 ms, i.e. 2.5 minutes after Minecraft starts.
        if (s.minecraftAt > 0 && now - s.minecraftAt > MINECRAFT_FALLBACK_MS) return "minecraft timeout";
        if (s.minecraftAt == 0 && elapsed > BEFORE_MINECRAFT_LIMIT_MS) return "timeout before Minecraft";
        if (elapsed > ABSOLUTE_FALLBACK_MS) return "timeout";
        return null;
    }
}
