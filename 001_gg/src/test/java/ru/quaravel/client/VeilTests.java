package ru.quaravel.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.RuntimeEnvironment;

import stubs.quaravel.VeilUpdateServer;

/** Shared by the 006 tests: the lite origin of veil/lite.properties, VeilActivity's state, waiting. */
final class VeilTests {
    private VeilTests() {}

    /** The lite origin stand-in on the port that veil/lite.properties names; it also answers ApkUpdate. */
    static VeilUpdateServer origin() throws Exception {
        Properties lite = new Properties();
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("veil/lite.properties")) { lite.load(in); }
        HttpsURLConnection.setDefaultSSLSocketFactory(VeilUpdateServer.trust());
        VeilUpdateServer server = new VeilUpdateServer(java.net.URI.create(lite.getProperty("origin")).getPort());
        System.setProperty("veil.apk.origin", server.origin());
        return server;
    }

    /** VeilActivity keeps its state in statics, which outlive one test's application. */
    static void resetActivityState() throws Exception {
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
