/*
 * Builds the dialogs that put a friend into a group, manage a single group (rename, reorder,
 * create, remove) and ask for a group name. Each action reads the newest FriendGroups from the
 * SocialService state when it is clicked, derives a new FriendGroups value from it (withMember,
 * withName, moved, withNew or without), and passes that to save. save calls saveGroups and shows a
 * toast for the outcome. askName serves both create and rename and calls back only with a
 * non-empty name that differs from the prefill. moveTo and groupMenu inflate the same actions
 * layout and open through show, which sets the sheet animation and attaches the focus ring.
 */
package gg.melnonix.mobile.social.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.social.FriendGroups;
import gg.melnonix.mobile.social.SocialModel;
import gg.melnonix.mobile.social.SocialProblem;
import gg.melnonix.mobile.social.SocialService;
import gg.melnonix.mobile.ui.FocusRing;
import gg.melnonix.mobile.ui.Haptics;

import java.util.Random;

/**
 * The friend groups' action sheets: the move-to sheet, the rename/create field, and the group menu.
 *
 * <p>Every change saves at once through {@link SocialService#saveGroups}. Removing a group
 * offers an undo; moves announce what they did. */
final class FriendGroupSheets {

    /** Handed to {@link FriendGroups#withNew} when a group is created. */
    private static final Random RANDOM = new Random();

    private FriendGroupSheets() {}

    /**
     * Callback that receives the cleaned name from askName; it is never called for an empty or
     * unchanged name.
     */
    private interface Named { void named(String name); }

