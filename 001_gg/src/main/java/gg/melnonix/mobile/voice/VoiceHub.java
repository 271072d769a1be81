package gg.melnonix.mobile.voice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.language.LanguageManager;
import gg.melnonix.mobile.social.IgnoreList;
import gg.melnonix.mobile.social.Json;
import gg.melnonix.mobile.social.SocialApi;
import gg.melnonix.mobile.social.SocialOpenActivity;
import gg.melnonix.mobile.social.SocialProblem;
import gg.melnonix.mobile.social.ui.SocialUi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Carries out the voice side effects that {@link VoiceRings} asks for: it sends
 * the hub its messages, opens the engine and calls the server, shows and hides
 * ring notifications depending on whether the app is in the foreground, drives
 * the ring tone and tells listeners about changes.
 */
public final class VoiceHub {

    /** What the owner provides. */
    public interface Host {
        SocialApi api();
        String myId();
        /** Writes to the hub; false when it could not be sent. */
        boolean send(JsonObject msg);
        /** Sends and gets the hub's answer; null when there was none. */
        void request(JsonObject msg, Answer cb);
        boolean foreground();
        boolean doNotDisturb();
        String nameOf(String uid);
    }

    public interface Answer { void onAnswer(JsonObject msg); }

    /** Told after a change, so surfaces re-evaluate. */
    public interface Listener { void onVoiceChanged(); }

    /** The most recently created instance, or null. */
    private static VoiceHub sInstance;
    public static VoiceHub instance() { return sInstance; }

    private final Context mApp;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so thumbnail fetches and server calls run one at a time, in submission
     * order, off the main thread.
     */
    private final ExecutorService mIo = Executors.newSingleThreadExecutor();
    private final VoiceRings mRings = new VoiceRings();
    private final VoiceRingTone mTone;
    private final VoicePrefs mPrefs;
    private final List<Listener> mListeners = new ArrayList<>();
    private final Host mHost;
    private boolean mConfig;
    private final Runnable mTick = this::tick;

    /** How long a fetched thumbnail is reused. Key: room + user + share number +
     *  stamp; value: (fetchedElapsed, bitmap). */
    private static final long THUMB_KEEP_MS = 20_000;
    /**
     * Insertion order makes the first key the oldest entry. The map is read and written only on
     * the main thread, so it takes no lock.
     */
    private final Map<String, Object[]> mThumbs = new LinkedHashMap<>();

    public VoiceHub(Context app, Host host) {
        mApp = app.getApplicationContext();
        mHost = host;
        mPrefs = new VoicePrefs(mApp);
        mTone = new VoiceRingTone(mApp);
        mRings.setEnabled(mPrefs.enabled());
        mRings.setIgnored(IgnoreList.effective(mApp));
        // The last hub created replaces any earlier one. The static push entry points reach the
        // rings only through this field and skip ring-table work while it is null.
        sInstance = this;
    }

    public void setIgnored(List<String> ignored) { run(mRings.setIgnored(ignored)); }

    public void addListener(Listener l) { if (!mListeners.contains(l)) mListeners.add(l); }
    public void removeListener(Listener l) { mListeners.remove(l); }

    public VoiceRings rings() { return mRings; }
    public VoicePrefs prefs() { return mPrefs; }

    public interface ThumbDone { void done(Bitmap b); }

