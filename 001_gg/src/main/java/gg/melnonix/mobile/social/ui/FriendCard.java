/*
 * Builds and shows a dialog card for one friend on your roster, reading the friend, presence,
 * crews and prefs from the shared SocialService state. The card binds the avatar, name, title
 * chip, handle, presence line and "friends since" day. It then shows the message and join buttons
 * and fills an actions column with rows for voice, Discord, favourite, crew invite, remove, report
 * and block. Most rows dismiss the dialog before acting. Writes go through SocialService with a
 * Result callback; done builds the one that toasts the outcome, and openChat opens a conversation
 * unless the activity has already saved its state.
 */
package gg.melnonix.mobile.social.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.social.ChatConv;
import gg.melnonix.mobile.social.PlayedTime;
import gg.melnonix.mobile.social.SocialGate;
import gg.melnonix.mobile.social.SocialModel;
import gg.melnonix.mobile.social.SocialProblem;
import gg.melnonix.mobile.social.SocialService;
import gg.melnonix.mobile.ui.ChamferDrawable;
import gg.melnonix.mobile.ui.Press;
import gg.melnonix.mobile.voice.ui.VoiceUi;

/**
 * The card for a friend on your roster: who they are, what they are doing, and the actions you can take on them.
 */
public final class FriendCard {

    private FriendCard() {
    }

