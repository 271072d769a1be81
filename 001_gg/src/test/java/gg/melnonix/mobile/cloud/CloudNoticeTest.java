/*
 * Checks how service notices reach the owner, on an account created on the "plus" plan. One test
 * feeds an approval push to ProjectsMessagingService, finds the resulting system notification,
 * follows its tap into the approvals page and rejects the approval from its action button. Another
 * test has the service raise an approval and then a stop while the social socket is live, and
 * expects each as a banner. The third test changes notification settings through the fleet page
 * and checks them in the service's record.
 */
package gg.melnonix.mobile.cloud;

import static gg.melnonix.mobile.cloud.CloudTestBed.string;
import static gg.melnonix.mobile.cloud.CloudTestBed.tap;
import static gg.melnonix.mobile.cloud.CloudTestBed.text;
import static gg.melnonix.mobile.cloud.CloudTestBed.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.ui.PlusApprovalsFragment;
import gg.melnonix.mobile.social.ProjectsMessagingService;
import gg.melnonix.mobile.social.SocialOpenActivity;
import gg.melnonix.mobile.social.SocialService;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Notices from the service: the notification settings, an approval's notification rejected from its button, and the notices the service tells on the social socket shown as banners. */
@RunWith(RobolectricTestRunner.class)
public class CloudNoticeTest {
    private CloudTestBed bed;
    private String acct;

    @Before
    public void setUp() throws Exception {
        bed = new CloudTestBed();
        acct = bed.cloud.addAccount(bed.user, "Mira_afk", "play.example.net", "plus");
    }

    @After
    public void tearDown() throws Exception {
        bed.close();
    }

    @Test
    public void anApprovalPushIsNotifiedAndItsRejectButtonDecides() throws Exception {
        // addApproval returns the deal id; it is used both to build the push payload and to read
        // the decision back later.
        String deal = bed.cloud.addApproval(acct, "minecraft:diamond", 64, 2560, "Steve");
        // The owner allowed notifications when the app asked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        bed.openFleet();
        Bundle data = new Bundle();
        // The push fields are copied into a Bundle because RemoteMessage is built from one.
        for (Map.Entry<String, String> e : bed.cloud.approvalPush(acct, deal).entrySet()) data.putString(e.getKey(), e.getValue());
        // The messaging service as Firebase hands it a message (its own start needs Play services).
        Robolectric.buildService(ProjectsMessagingService.class).get().onMessageReceived(new RemoteMessage(data));

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = null;
        // Of all posted notifications, the one whose title names the approval for this account is
        // kept; if several match, the last one wins.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (string(R.string.projects_cloud_notice_approval, "Mira_afk")
                    .equals(n.extras.getString(Notification.EXTRA_TITLE))) shown = n;
        }
        assertNotNull(shown);
        // The notification's first action must be reject; the test later fires it through
        // actions[0].
        assertEquals(string(R.string.projects_cloud_reject), shown.actions[0].title.toString());

        // A tap on the notification comes back to the launcher at the account's approvals.
        shown.contentIntent.send();
        // The content intent started an activity; its intent is taken from the shadow application
        // and replayed into SocialOpenActivity.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(SocialOpenActivity.class, open).setup();
        // The launcher is paused and resumed so it runs its resume step again, after which it
        // should show this account's approvals.
        bed.controller.pause().resume();
        until(() -> bed.shown() instanceof PlusApprovalsFragment
                && text(bed.shown().requireView(), "Steve ·") != null);

        // Firing the reject action must reach the service, which records the approval as rejected.
        shown.actions[0].actionIntent.send();
        until(() -> "rejected".equals(bed.cloud.approval(acct, deal).get("state").getAsString()));
    }

    @Test
    public void anApprovalAndAStopAreToldOnTheSocialSocketAsBanners() throws Exception {
        bed.friendsOn();
        bed.launch();
        bed.controller.windowFocusChanged(true);
        // The approval is created only after the socket is live, while the app is connected.
        until(() -> SocialService.get(bed.launcher).socketLive());
        bed.cloud.addApproval(acct, "minecraft:diamond", 64, 2560, "Steve");
        until(() -> bed.said(string(R.string.projects_cloud_notice_approval, "Mira_afk")));
        // Stopping the account with a wrong-password cause; the banner text combines the account
        // name with that cause's words.
        bed.cloud.hold(acct, "cause", "wrongPassword");
        until(() -> bed.said(string(R.string.projects_cloud_notice_stopped, "Mira_afk",
                string(R.string.projects_cloud_cause_wrongPassword))));
    }

    @Test
    public void notificationSettingsAndQuietHoursAreKeptByTheService() {
        // The fleet page must list the notifications entry before bed.door can open it.
        View fleet = bed.openFleet();
        until(() -> text(fleet, string(R.string.projects_cloud_notifications)) != null);
        View page = bed.door(string(R.string.projects_cloud_notifications));
        until(() -> text(page, string(R.string.projects_cloud_notify_stopped)) != null);
        tap(page, string(R.string.projects_cloud_notify_stopped));
        // Switching the stopped notice off must be saved by the service as false.
        until(() -> !bed.cloud.notifySettings(bed.user).getAsJsonObject("events").get("stopped").getAsBoolean());
        tap(bed.shown().requireView(), string(R.string.projects_cloud_notify_quiet));
        until(() -> bed.cloud.notifySettings(bed.user).getAsJsonObject("quiet").get("enabled").getAsBoolean());
        // Saving quiet hours must not bring the stopped notice back on.
        assertFalse(bed.cloud.notifySettings(bed.user).getAsJsonObject("events").get("stopped").getAsBoolean());
    }
}
