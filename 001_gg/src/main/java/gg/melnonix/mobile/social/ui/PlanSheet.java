/*
 * Builds two sheets in code on AlertDialog. One lets the user pick a day chip and a time slot,
 * plus an optional note when the gate allows, and sends a new plan through SocialService. The
 * other adds, edits or removes an existing plan's note. Each sheet stacks its views in a vertical
 * LinearLayout, checks input locally before any request, and shows failures in an inline error
 * line with reject haptics. In the make sheet, the listeners share the slots list that fill
 * rebuilds and the picker indexes, along with the one-element day and okButton arrays. Positive
 * buttons get their handlers after show(), so a rejected tap keeps the dialog open.
 */
package gg.melnonix.mobile.social.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.social.PlanNote;
import gg.melnonix.mobile.social.PlanTimes;
import gg.melnonix.mobile.social.SocialModel;
import gg.melnonix.mobile.social.SocialProblem;
import gg.melnonix.mobile.social.SocialService;
import gg.melnonix.mobile.ui.CardMotion;
import gg.melnonix.mobile.ui.Haptics;
import gg.melnonix.mobile.ui.Press;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/** Sheets for making a plan (day, time and optional note) and for editing a plan's note. */
final class PlanSheet {

    /**
     * Receives the plan the service returned for a successful make; it is called only from the ok
     * callback, after the dialog is dismissed.
     */
    interface Done {
        void made(SocialModel.Plan plan);
    }
    /** Called with the plan after its note was saved or removed. */
    interface NoteDone {
        void saved(SocialModel.Plan plan);
    }

    /**
     * Only static helpers; the private constructor stops instances.
     */
    private PlanSheet() {}

    /**
     * Opens the make-plan sheet for crewId and returns without showing anything when the state has
     * no such crew. done may be null, in which case a made plan only closes the sheet.
     */
    static void show(@NonNull FragmentActivity activity, @NonNull String crewId, @Nullable Done done) {
        SocialService service = SocialService.get(activity);
        SocialModel.Crew crew = service.state().crew(crewId);
        if (crew == null) return;
        float dp = activity.getResources().getDisplayMetrics().density;
        // Days and slot labels use the device's default zone, while slot filtering and the default
        // slot use the hub-adjusted time from the service state.
        TimeZone zone = TimeZone.getDefault();
        long now = SocialService.nowSeconds();
        List<PlanTimes.Day> days = PlanTimes.days(now, zone);
        // slots holds the epoch-second times behind the picker indexes, and fill replaces its
        // contents in place for each day. day is a one-element array so the chip lambdas can
        // change the selected index.
        List<Long> slots = new ArrayList<>();
        int[] day = {0};

        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        // The side padding is 20 dp rounded to whole pixels; for example, at density 2.75 it is 55
        // px.
        int side = Math.round(20 * dp);
        box.setPadding(side, Math.round(4 * dp), side, Math.round(4 * dp));

        // Shows which crew the plan is for when the user is in more than one.
        if (service.state().crews().size() > 1) {
            TextView team = new TextView(activity);
            team.setText(crew.team.name);
            team.setTextSize(14);
            team.setTextColor(ContextCompat.getColor(activity, R.color.projects_ash_300));
            team.setPadding(0, 0, 0, Math.round(6 * dp));
            box.addView(team);
        }

        TextView dayLabel = heading(activity, R.string.projects_plans_day);
        box.addView(dayLabel);
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, Math.round(4 * dp), 0, Math.round(4 * dp));
        scroll.addView(row);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the chip strip fills the width and wraps
        // its height.
        box.addView(scroll, new LinearLayout.LayoutParams(-1, -2));

