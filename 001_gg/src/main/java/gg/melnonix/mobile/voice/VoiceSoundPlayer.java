package gg.melnonix.mobile.voice;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import java.util.EnumMap;
import java.util.Map;

/**
 * Short cues on the media stream.
 *
 * <p>One static track per cue, built on first use and kept, then rewound and
 * played again rather than torn down between plays.</p>
 */
final class VoiceSoundPlayer {
    /** Sample rate of every cue, mono. */
    private static final int RATE = 48_000;

    /**
     * Tracks stay cached until release(), loops included.
     */
    private final Map<VoiceMachine.Sound, AudioTrack> mTracks = new EnumMap<>(VoiceMachine.Sound.class);

    /** The looping cue that is playing, if any. */
    private AudioTrack mLoop;

    void play(VoiceMachine.Sound which) {
        AudioTrack track = track(which);
        if (track == null) {
            return;
        }
        try {
            // Only one loop plays at a time. Starting a different loop stops the current one.
            if (VoiceSounds.loops(which)) {
                // The same loop already playing is left alone rather than restarted.
                if (mLoop == track && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    // This loop is already playing.
                    return;
                }
                stopLoop();
                mLoop = track;
            }
            if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                // Restart from the top.
                track.stop();
            }
            // A static track is rewound to its start before every play.
            track.reloadStaticData();
            track.play();
        } catch (IllegalStateException e) {
            // The track is unusable; skip the cue.
        }
    }

    /**
     * Stops only the looping cue, and leaves the others alone.
     */
    void stopLoop() {
        AudioTrack track = mLoop;
        mLoop = null;
        if (track != null) {
            try {
                // The stopped loop stays in `mTracks`, and play() can start it again.
                track.pause();
                track.flush();
                track.stop();
            } catch (IllegalStateException ignored) {
            }
        }
    }

    void release() {
        stopLoop();
        for (AudioTrack track : mTracks.values()) {
            // stopLoop() runs first, and the map is cleared, so a later play() builds fresh
            // tracks.
            track.release();
        }
        mTracks.clear();
    }

    private AudioTrack track(VoiceMachine.Sound which) {
        AudioTrack existing = mTracks.get(which);
        if (existing != null) {
            return existing;
        }
        short[] pcm = VoiceSounds.render(which, RATE);
        // An empty cue gets no track and is not cached, so it is rendered again on every play.
        if (pcm.length == 0) {
            return null;
        }
        try {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            AudioFormat format = new AudioFormat.Builder()
                    .setSampleRate(RATE)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build();
            // These are 16-bit samples at two bytes each. Half a second at 48000 Hz is 24000
            // samples, or 48000 bytes.
            int bytes = pcm.length * 2;
            AudioTrack track;
            // AudioTrack.Builder needs API 23. Older devices use the constructor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                track = new AudioTrack.Builder()
                        .setAudioAttributes(attrs)
                        .setAudioFormat(format)
                        .setTransferMode(AudioTrack.MODE_STATIC)
                        .setBufferSizeInBytes(bytes)
                        .build();
            } else {
                track = new AudioTrack(attrs, format, bytes,
                        AudioTrack.MODE_STATIC, AudioManager.AUDIO_SESSION_ID_GENERATE);
            }
            track.write(pcm, 0, pcm.length);
            // Loop points are in frames, and a frame is one sample in mono. A count of -1 repeats
            // without end.
            if (VoiceSounds.loops(which)) {
                // a looping cue repeats the whole buffer until stopped
                track.setLoopPoints(0, pcm.length, -1);
            }
            mTracks.put(which, track);
            return track;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