    /** The move-to sheet: every group plus resting (checked on the member's current group), then
     * "new group…" — creating here also moves the member into the new group. */
    static void moveTo(FragmentActivity activity, SocialModel.Profile member) {
        // With no group data in the state, the method returns before any sheet is built.
        SocialService service = SocialService.get(activity);
        FriendGroups groups = service.state().groups();
        if (groups == null) return;
        View content = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_projects_actions, null, false);
        LinearLayout list = content.findViewById(R.id.projects_actions_list);
        TextView header = content.findViewById(R.id.projects_actions_quote);
        header.setText(activity.getString(R.string.projects_parity_groups_move_to));
        header.setVisibility(View.VISIBLE);
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(content).create();
        // current is null when the member is in no group, and that null is what checks the resting
        // row below.
        String current = groups.groupOf(member.id);
        for (FriendGroups.Group group : groups.groups) {
            // Each group row is checked when its id equals the member's current group. A click
            // dismisses the sheet and hands off to move, which reads the state again instead of
            // using this snapshot.
            list.addView(choiceRow(activity, group.name, group.id.equals(current), v -> {
                dialog.dismiss();
                move(activity, member, group.id);
            }));
        }
        list.addView(choiceRow(activity, activity.getString(R.string.projects_parity_groups_rest),
                current == null, v -> {
                    dialog.dismiss();
                    move(activity, member, null);
                }));
        list.addView(CrewViews.divider(activity));
        list.addView(CrewViews.actionRow(activity, R.drawable.projects_ic_plus,
                activity.getString(R.string.projects_parity_groups_new_menu),
                R.color.projects_bone_100, v -> {
                    dialog.dismiss();
                    // The limit check uses the groups snapshot taken when the sheet opened, not a
                    // fresh read.
                    if (groups.full()) {
                        SocialUi.toast(activity, activity.getString(R.string.projects_parity_groups_limit));
                        return;
                    }
                    askName(activity, null, name -> {
                        // The name dialog can stay open for a while, so the state is read again
                        // here rather than reusing the sheet's snapshot.
                        FriendGroups now = service.state().groups();
                        if (now == null) return;
                        FriendGroups grown = now.withNew(name, RANDOM);
                        // If withNew hands back the same instance, nothing is saved and no toast
                        // is shown.
                        if (grown == now) return;
                        // lastId is taken as the new group's id. The member is moved into it
                        // within the same save, and the toast uses the stored name when that group
                        // is found, falling back to the typed name.
                        String id = grown.lastId();
                        save(activity, grown.withMember(member.id, id),
                                activity.getString(R.string.projects_parity_groups_moved,
                                        member.name(), grown.group(id) != null
                                                ? grown.group(id).name : name));
                    });
                }));
        show(dialog);
    }

    /**
     * Moves the member into groupId, where null means resting. It re-reads the state, does nothing
     * when the member is already there, and saves with a toast naming where the member went.
     */
    private static void move(FragmentActivity activity, SocialModel.Profile member, String groupId) {
        FriendGroups groups = SocialService.get(activity).state().groups();
        if (groups == null) return;
        String current = groups.groupOf(member.id);
        // Null-aware equality: a null groupId with a null current returns, and "a" with "a"
        // returns. A null groupId with current "a" goes on to save.
        if (groupId == null ? current == null : groupId.equals(current)) return;
        // When no group matches, which includes a null id, the resting message is used instead of
        // the group name.
        FriendGroups.Group target = groups.group(groupId);
        String message = target == null
                ? activity.getString(R.string.projects_parity_groups_moved_rest, member.name())
                : activity.getString(R.string.projects_parity_groups_moved,
                        member.name(), target.name);
        save(activity, groups.withMember(member.id, groupId), message);
    }

    /** The group's menu: rename, reorder, create, remove — removing offers an undo. */
    static void groupMenu(FragmentActivity activity, String groupId) {
        SocialService service = SocialService.get(activity);
        FriendGroups groups = service.state().groups();
        // A missing group list or an unknown groupId opens nothing.
        FriendGroups.Group group = groups == null ? null : groups.group(groupId);
        if (group == null) return;
        View content = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_projects_actions, null, false);
        LinearLayout list = content.findViewById(R.id.projects_actions_list);
        TextView header = content.findViewById(R.id.projects_actions_quote);
        header.setText(group.name);
        header.setVisibility(View.VISIBLE);
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(content).create();
        // The group's position decides which reorder rows appear.
        int index = groups.groups.indexOf(group);

        list.addView(CrewViews.actionRow(activity, R.drawable.projects_ic_pencil,
                activity.getString(R.string.projects_parity_groups_rename),
                R.color.projects_bone_100, v -> {
                    dialog.dismiss();
                    askName(activity, group.name, name -> {
                        FriendGroups now = service.state().groups();
                        if (now != null) save(activity, now.withName(groupId, name), null);
                    });
                }));
        // With three groups, index 0 gets only "move down", index 2 only "move up", and index 1
        // gets both.
        if (index > 0) list.addView(CrewViews.actionRow(activity, R.drawable.projects_ic_arrow_up_bold,
                activity.getString(R.string.projects_parity_groups_move_up), R.color.projects_bone_100,
                v -> {
                    dialog.dismiss();
                    FriendGroups now = service.state().groups();
                    // moved(groupId, -1) works from the state at click time, not from the snapshot
                    // that built the sheet; 1 is used for the other direction.
                    if (now != null) save(activity, now.moved(groupId, -1), null);
                }));
        if (index < groups.groups.size() - 1) list.addView(CrewViews.actionRow(activity,
                R.drawable.projects_ic_arrow_down_bold,
                activity.getString(R.string.projects_parity_groups_move_down), R.color.projects_bone_100,
                v -> {
                    dialog.dismiss();
                    FriendGroups now = service.state().groups();
                    if (now != null) save(activity, now.moved(groupId, 1), null);
                }));
        list.addView(CrewViews.actionRow(activity, R.drawable.projects_ic_plus,
                activity.getString(R.string.projects_parity_groups_new_menu), R.color.projects_bone_100,
                v -> {
                    dialog.dismiss();
                    // Uses the same opening snapshot for the limit check as the move-to sheet.
                    if (groups.full()) {
                        SocialUi.toast(activity, activity.getString(R.string.projects_parity_groups_limit));
                        return;
                    }
                    askName(activity, null, name -> {
                        FriendGroups now = service.state().groups();
                        // Passing null for done means success is silent and only a failure shows a
                        // toast.
                        if (now != null) save(activity, now.withNew(name, RANDOM), null);
                    });
                }));
        list.addView(CrewViews.divider(activity));
        list.addView(CrewViews.actionRow(activity, R.drawable.projects_ic_trash,
                activity.getString(R.string.projects_parity_groups_remove),
                R.color.projects_flare_400, v -> {
                    dialog.dismiss();
                    // now is captured before the removal and reused as the undo value. Undo saves
                    // that whole snapshot back, which restores the group and its members as they
                    // were at click time and replaces any change made since.
                    FriendGroups now = service.state().groups();
                    if (now == null) return;
                    save(activity, now.without(groupId), null);
                    // The removal toast with its undo action is shown straight away, without
                    // waiting for the save to finish.
                    SocialUi.toastAction(activity,
                            activity.getString(R.string.projects_parity_groups_removed, group.name),
                            activity.getString(R.string.projects_undo), () -> save(activity, now, null));
                }));
        show(dialog);
    }

    /** Save, saying {@code done} when it worked and a failure message when it didn't. */
    private static void save(FragmentActivity activity, FriendGroups groups, String done) {
        // On success the toast appears only when done is non-null; on any failure it is always the
        // same generic message.
        SocialService.get(activity).saveGroups(groups, new SocialService.Result<Void>() {
            @Override public void ok(Void value) {
                if (done != null) SocialUi.toast(activity, done);
            }
            @Override public void failed(SocialProblem problem) {
                SocialUi.toast(activity, activity.getString(R.string.projects_parity_groups_failed));
            }
        });
    }

    /** The rename/create field: a single input, focused with the cursor at the end of any
     * prefilled name; an empty name is rejected and the dialog stays open. */
    private static void askName(FragmentActivity activity, String prefill, Named named) {
        // The input sits in a padded FrameLayout so it keeps the dialog's side margins.
        FrameLayout wrap = new FrameLayout(activity);
        int pad = dp(activity, 20);
        wrap.setPadding(pad, dp(activity, 8), pad, 0);
        EditText input = new EditText(activity);
        input.setBackgroundResource(R.drawable.projects_input);
        try {
            input.setTypeface(ResourcesCompat.getFont(activity, R.font.figtree_regular));
        } catch (RuntimeException fontUnavailable) {
            // the default typeface stays
        }
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        input.setTextColor(ContextCompat.getColor(activity, R.color.projects_bone_100));
        input.setHintTextColor(ContextCompat.getColor(activity, R.color.projects_ash_400));
        input.setPadding(dp(activity, 14), dp(activity, 12), dp(activity, 14), dp(activity, 12));
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setMinimumHeight(dp(activity, 52));
        input.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // Typed names are capped at 48 characters before cleanName ever sees them.
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(48)});
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        input.setHint(R.string.projects_parity_groups_name);
        input.setContentDescription(activity.getString(R.string.projects_parity_groups_name));
        if (prefill != null) {
            input.setText(prefill);
            input.setSelection(input.getText().length());
        }
        wrap.addView(input, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The positive button gets a null listener here; the real listener is installed in the
        // show listener, which bypasses AlertDialog's automatic dismiss so an empty name can keep
        // the dialog open.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(prefill == null ? R.string.projects_parity_groups_new
                        : R.string.projects_parity_groups_rename)
                .setView(wrap)
                .setPositiveButton(prefill == null ? R.string.projects_parity_groups_create
                        : R.string.projects_parity_groups_save, null)
                .setNegativeButton(R.string.projects_social_cancel, null)
                .create();
        Runnable submit = () -> {
            // cleanName runs before the empty check, so the decision rests on the cleaned text,
            // not the raw input.
            String name = FriendGroups.cleanName(input.getText().toString());
            if (name.isEmpty()) {
                Haptics.reject(input);
                return;
            }
            dialog.dismiss();
            // The cleaned name is compared with the raw prefill; on create the prefill is null, so
            // any non-empty name is passed on.
            if (!name.equals(prefill)) named.named(name);      // unchanged closes without a save
        };
        // getButton is only usable once the dialog is shown, so the listener is replaced in
        // onShow.
        dialog.setOnShowListener(d -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> submit.run());
            input.requestFocus();
        });
        // The keyboard's Done action runs the same submit as the button; other editor actions are
        // left to the default handling.
        input.setOnEditorActionListener((TextView v, int action, KeyEvent key) -> {
            if (action != EditorInfo.IME_ACTION_DONE) return false;
            submit.run();
            return true;
        });
        // Asks for the soft keyboard to be visible as soon as the dialog window appears.
        if (dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /** A sheet row showing whether it is the current choice: bone reads it, ash recedes, and
     * only the selected row carries the check. */
    private static View choiceRow(Context context, String label, boolean selected,
                                   View.OnClickListener listener) {
        // Every row is built with the check icon in its start slot, and the label colour follows
        // selection.
        TextView row = CrewViews.actionRow(context, R.drawable.projects_ic_check, label,
                selected ? R.color.projects_bone_100 : R.color.projects_ash_300, listener);
        // Index 0 of the relative drawables is the start slot holding the check.
        Drawable check = row.getCompoundDrawablesRelative()[0];
        // Unselected rows hide the check by making it fully transparent rather than removing it,
        // so all labels stay aligned.
        if (check != null && !selected) check.setAlpha(0);     // the slot keeps its space
        row.setSelected(selected);
        // The spoken "on" state is set only on API 30 and above, and only for the selected row.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R && selected)
            row.setStateDescription(context.getString(R.string.projects_parity_role_on));
        return row;
    }

    /**
     * Applies the sheet animation before showing, then attaches the focus ring to the shown
     * dialog.
     */
    private static void show(AlertDialog dialog) {
        if (dialog.getWindow() != null)
            dialog.getWindow().setWindowAnimations(R.style.ProjectsMenuSheetAnimation);
        dialog.show();
        FocusRing.attach(dialog);
    }

    /**
     * Converts dp to pixels with rounding; for example, 20 dp at density 2.75 gives 55 px.
     */
    private static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
