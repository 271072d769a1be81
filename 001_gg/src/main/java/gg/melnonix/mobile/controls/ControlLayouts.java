package gg.melnonix.mobile.controls;

import android.content.Context;
import android.util.Log;

import gg.melnonix.mobile.content.AtomicFiles;
import gg.melnonix.mobile.language.LanguageManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.telvira.pojavlaunch.PojavApplication;
import net.telvira.pojavlaunch.Tools;

/**
 * Keeps the default control layout files in step with the launcher language.
 *
 * <p>{@link ControlLabels} decides whether a file counts as a default and what it should now be.
 */
public final class ControlLayouts {
    /** Upper bound on the size of a layout read here. */
    private static final long MAX_LAYOUT_BYTES = 4L * 1024 * 1024;
    private static final String TAG = "ControlLayouts";

    private ControlLayouts() {
    }

    /**
     * Brings the files holding the default layout into line with the current launcher language, and returns
     * the asset name for that language. A file that cannot be handled is left as it was.
     */
    public static synchronized String sync(Context context) {
        // The language is read once, so both files follow the same language even if it changes
        // mid-sync.
        boolean tr = LanguageManager.isTurkish(context);
        String asset = ControlLabels.assetFor(tr);

        try {
            // Both assets are read whatever the language, because a default of either language
            // counts as untouched.
            byte[] turkish = readAsset(context, ControlLabels.TURKISH_ASSET);
            byte[] english = readAsset(context, ControlLabels.ENGLISH_ASSET);
            byte[] target = tr ? turkish : english;
            // Both files share one try block, so a failure on this file also skips the second
            // file. The asset name is still returned.
            follow(new File(Tools.CTRLDEF_FILE), target, tr, turkish, english);
            follow(new File(Tools.CTRLMAP_PATH, "new_default.json"), target, tr, turkish, english);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "control layouts left as they are", e);
        }
        return asset;
    }

    /** Runs {@link #sync} on the launcher's executor. */
    public static void syncInBackground(Context context) {
        PojavApplication.sExecutorService.execute(() -> sync(context));
    }

    private static void follow(File file, byte[] target, boolean tr, byte[] turkishDefault, byte[] englishDefault)
            throws IOException {
        // A missing layout file is never created here.
        if (!file.isFile()) {
            return;
        }
        byte[] current = AtomicFiles.read(file, MAX_LAYOUT_BYTES);
        // An untouched default is replaced wholesale by the target asset rather than
        // label-translated.
        if (ControlLabels.isUntouchedDefault(current, turkishDefault, englishDefault)) {
            // An untouched default of any kind: make it the default of the current language.
            if (!ControlLabels.sameLayout(current, target)) {
                AtomicFiles.write(file, target);
                Log.i(TAG, file.getName() + ": the untouched default now has the "
                        + (tr ? "Turkish" : "English") + " labels");
            }
            return;
        }
        // An edited layout: translate its built-in labels and leave everything else alone.
        String json = new String(current, StandardCharsets.UTF_8);
        String translated = ControlLabels.translate(json, tr);
        // Null means nothing changed or the JSON could not be parsed. Either way the file stays as
        // it was.
        if (translated != null) {
            AtomicFiles.write(file, translated.getBytes(StandardCharsets.UTF_8));
            Log.i(TAG, file.getName() + ": default labels in an edited layout translated");
        }
    }

    private static byte[] readAsset(Context context, String name) throws IOException {
        try (InputStream in = context.getAssets().open(name)) {
            return AtomicFiles.readBounded(in, MAX_LAYOUT_BYTES);
        }
    }
}
