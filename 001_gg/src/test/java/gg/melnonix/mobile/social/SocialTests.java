package gg.melnonix.mobile.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import gg.melnonix.mobile.ProjectsContent;
import gg.melnonix.mobile.voice.VoiceHub;
import gg.melnonix.mobile.voice.VoiceLink;

import net.telvira.pojavlaunch.LauncherActivity;
import net.telvira.pojavlaunch.R;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.home.HomeMirrors;
import stubs.social.SocialStandIn;

/**
 * The app as its user meets it, pointed at the social and content stand-ins: the content config
 * turns friends, crews, chat and voice on, the debug file names the social server, and the
 * launcher runs. Statics of the app outlive one test's application, so they start empty.
 */
public final class SocialTests implements Closeable {
    public final SocialStandIn server;
    public final HomeMirrors content;
    public final ActivityController<LauncherActivity> launcher;

    public SocialTests() throws Exception {
        reset();
        server = new SocialStandIn();
        content = new HomeMirrors();
        JsonObject features = new JsonObject();
        for (String f : new String[] {"friends", "teams", "chat", "voice", "skins"}) features.addProperty(f, true);
        content.config.add("features", features);
        content.publish();
        JsonObject debug = JsonParser.parseString(content.debugJson()).getAsJsonObject();
        debug.addProperty("socialUrl", server.url());
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "projects-debug.json");
        Files.write(file.toPath(), debug.toString().getBytes(StandardCharsets.UTF_8));
        ProjectsContent.refresh(RuntimeEnvironment.getApplication(), true);
        await(() -> SocialService.get(RuntimeEnvironment.getApplication()).enabled(), "the content config");
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
    }

    public LauncherActivity activity() {
        return launcher.get();
    }

    public SocialService service() {
        return SocialService.get(activity());
    }

    @Override
    public void close() throws java.io.IOException {
        launcher.pause().stop().destroy();
        server.close();
        content.close();
        try {
            reset();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the sign-in step from the friends pill and starts signing in, each once it shows. */
    public void startSignIn() {
        await(() -> visible(R.id.projects_friends_pill), "the friends pill");
        tap(((ViewGroup) activity().findViewById(R.id.projects_friends_pill)).getChildAt(0));
        await(() -> visible(R.id.projects_consent_sign_in), "the sign-in step");
        tap(view(R.id.projects_consent_sign_in));
    }

    /** Signs in through the friends pill, the provider's page and the returning link; sets the name. */
    public String signIn(String name) throws Exception {
        startSignIn();
        Intent page = page("the sign-in page");
        launcher.pause().stop();
        String link = browse(page.getData().toString(), name);
        Robolectric.buildActivity(SocialLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link))).setup();
        await(() -> service().signedIn(), "the claimed session");
        launcher.restart().resume();
        await(() -> visible(R.id.projects_social_name), "the name step");
        ((EditText) view(R.id.projects_name_field)).setText(name);
        tap(view(R.id.projects_name_submit));
        await(() -> visible(R.id.projects_social_list) && service().state().loaded(), "the friends list");
        idle();
        assertTrue("the name stays once the lists arrive", visible(R.id.projects_social_list));
        return service().state().myId();
    }

    /** What a browser does on the stand-in's provider page: gives the name, follows to the app's link. */
    public String browse(String url, String name) throws Exception {
        OkHttpClient browser = new OkHttpClient.Builder().followRedirects(false).build();
        try (Response page = browser.newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(200, page.code());
        }
        String challenge = android.net.Uri.parse(url).getQueryParameter("challenge");
        FormBody form = new FormBody.Builder().add("challenge", challenge).add("name", name).add("answer", "allow").build();
        String finish = url.substring(0, url.indexOf("v1/auth/")) + "v1/auth/finish";
        try (Response done = browser.newCall(new Request.Builder().url(finish).post(form).build()).execute()) {
            assertEquals(302, done.code());
            return done.header("Location");
        }
    }

    /** Another person's phone: their app's socket to the stand-in, with the frames it received. */
    public final class Phone extends okhttp3.WebSocketListener {
        public final java.util.concurrent.LinkedBlockingQueue<JsonObject> frames = new java.util.concurrent.LinkedBlockingQueue<>();
        final okhttp3.WebSocket socket;

        Phone(String token, String path) {
            socket = new OkHttpClient().newWebSocket(new Request.Builder().url(server.url() + path)
                    .header("Authorization", "Bearer " + token).build(), this);
        }

        @Override
        public void onMessage(okhttp3.WebSocket webSocket, String text) {
            frames.add(JsonParser.parseString(text).getAsJsonObject());
        }

        /** The next frame of that type this phone got (earlier ones of other types are passed over). */
        public JsonObject next(String type) throws InterruptedException {
            long end = System.currentTimeMillis() + 10_000;
            while (System.currentTimeMillis() < end) {
                idle();
                JsonObject f = frames.poll(20, java.util.concurrent.TimeUnit.MILLISECONDS);
                if (f != null && type.equals(f.get("t").getAsString())) return f;
            }
            throw new AssertionError("no " + type + " frame");
        }

        public void send(String json) {
            socket.send(json.replace('\'', '"'));
        }
    }

    /** The same user's voice socket in a room, by the ticket their ring carried. */
    public Phone voicePhone(String userId, String ticket) {
        return new Phone(server.tokenOf(userId), "v1/voice?ticket=" + ticket);
    }

    /** Confirms the dialog that asks first, when one does. */
    public void confirmIfAsked(int label) {
        idle();
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                confirm(label);
                return;
            }
        }
    }

    /** A user's app with its presence socket open (voice on). */
    public Phone phone(String userId) throws InterruptedException {
        Phone p = new Phone(server.tokenOf(userId), "v1/presence?caps=callServer,crews,chat,voice1");
        p.next("hello");
        return p;
    }

    /** The next web page the app opened in the browser, once it has (other starts are passed over). */
    public Intent page(String what) {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity()).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(next[0].getAction()) && next[0].getData() != null
                && next[0].getData().getScheme().startsWith("http"), what);
        return next[0];
    }

    public View view(int id) {
        View v = activity().findViewById(id);
        assertTrue("no view " + activity().getResources().getResourceEntryName(id), v != null);
        return v;
    }

    public boolean visible(int id) {
        View v = activity().findViewById(id);
        return v != null && v.isShown();
    }

    public Fragment shown() {
        return activity().getSupportFragmentManager().findFragmentById(R.id.container_fragment);
    }

    /** Taps the view, or the nearest ancestor that takes taps. */
    public void tap(View v) {
        assertTrue("tapping a hidden view", v.isShown());
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        assertTrue(v.performClick() || v instanceof android.widget.CompoundButton);
        idle();
    }

    /** The shown view reading {@code text}, a clickable one first, in the newest dialog first, then on the screen. */
    public static View text(Activity activity, String text) {
        List<View> roots = new ArrayList<>();
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) roots.add(0, d.getWindow().getDecorView());
        }
        roots.add(activity.getWindow().getDecorView());
        View found = null;
        for (View root : roots) {
            List<View> views = new ArrayList<>();
            views.add(root);
            for (int i = 0; i < views.size(); i++) {
                View view = views.get(i);
                if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
                    if (view.isClickable()) return view;
                    if (found == null) found = view;
                }
                if (view instanceof ViewGroup) for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) views.add(((ViewGroup) view).getChildAt(c));
            }
            if (found != null) return found;
        }
        throw new AssertionError("nothing reads \"" + text + "\"");
    }

    /** The row that shows {@code name} and opens its menu on a long press. */
    public View row(String name) {
        View v = shownSoon(() -> text(activity(), name));
        while (!v.isLongClickable()) v = (View) v.getParent();
        return v;
    }

    /** Long-presses the row, taps the menu item, and the dialog's button of that label if one asks. */
    public void menu(String name, int item) {
        assertTrue(row(name).performLongClick());
        idle();
        tap(text(item));
    }

    /** Taps the dialog's confirming button. */
    public void confirm(int label) {
        View ok = text(label);
        assertTrue(ok.isClickable());
        tap(ok);
    }

    /** The shown view whose content description is that string. */
    public View described(int stringRes) {
        String label = activity().getString(stringRes);
        List<View> views = new ArrayList<>();
        views.add(activity().getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (label.contentEquals(String.valueOf(view.getContentDescription())) && view.isShown()) return view;
            if (view instanceof ViewGroup) for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) views.add(((ViewGroup) view).getChildAt(c));
        }
        throw new AssertionError("nothing is described as \"" + label + "\"");
    }

    /** The shown view described as any of these labels. */
    public View describedAs(String... labels) {
        List<View> roots = new ArrayList<>();
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) if (d.isShowing()) roots.add(0, d.getWindow().getDecorView());
        roots.add(activity().getWindow().getDecorView());
        for (View root : roots) {
            List<View> views = new ArrayList<>();
            views.add(root);
            for (int i = 0; i < views.size(); i++) {
                View view = views.get(i);
                for (String label : labels) if (label.contentEquals(String.valueOf(view.getContentDescription())) && view.isShown()) return view;
                if (view instanceof ViewGroup) for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) views.add(((ViewGroup) view).getChildAt(c));
            }
        }
        throw new AssertionError("nothing is described as " + java.util.Arrays.toString(labels));
    }

    public View text(int stringRes) {
        return text(activity(), activity().getString(stringRes));
    }

    /** The view the finder finds once the screen shows it (lists rebind after a change). */
    public static View shownSoon(java.util.function.Supplier<View> finder) {
        View[] found = new View[1];
        await(() -> {
            try {
                found[0] = finder.get();
                return true;
            } catch (AssertionError notYet) {
                return false;
            }
        }, "the view to show");
        return found[0];
    }

    /** Runs what is due on the main thread, and the next frame (layout and animations). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(17));
    }

    public static void await(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("waited in vain for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void reset() throws Exception {
        clear(SocialService.class, "sInstance");
        clear(InGameSocial.class, "sSession");
        clear(GameWhere.class, "sGame");
        clear(GameWhere.class, "sListener");
        // The main menu's cloud row starts the cloud service, which holds the social one.
        clear(gg.melnonix.mobile.cloud.CloudService.class, "sInstance");
        clear(VoiceLink.class, "sInstance");
        clear(VoiceHub.class, "sInstance");
        clear(SocialRoutes.class, "sTarget");
        clear(SocialRoutes.class, "sArg");
        Field launchers = SocialRoutes.class.getDeclaredField("sLaunchers");
        launchers.setAccessible(true);
        launchers.setInt(null, 0);
        clear(gg.melnonix.mobile.launch.ProjectsLaunchHook.class, "sJoinTarget");
        for (String f : new String[] {"currentSnapshot", "repository", "sources", "feedRepository"}) clear(ProjectsContent.class, f);
        Field refreshing = ProjectsContent.class.getDeclaredField("refreshing");
        refreshing.setAccessible(true);
        refreshing.setBoolean(null, false);
        Field at = ProjectsContent.class.getDeclaredField("lastAttemptAt");
        at.setAccessible(true);
        at.setLong(null, 0);
        Field listeners = ProjectsContent.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).clear();
    }

    private static void clear(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }
}
