/*
 * Keeps one receive-only WebRTC peer connection for watching streams, driven from the main looper:
 * run() queues OFFER commands, and takeNext() answers them one at a time (set remote, create
 * answer, rewrite to stereo, set local), reporting ANSWER, CONNECTED, NEED_TURN or LOST through
 * the Listener. Tracks that arrive through the Watch observer are posted to main and filed by mid.
 * pick() matches them against the mid table and the target (u, n), binding one video track to the
 * Renderer and one audio track to the ramped gain while muting every other audio track. The
 * Renderer draws the latest frame on its own GL thread, and its size reports flow back through
 * onPicture into the width, height and playing facts. A stats poll runs only while a peer, a
 * surface and a bound video coexist, and it marks the stream weak on loss or new freezes.
 */
package gg.melnonix.mobile.voice;

import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.GlRectDrawer;
import org.webrtc.HardwareVideoDecoderFactory;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.PlatformSoftwareVideoDecoderFactory;
import org.webrtc.RTCStats;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.VideoCodecInfo;
import org.webrtc.VideoDecoder;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoDecoderFallback;
import org.webrtc.VideoFrame;
import org.webrtc.VideoFrameDrawer;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

/**
 * Receives watched streams over one receive-only peer connection: answers
 * queued offers one at a time, binds the listened stream's video to a
 * renderer and its audio to a ramped gain, and reports connection and
 * picture facts to the listener.
 *
 * Everything here runs on the main looper except drawing, which happens
 * on the renderer's own GL thread.
 */
final class VoiceWatchEngine {

    /**
     * Loss fraction over one stats interval above which the stream counts as weak, compared with a
     * strict greater-than in look(): 6 lost against 94 received gives 0.06 and trips it, while 5
     * lost against 95 received gives exactly 0.05 and does not.
     */
    static final double LOSS_WEAK = 0.05;
    /**
     * How long a DISCONNECTED peer may stay unconnected before dropTimeout declares it lost; a
     * return to CONNECTED within this time cancels the timer.
     */
    static final long DROP_WAIT_MS = 3000;
    /**
     * Delay from opening a peer to its iceTimeout check; a peer that is not connected by then asks
     * once for TURN, or is lost if it already had TURN or has already asked.
     */
    static final long ICE_WAIT_MS = 5000;
    /**
     * Delay between stats polls; each poll schedules the next one only after its result has been
     * handled on main.
     */
    static final long STATS_MS = 2000;

    private static final String TAG = "ProjectsWatch";
    /**
     * Always placed first in the ICE server list by open(), ahead of any TURN entry taken from the
     * last ICE command.
     */
    private static final String STUN = "stun:stun.cloudflare.com:3478";

    /** Receive facts, called on the main thread. */
    interface Listener {
        /** ANSWER carries the local description. */
        void onWatchReport(final VoiceWatch.Report kind, final String sdp);

        /**
         * weak comes from the stats poll; width and height are the rotated size of the last drawn
         * picture and are zeroed when playing turns off; playing turns on with a drawn picture and
         * off when the surface goes or the peer closes.
         */
        void onWatchFacts(final boolean weak, final int width, final int height,
                final boolean playing);
    }

    /** Rotated size of a drawn picture, called on the render thread. */
    interface PictureListener {
        /**
         * Called from drawOnThread only when the size changes or after a clear(), so the receiver
         * has to hop threads itself, as the engine's onPicture does.
         */
        void onPicture(final int width, final int height);
    }

    /**
     * Lazily created EGL base whose context the decoders and the renderer
     * share.
     */
    static final class Egl {

        /**
         * Created on the first context() call rather than at construction, so an engine that never
         * decodes video makes no EGL base.
         */
        private EglBase mBase;
        /**
         * Set by release() and also when creation fails, so a failed create is not retried on
         * every later call.
         */
        private boolean mReleased;

        /** The shared context, creating the base on first want (null after release / no GL). */
        synchronized EglBase.Context context() {
            if (mReleased) {
                return null;
            }
            if (mBase == null) {
                try {
                    mBase = EglBase.create();
                } catch (RuntimeException e) {
                    // No GL: this and every later call hand out no context.
                    Log.w(TAG, "no EGL context: decoders draw into memory");
                    mReleased = true;
                    return null;
                }
            }
            return mBase.getEglBaseContext();
        }

        /** Releases the base; later calls hand out no context. */
        synchronized void release() {
            // Without this flag, the null mBase left below would make the next context() call
            // create a fresh base.
            mReleased = true;
            if (mBase != null) {
                mBase.release();
                mBase = null;
            }
        }
    }

    /**
     * Decoders on the shared context: the software decoder (or the
     * platform's software one when there is none), wrapped as the fallback
     * of a hardware decoder when both can be made.
     */
    static final class Decoders implements VideoDecoderFactory {

        private final Egl mEgl;
        /**
         * Built up front because it needs no EGL context; the hardware and platform factories wait
         * until createDecoder fetches the context.
         */
        private final SoftwareVideoDecoderFactory mSoftware = new SoftwareVideoDecoderFactory();
        /**
         * Null until the first createDecoder; mHardware and mPlatform are built together from a
         * context that may be null when EGL is unavailable, and they are not rebuilt afterwards.
         */
        private VideoDecoderFactory mHardware;
        private VideoDecoderFactory mPlatform;
        /**
         * Cached union of the codecs of all three factories, computed once on the first query.
         */
        private VideoCodecInfo[] mCodecs;

