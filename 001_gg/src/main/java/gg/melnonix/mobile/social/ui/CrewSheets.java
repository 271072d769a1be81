/*
 * Builds the crew dialogs: the notification and mute sheet, the friend invite picker, a roster
 * member's card, the mute-all preset sheet and the picker that invites one player to several
 * crews. Each builder reads the current SocialService state once when it opens, builds rows in
 * code or from inflated layouts, and shows them in an AlertDialog, with a ScrollView around the
 * rows where the list can grow. Every change goes to SocialService with a Result callback that
 * restores the control, gives a haptic or shows a toast. The shared result() factory handles mute
 * outcomes for the notification sheet, its preset rows and the mute-all sheet. mayRemove and
 * hasCrewPower decide whether a member gets a role card or the friend card, and which actions that
 * card offers.
 */
package gg.melnonix.mobile.social.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.CloudWords;
import gg.melnonix.mobile.social.CrewRules;
import gg.melnonix.mobile.social.MutePresets;
import gg.melnonix.mobile.social.SocialGate;
import gg.melnonix.mobile.social.SocialModel;
import gg.melnonix.mobile.social.SocialProblem;
import gg.melnonix.mobile.social.SocialService;
import gg.melnonix.mobile.ui.ChamferDrawable;
import gg.melnonix.mobile.ui.Haptics;
import gg.melnonix.mobile.ui.Press;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * The crew sheets: each builds its view from the service's state and calls {@code SocialService}
 * for every change.
 */
final class CrewSheets {

    /**
     * The class holds only static sheet builders, so it is never instantiated.
     */
    private CrewSheets() {
        // Nothing to hold.
    }

