package gg.melnonix.mobile.ui;

import android.content.Context;

import gg.melnonix.mobile.cloud.TrGrammar;
import gg.melnonix.mobile.language.LanguageManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Calendar dates, months and clock times, formatted once.
 *
 * <p>Names of months and weekdays come from Turkish when the app language is Turkish and from
 * British English otherwise. Screens pass their {@link Context}; callers that already know the
 * language pass the {@code boolean} instead.
 */
public final class AppDates
{
	/** The zone in which ISO days are parsed. */
	public static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	private static final Locale TURKISH = new Locale("tr", "TR");

	private AppDates() {}

	public static boolean turkish(Context c)
	{
		return LanguageManager.isTurkish(c);
	}

	public static Locale locale(boolean turkish)
	{
		return turkish ? TURKISH : Locale.UK;
	}

	/** "20 April 2026" / "20 Nisan 2026". */
	public static String longDate(Context c, long millis)
	{
		return longDate(turkish(c), millis, TimeZone.getDefault());
	}

	public static String longDate(boolean turkish, long millis, TimeZone zone)
	{
		return format("d MMMM yyyy", turkish, millis, zone);
	}

	/**
	 * The long date; in Turkish, the date in its ablative form as built by {@link TrGrammar}.
	 */
	public static String sinceDate(boolean turkish, long millis, TimeZone zone)
	{
		if (!turkish) return longDate(false, millis, zone);
		Calendar cal = Calendar.getInstance(zone);
		cal.setTimeInMillis(millis);
		// Calendar.MONTH counts from zero, so April reads 3 and is passed as 4. All three fields
		// are read in {@code zone}.
		return TrGrammar.ablativeDate(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR));
	}

	/** "20 April" / "20 Nisan". */
	public static String dayMonth(Context c, long millis)
	{
		return dayMonth(turkish(c), millis, TimeZone.getDefault());
	}

	public static String dayMonth(boolean turkish, long millis, TimeZone zone)
	{
		return format("d MMMM", turkish, millis, zone);
	}

	/** Day and month when {@code millis} falls in the same year as {@code now}, the full date otherwise. */
	public static String day(Context c, long millis, long now)
	{
		return day(turkish(c), millis, now, TimeZone.getDefault());
	}

	public static String day(boolean turkish, long millis, long now, TimeZone zone)
	{
		// Both years are taken in the same zone. 31 December 23:30 UTC is already the next year in
		// a zone ahead of UTC.
		if (year(millis, zone) == year(now, zone)) {
			return dayMonth(turkish, millis, zone);
		}

		return longDate(turkish, millis, zone);
	}

	/** "April 2026" / "Nisan 2026". */
	public static String monthYear(Context c, long millis)
	{
		return monthYear(turkish(c), millis, TimeZone.getDefault());
	}

	public static String monthYear(boolean turkish, long millis, TimeZone zone)
	{
		// LLLL is the stand-alone month name, since no day comes before it, unlike MMMM in
		// longDate.
		return format("LLLL yyyy", turkish, millis, zone);
	}

	/** "Monday" / "Pazartesi", with the first letter capitalised. */
	public static String weekday(Context c, long millis)
	{
		return weekday(turkish(c), millis, TimeZone.getDefault());
	}

	public static String weekday(boolean turkish, long millis, TimeZone zone)
	{
		String s = format("EEEE", turkish, millis, zone);
		// Guards substring(0, 1), which would throw on an empty name.
		if (s.isEmpty()) return s;
		// Upper-casing uses the language's locale, so Turkish dotted and dotless i follow Turkish
		// rules.
		return s.substring(0, 1).toUpperCase(locale(turkish)) + s.substring(1);
	}

	/** "09:00", a 24-hour clock in every language. */
	public static String time(long millis)
	{
		return time(millis, TimeZone.getDefault());
	}

	public static String time(long millis, TimeZone zone)
	{
		// Locale.ROOT keeps Western digits and the 24-hour form whatever the app language is.
		SimpleDateFormat f = new SimpleDateFormat("HH:mm", Locale.ROOT);
		f.setTimeZone(zone);
		return f.format(new Date(millis));
	}

	/** "Monday, 20 April 2026 at 09:00" / "20 Nisan 2026 Pazartesi 09:00". */
	public static String fullTime(Context c, long millis)
	{
		return fullTime(turkish(c), millis, TimeZone.getDefault());
	}

	public static String fullTime(boolean turkish, long millis, TimeZone zone)
	{
		String date = longDate(turkish, millis, zone);
		String day = weekday(turkish, millis, zone);
		String t = time(millis, zone);
		// Turkish puts the weekday after the date and has no joining word. English leads with the
		// weekday and joins the time with "at".
		return turkish ? date + " " + day + " " + t : day + ", " + date + " at " + t;
	}

	/** "20 April 2026 09:00" / "20 Nisan 2026 09:00". */
	public static String dateTime(Context c, long millis)
	{
		return dateTime(turkish(c), millis, TimeZone.getDefault());
	}

	public static String dateTime(boolean turkish, long millis, TimeZone zone)
	{
		return longDate(turkish, millis, zone) + ' ' + time(millis, zone);
	}

	/**
	 * Each call builds its own formatter because SimpleDateFormat must not be shared across
	 * threads.
	 */
	private static String format(String pattern, boolean turkish, long millis, TimeZone zone)
	{
		SimpleDateFormat f = new SimpleDateFormat(pattern, locale(turkish));
		f.setTimeZone(zone);
		return f.format(new Date(millis));
	}

	/**
	 * Parses a {@code yyyy-MM-dd} day to its UTC midnight, or {@code null} if it is not a real day.
	 * Parsing is strict so that impossible days such as 2026-02-31 are not rolled forward.
	 */
	public static Long isoDay(String day)
	{
		// parse reads only a leading match and accepts one-digit fields. The full-string pattern
		// check rejects "2026-4-1" and trailing text such as "2026-04-01x".
		if (day == null || !day.matches("\\d{4}-\\d{2}-\\d{2}")) return null;
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
		// Parsing in UTC makes the result that day's UTC midnight whatever the device zone is.
		f.setTimeZone(UTC);
		f.setLenient(false);
		try {
			Date d = f.parse(day);
			return d == null ? null : d.getTime();
		} catch (ParseException e) {
			return null;
		}
	}

	private static int year(long millis, TimeZone zone)
	{
		Calendar cal = Calendar.getInstance(zone);
		cal.setTimeInMillis(millis);
		return cal.get(Calendar.YEAR);
	}
}
