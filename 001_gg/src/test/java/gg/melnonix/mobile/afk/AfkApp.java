package gg.melnonix.mobile.afk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;

import gg.melnonix.mobile.ProjectsContent;
import gg.melnonix.mobile.R;
import gg.melnonix.mobile.afk.api.AfkAccount;
import gg.melnonix.mobile.afk.api.AfkDraft;
import gg.melnonix.mobile.afk.api.PhoneAfk;
import gg.melnonix.mobile.afk.service.AfkService;
import gg.melnonix.mobile.afk.store.AfkDrafts;
import gg.melnonix.mobile.afk.ui.AfkMarks;
import gg.melnonix.mobile.voice.VoiceHostApplication;

import java.io.Closeable;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.telvira.pojavlaunch.LauncherActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubs.afk.GameServer;
import stubs.home.HomeMirrors;

/**
 * Test helper: the app as its user meets it, with phone AFK switched on by the content stand-in's
 * config ({@code features.phoneAfk}), the stand-in game server for the bots, and AfkService (the
 * ":afk" process) created and run from the intents the app sends it. Statics of the app outlive one test's
 * application, so PhoneAfk and the content start empty.
 */
public final class AfkApp implements Closeable {
    /**
     * One application object, the Robolectric one, for all helpers and the service.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public final GameServer server;
    public final HomeMirrors content;
    /**
     * Null until runService. pump builds it when the first AfkService intent arrives.
     */
    public ServiceController<AfkService> service;
    public ActivityController<LauncherActivity> launcher;
    /**
     * Counts startCommand calls; each call gets the next start id: 1, 2, …
     */
    private int starts;

    public AfkApp() throws Exception {
        // The keystore provider is installed before anything that may need keys.
        AfkTestKeystore.install();
        AfkDrafts.allowLocalForTests = true;
        // The statics are cleared before the content is refreshed, so the config awaited below is
        // this test's own.
        reset();

        // The phone is on Wi-Fi.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The capabilities are attached to the active network, so checks for Wi-Fi or internet on
        // it pass.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);

        // The address of each bot account is built from server.port(), not from this argument.
        server = new GameServer(0);
        content = new HomeMirrors();
        JsonObject features = new JsonObject();
        features.addProperty("phoneAfk", true);
        content.config.add("features", features);
        content.publish();
        // The debug file is written directly, unlike HomeStandIns.pointAt, because reset has
        // already cleared the content statics.
        Files.write(new File(app.getFilesDir(), "projects-debug.json").toPath(),
                content.debugJson().getBytes(StandardCharsets.UTF_8));
        // The content is refreshed at once rather than waiting for the app to do it. The await
        // then pumps until the phoneAfk flag is read.
        ProjectsContent.refresh(app, true);
        await(() -> ProjectsContent.current() != null && ProjectsContent.current().config.phoneAfkFeature, "the content config");
    }

    /** The ":afk" process comes up with the service; the app's bindings reach it. */
    public void runService() {
        // Only create runs here. Start commands come later through pump with the app's intents.
        service = Robolectric.buildService(AfkService.class).create();
        ((VoiceHostApplication) app).serviceRunning(service.get());
    }

