/*
 * Tests skin import through VeilSkinPickerActivity. Each pick builds a fresh picker, checks that
 * it asked to open a PNG document, feeds back a result and expects the picker to finish. A large
 * enough PNG is copied into the skins inbox as import.png. A ten-byte file leaves import.error,
 * and a cancel leaves import.cancel.
 */
package ru.quaravel.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import net.telvira.pojavlaunch.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Skin import: the picked PNG lands in the game's skins inbox; a file too small or a cancel leaves a marker. */
@RunWith(RobolectricTestRunner.class)
public class VeilSkinPickerTest {
    private static File inbox(String name) {
        return new File(Tools.DIR_GAME_NEW, "the-veil/game/skins/" + name);
    }

    /**
     * The data is registered under the URI before the result is delivered, so the picker can read
     * it. With RESULT_CANCELED, no data intent is sent.
     */
    private static void pick(Uri uri, byte[] data, int result) {
        VeilSkinPickerActivity picker = Robolectric.buildActivity(VeilSkinPickerActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        assertEquals("image/png", request.intent.getType());
        if (data != null) shadowOf(picker.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(data));
        shadowOf(picker).receiveResult(request.intent, result, result == Activity.RESULT_OK ? new Intent().setData(uri) : null);
        assertTrue(picker.isFinishing());
    }

    @Test public void pickedSkinIsImportedAndRefusalsLeaveMarkers() throws Exception {
        // This 2048-byte file, 64 times 32, is accepted, while the ten-byte file below is refused
        // as too small.
        byte[] png = new byte[64 * 32];
        Arrays.fill(png, (byte) 3);
        pick(Uri.parse("content://images/skin.png"), png, Activity.RESULT_OK);
        assertArrayEquals(png, Files.readAllBytes(inbox("import.png").toPath()));

        pick(Uri.parse("content://images/empty.png"), new byte[10], Activity.RESULT_OK);
        assertTrue(inbox("import.error").isFile());

        pick(null, null, Activity.RESULT_CANCELED);
        assertTrue(inbox("import.cancel").isFile());
    }
}