    /** Fetches the thumbnail of a user's share {@code n} in a room, or reuses one fetched within
     *  {@link #THUMB_KEEP_MS}; the bitmap, or null, is delivered on the main thread. A non-positive
     *  {@code stamp} (the share's thumbnail stamp) answers null at once. */
    public void thumb(final String room, final String user, final int n,
                      final long stamp, final ThumbDone done) {
        // This null is delivered synchronously on the caller's thread, not posted like the fetched
        // result.
        if (stamp <= 0) { done.done(null); return; }
        // For example, room "r1", user "u", share 1 and stamp 9 give the key "r1|u|1|9". A new
        // stamp therefore misses the cache.
        final String key = room + "|" + user + "|" + n + "|" + stamp;
        long now = SystemClock.elapsedRealtime();
        Object[] hit = mThumbs.get(key);
        // An entry past its age is not removed here. It is refetched, and it leaves the map only
        // through eviction or replacement.
        if (hit != null && now - (Long) hit[0] < THUMB_KEEP_MS) {
            done.done((Bitmap) hit[1]);
            return;
        }
        mIo.execute(() -> {
            Bitmap b = null;
            try {
                SocialApi.Thumb t = mHost.api().voiceThumb(room, user, n);
                if (t.kind == SocialApi.Thumb.Kind.IMAGE && t.jpeg != null) {
                    b = BitmapFactory.decodeByteArray(t.jpeg, 0, t.jpeg.length);
                }
            } catch (SocialProblem e) { /* stays empty */ }
            final Bitmap res = b;
            // The cache and the callback are handled on the main thread, the same thread that
            // reads the cache above.
            mMain.post(() -> {
                // keep the cache small: drop the oldest entry
                if (mThumbs.size() >= 4) mThumbs.remove(mThumbs.keySet().iterator().next());
                if (res != null) {
                    mThumbs.put(key, new Object[]{SystemClock.elapsedRealtime(), res});
                }
                done.done(res);
            });
        });
    }

    public void setConfig(boolean v) { mConfig = v; run(mRings.setFlag(v)); }
    public boolean config() { return mConfig; }

    /**
     * The capability is advertised only after setConfig(true).
     */
    public void addCaps(List<String> caps) { if (mConfig) caps.add("voice1"); }

    public void signedIn(String myId) { run(mRings.setMe(myId)); }

    /**
     * One frame from the hub. Returns whether the frame was consumed; a hub
     * hello is applied but never reported as consumed.
     */
    public boolean onFrame(JsonObject root) {
        String t = Json.str(root, "t", "");
        List<VoiceRings.Effect> out = new ArrayList<>();
        // The hello goes to the rings before any other frame handling. It returns false so the
        // caller still treats it as unconsumed.
        if ("hello".equals(t)) {
            out.addAll(mRings.hubHello(root));
            run(out);
            return false;
        }
        // Both clocks are passed: elapsed time for local deadlines and unix seconds for server
        // timestamps.
        boolean mine = mRings.onFrame(root, now(), unix(), out);
        // a presence frame always counts as a change
        if ("presence".equals(t)) out.add(new VoiceRings.Effect(VoiceRings.Effect.Kind.CHANGED, null, null, false));
        run(out);
        return mine;
    }

    public void socketEnded() { run(mRings.hubDown()); }

    public void foregroundChanged() { syncRingSurface(); }

    /** We blocked them: the rings react and the engine is told as well. */
    public void blocked(String uid) {
        // The rings are updated before the engine hears of the block.
        run(mRings.blocked(uid));
        VoiceLink.get(mApp).blocked(uid);
    }

    public boolean available() { return mRings.available(); }

    public boolean usable() { return mRings.usable(); }

    /** Whether one person could be called now. */
    public boolean callable(String uid) { return usable() && mRings.presenceOf(uid) != null; }

    // ---------------------------------------------------------------------
    // Local toggle
    // ---------------------------------------------------------------------

    /** The local switch. Turning it off during a call leaves the call. */
    public void setEnabled(boolean on) {
        mPrefs.setEnabled(on);
        run(mRings.setEnabled(on));
        // The call is left only when the engine reports a current state.
        if (!on && VoiceLink.get(mApp).state() != null) VoiceLink.get(mApp).leave();
    }

    // ---------------------------------------------------------------------
    // Outgoing
    // ---------------------------------------------------------------------

    public interface Done { void done(VoiceAnswer answer); }

    public void call(final String to, final Done done) {
        // When voice is not usable, the hub is never contacted.
        if (!usable()) { done.done(VoiceAnswer.refused(VoiceAnswer.Refusal.OFF)); return; }
        JsonObject msg = new JsonObject();
        msg.addProperty("t", "voice_call");
        msg.addProperty("to", to);
        mHost.request(msg, a -> {
            // A null answer means the hub gave no reply, which counts as a failure rather than a
            // refusal.
            if (a == null) { done.done(VoiceAnswer.refused(VoiceAnswer.Refusal.FAILED)); return; }
            if ("error".equals(Json.str(a, "t"))) {
                done.done(VoiceAnswer.fromCode(Json.str(a, "code"), Json.numOrNull(a, "retryAfter"), Json.numOrNull(a, "until"))); return;
            }
            String room = Json.str(a, "room"), ticket = Json.str(a, "ticket");
            // A reply without a valid room id or a ticket starts nothing.
            if (!VoiceWire.isRoomId(room) || ticket == null) { done.done(VoiceAnswer.refused(VoiceAnswer.Refusal.FAILED)); return; }
            start(room, ticket, to, false, nameOr(to));
            done.done(VoiceAnswer.OK);
        });
    }

