/*
 * Shows a diagnostic report in a scrolling monospace view and lets the user save it to Downloads,
 * share it, copy it, or go back to the main screen. onCreate builds the layout in code, then reads
 * the report on a background thread. log stays null until that read finishes, and ready() blocks
 * every action until then. Saving goes through MediaStore on API 29 and up, and through the system
 * document picker on older versions or when the MediaStore insert fails. A picked URI that arrives
 * before the report has loaded is kept in pending and written once loading ends.
 */
package ru.quaravel.client;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class VeilLogActivity extends Activity {
    /**
     * SAVE is the request code that onActivityResult matches. LIMIT caps how many characters are
     * shown on screen or copied, but not what is saved.
     */
    private static final int SAVE = 41, LIMIT = 80_000;
    /**
     * Null until the background read completes, and assigned only on the UI thread.
     */
    private String log;
    /**
     * Document URI the picker returned while log was still null; the load callback takes it and
     * clears it.
     */
    private Uri pending;
    private TextView status, text;

    /**
     * A non-Activity context such as the application or a service needs FLAG_ACTIVITY_NEW_TASK,
     * otherwise startActivity throws.
     */
    public static void open(Context context) {
        Intent intent = new Intent(context, VeilLogActivity.class);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(24, 24, 24, 16);
        page.setBackgroundColor(0xFF0C1712);

        status = new TextView(this);
        status.setTextColor(0xFFE4EBDC);
        status.setTextSize(17);
        status.setText("Журнал ошибки · загружаем…");
        page.addView(status);

        button(page, "Сохранить в Загрузки", this::save);
        button(page, "Поделиться файлом", this::share);
        button(page, "Копировать текст ошибки", this::copy);
        button(page, "Вернуться к Пелене", () -> {
            // CLEAR_TOP with SINGLE_TOP reuses a VeilActivity already in the task instead of
            // stacking a new one on top; this screen then finishes.
            startActivity(new Intent(this, VeilActivity.class).addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        });

        ScrollView scroll = new ScrollView(this);
        text = new TextView(this);
        text.setTextColor(0xFFC8D8C7);
        text.setTextSize(12);
        text.setTypeface(Typeface.MONOSPACE);
        text.setTextIsSelectable(true);
        scroll.addView(text);
        page.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(page);

        // File work stays off the main thread. log is assigned only after sharedFile has returned,
        // so by the time ready() lets share() run, the cached copy has been written.
        new Thread(() -> {
            try {
                String saved = VeilLogs.read(this);
                VeilLogs.sharedFile(this, saved);
                runOnUiThread(() -> {
                    log = saved;
                    text.setText(excerpt());
                    status.setText("Журнал ошибки. Его можно сохранить или отправить файлом.");
                    // Covers the case where the picker result arrived before loading finished.
                    // pending is cleared before saveTo so the same URI is not written twice.
                    if (pending != null) {
                        Uri chosen = pending;
                        pending = null;
                        saveTo(chosen);
                    }
                });
            } catch (Exception error) {
                // If read or sharedFile throws, log stays null, so every action keeps showing the
                // wait toast.
                runOnUiThread(() -> status.setText("Не удалось прочитать журнал: " + error.getMessage()));
            }
        }, "veil-log-read").start();
    }

    private void button(LinearLayout page, String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(v -> action.run());
        page.addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Every action calls this first because excerpt() and write() dereference log.
     */
    private boolean ready() {
        if (log != null) return true;
        Toast.makeText(this, "Дождись загрузки журнала", Toast.LENGTH_SHORT).show();
        return false;
    }

    private String excerpt() {
        // Example: a 100,000-character log shows a notice line plus its last 80,000 characters; a
        // log of 80,000 or fewer characters is returned unchanged.
        if (log.length() <= LIMIT) return log;
        return "[На экране последние строки. Сохранённый файл содержит полный журнал.]\n"
                + log.substring(log.length() - LIMIT);
    }

    private void share() {
        if (!ready()) return;
        // Fixed content URI, not tied to the loaded log string.
        Uri uri = Uri.parse("content://ru.quaravel.installer.files/the-veil-log.txt");
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Putting the URI in ClipData as well as EXTRA_STREAM lets the read-permission flag cover
        // it when the chooser passes the intent on.
        send.setClipData(ClipData.newRawUri("Журнал Пелены", uri));
        try {
            startActivity(Intent.createChooser(send, "Отправить журнал Пелены"));
        } catch (ActivityNotFoundException missing) {
            status.setText("Нет приложения для отправки. Нажми «Сохранить в Загрузки» или «Копировать текст ошибки».");
        }
    }

    private void copy() {
        if (!ready()) return;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Uses excerpt(), so a long log goes to the clipboard truncated to LIMIT characters plus
        // the notice line.
        clipboard.setPrimaryClip(ClipData.newPlainText("Журнал Пелены", excerpt()));
        Toast.makeText(this, "Текст ошибки скопирован", Toast.LENGTH_SHORT).show();
    }

    private String filename() {
        // Locale.ROOT keeps the digits ASCII whatever the device locale. With one-second
        // resolution, two saves within the same second get the same name.
        return "the-veil-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()) + ".txt";
    }

    private void save() {
        if (!ready()) return;
        // MediaStore.Downloads and RELATIVE_PATH need API 29, so older devices go straight to the
        // picker.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            chooseFile();
            return;
        }
        // The name is computed once, so the success message matches the name that was inserted.
        String name = filename();
        status.setText("Сохраняем журнал…");
        new Thread(() -> {
            Uri uri = null;
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_DOWNLOADS + "/The Veil");
                // IS_PENDING=1 hides the entry from other apps while it is written. Resetting it
                // to 0 after the write publishes the file.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri == null) throw new IOException("Не удалось создать файл");
                write(uri);
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                getContentResolver().update(uri, values, null, null);
                runOnUiThread(() -> status.setText("Сохранено: Загрузки → The Veil → " + name));
            } catch (Exception error) {
                // Deletes a half-written entry, if one was created, before falling back to the
                // picker; any exception from the delete is ignored.
                if (uri != null) {
                    try {
                        getContentResolver().delete(uri, null, null);
                    } catch (Exception ignored) {
                    }
                }
                runOnUiThread(this::chooseFile);
            }
        }, "veil-log-save").start();
    }

    /**
     * The chosen URI comes back through onActivityResult under request code SAVE.
     */
    private void chooseFile() {
        try {
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TITLE, filename()), SAVE);
        } catch (ActivityNotFoundException missing) {
            status.setText("Системный выбор файла недоступен. Используй «Поделиться файлом» или «Копировать текст ошибки».");
        }
    }

    private void write(Uri uri) throws IOException {
        try (OutputStream output = getContentResolver().openOutputStream(uri, "w")) {
            if (output == null) throw new IOException("Не удалось открыть файл");
            // Writes the full log, not the on-screen excerpt, as UTF-8. A null stream from the
            // resolver is treated as a failure.
            output.write(log.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The result is ignored on cancel or on a missing URI. If the log is still loading, the
        // URI waits for it.
        if (request != SAVE || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (log == null) {
            pending = uri;
            return;
        }
        saveTo(uri);
    }

    /**
     * The write runs on its own thread, and only IOException produces the failure message. Callers
     * must make sure log is non-null first.
     */
    private void saveTo(Uri uri) {
        new Thread(() -> {
            try {
                write(uri);
                runOnUiThread(() -> status.setText("Журнал сохранён в выбранную папку."));
            } catch (IOException error) {
                runOnUiThread(() -> status.setText("Не удалось сохранить файл. Используй копирование текста."));
            }
        }, "veil-log-document").start();
    }
}
