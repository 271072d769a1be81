/*
 * Runs one voice call as an Android service that is both started and bound. Start-command intents
 * (join, leave, mic) and Messenger requests from bound screens become calls on a VoiceMachine, and
 * each call returns a list of effects. run carries those effects out on the signaling socket, the
 * WebRTC engine, the watch engine or the clients. flush then sends changed chat and state to every
 * registered client and refreshes the foreground notification. Finally it either stops the
 * service, once there is no room and no open engine, or plans the next deadline tick. Socket,
 * engine and watch callbacks feed their events back through run in the same way.
 */
package gg.melnonix.mobile.voice;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import gg.melnonix.mobile.ProjectsContent;
import gg.melnonix.mobile.R;
import gg.melnonix.mobile.language.LanguageManager;
import gg.melnonix.mobile.social.IgnoreList;
import gg.melnonix.mobile.social.SessionStore;
import gg.melnonix.mobile.social.SocialDebug;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one voice call while no screen does: the signaling socket, the
 * WebRTC engine, the foreground notification and the wake lock. What to do
 * is decided in {@link VoiceMachine}; this only carries out the effects it
 * returns and feeds it back what happened.
 *
 * <p>Client messages and the deadline clock are handled on the main thread.
 */
public final class VoiceService extends Service implements VoiceEngine.Listener, VoiceSocket.Listener {

    private static final String TAG = "ProjectsVoice";
    /** Id of the foreground notification. */
    private static final int ID_STAY = 1509949473;

    /**
     * Main-thread handler; deadline ticks and watch-owner deaths are posted here, so they reach
     * the machine on the same thread as client requests.
     */
    private final Handler mMain = new Handler(Looper.getMainLooper());
    /**
     * Built in onCreate; every decision about the call is made here and comes back as effects for
     * run.
     */
    private VoiceMachine mMachine;
    private VoicePrefs mPrefs;

    /** The signaling socket, or null. */
    private VoiceSocket mSocket;
    /** The WebRTC engine, or null while closed. */
    private VoiceEngine mEngine;
    /**
     * Created on top of mEngine by ENGINE_OPEN and released before the engine in ENGINE_CLOSE and
     * onDestroy; null until then.
     */
    private VoiceWatchEngine mWatch;
    /* The binder of the client showing the stream, linked to death while held. */
    private IBinder mWatchOwner;
    /**
     * A single recipient instance, so unlinkToDeath removes exactly the one linkToDeath
     * registered.
     */
    private final WatchOwner mWatchGone = new WatchOwner();
    /* who is speaking, used for ducking the stream */
    private List<String> mSpeaking = new java.util.ArrayList<String>();
    private boolean mMeTalking;

    /** session read at join */
    private String mBase = "https://service.example/";
    /**
     * mToken stays null until a join passes the session check, and CONNECT makes no socket while
     * it is null. mTitle is the notification line when the call is neither reconnecting nor
     * ringing.
     */
    private String mToken, mTitle = "";
    /** Whether anything a screen shows has changed. */
    private boolean mChanged = false;
    /**
     * Set by CHAT effects and cleared by flush once the chat has gone to every client.
     */
    private boolean mChatChanged = false;

    /**
     * Set first in onDestroy so that run ignores any effects still arriving, for example from a
     * posted tick or death notice, and nothing is reopened after teardown.
     */
    private boolean mDestroyed = false;

    /* screen timestamp for idle timeout */
    private long mScreenOffAt;

    /**
     * Each registered client receives state, chat and notices. deliver removes clients whose
     * process is gone, which is why loops over this list iterate over a copy.
     */
    private final List<Messenger> mClients = new ArrayList<Messenger>();
    /** Which clients want the meters. */
    private final java.util.Map<Messenger, Boolean> mMeters = new java.util.HashMap<Messenger, Boolean>();
    /**
     * The partial wake lock held from a valid join, or null when none is held.
     */
    private PowerManager.WakeLock mWake;
    /**
     * Becomes true only after a startForeground call returns; updateNotification re-posts nothing
     * while it is false.
     */
    private boolean mForeground = false;
    /**
     * What the posted notification shows now. A null value never equals a fresh value, so the next
     * update posts.
     */
    private String mLastLine = null;
    private Boolean mLastMicOff = null;

    /** Pending requests by request id, with the client and sequence number to answer. */
    private final java.util.Map<Integer, Object[]> mAsked = new java.util.HashMap<Integer, Object[]>();

