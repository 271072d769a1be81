/*
 * Builds every in-call dialog on one helper, Sheet, whose rows close it before running their
 * action. Sheet.follow ties a dialog to the VoiceLink: it feeds each new call state and chat view
 * to the caller, dismisses on a null state, and on any dismissal detaches its listener and runs
 * the closing hook. show opens the main sheet, which render rebuilds on every state; its rows open
 * the person, invite, chat, watch and stream sheets, which follow the call too, though only the
 * main sheet reports notices and refusals. Choices go out as VoiceLink calls, stored VoicePrefs,
 * or both.
 */
package gg.melnonix.mobile.voice.ui;

import android.text.InputType;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.function.Consumer;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.social.SocialModel;
import gg.melnonix.mobile.social.SocialService;
import gg.melnonix.mobile.social.ui.CrewViews;
import gg.melnonix.mobile.social.ui.ReportDialog;
import gg.melnonix.mobile.social.ui.RoomChatPanel;
import gg.melnonix.mobile.social.ui.SocialUi;
import gg.melnonix.mobile.voice.RoomChat;
import gg.melnonix.mobile.voice.StreamSound;
import gg.melnonix.mobile.voice.StreamView;
import gg.melnonix.mobile.voice.VoiceAnswer;
import gg.melnonix.mobile.voice.VoiceHub;
import gg.melnonix.mobile.voice.VoiceLink;
import gg.melnonix.mobile.voice.VoicePrefs;
import gg.melnonix.mobile.voice.VoiceRings;
import gg.melnonix.mobile.voice.VoiceRoomRules;
import gg.melnonix.mobile.voice.VoiceState;
import gg.melnonix.mobile.voice.VoiceWire;

/**
 * The in-call sheet: the room and its line, the people in it with their mic state (a row opens
 * that person's volume, mute-for-me, stream and moderation), the outgoing rings, inviting a
 * friend, the room chat, renaming or ending the room, the stream settings, and the mic, deafen and leave controls.
 * Each sheet follows the call while it is open and closes when the call ends.
 */
public final class VoiceSheet {

    private VoiceSheet() {}

    /** A dialog holding a title line and a list of rows. */
    static final class Sheet {
        final AlertDialog dialog;
        final TextView title;
        final LinearLayout list;

        Sheet(FragmentActivity a, CharSequence heading) {
            // Inflated with no parent; the dialog takes the view as its whole content.
            View sheet = LayoutInflater.from(a).inflate(R.layout.dialog_projects_actions, null, false);
            title = sheet.findViewById(R.id.projects_actions_quote);
            title.setVisibility(View.VISIBLE);
            title.setText(heading);
            list = sheet.findViewById(R.id.projects_actions_list);
            dialog = new AlertDialog.Builder(a).setView(sheet).create();
        }

        void row(FragmentActivity a, int icon, CharSequence label, int color, Runnable action) {
            // Dismissal comes first, so when follow set a dismiss listener it has already detached
            // and run its closing hook before the action starts; a row that opens another dialog
            // does so over a closed sheet, and a row with an empty action still closes it.
            list.addView(CrewViews.actionRow(a, icon, label, color, v -> {
                dialog.dismiss();
                action.run();
            }));
        }

        /**
         * Shows the sheet while the call lasts, telling {@code state} each change of it and
         * {@code chat} each change of the room chat; {@code closed} runs when it goes.
         */
        void follow(FragmentActivity a, VoiceLink link, boolean tell, Consumer<VoiceState> state,
                    Consumer<RoomChat.View> chat, Runnable closed) {
            VoiceLink.Listener listener = new VoiceLink.Listener() {
                @Override
                public void onVoiceNotice(VoiceLink.Notice notice) {
                    // tell gates notices and refusals, so only a sheet followed with tell true
                    // shows them.
                    if (tell) VoiceUi.notice(a, notice);
                }

                @Override
                public void onVoiceState(VoiceState s) {
                    // A null state means the call has ended; dismissing runs the dismiss listener
                    // below, which detaches and runs closed.
                    if (s == null) dialog.dismiss();
                    else state.accept(s);
                }

                @Override
                public void onVoiceRefused(VoiceAnswer answer) {
                    if (tell) VoiceUi.refused(a, answer, null);
                }

                @Override
                public void onVoiceChat(RoomChat.View view) {
                    // Chat views are dropped when no chat consumer was given.
                    if (chat != null) chat.accept(view);
                }
            };
            // Set before attaching, so every way the dialog goes, a row, the back key or the call
            // ending, also detaches the listener.
            dialog.setOnDismissListener(d -> {
                link.detach(listener);
                if (closed != null) closed.run();
            });
            link.attach(listener);
            dialog.show();
        }
    }

