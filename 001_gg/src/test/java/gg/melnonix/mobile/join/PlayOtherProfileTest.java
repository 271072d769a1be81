/*
 * Drives the home screen through Play with a loader-based launcher profile selected, and checks
 * whether the mod-less offer dialog appears. setUp publishes a 1.21.4 game into GameFiles, hands
 * the HomeMirrors to HomeStandIns, then saves and selects a "Tester" account before any activity
 * opens. tearDown closes the activities before it closes the mirrors and the game files. homeOn
 * writes a "mine" profile with the given game directory, opens the launcher, waits for the home
 * content and selects that profile in the spinner. One test takes the offer and expects the
 * Projects key as currentProfile; the other gives the profile a mod jar and expects no offer and
 * "mine" kept.
 */
package gg.melnonix.mobile.join;

import static gg.melnonix.mobile.HomeStandIns.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telvira.mcgui.mcVersionSpinner;

import gg.melnonix.mobile.HomeStandIns;
import gg.melnonix.mobile.R;

import java.io.File;

import net.telvira.pojavlaunch.LauncherActivity;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.value.MinecraftAccount;
import net.telvira.pojavlaunch.PojavProfile;
import net.telvira.pojavlaunch.value.launcherprofiles.LauncherProfiles;
import net.telvira.pojavlaunch.value.launcherprofiles.MinecraftProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.core.GameFiles;
import stubs.home.HomeMirrors;

/** Play on a mod-less loader profile offers Projects instead; taking the offer makes Projects Play's choice. */
@RunWith(RobolectricTestRunner.class)
public class PlayOtherProfileTest {
    private HomeMirrors mirrors;
    private GameFiles games;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        mirrors = new HomeMirrors();
        games = new GameFiles();
        // The published version is the same one that ends the loader id homeOn writes,
        // "fabric-loader-0.16.9-1.21.4".
        games.publish("1.21.4");
        games.pointLauncherHere();
        HomeStandIns.pointAt(app, mirrors);
        // The account is saved first and then selected by its username, which is the name passed
        // to setCurrentProfile.
        MinecraftAccount account = new MinecraftAccount();
        account.username = "Tester";
        account.save();
        PojavProfile.setCurrentProfile(app, "Tester");
    }

    @After
    public void tearDown() throws Exception {
        HomeStandIns.closeActivities();
        mirrors.close();
        games.close();
    }

    private LauncherActivity homeOn(String gameDir) throws Exception {
        // Loading first makes the put below add to the profiles file as it stands. write()
        // persists the result before the launcher opens, so the spinner can resolve "mine".
        LauncherProfiles.load();
        MinecraftProfile mine = new MinecraftProfile();
        mine.name = "Mine";
        mine.lastVersionId = "fabric-loader-0.16.9-1.21.4";
        mine.gameDir = gameDir;
        LauncherProfiles.mainProfileJson.profiles.put("mine", mine);
        LauncherProfiles.write();
        LauncherActivity home = HomeStandIns.launcher(null);
        // Waits until the news title has text, so the spinner is read only after the home content
        // has loaded.
        await(() -> ((TextView) home.findViewById(R.id.projects_news_title)).getText().length() > 0, "the content");
        mcVersionSpinner spinner = home.findViewById(R.id.mc_version_spinner);
        // resolveProfileIndex maps the key "mine" to its row in the adapter. Idling the main
        // looper afterwards lets the selection's callbacks run before the caller presses Play.
        spinner.setProfileSelection(spinner.getProfileAdapter().resolveProfileIndex("mine"));
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    @Test
    public void aModlessLoaderProfileIsOfferedProjects() throws Exception {
        // No mods folder is created under this custom_instances path in this test, so the profile
        // has no mods of its own.
        LauncherActivity home = homeOn("./custom_instances/mine");
        home.findViewById(R.id.play_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.projects_modless_title),
                ((TextView) offer.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Pressing the positive button takes the offer, after which the stored currentProfile
        // preference must be the Projects key.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ProjectsProfile.KEY, LauncherPreferences.DEFAULT_PREF.getString("currentProfile", ""));
    }

    @Test
    public void aProfileWithItsOwnModsIsNotOffered() throws Exception {
        // A single empty jar in the profile's own mods folder under Tools.DIR_GAME_HOME is what
        // makes it modded. homeOn is given the matching ./custom_instances/modded path.
        File mods = new File(Tools.DIR_GAME_HOME, "custom_instances/modded/mods");
        mods.mkdirs();
        new File(mods, "own-mod.jar").createNewFile();
        LauncherActivity home = homeOn("./custom_instances/modded");
        home.findViewById(R.id.play_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Every shown dialog is checked: a dialog without an alert title passes, but none may
        // carry the mod-less offer's title.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            TextView title = shown.findViewById(androidx.appcompat.R.id.alertTitle);
            assertTrue(title == null || !app.getString(R.string.projects_modless_title).equals(title.getText().toString()));
        }
        // Without an offer, the choice stays on "mine".
        assertEquals("mine", LauncherPreferences.DEFAULT_PREF.getString("currentProfile", ""));
        // Play goes on with the profile's own game, whose loader isn't installed here: the launch ends within this test.
        await(() -> ShadowDialog.getLatestDialog() != null, "the launch's end");
    }
}
