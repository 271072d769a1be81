/*
 * Plays a one-shot positional rush sound through a SoundSystem obtained by reflection, and queues
 * wood-step sounds through client.B while counting them. play calls prepare itself, and prepare
 * runs its lookup only once because of attempted. If the lookup fails, system stays null and play
 * does nothing. play and stop share one fixed source name, and active turns stop into a no-op
 * until play has reached its play call. Every failure is caught and dropped.
 */
package unnamed;

import java.lang.reflect.Field;
import java.net.URL;

import net.minecraft.client.Minecraft;

import paulscode.sound.SoundSystem;

/**
 * OpenAL playback of the encounter rush sound, plus wood-step footsteps through the game's sound manager.
 */
public final class VeilEncounterSound {
    /** Counts footstep sounds handed to the sound manager. */
    public static long chops;

    public static void chop(Minecraft client, float centerGain, float edgeGain, float pitch) {
        try {
            // The same client.z.b test also gates play, so both sounds stay silent when it is zero
            // or less.
            if (client == null || client.B == null || client.z.b <= 0.0F) return;
            client.B.b("step.wood", centerGain, edgeGain, pitch, 1.0F, 0.8F);
            // Counted only after the call returns without throwing, so chops leaves out failed
            // attempts.
            ++chops;
        } catch (RuntimeException | LinkageError ignored) {
            // Sound is optional; failures are ignored.
        }
    }

    private static final String SOURCE = "veil_encounter_once", FILE = "veil_encounter_rush.wav";
    private static SoundSystem system;
    private static URL sound;
    private static boolean attempted, active;

    private VeilEncounterSound() {}

    public static void prepare() {
        // attempted is set before the try, so a failing lookup is never retried.
        if (attempted) return; attempted = true;
        try {
            // The game's sound manager keeps its SoundSystem in the static field "a".
            Field field = yo.class.getDeclaredField("a");
            field.setAccessible(true); system = (SoundSystem) field.get(null);
            sound = VeilEncounterSound.class.getResource("/veil/encounter/rush.wav");
            if (system != null && sound != null) system.loadSound(sound, FILE);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // A null system makes every later play return early.
            system = null;
        }
    }

    public static void play(Minecraft client, float x, float y, float z) {
        try {
            prepare();
            if (system == null || sound == null || client.z.b <= 0.0F) return;
            // Creates a non-looping source at the given position; 32.0F is the library call's
            // distance argument.
            system.newSource(false, SOURCE, sound, FILE, false, x, y, z, 2, 32.0F);
            // Example: a client.z.b of 1.0 gives a volume of 0.70, and 0.5 gives 0.35.
            system.setVolume(SOURCE, client.z.b * 0.70F);
            system.play(SOURCE); active = true;
        } catch (RuntimeException | LinkageError ignored) { stop(); }
    }

    public static void stop() {
        // active is cleared before the calls, so a stop that throws is not repeated.
        if (!active) return; active = false;
        try { if (system != null) { system.stop(SOURCE); system.removeSource(SOURCE); } }
        catch (RuntimeException | LinkageError ignored) {}
    }
}
