/*
 * Gets the game ready to start in one blocking pass that reports through Payload.Progress. It
 * installs the lite payload when VeilLitePayload.isLite says so, makes sure a Java 8 runtime named
 * "Internal" exists, and writes the control layouts. It then creates or updates the "QuaraVel"
 * launcher profile and selects it. A failure is thrown to the caller, and the steps already done
 * stay done; seed copies bundled assets through a temporary file, and the memory helpers pick a
 * default heap size.
 */
package ru.quaravel.client;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.multirt.MultiRTUtils;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.value.launcherprofiles.LauncherProfiles;
import net.telvira.pojavlaunch.value.launcherprofiles.MinecraftProfile;

import ru.quaravel.installer.Payload;

/**
 * Readies the game before "Играть": the game payload, the Java 8 runtime "Internal", the control
 * layout and the "QuaraVel" profile that MainActivity starts through VeilRuntime.
 */
final class VeilPreparation {
    static final String PROFILE = "QuaraVel", RUNTIME = "Internal";
    private static final String RUNTIME_ASSET = "components/jre8/runtime.tar.xz";

    private VeilPreparation() {}

    static void prepare(Context context, Payload.Progress progress) throws Exception {
        progress.update("Проверяем файлы игры…", 0);
        if (VeilLitePayload.isLite(context)) VeilLitePayload.install(context, new File(Tools.DIR_GAME_NEW), progress);

        progress.update("Готовим среду Java…", 82);
        // The bundled archive is unpacked only when the runtime is missing or reports a Java
        // version other than 8, and postPrepare runs only after such an install.
        net.telvira.pojavlaunch.multirt.Runtime runtime = MultiRTUtils.forceReread(RUNTIME);
        if (runtime == null || runtime.javaVersion != 8) {
            try (InputStream archive = context.getAssets().open(RUNTIME_ASSET)) {
                MultiRTUtils.installRuntimeNamed(Tools.NATIVE_LIB_DIR, archive, RUNTIME);
            }
            MultiRTUtils.postPrepare(RUNTIME);
        }

        progress.update("Настраиваем управление…", 90);
        SharedPreferences preferences = LauncherPreferences.DEFAULT_PREF;
        // VeilControls writes its layout first and VeilTouchControls receives that file; the file
        // it returns is the one whose name the profile records below.
        File layout = VeilTouchControls.prepare(context,
                VeilControls.prepare(context, new File(Tools.CTRLMAP_PATH), preferences));
        // Compatibility mode draws the game on the alternate surface.
        preferences.edit().putBoolean("alternate_surface", preferences.getBoolean("veil.compatibility", false)).commit();
        // commit is synchronous, so the alternate_surface flag is already stored when the
        // preferences are loaded again here.
        LauncherPreferences.loadPreferences(context);

        LauncherProfiles.load();
        // An existing profile is reused, so fields not set below keep their values; a missing one
        // starts from MinecraftProfile's defaults.
        MinecraftProfile profile = LauncherProfiles.mainProfileJson.profiles.get(PROFILE);
        if (profile == null) profile = new MinecraftProfile();
        profile.name = "Пелена";
        profile.lastVersionId = PROFILE;
        profile.javaDir = "amethyst://" + RUNTIME;
        profile.controlFile = layout.getName();
        LauncherProfiles.mainProfileJson.profiles.put(PROFILE, profile);
        LauncherProfiles.write();
        preferences.edit().putString("currentProfile", PROFILE).commit();
        progress.update("Пелена готова к запуску.", 100);
    }

    /** Copies the asset to {@code target} when the target is missing. */
    static void seed(Context context, String assetPath, File target) throws Exception {
        seed(context, assetPath, target, false);
    }

    /** Copies the asset to {@code target} when the target is missing, or always with {@code overwrite}. */
    static void seed(Context context, String assetPath, File target, boolean overwrite) throws Exception {
        if (target.exists() && !overwrite) return;
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("Не удалось создать папку " + parent + ".");
        // The copy goes to a randomly named sibling file, so an interrupted copy never leaves a
        // partial file under the target's name.
        File temporary = new File(parent, ".veil-seed-" + UUID.randomUUID());
        try {
            try (InputStream input = context.getAssets().open(assetPath);
                 OutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[64 * 1024];
                for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
            }
            // The old target is deleted first so renameTo has a free name; between these two steps
            // the target briefly does not exist.
            if (target.exists() && !target.delete()) throw new IOException("Не удалось заменить " + target.getName() + ".");
            if (!temporary.renameTo(target)) throw new IOException("Не удалось сохранить " + target.getName() + ".");
        } finally {
            // Removes the temporary file when the copy or rename threw; after a successful rename
            // it no longer exists.
            if (temporary.exists()) temporary.delete();
        }
    }

    /** The game's heap for the device's memory: 384 MB below 2 GB, up to 1536 MB from 6 GB. */
    static int defaultAllocationMb(long totalBytes) {
        // Integer division floors the size: 3,000,000,000 bytes is 2861 MB, which falls in the
        // 2048–3071 band and gives 512.
        long totalMb = totalBytes / (1024L * 1024L);
        if (totalMb < 2048) return 384;
        if (totalMb < 3072) return 512;
        if (totalMb < 4096) return 768;
        if (totalMb < 6144) return 1024;
        return 1536;
    }

    static long totalDeviceMemoryBytes(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        return info.totalMem;
    }
}
