package ru.quaravel.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static ru.quaravel.client.VeilTests.await;

import android.content.Intent;
import android.view.ViewGroup;

import gg.melnonix.mobile.launch.LaunchCurtain;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import net.telvira.pojavlaunch.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Play: VeilActivity starts MainActivity with the QuaraVel version, which runs VeilRuntime.launch.
 * The bootstrap jar that this project builds is not the one VeilRuntime pins, so the launch stops there.
 */
@RunWith(RobolectricTestRunner.class)
public class VeilPlayTest extends VeilGameBase {
    private static final String PINNED_BOOTSTRAP = "9339db8d7d4b01833937f9d0c94823fbde66dc195cf998cbd2fdc78e38bd5672";

    @Before public void publishArchive() throws Exception {
        origin.publishArchive();
        java.lang.reflect.Field gameShown = LaunchCurtain.class.getDeclaredField("sGameShown");
        gameShown.setAccessible(true);
        gameShown.setBoolean(null, false); // a new game process, as for the launcher's own games
    }

    @Test public void playRunsTheQuaraVelProfileUntilThePinnedBootstrapRefusesTheBuiltJar() throws Exception {
        VeilActivity launcher = Robolectric.buildActivity(VeilActivity.class).setup().get();
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(launcher).getNextStartedActivity()) != null, "the game's activity");

        MainActivity game = Robolectric.buildActivity(MainActivity.class, started[0]).setup().get();
        ViewGroup content = game.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) assertFalse(content.getChildAt(i) instanceof LaunchCurtain); // Veil has its own boot overlay
        await(() -> log.stream().anyMatch(line -> line.startsWith("Error: the game did not start")), "the launch's end");
        assertEquals("Error: the game did not start: java.io.IOException: Android touch asset does not match the APK.",
                log.stream().filter(line -> line.startsWith("Error:")).findFirst().get());
        // The asset was copied out of the APK for the pin check.
        File seeded = new File(game.getCodeCacheDir(), PINNED_BOOTSTRAP + ".jar");
        try (InputStream asset = game.getAssets().open("veil/android-touch-bootstrap.jar")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(seeded.toPath()));
        }
    }
}
