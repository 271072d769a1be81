/*
 * Drives the front screen end to end under Robolectric, using the servers and helpers it inherits
 * from PocketLauncherBase; each test seeds servers.api and servers.patch before calling open. A
 * good login is expected to restore files, write game settings and hand off to MainActivity,
 * passing the session in intent extras. Closing the game then returns to the front screen and ends
 * the session on the server. Repair, cancel and a recreated screen must each stop before that
 * hand-off. Each kind of server refusal must show its own dialog and never reach the session call.
 */
package net.lannovan.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.telvira.pojavlaunch.Logger;
import net.telvira.pojavlaunch.MainActivity;
import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lwjgl.glfw.CallbackBridge;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.lannovan.LannovanServers;

/** Play, repair and cancel from the LannoVan screen, and the server's refusals of a login. */
@RunWith(RobolectricTestRunner.class)
public class PocketPlayTest extends PocketLauncherBase {

    /**
     * Encodes as UTF-8, the encoding the assertions on Tools.read results rely on when they
     * compare file contents with the seeded text.
     */
    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void logInAndPlayRunsTheGameWithTheSession() throws Exception {
        // The account, two patch files and a content entry that names one resource pack give the
        // run something to log in with, download and enable.
        servers.api.addAccount("Somchai", "secret123");
        servers.patch.put("mods/lannovan-core.jar", bytes("core mod"));
        servers.patch.put("resourcepacks/lannovan.zip", bytes("server pack"));
        JsonArray packs = new JsonArray();
        packs.add("lannovan.zip");
        // Only the bare file name is listed; the options check below expects the launcher to add
        // the "file/" prefix itself.
        servers.api.content.add("resourcePacks", packs);
        PocketLauncherActivity launcher = open(null);

        logIn(launcher, "Somchai", "secret123");
        // Logging in must run the whole launch and start exactly the game activity, with the
        // player, ticket, server address and a non-empty token passed as extras.
        Intent game = awaitStarted(launcher);
        assertEquals(MainActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("fabric-loader-0.16.9-1.21.1", game.getStringExtra("intent_version"));
        assertEquals("Somchai", game.getStringExtra(GameSession.EXTRA_PLAYER));
        assertEquals(servers.api.ticketOf("Somchai"), game.getStringExtra(GameSession.EXTRA_TICKET));
        // The game is pointed at the loopback address on the ping server's port, so quick-join and
        // the status ping reach the same server.
        assertEquals("127.0.0.1:" + LannovanServers.PING_PORT, game.getStringExtra(GameSession.EXTRA_SERVER));
        assertFalse(game.getStringExtra(GameSession.EXTRA_TOKEN).isEmpty());
        // The front screen finishes once it has handed off, so the game's end has to start it
        // again (checked further down).
        assertTrue(launcher.isFinishing());

        File gameDir = new File(Tools.DIR_GAME_HOME, "lannovan");
        String options = Tools.read(new File(gameDir, "options.txt"));
        // Each setting is matched with its trailing newline, so a value that is only a prefix such
        // as "renderDistance:60" would fail.
        assertTrue(options, options.contains("lang:th_th\n"));
        assertTrue(options, options.contains("renderDistance:6\n"));
        // The seeded "lannovan.zip" must appear as "file/lannovan.zip", after the two entries the
        // launcher always lists first.
        assertTrue(options, options.contains("resourcePacks:[\"vanilla\",\"fabric\",\"file/lannovan.zip\"]\n"));
        assertEquals("core mod", Tools.read(new File(gameDir, "mods/lannovan-core.jar")));
        assertTrue(new File(gameDir, "servers.dat").isFile());
        assertTrue(new File(Tools.CTRLMAP_PATH, "lannovan.json").isFile());
        // A non-empty download list shows the runtime was fetched during this run.
        assertFalse(servers.runtime.downloads.isEmpty());

        // A copy-on-write list, because the listener is called from the game's threads while this
        // thread streams over the lines.
        List<String> log = new CopyOnWriteArrayList<>();
        Logger.eventLogListener listener = log::add;
        Logger.addLogListener(listener);
        try {
            // The activity is built from the exact intent the launcher produced, so the extras
            // checked above are the ones the game reads.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, game).setup().get();
            await(CallbackBridge::isGrabbing, "the game's window");
            // The launcher's hand-off fills these static lists; the game arguments must be exactly
            // the quick-join flag followed by the same address.
            assertEquals(Arrays.asList("--quickPlayMultiplayer", "127.0.0.1:" + LannovanServers.PING_PORT), Tools.LANNOVAN_EXTRA_GAME_ARGS);
            assertTrue(Tools.LANNOVAN_EXTRA_JVM_ARGS.contains("-XX:+DisableAttachMechanism"));
            // Once the game has read the ticket, it must be gone from the intent, so a recreated
            // activity cannot use it again.
            assertFalse(activity.getIntent().hasExtra(GameSession.EXTRA_TICKET));
            assertTrue(log.stream().anyMatch(line -> line.contains("Connecting to 127.0.0.1:" + LannovanServers.PING_PORT)));

            // Asking the window to close must be accepted, and the game's end must start the front
            // screen again.
            assertTrue(CallbackBridge.nativeRequestClose());
            assertEquals(PocketLauncherActivity.class.getName(), awaitStarted(activity).getComponent().getClassName());
            assertEquals("", servers.api.ticketOf("Somchai")); // the game's end ended the session
        } finally {
            // Removed in finally so that a failed assertion still unregisters the listener before
            // the next test.
            Logger.removeLogListener(listener);
        }
    }

    @Test
    public void repairRestoresTheFilesWithoutLoggingIn() throws Exception {
        // Repair is seeded with one changed mod and one pack the patch server does not know, to
        // check both restoring and moving aside.
        servers.patch.put("mods/lannovan-core.jar", bytes("core mod"));
        File gameDir = new File(Tools.DIR_GAME_HOME, "lannovan");
        new File(gameDir, "mods").mkdirs();
        new File(gameDir, "resourcepacks").mkdirs();
        Files.write(new File(gameDir, "mods/lannovan-core.jar").toPath(), bytes("tampered"));
        Files.write(new File(gameDir, "resourcepacks/xray.zip").toPath(), bytes("unknown pack"));
        PocketLauncherActivity launcher = open(null);

        launcher.findViewById(R.id.pd_repair).performClick();
        // Waiting on the completion toast rather than a fixed delay, because repair runs off the
        // main thread.
        await(() -> "ตรวจสอบไฟล์เรียบร้อย ✓".equals(ShadowToast.getTextOfLatestToast()), "the repair");
        assertEquals("core mod", Tools.read(new File(gameDir, "mods/lannovan-core.jar")));
        // The unknown pack is moved into blocked-resourcepacks, not deleted, and a toast names it.
        assertTrue(new File(gameDir, "blocked-resourcepacks/xray.zip").isFile());
        assertTrue(ShadowToast.showedToast(launcher.getString(R.string.lannovan_packs_moved, "xray.zip")));
        // Repair must work without an account: no login call, no activity started, and the screen
        // stays open.
        assertFalse(servers.api.calls.contains("login"));
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void repairKeepsTheValidFilesOfAFolderNamedWithASlash() throws Exception {
        servers.patch.put("mods/lannovan-core.jar", bytes("core mod"));
        // The managed folder is given as "mods/" with a trailing slash; the valid jar already on
        // disk must come through the repair with its contents unchanged.
        servers.patch.managedDirs.add("mods/");
        File gameDir = new File(Tools.DIR_GAME_HOME, "lannovan");
        new File(gameDir, "mods").mkdirs();
        Files.write(new File(gameDir, "mods/lannovan-core.jar").toPath(), bytes("core mod"));
        PocketLauncherActivity launcher = open(null);

        launcher.findViewById(R.id.pd_repair).performClick();
        await(() -> "ตรวจสอบไฟล์เรียบร้อย ✓".equals(ShadowToast.getTextOfLatestToast()), "the repair");
        assertEquals("core mod", Tools.read(new File(gameDir, "mods/lannovan-core.jar")));
    }

    @Test
    public void cancelStopsTheRun() throws Exception {
        servers.api.addAccount("Somchai", "secret123");
        PocketLauncherActivity launcher = open(null);

        logIn(launcher, "Somchai", "secret123");
        // The progress box is visible right after logIn, which shows the run is still under way
        // when cancel is pressed.
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.pd_progress_box).getVisibility());
        launcher.findViewById(R.id.pd_cancel).performClick();
        await(() -> "ยกเลิกแล้ว".equals(ShadowToast.getTextOfLatestToast()), "the cancellation");
        assertEquals(View.GONE, launcher.findViewById(R.id.pd_progress_box).getVisibility());
        assertTrue(launcher.findViewById(R.id.pd_play).isEnabled());
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertFalse(servers.api.calls.contains("session"));
    }

