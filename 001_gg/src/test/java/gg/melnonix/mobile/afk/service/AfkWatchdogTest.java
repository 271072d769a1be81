/*
 * Reproduces the system ending the ":afk" process while a bot is in game. setUp starts the bot and
 * keeps the alarm it scheduled, then destroys the service and records a low-memory exit for the
 * old pid. Each test fires that alarm under a new pid. With the battery optimisation exemption the
 * bot rejoins; without it the app posts an end notice and the bot stays off the server.
 */
package gg.melnonix.mobile.afk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.ApplicationExitInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.PowerManager;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.afk.AfkApp;
import gg.melnonix.mobile.afk.api.AfkAccount;
import gg.melnonix.mobile.afk.api.AfkEnd;
import gg.melnonix.mobile.afk.api.AfkState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

/** The phone ends the ":afk" process while a bot runs; the watchdog's alarm brings AFK back, or tells the player. */
@RunWith(RobolectricTestRunner.class)
public class AfkWatchdogTest {
    private AfkApp afk;
    private ShadowAlarmManager.ScheduledAlarm watchdog;

    @Before
    public void setUp() throws Exception {
        afk = new AfkApp();
        shadowOf(afk.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // 4242 is the pid the exit record will name; the process after the alarm runs as 4243.
        ShadowProcess.setPid(4242);
        AfkAccount one = afk.account("Bot_1");
        afk.launch();
        assertTrue(afk.afk().start(one.id).ok());
        afk.await(() -> afk.afk().status(one.id).state == AfkState.IN_GAME, "Bot_1 in game");
        // A running bot is expected to have scheduled the watchdog alarm, and keeping it lets each
        // test fire it later.
        watchdog = shadowOf(afk.app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertNotNull(watchdog);

        // Low memory ends the process: the bot's connection goes with it, its record stays behind.
        afk.service.destroy();
        // Cleared so that nothing later reaches the destroyed service.
        afk.service = null;
        afk.await(() -> afk.server.events.contains("Bot_1: left"), "the bot gone");
        // The exit record names the ":afk" process and the old pid with a low-memory reason, which
        // is where the app learns why AFK ended.
        shadowOf(afk.app.getSystemService(ActivityManager.class))
                .addApplicationExitInfo(afk.app.getPackageName() + ":afk", 4242, ApplicationExitInfo.REASON_LOW_MEMORY, 0);
        // The ":afk" process that the alarm starts (Robolectric keeps granted permissions per pid).
        ShadowProcess.setPid(4243);
        shadowOf(afk.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() throws Exception {
        afk.close();
    }

    @Test
    public void withTheBatteryExemptionTheBotsComeBack() {
        // Only with this exemption is the alarm expected to bring the bots back rather than just
        // report the end.
        shadowOf(afk.app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(afk.app.getPackageName(), true);
        shadowOf(afk.app.getSystemService(AlarmManager.class)).fireAlarm(watchdog);
        // Two joins: the one in setUp and the rejoin after the alarm.
        afk.await(() -> afk.server.events.stream().filter("Bot_1: joined"::equals).count() == 2, "Bot_1 back");
        // The comeback closes the record: no end is left to show.
        assertNull(afk.afk().lastEnd());
    }

    @Test
    public void withoutItThePlayerIsToldWhy() {
        NotificationManager notifications = afk.app.getSystemService(NotificationManager.class);
        shadowOf(afk.app.getSystemService(AlarmManager.class)).fireAlarm(watchdog);
        afk.await(() -> shadowOf(notifications).getNotification("afk:end", AfkNotifications.ID_END) != null, "the end notice");
        Notification end = shadowOf(notifications).getNotification("afk:end", AfkNotifications.ID_END);
        assertEquals(afk.app.getString(R.string.projects_afk_end_title), end.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The recorded end takes its kind from the low-memory exit record.
        assertEquals(AfkEnd.Kind.LOW_MEMORY, afk.afk().lastEnd().kind);
        // Without the exemption nothing reconnects, so the server has no players.
        assertTrue(afk.server.players().isEmpty());
    }
}
