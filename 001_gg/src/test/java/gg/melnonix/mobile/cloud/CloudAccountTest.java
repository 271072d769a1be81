/*
 * Tests one cloud account's page against the fake cloud held by CloudTestBed. Setup adds a
 * plain-tier account for the bed's user. Each test opens the page and drives one path. The first
 * starts and then stops the account while the state text changes. The second holds it with a
 * wrong-password cause, which offers a way into settings. The third moves a plus-tier account down
 * to plain after a confirming sheet. Checks poll with until because the page updates from the
 * cloud's replies.
 */
package gg.melnonix.mobile.cloud;

import static gg.melnonix.mobile.cloud.CloudTestBed.string;
import static gg.melnonix.mobile.cloud.CloudTestBed.tap;
import static gg.melnonix.mobile.cloud.CloudTestBed.text;
import static gg.melnonix.mobile.cloud.CloudTestBed.until;
import static org.junit.Assert.assertTrue;

import android.view.View;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.ui.CloudAccountFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One account's page: its state said in words, and the start and stop it offers. */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest {
    private CloudTestBed bed;
    private String acct;

    @Before
    public void setUp() throws Exception {
        bed = new CloudTestBed();
        // addAccount returns the cloud's id for the account, used to read and change its record
        // directly.
        acct = bed.cloud.addAccount(bed.user, "Mira_afk", "play.example.net", "plain");
    }

    @After
    public void tearDown() throws Exception {
        bed.close();
    }

    @Test
    public void startBringsTheAccountInGameAndStopLetsItGo() {
        View page = bed.openAccount("Mira_afk");
        assertTrue(bed.shown() instanceof CloudAccountFragment);
        tap(page, string(R.string.projects_cloud_start));
        until(() -> text(bed.shown().requireView(), string(R.string.projects_cloud_state_running_now)) != null);
        // Besides the wording, the account's record on the cloud must parse and count as in game.
        assertTrue(CloudStatus.inGame(CloudModel.Account.read(bed.cloud.account(acct))));
        tap(bed.shown().requireView(), string(R.string.projects_cloud_stop));
        until(() -> text(bed.shown().requireView(), string(R.string.projects_cloud_state_stopped)) != null);
    }

    @Test
    public void aStopForACauseOffersTheFixInSettings() {
        // The stop cause is set before the page opens, so the hint is there on first load.
        bed.cloud.hold(acct, "cause", "wrongPassword");
        View page = bed.openAccount("Mira_afk");
        until(() -> text(page, string(R.string.projects_cloud_hint_wrong_password)) != null);
        tap(page, string(R.string.projects_cloud_fix_password));
        until(() -> bed.shown() instanceof gg.melnonix.mobile.cloud.ui.CloudSettingsFragment);
    }

    @Test
    public void leavingPlusAsksFirstAndTurnsThePlainTimeUp() {
        String plus = bed.cloud.addAccount(bed.user, "Mira_plus", "play.example.net", "plus");
        View page = bed.openAccount("Mira_plus");
        until(() -> text(page, string(R.string.projects_plus_downgrade)) != null);
        tap(page, string(R.string.projects_plus_downgrade));
        until(() -> CloudTestBed.sheetShown());
        // The same label appears on the page and in the confirming sheet. This second tap is the
        // sheet's, and only it changes the tier.
        tap(CloudTestBed.sheet(), string(R.string.projects_plus_downgrade));
        until(() -> "plain".equals(bed.cloud.account(plus).get("tier").getAsString()));
    }
}
