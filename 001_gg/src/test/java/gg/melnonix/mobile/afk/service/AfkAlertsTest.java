/*
 * Starts one bot through AfkApp under Robolectric, with notification permission granted, and waits
 * for it to be in game before each test. The tests then act on the server side and read back what
 * the app posted: the running notification with its count, per-account alerts tagged by account
 * and kind, a battery stop with its own alert, and the tapped alert's intent. That intent passes
 * through AfkOpenActivity to the launcher and ends on the bot's console.
 */
package gg.melnonix.mobile.afk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.BatteryManager;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.afk.AfkApp;
import gg.melnonix.mobile.afk.api.AfkAccount;
import gg.melnonix.mobile.afk.api.AfkReason;
import gg.melnonix.mobile.afk.api.AfkState;
import gg.melnonix.mobile.afk.ui.AfkConsoleFragment;

import net.telvira.pojavlaunch.LauncherActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What the bots tell the player while the app is away: the running notification, alerts, a stop for a low battery, and a tap that opens the bot's console. */
@RunWith(RobolectricTestRunner.class)
public class AfkAlertsTest {
    private AfkApp afk;
    private NotificationManager notifications;
    private AfkAccount one;

    @Before
    public void setUp() throws Exception {
        afk = new AfkApp();
        // Granted before launch so the app can post its notifications, which the tests read back
        // from the shadow NotificationManager.
        shadowOf(afk.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notifications = afk.app.getSystemService(NotificationManager.class);
        one = afk.account("Bot_1");
        afk.launch();
        assertTrue(afk.afk().start(one.id).ok());
        afk.await(() -> afk.afk().status(one.id).state == AfkState.IN_GAME, "Bot_1 in game");
    }

    @After
    public void tearDown() throws Exception {
        afk.close();
    }

    /**
     * All alerts share one id and are told apart by a tag made of "afk:", the account id and the
     * kind, for example afk:<id>:MENTION.
     */
    private Notification alert(String kind) {
        return shadowOf(notifications).getNotification("afk:" + one.id + ":" + kind, AfkNotifications.ID_ALERT);
    }

    private static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void chatAndRefusalsAreNotified() throws Exception {
        afk.await(() -> {
            // Waits until the running notification's text equals the plural for one bot in game,
            // so text still showing an earlier state keeps the loop polling.
            Notification running = shadowOf(notifications).getNotification(AfkNotifications.ID_RUNNING);
            return running != null && afk.app.getResources().getQuantityString(R.plurals.projects_afk_notify_in_game, 1, 1)
                    .equals(String.valueOf(running.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }, "the running notification");

        afk.server.whisper("Alex", "Bot_1", "psst");
        afk.await(() -> alert("PRIVATE_MESSAGE") != null, "the private message alert");
        assertEquals(afk.app.getString(R.string.projects_afk_alert_private, "Bot_1"), title(alert("PRIVATE_MESSAGE")));
        // This is plain chat, not a whisper: naming the bot raises the separate MENTION alert.
        afk.server.chat("Alex", "where is Bot_1?");
        afk.await(() -> alert("MENTION") != null, "the mention alert");

        afk.server.kick("Bot_1", "multiplayer.disconnect.banned");
        afk.await(() -> alert("STOPPED") != null, "the stop alert");
        assertEquals(afk.app.getString(R.string.projects_afk_alert_stopped, "Bot_1"), title(alert("STOPPED")));
    }

    @Test
    public void aLowBatteryStopsTheBotsAndSaysSo() {
        // A level of 15 on a scale of 100 is 15 per cent, which the test expects to be low enough
        // for the app to stop the running bot.
        afk.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 15).putExtra(BatteryManager.EXTRA_SCALE, 100));
        afk.await(() -> afk.afk().status(one.id).state == AfkState.STOPPED, "the bot stopped");
        assertEquals(AfkReason.BATTERY_LOW, afk.afk().status(one.id).reason);
        // The stop also takes the bot off the server, not just out of its status.
        afk.await(() -> afk.server.players().isEmpty(), "the bot off the server");
        // The battery alert belongs to no account, so its tag is afk:phone instead of one with an
        // account id.
        Notification told = shadowOf(notifications).getNotification("afk:phone", AfkNotifications.ID_ALERT);
        assertEquals(afk.app.getString(R.string.projects_afk_alert_battery),
                String.valueOf(told.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    @Test
    public void anAlertsTapOpensTheBotsConsole() throws Exception {
        afk.server.whisper("Alex", "Bot_1", "psst");
        afk.await(() -> alert("PRIVATE_MESSAGE") != null, "the private message alert");
        // The launcher is paused and stopped so that the tap has to bring it back through a new
        // intent.
        afk.launcher.pause().stop();

        // The saved intent is what the alert's PendingIntent would start on a tap.
        Intent tap = shadowOf(alert("PRIVATE_MESSAGE").contentIntent).getSavedIntent();
        AfkOpenActivity open = Robolectric.buildActivity(AfkOpenActivity.class, tap).setup().get();
        // AfkOpenActivity shows nothing itself: it finishes at once and forwards to
        // LauncherActivity.
        assertTrue(open.isFinishing());
        Intent up = shadowOf(open).getNextStartedActivity();
        assertNotNull(up);
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());

        // The forwarded intent is delivered to the stopped launcher, and pump runs before the
        // check so that the fragment switch has happened when afk.shown() is read.
        afk.launcher.newIntent(up).restart().start().resume();
        afk.pump();
        assertTrue(afk.shown() instanceof AfkConsoleFragment);
        // The account id reaches the console fragment through its arguments under this key.
        assertEquals(one.id, afk.shown().requireArguments().getString("gg.melnonix.mobile.afk.ACCOUNT"));
    }
}
