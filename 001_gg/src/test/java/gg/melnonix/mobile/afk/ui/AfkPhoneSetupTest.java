/*
 * Walks a bot's first start on a phone with notifications off and no battery exemption. Connecting
 * from the list first requests POST_NOTIFICATIONS. The test grants it through the shadows and
 * feeds the result back into the activity. A sheet then explains the battery exemption, and its
 * allow button fires the system request for this package. Once the shadow power manager reports
 * the exemption and the activity resumes, the sheet is gone and the row reads on. The
 * notifications row then opens the system's app notification settings.
 */
package gg.melnonix.mobile.afk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.afk.AfkApp;

import net.telvira.pojavlaunch.LauncherActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The phone set up for AFK from the list: notifications asked after the first start, then the battery exemption; the rows say what is on. */
@RunWith(RobolectricTestRunner.class)
public class AfkPhoneSetupTest {
    private AfkApp afk;

    @Before
    public void setUp() throws Exception {
        afk = new AfkApp();
    }

    @After
    public void tearDown() throws Exception {
        afk.close();
    }

    @Test
    public void theFirstStartAsksForNotificationsThenTheBatteryExemption() throws Exception {
        NotificationManager notifications = afk.app.getSystemService(NotificationManager.class);
        // Notifications start disabled, so the first connect has to ask for them.
        shadowOf(notifications).setNotificationsEnabled(false);
        afk.account("Bot_1");
        LauncherActivity home = afk.launch();
        AfkUi.openList(home);
        afk.pump();
        // Before any grant, the list shows the off state.
        assertTrue(afk.shows(afk.app.getString(R.string.projects_afk_ui_off)));

        afk.tap(afk.app.getString(R.string.projects_afk_ui_connect) + ": Bot_1");
        // The request made by the connect tap is read back from the activity's shadow; a null here
        // means nothing was asked.
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertNotNull(asked);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        // Robolectric does not answer a permission request on its own. The grant is set on the
        // shadow application and manager, then handed to onRequestPermissionsResult with the same
        // request code and a granted result.
        shadowOf(afk.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(notifications).setNotificationsEnabled(true);
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        afk.pump();

        // Next the battery exemption, in a sheet that leads to the system's question.
        afk.view(R.string.projects_afk_ui_battery_body);
        afk.tap(R.string.projects_afk_ui_allow);
        Intent system = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, system.getAction());
        // The data URI must name this app's package so the system asks about this app.
        assertEquals("package:" + afk.app.getPackageName(), system.getDataString());

        shadowOf(afk.app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(afk.app.getPackageName(), true);
        // A pause and resume lets the screen read the exemption again. Afterwards the allow button
        // is gone and the row reads on.
        afk.launcher.pause().resume();
        afk.pump();
        assertTrue(afk.find(afk.app.getString(R.string.projects_afk_ui_allow)) == null);
        afk.view(R.string.projects_afk_ui_on);

        // The notifications row opens the app's notification settings.
        afk.tap(R.string.projects_afk_ui_notifications);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
    }
}
