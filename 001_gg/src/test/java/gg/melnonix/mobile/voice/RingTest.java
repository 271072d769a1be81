package gg.melnonix.mobile.voice;

import static gg.melnonix.mobile.social.SocialTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import gg.melnonix.mobile.social.SocialTests;

import net.telvira.pojavlaunch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A friend rings while the app is open: the voice bar on the main menu answers or declines. */
@RunWith(RobolectricTestRunner.class)
public class RingTest {

    /** Ayla's friend Deniz calls her while the main menu shows; the room he rings from. */
    private static String denizRings(VoiceTests voice) throws Exception {
        SocialTests.Phone deniz = voice.friend("Deniz");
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
            assertEquals(java.util.List.of(denizId, voice.me), voice.app.server.voice().joined(room));
        }
    }

    @Test
    public void declineOnTheBarEndsTheRing() throws Exception {
        try (VoiceTests voice = new VoiceTests("Ayla")) {
            String room = denizRings(voice);
            voice.app.tap(voice.text(R.string.projects_voice_decline));
            await(() -> !voice.app.server.voice().ringing(room, voice.me), "the ring declined");
            assertNull(VoiceLink.get(voice.application()).state());
            assertFalse(voice.app.visible(R.id.projects_voice_bar));
        }
    }
}
