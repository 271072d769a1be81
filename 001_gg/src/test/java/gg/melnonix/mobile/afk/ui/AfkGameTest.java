/*
 * Covers an account that is both selected in the launcher and running as a bot. Setup saves a
 * launcher account named Tester and makes it the current profile. It then registers a bot under
 * that name, waits until the bot is in game and only then launches the home activity, so each test
 * starts with the bot online and notifications granted. The tests check the bot mark in the
 * account chip's drop-down, the question before Play that stops the bot, and the bot's return once
 * the game process is gone.
 */
package gg.melnonix.mobile.afk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.view.View;

import com.telvira.mcgui.mcAccountSpinner;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.afk.AfkApp;
import gg.melnonix.mobile.afk.api.AfkAccount;
import gg.melnonix.mobile.afk.api.AfkState;
import gg.melnonix.mobile.join.ProjectsJoin;

import java.util.Collections;

import net.telvira.pojavlaunch.LauncherActivity;
import net.telvira.pojavlaunch.PojavProfile;
import net.telvira.pojavlaunch.value.MinecraftAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher's own account running as a bot: its mark on the account chip, the question before Play, the bot back after the game. */
@RunWith(RobolectricTestRunner.class)
public class AfkGameTest {
    private AfkApp afk;
    private AfkAccount bot;
    private LauncherActivity home;

    @Before
    public void setUp() throws Exception {
        afk = new AfkApp();
        // Notification permission is granted up front so the bot's start is not held back by a
        // permission request.
        shadowOf(afk.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MinecraftAccount account = new MinecraftAccount();
        account.username = "Tester";
        account.save();
        PojavProfile.setCurrentProfile(afk.app, "Tester");
        bot = afk.account("Tester");
        assertTrue(afk.afk().start(bot.id).ok());
        afk.await(() -> afk.afk().status(bot.id).state == AfkState.IN_GAME, "the bot in game");
        home = afk.launch();
    }

    @After
    public void tearDown() throws Exception {
        afk.close();
    }

    /**
     * Counts the server's join events for Tester. A count of 2 proves a second real join after a
     * stop, which a status flag alone would not show.
     */
    private long joins() {
        return afk.server.events.stream().filter("Tester: joined"::equals).count();
    }

    @Test
    public void theAccountChipMarksTheAccountRunningAsABot() {
        mcAccountSpinner chip = home.findViewById(R.id.account_spinner);
        assertEquals("Tester", chip.getSelectedAccount().username);
        // Starts at index 1, skipping entry 0, and steps forward until the item equals "Tester".
        // The loop has no bound of its own, so the name must be in the adapter.
        int position = 1;
        while (!"Tester".equals(chip.getAdapter().getItem(position))) position++;
        // The bot mark lives on the drop-down row, not on the collapsed chip, so that row is built
        // directly through getDropDownView.
        View row = chip.getAdapter().getDropDownView(position, null, chip);
        assertEquals(View.VISIBLE, row.findViewById(R.id.projects_account_row_afk).getVisibility());
    }

    @Test
    public void playAsksFirstAndStopsTheBotForTheGame() {
        home.findViewById(R.id.play_button).performClick();
        // The guard dialog's title is formatted with the account name, so the question names the
        // bot it is about to stop.
        afk.view(R.string.projects_afk_ui_guard_title, "Tester");
        View stop = afk.find(afk.app.getString(R.string.projects_afk_ui_guard_stop));
        assertTrue(stop.performClick());
        // Choosing stop must not cancel the launch: the join is still busy while the bot leaves
        // the server.
        assertTrue("the join goes on", ProjectsJoin.isBusy());
        afk.await(() -> !afk.server.players().contains("Tester"), "the bot off the server");
        assertEquals(AfkState.STOPPED, afk.afk().status(bot.id).state);
    }

    @Test
    public void theLauncherBringsTheBotBackAfterTheGame() {
        // The bot is stopped through stopForGame before the game process is faked, so the
        // launcher's return path has a bot to bring back.
        afk.afk().stopForGame(bot.id);
        afk.await(() -> !afk.server.players().contains("Tester"), "the bot off the server");
        // The shadow ActivityManager lists a process named after the package with a ":game"
        // suffix, so the launcher sees the game as still running.
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo(
                afk.app.getPackageName() + ":game", 4321, null);
        shadowOf(afk.app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(game));

        // Shown while the game still runs: the bot waits.
        afk.launcher.pause().stop().restart().start().resume();
        afk.pump();
        // Checked straight after a pump rather than awaited: the state must stay STOPPED for as
        // long as the game process is listed.
        assertEquals(AfkState.STOPPED, afk.afk().status(bot.id).state);

        // With the process list emptied, the next return to the front is expected to restart the
        // bot. Two join events confirm a real rejoin.
        shadowOf(afk.app.getSystemService(ActivityManager.class)).setProcesses(Collections.emptyList());
        // The full pause, stop, restart, start, resume cycle brings the launcher back to the
        // front, the moment at which it looks at the running processes.
        afk.launcher.pause().stop().restart().start().resume();
        afk.await(() -> joins() == 2 && afk.afk().status(bot.id).state == AfkState.IN_GAME, "the bot back in game");
    }
}
