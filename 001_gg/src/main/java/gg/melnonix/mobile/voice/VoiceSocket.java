package gg.melnonix.mobile.voice;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import gg.melnonix.mobile.social.Json;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The signalling socket for one room.
 *
 * <p>One of these per join. It opens, it sends, it is closed. Everything it
 * hears is handed to its listener on the main thread.</p>
 *
 * <p>There is no reconnect here. A socket that closes reports that it is over,
 * and what happens after that is not this class's to decide.</p>
 */
final class VoiceSocket {
    private static final String TAG = "ProjectsVoice";

    /**
     * Hears a room.
     *
     * <p>Everything arrives here, on the main thread.</p>
     */
    interface Listener {
        /** It opened. */
        void onOpen(long generation);

        /** One message off the wire. */
        void onMessage(long generation, VoiceWire.Message message);

        /** It was open and is over now -- the socket finished, or broke. */
        void onClosed(long generation, int code);

        /**
         * It would not let us in.
         *
         * <p>The code is the HTTP status, or 0 when there was no answer, and the
         * error is the server's error code when it sent one. Sent instead of
         * {@code onClosed}, and only when the socket never got as far as open.</p>
         */
        void onRefused(long generation, int code, String error);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * One client, built lazily under the class lock, serves every room socket.
     */
    private static synchronized OkHttpClient client() {
        if (sClient == null) {
            sClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    // no read timeout: the ping keeps the connection checked
                    .readTimeout(0, TimeUnit.SECONDS)
                    .pingInterval(45, TimeUnit.SECONDS)
                    // no silent retries: a new connection needs a new ticket
                    .retryOnConnectionFailure(false)
                    .build();
        }
        return sClient;
    }

    private static OkHttpClient sClient;

    private final long mGeneration;
    private final WebSocket mSocket;
    /**
     * These flags are volatile because OkHttp calls back on its own thread while close() runs on
     * the caller's.
     */
    private volatile boolean mOpened;
    private volatile boolean mEnded;
    /** close() was called: what is still queued is not passed on. */
    private volatile boolean mClosed;

    VoiceSocket(String origin, String token, String userAgent, long generation,
                String ticket, Listener listener) {
        mGeneration = generation;

        String url;
        try {
            // The path is appended straight onto `origin`, so `origin` has to end in '/'.
            url = origin + "v1/voice?ticket=" + URLEncoder.encode(ticket, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is defined for every JVM and every Android
            throw new IllegalStateException(e);
        }
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", "Bearer " + token)
                .header("User-Agent", userAgent)
                .build();

        mSocket = client().newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                // This is set before the post, so a later onFailure on the socket thread sees the
                // socket was open.
                mOpened = true;
                MAIN.post(() -> {
                    // This is checked on the main thread, so an open still queued after close() is
                    // dropped.
                    if (!mClosed) {
                        listener.onOpen(mGeneration);
                    }
                });
            }

            @Override
            public void onMessage(WebSocket ws, String frame) {
                // Oversized frames are dropped.
                if (frame.length() > 65536) {
                    return;
                }
                // Frames larger than 65536 chars never get here. The limit counts UTF-16 chars,
                // not bytes.
                VoiceWire.Message message = VoiceWire.parse(frame);
                // A message this build does not know is not passed on.
                if (message.kind == VoiceWire.Kind.UNKNOWN) {
                    return;
                }
                MAIN.post(() -> {
                    // Messages still queued after close() are dropped here. Those the room sent
                    // before its close (its last word, such as closed) come before the end.
                    if (!mClosed) {
                        listener.onMessage(mGeneration, message);
                    }
                });
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                // Answering the server's close with 1000 completes the close. end() fires now, so
                // the onClosed that follows does nothing.
                ws.close(1000, null);
                end(listener, code);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                end(listener, code);
            }

            @Override
            public void onFailure(WebSocket ws, Throwable failure, Response response) {
                if (!mOpened && response != null) {
                    // The server answered before the socket opened: report its
                    // status and error code as a refusal.
                    final int code = response.code();
                    String error0 = null;
                    try {
                        ResponseBody body = response.body();
                        if (body != null) {
                            // The error code is read from "error"."code" in a JSON body. Any
                            // failure to read it leaves it null.
                            error0 = Json.str(Json.obj(Json.parseObject(body.string()),
                                    "error"), "code");
                        }
                    } catch (Exception ignored) {
                        // an answer it could not read still refused us
                    }
                    Log.i(TAG, "room socket refused: HTTP " + code);
                    // The flag makes onRefused, onClosed or any later failure report at most once,
                    // and not at all after close().
                    if (!mEnded) {
                        mEnded = true;
                        final String error = error0;
                        MAIN.post(() -> listener.onRefused(mGeneration, code, error));
                    }
                    return;
                }
                // A failure after open is reported as closed, with code 0.
                if (mOpened) {
                    end(listener, 0);
                    return;
                }
                if (!mEnded) {
                    mEnded = true;
                    // No answer at all, so there is no reason to pass on.
                    MAIN.post(() -> listener.onRefused(mGeneration, 0, null));
                }
            }
        });
    }

    private void end(Listener listener, int code) {
        // Only the first end is reported. Closing, closed and failure all pass through here.
        if (mEnded) {
            return;
        }
        mEnded = true;
        MAIN.post(() -> listener.onClosed(mGeneration, code));
    }

    long generation() {
        return mGeneration;
    }

    /** Send one message. A frame that is too long is not sent. */
    void send(String frame) {
        // The limit is in chars. The frame is logged and dropped, and the caller is not told.
        if (frame.length() > 16384) {
            Log.w(TAG, "a room frame was too long to send");
            return;
        }
        mSocket.send(frame);
    }

    /** Close it. No reconnect comes. */
    void close() {
        // This is set first, so queued opens and messages are dropped and the close handshake
        // reports no onClosed.
        mClosed = true;
        mEnded = true;
        mSocket.close(1000, null);
    }
}
