/*
 * Builds the bottom-sheet editors for one command or one rule of the cloud config, plus the shared
 * frame, field widgets and small parsing helpers they use. command() and rule() each take a
 * working copy of the row, or a fresh row when the index is negative, and wire the sheet's fields
 * to it. On done, the fields are read into the row and the whole config is validated with the row
 * in place, and only the issues for this row are shown. When there are none, the row is written
 * into the host's config and host.changed() is called. SecretField, TriggerField and
 * PlaceholderTools keep their own state and rebuild their views when it changes.
 */
package gg.melnonix.mobile.cloud.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static gg.melnonix.mobile.cloud.ui.CloudUi.button;
import static gg.melnonix.mobile.cloud.ui.CloudUi.choices;
import static gg.melnonix.mobile.cloud.ui.CloudUi.color;
import static gg.melnonix.mobile.cloud.ui.CloudUi.dp;
import static gg.melnonix.mobile.cloud.ui.CloudUi.field;
import static gg.melnonix.mobile.cloud.ui.CloudUi.font;
import static gg.melnonix.mobile.cloud.ui.CloudUi.matchWrap;
import static gg.melnonix.mobile.cloud.ui.CloudUi.note;
import static gg.melnonix.mobile.cloud.ui.CloudUi.text;
import static gg.melnonix.mobile.cloud.ui.CloudUi.textButton;
import static gg.melnonix.mobile.cloud.ui.CloudUi.tinted;
import static gg.melnonix.mobile.cloud.ui.CloudUi.toggle;
import static gg.melnonix.mobile.cloud.ui.CloudUi.weight;

import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.CloudApi;
import gg.melnonix.mobile.cloud.CloudEdit;
import gg.melnonix.mobile.cloud.CloudModel;
import gg.melnonix.mobile.cloud.CloudPlaceholders;
import gg.melnonix.mobile.cloud.CloudProblem;
import gg.melnonix.mobile.cloud.CloudService;
import gg.melnonix.mobile.cloud.CloudText;
import gg.melnonix.mobile.cloud.CloudWords;
import gg.melnonix.mobile.social.ui.BottomPanel;
import gg.melnonix.mobile.social.ui.WrapLayout;
import gg.melnonix.mobile.ui.Haptics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

// Editing sheets for a single command or rule. Edits go into a working copy of the row,
// which is written back into the host's config only when done passes validation.
final class CloudRowSheet { private CloudRowSheet() {}
    /**
     * Everything the sheets need from their owner: the live config they write into, the limits and
     * checks used for validation, whether the server changed (which disables revealing sealed
     * words), a way to fetch a sealed value for a row id, and a callback run after each change to
     * the config.
     */
    interface Host {
        Context context();
        CloudEdit.Config config();
        CloudModel.Limits limits();
        CloudEdit.Checks checks();
        boolean serverChanged();
        void reveal(@NonNull String rowId, @NonNull CloudService.Result<String> result);
        void changed();
    }

