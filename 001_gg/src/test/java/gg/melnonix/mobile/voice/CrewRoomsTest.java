/*
 * Runs a crew's voice rooms through the launcher UI against the server that VoiceTests provides.
 * Each test creates users and a crew on that server and opens the crew page by tapping the crew's
 * name. It then acts through taps and through long-press menus on room rows. The checks cover the
 * local VoiceState, the server's room lists and joined members, and messages that reach another
 * member's voice connection. The general room's id is "g" followed by the crew id, and rooms that
 * the leader opens have ids starting with "c".
 */
package gg.melnonix.mobile.voice;

import static gg.melnonix.mobile.social.SocialTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;

import gg.melnonix.mobile.social.SocialTests;

import net.telvira.pojavlaunch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A crew's voice rooms on its page: join the general room; the leader opens rooms, moves someone out, and the room menu (name, limit, order, remove). */
@RunWith(RobolectricTestRunner.class)
public class CrewRoomsTest {

    @Test
    public void memberJoinsTheGeneralRoomFromTheCrewPage() throws Exception {
        // try-with-resources closes the voice harness and everything it started, even when an
        // assertion fails.
        try (VoiceTests voice = new VoiceTests("Ayla")) {
            String deniz = voice.app.server.addUser("Deniz");
            String crew = voice.app.server.addCrew(deniz, "Kuzey", "KZY");
            // The current user joins as a plain member; the other user owns the crew.
            voice.app.server.addMember(crew, voice.me);
            voice.app.tap(voice.text("Kuzey"));
            voice.app.tap(voice.text(R.string.projects_voice_general));
            voice.service();
            VoiceState in = voice.state(s -> s.live(), "the general room");
            assertTrue(in.crewRoom);
            // For a crew id "42" the general room is "g42", so the expected id is built from the
            // crew id.
            assertEquals("g" + crew, in.room);
            // Exactly one person is in the general room, and it is the current user.
            assertEquals(java.util.List.of(voice.me), voice.app.server.voice().joined("g" + crew));
        }
    }

    @Test
    public void leaderOpensRoomsMovesSomeoneRenamesLimitsOrdersAndRemoves() throws Exception {
        try (VoiceTests voice = new VoiceTests("Ayla")) {
            // Here the current user is the crew's owner, so the leader-only items appear on the
            // crew page and in the room menus.
            String crew = voice.app.server.addCrew(voice.me, "Kuzey", "KZY");
            String deniz = voice.app.server.addUser("Deniz");
            voice.app.server.addMember(crew, deniz);
            voice.app.tap(voice.text("Kuzey"));
            voice.app.tap(voice.text(R.string.projects_voice_new_room));
            voice.service();
            // The "c" prefix tells the newly opened room apart from the general room, whose id
            // starts with "g".
            String second = voice.state(s -> s.live() && s.room.startsWith("c"), "my new room").room;
            // A predicate that always holds just returns the current state, and its name is the
            // default that the second room gets.
            assertEquals("Oda 2", voice.state(s -> true, "").name);

            // The server hands out an entry for the other member into the new room, and its ticket
            // connects that member's voice connection.
            JsonObject entry = voice.app.server.voice().enterCrew(deniz, crew, second);
            SocialTests.Phone denizVoice = voice.enter(deniz, entry.get("ticket").getAsString());
            voice.state(s -> s.person(deniz) != null, "Deniz in my room");
            voice.app.activity().getOnBackPressedDispatcher().onBackPressed();
            voice.app.activity().getOnBackPressedDispatcher().onBackPressed();
            SocialTests.idle();
            voice.sheet();
            voice.app.tap(voice.text("Deniz"));
            // The menu item's label is the move string filled in with the general room's name, so
            // the tap hits exactly that destination.
            voice.app.tap(voice.text(voice.app.activity().getString(R.string.projects_voice_move,
                    voice.app.activity().getString(R.string.projects_voice_general))));
            // The moved member's connection receives a "moved" message that names the general
            // room.
            assertEquals("g" + crew, denizVoice.next("moved").get("room").getAsString());

            // The first child of the friends pill is tapped to get back to the list where the
            // crew's name can be tapped again.
            voice.app.tap(((android.view.ViewGroup) voice.app.view(R.id.projects_friends_pill)).getChildAt(0));
            voice.app.tap(voice.text("Kuzey"));
            // The row reads as the room's numbered name followed by " · 1", matching the room with
            // one person left after the move.
            String room2 = voice.app.activity().getString(R.string.projects_voice_numbered, "2");
            menu(voice, room2 + " · 1", R.string.projects_voice_rename);
            // A two-letter name is refused with the invalid-name message. The row keeps its old
            // label, which is why the next menu call still uses the numbered name.
            VoiceTests.dialogView(EditText.class).setText("ab");
            voice.app.tap(voice.text(R.string.projects_voice_rename_save));
            voice.said(R.string.projects_voice_refused_invalid_name);
            menu(voice, room2 + " · 1", R.string.projects_voice_rename);
            VoiceTests.dialogView(EditText.class).setText("Kamp");
            voice.app.tap(voice.text(R.string.projects_voice_rename_save));
            voice.state(s -> "Kamp".equals(s.name), "the room renamed");
            // After the rename the row's label becomes the new name with the same " · 1" suffix.
            menu(voice, "Kamp · 1", R.string.projects_voice_room_limit);
            android.widget.ListView limits = VoiceTests.dialogView(android.widget.ListView.class);
            View five = voice.text("5");
            // The ListView item click is fired with the view for "5" and the position the list
            // reports for that view.
            limits.performItemClick(five, limits.getPositionForView(five), 0);
            // The limit is checked in the client's cached list of crew rooms, where the renamed
            // room must now carry a maximum of 5.
            await(() -> voice.app.service().voice().rings().crewRooms(crew).stream().anyMatch(r -> r.id.equals(second) && r.max == 5), "the room's limit");

            voice.app.tap(voice.text(R.string.projects_voice_new_room));
            await(() -> voice.app.server.voice().roomsOf(crew).size() == 3, "a third room");
            // The server appends the new room, so with three rooms it sits at index 2.
            String third = voice.app.server.voice().roomsOf(crew).get(2);
            menu(voice, voice.app.activity().getString(R.string.projects_voice_numbered, "3"), R.string.projects_voice_room_up);
            // Moving the third room up places it ahead of the second room in the server's order.
            await(() -> voice.app.server.voice().roomsOf(crew).indexOf(third) < voice.app.server.voice().roomsOf(crew).indexOf(second), "the third room moved up");
            menu(voice, voice.app.activity().getString(R.string.projects_voice_numbered, "3"), R.string.projects_voice_room_remove);
            await(() -> !voice.app.server.voice().roomsOf(crew).contains(third), "the third room removed");
        }
    }

    /** Long-presses a voice room row of the crew page and taps that item of its menu. */
    private static void menu(VoiceTests voice, String row, int item) {
        // performLongClick returns true only when a long-click listener handled the press, so the
        // assert proves the row has a menu.
        View v = voice.text(row);
        assertTrue(v.performLongClick());
        // Idling lets the menu show before its item is looked up by text.
        SocialTests.idle();
        voice.app.tap(voice.text(item));
    }
}
