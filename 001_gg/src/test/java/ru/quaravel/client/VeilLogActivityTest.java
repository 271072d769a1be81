/*
 * Tests the error-log screen end to end. A crash log is written to the game home, the launcher's
 * log button opens the screen, and the report it builds is then copied, shared as a cache file and
 * saved through the document picker. The screen's text fields are private, so they are read by
 * reflection, and each wait polls through await with the main looper idled. A second test delivers
 * a save result before the report is shown and expects the saved file to hold the report once it
 * is ready.
 */
package ru.quaravel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.quaravel.client.VeilTests.await;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.telvira.pojavlaunch.Tools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.quaravel.VeilUpdateServer;

/** The error log screen, opened from VeilActivity: the report is shown, saved, shared and copied. */
@RunWith(RobolectricTestRunner.class)
public class VeilLogActivityTest {
    private VeilUpdateServer origin;

    @Before public void setUp() throws Exception {
        VeilTests.resetActivityState();
        origin = VeilTests.origin();
    }

    @After public void tearDown() throws Exception { origin.close(); }

    /**
     * Reads a private TextView field of VeilLogActivity by name. Renaming that field in the
     * activity makes these tests fail with a reflective exception.
     */
    private static String text(Activity activity, String field) throws ReflectiveOperationException {
        Field view = VeilLogActivity.class.getDeclaredField(field);
        view.setAccessible(true);
        return ((TextView) view.get(activity)).getText().toString();
    }

    /**
     * Polls the next started-for-result intent until it is a create-document request, using the
     * one-element array to hand the intent out of the lambda. Each poll consumes an intent, so any
     * other for-result start made before the picker is skipped.
     */
    private static ShadowActivity.IntentForResult awaitPicker(Activity screen) throws InterruptedException {
        ShadowActivity.IntentForResult[] picker = new ShadowActivity.IntentForResult[1];
        await(() -> (picker[0] = shadowOf(screen).getNextStartedActivityForResult()) != null
                && Intent.ACTION_CREATE_DOCUMENT.equals(picker[0].intent.getAction()), "the file picker");
        return picker[0];
    }

    @Test public void logIsShownSavedSharedAndCopied() throws Exception {
        // The log holds an exception line and a Java exit code of 1, and the report is expected to
        // carry that exception's message.
        Files.write(new File(Tools.DIR_GAME_HOME, "latestlog.txt").toPath(),
                "Exception in thread \"main\" java.io.IOException: Мобильные файлы клиента повреждены.\nJava Exit code: 1\n".getBytes(StandardCharsets.UTF_8));
        VeilActivity launcher = Robolectric.buildActivity(VeilActivity.class).setup().get();
        VeilTests.button(launcher, "Журнал ошибки").performClick();
        Intent open = shadowOf(launcher).getNextStartedActivity();
        // The screen is built from the intent the launcher started, so it receives whatever extras
        // the launcher put there.
        VeilLogActivity screen = Robolectric.buildActivity(VeilLogActivity.class, open).setup().get();
        // The status line starts with this heading only once the report has been built, so the
        // wait covers the loading.
        await(() -> { try { return text(screen, "status").startsWith("Журнал ошибки."); } catch (ReflectiveOperationException e) { throw new AssertionError(e); } }, "the report");
        String report = text(screen, "text");
        assertTrue(report.startsWith("Пелена · журнал ошибки"));
        assertTrue(report.contains("Мобильные файлы клиента повреждены."));

        VeilTests.button(screen, "Копировать текст ошибки").performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(report, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        VeilTests.button(screen, "Поделиться файлом").performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("content://ru.quaravel.installer.files/the-veil-log.txt"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The shared file is the report text written into the cache directory under the same name
        // that the content URI carries.
        assertEquals(report, Tools.read(new File(screen.getCacheDir(), "the-veil-log.txt")));

        VeilTests.button(screen, "Сохранить в Загрузки").performClick();
        // No media store here: the save falls back to the system's file picker.
        ShadowActivity.IntentForResult picker = awaitPicker(screen);
        Uri chosen = Uri.parse("content://documents/the-veil.txt");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(screen.getContentResolver()).registerOutputStream(chosen, saved);
        // Returning RESULT_OK with the chosen URI makes the screen write the report to the output
        // stream registered for that URI.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        await(() -> { try { return text(screen, "status").equals("Журнал сохранён в выбранную папку."); } catch (ReflectiveOperationException e) { throw new AssertionError(e); } }, "the saved file");
        assertEquals(report, saved.toString(StandardCharsets.UTF_8));
    }

    /** A screen recreated while the file picker was open gets the picked file before its log is read. */
    @Test public void fileChosenWhileTheLogLoadsGetsTheLog() throws Exception {
        // Only create and start run here, so the result below arrives before the report is shown.
        VeilLogActivity screen = Robolectric.buildActivity(VeilLogActivity.class).create().start().get();
        Uri chosen = Uri.parse("content://documents/the-veil.txt");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(screen.getContentResolver()).registerOutputStream(chosen, saved);
        // The request code is a private constant, read by reflection so that the delivered result
        // matches what the screen itself would have asked for.
        Field save = VeilLogActivity.class.getDeclaredField("SAVE");
        save.setAccessible(true);
        screen.onActivityResult(save.getInt(null), Activity.RESULT_OK, new Intent().setData(chosen));
        await(() -> { try { return text(screen, "status").equals("Журнал сохранён в выбранную папку."); } catch (ReflectiveOperationException e) { throw new AssertionError(e); } }, "the saved file");
        // The saved bytes must equal the text finally shown, which proves the save waited for the
        // report.
        assertEquals(text(screen, "text"), saved.toString(StandardCharsets.UTF_8));
    }
}