    // Add (at < 0) or edit the command at `at`.
    static void command(@NonNull Host host, int at) {
        // A new command starts as a "join" trigger with a delay of 5 and interval bounds of 300
        // and 600, no daily times and empty plain words, under an id that CloudApi.newRowId picks
        // against the ids already in the config.
        var context = host.context();
        var config = host.config();
        var isNew = at < 0;
        var row = isNew
            ? new CloudEdit.Command(
                CloudApi.newRowId(new Random(), config.ids()),
                true,
                "join",
                5,
                300,
                600,
                Collections.<String>emptyList(),
                CloudEdit.Words.plain(""))
            : config.commands.get(at).copy();

        // The sheet is only built here; the body is filled below, and actions() and show() run
        // last, after every field is in place.
        var sheet = new Sheet(context, context.getString(R.string.projects_cloud_command_title));

        // What starts it. Switching redraws the trigger's own fields below.
        String[] triggers = { "join", "start", "reconnect", "interval", "daily" };
        CharSequence[] labels = {
            context.getString(R.string.projects_cloud_trigger_join),
            context.getString(R.string.projects_cloud_trigger_start),
            context.getString(R.string.projects_cloud_trigger_reconnect),
            context.getString(R.string.projects_cloud_trigger_interval),
            context.getString(R.string.projects_cloud_trigger_daily)
        };
        // Finds the index of the row's trigger in the list. A value that matches none of the five
        // leaves index 0, so the choices open on "join" while row.on keeps its old value until
        // another choice is tapped.
        int occupied = 0;
        for (int k = 0; k < 5; k++) {
            if (triggers[k].equals(row.on)) occupied = k;
        }
        sheet.body.addView(label(context, context.getString(R.string.projects_cloud_command_trigger)));
        var triggerFields = new LinearLayout(context);
        triggerFields.setOrientation(LinearLayout.VERTICAL);
        // Declared before the choices that call it and filled in below.
        Runnable[] redraw = new Runnable[1];
        // Tapping a choice stores the trigger's key, not its label, and then redraws. By the time
        // a tap can happen, redraw[0] has been assigned further down in this method.
        sheet.body.addView(choices(context, labels, occupied, p -> {
            row.on = triggers[p];
            redraw[0].run();
        }));
        sheet.body.addView(triggerFields, matchWrap());

        // The delay used by the one-shot triggers and the interval's two bounds.
        var later = field(context, context.getString(R.string.projects_cloud_command_delay),
            String.valueOf(row.delay), null, InputType.TYPE_CLASS_NUMBER);
        later.setHelp(context.getString(R.string.projects_cloud_issue_delay));
        later.unit(context.getString(R.string.projects_cloud_command_later));
        var everyMin = field(context, context.getString(R.string.projects_cloud_settings_at_least),
            String.valueOf(row.everyMin), null, InputType.TYPE_CLASS_NUMBER);
        var everyMax = field(context, context.getString(R.string.projects_cloud_settings_at_most),
            String.valueOf(row.everyMax), null, InputType.TYPE_CLASS_NUMBER);
        everyMin.unit(context.getString(R.string.projects_cloud_settings_seconds));
        everyMax.unit(context.getString(R.string.projects_cloud_settings_seconds));

        // These error lines and the times box also live for the whole sheet. They are re-added to
        // triggerFields on each redraw after removeAllViews has already detached them.
        TextView everyError = error(context);
        var timesBox = new LinearLayout(context);
        timesBox.setOrientation(LinearLayout.VERTICAL);
        TextView timesError = error(context);

        // Shows the fields the current trigger uses; the field views are reused, so they
        // are detached from their previous parent first.
        redraw[0] = () -> {
            triggerFields.removeAllViews();
            switch (row.on) {
                case "interval" -> {
                    var range = new LinearLayout(context);
                    range.setOrientation(LinearLayout.HORIZONTAL);
                    // everyMin and everyMax sit inside the previous redraw's range row, which
                    // removeAllViews on triggerFields does not empty. Without detach, adding them
                    // to the new row throws IllegalStateException because a view may have only one
                    // parent.
                    detach(everyMin.view);
                    detach(everyMax.view);
                    range.addView(everyMin.view, weight(1));
                    range.addView(everyMax.view, weight(1));
                    triggerFields.addView(range, matchWrap());
                    triggerFields.addView(everyError);
                }
                case "daily" -> {
                    triggerFields.addView(label(context, context.getString(R.string.projects_cloud_command_times)));
                    triggerFields.addView(timesBox, matchWrap());
                    // The chips are rebuilt from row.at on each switch to "daily", so they always
                    // show the row's current times.
                    drawTimes(context, row, timesBox);
                    triggerFields.addView(note(context, context.getString(R.string.projects_cloud_command_times_help)));
                    triggerFields.addView(timesError);
                }
                default -> {
                    // Here later.view was a direct child of triggerFields and is already free, so
                    // detach does nothing; it is kept so the add is safe from any earlier parent.
                    detach(later.view);
                    triggerFields.addView(later.view, matchWrap());
                }
            }
        };
        // The first run fills triggerFields for the row's starting trigger before the sheet is
        // shown.
        redraw[0].run();

        // The words it says.
        var reply = new SecretField(host, row.id,
            context.getString(R.string.projects_cloud_command_text),
            context.getString(R.string.projects_cloud_command_text_hint),
            row.words, true);
        sheet.body.addView(reply.view);

        var on = toggle(context, context.getString(R.string.projects_cloud_command_use),
            row.enabled, v -> row.enabled = v);
        // Indent the toggle to line up with the labels, which use 8dp of start padding.
        on.setPadding(dp(context, 8), 0, dp(context, 4), 0);
        sheet.body.addView(on);

        // An existing row can be moved up or down once there are at least two.
        String remove = isNew ? null : context.getString(R.string.projects_cloud_command_remove);
        Runnable onRemove = () -> {
            // at is an int, so this uses List.remove(int) and drops the row by its position. The
            // sheet's working copy is discarded.
            config.commands.remove(at);
            host.changed();
            sheet.panel.dismiss();
        };
        // Null hides the move buttons. delta true means up, so at - 1, and false means down. For
        // example, moving up from at = 0 gives to = -1, and the bounds check returns with nothing
        // changed.
        Mover move = isNew || config.commands.size() < 2 ? null : delta -> {
            int to = at + (delta ? -1 : 1);
            if (to < 0 || to >= config.commands.size()) return;
            // The swap applies straight to the host's config. The sheet then closes, so any
            // unsaved edits in its fields are dropped rather than applied at the new index.
            Collections.swap(config.commands, at, to);
            host.changed();
            sheet.panel.dismiss();
        };

        Sheet theSheet = sheet;
        boolean insertion = isNew;
        Apply apply = () -> {
            // Text that is empty, not a number or beyond int range becomes -1. It is left for
            // CloudEdit.validate to judge instead of being rejected here.
            row.delay = number(later.value(), -1);
            row.everyMin = number(everyMin.value(), -1);
            row.everyMax = number(everyMax.value(), -1);
            // The secret field owns its Words value, which may have changed kind (plain, secret or
            // sealed) while the sheet was open.
            row.words = reply.value();
            // Validates the whole config with this row in place and marks only the
            // issues that belong to this row.
            var config2 = config.copy();
            // at2 is where the row sits in the copy. For a new row it is the old size, i.e. the
            // end: with 3 commands, the new row is checked at index 3.
            int at2 = insertion ? config2.commands.size() : at;
            if (insertion) config2.commands.add(row.copy());
            else config2.commands.set(at, row.copy());

            // Clear every error from the last try first, so fixed fields stop showing stale
            // messages.
            later.setError(null);
            everyError.setVisibility(View.GONE);
            timesError.setVisibility(View.GONE);
            reply.setError(null);
            boolean accepted = true;
            // Each issue for this row marks its field. If two issues hit the same field, the later
            // one's text wins. Issues for other rows or places are skipped and do not block the
            // save.
            for (var issue : CloudEdit.validate(config2, host.limits(), host.checks())) {
                if (!"commands".equals(issue.place) || issue.index != at2) continue;
                String text = CloudWords.issue(context, issue, host.limits());
                switch (issue.field) {
                    case "delay" -> later.setError(text);
                    // "every" covers both interval bounds, so it goes to the shared line under
                    // them rather than to either field.
                    case "every" -> show(everyError, text);
                    case "at" -> show(timesError, text);
                    // Any field not named above, including the words themselves, is reported under
                    // the reply field.
                    default -> reply.setError(text);
                }
                accepted = false;
            }
            if (!accepted) {
                // Returning false keeps the sheet open with its errors showing.
                Haptics.reject(theSheet.body);
                return false;
            }
            // Other triggers keep interval bounds that still meet the limits.
            if (!row.on.equals("interval")) {
                // Non-interval triggers pass validation without their bounds being checked here,
                // so they are raised to valid values. For example, with minIntervalSec 60 and both
                // fields left as -1, everyMin becomes 60 and everyMax becomes max(-1, 60) = 60.
                row.everyMin = Math.max(row.everyMin, host.limits().minIntervalSec);
                row.everyMax = Math.max(row.everyMax, row.everyMin);
            }
            // The working row itself goes into the config, not the copy that was validated. It
            // reflects every clamp made above.
            if (insertion) config.commands.add(row);
            else config.commands.set(at, row);
            host.changed();
            return true;
        };

        // Commands can be removed and moved; rules pass no mover.
        sheet.actions(remove, onRemove, move, apply);
        sheet.show();
    }

