package gg.melnonix.mobile.voice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.Surface;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The app side of voice: a single binding to VoiceService, shared by every screen. Commands go to
 * the service as Messages and its replies come back here on the main thread.
 *
 * <p>Joining starts the service in the foreground and binds until the call's state arrives. The
 * binding is kept while a listener is attached, a call is live, or a join is pending.
 */
public final class VoiceLink {

    /** Hears the call's state, notices and refusals. */
    public interface Listener {
        void onVoiceNotice(Notice notice);
        void onVoiceState(VoiceState state);
        /**
         * A refusal that was not the answer to a request made through {@link Answered}.
         */
        void onVoiceRefused(VoiceAnswer answer);

        /**
         * The call's room messages, or null when the call ends.
         */
        default void onVoiceChat(RoomChat.View chat) {
        }
    }

    /** Hears only the call's state. */
    public interface Watcher {
        void onState(VoiceState state);
    }

    /** Receives the answer to a single request. */
    public interface Answered {
        void onAnswer(VoiceAnswer answer);
    }

    /*
     * The wire, shared with VoiceService: Intent actions and extras for starting it, Message codes
     * for everything else.
     */
    static final String ACTION_JOIN = "gg.melnonix.mobile.voice.JOIN";
    static final String ACTION_MIC = "gg.melnonix.mobile.voice.MIC";
    static final String ACTION_LEAVE = "gg.melnonix.mobile.voice.LEAVE";

    static final String EXTRA_ROOM = "room";
    static final String EXTRA_TICKET = "ticket";
    static final String EXTRA_CALLING = "calling";
    static final String EXTRA_OPENED = "opened";
    static final String EXTRA_KBPS = "kbps";
    static final String EXTRA_RING = "ring";
    static final String EXTRA_IDLE = "idle";
    static final String EXTRA_SOUNDS = "sounds";
    static final String EXTRA_ME = "me";
    static final String EXTRA_TITLE = "title";

    static final int REGISTER = 1;
    static final int UNREGISTER = 2;
    static final int MUTE = 3;
    static final int DEAF = 4;
    static final int LEAVE = 5;
    static final int VOLUME = 6;
    static final int LMUTE = 7;
    static final int INVITE = 8;
    static final int CANCEL_INVITE = 9;
    static final int MOD = 10;
    static final int METERS = 11;
    static final int SOUNDS = 12;
    static final int TOGGLE_MIC = 13;
    static final int IGNORED = 14;
    static final int CHAT_SEND = 15;
    static final int CHAT_DELETE = 16;
    static final int CHAT_SEEN = 17;
    static final int CHAT_RETRY = 18;
    static final int CHAT_DISCARD = 19;
    static final int BLOCKED = 20;
    static final int WATCH = 21;
    static final int UNWATCH = 22;
    static final int WATCH_LAYER = 23;
    static final int WATCH_SHOWN = 24;
    static final int WATCH_STILL = 25;
    static final int WATCH_SURFACE = 26;
    static final int STREAM_SOUND = 27;
    static final int DUCK = 28;

    static final int STATE = 101;
    static final int NOTICE = 102;
    static final int ANSWER = 103;
    static final int CHAT = 104;

    /**
     * Built once per process from the application context, so the shared link holds no Activity.
     * Unsynchronized, so get must not race on first use.
     */
    private static VoiceLink sInstance;

    /** Main-thread handler for the join and request timeouts. */
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final Context mApp;

    private final List<Listener> mListeners = new ArrayList<>();
    private final List<Watcher> mWatchers = new ArrayList<>();

    private boolean mBound;
    private Messenger mService;
    private VoiceState mState;
    private RoomChat.View mChat;

    /** A join is pending; keeps the binding until the call's state arrives or the join times out. */
    private boolean mJoining;
    /** Whether meters are wanted, kept here so a service that connects later is told again. */
    private boolean mMeters;
    /** The stream being watched, replayed to a service that connects later. */
    private String mWatchU, mWatchLayer = "f";
    private int mWatchN;
    private boolean mWatchShown;
    private Surface mWatchSurface;
    private Object[] mDuck;

    /** How many listeners are attached. Never drops below zero, so an extra detach does no harm. */
    private int mAttached;

    private final Runnable mJoinTimeout = () -> {
        mJoining = false;
        if (!wanted()) {
            unbind();
        }
    };

    public static VoiceLink get(Context context) {
        if (sInstance == null) {
            sInstance = new VoiceLink(context.getApplicationContext());
        }
        return sInstance;
    }

