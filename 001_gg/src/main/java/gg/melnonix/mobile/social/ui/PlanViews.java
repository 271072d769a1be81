package gg.melnonix.mobile.social.ui;

import android.content.Context;
import android.text.SpannableStringBuilder;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.social.PlanTimes;
import gg.melnonix.mobile.social.SocialModel;
import gg.melnonix.mobile.social.SocialState;
import gg.melnonix.mobile.ui.Apart;
import gg.melnonix.mobile.ui.AppDates;

import java.util.Map;
import java.util.TimeZone;

/**
 * Display formatters for the Plans UI. Plans carry epoch seconds; days are
 * counted in the device timezone.
 */
public final class PlanViews {

    private PlanViews() {}

    /** Day and time of a plan, in its standalone form. */
    public static String when(Context c, long at, long nowSeconds) {
        return when(c, at, nowSeconds, /*inline*/ false);
    }

    /**
     * Day and time of a plan: "today" or "tomorrow", a weekday name within the
     * week, otherwise the long date. {@code inline} picks the today/tomorrow
     * wording used inside a sentence.
     */
    public static String when(Context c, long at, long nowSeconds, boolean inline) {
        String time = CrewViews.time(c, at);
        // Whole calendar days between now and the plan in the device timezone, so a plan at 00:30
        // counts as tomorrow even when it is under an hour away. Past plans give a negative count
        // and fall through to the long date.
        int day = PlanTimes.daysFrom(nowSeconds, at, TimeZone.getDefault());
        if (day == 0) return c.getString(R.string.projects_plans_when,
                c.getString(inline ? R.string.projects_plans_today_inline : R.string.projects_plans_today),
                time);
        if (day == 1) return c.getString(R.string.projects_plans_when,
                c.getString(inline ? R.string.projects_plans_tomorrow_inline : R.string.projects_plans_tomorrow),
                time);
        // Days 2 to 6 use the weekday name, which is unambiguous within a week. A week or more
        // ahead, or any past day, gets the long date.
        if (day > 1 && day < 7) return c.getString(R.string.projects_plans_when,
                AppDates.weekday(c, at * 1000L), time);
        return c.getString(R.string.projects_plans_when, AppDates.longDate(c, at * 1000L), time);
    }

    /**
     * A day header for the planner: "today", "tomorrow", otherwise the weekday
     * name, taken at the day's midday.
     */
    public static String dayLabel(Context c, PlanTimes.Day day) {
        if (day.offset == 0) return c.getString(R.string.projects_plans_today);
        if (day.offset == 1) return c.getString(R.string.projects_plans_tomorrow);
        // A midday instant stays inside the day even when a clock change makes that day 23 or 25
        // hours long.
        return AppDates.weekday(c, (day.start + 12 * 3600L) * 1000L);
    }

    /** Relative form for the planner: "just now", then minutes, hours or days ago. */
    public static String ago(Context c, long at, long nowSeconds) {
        // A plan time ahead of now, for example from clock skew, is clamped to zero and reads as
        // "just now".
        long d = Math.max(0, nowSeconds - at);
        // A non-positive time is treated as unknown and also reads as "just now".
        if (at <= 0 || d < 60) return c.getString(R.string.projects_time_just_now);
        if (d < 3600) {
            // Truncates rather than rounds: 150 s reads as 2 minutes, and 3599 s as 59 minutes.
            int m = (int) (d / 60);
            return c.getResources().getQuantityString(R.plurals.projects_time_minutes_ago, m, m);
        }
        if (d < 86400) {
            int h = (int) (d / 3600);
            return c.getResources().getQuantityString(R.plurals.projects_time_hours_ago, h, h);
        }
        // For example, 90000 s reads as 1 day.
        int days = (int) (d / 86400);
        return c.getResources().getQuantityString(R.plurals.projects_time_days_ago, days, days);
    }

    /** Who answered what, one block per answer in yes, maybe, no order; empty buckets omitted. */
    public static CharSequence tally(Context c, SocialState s, SocialModel.Plan p) {
        SpannableStringBuilder b = new SpannableStringBuilder();
        // These two arrays run in parallel, so order[i] must stay paired with labels[i]. Answers
        // other than these three values are never listed.
        String[] order = {"yes", "maybe", "no"};
        int[] labels = {R.string.projects_plans_said_yes, R.string.projects_plans_said_maybe,
                R.string.projects_plans_said_no};
        for (int i = 0; i < order.length; i++) {
            StringBuilder names = new StringBuilder();
            // Within a block, names follow the map's iteration order.
            for (Map.Entry<String, String> a : p.answers.entrySet()) {
                if (!order[i].equals(a.getValue())) continue;
                SocialModel.Profile m = s.profile(a.getKey());
                // The own id reads as "you" even when no profile is known. Other ids without a
                // profile read as "someone".
                String name = a.getKey().equals(s.myId()) ? c.getString(R.string.projects_crew_you)
                        : (m != null ? m.name() : c.getString(R.string.projects_crew_someone));
                if (names.length() > 0) names.append(", ");
                names.append(name);
            }
            if (names.length() == 0) continue;
            appendTally(c, b, c.getString(labels[i]), names);
        }
        return b;
    }

    /** A toned label followed by the name list, set apart from earlier blocks. */
    static void appendTally(Context c, SpannableStringBuilder b, String label, CharSequence names) {
        // The gap goes only between blocks, never before the first one.
        if (b.length() > 0) b.append(Apart.GAP);
        Apart.tone(c, b, label + ": ", R.color.projects_ash_400);
        b.append(names);
    }

    /** Who made the plan: the creator's name, or the "by you" form. */
    public static String by(Context c, SocialState s, SocialModel.Plan p) {
        if (p.by.equals(s.myId())) return c.getString(R.string.projects_plans_by_you);
        SocialModel.Profile m = s.profile(p.by);
        return c.getString(R.string.projects_plans_by,
                m != null ? m.name() : c.getString(R.string.projects_crew_someone));
    }
}
