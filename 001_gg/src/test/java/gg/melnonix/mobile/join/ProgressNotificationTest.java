/*
 * Reports a modpack install through ProgressLayout and follows the ProgressService it starts, step
 * by step. No service is started before any task exists, and a service intent is started once
 * progress is set. The service then shows a foreground notification with the title, the percentage
 * and an intent that opens the app, and it stops itself after the task is cleared. Robolectric
 * does not run started services on its own, so the test builds the service from the captured
 * intent and delivers the start command itself.
 */
package gg.melnonix.mobile.join;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.telvira.mcgui.ProgressLayout;

import gg.melnonix.mobile.R;

import java.time.Duration;

import net.telvira.pojavlaunch.TestStorageActivity;
import net.telvira.pojavlaunch.services.ProgressService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** A pack install reported through ProgressLayout starts the foreground progress notice, which opens the app and goes once the task ends. */
@RunWith(RobolectricTestRunner.class)
public class ProgressNotificationTest {

    @Test
    public void aPackInstallShowsInTheProgressNotification() {
        Application app = RuntimeEnvironment.getApplication();
        // No task, no service.
        assertNull(shadowOf(app).getNextStartedService());

        // Sets progress 40 with the string's two format arguments, 2f and 5f; the same arguments
        // rebuild the expected notification title below.
        ProgressLayout.setProgress(ProgressLayout.INSTALL_MODPACK, 40, R.string.projects_mods_downloading, 2f, 5f);
        assertTrue(ProgressLayout.hasProcesses());
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(ProgressService.class.getName(), started.getComponent().getClassName());

        // startCommand(0, 1) delivers flags 0 and start id 1 to the service built from the
        // captured intent.
        ServiceController<ProgressService> service = Robolectric.buildService(ProgressService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Notification notice = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.projects_mods_downloading, 2f, 5f),
                notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(40, notice.extras.getInt(Notification.EXTRA_PROGRESS));
        // A tap opens the app as its launcher icon does.
        assertEquals(TestStorageActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());

        ProgressLayout.clearProgress(ProgressLayout.INSTALL_MODPACK);
        // Four seconds of main-looper time pass after clearing, so a stop posted with a delay of
        // up to four seconds has run before isStoppedBySelf is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
