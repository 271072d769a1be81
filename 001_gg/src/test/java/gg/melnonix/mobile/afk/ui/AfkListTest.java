/*
 * Exercises the AFK list through the launcher's screens. It covers reaching the list from the main
 * menu, adding an account with a login command, editing its address and login line, removing it
 * after a confirmation, and the debug file that shows the menu button when the remote feature flag
 * is off. The first three tests read both the screen and the afk() API, so a UI action must be
 * stored and not only drawn. On the main menu the home row and the AFK button swap depending on
 * whether any account exists.
 */
package gg.melnonix.mobile.afk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import gg.melnonix.mobile.ProjectsContent;
import gg.melnonix.mobile.R;
import gg.melnonix.mobile.afk.AfkApp;
import gg.melnonix.mobile.afk.api.AfkAccount;

import java.io.File;
import java.util.Arrays;

import net.telvira.pojavlaunch.LauncherActivity;
import net.telvira.pojavlaunch.TestStorageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The AFK list from the main menu: the home row (also shown by the debug switch file), adding an account, editing it, removing it. */
@RunWith(RobolectricTestRunner.class)
public class AfkListTest {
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
    public void theHomeRowOpensTheListWhereAnAccountIsAdded() throws Exception {
        LauncherActivity home = afk.launch();
        // No accounts yet: the menu button stands in for the row.
        assertEquals(View.GONE, home.findViewById(R.id.projects_afk_row).getVisibility());
        // With no accounts, the menu button is the way in, and the list it opens shows its
        // empty-state title.
        afk.tap(home.findViewById(R.id.afk_button));
        assertTrue(afk.shown() instanceof AfkFragment);
        afk.view(R.string.projects_afk_ui_empty_title);

        afk.tap(R.string.projects_afk_ui_add);
        assertTrue(afk.shown() instanceof AfkEditFragment);
        afk.type(afk.app.getString(R.string.projects_afk_ui_name), "Bot_1");
        // The address field takes host and port as one string. The saved account below must have
        // them split into host and port.
        afk.type(afk.app.getString(R.string.projects_afk_ui_address), "127.0.0.1:" + afk.server.port());
        afk.tap(R.string.projects_afk_ui_login_add);
        // The add-login tap creates a field labelled by the numbered login-line string, here with
        // number 1.
        afk.type(afk.app.getString(R.string.projects_afk_ui_login_line, 1), "/login hunter22");
        afk.tap(R.string.projects_afk_ui_add);
        afk.await(() -> afk.shown() instanceof AfkFragment, "the list again");

        // The test started with no accounts, so get(0) is the one just added.
        AfkAccount saved = afk.afk().accounts().get(0);
        assertEquals("Bot_1", saved.name);
        assertEquals("127.0.0.1", saved.host);
        assertEquals(afk.server.port(), saved.port);
        afk.view("Bot_1");
        // The connect control is found by its label, connect text plus ": " plus the name, which
        // is what later tests tap.
        afk.view(afk.app.getString(R.string.projects_afk_ui_connect) + ": Bot_1");

        // Back on the main menu the row shows the account's line instead of the button.
        home.getOnBackPressedDispatcher().onBackPressed();
        afk.pump();
        assertEquals(View.VISIBLE, home.findViewById(R.id.projects_afk_row).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.afk_button).getVisibility());
        // With an account stored but none running, the row's line reads the none-running text.
        assertEquals(afk.app.getString(R.string.projects_afk_ui_home_none_running),
                ((TextView) home.findViewById(R.id.projects_afk_row_line)).getText().toString());
        afk.tap(home.findViewById(R.id.projects_afk_row));
        assertTrue(afk.shown() instanceof AfkFragment);
    }

    @Test
    public void anAccountsSettingsAreEdited() throws Exception {
        // The second argument seeds a login command. The edit screen shows it only after loading
        // it, which is why the line field is awaited below.
        AfkAccount account = afk.account("Bot_1", "/login hunter22");
        afk.launch();
        AfkUi.openList(afk.launcher.get());
        afk.pump();
        afk.longTap("Bot_1");
        afk.tap(R.string.projects_afk_ui_settings);
        assertTrue(afk.shown() instanceof AfkEditFragment);
        afk.await(() -> afk.find(afk.app.getString(R.string.projects_afk_ui_login_line, 1)) != null, "the sealed commands");
        // Port plus one makes the change visible in the stored account and cannot match the old
        // value.
        afk.type(afk.app.getString(R.string.projects_afk_ui_address), "127.0.0.1:" + (afk.server.port() + 1));
        afk.type(afk.app.getString(R.string.projects_afk_ui_login_line, 1), "/login hunter23");
        afk.tap(R.string.projects_afk_ui_save);
        afk.await(() -> afk.shown() instanceof AfkFragment, "the list again");

        assertEquals(afk.server.port() + 1, afk.afk().account(account.id).port);
        String[] commands = new String[1];
        // The stored commands are read back through edit, whose callback receives a draft holding
        // them. The callback may run later, so its result goes into a one-element array that is
        // then awaited.
        afk.afk().edit(account.id, draft -> commands[0] = String.join(",", draft.loginCommands));
        afk.await(() -> commands[0] != null, "the commands unsealed");
        // Splitting the joined string checks that there is exactly one command and that it is the
        // new one, not the old one kept beside it.
        assertEquals(Arrays.asList("/login hunter23"), Arrays.asList(commands[0].split(",")));
    }

    @Test
    public void anAccountIsRemovedAfterAsking() throws Exception {
        AfkAccount account = afk.account("Bot_1");
        afk.account("Bot_2");
        afk.launch();
        AfkUi.openList(afk.launcher.get());
        afk.pump();
        afk.longTap("Bot_1");
        afk.tap(R.string.projects_afk_ui_delete);
        afk.view(R.string.projects_afk_ui_remove_title, "Bot_1");
        afk.tap(R.string.projects_afk_ui_remove_confirm);

        // Removal must clear the account from the store and from the list, while the second
        // account stays.
        assertNull(afk.afk().account(account.id));
        assertEquals(1, afk.afk().accounts().size());
        assertNull(afk.find("Bot_1"));
        afk.view("Bot_2");
    }

    @Test
    public void theDebugFileShowsPhoneAfkWithTheRemoteFlagOff() throws Exception {
        // The phoneAfk feature is switched off in the published content and a refresh is forced.
        // The test waits until the current content shows the flag off, so the button's visibility
        // below can come only from the debug file.
        afk.content.config.getAsJsonObject("features").addProperty("phoneAfk", false);
        afk.content.publish();
        ProjectsContent.refresh(afk.app, true);
        afk.await(() -> !ProjectsContent.current().config.phoneAfkFeature, "the flag off");
        // An empty file with this name in the app's files directory is the debug switch.
        assertTrue(new File(afk.app.getFilesDir(), "projects-afk-debug-on").createNewFile());

        // The launcher is built from the intent that TestStorageActivity starts, as an icon launch
        // would be, so the start-up path that reads the debug file runs.
        Intent icon = shadowOf(Robolectric.buildActivity(TestStorageActivity.class).setup().get()).getNextStartedActivity();
        afk.launcher = Robolectric.buildActivity(LauncherActivity.class, icon).setup();
        // Lets background work finish before the button's visibility is read.
        AfkApp.idle();
        assertEquals(View.VISIBLE, afk.launcher.get().findViewById(R.id.afk_button).getVisibility());
    }
}
