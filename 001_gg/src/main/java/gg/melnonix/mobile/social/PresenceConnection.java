/*
 * Wraps one OkHttp WebSocket to the presence endpoint. open dials it with a bearer token. Every
 * listener callback is reposted to the main thread, where inbound JSON frames are matched to a
 * pending request by rid or passed to the Listener. request numbers each outgoing frame and keeps
 * its Answer in mReplies until a reply, a send failure, the timeout or the end of the connection.
 * end and close both set mEnded and drain mReplies, so each Answer runs at most once and onEnded
 * runs at most once. onEnded never runs after close(). Only mRetryAfter is shared with the
 * dispatcher thread.
 */
package gg.melnonix.mobile.social;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * One presence WebSocket, which may also carry chat.
 *
 * <h3>Thread model</h3>
 * {@code WebSocketListener} callbacks run on the OkHttp dispatcher; every one of them is posted to
 * the main thread before it touches state. A connection never reopens.
 *
 * <h3>Replies</h3>
 * Requests carry a {@code rid}; an {@code ack}, {@code error} or {@code chat_synced} frame echoing a
 * pending {@code rid} is handed to that request's {@link Answer}. {@code ack} and {@code error}
 * frames stop there; {@code chat_synced} also goes on to {@link Listener#onMessage}.
 */
public final class PresenceConnection {
    private static final String TAG = "ProjectsSocial";

    /** Close code for a connection that is not allowed. */
    public static final int FORBIDDEN = 4403;

    /** A reply that has not arrived by then is failed with null. */
    private static final long REPLY_TIMEOUT_MS = 10_000;

    /** Main-thread handler that every listener call and timer runs on. */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final WebSocket mSocket;
    private final Listener mListener;

    /** Main-thread only. Pending answers by rid. */
    private final Map<Integer, Answer> mReplies = new HashMap<>();

    /**
     * Starts at 1 and grows by one for each request; it is only touched on the main thread, like
     * mReplies.
     */
    private int mNextRid = 1;

    /** Main-thread only. Set once the connection is closed or ended; nothing is delivered after. */
    private boolean mEnded;

    /**
     * Retry-After seconds of a 429 or 503 upgrade failure, clamped to [0, 3600]. Written on the
     * OkHttp dispatcher and read on the main thread.
     */
    private volatile long mRetryAfter;

    /** The pushes and the single end of one connection. */
    public interface Listener {
        /** The WebSocket is open. Main thread. */
        void onOpen(PresenceConnection connection);

        /** One frame that was not consumed as a reply. Main thread. */
        void onMessage(PresenceConnection connection, JsonObject frame);

        /**
         * The connection is gone, and never delivers again. {@code code} is the close code, 4001 for
         * an HTTP 401 upgrade failure, {@link #FORBIDDEN} for an HTTP 403, or 0 for any other failure;
         * {@code failed} is whether it ended through a transport failure rather than a close. Main
         * thread.
         */
        void onEnded(PresenceConnection connection, int code, boolean failed);
    }

    /** One correlated reply frame, or null when it will not arrive. */
    public interface Answer {
        void onAnswer(JsonObject frame);
    }

    /** Dial one socket, authorized by a bearer token. */
    public static PresenceConnection open(SocialApi api, String token,
            List<String> publicChat, String privateChat, Listener listener) {
        return new PresenceConnection(api, token, publicChat, privateChat, listener);
    }

    private PresenceConnection(SocialApi api, String token, List<String> publicChat,
            String privateChat, Listener listener) {
        mListener = listener;

        // The path is built from the chat lists, so each connection is tied to the chats it was
        // opened with.
        String url = api.base() + RelVersion.presencePath(publicChat, privateChat);
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", "Bearer " + token)
                .header("User-Agent", api.userAgent())
                .build();

        // newWebSocket returns at once; the callbacks below arrive later on OkHttp's threads.
        mSocket = api.client().newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // mEnded is checked when the posted task runs, so a close() made before then
                // suppresses onOpen.
                MAIN.post(() -> {
                    if (!mEnded) mListener.onOpen(PresenceConnection.this);
                });
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                // A frame that is not a JSON object is ignored.
                JsonObject frame = Json.parseObject(text);
                if (frame == null) return;
                // Parsing runs on the dispatcher thread; only delivery moves to the main thread.
                MAIN.post(() -> deliver(frame));
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Complete the close from our side.
                webSocket.close(1000, null);
                // Both onClosing and onClosed may post end, and the mEnded guard in end turns the
                // second call into a no-op.
                MAIN.post(() -> end(code, false));
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                MAIN.post(() -> end(code, false));
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // response is null for failures that never got an HTTP reply, such as network
                // errors, which then give code 0.
                int httpCode = response == null ? 0 : response.code();
                if (response != null && (httpCode == 429 || httpCode == 503)) {
                    try {
                        String header = response.header("Retry-After");
                        // Only whole seconds are parsed; the HTTP-date form fails parseLong and
                        // becomes 0. "7200" is clamped to 3600, and "-5" to 0.
                        mRetryAfter = header == null ? 0
                                : Math.max(0, Math.min(3600, Long.parseLong(header.trim())));
                    } catch (NumberFormatException e) {
                        mRetryAfter = 0;
                    }
                }
                if (!mEnded) {
                    // Log only the exception's class name, never its message.
                    Log.i(TAG, "presence socket failed: " + t.getClass().getSimpleName()
                            + (httpCode == 0 ? "" : " HTTP " + httpCode));
                }
                // 401 maps to 4001, 403 to FORBIDDEN (4403), and anything else to 0, always with
                // failed = true.
                MAIN.post(() -> end(
                        httpCode == 401 ? 4001 : httpCode == 403 ? FORBIDDEN : 0, true));
            }
        });
    }

    // ----- outbound -----

    /**
     * Send a frame with a fresh rid and learn its answer. {@link Answer#onAnswer} sees null when the
     * send fails, the connection ends, or no reply arrives in time.
     */
    public void request(JsonObject frame, Answer answer) {
        // After the end, the answer is called synchronously, before request returns.
        if (mEnded) {
            answer.onAnswer(null);
            return;
        }
        int rid = mNextRid++;
        frame.addProperty("rid", rid);
        // The answer is stored before sending, so the failure path below only has to remove it.
        mReplies.put(rid, answer);

        // OkHttp returns false when the frame cannot be queued, for example once the socket has
        // begun closing.
        if (!mSocket.send(frame.toString())) {
            mReplies.remove(rid);
            answer.onAnswer(null);
            return;
        }
        // The timeout removes the rid. If the reply or failAll already took it, removal yields
        // null and the answer is not called twice.
        MAIN.postDelayed(() -> {
            Answer pending = mReplies.remove(rid);
            if (pending != null) pending.onAnswer(null);
        }, REPLY_TIMEOUT_MS);
    }

    /** A request whose answer is reduced to an error code and a retry delay. */
    public void request(JsonObject frame, Reply to) {
        // No answer becomes "unavailable" with delay 0. An "error" frame supplies its code
        // (default "bad_request") and retryAfter (default 0). Any other frame, including
        // chat_synced, counts as success.
        request(frame, answer -> {
            if (answer == null) {
                to.onReply("unavailable", 0);
            } else if (Json.str(answer, "t", "").equals("error")) {
                to.onReply(Json.str(answer, "code", "bad_request"), Json.num(answer, "retryAfter", 0L));
            } else {
                to.onReply(null, 0);
            }
        });
    }

    /** A correlated reply reduced to what a caller can act on. */
    public interface Reply {
        /** null code means success. */
        void onReply(String code, long retryAfterSeconds);
    }

    /** Send a frame without awaiting a reply. */
    public boolean send(JsonObject frame) {
        // No rid is attached, and false means the connection has ended or the frame could not be
        // queued.
        return !mEnded && mSocket.send(frame.toString());
    }

    public void close() {
        // close does not call onEnded, and the socket's own later close callbacks are dropped
        // because mEnded is already set.
        if (mEnded) return;
        mEnded = true;
        // Pending answers get null before the socket is asked to close.
        failAll();
        mSocket.close(1000, null);
    }

    public boolean ended() {
        return mEnded;
    }

    public long retryAfterSeconds() {
        return mRetryAfter;
    }

    // ----- inbound -----

    private void deliver(JsonObject frame) {
        if (mEnded) return;
        String t = Json.str(frame, "t", "");

        if (t.equals("ack") || t.equals("error") || t.equals("chat_synced")) {
            Long rid = Json.numOrNull(frame, "rid");
            // The rid is narrowed to int because mReplies is keyed by Integer. An error or
            // chat_synced frame with an unknown rid falls through to the listener.
            Answer answer = rid == null ? null : mReplies.remove(rid.intValue());
            if (answer != null) {
                answer.onAnswer(frame);
                // chat_synced also reaches the listener; ack and error end here.
                if (!t.equals("chat_synced")) return;
            } else if (t.equals("ack")) {
                // An ack with no pending request carries nothing for the listener.
                return;
            }
        }
        mListener.onMessage(this, frame);
    }

    private void end(int code, boolean transport) {
        if (mEnded) return;
        mEnded = true;
        // Pending answers are failed before onEnded, so the listener sees no outstanding requests.
        failAll();
        mListener.onEnded(this, code, transport);
    }

    private void failAll() {
        // The map is copied and cleared first, so an Answer that calls back into this connection
        // cannot change it during the loop.
        Map<Integer, Answer> pending = new HashMap<>(mReplies);
        mReplies.clear();
        for (Answer answer : pending.values()) answer.onAnswer(null);
    }
}
