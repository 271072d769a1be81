/*
 * Two Robolectric tests drive the movement page and the auto-fishing page against a CloudTestBed
 * whose service records the account's position and automation state. Each test writes its
 * feature's setting before it starts the account, then opens the page with bed.door and uses until
 * to wait for screen text or service state. The movement test steps one block, jumps to a typed
 * coordinate and asks to follow a player who is not nearby. The fishing test pauses and resumes,
 * and checks both the service state and the button label each time.
 */
package gg.melnonix.mobile.cloud;

import static gg.melnonix.mobile.cloud.CloudTestBed.input;
import static gg.melnonix.mobile.cloud.CloudTestBed.string;
import static gg.melnonix.mobile.cloud.CloudTestBed.tap;
import static gg.melnonix.mobile.cloud.CloudTestBed.text;
import static gg.melnonix.mobile.cloud.CloudTestBed.until;
import static org.junit.Assert.assertArrayEquals;

import android.view.View;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.movement.CloudMovementFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Moving an account in game from the phone, and automatic fishing with pause and resume. */
@RunWith(RobolectricTestRunner.class)
public class CloudMovementTest {
    private CloudTestBed bed;
    private String acct;

    @Before
    public void setUp() throws Exception {
        bed = new CloudTestBed();
        acct = bed.cloud.addAccount(bed.user, "Mira_afk", "play.example.net", "plain");
    }

    @After
    public void tearDown() throws Exception {
        bed.close();
    }

    @Test
    public void stepsAndWalksMoveTheAccountAndAFarPlayerIsSaid() throws Exception {
        // The setting is written before start, so the session begins with movement already
        // enabled.
        bed.cloud.setting(acct, "movement", true);
        bed.start(acct);
        bed.openAccount("Mira_afk");
        bed.door(string(R.string.projects_feat_movement));
        // Positions are shown as x, y and z separated by two spaces; the account starts at 100,
        // 64, -20.
        until(() -> bed.shown() instanceof CloudMovementFragment && text(bed.shown().requireView(), "100  64  -20") != null);
        tap(bed.shown().requireView(), string(R.string.projects_feat_move_north));
        // One step north lowers z by one, from -20 to -21.
        until(() -> text(bed.shown().requireView(), "100  64  -21") != null);

        View page = bed.shown().requireView();
        // The x field is found by the text it currently shows, 100. Going to 110 keeps y at 64 and
        // the z of -21 left by the step.
        input(page, "100").setText("110");
        tap(page, string(R.string.projects_feat_move_goto));
        until(() -> bed.cloud.position(acct)[0] == 110);
        assertArrayEquals(new int[]{110, 64, -21}, bed.cloud.position(acct));

        View now = bed.shown().requireView();
        // The player-name field is the one whose text is still empty.
        input(now, "").setText("Steve");
        tap(now, string(R.string.projects_feat_move_follow));
        // The page reports that the named player is not near.
        until(() -> text(bed.shown().requireView(), string(R.string.projects_feat_move_not_near_named, "Steve")) != null);
    }

    @Test
    public void fishingIsWatchedPausedAndResumed() throws Exception {
        bed.cloud.setting(acct, "fishing", true);
        bed.start(acct);
        bed.openAccount("Mira_afk");
        bed.door(string(R.string.projects_auto_fishing_tab));
        until(() -> text(bed.shown().requireView(), string(R.string.projects_auto_fishing_wait)) != null);
        tap(bed.shown().requireView(), string(R.string.projects_auto_pause));
        // Both the service's automation state and the button label must change, so the wait covers
        // the whole round trip.
        until(() -> "paused".equals(bed.cloud.autoState(acct, "fishing"))
                && text(bed.shown().requireView(), string(R.string.projects_auto_resume)) != null);
        tap(bed.shown().requireView(), string(R.string.projects_auto_resume));
        // Resume puts the state back to "on" and the button back to pause.
        until(() -> "on".equals(bed.cloud.autoState(acct, "fishing"))
                && text(bed.shown().requireView(), string(R.string.projects_auto_pause)) != null);
    }
}
