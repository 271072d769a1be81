/*
 * Follows one failed game into the next launch. After the first VeilActivity has started
 * something, the test runs the bootstrap jar from the app's asset through JREUtils.launchJavaVM
 * without a game folder. That run must exit with 1 and leave a failure record in VeilLogs. A
 * second VeilActivity then finishes preparation without starting anything and shows a status about
 * the previous error. Only a click on the button labelled Играть starts MainActivity, and the
 * click removes the game-failed file.
 */
package ru.quaravel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.quaravel.client.VeilTests.await;

import android.content.Intent;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import net.telvira.pojavlaunch.MainActivity;
import net.telvira.pojavlaunch.multirt.Runtime;
import net.telvira.pojavlaunch.utils.JREUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.quaravel.VeilUpdateServer;

/** Failure tracking: a Veil game that ends with an error is recorded, and the next start waits for the player. */
@RunWith(RobolectricTestRunner.class)
public class VeilFailureTest {
    private VeilUpdateServer origin;

    @Before public void setUp() throws Exception {
        VeilTests.resetActivityState();
        origin = VeilTests.origin();
        origin.publishArchive();
    }

    @After public void tearDown() throws Exception { origin.close(); }

    @Test public void failedGameIsRecordedAndTheNextStartWaitsForPlay() throws Throwable {
        VeilActivity first = Robolectric.buildActivity(VeilActivity.class).setup().get();
        // Waiting for the first start ensures its preparation has ended before the failing run.
        await(() -> shadowOf(first).getNextStartedActivity() != null, "the first start");
        // The game JVM runs the bootstrap from the app's asset; without its folder it stops with an error.
        File bootstrap = new File(first.getCacheDir(), "bootstrap.jar");
        // The asset is copied to a real file because the -cp argument needs a path.
        try (InputStream asset = first.getAssets().open("veil/android-touch-bootstrap.jar")) { Files.write(bootstrap.toPath(), asset.readAllBytes()); }
        // Only the class VeilMobileBootstrap is named on the command line, with no game folder, so
        // the bootstrap stops with exit code 1.
        int exit = JREUtils.launchJavaVM(first, new Runtime("Internal"), first.getCacheDir(),
                new ArrayList<>(Arrays.asList("-cp", bootstrap.getPath(), "VeilMobileBootstrap")), null);
        assertEquals(1, exit);
        assertTrue(VeilLogs.hasFailure(first));
        assertTrue(VeilLogs.read(first).contains("Лаунчер не передал папку игры."));

        VeilActivity next = Robolectric.buildActivity(VeilActivity.class).setup().get();
        await(() -> VeilTests.flag("ready") && !VeilTests.flag("preparing"), "the preparation");
        assertTrue(VeilTests.status(next).startsWith("Предыдущий запуск завершился ошибкой."));
        // Nothing is started on its own after a recorded failure.
        assertNull(shadowOf(next).getNextStartedActivity());
        VeilTests.button(next, "Играть").performClick();
        Intent game = shadowOf(next).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), game.getComponent().getClassName());
        // Starting the game through the button removes the failure marker file.
        assertFalse(new File(next.getFilesDir(), "game-failed").exists());
    }
}
