/*
 * Tests a friend's incoming call reaching the user in two places: on the voice bar while the main
 * menu is in front, and as a notification on the rings channel once the launcher is paused and
 * stopped. Two helpers set up each case and return the room id the ring came from. The tests then
 * join or decline and check the server's join list or ringing flag, and the local VoiceLink state.
 * The notification tests find actions on the ring notification by label. They either fire an
 * action or build VoiceActionActivity from its saved intent to walk through the microphone
 * permission prompt.
 */
package gg.melnonix.mobile.voice;

import static gg.melnonix.mobile.social.SocialTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;

import gg.melnonix.mobile.social.SocialTests;

import net.telvira.pojavlaunch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A friend rings: the voice bar on the main menu, or the ring notification while the app is away, answers or declines. */
@RunWith(RobolectricTestRunner.class)
public class RingTest {

    /** Ayla's friend Deniz calls her while the main menu shows; the room he rings from. */
    private static String denizRings(VoiceTests voice) throws Exception {
        // The friend must exist before the call is placed from his side.
        SocialTests.Phone deniz = voice.friend("Deniz");
        // The back press returns to the main menu, where the voice bar shows the ring.
        voice.app.activity().getOnBackPressedDispatcher().onBackPressed();
        return voice.call(deniz, voice.app.server.userNamed("Deniz"));
    }

    @Test
    public void joinOnTheBarAnswersTheRing() throws Exception {
        try (VoiceTests voice = new VoiceTests("Ayla")) {
            String room = denizRings(voice);
            String denizId = voice.app.server.userNamed("Deniz");
            voice.app.tap(voice.text(R.string.projects_voice_join));
            voice.service();
            voice.state(s -> s.person(denizId) != null && s.live(), "the call with Deniz");
            // The join list holds the caller first, then the user who answered.
            assertEquals(java.util.List.of(denizId, voice.me), voice.app.server.voice().joined(room));
        }
    }

    @Test
    public void declineOnTheBarEndsTheRing() throws Exception {
        try (VoiceTests voice = new VoiceTests("Ayla")) {
            String room = denizRings(voice);
            voice.app.tap(voice.text(R.string.projects_voice_decline));
            // The server stops ringing the user once the decline goes through.
            await(() -> !voice.app.server.voice().ringing(room, voice.me), "the ring declined");
            assertNull(VoiceLink.get(voice.application()).state());
            // With no call state left, the voice bar is hidden.
            assertFalse(voice.app.visible(R.id.projects_voice_bar));
        }
    }

    @Test
    public void theCallerLeavingWhileItRingsEndsTheRing() throws Exception {
        try (VoiceTests voice = new VoiceTests("Ayla")) {
            String room = denizRings(voice);
            // Looking up the Join label first makes sure the ring is on the bar before the caller
            // leaves.
            voice.text(R.string.projects_voice_join);
            // callerVoice is the caller's own voice connection, and a "leave" sent on it ends the
            // ring.
            voice.callerVoice.send("{'t':'leave'}");
            await(() -> !voice.app.visible(R.id.projects_voice_bar), "the ring gone from the bar");
            assertFalse(voice.app.server.voice().ringing(room, voice.me));
        }
    }

    /** Ayla's friend Deniz calls her while the app is in the background; the room he rings from. */
    private static String denizRingsAway(VoiceTests voice) throws Exception {
        SocialTests.Phone deniz = voice.friend("Deniz");
        // Pausing and stopping the launcher puts the app in the background before the ring
        // arrives.
        voice.app.launcher.pause().stop();
        return voice.call(deniz, voice.app.server.userNamed("Deniz"));
    }

    @Test
    public void ringNotificationAsksForTheMicThenJoins() throws Exception {
        try (VoiceTests voice = new VoiceTests("Ayla")) {
            String room = denizRingsAway(voice);
            // The join action's PendingIntent holds the Intent the notification would start, and
            // the test uses it to build the activity by hand.
            Intent join = shadowOf(voice.action(ring(), R.string.projects_voice_join)).getSavedIntent();
            // The mic permission is denied first so the activity must request it.
            shadowOf(voice.application()).denyPermissions(Manifest.permission.RECORD_AUDIO);
            VoiceActionActivity ask = Robolectric.buildActivity(VoiceActionActivity.class, join).setup().get();
            // The activity asked for exactly one permission, the microphone.
            String[] asked = shadowOf(ask).getLastRequestedPermission().requestedPermissions;
            assertEquals(java.util.List.of(Manifest.permission.RECORD_AUDIO), java.util.List.of(asked));
            shadowOf(voice.application()).grantPermissions(asked);
            // Robolectric does not answer permission requests by itself, so the grant is made and
            // the result is delivered by hand with the request code the activity used.
            ask.onRequestPermissionsResult(shadowOf(ask).getLastRequestedPermission().requestCode, asked,
                    new int[] {PackageManager.PERMISSION_GRANTED});
            voice.service();
            String denizId = voice.app.server.userNamed("Deniz");
            voice.state(s -> s.person(denizId) != null, "the call with Deniz");
            assertEquals(java.util.List.of(denizId, voice.me), voice.app.server.voice().joined(room));
            // The activity finishes itself once it has joined.
            assertTrue(ask.isFinishing());
            // The launcher is restarted and resumed so it is back in the foreground before the
            // harness closes.
            voice.app.launcher.restart().resume();
        }
    }

    @Test
    public void ringNotificationDeclines() throws Exception {
        try (VoiceTests voice = new VoiceTests("Ayla")) {
            String room = denizRingsAway(voice);
            voice.action(ring(), R.string.projects_voice_decline).send();
            await(() -> !voice.app.server.voice().ringing(room, voice.me), "the ring declined");
            voice.app.launcher.restart().resume();
        }
    }

    /**
     * Polls every posted notification and keeps the last one on the rings channel. The wait ends
     * once one exists, and a timeout fails it with "the ring notification".
     */
    private static Notification ring() {
        NotificationManager nm = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification[] found = new Notification[1];
        await(() -> {
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if (VoiceNotify.CHANNEL_RINGS.equals(n.getChannelId())) found[0] = n;
            }
            return found[0] != null;
        }, "the ring notification");
        return found[0];
    }
}
