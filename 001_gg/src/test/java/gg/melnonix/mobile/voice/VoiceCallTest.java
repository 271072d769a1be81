/*
 * Drives one outgoing call from start to finish under Robolectric. The signed-in user calls a
 * friend from that friend's menu, and the friend's phone receives a voice_ring carrying the room
 * and a ticket. The test builds the voice service from the intent the app started and hands it to
 * VoiceHostApplication so that waiting bindings connect. The friend then joins the room with that
 * ticket over its own signalling socket. Last, the user mutes from the in-call sheet and leaves,
 * and the server and the friend's socket both see each step.
 */
package gg.melnonix.mobile.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.google.gson.JsonObject;

import net.telvira.pojavlaunch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import gg.melnonix.mobile.social.SocialService;
import gg.melnonix.mobile.social.SocialTests;

/** A voice call from a friend's menu: the ring, the room's signalling and audio, the call in the foreground, both in, the in-call sheet's mic, leaving from the bar. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCallTest {

    @Test
    public void callAFriendTalkThenLeave() throws Exception {
        try (SocialTests app = new SocialTests()) {
            String me = app.signIn("Deniz");
            String ana = app.server.addUser("Ana");
            app.server.befriend(me, ana);
            SocialTests.Phone anaPhone = app.phone(ana);
            // Waits for the app's own voice side to report Ana as callable, not just for the
            // server's friendship, before the menu is used.
            SocialTests.await(() -> app.service().voice().callable(ana), "Ana reachable for calls");
            Application application = app.activity().getApplication();
            // The mic is granted before the call, because the call is expected to hold the
            // microphone.
            shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);

            app.menu("Ana", R.string.projects_voice_call_action);
            app.confirmIfAsked(R.string.projects_voice_ask_yes);
            // The room names the call on the server side, and the ticket is kept for Ana's own
            // join further down.
            JsonObject ring = anaPhone.next("voice_ring").getAsJsonObject("ring");
            String room = ring.get("room").getAsString();

            // A one-slot array lets the lambda hand out the intent it finds, because captured
            // locals must be effectively final.
            Intent[] started = new Intent[1];
            // Each getNextStartedService call removes one queued intent, so intents for other
            // services are passed over and polling goes on until one names VoiceService.
            SocialTests.await(() -> (started[0] = shadowOf(application).getNextStartedService()) != null
                    && VoiceService.class.getName().equals(started[0].getComponent().getClassName()), "the voice service's start");
            Intent join = started[0];
            // Robolectric does not run a started service by itself, so the test builds it from the
            // app's own intent and delivers that intent with flags 0 and start id 1.
            VoiceService service = Robolectric.buildService(VoiceService.class, join).create().startCommand(0, 1).get();
            ((VoiceHostApplication) application).serviceRunning(service);
            SocialTests.await(() -> app.server.voice().joined(room).contains(me), "my join in the room");
            // The call holds the mic in the foreground, as a type its manifest declares (else Android refuses it).
            int asked = service.getForegroundServiceType();
            // This is what the manifest declares for VoiceService.
            int declared = application.getPackageManager()
                    .getServiceInfo(new android.content.ComponentName(application, VoiceService.class), 0).getForegroundServiceType();
            // The requested type must include the microphone bit.
            assertTrue((asked & android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE) != 0);
            // Masking with the declared types changes nothing only when every requested bit is
            // also declared. For example, asking for microphone alone while declaring microphone
            // and media playback passes.
            assertEquals(asked, asked & declared);

            SocialTests.Phone anaVoice = app.voicePhone(ana, ring.get("ticket").getAsString());
            // A minimal SDP offer with one send-only audio section on mid 0 and no caps, written
            // with single quotes. The doubled backslashes reach the JSON as \r\n escapes.
            anaVoice.send("{'t':'join','sdp':'v=0\\r\\nm=audio 9 UDP/TLS/RTP/SAVPF 111\\r\\na=ice-ufrag:ana\\r\\na=mid:0\\r\\na=sendonly\\r\\n','mid':'0','caps':[]}");
            // The server answers a joined socket with hello.
            anaVoice.next("hello");
            SocialTests.await(() -> {
                VoiceState s = VoiceLink.get(application).state();
                // people holds only the others in the room, so a live call with Ana alone has one
                // entry, and it is hers.
                return s != null && VoiceState.LIVE.equals(s.phase) && s.people.size() == 1 && ana.equals(s.people.get(0).id);
            }, "Ana with me in the call");

            // Back leaves the call screen, and the call then shows as a bar on the main menu.
            app.activity().getOnBackPressedDispatcher().onBackPressed();
            SocialTests.await(() -> app.visible(R.id.projects_voice_bar), "the voice bar on the main menu");
            // The bar's second child opens the in-call sheet, as VoiceTests.sheet also does.
            app.tap(((android.view.ViewGroup) app.view(R.id.projects_voice_bar)).getChildAt(1));
            app.tap(app.text(R.string.projects_voice_mute_mic));
            SocialTests.await(() -> app.server.voice().muted(room, me), "my mute told to the room");
            // The leave control is found by its content description, not by its text.
            app.tap(app.described(R.string.projects_voice_leave));
            anaVoice.next("left");
            // A null state from VoiceLink means the app holds no call.
            SocialTests.await(() -> VoiceLink.get(application).state() == null, "the call over");
            // Either the room emptied out, or it stays without me.
            assertTrue(app.server.voice().joined(room).isEmpty() || !app.server.voice().joined(room).contains(me));
        }
    }
}
