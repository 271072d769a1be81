/*
 * Turns a play start and the current time, both in epoch seconds, into a coarse "played for"
 * value, and tells how long until that value next changes. of rounds down to 5-minute steps below
 * an hour and to whole hours above. nextChange and nextTick give the delay to the next such
 * boundary, so a display can refresh only when the shown value would change.
 */
package gg.melnonix.mobile.social;

/** Pure fixed thresholds for how long someone has been playing. */
public final class PlayedTime {
    private PlayedTime() { }

    /** Five minutes: the shortest play that is shown. */
    public static final long FROM = 300;
    private static final long STEP = 300, HOUR = 3600;
    /** Shortest tick interval, seconds. */
    public static final long TICK_MIN = 60;

    public enum Unit { MINUTES, HOURS }

    public static final class Played {
        public final Unit unit;
        public final int value;
        Played(Unit unit, int value) {
            this.unit = unit;
            this.value = value;
        }
        /** Locale-neutral spelling, e.g. for tests and diagnostics. */
        public String key() { return unit.name() + value; }
    }

    /** Minutes in steps of five below an hour, whole hours above; null for no start or sub-5-minute play. */
    public static Played of(long playingSince, long now) {
        // A start of zero or below means no start is known.
        if (playingSince <= 0) return null;
        long elapsed = now - playingSince;
        if (elapsed < FROM) return null;
        // An elapsed time of 1234 gives 1234 / 300 = 4 steps, shown as 20 minutes.
        if (elapsed < HOUR) return new Played(Unit.MINUTES, (int) (elapsed / STEP * 5));
        // An elapsed time of 7300 gives 2 hours. The clamp stops a huge elapsed value from
        // overflowing the int.
        return new Played(Unit.HOURS, (int) Math.min(Integer.MAX_VALUE, elapsed / HOUR));
    }

    public static Played of(SocialModel.Presence presence, long now) {
        return presence.playing() ? of(presence.playingSince, now) : null;
    }

    /** Seconds until this session's next displayed threshold. */
    public static long nextChange(long playingSince, long now) {
        long elapsed = now - playingSince;
        // Before the first threshold, returns the wait until 5 minutes, and at least 1 second.
        if (elapsed < FROM) return Math.max(1, playingSince + FROM - now);
        long unit = elapsed < HOUR ? STEP : HOUR;
        // Start 1000 at now 2234 gives elapsed 1234 and unit 300, so the next boundary is 1000 +
        // 5·300 = 2500, which is 266 seconds away. At elapsed 3500 the next step lands exactly on
        // the hour.
        return playingSince + (elapsed / unit + 1) * unit - now;
    }

    /** Seconds until the soonest change among the starts, at least TICK_MIN; -1 when there is none. */
    public static long nextTick(Iterable<Long> playingStarts, long now) {
        long next = Long.MAX_VALUE;
        for (Long start : playingStarts) {
            // Null and non-positive starts are skipped, matching what of treats as having no
            // start.
            if (start != null && start > 0) next = Math.min(next, nextChange(start, now));
        }
        // The delay is raised to TICK_MIN, so a boundary 10 seconds away still waits 60.
        return next == Long.MAX_VALUE ? -1 : Math.max(TICK_MIN, next);
    }
}
