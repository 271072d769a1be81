/*
 * Plays from the launcher's main menu through to a running game and back, on a fresh install.
 * setUp publishes one release, points the launcher at the game file server and clears process-wide
 * state that an earlier launch may have left. play() writes a profile for the latest release,
 * starts the launcher and waits for the version list before pressing Play. It then builds
 * MainActivity from the intent the launcher produced. The tests read the log lines collected by
 * the listener that setUp registers and tearDown removes.
 */
package net.telvira.pojavlaunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import gg.melnonix.mobile.accounts.OfflineAccounts;
import gg.melnonix.mobile.launch.LaunchCurtain;

import net.telvira.pojavlaunch.customcontrols.ControlLayout;
import net.telvira.pojavlaunch.extra.ExtraCore;
import net.telvira.pojavlaunch.authenticator.microsoft.MicrosoftBackgroundLogin;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.value.MinecraftAccount;
import net.telvira.pojavlaunch.value.launcherprofiles.LauncherProfiles;
import net.telvira.pojavlaunch.value.launcherprofiles.MinecraftProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lwjgl.glfw.CallbackBridge;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubs.core.GameFiles;
import stubs.core.SignIn;

/** Play on the main menu: game files from the stand-in server, MainActivity runs the stand-in game with the bundled runtime, its end returns to the launcher; a player without the game plays the demo. */
@RunWith(RobolectricTestRunner.class)
public class PlayProfileTest {
    /**
     * Rebuilt for every test in setUp and closed in tearDown.
     */
    private GameFiles server;
    /**
     * Copy-on-write, because the game's threads append to it while the test thread reads it.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final Logger.eventLogListener listener = log::add;

    @Before
    public void setUp() throws Exception {
        server = new GameFiles();
        server.publish("1.21.1");
        server.pointLauncherHere();
        // the process-wide state another test's launch may have left
        ExtraCore.removeValue("release_table");
        Tools.LANNOVAN_EXTRA_GAME_ARGS = new java.util.ArrayList<>();
        Tools.LANNOVAN_EXTRA_JVM_ARGS = new java.util.ArrayList<>();
        java.lang.reflect.Field gameShown = LaunchCurtain.class.getDeclaredField("sGameShown");
        gameShown.setAccessible(true);
        // The flag is static, so it is reset by reflection to let this test's game show its launch
        // curtain.
        gameShown.setBoolean(null, false); // each game process shows its launch curtain
        Logger.addLogListener(listener);
    }

    @After
    public void tearDown() throws Exception {
        Logger.removeLogListener(listener);
        server.close();
    }

    /**
     * Polls for up to 60 seconds, idling the main looper on each pass so work posted by background
     * threads runs, and sleeping 20 ms between checks.
     */
    private static void await(BooleanSupplier done, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Play on a new profile of the latest release as that account, from the launcher to the running game (on a fresh install: no runtime yet). */
    private MainActivity play(String account) throws Exception {
        // Selects the account by name before the profiles are loaded and the new profile is
        // written.
        PojavProfile.setCurrentProfile(RuntimeEnvironment.getApplication(), account);
        LauncherProfiles.load();
        MinecraftProfile profile = new MinecraftProfile();
        profile.name = "Play test";
        profile.lastVersionId = MinecraftProfile.LATEST_RELEASE;
        LauncherProfiles.mainProfileJson.profiles.put("play-test", profile);
        LauncherProfiles.write();
        // commit() writes synchronously, so the launcher built next sees play-test as the current
        // profile.
        LauncherPreferences.DEFAULT_PREF.edit().putString("currentProfile", "play-test").commit();

        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity launcher = controller.get();
        // The latest-release profile can only be resolved once the version list has been stored in
        // ExtraCore.
        await(() -> ExtraCore.getValue("release_table") != null, "the version list");
        launcher.findViewById(R.id.play_button).performClick();
        // A one-slot array lets the lambda store the started intent for use after the wait.
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(launcher).getNextStartedActivity()) != null, "the game's activity");
        assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("1.21.1", started[0].getStringExtra(MainActivity.INTENT_MINECRAFT_VERSION));
        // The game's jar is downloaded before the game activity starts.
        assertTrue(new File(Tools.DIR_HOME_VERSION, "1.21.1/1.21.1.jar").isFile());

        MainActivity game = Robolectric.buildActivity(MainActivity.class, started[0]).setup().get();
        await(CallbackBridge::isGrabbing, "the game's window");
        // The launcher is torn down once the game's window is up, so only the game activity
        // remains.
        controller.pause().stop().destroy();
        return game;
    }

    @Test
    public void playRunsTheGameAndComesBackToTheLauncher() throws Exception {
        MinecraftAccount account = new MinecraftAccount();
        account.username = "Tester";
        // Saving the account makes it available under the name that play() selects.
        account.save();
        MainActivity game = play("Tester");
        ControlLayout controls = game.findViewById(R.id.main_control_layout);
        assertTrue(controls.getButtonChildren().iterator().hasNext()); // the default layout, written from the assets
        assertNull(controls.getButtonChildren().iterator().next().getControlView().getBackground()); // its icon buttons wear the skin
        assertTrue(log.stream().anyMatch(line -> line.contains("Setting user: Tester")));
        // The UUID in the log must match the one OfflineAccounts derives from the name, with its
        // dashes removed.
        assertTrue(log.contains("[main/INFO]: Player UUID: " + OfflineAccounts.uuid("Tester").toString().replace("-", ""))); // the offline account's own
        assertFalse(log.stream().anyMatch(line -> line.contains("Playing the demo")));
        assertTrue(Tools.read(new File(Tools.DIR_GAME_NEW, "options.txt")).contains("lang:en_us\n")); // the default settings name the language as 1.21.1 reads it
        assertTrue(CallbackBridge.nativeRequestClose());
        Intent[] back = new Intent[1];
        await(() -> (back[0] = shadowOf(game).getNextStartedActivity()) != null, "the way back");
        assertEquals(LauncherActivity.class.getName(), back[0].getComponent().getClassName());
        // The game's normal end must return to the launcher with exit code 0 and finish the game
        // activity.
        assertEquals(0, back[0].getIntExtra("exitCode", -1));
        assertTrue(game.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("ProjectsCurtain").stream().anyMatch(line -> line.msg.startsWith("lifted ("))); // the launch curtain came and went
        assertNotNull(Tools.read(new File(Tools.DIR_GAME_HOME, "latestlog.txt")));
        assertTrue(Tools.read(new File(Tools.DIR_GAME_HOME, "latestlog.txt")).contains("Stopping!"));
    }

    @Test
    public void aSignedInPlayerWithoutTheGamePlaysTheDemo() throws Exception {
        try (SignIn service = new SignIn()) {
            service.pointLauncherHere();
            Object[] done = new Object[1];
            // The sign-in is done in the background; either callback fills done[0], so the wait
            // ends on success or failure, and the service is closed when the try block ends.
            new MicrosoftBackgroundLogin(false, service.addPlayer("Guest", false)).performLogin(step -> { }, a -> done[0] = a, e -> done[0] = e);
            await(() -> done[0] != null, "the sign-in");
        }
        MainActivity game = play("Player");
        // A player signed in without owning the game must be put into the demo.
        assertTrue(log.contains("[main/INFO]: Playing the demo"));
        assertTrue(CallbackBridge.nativeRequestClose());
        await(game::isFinishing, "the game's end");
    }
}
