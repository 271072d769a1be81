package gg.melnonix.mobile.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.gson.JsonObject;

import gg.melnonix.mobile.social.SocialTests;

import net.telvira.pojavlaunch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A friend calls while the app is in the background: the ring notification answers (asking for the mic) or declines. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRingTest {

    /** Signs in, lets Ana call while the app is in the background; returns Ana's ack {room, ticket}. */
    private static JsonObject anaCalls(SocialTests app, String[] ids) throws Exception {
        ids[0] = app.signIn("Deniz");
        ids[1] = app.server.addUser("Ana");
        app.server.befriend(ids[0], ids[1]);
        shadowOf(app.activity().getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SocialTests.Phone ana = app.phone(ids[1]);
        SocialTests.await(() -> app.service().state().presence(ids[1]).online(), "Ana online");
        app.launcher.pause().stop();
        ana.send("{'t':'voice_call','to':'" + ids[0] + "','rid':1}");
        JsonObject ack = ana.next("ack");
        return ack;
    }

    private static Notification.Action ringAction(Application application, int label) {
        NotificationManager nm = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Action[] found = new Notification.Action[1];
        String text = application.getString(label);
        SocialTests.await(() -> {
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if (n.actions != null) for (Notification.Action a : n.actions) if (text.contentEquals(a.title)) found[0] = a;
            }
            return found[0] != null;
        }, "the ring notification");
        return found[0];
    }

    @Test
    public void answerFromTheRingNotificationAfterAllowingTheMic() throws Exception {
        try (SocialTests app = new SocialTests()) {
            String[] ids = new String[2];
            JsonObject call = anaCalls(app, ids);
            String room = call.get("room").getAsString();
            Application application = app.activity().getApplication();
            PendingIntent join = ringAction(application, R.string.projects_voice_join).actionIntent;
            ActivityController<VoiceActionActivity> action = Robolectric.buildActivity(VoiceActionActivity.class,
                    shadowOf(join).getSavedIntent()).setup();
            assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(action.get()).getLastRequestedPermission().requestedPermissions[0]);
            shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
            action.get().onRequestPermissionsResult(shadowOf(action.get()).getLastRequestedPermission().requestCode,
                    new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
            Intent[] started = new Intent[1];
            SocialTests.await(() -> (started[0] = shadowOf(application).getNextStartedService()) != null
                    && VoiceService.class.getName().equals(started[0].getComponent().getClassName()), "the voice service's start");
            VoiceService service = Robolectric.buildService(VoiceService.class, started[0]).create().startCommand(0, 1).get();
            ((VoiceHostApplication) application).serviceRunning(service);
            SocialTests.await(() -> app.server.voice().joined(room).contains(ids[0]), "my join in Ana's room");
            assertTrue(action.get().isFinishing());
        }
    }

    @Test
    public void declineFromTheRingNotification() throws Exception {
        try (SocialTests app = new SocialTests()) {
            String[] ids = new String[2];
            JsonObject call = anaCalls(app, ids);
            String room = call.get("room").getAsString();
            Application application = app.activity().getApplication();
            assertTrue(app.server.voice().ringing(room, ids[0]));
            PendingIntent decline = ringAction(application, R.string.projects_voice_decline).actionIntent;
            decline.send();
            SocialTests.await(() -> !app.server.voice().ringing(room, ids[0]), "the ring declined at the hub");
            assertNotNull(room);
        }
    }
}
