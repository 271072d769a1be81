/*
 * Tests the live console of a cloud account that setup has already started. console() opens the
 * account, enters the console and waits for the join line, so each test starts with the stream
 * flowing. One test sends a plain line and then a password-like line. The password-like line must
 * show the sealed notice before sending, reach the game as typed, and appear neither in the
 * recorded frames nor in the console. The other test opens the export sheet, picks share and
 * checks the shared file's URI authority.
 */
package gg.melnonix.mobile.cloud;

import static gg.melnonix.mobile.cloud.CloudTestBed.described;
import static gg.melnonix.mobile.cloud.CloudTestBed.input;
import static gg.melnonix.mobile.cloud.CloudTestBed.sheet;
import static gg.melnonix.mobile.cloud.CloudTestBed.string;
import static gg.melnonix.mobile.cloud.CloudTestBed.tap;
import static gg.melnonix.mobile.cloud.CloudTestBed.text;
import static gg.melnonix.mobile.cloud.CloudTestBed.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import gg.melnonix.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The live console: lines as they come, a line sent (a password-like one sealed), an export shared. */
@RunWith(RobolectricTestRunner.class)
public class CloudConsoleTest {
    private CloudTestBed bed;
    private String acct;

    @Before
    public void setUp() throws Exception {
        bed = new CloudTestBed();
        acct = bed.cloud.addAccount(bed.user, "Mira_afk", "play.example.net", "plain");
        bed.start(acct);
    }

    @After
    public void tearDown() throws Exception {
        bed.close();
    }

    private View console() {
        bed.openAccount("Mira_afk");
        // door opens the console sub-screen from the account page by its label.
        View console = bed.door(string(R.string.projects_cloud_console));
        // Waiting for the join line means the stream is attached, so lines said after this point
        // arrive live.
        until(() -> text(console, "Mira_afk joined the game") != null);
        return console;
    }

    @Test
    public void linesArriveLiveAndSentLinesReachTheGameWithPasswordsSealed() {
        View console = console();
        bed.cloud.say(acct, "Steve: anyone selling diamonds?", "Steve");
        until(() -> text(console, "anyone selling diamonds?") != null);

        input(console, string(R.string.projects_cloud_console_input)).setText("hello all");
        // The send control is found by its content description, not by visible text.
        described(console, string(R.string.projects_cloud_console_send)).performClick();
        until(() -> bed.cloud.received.contains("hello all"));
        // The field empties once the send is answered.
        until(() -> input(console, string(R.string.projects_cloud_console_input)).getText().length() == 0);

        input(console, string(R.string.projects_cloud_console_input)).setText("/login hunter2");
        // The sealed notice appears as soon as the field holds a login-like line, before anything
        // is sent.
        until(() -> text(console, string(R.string.projects_cloud_console_sealed)) != null);
        described(console, string(R.string.projects_cloud_console_send)).performClick();
        // received holds what the fake cloud delivered to the game side as plain text, while
        // frames holds what crossed the wire.
        until(() -> bed.cloud.received.contains("/login hunter2"));
        // The words went sealed: nothing on the wire or in the console shows them.
        assertFalse(bed.cloud.frames.toString().contains("hunter2"));
        until(() -> text(console, "hunter2") == null);
    }

    @Test
    public void exportSharesTheLastHourAsAFile() {
        View console = console();
        described(console, string(R.string.projects_feat_console_export_open)).performClick();
        CloudTestBed.settle();
        tap(sheet(), string(R.string.projects_feat_console_share));
        // peek waits without taking the intent, and the next line then takes it.
        until(() -> shadowOf(bed.launcher).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(bed.launcher).getNextStartedActivity();
        // The share goes through a chooser that wraps the send intent, and the stream URI inside
        // must come from the app's share provider.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("gg.melnonix.mobile.projects.share", file.getAuthority());
    }
}