    /**
     * Accepts a ring. A ticket still held for the room is used directly;
     * otherwise one is asked from the server, and without one the ring ends.
     */
    public void answer(final String room, final Done done) {
        VoiceRings.Ring r = mRings.ringOf(room);
        // If no live ring exists, the caller comes from the missed list, so a call-back from a
        // missed ring still gets a title. Otherwise it stays null.
        final String from = r != null ? r.from : fromOfMissed(room);
        final String ticket = mRings.ticketFor(room, unix());
        if (ticket != null) { start(room, ticket, null, false, title(room, from)); done.done(VoiceAnswer.OK); return; }
        mIo.execute(() -> {
            VoiceAnswer a; String fresh = null;
            try {
                // Passing true asks the server to accept the ring. An answer without a ticket
                // means the room is gone.
                fresh = Json.str(mHost.api().voiceRing(room, true), "ticket");
                a = fresh == null ? VoiceAnswer.refused(VoiceAnswer.Refusal.ROOM_GONE) : VoiceAnswer.OK;
            } catch (SocialProblem p) { a = refusal(p); }
            final String credential = fresh; final VoiceAnswer outcome = a;
            mMain.post(() -> {
                if (credential != null) start(room, credential, null, false, title(room, from));
                else run(mRings.ringEnd(room, "ended"));
                done.done(outcome);
            });
        });
    }

    public void decline(String room) { decline(room, null); }

    /**
     * Declines a ring. {@code then} runs once the decline was sent - over the
     * hub's socket, or through the server as a fallback.
     */
    public void decline(String room, Runnable then) {
        VoiceRings.Ring r = mRings.ringOf(room);
        // This is read before mRings.decline runs. An unknown room (r null) does not count as
        // abandoned.
        boolean abandoned = r != null && r.ticket == null; // a known ring without a ticket
        List<VoiceRings.Effect> out = mRings.decline(room);
        VoiceNotify.cancelRing(mApp, room);
        boolean sent = false;
        // When nothing is sent here, sent stays false and the server fallback below is used.
        if (!abandoned && !out.isEmpty()) {
            JsonObject m = new JsonObject();
            m.addProperty("t", "voice_decline");
            m.addProperty("room", room);
            sent = mHost.send(m);
        }
        // the hub decline is handled here, not by run()
        List<VoiceRings.Effect> rest = new ArrayList<>();
        for (VoiceRings.Effect e : out) {
            if (e.kind != VoiceRings.Effect.Kind.HUB_DECLINE) rest.add(e);
        }
        run(rest);
        if (sent) {
            // After a socket send, then runs synchronously on the caller's thread. After the
            // fallback, it is posted to the main thread.
            if (then != null) then.run();
            return;
        }
        // Not sent over the socket: tell the server itself; failures are ignored.
        mIo.execute(() -> {
            try { mHost.api().voiceRing(room, false); } catch (SocialProblem p) { /* ignored */ }
            // then runs even when the server call failed.
            if (then != null) mMain.post(then);
        });
    }

    // ---------------------------------------------------------------------
    // Crew
    // ---------------------------------------------------------------------

    public void joinCrew(String slug, String roomId, Done done) { crewTicket(slug, roomId, false, done); }

    /**
     * With create set, roomId is ignored and a new room is requested.
     */
    public void newCrewRoom(String slug, Done done) { crewTicket(slug, null, true, done); }

    public void editCrewRoom(final String slug, final String roomId, final String name,
                             final boolean locked, final Integer maxUsers, final Done done) {
        crewChange(done, () -> mHost.api().voiceCrewRoom(slug, roomId, name, locked, maxUsers));
    }

    public void orderCrewRooms(final String slug, final List<String> order, final Done done) {
        crewChange(done, () -> mHost.api().voiceCrewOrder(slug, order));
    }