        Decoders(final Egl egl) {
            mEgl = egl;
        }

        @Override
        public synchronized VideoCodecInfo[] getSupportedCodecs() {
            // The set keeps insertion order and drops entries that compare equal, so software
            // codecs come first and a codec offered by several factories is listed once.
            if (mCodecs == null) {
                final LinkedHashSet<VideoCodecInfo> all = new LinkedHashSet<>();
                all.addAll(Arrays.asList(mSoftware.getSupportedCodecs()));
                // Factories given a null context are enough for listing codecs; they are
                // discarded, and no decoder is ever made from them.
                all.addAll(Arrays.asList(new HardwareVideoDecoderFactory(null).getSupportedCodecs()));
                all.addAll(Arrays.asList(new PlatformSoftwareVideoDecoderFactory(null).getSupportedCodecs()));
                mCodecs = all.toArray(new VideoCodecInfo[0]);
            }
            return mCodecs;
        }

        @Override
        public synchronized VideoDecoder createDecoder(final VideoCodecInfo codec) {
            // The first decoder request fixes the context for all later hardware and platform
            // decoders.
            if (mHardware == null) {
                final EglBase.Context context = mEgl.context();
                mHardware = new HardwareVideoDecoderFactory(context);
                mPlatform = new PlatformSoftwareVideoDecoderFactory(context);
            }
            final VideoDecoder software = mSoftware.createDecoder(codec);
            final VideoDecoder hardware = mHardware.createDecoder(codec);
            // The platform software decoder is only tried when the bundled software factory
            // returns null for this codec.
            final VideoDecoder platform =
                    software != null ? software : (mPlatform == null ? null : mPlatform.createDecoder(codec));
            // With both decoders, the hardware one is primary and the software one is its
            // fallback; a codec that only hardware knows returns hardware alone, and if neither
            // factory can make one the result is null.
            if (hardware != null && platform != null) {
                return new VideoDecoderFallback(platform, hardware);
            }
            return hardware != null ? hardware : platform;
        }
    }

    /**
     * Paints frames on its own GL thread through GlRectDrawer and
     * VideoFrameDrawer. Only the latest pending frame is kept. Attach a
     * new surface and frames flow to it; detach and frames are dropped.
     * The rotated picture size is reported when it changes or after a
     * clear.
     */
    final class Renderer implements VideoSink {

        private final PictureListener mPictures;

        /**
         * Guards only mPending, which the WebRTC thread writes and which the GL thread and the
         * main thread drain.
         */
        private final Object mLock = new Object();
        /**
         * The thread and handler are created lazily by handler() on the first attach; release()
         * nulls them on main before posting teardown, so late frames stop being posted.
         */
        private HandlerThread mThread;
        private Handler mHandler;
        /**
         * Owned by the GL thread: created, given surfaces and released only inside runnables
         * posted to mHandler.
         */
        private EglBase mEgl;
        private GlRectDrawer mDrawer;
        private VideoFrameDrawer mFrames;
        /**
         * Volatile because main sets it optimistically in setSurface, the GL thread corrects it
         * after attaching or after a draw error, and onFrame reads it on the WebRTC thread to drop
         * frames early.
         */
        private volatile boolean mHasSurface;
        /**
         * Bumped by clear() and compared with mDrawnEpoch in drawOnThread, so the first picture
         * after a clear is reported even when its size has not changed.
         */
        private volatile int mEpoch;
        /**
         * Starts at -1, which differs from the starting epoch of 0, so the very first drawn frame
         * is always reported.
         */
        private int mDrawnEpoch = -1;
        /**
         * Retained latest frame waiting for the GL thread; whoever replaces it or takes it must
         * release it.
         */
        private VideoFrame mPending;
        /**
         * Last reported rotated size, zeroed on each attach so the first picture on a new surface
         * is reported again.
         */
        private int mLastW;
        private int mLastH;

        Renderer(final PictureListener pictures) {
            mPictures = pictures;
        }

        /** True while a usable surface is bound. */
        boolean hasSurface() {
            return mHasSurface;
        }

        /** Main thread: attach, reconfigure, or detach (null). */
        void setSurface(final Surface surface) {
            // Detaching before any render thread exists needs no work, so no thread is started
            // just to be told there is no surface.
            if (surface == null && mHandler == null) {
                return;
            }
            final Handler handler = handler();
            if (handler == null) {
                return;
            }
            // Set before the post so that onFrame starts or stops queueing at once; attachOnThread
            // confirms or clears it once the EGL surface exists.
            mHasSurface = surface != null && surface.isValid();
            handler.post(() -> attachOnThread(surface));
        }

        /** Main thread: drop a queued frame; the next drawn picture is reported again. */
        void clear() {
            // Not taken under mLock: the epoch is volatile and is only written here on main.
            mEpoch++;
            synchronized (mLock) {
                if (mPending != null) {
                    mPending.release();
                    mPending = null;
                }
            }
        }

        /** Main thread: tear everything down; the thread does its own GL work. */
        void release() {
            // Cleared first so that onFrame stops queueing before the pending frame is dropped.
            mHasSurface = false;
            clear();
            // The fields are nulled on main so that a later setSurface builds a fresh thread,
            // while the captured old handler still runs the GL teardown and then quits its own
            // looper.
            final Handler handler = mHandler;
            final HandlerThread thread = mThread;
            mHandler = null;
            mThread = null;
            if (handler != null && thread != null) {
                handler.post(() -> {
                    releaseOnThread();
                    thread.quit();
                });
            }
        }