    /* stream settings for music ducking implementation */
    private boolean mDuck;
    /**
     * Replaced in onCreate by the saved level, and clamped by StreamSound whenever a DUCK request
     * sets it.
     */
    private int mDuckLevel = 60;
    private boolean mDuckSelf;

    /**
     * Because this handler runs on the main looper, every client request is handled in order on
     * the main thread.
     */
    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onClient(msg);
        }
    });

    /**
     * One Runnable instance, so removeCallbacks in schedule cancels the tick posted earlier before
     * posting the new one.
     */
    private final Runnable mTick = this::tick;

    /**
     * Screen-on only re-plans, because lastInput returns the current time while the screen is
     * interactive.
     */
    private final BroadcastReceiver mScreen = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            // The screen going off counts as the last input.
            if (Intent.ACTION_SCREEN_OFF.equals(i.getAction())) mScreenOffAt = now();
            // Re-plan the next deadline at once.
            schedule();
        }
    };

    /**
     * mScreenOffAt starts at creation time so that lastInput has a value before any screen-off
     * broadcast arrives. The receiver registered here is unregistered in onDestroy.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mPrefs = new VoicePrefs(this);
        mMachine = new VoiceMachine(mPrefs, new SecureRandom());
        mScreenOffAt = now();
        mDuck = mPrefs.duck();
        mDuckLevel = mPrefs.duckLevel();
        mDuckSelf = mPrefs.duckSelf();
        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_SCREEN_OFF);
        f.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(mScreen, f);
    }

    @Override
    public void onDestroy() {
        // Order matters: mDestroyed and the tick go first so nothing new starts. The watch engine
        // is released before the engine it was built on, and the wake lock is released last.
        mDestroyed = true;
        mMain.removeCallbacks(mTick);
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so that case is swallowed.
            unregisterReceiver(mScreen);
        } catch (IllegalArgumentException ignored) {
        }
        if (mSocket != null) mSocket.close();
        mSocket = null;
        unlinkWatchOwner();
        if (mWatch != null) mWatch.release();
        mWatch = null;
        if (mEngine != null) mEngine.close();
        mEngine = null;
        releaseWake();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent i) {
        // Every client shares this one binder; answers are routed back through each message's
        // replyTo.
        return mMessenger.getBinder();
    }

    /** Handles the join, leave and mic actions. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action and falls through to the last branch.
        String action = intent == null ? null : intent.getAction();
        if ("gg.melnonix.mobile.voice.JOIN".equals(action)) {
            mTitle = intent.getStringExtra("title") == null
                    ? "" : intent.getStringExtra("title");
            // Goes foreground before the session check, so even a refused join is briefly
            // foreground; onJoin undoes it when no call is running.
            goForeground();
            onJoin(intent);
        } else if ("gg.melnonix.mobile.voice.LEAVE".equals(action)) {
            // With neither a foreground notification nor a room there is nothing to leave, so the
            // service just stops.
            if (mForeground || mMachine.inRoom()) run(mMachine.leave(now()));
            else stopSelf();
        } else if ("gg.melnonix.mobile.voice.MIC".equals(action)) {
            run(mMachine.toggleMic());
        } else {
            // Nothing to do without a call.
            if (!mMachine.inRoom()) stopSelf();
        }
        // START_NOT_STICKY asks the system not to recreate the service after it is killed, so no
        // join is replayed without a screen.
        return START_NOT_STICKY;
    }

    private void onJoin(Intent i) {
        String room = i.getStringExtra("room");
        String ticket = i.getStringExtra("ticket");
        String me = i.getStringExtra("me");
        // The debug override picks which session file is read and supplies the base URL used
        // below.
        SocialDebug sd = SocialDebug.read(this);
        SessionStore.Saved s = new SessionStore(this,
                sd.override ? "session-debug.json" : "session.json").load();
        // the saved session must belong to the user the call names
        if (room == null || ticket == null || me == null || s.token == null
                || !me.equals(s.userId)) {
            Log.i(TAG, "join refused: no session for it");
            // A refused join never ends a call that is already running. It only drops the
            // foreground state when no room is held, and it stops the service only if the engine
            // is closed too.
            if (!mMachine.inRoom()) {
                stopForegroundNow();
                if (!mMachine.engineOpen()) stopSelf();
            }
            return;
        }
        mToken = s.token;
        // The base is normalised to end in a slash, so "host/api" becomes "host/api/" while
        // "host/api/" is kept.
        mBase = sd.url.endsWith("/") ? sd.url : sd.url + "/";
        mPrefs.setSounds(i.getBooleanExtra("sounds", true));
        // Converts seconds to milliseconds, so 30 becomes 30000.
        mMachine.debugStillAsk(sd.watchStillSeconds * 1000L);
        mPrefs.setIgnored(IgnoreList.forVoice(this));
        mMachine.setMe(me);
        // Missing kbps, ring or idle extras arrive as 0.
        VoiceMachine.Service service = new VoiceMachine.Service(
                i.getIntExtra("kbps", 0),
                i.getIntExtra("ring", 0),
                i.getIntExtra("idle", 0));
        // Clear any earlier call-ended notice.
        VoiceNotify.cancelEnded(this);
        // Held from here until flush finds the machine out of the room.
        holdWake();
        VoiceMachine.Start start = new VoiceMachine.Start(room, ticket,
                i.getStringExtra("calling"),
                i.getBooleanExtra("opened", false));
        // The join receives both the monotonic clock, for deadlines, and wall-clock seconds, for
        // server times.
        run(mMachine.join(start, service, now(), unix()));
    }

    /** Requests from bound clients; answers go back to the client that asked. */
    private void onClient(Message m) {
        // A request without replyTo cannot be registered and gets no answer.
        final Messenger reply = m.replyTo;
        Bundle b = m.getData();
        switch (m.what) {
            case VoiceLink.REGISTER:
                // Registering the same Messenger twice keeps a single entry.
                if (reply != null && !mClients.contains(reply)) mClients.add(reply);
                // re-read the ignore list, then replay the kept state
                mPrefs.setIgnored(IgnoreList.forVoice(this));
                // The replayed effects mark changes that flush sends to all clients. The new
                // client is then also sent state and chat directly, even when nothing changed.
                if (mMachine.inRoom()) run(mMachine.replay());
                if (reply != null) {
                    sendState(reply);
                    sendChat(reply);
                }
                break;
            case VoiceLink.UNREGISTER:
                // Dropping the client's meter wish can turn the meters off in syncMeters.
                mClients.remove(reply);
                mMeters.remove(reply);
                syncMeters();
                break;
            case VoiceLink.MUTE:
                run(mMachine.setMute(m.arg1 != 0));
                break;
            case VoiceLink.DEAF:
                run(mMachine.setDeaf(m.arg1 != 0));
                break;
            case VoiceLink.LEAVE:
                run(mMachine.leave(now()));
                break;
            case VoiceLink.VOLUME:
                run(mMachine.setVolume(b.getString("person", ""), m.arg1));
                break;
            case VoiceLink.LMUTE:
                run(mMachine.setMutedForMe(b.getString("person", ""), m.arg1 != 0));
                break;
            case VoiceLink.INVITE:
                // arg2 is the client's sequence number, which is echoed in its ANSWER.
                asked(reply, m.arg2, mMachine.invite(b.getString("person", "")));
                break;
            case VoiceLink.CANCEL_INVITE:
                asked(reply, m.arg2, mMachine.cancelInvite(b.getString("person", "")));
                break;
            case VoiceLink.MOD: {
                VoiceWire.ModAct act;
                try {
                    // An unknown act name makes valueOf throw, and the request is dropped without
                    // any answer.
                    act = VoiceWire.ModAct.valueOf(b.getString("act", ""));
                } catch (IllegalArgumentException e) {
                    break;
                }
                asked(reply, m.arg2, mMachine.moderate(act, b.getString("person"),
                        b.getString("room"), b.getString("name")));
                break;
            }
            case VoiceLink.METERS:
                // Without replyTo nothing is stored, but the meters are still re-synced.
                if (reply != null) mMeters.put(reply, m.arg1 != 0);
                syncMeters();
                break;
            case VoiceLink.SOUNDS:
                mPrefs.setSounds(m.arg1 != 0);
                break;
            case VoiceLink.TOGGLE_MIC:
                run(mMachine.toggleMic());
                break;
            case VoiceLink.IGNORED: {
                // the client hands over the whole ignore list
                java.util.List<String> ids = b.getStringArrayList("ids");
                // A missing list clears every ignore. Unlike REGISTER, replay runs here even
                // outside a room.
                mPrefs.setIgnored(ids == null ? java.util.Collections.<String>emptyList() : ids);
                run(mMachine.replay());
                break;
            }
            case VoiceLink.CHAT_SEND:
                run(mMachine.chatSend(b.getString("text"), b.getString("sticker")));
                break;
            case VoiceLink.CHAT_DELETE:
                asked(reply, m.arg2, mMachine.chatDelete(b.getString("person", "")));
                break;
            case VoiceLink.CHAT_SEEN:
                run(mMachine.chatSeen(b.getLong("at")));
                break;
            case VoiceLink.CHAT_RETRY:
                run(mMachine.chatRetry(m.arg1));
                break;
            case VoiceLink.CHAT_DISCARD:
                run(mMachine.chatDiscard(m.arg1));
                break;
            case VoiceLink.BLOCKED: {
                // a blocked person is dropped from the chat and the call
                String id = b.getString("person", "");
                // Chat goes first, then the call; each run call flushes on its own.
                run(mMachine.chatBlocked(id));
                run(mMachine.blocked(id, now()));
                break;
            }
            case VoiceLink.WATCH: // watch start
                // Linking before watchStart means the death of this client is reported as
                // watchGone.
                linkWatchOwner(reply);
                run(mMachine.watchStart(b.getString("person", ""), m.arg1,
                        b.getString("layer", "f"), now()));
                break;
            case VoiceLink.UNWATCH: // watch stop
                run(mMachine.watchStop(b.getString("person", ""), m.arg1, now()));
                // The owner is unlinked only once the machine watches nobody after the stop.
                if (mMachine.watchedPerson() == null) unlinkWatchOwner();
                break;
            case VoiceLink.WATCH_LAYER:
                run(mMachine.watchLayer(b.getString("person", ""), m.arg1,
                        b.getString("layer", "f")));
                break;
            case VoiceLink.WATCH_SHOWN:
                run(mMachine.watchVisible(m.arg1 != 0, now()));
                break;
            case VoiceLink.WATCH_STILL:
                run(mMachine.watchStill(now()));
                break;
            case VoiceLink.WATCH_SURFACE:
                watchSurface(reply, surfaceOf(b));
                break;
            case VoiceLink.STREAM_SOUND:
                run(mMachine.setStreamSound(b.getString("person", ""),
                        m.arg1, m.arg2 != 0));
                break;
            case VoiceLink.DUCK: // stream ducking
                // arg1 turns ducking on or off and arg2 is the level. syncMeters runs first
                // because ducking a live watch needs meters; syncWatch then applies the new gain.
                mDuck = m.arg1 != 0;
                mDuckLevel = StreamSound.clampDuckLevel(m.arg2);
                mDuckSelf = b.getBoolean("self", false);
                syncMeters();
                syncWatch();
                break;
        }
    }

    /**
     * getParcelable can throw on a bad parcel; that case becomes null and is handled like a
     * cleared surface.
     */
    private static android.view.Surface surfaceOf(Bundle b) {
        try {
            return b.getParcelable("surface");
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The surface to show the stream on - may be null. */
    private void watchSurface(final Messenger reply, android.view.Surface surface) {
        // Only a real surface claims ownership. A null surface is still passed on so the engine
        // detaches from the old one.
        if (surface != null) linkWatchOwner(reply);
        if (mWatch != null) mWatch.setSurface(surface);
    }

    /**
     * The same binder again is a no-op, while a different binder replaces the earlier link. If
     * linkToDeath throws, the old link is already gone and mWatchOwner stays null.
     */
    private void linkWatchOwner(final Messenger reply) {
        final IBinder b = reply == null ? null : reply.getBinder();
        if (b == null || b == mWatchOwner) return;
        unlinkWatchOwner();
        try {
            b.linkToDeath(mWatchGone, 0);
            mWatchOwner = b;
        } catch (RemoteException gone) {
            // already dead: nothing to link to
        }
    }

    /**
     * The field is cleared before unlinking. A RuntimeException, such as the
     * NoSuchElementException unlinkToDeath throws for a recipient that is not linked, is ignored.
     */
    private void unlinkWatchOwner() {
        final IBinder b = mWatchOwner;
        mWatchOwner = null;
        if (b != null) {
            try {
                b.unlinkToDeath(mWatchGone, 0);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /** Hands the owner's death over to the main thread. */
    private final class WatchOwner implements IBinder.DeathRecipient {
        @Override
        public void binderDied() {
            // binderDied runs on a binder thread, so the work is posted to the main thread where
            // the machine is used.
            mMain.post(VoiceService.this::watchOwnerGone);
        }
    }

    /** A death reported for an owner that is still alive is ignored. */
    private void watchOwnerGone() {
        // By the time the post runs, a live binder may have replaced the dead one; in that case
        // the watch continues.
        if (mWatchOwner != null && mWatchOwner.isBinderAlive()) return;
        mWatchOwner = null;
        // The surface of the dead client is detached before the machine is told the watch is gone.
        if (mWatch != null) mWatch.setSurface(null);
        run(mMachine.watchGone(now()));
    }

    /** Move the engine to where the machine says the call is. */
    private void syncWatch() {
        // There is no watch engine before ENGINE_OPEN or after ENGINE_CLOSE.
        if (mWatch == null) return;
        boolean live = mMachine.watchLive();
        // While the watch is not live, the engine is given no person as its target.
        mWatch.setTarget(live ? mMachine.watchedPerson() : null, mMachine.watchedN());
        // duck the stream while others (or, if set, I) speak
        boolean others = StreamSound.othersSpeaking(mSpeaking, mMachine.me(), mMachine.silent());
        mWatch.setSound(mMachine.streamGain(),
                StreamSound.duck(mDuck, mDuckLevel, others, mDuckSelf, mMeTalking));
    }

    /** A refusal is answered at once; otherwise the request waits for its answer by id. */
    private void asked(Messenger reply, int seq, VoiceMachine.Request r) {
        // A refusal is answered directly; no effects run and nothing is stored.
        if (r.refused != null) {
            answer(reply, seq, r.refused);
            return;
        }
        // The ANSWER effect carrying the same rid later removes this entry. A null reply is stored
        // too, but answer then sends nothing.
        mAsked.put(r.rid, new Object[] { reply, seq });
        run(r.effects);
    }

    private void answer(Messenger reply, int seq, VoiceAnswer a) {
        if (reply == null) return;
        // what ANSWER, arg1 0, arg2 the client's sequence number.
        Message msg = Message.obtain(null, VoiceLink.ANSWER, 0, seq);
        Bundle b = msg.getData();
        // Absent fields are left out of the bundle instead of being sent as empty values.
        if (a.refused != null) b.putString("refused", a.refused.name());
        if (a.retryAfter != null) b.putLong("retryAfter", a.retryAfter);
        if (a.until != null) b.putLong("until", a.until);
        deliver(reply, msg);
    }

    /* Levels cost something: only run the meters while someone needs them. */
    private void syncMeters() {
        boolean want = false;
        // Any one client asking makes want true; clients that set false do not count.
        for (boolean v : mMeters.values()) want |= v;
        // ducking a watched stream needs the meters too
        want |= mDuck && mMachine.watchLive();
        // run is entered only when effects come back. Since run ends in flush, which calls
        // syncMeters again, an empty list is what ends that chain.
        List<VoiceMachine.Effect> es = mMachine.setMeters(want);
        if (!es.isEmpty()) run(es);
    }

    private void sendState(Messenger to) {
        Message msg = Message.obtain(null, VoiceLink.STATE);
        // A null view still sends STATE, just without json.
        VoiceState st = mMachine.view(now(), unix());
        if (st != null) msg.getData().putString("json", st.json());
        deliver(to, msg);
    }

    private void sendChat(Messenger to) {
        RoomChat.View v = mMachine.chatView();
        // Without a chat view, nothing is sent.
        if (v == null) return;
        Message msg = Message.obtain(null, VoiceLink.CHAT);
        msg.getData().putString("json", v.json());
        deliver(to, msg);
    }

    /**
     * A RemoteException means the client's process is gone, so it loses its registration and meter
     * wish; callers loop over copies because of this.
     */
    private void deliver(Messenger to, Message msg) {
        try {
            to.send(msg);
        } catch (RemoteException gone) {
            // the client is gone
            mClients.remove(to);
            mMeters.remove(to);
        }
    }

    private void run(List<VoiceMachine.Effect> effects) {
        // After onDestroy even flush is skipped.
        if (mDestroyed) return;
        for (VoiceMachine.Effect e : effects) {
            switch (e.kind) {
                case CONNECT:
                    // CONNECT closes the current socket first. The new one is made only when both
                    // a token and a ticket exist; otherwise mSocket stays null.
                    if (mSocket != null) mSocket.close();
                    mSocket = mToken == null || e.ticket == null ? null :
                            new VoiceSocket(mBase, mToken, ProjectsContent.userAgent(), e.generation, e.ticket, this);
                    break;
                case SEND:
                    // Frames meant for an older socket generation are dropped.
                    if (mSocket != null && mSocket.generation() == e.generation && e.frame != null) {
                        mSocket.send(e.frame);
                    }
                    break;
                case DISCONNECT:
                    if (mSocket != null && mSocket.generation() == e.generation) {
                        mSocket.close();
                        mSocket = null;
                    }
                    break;
                case ENGINE_OPEN:
                    // A second ENGINE_OPEN keeps the existing engine and watch engine but still
                    // tells the machine that the engine is attached. Those effects run in a nested
                    // run, which also flushes.
                    if (mEngine == null) {
                        mEngine = new VoiceEngine(this, this);
                        mEngine.open();
                    }
                    if (mWatch == null) mWatch = new VoiceWatchEngine(mEngine, mWatchListener);
                    run(mMachine.engineAttached());
                    break;
                case ENGINE_CLOSE:
                    // The watch engine is released before the engine it was built on.
                    if (mWatch != null) mWatch.release();
                    mWatch = null;
                    if (mEngine != null) mEngine.close();
                    mEngine = null;
                    break;
                case ENGINE:
                    if (mEngine != null && e.command != null) mEngine.run(e.command);
                    break;
                case WATCH:
                    if (mWatch != null && e.watch != null) mWatch.run(e.watch);
                    break;
                case NOTICE:
                    if (e.notice != null) notice(e.notice);
                    break;
                case SPEAKING:
                case CHANGED:
                    // Both kinds only mark state as changed; flush sends it once per run.
                    mChanged = true;
                    break;
                case CHAT:
                    mChatChanged = true;
                    break;
                case ANSWER:
                    if (e.answer == null) break;
                    // rid 0 answers no client: a real refusal is reported on its own
                    if (e.rid == 0) {
                        // A NOTHING refusal is not shown to anyone.
                        if (e.answer.refused != null && e.answer.refused != VoiceAnswer.Refusal.NOTHING) {
                            joinRefused(e.answer);
                        }
                        break;
                    }
                    // Removing the entry means a request is answered once; a repeated rid finds no
                    // slot and is dropped.
                    Object[] slot = mAsked.remove(e.rid);
                    if (slot != null) answer((Messenger) slot[0], (Integer) slot[1], e.answer);
                    break;
            }
        }
        // Runs once after the whole list, and also after each nested run.
        flush();
    }

    private void flush() {
        // Chat goes out before state. The notification is refreshed only when state changed.
        syncWatch();
        syncMeters();
        if (mChatChanged) {
            mChatChanged = false;
            for (Messenger m : new ArrayList<>(mClients)) sendChat(m);
        }
        if (mChanged) {
            mChanged = false;
            for (Messenger m : new ArrayList<>(mClients)) sendState(m);
            updateNotification();
        }
        // Out of the room, the wake lock and foreground state go. The service stops only when the
        // engine is also closed, and the return then skips scheduling.
        if (!mMachine.inRoom()) {
            releaseWake();
            if (mForeground) stopForegroundNow();
            if (!mMachine.engineOpen()) {
                stopSelf();
                return;
            }
        }
        schedule();
    }

    /**
     * Sends the notice to every client. With no client, a leave or a
     * system notice is shown as a notification instead.
     */
    private void notice(VoiceMachine.Notice n) {
        // With no client, only LEFT and system notices become a notification; other notices are
        // dropped.
        if (mClients.isEmpty()) {
            if (n.kind == VoiceMachine.Notice.Kind.LEFT || n.system()) {
                String line = VoiceNotify.noticeText(LanguageManager.wrap(this),
                        n.kind, n.reason, n.until, n.mic);
                VoiceNotify.ended(this, line);
            }
            return;
        }
        Bundle b = VoiceLink.Notice.bundle(n);
        for (Messenger m : new ArrayList<>(mClients)) {
            Message msg = Message.obtain(null, VoiceLink.NOTICE);
            // Each message gets its own copy of the bundle so that no two messages share one.
            msg.setData(new Bundle(b));
            deliver(m, msg);
        }
    }

    /**
     * A refused join: told to every client, or as a notification when
     * there is none.
     */
    private void joinRefused(VoiceAnswer a) {
        Context ctx = LanguageManager.wrap(this);
        String line = VoiceNotify.refusalText(ctx, a, null);
        // Empty text means nothing is reported, neither as a notification nor to clients.
        if (line.isEmpty()) return;
        if (mClients.isEmpty()) {
            VoiceNotify.ended(this, line);
            return;
        }
        for (Messenger m : new ArrayList<>(mClients)) {
            // Sequence 0 ties this answer to no client request.
            Message msg = Message.obtain(null, VoiceLink.ANSWER, 0, 0);
            Bundle b = msg.getData();
            // refused is non-null here, because run only calls this method for a non-null refusal
            // other than NOTHING.
            b.putString("refused", a.refused.name());
            if (a.until != null) b.putLong("until", a.until);
            if (a.retryAfter != null) b.putLong("retryAfter", a.retryAfter);
            deliver(m, msg);
        }
    }

    @Override
    public void onOpen(long gen) {
        run(mMachine.socketOpen(gen, now()));
    }

    @Override
    public void onMessage(long gen, VoiceWire.Message m) {
        run(mMachine.socketMessage(gen, m, now(), unix()));
    }

    @Override
    public void onRefused(long gen, int code, String reason) {
        run(mMachine.socketRefused(gen, code, reason, now()));
    }

    @Override
    public void onClosed(long gen, int code) {
        // Only the current socket is forgotten; a late close from an older generation leaves the
        // newer socket in place.
        if (mSocket != null && mSocket.generation() == gen) mSocket = null;
        run(mMachine.socketClosed(gen, code, now()));
    }

    @Override
    public void onOffer(String sdp, String type) {
        run(mMachine.engineOffer(sdp, type));
    }

    @Override
    public void onAnswer(String sdp) {
        run(mMachine.engineAnswer(sdp));
    }

    @Override
    public void onConnected() {
        run(mMachine.engineConnected());
    }

    @Override
    public void onLost() {
        run(mMachine.engineLost(now()));
    }

    @Override
    public void onNeedTurn() {
        run(mMachine.engineNeedTurn(now()));
    }

    @Override
    public void onQuality(int worst) {
        run(mMachine.engineQuality(worst));
    }

    @Override
    public void onSpeaking(List<String> speaking, boolean me) {
        // A copy is kept for ducking; the original list is what the machine receives.
        mSpeaking = new ArrayList<String>(speaking);
        mMeTalking = me;
        run(mMachine.engineSpeaking(speaking, me, now()));
    }

    /* counts as me speaking, with the others as they are now */
    @Override
    public void onSpoke() {
        // The others speaking are rebuilt from the machine's view instead of mSpeaking, which
        // stays unchanged here.
        run(mMachine.engineSpeaking(speakingNow(), true, now()));
    }

    private List<String> speakingNow() {
        // With no view this returns an empty list.
        VoiceState st = mMachine.view(now(), unix());
        List<String> ids = new ArrayList<String>();
        if (st == null) return ids;
        for (VoiceState.Person p : st.people) if (p.speaking) ids.add(p.id);
        return ids;
    }

    @Override
    public void onMic(VoiceMachine.Mic mic) {
        run(mMachine.engineMic(mic));
    }

    private static long now() {
        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so it
        // is the clock every deadline uses.
        return android.os.SystemClock.elapsedRealtime();
    }

    private static long unix() {
        // Wall-clock seconds, so 12345 ms becomes 12.
        return System.currentTimeMillis() / 1000;
    }

    /* The last moment the screen answered - or the moment it went off. */
    private long lastInput() {
        // While the screen is off, idle time counts from the moment it went off; while it is on,
        // the current time counts as input.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // interactive means awake, not unlocked
        if (pm != null && !pm.isInteractive()) return mScreenOffAt;
        return now();
    }

    private void schedule() {
        mMain.removeCallbacks(mTick);
        // A null deadline leaves no tick posted. A deadline already past is clamped to no delay,
        // so deadline 5000 at now 5200 runs at once.
        Long d = mMachine.nextDeadline(lastInput());
        if (d == null) return;
        mMain.postDelayed(mTick, Math.max(0, d - now()));
    }

    private void tick() {
        // The tick's effects end in flush, which plans the following deadline.
        run(mMachine.tick(now(), unix(), lastInput()));
    }

    private void goForeground() {
        Notification n = stayNotification();
        // The microphone type is only asked for with RECORD_AUDIO granted.
        boolean mic = ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // From Android R onward the types are combined, for example media playback plus
                // microphone when the permission is granted.
                int types = android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                        | (mic ? android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0);
                try {
                    startForeground(ID_STAY, n, types);
                } catch (SecurityException e) {
                    // the microphone type was refused - fall back to media playback alone
                    startForeground(ID_STAY, n,
                            android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(ID_STAY, n,
                        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(ID_STAY, n);
            }
            // Set only after a startForeground call has returned.
            mForeground = true;
        } catch (RuntimeException e) {
            // failing to go foreground must not end the call
            android.util.Log.w(TAG, "the stay could not go foreground: " + e.getClass().getSimpleName());
        }
    }

    private void stopForegroundNow() {
        // Clearing the last line and mic state makes the next notification post in full.
        mForeground = false;
        mLastLine = null;
        mLastMicOff = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // STOP_FOREGROUND_REMOVE also removes the notification.
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            //noinspection deprecation
            stopForeground(true);
        }
    }

    private Notification stayNotification() {
        Context ctx = LanguageManager.wrap(this);
        VoiceState st = mMachine == null ? null : mMachine.view(now(), unix());
        // Reconnecting outranks ringing, and ringing outranks the title.
        String situation = st != null && st.reconnecting() ? ctx.getString(R.string.projects_voice_reconnecting)
                : st != null && st.calling != null ? ctx.getString(R.string.projects_voice_ringing)
                : mTitle;
        boolean mutedNow = st != null && (st.me.mute || st.me.deaf);
        // Records what is being shown so that updateNotification can skip identical re-posts.
        mLastLine = situation;
        mLastMicOff = mutedNow;
        // the mic and leave actions come back to this service as start commands
        return VoiceNotify.stay(this, situation, mutedNow,
                VoiceNotify.serviceAction(this, "gg.melnonix.mobile.voice.MIC"),
                VoiceNotify.serviceAction(this, "gg.melnonix.mobile.voice.LEAVE"));
    }

    private void updateNotification() {
        if (!mForeground || !mMachine.inRoom()) return;
        VoiceState st = mMachine.view(now(), unix());
        // only re-post when the line or the mic state changed;
        // reconnecting outranks calling
        Context ctx = LanguageManager.wrap(this);
        String line = st != null && st.reconnecting() ? ctx.getString(R.string.projects_voice_reconnecting)
                : st != null && st.calling != null ? ctx.getString(R.string.projects_voice_ringing) : mTitle;
        boolean micOff = st != null && (st.me.mute || st.me.deaf);
        // While mLastMicOff is null the comparison fails, so the notification posts after a reset.
        if (line.equals(mLastLine) && Boolean.valueOf(micOff).equals(mLastMicOff)) return;
        try {
            // may throw without the notification permission
            NotificationManagerCompat.from(this).notify(ID_STAY, stayNotification());
        } catch (SecurityException e) {
            // the notification stays as it was
        }
    }

    private void holdWake() {
        // A second call keeps the lock already held. With reference counting off, one release
        // frees it however often it was acquired.
        if (mWake != null) return;
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm == null) return;
        mWake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "projects:voice");
        mWake.setReferenceCounted(false);
        // six-hour cap
        mWake.acquire(6 * 60 * 60 * 1000L);
    }

    private void releaseWake() {
        if (mWake == null) return;
        // The timed lock may already have expired, so it is released only while still held.
        if (mWake.isHeld()) mWake.release();
        mWake = null;
    }

    /** Feeds the watch engine's reports back to the machine. */
    private final class WatchListener implements VoiceWatchEngine.Listener {
        @Override
        public void onWatchReport(VoiceWatch.Report report, String prompt) {
            // Reports from the watch engine go through run like every other event, so resulting
            // state changes reach the clients.
            run(mMachine.watchReport(report, prompt, now()));
        }

        @Override
        public void onWatchFacts(boolean on, int layer, int quality, boolean dirty) {
            run(mMachine.watchFacts(on, layer, quality, dirty));
        }
    }

    /**
     * Built with the service; only run uses it, when ENGINE_OPEN creates the watch engine.
     */
    private final WatchListener mWatchListener = new WatchListener();
}
