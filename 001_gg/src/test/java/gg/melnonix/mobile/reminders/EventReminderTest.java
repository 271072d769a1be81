/*
 * Tests the event bell on the home card against a HomeMirrors config whose first event is titled
 * "Build contest" and keyed "build-contest". home waits for that title, and startsAt reads the
 * event's start from the mirror config, so expected alarm times follow whatever the config holds.
 * The first test taps the bell and checks an exact alarm at the start minus EventReminders.LEAD_MS
 * with the ring action. It then takes that alarm off the shadow schedule and has a boot broadcast
 * arm it again. The second test turns notifications off and expects a dialog and no alarm. The
 * third adds two live events and checks which rows of the other-events dialog show a bell.
 */
package gg.melnonix.mobile.reminders;

import static gg.melnonix.mobile.HomeStandIns.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import gg.melnonix.mobile.HomeStandIns;
import gg.melnonix.mobile.R;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import net.telvira.pojavlaunch.LauncherActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import stubs.home.HomeMirrors;

/** The event bell on the home card: an exact alarm five minutes before the start, armed again after a reboot; refused without notifications; offered among the other events only before their start. */
@RunWith(RobolectricTestRunner.class)
public class EventReminderTest {
    private HomeMirrors mirrors;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        mirrors = new HomeMirrors();
        HomeStandIns.pointAt(app, mirrors);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() throws Exception {
        HomeStandIns.closeActivities();
        mirrors.close();
    }

    private LauncherActivity home() throws InterruptedException {
        LauncherActivity home = HomeStandIns.launcher(null);
        await(() -> "Build contest".equals(((TextView) home.findViewById(R.id.projects_event_title)).getText().toString()), "the event");
        return home;
    }

    /**
     * Parses the ISO-8601 startsAt text of the first config event into epoch milliseconds, the
     * unit of alarm trigger times.
     */
    private long startsAt() {
        return Instant.parse(mirrors.config.getAsJsonArray("events").get(0).getAsJsonObject().get("startsAt").getAsString()).toEpochMilli();
    }

    @Test
    public void theBellSetsAnExactAlarmThatABootArmsAgain() throws Exception {
        LauncherActivity home = home();
        home.findViewById(R.id.projects_event_bell).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Reminders.isSet(app, "build-contest"));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // getNextScheduledAlarm removes the alarm from the shadow's schedule, which is why the
        // peek after it finds none before the reboot.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(startsAt() - EventReminders.LEAD_MS, alarm.getTriggerAtMs());
        // The alarm's PendingIntent must carry the Reminders.ACTION_RING action, the intent the
        // receiver handles when the alarm fires.
        assertEquals(Reminders.ACTION_RING, shadowOf(alarm.operation).getSavedIntent().getAction());

        // Taken off the schedule above; a reboot arms it again.
        assertNull(alarms.peekNextScheduledAlarm());
        // The boot broadcast is handed to the receiver directly; the alarm appears some time
        // afterwards, so the test waits for it before comparing its time.
        new ReminderReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        await(() -> alarms.peekNextScheduledAlarm() != null, "the alarm armed again");
        assertEquals(startsAt() - EventReminders.LEAD_MS, alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void withNotificationsOffTheBellSetsNothing() throws Exception {
        // Notifications are disabled before the home screen opens, so the bell is tapped while
        // they are off.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        LauncherActivity home = home();
        home.findViewById(R.id.projects_event_bell).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Reminders.isSet(app, "build-contest"));
        AlertDialog off = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.projects_reminder_notifications_off_title),
                ((TextView) off.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Besides the reminder not being recorded as set, no alarm is scheduled either.
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }

    @Test
    public void amongTheOtherEventsOnlyOneNotYetLiveOffersABell() throws Exception {
        // Truncated to whole seconds so the instants written into the config below have no
        // fractional part.
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        for (String id : new String[] {"race", "quiz"}) {
            JsonObject live = new JsonObject();
            live.addProperty("id", id);
            live.addProperty("title", id);
            // Each added event started ten minutes ago and ends in an hour, so both are already
            // live.
            live.addProperty("startsAt", now.minusSeconds(600).toString());
            live.addProperty("endsAt", now.plusSeconds(3600).toString());
            mirrors.config.getAsJsonArray("events").add(live);
        }
        // The config is published after both events are added and before the launcher is opened.
        mirrors.publish();
        LauncherActivity home = HomeStandIns.launcher(null);
        await(() -> home.findViewById(R.id.projects_event).getVisibility() == View.VISIBLE
                && home.findViewById(R.id.projects_event_more).getVisibility() == View.VISIBLE, "the other events");
        home.findViewById(R.id.projects_event_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.projects_events_list);
        // The config now holds three events, and the dialog lists two of them.
        assertEquals(2, rows.getChildCount());
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Any row not titled "Build contest" is one of the two live events, whose bell must be
            // hidden; the Build contest row keeps its bell.
            boolean live = !"Build contest".equals(((TextView) row.findViewById(R.id.projects_event_row_title)).getText().toString());
            assertEquals(live ? View.GONE : View.VISIBLE, row.findViewById(R.id.projects_event_row_bell).getVisibility());
            // None of them opens an article or a page.
            assertEquals(View.GONE, row.findViewById(R.id.projects_event_row_caret).getVisibility());
        }
    }
}