        TextView timeLabel = heading(activity, R.string.projects_plans_time);
        box.addView(timeLabel);
        NumberPicker picker = new NumberPicker(activity);
        // Without wrapping, the wheel stops at the first and last slot. Blocking descendant focus
        // keeps the picker's inner text box from taking focus and opening the keyboard.
        picker.setWrapSelectorWheel(false);
        picker.setDescendantFocusability(android.widget.NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        if (Build.VERSION.SDK_INT >= 29) {
            // NumberPicker.setTextColor is only available from API 29.
            picker.setTextColor(ContextCompat.getColor(activity, R.color.projects_bone_100));
        }
        picker.setContentDescription(activity.getString(R.string.projects_plans_time));
        LinearLayout.LayoutParams pickerLp = new LinearLayout.LayoutParams(-2, -2);
        pickerLp.gravity = Gravity.CENTER_HORIZONTAL;
        box.addView(picker, pickerLp);

        // Optional meeting details (gated). Live counter; validated locally
        // before the request is sent.
        EditText noteField = service.gate().planNotes ? noteField(activity, null) : null;
        // The counter exists only when the note field does; both are null when the gate is off,
        // which is why later uses check noteField first.
        TextView noteCounter = noteField == null ? null : counter(activity);
        if (noteField != null) {
            box.addView(heading(activity, R.string.projects_plans_note));
            box.addView(noteField, new LinearLayout.LayoutParams(-1, -2));
            box.addView(noteCounter);
        }

        TextView error = new TextView(activity);
        error.setTextSize(13);
        error.setTextColor(ContextCompat.getColor(activity, R.color.projects_flare_400));
        error.setGravity(Gravity.CENTER_HORIZONTAL);
        error.setPadding(0, Math.round(4 * dp), 0, 0);
        // A polite live region makes screen readers announce each new error without cutting into
        // current speech.
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        error.setVisibility(View.GONE);
        box.addView(error);
        // watch needs the error view, so it is wired only once the error line exists; typing then
        // hides any error that is shown.
        if (noteField != null) watch(activity, noteField, noteCounter, error);

        List<TextView> chips = new ArrayList<>();
        // Holds the make button once the dialog is shown, and null while a request runs, so a day
        // change can update whether it is enabled.
        Button[] okButton = {null};
        // preferred is the default slot for the hub's now. When it falls on none of the listed
        // days, the sheet starts on the first day and passes -1 to fill, which selects the first
        // slot.
        long hubNow = service.state().hubNow(now);
        long preferred = PlanTimes.defaultSlot(hubNow, zone);
        int start = PlanTimes.dayOf(days, preferred);
        if (start < 0) {
            start = 0;
            preferred = -1;
        }
        for (int i = 0; i < days.size(); i++) {
            final int index = i;
            TextView chip = chip(activity, PlanViews.dayLabel(activity, days.get(i)));
            // Tapping the chip that is already selected does nothing. Otherwise the current picker
            // time becomes the anchor, or the default slot when the old day had no slots, and
            // sameTimeOn looks for that time on the new day.
            chip.setOnClickListener(v -> {
                if (index == day[0]) return;
                Haptics.tick(v);
                long anchor = slots.isEmpty() ? PlanTimes.defaultSlot(hubNow, zone)
                        : slots.get(picker.getValue());
                Long same = PlanTimes.sameTimeOn(days.get(index), anchor,
                        service.state().hubNow(SocialService.nowSeconds()), zone);
                // day[0] changes before fill, so a later ok tap that must refill the picker reads
                // the new day.
                day[0] = index;
                for (int k = 0; k < chips.size(); k++) {
                    select(activity, chips.get(k), k == index);
                }
                // A null from sameTimeOn is passed as -1, so fill picks the new day's first slot.
                fill(activity, picker, slots, days.get(index),
                        same == null ? -1 : same,
                        service.state().hubNow(SocialService.nowSeconds()));
                // okButton is null before the dialog shows and while a request runs; skipping it
                // then keeps a day tap from re-enabling make during a pending request.
                if (okButton[0] != null) okButton[0].setEnabled(!slots.isEmpty());
                error.setVisibility(View.GONE);
            });
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(-2, Math.round(40 * dp));
            lp.setMarginEnd(Math.round(8 * dp));
            row.addView(chip, lp);
            chips.add(chip);
        }

        // When the starting day has no slots left for hubNow and a later day exists, the sheet
        // starts on the next day instead. preferred is kept, and fill picks the slot nearest to it
        // there.
        if (PlanTimes.slots(days.get(start), hubNow).isEmpty() && start + 1 < days.size()) {
            start++;
        }
        day[0] = start;
        for (int i = 0; i < chips.size(); i++) {
            select(activity, chips.get(i), i == start);
        }
        fill(activity, picker, slots, days.get(start), preferred, hubNow);
        // Turning the wheel clears any shown error so an old message does not stay while the user
        // chooses again.
        picker.setOnValueChangedListener((p, old, value) -> {
            Haptics.tick(p);
            error.setVisibility(View.GONE);
        });
        final int selected = start;
        // This is posted so it runs after layout, when chip and scroll widths are known. If the
        // selected chip's right edge lies past the visible width, the strip scrolls so the chip
        // starts 20 dp from the left edge.
        scroll.post(() -> {
            View chip = chips.get(selected);
            if (chip.getRight() > scroll.getWidth()) {
                scroll.scrollTo(chip.getLeft() - Math.round(dp * 20), 0);
            }
        });

        // The ScrollView lets the content scroll when the keyboard resize makes the dialog shorter
        // than the sheet.
        ScrollView wrap = new ScrollView(activity);
        wrap.addView(box);
        // The positive button gets a null listener here; its real handler is set after show() so
        // that failed checks can keep the dialog open.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.projects_plans_make)
                .setView(wrap)
                .setPositiveButton(R.string.projects_plans_make, null)
                .setNegativeButton(R.string.projects_social_cancel, null)
                .create();
        // The keyboard starts hidden because the note is optional, and the window resizes when it
        // does open.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        dialog.show();
        // getButton returns the button only after show(); when it is null, the sheet has no make
        // handler.
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (ok == null) return;
        ok.setEnabled(!slots.isEmpty());
        okButton[0] = ok;
        ok.setOnClickListener(v -> {
            if (slots.isEmpty()) return;
            // Clamps the wheel value into the slot range; for example, value 9 with 6 slots
            // becomes 5.
            int index = Math.max(0, Math.min(slots.size() - 1, picker.getValue()));
            long at = slots.get(index);
            // The chosen slot is checked again against hub time at the tap, since the sheet may
            // stay open until the slot passes. When it is no longer valid, the same day is
            // refilled with its first slot selected and the time error is shown.
            long checkNow = service.state().hubNow(SocialService.nowSeconds());
            if (!PlanTimes.valid(at, checkNow)) {
                fill(activity, picker, slots, days.get(day[0]), -1,
                        service.state().hubNow(SocialService.nowSeconds()));
                showError(error, activity.getString(R.string.projects_social_error_plan_time), ok);
                return;
            }
            // With the gate off, the note is null and is passed on to noteCheck and makePlan as it
            // is.
            String note = noteField == null ? null : noteField.getText().toString();
            String noteError = noteCheck(activity, note);
            if (noteError != null) {
                showError(error, noteError, ok);
                return;
            }
            // Disabling the button and clearing okButton stop double sends and keep day taps from
            // enabling the button while the request runs.
            ok.setEnabled(false);
            okButton[0] = null;
            service.makePlan(crew.id(), at, note, new SocialService.Result<SocialModel.Plan>() {
                @Override public void ok(SocialModel.Plan plan) {
                    Haptics.confirm(ok);
                    dialog.dismiss();
                    if (done != null) done.made(plan);
                }
                // On failure, the button and okButton are restored, enabled only if the current
                // day has slots. The mapped problem is shown inline and the dialog stays open for
                // another try.
                @Override public void failed(SocialProblem problem) {
                    ok.setEnabled(!slots.isEmpty());
                    okButton[0] = ok;
                    showError(error, problemText(activity, problem), ok);
                }
            });
        });
    }

