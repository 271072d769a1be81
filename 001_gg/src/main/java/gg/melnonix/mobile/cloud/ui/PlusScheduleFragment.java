/*
 * Builds the schedule screen: a master switch, one editable card per schedule window, an add row,
 * and a break section that either shows the active pause with an end button or offers preset and
 * picked pause lengths. Every edit follows the same path: copy the current window list from the
 * working PlusConfig, add or replace the affected entry, store it back with setWindows or
 * setPauseUntil, then call changed() to refresh the save bar and redraw() to rebuild the whole
 * body from the working copy. Because the body is rebuilt after each edit, listeners can hold
 * indexes and Window objects from the draw that created them. Problems in mProblems appear as
 * inline errors, one for the whole list and one per window path.
 */
package gg.melnonix.mobile.cloud.ui;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.CloudWords;
import gg.melnonix.mobile.cloud.PlusConfig;
import gg.melnonix.mobile.ui.ChamferDrawable;
import gg.melnonix.mobile.ui.Haptics;
import gg.melnonix.mobile.ui.Press;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The schedule windows, plus the manual break controls. */
public final class PlusScheduleFragment extends PlusScreen {

    public static final String TAG = "ProjectsPlusScheduleFragment";

    /** Zone used for the "tomorrow morning" break. */
    private static final TimeZone TURKEY = TimeZone.getTimeZone("Europe/Istanbul");

    @Override protected int title() { return R.string.projects_setup_q_time; }

    /**
     * Adds nothing when there is no working copy; redraw() only calls this after a copy exists, so
     * the check guards direct calls.
     */
    @Override protected void draw(LinearLayout list) {
        Context c = ctx();
        PlusConfig edit = mEdit;
        if (edit == null) return;

        list.addView(CloudUi.gap(c, 8));

        LinearLayout switchGroup = CloudUi.group(c);
        switchGroup.addView(CloudUi.toggle(c, getString(R.string.projects_plus_schedule_switch), edit.scheduleOn(),
                on -> {
                    edit.setScheduleOn(on);
                    // Turning it on with no windows seeds a default weekday evening window.
                    if (on && edit.windows().isEmpty()) {
                        // Days are numbered 1 to 7 as in window(), so this seed turns on the first
                        // five day labels, from 18:00 to 23:00.
                        edit.setWindows(new ArrayList<>(Collections.singletonList(
                                new PlusConfig.Window(new ArrayList<>(Arrays.asList(1, 2, 3, 4, 5)),
                                        "18:00", "23:00"))));
                    }
                    // changed() updates the save bar and redraw() rebuilds the body so the new
                    // switch state and any seeded window appear.
                    changed();
                    redraw();
                }));
        list.addView(switchGroup);
        list.addView(CloudUi.note(c, getString(R.string.projects_plus_schedule_help)));

        List<PlusConfig.Window> windows = edit.windows();
        // A problem with the window list as a whole is shown above the list.
        String listProblem = null;
        // Only the exact path "schedule.windows" counts here; indexed paths such as
        // "schedule.windows[0]" are shown by each window card, and if several entries match, the
        // last one wins.
        for (String[] p : mProblems) if (p[0].equals("schedule.windows")) listProblem = words(p[0], p[1]);
        if (listProblem != null) {
            TextView noted = CloudRowSheet.error(c);
            CloudRowSheet.show(noted, listProblem);
            list.addView(noted);
        }

        // Each card gets its index so its listeners can replace that slot in a fresh copy of the
        // list.
        for (int i = 0; i < windows.size(); i++) list.addView(window(c, edit, windows, i));

        // The add row is offered only while fewer than seven windows exist, so it disappears on
        // the redraw after the seventh is added.
        if (windows.size() < 7) {
            CloudUi.Row add = CloudUi.addRow(c, getString(R.string.projects_plus_schedule_add), v -> {
                List<PlusConfig.Window> next = new ArrayList<>(edit.windows());
                // A new window covers days 6 and 7 from 12:00 to 23:00; windows() is copied and
                // the copy is handed to setWindows.
                next.add(new PlusConfig.Window(new ArrayList<>(Arrays.asList(6, 7)), "12:00", "23:00"));
                edit.setWindows(next);
                changed();
                redraw();
            });
            LinearLayout group = CloudUi.group(c);
            group.addView(add.view);
            LinearLayout.LayoutParams lp = CloudUi.matchWrap();
            lp.topMargin = CloudUi.dp(c, 12);
            list.addView(group, lp);
        }

        // ----- Be quiet, by hand -------------------------------------------
        list.addView(CloudUi.section(c, getString(R.string.projects_plus_break)));
        // The pause counts as active only when pauseUntil is strictly later than now in seconds; a
        // null or past value shows the presets instead.
        long now = mService.nowSeconds();
        Long until = edit.pauseUntil();
        if (until != null && until > now) {
            list.addView(CloudUi.notice(c, R.drawable.projects_ic_moon,
                    R.color.projects_gold_300,
                    getString(R.string.projects_plus_break_on, CloudWords.until(c, until, now))));
            list.addView(CloudUi.textButton(c, getString(R.string.projects_plus_break_end), v -> {
                // Ending the break clears pauseUntil to null rather than setting it to the current
                // time.
                edit.setPauseUntil(null);
                changed();
                redraw();
            }), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            LinearLayout group = CloudUi.group(c);
            List<View> rows = new ArrayList<>();
            // Presets are absolute epoch seconds computed at draw time: with now at 1,000,000 the
            // rows store 1,003,600 for one hour and 1,014,400 for four hours.
            rows.add(breakRow(c, edit, getString(R.string.projects_plus_break_1h), now + 3600));
            rows.add(breakRow(c, edit, getString(R.string.projects_plus_break_4h), now + 14400));
            // tomorrowMorning takes milliseconds, unlike the other presets, and returns seconds
            // like them.
            rows.add(breakRow(c, edit, getString(R.string.projects_plus_break_morning),
                    tomorrowMorning(mService.nowMs())));
            rows.add(CloudUi.row(c, R.drawable.projects_ic_clock,
                    getString(R.string.projects_plus_break_pick), v -> pickBreak(edit)).view);
            CloudUi.fill(group, rows);
            list.addView(group);
        }
    }

    /**
     * The end time is fixed when the row is drawn, so a row left on screen for a while still
     * pauses until that time, not until one hour after the tap.
     */
    private View breakRow(Context c, PlusConfig edit, String label, long untilSeconds) {
        return CloudUi.actionRow(c, R.drawable.projects_ic_moon, label, v -> {
            Haptics.tick(v);
            edit.setPauseUntil(untilSeconds);
            changed();
            redraw();
        }).view;
    }

    /** 08:00 tomorrow in {@link #TURKEY}, in epoch seconds. */
    private static long tomorrowMorning(long nowMs) {
        // Adding one day before setting the hour means any moment today yields 08:00 of the next
        // calendar day in that zone; 00:30 on the 5th gives 08:00 on the 6th, not 08:00 the same
        // day.
        Calendar cal = Calendar.getInstance(TURKEY);
        cal.setTimeInMillis(nowMs);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 8);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis() / 1000;
    }

