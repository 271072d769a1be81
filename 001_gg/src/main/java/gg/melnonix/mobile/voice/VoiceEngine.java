/*
 * Runs the audio side of a voice call over WebRTC. run() takes commands, and join() builds a fresh
 * Call around one peer connection that offers or answers; the Call then reports connected, lost or
 * needing a relay through Listener. All engine state is handled on the main looper, and WebRTC,
 * stats and recording callbacks post there first. A Call checks done and mCall == this, so a
 * replaced call's late callbacks do nothing. Remote tracks are kept per mid and set by
 * applyPerson, while meter sinks and a stats poll feed onSpeaking and onQuality.
 */
package gg.melnonix.mobile.voice;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.AudioTrackSink;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * The media side of a voice call: one WebRTC peer connection at a time, driven by
 * VoiceMachine commands and reporting back through a {@link Listener}.
 *
 * All of its state lives on the main looper. The WebRTC and recording callbacks run on other
 * threads and post to the main looper before they look at anything, apart from the volatile
 * loudness stamps.
 */
public final class VoiceEngine {

    /**
     * Callbacks from the engine, each made either from run() and its helpers or from a runnable
     * posted to the main looper.
     */
    public interface Listener {

        /** Here is the offer to send, with the mid of our outgoing audio. */
        void onOffer(@Nullable String sdp, @Nullable String mid);

        /** Here is our answer to their offer. */
        void onAnswer(@Nullable String sdp);

        /** The call connected. Each new call reports this once. */
        void onConnected();

        /** We could not connect without a relay server. */
        void onNeedTurn();

        /** The call was up, or had the relay to try, and is gone now. */
        void onLost();

        /**
         * OK or DENIED on each join from the permission check, and MISSING whenever the audio
         * device module reports a recording init, start or runtime error.
         */
        void onMic(VoiceMachine.Mic mic);

        /** The microphone was loud, reported at most once every SPOKE_EVERY_MS. */
        void onSpoke();

        /** A quality grade. */
        void onQuality(int quality);

        /**
         * Sorted person ids whose remote audio was loud within SPEAKING_TAIL_MS, and whether we
         * were. It is sent only when either changes, and once with an empty list when meters turn
         * off.
         */
        void onSpeaking(List<String> people, boolean me);
    }

    private static final String TAG = "ProjectsVoice";

    /**
     * Period of the speaking meter tick, so a change in who speaks shows up roughly this late.
     */
    private static final long METERS_MS = 120L;

    /** How long a loud moment keeps someone marked as speaking, and how loud it has to be. */
    private static final long SPEAKING_TAIL_MS = 300L;
    /**
     * Threshold on the RMS from rms(), where full scale is 1.0; a chunk must be strictly above it
     * to count as loud.
     */
    private static final double SPEAKING_RMS = 0.0056;

    /** The least time between two onSpoke reports. */
    private static final long SPOKE_EVERY_MS = 5_000L;

    /**
     * Period of the stats poll. The next poll is posted only after the previous report is graded,
     * so polls never overlap.
     */
    private static final long STATS_MS = 2_000L;
    /**
     * Always the first ICE server of each Call, ahead of any relay server.
     */
    private static final String STUN = "stun:stun.cloudflare.com:3478";

    /**
     * How long watch() waits for the first connect before connectTimeout ends the call.
     */
    private static final long CONNECT_MS = 5_000L;

    /** A disconnect that has not healed by then ends the call. */
    private static final long LOST_MS = 3_000L;

    /**
     * Process-wide, so PeerConnectionFactory.initialize runs once even across engine instances or
     * open/close cycles.
     */
    private static boolean sInitialized;

    /**
     * Every post, timeout and tick goes through this one handler, so removeCallbacks here cancels
     * it.
     */
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final Context mContext;
    private final Listener mListener;
    private final VoiceSoundPlayer mSounds;

    /**
     * Null until open() and after close(); join() does nothing while it is null.
     */
    private PeerConnectionFactory mFactory;
    /**
     * Handed to the video decoder factory and shared through watchEgl().
     */
    @Nullable private VoiceWatchEngine.Egl mEgl;
    /**
     * Audio device module carrying the echo and noise settings and the microphone sample tap.
     */
    private JavaAudioDeviceModule mAdm;

    /** The relay server, if one was ordered. Kept for every call until leave. */
    @Nullable private VoiceWire.Ice mIce;

