package ru.quaravel.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.quaravel.client.VeilTests.await;

import android.content.Intent;
import android.widget.Button;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.telvira.pojavlaunch.MainActivity;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.multirt.MultiRTUtils;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.value.launcherprofiles.LauncherProfiles;
import net.telvira.pojavlaunch.value.launcherprofiles.MinecraftProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.quaravel.VeilUpdateServer;

/** VeilActivity's start: the game is prepared (payload, runtime, controls, profile), then started. */
@RunWith(RobolectricTestRunner.class)
public class VeilPrepareTest {
    private static final long NOW = System.currentTimeMillis() / 1000;
    private VeilUpdateServer origin;

    @Before public void setUp() throws Exception {
        VeilTests.resetActivityState();
        origin = VeilTests.origin();
    }

    @After public void tearDown() throws Exception { origin.close(); }

    /**
     * Polls until the activity has started another activity and returns that intent, using the
     * array slot to pass it out of the lambda.
     */
    private static Intent awaitGame(VeilActivity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, "the game's activity");
        return started[0];
    }

    @Test public void startPreparesTheGameAndStartsIt() throws Exception {
        origin.publishArchive();
        VeilActivity activity = Robolectric.buildActivity(VeilActivity.class).setup().get();
        Intent game = awaitGame(activity);
        assertEquals(MainActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("QuaraVel", game.getStringExtra(MainActivity.INTENT_MINECRAFT_VERSION));
        File home = new File(Tools.DIR_GAME_NEW);
        assertTrue(new File(home, "the-veil/veil-client.jar").isFile());
        assertTrue(new File(home, "the-veil/minecraft.jar").isFile());
        assertTrue(new File(home, "versions/QuaraVel/QuaraVel.json").isFile());
        // The ready marker records the installed release, which is 73 for the published archive.
        assertTrue(Tools.read(new File(home, ".veil-lite-ready")).contains("release=73"));
        // Rereading the Internal runtime makes the check see the Java version the preparation
        // wrote, 8 here.
        assertEquals(8, MultiRTUtils.forceReread("Internal").javaVersion);
        MinecraftProfile profile = LauncherProfiles.mainProfileJson.profiles.get("QuaraVel");
        assertEquals("QuaraVel", profile.lastVersionId);
        // The stock bedrock layout is swapped for the touch profile.
        assertEquals("QuaraVel-crosshair.json", profile.controlFile);
        assertTrue(new File(Tools.CTRLMAP_PATH, "QuaraVel-crosshair.json").isFile());
        assertEquals("QuaraVel", LauncherPreferences.DEFAULT_PREF.getString("currentProfile", null));
        // The archive is the first request the origin logs, so the preparation tries it before
        // anything else.
        assertEquals("/Minecraft-The-Veil-Mobile.zip", origin.log.get(0));
    }

    @Test public void withoutTheArchiveOnlyASignedCurrentManifestInstallsAndPreparationRepeatsOnRequest() throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        // The archive's entries are stored by name with the the-veil/ prefix removed, in zip
        // order, so they can be republished as the manifest's files.
        try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(origin.publishArchive()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) files.put(entry.getName().substring("the-veil/".length()), zip.readAllBytes());
        }
        origin.remove("/Minecraft-The-Veil-Mobile.zip");
        // Release 72 is signed and valid from one minute ago to one day ahead, yet the client
        // still refuses it.
        origin.publish(72, "1.0.72", "mobile", NOW - 60, NOW + 86_400, files);
        VeilActivity activity = Robolectric.buildActivity(VeilActivity.class).setup().get();
        await(() -> !VeilTests.flag("preparing"), "the refused preparation");
        assertTrue(VeilTests.status(activity).contains("Обновление не подходит для этого клиента."));
        Button retry = VeilTests.button(activity, "Повторить подготовку");

        byte[] signed = origin.publish(73, "1.0.73", "mobile", NOW - 60, NOW + 86_400, files);
        String[] lines = new String(signed, StandardCharsets.US_ASCII).split("\n");
        // The published manifest has three lines. The second line is base64 text; it is decoded,
        // its release is changed to 99 and it is re-encoded. The first and third lines are kept as
        // signed, so the signature no longer matches.
        String forged = new String(Base64.getDecoder().decode(lines[1]), StandardCharsets.UTF_8).replace("release=73", "release=99");
        origin.put("updates/mobile.manifest", (lines[0] + "\n" + Base64.getEncoder().encodeToString(forged.getBytes(StandardCharsets.UTF_8)) + "\n" + lines[2]).getBytes(StandardCharsets.US_ASCII));
        retry.performClick();
        await(() -> !VeilTests.flag("preparing"), "the refused preparation");
        assertTrue(VeilTests.status(activity).contains("Подпись обновления неверна."));
        // A refused update must leave the game unstarted.
        assertNull(shadowOf(activity).getNextStartedActivity());

        origin.put("updates/mobile.manifest", signed);
        retry.performClick();
        awaitGame(activity);
        File home = new File(Tools.DIR_GAME_NEW);
        // Once the valid manifest is installed, it is stored byte for byte, and the installed jar
        // matches the one from the archive.
        assertArrayEquals(signed, Files.readAllBytes(new File(home, "the-veil/.updates/installed.manifest").toPath()));
        assertArrayEquals(files.get("minecraft.jar"), Files.readAllBytes(new File(home, "the-veil/minecraft.jar").toPath()));
    }
}