    // Draws a day's times as chips, each tapped to drop, and an add button that opens a
    // time picker while fewer than six are set.
    private static void drawTimes(
        @NonNull Context context,
        @NonNull CloudEdit.Command row,
        @NonNull LinearLayout box
    ) {
        // The whole box is rebuilt from row.at on each call, so the chips always match the list.
        box.removeAllViews();
        var chips = new WrapLayout(context);
        chips.setGap(dp(context, 8));
        chips.setPadding(dp(context, 8), dp(context, 4), dp(context, 8), dp(context, 4));
        // Each chip captures its own time string, so a tap removes that value even after other
        // times have been added or removed.
        for (String time : row.at) {
            var button = button(context, time, false, v -> {
                // A new list is built instead of removing in place, because a new row's times
                // start as Collections.emptyList(), which cannot be changed. List.remove(Object)
                // drops the first equal entry.
                var remaining = new ArrayList<>(row.at);
                remaining.remove(time);
                row.at = remaining;
                drawTimes(context, row, box);
            });
            button.setCompoundDrawablesRelative(null, null,
                tinted(context, R.drawable.projects_ic_x, R.color.projects_ash_300, 14f), null);
            button.setCompoundDrawablePadding(dp(context, 6));
            button.setContentDescription(
                context.getString(R.string.projects_cloud_command_remove_time, time));
            chips.addView(button);
        }
        box.addView(chips, matchWrap());

        // With six or more times, the add button is not drawn, so no more can be picked here.
        if (row.at.size() >= 6) return;
        box.addView(textButton(context, context.getString(R.string.projects_cloud_command_add_time), v -> {
            // The picker opens at 08:00 in 24-hour mode.
            new TimePickerDialog(
                context,
                (view, hour, minute) -> {
                    // Zero-padding makes the strings sort in time order: 7:05 becomes "07:05",
                    // which sorts before "12:30", whereas "7:05" would not.
                    String picked = String.format(Locale.ROOT, "%02d:%02d", hour, minute);
                    // Picking a time already in the list does nothing, so times never repeat.
                    if (row.at.contains(picked)) return;
                    var grown = new ArrayList<>(row.at);
                    grown.add(picked);
                    // The list is kept sorted so the chips read from earliest to latest.
                    Collections.sort(grown);
                    row.at = grown;
                    drawTimes(context, row, box);
                },
                8,
                0,
                true
            ).show();
        }), new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
    }

    // Add (at < 0) or edit the rule at `at`.
    static void rule(@NonNull Host host, int at) {
        // A new rule has empty plain match text, replies to any source, is not owner-only, and
        // starts with empty plain reply words. Its cooldown is 30 seconds, or the limit's minimum
        // if that is higher.
        var context = host.context();
        var config = host.config();
        var isNew = at < 0;
        var row = isNew
            ? new CloudEdit.Rule(
                CloudApi.newRowId(new Random(), config.ids()),
                true,
                "",
                false,
                "any",
                false,
                Math.max(30, host.limits().minRuleCooldownSec),
                CloudEdit.Words.plain(""))
            : config.rules.get(at).copy();

        var sheet = new Sheet(context, context.getString(R.string.projects_cloud_rule_title));

        // What wakes it: plain match text or a pattern.
        var trigger = new TriggerField(context, row.pattern, row.regex);
        sheet.body.addView(trigger.view, matchWrap());

        // What it says. With placeholders on, the reply names the sender and the parts.
        var text = new SecretField(host, row.id,
            context.getString(R.string.projects_cloud_rule_reply),
            context.getString(R.string.projects_cloud_rule_reply_hint), row.reply, false);
        // Placeholder names and the placeholder tools are only set up when the host's checks allow
        // placeholders. With them off, tools stays null.
        boolean tokensOn = host.checks().placeholders;
        if (tokensOn) {
            // Part 0 is the sender; any other number is a matched part, named with that number.
            text.names(part -> {
                if (part == 0) return context.getString(R.string.projects_feat_ph_sender);
                else return context.getString(R.string.projects_feat_ph_part, part);
            });
        }
        sheet.body.addView(text.view);
        PlaceholderTools tools = null;
        if (tokensOn) {
            // The suppliers are read each time the tools draw or test, so they see the current
            // trigger text, pattern flag, source and the host's current owner, not values captured
            // at build time.
            var placeholders = new PlaceholderTools(
                context,
                text,
                () -> trigger.value(),
                () -> trigger.regex(),
                () -> row.from,
                () -> host.config().owner
            );
            tools = placeholders;
            sheet.body.addView(placeholders.view, matchWrap());
            // Redrawn whenever the trigger or the reply changes.
            var present = placeholders;
            // Any edit to the trigger text may change which parts a pattern offers, so the chips
            // are redrawn.
            trigger.field.input.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
                public void afterTextChanged(Editable s) { present.draw(); }
            });
            trigger.onSwitched(() -> present.draw());
            text.onChanged(() -> present.draw());
        }

        // Which messages it answers.
        String[] kinds = { "any", "player", "private", "server" };
        CharSequence[] styles = {
            context.getString(R.string.projects_cloud_rule_from_any),
            context.getString(R.string.projects_cloud_rule_from_player),
            context.getString(R.string.projects_cloud_rule_from_private),
            context.getString(R.string.projects_cloud_rule_from_server)
        };
        // As with commands, an unknown source leaves index 0, so the choices open on "any".
        int startStyle = 0;
        for (int k = 0; k < 4; k++) if (kinds[k].equals(row.from)) startStyle = k;
        sheet.body.addView(label(context, context.getString(R.string.projects_cloud_rule_from)));
        // Filled in below; run by the choices.
        Runnable[] refresh = new Runnable[1];
        var theRow = row;
        // present is null when placeholders are off, and the choice callback checks for that.
        var present = tools;
        // Picking a source updates the row at once. This can force owner-only off, and the refresh
        // below then shows and locks that.
        sheet.body.addView(choices(context, styles, startStyle, p -> {
            theRow.from = kinds[p];
            // Server messages cannot be owner-only.
            if ("server".equals(theRow.from)) theRow.ownerOnly = false;
            // refresh[0] is checked because it is only assigned further down.
            if (refresh[0] != null) refresh[0].run();
            if (present != null) present.draw();
        }));

        var cooldown = field(context, context.getString(R.string.projects_cloud_rule_cooldown),
            String.valueOf(row.cooldown), null, InputType.TYPE_CLASS_NUMBER);
        cooldown.unit(context.getString(R.string.projects_cloud_settings_seconds));
        sheet.body.addView(cooldown.view);

        var ownerOnly = toggle(context, context.getString(R.string.projects_cloud_rule_owner_only),
            row.ownerOnly, v -> theRow.ownerOnly = v);
        ownerOnly.setPadding(dp(context, 8), 0, dp(context, 4), 0);
        sheet.body.addView(ownerOnly);
        // ownerWho explains the owner-only switch and its text is set by refresh. why shows
        // owner-only validation errors.
        TextView ownerWho = note(context, "");
        sheet.body.addView(ownerWho);
        TextView why = error(context);
        sheet.body.addView(why);

        // Explains the owner-only switch and locks it for server rules, or while no owner
        // is set and the switch is off.
        refresh[0] = () -> {
            // trimmed turns a null or blank owner into "", so "no owner" is a single case.
            String live = trimmed(host.config().owner);
            boolean per = "server".equals(theRow.from);
            ownerWho.setText(
                per
                    ? context.getString(R.string.projects_cloud_issue_owner_server)
                    : live.isEmpty()
                    ? context.getString(R.string.projects_cloud_issue_owner)
                    : context.getString(R.string.projects_cloud_rule_owner_help, live)
            );
            // Example: no owner set and ownerOnly still on, as with an older row, gives frozen =
            // false, so the switch can be turned off; once off, it locks and cannot be turned back
            // on until an owner exists.
            boolean frozen = per || (live.isEmpty() && !theRow.ownerOnly);
            // Set only when out of step, as after picking "server" cleared the row's flag. This
            // avoids re-firing the toggle's listener on every refresh.
            if (ownerOnly.isChecked() != theRow.ownerOnly) ownerOnly.setChecked(theRow.ownerOnly);
            ownerOnly.setEnabled(!frozen);
            ownerOnly.setAlpha(frozen ? 0.55f : 1f);
        };
        refresh[0].run();

