/*
 * Computes the time choices for scheduling a plan: seven local days, the quarter-hour slots that
 * may be sent on each, a default pick, and helpers that find a time's day or carry a time to
 * another day. Times are epoch seconds, and calendar fields are read in the caller's zone. valid
 * is the one rule that every slot list and the default obey. A slot must be a multiple of 900
 * seconds, more than MIN_LEAD_SECONDS after now, and at most 604800 seconds (seven days) ahead.
 */
package gg.melnonix.mobile.social;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/**
 * Pure: the 15-minute slot grid and the seven-day picker, computed with calendar arithmetic in a
 * caller-supplied zone. Now is a second value the caller passes in.
 */
public final class PlanTimes {
    private PlanTimes() { }

    /** Days on the picker. */
    public static final int DAYS = 7;

    /** How far ahead of now the default slot lies at least. */
    static final long DEFAULT_LEAD_SECONDS = 30L * 60;

    /** A valid slot lies more than this many seconds after now. */
    public static final long MIN_LEAD_SECONDS = 60;

    /** Hour the default slot prefers. */
    static final int EVENING_HOUR = 21;

    /** One midnight-to-midnight day, a half-open [start, end) of seconds. */
    public static final class Day {
        /** The day's midnight. */
        public final long start;

        /** The next day's midnight. */
        public final long end;

        /** Whole calendar days from today: 0 today, 1 tomorrow, .... */
        public final int offset;

        /** {@link java.util.Calendar} day-of-week. */
        public final int weekday;

        Day(long start, long end, int offset, int weekday) {
            this.start = start;
            this.end = end;
            this.offset = offset;
            this.weekday = weekday;
        }
    }

    /** The seven days from today's midnight in {@code zone}. */
    public static List<Day> days(long nowSec, TimeZone zone) {
        // The cursor starts at today's local midnight, so day 0 includes the hours already past.
        Calendar cursor = Calendar.getInstance(zone);
        cursor.setTimeInMillis(nowSec * 1000);
        midnight(cursor);
        List<Day> out = new ArrayList<>(DAYS);
        for (int offset = 0; offset < DAYS; offset++) {
            long start = cursor.getTimeInMillis() / 1000;
            int weekday = cursor.get(Calendar.DAY_OF_WEEK);
            // The cursor is moved to the next date and then reset to midnight. Each end is then
            // exactly the next day's start, even on a 23- or 25-hour day.
            cursor.add(Calendar.DATE, 1);
            midnight(cursor);
            out.add(new Day(start, cursor.getTimeInMillis() / 1000, offset, weekday));
        }
        return out;
    }