    public static void show(FragmentActivity activity) {
        VoiceLink link = VoiceLink.get(activity);
        // With no call there is nothing to show, so no sheet opens.
        if (link.state() == null) return;
        // Starts with an empty heading; render fills the title and rows whenever the link reports
        // a state.
        Sheet sheet = new Sheet(activity, "");
        sheet.follow(activity, link, true, state -> render(activity, link, state, sheet), null, null);
    }

    private static void render(FragmentActivity a, VoiceLink link, VoiceState s, Sheet sheet) {
        // The room line is computed for the current time in epoch seconds, so it is current at
        // each render.
        sheet.title.setText(VoiceUi.roomTitle(a, s) + "\n" + VoiceUi.roomLine(a, s, System.currentTimeMillis() / 1000));
        // Each state rebuilds the whole list, so every action below closes over the newest state.
        sheet.list.removeAllViews();
        for (VoiceState.Person p : s.people) {
            // A slashed mic when the person is silent for any reason: their own mute, muted for
            // me, or muted by a moderator; the name turns green while they speak.
            int icon = p.mute || p.mutedForMe || p.mutedByModerator ? R.drawable.projects_ic_voice_mic_slash : R.drawable.projects_ic_voice_mic;
            sheet.row(a, icon, VoiceUi.nameOf(a, p), p.speaking ? R.color.projects_jade_400 : R.color.projects_bone_100,
                    () -> person(a, link, s, p));
        }
        // Each outgoing ring gets a row to stop it; a refusal names the person rung.
        for (VoiceState.OutRing ring : s.ringing) {
            String name = VoiceUi.nameOf(a, ring.to);
            sheet.row(a, R.drawable.projects_ic_x, a.getString(R.string.projects_voice_ring_stop, name), R.color.projects_ash_300,
                    () -> link.cancelInvite(ring.to, ans -> VoiceUi.refused(a, ans, name)));
        }
        // Invites are offered only outside crew rooms.
        if (!s.crewRoom) {
            sheet.row(a, R.drawable.projects_ic_voice_invite, a.getString(R.string.projects_voice_invite_to_room),
                    R.color.projects_bone_100, () -> invite(a));
        }
        if (s.chat) {
            String chat = a.getString(R.string.projects_voice_room_chat);
            // Unread messages are added to the label, e.g. 2 unread gives the chat label followed
            // by · 2.
            sheet.row(a, R.drawable.projects_ic_chat, s.chatUnread > 0 ? chat + " · " + s.chatUnread : chat,
                    R.color.projects_bone_100, () -> chat(a, link));
        }
        if (s.canRename) {
            // The name dialog opens on the room's title, and a fitting name goes out as a NAME
            // moderation act.
            sheet.row(a, R.drawable.projects_ic_pencil, a.getString(R.string.projects_voice_rename), R.color.projects_bone_100,
                    () -> askName(a, VoiceUi.roomTitle(a, s), name -> link.moderate(VoiceWire.ModAct.NAME, null, null, name,
                            ans -> VoiceUi.refused(a, ans, null))));
        }
        if (s.canClose) {
            sheet.row(a, R.drawable.projects_ic_prohibit, a.getString(R.string.projects_voice_close_room), R.color.projects_flare_400,
                    () -> link.moderate(VoiceWire.ModAct.CLOSE, null, null, null, ans -> VoiceUi.refused(a, ans, null)));
        }
        sheet.row(a, R.drawable.projects_ic_sliders, a.getString(R.string.projects_voice_stream_settings), R.color.projects_bone_100,
                () -> stream(a, link));
        sheet.list.addView(CrewViews.divider(a));
        // Mic and deafen use actionRow directly rather than sheet.row, so tapping them leaves the
        // sheet open to be redrawn by the next state; leave uses sheet.row and closes it.
        sheet.list.addView(CrewViews.actionRow(a, s.me.mute ? R.drawable.projects_ic_voice_mic_slash : R.drawable.projects_ic_voice_mic,
                a.getString(s.me.mute ? R.string.projects_voice_unmute_mic : R.string.projects_voice_mute_mic),
                R.color.projects_bone_100, v -> VoiceUi.withMic(a, link::toggleMic)));
        // Deafen flips the deaf flag of the state this list was drawn from.
        sheet.list.addView(CrewViews.actionRow(a, R.drawable.projects_ic_bell_slash,
                a.getString(s.me.deaf ? R.string.projects_voice_undeafen : R.string.projects_voice_deafen),
                R.color.projects_bone_100, v -> link.setDeaf(!s.me.deaf)));
        sheet.row(a, R.drawable.projects_ic_voice_leave, a.getString(R.string.projects_voice_leave), R.color.projects_flare_400,
                link::leave);
    }

