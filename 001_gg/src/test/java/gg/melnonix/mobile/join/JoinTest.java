package gg.melnonix.mobile.join;

import static gg.melnonix.mobile.HomeStandIns.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import gg.melnonix.mobile.HomeStandIns;
import gg.melnonix.mobile.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.telvira.pojavlaunch.LauncherActivity;
import net.telvira.pojavlaunch.MainActivity;
import net.telvira.pojavlaunch.PojavProfile;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.value.MinecraftAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.core.GameFiles;
import stubs.home.HomeMirrors;

/** Play on the Projects profile: the signed pack synced into its instance, the loader, servers.dat, then the game; a forged pack file stops it. */
@RunWith(RobolectricTestRunner.class)
public class JoinTest {
    private HomeMirrors mirrors;
    private GameFiles games;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        mirrors = new HomeMirrors();
        games = new GameFiles();
        games.publish("1.21.4");
        games.pointLauncherHere();
        HomeStandIns.pointAt(app, mirrors);
        // The loader installer is reached through a posted notification, which the loader-switch
        // test waits for.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MinecraftAccount account = new MinecraftAccount();
        account.username = "Tester";
        account.save();
        // The launch runs under this saved account as the current profile.
        PojavProfile.setCurrentProfile(app, "Tester");
    }

    @After
    public void tearDown() throws Exception {
        HomeStandIns.closeActivities();
        mirrors.close();
        games.close();
    }

    private LauncherActivity home() throws InterruptedException {
        LauncherActivity home = HomeStandIns.launcher(null);
        // News title text marks the home screen as loaded before play is pressed.
        await(() -> ((TextView) home.findViewById(R.id.projects_news_title)).getText().length() > 0, "the content");
        return home;
    }

    @Test
    public void playJoinsWithThePackInstalled() throws Exception {
        LauncherActivity home = home();
        home.findViewById(R.id.play_button).performClick();
        // A one-element array lets the polling lambda keep the intent it pulled.
        Intent[] game = new Intent[1];
        await(() -> (game[0] = shadowOf(home).getNextStartedActivity()) != null, "the game");
        assertEquals(MainActivity.class.getName(), game[0].getComponent().getClassName());
        // The version extra names the loader build joined to the game version, which is also the
        // version folder checked below.
        assertEquals("fabric-loader-0.16.9-1.21.4", game[0].getStringExtra(MainActivity.INTENT_MINECRAFT_VERSION));

        File instance = ProjectsProfile.gameDir();
        assertTrue(new File(instance, "mods/projects-core.jar").isFile());
        // An optional item that is off by default stays out.
        assertFalse(new File(instance, "mods/minimap.jar").exists());
        assertTrue(new File(instance, "config/projects.json").isFile());
        // servers.dat is read as ISO-8859-1 so each byte maps to one character, and the loopback
        // address served by the mirror must appear in it.
        assertTrue(new String(Files.readAllBytes(new File(instance, "servers.dat").toPath()), StandardCharsets.ISO_8859_1)
                .contains("127.0.0.1"));
        assertTrue(new File(Tools.DIR_HOME_VERSION, "fabric-loader-0.16.9-1.21.4/fabric-loader-0.16.9-1.21.4.json").isFile());
    }

    @Test
    public void aForgePackJoinsOnceItsInstallerRan() throws Exception {
        // The pack's manifest is edited in place, with its loader dependency swapped, and
        // published again so the mirror serves the changed manifest signed.
        JsonObject dependencies = mirrors.manifests.get("projects").getAsJsonObject("dependencies");
        dependencies.remove("fabric-loader");
        dependencies.addProperty("forge", "54.1.0");
        mirrors.publish();
        LauncherActivity home = home();
        home.findViewById(R.id.play_button).performClick();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The test waits for the notification with id 3 and takes its content intent to start the
        // installer.
        await(() -> shadowOf(notifications).getNotification(3) != null, "the installer's notification");
        Intent install = shadowOf(shadowOf(notifications).getNotification(3).contentIntent).getSavedIntent();
        // The installer activity is started by hand with that saved intent, as tapping the
        // notification would start it.
        MainActivity installer = Robolectric.buildActivity(MainActivity.class, install).setup().get();
        await(() -> installer.isFinishing(), "the installer's run");
        assertTrue(new File(Tools.DIR_HOME_VERSION, "1.21.4-forge-54.1.0/1.21.4-forge-54.1.0.json").isFile());

        // The second press finds the installed version and goes on to the game.
        home.findViewById(R.id.play_button).performClick();
        Intent[] game = new Intent[1];
        // Each poll takes the next started activity, so anything other than MainActivity is
        // consumed and skipped.
        await(() -> (game[0] = shadowOf(home).getNextStartedActivity()) != null
                && MainActivity.class.getName().equals(game[0].getComponent().getClassName()), "the game");
        assertEquals("1.21.4-forge-54.1.0", game[0].getStringExtra(MainActivity.INTENT_MINECRAFT_VERSION));
    }

    @Test
    public void aPackFileThatFailsItsHashStopsTheJoin() throws Exception {
        // The first download address of the pack's first file, with the mirror base stripped to
        // get the path the mirror serves it under.
        String core = mirrors.manifests.get("projects").getAsJsonArray("files").get(0).getAsJsonObject()
                .getAsJsonArray("downloads").get(0).getAsString().replace(mirrors.base(), "");
        assertTrue(core.endsWith("projects-core.jar"));
        // A jar with different contents, so its hash no longer matches the one the signed manifest
        // gives.
        mirrors.serve(core, HomeMirrors.modJar("projects-core", "forged"));
        LauncherActivity home = home();
        home.findViewById(R.id.play_button).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, "the failure");
        AlertDialog failure = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.projects_join_failed_title),
                ((TextView) failure.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The file that failed its check is not left in the mods folder.
        assertFalse(new File(ProjectsProfile.gameDir(), "mods/projects-core.jar").exists());
        Intent next;
        // Drains every activity started so far and checks that none of them is the game.
        while ((next = shadowOf(home).getNextStartedActivity()) != null) {
            assertFalse(MainActivity.class.getName().equals(next.getComponent().getClassName()));
        }
    }
}