        private Handler handler() {
            if (mHandler == null) {
                final HandlerThread thread = new HandlerThread("projects-watch-render");
                thread.start();
                mThread = thread;
                mHandler = new Handler(thread.getLooper());
            }
            return mHandler;
        }

        /** WebRTC thread: queue the frame (latest wins; the GL thread drains). */
        @Override
        public void onFrame(final VideoFrame frame) {
            if (!mHasSurface) {
                return;
            }
            final Handler handler = mHandler;
            if (handler == null) {
                return;
            }
            // first is true only when the slot was empty, so one draw is posted per batch; for
            // example, three frames arriving before the draw runs give one post and two releases,
            // and only the third frame is drawn.
            final boolean first;
            synchronized (mLock) {
                first = mPending == null;
                if (mPending != null) {
                    mPending.release();
                }
                // Retained because the caller releases its own reference after onFrame returns;
                // drawOnThread, clear, release or the next frame balances this retain.
                frame.retain();
                mPending = frame;
            }
            if (first) {
                handler.post(this::drawOnThread);
            }
        }

        private void attachOnThread(final Surface surface) {
            // An existing surface is painted black and swapped before it is dropped, leaving the
            // old window black instead of holding the last frame; errors there are ignored because
            // that surface is being dropped anyway.
            if (mEgl != null && mEgl.hasSurface()) {
                try {
                    GLES20.glClearColor(0f, 0f, 0f, 1f);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    mEgl.swapBuffers();
                    mEgl.detachCurrent();
                } catch (final RuntimeException ignored) {
                }
                mEgl.releaseSurface();
            }
            // A null or invalid surface ends here as a detach, and the EGL base and drawers stay
            // in place for the next attach.
            if (surface == null || !surface.isValid()) {
                mHasSurface = false;
                return;
            }
            try {
                // The EGL base and drawers are made once per render thread and reused across
                // surfaces; only the window surface is recreated.
                if (mEgl == null) {
                    // Share the watch context when there is one, so decoded
                    // textures can be drawn here.
                    final EglBase.Context shared = mVoice.watchEgl() == null ? null :
                            mVoice.watchEgl().context();
                    mEgl = shared == null ? EglBase.create()
                            : EglBase.create(shared, EglBase.CONFIG_PLAIN);
                    mDrawer = new GlRectDrawer();
                    mFrames = new VideoFrameDrawer();
                }
                mEgl.createSurface(surface);
                mEgl.makeCurrent();
                mLastW = 0;
                mLastH = 0;
                mHasSurface = true;
            } catch (final RuntimeException e) {
                Log.w(TAG, "the stream screen's surface could not be used");
                mHasSurface = false;
                // On failure only the surface is dropped, and the base stays for a later attach.
                if (mEgl != null && mEgl.hasSurface()) {
                    mEgl.releaseSurface();
                }
            }
        }

        private void drawOnThread() {
            final VideoFrame frame;
            // Taking the frame empties the slot under the lock, so the next onFrame sees an empty
            // slot and posts another draw.
            synchronized (mLock) {
                frame = mPending;
                mPending = null;
            }
            if (frame == null) {
                return;
            }
            try {
                // A frame that comes with no usable surface or drawers is not drawn but is still
                // released in the finally block.
                if (mEgl == null || !mEgl.hasSurface() || mFrames == null || mDrawer == null) {
                    return;
                }
                final int width = frame.getRotatedWidth();
                final int height = frame.getRotatedHeight();
                GLES20.glClearColor(0f, 0f, 0f, 1f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                // Draws over the whole EGL surface from the origin; the null matrix adds no extra
                // transform to the frame.
                mFrames.drawFrame(frame, mDrawer, null, 0, 0, mEgl.surfaceWidth(), mEgl.surfaceHeight());
                mEgl.swapBuffers();
                // A size change, such as 1280x720 to 720x1280 after a rotation, or any clear()
                // since the last report triggers onPicture.
                final int epoch = mEpoch;
                if (width != mLastW || height != mLastH || epoch != mDrawnEpoch) {
                    mLastW = width;
                    mLastH = height;
                    mDrawnEpoch = epoch;
                    mPictures.onPicture(width, height);
                }
            } catch (final RuntimeException e) {
                Log.w(TAG, "a frame could not be drawn");
                // A draw error turns the surface flag off, so onFrame drops further frames until
                // the next setSurface.
                mHasSurface = false;
            } finally {
                frame.release();
            }
        }

        private void releaseOnThread() {
            // The pending frame is dropped again here, because onFrame may have queued one between
            // clear() on main and this task.
            synchronized (mLock) {
                if (mPending != null) {
                    mPending.release();
                    mPending = null;
                }
            }
            // Release errors are swallowed so that the EGL base is still released and the thread
            // still quits.
            try {
                if (mFrames != null) {
                    mFrames.release();
                }
                if (mDrawer != null) {
                    mDrawer.release();
                }
            } catch (final RuntimeException ignored) {
            }
            mFrames = null;
            mDrawer = null;
            if (mEgl != null) {
                try {
                    mEgl.release();
                } catch (final RuntimeException ignored) {
                }
                mEgl = null;
            }
        }
    }