    private void pickBreak(PlusConfig edit) {
        // now is read once, when the picker opens, and the chosen time is applied to that day in
        // the device's default zone, not the day it is confirmed.
        long now = mService.nowMs();
        Calendar cal = Calendar.getInstance();
        // The dialog opens on the hour one hour ahead, minute 0, 24-hour format; at 23:20 it opens
        // on hour 0.
        cal.setTimeInMillis(now + 3600_000L);
        new TimePickerDialog(requireActivity(), (view, hour, minute) -> {
            // A picked time that has already passed today means tomorrow.
            Calendar when = Calendar.getInstance();
            when.setTimeInMillis(now);
            when.set(Calendar.HOUR_OF_DAY, hour);
            when.set(Calendar.MINUTE, minute);
            when.set(Calendar.SECOND, 0);
            when.set(Calendar.MILLISECOND, 0);
            // Equal also rolls over; with now at 21:30, picking 07:15 gives 07:15 the next day.
            if (when.getTimeInMillis() <= now) when.add(Calendar.DAY_OF_MONTH, 1);
            edit.setPauseUntil(when.getTimeInMillis() / 1000);
            changed();
            redraw();
        }, cal.get(Calendar.HOUR_OF_DAY), 0, true).show();
    }

    /**
     * Builds one window card with a day toggle row, an optional error, from and to rows and, when
     * allowed, a remove button. Index i refers to the list as drawn; each listener copies
     * edit.windows() and replaces slot i, which stays correct because every edit ends with a full
     * redraw.
     */
    private View window(Context c, PlusConfig edit, List<PlusConfig.Window> all, int i) {
        PlusConfig.Window w = all.get(i);
        LinearLayout group = CloudUi.group(c);
        LinearLayout.LayoutParams pad = CloudUi.matchWrap();
        pad.topMargin = CloudUi.dp(c, 12);
        group.setLayoutParams(pad);

        // The seven days, a row of toggles.
        LinearLayout days = new LinearLayout(c);
        days.setOrientation(LinearLayout.HORIZONTAL);
        days.setPadding(CloudUi.dp(c, 10), CloudUi.dp(c, 10), CloudUi.dp(c, 10), CloudUi.dp(c, 4));
        int[] names = {R.string.projects_plus_day_1, R.string.projects_plus_day_2, R.string.projects_plus_day_3,
                R.string.projects_plus_day_4, R.string.projects_plus_day_5, R.string.projects_plus_day_6,
                R.string.projects_plus_day_7};
        // Day numbers 1 to 7 map to the day label strings through names[day - 1].
        for (int day = 1; day <= 7; day++) {
            boolean on = w.days.contains(day);
            Button b = new Button(c, null, android.R.attr.borderlessButtonStyle);
            b.setText(getString(names[day - 1]));
            b.setAllCaps(false);
            b.setTextSize(13);
            b.setTypeface(CloudUi.font(c, R.font.figtree_semibold));
            b.setMinWidth(0);
            b.setMinimumWidth(0);
            b.setMinHeight(CloudUi.dp(c, 44));
            b.setMinimumHeight(CloudUi.dp(c, 44));
            b.setPadding(0, 0, 0, 0);
            b.setBackground(ChamferDrawable.toggle(c));
            b.setActivated(on);
            b.setTextColor(CloudUi.color(c, on ? R.color.projects_bone_100 : R.color.projects_ash_300));
            // setStateDescription exists only from API 30, so older versions get the activated
            // state alone.
            if (Build.VERSION.SDK_INT >= 30) b.setStateDescription(on ? getString(R.string.projects_cloud_selected) : null);
            Press.attach(b, Press.Style.BUTTON);
            final int d = day;
            b.setOnClickListener(v -> {
                List<Integer> nd = new ArrayList<>(w.days);
                // Integer.valueOf selects remove(Object), removing the day by value; an int
                // argument would remove by position. Adding appends, so days may end up unsorted,
                // and a day is added only when absent, so no duplicates arise.
                if (on) nd.remove(Integer.valueOf(d)); else nd.add(d);
                List<PlusConfig.Window> next = new ArrayList<>(edit.windows());
                // from and to come from the Window captured at draw time, kept as they were.
                next.set(i, new PlusConfig.Window(nd, w.from, w.to));
                edit.setWindows(next);
                Haptics.tick(v);
                changed();
                redraw();
            });
            LinearLayout.LayoutParams lp = CloudUi.weight(1);
            if (day > 1) lp.setMarginStart(CloudUi.dp(c, 4));
            days.addView(b, lp);
        }
        group.addView(days, CloudUi.matchWrap());

        // problemAt matches this path and anything under it, so "schedule.windows[2].from" shows
        // on card 2 while "schedule.windows[20]" does not.
        String noted = problemAt("schedule.windows[" + i + "]");
        if (noted != null) {
            TextView error = CloudRowSheet.error(c);
            error.setPadding(CloudUi.dp(c, 16), 0, CloudUi.dp(c, 16), CloudUi.dp(c, 4));
            CloudRowSheet.show(error, noted);
            group.addView(error);
        }

        // Start and end times, each opening a time picker.
        group.addView(CloudUi.valueRow(c, getString(R.string.projects_plus_schedule_from), w.from,
                v -> time(w.from, hm -> {
                    List<PlusConfig.Window> next = new ArrayList<>(edit.windows());
                    // Only the start changes; days and end are carried over and hm is the picker's
                    // "HH:mm" text.
                    next.set(i, new PlusConfig.Window(w.days, hm, w.to));
                    edit.setWindows(next);
                    changed();
                    redraw();
                })).view);
        group.addView(CloudUi.textDivider(c));
        group.addView(CloudUi.valueRow(c, getString(R.string.projects_plus_schedule_to), w.to,
                v -> time(w.to, hm -> {
                    List<PlusConfig.Window> next = new ArrayList<>(edit.windows());
                    next.set(i, new PlusConfig.Window(w.days, w.from, hm));
                    edit.setWindows(next);
                    changed();
                    redraw();
                })).view);

        // The remove button appears when more than one window exists or the schedule is off, so
        // while the schedule is on the last window cannot be removed here.
        if (all.size() > 1 || !edit.scheduleOn()) {
            group.addView(CloudUi.textDivider(c));
            Button remove = CloudUi.textButton(c, getString(R.string.projects_plus_schedule_remove), v -> {
                List<PlusConfig.Window> next = new ArrayList<>(edit.windows());
                // The int argument removes by position, dropping the window at this card's index.
                next.remove(i);
                edit.setWindows(next);
                changed();
                redraw();
            });
            remove.setTextColor(CloudUi.color(c, R.color.projects_ash_300));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginStart(CloudUi.dp(c, 4));
            group.addView(remove, lp);
        }
        return group;
    }

    /**
     * Callback that receives the picked time formatted as "HH:mm".
     */
    private interface Picked { void picked(String hm); }
    /**
     * Reads "HH:mm" by fixed positions 0–2 and 3–5 to seed the dialog; a null, short or
     * non-numeric value falls back through the caught RuntimeException. If the hour parses and the
     * minute fails, the parsed hour is kept with minute 0. The result is formatted with
     * Locale.ROOT, so 7 and 5 become "07:05" in ASCII digits on any device locale.
     */
    private void time(String current, Picked picked) {
        int h = 18, m = 0;
        try {
            h = Integer.parseInt(current.substring(0, 2));
            m = Integer.parseInt(current.substring(3, 5));
        } catch (RuntimeException ignored) { }
        new TimePickerDialog(requireActivity(),
                (view, hour, minute) -> picked.picked(
                        String.format(Locale.ROOT, "%02d:%02d", hour, minute)),
                h, m, true).show();
    }
}