    /** The live call, or null. Replaced whole by every join. */
    @Nullable private Call mCall;

    /**
     * Target Opus bitrate in kbps, used both to tune SDP and to cap the sender; 24 becomes 24000
     * bps.
     */
    private int mKbps = 24;
    /**
     * While set, every remote track is disabled and only sounds that VoiceSounds allows while deaf
     * are played.
     */
    private boolean mDeaf;
    /**
     * Whether our track sends; it also gates the speaking flag for ourselves in the meter tick.
     */
    private boolean mTalk;
    /**
     * Source and local track outlive a single call; each join reuses them until leave disposes
     * them.
     */
    @Nullable private AudioSource mSource;
    @Nullable private AudioTrack mLocal;

    /**
     * People by id from the last PEOPLE command, read by applyPerson for silence and volume.
     */
    private final Map<String, VoiceMachine.EnginePerson> mPeople = new HashMap<>();
    private final VoiceMids mMids = new VoiceMids();

    /** The remote audio there is to hear, keyed to the mid it arrived on. */
    private final Map<String, AudioTrack> mTracks = new HashMap<>();

    /**
     * Whether Level sinks are attached and the meter tick chain runs.
     */
    private boolean mMeters;
    /**
     * One Level per mid whose track has that sink attached.
     */
    private final Map<String, Level> mLevels = new HashMap<>();
    /**
     * Last reported speaking list and own flag, so onSpeaking fires only on a change.
     */
    private List<String> mSpeakingSaid = Collections.emptyList();
    private boolean mMeSaid;

    /** Written on the recording thread and read on the main one. */
    private volatile long mMeLoudAt;
    /**
     * When onSpoke was last posted, used for the SPOKE_EVERY_MS spacing; starting at 0, the first
     * loud chunk reports at once.
     */
    private volatile long mSpokeSaidAt;

    private final VoiceQuality.Tracker mQuality = new VoiceQuality.Tracker();
    /**
     * Previous stats sample for grading; null after a join or leave.
     */
    private VoiceQuality.Raw mLastStats;

    public VoiceEngine(Context context, Listener listener) {
        // The application context is held, not the one passed in.
        mContext = context.getApplicationContext();
        mListener = listener;
        mSounds = new VoiceSoundPlayer();
    }

    /** Builds WebRTC, unless it is built already. */
    public void open() {
        // Repeated calls do nothing while a factory exists; after close() the next call builds
        // everything again.
        if (mFactory != null) {
            return;
        }

        if (!sInitialized) {
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(mContext)
                    .setEnableInternalTracer(false)
                    .createInitializationOptions());
            sInitialized = true;
        }

        // Each recorded chunk goes to onMicSamples on the recording thread, and every recording
        // error becomes a posted MISSING report.
        mAdm = JavaAudioDeviceModule.builder(mContext)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .setUseStereoOutput(true)
            .setStopRecordingOnMute(true)
            .setAudioAttributes(
                new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build())
            .setSamplesReadyCallback(this::onMicSamples)
            .setAudioRecordErrorCallback(new JavaAudioDeviceModule.AudioRecordErrorCallback() {
                @Override public void onWebRtcAudioRecordInitError(String detail) { micMissing(); }

                @Override
                public void onWebRtcAudioRecordStartError(
                    JavaAudioDeviceModule.AudioRecordStartErrorCode code, String detail) {
                    micMissing();
                }

                @Override public void onWebRtcAudioRecordError(String detail) { micMissing(); }
            })
            .createAudioDeviceModule();

