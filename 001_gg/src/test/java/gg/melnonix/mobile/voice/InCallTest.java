/*
 * Covers a call in progress, from the user's side after ringing a friend who picks up, through the
 * in-call sheet, the foreground notification and the friend's own voice connection. callDeniz is
 * the shared setup. It taps the friend's card and confirms the call if asked. It reads the ring
 * the friend receives and enters the friend with that ticket. It waits until both are live, backs
 * out to the main menu, and returns the room id, with the friend's connection passed back through
 * a one-element array. The tests then act from the sheet or the notification and check the
 * server's record, the local VoiceState, or the messages the friend's connection gets. One test
 * checks VoicePrefs storage directly, with no call.
 */
package gg.melnonix.mobile.voice;

import static gg.melnonix.mobile.social.SocialTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.google.gson.JsonObject;

import gg.melnonix.mobile.social.SocialTests;

import net.telvira.pojavlaunch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Holding a call from the in-call sheet the voice bar opens: own controls, people, invites, moderation, room chat, watching (and reporting) a shared screen. */
@RunWith(RobolectricTestRunner.class)
public class InCallTest {

    /** Ayla calls her friend Deniz from his card and he picks up; the launcher is back on the main menu. */
    private static String callDeniz(VoiceTests voice, SocialTests.Phone[] denizVoice) throws Exception {
        // The friend is set up before the card is tapped, so the card exists on the main menu.
        SocialTests.Phone deniz = voice.friend("Deniz");
        String denizId = voice.app.server.userNamed("Deniz");
        voice.app.tap(voice.text("Deniz"));
        voice.app.tap(voice.text(R.string.projects_voice_call_action));
        // The confirmation is tapped only if one is shown, so the helper works whether or not the
        // app asks before calling.
        voice.app.confirmIfAsked(R.string.projects_voice_ask_yes);
        // The ring the friend receives carries both the room id that the helper returns and the
        // ticket that the friend's entry needs.
        JsonObject ring = deniz.next("voice_ring").getAsJsonObject("ring");
        voice.service();
        // The friend's voice connection goes out through the array so that tests can read its
        // messages and send from its side.
        denizVoice[0] = voice.enter(denizId, ring.get("ticket").getAsString());
        voice.state(s -> s.person(denizId) != null && s.live(), "Deniz in the call");
        voice.app.activity().getOnBackPressedDispatcher().onBackPressed();
        SocialTests.idle();
        return ring.get("room").getAsString();
    }

    @Test
    public void micDeafenVolumeAndMuteForMe() throws Exception {
        try (VoiceTests voice = new VoiceTests("Ayla")) {
            SocialTests.Phone[] denizVoice = new SocialTests.Phone[1];
            String room = callDeniz(voice, denizVoice);
            String denizId = voice.app.server.userNamed("Deniz");

            voice.sheet();
            voice.app.tap(voice.text(R.string.projects_voice_mute_mic));
            // The server's record of the room shows the user's mic as muted.
            await(() -> voice.app.server.voice().muted(room, voice.me), "my mic off in the room");
            voice.app.tap(voice.text(R.string.projects_voice_deafen));
            voice.state(s -> s.me.deaf, "deafened");
            while (!denizVoice[0].next("state").get("deaf").getAsBoolean()) continue;

            // Tapping the friend's row opens the per-person dialog, which holds the volume slider
            // and the mute-for-me item.
            voice.app.tap(voice.text("Deniz"));
            // The slider's value becomes the friend's volume in the local state, which is checked
            // as 150 next.
            VoiceTests.dialogView(SeekBar.class).setProgress(150);
            voice.state(s -> s.person(denizId).volume == 150, "Deniz louder for me");
            voice.app.tap(voice.text(R.string.projects_voice_mute_for_me));
            voice.state(s -> s.person(denizId).mutedForMe, "Deniz muted for me");
        }
    }

    @Test
    public void aKnownPersonsNewVolumeCostsNoOneElseTheirs() {
        // Stores 300 people at volume 50 and then changes only "p7" to 60. Every other entry must
        // still read 50, so updating a known person's volume must never drop or change anyone
        // else's entry.
        VoicePrefs prefs = new VoicePrefs(org.robolectric.RuntimeEnvironment.getApplication());
        for (int i = 0; i < 300; i++) prefs.setVolume("p" + i, 50);
        prefs.setVolume("p7", 60);
        // Expected values: 60 for "p7" and 50 for the other 299 ids.
        for (int i = 0; i < 300; i++) assertEquals(i == 7 ? 60 : 50, prefs.volume("p" + i));
    }

