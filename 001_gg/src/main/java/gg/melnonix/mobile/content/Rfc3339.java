/*
 * Parses an RFC 3339 timestamp by regex: the fields are checked against calendar limits and the
 * date is turned into a day count by arithmetic. The offset is then subtracted to give UTC
 * milliseconds.
 */
package gg.melnonix.mobile.content;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * RFC 3339 date-time parsing: accepts {@code Z} or numeric offsets and up to nine fraction
 * digits. A string that fails to parse reads as absent.
 */
public final class Rfc3339 {

    /**
     * The date and time may be separated by T, t or a space; the offset needs two-digit hours and
     * minutes.
     */
    private static final Pattern PATTERN = Pattern.compile(
            "^(\\d{4})-(\\d{2})-(\\d{2})[Tt ](\\d{2}):(\\d{2}):(\\d{2})(\\.\\d{1,9})?([Zz]|[+-]\\d{2}:\\d{2})$");

    private Rfc3339() {
    }

    /** Milliseconds since the Unix epoch, or null when the value is not a date-time. */
    public static Long parse(String value) {
        if (value == null) {
            return null;
        }
        Matcher matcher = PATTERN.matcher(value.trim());
        if (!matcher.matches()) {
            return null;
        }
        int year = Integer.parseInt(matcher.group(1));
        int month = Integer.parseInt(matcher.group(2));
        int day = Integer.parseInt(matcher.group(3));
        int hour = Integer.parseInt(matcher.group(4));
        int minute = Integer.parseInt(matcher.group(5));
        int second = Integer.parseInt(matcher.group(6));
        // A second of 60 is allowed as a leap second and then clamped to 59, so it reads as the
        // end of that minute.
        if (month < 1 || month > 12 || day < 1 || day > daysInMonth(year, month)
                || hour > 23 || minute > 59 || second > 60) {
            return null;
        }
        if (second == 60) {
            second = 59;
        }
        long millis = 0;
        String fraction = matcher.group(7);
        if (fraction != null) {
            // 1 to 9 digits after the point; only milliseconds are kept
            String digits = (fraction.substring(1) + "00").substring(0, 3);
            millis = Integer.parseInt(digits);
        }
        String offset = matcher.group(8);
        long offsetSeconds = 0;
        if (!offset.equalsIgnoreCase("Z")) {
            int offsetHour = Integer.parseInt(offset.substring(1, 3));
            int offsetMinute = Integer.parseInt(offset.substring(4, 6));
            if (offsetHour > 23 || offsetMinute > 59) {
                return null;
            }
            // "+05:30" gives 19800 seconds, which are subtracted to reach UTC; a "-" offset adds
            // them back.
            offsetSeconds = (offsetHour * 3600L + offsetMinute * 60L) * (offset.charAt(0) == '-' ? -1 : 1);
        }
        long days = daysFromCivil(year, month, day);
        long seconds = days * 86400L + hour * 3600L + minute * 60L + second - offsetSeconds;
        return seconds * 1000L + millis;
    }

    private static int daysInMonth(int year, int month) {
        switch (month) {
            case 2:
                // Gregorian leap years: 2000 has 29 days in February, 1900 has 28.
                return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0 ? 29 : 28;
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            default:
                return 31;
        }
    }

    /** Days since the Unix epoch for a proleptic Gregorian date (days_from_civil). */
    static long daysFromCivil(long year, int month, int day) {
        // March-based years put February last. For 1970-01-01: y=1969, era=4, yearOfEra=369,
        // dayOfYear=306, dayOfEra=135080, and 4*146097+135080-719468 = 0.
        long y = year - (month <= 2 ? 1 : 0);
        long era = (y >= 0 ? y : y - 399) / 400;
        long yearOfEra = y - era * 400;
        long dayOfYear = (153 * (month + (month > 2 ? -3 : 9)) + 2) / 5 + day - 1;
        long dayOfEra = yearOfEra * 365 + yearOfEra / 4 - yearOfEra / 100 + dayOfYear;
        return era * 146097 + dayOfEra - 719468;
    }
}
