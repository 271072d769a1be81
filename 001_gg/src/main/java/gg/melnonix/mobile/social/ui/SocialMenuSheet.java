/*
 * Builds and runs the long-press action sheets for people and crews. Callers attach the long-press
 * to a view. Then person, people or crew gather facts from the service state, gate and prefs into
 * a SocialMenus input. SocialMenus returns the ordered rows, and crewRow or personRow turns each
 * one into an Own with an icon, label, tint and action. show lays those rows out in one dialog,
 * and every service call made from a row reports back through done.
 */
package gg.melnonix.mobile.social.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.social.ChatConv;
import gg.melnonix.mobile.social.IgnoreList;
import gg.melnonix.mobile.social.MutePresets;
import gg.melnonix.mobile.social.SocialGate;
import gg.melnonix.mobile.social.SocialMenus;
import gg.melnonix.mobile.social.SocialModel;
import gg.melnonix.mobile.social.SocialProblem;
import gg.melnonix.mobile.social.SocialService;
import gg.melnonix.mobile.voice.ui.VoiceUi;

/**
 * The long-press sheet of a person, a crew or a group of people. The rows come from
 * {@link SocialMenus}; this class fills their inputs from the service state and runs each row.
 */
public final class SocialMenuSheet {

    private SocialMenuSheet() {}

    /** Where the sheet was opened, which decides the context-bound rows. */
    public enum Place { CALL, CHAT, CREW, DIRECT_CHAT, FRIENDS, HOME, PICKER, PLAN, REQUEST }

    /** A row the caller adds above the person rows. */
    public static final class Own {
        /**
         * icon and tint hold resource ids (drawable and color), passed as they are to
         * CrewViews.actionRow when show draws the row.
         */
        final int icon;
        final CharSequence label;
        final int tint;
        /**
         * Runs only after show has dismissed the dialog.
         */
        final Runnable action;
        /** Listed but switched off. */
        boolean off;

        public Own(int iconRes, CharSequence label, int tintColorRes, Runnable action) {
            this.icon = iconRes;
            this.label = label;
            this.tint = tintColorRes;
            this.action = action;
        }
    }

