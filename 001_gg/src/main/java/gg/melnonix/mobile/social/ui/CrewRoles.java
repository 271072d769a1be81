/*
 * Edits crew permissions in a dialog that lists each right with a moderators chip and, where the
 * right allows it, a members chip. The render runnable rebuilds every row from the current
 * SocialService crew state. A chip tap works out the toggled level through CrewRoleRules, marks
 * busy, re-renders with disabled chips and sends a patch holding only that one key. The result
 * callbacks clear busy, re-render if the dialog is still showing and show a toast. A render that
 * no longer finds the crew dismisses the dialog.
 */
package gg.melnonix.mobile.social.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.social.CrewRoleRules;
import gg.melnonix.mobile.social.SocialModel;
import gg.melnonix.mobile.social.SocialProblem;
import gg.melnonix.mobile.social.SocialService;
import gg.melnonix.mobile.ui.FocusRing;
import gg.melnonix.mobile.ui.Haptics;
import gg.melnonix.mobile.ui.Press;

import java.util.ArrayList;
import java.util.List;

/** Granular crew roles, their on-device permission editor. */
final class CrewRoles {

    /**
     * Hands the level a chip computed back to show, together with the tapped view.
     */
    private interface Pick {
        void level(String level, View anchor);
    }

    private CrewRoles() {
    }

