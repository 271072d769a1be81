/*
 * Keeps one presence socket open while the game runs, set up through start(), which posts to the
 * main thread so the single static session is created and checked there. create() builds the
 * session from the saved login and the last config, and connect() opens the socket. The server's
 * hello marks the socket live, records running calls, reads the DnD and invisible flags and sends
 * the current location; later location changes arrive through onWhere. Incoming frames are
 * dispatched in onMessage to call, request and invite handlers, which ask InGameRules before
 * posting notifications. When the socket ends, onEnded either stops for good or schedules
 * mReconnect after a backoff delay.
 */
package gg.melnonix.mobile.social;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonObject;

import gg.melnonix.mobile.ProjectsContent;
import gg.melnonix.mobile.language.LanguageManager;
import gg.melnonix.mobile.launch.ConnectTarget;
import gg.melnonix.mobile.voice.VoiceInGame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.telvira.pojavlaunch.MainActivity;

/**
 * The social socket while the game runs: reports where you are and announces
 * friend requests, invites and crew calls as in-game notifications.
 * Everything here runs on the main thread.
 */
public final class InGameSocial implements PresenceConnection.Listener, GameWhere.Listener {

    private static final String TAG = "ProjectsSocial";

    /**
     * Work posted from start() and from the reconnect timer runs on this main-looper handler,
     * which keeps every field below on one thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** What the game connection asks for; {@link VoiceInGame#addCaps} may
     *  append more. */
    private static final List<String> CAPS =
            Arrays.asList("callServer", "crews");

    /**
     * Request code for gameIntent(); with FLAG_UPDATE_CURRENT every call reuses and refreshes the
     * same PendingIntent.
     */
    private static final int REQUEST_GAME = 0x5a0001;

    /** The live instance; a second {@link #start} does nothing while it exists. */
    private static InGameSocial sSession;

    // ---- state: main thread only -----------------------------------------

    /** Whether the server reports our status as invisible; the status sent
     *  then carries no version. */
    private boolean mInvisible;

    private final Context mApp;
    private final SocialApi mApi;
    /** The token this client's socket speaks as, also armed on the API above. */
    private final String mToken;
    private final String mMe;
    private final SocialPrefs mPrefs;
    /** Whether crew calls may ring, from the last saved config. */
    private final boolean mTeams;

    /**
     * healthy() is called on each hello, and onEnded asks it for the delay before the next
     * attempt.
     */
    private final Backoff mBackoff = new Backoff(new Random());
    /** The status we last sent on the live socket, and under which
     *  invisibility state. Both must match to skip a send. */
    private GameActivity.Status mSent;
    private boolean mSentInvisible;
    /** The presence socket, while one is open. */
    private PresenceConnection mConnection;
    /**
     * True only between a hello on the current socket and that socket's end; sendStatus sends
     * nothing while it is false.
     */
    private boolean mLive;
    /**
     * Set by stop() and never cleared, so after a terminal close neither connect() nor mReconnect
     * opens another socket.
     */
    private boolean mStopped;

    /** Call id -> its {@link InGameRules#callWhere} key, so a call only rings
     *  when it is new or its room changes. */
    private final Map<String, String> mCalls = new HashMap<>();
    /** The server's clock minus ours, from {@code hello}. */
    private long mClockOffset;

    /**
     * Taken from hello and status frames; while set, no request, invite or call is announced.
     */
    private boolean mDnd;

    // ---- lifecycle -------------------------------------------------------

    public static void start(Context context) {
        // Only the application context is captured, because the session outlives the component
        // that called start().
        Context app = context.getApplicationContext();
        MAIN.post(() -> {
            // Checked inside the posted task, so two quick start() calls still create only one
            // session.
            if (sSession != null) return;
            sSession = create(app);
            if (sSession == null) return;
            // The listener is set before connect(), so location changes reach onWhere early;
            // sendStatus drops them until hello, which then sends the current status.
            GameWhere.setListener(sSession);
            sSession.connect();
        });
    }