    /** Long-press (and the accessibility action labelled {@code label}) opens the sheet. */
    public static void attach(View view, CharSequence label, View.OnLongClickListener open) {
        // The label is kept in a view tag instead of being captured. The delegate therefore reads
        // whatever label the tag holds each time the accessibility node is built.
        view.setOnLongClickListener(open);
        view.setTag(R.id.projects_menu_action, label);
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                Object l = host.getTag(R.id.projects_menu_action);
                // Registers the long-click action with the label as its description. A missing tag
                // gives the action no label.
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                        AccessibilityNodeInfo.ACTION_LONG_CLICK, l == null ? null : l.toString()));
            }
        });
    }

    /**
     * Undoes attach by clearing the listener, the tag and the delegate. It also turns long-click
     * off, because setting a listener in attach turns it on.
     */
    public static void detach(View view) {
        view.setOnLongClickListener(null);
        view.setLongClickable(false);
        view.setTag(R.id.projects_menu_action, null);
        view.setAccessibilityDelegate(null);
    }

    public static void person(FragmentActivity activity, String userId, String crewId, Place place, View anchor) {
        // The user is looked up in the service state. An unknown user opens nothing, and this path
        // always uses no pending state.
        SocialModel.Profile profile = SocialService.get(activity).state().profile(userId);
        if (profile != null) person(activity, profile, crewId, place, SocialMenus.Pending.NONE, anchor);
    }

    public static void person(FragmentActivity activity, SocialModel.Profile who, String crewId, Place place,
                              SocialMenus.Pending pending, View anchor) {
        List<Own> rows = personRows(activity, who, crewId, place, pending);
        // No rows means no dialog at all rather than an empty one. The person's name is the title.
        if (rows.isEmpty()) return;
        show(activity, who.name(), rows);
    }

    public static void people(FragmentActivity activity, CharSequence title, List<Own> own, List<String> userIds,
                              String crewId, View anchor) {
        // The caller's rows come first, copied into a new list. Each listed user then gets a row
        // that opens their own person sheet, placed as HOME with nothing pending.
        List<Own> rows = new ArrayList<>(own);
        SocialService service = SocialService.get(activity);
        for (String id : userIds) {
            SocialModel.Profile p = service.state().profile(id);
            // Unknown profiles and the current user are left out.
            if (p == null || id.equals(service.state().myId())) continue;
            rows.add(new Own(R.drawable.projects_ic_user_circle, p.name(), R.color.projects_bone_100,
                    () -> person(activity, p, crewId, Place.HOME, SocialMenus.Pending.NONE, anchor)));
        }
        if (!rows.isEmpty()) show(activity, title, rows);
    }

    public static void crew(FragmentActivity activity, String crewId, boolean onItsPage, boolean inChat, View anchor) {
        SocialService service = SocialService.get(activity);
        SocialModel.Crew crew = service.state().crew(crewId);
        String me = service.state().myId();
        // Both the crew and the signed-in id are needed. Without either, no sheet opens.
        if (crew == null || me == null) return;
        SocialModel.Team team = crew.team;
        SocialGate gate = service.gate();
        List<String> order = service.state().crewIds();
        // This crew's position in the user's crew order, or -1 if it is absent. It feeds the first
        // and last inputs and is looked up again for the move rows.
        int at = order.indexOf(crewId);
        SocialModel.Member mine = team.member(me);

        SocialMenus.CrewInput in = new SocialMenus.CrewInput();
        // Leader means the current member is the founder. A team of one or zero members counts as
        // alone.
        in.leader = mine != null && mine.founder;
        in.alone = team.members.size() <= 1;
        in.reports = gate.reports;
        // An empty invite code counts the same as no code.
        in.hasCode = team.code != null && !team.code.isEmpty();
        // The chat input is false when the sheet was opened from inside that crew's chat.
        in.chat = gate.chat && !inChat;
        in.mayInvite = team.allows(me, team.permissions.invite);
        in.onItsPage = onItsPage;
        // first stays null unless the multi gate is on and there are at least two crews. Otherwise
        // it is true only at index 0. For order [a,b,c] and crew c, first is false and last is
        // true.
        in.first = gate.multi && order.size() > 1 ? at == 0 : null;
        in.last = at == order.size() - 1;
        // The mute input is HIDDEN when the gate has muting off. Otherwise the crew counts as
        // MUTED when its mute reports muted at the current time in Unix seconds, which is the
        // millisecond clock divided by 1000.
        in.mute = !gate.mute ? SocialMenus.Mute.HIDDEN
                : crew.mute != null && crew.mute.mutedAt(System.currentTimeMillis() / 1000) ? SocialMenus.Mute.MUTED
                : SocialMenus.Mute.UNMUTED;

        List<Own> rows = new ArrayList<>();
        // Null rows and actions that crewRow does not map are dropped. Each kept row copies
        // SocialMenus' disabled flag into off.
        for (SocialMenus.Row<SocialMenus.CrewAction> row : SocialMenus.crew(in)) {
            Own own = row == null ? null : crewRow(activity, service, crew, row.action, order);
            if (own != null) rows.add(own);
            if (own != null) own.off = row.disabled;
        }
        if (!rows.isEmpty()) show(activity, team.name, rows);
    }

    /**
     * Maps one crew action to its row. The lambdas capture the crew id, the team and the order
     * list as they were when the sheet opened.
     */
    private static Own crewRow(FragmentActivity a, SocialService service, SocialModel.Crew crew,
                               SocialMenus.CrewAction action, List<String> order) {
        String id = crew.id();
        SocialModel.Team team = crew.team;
        switch (action) {
            case OPEN:
                return new Own(R.drawable.projects_ic_crew, a.getString(R.string.projects_menu_open_crew), R.color.projects_bone_100,
                        () -> {
                            // CrewFragment.selectNext gets the id before the crew page is swapped
                            // in with the id as its argument.
                            CrewFragment.selectNext(id);
                            android.os.Bundle args = new android.os.Bundle();
                            args.putString(CrewFragment.ARG_CREW, id);
                            net.telvira.pojavlaunch.Tools.swapFragment(a, CrewFragment.class, CrewFragment.TAG, args);
                        });
            case CHAT:
                return new Own(R.drawable.projects_ic_chat, a.getString(R.string.projects_menu_open_chat), R.color.projects_bone_100,
                        () -> ChatFragment.show(a, ChatConv.crew(id)));
            case COPY_CODE:
                return new Own(R.drawable.projects_ic_copy, a.getString(R.string.projects_chat_copy), R.color.projects_bone_100,
                        () -> SocialUi.copy(a, team.name, team.code));
            case INVITE:
                return new Own(R.drawable.projects_ic_user_plus, a.getString(R.string.projects_crew_invite_title), R.color.projects_bone_100,
                        () -> CrewSheets.inviteFriends(a, id));
            case MAKE_MAIN:
            case MOVE_LEFT:
            case MOVE_RIGHT: {
                // from and to are fixed when the row is built. For order [a,b,c] and crew c,
                // MAKE_MAIN moves 2 to 0 and gives [c,a,b], and MOVE_LEFT moves 2 to 1 and gives
                // [a,c,b]. MOVE_RIGHT gives to = 3, which the bounds check below turns into no
                // change.
                int from = order.indexOf(id);
                int to = action == SocialMenus.CrewAction.MAKE_MAIN ? 0
                        : action == SocialMenus.CrewAction.MOVE_LEFT ? from - 1 : from + 1;
                int label = action == SocialMenus.CrewAction.MAKE_MAIN ? R.string.projects_crews_make_main
                        : action == SocialMenus.CrewAction.MOVE_LEFT ? R.string.projects_crews_move_left : R.string.projects_crews_move_right;
                return new Own(R.drawable.projects_ic_sliders, a.getString(label), R.color.projects_bone_100, () -> {
                    // Does nothing when the crew is not in the order or the target falls outside
                    // the list, such as moving the first crew left.
                    if (from < 0 || to < 0 || to >= order.size()) return;
                    // Works on a copy: remove, then insert at the target. The new order goes to
                    // setCrewOrder, and the captured list stays as it was.
                    List<String> next = new ArrayList<>(order);
                    next.remove(from);
                    next.add(to, id);
                    service.setCrewOrder(next, done(a, null));
                });
            }
            case MUTE:
                // Muting from this sheet always uses the until-unmuted preset. The mute and unmute
                // rows share the notifications label and differ only by the bell icon.
                return new Own(R.drawable.projects_ic_bell_slash, a.getString(R.string.projects_crew_notifications), R.color.projects_bone_100,
                        () -> service.muteCrew(id, MutePresets.Preset.UNTIL_UNMUTED, done(a, null)));
            case UNMUTE:
                return new Own(R.drawable.projects_ic_bell, a.getString(R.string.projects_crew_notifications), R.color.projects_bone_100,
                        () -> service.unmuteCrew(id, done(a, null)));
            case REPORT:
                return new Own(R.drawable.projects_ic_flag, a.getString(R.string.projects_report_crew), R.color.projects_ash_300,
                        () -> ReportDialog.crew(a, team, team.tag));
            case LEAVE:
                // Leaving goes through a danger confirmation, and leaveTeam runs only once it is
                // confirmed.
                return new Own(R.drawable.projects_ic_sign_out, a.getString(R.string.projects_crew_leave), R.color.projects_flare_400,
                        () -> SocialUi.confirmDanger(a, a.getString(R.string.projects_crew_leave), null,
                                a.getString(R.string.projects_crew_leave), () -> service.leaveTeam(id, done(a, null))));
            case CLOSE:
            case DISBAND: {
                // Close and disband differ only in their label. Both confirm first and then call
                // disbandTeam.
                int label = action == SocialMenus.CrewAction.CLOSE ? R.string.projects_crew_close : R.string.projects_crew_disband;
                return new Own(R.drawable.projects_ic_trash, a.getString(label), R.color.projects_flare_400,
                        () -> SocialUi.confirmDanger(a, a.getString(label), null, a.getString(label),
                                () -> service.disbandTeam(id, done(a, null))));
            }
            // Any other action gives no row, and crew drops null rows.
            default:
                return null;
        }
    }

    /**
     * Gathers what the person menu needs about who, relative to the current user and, when crewId
     * is given, to that crew's team. It maps SocialMenus' rows the same way crew does. The method
     * is package-private, and ReactionSheet uses its rows.
     */
    static List<Own> personRows(FragmentActivity a, SocialModel.Profile who, String crewId, Place place,
                                        SocialMenus.Pending pending) {
        SocialService service = SocialService.get(a);
        SocialGate gate = service.gate();
        String me = service.state().myId();
        String id = who.id;
        SocialModel.Crew crew = crewId == null ? null : service.state().crew(crewId);
        // With no crew, or no signed-in id, mine stays null. With no crew, theirs also stays null,
        // so crewmate, leaderHere, rolesHere, moderatorHere and removableHere all come out false.
        SocialModel.Member mine = crew == null || me == null ? null : crew.team.member(me);
        SocialModel.Member theirs = crew == null ? null : crew.team.member(id);

        SocialMenus.PersonInput in = new SocialMenus.PersonInput();
        in.self = id.equals(me);
        // A linear scan with |= keeps the flag set once any blocked profile matches. Incoming and
        // outgoing requests are filled the same way.
        for (SocialModel.Profile b : service.state().blocked()) in.blocked |= b.id.equals(id);
        in.inTheirConversation = place == Place.DIRECT_CHAT;
        // A null pending is read as NONE.
        in.pending = pending == null ? SocialMenus.Pending.NONE : pending;
        in.onProjects = FriendCard.onProjects(service, id);
        in.chat = service.chat().available();
        in.friend = FriendCard.isFriend(service, id);
        in.favourite = service.prefs().favourites().contains(id);
        in.crewmate = theirs != null;
        in.discord = who.hasDiscord();
        in.voice = voice(VoiceUi.friendAction(a, id));
        for (SocialModel.Request r : service.state().incoming()) in.incoming |= r.profile.id.equals(id);
        for (SocialModel.Request r : service.state().outgoing()) in.outgoing |= r.profile.id.equals(id);
        in.crewFriendRequests = gate.crewFriendRequests;
        in.leaderHere = mine != null && mine.founder;
        // Roles need the roles gate, the current user as founder and the person as a member of
        // this crew.
        in.rolesHere = gate.roles && mine != null && mine.founder && theirs != null;
        in.moderatorHere = theirs != null && theirs.moderator;
        // Removal is decided by CrewSheets.mayRemove from both memberships and the gate, and only
        // when the crew and their membership both exist.
        in.removableHere = crew != null && theirs != null && CrewSheets.mayRemove(crew.team, mine, theirs, gate);
        in.reports = gate.reports;
        // reportable is always true here; the reports input carries the gate.
        in.reportable = true;
        in.ignoreList = IgnoreList.on(a);
        in.ignored = IgnoreList.ignored(a, id);
        // Categories need the friends gate and the person to be a friend.
        in.categories = gate.friends && in.friend;

        List<Own> rows = new ArrayList<>();
        for (SocialMenus.Row<SocialMenus.PersonAction> row : SocialMenus.person(in)) {
            Own own = row == null ? null : personRow(a, service, who, crewId, row.action);
            if (own != null) rows.add(own);
            if (own != null) own.off = row.disabled;
        }
        return rows;
    }

    /**
     * Maps the voice layer's friend action onto the menu's voice input. Any value other than CALL,
     * INVITE and NONE becomes CALL_OFF.
     */
    private static SocialMenus.Voice voice(VoiceUi.FriendAction action) {
        switch (action) {
            case CALL: return SocialMenus.Voice.CALL;
            case INVITE: return SocialMenus.Voice.INVITE;
            case NONE: return SocialMenus.Voice.NONE;
            default: return SocialMenus.Voice.CALL_OFF;
        }
    }

    /**
     * Builds one person row. The id and name are read once, so each lambda uses the values from
     * when the sheet opened.
     */
    private static Own personRow(FragmentActivity a, SocialService service, SocialModel.Profile who, String crewId,
                                 SocialMenus.PersonAction action) {
        String id = who.id;
        String name = who.name();
        int bone = R.color.projects_bone_100;
        switch (action) {
            case ACCEPT:
            case ACCEPT_REQUEST:
                return new Own(R.drawable.projects_ic_check, a.getString(R.string.projects_social_accept), bone,
                        () -> {
                            // ACCEPT with a crew id accepts that person's join request to the
                            // crew. ACCEPT_REQUEST, or ACCEPT without a crew, accepts a friend
                            // request.
                            if (action == SocialMenus.PersonAction.ACCEPT && crewId != null)
                                service.acceptJoinRequest(crewId, id, done(a, null));
                            else service.accept(id, done(a, null));
                        });
            case DECLINE:
                return new Own(R.drawable.projects_ic_x, a.getString(R.string.projects_social_decline), bone,
                        () -> {
                            // Unlike accept, any decline made with a crew id declines a join
                            // request.
                            if (crewId != null) service.declineJoinRequest(crewId, id, done(a, null));
                            else service.decline(id, done(a, null));
                        });
            case CANCEL_REQUEST:
                return new Own(R.drawable.projects_ic_x, a.getString(R.string.projects_social_cancel), bone,
                        () -> service.cancelRequest(id, done(a, null)));
            case JOIN:
                return new Own(R.drawable.projects_join_glyph, a.getString(R.string.projects_social_join), bone,
                        () -> SocialUi.joinProjects(a));
            case MESSAGE: {
                // The current id is read when the row is built. If it is null, the row still shows
                // but tapping it opens no chat.
                String me = service.state().myId();
                return new Own(R.drawable.projects_ic_chat, a.getString(R.string.projects_social_message), bone,
                        () -> { if (me != null) ChatFragment.show(a, ChatConv.direct(me, id)); });
            }
            case DISCORD:
                return new Own(R.drawable.projects_ic_discord_glyph, a.getString(R.string.projects_social_message), bone,
                        () -> SocialUi.openDiscord(a, who));
            case ADD_FRIEND:
                return new Own(R.drawable.projects_ic_user_plus, a.getString(R.string.projects_social_add), bone,
                        () -> {
                            // With a crew id the request is sent as one to a crewmate. Otherwise
                            // it is a plain friend request.
                            if (crewId != null) service.sendRequestToCrewmate(id, done(a, null));
                            else service.sendRequest(id, done(a, null));
                        });
            case REQUEST_SENT:
                // A sent request gets no row.
                return null;
            case FAVOURITE:
            case UNFAVOURITE:
                // The outline star offers favouriting and the filled star unfavouriting. Both rows
                // run the same toggle.
                return new Own(action == SocialMenus.PersonAction.FAVOURITE ? R.drawable.projects_ic_star : R.drawable.projects_ic_star_fill,
                        a.getString(action == SocialMenus.PersonAction.FAVOURITE ? R.string.projects_social_favorite : R.string.projects_social_unfavorite),
                        bone, () -> service.toggleFavourite(id));
            case MOVE_TO_GROUP:
                return new Own(R.drawable.projects_ic_users, a.getString(R.string.projects_parity_groups_move_to), bone,
                        () -> FriendGroupSheets.moveTo(a, who));
            case CREW_INVITE:
                return new Own(R.drawable.projects_ic_crew, a.getString(R.string.projects_crew_invite_to), bone,
                        () -> CrewSheets.inviteToCrews(a, id));
            case MAKE_MODERATOR:
            case UNMAKE_MODERATOR: {
                // Both moderator actions share one label, and on tells the service which way to
                // set it.
                boolean on = action == SocialMenus.PersonAction.MAKE_MODERATOR;
                return new Own(R.drawable.projects_ic_crown_fill, a.getString(R.string.projects_crew_moderator), bone,
                        () -> service.setModerator(crewId, id, on, done(a, null)));
            }
            case HAND_OVER:
                // Handing over leadership needs a danger confirmation, with the person's name
                // passed as the dialog's second text.
                return new Own(R.drawable.projects_ic_crown_fill, a.getString(R.string.projects_crew_leader), bone,
                        () -> SocialUi.confirmDanger(a, a.getString(R.string.projects_crew_leader), name,
                                a.getString(R.string.projects_crew_leader), () -> service.handOver(crewId, id, done(a, null))));
            case REMOVE_FROM_CREW:
                return new Own(R.drawable.projects_ic_user_minus, a.getString(R.string.projects_crew_remove), R.color.projects_flare_400,
                        () -> service.removeMember(crewId, id, done(a, null)));
            case REMOVE_FRIEND:
                // Removing a friend is confirmed first and, on success, toasts a message naming
                // them. The other rows pass no success message.
                return new Own(R.drawable.projects_ic_user_minus, a.getString(R.string.projects_social_remove), R.color.projects_ash_300,
                        () -> SocialUi.confirmDanger(a, a.getString(R.string.projects_social_remove_ask, name), null,
                                a.getString(R.string.projects_social_remove),
                                () -> service.removeFriend(id, done(a, a.getString(R.string.projects_social_removed, name)))));
            case IGNORE:
            case UNIGNORE: {
                boolean on = action == SocialMenus.PersonAction.IGNORE;
                // Ignoring goes to IgnoreList with the activity instead of through the service,
                // and on picks add or remove.
                return new Own(R.drawable.projects_ic_bell_slash, a.getString(on ? R.string.projects_ignore_add : R.string.projects_ignore_remove),
                        R.color.projects_ash_300, () -> IgnoreList.set(a, id, on));
            }
            case BLOCK:
                // Blocking is confirmed first and passes the whole profile to the service.
                // Unblocking passes only the id.
                return new Own(R.drawable.projects_ic_prohibit, a.getString(R.string.projects_social_block), R.color.projects_flare_400,
                        () -> SocialUi.confirmDanger(a, a.getString(R.string.projects_social_block_title, name),
                                a.getString(R.string.projects_social_block_ask), a.getString(R.string.projects_social_block),
                                () -> service.block(who, done(a, a.getString(R.string.projects_social_blocked, name)))));
            case UNBLOCK:
                return new Own(R.drawable.projects_ic_prohibit, a.getString(R.string.projects_social_unblock), bone,
                        () -> service.unblock(id, done(a, null)));
            case REPORT:
                return new Own(R.drawable.projects_ic_flag, a.getString(R.string.projects_report), R.color.projects_ash_300,
                        () -> ReportDialog.player(a, who));
            case VOICE_CALL:
            case VOICE_INVITE:
                // Call and invite both run VoiceUi.friend. The action only chooses the icon and
                // label.
                return new Own(action == SocialMenus.PersonAction.VOICE_CALL ? R.drawable.projects_ic_voice_call : R.drawable.projects_ic_voice_invite,
                        a.getString(action == SocialMenus.PersonAction.VOICE_CALL ? R.string.projects_voice_call_action : R.string.projects_voice_invite_to_room),
                        bone, () -> VoiceUi.friend(a, id, name));
            default:
                return null;
        }
    }

    /**
     * Result handler for row actions. Success toasts message only when one is given, and any
     * failure toasts the problem. It is generic so one builder serves calls of any result type.
     */
    private static <T> SocialService.Result<T> done(FragmentActivity a, String message) {
        return new SocialService.Result<T>() {
            @Override
            public void ok(T value) {
                if (message != null) SocialUi.toast(a, message);
            }

            @Override
            public void failed(SocialProblem problem) {
                SocialUi.toastProblem(a, problem, null);
            }
        };
    }

    /** The rows in the shared actions sheet; each row closes it before it runs. */
    static void show(FragmentActivity activity, CharSequence title, List<Own> rows) {
        // Without a title the quote view keeps the visibility it has in the layout.
        View sheet = LayoutInflater.from(activity).inflate(R.layout.dialog_projects_actions, null, false);
        TextView quote = sheet.findViewById(R.id.projects_actions_quote);
        if (title != null) {
            quote.setText(title);
            quote.setVisibility(View.VISIBLE);
        }
        LinearLayout list = sheet.findViewById(R.id.projects_actions_list);
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(sheet).create();
        for (Own row : rows) {
            // The dialog is dismissed before the action runs, so an action can open a further
            // sheet, as ReactionSheet's rows do.
            View item = CrewViews.actionRow(activity, row.icon, row.label, row.tint, v -> {
                dialog.dismiss();
                row.action.run();
            });
            // Rows marked off are still drawn, but disabled.
            item.setEnabled(!row.off);
            list.addView(item);
        }
        dialog.show();
    }
}
