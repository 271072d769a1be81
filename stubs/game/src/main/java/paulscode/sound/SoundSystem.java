package paulscode.sound;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game's sound library (not served): no audio device here. It keeps what a
 * caller can ask back: loaded sounds, sources with their volume, pitch and playing state.
 */
public class SoundSystem {
    /** A source: its file, volume, pitch and whether it plays. */
    public static final class Source {
        public final String file;
        public float volume = 1.0F, pitch = 1.0F;
        public boolean playing;

        Source(String file) {
            this.file = file;
        }
    }

    private final Map<String, URL> loaded = new HashMap<String, URL>();
    private final Map<String, Source> sources = new HashMap<String, Source>();

    public void loadSound(URL url, String identifier) {
        loaded.put(identifier, url);
    }

    public void newSource(boolean priority, String name, URL url, String identifier, boolean loop,
            float x, float y, float z, int attenuation, float rolloff) {
        sources.put(name, new Source(identifier));
    }

    /** A one-shot sound (the game's effects). */
    public void quickPlay(String identifier, float volume, float pitch) {}

    public void play(String name) {
        Source source = sources.get(name);
        if (source != null) source.playing = true;
    }

    public void stop(String name) {
        Source source = sources.get(name);
        if (source != null) source.playing = false;
    }

    public void removeSource(String name) {
        sources.remove(name);
    }

    public void setPitch(String name, float pitch) {
        Source source = sources.get(name);
        if (source != null) source.pitch = pitch;
    }

    public void setVolume(String name, float volume) {
        Source source = sources.get(name);
        if (source != null) source.volume = volume;
    }

    public Source source(String name) {
        return sources.get(name);
    }

    public boolean loaded(String identifier) {
        return loaded.containsKey(identifier);
    }
}
