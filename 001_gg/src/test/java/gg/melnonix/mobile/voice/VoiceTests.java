package gg.melnonix.mobile.voice;

import static gg.melnonix.mobile.social.SocialTests.await;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import gg.melnonix.mobile.social.SocialTests;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Voice on the social test app: the user signed in with the mic and notifications allowed, their
 * friends' phones on the presence hub, the voice service the app starts run as Android runs it,
 * and the far side of a room as a friend's app speaks it.
 */
final class VoiceTests implements Closeable {
    final SocialTests app;
    final String me;
    private VoiceService service;

    VoiceTests(String name) throws Exception {
        app = new SocialTests();
        me = app.signIn(name);
        shadowOf(application()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
    }

    Application application() {
        return app.activity().getApplication();
    }

    /** A friend of the user with the app open on their phone; the phone, once voice can reach them. */
    SocialTests.Phone friend(String name) throws Exception {
        String id = app.server.addUser(name);
        app.server.befriend(me, id);
        SocialTests.Phone phone = app.phone(id);
        await(() -> app.service().voice().callable(id), name + " reachable for calls");
        return phone;
    }

    /** The voice service the app started, running, bound to the app, and given the command last sent to it. */
    VoiceService service() {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(application()).getNextStartedService()) != null || service != null, "the voice service's start");
        if (next[0] != null && VoiceService.class.getName().equals(next[0].getComponent().getClassName())) {
            if (service == null) {
                service = Robolectric.buildService(VoiceService.class, next[0]).create().get();
                ((VoiceHostApplication) application()).serviceRunning(service);
            }
            service.onStartCommand(next[0], 0, 1);
        }
        assertNotNull("the app started no voice service", service);
        SocialTests.idle();
        return service;
    }

    /** The call as the app holds it, once it is as asked. */
    VoiceState state(Predicate<VoiceState> until, String what) {
        VoiceLink link = VoiceLink.get(application());
        await(() -> link.state() != null && until.test(link.state()), what);
        return link.state();
    }

    /** The calling friend's voice socket of the last {@link #call}. */
    SocialTests.Phone callerVoice;

    /** A friend's app calls the user: returns the room it rings from, with the friend waiting in it. */
    String call(SocialTests.Phone from, String fromId) throws Exception {
        from.send("{'t':'voice_call','to':'" + me + "','rid':7}");
        JsonObject ack = from.next("ack");
        callerVoice = enter(fromId, ack.get("ticket").getAsString());
        return ack.get("room").getAsString();
    }

    /** A friend's app in a room by a ticket: its signalling socket, joined with one audio section. */
    SocialTests.Phone enter(String userId, String ticket) throws Exception {
        SocialTests.Phone voice = app.voicePhone(userId, ticket);
        voice.send("{'t':'join','sdp':'v=0\\r\\nm=audio 9 UDP/TLS/RTP/SAVPF 111\\r\\na=ice-ufrag:far\\r\\na=mid:0\\r\\na=sendonly\\r\\n','mid':'0','caps':[]}");
        voice.next("hello");
        return voice;
    }

    /** The shown view reading {@code text} once it shows; the lists on screen scroll on to find it. */
    View text(String text) {
        View[] found = new View[1];
        await(() -> {
            try {
                found[0] = SocialTests.text(app.activity(), text);
                return true;
            } catch (AssertionError notYet) {
                scroll(app.activity().getWindow().getDecorView());
                return false;
            }
        }, "something reading \"" + text + "\"");
        return found[0];
    }

    View text(int string) {
        return text(app.activity().getString(string));
    }

    /** Waits until the app says these words, as a toast or a line on the screen. */
    void said(int words) {
        String text = app.activity().getString(words);
        await(() -> {
            if (text.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())) return true;
            try {
                SocialTests.text(app.activity(), text);
                return true;
            } catch (AssertionError notYet) {
                return false;
            }
        }, "\"" + text + "\"");
    }

    /** The first shown view of that class in the newest dialog that has one. */
    static <T extends View> T dialogView(Class<T> type) {
        List<android.app.Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
        java.util.Collections.reverse(dialogs);
        for (android.app.Dialog d : dialogs) {
            if (!d.isShowing()) continue;
            List<View> views = new ArrayList<>();
            views.add(d.getWindow().getDecorView());
            for (int i = 0; i < views.size(); i++) {
                View v = views.get(i);
                if (type.isInstance(v) && v.isShown()) return type.cast(v);
                if (v instanceof ViewGroup) for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++) views.add(((ViewGroup) v).getChildAt(c));
            }
        }
        throw new AssertionError("no dialog shows a " + type.getSimpleName());
    }

    /** The pending intent of a notification's action of that title. */
    android.app.PendingIntent action(android.app.Notification n, int title) {
        for (android.app.Notification.Action a : n.actions) if (app.activity().getString(title).contentEquals(a.title)) return a.actionIntent;
        throw new AssertionError("no action " + app.activity().getString(title));
    }

    /** Opens the in-call sheet from the voice bar on the main menu. */
    void sheet() {
        app.tap(((ViewGroup) app.view(net.telvira.pojavlaunch.R.id.projects_voice_bar)).getChildAt(1));
    }

    private static void scroll(View v) {
        if (v instanceof androidx.recyclerview.widget.RecyclerView && v.isShown()) v.scrollBy(0, v.getHeight() / 2);
        if (v instanceof ViewGroup) for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++) scroll(((ViewGroup) v).getChildAt(c));
    }

    @Override
    public void close() throws java.io.IOException {
        if (service != null) service.onDestroy();
        app.close();
    }
}