        var on = toggle(context, context.getString(R.string.projects_cloud_rule_use),
            row.enabled, v -> theRow.enabled = v);
        on.setPadding(dp(context, 8), 0, dp(context, 4), 0);
        sheet.body.addView(on);

        // Rules have a remove button when they already exist, but no move buttons: null is passed
        // as the mover below.
        String remove = isNew ? null : context.getString(R.string.projects_cloud_rule_remove);
        Runnable onRemove = () -> {
            config.rules.remove(at);
            host.changed();
            sheet.panel.dismiss();
        };

        var the = text;
        Sheet apply = sheet;
        boolean creating = isNew;
        sheet.actions(remove, onRemove, null, () -> {
            // The pattern is read trimmed through TriggerField.value(). The regex flag reflects
            // the last switch.
            row.pattern = trigger.value();
            row.regex = trigger.regex();
            // As with commands, unreadable text becomes -1 for the validator to judge.
            row.cooldown = number(cooldown.value(), -1);
            row.reply = the.value();
            var config2 = config.copy();
            // Same placement as for commands: a new rule is checked at the end of the copied list.
            int at2 = creating ? config2.rules.size() : at;
            if (creating) config2.rules.add(row.copy());
            else config2.rules.set(at, row.copy());

            // Clear all of this rule's error displays before re-checking.
            trigger.field.setError(null);
            cooldown.setError(null);
            why.setVisibility(View.GONE);
            the.setError(null);
            boolean accepted = true;
            for (var issue : CloudEdit.validate(config2, host.limits(), host.checks())) {
                // Only issues for this rule's place and index count. Problems elsewhere in the
                // config do not stop the save.
                if (!"rules".equals(issue.place) || issue.index != at2) continue;
                String message = CloudWords.issue(context, issue, host.limits());
                switch (issue.field) {
                    case "ownerOnly" -> show(why, message);
                    case "match" -> trigger.field.setError(message);
                    case "cooldown" -> cooldown.setError(message);
                    // Issues for any other field, such as the reply, show under the reply field.
                    default -> the.setError(message);
                }
                accepted = false;
            }
            if (accepted) {
                // The working row goes into the host's config only after every check passes.
                if (creating) config.rules.add(row);
                else config.rules.set(at, row);
            }
            if (!accepted) Haptics.reject(apply.body);
            else host.changed();
            // true closes the sheet in actions(); false keeps it open with the errors showing.
            return accepted;
        });
        sheet.show();
    }

    static TextView label(@NonNull Context context, @NonNull String title) {
        // A bold 14sp section label, padded to line up with the fields under it.
        TextView view = text(context, title, 14f, R.color.projects_bone_100, true);
        view.setPadding(dp(context, 8), dp(context, 14), dp(context, 8), dp(context, 4));
        return view;
    }

    // A hidden error line, shown with show().
    static TextView error(@NonNull Context context) {
        TextView view = text(context, "", 13f, R.color.projects_flare_400, false);
        view.setPadding(dp(context, 8), dp(context, 4), dp(context, 8), dp(context, 2));
        // A polite live region lets screen readers announce an error when it appears, without
        // interrupting.
        view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // Starts hidden, so it takes no space until show() is called.
        view.setVisibility(View.GONE);
        return view;
    }

    static void show(@NonNull TextView view, @Nullable String message) {
        // A null message still makes the line visible, just empty. Callers pass text.
        view.setText(message);
        view.setVisibility(View.VISIBLE);
    }

    static void detach(@NonNull View view) {
        // A view without a parent, or with a parent that is not a ViewGroup, is left alone.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    static int number(@NonNull String s, int fallback) {
        try {
            // Surrounding spaces are ignored: " 42 " gives 42. Empty text, letters, or a value
            // past int range like "9999999999" all throw NumberFormatException and give the
            // fallback.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static @NonNull String trimmed(@Nullable String s) {
        // Null becomes "", so callers can call isEmpty() without a null check.
        if (s == null) return "";
        return s.trim();
    }

    static boolean empty(@Nullable String s) {
        // True for null, "" and whitespace-only text such as "  ".
        return TextUtils.isEmpty(s == null ? null : s.trim());
    }

    // The frame both sheets edit in: a title, the body filled in by the caller, and the
    // remove, move and done buttons, all inside a scrolling bottom panel.
    static final class Sheet {
        /**
         * The panel that shows the scroll view. Handlers call dismiss() on it after a remove or
         * move.
         */
        final BottomPanel panel;
        /**
         * Callers add their fields here, in order, before calling actions().
         */
        final LinearLayout body;
        /**
         * Root column inside the scroll view, holding the heading, the body and, once actions()
         * runs, the button bar.
         */
        private final LinearLayout mRoot;

        Sheet(@NonNull Context context, @NonNull String title) {
            var sheet = new ScrollView(context);
            // With clipping off, content can draw into the scroll view's padding while scrolling.
            sheet.setClipToPadding(false);
            mRoot = new LinearLayout(context);
            mRoot.setOrientation(LinearLayout.VERTICAL);

            TextView heading = text(context, title, 17f, R.color.projects_bone_100, true);
            heading.setTypeface(font(context, R.font.tektur_semibold));
            heading.setPadding(dp(context, 24), dp(context, 2), dp(context, 24), dp(context, 6));
            // Marking the heading for accessibility needs API 28 or newer, so older devices skip
            // it.
            if (Build.VERSION.SDK_INT >= 28) heading.setAccessibilityHeading(true);
            mRoot.addView(heading);

            body = new LinearLayout(context);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(dp(context, 16), 0, dp(context, 16), dp(context, 8));
            mRoot.addView(body, matchWrap());

            // The root fills the width and wraps its height, so the scroll view scrolls once the
            // content is taller than the panel.
            sheet.addView(mRoot, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            panel = BottomPanel.of(context, sheet, 0.92f);
        }

        // Move buttons go at the end of the body; remove and done share the bottom bar.
        // Done closes the sheet only when `done` accepts the edit.
        void actions(
            @Nullable String remove,
            @Nullable Runnable onRemove,
            @Nullable Mover move,
            @NonNull Apply done
        ) {
            // Meant to be called once, after the body is filled: the move row is appended to the
            // end of the body and the bar to the end of the root.
            Context context = mRoot.getContext();
            if (move != null) {
                var swap = new LinearLayout(context);
                swap.setOrientation(LinearLayout.HORIZONTAL);
                swap.setPadding(dp(context, 8), dp(context, 8), dp(context, 8), 0);
                // Up calls move(true) and down calls move(false). The mover itself handles the
                // bounds.
                Button up = button(context, context.getString(R.string.projects_cloud_command_move_up), false, v -> move.move(true));
                Button down = button(context, context.getString(R.string.projects_cloud_command_move_down), false, v -> move.move(false));
                swap.addView(up);
                var downArgs = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                downArgs.setMarginStart(dp(context, 8));
                swap.addView(down, downArgs);
                body.addView(swap, matchWrap());
            }
            var bar = new LinearLayout(context);
            bar.setOrientation(LinearLayout.HORIZONTAL);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            bar.setPadding(dp(context, 12), dp(context, 8), dp(context, 16), dp(context, 16));

            // Both the label and the handler are needed; a new row passes a null label, so no
            // remove button is drawn.
            if (remove != null && onRemove != null) {
                var forget = textButton(context, remove, v -> onRemove.run());
                forget.setTextColor(color(context, R.color.projects_flare_400));
                bar.addView(forget);
            }
            var spacer = new View(context);
            // The weighted spacer pushes done to the far end of the bar, leaving remove at the
            // start.
            bar.addView(spacer, weight(1));
            Button keep = button(context, context.getString(R.string.projects_cloud_settings_done), true, v -> {
                // The sheet closes only when apply returns true. On false it stays open and apply
                // has already shown the errors.
                if (done.apply()) {
                    Haptics.confirm(v);
                    panel.dismiss();
                }
            });
            keep.setMinWidth(dp(context, 120));
            bar.addView(keep);

            mRoot.addView(bar, matchWrap());
        }

        void show() { panel.show(); }
    }

    // A words field that can be marked secret. Sealed values show locked with their
    // preview and can be revealed through the host or replaced.
    static final class SecretField {
        /**
         * The field's container. draw() empties it and refills it on each state change.
         */
        final LinearLayout view;
        private final Host mHost;
        private final String mRowId;
        private final String mLabel;
        private final String mHint;
        private final boolean mMono;
        /**
         * The current words and their kind. Replaced as a whole on each edit, mark, change or
         * reveal, and returned by value().
         */
        private CloudEdit.Words mWords;
        /**
         * Whether secret text is shown in the clear. It starts from whether the words arrived
         * already revealed.
         */
        private boolean mShown;
        /**
         * Set while a reveal request is in flight. It disables the show button and blocks a second
         * request.
         */
        private boolean mRevealing;
        /**
         * mNote and mError are kept in fields because draw() rebuilds everything. They are
         * re-added at the bottom on each redraw.
         */
        private @Nullable String mNote;
        private @Nullable String mError;
        private @Nullable Runnable mChanged;
        /**
         * The current text box, or null while the words are sealed. insert() refuses when it is
         * null.
         */
        private @Nullable EditText mInput;
        private @Nullable TokenEditText.Names mNames;

        SecretField(
            @NonNull Host host,
            @NonNull String rowId,
            @NonNull String label,
            @NonNull String hint,
            @NonNull CloudEdit.Words words,
            boolean mono
        ) {
            mHost = host;
            mRowId = rowId;
            mLabel = label;
            mHint = hint;
            mWords = words;
            mMono = mono;
            mShown = words.revealed;
            view = new LinearLayout(host.context());
            view.setOrientation(LinearLayout.VERTICAL);
            view.setLayoutParams(matchWrap());
            // The first draw happens here, so the field is complete as soon as it is built.
            draw();
        }

        CloudEdit.Words value() { return mWords; }

        /**
         * Setting names redraws the field, so a plain reply can switch to a TokenEditText that
         * shows them.
         */
        void names(@Nullable TokenEditText.Names names) { mNames = names; draw(); }

        /**
         * Run after each user edit to the words and after each change of the secret mark.
         */
        void onChanged(@Nullable Runnable run) { mChanged = run; }

        // Replaces the selection with `token`; refused while there is no input or the
        // words are secret.
        boolean insert(@NonNull String token) {
            // Secret words never get placeholders; this returns false and the chip gives no
            // feedback.
            if (mInput == null || mWords.secretKind()) return false;
            // Selection positions can be -1 when there is no selection, so they are clamped to 0.
            // Min and max order them, so a backwards selection still works: with a = 7 and b = 3,
            // the token replaces characters 3 to 7.
            int a = Math.max(0, mInput.getSelectionStart());
            int b = Math.max(0, mInput.getSelectionEnd());
            mInput.getText().replace(Math.min(a, b), Math.max(a, b), token);
            mInput.requestFocus();
            return true;
        }

        void setError(@Nullable String message) {
            // Null clears the error. The redraw removes the old error line.
            mError = message;
            draw();
        }

        // Rebuilds the whole field for the current words.
        private void draw() {
            Context context = mHost.context();
            view.removeAllViews();
            // Cleared before rebuilding so nothing keeps pointing at a box from the last draw.
            mInput = null;

            var caption = new LinearLayout(context);
            caption.setOrientation(LinearLayout.HORIZONTAL);
            caption.setGravity(Gravity.CENTER_VERTICAL);
            caption.setPadding(dp(context, 8), dp(context, 10), 0, 0);
            caption.addView(text(context, mLabel, 14f, R.color.projects_bone_100, true), weight(1));
            view.addView(caption, matchWrap());

            // Sealed words have no text box: only a locked preview and buttons to show or change
            // them.
            if (mWords.kind == CloudEdit.Words.Kind.SEALED) {
                var sealed = new LinearLayout(context);
                sealed.setOrientation(LinearLayout.HORIZONTAL);
                sealed.setGravity(Gravity.CENTER_VERTICAL);
                sealed.setBackgroundResource(R.drawable.projects_input);
                sealed.setMinimumHeight(dp(context, 52));
                sealed.setPadding(dp(context, 14), dp(context, 8), dp(context, 14), dp(context, 8));
                var glyph = new ImageView(context);
                glyph.setImageDrawable(tinted(context, R.drawable.projects_ic_lock, R.color.projects_gold_300, 18f));
                glyph.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                sealed.addView(glyph, new LinearLayout.LayoutParams(dp(context, 18), dp(context, 18)));

                var said = new LinearLayout(context);
                said.setOrientation(LinearLayout.VERTICAL);
                // Without a preview, six stars stand in for the text.
                said.addView(text(context, mWords.preview == null ? "******" : mWords.preview,
                    15f, R.color.projects_bone_100, false));
                said.addView(text(context, context.getString(R.string.projects_cloud_secret_sealed),
                    12.5f, R.color.projects_ash_400, false));
                var wrapText = weight(1);
                wrapText.setMarginStart(dp(context, 12));
                sealed.addView(said, wrapText);
                var wrapSealed = matchWrap();
                wrapSealed.topMargin = dp(context, 8);
                wrapSealed.leftMargin = dp(context, 8);
                wrapSealed.rightMargin = dp(context, 8);
                view.addView(sealed, wrapSealed);

                // Show is unavailable while a reveal runs or after the server changed.
                var tools = new LinearLayout(context);
                tools.setOrientation(LinearLayout.HORIZONTAL);
                tools.setPadding(dp(context, 2), 0, 0, 0);
                // Show asks the host for the value through reveal(); its view is passed as the
                // anchor for haptic feedback.
                Button show = textButton(context, context.getString(R.string.projects_cloud_secret_show), this::reveal);
                show.setEnabled(!(mRevealing || mHost.serverChanged()));
                show.setAlpha(show.isEnabled() ? 1f : 0.5f);
                tools.addView(show);
                // Change drops the sealed value for an empty secret, shown in the clear. After the
                // redraw, focus moves to the new text box so typing can start.
                tools.addView(textButton(context, context.getString(R.string.projects_cloud_secret_change), v -> {
                    mWords = CloudEdit.Words.secret("");
                    mShown = true;
                    mNote = null;
                    draw();
                    if (mInput != null) mInput.requestFocus();
                }));
                view.addView(tools, matchWrap());

                // After a server change, a gold note is added, since show is disabled in that
                // case.
                if (mHost.serverChanged()) note(context, context.getString(R.string.projects_cloud_secret_reseal), R.color.projects_gold_300);
            } else {
                int caption1 = mShown ? R.string.projects_cloud_secret_hide : R.string.projects_cloud_secret_show;
                // Only secret words get a show/hide button in the caption row.
                if (mWords.secretKind()) {
                    caption.addView(textButton(context, context.getString(caption1), v -> {
                        mShown = !mShown;
                        draw();
                    }));
                }

                // Placeholder names are only shown in plain words.
                EditText box;
                // A TokenEditText is used only when names were given and the words are plain;
                // otherwise a plain EditText is used.
                if (mNames == null || mWords.secretKind()) box = new EditText(context);
                else box = new TokenEditText(context);
                box.setBackgroundResource(R.drawable.projects_input);
                box.setTypeface(mMono ? Typeface.MONOSPACE : font(context, R.font.figtree_regular));
                box.setTextSize(mMono ? 15f : 16f);
                box.setTextColor(color(context, R.color.projects_bone_100));
                box.setHintTextColor(color(context, R.color.projects_ash_400));
                box.setPadding(dp(context, 14), dp(context, 12), dp(context, 14), dp(context, 12));
                // Secret words stay on one scrolling line. Plain words below wrap instead, up to
                // four lines.
                box.setSingleLine(true);
                box.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                box.setMinimumHeight(dp(context, 52));
                box.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
                if (!mWords.secretKind()) {
                    box.setHorizontallyScrolling(false);
                    box.setMaxLines(4);
                }
                // Secret words are masked unless the user chose to show them.
                if (mWords.secretKind() && !mShown) box.setTransformationMethod(PasswordTransformationMethod.getInstance());
                // Autofill is turned off on API 26 and newer so the platform does not offer to
                // fill or save these words.
                if (Build.VERSION.SDK_INT >= 26) box.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
                // Typing is capped at 256 characters.
                box.setFilters(new InputFilter[] { new InputFilter.LengthFilter(256) });
                box.setHint(mHint);
                box.setText(mWords.text);
                // Names are set only after the text, so they apply to the final content.
                if (box instanceof TokenEditText tokens) tokens.setNames(mNames);
                // The cursor goes to the end so the user can keep typing after a redraw.
                box.setSelection(box.getText().length());
                box.setContentDescription(mLabel);
                var wrap = matchWrap();
                wrap.topMargin = dp(context, 8);
                wrap.leftMargin = dp(context, 8);
                wrap.rightMargin = dp(context, 8);
                view.addView(box, wrap);
                mInput = box;

                // Text that CloudText counts as sensitive locks the secret mark: the toggle is
                // disabled and the auto-marked note replaces the help text.
                boolean seized = CloudText.isSensitive(mWords.text);
                var mark = toggle(context, context.getString(R.string.projects_cloud_secret_mark),
                    mWords.secretKind(), lit -> {
                        // The words already have this kind when the text watcher set it.
                        if (lit == mWords.secretKind()) return;
                        // Kind changes keep whatever is in the box, not the last stored words.
                        String typed = mInput == null ? mWords.text : mInput.getText().toString();
                        mWords = lit ? CloudEdit.Words.secret(typed) : CloudEdit.Words.plain(typed);
                        // A newly marked secret starts hidden.
                        mShown = !lit;
                        draw();
                        // Listeners such as the placeholder tools redraw, because the kind decides
                        // whether placeholders apply.
                        if (mChanged != null) mChanged.run();
                    });
                mark.setEnabled(!seized);
                mark.setPadding(dp(context, 8), 0, dp(context, 4), 0);
                view.addView(mark);
                TextView advice = CloudUi.note(context, context.getString(seized
                    ? R.string.projects_cloud_secret_auto
                    : R.string.projects_cloud_secret_help));
                view.addView(advice);

                box.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                    public void onTextChanged(CharSequence s, int start, int before, int count) { }
                    public void afterTextChanged(Editable s) {
                        String next = s.toString();
                        // Skips updates when the text matches the stored words, so nothing is
                        // reset and no listener runs.
                        if (next.equals(mWords.text)) return;
                        boolean nowSeized = CloudText.isSensitive(next);
                        // Sensitive-looking text is marked secret automatically.
                        if (nowSeized && !mWords.secretKind()) {
                            mWords = CloudEdit.Words.secret(next);
                            mShown = true;
                            mark.setChecked(true);
                        } else {
                            // Otherwise only the text changes, through Words.typed.
                            mWords = mWords.typed(next);
                        }
                        if (mChanged != null) mChanged.run();
                        // The lock follows the latest text. Once the text no longer looks
                        // sensitive, the mark can be turned off again.
                        mark.setEnabled(!nowSeized);
                        advice.setText(context.getString(nowSeized
                            ? R.string.projects_cloud_secret_auto
                            : R.string.projects_cloud_secret_help));
                    }
                });
            }

            // Reveal notes are added after the field's controls, with the error line last.
            if (mNote != null) note(context, mNote, R.color.projects_ash_300);
            if (mError != null) {
                TextView err = CloudRowSheet.error(context);
                CloudRowSheet.show(err, mError);
                view.addView(err);
            }
        }

        private void note(@NonNull Context context, @NonNull String text, int colorRes) {
            // The line is added to this field's view, so the next draw() removes it with
            // everything else.
            TextView line = CloudUi.note(context, text);
            line.setTextColor(color(context, colorRes));
            view.addView(line);
        }

        // Asks the host for the sealed value.
        private void reveal(@NonNull View anchor) {
            // A second tap while a request is pending does nothing.
            if (mRevealing) return;
            mRevealing = true;
            mNote = null;
            // Redrawing now disables the show button and clears any old note before the request
            // starts.
            draw();
            mHost.reveal(mRowId, new CloudService.Result<String>() {
                @Override
                public void ok(String text) {
                    mRevealing = false;
                    String claimed = mWords.preview;
                    // The revealed words keep the preview they had while sealed, and the text is
                    // shown at once.
                    mWords = CloudEdit.Words.revealed(text, claimed);
                    mShown = true;
                    draw();
                }

                @Override
                public void failed(@NonNull CloudProblem problem) {
                    // The flag is cleared first so the redraw below enables show again.
                    mRevealing = false;
                    Context context = mHost.context();
                    Haptics.reject(anchor);
                    int message;
                    // Offline, rate-limited and unreadable-secret problems get their own messages.
                    // Any other problem is described by CloudWords.problem.
                    if (problem.kind == CloudProblem.Kind.HOST_OFFLINE) {
                        message = R.string.projects_cloud_secret_offline;
                    } else if (problem.kind == CloudProblem.Kind.RATE_LIMITED) {
                        message = R.string.projects_cloud_secret_limited;
                    } else if (problem.is("secret_unreadable")) {
                        message = R.string.projects_cloud_secret_unreadable;
                    } else {
                        mNote = CloudWords.problem(context, problem);
                        draw();
                        return;
                    }
                    mNote = context.getString(message);
                    draw();
                }
            });
        }
    }

    // A rule's trigger, switchable between plain match text and a pattern.
    static final class TriggerField {
        final LinearLayout view;
        final CloudUi.Field field;
        private final Button mWay;
        /**
         * mRegex is true when the text is a pattern, false for plain match text.
         */
        private boolean mRegex;
        private @Nullable Runnable mSwitched;
        /**
         * The pattern kept aside while in plain mode, or null when none is kept.
         */
        private @Nullable String mKept;

        TriggerField(@NonNull Context context, @NonNull String words, boolean regex) {
            mRegex = regex;
            view = new LinearLayout(context);
            view.setOrientation(LinearLayout.VERTICAL);
            field = field(context, "", words, null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            // Trigger text is capped at 256 characters, like the reply.
            field.input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(256) });
            view.addView(field.view, matchWrap());

            // Underlined so it reads as pressable.
            mWay = textButton(context, "", v -> switchWay());
            mWay.setTextColor(color(context, R.color.projects_ash_300));
            mWay.setPaintFlags(mWay.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            mWay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
            var args = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            view.addView(mWay, args);
            // Sets the label, hint, font, help and link text for the starting mode.
            apply();
        }

        /**
         * Leading and trailing spaces are never part of the saved trigger.
         */
        @NonNull String value() { return field.value().trim(); }

        boolean regex() { return mRegex; }

        void onSwitched(@Nullable Runnable run) { mSwitched = run; }

        // Switching to plain text keeps the pattern aside so switching back restores it;
        // with none kept, the current text becomes the pattern.
        private void switchWay() {
            if (mRegex) {
                // Example: with pattern "hi (\w+)", switching to plain keeps it and empties the
                // box. Switching back restores the pattern and discards anything typed in plain
                // mode.
                mKept = field.value();
                mRegex = false;
                field.input.setText("");
            } else {
                // When a rule starts in plain mode, nothing is kept, so the plain text typed so
                // far, for example "hello", becomes the pattern.
                String toReturn = mKept == null ? field.value() : mKept;
                mKept = null;
                mRegex = true;
                field.input.setText(toReturn);
            }
            // A match error from the other mode no longer applies once the mode changes.
            field.setError(null);
            apply();
            field.input.setSelection(field.input.getText().length());
            field.input.requestFocus();
            Haptics.tick(mWay);
            // The placeholder tools redraw from here, since the set of parts depends on the mode.
            if (mSwitched != null) mSwitched.run();
        }

        private void apply() {
            Context context = view.getContext();
            // Every text and style that depends on the mode is set here. The constructor and
            // switchWay() both call it after mRegex changes.
            field.label.setText(context.getString(mRegex
                ? R.string.projects_cloud_rule_pattern
                : R.string.projects_cloud_rule_match));
            field.input.setHint(context.getString(mRegex
                ? R.string.projects_cloud_rule_pattern_hint
                : R.string.projects_cloud_rule_match_hint));
            field.input.setTypeface(mRegex ? Typeface.MONOSPACE : font(context, R.font.figtree_regular));
            field.input.setTextSize(TypedValue.COMPLEX_UNIT_SP, mRegex ? 15f : 16f);
            // Help text appears only for patterns; null removes it in plain mode.
            field.setHelp(mRegex ? context.getString(R.string.projects_cloud_rule_pattern_help) : null);
            mWay.setText(context.getString(mRegex
                ? R.string.projects_cloud_rule_to_plain
                : R.string.projects_cloud_rule_write_myself));
        }
    }

    // Placeholder chips that insert into the reply, and a sample line to try the rule on.
    static final class PlaceholderTools {
        final LinearLayout view;
        private final Context mContext;
        private final SecretField mReply;
        /**
         * These suppliers are read on each draw and test, so the tools always use the sheet's
         * current values.
         */
        private final Text mPattern;
        private final Flag mRegex;
        private final Text mFrom;
        private final Text mOwner;
        private final TextView mChipsLabel;
        private final WrapLayout mChips;
        private final TextView mRule;
        private final EditText mSample;
        private final TextView mResult;
        /**
         * The offered chips, as a string, from the last build. "" never equals a list's string, so
         * the first draw always builds the chips.
         */
        private String mDrawn = "";

        PlaceholderTools(
            @NonNull Context context,
            @NonNull SecretField reply,
            @NonNull Text pattern,
            @NonNull Flag regex,
            @NonNull Text from,
            @NonNull Text owner
        ) {
            mContext = context;
            mReply = reply;
            mPattern = pattern;
            mRegex = regex;
            mFrom = from;
            mOwner = owner;

            view = new LinearLayout(context);
            view.setOrientation(LinearLayout.VERTICAL);

            mChipsLabel = text(context, context.getString(R.string.projects_feat_ph_add), 13f, R.color.projects_ash_300, false);
            mChipsLabel.setPadding(dp(context, 8), dp(context, 6), dp(context, 8), dp(context, 4));
            view.addView(mChipsLabel, matchWrap());
            mChips = new WrapLayout(context);
            mChips.setGap(dp(context, 8));
            mChips.setPadding(dp(context, 8), dp(context, 2), dp(context, 8), dp(context, 2));
            view.addView(mChips, matchWrap());

            mRule = note(context, context.getString(R.string.projects_feat_ph_rule));
            view.addView(mRule);

            var together = new LinearLayout(context);
            together.setOrientation(LinearLayout.HORIZONTAL);
            together.setGravity(Gravity.CENTER_VERTICAL);
            together.setPadding(dp(context, 8), dp(context, 6), dp(context, 8), 0);
            mSample = new EditText(context);
            mSample.setBackgroundResource(R.drawable.projects_input);
            mSample.setTypeface(font(context, R.font.figtree_regular));
            mSample.setTextSize(15f);
            mSample.setTextColor(color(context, R.color.projects_bone_100));
            mSample.setHintTextColor(color(context, R.color.projects_ash_400));
            mSample.setHint(context.getString(R.string.projects_feat_ph_sample));
            mSample.setSingleLine(true);
            mSample.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            mSample.setPadding(dp(context, 14), dp(context, 10), dp(context, 14), dp(context, 10));
            mSample.setMinimumHeight(dp(context, 48));
            mSample.setFilters(new InputFilter[] { new InputFilter.LengthFilter(256) });
            if (Build.VERSION.SDK_INT >= 26) mSample.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            together.addView(mSample, weight(1));
            Button run = button(context, context.getString(R.string.projects_feat_ph_try), false, view1 -> tryIt(view1));
            var args = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            args.setMarginStart(dp(context, 10));
            together.addView(run, args);
            view.addView(together, matchWrap());

            mResult = text(context, "", 14f, R.color.projects_ash_300, false);
            mResult.setPadding(dp(context, 8), dp(context, 6), dp(context, 8), dp(context, 4));
            mResult.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            mResult.setVisibility(View.GONE);
            view.addView(mResult, matchWrap());

            draw();
        }

        void draw() {
            // Only plain replies take placeholders.
            boolean chatty = mReply.value().kind == CloudEdit.Words.Kind.PLAIN;
            // While the reply is secret or sealed, the whole panel is hidden and nothing else is
            // updated.
            view.setVisibility(chatty ? View.VISIBLE : View.GONE);
            if (!chatty) return;

            // The rule note shows when a pattern rule's reply uses placeholders other
            // than the sender.
            var replyValue = mReply.value();
            boolean toldAsking = false;
            // For a pattern rule, any reply placeholder other than the sender shows the rule note.
            if (mRegex.get()) {
                for (var token : CloudPlaceholders.tokens(replyValue.text)) if (!token.sender()) toldAsking = true;
            }
            mRule.setVisibility(toldAsking ? View.VISIBLE : View.GONE);

            // Chips are rebuilt only when the offered set changes.
            List<String> offered = CloudPlaceholders.chips(mPattern.get(), mRegex.get(), mFrom.get());
            // The list's string, such as "[{u}, {1}]", stands for the offered set. Redrawing only
            // when it differs keeps the chips from being rebuilt on every keystroke.
            String tag = offered.toString();
            if (tag.equals(mDrawn)) return;
            mDrawn = tag;

            // The "add" label is hidden when no placeholders are offered.
            mChipsLabel.setVisibility(offered.isEmpty() ? View.GONE : View.VISIBLE);
            mChips.removeAllViews();
            for (String token : offered) {
                // Tokens are "{u}" for the sender or a brace with one digit for a part. For "{3}",
                // charAt(1) is '3', and '3' minus '0' gives part 3.
                boolean speaker = "{u}".equals(token);
                int part = speaker ? 0 : token.charAt(1) - '0';
                String label = speaker
                    ? mContext.getString(R.string.projects_feat_ph_sender)
                    : mContext.getString(R.string.projects_feat_ph_part, part);
                final String drop = token;
                Button chip = button(mContext, label, false, view1 -> {
                    // The tick plays only when the token was actually inserted; for secret words
                    // insert() refuses.
                    if (mReply.insert(drop)) Haptics.tick(view1);
                });
                chip.setTextSize(14f);
                // Both minimum heights are set, one for the text view and one for the view itself,
                // so each chip is at least 40dp tall.
                chip.setMinHeight(dp(mContext, 40));
                chip.setMinimumHeight(dp(mContext, 40));
                chip.setPadding(dp(mContext, 12), 0, dp(mContext, 12), 0);
                chip.setCompoundDrawablesRelative(
                    tinted(mContext, R.drawable.projects_ic_plus, R.color.projects_ash_300, 14f),
                    null, null, null);
                chip.setCompoundDrawablePadding(dp(mContext, 6));
                mChips.addView(chip);
            }
        }

        // Runs the rule against the sample line without keeping anything.
        private void tryIt(@NonNull View anchor) {
            String heard = mSample.getText().toString();
            // A blank sample is rejected and focus returns to the sample box; nothing is run.
            if (heard.trim().isEmpty()) {
                Haptics.reject(anchor);
                mSample.requestFocus();
                return;
            }
            String as = mOwner.get();
            // Without an owner, the result uses a generic player name as the speaker.
            if (as == null || as.isEmpty()) as = mContext.getString(R.string.projects_feat_ph_player);

            // The test uses the sheet's current trigger, mode, source and reply text, not what is
            // saved in the config.
            var run = CloudPlaceholders.tryIt(mPattern.get(), mRegex.get(), mFrom.get(), mReply.value().text, heard, as);
            // A non-null reply means the rule matched. Otherwise run.why tells apart a match with
            // no reply ("value"), a bad pattern ("pattern"), and no match at all.
            if (run.reply != null) {
                mResult.setText(mContext.getString(R.string.projects_feat_ph_matches, run.reply));
                mResult.setTextColor(color(mContext, R.color.projects_bone_100));
                Haptics.confirm(anchor);
            } else if ("value".equals(run.why)) {
                mResult.setText(mContext.getString(R.string.projects_feat_ph_no_reply));
                mResult.setTextColor(color(mContext, R.color.projects_ash_300));
                Haptics.tick(anchor);
            } else if ("pattern".equals(run.why)) {
                mResult.setText(mContext.getString(R.string.projects_feat_ph_fix_pattern));
                mResult.setTextColor(color(mContext, R.color.projects_flare_400));
                Haptics.reject(anchor);
            } else {
                mResult.setText(mContext.getString(R.string.projects_feat_ph_no_match));
                mResult.setTextColor(color(mContext, R.color.projects_ash_300));
                Haptics.tick(anchor);
            }
            // The result line stays visible after the first try, showing the latest outcome.
            mResult.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called with true for up and false for down.
     */
    interface Mover { void move(boolean up); }

    /**
     * Supplies a live boolean, read each time it is needed.
     */
    interface Flag { boolean get(); }

    /**
     * Supplies live text, which may be null.
     */
    interface Text { @Nullable String get(); }

    /**
     * Returns true when the edit was accepted and saved, which lets the sheet close.
     */
    interface Apply { boolean apply(); }
}
