/*
 * Checks VeilActivity's app update against a VeilUpdateServer that serves a prepared archive and
 * an APK of 24,000 bytes, all set to 7. Each test builds the activity, waits with awaitStarted or
 * VeilTests.await for the background work, then checks what was started and what was written to
 * the cache directory. A newer APK needs the install permission screen first and then reaches the
 * installer through VeilShareProvider. An APK whose digest equals the one in the app's
 * veil/app-code.properties asset is skipped and the game starts. A served file one byte longer
 * than published is refused and nothing is started.
 */
package ru.quaravel.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.quaravel.client.VeilTests.await;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import net.telvira.pojavlaunch.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.quaravel.VeilUpdateServer;

/** The app update: after preparation ApkUpdate finds a newer signed APK, downloads it and hands it to the installer. */
@RunWith(RobolectricTestRunner.class)
public class VeilAppUpdateTest {
    /**
     * The server is created in setUp and closed in tearDown, so each test gets a fresh one.
     */
    private VeilUpdateServer origin;
    private final byte[] apk = new byte[24_000];

    @Before public void setUp() throws Exception {
        // Activity state is reset before each test so a run does not start from what an earlier
        // test left.
        VeilTests.resetActivityState();
        origin = VeilTests.origin();
        origin.publishArchive();
        Arrays.fill(apk, (byte) 7);
    }

    @After public void tearDown() throws Exception { origin.close(); }

    /**
     * Polls until the activity has started something and returns that intent; the one-element
     * array lets the lambda store the result.
     */
    private static Intent awaitStarted(Activity activity, String what) throws InterruptedException {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, what);
        return started[0];
    }

    @Test public void newerApkIsDownloadedAndInstalledOnceAllowed() throws Exception {
        // Published with a null digest, unlike the second test, which passes the installed code's
        // digest.
        origin.publishApk(7301, "1.0.74", apk, null);
        VeilActivity activity = Robolectric.buildActivity(VeilActivity.class).setup().get();
        Intent allow = awaitStarted(activity, "the install permission screen");
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow.getAction());
        assertTrue(VeilTests.button(activity, "Обновить приложение").isShown());

        // The permission is granted before RESULT_OK is delivered, as if the player came back from
        // the settings screen.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(allow, Activity.RESULT_OK, null);
        Intent install = awaitStarted(activity, "the installer");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        Uri uri = install.getData();
        // The provider is registered under the URI's authority so the query below can resolve.
        Robolectric.setupContentProvider(VeilShareProvider.class, uri.getAuthority());
        try (Cursor row = activity.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("app-update.apk", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(apk.length, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }
        // The cached file must match the published bytes exactly.
        assertArrayEquals(apk, Files.readAllBytes(new File(activity.getCacheDir(), "app-update.apk").toPath()));
    }

    @Test public void apkOfTheInstalledCodeIsNotOffered() throws Exception {
        Properties code = new Properties();
        try (InputStream in = org.robolectric.RuntimeEnvironment.getApplication().getAssets().open("veil/app-code.properties")) { code.load(in); }
        // The published digest is the installed code's own, so this APK must not be offered.
        origin.publishApk(7301, "1.0.74", apk, code.getProperty("sha256"));
        VeilActivity activity = Robolectric.buildActivity(VeilActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), awaitStarted(activity, "the game").getComponent().getClassName());
        assertFalse(new File(activity.getCacheDir(), "app-update.apk").exists());
    }

    @Test public void apkOfTheWrongSizeIsRefusedAndTheGameWaits() throws Exception {
        origin.publishApk(7301, "1.0.74", apk, null);
        // The served file is replaced by one a byte longer, so its size differs from the published
        // length.
        origin.put("/Minecraft-The-Veil-Android.apk", Arrays.copyOf(apk, apk.length + 1));
        VeilActivity activity = Robolectric.buildActivity(VeilActivity.class).setup().get();
        // Ready set and preparing cleared mean the preparation has finished.
        await(() -> VeilTests.flag("ready") && !VeilTests.flag("preparing"), "the refused download");
        assertEquals("Не удалось скачать обновление приложения. Нажми «Обновить приложение».", VeilTests.status(activity));
        assertFalse(new File(activity.getCacheDir(), "app-update.apk").exists());
        // Null means neither the installer nor the game was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