    /** Builds an instance from the saved session; null when there is none,
     *  friends are off for this account, or it can't be read. */
    private static InGameSocial create(Context app) {
        try {
            // The debug settings pick which session file is loaded and can force friends or teams
            // on.
            SocialDebug debug = SocialDebug.read(app);
            SessionStore.Saved saved = new SessionStore(app,
                    debug.override ? "session-debug.json" : "session.json").load();
            if (saved.token == null || saved.userId == null) return null;
            SocialPrefs prefs = new SocialPrefs(app);
            // Element 0 is read as membership and element 1 as teams; a non-member gets a session
            // only when debug forces friends.
            boolean[] lc = prefs.lastConfig();
            boolean member = lc[0];
            if (!member && !debug.forceFriends) return null;
            return new InGameSocial(app, debug, saved.token, saved.userId, prefs,
                    lc[1] || debug.forceTeams);
        } catch (RuntimeException e) {
            Log.w(TAG, "no friends session in the game", e);
            return null;
        }
    }

    private InGameSocial(Context app, SocialDebug debug, String token, String me,
                         SocialPrefs prefs, boolean teams) {
        mApp = app;
        mApi = new SocialApi(debug.url, ProjectsContent.userAgent());
        mApi.setToken(token);
        mToken = token;
        mMe = me;
        mPrefs = prefs;
        mTeams = teams;
        // Seeds the id-to-name map from saved people names, so announcements can name a sender
        // before any team or friend frame arrives.
        mNames.putAll(prefs.peopleNames());
    }

    /**
     * Declared after the constructor, but field initializers run before the constructor body, so
     * the putAll there finds this map already created.
     */
    private final Map<String, String> mNames = new HashMap<>();

    private void connect() {
        // Prevents a second socket while one is open and any socket at all after stop().
        if (mStopped || mConnection != null) return;
        Log.i(TAG, "game socket opening");
        ArrayList<String> caps = new ArrayList<>(CAPS);
        // The voice side may append capabilities to this copy, which leaves CAPS itself unchanged.
        VoiceInGame.addCaps(mApp, mPrefs, caps);
        mConnection = PresenceConnection.open(mApi, mToken, caps, null, this);
    }

    private void stop() {
        // The connection is dropped before close(), so its own onEnded callback fails the c !=
        // mConnection check and schedules no reconnect.
        mStopped = true;
        MAIN.removeCallbacks(mReconnect);
        PresenceConnection c = mConnection;
        mConnection = null;
        mLive = false;
        if (c != null) c.close();
    }

    // ---- where you are ---------------------------------------------------

    @Override
    public void onWhere(GameActivity.Status where) { sendStatus(where); }

    private void sendStatus(GameActivity.Status where) {
        PresenceConnection c = mConnection;
        if (c == null || !mLive) return;
        // A resend is skipped only when both the place and the invisibility match the last send; a
        // change of invisibility alone resends, which adds or drops the version.
        if (where.equals(mSent) && mInvisible == mSentInvisible) return;
        JsonObject msg = InGameRules.statusMessage(where, GameWhere.version(),
                mInvisible);
        // mSent is recorded only when send() succeeds, so a failed send is tried again on the next
        // location change or status frame.
        if (c.send(msg)) {
            mSent = where;
            mSentInvisible = mInvisible;
            Log.i(TAG, "game status sent: " + where
                    + (msg.has("ver") ? " with the version" : ""));
        }
    }

    // ---- messages --------------------------------------------------------

