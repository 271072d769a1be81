package unnamed;

import paulscode.sound.SoundSystem;

/** Stand-in: the sound manager: the sound library a, the sound pool b, and played effects. */
public class yo {
    private static SoundSystem a = new SoundSystem();
    private final hr b = new hr();
    /** Sounds played, newest last (what a speaker would have sounded). */
    public final java.util.List<String> c = new java.util.ArrayList<String>();

    /** A user-interface sound. */
    public void a(String name, float volume, float pitch) {
        c.add(name);
        a.quickPlay(name, volume, pitch);
    }

    /** A sound at a position. */
    public void b(String name, float x, float y, float z, float volume, float pitch) {
        c.add(name);
        a.quickPlay(name, volume, pitch);
    }
}
