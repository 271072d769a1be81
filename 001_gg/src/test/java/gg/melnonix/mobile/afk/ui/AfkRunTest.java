/*
 * Runs two bots from the AFK list against the fake server and follows each control in turn:
 * connect one, connect all, reconnect, stop one, stop all. Progress is read from server events and
 * the API's status. Join events are counted per name so a reconnect can be told from a bot that
 * simply stayed online. The test ends by requiring the background service to stop itself once no
 * bot runs.
 */
package gg.melnonix.mobile.afk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.afk.AfkApp;
import gg.melnonix.mobile.afk.api.AfkAccount;
import gg.melnonix.mobile.afk.api.AfkState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Bots run from the AFK list: start one, connect all, reconnect now, stop one, stop all. */
@RunWith(RobolectricTestRunner.class)
public class AfkRunTest {
    private AfkApp afk;

    @Before
    public void setUp() throws Exception {
        afk = new AfkApp();
    }

    @After
    public void tearDown() throws Exception {
        afk.close();
    }

    /**
     * Counts the server's join events for one name. It rises only on a real join, unlike the
     * status, which reads IN_GAME both before and after a reconnect.
     */
    private long joins(String name) {
        return afk.server.events.stream().filter((name + ": joined")::equals).count();
    }

    private AfkState state(AfkAccount account) {
        return afk.afk().status(account.id).state;
    }

    @Test
    public void botsStartReconnectAndStopFromTheList() throws Exception {
        AfkAccount one = afk.account("Bot_1", "/login hunter22");
        AfkAccount two = afk.account("Bot_2");
        afk.launch();
        AfkUi.openList(afk.launcher.get());
        afk.pump();

        afk.tap(afk.app.getString(R.string.projects_afk_ui_connect) + ": Bot_1");
        afk.await(() -> state(one) == AfkState.IN_GAME, "Bot_1 in game");
        // The seeded login command must reach the server after the join.
        afk.await(() -> afk.server.events.contains("Bot_1: /login hunter22"), "the login command");
        // Once the bot runs, its row's control is labelled stop instead of connect.
        afk.view(afk.app.getString(R.string.projects_afk_ui_stop) + ": Bot_1");

        afk.tap(R.string.projects_afk_ui_connect_all);
        afk.await(() -> state(two) == AfkState.IN_GAME, "Bot_2 in game");
        // Connect all must leave a running bot alone: the first bot still has exactly one join.
        assertEquals(1, joins("Bot_1"));

        afk.longTap("Bot_1");
        afk.tap(R.string.projects_afk_ui_reconnect);
        // A second join together with IN_GAME proves the reconnect left the server and came back.
        afk.await(() -> joins("Bot_1") == 2 && state(one) == AfkState.IN_GAME, "Bot_1 back in game");

        afk.tap(afk.app.getString(R.string.projects_afk_ui_stop) + ": Bot_1");
        afk.await(() -> !afk.server.players().contains("Bot_1"), "Bot_1 gone from the server");
        assertEquals(AfkState.STOPPED, state(one));
        // Stopping one bot must not touch the other.
        assertEquals(AfkState.IN_GAME, state(two));

        afk.tap(R.string.projects_afk_ui_stop_all);
        afk.await(() -> afk.server.players().isEmpty(), "every bot gone");
        assertEquals(AfkState.STOPPED, state(two));
        // The service must stop itself once the last bot is gone, and the API then counts zero
        // running.
        afk.await(() -> shadowOf(afk.service.get()).isStoppedBySelf(), "the service done");
        assertTrue(afk.afk().runningCount() == 0);
    }
}
