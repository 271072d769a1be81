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
        // Nor does a social session an earlier test signed in.
        clear(gg.melnonix.mobile.social.SocialService.class, "sInstance");
        // A home card left resumed by an earlier test would take requests meant for this one.
        clear(gg.melnonix.mobile.ui.ProjectsHomeCard.class, "sResumedCard");
        Field home = gg.melnonix.mobile.join.JoinOutcome.class.getDeclaredField("sHome");
        home.setAccessible(true);
        home.set(null, new java.lang.ref.WeakReference<>(null));
        // The version list read from an earlier test's game-file server.
        net.telvira.pojavlaunch.extra.ExtraCore.removeValue("release_table");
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

    private static final java.util.List<org.robolectric.android.controller.ActivityController<?>> OPEN = new java.util.ArrayList<>();

    /** Starts the launcher as Android does (with {@code intent}, or a plain start when null); closed by {@link #closeActivities}. */
    public static net.telvira.pojavlaunch.LauncherActivity launcher(android.content.Intent intent) {
        org.robolectric.android.controller.ActivityController<net.telvira.pojavlaunch.LauncherActivity> controller =
                intent == null ? org.robolectric.Robolectric.buildActivity(net.telvira.pojavlaunch.LauncherActivity.class)
                        : org.robolectric.Robolectric.buildActivity(net.telvira.pojavlaunch.LauncherActivity.class, intent);
        OPEN.add(controller.setup());
        return controller.get();
    }

    /** Closes what {@link #launcher} opened, so no listener of it outlives the test. */
    public static void closeActivities() {
        for (org.robolectric.android.controller.ActivityController<?> controller : OPEN) {
            controller.pause().stop().destroy();
        }
        OPEN.clear();
    }

    /** Runs the main looper (its clock moving along) until {@code done} holds, for at most 30 s. */
    public static void await(BooleanSupplier done, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // The main thread's clock moves with the wait, so posted delays come due.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