    private final Listener mListener;
    private final VoiceEngine mVoice;
    private final Renderer mRenderer;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    /**
     * TURN server from the last ICE command, holding at most one entry; it only takes effect when
     * open() builds a new peer.
     */
    private final List<PeerConnection.IceServer> mTurn = new ArrayList<>();
    /**
     * Offers waiting for takeNext; RESET and every lost() empty it, while opening a new peer keeps
     * it.
     */
    private final ArrayDeque<VoiceWatch.Cmd> mOffers = new ArrayDeque<>();
    /**
     * Mid-to-stream table merged from every taken offer and cleared with the peer; pick() uses it
     * to tell which (u, n) stream and which kind each received track belongs to.
     */
    private final Map<String, VoiceWire.WatchMid> mMids = new HashMap<>();
    /**
     * The current peer; observer callbacks compare themselves with it and ignore work for a
     * replaced peer.
     */
    private Watch mPc;
    /**
     * Peer whose offer is in negotiation; while it is still mPc and not done, takeNext waits.
     */
    private Watch mTakingFor;
    /**
     * Listened stream; a null u selects no tracks in pick().
     */
    private String mTargetU;
    private int mTargetN;
    /**
     * Starts at zero gain; setSound moves it, and mStep advances it every 10 ms while it is
     * moving.
     */
    private final StreamSound.Ramp mRamp = new StreamSound.Ramp(0.0);
    /**
     * Last values given to setSound, kept to detect the first non-zero level that arrives with an
     * unchanged duck.
     */
    private double mLevel;
    private double mDuck = 1.0;
    /**
     * Track currently feeding the renderer, with its mid kept for matching stats entries.
     */
    private VideoTrack mVideo;
    private String mVideoMid;
    /**
     * Track whose volume follows the ramp; pick() mutes every other audio track of the peer.
     */
    private AudioTrack mAudio;
    private String mAudioMid;
    private boolean mWeak;
    private boolean mPlaying;
    private int mWidth;
    private int mHeight;
    /**
     * After release() no report and no facts reach the listener.
     */
    private boolean mReleased;
    /**
     * Whether NEED_TURN has gone out; reset in closePc, so each new peer may ask once.
     */
    private boolean mAskedTurn;
    private boolean mStatsOn;
    /**
     * Bumped whenever polling starts or stops or the peer closes, so a stats result that returns
     * afterwards is dropped instead of starting a second loop.
     */
    private int mStatsGeneration;
    /**
     * Counters from the previous poll, -1 until the first sample, which only seeds them.
     */
    private long mLost = -1;
    private long mReceived = -1;
    private long mFreezes = -1;

    VoiceWatchEngine(final VoiceEngine voice, final Listener listener) {
        mVoice = voice;
        mListener = listener;
        // The renderer's picture callback runs on the GL thread; onPicture posts it on to main.
        mRenderer = new Renderer(this::onPicture);
    }

    /** Main thread: handles one watch command. */
    void run(final VoiceWatch.Cmd command) {
        switch (command.kind) {
            case OFFER:
                // The offer is queued, and takeNext starts it at once only if no negotiation is in
                // flight.
                mOffers.add(command);
                takeNext();
                break;
            case ICE:
                // Each ICE command replaces the TURN list, and a command with no ice field leaves
                // no TURN at all.
                mTurn.clear();
                if (command.ice != null) {
                    mTurn.add(PeerConnection.IceServer.builder(command.ice.urls)
                            .setUsername(command.ice.username)
                            .setPassword(command.ice.credential)
                            .createIceServer());
                }
                // A connected peer keeps its old servers; otherwise it is dropped with LOST
                // reported, so the next offer opens a peer with the new list.
                if (mPc == null || mPc.done || !mPc.connected()) {
                    lost();
                }
                break;
            case RESET:
                // keepTurn lets the next peer reuse the TURN entry across the reset.
                if (!command.keepTurn) {
                    mTurn.clear();
                }
                close();
                break;
            default:
                break;
        }
    }

    /** Main thread: the listened stream changed; pick its tracks out. */
    void setTarget(final String u, final int n) {
        // An unchanged target does nothing; a changed one rebinds at once if the peer already
        // holds matching tracks, or later when they arrive.
        if (Objects.equals(u, mTargetU) && n == mTargetN) {
            return;
        }
        mTargetU = u;
        mTargetN = n;
        pick();
    }

    /** Main thread: paint here, null to stop. */
    void setSurface(final Surface surface) {
        mRenderer.setSurface(surface);
        // Stats follow the surface, but only start once a video track is bound as well.
        syncStats();
        // Losing the surface clears playing and the size at once; a new surface waits for the
        // first drawn picture.
        if (surface == null) {
            setPlaying(false);
        }
    }

    /** Main thread: gain and duck for the listened stream, ramped. */
    void setSound(final double level, final double duck) {
        // snap holds only when going from silent to audible with the duck unchanged: level 0 to
        // 0.8 at duck 1.0 jumps straight to the target, while 0.5 to 0.8 ramps.
        final boolean snap = mLevel == 0 && level > 0 && mDuck == duck;
        mLevel = level;
        mDuck = duck;
        final long now = SystemClock.elapsedRealtime();
        mRamp.set(level, duck, now);
        if (snap) {
            // Its first audio: no ramp is owed for silence.
            mRamp.settle(now);
        }
        // The gain for this moment is applied at once, and the 10 ms loop finishes any remaining
        // ramp.
        applyGain(mRamp.advance(now));
        // Any older loop is cancelled first, so a single mStep is posted at a time.
        mMain.removeCallbacks(mStep);
        if (mRamp.moving()) {
            mMain.postDelayed(mStep, 10);
        }
    }

    /** Main thread: drop the connection and queued offers (surface kept). */
    void close() {
        // closePc(true) also empties the offer queue; the renderer and its surface stay.
        closePc(true);
        mMain.removeCallbacks(mStep);
    }

