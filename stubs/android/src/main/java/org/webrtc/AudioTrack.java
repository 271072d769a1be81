/* Stand-in for the native WebRTC library (org.webrtc), whose Android native code cannot load here: pure Java, called members only. */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An audio track; its sinks are fed through {@link #deliver}. */
public class AudioTrack extends MediaStreamTrack {
    private final List<AudioTrackSink> sinks = new CopyOnWriteArrayList<>();
    private double volume = 1;

    public AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }

    public double volume() {
        return volume;
    }

    public void addSink(AudioTrackSink sink) {
        if (sink != null && !sinks.contains(sink)) sinks.add(sink);
    }

    public void removeSink(AudioTrackSink sink) {
        sinks.remove(sink);
    }

    /** Hands 16-bit PCM to every sink, as the audio thread does. */
    public void deliver(java.nio.ByteBuffer pcm, int sampleRate, int channels, int frames) {
        for (AudioTrackSink sink : sinks) sink.onData(pcm, 16, sampleRate, channels, frames, System.currentTimeMillis());
    }
}
