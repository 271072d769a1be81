package gg.melnonix.mobile.cloud;

import static gg.melnonix.mobile.cloud.CloudTestBed.input;
import static gg.melnonix.mobile.cloud.CloudTestBed.sheet;
import static gg.melnonix.mobile.cloud.CloudTestBed.string;
import static gg.melnonix.mobile.cloud.CloudTestBed.tap;
import static gg.melnonix.mobile.cloud.CloudTestBed.text;
import static gg.melnonix.mobile.cloud.CloudTestBed.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.gson.JsonObject;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.ui.CloudSettingsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account settings editor: fields, rows and switches saved against the revision, secrets sealed, the server-change limit. */
@RunWith(RobolectricTestRunner.class)
public class CloudSettingsTest {
    private CloudTestBed bed;
    private String acct;

    @Before
    public void setUp() throws Exception {
        bed = new CloudTestBed();
        // The starting name and host are also the lookup keys for their inputs later, since
        // input() matches a field by its exact current text.
        acct = bed.cloud.addAccount(bed.user, "Mira_afk", "play.example.net", "plain");
    }

    @After
    public void tearDown() throws Exception {
        bed.close();
    }

    /**
     * Lands on the account's settings screen and checks the fragment type, so every later lookup
     * searches that screen and not the account page.
     */
    private View settings() {
        bed.openAccount("Mira_afk");
        View page = bed.door(string(R.string.projects_cloud_settings));
        assertTrue(bed.shown() instanceof CloudSettingsFragment);
        return page;
    }

    @Test
    public void aRenameAndALoginCommandAreSavedWithTheCommandSealed() {
        View page = settings();
        View bar = page.findViewById(R.id.projects_cloud_bottom);
        // The bottom bar with save stays hidden while nothing differs from what was loaded.
        assertEquals(View.GONE, bar.getVisibility());
        input(page, "Mira_afk").setText("Mira_new");
        assertEquals(View.VISIBLE, bar.getVisibility());
        tap(page, string(R.string.projects_cloud_edit_add_command));
        // The command sheet's field is found by its hint; the command typed into it carries a
        // password.
        input(sheet(), "/spawn").setText("/login hunter2");
        tap(sheet(), string(R.string.projects_cloud_settings_done));
        tap(page, string(R.string.projects_cloud_settings_save));
        until(() -> "Mira_new".equals(bed.cloud.account(acct).get("name").getAsString()));
        JsonObject row = bed.cloud.account(acct).getAsJsonObject("config").getAsJsonArray("commands").get(0).getAsJsonObject();
        assertTrue(row.get("secret").getAsBoolean());
        // The stored row is only flagged secret and holds no plain text, so the command never sits
        // readable in the config.
        assertTrue(!row.has("text"));

        // The saved secret comes back only through a one-off key of this phone.
        View saved = bed.shown().requireView();
        until(() -> text(saved, "/login") != null);
        tap(saved, text(saved, "/login").getText().toString());
        tap(sheet(), string(R.string.projects_cloud_secret_show));
        // The revealed field shows the whole command again, password included.
        until(() -> input(sheet(), "/login hunter2") != null);
    }

    @Test
    public void fishingIsSwitchedOnAndSaved() {
        View page = settings();
        // tap() climbs from the label to its nearest clickable parent, which flips the fishing
        // switch.
        tap(page, string(R.string.projects_auto_fishing_name));
        tap(page, string(R.string.projects_cloud_settings_save));
        // Before the save the config may have no fishing object, so has() is checked first to keep
        // getAsJsonObject from returning null.
        until(() -> bed.cloud.account(acct).getAsJsonObject("config").has("fishing")
                && bed.cloud.account(acct).getAsJsonObject("config").getAsJsonObject("fishing").get("enabled").getAsBoolean());
    }

    @Test
    public void aFourthServerChangeInAnHourIsRefused() throws Exception {
        // A separate client with a no-op log line handler, acting as another device of the same
        // owner.
        CloudApi api = new CloudApi(bed.cloud.base(), "test", line -> { });
        // Three moves, one, two, then back to the starting host, spend the hour's allowance while
        // leaving the host the screen will load unchanged.
        for (String host : new String[] {"one.example.net", "two.example.net", "play.example.net"}) {
            JsonObject server = new JsonObject();
            server.addProperty("host", host);
            JsonObject move = new JsonObject();
            move.add("server", server);
            // Each patch first fetches the current revision, so none of the three is refused as a
            // conflict.
            api.patchAccount(bed.token, acct, api.account(bed.token, acct).rev, move);
        }
        View page = settings();
        input(page, "play.example.net").setText("four.example.net");
        tap(page, string(R.string.projects_cloud_settings_save));
        until(() -> text(bed.shown().requireView(), string(R.string.projects_cloud_issue_change_limit)) != null);
        // The refused fourth change leaves the host from the last accepted move.
        assertEquals("play.example.net", bed.cloud.account(acct).getAsJsonObject("server").get("host").getAsString());
    }

    @Test
    public void aSaveOverAChangeMadeElsewhereShowsTheConflict() throws Exception {
        // The screen loads the account before the outside rename, so it holds a revision that is
        // about to go stale.
        View page = settings();
        CloudApi api = new CloudApi(bed.cloud.base(), "test", line -> { });
        JsonObject rename = new JsonObject();
        rename.addProperty("name", "Elsewhere");
        api.patchAccount(bed.token, acct, api.account(bed.token, acct).rev, rename);
        input(page, "Mira_afk").setText("Mira_new");
        tap(page, string(R.string.projects_cloud_settings_save));
        until(() -> text(bed.shown().requireView(), string(R.string.projects_cloud_settings_conflict)) != null);
        // The outside rename is kept, and the screen's save over the old revision is not applied.
        assertEquals("Elsewhere", bed.cloud.account(acct).get("name").getAsString());
    }
}
