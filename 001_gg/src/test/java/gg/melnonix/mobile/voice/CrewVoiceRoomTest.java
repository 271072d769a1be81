package gg.melnonix.mobile.voice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import gg.melnonix.mobile.social.SocialTests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Joining the crew's voice room from its row on the crew page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class CrewVoiceRoomTest {

    @Test
    public void joinTheCrewsGeneralRoom() throws Exception {
        try (SocialTests app = new SocialTests()) {
            String me = app.signIn("Deniz");
            String crew = app.server.addCrew(me, "Kurtlar", "KRT");
            SocialTests.await(() -> app.service().state().crew(crew) != null, "the crew");
            Application application = app.activity().getApplication();
            shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
            app.tap(SocialTests.text(app.activity(), "Kurtlar"));
            app.tap(SocialTests.text(app.activity(), application.getString(net.telvira.pojavlaunch.R.string.projects_voice_general)));
            Intent[] started = new Intent[1];
            SocialTests.await(() -> (started[0] = shadowOf(application).getNextStartedService()) != null
                    && VoiceService.class.getName().equals(started[0].getComponent().getClassName()), "the voice service's start");
            VoiceService service = Robolectric.buildService(VoiceService.class, started[0]).create().startCommand(0, 1).get();
            ((VoiceHostApplication) application).serviceRunning(service);
            SocialTests.await(() -> app.server.voice().roomsOf(crew).size() == 1
                    && app.server.voice().joined(app.server.voice().roomsOf(crew).get(0)).contains(me), "me in the crew's room");
            SocialTests.await(() -> {
                VoiceState s = VoiceLink.get(application).state();
                return s != null && s.crewRoom && VoiceState.LIVE.equals(s.phase);
            }, "the crew room live");
            assertEquals(crew, VoiceLink.get(application).state().crew);
        }
    }
}
