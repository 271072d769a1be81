/*
 * Turns a crew's voice rooms into page rows: items builds the list from the voice hub, create
 * makes an empty frame, and bind fills that frame for one item, wiring a tap to join a room or
 * open a new one. A long-press menu is offered only when VoiceRoomRules grants the user some power
 * over the room, worked out from their place in the crew's team; each menu action goes to the hub,
 * and a refusal is shown through VoiceUi.refused.
 */
package gg.melnonix.mobile.voice.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.social.SocialModel;
import gg.melnonix.mobile.social.SocialService;
import gg.melnonix.mobile.social.ui.CrewViews;
import gg.melnonix.mobile.voice.VoiceHub;
import gg.melnonix.mobile.voice.VoiceRings;
import gg.melnonix.mobile.voice.VoiceRoomRules;

/**
 * The voice rooms of a crew as rows of the crew page: join a room, or open a new one; a long
 * press on a room gives those who may the menu to rename, move or remove it.
 */
public final class VoiceCrewRows {

    private VoiceCrewRows() {}

    /** One row: a room, or the "new room" entry (room null). */
    public static final class Item {
        final String crewId;
        final VoiceRings.CrewRoom room;

        Item(String crewId, VoiceRings.CrewRoom room) {
            this.crewId = crewId;
            this.room = room;
        }

        /**
         * Stable per row, e.g. room id r1 gives voice-r1 and the new-room entry gives voice-new.
         */
        public String id() {
            return "voice-" + (room == null ? "new" : room.id);
        }

        /** Changes whenever what the row shows changes. */
        public String key() {
            // Joins every field the row shows into one string, so a change to the name, the
            // people, the limit or the live flag gives a new key.
            return room == null ? "new" : room.id + "|" + room.name + "|" + room.ids + "|" + room.max + "|" + room.live;
        }
    }

    /** The crew's rooms while voice is usable, then a "new room" row when one may be added. */
    public static List<Item> items(Context context, String crewId) {
        List<Item> out = new ArrayList<>();
        VoiceHub hub = VoiceUi.hub(context);
        // No hub, or one not usable, gives an empty list: no voice rows show, not even the
        // new-room entry.
        if (hub == null || !hub.usable()) return out;
        for (VoiceRings.CrewRoom room : hub.rings().crewRooms(crewId)) out.add(new Item(crewId, room));
        // The new-room entry, when allowed, comes after all rooms.
        if (hub.rings().canAddRoom(crewId)) out.add(new Item(crewId, null));
        return out;
    }

    /**
     * An empty full-width frame that bind fills; the same frame can be bound again to another
     * item.
     */
    public static View create(Context context) {
        FrameLayout frame = new FrameLayout(context);
        frame.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return frame;
    }

    public static void bind(FrameLayout frame, FragmentActivity activity, Item item) {
        // Cleared first so a rebind replaces the old row instead of stacking a second one.
        frame.removeAllViews();
        TextView row;
        if (item.room == null) {
            row = CrewViews.actionRow(activity, R.drawable.projects_ic_plus,
                    activity.getString(R.string.projects_voice_new_room), R.color.projects_bone_100,
                    v -> VoiceUi.newCrewRoom(activity, item.crewId));
        } else {
            String name = VoiceHub.roomName(activity, item.room.name, false);
            // An occupied room shows its head count, e.g. three people gives the name followed by
            // · 3; an empty room shows just the name, in the dimmer colour.
            String label = item.room.ids.isEmpty() ? name : name + " · " + item.room.ids.size();
            row = CrewViews.actionRow(activity, R.drawable.projects_ic_voice_call, label,
                    item.room.ids.isEmpty() ? R.color.projects_ash_300 : R.color.projects_jade_400,
                    v -> VoiceUi.joinCrew(activity, item.crewId, item.room.id));
            SocialModel.Crew crew = SocialService.get(activity).state().crew(item.crewId);
            SocialModel.Team team = crew == null ? null : crew.team;
            String me = SocialService.get(activity).state().myId();
            // Self is null when the crew, its team, my id or my membership is unknown, and powers
            // are then asked as for an outsider with no founder or moderator rights.
            SocialModel.Member self = team == null || me == null ? null : team.member(me);
            VoiceRoomRules.Powers powers = VoiceRoomRules.powers(self != null, self != null && self.founder,
                    self != null && self.moderator, item.room);
            // Returning true consumes the long press, so it does not also act as the tap that
            // joins the room.
            if (powers.any()) row.setOnLongClickListener(v -> {
                manage(activity, item, name, powers);
                return true;
            });
        }
        frame.addView(row);
    }

