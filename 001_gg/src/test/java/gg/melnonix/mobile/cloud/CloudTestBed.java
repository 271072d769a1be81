package gg.melnonix.mobile.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import gg.melnonix.mobile.HomeStandIns;
import gg.melnonix.mobile.ProjectsContent;
import gg.melnonix.mobile.social.SessionStore;
import gg.melnonix.mobile.social.SocialService;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.telvira.pojavlaunch.LauncherActivity;
import net.telvira.pojavlaunch.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.cloud.CloudStandIn;
import stubs.home.HomeMirrors;
import stubs.social.SocialStandIn;

/**
 * The cloud jobs' test bed: the social and cloud stand-ins on loopback (the cloud one taking the
 * social one's sessions), a user signed in through the social stand-in's token (kept where the app
 * keeps its session), the debug file pointing the app at both, and the launcher started as Android
 * starts it.
 */
final class CloudTestBed implements Closeable {
    final SocialStandIn social;
    final CloudStandIn cloud;
    final String user;
    final String token;
    LauncherActivity launcher;
    HomeMirrors content;
    org.robolectric.android.controller.ActivityController<LauncherActivity> controller;

    CloudTestBed() throws IOException {
        // Services another test started belong to its process; this test starts its own.
        forget(CloudService.class);
        forget(SocialService.class);
        forgetContent();
        social = new SocialStandIn();
        cloud = new CloudStandIn().withSocial(social).start();
        user = social.addUser("Mira");
        token = social.tokenOf(user);
        Application app = RuntimeEnvironment.getApplication();
        JsonObject debug = new JsonObject();
        debug.addProperty("socialUrl", social.url());
        debug.addProperty("cloudUrl", cloud.base());
        debug.addProperty("cloudItemData", cloud.itemDataBase());
        Files.write(new File(app.getFilesDir(), "projects-debug.json").toPath(),
                debug.toString().getBytes(StandardCharsets.UTF_8));
        new SessionStore(app, "session-debug.json").save(token, user, null, null);
    }

    /** The content service turns the friends feature on: the social socket stays open and sign-in links are taken. */
    void friendsOn() throws Exception {
        content = new HomeMirrors();
        JsonObject features = new JsonObject();
        features.addProperty("friends", true);
        content.config.add("features", features);
        content.publish();
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "projects-debug.json");
        JsonObject servers = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        HomeStandIns.pointAt(app, content);
        JsonObject debug = JsonParser.parseString(content.debugJson()).getAsJsonObject();
        servers.entrySet().forEach(e -> debug.add(e.getKey(), e.getValue()));
        Files.write(file.toPath(), debug.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The launcher at its main menu. */
    LauncherActivity launch() {
        controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        launcher = controller.get();
        settle();
        return launcher;
    }

    /** From the main menu's cloud row to the fleet. */
    View openFleet() {
        launch();
        View home = launcher.findViewById(net.telvira.pojavlaunch.R.id.projects_cloud_row);
        until(() -> home.getVisibility() == View.VISIBLE);
        home.performClick();
        settle();
        return shown().requireView();
    }

    /** From the main menu through the fleet to one account's page. */
    View openAccount(String name) {
        View fleet = openFleet();
        until(() -> text(fleet, name) != null);
        tap(fleet, name);
        View page = shown().requireView();
        until(() -> text(page, string(gg.melnonix.mobile.R.string.projects_cloud_settings)) != null);
        return page;
    }

    /** Taps a door on the current screen and hands back the screen it opened. */
    View door(String words) {
        tap(shown().requireView(), words);
        return shown().requireView();
    }

    Fragment shown() {
        return launcher.getSupportFragmentManager().findFragmentById(R.id.container_fragment);
    }

    /** Runs the main looper until {@code done} holds (network answers arrive on other threads). */
    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(15));
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The input showing {@code value} (or with that hint) under {@code root}. */
    static android.widget.EditText input(View root, String value) {
        if (root instanceof android.widget.EditText) {
            android.widget.EditText e = (android.widget.EditText) root;
            if (e.getText().toString().equals(value) || value.equals(String.valueOf(e.getHint()))) return e;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.widget.EditText e = input(g.getChildAt(i), value);
                if (e != null) return e;
            }
        }
        return null;
    }

    /** The shown view whose content description is {@code words}. */
    static View described(View root, String words) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (words.contentEquals(String.valueOf(root.getContentDescription()))) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = described(g.getChildAt(i), words);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** Starts an account as another device of its owner would. */
    void start(String acct) throws Exception {
        new CloudApi(cloud.base(), "test", line -> { }).start(token, acct);
    }

    static boolean sheetShown() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return d != null && d.isShowing();
    }

    /** The sheet or dialog shown last. */
    static View sheet() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Lets pending answers land. */
    static void settle() {
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(15));
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first shown view under {@code root} whose text contains {@code words}. */
    static TextView text(View root, String words) {
        List<TextView> found = new ArrayList<>();
        collect(root, words, found);
        return found.isEmpty() ? null : found.get(0);
    }

    private static void collect(View v, String words, List<TextView> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(words)) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), words, out);
        }
    }

    /** Taps the view showing {@code words} (or its nearest clickable parent). */
    static void tap(View root, String words) {
        List<TextView> found = new ArrayList<>();
        collect(root, words, found);
        View v = null;
        // A button saying exactly the words first, then any exact match, then the first mention.
        for (TextView t : found) if (t.isClickable() && t.getText().toString().equals(words)) { v = t; break; }
        for (TextView t : found) if (v == null && t.getText().toString().equals(words)) v = t;
        if (v == null && !found.isEmpty()) v = found.get(0);
        if (v == null) throw new AssertionError("nothing shows \"" + words + "\"");
        while (v != null && !v.isClickable()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        if (v == null) throw new AssertionError("\"" + words + "\" can't be tapped");
        v.performClick();
        settle();
    }

    /** Whether the app said {@code words} to the user, as a toast or a bar in the window. */
    boolean said(String words) {
        return words.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
                || text(launcher.getWindow().getDecorView(), words) != null;
    }

    static String string(int res, Object... args) {
        return RuntimeEnvironment.getApplication().getString(res, args);
    }

    @Override
    public void close() throws IOException {
        // The launcher goes and the cloud service drops its live sockets, so nothing of this test
        // reconnects into the next one.
        if (controller != null) controller.pause().stop().destroy();
        if (CloudService.exists()) CloudService.get(RuntimeEnvironment.getApplication()).forget();
        forget(CloudService.class);
        forget(SocialService.class);
        cloud.close();
        social.close();
        if (content != null) content.close();
    }

    /** The app's services live as long as the process; each test starts a fresh process. */
    private static void forget(Class<?> service) {
        try {
            Field f = service.getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Nor do the content sources and settings an earlier test resolved (as HomeStandIns.pointAt forgets them). */
    private static void forgetContent() {
        try {
            for (String name : new String[] {"repository", "sources", "feedRepository", "currentSnapshot"}) {
                Field f = ProjectsContent.class.getDeclaredField(name);
                f.setAccessible(true);
                f.set(null, null);
            }
            Field refreshing = ProjectsContent.class.getDeclaredField("refreshing");
            refreshing.setAccessible(true);
            refreshing.setBoolean(null, false);
            Field attempt = ProjectsContent.class.getDeclaredField("lastAttemptAt");
            attempt.setAccessible(true);
            attempt.setLong(null, 0L);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
