package gg.melnonix.mobile.social;

import gg.melnonix.mobile.ui.AppDates;

/**
 * When a session was last used, as "today", "yesterday", or the day itself.
 */
public final class SessionDays {

    /** When one was last used, and which of the three days it lands on. */
    public static final class When {
        public final Kind kind;
        /** The moment itself. */
        public final long millis;
        When(Kind kind, long millis) { this.kind = kind; this.millis = millis; }
    }
    public enum Kind { TODAY, YESTERDAY, DAY }

    private static final long DAY_MS = 86_400_000L;

    private SessionDays() {}

    /** The moment {@code iso} names, broken down by the day it lands on; or {@code null} when
     *  the string is not a date at all. */
    public static When lastUsed(String iso, long now) {
        // A string that is not a date yields null here, and that null is returned unchanged.
        Long at = AppDates.isoDay(iso);
        if (at == null) return null;
        // Days are counted in whole day units off the epoch, not by calendar arithmetic.
        long today = now / DAY_MS;
        long day = at / DAY_MS;
        // Both values are floored to UTC epoch days, so "today" turns over at UTC midnight. A
        // moment after now still counts as today.
        if (day >= today) return new When(Kind.TODAY, at);
        if (day == today - 1) return new When(Kind.YESTERDAY, at);
        return new When(Kind.DAY, at);
    }
}