    /** Main thread: for good; also tears down the renderer. */
    void release() {
        // Set before close, so the facts that setPlaying(false) sends during teardown are held
        // back from the listener.
        mReleased = true;
        close();
        mRenderer.release();
    }

    /**
     * Re-posts itself every 10 ms until the ramp stops moving; setSound and close remove it.
     */
    private final Runnable mStep = new Runnable() {
        @Override
        public void run() {
            applyGain(mRamp.advance(SystemClock.elapsedRealtime()));
            if (mRamp.moving()) {
                mMain.postDelayed(this, 10);
            }
        }
    };

    private void applyGain(final double gain) {
        if (mAudio != null) {
            try {
                // Negative ramp values are floored at zero; an IllegalStateException from a track
                // that can no longer take a volume is ignored.
                mAudio.setVolume(Math.max(0.0, gain));
            } catch (final IllegalStateException ignored) {
            }
        }
    }

    // SETUP.
    /** Negotiate every offer queued, one at a time, each finishing before
     * its answer is reported and the next takes over. */
    private void takeNext() {
        // One negotiation runs at a time: a pending one on the live peer blocks, while one on a
        // replaced or closed peer does not.
        if (mTakingFor != null && mTakingFor == mPc && !mTakingFor.done) {
            return;
        }
        mTakingFor = null;
        final VoiceWatch.Cmd command = mOffers.poll();
        // An offer without SDP is dropped with no report, and this call does not go on to later
        // offers.
        if (command == null || command.sdp == null) {
            return;
        }
        final PeerConnectionFactory factory = mVoice.factory();
        if (factory == null) {
            // No factory: drop the rest, nothing reports.
            mOffers.clear();
            return;
        }
        // A new peer is opened when fresh is asked, when there is no usable peer, or when the
        // offer's ufrag is missing or differs from the last applied one; a same-ufrag offer
        // renegotiates on the existing peer.
        final String ufrag = VoiceWatch.ufragOf(command.sdp);
        Watch pc = mPc;
        if (command.fresh || pc == null || pc.done || ufrag == null || !ufrag.equals(pc.ufrag)) {
            pc = open(factory);
        }
        // LOST is reported; open() has already closed the old peer, and the remaining queue waits
        // for the next offer.
        if (pc == null) {
            report(VoiceWatch.Report.LOST, null);
            return;
        }
        pc.ufrag = ufrag;
        // Mids are merged before the remote description is set, so tracks announced by onTrack
        // during it can already be matched in pick().
        mMids.putAll(command.mids);
        mTakingFor = pc;
        // taking pins this peer for the async callbacks, which compare it with mPc and mTakingFor
        // on main to spot a peer that was replaced in the meantime.
        final Watch taking = pc;
        pc.pc.setRemoteDescription(new Sdp() {
            @Override
            public void onSetSuccess() {
                taking.pc.createAnswer(new Sdp() {
                    @Override
                    public void onCreateSuccess(final SessionDescription answer) {
                        // Answer with stereo Opus.
                        final SessionDescription stereo =
                                new SessionDescription(answer.type, VoiceSdp.stereoOpus(answer.description));
                        taking.pc.setLocalDescription(new Sdp() {
                            @Override
                            public void onSetSuccess() {
                                // SDP callbacks come on a WebRTC thread; everything from here on
                                // runs on main.
                                mMain.post(() -> {
                                    if (mTakingFor == taking) {
                                        mTakingFor = null;
                                    }
                                    // A peer closed or replaced during negotiation reports no
                                    // answer, and the queue simply moves on.
                                    if (taking.done || mPc != taking) {
                                        takeNext();
                                        return;
                                    }
                                    final SessionDescription local = taking.pc.getLocalDescription();
                                    if (local != null) {
                                        report(VoiceWatch.Report.ANSWER, local.description);
                                    }
                                    // pick() after the answer binds tracks whose mids this offer
                                    // brought in.
                                    pick();
                                    takeNext();
                                });
                            }

                            @Override
                            public void onSetFailure(final String error) {
                                super.onSetFailure(error);
                                failed(taking);
                            }
                        }, stereo);
                    }

                    @Override
                    public void onCreateFailure(final String error) {
                        super.onCreateFailure(error);
                        failed(taking);
                    }
                }, new MediaConstraints());
            }

            @Override
            public void onSetFailure(final String error) {
                super.onSetFailure(error);
                failed(taking);
            }
        }, new SessionDescription(SessionDescription.Type.OFFER, command.sdp));
    }

    /**
     * A failure on the live peer loses it, which clears the queue and reports LOST; a failure on a
     * stale peer just lets the queue continue.
     */
    private void failed(final Watch who) {
        mMain.post(() -> {
            if (mTakingFor == who) {
                mTakingFor = null;
            }
            if (mPc == who && !who.done) {
                lost();
            } else {
                takeNext();
            }
        });
    }

    private void report(final VoiceWatch.Report kind, final String sdp) {
        if (!mReleased) {
            mListener.onWatchReport(kind, sdp);
        }
    }

    private void facts() {
        if (!mReleased) {
            mListener.onWatchFacts(mWeak, mWidth, mHeight, mPlaying);
        }
    }