    /** One person in the room: their volume for me, muting them for me, their stream, and what I may do as a moderator. */
    private static void person(FragmentActivity a, VoiceLink link, VoiceState s, VoiceState.Person p) {
        String name = VoiceUi.nameOf(a, p);
        Sheet sheet = new Sheet(a, name);
        // A label row with no icon and no action; the bar below sets the value it shows.
        TextView volume = CrewViews.actionRow(a, 0, a.getString(R.string.projects_voice_volume, p.volume), R.color.projects_bone_100, null);
        volume.setClickable(false);
        SeekBar bar = new SeekBar(a);
        bar.setMax(s.volumeMax);
        // Progress is set before the listener is added, so opening the sheet sends no volume.
        bar.setProgress(p.volume);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                volume.setText(a.getString(R.string.projects_voice_volume, progress));
                // Each step of a drag sends the new volume at once and updates the label.
                link.setVolume(p.id, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        sheet.list.addView(volume);
        sheet.list.addView(bar);
        // This sheet is built once from the person as they were when it opened; its labels do not
        // redraw as the state changes.
        sheet.row(a, p.mutedForMe ? R.drawable.projects_ic_voice_mic : R.drawable.projects_ic_voice_mic_slash,
                a.getString(p.mutedForMe ? R.string.projects_voice_unmute_for_me : R.string.projects_voice_mute_for_me),
                R.color.projects_bone_100, () -> link.setMutedForMe(p.id, !p.mutedForMe));
        if (p.sharing) {
            sheet.row(a, R.drawable.projects_ic_team6_eye_slash, a.getString(R.string.projects_voice_watch), R.color.projects_jade_400,
                    () -> watch(a, link, p, name));
        }
        // Refusals here name the person.
        VoiceLink.Answered told = ans -> VoiceUi.refused(a, ans, name);
        if (p.canMute) {
            sheet.row(a, R.drawable.projects_ic_voice_mic_slash, a.getString(p.mutedByModerator
                            ? R.string.projects_voice_mod_unmute : R.string.projects_voice_mod_mute), R.color.projects_bone_100,
                    () -> link.moderate(p.mutedByModerator ? VoiceWire.ModAct.UNMUTE : VoiceWire.ModAct.MUTE, p.id, null, null, told));
        }
        if (p.canModerator) {
            // The role decides whether the row removes or grants moderator.
            boolean mod = VoiceState.MODERATOR.equals(p.role);
            sheet.row(a, R.drawable.projects_ic_crown_fill, a.getString(mod ? R.string.projects_voice_mod_unmake : R.string.projects_voice_mod_make),
                    R.color.projects_bone_100, () -> link.moderate(mod ? VoiceWire.ModAct.UNMOD : VoiceWire.ModAct.MOD, p.id, null, null, told));
        }
        VoiceHub hub = VoiceHub.instance();
        // Moving needs a crew room and a hub; each other room of the crew gets a row, the current
        // one is skipped.
        if (p.canMove && s.crew != null && hub != null) {
            for (VoiceRings.CrewRoom room : hub.rings().crewRooms(s.crew)) {
                if (room.id.equals(s.room)) continue;
                sheet.row(a, R.drawable.projects_ic_arrows_left_right, a.getString(R.string.projects_voice_move,
                                VoiceHub.roomName(a, room.name, room.general())), R.color.projects_bone_100,
                        () -> link.moderate(VoiceWire.ModAct.MOVE, p.id, room.id, null, told));
            }
        }
        if (p.canKick) {
            sheet.row(a, R.drawable.projects_ic_user_minus, a.getString(R.string.projects_voice_mod_kick), R.color.projects_flare_400,
                    () -> link.moderate(VoiceWire.ModAct.KICK, p.id, null, null, told));
        }
        sheet.follow(a, link, false, now -> {
            // The sheet closes when the person leaves the room.
            if (now.person(p.id) == null) sheet.dialog.dismiss();
        }, null, null);
    }

    /** The friends that could be rung into this room now. */
    private static void invite(FragmentActivity a) {
        Sheet sheet = new Sheet(a, a.getString(R.string.projects_voice_invite_to_room));
        for (SocialModel.Friend friend : SocialService.get(a).state().friends()) {
            // Only friends for whom VoiceUi offers an invite now are listed.
            if (VoiceUi.friendAction(a, friend.profile.id) != VoiceUi.FriendAction.INVITE) continue;
            String name = friend.profile.name();
            sheet.row(a, R.drawable.projects_ic_voice_invite, name, R.color.projects_bone_100,
                    () -> VoiceUi.invite(a, friend.profile.id, name));
        }
        // With no one to invite, a toast says so and no dialog opens.
        if (sheet.list.getChildCount() == 0) {
            SocialUi.toast(a, a.getString(R.string.projects_voice_invite_none));
            return;
        }
        // An empty state consumer: following only makes the sheet close when the call ends.
        sheet.follow(a, VoiceLink.get(a), false, s -> { }, null, null);
    }

    /** The room's chat, live while the call is. */
    private static void chat(FragmentActivity a, VoiceLink link) {
        Sheet sheet = new Sheet(a, a.getString(R.string.projects_voice_room_chat));
        RoomChatPanel panel = new RoomChatPanel(a, new RoomChatPanel.Host() {
            @Override
            public void typing(boolean on) {
            }

            @Override
            public String name(String id) {
                return VoiceUi.nameOf(a, id);
            }

            @Override
            public SocialModel.Profile profile(String user) {
                VoiceState s = link.state();
                return VoiceFace.profileOf(a, user, s == null ? null : s.person(user));
            }
        });
        // The panel is 360 dp tall in pixels, e.g. 720 px at density 2.
        sheet.list.addView(panel.view(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Math.round(360 * a.getResources().getDisplayMetrics().density)));
        // A new state refreshes the panel with the link's chat and the call's live flag; a chat
        // change uses the new view with the live flag of the current state, false when there is
        // none.
        sheet.follow(a, link, false, s -> panel.update(link.chat(), s.live()), chat -> {
            VoiceState s = link.state();
            panel.update(chat, s != null && s.live());
        }, () -> {
            // On close the panel is hidden, then closed.
            panel.setShown(false);
            panel.close();
        });
        // Marked shown only after follow has shown the dialog.
        panel.setShown(true);
    }

    /** A person's shared stream, drawn on a surface while the sheet shows. */
    private static void watch(FragmentActivity a, VoiceLink link, VoiceState.Person p, String name) {
        Sheet sheet = new Sheet(a, a.getString(R.string.projects_voice_watch_connecting));
        SurfaceView screen = new SurfaceView(a);
        screen.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The surface is lent to the link while it exists and withdrawn as it is
                // destroyed.
                link.watchSurface(holder.getSurface());
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                link.watchSurface(null);
            }
        });
        sheet.list.addView(screen, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Math.round(200 * a.getResources().getDisplayMetrics().density)));
        // An empty action: the row's dismissal alone runs the closing hook that stops watching.
        sheet.row(a, R.drawable.projects_ic_x, a.getString(R.string.projects_voice_watch_stop), R.color.projects_bone_100, () -> { });
        // The stream can be reported from where it is watched: whose share, in which room (no
        // frame is taken from the surface).
        VoiceState in = link.state();
        SocialModel.Profile sharer = VoiceFace.profileOf(a, p.id, p);
        // The report shows the share's thumbnail as the room has it now (none when it has none).
        VoiceHub hub = VoiceHub.instance();
        if (in != null && sharer != null) {
            sheet.row(a, R.drawable.projects_ic_flag, a.getString(R.string.projects_report), R.color.projects_ash_300,
                    () -> {
                        // The hub was taken when the sheet opened; without one the report opens
                        // with no thumbnail, with one the thumbnail is fetched first and the
                        // report opens when it arrives.
                        if (hub == null) ReportDialog.share(a, sharer, in.room, p.shareN, null, null);
                        else hub.thumb(in.room, p.id, p.shareN, p.shareTh,
                                frame -> ReportDialog.share(a, sharer, in.room, p.shareN, null, frame));
                    });
        }
        // The layer asked for depends on the stored stream quality and the screen width in pixels.
        int width = a.getResources().getDisplayMetrics().widthPixels;
        // Watching starts before the sheet follows the call, and the closing hook undoes both
        // steps with the same person and share number.
        link.watchShown(true);
        link.watch(p.id, p.shareN, StreamView.layerFor(new VoicePrefs(a).streamQuality(), width, false, false, false));
        sheet.follow(a, link, false, s -> {
            // Closes when the sharer leaves or stops sharing; the heading turns from connecting to
            // live once the watch is live.
            if (s.person(p.id) == null || !s.person(p.id).sharing) sheet.dialog.dismiss();
            else if (s.watch != null && s.watch.live()) sheet.title.setText(a.getString(R.string.projects_voice_watch_live, name));
        }, null, () -> {
            link.watchShown(false);
            link.stopWatching(p.id, p.shareN);
        });
    }

    /** How shared streams come in: the quality asked for, and lowering them while people talk (kept, and told to the call). */
    private static void stream(FragmentActivity a, VoiceLink link) {
        VoicePrefs prefs = new VoicePrefs(a);
        Sheet sheet = new Sheet(a, a.getString(R.string.projects_voice_stream_settings));
        // Three qualities in the same order as their labels; the stored one carries a check icon.
        String[] qualities = {StreamView.AUTO, StreamView.HIGH, StreamView.SAVER};
        int[] labels = {R.string.projects_voice_quality_auto, R.string.projects_voice_quality_high, R.string.projects_voice_quality_saver};
        for (int i = 0; i < qualities.length; i++) {
            String quality = qualities[i];
            // The quality is only stored here; watch reads it when a stream starts.
            sheet.row(a, quality.equals(prefs.streamQuality()) ? R.drawable.projects_ic_check : 0, a.getString(labels[i]),
                    R.color.projects_bone_100, () -> prefs.setStreamQuality(quality));
        }
        sheet.list.addView(CrewViews.divider(a));
        // Sends all three ducking settings together, read back from prefs, after any one changes.
        Runnable tell = () -> link.setDuck(prefs.duck(), prefs.duckLevel(), prefs.duckSelf());
        toggle(sheet, R.string.projects_voice_duck, prefs.duck(), prefs::setDuck, tell);
        TextView level = CrewViews.actionRow(a, 0, a.getString(R.string.projects_voice_duck_level, prefs.duckLevel()),
                R.color.projects_bone_100, null);
        level.setClickable(false);
        SeekBar bar = new SeekBar(a);
        // The bar runs from 0 to MAX minus MIN and is offset by MIN, e.g. were MIN 10 and MAX 90,
        // progress 30 would store 40.
        bar.setMax(StreamSound.DUCK_LEVEL_MAX - StreamSound.DUCK_LEVEL_MIN);
        bar.setProgress(prefs.duckLevel() - StreamSound.DUCK_LEVEL_MIN);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                prefs.setDuckLevel(StreamSound.DUCK_LEVEL_MIN + progress);
                // The label shows the level as read back from prefs after storing it.
                level.setText(a.getString(R.string.projects_voice_duck_level, prefs.duckLevel()));
                tell.run();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        sheet.list.addView(level);
        sheet.list.addView(bar);
        toggle(sheet, R.string.projects_voice_duck_self, prefs.duckSelf(), prefs::setDuckSelf, tell);
        // Following only so the sheet closes with the call.
        sheet.follow(a, link, false, s -> { }, null, null);
    }

    /** A switch on a sheet: {@code set} keeps the choice, then {@code tell} passes it on. */
    private static void toggle(Sheet sheet, int label, boolean on, Consumer<Boolean> set, Runnable tell) {
        Switch toggle = new Switch(sheet.list.getContext());
        toggle.setText(label);
        toggle.setTextColor(ContextCompat.getColor(sheet.list.getContext(), R.color.projects_bone_100));
        // 20 dp at the sides and half that above and below, e.g. 40 and 20 px at density 2.
        int p = Math.round(20 * sheet.list.getResources().getDisplayMetrics().density);
        toggle.setPadding(p, p / 2, p, p / 2);
        // Checked before the listener is added, so the starting state is neither stored nor sent.
        toggle.setChecked(on);
        toggle.setOnCheckedChangeListener((b, checked) -> {
            set.accept(checked);
            tell.run();
        });
        sheet.list.addView(toggle);
    }

    /** Asks for a room name; {@code named} gets it when it fits. */
    static void askName(FragmentActivity a, String current, Consumer<String> named) {
        EditText field = new EditText(a);
        field.setInputType(InputType.TYPE_CLASS_TEXT);
        field.setText(current);
        field.setSingleLine(true);
        new AlertDialog.Builder(a).setTitle(R.string.projects_voice_rename).setView(field)
                .setPositiveButton(R.string.projects_voice_rename_save, (d, w) -> {
                    // The trimmed name must pass nameFits; otherwise the invalid-name refusal
                    // shows and nothing is sent, and the dialog closes either way.
                    String name = field.getText().toString().trim();
                    if (VoiceRoomRules.nameFits(name)) named.accept(name);
                    else VoiceUi.refused(a, VoiceAnswer.refused(VoiceAnswer.Refusal.INVALID_NAME), null);
                })
                .show();
    }
}
