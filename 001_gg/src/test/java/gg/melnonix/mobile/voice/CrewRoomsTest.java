package gg.melnonix.mobile.voice;

import static gg.melnonix.mobile.social.SocialTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.telvira.pojavlaunch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A crew's voice rooms on its page: join the general room, open a new one, and the leader's room menu. */
@RunWith(RobolectricTestRunner.class)
public class CrewRoomsTest {

    @Test
    public void memberJoinsTheGeneralRoomFromTheCrewPage() throws Exception {
        try (VoiceTests voice = new VoiceTests("Ayla")) {
            String deniz = voice.app.server.addUser("Deniz");
            String crew = voice.app.server.addCrew(deniz, "Kuzey", "KZY");
            voice.app.server.addMember(crew, voice.me);
            voice.app.tap(voice.text("Kuzey"));
            voice.app.tap(voice.text(R.string.projects_voice_general));
            voice.service();
            VoiceState in = voice.state(s -> s.live(), "the general room");
            assertTrue(in.crewRoom);
            assertEquals("g" + crew, in.room);
            assertEquals(java.util.List.of(voice.me), voice.app.server.voice().joined("g" + crew));
        }
    }
}