    private VoiceLink(Context context) {
        mApp = context;
    }

    /**
     * Joins a call: starts the service in the foreground and binds until the call's state arrives.
     */
    public static void join(Context context, String roomId, String ticket,
            String callingChannel, boolean opened, VoiceMachine.Service service, boolean sounds,
            String myAvatar, String callName) {
        // The service is started before binding, because bindIfWanted binds with flags 0, which
        // does not create the service.
        androidx.core.content.ContextCompat.startForegroundService(context,
                joinIntent(context, roomId, ticket, callingChannel, opened, service, sounds,
                        myAvatar, callName));
        VoiceLink link = get(context);
        link.mJoining = true;
        link.bindIfWanted();
        // Stop holding the binding for the join if no state has arrived in time.
        link.mMain.removeCallbacks(link.mJoinTimeout);
        // Re-posted on each join, so only the latest join's 15-second window counts.
        link.mMain.postDelayed(link.mJoinTimeout, 15000);
    }

    static Intent joinIntent(Context context, String roomId, String ticket,
            String callingChannel, boolean opened, VoiceMachine.Service service, boolean sounds,
            String myAvatar, String callName) {
        Intent intent = new Intent(context, VoiceService.class)
                .setAction(ACTION_JOIN)
                .putExtra(EXTRA_ROOM, roomId)
                .putExtra(EXTRA_TICKET, ticket)
                .putExtra(EXTRA_OPENED, opened)
                .putExtra(EXTRA_KBPS, service.kbps)
                .putExtra(EXTRA_RING, service.ringSeconds)
                .putExtra(EXTRA_IDLE, service.idleMinutes)
                .putExtra(EXTRA_SOUNDS, sounds)
                .putExtra(EXTRA_ME, myAvatar)
                .putExtra(EXTRA_TITLE, callName);
        // The extra is left out rather than stored as null, so hasExtra on the service side tells
        // the two cases apart.
        if (callingChannel != null) {
            intent.putExtra(EXTRA_CALLING, callingChannel);
        }
        return intent;
    }

    /**
     * Counts every attach, even of a listener already in the list. So two attaches of one listener
     * need two detaches before the binding can go, though the first detach already stops its
     * callbacks.
     */
    public void attach(Listener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
        mAttached++;
        bindIfWanted();
        // A new listener catches up on the current state and chat.
        listener.onVoiceState(mState);
        if (mChat != null) {
            listener.onVoiceChat(mChat);
        }
    }

    public void detach(Listener listener) {
        mListeners.remove(listener);
        // An unbalanced detach must not unbind a service someone else is still attached to.
        mAttached = Math.max(0, mAttached - 1);
        if (!wanted()) {
            unbind();
        }
    }

    public VoiceState state() {
        return mState;
    }

    public void watch(Watcher watcher) {
        if (!mWatchers.contains(watcher)) {
            mWatchers.add(watcher);
        }
    }

    public void unwatch(Watcher watcher) {
        mWatchers.remove(watcher);
    }

    /**
     * Whether the binding is still needed: a listener is attached, a call is live, or a join is
     * pending.
     */
    private boolean wanted() {
        // Must stay in step with every place that can make it false: detach, setState, and the
        // join timeout each unbind when it does.
        return mAttached > 0 || mState != null || mJoining;
    }

    /** Binds without creating the service; it is kept alive by being started in the foreground. */
    private void bindIfWanted() {
        if (!mBound && wanted()) {
            // A failed bind leaves mBound false, so the next attach or join tries again.
            mBound = mApp.bindService(new Intent(mApp, VoiceService.class), mConnection, 0);
        }
    }

    private void unbind() {
        if (mBound) {
            // UNREGISTER goes out before mService is cleared, since send drops everything once
            // mService is null.
            send(Message.obtain(null, UNREGISTER));
            mBound = false;
            mService = null;
            try {
                // unbindService throws IllegalArgumentException for a connection that is not
                // registered. onBindingDied may already have unbound it.
                mApp.unbindService(mConnection);
            } catch (IllegalArgumentException ignored) {}
        }
    }

