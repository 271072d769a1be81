package gg.melnonix.mobile.social.ui;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.social.SocialModel;
import gg.melnonix.mobile.social.SocialProblem;
import gg.melnonix.mobile.social.SocialService;

/**
 * Action dialogs for a pending crew invite and for a received friend request: a header showing who or what it is
 * about, followed by accept, decline and, where the gate allows, report rows.
 */
final class InviteCard {

    private InviteCard() {}

    static void show(FragmentActivity activity, SocialModel.TeamInvite invite) {
        SocialService service = SocialService.get(activity);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_projects_actions, null, false);
        LinearLayout list = (LinearLayout) view.findViewById(R.id.projects_actions_list);
        float density = activity.getResources().getDisplayMetrics().density;

        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(Math.round(10 * density), 0, Math.round(10 * density), Math.round(10 * density));

        CrewMarkView crest = new CrewMarkView(activity);
        crest.setLook(invite.team.emblem, invite.team.color, invite.team.frame);
        header.addView(crest, new LinearLayout.LayoutParams(Math.round(48 * density), Math.round(48 * density)));

        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);

        TextView name = new TextView(activity);
        // The tag follows the name in brackets when the crew has one.
        name.setText(invite.team.tag.isEmpty() ? invite.team.name : invite.team.name + " [" + invite.team.tag + "]");
        name.setTextSize(17f);
        name.setTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.projects_bone_100));
        text.addView(name);

        TextView inviter = new TextView(activity);
        inviter.setText(activity.getString(R.string.projects_crew_invited_by, invite.from.name()));
        inviter.setTextSize(13f);
        inviter.setTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.projects_ash_400));
        text.addView(inviter);

        if (invite.team.motto != null) {
            TextView motto = new TextView(activity);
            motto.setText(invite.team.motto);
            motto.setTextSize(13f);
            motto.setTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.projects_ash_300));
            text.addView(motto);
        }
        LinearLayout.LayoutParams grow =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        grow.setMarginStart(Math.round(12 * density));
        header.addView(text, grow);
        list.addView(header);

        androidx.appcompat.app.AlertDialog dialog =
                new androidx.appcompat.app.AlertDialog.Builder(activity).setView(view).create();

        list.addView(CrewViews.actionRow(activity, R.drawable.projects_ic_check,
                activity.getString(R.string.projects_social_accept), R.color.projects_gold_300, v -> {
                    dialog.dismiss();
                    service.acceptTeamInvite(invite.team.id, new SocialService.Result<com.google.gson.JsonObject>() {
                        @Override
                        public void ok(com.google.gson.JsonObject obj) {
                            gg.melnonix.mobile.ui.Haptics.confirm(v);
                            BadgeActions.joined(activity,
                                    activity.getString(R.string.projects_crew_joined, invite.team.name),
                                    invite.team.id);
                            // Select the crew returned by the server, if the response carried one.
                            SocialModel.Team joined =
                                    SocialModel.Team.read(gg.melnonix.mobile.social.Json.obj(obj, "team"));
                            CrewFragment.selectNext(joined == null ? null : joined.id);
                        }

                        @Override
                        public void failed(SocialProblem problem) {
                            SocialUi.toastProblem(activity, problem, null);
                        }
                    });
                }));
        list.addView(CrewViews.actionRow(activity, R.drawable.projects_ic_x,
                activity.getString(R.string.projects_social_decline), R.color.projects_bone_100, v -> {
                    dialog.dismiss();
                    service.declineTeamInvite(invite.team.id, quiet(activity));
                }));

        if (service.gate().reports) {
            list.addView(CrewViews.divider(activity));
            list.addView(CrewViews.actionRow(activity, R.drawable.projects_ic_flag,
                    activity.getString(R.string.projects_report_crew), R.color.projects_ash_300, v -> {
                        dialog.dismiss();
                        ReportDialog.crew(activity, invite.team, null);
                    }));
            list.addView(CrewViews.actionRow(activity, R.drawable.projects_ic_flag,
                    activity.getString(R.string.projects_report_inviter), R.color.projects_ash_300, v -> {
                        dialog.dismiss();
                        ReportDialog.player(activity, invite.from);
                    }));
        }
        dialog.show();
    }

    /**
     * Answer a received friend request: shows the sender with avatar, name and handle, then accept, decline,
     * report (when the gate allows) and block rows.
     */
    static void request(FragmentActivity activity, SocialModel.Request request) {
        SocialService service = SocialService.get(activity);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_projects_actions, null, false);
        LinearLayout list = (LinearLayout) view.findViewById(R.id.projects_actions_list);
        float density = activity.getResources().getDisplayMetrics().density;

        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(Math.round(10 * density), 0, Math.round(10 * density), Math.round(10 * density));

        AvatarView avatar = new AvatarView(activity);
        avatar.setProfile(request.profile);
        avatar.setSurfaceColor(androidx.core.content.ContextCompat.getColor(activity, R.color.projects_obsidian_800));
        header.addView(avatar, new LinearLayout.LayoutParams(Math.round(48 * density), Math.round(48 * density)));

        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);

        TextView name = new TextView(activity);
        name.setText(request.profile.name());
        ProfileMarks.inline(name, request.profile, 16);
        name.setTextSize(17f);
        name.setTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.projects_bone_100));
        text.addView(name);

        String handle = SocialUi.handle(request.profile);
        if (handle != null) {
            TextView tag = new TextView(activity);
            tag.setText(handle);
            tag.setTextSize(13f);
            tag.setTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.projects_ash_400));
            text.addView(tag);
        }

        TextView asks = new TextView(activity);
        asks.setText(R.string.projects_social_wants_to_add);
        asks.setTextSize(13f);
        asks.setTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.projects_ash_300));
        text.addView(asks);

        LinearLayout.LayoutParams grow =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        grow.setMarginStart(Math.round(12 * density));
        header.addView(text, grow);
        list.addView(header);

        androidx.appcompat.app.AlertDialog dialog =
                new androidx.appcompat.app.AlertDialog.Builder(activity).setView(view).create();

        list.addView(CrewViews.actionRow(activity, R.drawable.projects_ic_check,
                activity.getString(R.string.projects_social_accept), R.color.projects_gold_300, v -> {
                    dialog.dismiss();
                    service.accept(request.profile.id, new SocialService.Result<com.google.gson.JsonObject>() {
                        @Override
                        public void ok(com.google.gson.JsonObject obj) {
                            SocialUi.toast(activity,
                                    activity.getString(R.string.projects_social_friend_added, request.profile.name()));
                        }

                        @Override
                        public void failed(SocialProblem problem) {
                            SocialUi.toastProblem(activity, problem, null);
                        }
                    });
                }));
        list.addView(CrewViews.actionRow(activity, R.drawable.projects_ic_x,
                activity.getString(R.string.projects_social_decline), R.color.projects_bone_100, v -> {
                    dialog.dismiss();
                    service.decline(request.profile.id, quiet(activity));
                }));
        list.addView(CrewViews.divider(activity));
        if (service.gate().reports) {
            list.addView(CrewViews.actionRow(activity, R.drawable.projects_ic_flag,
                    activity.getString(R.string.projects_report), R.color.projects_ash_300, v -> {
                        dialog.dismiss();
                        ReportDialog.player(activity, request.profile);
                    }));
        }
        list.addView(CrewViews.actionRow(activity, R.drawable.projects_ic_prohibit,
                activity.getString(R.string.projects_social_block), R.color.projects_flare_400, v -> {
                    dialog.dismiss();
                    SocialUi.confirmDanger(activity,
                            activity.getString(R.string.projects_social_block_title, request.profile.name()),
                            activity.getString(R.string.projects_social_block_ask),
                            activity.getString(R.string.projects_social_block),
                            () -> service.block(request.profile, FriendCard.done(activity,
                                    activity.getString(R.string.projects_social_blocked, request.profile.name()))));
                }));
        dialog.show();
    }

    private static SocialService.Result<Void> quiet(FragmentActivity activity) {
        return new SocialService.Result<Void>() {
            @Override
            public void ok(Void ignored) {}

            @Override
            public void failed(SocialProblem problem) {
                SocialUi.toastProblem(activity, problem, null);
            }
        };
    }
}
