/* Stand-in for the native WebRTC library (org.webrtc), whose Android native code cannot load here: pure Java, called members only. */
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioAttributes;

/** The audio module: settings are kept; there is no device to record from or play to here. */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    public enum AudioRecordStartErrorCode { AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH }

    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String errorMessage);
        void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);
        void onWebRtcAudioRecordError(String errorMessage);
    }

    public interface SamplesReadyCallback {
        void onWebRtcAudioRecordSamplesReady(AudioSamples samples);
    }

    public static class AudioSamples {
        private final int audioFormat;
        private final int channelCount;
        private final int sampleRate;
        private final byte[] data;

        public AudioSamples(int audioFormat, int channelCount, int sampleRate, byte[] data) {
            this.audioFormat = audioFormat;
            this.channelCount = channelCount;
            this.sampleRate = sampleRate;
            this.data = data;
        }

        public int getAudioFormat() {
            return audioFormat;
        }

        public int getChannelCount() {
            return channelCount;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public byte[] getData() {
            return data;
        }
    }

    public static class Builder {
        private SamplesReadyCallback samples;
        private AudioRecordErrorCallback errors;
        private boolean stopRecordingOnMute;

        /**
         * This setter is ignored here, as are the noise suppressor, stereo output and audio
         * attributes setters below. Real WebRTC applies these choices when it sets up recording or
         * playback.
         */
        public Builder setUseHardwareAcousticEchoCanceler(boolean use) {
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean use) {
            return this;
        }

        public Builder setUseStereoOutput(boolean use) {
            return this;
        }

        /** Stops the recorder while the local track is muted. */
        public Builder setStopRecordingOnMute(boolean stop) {
            stopRecordingOnMute = stop;
            return this;
        }

        public Builder setAudioAttributes(AudioAttributes attributes) {
            return this;
        }

        public Builder setSamplesReadyCallback(SamplesReadyCallback callback) {
            samples = callback;
            return this;
        }

        public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback callback) {
            errors = callback;
            return this;
        }

        /**
         * The callbacks kept here are never called in this stub, since nothing records.
         */
        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(samples, errors, stopRecordingOnMute);
        }
    }

    private final SamplesReadyCallback samples;
    private final AudioRecordErrorCallback errors;
    private final boolean stopRecordingOnMute;

    JavaAudioDeviceModule(SamplesReadyCallback samples, AudioRecordErrorCallback errors, boolean stopRecordingOnMute) {
        this.samples = samples;
        this.errors = errors;
        this.stopRecordingOnMute = stopRecordingOnMute;
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    /**
     * Empty here. In real WebRTC, release frees the native audio module.
     */
    @Override
    public void release() {
    }
}