    /**
     * Replies run on the main looper, the same thread as the join and request timeouts, so the
     * fields here see no concurrent change from them.
     */
    private final Messenger mReplies = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            onReply(message);
        }
    });

    private void onReply(Message message) {
        switch (message.what) {
            case STATE:
                setState(VoiceState.read(message.getData().getString("json")));
                break;
            case NOTICE: {
                // Iterate a copy so a listener can detach while being called.
                Notice notice = new Notice(message.getData());
                for (Listener listener : new ArrayList<>(mListeners)) {
                    listener.onVoiceNotice(notice);
                }
                break;
            }
            case ANSWER: {
                Bundle data = message.getData();
                String refused = data.getString("refused");
                VoiceAnswer answer = new VoiceAnswer(refused == null ? null
                        : VoiceAnswer.Refusal.valueOf(refused),
                        data.containsKey("retryAfter") ? data.getLong("retryAfter") : null,
                        data.containsKey("until") ? data.getLong("until") : null);
                // Request ids start at 1, so arg2 of 0 marks a refusal nobody asked for. It goes
                // to every listener.
                if (message.arg2 == 0) {
                    for (Listener listener : new ArrayList<>(mListeners)) {
                        listener.onVoiceRefused(answer);
                    }
                    break;
                }
                Answered waiting = mWaiting.get(message.arg2);
                // Removed before the callback, so the pending timeout for this id finds nothing
                // and does not answer a second time.
                mWaiting.remove(message.arg2);
                // A request already answered by its timeout is not answered again.
                if (waiting != null) {
                    waiting.onAnswer(answer);
                }
                break;
            }
            case CHAT:
                // Kept so a listener attached later is handed the last chat.
                RoomChat.View chat = mChat = RoomChat.View.read(message.getData().getString("json"));
                for (Listener listener : new ArrayList<>(mListeners)) {
                    listener.onVoiceChat(chat);
                }
                break;
        }
    }

    private void setState(VoiceState state) {
        if (state != null) {
            // Only a real state ends a pending join. A null state during a join leaves the binding
            // held until the timeout.
            mJoining = false;
        }
        mState = state;
        if (state == null) {
            // The chat goes with the call.
            if (mChat != null) {
                mChat = null;
                for (Listener listener : new ArrayList<>(mListeners)) {
                    listener.onVoiceChat(null);
                }
            }
        }
        for (Listener listener : new ArrayList<>(mListeners)) {
            listener.onVoiceState(state);
        }
        for (Watcher watcher : new ArrayList<>(mWatchers)) {
            watcher.onState(state);
        }
        // Unbinding comes last, after every listener and watcher has heard the state.
        if (!wanted()) {
            unbind();
        }
    }

    public void setMute(boolean muted) {
        sendFlag(MUTE, muted);
    }

    public void toggleMic() {
        send(Message.obtain(null, TOGGLE_MIC));
    }

    public void setDeaf(boolean deaf) {
        sendFlag(DEAF, deaf);
    }

    /** Leaves through a service Intent when there is no binding to send through. */
    public void leave() {
        // Without a binding the command goes by Intent instead. startService throws
        // IllegalStateException when the app may not start services from the background, and the
        // leave is then dropped.
        if (mService == null) {
            Intent intent = new Intent(mApp, VoiceService.class).setAction(ACTION_LEAVE);
            try {
                mApp.startService(intent);
            } catch (IllegalStateException ignored) {}
            return;
        }
        send(Message.obtain(null, LEAVE));
    }

    public void setVolume(String odId, int percent) {
        // The volume travels in arg1, and the person in the data Bundle.
        Message message = Message.obtain(null, VOLUME, percent, 0);
        message.getData().putString("person", odId);
        send(message);
    }

    public void setIgnored(java.util.List<String> accounts) {
        Message message = Message.obtain(null, IGNORED);
        // Copied because the Bundle only takes an ArrayList.
        message.getData().putStringArrayList("ids", new java.util.ArrayList<>(accounts));
        send(message);
    }

    public void setMutedForMe(String odId, boolean muted) {
        Message message = Message.obtain(null, LMUTE, muted ? 1 : 0, 0);
        message.getData().putString("person", odId);
        send(message);
    }

    public void invite(String friend, Answered onAnswer) {
        request(INVITE, friend, null, null, null, onAnswer);
    }

    public void cancelInvite(String friend, Answered onAnswer) {
        request(CANCEL_INVITE, friend, null, null, null, onAnswer);
    }

    public void moderate(VoiceWire.ModAct act, String targetKey, String fromRoom, String toRoom,
            Answered onAnswer) {
        request(MOD, targetKey, fromRoom, toRoom, act, onAnswer);
    }

    /**
     * The call's room messages as last received, or null when there are none.
     */
    public RoomChat.View chat() {
        return mChat;
    }

    public void chatSend(String text) {
        Message message = Message.obtain(null, CHAT_SEND);
        message.getData().putString("text", text);
        send(message);
    }

    public void chatSticker(String assetId) {
        Message message = Message.obtain(null, CHAT_SEND);
        message.getData().putString("sticker", assetId);
        send(message);
    }

    public void chatDelete(String messageId, Answered onAnswer) {
        request(CHAT_DELETE, messageId, null, null, null, onAnswer);
    }

    public void chatSeen(long lastAt) {
        Message message = Message.obtain(null, CHAT_SEEN);
        message.getData().putLong("at", lastAt);
        send(message);
    }

    public void chatRetry(int id) {
        send(Message.obtain(null, CHAT_RETRY, id, 0));
    }

    public void chatDiscard(int id) {
        send(Message.obtain(null, CHAT_DISCARD, id, 0));
    }

    /** Tells the service that a person has been blocked. */
    public void blocked(String odId) {
        Message message = Message.obtain(null, BLOCKED);
        message.getData().putString("person", odId);
        send(message);
    }

    /** Asks to watch a stream, and remembers it so a service that connects later is asked again. */
    public void watch(String odId, int n, String layer) {
        // Only one stream is remembered. A later watch replaces it, and only that one is replayed
        // on reconnect.
        mWatchU = odId;
        mWatchN = n;
        mWatchLayer = StreamView.layer(layer);
        sendWatch();
    }

    public void stopWatching(String odId, int n) {
        // odId must not be null. UNWATCH is sent for any stream, but only the remembered one is
        // forgotten.
        if (odId.equals(mWatchU) && n == mWatchN) {
            mWatchU = null;
            mWatchSurface = null;
        }
        Message message = Message.obtain(null, UNWATCH, n, 0);
        message.getData().putString("person", odId);
        send(message);
    }

    public void watchLayer(String odId, int n, String layer) {
        if (odId.equals(mWatchU) && n == mWatchN) {
            mWatchLayer = StreamView.layer(layer);
        }
        Message message = Message.obtain(null, WATCH_LAYER, n, 0);
        message.getData().putString("person", odId);
        message.getData().putString("layer", StreamView.layer(layer));
        send(message);
    }

    public void watchShown(boolean shown) {
        // Remembered, but replayed on connect only while a stream is being watched.
        mWatchShown = shown;
        sendFlag(WATCH_SHOWN, shown);
    }

    public void watchStill() {
        send(Message.obtain(null, WATCH_STILL));
    }

    public void watchSurface(Surface surface) {
        mWatchSurface = surface;
        sendSurface();
    }

    public void setStreamSound(String odId, int volume, boolean muted) {
        Message message = Message.obtain(null, STREAM_SOUND,
                StreamSound.clampVolume(volume), muted ? 1 : 0);
        message.getData().putString("person", odId);
        send(message);
    }

    public void setDuck(boolean in, int level, boolean self) {
        // Order is in, level, self; sendDuck unboxes in the same order. Null until the first call,
        // so nothing is replayed before then.
        mDuck = new Object[]{ in, StreamSound.clampDuckLevel(level), self };
        sendDuck();
    }

    private void sendDuck() {
        if (mDuck == null) {
            return;
        }
        // arg1 is 1 or 0 for in, and arg2 carries the clamped level.
        Message message = Message.obtain(null, DUCK, (Boolean) mDuck[0] ? 1 : 0,
                (Integer) mDuck[1]);
        message.getData().putBoolean("self", (Boolean) mDuck[2]);
        send(message);
    }

    private void sendWatch() {
        if (mWatchU == null) {
            return;
        }
        Message message = Message.obtain(null, WATCH, mWatchN, 0);
        message.getData().putString("person", mWatchU);
        message.getData().putString("layer", mWatchLayer);
        send(message);
    }

    /** Sends the surface to render into; a message without one clears it. */
    private void sendSurface() {
        Message message = Message.obtain(null, WATCH_SURFACE);
        // A surface that is no longer valid is not sent, so the message then clears the service's
        // surface.
        if (mWatchSurface != null && mWatchSurface.isValid()) {
            message.getData().putParcelable("surface", mWatchSurface);
        }
        send(message);
    }

    public void setMeters(boolean meters) {
        // Repeated calls with the same value send nothing. On connect only true is replayed.
        if (mMeters == meters) {
            return;
        }
        mMeters = meters;
        sendFlag(METERS, meters);
    }

    public void setSounds(boolean on) {
        sendFlag(SOUNDS, on);
    }

    /**
     * Starts at 1 to keep 0 free for refusals nobody asked for.
     */
    private int mNextRid = 1;
    /**
     * Pending requests by id, so each answer reaches the request that asked for it.
     */
    private final android.util.SparseArray<Answered> mWaiting = new android.util.SparseArray<>();

    private void request(int what, String firstKey, String room, String name,
            VoiceWire.ModAct act, Answered onAnswer) {
        // With no service, the callback runs at once, before request returns, and no id is used.
        if (mService == null) {
            onAnswer.onAnswer(VoiceAnswer.refused(VoiceAnswer.Refusal.NOTHING));
            return;
        }
        int rid = mNextRid++;
        mWaiting.put(rid, onAnswer);
        // The id rides in arg2, and the answer carries it back in arg2.
        Message message = Message.obtain(null, what, 0, rid);
        Bundle data = message.getData();
        if (firstKey != null) data.putString("person", firstKey);
        if (room != null) data.putString("room", room);
        if (name != null) data.putString("name", name);
        if (act != null) data.putString("act", act.name());
        send(message);
        // Fail the request if no answer comes in time.
        mMain.postDelayed(() -> {
            Answered waiting = mWaiting.get(rid);
            if (waiting == null) {
                return;
            }
            mWaiting.remove(rid);
            waiting.onAnswer(VoiceAnswer.refused(VoiceAnswer.Refusal.FAILED));
        }, 10000);
    }

    private void sendFlag(int what, boolean on) {
        send(Message.obtain(null, what, on ? 1 : 0, 0));
    }

    private void send(Message message) {
        // Commands sent without a service are dropped. Only meters, duck and the watched stream
        // are replayed when the service connects.
        if (mService == null) {
            return;
        }
        // Without replyTo the service would have nowhere to send STATE, NOTICE, ANSWER or CHAT.
        message.replyTo = mReplies;
        try {
            mService.send(message);
        } catch (RemoteException e) {
            // A failed send is treated like a disconnect. The null state may unbind if nothing
            // else wants the binding.
            mService = null;
            setState(null);
        }
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = new Messenger(binder);
            // REGISTER goes first, so the service knows where to reply before the catch-up
            // messages arrive.
            send(Message.obtain(null, REGISTER));
            // A service that connects after the asking catches up here.
            if (mMeters) {
                sendFlag(METERS, true);
            }
            sendDuck();
            if (mWatchU != null) {
                sendFlag(WATCH_SHOWN, mWatchShown);
                sendWatch();
                if (mWatchSurface != null) {
                    sendSurface();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding itself stays registered here, so a restarted service connects again
            // unless setState unbinds.
            mService = null;
            setState(null);
        }

        /** The binding is dead for good; unbind and bind again if still wanted. */
        @Override
        public void onBindingDied(ComponentName name) {
            mService = null;
            setState(null);
            // Skipped when unbind already ran. The dead connection is unbound before bindIfWanted
            // reuses it.
            if (mBound) {
                mBound = false;
                try {
                    mApp.unbindService(this);
                } catch (IllegalArgumentException ignored) {}
                bindIfWanted();
            }
        }
    };

    /**
     * Whether microphone access has been granted.
     */
    public static boolean micAllowed(Context context) {
        return androidx.core.content.ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.RECORD_AUDIO)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /** A machine notice as carried across the binding. */
    public static final class Notice {
        public final VoiceMachine.Notice.Kind kind;
        public final VoiceMachine.LeftReason reason;
        public final String friend;
        public final Long until;
        public final String room;
        public final VoiceMachine.Mic mic;

        Notice(android.os.Bundle b) {
            // A Bundle without a kind reads as LEFT.
            kind = VoiceMachine.Notice.Kind.valueOf(b.getString("kind", "LEFT"));
            String r = b.getString("reason");
            reason = r == null ? null : VoiceMachine.LeftReason.valueOf(r);
            friend = b.getString("friend");
            until = b.containsKey("until") ? b.getLong("until") : null;
            room = b.getString("room");
            String m = b.getString("mic");
            mic = m == null ? null : VoiceMachine.Mic.valueOf(m);
        }

        /**
         * Keys mirror the constructor. Null fields are left out so they read back as null, and
         * until reads back as null rather than 0.
         */
        static android.os.Bundle bundle(VoiceMachine.Notice n) {
            android.os.Bundle b = new android.os.Bundle();
            b.putString("kind", n.kind.name());
            if (n.reason != null) b.putString("reason", n.reason.name());
            if (n.friend != null) b.putString("friend", n.friend);
            if (n.until != null) b.putLong("until", n.until);
            if (n.room != null) b.putString("room", n.room);
            if (n.mic != null) b.putString("mic", n.mic.name());
            return b;
        }
    }
}