    // ONE PEER: opening a new one closes the previous one, keeping
    // queued offers.
    private Watch open(final PeerConnectionFactory factory) {
        // closePc(false) drops the old peer's tracks and mids but keeps queued offers, because
        // takeNext is still working through them.
        closePc(false);
        final List<PeerConnection.IceServer> servers = new ArrayList<>();
        servers.add(PeerConnection.IceServer.builder(STUN).createIceServer());
        servers.addAll(mTurn);
        final PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(servers);
        config.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        config.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        // Local candidates are never trickled; gathering runs once.
        config.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE;
        // withTurn records whether this peer got TURN, which decides later whether iceTimeout may
        // still ask for it.
        final Watch watch = new Watch(!mTurn.isEmpty());
        watch.pc = factory.createPeerConnection(config, watch);
        // A null peer leaves mPc null after closePc, so the caller reports LOST.
        if (watch.pc == null) {
            return null;
        }
        mPc = watch;
        // The ICE timer starts when the peer is created, not when negotiation ends.
        mMain.postDelayed(watch.iceTimeout, ICE_WAIT_MS);
        return watch;
    }

    private void closePc(final boolean dropQueued) {
        final Watch pc = mPc;
        mPc = null;
        mTakingFor = null;
        if (dropQueued) {
            mOffers.clear();
        }
        mMids.clear();
        detachVideo();
        mAudio = null;
        mAudioMid = null;
        mAskedTurn = false;
        mStatsOn = false;
        // The generation bump makes any stats result still in flight land as stale.
        mStatsGeneration++;
        mMain.removeCallbacks(mStats);
        mLost = -1;
        mReceived = -1;
        mFreezes = -1;
        // Every receive fact is reset, and setPlaying(false) below reports the cleared state
        // unless it was already idle.
        mWeak = false;
        // The native peer is disposed only after the engine fields stop pointing at it, so
        // callbacks posted meanwhile fail the mPc identity check.
        if (pc != null) {
            pc.close();
        }
        setPlaying(false);
    }

    /**
     * Every drop of the live peer goes through here: the queue is cleared and LOST is reported,
     * even for a peer that never connected.
     */
    private void lost() {
        closePc(true);
        report(VoiceWatch.Report.LOST, null);
    }

    // CHOOSING: the listened stream's video goes to the renderer and its
    // audio gets the ramped gain; every other audio track is muted.
    private void pick() {
        VideoTrack video = null;
        String videoMid = null;
        AudioTrack audio = null;
        String audioMid = null;
        final Watch pc = mPc;
        // With no live peer or no target, nothing is selected, so everything is unbound below and
        // the muting loop is skipped.
        if (pc != null && !pc.done && mTargetU != null) {
            for (final Map.Entry<String, MediaStreamTrack> entry : pc.tracks.entrySet()) {
                final VoiceWire.WatchMid mid = mMids.get(entry.getKey());
                // A track is a candidate only when its mid is in the table with the target's u and
                // n and its kind matches; if several match, the last one met in the map wins.
                if (mid == null || !mid.u.equals(mTargetU) || mid.n != mTargetN) {
                    continue;
                }
                final MediaStreamTrack track = entry.getValue();
                if (mid.video && track instanceof VideoTrack) {
                    video = (VideoTrack) track;
                    videoMid = entry.getKey();
                } else if (!mid.video && track instanceof AudioTrack) {
                    audio = (AudioTrack) track;
                    audioMid = entry.getKey();
                }
            }
            // Mute every audio track that is not the listened one.
            for (final MediaStreamTrack track : pc.tracks.values()) {
                if (track instanceof AudioTrack && track != audio) {
                    try {
                        ((AudioTrack) track).setVolume(0);
                    } catch (final IllegalStateException ignored) {
                    }
                }
            }
        }
        // Video is rebound only when the track or mid changes, so repeated pick() calls do not
        // clear the renderer.
        if (video != mVideo || !Objects.equals(videoMid, mVideoMid)) {
            detachVideo();
            if (video != null) {
                try {
                    video.addSink(mRenderer);
                    mVideo = video;
                    mVideoMid = videoMid;
                } catch (final IllegalStateException e) {
                    mVideo = null;
                }
            }
        }
        // A new audio track takes the current ramp gain at once without restarting the ramp.
        if (audio != mAudio) {
            mAudio = audio;
            mAudioMid = audioMid;
            applyGain(mRamp.gain());
        }
        // Stats start or stop to match the new binding.
        syncStats();
    }

    private void detachVideo() {
        final VideoTrack video = mVideo;
        mVideo = null;
        mVideoMid = null;
        if (video == null) {
            return;
        }
        try {
            video.removeSink(mRenderer);
        } catch (final IllegalStateException ignored) {
        }
        // clear() drops any pending frame and makes the next drawn picture report again, even at
        // the same size.
        mRenderer.clear();
    }

    // PICTURES: real drawn sizes only, handled on the main thread. Playing
    // turns on with a drawn picture; facts are reported when the size or
    // playing changes, and playing clears with the picture itself.
    private void onPicture(final int width, final int height) {
        mMain.post(() -> {
            // A picture that lands after the peer closed or the video was unbound is ignored, so
            // it cannot turn playing back on.
            if (mPc == null || mVideo == null) {
                return;
            }
            // A repeat of 1280x720 while playing reports nothing, while the first picture after
            // playing turned off always reports.
            final boolean facts = width != mWidth || height != mHeight || !mPlaying;
            mWidth = width;
            mHeight = height;
            mPlaying = true;
            if (facts) {
                facts();
            }
        });
    }