    private static void midnight(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    /** Whether {@code slot} is one the picker may send: on the grid, inside the next week. */
    public static boolean valid(long slot, long nowSec) {
        // With now = 1000, slot 1800 is valid because it is above 1060. Slot 900 is in the past,
        // and 1700 is off the grid.
        return slot % 900L == 0
                && slot > nowSec + MIN_LEAD_SECONDS
                && slot <= nowSec + 604800L;
    }

    /** The valid quarter-hour slots of {@code day}, ascending. */
    public static List<Long> slots(Day day, long nowSec) {
        List<Long> out = new ArrayList<>();
        // Rounds day.start up to the 900-second grid. A start of 1000 gives mod 100 and first 900,
        // which is below the start, so first becomes 1800. mod keeps this correct for negative
        // values.
        long first = day.start - mod(day.start, 900L);
        if (first < day.start) first += 900L;
        // Every slot passes through valid, so today has no past slots and the last day can be cut
        // off at now + 604800.
        for (long slot = first; slot < day.end; slot += 900L) {
            if (valid(slot, nowSec)) out.add(slot);
        }
        return out;
    }

    /**
     * The default selection: 21:00 today when that is at least the lead away; otherwise the next
     * full hour (one more when that is too close), moved to 21:00 tomorrow once it reaches
     * tomorrow. Rounded up to the grid and nudged into validity.
     */
    public static long defaultSlot(long nowSec, TimeZone zone) {
        Calendar cal = Calendar.getInstance(zone);
        cal.setTimeInMillis(nowSec * 1000);
        int hour = cal.get(Calendar.HOUR_OF_DAY);

        // The first choice is 21:00 on today's local date.
        long candidate = hourOf(cal, 0, EVENING_HOUR);
        if (candidate - nowSec < DEFAULT_LEAD_SECONDS) {
            // At 20:40, 21:00 is only 20 minutes away, so the next full hour (21:00) is tried, is
            // still too close, and becomes 22:00. hour + 1 can be 24, which the lenient Calendar
            // carries into tomorrow's midnight.
            candidate = hourOf(cal, 0, hour + 1);
            if (candidate - nowSec < DEFAULT_LEAD_SECONDS) candidate += 3600;
            // Any candidate at or after tomorrow's midnight becomes 21:00 tomorrow. At 23:40 the
            // next hour is midnight, which triggers this.
            if (candidate >= hourOf(cal, 1, 0)) candidate = hourOf(cal, 1, EVENING_HOUR);
        }

        // Rounds the candidate up to the 900-second grid in epoch terms, in case a local full hour
        // does not fall on it.
        long rem = mod(candidate, 900L);
        if (rem != 0) candidate += 900L - rem;
        // Steps forward one quarter hour at a time until the slot is valid, and stops once it
        // passes the seven-day limit.
        while (!valid(candidate, nowSec) && candidate <= nowSec + 604800L) {
            candidate += 900L;
        }
        return candidate;
    }

    /** The given hour on the day {@code dayOffset} days after {@code now}'s day. */
    private static long hourOf(Calendar now, int dayOffset, int hour) {
        // Clones the Calendar so the caller's instance keeps its time.
        Calendar c = (Calendar) now.clone();
        midnight(c);
        c.add(Calendar.DATE, dayOffset);
        c.set(Calendar.HOUR_OF_DAY, hour);
        return c.getTimeInMillis() / 1000;
    }

    /** Floored modulo: Java's % keeps the sign of the dividend. */
    static long mod(long value, long m) {
        // mod(-100, 900) gives -100 from %, which is raised to 800.
        long r = value % m;
        return r < 0 ? r + m : r;
    }

    /** Which day contains {@code at}, or -1. */
    public static int dayOf(List<Day> days, long at) {
        for (int i = 0; i < days.size(); i++) {
            // Days are half-open, so an instant at exactly a midnight belongs to the later day. An
            // instant outside all days gives -1.
            if (at >= days.get(i).start && at < days.get(i).end) return i;
        }
        return -1;
    }

    /**
     * The offered grid slot nearest the local wall time of {@code timestamp}, among {@code target}'s
     * slots. Null when nothing is offerable on that day.
     */
    public static Long sameTimeOn(Day target, long timestamp, long nowSec, TimeZone zone) {
        List<Long> grid = slots(target, nowSec);
        if (grid.isEmpty()) return null;
        Calendar from = Calendar.getInstance(zone);
        from.setTimeInMillis(timestamp * 1000);
        // Only the local minute of day is compared, so the date of timestamp does not matter.
        int want = from.get(Calendar.HOUR_OF_DAY) * 60 + from.get(Calendar.MINUTE);
        Calendar at = Calendar.getInstance(zone);
        long best = grid.get(0);
        int bestDistance = Integer.MAX_VALUE;
        for (long slot : grid) {
            at.setTimeInMillis(slot * 1000);
            // Distance does not wrap around midnight, so 23:50 and 00:05 are 1425 minutes apart.
            int distance = Math.abs(at.get(Calendar.HOUR_OF_DAY) * 60
                    + at.get(Calendar.MINUTE) - want);
            // The strict less-than keeps the earlier slot on a tie. For a wanted 14:07, 14:00
            // (distance 7) beats 14:15 (distance 8).
            if (distance < bestDistance) {
                bestDistance = distance;
                best = slot;
            }
        }
        return best;
    }

    /**
     * Whole calendar days between two instants in one zone: the midnight distance rounded, so a 23-
     * or 25-hour day still measures 1.
     */
    public static int daysFrom(long fromSec, long toSec, TimeZone zone) {
        Calendar from = Calendar.getInstance(zone);
        from.setTimeInMillis(fromSec * 1000);
        midnight(from);
        Calendar to = Calendar.getInstance(zone);
        to.setTimeInMillis(toSec * 1000);
        midnight(to);
        // A 23-hour day gives 82,800,000 / 86,400,000 ≈ 0.96, which rounds to 1. A 25-hour day
        // gives about 1.04, which also rounds to 1.
        return (int) Math.round((to.getTimeInMillis() - from.getTimeInMillis()) / 86_400_000d);
    }

    /** The start times of the given plans, ascending. Never null. */
    public static List<Long> taken(List<SocialModel.Plan> accepted) {
        // Duplicate start times are kept, and the input list is not modified.
        List<Long> out = new ArrayList<>(accepted.size());
        for (SocialModel.Plan a : accepted) out.add(a.at);
        Collections.sort(out);
        return out;
    }
}
