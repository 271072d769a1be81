/*
 * Hands three crew plans to PlanAlarms with one crew marked quiet, then checks the first alarm's
 * time. It then fires a ring through ReminderReceiver and checks how many notifications appear and
 * when the next alarm falls. Plan times are epoch seconds, while alarm trigger times are
 * milliseconds, hence the multiplications by 1000.
 */
package gg.melnonix.mobile.reminders;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Crew plans the social sync hands over: an alarm ten minutes ahead, a ring that notifies, silence for a quiet crew. */
@RunWith(RobolectricTestRunner.class)
public class CrewPlanReminderTest {

    /**
     * Delivers the ring intent straight to a new ReminderReceiver, then polls for up to 10 seconds
     * until an alarm is scheduled again. It waits 200 ms more before the caller counts
     * notifications.
     */
    private static void ring(Application app) throws Exception {
        new ReminderReceiver().onReceive(app, new Intent("gg.melnonix.mobile.reminders.PLAN_RING"));
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm() == null
                && System.currentTimeMillis() < end) Thread.sleep(20);
        Thread.sleep(200);
    }

    @Test
    public void aCrewPlanRingsOnceAndAQuietCrewStaysSilent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        long now = System.currentTimeMillis() / 1000;
        Map<String, PlanReminders.Item> plans = new HashMap<>();
        plans.put("p1", new PlanReminders.Item("p1", "c1", "Builders", now + 3600, now + 7200, null));
        // p2 and p3 start LEAD_SECONDS + 2 seconds from now, so their reminder falls due 2 seconds
        // from now; p1 starts an hour out.
        plans.put("p2", new PlanReminders.Item("p2", "c2", "Quiet ones", now + PlanReminders.LEAD_SECONDS + 2, now + 3600, null));
        plans.put("p3", new PlanReminders.Item("p3", "c3", "Miners", now + PlanReminders.LEAD_SECONDS + 2, now + 3600, null));
        // Crew c2 is quiet until a day from now, which covers p2's time, so only p3 of the two due
        // plans may notify.
        PlanAlarms.setQuiet(app, new PlanReminders.Quiet(false, 0, Collections.singletonMap("c2", now + 86400)));
        PlanAlarms.sync(app, plans, now);

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm rings ten minutes before the nearest plans.
        assertEquals((now + 2) * 1000, alarm.getTriggerAtMs());
        // Sleeps past the 2-second trigger so both near plans are due when the ring is delivered.
        Thread.sleep(2500);

        ring(app);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Only the due plan of the crew that is not quiet rings; the later plan waits for its own alarm.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // The next alarm then belongs to p1: its start of now + 3600 seconds minus LEAD_SECONDS,
        // converted to milliseconds.
        assertEquals((now + 3600 - PlanReminders.LEAD_SECONDS) * 1000,
                alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }
}
