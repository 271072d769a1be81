/*
 * Relaunches the launcher with a connect target in its intent, then checks that the game activity
 * starts and connects to that server, or that an unreadable target starts nothing. setUp publishes
 * the game files, hands the mirrors to HomeStandIns, grants notification permission, saves and
 * selects an account, and registers a listener that collects every logged line. tearDown removes
 * that listener so that lines from later tests are not collected. relaunch builds the intent with
 * the ProjectsRelaunch flag and the connect extra.
 */
package gg.melnonix.mobile.launch;

import static gg.melnonix.mobile.HomeStandIns.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import gg.melnonix.mobile.HomeStandIns;
import gg.melnonix.mobile.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.telvira.pojavlaunch.LauncherActivity;
import net.telvira.pojavlaunch.Logger;
import net.telvira.pojavlaunch.MainActivity;
import net.telvira.pojavlaunch.PojavProfile;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.value.MinecraftAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lwjgl.glfw.CallbackBridge;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.core.GameFiles;
import stubs.home.HomeMirrors;

/** A relaunch that carries a friend's server: the launcher joins, and the game starts connected to that server. */
@RunWith(RobolectricTestRunner.class)
public class FriendServerTest {
    private HomeMirrors mirrors;
    private GameFiles games;
    private Application app;
    /**
     * A CopyOnWriteArrayList lets logged lines be added while the test streams the list.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final Logger.eventLogListener listener = log::add;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        mirrors = new HomeMirrors();
        games = new GameFiles();
        games.publish("1.21.4");
        games.pointLauncherHere();
        HomeStandIns.pointAt(app, mirrors);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MinecraftAccount account = new MinecraftAccount();
        account.username = "Tester";
        account.save();
        PojavProfile.setCurrentProfile(app, "Tester");
        Logger.addLogListener(listener);
    }

    @After
    public void tearDown() throws Exception {
        HomeStandIns.closeActivities();
        Logger.removeLogListener(listener);
        mirrors.close();
        games.close();
    }

    private LauncherActivity relaunch(String connect) {
        return HomeStandIns.launcher(new Intent(app, LauncherActivity.class)
                .putExtra(ProjectsRelaunch.EXTRA, true).putExtra(ProjectsRelaunch.EXTRA_CONNECT, connect));
    }

    @Test
    public void theGameStartsConnectedToTheFriendsServer() throws Exception {
        // ConnectTarget.server(...).wire() turns the host and port into the string that the
        // relaunch extra carries.
        LauncherActivity home = relaunch(ConnectTarget.server("friend.host.example:25570").wire());
        Intent[] game = new Intent[1];
        // A one-element array lets the lambda keep the intent it found, since a lambda cannot
        // assign a local variable.
        await(() -> (game[0] = shadowOf(home).getNextStartedActivity()) != null, "the game");
        assertEquals(MainActivity.class.getName(), game[0].getComponent().getClassName());
        // The captured intent starts a real MainActivity, and CallbackBridge.isGrabbing turning
        // true is taken as the game's window being up.
        MainActivity running = Robolectric.buildActivity(MainActivity.class, game[0]).setup().get();
        await(CallbackBridge::isGrabbing, "the game's window");
        assertTrue(log.stream().anyMatch(line -> line.contains("Connecting to friend.host.example")));
        // joinTarget separates host and port with a space, so replacing that space with a colon
        // gives back "friend.host.example:25570".
        assertEquals("friend.host.example:25570", ProjectsLaunchHook.joinTarget().replace(" ", ":"));
        // Asking the game to close ends the run this test started.
        CallbackBridge.nativeRequestClose();
        // The game's end comes back here, not in a later test.
        await(() -> shadowOf(running).getNextStartedActivity() != null, "the game's end");
    }

    @Test
    public void anUnreadableTargetStartsNothing() throws Exception {
        LauncherActivity home = relaunch("not a server");
        await(() -> ((TextView) home.findViewById(R.id.projects_news_title)).getText().length() > 0, "the content");
        // Waits half a second after the content has loaded, so a launch that started late would
        // still be seen.
        Thread.sleep(500);
        assertNull(shadowOf(home).getNextStartedActivity());
        // takePending with the current time must return nothing, so the unreadable target was not
        // stored for later either.
        assertNull(ConnectTarget.takePending(LauncherPreferences.DEFAULT_PREF, System.currentTimeMillis()));
    }
}
