/*
 * Formats the UTC day a social identity was linked, leaving out the year when it equals the
 * current year taken from nowMillis. Turkish text comes from TrGrammar and other text from
 * AppDates.
 */
package gg.melnonix.mobile.social;

import gg.melnonix.mobile.cloud.TrGrammar;
import gg.melnonix.mobile.ui.AppDates;

import java.util.Calendar;

/** Formats the day a social identity was linked. */
public final class IdentityDays {

    private IdentityDays() { }

    /**
     * A linked place's day, without the year when it is the current year.
     * Returns {@code null} when the date can't be parsed.
     */
    public static String linkedDay(boolean turkish, String published, long nowMillis) {
        Long millis = AppDates.isoDay(published);
        if (millis == null) return null;
        // Both calendars use AppDates.UTC, so the year test and the day fields don't shift with
        // the device's time zone.
        Calendar day = Calendar.getInstance(AppDates.UTC);
        day.setTimeInMillis(millis);
        Calendar now = Calendar.getInstance(AppDates.UTC);
        now.setTimeInMillis(nowMillis);
        boolean this_year = day.get(Calendar.YEAR) == now.get(Calendar.YEAR);
        if (turkish) {
            int dayOfMonth = day.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH counts from 0, so January becomes 1.
            int month = day.get(Calendar.MONTH) + 1;
            return this_year
                    ? TrGrammar.locativeDate(dayOfMonth, month)
                    : TrGrammar.locativeDate(dayOfMonth, month, day.get(Calendar.YEAR));
        }
        return this_year
                ? AppDates.dayMonth(false, millis, AppDates.UTC)
                : AppDates.longDate(false, millis, AppDates.UTC);
    }
}
