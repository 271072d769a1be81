package gg.melnonix.mobile.cloud;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonObject;

import gg.melnonix.mobile.social.Json;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The live socket to one cloud host. It keeps the set of watched accounts and
 * their extra subscriptions, pings to detect a dead socket, and hands decoded
 * frames to its listener on the main thread.
 */
public final class CloudLive {

    private static final String TAG = "ProjectsCloud";

    /**
     * OkHttp calls the listener on its own threads. Frames and endings are posted here, so
     * deliver, end and the timers all run on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Opens the socket for one host. Does not block; the outcome arrives through
     * the listener.
     */
    public static CloudLive open(CloudApi api, String token, String host, Listener listener) {
        return new CloudLive(api, token, host, listener);
    }

    public interface Listener extends CloudLiveFrames.Listener {
        /** The socket ended; {@code after} says what to do next. */
        void ended(CloudLive live, CloudLiveFrames.After after, long retryAfterSeconds,
                   boolean abnormal);
    }

    private final String mHost;
    public String host() { return mHost; }
    private final Listener mListener;
    private final WebSocket mSocket;
    /** Watched account id to whether its ai flag is on. */
    private final java.util.Map<String, Boolean> mWatching = new java.util.LinkedHashMap<>();
    /** Per-account extra subscriptions, sent along with every watch frame. */
    private final java.util.Map<String, Boolean> mInventory = new java.util.LinkedHashMap<>();
    private final java.util.Map<String, Boolean> mMovement = new java.util.LinkedHashMap<>();
    private final java.util.Map<String, Boolean> mAuto = new java.util.LinkedHashMap<>();
    private final Random mRandom = new Random();
    /**
     * Volatile because onFailure writes it on an OkHttp thread.
     */
    private volatile long mRetryAfter;
    /**
     * Set by the hello frame. Until then, watch changes are only stored and send() refuses.
     */
    private boolean mHello;
    private boolean mEnded;

    private CloudLive(CloudApi api, String token, String host, Listener listener) {
        mHost = host;
        mListener = listener;
        Request request = new Request.Builder()
            .url(api.liveUrl(host))
            .header("Authorization", "Bearer " + token)
            .header("User-Agent", api.userAgent())
            .build();

        mSocket = api.client()
            .newWebSocket(request, new WebSocketListener() {
                @Override
                public void onMessage(WebSocket ws, String text) {
                    // Unparseable text never reaches deliver, so it does not count as a reply to a
                    // ping.
                    JsonObject frame = Json.parseObject(text);
                    if (frame == null) {
                        return;
                    }
                    MAIN.post(() -> deliver(frame));
                }

                @Override
                public void onClosing(WebSocket ws, int code, String reason) {
                    // Echoing the close completes the handshake. onClosed posts end again; that
                    // second call does nothing because mEnded is already set.
                    ws.close(1000, null);
                    MAIN.post(() -> end(CloudLiveFrames.after(code), false));
                }

                @Override
                public void onClosed(WebSocket ws, int code, String reason) {
                    MAIN.post(() -> end(CloudLiveFrames.after(code), false));
                }

                @Override
                public void onFailure(WebSocket ws, Throwable t, Response response) {
                    int http = response == null ? 0 : response.code();
                    // Only 429 and 503 read Retry-After; other failures keep the earlier value.
                    // Seconds are clamped: "90" gives 90, "7200" gives 3600 and "-5" gives 0. A
                    // non-number gives 0.
                    if (response != null && (http == 429 || http == 503)) {
                        // Honour Retry-After, capped at an hour.
                        try {
                            String header = response.header("Retry-After");
                            mRetryAfter = header == null ? 0 : Math.max(0, Math.min(3600, Long.parseLong(header.trim())));
                        } catch (NumberFormatException ignored) {
                            mRetryAfter = 0;
                        }
                    }
                    // Logs only the exception type and status, never the URL.
                    if (!mEnded) {
                        Log.i(TAG, "live socket failed: " + t.getClass().getSimpleName()
                            + (http == 0 ? "" : " HTTP " + http));
                    }
                    // A 401 means signed out and a 404 reconnects at once. Every other failure,
                    // including one with no response, backs off.
                    MAIN.post(() -> end(
                        http == 401 ? CloudLiveFrames.After.SIGNED_OUT
                            : http == 404 ? CloudLiveFrames.After.RECONNECT_NOW
                            : CloudLiveFrames.After.BACKOFF,
                        true));
                }
            });
        schedulePing();
        MAIN.postDelayed(mKeep, CloudLiveFrames.KEEP_MS);
    }

    private final Runnable mPing = new Runnable() {
        @Override
        public void run() {
            if (mEnded) {
                return;
            }
            mSocket.send(CloudLiveFrames.PING);
            // Only one silence timer is ever pending. Any frame that arrives clears it in deliver.
            MAIN.removeCallbacks(mSilent);
            MAIN.postDelayed(mSilent, CloudLiveFrames.PONG_WAIT_MS);
            schedulePing();
        }
    };

    private final Runnable mSilent = () -> {
        Log.i(TAG, "live socket silent after a ping");
        fail();
    };

    private final Runnable mKeep = new Runnable() {
        @Override
        public void run() {
            if (mEnded) {
                return;
            }
            // Keeps the watches alive while there are any.
            if (!mWatching.isEmpty()) {
                mSocket.send(CloudLiveFrames.KEEP);
            }
            MAIN.postDelayed(this, CloudLiveFrames.KEEP_MS);
        }
    };