    @Test
    public void aScreenRecreatedDuringARunEndsTheRun() throws Exception {
        servers.api.addAccount("Somchai", "secret123");
        ActivityController<PocketLauncherActivity> screen = Robolectric.buildActivity(PocketLauncherActivity.class).setup();
        PocketLauncherActivity turned = screen.get();

        logIn(turned, "Somchai", "secret123");
        // The run is looked up as the live thread with the launcher's thread name; get() throws if
        // none exists, failing the test.
        Thread run = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("lannovan-launch")).findFirst().get();
        // Recreating the activity stands in for a rotation; the run tied to the old instance must
        // then end.
        screen.recreate(); // the phone turned during the run
        await(() -> !run.isAlive(), "the run to end");
        // Flushes work the dying run posted to the main looper, so a late activity start would
        // show up in the next check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(turned).getNextStartedActivity());
        assertFalse(servers.api.calls.contains("session"));
    }

    @Test
    public void theServerRefusesWrongPasswordsBansMaintenanceAndOldLaunchers() throws Exception {
        servers.api.addAccount("Somchai", "secret123");
        PocketLauncherActivity launcher = open(null);

        logIn(launcher, "Somchai", "wrong-password");
        Dialog wrong = awaitDialog(null);
        assertEquals(launcher.getString(R.string.lannovan_error_title), title(wrong));
        assertEquals("ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง", message(wrong));
        wrong.dismiss();

        // A ban whose last argument is 0 is expected to read as permanent; the live-change test
        // uses a nonzero value and expects the opposite.
        servers.api.ban("Somchai", "ใช้โปรแกรมโกง", "B-17", 0);
        logIn(launcher, "Somchai", "secret123");
        Dialog ban = awaitDialog(wrong);
        assertEquals(launcher.getString(R.string.lannovan_ban_title), title(ban));
        assertTrue(message(ban).contains("ใช้โปรแกรมโกง"));
        assertTrue(message(ban).contains("B-17"));
        assertTrue(message(ban).contains(launcher.getString(R.string.lannovan_ban_forever)));
        ban.dismiss();

        // Each refusal is cleared before the next is set, so every login meets exactly one
        // refusal.
        servers.api.unban("Somchai");
        servers.api.maintenance(true, "ปิดปรับปรุงถึงเที่ยง");
        logIn(launcher, "Somchai", "secret123");
        Dialog maintenance = awaitDialog(ban);
        assertEquals(launcher.getString(R.string.lannovan_maint_title), title(maintenance));
        assertEquals("ปิดปรับปรุงถึงเที่ยง", message(maintenance));
        maintenance.dismiss();

        servers.api.maintenance(false, "");
        servers.api.requireLauncher("1.0.2", "https://lannovan.example/download");
        logIn(launcher, "Somchai", "secret123");
        AlertDialog update = (AlertDialog) awaitDialog(maintenance);
        assertEquals(launcher.getString(R.string.lannovan_update_title), title(update));
        assertTrue(message(update).contains("1.0.2"));
        // The update dialog's positive button must open the download address in a view intent.
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent browser = awaitStarted(launcher);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://lannovan.example/download"), browser.getData());
        // Across all four refusals the session call is never reached.
        assertFalse(servers.api.calls.contains("session"));
    }
}