    @Override
    public void onMessage(PresenceConnection c, JsonObject msg) {
        // Frames from a socket that has since been replaced or stopped are ignored.
        if (c != mConnection) return;
        // Local clock in seconds; the handlers correct it by mClockOffset where server time
        // matters.
        long now = SocialService.nowSeconds();
        String type = Json.str(msg, "t", "");
        // Voice frames and `hello` go to the voice side first; a frame it
        // claims ends here.
        if ((type.startsWith("voice_") || type.equals("hello"))
                && VoiceInGame.onFrame(
                        mApp, msg, mMe, mNames,
                        gameIntent())) return;
        switch (type) {
            case "hello":
                mLive = true;
                mBackoff.healthy();
                // Clearing mSent forces the status below onto the new socket even when the place
                // has not changed.
                mSent = null;
                if (Json.has(msg, "now")) {
                    // Example: a server now of 1000 against a local 990 gives an offset of 10,
                    // which is added to local time later.
                    mClockOffset = Json.num(msg, "now", now) - now;
                }
                mDnd = "dnd".equals(Json.str(msg, "status"));
                mInvisible = "invisible".equals(Json.str(msg, "status"));
                // Calls already running at connect are stored with their keys, so they ring only
                // if their room later changes.
                for (JsonObject callJson : Json.objects(msg, "calls")) {
                    SocialModel.Call call = SocialModel.Call.read(callJson);
                    if (call != null) mCalls.put(call.id, InGameRules.callWhere(call));
                }
                sendStatus(GameWhere.status());
                return;
            case "call": {
                onCall(msg, now);
                return;
            }
            case "request_cancelled": {
                String id = Json.str(msg, "id");
                if (id != null) SocialNotifications.cancelRequest(mApp, id);
                return;
            }
            case "team": {
                SocialModel.Team team = SocialModel.Team.read(
                        Json.obj(msg, "team"));
                if (team != null) {
                    for (SocialModel.Member m : team.members) {
                        // Only refreshes the name map, which later call titles read.
                        mNames.put(m.profile.id, m.profile.name());
                    }
                }
                return;
            }
            case "call_end": {
                String id = Json.str(msg, "call");
                if (id != null) {
                    // Recorded as ended so a later frame for it doesn't ring.
                    mPrefs.addEndedCall(id, 0,
                            now);
                    SocialNotifications.cancelCall(mApp, id);
                }
                return;
            }
            case "friend_added": {
                SocialModel.Profile p = SocialModel.Profile.read(
                        Json.obj(msg, "friend"));
                if (p != null) mNames.put(p.id, p.name());
                return;
            }
            case "request":
                // Profile.read may give null, which onRequest ignores.
                onRequest(SocialModel.Profile.read(Json.obj(msg, "from")));
                return;
            case "invite":
                onInvite(SocialModel.Invite.read(Json.obj(msg, "invite")), now);
                return;
            case "status": {
                String status = Json.str(msg, "status");
                // A status frame without a string status changes nothing.
                if (status == null) return;
                mDnd = "dnd".equals(status);
                mInvisible = "invisible".equals(status);
                // A changed invisibility makes sendStatus resend even when the place is the same.
                sendStatus(GameWhere.status());
                return;
            }
            default:
                return;
        }
    }

    @Override
    public void onOpen(PresenceConnection c) {
        // Nothing to do yet; the server's `hello` makes the socket live.
    }

    @Override
    public void onEnded(PresenceConnection c, int code, boolean wasLive) {
        // Endings from a socket that was already replaced or dropped by stop() are ignored.
        if (c != mConnection) return;
        mConnection = null;
        mLive = false;
        // These close codes end the session; no reconnect.
        if (code == 4001
                || code == 4002
                || code == 4000
                || code == 4403) {
            Log.i(TAG, "game socket ended: " + code);
            stop();
            return;
        }
        // A session that was already stopped does not reschedule.
        if (mStopped) return;
        long retryAfterSeconds = c.retryAfterSeconds();
        long wait;
        // Code 4008 takes its delay from atLeastMs(60); other codes use atLeastMs with the
        // server's retry-after when that is positive, else nextDelayMs().
        if (code == 4008) {
            wait = mBackoff.atLeastMs(60L);
        } else {
            wait = retryAfterSeconds > 0
                    ? mBackoff.atLeastMs(retryAfterSeconds) : mBackoff.nextDelayMs();
        }
        // There is a single reconnect runnable, and stop() removes it, so a terminal close cancels
        // any pending retry.
        MAIN.postDelayed(mReconnect, wait);
    }

