package gg.melnonix.mobile.ui;

import gg.melnonix.mobile.social.ChatDays;

import java.util.TimeZone;

/**
 * Buckets a post's age for display, in the given time zone's calendar.
 *
 * <p>The result carries a kind plus a count rather than a formatted phrase;
 * wording is left to the view.
 */
public final class NewsAge {

    public enum Kind {
        JUST_NOW,
        MINUTES,
        HOURS,
        YESTERDAY,
        DAYS_AGO,
        DATE
    }

    public final Kind kind;
    /**
     * Minutes, hours or days for the duration buckets. For {@code DATE} it is
     * the number of calendar days back, or 0 for a post dated in the future.
     */
    public final long count;

    private NewsAge(Kind kind, long count) {
        this.kind = kind;
        this.count = count;
    }

    public static NewsAge of(long publishedMs, long nowMs, TimeZone zone) {
        long delta = nowMs - publishedMs;
        // Within a minute either way counts as JUST_NOW, so a post up to a minute ahead still
        // reads as just now.
        if (delta < -MINUTE_MS) {
            // Dated more than a minute in the future: show the date.
            return new NewsAge(Kind.DATE, 0);
        }
        if (delta < MINUTE_MS) {
            return new NewsAge(Kind.JUST_NOW, 0);
        }
        if (delta < HOUR_MS) {
            // Counts are floored: 125,000 ms gives MINUTES 2.
            return new NewsAge(Kind.MINUTES, delta / MINUTE_MS);
        }
        // From one hour on, calendar days in zone decide the bucket. A post from before midnight
        // is YESTERDAY if daysAgo counts it one day back, even when under 24 hours old.
        long days = ChatDays.daysAgo(publishedMs, nowMs, zone);
        if (days <= 0) {
            return new NewsAge(Kind.HOURS, delta / HOUR_MS);
        }
        if (days == 1) {
            return new NewsAge(Kind.YESTERDAY, 1);
        }
        // 2 to 6 days back give DAYS_AGO. 7 or more give DATE with that count.
        if (days <= 6) {
            return new NewsAge(Kind.DAYS_AGO, days);
        }
        return new NewsAge(Kind.DATE, days);
    }

    private static final long MINUTE_MS = 60L * 1000L;
    private static final long HOUR_MS = 60L * MINUTE_MS;
}
