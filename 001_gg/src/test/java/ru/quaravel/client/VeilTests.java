package ru.quaravel.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import net.telvira.pojavlaunch.MainActivity;
import net.telvira.pojavlaunch.multirt.Runtime;
import net.telvira.pojavlaunch.utils.JREUtils;

import org.lwjgl.glfw.CallbackBridge;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.core.StandInGame;

import stubs.quaravel.VeilUpdateServer;

/** Shared by the 006 tests: the lite origin of veil/lite.properties, VeilActivity's state, waiting. */
final class VeilTests {
    private VeilTests() {}

    /** The lite origin stand-in on the port that veil/lite.properties names; it also answers ApkUpdate. */
    static VeilUpdateServer origin() throws Exception {
        Properties lite = new Properties();
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("veil/lite.properties")) { lite.load(in); }
        HttpsURLConnection.setDefaultSSLSocketFactory(VeilUpdateServer.trust());
        // The port is fixed by the asset: another build's test may hold it for a moment.
        VeilUpdateServer server = null;
        for (long end = System.currentTimeMillis() + 120_000; server == null; ) {
            try {
                server = new VeilUpdateServer(java.net.URI.create(lite.getProperty("origin")).getPort());
            } catch (java.net.BindException busy) {
                if (System.currentTimeMillis() > end) throw busy;
                Thread.sleep(250);
            }
        }
        System.setProperty("veil.apk.origin", server.origin());
        return server;
    }

    /** VeilActivity keeps its state in statics, which outlive one test's application. */
    static void resetActivityState() throws Exception {
        // A preparation an earlier test left running would finish into this test's flags.
        Field work = VeilActivity.class.getDeclaredField("WORK");
        work.setAccessible(true);
        ((java.util.concurrent.ExecutorService) work.get(null)).submit(() -> { }).get(60, java.util.concurrent.TimeUnit.SECONDS);
        for (String name : new String[]{"preparing", "ready", "warning", "updateDownloaded", "updateDownloadFailed", "cancelled"}) set(name, false);
        set("update", null);
        set("message", "Готовим Пелену к запуску…");
        set("percent", 0);
    }

    private static void set(String name, Object value) throws Exception {
        Field field = VeilActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static boolean flag(String name) {
        try {
            Field field = VeilActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.getBoolean(null);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /** VeilActivity's status line. */
    static String status(VeilActivity activity) {
        try {
            Field field = VeilActivity.class.getDeclaredField("status");
            field.setAccessible(true);
            return ((TextView) field.get(activity)).getText().toString();
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /** The button with that label on the activity's screen. */
    static Button button(Activity activity, String label) {
        List<View> views = new ArrayList<>();
        views.add(activity.getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view instanceof Button && label.contentEquals(((Button) view).getText())) return (Button) view;
            if (view instanceof ViewGroup) for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) views.add(((ViewGroup) view).getChildAt(c));
        }
        throw new AssertionError("no button " + label);
    }

    /**
     * MainActivity of a prepared QuaraVel profile: VeilRuntime.launch has stopped at the pinned
     * bootstrap jar, so the test goes on from just behind that check.
     */
    static MainActivity gameBehindThePin(VeilUpdateServer origin, List<String> log) throws Exception {
        origin.publishArchive();
        VeilActivity launcher = Robolectric.buildActivity(VeilActivity.class).setup().get();
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(launcher).getNextStartedActivity()) != null, "the game's activity");
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class, started[0]).setup();
        game.windowFocusChanged(true);
        await(() -> log.stream().anyMatch(line -> line.contains("Android touch asset does not match the APK.")), "the pinned bootstrap's refusal");
        return game.get();
    }

    /** Runs the core's stand-in game in the game JVM (it grabs the pointer and echoes the input it gets). */
    static Thread standInGame(Activity activity) throws Exception {
        String classes = System.getProperty("java.class.path");
        Thread game = new Thread(() -> {
            try {
                JREUtils.launchJavaVM(activity, new Runtime("Internal"), activity.getCacheDir(),
                        new ArrayList<>(Arrays.asList("-cp", classes, StandInGame.class.getName())), null);
            } catch (Throwable e) { throw new AssertionError(e); }
        });
        game.start();
        await(CallbackBridge::isGrabbing, "the game's pointer grab");
        return game;
    }

    /** A notify message of the Veil game, as the game JVM writes it. */
    static void notify(int... data) {
        StringBuilder values = new StringBuilder();
        for (int value : data) values.append(values.length() > 0 ? "," : "").append(value);
        CallbackBridge.receiveLine(CallbackBridge.FRAME_PREFIX + "notify " + VeilInputBridge.TYPE + " " + values);
    }

    /** A finger touch at (x, y) of the view. */
    static boolean touch(View view, long downTime, int action, float x, float y) {
        MotionEvent.PointerProperties finger = new MotionEvent.PointerProperties();
        finger.id = 0;
        finger.toolType = MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
        at.x = x;
        at.y = y;
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 1,
                new MotionEvent.PointerProperties[]{finger}, new MotionEvent.PointerCoords[]{at}, 0, 0, 1, 1, 0, 0, 0, 0);
        try { return view.dispatchTouchEvent(event); } finally { event.recycle(); }
    }

    /** A text view showing exactly that text on the activity's screen. */
    static boolean shows(Activity activity, String text) {
        List<View> views = new ArrayList<>();
        views.add(activity.getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) return true;
            if (view instanceof ViewGroup) for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) views.add(((ViewGroup) view).getChildAt(c));
        }
        return false;
    }

    static void await(BooleanSupplier done, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