    /** A call frame: rings when {@link InGameRules#announceCall} says so. */
    private void onCall(JsonObject msg, long fallbackNow) {
        JsonObject callJson = Json.obj(msg, "call");
        SocialModel.Call call = SocialModel.Call.read(callJson);
        if (call == null) return;

        String key = InGameRules.callWhere(call);
        // put returns the previous key, so the rule sees a new call (null) or a moved room; the
        // key is stored before the check, so even an unannounced frame updates it.
        String prev = mCalls.put(call.id, key);

        // The frame's server time, else ours corrected by the hello offset.
        long now = Json.has(msg, "now")
                ? Json.num(msg, "now", fallbackNow) : mClockOffset + fallbackNow;

        // crewAudible and endedCalls are judged on the local clock, while the remaining time below
        // uses server time.
        boolean eligible = mTeams && mPrefs.wantsCallsLocally()
                && mPrefs.crewAudible(fallbackNow);
        boolean silent = Json.bool(msg, "quiet", false);

        if (InGameRules.announceCall(prev, key, silent, mMe.equals(call.from), mDnd, eligible,
                mPrefs.endedCalls(fallbackNow).contains(call.id), call.until - now)) {
            Context loc = LanguageManager.wrap(mApp);
            Map<String, String> crewNames = mPrefs.crewNames();
            List<String> folded = new ArrayList<>();
            // Crew ids with no saved name are left out of the title.
            for (String id : call.crews) {
                String name = crewNames.get(id);
                if (name != null) folded.add(name);
            }
            String kind = SocialNotifications.callTitle(loc,
                    mNames.get(call.from), folded, crewNames.size() > 1);
            String where = SocialNotifications.callPlace(
                    loc, call.place(), call.serverHost);
            PendingIntent action = null;
            // Projects calls connect to the Projects target and other-server calls to their host;
            // any other place gets no Connect action.
            ConnectTarget target = call.place() == SocialModel.Call.Place.PROJECTS
                    ? ConnectTarget.PROJECTS
                    : call.place() == SocialModel.Call.Place.OTHER
                            ? ConnectTarget.server(call.serverHost)
                            : null;
            if (target != null) {
                action = connectIntent(target, "call:" + call.id, 0x5a000003);
            }
            Log.i(TAG, "in game: crew call shown"
                    + (action != null ? " with Connect" : ""));
            SocialNotifications.showCallInGame(mApp, call.id,
                    kind, where, (call.until - now) * 1000L,
                    action != null ? action : gameIntent(), action);
        }
    }

    // ---- backoff ---------------------------------------------------------

    private final Runnable mReconnect = () -> {
        // Connects only if the session is still running and no socket was opened since this was
        // scheduled.
        if (!mStopped && mConnection == null) connect();
    };

    /** Brings the running game back to the front. */
    private PendingIntent gameIntent() {
        // SINGLE_TOP and REORDER_TO_FRONT bring an existing MainActivity forward instead of
        // stacking a new one.
        Intent intent = new Intent(mApp, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return PendingIntent.getActivity(mApp, REQUEST_GAME, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Announces a friend request in the game; its tap returns to the game. */
    private void onRequest(SocialModel.Profile from) {
        if (from == null) return;
        // The name is stored before the checks, so later events from this person are named even
        // when the request is not shown.
        mNames.put(from.id, from.name());
        if (!InGameRules.announceRequest(mDnd, mPrefs.wantsRequests())) return;
        Log.i(TAG, "in game: friend request shown");
        SocialNotifications.showRequestInGame(mApp, from.id, from.name(),
                gameIntent());
    }

    private void onInvite(SocialModel.Invite invite, long nowSeconds) {
        if (invite == null) return;
        // Expiry is judged in server time.
        long now = nowSeconds + mClockOffset;
        if (!InGameRules.announceInvite(mDnd, mPrefs.wantsInvites(),
                invite.expired(now))) return;

        String from = mNames.get(invite.fromId);
        ConnectTarget target = null;
        if ("projects".equals(invite.where)) target = ConnectTarget.PROJECTS;
        else if ("other".equals(invite.where)) target = ConnectTarget.server(invite.host);
        long untilMs = 0;
        // untilMs stays 0 unless expiry is later than now; expires 1030 at now 1000 gives 30000.
        if (invite.expires > now) {
            untilMs = (invite.expires - now) * 1000L;
        }
        PendingIntent action = null;
        // The tag depends only on the sender, so each new invite from the same person carries the
        // same tag.
        String tag = "invite:" + invite.fromId;
        if (target != null) {
            action = connectIntent(target, tag, 0x5a000002);
        }
        Log.i(TAG, "in game: invite shown" + (action != null ? " with Connect" : ""));
        SocialNotifications.showInviteInGame(mApp, invite.fromId, from, invite.where,
                invite.host, untilMs, action != null ? action : gameIntent(), action);
    }

    private PendingIntent connectIntent(ConnectTarget target, String tag, int id) {
        Intent intent = new Intent(mApp, MainActivity.class)
                .putExtra("gg.melnonix.mobile.CONNECT_ASK", target.wire())
                .putExtra("gg.melnonix.mobile.CONNECT_NOTIFICATION_TAG", tag)
                .putExtra("gg.melnonix.mobile.CONNECT_NOTIFICATION_ID", id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The request code is derived from the tag, so different tags get separate PendingIntents,
        // and a repeated tag has its extras replaced through FLAG_UPDATE_CURRENT.
        return PendingIntent.getActivity(mApp, tag.hashCode(), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
