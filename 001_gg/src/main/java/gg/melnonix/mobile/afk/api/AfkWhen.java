package gg.melnonix.mobile.afk.api;

import gg.melnonix.mobile.cloud.TrGrammar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * When an AFK thing happened, said in the language it is read in.
 */
public final class AfkWhen {
    /**
     * Supplies Turkish month names for dates older than yesterday.
     */
    private static final Locale TR = new Locale("tr", "TR");

    private AfkWhen() {
    }

    /**
     * "on 14 May at 09:05", "yesterday at 09:05", "at 09:05" — words, not figures.
     *
     * @param turkish
     *            whether to write in Turkish
     * @param clock
     *            the time, already written ("09:05")
     * @param at
     *            when, epoch ms
     * @param now
     *            the present, epoch ms
     * @param zone
     *            the reader's time zone
     * @return the phrase
     */
    public static String phrase(boolean turkish, String clock, long at, long now,
                                TimeZone zone) {
        // An instant later than now gives zero or less and is treated as today.
        int days = daysBefore(at, now, zone);
        if (turkish) {
            String when = TrGrammar.locativeTime(clock);
            if (days <= 0) {
                return when;
            }
            // Two or more days back shows day and month, without a year.
            return days == 1
                    ? "dün " + when
                    : date(at, zone, TR, "d MMMM") + " " + when;
        }
        if (days <= 0) {
            return "at " + clock;
        }
        if (days == 1) {
            return "yesterday at " + clock;
        }
        return "on " + date(at, zone, Locale.ENGLISH, "d MMM") + " at " + clock;
    }

    static int daysBefore(long at, long now, TimeZone zone) {
        return (int) (dayNumber(now, zone) - dayNumber(at, zone));
    }

    private static long dayNumber(long instant, TimeZone zone) {
        // Shifts to local wall time before dividing into days. For example, at UTC+3, 22:00 UTC
        // counts as 01:00 on the next day.
        return (instant + zone.getOffset(instant)) / 86_400_000L;
    }

    private static String date(long at, TimeZone zone, Locale locale, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setTimeZone(zone);
        return format.format(new Date(at));
    }
}