    /**
     * Permissions editor. One dialog, not an Activity: every change is saved immediately
     * through the crew edit call, and the rows are re-rendered while a save is in flight
     * and once it finishes.
     */
    static void show(FragmentActivity host, String crewId) {
        View content = LayoutInflater.from(host).inflate(R.layout.dialog_projects_actions, null, false);
        LinearLayout list = content.findViewById(R.id.projects_actions_list);
        AlertDialog dialog = new AlertDialog.Builder(host).setView(content).create();
        // One-element arrays let the lambdas change busy and let render refer to itself, which
        // Java captures allow only for effectively final locals.
        boolean[] busy = {false};
        Runnable[] render = new Runnable[1];
        render[0] = () -> {
            // State is read again on each render, so rows reflect saved permissions once the crew
            // state holds them.
            SocialModel.Crew crew = SocialService.get(host).state().crew(crewId);
            if (crew == null) {
                dialog.dismiss();
                return;
            }
            list.removeAllViews();
            list.addView(title(host));
            // The rights offered depend on the service gate's requests value.
            for (CrewRoleRules.Right right : CrewRoleRules.rights(SocialService.get(host).gate().requests)) {
                list.addView(rightRow(host, crew, right, busy[0], (level, anchor) -> {
                    // Drops a tap that arrives before the disabled re-render takes effect, so at
                    // most one edit is in flight.
                    if (busy[0]) return;
                    busy[0] = true;
                    // Re-rendering before the call shows the chips disabled for the whole request.
                    render[0].run();
                    // The body is {"permissions": {key: level}}, so each save changes one right.
                    JsonObject perms = new JsonObject();
                    perms.addProperty(right.key, level);
                    JsonObject body = new JsonObject();
                    body.add("permissions", perms);
                    SocialService.get(host).editCrew(crewId, body, false,
                            new SocialService.Result<JsonObject>() {
                        @Override
                        public void ok(JsonObject value) {
                            busy[0] = false;
                            // A dismissed dialog is not rebuilt, but the toast is shown either
                            // way.
                            if (dialog.isShowing()) render[0].run();
                            SocialUi.toast(host, host.getString(R.string.projects_parity_roles_saved));
                        }

                        @Override
                        public void failed(SocialProblem problem) {
                            busy[0] = false;
                            if (dialog.isShowing()) render[0].run();
                            SocialUi.toastProblem(host, problem, null);
                        }
                    });
                }));
            }
        };
        render[0].run();
        // The window can be null, so it is checked before the animation is set ahead of show.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setWindowAnimations(R.style.ProjectsMenuSheetAnimation);
        }
        dialog.show();
        // The focus ring is attached after show.
        FocusRing.attach(dialog);
    }

    private static TextView title(Context host) {
        TextView title = new TextView(host);
        title.setText(R.string.projects_parity_roles_title);
        title.setTextSize(17f);
        title.setTextColor(ContextCompat.getColor(host, R.color.projects_bone_100));
        try {
            title.setTypeface(ResourcesCompat.getFont(host, R.font.figtree_semibold));
        } catch (RuntimeException ignored) { }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            title.setAccessibilityHeading(true);
        }
        int pad = dp(host, 10);
        title.setPadding(pad, 0, pad, dp(host, 4));
        return title;
    }

    private static View rightRow(Context host, SocialModel.Crew crew,
            CrewRoleRules.Right right, boolean busy, Pick pick) {
        LinearLayout row = new LinearLayout(host);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(host, 10), dp(host, 10), dp(host, 10), dp(host, 6));

        TextView label = new TextView(host);
        label.setText(label(right.key));
        label.setTextSize(15f);
        label.setTextColor(ContextCompat.getColor(host, R.color.projects_bone_100));
        row.addView(label);

        LinearLayout tiers = new LinearLayout(host);
        tiers.setOrientation(LinearLayout.HORIZONTAL);
        tiers.setGravity(Gravity.CENTER_VERTICAL);
        // Both chips toggle from this same level read at render time. Each tap is therefore
        // relative to the state the rows were built from.
        String current = CrewRoleRules.level(crew.team.permissions, right.key);
        List<View> chips = new ArrayList<>();
        chips.add(chip(host, R.string.projects_parity_roles_moderators,
                CrewRoleRules.moderatorsMay(current), busy,
                view -> pick.level(CrewRoleRules.toggleModerators(current), view)));
        // Only rights flagged members get a members chip; the others offer moderators alone.
        if (right.members) {
            chips.add(chip(host, R.string.projects_parity_roles_members,
                    CrewRoleRules.membersMay(current), busy,
                    view -> pick.level(CrewRoleRules.toggleMembers(current), view)));
        }
        for (View tier : chips) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(host, 48));
            lp.setMarginEnd(dp(host, 8));
            tiers.addView(tier, lp);
        }
        row.addView(tiers);
        return row;
    }

    private static View chip(Context host, int labelRes, boolean chosen,
            boolean busy, View.OnClickListener onClick) {
        TextView chip = new TextView(host);
        chip.setText(labelRes);
        chip.setTextSize(14f);
        chip.setGravity(Gravity.CENTER);
        chip.setMinWidth(dp(host, 64));
        int horizontal = dp(host, 14);
        chip.setPadding(horizontal, 0, horizontal, 0);
        chip.setTextColor(ContextCompat.getColor(host,
                chosen ? R.color.projects_bone_100 : R.color.projects_ash_300));
        // Selected marks the granted tier; while a save is in flight the chips are disabled and faded.
        int inset = dp(host, 6);
        // SocialChips.choice with the chip's selected state shows which tier is granted.
        Drawable chipFill = SocialChips.choice(host, 7f);
        chip.setBackground(new InsetDrawable(chipFill, 0, inset, 0, inset));
        chip.setSelected(chosen);
        chip.setClickable(true);
        chip.setFocusable(true);
        chip.setEnabled(!busy);
        chip.setAlpha(busy ? 0.6f : 1f);
        // State descriptions exist only from API R, so older devices announce just the label.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            chip.setStateDescription(host.getString(chosen
                    ? R.string.projects_parity_role_on : R.string.projects_parity_role_off));
        }
        Press.attach(chip, Press.Style.BUTTON);
        chip.setOnClickListener(view -> {
            // The haptic gets !chosen, so it matches switching the tier on or off.
            Haptics.toggle(view, !chosen);
            onClick.onClick(view);
        });
        return chip;
    }

    /**
     * Any key other than the four listed gets the admit label.
     */
    private static int label(String key) {
        switch (key) {
            case "invite": return R.string.projects_parity_roles_invite;
            case "call": return R.string.projects_parity_roles_call;
            case "edit": return R.string.projects_parity_roles_edit;
            case "kick": return R.string.projects_parity_roles_kick;
            default: return R.string.projects_parity_roles_admit;
        }
    }

    /**
     * The result is rounded to whole pixels. For example, 10dp at density 2.75 is 27.5, which
     * becomes 28px.
     */
    private static int dp(Context host, int v) {
        return Math.round(v * host.getResources().getDisplayMetrics().density);
    }
}