        // The Egl is created first because the video decoder factory is built from it.
        mEgl = new VoiceWatchEngine.Egl();
        mFactory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(mAdm)
            .setVideoDecoderFactory(new VoiceWatchEngine.Decoders(mEgl))
            .createPeerConnectionFactory();
    }

    /**
     * Ends any call and its sounds, then disposes the factory before the Egl and audio module it
     * was built with.
     */
    public void close() {
        leave();
        mSounds.release();

        if (mFactory != null) {
            mFactory.dispose();
            mFactory = null;
        }

        if (mEgl != null) {
            mEgl.release();
            mEgl = null;
        }

        if (mAdm != null) {
            mAdm.release();
            mAdm = null;
        }
    }

    /**
     * Package-level access to the factory, null outside open() and close().
     */
    PeerConnectionFactory factory() {
        return mFactory;
    }

    @Nullable
    VoiceWatchEngine.Egl watchEgl() {
        return mEgl;
    }

    // ------------------------------------------------------------------ commands

    public void run(VoiceMachine.Command command) {
        // Runs one command on the main looper. Each case records its state first and then pushes
        // it into the live call or the tracks, so a setting made with no call is picked up at the
        // next join.
        switch (command.kind) {
            case CONFIGURE:
                // The new bitrate reaches SDP only at the next tune(), but the sender cap applies
                // now.
                mKbps = command.kbps;

                if (mCall != null) {
                    mCall.capBitrate();
                }
                break;

            case JOIN:
                join();
                break;

            case OFFER:
                // An offer without SDP changes nothing, not even the mid assignment.
                if (command.sdp == null) {
                    break;
                }
                // Reassign the mids to people and reapply that to the tracks already here.
                for (String mid : mMids.assign(command.mids)) {
                    // Only returned mids that already carry a track are reapplied here; the others
                    // get applyPerson when onTrack delivers their track.
                    AudioTrack track = mTracks.get(mid);
                    if (track != null) {
                        applyPerson(mid, track);
                    }
                }
                // Mids are reassigned before the offer is applied, so tracks arriving from this
                // offer find their people set.
                if (mCall != null) {
                    mCall.applyOffer(command.sdp);
                }
                break;

            case ANSWER:
                // An answer with no call or no SDP is dropped.
                if (mCall != null && command.sdp != null) {
                    mCall.applyAnswer(command.sdp);
                }
                break;

            case ICE:
                // A relay server arrived, so start the call over with it.
                mIce = command.ice;
                // join() drops the current call and its tracks but keeps the local track, which is
                // reused for the restart.
                join();
                break;

            case DEAF:
                mDeaf = command.on;
                // Turning deafness on stops a looping sound at once; turning it off does not
                // restart it.
                if (command.on) {
                    mSounds.stopLoop();
                }

                // Every track is reapplied because applyPerson folds mDeaf into each track's
                // enabled state.
                for (Map.Entry<String, AudioTrack> entry : mTracks.entrySet()) {
                    applyPerson(entry.getKey(), entry.getValue());
                }
                break;

            case TALK:
                mTalk = command.on;
                // With no track yet, join() picks up mTalk when it creates one.
                if (mLocal != null) {
                    mLocal.setEnabled(command.on);
                }
                break;

            case METERS:
                meters(command.on);
                break;

            case PEOPLE:
                // The list replaces the old one whole; a person missing from it leaves their
                // tracks disabled by applyPerson.
                mPeople.clear();
                for (VoiceMachine.EnginePerson p : command.people) {
                    mPeople.put(p.id, p);
                }

                for (Map.Entry<String, AudioTrack> entry : mTracks.entrySet()) {
                    applyPerson(entry.getKey(), entry.getValue());
                }
                break;

            case SOUND:
                // STOP only ends the loop; any other sound plays unless deaf, except sounds
                // VoiceSounds lets through while deaf.
                if (command.sound == VoiceMachine.Sound.STOP) {
                    mSounds.stopLoop();
                } else if (command.sound != null && (!mDeaf || VoiceSounds.playsWhileDeaf(command.sound))) {
                    mSounds.play(command.sound);
                }
                break;

            case LEAVE:
                leave();
                break;
        }
    }

    /**
     * Starts a fresh call. The previous Call and every remote track go first, the permission is
     * reported, the local track is made on first use, and the new Call sends its offer.
     */
    private void join() {
        if (mFactory == null) {
            return;
        }

        closeCall();
        // Cleared so the first stats poll of the new call grades with no previous sample.
        mLastStats = null;

        boolean mic = ContextCompat.checkSelfPermission(
            mContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        mListener.onMic(mic ? VoiceMachine.Mic.OK : VoiceMachine.Mic.DENIED);

        // Without the permission the call still goes ahead, only without our audio.
        if (mic && mLocal == null) {
            // Constraints for the local source, in addition to the hardware echo canceler and
            // noise suppressor chosen in open().
            MediaConstraints audio = new MediaConstraints();
            audio.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
            audio.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
            audio.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
            audio.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));

            mSource = mFactory.createAudioSource(audio);
            mLocal = mFactory.createAudioTrack("m", mSource);
            // Starts enabled only if TALK was last set on, so joining sends no audio while talk is
            // off.
            mLocal.setEnabled(mTalk);
        }

        // A denied permission passes no track even if one is left from before, so the Call gets no
        // transceiver and offer() reports null.
        mCall = new Call(mFactory, mic ? mLocal : null, mIce);
        mCall.offer();
    }

    /**
     * Ends the call and also drops the relay, the local track, the people and the quality history,
     * unlike join, which keeps the local track and relay.
     */
    private void leave() {
        closeCall();
        mIce = null;
        mSounds.stopLoop();
        // Meters off also reports an empty speaking list if anything had been reported.
        meters(false);

        if (mLocal != null) {
            mLocal.dispose();
            mLocal = null;
        }
        if (mSource != null) {
            mSource.dispose();
            mSource = null;
        }

        mPeople.clear();
        mQuality.reset();
        mLastStats = null;
    }

    private void closeCall() {
        // The live call is detached first, so its late callbacks see mCall != call and stop. Sinks
        // come off the tracks before mTracks is cleared, because removeSink finds each Level
        // through mTracks.
        Call call = mCall;
        mCall = null;

        for (AudioTrack track : mTracks.values()) {
            removeSink(track);
        }

        mTracks.clear();
        mLevels.clear();
        mMids.clear();

        // Stops the stats poll; a report already in flight is dropped by its mCall check.
        mMain.removeCallbacks(mStats);
        if (call != null) {
            call.close();
        }
    }

    // ------------------------------------------------------------------ per person

    private void applyPerson(String mid, AudioTrack track) {
        // A track is enabled only when we are not deaf, its mid maps to a known person, that
        // person is not silent and VoiceMids counts the mid as current. Volume goes from percent
        // to gain: 100 gives 1.0, 50 gives 0.5, and negatives clamp to 0; with no person the
        // volume is left as it was.
        String id = mMids.personOf(mid);
        VoiceMachine.EnginePerson p = id == null ? null : mPeople.get(id);

        boolean on = !mDeaf && p != null && !p.silent && mMids.current(mid);

        try {
            track.setEnabled(on);
            if (p != null) {
                track.setVolume(Math.max(0, p.volume) / 100.0);
            }
        } catch (IllegalStateException ignored) {
            // The track went away underneath us.
        }
    }

    private void micMissing() {
        // Called on the audio thread, so the report is posted to the main looper.
        mMain.post(() -> mListener.onMic(VoiceMachine.Mic.MISSING));
    }


    // ------------------------------------------------------------------ meters

    /**
     * Whether to measure who is speaking. Only on when asked for, because every remote track
     * then costs a sink callback.
     */
    private void meters(boolean on) {
        // Repeating the current value does nothing, so sinks are not added twice and an empty
        // report is sent only once.
        if (mMeters == on) {
            return;
        }
        mMeters = on;

        // Cancels any pending tick before rescheduling, so only one tick chain runs.
        mMain.removeCallbacks(mMeterTick);

        for (Map.Entry<String, AudioTrack> entry : mTracks.entrySet()) {
            if (on) {
                addSink(entry.getKey(), entry.getValue());
            } else {
                removeSink(entry.getValue());
            }
        }

        if (on) {
            mMain.postDelayed(mMeterTick, METERS_MS);
            return;
        }

        // Off, so report nobody speaking.
        mLevels.clear();
        // Reports only if something had been said, so switching meters off while nobody speaks
        // sends nothing.
        if (!mSpeakingSaid.isEmpty() || mMeSaid) {
            mSpeakingSaid = Collections.emptyList();
            mMeSaid = false;
            mListener.onSpeaking(mSpeakingSaid, false);
        }
    }

    private void addSink(String mid, AudioTrack track) {
        // One sink per mid. The entry is put before the track is asked, and taken out again if the
        // track throws because it is gone.
        if (mLevels.containsKey(mid)) {
            return;
        }
        Level level = new Level(mid);
        mLevels.put(mid, level);
        try {
            track.addSink(level);
        } catch (IllegalStateException ignored) {
            mLevels.remove(mid);
        }
    }

    private void removeSink(AudioTrack track) {
        // The track is matched by identity in mTracks to find its mid and Level, so this must run
        // while the track is still listed; a track not listed keeps any sink it has.
        for (Map.Entry<String, AudioTrack> entry : mTracks.entrySet()) {
            if (entry.getValue() != track) {
                continue;
            }

            Level level = mLevels.remove(entry.getKey());
            if (level != null) {
                try {
                    track.removeSink(level);
                } catch (IllegalStateException ignored) {}
            }
            return;
        }
    }

    /**
     * Runs on the recording thread, not the main one, so it only writes the volatile stamps and
     * posts the report to the main looper.
     */
    private void onMicSamples(JavaAudioDeviceModule.AudioSamples samples) {
        byte[] data = samples.getData();
        // Skips anything that is not 16-bit PCM and any chunk shorter than one sample.
        if (data == null || data.length < 2 || samples.getAudioFormat() != AudioFormat.ENCODING_PCM_16BIT) {
            return;
        }

        // Byte count over two is the sample count across all channels, so 960 bytes gives 480
        // samples.
        if (rms(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN), data.length / 2) <= SPEAKING_RMS) {
            return;
        }

        long now = SystemClock.elapsedRealtime();
        // Stamped on every loud chunk for the meter tick, even when onSpoke is not sent.
        mMeLoudAt = now;

        // With now 12000 and the last report at 9000, 3000 < 5000 and nothing is sent; at 14000 it
        // is. Only the recording thread reads and writes this stamp.
        if (now - mSpokeSaidAt < SPOKE_EVERY_MS) {
            return;
        }

        mSpokeSaidAt = now;
        mMain.post(mListener::onSpoke);
    }

    /** The RMS of up to {@code samples} 16-bit samples, for remote tracks and the microphone alike. */
    static double rms(ByteBuffer in, int samples) {
        // Reads from the buffer's position and advances it, taking the smaller of the requested
        // count and the whole shorts left. Samples are scaled by 32768, so 16384 and -16384 give
        // 0.5 each, squares of 0.25, a mean of 0.25 and an RMS of 0.5. Empty or one-byte input
        // gives 0.
        int n = Math.min(samples, in.remaining() / 2);
        if (n <= 0) {
            return 0.0;
        }

        double sum = 0.0;
        for (int i = 0; i < n; i++) {
            double s = in.getShort() / 32768.0;
            sum += s * s;
        }
        return Math.sqrt(sum / n);
    }

    /**
     * Every METERS_MS while meters are on, collects the person ids of current mids that were loud
     * within SPEAKING_TAIL_MS, once per person even across several mids. The ids are sorted so
     * equal sets compare equal, and the list is reported only on a change before the tick
     * reschedules itself.
     */
    private final Runnable mMeterTick = new Runnable() {
        @Override
        public void run() {
            // A tick left over after meters were switched off ends the chain here.
            if (!mMeters) {
                return;
            }

            long now = SystemClock.elapsedRealtime();
            List<String> alive = new ArrayList<>();

            for (Level level : mLevels.values()) {
                String id = mMids.personOf(level.mid);
                if (id != null && mMids.current(level.mid)
                    && now - level.loudAt <= SPEAKING_TAIL_MS && !alive.contains(id)) {
                    alive.add(id);
                }
            }
            Collections.sort(alive);

            // With now 10000 and mMeLoudAt 9800, 200 <= 300 counts as speaking; at 9650 it does
            // not, and never while talk is off.
            boolean me = mTalk && now - mMeLoudAt <= SPEAKING_TAIL_MS;
            if (!alive.equals(mSpeakingSaid) || me != mMeSaid) {
                mSpeakingSaid = alive;
                mMeSaid = me;
                mListener.onSpeaking(mSpeakingSaid, me);
            }

            mMain.postDelayed(this, METERS_MS);
        }
    };

    // ------------------------------------------------------------------ stats

    private final Runnable mStats = new Runnable() {
        @Override
        public void run() {
            // Reads the live call's report on a WebRTC thread and folds every stat into one Raw
            // through VoiceQuality.read. Grading happens back on the main looper and is dropped if
            // the call changed meanwhile; only then is the next poll posted, so a dropped report
            // ends the chain until watch() starts it again.
            final Call call = mCall;
            if (call == null) {
                return;
            }

            call.pc.getStats(report -> {
                VoiceQuality.Raw raw = new VoiceQuality.Raw();
                for (RTCStats stat : report.getStatsMap().values()) {
                    // The id is put into a new map alongside the members, so read() sees it as one
                    // more member.
                    Map<String, Object> members = new HashMap<>(stat.getMembers());
                    members.put("id", stat.getId());
                    VoiceQuality.read(raw, stat.getType(), members);
                }

                mMain.post(() -> {
                    if (mCall != call) {
                        return;
                    }
                    // The grade compares against the previous sample, which is null on the first
                    // poll after a join or leave.
                    int grade = VoiceQuality.grade(mLastStats, raw);
                    mLastStats = raw;
                    // The listener hears the Tracker's quality only when push returns true.
                    if (mQuality.push(grade)) {
                        mListener.onQuality(mQuality.quality);
                    }
                    mMain.postDelayed(mStats, STATS_MS);
                });
            });
        }
    };

    // ================================================================== Call

    private final class Call implements PeerConnection.Observer {

        /**
         * Whether a relay server was given; it decides whether a failure before connecting means
         * onLost or onNeedTurn.
         */
        boolean withTurn;
        /**
         * Null if the factory could not create it, in which case no transceiver is added.
         */
        final PeerConnection pc;

        /**
         * Null when we have no audio to send; offer() then reports a null offer.
         */
        @Nullable final RtpTransceiver transceiver;
        @Nullable final RtpSender sender;

        /**
         * Marks the first CONNECTED, after which a failure means lost; interrupted marks a pending
         * lostTimeout after a disconnect.
         */
        boolean wasConnected;
        boolean interrupted;

        /** Set once both descriptions are in and the call is being watched. */
        boolean answered;
        /**
         * Set by close(); every posted step checks it, so nothing acts after the peer connection
         * is disposed.
         */
        boolean done;

        /**
         * Fires CONNECT_MS after watch() if nothing has connected: needTurn without a relay, lost
         * with one.
         */
        private final Runnable connectTimeout = () -> {
            if (!done && !wasConnected) {
                finish(withTurn ? "lost" : "needTurn");
            }
        };

        /**
         * Fires LOST_MS after a disconnect; a reconnect in between cancels it, and it also checks
         * the live state itself.
         */
        private final Runnable lostTimeout = () -> {
            if (!done && !connected()) {
                finish("lost");
            }
        };

        Call(PeerConnectionFactory factory, @Nullable AudioTrack audio,
             @Nullable VoiceWire.Ice ice) {
            // The STUN server comes first, then the relay with its credentials when one was
            // ordered.
            List<PeerConnection.IceServer> servers = new ArrayList<>();
            servers.add(PeerConnection.IceServer.builder(STUN).createIceServer());

            if (ice != null) {
                servers.add(PeerConnection.IceServer.builder(ice.urls)
                    .setUsername(ice.username)
                    .setPassword(ice.credential)
                    .createIceServer());
            }
            this.withTurn = ice != null;

            PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(servers);
            // One bundled transport with RTCP muxed, unified-plan transceivers, and candidates
            // gathered once.
            config.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
            config.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
            config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            config.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE;

            pc = factory.createPeerConnection(config, this);

            // Our own audio only goes out; remote audio arrives on transceivers of their offers.
            transceiver = (audio == null || pc == null) ? null : pc.addTransceiver(audio,
                new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY));
            sender = transceiver == null ? null : transceiver.getSender();
        }

        boolean connected() {
            return pc.connectionState() == PeerConnection.PeerConnectionState.CONNECTED;
        }

        // ---------------------------------------------------------- negotiation

        void offer() {
            if (sender == null || transceiver == null) {
                // Without our audio there is nothing to offer, so the listener gets a null offer
                // and mid.
                mListener.onOffer(null, null);
                return;
            }

            // Create, set local, then post from the main looper the description read back after
            // setting, with the mid the transceiver got; a failure at either step ends the call as
            // lost.
            pc.createOffer(new Sdp() {
                @Override
                public void onCreateSuccess(SessionDescription description) {
                    pc.setLocalDescription(new Sdp() {
                        @Override
                        public void onSetSuccess() {
                            mMain.post(() -> {
                                if (done) {
                                    return;
                                }

                                String mid = transceiver == null ? null : transceiver.getMid();
                                SessionDescription local = pc.getLocalDescription();
                                mListener.onOffer(local != null ? local.description : null, mid);
                            });
                        }

                        @Override
                        public void onSetFailure(String detail) {
                            super.onSetFailure(detail);
                            mMain.post(() -> finish("lost"));
                        }
                    }, description);
                }

                @Override
                public void onCreateFailure(String error) {
                    super.onCreateFailure(error);
                    mMain.post(() -> finish("lost"));
                }
            }, new MediaConstraints());
        }

        void applyAnswer(String sdp) {
            // Only an answer to our own pending offer applies. It is tuned to the current bitrate
            // before being set; once set, the sender cap is applied and watch() starts the timers
            // and stats.
            if (done || pc.signalingState() != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
                // Only an answer to our own pending offer applies.
                return;
            }
            pc.setRemoteDescription(new Sdp() {
                @Override
                public void onSetSuccess() {
                    mMain.post(() -> {
                        if (done) {
                            return;
                        }
                        capBitrate();
                        watch();
                    });
                }

                @Override
                public void onSetFailure(String detail) {
                    super.onSetFailure(detail);
                    mMain.post(() -> finish("lost"));
                }
            }, new SessionDescription(SessionDescription.Type.ANSWER, tune(sdp)));
        }

        void applyOffer(String sdp) {
            // Applies a remote offer only from STABLE, with no offer of ours pending. The chain is
            // set remote, create answer, set local, then watch and send the answer from the main
            // looper.
            if (done || pc.signalingState() != PeerConnection.SignalingState.STABLE) {
                return;
            }
            pc.setRemoteDescription(new Sdp() {
                @Override
                public void onSetSuccess() {
                    pc.createAnswer(new Sdp() {
                        @Override
                        public void onCreateSuccess(SessionDescription description) {
                            pc.setLocalDescription(new Sdp() {
                                @Override
                                public void onSetSuccess() {
                                    mMain.post(() -> {
                                        if (done) {
                                            return;
                                        }
                                        watch();

                                        SessionDescription local = pc.getLocalDescription();
                                        if (local != null) {
                                            mListener.onAnswer(local.description);
                                        }
                                    });
                                }
                            }, description);
                        }
                    }, new MediaConstraints());
                }
            }, new SessionDescription(SessionDescription.Type.OFFER, tune(sdp)));
        }

        private String tune(String sdp) {
            // The bitrate is passed in bps, so 24 kbps becomes 24000, along with two flags for
            // VoiceSdp.
            return VoiceSdp.tuneOpus(sdp, mKbps * 1000, true, true);
        }

        void capBitrate() {
            // Sets maxBitrateBps on each encoding of our sender; there is nothing to cap without a
            // sender or encodings, and a runtime error is logged while the call goes on.
            if (sender == null || done) {
                return;
            }

            try {
                RtpParameters parameters = sender.getParameters();
                if (parameters.encodings.isEmpty()) {
                    // Cannot cap what is not there.
                    return;
                }

                for (RtpParameters.Encoding encoding : parameters.encodings) {
                    encoding.maxBitrateBps = mKbps * 1000;
                }

                sender.setParameters(parameters);
            } catch (RuntimeException e) {
                // A call that is up beats one that ends over a bitrate cap.
                Log.i(TAG, "bitrate cap not set: " + e.getClass().getSimpleName());
            }
        }

        /** Both descriptions are in, so the call is being watched from here on. */
        void watch() {
            // Runs once per Call. It restarts the stats poll, then reports the connect at once if
            // the state is already CONNECTED, or else arms connectTimeout.
            if (answered || done) {
                return;
            }
            answered = true;
            mMain.removeCallbacks(mStats);
            mMain.postDelayed(mStats, STATS_MS);

            if (connected()) {
                onState(PeerConnection.PeerConnectionState.CONNECTED);
                return;
            }

            mMain.postDelayed(connectTimeout, CONNECT_MS);
        }

        void onState(PeerConnection.PeerConnectionState state) {
            // CONNECTED cancels both timeouts, reports onConnected only the first time, and clears
            // interrupted. FAILED ends the call: lost once connected or with a relay, needTurn
            // otherwise. Only the first DISCONNECTED after connecting arms lostTimeout, and later
            // ones wait on it.
            if (done) {
                return;
            }

            if (state == PeerConnection.PeerConnectionState.CONNECTED) {
                mMain.removeCallbacks(connectTimeout);
                mMain.removeCallbacks(lostTimeout);

                if (!wasConnected) {
                    wasConnected = true;
                    mListener.onConnected();
                } else if (interrupted) {
                    interrupted = false;
                }
                return;
            }

            if (state == PeerConnection.PeerConnectionState.FAILED) {
                finish(wasConnected || withTurn ? "lost" : "needTurn");
                return;
            }

            // Disconnected can heal on its own. If it has not by LOST_MS, the call is over.
            if (state == PeerConnection.PeerConnectionState.DISCONNECTED
                && wasConnected && !interrupted) {
                interrupted = true;
                mMain.postDelayed(lostTimeout, LOST_MS);
            }
        }

        void finish(String reason) {
            // Ends this call once and tells the listener why: "lost" gives onLost and any other
            // reason gives onNeedTurn.
            if (done) {
                return;
            }

            if (mCall == this) {
                // The live call, so the engine's tracks and meters go with it.
                closeCall();
            } else {
                // A call that was already replaced only closes itself and leaves the engine's
                // tracks alone.
                close();
            }

            if ("lost".equals(reason)) {
                mListener.onLost();
            } else {
                mListener.onNeedTurn();
            }
        }

        void close() {
            if (done) {
                return;
            }
            // Set before disposing, so posted work queued by this call returns early.
            done = true;

            mMain.removeCallbacks(connectTimeout);
            mMain.removeCallbacks(lostTimeout);
            pc.dispose();
        }

        // ---------------------------------------------------------- observer

        @Override
        public void onConnectionChange(PeerConnection.PeerConnectionState state) {
            // Observer callbacks arrive on a WebRTC thread, so the state is handled after a post.
            mMain.post(() -> onState(state));
        }

        @Override
        public void onTrack(RtpTransceiver transceiver) {
            String mid = transceiver.getMid();
            MediaStreamTrack track = transceiver.getReceiver().track();
            // Only audio that has a mid is kept.
            if (mid == null || !(track instanceof AudioTrack)) {
                return;
            }

            mMain.post(() -> {
                // A track from a finished or replaced call is ignored.
                if (done || mCall != this) {
                    return;
                }

                AudioTrack audio = (AudioTrack) track;
                AudioTrack previous = mTracks.get(mid);
                if (previous != null && previous != audio) {
                    // The mid now carries new audio; take the meter off the old track while it
                    // is still listed.
                    removeSink(previous);
                }
                mTracks.put(mid, audio);

                // Person settings apply at once, and a sink is added only while meters are on.
                applyPerson(mid, audio);
                if (mMeters) {
                    addSink(mid, audio);
                }
            });
        }

        @Override
        public void onRemoveTrack(RtpReceiver receiver) {
            MediaStreamTrack track = receiver.track();
            mMain.post(() -> {
                if (done || mCall != this) {
                    return;
                }
                // Removes every mid holding this track, matched by identity, iterating a copy
                // because entries are removed along the way.
                for (Map.Entry<String, AudioTrack> entry : new ArrayList<>(mTracks.entrySet())) {
                    if (entry.getValue() == track) {
                        removeSink(entry.getValue());
                        mTracks.remove(entry.getKey());
                    }
                }
            });
        }

        /**
         * These observer events are not acted on.
         */
        @Override public void onIceCandidate(IceCandidate candidate) {}
        @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {}
        @Override public void onIceConnectionReceivingChange(boolean receiving) {}
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {}
        @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
        @Override public void onDataChannel(DataChannel dataChannel) {}
        @Override public void onAddStream(MediaStream stream) {}
        @Override public void onRemoveStream(MediaStream stream) {}
        @Override public void onRenegotiationNeeded() {}
    }

    /**
     * SdpObserver with do-nothing successes and logged failures; callers override only the steps
     * they chain on, so a failure they do not override only logs.
     */
    private abstract static class Sdp implements SdpObserver {

        @Override public void onSetSuccess() {}

        @Override
        public void onCreateFailure(String error) {
            Log.w(TAG, "a description could not be made");
        }

        @Override
        public void onSetFailure(String error) {
            Log.w(TAG, "a description could not be applied");
        }
        @Override public void onCreateSuccess(SessionDescription description) {}
    }

    /** Remembers when one remote track was last loud. */
    private static final class Level implements AudioTrackSink {

        final String mid;
        /**
         * Written on the audio thread and read by the meter tick.
         */
        volatile long loudAt;

        Level(String mid) {
            this.mid = mid;
        }

        @Override
        public void onData(ByteBuffer data, int bitsPerSample, int sampleRate,
                           int channels, int frames, long timestamp) {
            // Only 16-bit audio with frames counts. Channels times frames is the sample count, so
            // 480 stereo frames give 960 samples, and the duplicate leaves the caller's buffer
            // position untouched.
            if (bitsPerSample != 16 || frames <= 0) {
                return;
            }
            if (rms(data.duplicate().order(ByteOrder.LITTLE_ENDIAN), frames * channels)
                > SPEAKING_RMS) {
                loudAt = SystemClock.elapsedRealtime();
            }
        }
    }
}