    /** A room's menu for those who may edit, order or remove it. */
    private static void manage(FragmentActivity a, Item item, String name, VoiceRoomRules.Powers powers) {
        VoiceHub hub = VoiceUi.hub(a);
        if (hub == null) return;
        // One refusal handler shared by every action in this menu.
        VoiceHub.Done told = ans -> VoiceUi.refused(a, ans, null);
        VoiceSheet.Sheet sheet = new VoiceSheet.Sheet(a, name);
        if (powers.edit) {
            // A rename sends the new name with true and no limit.
            sheet.row(a, R.drawable.projects_ic_pencil, a.getString(R.string.projects_voice_rename), R.color.projects_bone_100,
                    () -> VoiceSheet.askName(a, name, named -> hub.editCrewRoom(item.crewId, item.room.id, named, true, null, told)));
            sheet.row(a, R.drawable.projects_ic_users, a.getString(R.string.projects_voice_room_limit), R.color.projects_bone_100,
                    () -> askLimit(a, hub, item, told));
        }
        // Runs -1 (up) then 1 (down) when ordering is allowed, and not at all otherwise.
        for (int by : powers.order ? new int[] {-1, 1} : new int[0]) {
            // The new order is computed when the menu opens; a null result leaves out that
            // direction's row.
            List<String> order = VoiceRoomRules.moved(hub.rings().crewRooms(item.crewId), item.room.id, by);
            if (order == null) continue;
            sheet.row(a, by < 0 ? R.drawable.projects_ic_arrow_up_bold : R.drawable.projects_ic_arrow_down_bold,
                    a.getString(by < 0 ? R.string.projects_voice_room_up : R.string.projects_voice_room_down), R.color.projects_bone_100,
                    () -> hub.orderCrewRooms(item.crewId, order, told));
        }
        if (powers.remove) {
            sheet.row(a, R.drawable.projects_ic_trash, a.getString(R.string.projects_voice_room_remove), R.color.projects_flare_400,
                    () -> hub.removeCrewRoom(item.crewId, item.room.id, false, told));
        }
        sheet.dialog.show();
    }

    /** The headcount picker: the crew's choices, opening on the room's limit; the largest leaves the room open. */
    private static void askLimit(FragmentActivity a, VoiceHub hub, Item item, VoiceHub.Done told) {
        int crewMax = hub.rings().service().crewMax;
        List<Integer> choices = VoiceRoomRules.limitChoices(crewMax);
        String[] labels = new String[choices.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = String.valueOf(choices.get(i));
        // indexOf gives -1 when the shown limit is not among the choices, and then no choice
        // starts checked.
        new AlertDialog.Builder(a).setTitle(R.string.projects_voice_room_limit)
                .setSingleChoiceItems(labels, choices.indexOf(VoiceRoomRules.limitShown(item.room.max, crewMax)), (d, which) -> {
                    d.dismiss();
                    // A limit change sends no name, false, and the choice as VoiceRoomRules
                    // converts it for the crew maximum.
                    hub.editCrewRoom(item.crewId, item.room.id, null, false,
                            VoiceRoomRules.limitToSend(choices.get(which), crewMax), told);
                })
                .show();
    }
}