    /**
     * Shows the card for a friend on your roster, with the full actions column. Does nothing if {@code friendId} is not a friend.
     */
    public static void show(FragmentActivity activity, String friendId) {
        SocialService service = SocialService.get(activity);
        SocialModel.Friend friend = service.state().friend(friendId);
        // A missing friend returns before anything is inflated, so no dialog is built or shown.
        if (friend == null) {
            return;
        }
        SocialModel.Profile profile = friend.profile;
        // Inflated with no parent and not attached, because the AlertDialog takes the view through
        // setView.
        View content = LayoutInflater.from(activity).inflate(R.layout.dialog_projects_friend, null, false);
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(content).create();

        AvatarView avatar = content.findViewById(R.id.projects_card_avatar);
        avatar.setProfile(profile);
        avatar.setSurfaceColor(ContextCompat.getColor(activity, R.color.projects_obsidian_800));
        // This one presence object drives the avatar dot, the presence line, its highlight colour
        // and whether the join button shows.
        SocialModel.Presence me = service.state().presence(friendId);
        avatar.setDot(SocialUi.dot(me));

        ((TextView) content.findViewById(R.id.projects_card_name)).setText(profile.name());
        BadgeCard.bindTitleChip(activity, content.findViewById(R.id.projects_card_tag), friendId);
        TextView username = content.findViewById(R.id.projects_card_username);
        String handle = SocialUi.handle(profile);
        // With no handle the text is cleared and the view is hidden, so no empty line takes up
        // space.
        username.setText(handle == null ? "" : handle);
        username.setVisibility(handle != null ? View.VISIBLE : View.GONE);

        // What they're doing; highlighted when they are on projects.
        TextView presence = content.findViewById(R.id.projects_card_presence);
        // The played time is worked out from the presence and the hub time for the current second.
        presence.setText(SocialUi.presenceLine(activity, me, PlayedTime.of(me, service.state().hubNow(SocialService.nowSeconds()))));
        if (me.onProjects()) {
            presence.setTextColor(ContextCompat.getColor(activity, R.color.projects_jade_400));
        }

        // "Friends since" is shown only when there is a day to show.
        TextView since = content.findViewById(R.id.projects_card_since);
        String day = CrewViews.sinceDay(activity, friend.since);
        // The text is cleared when there is no day as well as hidden, so no earlier value is left
        // in the view.
        since.setText(day != null ? activity.getString(R.string.projects_social_friends_since, day) : "");
        since.setVisibility(day == null ? View.GONE : View.VISIBLE);

        ProfileMarks.inline(content.findViewById(R.id.projects_card_name), profile, 16);
        ProfileMarks.list(content.findViewById(R.id.projects_card_marks), profile);

        SocialGate gate = service.gate();
        View message = content.findViewById(R.id.projects_card_message);
        View join = content.findViewById(R.id.projects_card_join);
        // Message needs chat to be available; join needs the friend to be on projects.
        message.setVisibility(service.chat().available() ? View.VISIBLE : View.GONE);
        join.setVisibility(me.onProjects() ? View.VISIBLE : View.GONE);
        // The button band is hidden when neither button is shown.
        content.findViewById(R.id.projects_card_buttons)
                .setVisibility(message.getVisibility() == View.GONE && join.getVisibility() == View.GONE ? View.GONE : View.VISIBLE);

        message.setOnClickListener(v -> {
            dialog.dismiss();
            // The direct conversation id is built from your id and the friend's; with no id of
            // your own, the tap only dismisses the card.
            String myId = service.state().myId();
            if (myId != null) {
                openChat(activity, ChatConv.direct(myId, friendId));
            }
        });
        join.setOnClickListener(v -> {
            dialog.dismiss();
            SocialUi.joinProjects(activity);
        });

        // The actions column, built from rows.
        LinearLayout actions = content.findViewById(R.id.projects_card_actions);
        VoiceUi.FriendAction voice = VoiceUi.friendAction(activity, friendId);
        // NONE adds no voice row. INVITE picks the invite icon and text; every other value picks
        // the call icon and text.
        if (voice != VoiceUi.FriendAction.NONE) {
            boolean invite = voice == VoiceUi.FriendAction.INVITE;
            View row = CrewViews.actionRow(activity,
                    invite ? R.drawable.projects_ic_voice_invite : R.drawable.projects_ic_voice_call,
                    activity.getString(invite
                            ? R.string.projects_voice_invite_to_room
                            : R.string.projects_voice_call_action),
                    R.color.projects_bone_100,
                    v -> {
                        dialog.dismiss();
                        VoiceUi.friend(activity, friendId, profile.name());
                    });
            // Shown dimmed when a call is off or you are already together.
            if (voice == VoiceUi.FriendAction.CALL_OFF
                    || voice == VoiceUi.FriendAction.TOGETHER) {
                // Only the alpha changes: a dimmed row keeps its click listener and still calls
                // VoiceUi.friend.
                row.setAlpha(0.45f);
            }
            actions.addView(row);
        }
        if (profile.hasDiscord()) {
            // This row opens Discord without dismissing the card.
            actions.addView(CrewViews.discordRow(activity, activity.getString(R.string.projects_social_message),
                    v -> SocialUi.openDiscord(activity, profile)));
        }

        // Favourite state is read once, when the card is built, so the row's label matches that
        // moment; the tap toggles it and then closes the card.
        boolean favourite = service.prefs().favourites().contains(friendId);
        actions.addView(CrewViews.actionRow(activity,
                favourite ? R.drawable.projects_ic_star_fill : R.drawable.projects_ic_star,
                activity.getString(favourite ? R.string.projects_social_unfavorite : R.string.projects_social_favorite),
                R.color.projects_bone_100,
                v -> {
                    service.toggleFavourite(friendId);
                    dialog.dismiss();
                }));

        // Crew invite: offered when at least one of your crews may invite them.
        String myId = service.state().myId();
        if (gate.teams && myId != null) {
            int inviteable = 0;
            SocialModel.Crew onlyCrew = null;
            for (SocialModel.Crew c : service.state().crews()) {
                SocialModel.Team t = c.team;
                // A crew counts only when you may invite in its team, the friend is not already a
                // member and has no pending invite. With three crews of which only one passes,
                // inviteable is 1 and onlyCrew is that crew. With two passing, single stays null.
                if (!t.allows(myId, t.permissions.invite) || t.member(friendId) != null || c.invited.contains(friendId)) {
                    continue;
                }
                inviteable++;
                onlyCrew = c;
            }
            // Exactly one crew invites directly; with several crews a sheet lets you choose.
            SocialModel.Crew single = inviteable == 1 ? onlyCrew : null;
            // many looks at the total number of crews, not at inviteable. With gate.multi set and
            // two crews of which only one passes, a tap still opens the choosing sheet.
            boolean many = gate.multi && service.state().crews().size() > 1;
            if (inviteable > 0) {
                actions.addView(CrewViews.actionRow(activity, R.drawable.projects_ic_crew,
                        activity.getString(R.string.projects_crew_invite_to),
                        R.color.projects_bone_100,
                        v -> {
                            dialog.dismiss();
                            if (many) {
                                CrewSheets.inviteToCrews(activity, friendId);
                            } else if (single != null) {
                                // A single invitable crew is invited directly; success toasts that
                                // the invite was sent, failure toasts the problem.
                                service.inviteToTeam(single.id(), friendId, new SocialService.Result<Void>() {
                                    @Override
                                    public void ok(Void ignored) {
                                        SocialUi.toast(activity,
                                                activity.getString(R.string.projects_crew_invite_sent_toast));
                                    }

                                    @Override
                                    public void failed(SocialProblem problem) {
                                        SocialUi.toastProblem(activity, problem, null);
                                    }
                                });
                            }
                        }));
            }
        }

        // The destructive rows, below a divider, each behind a confirmation where it removes or blocks.
        actions.addView(CrewViews.divider(activity));
        actions.addView(CrewViews.actionRow(activity, R.drawable.projects_ic_user_minus,
                activity.getString(R.string.projects_social_remove), R.color.projects_ash_300,
                v -> {
                    dialog.dismiss();
                    // Removal runs only from the confirmation's action, and its result goes to a
                    // done handler that names the friend.
                    SocialUi.confirmDanger(activity, activity.getString(R.string.projects_social_remove_ask, profile.name()),
                            null, activity.getString(R.string.projects_social_remove),
                            () -> service.removeFriend(friendId,
                                    done(activity, activity.getString(R.string.projects_social_removed, profile.name()))));
                }));
        // The report row is offered only when the gate allows reports.
        if (gate.reports) {
            actions.addView(CrewViews.actionRow(activity, R.drawable.projects_ic_flag, activity.getString(R.string.projects_report),
                    R.color.projects_ash_300,
                    v -> {
                        dialog.dismiss();
                        ReportDialog.player(activity, profile);
                    }));
        }
        actions.addView(CrewViews.actionRow(activity, R.drawable.projects_ic_prohibit,
                activity.getString(R.string.projects_social_block), R.color.projects_flare_400,
                v -> {
                    dialog.dismiss();
                    SocialUi.confirmDanger(activity, activity.getString(R.string.projects_social_block_title, profile.name()),
                            activity.getString(R.string.projects_social_block_ask), activity.getString(R.string.projects_social_block),
                            () -> service.block(profile,
                                    done(activity, activity.getString(R.string.projects_social_blocked, profile.name()))));
                }));

        // The join button gets its outlined background here; the press effects on both buttons are
        // attached after the dialog is shown.
        join.setBackground(ChamferDrawable.outlined(activity));
        dialog.show();
        Press.attach(join, Press.Style.BUTTON);
        Press.attach(message, Press.Style.BUTTON);
    }

    // ===== shared =====

    static void openChat(FragmentActivity activity, String conversationId) {
        // A fragment transaction after the activity saved its state would throw, so skip it.
        if (activity.getSupportFragmentManager().isStateSaved()) {
            return;
        }
        ChatFragment.show(activity, conversationId);
    }

    /**
     * One handler for the card's writes: toast what happened, or report why it could not.
     */
    static SocialService.Result<Void> done(FragmentActivity activity, String message) {
        // A new Result is built on each call and carries its own message: ok toasts it, failed
        // toasts the problem with no extra text.
        return new SocialService.Result<Void>() {
            @Override
            public void ok(Void v) {
                SocialUi.toast(activity, message);
            }

            @Override
            public void failed(SocialProblem problem) {
                SocialUi.toastProblem(activity, problem, null);
            }
        };
    }

    /**
     * Whether {@code uid} is on your roster.
     */
    public static boolean isFriend(SocialService service, String uid) {
        return service.state().isFriend(uid);
    }

    /**
     * Whether {@code uid} is on projects right now.
     */
    static boolean onProjects(SocialService service, String uid) {
        // Reads the presence straight from the service state on each call, so the answer is only
        // as fresh as that state.
        return service.state().presence(uid).onProjects();
    }
}
