package gg.melnonix.mobile.social;

import java.util.TimeZone;

/**
 * Day-bucketing for message timestamps, factored out so the boundary cases
 * can be tested.
 */
public final class ChatDays {

    public enum Kind { TODAY, YESTERDAY, DAYS_AGO, DATE }

    private ChatDays() {}

    private static final long DAY_MS = 86_400_000L;

    /**
     * Which local calendar day an instant falls in: day 0 starts at the
     * Unix epoch in local time, so equal values mean the same date.
     */
    public static long localDay(long epochMs, TimeZone tz) {
        // The offset is taken at that instant, so DST in effect then is counted.
        long local = epochMs + tz.getOffset(epochMs);
        // Example: a local time of -1 ms divides to 0 with remainder -1, and the next line moves
        // it to day -1.
        long day = local / DAY_MS;
        if (local % DAY_MS < 0) day--; // pre-epoch instants floor, not truncate
        return day;
    }

    /** Whole calendar days from the event's day to today. */
    public static long daysAgo(long eventMs, long nowMs, TimeZone tz) {
        return localDay(nowMs, tz) - localDay(eventMs, tz);
    }

    public static Kind kind(long eventMs, long nowMs, TimeZone tz) {
        long d = daysAgo(eventMs, nowMs, tz);
        // Future timestamps, such as those from clock skew, give d below 0 and count as today.
        if (d <= 0) return Kind.TODAY;
        if (d == 1) return Kind.YESTERDAY;
        // 2 to 6 days back shows as days ago, and 7 or more shows the date.
        if (d <= 6) return Kind.DAYS_AGO;
        return Kind.DATE;
    }
}