    /**
     * The crew's notification sheet: the call switch, the plan reminder switch when plans are on,
     * and the mute presets when mute is on.
     */
    static void notifications(FragmentActivity activity) {
        // The gate and notification settings are read once here, so the sheet shows the values
        // from when it opened and does not refresh while it stays open.
        SocialService service = SocialService.get(activity);
        SocialGate gate = service.gate();
        SocialModel.TeamNotifications teamNotifications = service.state().teamNotifications();

        // Density turns dp into pixels: at density 2.0 the 20dp inset is 40px, and at 2.625 it is
        // 52.5, which Math.round makes 53.
        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        int inset = Math.round(20f * density);
        column.setPadding(inset, Math.round(8f * density), inset, 0);

        // The dialog is created but not shown yet, so the unmute button and the preset rows built
        // below can capture it and dismiss it. It is shown at the end, once every view is in the
        // column.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.projects_crew_notifications)
                .setView(wrap(activity, column))
                .setNegativeButton(R.string.projects_close, null)
                .create();

        // The call switch: an immediate haptic, disabled while the send runs, and reverted on
        // failure. The listener is detached while it snaps back (a programmatic change must not
        // re-enter the save) and re-attached after.
        SwitchCompat calls = new SwitchCompat(activity);
        calls.setText(R.string.projects_crew_calls);
        calls.setTextSize(16f);
        calls.setTextColor(ContextCompat.getColor(activity, R.color.projects_bone_100));
        calls.setMinHeight(Math.round(56f * density));
        // With the mute gate on, the switch starts from the server's crew notification value.
        // Otherwise it starts from the preference stored on this device.
        calls.setChecked(gate.mute
                ? teamNotifications.calls
                : service.prefs().wantsCallsLocally());
        // An anonymous class is used rather than a lambda so that 'this' is the listener itself,
        // which the failure path needs in order to re-attach it.
        CompoundButton.OnCheckedChangeListener onCalls = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean on) {
                Haptics.toggle(button, on);
                // Disabling the switch until the callback arrives stops a second toggle from
                // sending while the first is still pending.
                button.setEnabled(false);
                CompoundButton.OnCheckedChangeListener self = this;
                service.setCrewCalls(on, new SocialService.Result<SocialModel.TeamNotifications>() {
                    @Override
                    public void ok(SocialModel.TeamNotifications value) {
                        button.setEnabled(true);
                    }

                    @Override
                    public void failed(SocialProblem problem) {
                        // Revert a switch that failed to write.
                        button.setOnCheckedChangeListener(null);
                        // For example, the user turns calls on (on = true) and the send fails, so
                        // the switch is set back to off without firing the listener again.
                        button.setChecked(!on);
                        button.setOnCheckedChangeListener(self);
                        button.setEnabled(true);
                        SocialUi.toastProblem(activity, problem, button);
                    }
                });
            }
        };
        calls.setOnCheckedChangeListener(onCalls);
        column.addView(calls, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The plan reminders switch, kept on this device.
        if (gate.plans) {
            SwitchCompat plans = new SwitchCompat(activity);
            plans.setText(R.string.projects_plans_channel);
            plans.setTextSize(16f);
            plans.setTextColor(ContextCompat.getColor(activity, R.color.projects_bone_100));
            plans.setMinHeight(Math.round(56f * density));
            // Plan reminders change at once with no callback, so this switch has no disabled state
            // and no revert.
            plans.setChecked(service.prefs().wantsPlanReminders());
            plans.setOnCheckedChangeListener((button, on) -> {
                Haptics.toggle(button, on);
                service.setPlanReminders(on);
            });
            column.addView(plans, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // Mute follows the service's mute gate.
        if (gate.mute) {
            // Times on this sheet come from the state's hub clock, fed with device seconds.
            // result() reads the same clock when it decides whether to toast.
            long now = service.state().hubNow(SocialService.nowSeconds());
            // The status line and the unmute button appear only while a mute holds at this moment.
            // A mute whose end has passed shows only the presets.
            if (teamNotifications.mutedAt(now)) {
                TextView muted = new TextView(activity);
                muted.setText(mutedText(activity, teamNotifications, now));
                muted.setTextColor(ContextCompat.getColor(activity, R.color.projects_bone_100));
                muted.setTextSize(14f);
                muted.setPadding(0, Math.round(10f * density), 0, Math.round(4f * density));
                column.addView(muted);

                Button unmute = new Button(activity, null, android.R.attr.borderlessButtonStyle);
                unmute.setText(R.string.projects_crew_unmute);
                unmute.setAllCaps(false);
                unmute.setTextColor(ContextCompat.getColor(activity, R.color.projects_bone_100));
                unmute.setBackground(ChamferDrawable.outlined(activity));
                Press.attach(unmute, Press.Style.BUTTON);
                // The dialog closes before the request goes out, and the null feedback view makes
                // result() skip the haptic. A toast follows only if the returned settings still
                // mute.
                unmute.setOnClickListener(v -> {
                    dialog.dismiss();
                    service.unmute(CrewSheets.result(activity, null));
                });
                LinearLayout.LayoutParams unmuteParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                unmuteParams.topMargin = Math.round(4f * density);
                column.addView(unmute, unmuteParams);
            }

            // Mute section heading.
            TextView heading = new TextView(activity);
            heading.setText(R.string.projects_crew_mute);
            heading.setTextColor(ContextCompat.getColor(activity, R.color.projects_ash_300));
            heading.setTextSize(13f);
            heading.setPadding(0, Math.round(18f * density), 0, Math.round(4f * density));
            // A font that fails to load leaves the heading in the default typeface instead of
            // dropping it.
            try {
                heading.setTypeface(ResourcesCompat.getFont(activity, R.font.figtree_semibold));
            } catch (RuntimeException ignored) {
                // The semibold face is only emphasis.
            }
            column.addView(heading);
            // The next morning is worked out in the device's default time zone from the hub time,
            // so the time shown is local. Both the title and the detail call morningIsTomorrow
            // with the same now and zone, so they always agree.
            long tomorrow = MutePresets.nextMorning(now, TimeZone.getDefault());
            // The morning row names its day: after midnight the next morning may be today.
            String morningDetail = MutePresets.morningIsTomorrow(now, TimeZone.getDefault())
                    ? activity.getString(R.string.projects_crew_tomorrow_at,
                            CrewViews.time(activity, tomorrow))
                    : activity.getString(R.string.projects_crew_today_at,
                            CrewViews.time(activity, tomorrow));
            // The presets are listed as one hour, eight hours, morning and until unmuted. Only the
            // morning row carries a clock time in its detail.
            addPreset(activity, column, dialog, MutePresets.Preset.HOUR,
                    activity.getString(R.string.projects_crew_mute_hour), null);
            addPreset(activity, column, dialog, MutePresets.Preset.EIGHT_HOURS,
                    activity.getString(R.string.projects_crew_mute_eight), null);
            // Titled for the morning the row actually means.
            String morningTitle = MutePresets.morningIsTomorrow(now, TimeZone.getDefault())
                    ? activity.getString(R.string.projects_crew_mute_morning)
                    : activity.getString(R.string.projects_crew_mute_this_morning);
            addPreset(activity, column, dialog, MutePresets.Preset.MORNING, morningTitle, morningDetail);
            addPreset(activity, column, dialog, MutePresets.Preset.UNTIL_UNMUTED,
                    activity.getString(R.string.projects_crew_mute_forever), null);
        }
        dialog.show();
    }

    /**
     * A ScrollView takes a single child, so each sheet puts all its rows in one column and wraps
     * that column, letting a long list scroll inside the dialog.
     */
    private static View wrap(Context context, View view) {
        ScrollView scroll = new ScrollView(context);
        scroll.addView(view);
        return scroll;
    }

    /**
     * Builds one tappable preset row. Tapping it dismisses the sheet and asks the service to mute
     * with that preset, passing the row so result() can confirm with a haptic on it.
     */
    private static void addPreset(FragmentActivity activity, LinearLayout column,
            AlertDialog dialog, MutePresets.Preset preset, String title, String detail) {
        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        // The 52dp minimum height keeps every row a comfortable touch target, even when the label
        // is short.
        row.setMinimumHeight(Math.round(52f * density));
        row.setBackgroundResource(R.drawable.projects_row_ripple);
        int side = Math.round(8f * density);
        row.setPaddingRelative(side, 0, side, 0);
        row.setClickable(true);
        row.setFocusable(true);

        TextView label = new TextView(activity);
        label.setText(title);
        label.setTextSize(16f);
        label.setTextColor(ContextCompat.getColor(activity, R.color.projects_bone_100));
        // A width of zero with weight 1 lets the label take all the free width, which pushes the
        // optional clock time to the end of the row.
        row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        // Quiet clock time beside the title.
        if (detail != null) {
            TextView until = new TextView(activity);
            until.setText(detail);
            until.setTextSize(13f);
            until.setTextColor(ContextCompat.getColor(activity, R.color.projects_ash_400));
            row.addView(until);
        }
        Press.attach(row, Press.Style.ROW);
        // The service is looked up once per row and captured by the click listener.
        SocialService service = SocialService.get(activity);
        row.setOnClickListener(v -> {
            dialog.dismiss();
            // The tapped view goes to result() as the feedback view, so on success the haptic
            // confirms on the row that was chosen.
            service.mute(preset, CrewSheets.result(activity, v));
        });
        column.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** The muted line: until a time, or with no end. */
    static String mutedText(Context context,
            SocialModel.TeamNotifications notifications, long now) {
        // A null muteUntil means a mute with no end, shown as plain muted text. Otherwise the end
        // time is put into words relative to now.
        if (notifications.muteUntil == null) {
            return context.getString(R.string.projects_crew_muted);
        }
        return context.getString(R.string.projects_crew_muted_until,
                CloudWords.until(context, notifications.muteUntil, now));
    }

    /** Result of a mute change: a haptic on the row, and a toast naming the mute if one holds. */
    static SocialService.Result<SocialModel.TeamNotifications> result(
            FragmentActivity activity, View feedback) {
        // One callback type serves the preset rows, the unmute button and the mute-all sheet. A
        // null feedback view skips only the haptic.
        return new SocialService.Result<SocialModel.TeamNotifications>() {
            @Override
            public void ok(SocialModel.TeamNotifications value) {
                if (feedback != null) {
                    Haptics.confirm(feedback);
                }
                // Now is read again when the reply arrives, so the toast reflects whether the
                // returned settings mute at that moment. After an unmute the returned value is not
                // muted, so no toast appears.
                long now = SocialService.get(activity).state().hubNow(SocialService.nowSeconds());
                if (value.mutedAt(now)) {
                    SocialUi.toast(activity, mutedText(activity, value, now));
                }
            }

            @Override
            public void failed(SocialProblem problem) {
                // Failures raise a problem toast with no view attached, because the sheet that
                // started the change may already be dismissed.
                SocialUi.toastProblem(activity, problem, null);
            }
        };
    }

    /**
     * Friends who are not yet in the crew, each with an invite button. The sent state comes from
     * the crew's invited list.
     */
    static void inviteFriends(FragmentActivity activity, String teamId) {
        SocialService service = SocialService.get(activity);
        // A team id that is not in the current state returns quietly, without a dialog.
        SocialModel.Crew crew = service.state().crew(teamId);
        if (crew == null) {
            return;
        }
        SocialModel.Team team = crew.team;
        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(Math.round(12f * density), Math.round(8f * density),
                Math.round(12f * density), 0);

        List<SocialModel.Friend> candidates = new ArrayList<>();
        // Candidates are friends who are not members yet. Friends with a pending invite stay in
        // the list and are marked as sent further down.
        for (SocialModel.Friend friend : service.state().friends()) {
            if (team.member(friend.profile.id) == null) {
                candidates.add(friend);
            }
        }
        // With no candidates, one explanatory line appears instead, and the dialog still opens so
        // the user sees why the list is empty.
        if (candidates.isEmpty()) {
            TextView none = new TextView(activity);
            none.setText(R.string.projects_crew_invite_none);
            none.setTextColor(ContextCompat.getColor(activity, R.color.projects_ash_400));
            none.setTextSize(14f);
            none.setPadding(Math.round(8f * density), Math.round(8f * density),
                    Math.round(8f * density), Math.round(8f * density));
            column.addView(none);
        }
        for (SocialModel.Friend friend : candidates) {
            View row = LayoutInflater.from(activity).inflate(
                    R.layout.item_projects_social_person, column, false);
            // The dialog already insets its column.
            ((ViewGroup.MarginLayoutParams) row.getLayoutParams()).setMarginStart(0);
            ((ViewGroup.MarginLayoutParams) row.getLayoutParams()).setMarginEnd(0);
            AvatarView avatar = row.findViewById(R.id.projects_person_avatar);
            avatar.setProfile(friend.profile);
            avatar.setSurfaceColor(ContextCompat.getColor(activity, R.color.projects_obsidian_800));
            SocialModel.Presence presence = service.state().presence(friend.profile.id);
            avatar.setDot(SocialUi.dot(presence));
            ((TextView) row.findViewById(R.id.projects_person_name)).setText(friend.profile.name());
            ProfileMarks.inline(((TextView) row.findViewById(R.id.projects_person_name)),
                    friend.profile, 14);
            ((TextView) row.findViewById(R.id.projects_person_line)).setText(
                    SocialUi.presenceLine(activity, presence));
            Button action = row.findViewById(R.id.projects_person_action);
            action.setVisibility(View.VISIBLE);
            action.setBackground(ChamferDrawable.outlined(activity));
            Press.attach(action, Press.Style.BUTTON);
            // The sent state comes from the crew's invited list at the time the sheet opens. A row
            // whose invite already went out starts disabled.
            boolean sent = crew.invited.contains(friend.profile.id);
            action.setText(sent ? R.string.projects_crew_invite_sent : R.string.projects_crew_invite);
            action.setEnabled(!sent);
            FragmentActivity host = activity;
            action.setOnClickListener(v -> {
                // The button stays disabled while the invite is sent. On success it keeps disabled
                // and reads as sent, and on failure it is enabled again so the user can retry.
                action.setEnabled(false);
                service.inviteToTeam(team.id, friend.profile.id,
                        new SocialService.Result<Void>() {
                    @Override
                    public void ok(Void v) {
                        Haptics.confirm(action);
                        action.setText(R.string.projects_crew_invite_sent);
                    }

                    @Override
                    public void failed(SocialProblem problem) {
                        action.setEnabled(true);
                        SocialUi.toastProblem(host, problem, action);
                    }
                });
            });
            Press.attach(row, Press.Style.ROW);
            // The person menu opens in the picker place with this crew's id. The lambda returns
            // true.
            SocialMenuSheet.attach(row, friend.profile.name(),
                    v -> {
                        SocialMenuSheet.person(host,
                                friend.profile.id, teamId,
                                SocialMenuSheet.Place.PICKER, v);
                        return true;
                    });
            column.addView(row);
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.projects_crew_invite_title)
                .setView(wrap(activity, column))
                .setNegativeButton(R.string.projects_close, null)
                .show();
    }

    /**
     * A roster row's card. Friends over whom the viewer has no crew power get the friend card;
     * everyone else gets a role card with the actions the viewer may take.
     */
    static void member(FragmentActivity activity, String teamId, String id) {
        SocialService service = SocialService.get(activity);
        SocialModel.Crew crew = service.state().crew(teamId);
        // Chained null checks return early if the crew, the team, the member or the viewer's own
        // id is missing.
        SocialModel.Team team = crew == null ? null : crew.team;
        SocialModel.Member member = team == null ? null : team.member(id);
        String myId = service.state().myId();
        if (member == null || myId == null) {
            return;
        }
        // A friend the viewer has no power over gets the plain friend card. Anyone who is not a
        // friend always gets the role card, even when the viewer can take no action on them.
        if (service.state().isFriend(id) && !hasCrewPower(team, myId, member, service.gate())) {
            FriendCard.show(activity, id);
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(activity);
        View card = inflater.inflate(R.layout.dialog_projects_friend, null, false);
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(card).create();

        AvatarView avatar = card.findViewById(R.id.projects_card_avatar);
        avatar.setProfile(member.profile);
        avatar.setSurfaceColor(ContextCompat.getColor(activity, R.color.projects_obsidian_800));
        SocialModel.Presence presence = service.state().presence(id);
        avatar.setDot(SocialUi.dot(presence));
        ((TextView) card.findViewById(R.id.projects_card_name)).setText(member.profile.name());
        BadgeCard.bindTitleChip(activity, card.findViewById(R.id.projects_card_tag), id);
        TextView role = card.findViewById(R.id.projects_card_username);
        // A founder reads as leader, and a moderator reads as moderator only when the roles gate
        // is on. Anyone else gets the plain title, but the visibility rule below hides it, so, for
        // example, a moderator with the roles gate off shows no role line at all.
        role.setText(member.founder ? R.string.projects_crew_leader
                : member.moderator && service.gate().roles
                    ? R.string.projects_crew_moderator
                    : R.string.projects_crew_title);
        role.setVisibility(member.founder || member.moderator && service.gate().roles
                ? View.VISIBLE : View.GONE);
        ((TextView) card.findViewById(R.id.projects_card_presence))
                .setText(SocialUi.presenceLine(activity, presence));
        // No join date on a roster card.
        card.findViewById(R.id.projects_card_since).setVisibility(View.GONE);
        ProfileMarks.inline(card.findViewById(R.id.projects_card_name), member.profile, 16);
        ProfileMarks.list(card.findViewById(R.id.projects_card_marks), member.profile);
        // The join button and its row show only while the player is on Projects.
        View join = card.findViewById(R.id.projects_card_join);
        // The join button and its button row show or hide together, according to whether the
        // presence says the player is on Projects.
        join.setVisibility(presence.onProjects() ? View.VISIBLE : View.GONE);
        card.findViewById(R.id.projects_card_buttons)
                .setVisibility(presence.onProjects() ? View.VISIBLE : View.GONE);
        join.setBackground(ChamferDrawable.outlined(activity));
        Press.attach(join, Press.Style.BUTTON);
        join.setOnClickListener(v -> {
            dialog.dismiss();
            SocialUi.joinProjects(activity);
        });

        LinearLayout actions = card.findViewById(R.id.projects_card_actions);
        if (member.profile.hasDiscord()) {
            actions.addView(CrewViews.discordRow(activity,
                    activity.getString(R.string.projects_social_message),
                    v -> SocialUi.openDiscord(activity, member.profile)));
        }
        // The viewer's own membership is looked up again. It is null when the viewer is not in
        // this crew, which rules out every leader action below.
        SocialModel.Member me = team.member(myId);
        boolean myLead = me != null && me.founder;
        // Leader actions appear only for a founder looking at someone other than a founder. The
        // founder's own row never gets them.
        if (myLead && !member.founder) {
            actions.addView(CrewViews.divider(activity));
            // The moderator toggle needs the roles gate. It flips the current role, so a regular
            // member gets the make option and a moderator gets the unmake option.
            if (service.gate().roles && !member.founder) {
                boolean promote = !member.moderator;
                actions.addView(CrewViews.actionRow(activity, R.drawable.projects_ic_user_circle,
                        activity.getString(promote
                                ? R.string.projects_parity_make_moderator
                                : R.string.projects_parity_unmake_moderator),
                        R.color.projects_bone_100, v -> {
                            dialog.dismiss();
                            service.setModerator(team.id, id, promote,
                                    FriendCard.done(activity, activity.getString(promote
                                            ? R.string.projects_parity_made_moderator
                                            : R.string.projects_parity_unmade_moderator,
                                            member.profile.name())));
                        }));
            }
            // Handing over asks for confirmation first. The question's wording changes with the
            // roles gate, and success toasts the new leader's name.
            actions.addView(CrewViews.actionRow(activity, R.drawable.projects_ic_crown_fill,
                    activity.getString(R.string.projects_crew_hand_over),
                    R.color.projects_bone_100, v -> {
                        dialog.dismiss();
                        String ask = activity.getString(service.gate().roles
                                        ? R.string.projects_crew_hand_over_ask_moderator
                                        : R.string.projects_crew_hand_over_ask,
                                member.profile.name());
                        SocialUi.confirm(activity,
                                activity.getString(R.string.projects_crew_hand_over), ask,
                                activity.getString(R.string.projects_crew_hand_over),
                                () -> service.handOver(team.id, id,
                                        new SocialService.Result<JsonObject>() {
                                    @Override
                                    public void ok(JsonObject value) {
                                        SocialUi.toast(activity, activity.getString(
                                                R.string.projects_crew_handed_over,
                                                member.profile.name()));
                                    }

                                    @Override
                                    public void failed(SocialProblem problem) {
                                        SocialUi.toastProblem(activity, problem, null);
                                    }
                                }));
                    }));
        }
        // A founder already added a divider in the leader block, so only a non-founder, such as a
        // moderator removing a regular member, needs a new divider before the remove row.
        if (mayRemove(team, me, member, service.gate())) {
            if (!myLead) {
                actions.addView(CrewViews.divider(activity));
            }
            actions.addView(CrewViews.actionRow(activity, R.drawable.projects_ic_user_minus,
                    activity.getString(R.string.projects_crew_remove),
                    R.color.projects_flare_400, v -> {
                        dialog.dismiss();
                        SocialUi.confirmDanger(activity,
                                activity.getString(R.string.projects_crew_remove),
                                activity.getString(R.string.projects_crew_remove_ask,
                                        member.profile.name()),
                                activity.getString(R.string.projects_crew_remove),
                                () -> service.removeMember(team.id, id, FriendCard.done(activity,
                                        activity.getString(R.string.projects_crew_removed,
                                                member.profile.name()))));
                    }));
        }
        // The report row depends only on the reports gate, so it can appear even when no other
        // action does.
        if (service.gate().reports) {
            actions.addView(CrewViews.divider(activity));
            actions.addView(CrewViews.actionRow(activity, R.drawable.projects_ic_flag,
                    activity.getString(R.string.projects_report),
                    R.color.projects_ash_300, v -> {
                        dialog.dismiss();
                        ReportDialog.player(activity, member.profile);
                    }));
        }
        dialog.show();
    }

    /** Mute all crews from the preset sheet, showing the current mute if one holds. */
    static void muteAll(FragmentActivity activity) {
        SocialService service = SocialService.get(activity);
        SocialModel.TeamNotifications notifications = service.state().teamNotifications();
        long now = service.state().hubNow(SocialService.nowSeconds());
        // The current mute line goes to the sheet only while a mute holds, and is null otherwise.
        String muted = notifications.mutedAt(now)
                ? mutedText(activity, notifications, now) : null;
        MuteSheet.show(activity,
                activity.getString(R.string.projects_crews_mute_all),
                null, muted, now, null, null,
                new MuteSheet.Choice() {
                    @Override
                    public void preset(MutePresets.Preset choice, View row) {
                        // Presets and unmute both go through result() with the chosen row as the
                        // feedback view, the same way the per-crew sheet does.
                        service.mute(choice, result(activity, row));
                    }

                    @Override
                    public void unmute(View row) {
                        service.unmute(result(activity, row));
                    }
                });
    }

    /**
     * Invite one player to the crews the viewer may invite to. In-crew, pending and full rows say
     * so at the row and stay disabled.
     */
    static void inviteToCrews(FragmentActivity activity, String playerId) {
        SocialService service = SocialService.get(activity);
        String myId = service.state().myId();
        if (myId == null) {
            return;
        }
        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(Math.round(12f * density), Math.round(8f * density),
                Math.round(12f * density), 0);
        // The account's member limit, applied to every crew's cap.
        int crewGrant = service.state().limits().teamMembers;

        for (SocialModel.Crew crew : service.state().crews()) {
            SocialModel.Team team = crew.team;
            // Crews whose invite permission does not allow the viewer are left out entirely, not
            // shown as disabled rows.
            if (!team.allows(myId, team.permissions.invite)) {
                continue;
            }
            View row = LayoutInflater.from(activity).inflate(
                    R.layout.item_projects_social_person, column, false);
            ((ViewGroup.MarginLayoutParams) row.getLayoutParams()).setMarginStart(0);
            ((ViewGroup.MarginLayoutParams) row.getLayoutParams()).setMarginEnd(0);
            // A crew row shows the crew's mark instead of an avatar.
            row.findViewById(R.id.projects_person_avatar).setVisibility(View.GONE);
            CrewMarkView crewMark = row.findViewById(R.id.projects_person_mark);
            crewMark.setVisibility(View.VISIBLE);
            crewMark.setLook(team.emblem, team.color, team.frame);
            ((TextView) row.findViewById(R.id.projects_person_name)).setText(team.name);
            ((TextView) row.findViewById(R.id.projects_person_line)).setText(CrewViews.size(
                    activity, team.members.size(),
                    CrewRules.ownCap(team.maxMembers, crewGrant)));
            Button action = row.findViewById(R.id.projects_person_action);
            action.setVisibility(View.VISIBLE);
            action.setBackground(ChamferDrawable.outlined(activity));
            Press.attach(action, Press.Style.BUTTON);
            boolean inCrew = team.member(playerId) != null;
            boolean sent = crew.invited.contains(playerId);
            // The full check uses the same member count, maximum and grant that the row's size
            // line uses, so the label and the line agree.
            boolean full = CrewRules.ownFull(team.members.size(), team.maxMembers, crewGrant);
            // Labels are chosen in order: in crew, then sent, then full, then invite. For example,
            // a pending invite to a full crew reads as sent. Any of the first three states
            // disables the button.
            action.setText(inCrew ? R.string.projects_crews_in_crew
                    : sent ? R.string.projects_crew_invite_sent
                        : full ? R.string.projects_crews_full : R.string.projects_crew_invite);
            action.setEnabled(!inCrew && !sent && !full);
            action.setOnClickListener(v -> {
                action.setEnabled(false);
                service.inviteToTeam(team.id, playerId,
                        new SocialService.Result<Void>() {
                    @Override
                    public void ok(Void v2) {
                        Haptics.confirm(action);
                        action.setText(R.string.projects_crew_invite_sent);
                    }

                    @Override
                    public void failed(SocialProblem problem) {
                        action.setEnabled(true);
                        SocialUi.toastProblem(activity, problem, action);
                    }
                });
            });
            column.addView(row);
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.projects_crew_invite_to)
                .setView(wrap(activity, column))
                .setNegativeButton(R.string.projects_close, null)
                .show();
    }

    /**
     * A founder has power over anyone on the roster, which includes their own row. A moderator has
     * power only over members that mayRemove lets them remove.
     */
    private static boolean hasCrewPower(SocialModel.Team team, String myId, SocialModel.Member member,
            SocialGate gate) {
        SocialModel.Member mine = team.member(myId);
        return mine != null && (mine.founder || mayRemove(team, mine, member, gate));
    }

    /**
     * May {@code me} remove {@code target}: the founder may remove anyone but themselves and no one
     * may remove the founder; a moderator may remove regular members when the crew's kick
     * permission allows it.
     */
    static boolean mayRemove(SocialModel.Team team, SocialModel.Member me,
            SocialModel.Member target, SocialGate gate) {
        // The null check on me runs first, before me.profile is read. A founder target, or the
        // viewer's own row, can never be removed.
        if (me == null || target.founder || me.profile.id.equals(target.profile.id)) {
            return false;
        }
        if (me.founder) {
            return true;
        }
        // A moderator may remove only non-moderators, and only with the roles gate on and the
        // crew's kick setting passing Permissions.allows.
        return gate.roles && me.moderator && !target.moderator
                && SocialModel.Permissions.allows(team.permissions.kick, false, true);
    }
}
