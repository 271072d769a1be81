package gg.melnonix.mobile.voice.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.social.ui.CrewViews;
import gg.melnonix.mobile.voice.VoiceAnswer;
import gg.melnonix.mobile.voice.VoiceLink;
import gg.melnonix.mobile.voice.VoiceState;

/**
 * The in-call sheet: the room and its line, the people in it with their mic state (a row mutes
 * or unmutes that person for me), and the mic, deafen and leave controls. It follows the call
 * while it is open and closes when the call ends.
 */
public final class VoiceSheet {

    private VoiceSheet() {}

    public static void show(FragmentActivity activity) {
        VoiceLink link = VoiceLink.get(activity);
        if (link.state() == null) return;
        View sheet = LayoutInflater.from(activity).inflate(R.layout.dialog_projects_actions, null, false);
        TextView title = sheet.findViewById(R.id.projects_actions_quote);
        title.setVisibility(View.VISIBLE);
        LinearLayout list = sheet.findViewById(R.id.projects_actions_list);
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(sheet).create();
        VoiceLink.Listener listener = new VoiceLink.Listener() {
            @Override
            public void onVoiceNotice(VoiceLink.Notice notice) {
                VoiceUi.notice(activity, notice);
            }

            @Override
            public void onVoiceState(VoiceState state) {
                if (state == null) {
                    dialog.dismiss();
                    return;
                }
                render(activity, link, state, title, list, dialog);
            }

            @Override
            public void onVoiceRefused(VoiceAnswer answer) {
                VoiceUi.refused(activity, answer, null);
            }
        };
        dialog.setOnDismissListener(d -> link.detach(listener));
        render(activity, link, link.state(), title, list, dialog);
        link.attach(listener);
        dialog.show();
    }

    private static void render(FragmentActivity a, VoiceLink link, VoiceState s, TextView title, LinearLayout list,
                               AlertDialog dialog) {
        title.setText(VoiceUi.roomTitle(a, s) + "\n" + VoiceUi.roomLine(a, s, System.currentTimeMillis() / 1000));
        list.removeAllViews();
        for (VoiceState.Person p : s.people) {
            String name = VoiceUi.nameOf(a, p);
            int icon = p.mute || p.mutedForMe ? R.drawable.projects_ic_voice_mic_slash : R.drawable.projects_ic_voice_mic;
            list.addView(CrewViews.actionRow(a, icon, name,
                    p.speaking ? R.color.projects_jade_400 : R.color.projects_bone_100,
                    v -> link.setMutedForMe(p.id, !p.mutedForMe)));
        }
        list.addView(CrewViews.divider(a));
        list.addView(CrewViews.actionRow(a, s.me.mute ? R.drawable.projects_ic_voice_mic_slash : R.drawable.projects_ic_voice_mic,
                a.getString(s.me.mute ? R.string.projects_voice_unmute_mic : R.string.projects_voice_mute_mic),
                R.color.projects_bone_100, v -> VoiceUi.withMic(a, link::toggleMic)));
        list.addView(CrewViews.actionRow(a, R.drawable.projects_ic_bell_slash,
                a.getString(s.me.deaf ? R.string.projects_voice_undeafen : R.string.projects_voice_deafen),
                R.color.projects_bone_100, v -> link.setDeaf(!s.me.deaf)));
        list.addView(CrewViews.actionRow(a, R.drawable.projects_ic_voice_leave,
                a.getString(R.string.projects_voice_leave), R.color.projects_flare_400, v -> {
                    dialog.dismiss();
                    link.leave();
                }));
    }
}