    public void removeCrewRoom(final String slug, final String roomId, final boolean drain,
                               final Done done) {
        crewChange(done, () -> mHost.api().voiceCrewRemove(slug, roomId, drain));
    }

    private interface Change { void run() throws SocialProblem; }

    /**
     * Runs the change off the main thread. The outcome is always delivered on the main thread, and
     * OFF is returned without a server call when voice is not usable.
     */
    private void crewChange(Done done, Change change) {
        if (!usable()) {
            done.done(VoiceAnswer.refused(VoiceAnswer.Refusal.OFF));
            return;
        }
        mIo.execute(() -> {
            VoiceAnswer a;
            try {
                change.run();
                a = VoiceAnswer.OK;
            } catch (SocialProblem p) {
                a = refusal(p);
            }
            final VoiceAnswer outcome = a;
            mMain.post(() -> done.done(outcome));
        });
    }

    private void crewTicket(String slug, String roomId, boolean create, Done done) {
        if (!usable()) { done.done(VoiceAnswer.refused(VoiceAnswer.Refusal.OFF)); return; }
        mIo.execute(() -> {
            VoiceAnswer a; JsonObject r = null;
            try {
                r = create ? mHost.api().voiceCrewNew(slug) : mHost.api().voiceCrew(slug, roomId);
                a = VoiceAnswer.OK;
            } catch (SocialProblem p) { a = refusal(p); }
            final JsonObject got = r; final VoiceAnswer outcome = a;
            mMain.post(() -> {
                String room = Json.str(got, "room"), ticket = Json.str(got, "ticket");
                if (!outcome.ok() || !VoiceWire.isRoomId(room) || ticket == null) {
                    /* An OK answer without a usable room and ticket counts as failed. */
                    done.done(outcome.ok() ? VoiceAnswer.refused(VoiceAnswer.Refusal.FAILED) : outcome);
                    return;
                }
                // Only the creator of a new room joins as opener.
                start(room, ticket, null, create, crewTitle(slug, Json.str(got, "name")));
                done.done(VoiceAnswer.OK);
            });
        });
    }

    // ---------------------------------------------------------------------
    // Engine
    // ---------------------------------------------------------------------

    /** Marks the room as joining and opens the engine; nothing happens without
     *  a signed-in user. */
    private void start(String room, String ticket, String with, boolean opener, String title) {
        String me = mHost.myId();
        // Without a signed-in user, not even the joining mark is set.
        if (me == null) return;
        // The room is marked as joining before the engine is opened.
        run(mRings.joining(room, with));
        VoiceLink.join(mApp, room, ticket, with, opener, mRings.service().forStay(),
                mPrefs.soundsSaved(), me, title);
    }

    // ---------------------------------------------------------------------
    // Side effects and the schedule
    // ---------------------------------------------------------------------

    private void run(List<VoiceRings.Effect> out) {
        boolean repaint = false;
        Context stringed = LanguageManager.wrap(mApp);
        for (VoiceRings.Effect e : out) {
            switch (e.kind) {
                case RING:
                    repaint = true;
                    break;
                case RING_GONE:
                    repaint = true;
                    if (e.room != null) VoiceNotify.cancelRing(mApp, e.room);
                    break;
                case MISSED:
                    repaint = true;
                    /* Backgrounded: a notification; in the foreground a toast with
                     * a call-back action for friend rooms. */
                    if (e.ring != null && !mHost.foreground()) {
                        VoiceNotify.showMissed(mApp, e.ring.from, nameOr(e.ring.from));
                    } else if (e.ring != null && VoiceWire.isFriendRoom(e.ring.room)) {
                        final String from = e.ring.from;
                        SocialUi.toastAction(mApp,
                                stringed.getString(R.string.projects_voice_missed_from, nameOr(from)),
                                stringed.getString(R.string.projects_voice_call_back),
                                () -> call(from, a -> {
                                    if (!a.ok()) SocialUi.toastLong(mApp,
                                            VoiceNotify.refusalText(LanguageManager.wrap(mApp), a, nameOr(from)));
                                }));
                    }
                    break;
                case CHANGED:
                    repaint = true;
                    break;
                case HUB_SWITCH: {
                    JsonObject m = new JsonObject();
                    m.addProperty("t", "status");
                    m.addProperty("state", "launcher");
                    m.addProperty("voice", e.on ? "on" : "off");
                    mHost.send(m);
                    break;
                }
                case HUB_DECLINE: {
                    JsonObject m = new JsonObject();
                    m.addProperty("t", "voice_decline");
                    m.addProperty("room", e.room);
                    // A send failure here falls back to the server, and any server error is
                    // dropped.
                    if (!mHost.send(m)) {
                        // not sent over the socket: fall back through the server
                        final String room = e.room;
                        mIo.execute(() -> { try { mHost.api().voiceRing(room, false); } catch (SocialProblem p) { /* ignored */ } });
                    }
                    break;
                }
                default: break;
            }
        }
        // Surfaces and listeners are refreshed once per batch, however many effects asked for it.
        if (repaint) {
            syncRingSurface();
            // Iterating a copy lets a listener add or remove listeners during its own callback.
            for (Listener l : new ArrayList<>(mListeners)) l.onVoiceChanged();
        }
        // The schedule is rearmed even for an empty batch, so the tick always matches the current
        // next deadline.
        schedule();
    }