    @Test
    public void micAndLeaveFromTheCallNotification() throws Exception {
        try (VoiceTests voice = new VoiceTests("Ayla")) {
            SocialTests.Phone[] denizVoice = new SocialTests.Phone[1];
            String room = callDeniz(voice, denizVoice);
            // The call's foreground notification is taken from the running service, and its
            // actions are then fired by label.
            android.app.Notification stay = shadowOf(voice.service()).getLastForegroundNotification();
            // send fires the action's PendingIntent just as a tap on the notification button
            // would.
            voice.action(stay, R.string.projects_voice_mute_mic).send();
            voice.service();
            await(() -> voice.app.server.voice().muted(room, voice.me), "my mic off from the notification");
            voice.action(stay, R.string.projects_voice_leave).send();
            voice.service();
            // The friend's connection receives "left" once the user leaves the room.
            denizVoice[0].next("left");
            // A null VoiceLink state means the device holds no call any more.
            await(() -> VoiceLink.get(voice.application()).state() == null, "the call left from the notification");
        }
    }

    @Test
    public void theFriendHangingUpEndsTheCallWithTheRoomsWord() throws Exception {
        try (VoiceTests voice = new VoiceTests("Ayla")) {
            SocialTests.Phone[] denizVoice = new SocialTests.Phone[1];
            callDeniz(voice, denizVoice);
            // The friend leaves from his own side, which leaves the user alone in the room.
            denizVoice[0].send("{'t':'leave'}");
            await(() -> VoiceLink.get(voice.application()).state() == null, "the call over");
            // The message said is the one for being left alone, not the one for leaving by choice.
            voice.said(R.string.projects_voice_left_alone);
        }
    }

    @Test
    public void inviteAFriendThenModerateThem() throws Exception {
        try (VoiceTests voice = new VoiceTests("Ayla")) {
            // The second friend is added before the call so that she shows in the invite list.
            SocialTests.Phone ece = voice.friend("Ece");
            String eceId = voice.app.server.userNamed("Ece");
            SocialTests.Phone[] denizVoice = new SocialTests.Phone[1];
            String room = callDeniz(voice, denizVoice);
            String denizId = voice.app.server.userNamed("Deniz");

            voice.sheet();
            voice.app.tap(voice.text(R.string.projects_voice_invite_to_room));
            voice.app.tap(voice.text("Ece"));
            // The invited friend's ring names the same room the call is in.
            assertEquals(room, ece.next("voice_ring").getAsJsonObject("ring").get("room").getAsString());
            // The local state lists the pending ring to the invited friend first.
            voice.state(s -> !s.ringing.isEmpty() && eceId.equals(s.ringing.get(0).to), "Ece rung into the room");
            voice.sheet();
            // The stop item's label is the ring-stop string filled in with the invited friend's
            // name.
            voice.app.tap(voice.text(voice.app.activity().getString(R.string.projects_voice_ring_stop, "Ece")));
            // The invitee receives a ring end with the reason "cancelled".
            assertEquals("cancelled", ece.next("voice_ring_end").get("reason").getAsString());

            voice.sheet();
            voice.app.tap(voice.text("Deniz"));
            voice.app.tap(voice.text(R.string.projects_voice_mod_mute));
            while (!denizVoice[0].next("state").has("sm")) continue;
            // Once the friend's connection has seen a state carrying "sm", the local state shows
            // him as muted by a moderator.
            voice.state(s -> s.person(denizId).mutedByModerator, "Deniz muted for everyone");
            voice.sheet();
            voice.app.tap(voice.text("Deniz"));
            voice.app.tap(voice.text(R.string.projects_voice_mod_make));
            // The friend's connection is told that his role is now "m".
            assertEquals("m", denizVoice[0].next("me").get("role").getAsString());
            voice.sheet();
            voice.app.tap(voice.text("Deniz"));
            voice.app.tap(voice.text(R.string.projects_voice_mod_kick));
            denizVoice[0].next("kicked");
            // After the "kicked" message the server's join list for the room no longer holds the
            // friend.
            await(() -> !voice.app.server.voice().joined(room).contains(denizId), "Deniz out of the room");
        }
    }

