package net.lannovan.launcher;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.extra.ExtraCore;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.core.GameFiles;
import stubs.lannovan.LannovanServers;

/** The LannoVan screen as Android starts it, against the loopback stand-ins of its API, patch host, runtime and game files. */
abstract class PocketLauncherBase {
    LannovanServers servers;
    GameFiles files;

    @Before
    public void startServers() throws Exception {
        // The ports are fixed by the asset: another build's test may hold them for a moment.
        for (long end = System.currentTimeMillis() + 120_000; servers == null; ) {
            try {
                servers = new LannovanServers();
            } catch (java.net.BindException busy) {
                if (System.currentTimeMillis() > end) throw busy;
                Thread.sleep(250);
            }
        }
        files = new GameFiles();
        files.publish("1.21.1");
        files.pointLauncherHere();
        System.setProperty("lannovan.runtimeBase", servers.runtimeBase());
        // a version list from an earlier test names that test's server
        ExtraCore.removeValue("release_table");
    }

    @After
    public void stopServers() throws Exception {
        servers.close();
        files.close();
        ExtraCore.removeValue("release_table");
        // the game's process ends with the game; here the next test's game runs in this one
        Tools.LANNOVAN_EXTRA_GAME_ARGS = new ArrayList<>();
        Tools.LANNOVAN_EXTRA_JVM_ARGS = new ArrayList<>();
    }

    static PocketLauncherActivity open(Intent intent) {
        return Robolectric.buildActivity(PocketLauncherActivity.class, intent).setup().get();
    }

    static void await(BooleanSupplier done, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Lets the screen's timers run as if that much time went by. */
    static void elapse(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void logIn(Activity activity, String name, String password) {
        ((EditText) activity.findViewById(R.id.pd_username)).setText(name);
        ((EditText) activity.findViewById(R.id.pd_password)).setText(password);
        activity.findViewById(R.id.pd_play).performClick();
    }

    static Intent awaitStarted(Activity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, "a started activity");
        return started[0];
    }

    /** Waits for a dialog other than {@code previous} to show, and returns it. */
    static Dialog awaitDialog(Dialog previous) throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != previous
                && ShadowDialog.getLatestDialog().isShowing(), "a dialog");
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    static String title(Dialog dialog) {
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertNotNull(title);
        return title.getText().toString();
    }

    static String message(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }
}
