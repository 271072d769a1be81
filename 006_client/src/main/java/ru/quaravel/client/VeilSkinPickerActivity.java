/*
 * Opens the system document picker for a PNG and copies the chosen file into the game's skin inbox
 * as "import.png". Failure is signalled by writing an "import.error" marker file in the same
 * directory, and cancellation by "import.cancel". The activity finishes after one pick, and the
 * copy is staged through a temporary file renamed into place.
 */
package ru.quaravel.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.telvira.pojavlaunch.Tools;

public final class VeilSkinPickerActivity extends Activity {
    /**
     * Request code that onActivityResult uses to ignore results it did not start.
     */
    private static final int PICK = 1;

    private File inbox() {
        return new File(Tools.DIR_GAME_NEW, "the-veil/game/skins");
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // On recreation the picker is already open and its result still arrives, so a second
        // picker is not launched.
        if (saved != null) return;
        Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        request.addCategory(Intent.CATEGORY_OPENABLE);
        request.setType("image/png");
        try { startActivityForResult(request, PICK); }
        catch (RuntimeException exception) { marker("import.error"); finish(); }
    }

    /**
     * A marker file holds a single byte. If the inbox cannot be created or the write fails, the
     * marker is silently skipped.
     */
    private void marker(String name) {
        File directory = inbox();
        if (!directory.isDirectory() && !directory.mkdirs()) return;
        try (OutputStream output = new FileOutputStream(new File(directory, name))) {
            output.write(1);
        } catch (IOException exception) {
            // Ошибка записи маркера игнорируется.
        }
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code != PICK) return;
        if (result == RESULT_OK && data != null && data.getData() != null) {
            File directory = inbox();
            File temporary = null;
            try {
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("Skin inbox unavailable");
                }
                // The temporary file is created in the inbox itself, so the rename below stays
                // within one directory.
                temporary = File.createTempFile("skin-", ".tmp", directory);
                try (InputStream input = getContentResolver().openInputStream(data.getData())) {
                    try (OutputStream output = new FileOutputStream(temporary)) {
                        if (input == null) throw new IOException("PNG cannot be opened");
                        byte[] buffer = new byte[8192];
                        int total = 0;
                        int read;
                        // The byte count is checked before each chunk is written. The copy fails
                        // once the running total passes 1,048,576 bytes, and inputs under 24 bytes
                        // are rejected as empty.
                        while ((read = input.read(buffer)) != -1) {
                            total += read;
                            if (total > 1024 * 1024) throw new IOException("PNG exceeds 1 MB");
                            output.write(buffer, 0, read);
                        }
                        if (total < 24) throw new IOException("PNG is empty");
                    }
                }
                if (!temporary.renameTo(new File(directory, "import.png"))) {
                    throw new IOException("PNG inbox write failed");
                }
            } catch (IOException exception) {
                marker("import.error");
            } finally {
                // After a successful rename the temporary file no longer exists, so this only
                // removes leftovers from failed copies. finish() runs on every path through this
                // branch.
                if (temporary != null && temporary.exists()) temporary.delete();
                finish();
            }
        } else {
            marker("import.cancel");
            finish();
        }
    }
}
