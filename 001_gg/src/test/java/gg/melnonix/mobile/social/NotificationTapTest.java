/*
 * Robolectric test that puts the app in the background, has a friend request arrive through the
 * test server, and waits until the request's notification exists with a content intent. The intent
 * saved in that notification is then used to start SocialOpenActivity. When the main activity
 * comes back, it must show the friends hub.
 */
package gg.melnonix.mobile.social;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import gg.melnonix.mobile.social.ui.SocialFragment;

import net.telvira.pojavlaunch.fragments.MainMenuFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A friend request arrives while the app is in the background; tapping its notification opens the friends hub. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTapTest {

    @Test
    public void tappingARequestNotificationOpensTheFriendsHub() throws Exception {
        try (SocialTests app = new SocialTests()) {
            String me = app.signIn("Deniz");
            Application application = app.activity().getApplication();
            // Grants the notification permission so the notification can be posted.
            shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            // Going back from the friends hub leaves the main menu on screen.
            app.activity().getOnBackPressedDispatcher().onBackPressed();
            SocialTests.idle();
            assertTrue(app.shown() instanceof MainMenuFragment);
            // Pausing and stopping the main activity puts the app in the background before the
            // request arrives.
            app.launcher.pause().stop();
            String bo = app.server.addUser("Bo");
            app.server.request(bo, me);
            NotificationManager nm = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification[] note = new Notification[1];
            // Waits until a notification exists and has a content intent, saving it in the array
            // because the lambda cannot assign a local variable.
            SocialTests.await(() -> !shadowOf(nm).getAllNotifications().isEmpty()
                    && (note[0] = shadowOf(nm).getAllNotifications().get(0)).contentIntent != null, "the request's notification");
            // Starts SocialOpenActivity with the intent the notification would send when tapped.
            Robolectric.buildActivity(SocialOpenActivity.class, shadowOf(note[0].contentIntent).getSavedIntent()).setup();
            // Bringing the main activity back must show the friends hub instead of the main menu.
            app.launcher.restart().resume();
            SocialTests.idle();
            assertTrue(app.shown() instanceof SocialFragment);
        }
    }
}
