package gg.melnonix.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import gg.melnonix.mobile.update.AppUpdates;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.home.HomeMirrors;

/** Test helper: points the app's content, feed and update sources at the stand-in mirrors through projects-debug.json. */
public final class HomeStandIns {
    private HomeStandIns() {}

    /** Writes the debug file and forgets the sources this process resolved before it. */
    public static void pointAt(Context context, HomeMirrors mirrors) throws Exception {
        Files.write(new File(context.getFilesDir(), "projects-debug.json").toPath(),
                mirrors.debugJson().getBytes(StandardCharsets.UTF_8));
        clear(ProjectsContent.class, "repository", "sources", "feedRepository", "currentSnapshot");
        clear(AppUpdates.class, "sSources", "sManifest");
        // The main menu's cloud row starts the cloud service; a new test starts its own.
        clear(gg.melnonix.mobile.cloud.CloudService.class, "sInstance");
        for (Field flag : new Field[] {AppUpdates.class.getDeclaredField("sLoaded"),
                AppUpdates.class.getDeclaredField("sChecking"), ProjectsContent.class.getDeclaredField("refreshing")}) {
            flag.setAccessible(true);
            flag.setBoolean(null, false);
        }
        Field attempt = ProjectsContent.class.getDeclaredField("lastAttemptAt");
        attempt.setAccessible(true);
        attempt.setLong(null, 0L);
    }

    private static void clear(Class<?> type, String... names) throws Exception {
        for (String name : names) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Runs the main looper until {@code done} holds, for at most 30 s. */
    public static void await(BooleanSupplier done, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
