/*
 * Runs the app's social layer as one process-wide instance: it holds the session token, reads
 * friend and crew lists over HTTP, keeps a presence socket open while a screen is started, and
 * turns socket frames into state, notifications and toasts. Network and disk work runs on a
 * two-thread pool and posts its outcome back through mMain, where the token captured at the start
 * is compared with the current one so answers from an ended session are dropped. Writes to the
 * server go through run or change; change also drops the kept list copy and relation version,
 * because the server lists no longer match them. State changes end in changed(), which updates
 * voice and notifies listeners.
 */
package gg.melnonix.mobile.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;

import gg.melnonix.mobile.ProjectsContent;
import gg.melnonix.mobile.R;
import gg.melnonix.mobile.accounts.ProjectsSkinHub;
import gg.melnonix.mobile.cloud.CloudNotifications;
import gg.melnonix.mobile.cloud.CloudService;
import gg.melnonix.mobile.content.Snapshot;
import gg.melnonix.mobile.language.LanguageManager;
import gg.melnonix.mobile.social.ui.SocialUi;
import gg.melnonix.mobile.voice.VoiceHub;
import gg.melnonix.mobile.voice.VoiceLink;

import java.io.File;
import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SocialService implements ProjectsContent.Listener,
        PresenceConnection.Listener {

    private static final String TAG = "ProjectsSocial";
    /**
     * Delay after the last screen stops before closeIfIdle runs, so a quick switch between screens
     * or a brief trip away keeps the socket open.
     */
    private static final long BACKGROUND_GRACE_MS = 10_000L;
    /**
     * Age after which a non-forced refresh fetches again; refresh skips while the last fetch is
     * younger and lists are loaded, and readChanged waits out the rest of this span.
     */
    private static final long STALE_MS = 60_000L;
    /**
     * Window after a crowded-chat toast during which crowdedSaid returns true for that crew, so a
     * REQUEST_ACCEPTED toast does not follow it at once.
     */
    private static final long CROWDED_SAID_MS = 10_000L;
    /**
     * Shortest gap between two forced refreshes once lists are loaded.
     */
    private static final long RETRY_GAP_MS = 10_000L;
    /**
     * Age up to which sign-in options read by readSignInOptions are reused unless a forced read is
     * asked.
     */
    private static final long OPTIONS_FRESH_MS = 10 * 60_000L;

    /**
     * Set once by get() under the class lock and never reset.
     */
    private static SocialService sInstance;

    private final Context mApp;
    private final SocialDebug mDebug;
    private final SocialApi mApi;
    private final SocialState mState = new SocialState();
    private final SessionStore mStore;
    private final File mCrewRoot;
    private final KeptLists mKept;
    private final SocialPrefs mPrefs;
    private final SignInFlow mSignIn = new SignInFlow();
    /**
     * Two worker threads for HTTP and disk work; their results are posted to mMain before they
     * change the state fields.
     */
    private final ExecutorService mIo = Executors.newFixedThreadPool(2);
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final List<Listener> mListeners = new ArrayList<>();
    /**
     * Supplies reconnect delays in onEnded; reset on reconnect and sign-in, and told the socket is
     * healthy on each hello frame.
     */
    private final Backoff mBackoff = new Backoff(new Random());
    /**
     * Handed to SignInFlow to create each sign-in or identity attempt.
     */
    private final SecureRandom mRandom = new SecureRandom();

    /**
     * Feature switches from the content config, seeded from prefs in the constructor so the gate
     * holds before the first snapshot arrives.
     */
    private boolean mConfigFriends;
    private boolean mConfigTeams;
    private boolean mConfigChat;
    private boolean mConfigVoice;
    /**
     * Sign-in options, decoded from prefs at start and replaced by keepOptions whenever a
     * different set is read.
     */
    private SignInOptions mOptions;
    private boolean mOptionsReading;
    private long mOptionsAt;
    /**
     * Start time in seconds of the identity attempt behind mOwnIdentityNote; ownIdentityNote
     * accepts notices from 600 seconds before it.
     */
    private long mOwnIdentityNoteSince;

    private String mToken;
    /**
     * Raw profile JSON written with the session by keepSession; kept when keepSession is called
     * with null data.
     */
    private JsonObject mMeJson;
    /**
     * True while a refresh is in flight; it blocks a second refresh and makes connection() report
     * CONNECTING.
     */
    private boolean mFetching;

    /**
     * Wall-clock millis when the last refresh started; zero lets a forced refresh skip the retry
     * gap and lets onEnded start a refresh.
     */
    private long mLastTry;
    /**
     * Set while kept lists load so that a connect, a refresh and its force flag asked for
     * meanwhile are replayed by keptLoaded.
     */
    private boolean mAfterKeptConnect;
    private boolean mAfterKeptRefresh;
    private boolean mAfterKeptForce;

    /**
     * True from loadKept until keptLoaded runs on the main thread.
     */
    private boolean mKeptLoading;

    private PresenceConnection mConnection;
    /**
     * Set by close code 4000; ensureConnected opens nothing until reconnect() clears it.
     */
    private boolean mReplaced;
    /**
     * True only between a hello frame and the end or close of that socket.
     */
    private boolean mLiveSocket;
    private boolean mUnavailable;
    private boolean mSignedOutRemotely;

    private DiscoverModel.Listing mDiscover;
    private String mDiscoverEtag;
    private long mDiscoverAt;

    /**
     * Null when not restricted; 0 when the server gave a restriction with no end time.
     */
    private Long mRestrictedUntil;
    /**
     * Show counters per Surface ordinal; several screens may show the same surface, so a counter
     * can exceed 1.
     */
    private final int[] mSurfaces = new int[Surface.values().length];
    /**
     * Crew id to elapsedRealtime of the last crowded-chat toast for it, read by crowdedSaid.
     */
    private final java.util.Map<String, Long> mCrowdedSaid =
        new java.util.HashMap<>();
    /**
     * Groups last acknowledged by the server, restored when a save fails.
     */
    private FriendGroups mGroupsConfirmed;
    /**
     * Callback of the save waiting in mGroupsWaiting.
     */
    private Result<Void> mGroupsResult;

    /**
     * True while one groups save is in flight; further saves queue in mGroupsWaiting.
     */
    private boolean mGroupsSaving;

    /**
     * Weak so a finished activity can be collected; cleared when the last screen stops.
     */
    private WeakReference<Activity> mUiActivity;

    /**
     * Wall-clock millis of the last successful refresh; 0 makes the next refresh fetch regardless
     * of STALE_MS.
     */
    private long mLastFetch;
    /**
     * While a push sync runs, further syncPush calls only set mPushAgain, so at most one extra
     * sync follows.
     */
    private boolean mPushSyncing;
    private boolean mPushAgain;
    /**
     * Number of started screens; most socket and refresh work only happens while it is above zero.
     */
    private int mUiStarted;
    /**
     * Crew order sent but not yet confirmed; a refresh that lands meanwhile lays it over the
     * fetched lists.
     */
    private List<String> mOrderSent;
    /**
     * False until the first config snapshot, so the first snapshot is always stored even when it
     * matches the saved switches.
     */
    private boolean mConfigKnown;
    private String mOpenConversation;
    /**
     * Codes from links opened while signed out; the take methods return null and keep them until a
     * token exists.
     */
    private String mPendingFriendCode;
    private String mPendingCrewLink;
    /**
     * Counts frames that change relations; refresh compares it before and after a fetch and
     * fetches again if it moved.
     */
    private int mListChanges;
    /**
     * Held as fixed instances so removeCallbacks can cancel exactly the posts made earlier.
     */
    private final Runnable mReconnect = this::ensureConnected;
    private final Runnable mBackgroundClose = this::closeIfIdle;
    /**
     * Posted by readChanged; refreshes only if a screen is still started when it fires.
     */
    private final Runnable mStaleRead = () -> {
        if (mUiStarted > 0) refresh(false);
    };
    private final RelVersion mRel = new RelVersion();

    private final SocialChat mChat;

    private final VoiceHub mVoice;

    private SignInStatus mSignInStatus = SignInStatus.IDLE;
    private String mSignInProvider = "discord";
    private IdentityStatus mIdentityStatus = IdentityStatus.IDLE;
    private String mIdentityProvider = "discord";
    private SignInFlow.Purpose mIdentityPurpose = SignInFlow.Purpose.LINK;
    private String mOwnIdentityNote;
    private final MarkBook mMarks = new MarkBook();
    /**
     * Start value far enough below any elapsedRealtime that the MARKS_SENDING_MS test in
     * onMarksFrame passes before any hidden-marks change is sent.
     */
    private long mMarksSentAt = -4611686018427387904L;
    /**
     * Set after one failed catalog read has scheduled mMarksRetry, so failures do not stack
     * retries; cleared by any read that reaches the server.
     */
    private boolean mMarksRetried;
    /**
     * Retries the catalog read only while the socket is live and mMarks agrees a retry is due.
     */
    private final Runnable mMarksRetry = () -> {
        if (connection() == Connection.LIVE && mMarks.retry()) readMarks();
    };
    /**
     * Window after setMarksHidden during which marks frames do not trigger refreshMeOnly.
     */
    private static final long MARKS_SENDING_MS = 20_000L;
    private static final long MARKS_RETRY_MS = 60_000L;

    /**
     * Keeps the application context so the singleton holds no activity; synchronized so two first
     * calls build only one instance.
     */
    public static synchronized SocialService get(Context context) {
        if (sInstance == null) {
            sInstance = new SocialService(context.getApplicationContext());
        }
        return sInstance;
    }

    public static synchronized boolean exists() {
        return sInstance != null;
    }

    /**
     * Builds the service from stored state: the debug override picks separate session, crew and
     * kept-list files, the identity note and last config are read back, then the saved session
     * restores either a waiting sign-in attempt or, when signed in, a waiting identity attempt
     * plus chat and kept lists.
     */
    private SocialService(Context app) {
        mApp = app;
        mDebug = SocialDebug.read(app);
        mApi = new SocialApi(mDebug.url, ProjectsContent.userAgent());
        mStore = new SessionStore(
            app,
            mDebug.override ? "session-debug.json" : "session.json");
        mCrewRoot = new File(app.getNoBackupFilesDir(),
            mDebug.override ? "projects-social/crews-debug"
                            : "projects-social/crews");
        mKept = new KeptLists(KeptLists.folder(app.getNoBackupFilesDir(),
            mDebug.override));
        mPrefs = new SocialPrefs(app);
        String owned = mPrefs.ownIdentityNote();
        // The stored note has the form note|seconds and is split at the last bar;
        // "identity_linked:discord|1234" gives note "identity_linked:discord" and since 1234,
        // while a missing bar or bad number leaves both unset.
        int at = owned == null ? -1 : owned.lastIndexOf('|');
        if (at > 0) {
            try {
                mOwnIdentityNoteSince =
                    Long.parseLong(owned.substring(at + 1));
                mOwnIdentityNote = owned.substring(0, at);
            } catch (NumberFormatException ignored) {
            }
        }
        // Any own-call record left from the last process is cleared at start.
        mPrefs.setOwnCallUntil(0L);
        boolean[] last = mPrefs.lastConfig();
        mConfigFriends = last[0];
        mConfigTeams = last[1];
        mConfigChat = last[2];
        mConfigVoice = mPrefs.lastVoiceConfig();
        mChat = new SocialChat(new ChatHost());
        mVoice = new VoiceHub(app, new VoiceHost());
        // Voice is only configured on when both the friends and voice switches are on.
        mVoice.setConfig(mConfigFriends && mConfigVoice);
        // When voice ends while no screen is started, the background close is scheduled again,
        // since closeIfIdle declined to close while voice was active.
        VoiceLink.get(app).watch(s -> {
            if (s == null && mUiStarted == 0) {
                mMain.removeCallbacks(mBackgroundClose);
                mMain.postDelayed(mBackgroundClose, BACKGROUND_GRACE_MS);
            }
        });
        ChatLinks.setSource(() -> app.getAssets()
            .open("social/chat-links.json"));
        // Runs the first rules read off the main thread.
        mIo.execute(ChatLinks::rulesVersion);
        mOptions = SignInOptions.decode(mPrefs.signInOptions());

        SessionStore.Saved saved = mStore.load();
        mToken = saved.token;
        mApi.setToken(mToken);
        if (mToken != null && saved.me != null) {
            mState.setMe(SocialModel.Me.read(saved.me));
            mMeJson = saved.me;
        }
        // Signed out: only a plain sign-in attempt is restored, and any kept lists are dropped
        // since no user owns them now.
        if (mToken == null) {
            if (saved.attempt != null && !saved.attempt.forIdentity()) {
                mSignIn.restore(saved.attempt, nowSeconds());
            }
            if (mSignIn.phase() == SignInFlow.Phase.WAITING) {
                mSignInStatus = SignInStatus.WAITING;
                mSignInProvider = mSignIn.attempt() == null
                    ? "discord" : mSignIn.attempt().provider;
            }
            mKept.clear();
        } else {
            // Signed in: only an identity attempt is restored, and its provider and purpose are
            // shown only while it still waits.
            if (saved.attempt != null && saved.attempt.forIdentity()) {
                mSignIn.restore(saved.attempt, nowSeconds());
                if (mSignIn.phase() == SignInFlow.Phase.WAITING) {
                    mIdentityProvider = saved.attempt.provider;
                    mIdentityPurpose = saved.attempt.purpose;
                }
            }
            // Chat and kept lists need the user id saved with the session; without it they wait
            // for the first refresh.
            if (saved.userId != null) {
                mChat.open(saved.userId);
                loadKept(saved.userId);
            }
        }
        ProjectsContent.addListener(this);
    }

    public SocialState state() {
        return mState;
    }

    public SocialPrefs prefs() {
        return mPrefs;
    }

    public SocialChat chat() {
        return mChat;
    }

    public boolean signedIn() {
        return mToken != null;
    }

    public String serviceBase() {
        return mApi.base();
    }

    /**
     * Debug switches can force friends, teams and chat on regardless of the content config.
     */
    public SocialGate gate() {

        boolean teams = mConfigTeams || mDebug.forceTeams;
        SocialModel.Me me = mState.me();
        return SocialGate.of(
            mConfigFriends || mDebug.forceFriends, teams,
            chatEnabled(),
            mState.limits().teamMembers,
            mState.teamFeatures(),
            mState.features(),
            mDebug.pushToken != null,
            me != null && me.moderation);
    }

    /**
     * Chat needs the friends feature as well as the chat feature.
     */
    public boolean chatEnabled() {
        return (mConfigFriends || mDebug.forceFriends)
            && (mConfigChat || mDebug.forceChat);
    }

    String debugPushToken() {
        return mDebug.pushToken;
    }

    public boolean enabled() {
        return mConfigFriends || mDebug.forceFriends;
    }

    /**
     * A WAITING status is dropped to IDLE on read once the sign-in flow no longer waits at the
     * current time.
     */
    public SignInStatus signInStatus() {

        if (mSignInStatus == SignInStatus.WAITING
                && !mSignIn.waiting(nowSeconds())) {
            mSignInStatus = SignInStatus.IDLE;
        }
        return mSignInStatus;
    }

    /**
     * Checks run in this order, so with a token a replaced session wins over a live socket and a
     * live socket over an unavailable mark; after onEnded marks the service unavailable it stays
     * UNAVAILABLE, even while a new socket connects, until a hello frame or refresh clears it.
     */
    public Connection connection() {
        if (mToken == null) return Connection.OFF;
        if (mReplaced) return Connection.REPLACED;
        if (mLiveSocket) return Connection.LIVE;
        if (mUnavailable) return Connection.UNAVAILABLE;
        if (mConnection != null || mFetching || mKeptLoading) {
            return Connection.CONNECTING;
        }
        return Connection.OFF;
    }

    /**
     * Returns the remote sign-out mark once and clears it, so the UI reports it a single time.
     */
    public boolean takeSignedOutRemotely() {
        boolean was = mSignedOutRemotely;
        mSignedOutRemotely = false;
        return was;
    }

    public Long restrictedUntil() {
        return mRestrictedUntil;
    }

    /**
     * Built fresh on each call from current state, favourites, gate and unread chat count.
     */
    public HomeLine homeLine() {
        return HomeLine.of(signedIn(), mUnavailable,
            connection() == Connection.CONNECTING, mState,
            mPrefs.favourites(), gate().teams, nowSeconds(),
            mChat.unreadDirect());
    }

    public static long nowSeconds() {
        return System.currentTimeMillis() / 1_000L;
    }

    public void addListener(Listener listener) {
        if (!mListeners.contains(listener)) mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Iterates a copy so a listener may add or remove listeners during the callback; voice first
     * learns the current user id, or null when signed out.
     */
    private void changed() {
        mVoice.signedIn(mToken == null ? null : mState.myId());
        for (Listener listener : new ArrayList<>(mListeners)) {
            listener.onSocialChanged();
        }
    }

    public VoiceHub voice() {
        return mVoice;
    }

    @Override
    public void onContent(Snapshot snapshot, boolean firstTime) {

        // Voice and the ignore list follow every snapshot, even when the other switches are
        // unchanged.
        if (snapshot == null || snapshot.config == null) return;
        boolean friends = snapshot.config.friendsFeature;
        boolean teams = snapshot.config.teamsFeature;
        boolean chat = snapshot.config.chatFeature;
        // Chat and voice changes are tracked together because both alter the caps sent when the
        // socket opens.
        boolean changed = chat != mConfigChat;
        boolean voiceCfg = snapshot.config.voiceFeature;
        if (voiceCfg != mConfigVoice) {
            mConfigVoice = voiceCfg;
            mPrefs.setLastVoiceConfig(voiceCfg);
            changed = true;
        }
        mVoice.setConfig(friends && voiceCfg);
        IgnoreList.setOn(mApp, snapshot.config.socNextFeature);
        // After the first snapshot an unchanged config returns here; the first one is always
        // stored, then returns here too if it matched the saved switches.
        boolean same = friends == mConfigFriends
            && teams == mConfigTeams && !changed;
        if (mConfigKnown && same) return;
        mConfigKnown = true;
        mConfigFriends = friends;
        mConfigTeams = teams;
        mConfigChat = chat;
        mPrefs.setLastConfig(friends, teams, chat);
        if (same) return;
        // Turning friends off closes the socket and lets push and plan reminders update to the off
        // state.
        if (!enabled()) {

            closeConnection();
            if (mToken != null) syncPush();
            syncPlanReminders();
        } else {
            // The socket is reopened on a chat or voice change so the new caps list reaches the
            // server.
            if (changed && mConnection != null) closeConnection();
            ensureConnected();
            if (mUiStarted > 0) refresh(false);
            if (mToken != null) syncPush();
        }
        changed();
    }

    /**
     * Cancels any pending background close; with a session and friends on it connects, refreshes
     * and syncs push, then clears notifications for surfaces already shown.
     */
    public void uiStarted() {
        mUiStarted++;
        mMain.removeCallbacks(mBackgroundClose);
        if (mToken != null && enabled()) {
            ensureConnected();
            refresh(false);
            syncPush();
        }
        SocialNotifications.cancelSeen(mApp, mState,
            surfaceShown(Surface.FRIENDS), surfaceShown(Surface.CREW));
        mVoice.foregroundChanged();
    }

    public void uiStarted(Activity activity) {
        mUiActivity = new WeakReference<>(activity);
        uiStarted();
    }

    /**
     * Never drops below zero; on the last stop the socket close is delayed by BACKGROUND_GRACE_MS.
     */
    public void uiStopped() {
        mUiStarted = Math.max(0, mUiStarted - 1);
        if (mUiStarted == 0) {
            mUiActivity = null;
            mMain.removeCallbacks(mBackgroundClose);
            mMain.postDelayed(mBackgroundClose, BACKGROUND_GRACE_MS);
            mVoice.foregroundChanged();
        }
    }

    /**
     * Returns null once the activity is collected or finishing, so callers cannot start pages on a
     * dying screen.
     */
    public Activity uiActivity() {
        WeakReference<Activity> ref = mUiActivity;
        Activity activity = ref == null ? null : ref.get();
        return activity == null || activity.isFinishing() ? null : activity;
    }

    public boolean foreground() {
        return mUiStarted > 0;
    }

    public enum Surface { HOME, FRIENDS, CREW, CHAT }

    /**
     * Showing adds 1 and hiding subtracts 1, floored at 0; two friend screens give 2, and hiding
     * one still leaves FRIENDS shown.
     */
    public void surfaceShown(Surface surface, boolean visible) {
        mSurfaces[surface.ordinal()] =
            Math.max(0, mSurfaces[surface.ordinal()] + (visible ? 1 : -1));
        if (visible) {
            SocialNotifications.cancelSeen(mApp, mState,
                surface == Surface.FRIENDS, surface == Surface.CREW);
        }
    }

    /**
     * Null closes the chat surface; a conversation id opens it and marks that conversation seen.
     */
    public void conversationShown(String conversation) {
        mOpenConversation = conversation;
        surfaceShown(Surface.CHAT, conversation != null);
        if (conversation != null) mChat.seen(conversation);
    }

    /**
     * A surface counts as shown only while a screen is started, so counters left from a stopped
     * screen do not suppress notifications.
     */
    private boolean surfaceShown(Surface surface) {
        return mUiStarted > 0 && mSurfaces[surface.ordinal()] > 0;
    }

    /**
     * Rechecks at fire time, since a screen may have started or a voice call may be active after
     * this was posted.
     */
    private void closeIfIdle() {
        if (mUiStarted > 0) return;

        if (VoiceLink.get(mApp).state() != null) return;
        closeConnection();
        changed();
    }

    /**
     * Builds its own prefs so it works without the singleton; a failure is logged and not passed
     * on.
     */
    public static void keepOwnCallInGame(Context context) {
        try {
            SocialPrefs prefs = new SocialPrefs(context);
            if (prefs.ownCallUntil() != 0L) prefs.setOwnCallUntil(0L);
        } catch (RuntimeException error) {
            Log.w(TAG, "crew call record not cleared", error);
        }
    }

    /**
     * Zeroing mLastFetch makes the next refresh fetch at once; it only runs now if a screen is
     * started.
     */
    public void pushArrived(String data) {

        if (RelVersion.pushChangesLists(data)) forgetRel();
        mLastFetch = 0;
        if (mUiStarted > 0) refresh(false);
    }

    public boolean socketLive() {
        return mConnection != null && mLiveSocket;
    }

    /**
     * Sent when the socket opens; chat caps go only when chat is enabled, and voice adds its own.
     */
    private List<String> caps() {
        List<String> caps = new ArrayList<>();
        caps.add("callServer");
        caps.add("crews");
        if (chatEnabled()) {
            caps.add("chat");
            for (String cap : SocialChat.EXTRA_CAPS) {
                caps.add(cap);
            }
        }
        caps.add("plans");
        caps.add("badges");
        caps.add("marks");
        caps.add("marks2");
        caps.add("afk");

        caps.add("mc");
        mVoice.addCaps(caps);
        return caps;
    }

    /**
     * The first call starts loading the stored catalog, later calls return the catalog as it
     * stands.
     */
    public MarkCatalog marks() {
        if (mMarks.takeLoad()) loadMarks();
        return mMarks.catalog();
    }

    private MarkStore markStore() {
        return new MarkStore(new File(mApp.getNoBackupFilesDir(),
            mDebug.override ? "projects-social/marks-debug.json"
                            : "projects-social/marks.json"));
    }

    /**
     * Reads the stored catalog on the pool; back on the main thread mMarks decides whether a
     * server read is needed.
     */
    private void loadMarks() {
        MarkStore store = markStore();
        mIo.execute(() -> {
            MarkStore.Kept kept = store.load();
            mMain.post(() -> {
                boolean ask = mMarks.loaded(kept);
                if (kept != null) changed();
                if (ask) readMarks();
            });
        });
    }

    /**
     * A missing revision does nothing; otherwise the catalog is loaded, and read again if the
     * revision or any mark key in state is not yet known.
     */
    private void marksListed(Long rev) {
        if (rev == null) return;
        marks();
        if (mMarks.named(rev)) readMarks();

        if (mMarks.saw(mState.markKeys(), SystemClock.elapsedRealtime())) {
            readMarks();
        }
    }

    /**
     * markdefs frames carry a catalog revision; other marks frames carry keys, checked against the
     * catalog the same way.
     */
    private void onMarksFrame(String t, JsonObject data) {
        if (t.equals("markdefs")) {
            Long rev = Json.numOrNull(data, "rev");
            marks();
            if (rev != null && mMarks.named(rev)) {
                readMarks();
                return;
            }
        } else {
            if (mMarks.saw(MarkCatalog.keysOf(data),
                    SystemClock.elapsedRealtime())) {
                readMarks();
            }

            // The own profile is read again only if state flags own marks as unsure and no
            // hidden-marks change went out in the last 20 seconds; a frame 5 seconds after
            // setMarksHidden is skipped.
            if (mState.takeMyMarksUnsure()
                    && SystemClock.elapsedRealtime() - mMarksSentAt
                        > MARKS_SENDING_MS) {
                refreshMeOnly();
            }
        }
    }

    /**
     * mMarks.begin gives the etag to send; a new catalog is written to disk on the pool before the
     * main thread is told.
     */
    private void readMarks() {
        String etag = mMarks.begin();
        MarkStore store = markStore();
        mIo.execute(() -> {
            MarkStore.Kept kept = null;
            boolean failed = false;
            try {
                kept = mApi.markCatalog(etag);
                if (kept != null) store.save(kept.catalog, kept.etag);
            } catch (SocialProblem ignored) {
                failed = true;
            }
            MarkStore.Kept fetched = kept;
            boolean unreachable = failed;
            mMain.post(() -> {
                // If another read was asked during this one it runs now; otherwise one unreachable
                // failure schedules a single retry after MARKS_RETRY_MS.
                boolean asked = mMarks.ended(fetched);
                if (fetched != null) changed();
                if (asked) {
                    readMarks();
                } else if (unreachable && !mMarksRetried) {

                    mMarksRetried = true;
                    mMain.removeCallbacks(mMarksRetry);
                    mMain.postDelayed(mMarksRetry, MARKS_RETRY_MS);
                }
                if (!unreachable) mMarksRetried = false;
            });
        });
    }

    /**
     * The send time is noted before the patch so marks frames caused by it do not trigger a
     * profile read.
     */
    public void setMarksHidden(List<String> hidden, Result<JsonObject> callback) {
        mMarksSentAt = SystemClock.elapsedRealtime();
        patchMe(MarkCatalog.hiddenBody(hidden), callback);
    }

    /**
     * A pending reconnect is cancelled first; nothing opens without a token, with friends off,
     * when replaced, with a socket already open, or with no screen started.
     */
    private void ensureConnected() {
        mMain.removeCallbacks(mReconnect);
        if (mToken == null || !enabled() || mReplaced || mConnection != null) return;
        if (mUiStarted == 0) return;
        // While kept lists load the connect is deferred, so the socket is opened with the relation
        // version they set.
        if (mKeptLoading) {
            mAfterKeptConnect = true;
            return;
        }
        mConnection = PresenceConnection.open(mApi, mToken, caps(),
            mRel.held(), this);
        changed();
    }

    /**
     * mConnection is cleared before close, so the onEnded of the closed socket fails its identity
     * check and schedules no reconnect.
     */
    private void closeConnection() {
        mMain.removeCallbacks(mReconnect);
        PresenceConnection connection = mConnection;
        mConnection = null;
        mLiveSocket = false;
        if (connection != null) connection.close();
        mState.setOffline();
        mChat.disconnected();
        mVoice.socketEnded();
    }

    /**
     * Clears the replaced mark and backoff so the user can take the session back at once, and
     * forces a refresh.
     */
    public void reconnect() {
        mReplaced = false;
        mBackoff.reset();
        ensureConnected();
        refresh(true);
        changed();
    }

    public void debugFrame(JsonObject frame) {
    }

    @Override
    public void onOpen(PresenceConnection connection) {
    }

    /**
     * Frames from a socket other than mConnection are ignored; mc and afk_notice frames go
     * straight to their owners, and chat or voice consume their own frames before social state
     * sees them.
     */
    @Override
    public void onMessage(PresenceConnection connection, JsonObject frame) {
        if (connection != mConnection) return;
        long now = nowSeconds();
        String t = Json.str(frame, "t", "");
        if (t.equals("mc")) {

            ProjectsSkinHub.onFrame(frame);
            return;
        }
        if (t.equals("afk_notice")) {

            CloudService.get(mApp).onSocketNotice(
                frame, uiActivity());
            return;
        }
        if (mChat.onFrame(frame)) {
            changed();
            return;
        }

        if (mVoice.onFrame(frame)) {
            changed();
            return;
        }
        // A hello marks the socket live and healthy, then compares the server's relation version
        // with the held one.
        if (t.equals("hello")) {
            mLiveSocket = true;
            mUnavailable = false;
            mBackoff.healthy();

            RelVersion.Hello said = mRel.hello(Json.str(frame, "rel"),
                mState.loaded());
            // On a changed version a fetch already in flight is counted as outdated, the kept copy
            // is dropped and a read is scheduled; an unsaid version forces a fetch past the
            // relation check.
            if (said == RelVersion.Hello.CHANGED) {
                if (mFetching) mListChanges++;
                forgetRel();
                readChanged();
            } else if (said == RelVersion.Hello.UNSAID) {

                refresh(false, true);
            }
        }
        // Frames that change relations make the kept copy stale and mark any running fetch as
        // outdated.
        if (RelVersion.changesRelations(t)) {
            mListChanges++;
            forgetRel();
        }
        List<SocialState.Notice> notices = mState.apply(frame, now);
        // Marks frames are handled after state has applied them, so state already holds the new
        // mark keys.
        if (t.equals("marks") || t.equals("mark") || t.equals("markdefs")) {
            onMarksFrame(t, frame);
        }
        if (t.equals("team_notifications") || t.equals("hello")) {
            mPrefs.setCrewSettings(mState.teamNotifications());
        }
        // A team frame is deep-copied because the background crew-detail work would otherwise
        // share it with the main thread.
        if (t.equals("team") || t.equals("crew_order")) rememberCrewNames();
        if (t.equals("team")) {

            String noted = mState.myId();
            JsonObject queued = frame.deepCopy();
            long today = CrewDetails.turkeyDay(now);
            if (noted != null) {
                mIo.execute(() -> CrewDetails
                    .onTeamFrame(queued, new CrewCache(mCrewRoot, noted), today));
            }
        }
        handleNotices(notices);
        // Chat learns of the connection only after hello state and notices are applied.
        if (t.equals("hello")) mChat.connected();
        // These frames can add, move or remove plans or mutes, so reminders are synced after each.
        switch (t) {
            case "hello":
            case "status":
            case "plans":
            case "plan":
            case "plan_removed":
            case "team":
            case "crew_notifications":
            case "team_notifications":
                syncPlanReminders();
                break;
        }
        changed();
    }

    /**
     * Ignores ends of replaced sockets; the live mark is read before clearing, to know whether
     * this socket ever said hello.
     */
    @Override
    public void onEnded(PresenceConnection connection, int code,
            boolean unavailable) {
        if (connection != mConnection) return;
        boolean watching = mLiveSocket;
        mConnection = null;
        mLiveSocket = false;
        mState.setOffline();
        mChat.disconnected();
        mVoice.socketEnded();
        // Code 4000 marks the session replaced and stops reconnecting, 4001 and 4002 end the
        // session, and 4403 forces a refresh with the retry gap cleared; other codes reconnect.
        switch (code) {
            case 4000:
                mReplaced = true;
                changed();
                return;
            case 4001:
                sessionEnded(false, mState.restrictedUntil());
                return;
            case 4002:
                sessionEnded(true, null);
                return;
            case 4403:
                mLastTry = 0;
                refresh(true);
                return;
            default:
                break;
        }
        if (unavailable) mUnavailable = true;
        long serverWait = connection.retryAfterSeconds();
        long wait;
        // The delay comes from mBackoff: with 60 for code 4008, with the server's retry-after
        // seconds when given, otherwise the next backoff step.
        if (code == 4008) {

            wait = mBackoff.atLeastMs(60);
        } else if (serverWait > 0) {
            wait = mBackoff.atLeastMs(serverWait);
        } else {
            wait = mBackoff.nextDelayMs();
        }
        mMain.postDelayed(mReconnect, wait);

        // If the socket died before hello and no refresh has started, lists are read over HTTP now
        // rather than waiting for a socket.
        if (!watching && mLastTry == 0) refresh(false, true);
        changed();
    }

    public void refresh(boolean force) {
        refresh(force, false);
    }

    /**
     * fresh skips only the relation-version check; the staleness and retry-gap checks below still
     * apply.
     */
    private void refresh(boolean force, boolean fresh) {
        if (mToken == null || !enabled() || mFetching) return;
        if (mKeptLoading) {
            mAfterKeptRefresh = true;
            mAfterKeptForce = mAfterKeptForce || force;
            return;
        }
        if (!fresh && mRel.refreshSkips(force, mState.loaded(),
                mConnection != null)) return;
        long now = System.currentTimeMillis();
        // Not forced: skips when lists are loaded and the last fetch is under 60 seconds old, so a
        // fetch 30 seconds ago means no call; forced: skips when the last attempt is under 10
        // seconds old.
        if (!force && now - mLastFetch < STALE_MS && mState.loaded()) return;
        if (force && now - mLastTry < RETRY_GAP_MS && mState.loaded()) return;
        mLastTry = now;
        mFetching = true;
        changed();
        // Token, change count and read epoch are captured here so the answer can be checked
        // against what happened meanwhile.
        String token = mToken;
        int changes = mListChanges;
        long asked = mRel.readStarts();
        mIo.execute(() -> {
            mApi.bind(token);
            try {
                JsonObject friends = mApi.friends();
                KeptLists.Answer kept = KeptLists.Answer.of(friends);
                // The profile comes from the friends answer when it has one, saving a second call.
                JsonObject me = kept.me != null ? kept.me : mApi.me();
                long today = CrewDetails.turkeyDay(nowSeconds());
                String freshRel = kept.rel;
                JsonObject keptLists = kept.keep;
                SocialModel.Me parsed = SocialModel.Me.read(me);
                CrewDetails.Noted noted =
                    new CrewDetails.Noted(mApi::teamDetail);
                // Crew details are resolved on the pool using the crew cache of the user in the
                // answer, fetching missed teams through noted.
                if (parsed != null) {
                    CrewDetails.resolve(friends,
                        new CrewCache(mCrewRoot, parsed.profile.id),
                        noted, today);
                }
                mMain.post(() -> {
                    mFetching = false;
                    // mFetching is cleared even when the session changed, so the next session can
                    // refresh.
                    if (!token.equals(mToken)) return;
                    SocialModel.Me readMe = SocialModel.Me.read(me);
                    // A profile read before an own change (name, identity, code) is older than the
                    // one that change set: the epoch moved, so it is not put back.
                    if (readMe != null && asked == mRel.readStarts()) {
                        mState.setMe(readMe);
                        keepSession(readMe.profile.id, me);
                        mChat.open(readMe.profile.id);
                    }
                    // An unconfirmed crew order is laid over the fetched lists so the list does
                    // not jump back.
                    List<String> order = mOrderSent;
                    mState.applyFriends(SocialModel.FriendsData.read(friends));
                    marksListed(Json.numOrNull(friends, "marksRev"));
                    if (order != null) mState.setCrewOrder(order);
                    // The lists are kept on disk only if the profile was read, no order is
                    // pending, the answer had lists to keep, no crew detail was missed, and mRel
                    // accepts the version for this epoch; otherwise the old copy is dropped.
                    boolean keep = mRel.keep(
                        readMe != null && order == null && keptLists != null
                            && !noted.missed() ? freshRel : null,
                        asked);
                    if (keep) {
                        // The generation is read on the main thread and given with the data to the
                        // save on the pool.
                        long gen = mKept.generation();
                        String user = readMe.profile.id;
                        mIo.execute(() -> mKept.save(gen, user, today,
                            keptLists));
                    } else {
                        mKept.clear();
                    }
                    mPrefs.setCrewSettings(mState.teamNotifications());
                    rememberCrewNames();
                    syncPlanReminders();
                    mChat.connected();
                    mLastFetch = System.currentTimeMillis();
                    // An open socket that has not said hello leaves the unavailable mark as it is;
                    // the mark is cleared when there is no socket or it is live.
                    if (!mLiveSocket && mConnection == null) {
                        mUnavailable = false;
                    } else if (mLiveSocket) {
                        mUnavailable = false;
                    }
                    changed();
                    syncPush();
                    ensureConnected();
                    // Relation frames arrived during the fetch, so its lists may be old; one more
                    // fetch runs.
                    if (mListChanges != changes) {
                        mLastFetch = 0;
                        refresh(false);
                    }
                });
            } catch (SocialProblem problem) {
                mMain.post(() -> {
                    mFetching = false;
                    if (!token.equals(mToken)) return;
                    // A signed-out answer ends the session; a restricted one ends it with the end
                    // time or 0; anything else only marks the service unavailable.
                    if (problem.kind == SocialProblem.Kind.SIGNED_OUT) {
                        sessionEnded(false, null);
                        return;
                    }
                    if (problem.restricted()) {
                        sessionEnded(false,
                            problem.until == null ? 0L : problem.until);
                        return;
                    }
                    mUnavailable = true;
                    changed();
                });
            } finally {
                mApi.bind(null);
            }
        });
    }

    /**
     * Reads the lists kept for this user on the pool and sets mKeptLoading until keptLoaded runs,
     * deferring connects and refreshes.
     */
    private void loadKept(String userId) {
        String token = mToken;
        long asked = mRel.readStarts();
        long today = CrewDetails.turkeyDay(nowSeconds());
        mKeptLoading = true;
        mIo.execute(() -> {
            KeptStart start = null;
            try {
                KeptLists.Copy kept = mKept.load(userId, today);
                JsonObject data = kept == null ? null
                    : KeptLists.listsWithCrews(kept,
                        new CrewCache(mCrewRoot, userId), today);
                SocialModel.Me me = data == null ? null
                    : SocialModel.Me.read(kept.me);
                // The copy is used only if its profile belongs to the same user; any other case,
                // or a read error, yields no start.
                start = me != null && userId.equals(me.profile.id)
                    ? new KeptStart(kept.rel, me,
                        SocialModel.FriendsData.read(data),
                        Json.numOrNull(data, "marksRev"))
                    : null;
            } catch (RuntimeException error) {

                Log.w(TAG, "the friend list kept on the phone is not read", error);
            } finally {
                // The loading flag is cleared even when reading fails.
                KeptStart loaded = start;
                mMain.post(() -> keptLoaded(token, asked, loaded));
            }
        });
    }

    /**
     * Kept lists are applied only if the session is unchanged, no fetch has loaded lists yet and
     * mRel accepts the kept version; deferred actions then run whatever the outcome.
     */
    private void keptLoaded(String token, long asked, KeptStart loaded) {
        mKeptLoading = false;
        if (loaded != null && token != null && token.equals(mToken)
                && !mState.loaded() && mRel.keep(loaded.rel, asked)) {
            mState.setMe(loaded.me);
            mState.applyFriends(loaded.data);
            marksListed(loaded.marksRev);
            mPrefs.setCrewSettings(mState.teamNotifications());
            rememberCrewNames();
            syncPlanReminders();
            changed();
            syncPush();
        }
        boolean connect = mAfterKeptConnect;
        boolean read = mAfterKeptRefresh;
        boolean force = mAfterKeptForce;
        mAfterKeptConnect = false;
        mAfterKeptRefresh = false;
        mAfterKeptForce = false;
        if (connect) ensureConnected();
        if (read) refresh(force);
    }

    /**
     * Parsed kept lists handed from the pool to the main thread.
     */
    private static final class KeptStart {
        final String rel;
        final SocialModel.Me me;
        final SocialModel.FriendsData data;
        final Long marksRev;

        KeptStart(String rel, SocialModel.Me me,
                SocialModel.FriendsData data, Long marksRev) {
            this.rel = rel;
            this.me = me;
            this.data = data;
            this.marksRev = marksRev;
        }
    }

    /**
     * Fetches now if a fetch is running, the last one is older than STALE_MS, or nothing is
     * loaded; otherwise it waits out the rest, so a fetch 45 seconds ago means a read 15 seconds
     * from now.
     */
    private void readChanged() {
        mMain.removeCallbacks(mStaleRead);
        long wait = STALE_MS - (System.currentTimeMillis() - mLastFetch);
        if (mFetching || wait <= 0 || !mState.loaded()) {
            refresh(false);
            return;
        }
        mMain.postDelayed(mStaleRead, wait);
    }

    /**
     * Drops both the held relation version and the kept copy on disk, which must change together.
     */
    private void forgetRel() {
        mRel.forget();
        mKept.clear();
    }

    /**
     * Forgets before sending and again after success, so neither a fetch during the call nor the
     * old kept copy is trusted.
     */
    private <T> void change(Call0<T> call, Result<T> result, OnOk<T> onOk) {
        forgetRel();
        run(call, result, answer -> {
            forgetRel();
            if (onOk != null) onOk.apply(answer);
        });
    }

    /**
     * Stores crew and people names for use without state; friends are added last, so a friend's
     * name replaces the one from a crew member list.
     */
    private void rememberCrewNames() {
        java.util.Map<String, String> byId = new java.util.HashMap<>();
        java.util.Map<String, String> people = new java.util.HashMap<>();
        for (SocialModel.Crew crew : mState.crews()) {
            byId.put(crew.id(), crew.team.name);
            for (SocialModel.Member member : crew.team.members) {
                people.put(member.profile.id, member.profile.name());
            }
        }

        for (SocialModel.Friend friend : mState.friends()) {
            people.put(friend.profile.id, friend.profile.name());
        }
        mPrefs.setCrewNames(byId);
        mPrefs.setPeopleNames(people);
    }

    public void beginSignIn(Activity activity) {
        beginSignIn(activity, "discord");
    }

    /**
     * Ignored while signed in or while a check or claim is running; unknown providers fall back to
     * "discord".
     */
    public void beginSignIn(Activity activity, String provider) {
        if (mToken != null || mSignInStatus == SignInStatus.CHECKING
                || mSignInStatus == SignInStatus.CLAIMING) return;
        if (!SignInFlow.isProvider(provider)) provider = "discord";
        boolean discord = "discord".equals(provider);
        mSignIn.starting();
        mSignInStatus = SignInStatus.CHECKING;
        mSignInProvider = provider;
        mRestrictedUntil = null;
        changed();
        final String chosen = provider;
        mIo.execute(() -> {
            SignInOptions options = null;
            try {

                // For "discord" only the service's health is checked; other providers need the
                // offered list.
                if (discord) {
                    mApi.health();
                } else {
                    options = mApi.providers();
                }
                SignInOptions offered = options;
                mMain.post(() -> {
                    if (offered != null) keepOptions(offered);
                    // The attempt is dropped if the user cancelled while the check ran.
                    if (mSignInStatus != SignInStatus.CHECKING) return;
                    if (offered != null && !offered.offers(chosen)) {

                        mSignIn.reset();
                        mSignInStatus = SignInStatus.PROVIDER_OFF;
                        changed();
                        return;
                    }
                    // The new attempt is saved with no token, so the constructor can restore it if
                    // the process dies while the browser is open.
                    SignInFlow.Attempt attempt = mSignIn.begin(
                        mRandom, nowSeconds(), chosen);
                    mStore.save(null, null, null, attempt);
                    mSignInStatus = SignInStatus.WAITING;
                    changed();
                    openSignInPage(pageHost(activity), attempt);
                });
            } catch (SocialProblem problem) {
                mMain.post(() -> {
                    mSignIn.reset();
                    mSignInStatus = SignInStatus.UNAVAILABLE;
                    changed();
                });
            }
        });
    }

    /**
     * A plain sign-in attempt's provider wins over the stored one.
     */
    public String signInProvider() {
        SignInFlow.Attempt attempt = mSignIn.attempt();
        if (attempt != null && !attempt.forIdentity()) return attempt.provider;
        return mSignInProvider;
    }

    public SignInOptions signInOptions() {
        return mOptions;
    }

    /**
     * Needs friends on and no read running; within OPTIONS_FRESH_MS of the last read it returns
     * unless forced, and failures are only logged.
     */
    public void readSignInOptions(boolean force) {
        if (!enabled() || mOptionsReading) return;
        if (!force && mOptionsAt > 0
                && System.currentTimeMillis() - mOptionsAt < OPTIONS_FRESH_MS) {
            return;
        }
        mOptionsReading = true;
        mIo.execute(() -> {
            SignInOptions read = null;
            try {
                read = mApi.providers();
            } catch (SocialProblem problem) {

                Log.i(TAG, "ways in not read: " + problem.kind);
            }
            SignInOptions parsed = read;
            mMain.post(() -> {
                mOptionsReading = false;
                if (parsed != null) keepOptions(parsed);
            });
        });
    }

    /**
     * The read time is stored even when the options are unchanged, so they count as fresh again;
     * listeners hear only of real changes.
     */
    private void keepOptions(SignInOptions options) {
        mOptionsAt = System.currentTimeMillis();
        if (options.equals(mOptions)) return;
        mOptions = options;
        mPrefs.setSignInOptions(options.encode());
        changed();
    }

    /**
     * Only reopens while the attempt still waits at the current time.
     */
    public void reopenSignInPage(Activity activity) {
        SignInFlow.Attempt attempt = mSignIn.attempt();
        if (attempt == null || !mSignIn.waiting(nowSeconds())) return;
        openSignInPage(activity, attempt);
    }

    /**
     * Falls back to the started screen when the given activity is gone.
     */
    private Activity pageHost(Activity activity) {
        if (activity != null && !activity.isFinishing()
                && !activity.isDestroyed()) return activity;
        return uiActivity();
    }

    /**
     * Identity attempts carry their page URL; sign-in builds it from the service base, provider
     * and challenge.
     */
    private void openSignInPage(Activity activity, SignInFlow.Attempt attempt) {
        String url = attempt.forIdentity()
            ? attempt.url
            : SignInFlow.startUrl(mApi.base(),
                attempt.provider, attempt.challenge);
        if (url == null) return;
        // In debug the URL is logged and no browser is opened.
        if (mDebug.logBrowser) {
            Log.i(TAG, (attempt.forIdentity()
                ? "identity page: " : "sign-in page: ") + url);
            return;
        }
        if (activity != null) openBrowser(activity, url);
    }

    /**
     * Opens a custom tab with the toolbar colour and a shown title, falls back to a plain
     * browsable view, and toasts when no app can open the link.
     */
    public static void openBrowser(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Bundle session = new Bundle();
        session.putBinder("android.support.customtabs.extra.SESSION", null);
        intent.putExtras(session);
        intent.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR",
            ContextCompat.getColor(activity, R.color.projects_obsidian_900));
        intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1);
        try {
            activity.startActivity(intent);
            return;
        } catch (RuntimeException noTab) {
            // No custom tab handler; fall back to a plain browsable intent.
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (RuntimeException noBrowser) {
            SocialUi.toast(activity, activity.getString(R.string.projects_link_no_app));
        }
    }

    public void cancelSignIn() {
        // While signed in, cancelling means the identity attempt.
        if (mToken != null) {

            cancelIdentity();
            return;
        }
        mSignIn.reset();
        // Saving without an attempt stops a restart from bringing back the cancelled sign-in.
        mStore.save(mToken, mState.myId(), null, null);
        mSignInStatus = SignInStatus.IDLE;
        changed();
    }

    /**
     * Returns false when no attempt of this app waits for the link; identity links are claimed
     * with the current session.
     */
    public boolean onAuthLink(String fragment) {
        SignInFlow.Attempt attempt = mSignIn.onDeepLink(fragment, nowSeconds());
        if (attempt == null || fragment == null) {
            Log.i(TAG, "sign-in link ignored: no sign-in of this app waits");
            return false;
        }
        if (attempt.forIdentity()) {

            claimIdentity(attempt, fragment);
            return true;
        }
        // The stored attempt is dropped before claiming, so a restart during the claim does not
        // restore it.
        mStore.save(null, null, null, null);
        mSignInStatus = SignInStatus.CLAIMING;
        mSignInProvider = attempt.provider;
        changed();
        // The label is built on the main thread and sent with the claim.
        String label = deviceLabel();
        mIo.execute(() -> {
            try {
                JsonObject data = mApi.claim(attempt.verifier, fragment, label);
                mMain.post(() -> signedIn(data));
            } catch (SocialProblem problem) {
                mMain.post(() -> {
                    mSignIn.reset();
                    // The failure kind chooses the status shown; a provider turned off also forces
                    // a new options read.
                    if (problem.restricted()) {
                        mRestrictedUntil = problem.until == null ? 0L : problem.until;
                        mSignInStatus = SignInStatus.RESTRICTED;
                    } else if (problem.kind == SocialProblem.Kind.SIGNUPS_CLOSED) {
                        mSignInStatus = SignInStatus.SIGNUPS_CLOSED;
                    } else if (problem.kind == SocialProblem.Kind.IDENTITY_NOT_LINKED) {
                        mSignInStatus = SignInStatus.NOT_LINKED;
                    } else if (problem.kind == SocialProblem.Kind.PROVIDER_OFF) {
                        mSignInStatus = SignInStatus.PROVIDER_OFF;
                        readSignInOptions(true);
                    } else {
                        mSignInStatus = problem.kind == SocialProblem.Kind.UNAVAILABLE
                            ? SignInStatus.UNAVAILABLE
                            : SignInStatus.FAILED;
                    }
                    changed();
                });
            }
        });
        return true;
    }

    /**
     * Without a token there is no identity work; starting and claiming come from the field,
     * waiting from the sign-in flow.
     */
    public IdentityStatus identityStatus() {
        if (mToken == null) return IdentityStatus.IDLE;
        if (mIdentityStatus == IdentityStatus.STARTING
                || mIdentityStatus == IdentityStatus.CLAIMING) {
            return mIdentityStatus;
        }
        if (mSignIn.identityWaiting(nowSeconds()) != null) {
            return IdentityStatus.WAITING;
        }
        return IdentityStatus.IDLE;
    }

    public String identityProvider() {
        return mIdentityProvider;
    }

    public SignInFlow.Purpose identityPurpose() {
        return mIdentityPurpose;
    }

    public void linkIdentity(Activity activity, String provider) {
        startIdentity(activity, provider, SignInFlow.Purpose.LINK);
    }

    public void unlinkIdentity(Activity activity, String provider) {
        startIdentity(activity, provider, SignInFlow.Purpose.UNLINK);
    }

    /**
     * Starts a link or unlink attempt; ignored without a session, with an unknown provider, or
     * while another identity attempt runs.
     */
    private void startIdentity(Activity activity, String provider,
            SignInFlow.Purpose purpose) {
        String token = mToken;
        if (token == null || !SignInFlow.isProvider(provider)) return;
        if (identityStatus() != IdentityStatus.IDLE) return;
        SignInFlow.Attempt attempt = SignInFlow.make(
            mRandom, nowSeconds(), provider, purpose);
        // Any waiting attempt is reset before this one starts.
        mSignIn.reset();
        mIdentityStatus = IdentityStatus.STARTING;
        mIdentityProvider = provider;
        mIdentityPurpose = purpose;
        changed();
        mIo.execute(() -> {
            mApi.bind(token);
            try {
                final String url;
                final JsonObject unlinked;
                // Linking always gets a page URL; unlinking gets either a URL that needs a page,
                // or the updated profile when no page is needed.
                if (purpose == SignInFlow.Purpose.LINK) {
                    url = mApi.linkIdentity(provider, attempt.challenge);
                    unlinked = null;
                } else {

                    JsonObject answer = mApi.unlinkIdentity(
                        provider, attempt.challenge);
                    url = Json.str(answer, "url");
                    unlinked = url == null ? Json.obj(answer, "me") : null;
                }
                mMain.post(() -> {
                    // The answer is dropped if the session changed or the attempt was cancelled
                    // while the call ran.
                    if (!token.equals(mToken)
                            || mIdentityStatus != IdentityStatus.STARTING) return;
                    mIdentityStatus = IdentityStatus.IDLE;
                    if (unlinked != null) {
                        identityDone(attempt, unlinked);
                        return;
                    }
                    // A URL refused by pageUrl ends the attempt with a FAILED toast.
                    String open = SignInFlow.pageUrl(mApi.base(), url);
                    if (open == null) {
                        Log.w(TAG, "identity page refused");
                        changed();
                        identityProblem(new SocialProblem(
                            SocialProblem.Kind.FAILED, 0, "page", 0), provider);
                        return;
                    }
                    // The waiting attempt is saved with the session so a restart can still accept
                    // the returning link.
                    SignInFlow.Attempt started = attempt.withUrl(open);
                    mSignIn.waitFor(started);
                    keepSession(null, null);
                    changed();
                    openSignInPage(pageHost(activity), started);
                });
            } catch (SocialProblem problem) {
                mMain.post(() -> {
                    // Status is reset even for an old session, but a signed-out or restricted
                    // answer ends the session and shows no toast.
                    if (mIdentityStatus == IdentityStatus.STARTING) {
                        mIdentityStatus = IdentityStatus.IDLE;
                    }
                    if (!token.equals(mToken)) return;
                    changed();
                    if (!sessionProblem(problem)) {
                        identityProblem(problem, provider);
                    }
                });
            } finally {
                mApi.bind(null);
            }
        });
    }

    /**
     * Saving the session clears the stored identity attempt too.
     */
    public void cancelIdentity() {
        mSignIn.reset();
        mIdentityStatus = IdentityStatus.IDLE;
        if (mToken != null) keepSession(null, null);
        changed();
    }

    /**
     * An identity link while signed out is dropped.
     */
    private void claimIdentity(SignInFlow.Attempt attempt, String fragment) {
        String token = mToken;
        if (token == null) {
            mSignIn.reset();
            return;
        }
        mIdentityStatus = IdentityStatus.CLAIMING;
        mIdentityProvider = attempt.provider;
        mIdentityPurpose = attempt.purpose;
        keepSession(null, null);
        changed();
        mIo.execute(() -> {
            mApi.bind(token);
            try {
                JsonObject data = mApi.claimIdentity(attempt.verifier, fragment);
                mMain.post(() -> {
                    mIdentityStatus = IdentityStatus.IDLE;
                    // The flow is reset only if it is still in its claiming phase, so a newer
                    // attempt started meanwhile is kept.
                    if (mSignIn.phase() == SignInFlow.Phase.CLAIMING) {
                        mSignIn.reset();
                    }
                    if (!token.equals(mToken)) return;
                    identityDone(attempt, data);
                });
            } catch (SocialProblem problem) {
                mMain.post(() -> {
                    mIdentityStatus = IdentityStatus.IDLE;
                    if (mSignIn.phase() == SignInFlow.Phase.CLAIMING) {
                        mSignIn.reset();
                    }
                    if (!token.equals(mToken)) return;
                    changed();
                    if (!sessionProblem(problem)) {
                        identityProblem(problem, attempt.provider);
                    }
                });
            } finally {
                mApi.bind(null);
            }
        });
    }

    /**
     * A reply without a readable profile leads to a fresh profile read instead.
     */
    private void identityDone(SignInFlow.Attempt attempt, JsonObject data) {
        SocialModel.Me me = SocialModel.Me.read(data);
        if (me == null) {
            changed();
            refreshMeOnly();
            return;
        }
        // The note records what was done with which provider and when it started, so the server's
        // moderation notice about this change can be matched and hidden.
        boolean linked = attempt.purpose == SignInFlow.Purpose.LINK;
        mOwnIdentityNote = (linked ? "identity_linked" : "identity_removed")
            + ":" + attempt.provider;
        mOwnIdentityNoteSince = attempt.startedAt;
        mPrefs.setOwnIdentityNote(mOwnIdentityNote, mOwnIdentityNoteSince);
        mState.setMe(me);
        keepSession(me.profile.id, data);
        forgetRel();
        changed();

        Set<String> seen = new HashSet<>();
        for (SocialModel.ModNotice notice : me.notices) {
            if (ownIdentityNote(notice)) seen.add(notice.id);
        }
        hideOwnNotes(seen);
        // Toasts use the app's chosen language.
        Context bound = LanguageManager.wrap(mApp);
        String mode = providerName(attempt.provider);
        SocialUi.toast(bound, linked
            ? bound.getString(R.string.projects_identity_linked_toast, mode)
            : bound.getString(R.string.projects_identity_removed_toast, mode));
    }

    private void identityProblem(SocialProblem problem, String provider) {
        Context bound = LanguageManager.wrap(mApp);
        SocialUi.toastLong(bound,
            SocialUi.identityProblemText(bound, problem, provider));
    }

    /**
     * Returns true when the problem ended the session, so callers show no toast of their own.
     */
    private boolean sessionProblem(SocialProblem problem) {
        if (problem.kind == SocialProblem.Kind.SIGNED_OUT) {
            sessionEnded(false, null);
            return true;
        }
        if (problem.restricted()) {
            sessionEnded(false,
                problem.until == null ? 0L : problem.until);
            return true;
        }
        return false;
    }

    /**
     * A notice counts as own when its kind and provider match the stored note and its time falls
     * within 600 seconds around the attempt; with since 1000, a notice at 500 matches and one at
     * 300 does not.
     */
    public boolean ownIdentityNote(SocialModel.ModNotice notice) {
        if (!notice.identity() || mOwnIdentityNote == null) return false;
        if (!mOwnIdentityNote.equals(notice.kind + ":" + notice.provider)) {
            return false;
        }
        return notice.at >= mOwnIdentityNoteSince - 600L
            && notice.at <= nowSeconds() + 600L;
    }

    public void hideOwnNotes(Set<String> ids) {
        if (ids.isEmpty()) return;
        mState.noticesSeen(ids);
        changed();
    }

    /**
     * Any provider other than "microsoft" is shown as Discord.
     */
    public static String providerName(String provider) {
        if ("microsoft".equals(provider)) return "Microsoft";
        return "Discord";
    }

    public void setName(String name, Result<JsonObject> result) {
        JsonObject body = new JsonObject();
        body.addProperty("name", ProfileName.clean(name));
        patchMe(body, result);
    }

    /**
     * A null id falls back to the id in state; the identity attempt is saved only while it waits.
     */
    private void keepSession(String userId, JsonObject data) {
        if (data != null) mMeJson = data;
        SignInFlow.Attempt attempt =
            mSignIn.phase() == SignInFlow.Phase.WAITING
                && mSignIn.attempt() != null
                && mSignIn.attempt().forIdentity()
            ? mSignIn.attempt() : null;
        mStore.save(mToken, userId == null ? mState.myId() : userId, mMeJson, attempt);
    }

    public void setPendingFriendCode(String token) {
        mPendingFriendCode = token;
    }

    public String takePendingFriendCode() {
        if (mToken == null) return null;
        String token = mPendingFriendCode;
        mPendingFriendCode = null;
        return token;
    }

    public void setPendingCrewLink(String token) {
        mPendingCrewLink = token;
    }

    public String takePendingCrewLink() {
        if (mToken == null) return null;
        String token = mPendingCrewLink;
        mPendingCrewLink = null;
        return token;
    }

    /**
     * Clears old state and kept versions, stores the new session with its profile, resets error
     * marks and backoff, then forces a fetch and opens the socket.
     */
    private void signedIn(JsonObject data) {

        String token = Json.str(data, "token");
        SocialModel.Me me = SocialModel.Me.read(Json.obj(data, "me"));
        mSignIn.reset();
        if (token == null || me == null) {
            mSignInStatus = SignInStatus.FAILED;
            changed();
            return;
        }
        mToken = token;
        mApi.setToken(token);
        mState.clear();

        forgetRel();
        mState.setMe(me);
        // mMeJson is cleared so the keepSession call below takes the profile from this sign-in.
        mMeJson = null;
        keepSession(me.profile.id, Json.obj(data, "me"));
        mSignInStatus = SignInStatus.IDLE;
        mRestrictedUntil = null;
        mUnavailable = false;
        mReplaced = false;
        mLastFetch = 0;
        mBackoff.reset();
        mChat.open(me.profile.id);
        changed();
        refresh(true);
        ensureConnected();
    }

    /**
     * Uses the model alone when it already starts with the brand or the brand is blank; maker
     * "acme" with model "X1" gives "Acme X1", model "acme x1" stays as is.
     */
    static String deviceLabel() {
        String brand = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String device = Build.MODEL == null ? "" : Build.MODEL.trim();
        String label = device.toLowerCase(java.util.Locale.ROOT)
            .startsWith(brand.toLowerCase(java.util.Locale.ROOT))
                || brand.isEmpty()
            ? device : capitalize(brand) + " " + device;
        // Runs of whitespace become single spaces; an empty result becomes "Android", and labels
        // are cut to 64 characters.
        label = label.replaceAll("\\s+", " ").trim();
        if (label.isEmpty()) label = "Android";
        return label.length() > 64 ? label.substring(0, 64) : label;
    }

    private static String capitalize(String text) {
        if (text.isEmpty()) return text;
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * Logout runs in the background with the old token while local data is cleared at once; a
     * failed logout is ignored.
     */
    public void signOut() {
        String token = mToken;
        if (token == null) return;
        mIo.execute(() -> {
            mApi.bind(token);
            try {
                mApi.logout();
            } catch (SocialProblem ignored) {
            } finally {
                mApi.bind(null);
            }
        });
        forgetSession();
        PushRegistrar.forget(mApp);
        changed();
    }

    /**
     * Local data is removed when this session is still active or no session remains; if another
     * account signed in meanwhile, only the callback runs.
     */
    public void deleteAccount(Result<Void> result) {
        String token = mToken;
        String user = signedInId();
        if (token == null) return;
        mIo.execute(() -> {
            mApi.bind(token);
            try {
                mApi.deleteAccount();
                mMain.post(() -> {

                    boolean active = token.equals(mToken);
                    if (active || mToken == null) {
                        if (user != null) mChat.deleteLocal(user);
                        mKept.clear();
                        PushRegistrar.forget(mApp);
                    }
                    if (active) forgetSession();
                    changed();
                    result.ok(null);
                });
            } catch (SocialProblem problem) {
                mMain.post(() -> result.failed(problem));
            } finally {
                mApi.bind(null);
            }
        });
    }

    /**
     * Only a plain end marks a remote sign-out; a restriction also stores its end time and shows
     * the RESTRICTED status.
     */
    private void sessionEnded(boolean deleted, Long restrictedUntil) {
        Log.i(TAG, deleted ? "account deleted elsewhere"
            : restrictedUntil != null ? "account restricted" : "session ended");
        forgetSession();
        mSignedOutRemotely = !deleted && restrictedUntil == null;
        mRestrictedUntil = restrictedUntil;
        if (restrictedUntil != null) mSignInStatus = SignInStatus.RESTRICTED;
        changed();
    }

    /**
     * The socket closes before the token is cleared, then state, stored session, prefs,
     * notifications, reminders, cloud data and crew cache are removed.
     */
    private void forgetSession() {
        mMain.removeCallbacks(mStaleRead);
        closeConnection();
        mToken = null;
        mApi.setToken(null);
        mState.clear();
        mStore.save(null, null, null, null);
        mPrefs.clearAccount();
        mSignIn.reset();
        mSignInStatus = SignInStatus.IDLE;
        mMeJson = null;
        mIdentityStatus = IdentityStatus.IDLE;
        mOwnIdentityNote = null;
        mUnavailable = false;
        mReplaced = false;
        mLastFetch = 0;
        mOrderSent = null;
        forgetRel();
        mChat.close();
        SocialNotifications.cancelAll(mApp);
        gg.melnonix.mobile.reminders.PlanAlarms.clear(mApp);
        CloudNotifications.cancelAll(mApp);
        if (CloudService.exists()) {
            CloudService.get(mApp).forget();
        }
        File crewRoot = mCrewRoot;
        mIo.execute(() -> CrewCache.clear(crewRoot));
    }

    /**
     * Coalesces calls: while one sync runs, later calls run exactly one more sync when it
     * finishes.
     */
    public void syncPush() {

        if (mPushSyncing) {
            mPushAgain = true;
            return;
        }
        mPushSyncing = true;
        PushRegistrar.sync(mApp, this, () -> {
            mPushSyncing = false;
            if (mPushAgain) {
                mPushAgain = false;
                syncPush();
            }
        });
    }

    /**
     * Without loaded lists a refresh runs, whose success ends in syncPush.
     */
    public void onNewPushToken() {
        mPrefs.setPushRegistered("");
        if (mToken == null || !enabled()) return;
        if (mState.loaded()) {
            syncPush();
        } else {

            refresh(false);
        }
    }

    /**
     * Kinds to register for push: empty when signed out, friends off or notifications blocked, and
     * each kind also needs its pref and channel on.
     */
    List<String> wantedKinds() {
        List<String> kinds = new ArrayList<>();
        if (mToken == null || !enabled()
                || !SocialNotifications.canNotify(mApp)) return kinds;
        if (mPrefs.wantsRequests()
                && SocialNotifications.channelOn(mApp, "projects_social_requests")) {
            kinds.add("request");
        }
        if (mPrefs.wantsInvites()
                && SocialNotifications.channelOn(mApp, "projects_social_invites")) {
            kinds.add("invite");
        }

        SocialGate gate = gate();
        // With server mutes the calls flag comes from server settings, otherwise from the local
        // pref.
        boolean calls = gate.mute ? mState.teamNotifications().calls
            : mPrefs.wantsCallsLocally();
        if (gate.teams && calls
                && SocialNotifications.channelOn(mApp, "projects_social_calls")) {
            kinds.add("call");
        }
        if (gate.chat && mPrefs.wantsMessages()
                && SocialNotifications.channelOn(mApp, "projects_social_messages")) {
            kinds.add("message");
        }
        Set<String> features = mState.features();
        if (features == null) features = Collections.emptySet();
        // Cloud and voice-ring kinds depend on feature flags in state.
        if (features.contains("afk")) kinds.addAll(
            CloudNotifications.wantedKinds(mApp));
        if (features.contains("voiceRing") && mVoice.config()
                && mVoice.prefs().enabled()
                && SocialNotifications.channelOn(mApp,
                    "projects_voice_rings")) {
            kinds.add("voice");
        }
        return kinds;
    }

    public SocialApi api() {
        return mApi;
    }

    public String sessionToken() {
        return mToken;
    }

    String token() {
        return mToken;
    }

    public boolean sendAfkSeen(String id) {
        PresenceConnection connection = mConnection;
        if (connection == null || !mLiveSocket) return false;
        JsonObject frame = new JsonObject();
        frame.addProperty("t", "afk_seen");
        frame.addProperty("id", id);
        return connection.send(frame);
    }

    ExecutorService io() {
        return mIo;
    }

    Handler main() {
        return mMain;
    }

    /**
     * Kinds accepted for an incoming push, checked on prefs alone without channels.
     */
    Set<String> wantedForIncoming() {
        java.util.Set<String> kinds = new java.util.HashSet<>();
        if (mPrefs.wantsRequests()) kinds.add("request");
        if (mPrefs.wantsInvites()) kinds.add("invite");
        if (gate().mute ? mState.teamNotifications().calls
                : mPrefs.wantsCallsLocally()) kinds.add("call");
        if (mPrefs.wantsMessages()) kinds.add("message");
        return kinds;
    }

    /**
     * Turns state notices into notifications or toasts; each kind is dropped when its pref is off
     * or the matching surface is already shown, and toasts need a started screen.
     */
    private void handleNotices(List<SocialState.Notice> notices) {
        if (notices.isEmpty()) return;
        long now = nowSeconds();
        boolean showNow = mUiStarted > 0;
        Context shown = LanguageManager.wrap(mApp);
        for (SocialState.Notice notice : notices) {
            switch (notice.kind) {
                case REQUEST:
                    if (mPrefs.wantsRequests()
                            && !surfaceShown(Surface.FRIENDS) && notice.who != null) {
                        SocialNotifications.showRequest(shown, notice.who.id,
                            notice.who.name());
                    }
                    break;
                // The invite's remaining seconds become millis for the notification's lifetime.
                case INVITE:

                    if (mPrefs.wantsInvites() && notice.invite != null
                            && !surfaceShown(Surface.FRIENDS)
                            && !surfaceShown(Surface.HOME)) {
                        SocialNotifications.showInvite(shown, notice.invite.fromId,
                            notice.who == null ? null : notice.who.name(),
                            notice.invite.id, notice.invite.where,
                            notice.invite.host, (notice.invite.expires - now) * 1000L);
                    }
                    break;
                case CALL: {
                    SocialModel.Call call = notice.call;
                    if (call == null || !gate().calls) break;

                    // With server mutes the call's audibility comes from state, otherwise from the
                    // local pref.
                    boolean allowed = gate().mute
                        ? mState.callAudible(call, now) : mPrefs.wantsCallsLocally();
                    if (!allowed
                            || surfaceShown(Surface.CREW)
                            || surfaceShown(Surface.HOME)
                            || surfaceShown(Surface.FRIENDS)) break;
                    List<SocialModel.Crew> owned = mState.callCrews(call);
                    List<String> owners = new ArrayList<>();
                    for (SocialModel.Crew crew : owned) owners.add(crew.team.name);
                    boolean several = mState.crews().size() > 1;
                    String caller = notice.who == null ? null : notice.who.name();
                    SocialNotifications.showCall(shown, call.id,
                        owned.isEmpty() ? null : owned.get(0).id(),
                        SocialNotifications.callTitle(shown, caller, owners, several),
                        SocialNotifications.callPlace(shown, call.place(), call.serverHost),
                        1_000L * mState.secondsLeft(call, now));
                    break;
                }
                // The ended call is recorded and its notification removed even with no screen
                // started.
                case CALL_ENDED:
                    if (notice.callId != null) {

                        mPrefs.addEndedCall(notice.callId, 0L, now);
                        SocialNotifications.cancelCall(mApp, notice.callId);
                    }
                    break;
                case FRIEND_ADDED:
                    if (showNow && notice.who != null) {
                        SocialUi.toast(shown, shown.getString(
                            R.string.projects_social_friend_added, notice.who.name()));
                    }
                    break;
                case TEAM_INVITE:
                    if (showNow && notice.teamInvite != null && gate().teams
                            && !surfaceShown(Surface.FRIENDS)
                            && !surfaceShown(Surface.CREW)) {
                        SocialUi.toastLong(shown, shown.getString(
                            R.string.projects_crew_invited_you,
                            notice.teamInvite.from.name(), notice.teamInvite.team.name));
                    }
                    break;
                // Staff disbands get their own text, with or without a name; leaving by own hand
                // shows nothing.
                case TEAM_GONE:
                    if (showNow && !notice.byMe && gate().teams) {

                        String line = null;
                        if ("disbanded".equals(notice.reason) && notice.byStaff) {
                            line = notice.teamName != null
                                && !notice.teamName.isEmpty()
                                ? shown.getString(
                                    R.string.projects_mod_crew_disbanded,
                                    notice.teamName)
                                : shown.getString(
                                    R.string.projects_mod_crew_disbanded_unnamed);
                        } else if ("kicked".equals(notice.reason)) {
                            line = shown.getString(R.string.projects_crew_kicked,
                                notice.teamName);
                        } else if ("disbanded".equals(notice.reason)) {
                            line = shown.getString(R.string.projects_crew_disbanded,
                                notice.teamName);
                        }
                        if (line != null) SocialUi.toastLong(shown, line);
                    }
                    break;
                // Join requests are not toasted while the crew screen shows or the crew is quiet
                // by dnd or mute.
                case JOIN_REQUEST:
                    if (showNow && notice.who != null && notice.crewId != null
                            && gate().requests && !surfaceShown(Surface.CREW)
                            && !crewQuiet(notice.crewId, mState.hubNow(now))) {
                        boolean several = mState.crews().size() > 1
                            && notice.teamName != null;
                        SocialUi.toastLong(shown, several
                            ? shown.getString(R.string.projects_requests_notice_crew,
                                notice.who.name(), notice.teamName)
                            : shown.getString(R.string.projects_requests_notice,
                                notice.who.name()));
                    }
                    break;
                case REQUEST_ACCEPTED:
                    if (showNow && notice.teamName != null && gate().teams
                            && !crowdedSaid(notice.crewId)) {
                        SocialUi.toastLong(shown, shown.getString(
                            R.string.projects_crew_joined, notice.teamName));
                    }
                    break;
                case PLAN:
                    if (showNow && notice.plan != null && gate().plans
                            && !surfaceShown(Surface.CREW)) {
                        String who = notice.who == null
                            ? shown.getString(R.string.projects_crew_someone)
                            : notice.who.name();
                        String text = shown.getString(R.string.projects_plans_made,
                            who, gg.melnonix.mobile.social.ui.PlanViews.when(
                                shown, notice.plan.at, now, true));
                        if (mState.crews().size() > 1 && notice.teamName != null) {
                            text = shown.getString(R.string.projects_plans_made_crew,
                                who, gg.melnonix.mobile.social.ui.PlanViews.when(
                                    shown, notice.plan.at, now, true),
                                notice.teamName);
                        }
                        SocialUi.toastLong(shown, text);
                    }
                    break;
                case PLAN_REMOVED:
                    if (notice.planId != null) {
                        gg.melnonix.mobile.reminders.PlanAlarms.forget(mApp, notice.planId);
                    }
                    break;
                case TAG_OFF:
                    if (showNow && gate().badges) {
                        SocialUi.toastLong(shown, shown.getString(
                            R.string.projects_badge_hidden_toast));
                    }
                    break;
                // The toast time is stored before showing, so crowdedSaid can hold back a joined
                // toast for this crew.
                case CROWDED:
                    if (showNow && notice.crewId != null
                            && notice.teamName != null && gate().teams) {
                        String crew = notice.crewId;
                        mCrowdedSaid.put(crew, SystemClock.elapsedRealtime());
                        Context bound = shown;
                        SocialUi.toastAction(shown, shown.getString(
                                R.string.projects_chat_calm_crowded,
                                notice.teamName),
                            shown.getString(R.string.projects_crew_unmute),
                            () -> unmuteCrew(crew,
                                new Result<SocialModel.TeamNotifications>() {
                                    @Override
                                    public void ok(
                                            SocialModel.TeamNotifications value) {
                                    }

                                    @Override
                                    public void failed(SocialProblem problem) {
                                        SocialUi.toastProblem(bound, problem, null);
                                    }
                                }));
                    }
                    break;
            }
        }
    }

    /**
     * Callback used by the public calls; success and failure arrive on the main thread except for
     * the failures raised before any work starts.
     */
    public interface Result<T> {
        void ok(T value);
        void failed(SocialProblem problem);
    }

    private interface OnOk<T> {
        void apply(T answer);
    }

    private interface Call0<T> {
        T run() throws SocialProblem;
    }

    /**
     * Without a session it fails at once with a signed-out problem; otherwise the call runs on the
     * pool and its answer is dropped if the session changed.
     */
    private <T> void run(Call0<T> call, Result<T> result, OnOk<T> onOk) {
        String token = mToken;
        if (token == null) {
            result.failed(new SocialProblem(
                SocialProblem.Kind.SIGNED_OUT, 401, null, 0L));
            return;
        }
        mIo.execute(() -> {
            mApi.bind(token);
            try {
                T answer = call.run();
                mMain.post(() -> {
                    if (!token.equals(mToken)) return;
                    if (onOk != null) onOk.apply(answer);
                    changed();
                    result.ok(answer);
                });
            } catch (SocialProblem problem) {
                mMain.post(() -> {
                    if (!token.equals(mToken)) return;
                    // A signed-out or restricted failure ends the session before the caller hears
                    // of it.
                    if (problem.kind == SocialProblem.Kind.SIGNED_OUT) {
                        sessionEnded(false, null);
                    } else if (problem.restricted()) {
                        sessionEnded(false,
                            problem.until == null ? 0L : problem.until);
                    }
                    result.failed(problem);
                });
            } finally {
                mApi.bind(null);
            }
        });
    }

    public void lookup(String code, Result<JsonObject> result) {
        run(() -> mApi.lookup(code), result, null);
    }

    public void sendRequest(String target, Result<JsonObject> result) {
        change(() -> mApi.request(target), result, this::applyRequestAnswer);
    }

    public void sendRequestToCrewmate(String crewId, Result<JsonObject> result) {
        change(() -> mApi.requestCrewmate(crewId), result,
            this::applyRequestAnswer);
    }

    /**
     * A reply with status "friends" adds the friend; any other reply adds an outgoing request with
     * the server's send time or now.
     */
    private void applyRequestAnswer(JsonObject answer) {
        if ("friends".equals(Json.str(answer, "status"))) {
            SocialModel.Friend friend = SocialModel.Friend.read(
                Json.obj(answer, "friend"));
            if (friend != null) mState.addFriend(friend);
        } else {
            SocialModel.Profile them = SocialModel.Profile.read(
                Json.obj(answer, "user"));
            if (them != null) {
                mState.addOutgoing(new SocialModel.Request(
                    them, Json.num(answer, "sentAt", nowSeconds())));
            }
        }
    }

    /**
     * Without a friend in the reply, the request is only removed from incoming.
     */
    public void accept(String id, Result<JsonObject> result) {
        change(() -> mApi.accept(id), result, answer -> {
            SocialModel.Friend friend = SocialModel.Friend.read(
                Json.obj(answer, "friend"));
            if (friend != null) {
                mState.addFriend(friend);
            } else {
                mState.removeIncoming(id);
            }
        });
    }

    public void decline(String id, Result<Void> result) {
        change(() -> { mApi.decline(id); return null; }, result,
            answer -> mState.removeIncoming(id));
    }

    public void cancelRequest(String id, Result<Void> result) {
        change(() -> { mApi.cancelRequest(id); return null; }, result,
            answer -> mState.removeOutgoing(id));
    }

    /**
     * A removed friend is also dropped from favourites.
     */
    public void removeFriend(String id, Result<Void> result) {
        change(() -> { mApi.removeFriend(id); return null; }, result, answer -> {
            mState.removeFriend(id);
            mPrefs.setFavourite(id, false);
        });
    }

    public void block(SocialModel.Profile who, Result<Void> result) {
        change(() -> { mApi.block(who.id); return null; }, result, answer -> {
            mState.block(who);
            mPrefs.setFavourite(who.id, false);
            mVoice.blocked(who.id);
        });
    }

    public void unblock(String id, Result<Void> result) {
        change(() -> { mApi.unblock(id); return null; }, result,
            answer -> mState.unblock(id));
    }

    public void setStatus(String status, Result<JsonObject> result) {
        JsonObject body = new JsonObject();
        body.addProperty("status", status);
        patchMe(body, result);
    }

    public void setPrivacy(String key, boolean value, Result<JsonObject> result) {
        JsonObject body = new JsonObject();
        body.addProperty(key, value);
        patchMe(body, result);
    }

    /**
     * Applies the returned profile to state, badge and stored session, then syncs reminders, since
     * dnd status affects quiet hours.
     */
    private void patchMe(JsonObject body, Result<JsonObject> result) {
        change(() -> mApi.patchMe(body), result, data -> {
            SocialModel.Me me = SocialModel.Me.read(data);
            if (me != null) {
                mState.setMe(me);

                mState.setMyBadge(me.profile.badge);
                keepSession(me.profile.id, data);
                syncPlanReminders();
            }
        });
    }

    /**
     * A null emoji sends JSON null to clear the badge.
     */
    public void setBadge(String emoji, Result<JsonObject> result) {
        JsonObject body = new JsonObject();
        if (emoji == null) body.add("badge", com.google.gson.JsonNull.INSTANCE);
        else body.addProperty("badge", emoji);
        patchMe(body, result);
    }

    /**
     * The new code is read back through a full profile read.
     */
    public void rotateCode(Result<String> result) {
        change(mApi::rotateFriendCode, result, code -> refreshMeOnly());
    }

    /**
     * Reads only the profile, stores it and drops kept versions; failures are ignored.
     */
    private void refreshMeOnly() {
        String token = mToken;
        if (token == null) return;
        mIo.execute(() -> {
            mApi.bind(token);
            try {
                JsonObject data = mApi.me();
                mMain.post(() -> {
                    SocialModel.Me me = SocialModel.Me.read(data);
                    if (me == null || !token.equals(mToken)) return;
                    mState.setMe(me);
                    keepSession(me.profile.id, data);
                    forgetRel();
                    changed();
                });
            } catch (SocialProblem ignored) {
            } finally {
                mApi.bind(null);
            }
        });
    }

    public void toggleFavourite(String id) {
        mPrefs.setFavourite(id, !mPrefs.favourites().contains(id));
        changed();
    }

    /**
     * Reports with block go through change, since the block alters relations; plain reports use
     * run.
     */
    public void report(JsonObject body, SocialModel.Profile target,
            Result<JsonObject> result) {
        boolean block = target != null
            && Json.bool(body, "block", false);
        OnOk<JsonObject> onOk = answer -> {
            if (block) {
                mState.block(target);
                mPrefs.setFavourite(target.id, false);
            }
        };
        if (block) change(() -> mApi.report(body), result, onOk);
        else run(() -> mApi.report(body), result, onOk);
    }

    /**
     * Notices are hidden locally at once; the kept copy is dropped again after the server
     * confirms.
     */
    public void noticesSeen(Set<String> ids) {
        if (ids.isEmpty()) return;
        mState.noticesSeen(ids);
        forgetRel();
        changed();
        String token = mToken;
        if (token == null) return;
        List<String> list = new ArrayList<>(ids);
        mIo.execute(() -> {
            mApi.bind(token);
            try {
                mApi.noticesSeen(list);
                mMain.post(() -> {
                    if (token.equals(mToken)) forgetRel();
                });
            } catch (SocialProblem problem) {
                Log.i(TAG, "notices not marked seen: " + problem.kind);
            } finally {
                mApi.bind(null);
            }
        });
    }

    public void dismissInvite(String id) {
        mState.dismissInvite(id);
        changed();
    }

    /**
     * Only valid user ids are kept from the invited list; with several crews a null team changes
     * nothing, with one crew it clears the team.
     */
    private void applyTeamAnswer(JsonObject answer) {
        SocialModel.Team team = SocialModel.Team.read(Json.obj(answer, "team"));
        java.util.Set<String> invited = new java.util.HashSet<>();
        for (String id : Json.strings(answer, "invited")) {
            if (SocialModel.isUserId(id)) invited.add(id);
        }
        if (gate().multi) {
            if (team != null) mState.upsertCrew(team, invited);
        } else {
            mState.setTeam(team, invited);
        }
        rememberCrewNames();
    }

    public void lookupTeam(String teamId, Result<JsonObject> result) {
        lookupTeam(teamId, null, result);
    }

    /**
     * A link token is looked up instead of the id when given.
     */
    public void lookupTeam(String teamId, String token, Result<JsonObject> result) {
        boolean multi = gate().multi;
        run(() -> {
            if (token != null) return mApi.lookupTeamByLink(token, multi);
            return mApi.lookupTeam(teamId, multi);
        }, result, null);
    }

    public void joinTeam(String teamId, Result<JsonObject> result) {
        joinOrAsk(teamId, null, result);
    }

    /**
     * An approval reply stores the own pending request; a direct join updates the crew and notes
     * the own join.
     */
    public void joinOrAsk(String teamId, String note, Result<JsonObject> result) {
        boolean multi = gate().multi;
        boolean approval = gate().requests;
        change(() -> mApi.joinTeam(teamId, note, multi, approval),
            result, answer -> {
                JsonObject request = Json.obj(answer, "request");
                if (request != null) {
                    SocialModel.MyRequest mine = SocialModel.MyRequest.read(request);
                    if (mine != null) mState.addMyRequest(mine);
                    return;
                }
                applyTeamAnswer(answer);

                SocialModel.Team joined = SocialModel.Team.read(
                    Json.obj(answer, "team"));
                if (joined != null) noteOwnJoin(joined.id);
            });
    }

    /**
     * A request already gone counts as withdrawn.
     */
    public void withdrawJoinRequest(String crewId, Result<Void> result) {
        change(() -> {
            try {
                mApi.withdrawJoinRequest(crewId);
            } catch (SocialProblem problem) {
                if (problem.kind != SocialProblem.Kind.JOIN_REQUEST_GONE) {
                    throw problem;
                }
            }
            return null;
        }, result, answer -> mState.removeMyRequest(crewId));
    }

    public void acceptJoinRequest(String crewId, String userId,
            Result<JsonObject> result) {
        change(() -> mApi.acceptJoinRequest(crewId, userId), result, answer -> {
            mState.removeCrewRequest(crewId, userId);
            applyTeamAnswer(answer);
        });
    }

    public void declineJoinRequest(String crewId, String userId,
            Result<Void> result) {
        change(() -> { mApi.declineJoinRequest(crewId, userId); return null; },
            result, answer -> mState.removeCrewRequest(crewId, userId));
    }

    public void forgetJoinRequest(String crewId, String userId) {
        mState.removeCrewRequest(crewId, userId);
        forgetRel();
        changed();
    }

    public void blockRequester(String crewId, SocialModel.Profile who,
            Result<Void> result) {
        change(() -> { mApi.block(who.id); return null; }, result, answer -> {
            mState.block(who);
            mState.removeCrewRequest(crewId, who.id);
            mPrefs.setFavourite(who.id, false);
        });
    }

    /**
     * A link that fails normalizing is treated as unavailable.
     */
    public void createInviteLink(String crewId, Result<String> result) {
        change(() -> {
            JsonObject answer = mApi.createInviteLink(crewId);
            String link = SocialCodes.normalizeInviteLink(Json.str(answer, "link"));
            if (link == null) {
                throw SocialProblem.unavailable("link");
            }
            return link;
        }, result, link -> mState.setCrewLink(crewId, link));
    }

    public void deleteInviteLink(String crewId, Result<Void> result) {
        change(() -> {
            mApi.deleteInviteLink(crewId);
            return null;
        }, result, answer -> mState.setCrewLink(crewId, null));
    }

    public void setCrewHidden(String crewId, boolean hidden,
            Result<JsonObject> result) {
        JsonObject body = new JsonObject();
        body.addProperty("hidden", hidden);
        change(() -> mApi.patchTeam(crewId, body), result, this::applyTeamAnswer);
    }

    public void setCrewBadgeRequests(String crewId, boolean on,
            Result<JsonObject> result) {
        JsonObject body = new JsonObject();
        body.addProperty("badgeRequests", on);
        change(() -> mApi.patchTeam(crewId, body), result, this::applyTeamAnswer);
    }

    public void requestFromBadge(String crewId, String userId,
            Result<JsonObject> result) {
        change(() -> mApi.requestFromBadge(crewId, userId), result, answer -> {
            SocialModel.MyRequest mine = SocialModel.MyRequest.read(
                Json.obj(answer, "request"));
            if (mine != null) mState.addMyRequest(mine);
        });
    }

    /**
     * False for a null crew or once CROWDED_SAID_MS has passed since the toast.
     */
    public boolean crowdedSaid(String crewId) {
        Long said = crewId == null ? null : mCrowdedSaid.get(crewId);
        return said != null
            && SystemClock.elapsedRealtime() - said < CROWDED_SAID_MS;
    }

    /**
     * The requested seconds are rounded by SlowMode.step before sending.
     */
    public void setCrewSlow(String crewId, int seconds,
            Result<JsonObject> result) {
        JsonObject body = new JsonObject();
        body.addProperty("slow", SlowMode.step(seconds));
        change(() -> mApi.patchTeam(crewId, body), result, this::applyTeamAnswer);
    }

    public void setJoinApproval(String crewId, boolean approval,
            Result<JsonObject> result) {
        JsonObject body = new JsonObject();
        body.addProperty("join", approval ? "approval" : "open");
        change(() -> mApi.patchTeam(crewId, body), result, this::applyTeamAnswer);
    }

    public void acceptTeamInvite(String crewId, Result<JsonObject> result) {
        boolean multi = gate().multi;
        change(() -> mApi.acceptTeamInvite(crewId, multi), result, answer -> {
            mState.removeTeamInvite(crewId);
            applyTeamAnswer(answer);
            noteOwnJoin(crewId);
        });
    }

    /**
     * The join is noted only when the crew is already in state.
     */
    private void noteOwnJoin(String crewId) {
        String me = mState.myId();
        if (me != null && mState.crew(crewId) != null) {
            mState.noteJoin(crewId, me, nowSeconds());
        }
    }

    public void declineTeamInvite(String crewId, Result<Void> result) {
        change(() -> { mApi.declineTeamInvite(crewId); return null; }, result,
            answer -> mState.removeTeamInvite(crewId));
    }

    /**
     * With several crews the body asks for a multi crew.
     */
    public void createTeam(JsonObject body, Result<JsonObject> result) {
        if (gate().multi) body.addProperty("multi", true);
        change(() -> mApi.createTeam(body), result, this::applyTeamAnswer);
    }

    public void leaveTeam(String crewId, Result<Void> result) {
        change(() -> { mApi.leaveTeam(crewId); return null; },
            result, answer -> leftCrew(crewId));
    }

    public void disbandTeam(String crewId, Result<Void> result) {
        change(() -> { mApi.disbandTeam(crewId); return null; },
            result, answer -> leftCrew(crewId));
    }

    /**
     * With several crews only this crew is removed; otherwise the single team is cleared.
     */
    private void leftCrew(String id) {
        boolean multi = gate().multi;
        if (multi) mState.removeCrew(id);
        else mState.setTeam(null, null);
        rememberCrewNames();
        syncPlanReminders();
    }

    public void inviteToTeam(String crewId, String userId, Result<Void> result) {
        change(() -> { mApi.inviteToTeam(crewId, userId); return null; }, result,
            answer -> mState.addCrewInvited(crewId, userId));
    }

    public void removeMember(String crewId, String userId, Result<Void> result) {
        change(() -> { mApi.removeMember(crewId, userId); return null; }, result,
            answer -> refreshTeam());
    }

    public void handOver(String crewId, String userId, Result<JsonObject> result) {
        change(() -> mApi.handOver(crewId, userId), result, this::applyTeamAnswer);
    }

    /**
     * With several crews a full refresh runs; otherwise only teams are read, and failures are
     * ignored.
     */
    private void refreshTeam() {

        if (gate().multi) {
            mLastFetch = 0;
            refresh(false);
            return;
        }
        String token = mToken;
        if (token == null) return;
        mIo.execute(() -> {
            mApi.bind(token);
            try {
                JsonObject answer = mApi.teams();
                mMain.post(() -> {
                    if (!token.equals(mToken)) return;
                    applyTeamAnswer(answer);
                    forgetRel();
                    changed();
                });
            } catch (SocialProblem ignored) {
            } finally {
                mApi.bind(null);
            }
        });
    }

    /**
     * An unchanged order succeeds at once; otherwise the new order shows at once and is kept in
     * mOrderSent until the server answers.
     */
    public void setCrewOrder(List<String> order, Result<Void> result) {
        List<String> before = mState.crewIds();
        if (before.equals(order)) {
            result.ok(null);
            return;
        }

        mState.setCrewOrder(order);
        mOrderSent = new ArrayList<>(order);
        changed();
        change(() -> { mApi.crewOrder(order); return null; },
            new Result<Void>() {
                @Override
                public void ok(Void value) {
                    // mOrderSent is cleared only if no newer order replaced it meanwhile.
                    if (order.equals(mOrderSent)) mOrderSent = null;
                    result.ok(null);
                }

                @Override
                public void failed(SocialProblem problem) {
                    if (order.equals(mOrderSent)) mOrderSent = null;
                    mState.setCrewOrder(before);
                    changed();
                    // When crews changed on the server a fresh fetch runs after the order is put
                    // back.
                    if (problem.kind == SocialProblem.Kind.CREWS_CHANGED) {

                        mLastFetch = 0;
                        refresh(false);
                    }
                    result.failed(problem);
                }
            }, null);
    }

    /**
     * Mute bodies are built from the hub time and the device time zone.
     */
    public void mute(MutePresets.Preset preset,
            Result<SocialModel.TeamNotifications> result) {
        patchNotifications(Json.parseObject(MutePresets.body(preset,
            mState.hubNow(nowSeconds()), TimeZone.getDefault())), result);
    }

    public void unmute(Result<SocialModel.TeamNotifications> result) {
        JsonObject body = new JsonObject();
        body.addProperty("muted", false);
        patchNotifications(body, result);
    }

    public void muteCrew(String crewId, MutePresets.Preset preset,
            Result<SocialModel.TeamNotifications> result) {
        patchCrewNotifications(crewId, Json.parseObject(MutePresets.body(
            preset, mState.hubNow(nowSeconds()), TimeZone.getDefault())), result);
    }

    public void unmuteCrew(String crewId,
            Result<SocialModel.TeamNotifications> result) {
        JsonObject body = new JsonObject();
        body.addProperty("muted", false);
        patchCrewNotifications(crewId, body, result);
    }

    private void patchCrewNotifications(String crewId, JsonObject body,
            Result<SocialModel.TeamNotifications> result) {
        change(() -> SocialModel.TeamNotifications.read(
            mApi.crewNotifications(crewId, body)), result, settings -> {
                mState.setCrewMute(crewId, settings);

                syncPlanReminders();
            });
    }

    /**
     * Without server mutes the choice is stored locally, push is synced and the current settings
     * are returned.
     */
    public void setCrewCalls(boolean calls,
            Result<SocialModel.TeamNotifications> result) {
        if (!gate().mute) {
            mPrefs.setWants("call", calls);
            changed();
            syncPush();
            result.ok(mState.teamNotifications());
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("calls", calls);
        patchNotifications(body, result);
    }

    private void patchNotifications(JsonObject body,
            Result<SocialModel.TeamNotifications> result) {
        change(() -> SocialModel.TeamNotifications.read(
            mApi.teamNotifications(body)), result, settings -> {
                mState.setTeamNotifications(settings);
                mPrefs.setCrewSettings(settings);
                syncPush();
                syncPlanReminders();
            });
    }

    /**
     * Needs a live socket; only an "ack" answer succeeds, a null answer counts as unavailable and
     * anything else becomes a socket problem.
     */
    private void socketRequest(JsonObject frame, Result<Void> result,
            Runnable onSent) {
        PresenceConnection connection = mConnection;
        if (connection == null || !mLiveSocket) {
            result.failed(SocialProblem.unavailable("no socket"));
            return;
        }
        connection.request(frame, answer -> {
            if (answer != null && "ack".equals(Json.str(answer, "t"))) {
                if (onSent != null) onSent.run();
                changed();
                result.ok(null);
                return;
            }
            result.failed(answer == null
                ? SocialProblem.unavailable("no answer")
                : SocialProblem.ofSocket(answer));
        });
    }

    /**
     * Same as socketRequest but passes the ack frame to the caller and does not notify listeners.
     */
    private void socketAsk(JsonObject frame, Result<JsonObject> result) {
        PresenceConnection connection = mConnection;
        if (connection == null || !mLiveSocket) {
            result.failed(SocialProblem.unavailable("no socket"));
            return;
        }
        connection.request(frame, answer -> {
            if (answer != null && "ack".equals(Json.str(answer, "t"))) {
                result.ok(answer);
                return;
            }
            result.failed(answer == null
                ? SocialProblem.unavailable("no answer")
                : SocialProblem.ofSocket(answer));
        });
    }

    /**
     * Plans need the gate, a live socket and the plans cap in state.
     */
    public boolean plansLive() {
        return gate().plans && mLiveSocket
            && mState.caps().contains("plans");
    }

    public void makePlan(String crewId, long at, Result<SocialModel.Plan> result) {
        makePlan(crewId, at, null, result);
    }

    /**
     * A note is sent only when it is not empty after cleaning and plan notes are on.
     */
    public void makePlan(String crewId, long at, String note,
            Result<SocialModel.Plan> result) {
        JsonObject frame = new JsonObject();
        frame.addProperty("t", "plan");
        frame.addProperty("crew", crewId);
        frame.addProperty("at", at);
        String text = PlanNote.clean(note);
        if (!text.isEmpty() && gate().planNotes) {
            frame.addProperty("note", text);
        }
        socketAsk(frame, new Result<JsonObject>() {
            @Override
            public void ok(JsonObject answer) {
                SocialModel.Plan plan = SocialModel.Plan.read(
                    Json.obj(answer, "plan"));
                if (plan == null) {
                    result.failed(SocialProblem.unavailable("plan"));
                    return;
                }
                mState.putPlan(plan);
                syncPlanReminders();
                changed();
                result.ok(plan);
            }

            @Override
            public void failed(SocialProblem problem) {
                result.failed(problem);
            }
        });
    }

    /**
     * Unknown answers fail before sending; an answer equal to the stored one succeeds without
     * sending.
     */
    public void answerPlan(String planId, String answer,
            Result<Void> result) {
        if (!SocialModel.Plan.isAnswer(answer)) {
            result.failed(new SocialProblem(
                SocialProblem.Kind.FAILED, 0, "bad_request", 0));
            return;
        }
        String kept = mState.myPlanAnswer(planId);
        if (answer.equals(kept)) {
            result.ok(null);
            return;
        }
        JsonObject frame = new JsonObject();
        frame.addProperty("t", "plan_answer");
        frame.addProperty("plan", planId);
        frame.addProperty("answer", answer);

        // The answer shows at once; a failure puts back the old one, or removes the plan and its
        // alarm when the plan is gone.
        mState.answerPlanLocally(planId, answer);
        changed();
        socketRequest(frame, new Result<Void>() {
            @Override
            public void ok(Void value) {
                syncPlanReminders();
                result.ok(value);
            }

            @Override
            public void failed(SocialProblem problem) {
                if (problem.kind == SocialProblem.Kind.PLAN_GONE) {
                    mState.removePlan(planId);
                    gg.melnonix.mobile.reminders.PlanAlarms.forget(mApp, planId);
                } else {
                    mState.restorePlanAnswer(planId, kept);
                }
                changed();
                result.failed(problem);
            }
        }, null);
    }

    /**
     * When the reply has no plan, the note is applied locally to the old plan.
     */
    public void setPlanNote(SocialModel.Plan plan, String note,
            Result<SocialModel.Plan> result) {
        JsonObject frame = new JsonObject();
        frame.addProperty("t", "plan_note");
        frame.addProperty("crew", plan.crew);
        frame.addProperty("id", plan.id);
        frame.addProperty("note", PlanNote.clean(note));
        socketAsk(frame, new Result<JsonObject>() {
            @Override
            public void ok(JsonObject answer) {
                SocialModel.Plan updated = SocialModel.Plan.read(
                    Json.obj(answer, "plan"));
                if (updated == null) {
                    updated = plan.withNote(PlanNote.clean(note));
                }
                mState.putPlan(updated);
                changed();
                result.ok(updated);
            }

            @Override
            public void failed(SocialProblem problem) {
                if (problem.kind == SocialProblem.Kind.PLAN_GONE) {
                    mState.removePlan(plan.id);
                    gg.melnonix.mobile.reminders.PlanAlarms.forget(mApp, plan.id);
                    changed();
                }
                result.failed(problem);
            }
        });
    }

    /**
     * A plan already gone is removed locally even though the request failed.
     */
    public void cancelPlan(String planId, Result<Void> result) {
        JsonObject frame = new JsonObject();
        frame.addProperty("t", "plan_cancel");
        frame.addProperty("plan", planId);
        socketRequest(frame, new Result<Void>() {
            @Override
            public void ok(Void value) {
                mState.removePlan(planId);
                gg.melnonix.mobile.reminders.PlanAlarms.forget(mApp, planId);
                changed();
                result.ok(value);
            }

            @Override
            public void failed(SocialProblem problem) {
                if (problem.kind == SocialProblem.Kind.PLAN_GONE) {
                    mState.removePlan(planId);
                    gg.melnonix.mobile.reminders.PlanAlarms.forget(mApp, planId);
                    changed();
                }
                result.failed(problem);
            }
        }, null);
    }

    public void setPlanReminders(boolean on) {
        mPrefs.setWantsPlanReminders(on);
        syncPlanReminders();
        changed();
    }

    /**
     * With reminders off, signed out, friends off or plans off in loaded state, all alarms are
     * cleared; otherwise quiet times are set, and alarms only sync once plans and lists are
     * loaded.
     */
    private void syncPlanReminders() {
        long now = nowSeconds();

        if (mToken == null || !enabled() || !mPrefs.wantsPlanReminders()
                || (mState.loaded() && !gate().plans)) {
            gg.melnonix.mobile.reminders.PlanAlarms.sync(
                mApp, java.util.Collections.emptyMap(), now);
            return;
        }
        String me = mState.myId();
        if (me == null) return;
        gg.melnonix.mobile.reminders.PlanAlarms.setQuiet(mApp, planQuiet());

        if (!mState.plansKnown() || !mState.loaded()) return;
        java.util.Map<String, String> names = new java.util.HashMap<>();
        for (SocialModel.Crew crew : mState.crews()) {
            names.put(crew.id(), crew.team.name);
        }
        gg.melnonix.mobile.reminders.PlanAlarms.sync(mApp,
            gg.melnonix.mobile.reminders.PlanReminders.desired(
                mState.plans(now), me, names, mState.hubNow(now)),
            now);
    }

    /**
     * dnd status, the hub-wide mute end and each muted crew's end; a mute with no end time counts
     * as Long.MAX_VALUE.
     */
    private gg.melnonix.mobile.reminders.PlanReminders.Quiet planQuiet() {
        SocialModel.Me me = mState.me();
        boolean busy = me != null && "dnd".equals(me.status);
        java.util.Map<String, Long> crews = new java.util.HashMap<>();
        for (SocialModel.Crew crew : mState.crews()) {
            if (crew.mute.muted) crews.put(crew.id(),
                crew.mute.muteUntil == null
                    ? Long.MAX_VALUE : crew.mute.muteUntil);
        }
        return new gg.melnonix.mobile.reminders.PlanReminders.Quiet(
            busy, muteEnd(mState.teamNotifications()), crews);
    }

    /**
     * Unmuted gives 0; muted with no end time gives Long.MAX_VALUE.
     */
    private static long muteEnd(
            SocialModel.TeamNotifications settings) {
        if (!settings.muted) return 0;
        return settings.muteUntil == null
            ? Long.MAX_VALUE : settings.muteUntil;
    }

    /**
     * dnd, a hub-wide mute at hubNow or this crew's mute makes it quiet.
     */
    boolean crewQuiet(String crewId, long hubNow) {
        SocialModel.Me me = mState.me();
        if (me != null && "dnd".equals(me.status)) return true;
        if (mState.teamNotifications().mutedAt(hubNow)) return true;
        SocialModel.Crew crew = mState.crew(crewId);
        return crew != null && crew.mute.mutedAt(hubNow);
    }

    /**
     * The answer and notification change at once; a failure restores the stored answer.
     */
    public void answerCall(String callId, String answer,
            Result<Void> result) {
        if (!SocialModel.Call.isAnswer(answer)) {
            result.failed(new SocialProblem(
                SocialProblem.Kind.FAILED, 0, "bad_request", 0));
            return;
        }
        JsonObject frame = new JsonObject();
        frame.addProperty("t", "call_answer");
        frame.addProperty("call", callId);
        frame.addProperty("answer", answer);
        String kept = mState.myAnswer(callId);
        mState.answerLocally(callId, answer);
        SocialNotifications.cancelCall(mApp, callId);
        changed();
        socketRequest(frame, new Result<Void>() {
            @Override
            public void ok(Void value) {
                result.ok(value);
            }

            @Override
            public void failed(SocialProblem problem) {
                mState.restoreAnswer(callId, kept);
                changed();
                result.failed(problem);
            }
        }, null);
    }

    public void endCall(String callId, Result<Void> result) {
        JsonObject frame = new JsonObject();
        frame.addProperty("t", "call_end");
        frame.addProperty("call", callId);
        socketRequest(frame, result, null);
    }

    /**
     * Without a profile in state, the id comes from the stored session read from disk.
     */
    public String signedInId() {
        if (mToken == null) return null;
        SocialModel.Me me = mState.me();
        if (me != null) return me.profile.id;
        return mStore.load().userId;
    }

    public List<SocialModel.Friend> friendsSnapshot() {
        return java.util.Collections.unmodifiableList(mState.friends());
    }

    public void setAvatar(String avatar, Result<JsonObject> result) {
        JsonObject body = new JsonObject();
        body.addProperty("avatar", avatar);
        patchMe(body, result);
    }

    public void readSessions(Result<JsonObject> result) {
        run(mApi::sessions, result, null);
    }

    public void revokeSession(String id, Result<Void> result) {
        run(() -> { mApi.revokeSession(id); return null; }, result, null);
    }

    public void revokeOtherSessions(Result<Integer> result) {
        run(mApi::revokeOtherSessions, result, null);
    }

    /**
     * Friend ids no longer present are pruned before checking; nothing is saved while no groups
     * are loaded.
     */
    public void saveGroups(FriendGroups groups, Result<Void> result) {
        FriendGroups current = mState.groups();
        if (current == null) return;
        java.util.Set<String> ids = new java.util.HashSet<>();
        for (SocialModel.Friend friend : mState.friends()) {
            ids.add(friend.profile.id);
        }
        FriendGroups cleaned = groups.pruned(ids);
        if (!cleaned.valid()) {
            result.failed(new SocialProblem(SocialProblem.Kind.FAILED,
                400, "invalid_groups", 0));
            return;
        }

        // The confirmed groups are taken only when no save is running or waiting, so they stay the
        // last server-accepted ones.
        if (!mGroupsSaving && mGroupsWaiting == null) mGroupsConfirmed = current;
        mGroupsWaiting = cleaned;
        mGroupsResult = result;
        mState.setGroups(cleaned);
        changed();
        saveNextGroups();
    }

    /**
     * At most one save waits: a newer saveGroups call replaces it.
     */
    private FriendGroups mGroupsWaiting;

    /**
     * Sends the waiting groups, unless a save is already running.
     */
    private void saveNextGroups() {
        if (mGroupsSaving || mGroupsWaiting == null) return;
        FriendGroups doc = mGroupsWaiting;
        Result<Void> result = mGroupsResult;
        mGroupsWaiting = null;
        mGroupsResult = null;
        mGroupsSaving = true;
        change(() -> mApi.saveFriendGroups(doc), new Result<Long>() {
            @Override
            public void ok(Long version) {
                mGroupsSaving = false;
                // The stored version is the larger of the server's and the sent one; shown groups
                // are replaced only if not newer, and a waiting save is sent next instead.
                FriendGroups saved = doc.withVersion(
                    Math.max(version, doc.version));
                mGroupsConfirmed = saved;
                if (mGroupsWaiting == null) {
                    FriendGroups shown = mState.groups();
                    if (shown == null || shown.version <= saved.version) {
                        mState.setGroups(saved);
                    }
                    changed();
                    if (result != null) result.ok(null);
                    return;
                }
                saveNextGroups();
            }

            // On failure the waiting save is dropped too, the confirmed groups are shown again,
            // and both callbacks fail.
            @Override
            public void failed(SocialProblem problem) {
                mGroupsSaving = false;
                Result<Void> waiting = mGroupsResult;
                mGroupsWaiting = null;
                mGroupsResult = null;
                if (mGroupsConfirmed != null && mToken != null) {
                    mState.setGroups(mGroupsConfirmed);
                }
                changed();
                if (result != null) result.failed(problem);
                if (waiting != null && waiting != result) {
                    waiting.failed(problem);
                }
            }
        }, null);
    }

    public void setModerator(String crewId, String userId, boolean on,
            Result<Void> result) {
        change(() -> { mApi.setModerator(crewId, userId, on); return null; },
            result, answer -> refreshTeam());
    }

    public boolean discoverOn() {
        return gate().teams && mState.teamFeatures().contains("discover");
    }

    public DiscoverModel.Listing discoverListing() {
        return mDiscover;
    }

    /**
     * Forced reads always fetch; otherwise freshness decides whether to keep, revalidate with the
     * etag, or fetch.
     */
    public void loadDiscover(boolean force, Result<DiscoverModel.Listing> result) {
        long now = System.currentTimeMillis();
        DiscoverModel.Freshness freshness = force
            ? DiscoverModel.Freshness.FETCH
            : DiscoverModel.freshness(mDiscover, mDiscoverAt, now);
        if (freshness == DiscoverModel.Freshness.KEEP && mDiscover != null) {
            result.ok(mDiscover);
            return;
        }
        String validator = freshness == DiscoverModel.Freshness.REVALIDATE
            ? mDiscoverEtag : null;
        run(() -> mApi.discoverListing(validator), new Result<SocialApi.Answer>() {
            @Override
            public void ok(SocialApi.Answer answer) {
                mDiscoverAt = System.currentTimeMillis();
                // A 304 answer reuses the listing; the read time is stored either way.
                if (answer.status == 304 && mDiscover != null) {
                    result.ok(mDiscover);
                    return;
                }
                DiscoverModel.Listing listing =
                    DiscoverModel.readListing(answer.json);
                if (listing == null) {
                    result.failed(
                        SocialProblem.unavailable("discover format"));
                    return;
                }
                mDiscover = listing;
                mDiscoverEtag = answer.etag;
                result.ok(mDiscover);
            }

            @Override
            public void failed(SocialProblem problem) {
                result.failed(problem);
            }
        }, null);
    }

    /**
     * When the server says the crew left discover, it is removed from the listing on the main
     * thread, but only if the listing was not replaced meanwhile.
     */
    public void joinFromDiscover(String crewId, Result<JsonObject> result) {
        boolean multi = gate().multi;
        change(() -> {
            try {
                return mApi.discoverJoin(crewId, multi);
            } catch (SocialProblem problem) {
                if ("discover_gone".equals(problem.code)) {
                    DiscoverModel.Listing listing = mDiscover;
                    if (listing != null) {
                        mMain.post(() -> {
                            if (mDiscover == listing) {
                                mDiscover = listing.without(crewId);
                            }
                        });
                    }
                }
                throw problem;
            }
        }, result, answer -> {
            JsonObject request = Json.obj(answer, "request");
            if (request != null) {
                SocialModel.MyRequest mine = SocialModel.MyRequest.read(request);
                if (mine != null) mState.addMyRequest(mine);
                return;
            }
            applyTeamAnswer(answer);
            SocialModel.Team team = SocialModel.Team.read(
                Json.obj(answer, "team"));
            if (team != null) noteOwnJoin(team.id);
        });
    }

    public void discoverStatus(String crewId, String status, JsonObject decided,
            Result<JsonObject> result) {
        run(() -> mApi.discoverStatus(crewId, status, decided), result, null);
    }

    public void editCrew(String crewId, JsonObject body, boolean moderation,
            Result<JsonObject> result) {
        change(() -> mApi.editTeam(crewId, body, moderation), result,
            this::applyTeamAnswer);
    }

    /**
     * Gives voice access to the socket and state; sends fail and requests answer null while the
     * socket is not live.
     */
    private final class VoiceHost implements VoiceHub.Host {
        @Override
        public boolean send(JsonObject frame) {
            PresenceConnection connection = mConnection;
            return connection != null && mLiveSocket && connection.send(frame);
        }

        @Override
        public void request(JsonObject frame, VoiceHub.Answer answer) {
            PresenceConnection connection = mConnection;
            if (connection == null || !mLiveSocket) {
                answer.onAnswer(null);
                return;
            }
            connection.request(frame, answer::onAnswer);
        }

        @Override
        public boolean foreground() {
            return mUiStarted > 0;
        }

        @Override
        public SocialApi api() {
            return mApi;
        }

        @Override
        public String myId() {
            if (mToken == null) return null;
            return mState.myId();
        }

        /**
         * Peers starting with "crew:" are named by crew; others by profile, then by names stored
         * in prefs.
         */
        @Override
        public String nameOf(String peer) {
            if (peer.startsWith("crew:")) {
                SocialModel.Crew crew = mState.crew(
                    peer.substring("crew:".length()));
                return crew == null ? null : crew.team.name;
            }
            SocialModel.Profile profile = mState.profile(peer);
            if (profile != null) return profile.name();

            return mPrefs.peopleNames().get(peer);
        }

        @Override
        public boolean doNotDisturb() {
            SocialModel.Me me = mState.me();
            return me != null && "dnd".equals(me.status);
        }
    }

    /**
     * Gives chat its context, state, gate, prefs and a socket that is only returned when live with
     * chat on and the chat cap in state.
     */
    private final class ChatHost implements SocialChat.Host {
        @Override
        public Context context() {
            return mApp;
        }

        @Override
        public SocialState state() {
            return mState;
        }

        @Override
        public SocialGate gate() {
            return SocialService.this.gate();
        }

        @Override
        public SocialPrefs prefs() {
            return mPrefs;
        }

        @Override
        public PresenceConnection chatConnection() {
            PresenceConnection connection = mConnection;
            if (connection == null || !mLiveSocket
                    || !mState.caps().contains("chat")
                    || !gate().chat) return null;
            return connection;
        }

        @Override
        public boolean foreground() {
            return mUiStarted > 0;
        }

        /**
         * The open conversation is only reported while the chat surface shows.
         */
        @Override
        public String openConversation() {
            return surfaceShown(Surface.CHAT) ? mOpenConversation : null;
        }

        @Override
        public void changed() {
            SocialService.this.changed();
        }
    }

    public static long handOverOwnCall(Context context) {
        return 0;
    }

    /**
     * Values reported by connection().
     */
    public enum Connection { OFF, CONNECTING, LIVE, UNAVAILABLE, REPLACED }

    public enum SignInStatus {
        IDLE, CHECKING, WAITING, CLAIMING, FAILED, UNAVAILABLE,
        RESTRICTED, SIGNUPS_CLOSED, NOT_LINKED, PROVIDER_OFF
    }

    public enum IdentityStatus { IDLE, STARTING, WAITING, CLAIMING }

    public interface Listener {
        void onSocialChanged();
    }
}