    /**
     * The ring surface: in the foreground the tone plays (unless do-not-disturb)
     * and ring notifications are cancelled; in the background each ring gets a
     * notification.
     */
    private void syncRingSurface() {
        List<VoiceRings.Ring> rings = mRings.rings();
        boolean fg = mHost.foreground();
        // The tone plays only in the foreground, with at least one ring and do-not-disturb off.
        mTone.set(fg && !rings.isEmpty() && !mHost.doNotDisturb());
        for (VoiceRings.Ring r : rings) {
            // Every sync reposts or cancels each ring's notification, so a change of foreground
            // state is reflected at once.
            if (fg) VoiceNotify.cancelRing(mApp, r.room);
            else showRingNotification(r);
        }
    }

    /** The system notification for one ring that has not yet expired. */
    private void showRingNotification(VoiceRings.Ring r) {
        // until is in unix seconds. A ring ending 30 s from now gives 30000 ms. An expired ring
        // clamps to 0 and gets no notification.
        long ms = Math.max(0, r.until - unix()) * 1000;
        if (ms <= 0) return;
        Context stringed = LanguageManager.wrap(mApp);
        VoiceNotify.showRing(mApp, r.room, nameOr(r.from),
                others(stringed, r.with), ms,
                VoiceActionActivity.join(mApp, r.room),
                VoiceActionReceiver.decline(mApp, r.room),
                SocialOpenActivity.open(mApp, "friends", null));
    }

    /**
     * A ring that arrived as a push. Rings from ignored users and rings while
     * the app is in the foreground only enter the ring table; otherwise the
     * table is updated if a hub exists and a system notification is shown.
     */
    public static void pushedRing(Context app, String room, String from, String name, long started, long until) {
        VoiceHub h = sInstance;
        if (IgnoreList.ignored(app, from)) {
            // An ignored caller's ring enters the table, but no notification is shown.
            if (h != null) { h.run(h.mRings.ring(new VoiceRings.Ring(room, from, started, until, null, new ArrayList<String>()), false, now(), unix())); }
            return;
        }
        if (h != null && h.mHost.foreground()) {
            h.run(h.mRings.ring(new VoiceRings.Ring(room, from, started, until, null, new ArrayList<String>()), false, now(), unix()));
            return;
        }
        if (h != null) {
            // The effects are discarded and only the deadline timer is rearmed. The notification
            // below uses the push's own name instead.
            h.mRings.ring(new VoiceRings.Ring(room, from, started, until, null, new ArrayList<String>()), false, now(), unix());
            h.schedule();
        }
        // This part runs even with no hub instance.
        long ms = Math.max(0, until - unix()) * 1000;
        if (ms <= 0) return;
        Context s = LanguageManager.wrap(app);
        VoiceNotify.showRing(app, room,
                name == null || name.isEmpty() ? s.getString(R.string.projects_voice_someone) : name, null, ms,
                VoiceActionActivity.join(app, room),
                VoiceActionReceiver.decline(app, room),
                SocialOpenActivity.open(app, "friends", null));
    }

    /** The ring ended elsewhere: its notification goes and the ring ends. */
    public static void pushedRingEnd(Context app, String room) {
        // The notification is cancelled even when no hub exists to end the ring.
        VoiceNotify.cancelRing(app, room);
        VoiceHub h = sInstance;
        if (h != null) h.run(h.mRings.ringEnd(room, "ended"));
    }

