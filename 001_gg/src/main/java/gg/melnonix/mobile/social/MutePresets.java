/*
 * Maps a quick mute preset to its end time in epoch seconds and to the JSON body that is sent.
 * until chooses the end: the hour presets add fixed seconds to the caller's now, and MORNING uses
 * nextMorning in the given zone. body wraps the result, leaving out muteUntil for an open-ended
 * mute. morningIsTomorrow reuses nextMorning to tell whether the morning preset falls on a later
 * calendar day.
 */
package gg.melnonix.mobile.social;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The quick mute choices and the body they send. Pure: every timed preset is relative to a
 * caller-supplied now.
 */
public final class MutePresets {

    private MutePresets() {}

    /** Hour of the morning preset, local to the given zone. */
    public static final int MORNING_HOUR = 8;

    /** Largest mute horizon, in seconds. */
    public static final long MAX_SECONDS = 30L * 24 * 60 * 60;

    public enum Preset { HOUR, EIGHT_HOURS, MORNING, UNTIL_UNMUTED }

    /** Seconds-since-epoch end of {@code preset}, or null for an open-ended mute. */
    public static Long until(Preset preset, long now, TimeZone zone) {
        // With now = 1000, HOUR gives 4600 and EIGHT_HOURS gives 29800. Only MORNING depends on
        // the zone.
        switch (preset) {
            case HOUR: return now + 60L * 60;
            case EIGHT_HOURS: return now + 8L * 60 * 60;
            case MORNING: return nextMorning(now, zone);
            // The default branch also returns null, so any unlisted preset is treated as
            // open-ended.
            case UNTIL_UNMUTED: default: return null;
        }
    }

    /**
     * The next 08:00 strictly after {@code epochSec} in {@code zone}. The wall clock is advanced by
     * calendar day.
     */
    public static long nextMorning(long epochSec, TimeZone zone) {
        Calendar c = Calendar.getInstance(zone);
        c.setTimeInMillis(epochSec * 1000L);
        // Moves the wall clock to 08:00:00.000 on the same local day as epochSec.
        c.set(Calendar.HOUR_OF_DAY, MORNING_HOUR);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // When today's 08:00 is not strictly later, the next day is used. Now at 09:30, or exactly
        // at 08:00, gives tomorrow's 08:00. Now at 07:00 gives today's.
        if (c.getTimeInMillis() / 1000L <= epochSec) {
            // The hour and minute are set again after the day is added, so the result stays on
            // 08:00 wall time.
            c.add(Calendar.DATE, 1);
            c.set(Calendar.HOUR_OF_DAY, MORNING_HOUR);
            c.set(Calendar.MINUTE, 0);
        }
        return c.getTimeInMillis() / 1000L;
    }

    /** Whether the morning preset reaches a different calendar day than now. */
    public static boolean morningIsTomorrow(long epochSec, TimeZone zone) {
        Calendar now = Calendar.getInstance(zone);
        now.setTimeInMillis(epochSec * 1000L);
        Calendar target = Calendar.getInstance(zone);
        target.setTimeInMillis(nextMorning(epochSec, zone) * 1000L);
        // Compares year as well as day-of-year, so a morning on 1 January counted from 31 December
        // is a different day. At 07:00 this returns false; at 09:00 it returns true.
        return now.get(Calendar.YEAR) != target.get(Calendar.YEAR)
                || now.get(Calendar.DAY_OF_YEAR) != target.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Wire form: {@code {muted:true}} or {@code {muted:true,muteUntil:<sec>}}. No {@code muteUntil}
     * means an open-ended mute.
     */
    public static String body(Preset preset, long now, TimeZone zone) {
        Long until = until(preset, now, zone);
        // A null end produces {"muted":true}. An end of 4600 produces
        // {"muted":true,"muteUntil":4600}.
        return until == null
                ? "{\"muted\":true}"
                : "{\"muted\":true,\"muteUntil\":" + until + "}";
    }
}