    private void schedulePing() {
        // Random jitter within the range. For example, nextDouble 0.5 gives 30 000 + 0.5 × 15 000
        // = 37 500 ms.
        MAIN.postDelayed(mPing, CloudLiveFrames.PING_MIN_MS
            + (long) (mRandom.nextDouble() * (CloudLiveFrames.PING_MAX_MS - CloudLiveFrames.PING_MIN_MS)));
    }

    private void fail() {
        if (mEnded) {
            return;
        }
        // cancel drops the connection at once. The onFailure that follows reaches end() after
        // mEnded is set, so the listener is told only once.
        mSocket.cancel();
        end(CloudLiveFrames.After.BACKOFF, true);
    }

    private void deliver(JsonObject frame) {
        if (mEnded) {
            return;
        }
        MAIN.removeCallbacks(mSilent);
        String type = Json.str(frame, "t");
        if ("hello".equals(type)) {
            mHello = true;
            // Resubscribe every account watched so far.
            for (java.util.Map.Entry<String, Boolean> w : mWatching.entrySet()) {
                mSocket.send(watchFrame(w.getKey(), w.getValue(), true).toString());
            }
        } else if ("bye".equals(type)) {
            CloudLiveFrames.dispatch(frame, mListener);
            return;
        }
        CloudLiveFrames.dispatch(frame, mListener);
    }

    /**
     * Watches one account. Once the ai flag is on for an account it stays on.
     */
    public void watch(String account, boolean full) {
        Boolean had = mWatching.get(account);
        // The ai flag is sticky: watch(a, true) followed by watch(a, false) keeps it true and
        // sends nothing.
        boolean ai = full || (had != null && had);
        mWatching.put(account, ai);
        // A frame goes out only for a new account or a changed flag. Before hello, the change is
        // only stored and is sent with the resubscribe.
        if (mHello && !mEnded && (had == null || had != ai)) {
            mSocket.send(watchFrame(account, ai, true).toString());
        }
    }

    /** A watch frame carrying the account's current subscriptions. On open, only the ones turned on are sent. */
    private com.google.gson.JsonObject watchFrame(String account, boolean ai, boolean onOpen) {
        Boolean inv = mInventory.get(account);
        Boolean move = mMovement.get(account);
        Boolean auto = mAuto.get(account);
        // On open, off and unset subscriptions are left out. On later changes, false is sent
        // explicitly so the server turns them off.
        if (onOpen) {
            inv = inv != null && inv ? true : null;
            move = move != null && move ? true : null;
            auto = auto != null && auto ? true : null;
        }
        return CloudLiveFrames.watch(account, ai, inv, move, auto);
    }

    /** Turns the movement subscription of a watched account on or off. */
    public void movement(String account, boolean move) {
        // Subscriptions are kept only for watched accounts; for any other account the call is
        // ignored.
        Boolean watched = mWatching.get(account);
        if (watched == null) {
            return;
        }
        Boolean held = mMovement.get(account);
        // Unset counts as off, so turning off an unset subscription, or repeating the held value,
        // is a no-op.
        if (held == null ? !move : held == move) {
            return;
        }
        mMovement.put(account, move);
        if (mHello && !mEnded) {
            mSocket.send(watchFrame(account, watched, false).toString());
        }
    }

    /** Turns the auto subscription of a watched account on or off. */
    public void auto(String account, boolean rod) {
        Boolean watched = mWatching.get(account);
        if (watched == null) {
            return;
        }
        Boolean held = mAuto.get(account);
        if (held == null ? !rod : held == rod) {
            return;
        }
        mAuto.put(account, rod);
        if (mHello && !mEnded) {
            mSocket.send(watchFrame(account, watched, false).toString());
        }
    }

    /** Turns the inventory subscription of a watched account on or off. */
    public void inventory(String account, boolean inv) {
        Boolean watched = mWatching.get(account);
        if (watched == null) {
            return;
        }
        Boolean held = mInventory.get(account);
        if (held == null ? !inv : held == inv) {
            return;
        }
        mInventory.put(account, inv);
        if (mHello && !mEnded) {
            mSocket.send(watchFrame(account, watched, false).toString());
        }
    }

    /** Sends one frame, if the socket is up. */
    public boolean send(com.google.gson.JsonObject frame) {
        // The frame is not queued; the caller gets false before hello or after the end.
        if (!mHello || mEnded) {
            return false;
        }
        return mSocket.send(frame.toString());
    }

    /**
     * Stops watching one account and drops its subscriptions.
     */
    public void unwatch(String account) {
        // Subscriptions are dropped even for an account that was not watched. The unwatch frame
        // goes out only if it was watched.
        mInventory.remove(account);
        mMovement.remove(account);
        mAuto.remove(account);
        if (mWatching.remove(account) != null && mHello && !mEnded) {
            mSocket.send(CloudLiveFrames.unwatch(account).toString());
        }
    }

    public List<String> watching() {
        return new ArrayList<>(mWatching.keySet());
    }

    public boolean ended() {
        return mEnded;
    }

    public long retryAfterSeconds() {
        return mRetryAfter;
    }

    /**
     * Runs at most once, whichever callback comes first.
     */
    private void end(CloudLiveFrames.After after, boolean abnormal) {
        if (mEnded) {
            return;
        }
        mEnded = true;
        stopTimers();
        mListener.ended(this, after, mRetryAfter, abnormal);
    }

    private void stopTimers() {
        MAIN.removeCallbacks(mPing);
        MAIN.removeCallbacks(mSilent);
        MAIN.removeCallbacks(mKeep);
    }

    /** Closes the socket on purpose; the listener is not told. */
    public void close() {
        if (mEnded) {
            return;
        }
        // Set before closing, so the end() posted by the callbacks that follow does nothing and
        // the listener is not called.
        mEnded = true;
        stopTimers();
        mSocket.close(1000, null);
    }
}
