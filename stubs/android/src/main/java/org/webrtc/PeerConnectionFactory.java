/* Stand-in for the native WebRTC library (org.webrtc), whose Android native code cannot load here: pure Java, called members only. */
package org.webrtc;

import android.content.Context;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.webrtc.audio.AudioDeviceModule;

/** Makes in-memory peer connections that share one signalling thread. */
public class PeerConnectionFactory {
    public static class InitializationOptions {
        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            public Builder setEnableInternalTracer(boolean enable) {
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Builder {
        private AudioDeviceModule audio;
        private VideoDecoderFactory decoders;

        public Builder setAudioDeviceModule(AudioDeviceModule audio) {
            this.audio = audio;
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory decoders) {
            this.decoders = decoders;
            return this;
        }

        /**
         * The audio module and decoder factory set on this builder are ignored here.
         */
        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory();
        }
    }

    private static int tracks;
    private final ExecutorService signaling = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "signaling_thread");
        t.setDaemon(true);
        return t;
    });

    /**
     * Empty here. Real WebRTC loads its native code in this call and throws when a factory is
     * built before it.
     */
    public static void initialize(InitializationOptions options) {
    }

    public static Builder builder() {
        return new Builder();
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        return new PeerConnection(signaling, observer);
    }

    public void dispose() {
        signaling.shutdown();
    }
}