    private void schedule() {
        // Removing the tick first keeps at most one tick pending.
        mMain.removeCallbacks(mTick);
        Long next = mRings.nextDeadline();
        // nothing is posted while no deadline waits
        if (next != null) mMain.postDelayed(mTick, Math.max(0, next - now()));
    }

    private void tick() { run(mRings.tick(now())); }

    /**
     * Monotonic time, unaffected by wall-clock changes, for local deadlines.
     */
    private static long now() { return SystemClock.elapsedRealtime(); }
    /**
     * Whole seconds, the unit of the server's started and until values.
     */
    static long unix() { return System.currentTimeMillis() / 1000; }

    // ---------------------------------------------------------------------
    // Copy
    // ---------------------------------------------------------------------

    /** The user's name, or the generic fallback. */
    public String nameOr(String uid) {
        String n = mHost.nameOf(uid);
        // Both null and an empty name fall back to the generic name.
        return n != null && !n.isEmpty() ? n : LanguageManager.wrap(mApp).getString(R.string.projects_voice_someone);
    }

    private String fromOfMissed(String room) {
        for (VoiceRings.Missed m : mRings.missed()) {
            if (m.room.equals(room)) return m.from;
        }
        return null;
    }

    /**
     * With no other participants there is no line at all. For four names A, B, C, D, the result is
     * "A, B" with 2 more counted.
     */
    private String others(Context s, List<String> with) {
        if (with.isEmpty()) return null;
        List<String> names = new ArrayList<>();
        for (String w : with) names.add(nameOr(w));
        /* Two by name, the rest counted. */
        if (names.size() <= 2) return TextUtils.join(", ", names);
        return s.getString(R.string.projects_voice_names_more, names.get(0) + ", " + names.get(1), names.size() - 2);
    }

    /** The title for one room: a crew room's name, or the caller's name for a
     *  friend room. */
    private String title(String room, String from) {
        // Any room that is not a friend room is treated as a crew room. An unknown crew room gets
        // the generic voice title.
        if (!VoiceWire.isFriendRoom(room)) {
            VoiceRings.CrewRoom r = mRings.crewRoom(room);
            return r == null ? LanguageManager.wrap(mApp).getString(R.string.projects_voice_title)
                    : roomName(LanguageManager.wrap(mApp), r.name, r.general());
        }
        // A friend room with no known caller is titled by the kind of call.
        if (from == null) return LanguageManager.wrap(mApp).getString(R.string.projects_voice_call_kind);
        return nameOr(from);
    }

    /** A crew room's name, combined with the crew's name when that is known. */
    private String crewTitle(String slug, String name) {
        Context s = LanguageManager.wrap(mApp);
        // A missing name is treated as the general room, the same as the literal "Genel".
        String base = roomName(s, name == null ? "Genel" : name, name == null || "Genel".equals(name));
        // A crew's name is looked up through nameOf with a "crew:" prefix.
        String game = mHost.nameOf("crew:" + slug);
        if (game == null) return base;
        return s.getString(R.string.projects_voice_crew_room, base, game);
    }

    /** The general room's localized name, a numbered room localized with its
     *  number, or the custom name as it is. */
    public static String roomName(Context s, String name, boolean fallback) {
        if (!fallback && !"Genel".equals(name)) {
            // Only "Oda " followed by one or two digits matches. "Oda 7" yields "7" after the
            // four-character prefix, while "Oda 123" is kept as it is.
            if (name.matches("Oda \\d{1,2}")) {
                return s.getString(R.string.projects_voice_numbered, name.substring(4));
            }
            return name;
        }
        return s.getString(R.string.projects_voice_general);
    }

    /** A refusal from a server problem: its code if it has one, otherwise by status. */
    static VoiceAnswer refusal(SocialProblem p) {
        if (p.code == null)
            return VoiceAnswer.refused(p.status >= 500 || p.status == 0 ? VoiceAnswer.Refusal.FAILED : VoiceAnswer.Refusal.OFF);
        // A retryAfter of zero or less is passed on as null.
        return VoiceAnswer.fromCode(p.code, p.retryAfter > 0 ? p.retryAfter : null, p.until);
    }
}
