package gg.melnonix.mobile.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Pushes: this build registers no device (PushRegistrar.firebaseReady() is false), and a push the
 * messaging service still receives for the signed-in account shows its notification.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void noDeviceRegistersAndAReceivedRequestPushNotifies() throws Exception {
        try (SocialTests app = new SocialTests()) {
            String me = app.signIn("Deniz");
            // The gate's push flag being false is what ties this build to registering no device,
            // so it is asserted before anything else.
            assertFalse(app.service().gate().push);
            Application application = app.activity().getApplication();
            // Grants the notification permission on the shadow application before the message
            // arrives, so the count below does not depend on the permission default.
            shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            // Pausing and stopping the launcher puts the app in the background, the state a push
            // normally arrives in.
            app.launcher.pause().stop();
            // The data fields are a version "v", the frame type "request", "to" set to the
            // signed-in id, and the sender's id and name.
            Bundle data = new Bundle();
            data.putString("v", "1");
            data.putString("type", "request");
            data.putString("to", me);
            data.putString("sender", "710000000000000099");
            data.putString("name", "Bo");
            // onMessageReceived is called directly on the built service, in place of delivery by
            // Firebase.
            Robolectric.buildService(ProjectsMessagingService.class).get().onMessageReceived(new RemoteMessage(data));
            NotificationManager nm = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
            // await idles the main looper between tries for up to ten seconds, since the
            // notification may be posted later.
            SocialTests.await(() -> shadowOf(nm).getAllNotifications().size() == 1, "the request notification");
            assertEquals(false, app.server.pushRegistered(me));
        }
    }
}