    /** Adds, edits, or removes the note on a plan. */
    static void note(@NonNull FragmentActivity activity, @NonNull SocialModel.Plan plan,
                     @Nullable NoteDone done) {
        // The sheet needs no crew lookup, since the plan passed in carries all it shows.
        SocialService service = SocialService.get(activity);
        float dp = activity.getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        int side = Math.round(20 * dp);
        box.setPadding(side, Math.round(4 * dp), side, Math.round(4 * dp));

        // Shows when the plan being edited takes place.
        TextView when = new TextView(activity);
        // The time text is built once when the sheet opens and does not update while the sheet
        // stays open.
        when.setText(PlanViews.when(activity, plan.at, SocialService.nowSeconds()));
        when.setTextSize(14);
        when.setTextColor(ContextCompat.getColor(activity, R.color.projects_ash_300));
        when.setPadding(0, 0, 0, Math.round(8 * dp));
        box.addView(when);
        // The field is filled with the plan's current note, with the cursor at the end.
        EditText noteField = noteField(activity, plan.note);
        box.addView(noteField, new LinearLayout.LayoutParams(-1, -2));
        TextView counter = counter(activity);
        box.addView(counter);
        TextView error = new TextView(activity);
        error.setTextSize(13);
        error.setTextColor(ContextCompat.getColor(activity, R.color.projects_flare_400));
        error.setPadding(0, Math.round(4 * dp), 0, 0);
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        error.setVisibility(View.GONE);
        box.addView(error);
        watch(activity, noteField, counter, error);
        // The title reads "add" when the plan has no note and "edit" otherwise.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(plan.note == null ? R.string.projects_plans_note_add
                        : R.string.projects_plans_note_edit)
                .setView(box)
                .setPositiveButton(R.string.projects_plans_note_save, null)
                .setNegativeButton(R.string.projects_social_cancel, null)
                .create();
        // The keyboard is forced visible because the note field is the only input. requestFocus
        // before show puts the cursor there at once.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        noteField.requestFocus();
        dialog.show();
        Button save = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (save == null) return;
        save.setOnClickListener(v -> {
            String text = noteField.getText().toString();
            // The local check runs on the raw text, and cleaning happens only after it passes.
            String problem = noteCheck(activity, text);
            if (problem != null) {
                showError(error, problem, save);
                return;
            }
            // The cleaned text is compared with the current note, counting null as empty, so an
            // unchanged save closes without a request; for example, saving an empty field on a
            // plan with no note just closes.
            String clean = PlanNote.clean(text);
            if (clean.equals(plan.note == null ? "" : plan.note)) {
                dialog.dismiss();
                return;
            }
            save.setEnabled(false);
            // An empty cleaned string is sent to remove the note, which is why the success toast
            // chooses between removed and saved by clean.isEmpty().
            service.setPlanNote(plan, clean, new SocialService.Result<SocialModel.Plan>() {
                @Override public void ok(SocialModel.Plan updated) {
                    Haptics.confirm(save);
                    dialog.dismiss();
                    SocialUi.toast(activity, activity.getString(clean.isEmpty()
                            ? R.string.projects_plans_note_removed
                            : R.string.projects_plans_note_saved));
                    if (done != null) done.saved(updated);
                }

                @Override public void failed(SocialProblem problem) {
                    // The button is re-enabled first. PLAN_GONE closes the sheet with a toast,
                    // since no plan is left to edit; other problems stay inline.
                    save.setEnabled(true);
                    if (problem.kind == SocialProblem.Kind.PLAN_GONE) {
                        dialog.dismiss();
                        SocialUi.toast(activity, activity.getString(
                                R.string.projects_social_error_plan_gone));
                        return;
                    }
                    showError(error, noteProblemText(activity, problem), save);
                }
            });
        });
    }

    /** A rate limit on saving the note reads differently from the creating one. */
    static String noteProblemText(Context context, SocialProblem problem) {
        // Every other kind falls through to problemText, where RATE_LIMITED would read as the
        // daily limit on making plans.
        if (problem.kind == SocialProblem.Kind.RATE_LIMITED) {
            return context.getString(R.string.projects_plans_changes_limit);
        }
        return problemText(context, problem);
    }

    /** Removes a plan's note, asking first when the plan is someone else's. */
    static void clearNote(@NonNull FragmentActivity activity, @NonNull SocialModel.Plan plan,
                          @Nullable NoteDone done) {
        SocialService service = SocialService.get(activity);
        // remove sends an empty note without any sheet, so results come back as toasts. PLAN_GONE
        // gets its own message, and other failures go through noteProblemText.
        Runnable remove = () -> service.setPlanNote(plan, "",
                new SocialService.Result<SocialModel.Plan>() {
                    @Override public void ok(SocialModel.Plan updated) {
                        SocialUi.toast(activity, activity.getString(
                                R.string.projects_plans_note_removed));
                        if (done != null) done.saved(updated);
                    }

                    @Override public void failed(SocialProblem problem) {
                        SocialUi.toast(activity, problem.kind == SocialProblem.Kind.PLAN_GONE
                                ? activity.getString(R.string.projects_social_error_plan_gone)
                                : noteProblemText(activity, problem));
                    }
                });
        // The user's own plan clears at once; another member's plan asks for confirmation.
        if (plan.by.equals(service.state().myId())) {
            remove.run();
            return;
        }
        // For another member's plan, remove is handed to confirmDanger as the confirming action
        // instead of being run here.
        SocialUi.confirmDanger(activity,
                activity.getString(R.string.projects_plans_note_remove),
                activity.getString(R.string.projects_plans_note_remove_ask),
                activity.getString(R.string.projects_plans_note_remove),
                remove);
    }

    /** Single-line note input, capped at 100 characters. */
    private static EditText noteField(Context context, @Nullable String preset) {
        float dp = context.getResources().getDisplayMetrics().density;
        EditText field = new EditText(context);
        field.setBackgroundResource(R.drawable.projects_input);
        field.setHint(R.string.projects_plans_note_hint);
        field.setHintTextColor(ContextCompat.getColor(context, R.color.projects_obsidian_600));
        field.setTextColor(ContextCompat.getColor(context, R.color.projects_bone_100));
        field.setTextSize(15);
        field.setMinHeight(Math.round(48 * dp));
        // Single-line input with a Done action, so the Enter key finishes input instead of adding
        // a new line.
        field.setSingleLine(true);
        field.setPadding(Math.round(12 * dp), Math.round(10 * dp),
                Math.round(12 * dp), Math.round(10 * dp));
        field.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        field.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // LengthFilter counts UTF-16 chars, while the counter in watch counts code points of the
        // cleaned text.
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        if (preset != null) {
            field.setText(preset);
            field.setSelection(field.getText().length());
        }
        field.setContentDescription(context.getString(R.string.projects_plans_note));
        return field;
    }

    /**
     * The counter starts INVISIBLE rather than GONE, so its line stays reserved and the layout
     * does not jump when it appears.
     */
    private static TextView counter(Context context) {
        float dp = context.getResources().getDisplayMetrics().density;
        TextView counter = new TextView(context);
        counter.setTextSize(12);
        counter.setGravity(Gravity.END);
        counter.setPadding(0, Math.round(4 * dp), Math.round(2 * dp), 0);
        counter.setTextColor(ContextCompat.getColor(context, R.color.projects_ash_400));
        counter.setVisibility(View.INVISIBLE);
        return counter;
    }

    private static void watch(Context context, EditText field, TextView counter, TextView error) {
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Counts code points of the cleaned text, so a character built from a surrogate
                // pair counts once. The counter appears from 64 onward, formatted with the length
                // and 80, and turns flare-colored above 80; for example, 70 stays ash and 85 turns
                // flare.
                String text = PlanNote.clean(s.toString());
                int length = text.codePointCount(0, text.length());
                counter.setVisibility(length >= 64
                        ? View.VISIBLE : View.INVISIBLE);
                counter.setText(context.getString(R.string.projects_crew_count, length,
                        80));
                counter.setTextColor(ContextCompat.getColor(context,
                        length > 80 ? R.color.projects_flare_400
                                : R.color.projects_ash_400));
                // Any edit hides a shown error, because the message may no longer apply.
                if (error.getVisibility() == View.VISIBLE) error.setVisibility(View.GONE);
            }
        });
    }

    /** Local note check; returns the message to show, or null when the note is fine. */
    @Nullable private static String noteCheck(Context context, @Nullable String note) {
        // Only LINK, PHONE and TOO_LONG produce a message; every other result of PlanNote.check
        // returns null, so the caller carries on.
        return switch (PlanNote.check(note)) {
            case LINK -> context.getString(R.string.projects_plans_note_link);
            case PHONE -> context.getString(R.string.projects_plans_note_phone);
            case TOO_LONG -> context.getString(R.string.projects_plans_note_long);
            default -> null;
        };
    }

    @NonNull
    static String problemText(@NonNull Context context, @NonNull SocialProblem problem) {
        // Maps a service problem to text for the make sheet and, through noteProblemText, for the
        // note sheets. Kinds not listed here go to SocialUi.problemText.
        return switch (problem.kind) {
            case PLAN_NOTE -> {
                // Server PLAN_NOTE reasons reuse the local check's strings; a missing or unknown
                // reason falls back to the too-long text.
                if ("link".equals(problem.reason)) {
                    yield context.getString(R.string.projects_plans_note_link);
                }
                if ("phone".equals(problem.reason)) {
                    yield context.getString(R.string.projects_plans_note_phone);
                }
                if ("words".equals(problem.reason)) {
                    yield context.getString(R.string.projects_plans_note_words);
                }
                yield context.getString(R.string.projects_plans_note_long);
            }
            // A mute without an end time reuses the words message; one with an end time shows when
            // the mute ends.
            case CHAT_MUTED -> problem.until == null
                    ? context.getString(R.string.projects_plans_note_words)
                    : context.getString(R.string.projects_plans_note_muted,
                            SocialUi.moment(context, problem.until));
            case PLAN_TIME -> context.getString(R.string.projects_social_error_plan_time);
            case PLANS_FULL -> context.getString(R.string.projects_plans_full);
            case PLAN_EXISTS -> context.getString(R.string.projects_social_error_plan_exists);
            case RATE_LIMITED -> context.getString(R.string.projects_plans_today_limit);
            case ACCOUNT_LIMITED -> limitedText(context, problem.until);
            default -> SocialUi.problemText(context, problem);
        };
    }

    /** Text for an account that may not make plans, with the days left (at least one). */
    @NonNull
    static String limitedText(@NonNull Context context, @Nullable Long until) {
        // A missing end counts as one day, or 86,400 seconds, from now. Any daysLeft result below
        // 1 is raised to 1, so the text never shows zero days.
        long now = SocialService.nowSeconds();
        int days = Math.max(1, SocialModel.Limited.daysLeft(
                until == null ? now + 86_400 : until, now));
        // days is passed twice: once to choose the plural form and once as the format argument.
        return context.getResources().getQuantityString(
                SocialUi.limitedRes(context, R.plurals.projects_limited_no_plans,
                        R.plurals.projects_limited_no_plans_account), days, days);
    }

    /**
     * Shared by both sheets: sets and reveals the message, fades it in, and gives reject haptics
     * on the tapped button.
     */
    private static void showError(TextView error, String message, View button) {
        error.setText(message);
        error.setVisibility(View.VISIBLE);
        CardMotion.fadeIn(error);
        Haptics.reject(button);
    }

    private static TextView heading(Context context, int res) {
        float dp = context.getResources().getDisplayMetrics().density;
        TextView heading = new TextView(context);
        heading.setText(res);
        heading.setTextColor(ContextCompat.getColor(context, R.color.projects_ash_300));
        heading.setTextSize(13);
        heading.setPadding(0, Math.round(14 * dp), 0, Math.round(4 * dp));
        // If the font fails to load, the heading keeps the default typeface, whereas chip falls
        // back to bold.
        try {
            heading.setTypeface(ResourcesCompat.getFont(
                    context, R.font.figtree_semibold));
        } catch (RuntimeException ignored) {}
        return heading;
    }

    private static TextView chip(Context context, String text) {
        float dp = context.getResources().getDisplayMetrics().density;
        TextView chip = new TextView(context);
        chip.setText(text);
        chip.setTextSize(14);
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(Math.round(16 * dp), 0, Math.round(16 * dp), 0);
        chip.setBackground(SocialChips.choice(context, 7));
        // Clickable and focusable, so day chips can be reached with a keyboard or accessibility
        // focus as well as touch.
        chip.setClickable(true);
        chip.setFocusable(true);
        try {
            chip.setTypeface(ResourcesCompat.getFont(
                    context, R.font.figtree_semibold));
        } catch (RuntimeException e) {
            chip.setTypeface(Typeface.DEFAULT_BOLD);
        }
        Press.attach(chip, Press.Style.BUTTON);
        return chip;
    }

    // Marks a day chip selected and colors its text to match.
    private static void select(Context context, TextView chip, boolean on) {
        // The selected state drives the chip background from SocialChips.choice; the text color is
        // set here to match.
        chip.setSelected(on);
        chip.setTextColor(ContextCompat.getColor(context,
                on ? R.color.projects_bone_100 : R.color.projects_ash_300));
    }

    /**
     * Rebuilds the time picker for a day and selects the slot nearest to the wanted
     * time, or the first slot when none is wanted. An empty day shows a dash.
     */
    private static void fill(Context context, NumberPicker picker, List<Long> slots,
                             PlanTimes.Day day, long wanted, long now) {
        // slots is cleared and refilled in place because the chip and ok handlers read the same
        // list. Clearing the displayed labels first lets the range change without the old labels
        // array being shorter than the new range.
        slots.clear();
        slots.addAll(PlanTimes.slots(day, now));
        picker.setDisplayedValues(null);
        if (slots.isEmpty()) {
            picker.setMinValue(0);
            picker.setMaxValue(0);
            // An empty day shows a single disabled entry, and callers disable the make button when
            // slots is empty.
            picker.setDisplayedValues(new String[]{"—"});
            picker.setEnabled(false);
            return;
        }
        picker.setEnabled(true);
        String[] labels = new String[slots.size()];
        int best = 0;
        long distance = Long.MAX_VALUE;
        for (int i = 0; i < slots.size(); i++) {
            labels[i] = CrewViews.time(context, slots.get(i));
            // With no wanted time (-1), index 0 gets gap 0 and every other index gets
            // Long.MAX_VALUE, so the first slot wins. Otherwise the smallest absolute gap wins,
            // and ties keep the earlier slot because only a strictly smaller gap replaces best.
            // For example, wanted 1000 with slots 900, 1100 and 1300 gives gaps 100, 100 and 300,
            // so index 0 is picked.
            long gap = wanted < 0 ? (i == 0 ? 0 : Long.MAX_VALUE)
                    : Math.abs(slots.get(i) - wanted);
            if (gap < distance) {
                distance = gap;
                best = i;
            }
        }
        // The range is set before the labels and the value, so best always lies within 0 to size
        // minus 1.
        picker.setMinValue(0);
        picker.setMaxValue(slots.size() - 1);
        picker.setDisplayedValues(labels);
        picker.setValue(best);
    }
}