    private void setPlaying(final boolean playing) {
        // Skips only when nothing would change: same state, and when turning off, a size already
        // at zero; turning off with a leftover 640x360 still reports so the size clears.
        if (mPlaying == playing && (playing || (mWidth == 0 && mHeight == 0))) {
            return;
        }
        mPlaying = playing;
        if (!playing) {
            mWidth = 0;
            mHeight = 0;
        }
        facts();
    }

    // WEAK: stats are polled only while a video is bound to a surface; loss
    // above LOSS_WEAK or a new freeze marks the stream weak.
    private void syncStats() {
        // Polling needs a peer, a surface and a bound video at once, and only a change in that
        // condition acts.
        final boolean on = mPc != null && mRenderer.hasSurface() && mVideo != null;
        if (on == mStatsOn) {
            return;
        }
        mStatsOn = on;
        mStatsGeneration++;
        mMain.removeCallbacks(mStats);
        if (on) {
            mMain.postDelayed(mStats, STATS_MS);
        }
    }

    private final Runnable mStats = new Runnable() {
        @Override
        public void run() {
            final Watch pc = mPc;
            // A stopped or stale poll ends the loop here without rescheduling.
            if (pc == null || pc.done || !mStatsOn) {
                return;
            }
            final int generation = mStatsGeneration;
            // Stats arrive on a WebRTC thread; inbound video counters are copied by mid there and
            // then judged on main.
            pc.pc.getStats(report -> {
                final Map<String, long[]> video = new HashMap<>();
                for (final RTCStats stat : report.getStatsMap().values()) {
                    // Only inbound video RTP entries with a string mid are kept, and a missing
                    // counter becomes -1.
                    if (!"inbound-rtp".equals(stat.getType())) {
                        continue;
                    }
                    final Map<String, Object> members = stat.getMembers();
                    final Object mid = str(members.get("mid"));
                    if ("video".equals(members.get("kind")) && mid != null) {
                        video.put((String) mid, new long[] {
                                num(members.get("packetsLost")), num(members.get("packetsReceived")),
                                num(members.get("freezeCount"))
                        });
                    }
                }
                mMain.post(() -> {
                    // A result is dropped if the peer changed or polling was stopped or restarted
                    // while it was pending, so one loop keeps running.
                    if (mPc != pc || !mStatsOn || generation != mStatsGeneration) {
                        return;
                    }
                    // Only the bound video's mid is judged, and a poll without it still schedules
                    // the next one.
                    final long[] counters = mVideoMid == null ? null : video.get(mVideoMid);
                    if (counters != null) {
                        look(counters[0], counters[1], counters[2]);
                    }
                    mMain.postDelayed(mStats, STATS_MS);
                });
            });
        }
    };

    private void look(final long lost, final long received, final long freezes) {
        // A sample without packetsReceived is skipped, and the earlier baseline is kept.
        if (received < 0) {
            return;
        }
        if (mReceived >= 0) {
            // Deltas are clamped at zero so a counter that goes backwards gives no negative rate;
            // previous 10 lost and 990 received, now 16 and 1084, gives 6 lost and 94 received, a
            // rate of 0.06, weak.
            final long deltaLost = Math.max(0, lost - mLost);
            final long total = deltaLost + Math.max(0, received - mReceived);
            final double rate = total > 0 ? (double) deltaLost / total : 0.0;
            // A freeze counts only when both samples carry freezeCount, loss alone can still mark
            // the stream weak, and weak clears after an interval with neither.
            final boolean weak = freezes >= 0 && mFreezes >= 0 && freezes > mFreezes
                    || rate > LOSS_WEAK;
            mLost = Math.max(0, lost);
            mReceived = received;
            mFreezes = freezes;
            // Facts go out only when weak flips.
            if (weak != mWeak) {
                mWeak = weak;
                facts();
            }
        } else {
            // First sample after opening or closing: it seeds the baseline and gives no verdict.
            mLost = Math.max(0, lost);
            mReceived = received;
            mFreezes = freezes;
        }
    }

    private static Object str(final Object value) {
        // A mid that is not a string is treated as absent.
        return value instanceof String ? value : null;
    }

    private static long num(final Object value) {
        // Anything that is not a number becomes -1, which look() treats as unknown for the
        // received and freeze counters.
        return value instanceof Number ? ((Number) value).longValue() : -1;
    }

    /** One peer connection. Observer callbacks arrive on a WebRTC thread;
     * they are posted to main, where identity is re-checked. */
    private final class Watch implements PeerConnection.Observer {

        final boolean withTurn;
        PeerConnection pc;
        /**
         * ufrag of the last offer applied; takeNext compares the next offer's ufrag with it to
         * choose between renegotiating and a new peer.
         */
        String ufrag;
        /**
         * Per-mid maps filled by took(): the transceiver, current track and receiver id; lostTrack
         * uses receivers to map a receiver id back to its mid.
         */
        final Map<String, RtpTransceiver> transceivers = new HashMap<>();
        final Map<String, MediaStreamTrack> tracks = new HashMap<>();
        final Map<String, String> receivers = new HashMap<>();
        /**
         * CONNECTED is reported once per peer; reconnects after a drop stay silent.
         */
        boolean connectedOnce;
        boolean done;
        /**
         * True while dropTimeout is pending, so a repeated DISCONNECTED does not push the deadline
         * back.
         */
        boolean dropping;
        final Runnable iceTimeout = new Runnable() {
            @Override
            public void run() {
                // A peer that is connected, closed or replaced ignores the timer.
                if (done || connected() || mPc != Watch.this) {
                    return;
                }
                // The first timeout on a peer without TURN asks for it; the ICE command that
                // answers replaces the list and loses this unconnected peer, so the next offer
                // opens with TURN.
                if (!mAskedTurn && !withTurn) {
                    mAskedTurn = true;
                    report(VoiceWatch.Report.NEED_TURN, null);
                } else {
                    lost();
                }
            }
        };
        final Runnable dropTimeout = new Runnable() {
            @Override
            public void run() {
                // A peer that reconnected in time is kept; otherwise it is lost.
                dropping = false;
                if (!done && mPc == Watch.this && !connected()) {
                    lost();
                }
            }
        };