    @Test
    public void roomChatBothWays() throws Exception {
        try (VoiceTests voice = new VoiceTests("Ayla")) {
            SocialTests.Phone[] denizVoice = new SocialTests.Phone[1];
            callDeniz(voice, denizVoice);

            voice.sheet();
            voice.app.tap(voice.text(R.string.projects_voice_room_chat));
            VoiceTests.dialogView(EditText.class).setText("selam");
            ImageButton send = null;
            // The send button is an ImageButton with no text, so each showing dialog is searched
            // by content description; the last match found is used.
            for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                if (!d.isShowing()) continue;
                java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
                d.getWindow().getDecorView().findViewsWithText(found, voice.app.activity().getString(R.string.projects_chat_send),
                        android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                if (!found.isEmpty()) send = (ImageButton) found.get(0);
            }
            voice.app.tap(send);
            // The friend receives an "rchat" message whose "m" object carries the typed text.
            assertEquals("selam", denizVoice[0].next("rchat").getAsJsonObject("m").get("text").getAsString());
            denizVoice[0].send("{'t':'rchat','rid':3,'text':'merhaba'}");
            // Finding the friend's text on screen is the check that his message arrived and is
            // displayed.
            voice.text("merhaba");
        }
    }

    @Test
    public void watchAFriendsSharedScreen() throws Exception {
        try (VoiceTests voice = new VoiceTests("Ayla")) {
            SocialTests.Phone[] denizVoice = new SocialTests.Phone[1];
            String room = callDeniz(voice, denizVoice);
            String denizId = voice.app.server.userNamed("Deniz");
            java.io.ByteArrayOutputStream thumb = new java.io.ByteArrayOutputStream();
            // A blank 32 by 18 JPEG serves as the shared screen's thumbnail that the server holds.
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(32, 18, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", thumb);
            voice.app.server.voice().share(room, denizId, thumb.toByteArray());
            voice.state(s -> s.person(denizId).sharing, "Deniz sharing his screen");

            // Streams to come in at high quality (auto would take the small layer on this narrow screen), and lower while others talk.
            voice.sheet();
            voice.app.tap(voice.text(R.string.projects_voice_stream_settings));
            voice.app.tap(voice.text(R.string.projects_voice_quality_high));
            voice.sheet();
            voice.app.tap(voice.text(R.string.projects_voice_stream_settings));
            voice.app.tap(voice.text(R.string.projects_voice_duck));
            // The duck setting is read back from VoicePrefs, so the tap must have stored it.
            assertTrue(new VoicePrefs(voice.application()).duck());
            // The settings dialog is dismissed so that the next taps reach the sheet.
            org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
            voice.sheet();
            voice.app.tap(voice.text("Deniz"));
            voice.app.tap(voice.text(R.string.projects_voice_watch));
            voice.text(voice.app.activity().getString(R.string.projects_voice_watch_live, "Deniz"));
            // The room's watchers of the friend's share are exactly the current user.
            await(() -> java.util.List.of(voice.me).equals(voice.app.server.voice().watchers(room, denizId)), "the watch at the room");
            // The watch takes layer "f", the one the high-quality setting asks for.
            assertEquals("f", voice.app.server.voice().watchLayer(room, voice.me));
            voice.app.tap(voice.text(R.string.projects_voice_watch_stop));
            // Stopping the watch empties the list of the share's watchers at the server.
            await(() -> voice.app.server.voice().watchers(room, denizId).isEmpty(), "the watch stopped");

            // Watching again, the stream is reported from the watch view.
            voice.sheet();
            voice.app.tap(voice.text("Deniz"));
            voice.app.tap(voice.text(R.string.projects_voice_watch));
            voice.app.tap(voice.text(R.string.projects_report));
            // The report shows the share's thumbnail the room has.
            SocialTests.shownSoon(() -> voice.app.describedAs(voice.app.activity().getString(R.string.projects_stream_report_frame)));
            voice.app.tap(voice.text(R.string.projects_report_reason_voice));
            voice.app.tap(voice.text(R.string.projects_report_send));
            // Exactly one report reaches the server.
            await(() -> voice.app.server.reports().size() == 1, "the report at the hub");
            JsonObject target = voice.app.server.reports().get(0).getAsJsonObject("target");
            assertEquals(denizId, target.get("id").getAsString());
            // The report's target names the friend and the voice room the share was in.
            assertEquals(room, target.getAsJsonObject("voice").get("room").getAsString());
        }
    }
}