    /** No PhoneAfk and no content yet, as at the app's first start (and so for the tests after). */
    private static void reset() throws Exception {
        // PhoneAfk.get builds its instance again afterwards, as at a first start.
        clear(PhoneAfk.class, "sInstance");
        clear(PhoneAfk.class, "sOpenRequest");
        for (String f : new String[] {"sStudioOn", "sDebugOn"}) {
            Field on = PhoneAfk.class.getDeclaredField(f);
            on.setAccessible(true);
            on.setBoolean(null, false);
        }
        Field readAt = AfkMarks.class.getDeclaredField("sReadAt");
        readAt.setAccessible(true);
        // sReadAt is set back to -1500.
        readAt.setLong(null, -1500L);
        for (String f : new String[] {"currentSnapshot", "repository", "sources", "feedRepository"}) clear(ProjectsContent.class, f);
        Field refreshing = ProjectsContent.class.getDeclaredField("refreshing");
        refreshing.setAccessible(true);
        refreshing.setBoolean(null, false);
        // Listeners from an earlier test's activities would otherwise still get content updates.
        Field listeners = ProjectsContent.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).clear();
    }

    private static void clear(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    public LauncherActivity launch() {
        // The looper is drained after setup so that work posted during start has run before the
        // test looks at the screen.
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        idle();
        return launcher.get();
    }

    public PhoneAfk afk() {
        return PhoneAfk.get(app);
    }

    /** A saved bot account aimed at the stand-in server. */
    public AfkAccount account(String name, String... commands) throws Exception {
        AfkDraft draft = new AfkDraft();
        draft.name = name;
        draft.address = "127.0.0.1:" + server.port();
        draft.loginCommands = new ArrayList<>(Arrays.asList(commands));
        return afk().add(draft);
    }

    @Override
    public void close() throws java.io.IOException {
        // The activity and service go first, and idle runs their pending posts, before the server
        // and content they use are closed.
        if (launcher != null) launcher.pause().stop().destroy();
        if (service != null) service.destroy();
        idle();
        server.close();
        content.close();
        AfkDrafts.allowLocalForTests = false;
        try {
            // close may only throw IOException, so a failing reset surfaces as an AssertionError.
            reset();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the service the intents the app started it with, then lets the main thread run a step (time runs 5 times faster). */
    public void pump() {
        // Drains every service start the app has made since the last pump.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // Starts of other services are skipped.
            if (!AfkService.class.getName().equals(i.getComponent().getClassName())) continue;
            if (service == null) runService();
            service.withIntent(i).startCommand(0, ++starts);
        }
        // Each pump moves the looper clock 100 ms, so delayed posts come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    public void await(BooleanSupplier condition, String what) {
        // 20 s of wall time. Each round pumps first, so the condition is checked after the app has
        // had a step.
        long end = System.nanoTime() + 20_000_000_000L;
        while (true) {
            pump();
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > end) throw new AssertionError("waited in vain for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public Fragment shown() {
        return launcher.get().getSupportFragmentManager().findFragmentById(R.id.container_fragment);
    }

    public void tap(View v) {
        // Taps on views that are not shown fail the test, as a user could not make them.
        assertTrue("tapping a hidden view", v.isShown());
        // performClick returns true only when the view has a click listener.
        assertTrue(v.performClick());
        pump();
    }

    /** Taps the shown button (or other clickable view) that reads {@code words}. */
    public void tap(String words) {
        // Only views with a clickable ancestor, or that are clickable themselves, count. The tap
        // goes to that clickable view.
        View v = find(words, w -> clickable(w) != null);
        if (v == null) throw new AssertionError("no button reads \"" + words + "\"");
        tap(clickable(v));
    }

    /** The view itself or the row around it that takes the tap. */
    private static View clickable(View v) {
        while (v != null && !v.isClickable()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        return v;
    }

    public void tap(int stringRes, Object... args) {
        tap(app.getString(stringRes, args));
    }

    public void longTap(String words) {
        View v = view(words);
        while (!v.isLongClickable()) v = (View) v.getParent();
        assertTrue(v.performLongClick());
        pump();
    }

    public View find(String words) {
        return find(words, v -> true);
    }

    /** Whether a shown text reads {@code part} somewhere in it. */
    public boolean shows(String part) {
        List<View> views = new ArrayList<>();
        views.add(launcher.get().getWindow().getDecorView());
        // Breadth-first: children are appended while the list is walked, so the loop ends once
        // every view has been visited.
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(part)) return true;
            if (view instanceof ViewGroup) for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) views.add(((ViewGroup) view).getChildAt(c));
        }
        return false;
    }

    /** The shown view that reads {@code words} (its text or its description), in the window and its dialogs; null when none. */
    private View find(String words, java.util.function.Predicate<View> kind) {
        List<View> views = new ArrayList<>();
        // Dialog windows are searched before the launcher window, so a match in an open dialog
        // wins.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) views.add(d.getWindow().getDecorView());
        }
        views.add(launcher.get().getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            // A match is on the whole text or the whole content description, not a part of it.
            boolean reads = view instanceof TextView && words.contentEquals(((TextView) view).getText())
                    || words.contentEquals(String.valueOf(view.getContentDescription()));
            if (reads && view.isShown() && kind.test(view)) return view;
            if (view instanceof ViewGroup) for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) views.add(((ViewGroup) view).getChildAt(c));
        }
        return null;
    }

    public View view(String words) {
        View v = find(words);
        if (v == null) throw new AssertionError("nothing reads \"" + words + "\"");
        return v;
    }

    public View view(int stringRes, Object... args) {
        return view(app.getString(stringRes, args));
    }

    public void type(String field, String text) {
        // Only EditText views match, found by their text or content description.
        View v = find(field, EditText.class::isInstance);
        if (v == null) throw new AssertionError("no input reads \"" + field + "\"");
        ((EditText) v).setText(text);
        pump();
    }
}