        Watch(final boolean withTurn) {
            this.withTurn = withTurn;
        }

        boolean connected() {
            // Only the overall peer connection state counts here, not the ICE state.
            return pc.connectionState() == PeerConnection.PeerConnectionState.CONNECTED;
        }

        void close() {
            // A second call returns early, so dispose runs once.
            if (done) {
                return;
            }
            done = true;
            mMain.removeCallbacks(iceTimeout);
            mMain.removeCallbacks(dropTimeout);
            transceivers.clear();
            tracks.clear();
            receivers.clear();
            pc.dispose();
        }

        // Main thread: store a new or replacing track under its mid.
        void took(final String mid, final RtpTransceiver transceiver, final MediaStreamTrack track,
                  final String receiver) {
            if (done || mPc != this) {
                return;
            }
            transceivers.put(mid, transceiver);
            // A track that replaces another under the same mid unbinds the old one if it was
            // bound, so pick() can bind the new one.
            final MediaStreamTrack replaced = tracks.put(mid, track);
            receivers.put(mid, receiver);
            if (replaced == mVideo && replaced != track) {
                detachVideo();
            }
            if (replaced == mAudio && replaced != track) {
                mAudio = null;
            }
            pick();
        }

        void lostTrack(final String receiver) {
            if (done || mPc != this) {
                return;
            }
            String mid = null;
            // The loop keeps the last mid whose receiver id matches.
            for (final Map.Entry<String, String> entry : receivers.entrySet()) {
                if (entry.getValue().equals(receiver)) {
                    mid = entry.getKey();
                }
            }
            if (mid == null) {
                return;
            }
            final MediaStreamTrack track = tracks.remove(mid);
            receivers.remove(mid);
            transceivers.remove(mid);
            if (track == mVideo) {
                detachVideo();
            }
            if (track == mAudio) {
                mAudio = null;
            }
            pick();
        }

        void onState(final PeerConnection.PeerConnectionState state) {
            if (done || mPc != this) {
                return;
            }
            switch (state) {
                case CONNECTED:
                    mMain.removeCallbacks(iceTimeout);
                    mMain.removeCallbacks(dropTimeout);
                    dropping = false;
                    if (!connectedOnce) {
                        connectedOnce = true;
                        report(VoiceWatch.Report.CONNECTED, null);
                    }
                    break;
                case FAILED:
                    lost();
                    break;
                case DISCONNECTED:
                    // Only the first DISCONNECTED starts the timer; CONNECTED cancels it, and
                    // FAILED loses the peer at once.
                    if (!dropping) {
                        dropping = true;
                        mMain.postDelayed(dropTimeout, DROP_WAIT_MS);
                    }
                    break;
                default:
                    break;
            }
        }

        // WEBRTC CALLBACKS: a WebRTC thread; every state edge that matters
        // lands on the engine through the main thread.
        @Override
        public void onAddStream(final MediaStream stream) {
        }

        @Override
        public void onRemoveStream(final MediaStream stream) {
        }

        @Override
        public void onDataChannel(final DataChannel dc) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }

        @Override
        public void onIceCandidate(final IceCandidate c) {
        }

        @Override
        public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState s) {
        }

        @Override
        public void onIceConnectionReceivingChange(final boolean receiving) {
        }

        @Override
        public void onIceGatheringChange(final PeerConnection.IceGatheringState state) {
        }

        @Override
        public void onSignalingChange(final PeerConnection.SignalingState state) {
        }

        @Override
        public void onConnectionChange(final PeerConnection.PeerConnectionState state) {
            // Only connection-state changes are acted on; the other observer calls above do
            // nothing, so local candidates are never sent.
            mMain.post(() -> onState(state));
        }

        @Override
        public void onTrack(final RtpTransceiver t) {
            // Everything needed is read on the WebRTC thread, and a track missing its mid, track
            // or receiver id is skipped.
            final String mid = t.getMid();
            final RtpReceiver receiver = t.getReceiver();
            final MediaStreamTrack track = receiver == null ? null : receiver.track();
            final String receiverId = receiver == null ? null : receiver.id();
            if (mid == null || track == null || receiverId == null) {
                return;
            }
            mMain.post(() -> took(mid, t, track, receiverId));
        }

        @Override
        public void onRemoveTrack(final RtpReceiver receiver) {
            // The id is read before posting, and it is matched to a mid on main in lostTrack.
            final String id = receiver.id();
            mMain.post(() -> lostTrack(id));
        }
    }

    /** Observer that logs failures and ignores the rest. */
    private abstract static class Sdp implements SdpObserver {
        /**
         * Empty defaults let each anonymous observer override only its own step; overriding
         * failures call super first so the warning is still logged.
         */
        @Override
        public void onCreateSuccess(final SessionDescription description) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(final String error) {
            Log.w(TAG, "a description could not be made");
        }

        @Override
        public void onSetFailure(final String error) {
            Log.w(TAG, "a description could not be applied");
        }
    }
}
