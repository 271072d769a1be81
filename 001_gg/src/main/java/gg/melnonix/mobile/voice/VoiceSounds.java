package gg.melnonix.mobile.voice;

/**
 * The voice room's sound palette.
 *
 * Each cue is a few sine notes (plus a quiet octave) with an attack, a release
 * and an optional exponential decay, rendered as 16-bit mono PCM at the given
 * sample rate.
 */
public final class VoiceSounds {

    // Note frequencies in Hz.
    private static final double A4 = 440, E4 = 329.63, A5 = 880, CS5 = 554.37, C5 = 523.25,
            E5 = 659.25, B5 = 987.77, E6 = 1318.51;

    /** One note of a cue: its frequencies share `peak`, then exponential decay. */
    private static final class Note {
        final double[] freqs;
        /**
         * at and length are seconds from the cue start. decay is the fade's time constant in
         * seconds, and 0 means a flat level with a 40 ms release.
         */
        final double at, length, peak, decay;

        Note(double[] freqs, double at, double length, double peak, double decay) {
            this.freqs = freqs;
            this.at = at;
            this.length = length;
            this.peak = peak;
            this.decay = decay;
        }
    }

    /**
     * Shorthand for a single-frequency note.
     */
    private static Note n(double f, double at, double length, double peak, double decay) {
        return new Note(new double[]{f}, at, length, peak, decay);
    }

    /** Cue length in seconds. */
    private static double length(VoiceMachine.Sound sound) {
        switch (sound) {
            case CONNECTED:
                return 0.42;
            case ENDED:
                return 0.50;
            case LOST:
                return 0.48;
            case WAITING:
                // Both rings end by 0.77 s. The silence after them becomes the gap between rings
                // when the cue loops.
                return 3.00;
            case STREAM_START:
                return 0.40;
            case STREAM_END:
                return 0.36;
            case MIC_ON:
            case MIC_OFF:
                return 0.13;
            // JOIN, LEAVE and the deafen cues all end by 0.29 s, so 0.30 holds them.
            default:
                return 0.30;
        }
    }

    private static Note[] notes(VoiceMachine.Sound sound) {
        switch (sound) {
            // Three rising notes.
            case CONNECTED:
                return new Note[]{n(CS5, 0.00, 0.12, 0.15, 0.045), n(E5, 0.07, 0.12, 0.16, 0.045),
                        n(A5, 0.14, 0.26, 0.20, 0.08)};
            // The inverse of CONNECTED.
            case ENDED:
                return new Note[]{n(A5, 0.00, 0.13, 0.16, 0.05), n(E5, 0.085, 0.13, 0.15, 0.05),
                        n(CS5, 0.17, 0.30, 0.16, 0.09)};
            // Two falling notes.
            case LOST:
                return new Note[]{n(E5, 0.00, 0.16, 0.15, 0.06), n(C5, 0.12, 0.34, 0.16, 0.10)};
            // The ring cadence played while nobody answers; no decay.
            case WAITING:
                return new Note[]{new Note(new double[]{A4, CS5}, 0.00, 0.32, 0.16, 0),
                        new Note(new double[]{A4, CS5}, 0.45, 0.32, 0.16, 0)};
            // A tone rising into a chord.
            case STREAM_START:
                return new Note[]{n(A4, 0.00, 0.11, 0.13, 0.045), new Note(new double[]{E5, A5}, 0.075, 0.30, 0.17, 0.09)};
            // The mirror image: falls instead of rising.
            case STREAM_END:
                return new Note[]{new Note(new double[]{E5, A5}, 0.00, 0.10, 0.12, 0.04), n(A4, 0.075, 0.26, 0.11, 0.08)};
            // Someone joined the channel.
            case JOIN:
                return new Note[]{n(E5, 0.00, 0.14, 0.20, 0.05), n(A5, 0.085, 0.20, 0.22, 0.06)};
            // Someone left the channel. Mirror image.
            case LEAVE:
                return new Note[]{n(A5, 0.00, 0.14, 0.20, 0.05), n(E5, 0.085, 0.20, 0.19, 0.06)};
            // Self-deafen: two falling low notes.
            case DEAF_ON:
                return new Note[]{n(A4, 0.00, 0.12, 0.17, 0.045), n(E4, 0.07, 0.22, 0.18, 0.07)};
            // The way up.
            case DEAF_OFF:
                return new Note[]{n(E4, 0.00, 0.12, 0.17, 0.045), n(A4, 0.07, 0.22, 0.18, 0.07)};
            // Two short taps.
            case MIC_OFF:
                return new Note[]{n(E6, 0.000, 0.05, 0.11, 0.014), n(B5, 0.048, 0.075, 0.12, 0.02)};
            case MIC_ON:
                return new Note[]{n(B5, 0.000, 0.05, 0.11, 0.014), n(E6, 0.048, 0.075, 0.12, 0.02)};
        }
        // A sound with no case here renders as silence of its cue length.
        return new Note[0];
    }

    // x + 0.12*sin(2x) peaks at up to 1.12, so gains are divided by 1.12 to avoid clipping.
    private static final double ATTACK_S = 0.006, RELEASE_S = 0.040;

    /** Renders a cue as 16-bit mono PCM at `sampleRate`. */
    public static short[] render(VoiceMachine.Sound sound, int sampleRate) {
        // For example, CONNECTED at 48000 Hz gives 0.42 × 48000 = 20160 samples.
        int total = (int) Math.round(length(sound) * sampleRate);
        float[] sig = new float[total];
        for (Note note : notes(sound)) {
            int start = (int) Math.round(note.at * sampleRate);
            // Cuts a note that would run past the buffer. If the note starts beyond the end, this
            // is negative and the loop below does nothing.
            int durMax = Math.min((int) Math.round(note.length * sampleRate), total - start);
            // Splits the peak across a chord's frequencies, so a two-note chord is no louder than
            // a single note.
            double gain = note.peak / note.freqs.length;
            for (int i = 0; i < durMax; i++) {
                double t = i / (double) sampleRate;
                // A 6 ms attack ramp times a release ramp: 3 ms for decaying notes, which are
                // already quiet by then, and 40 ms for flat ones. At 48000 Hz the attack spans 288
                // samples. t stays below length, so the release factor stays positive.
                double env = Math.min(1.0, t / ATTACK_S) * Math.min(1.0, (note.length - t) / (note.decay > 0 ? 0.003 : RELEASE_S));
                if (note.decay > 0) env *= Math.exp(-t / note.decay);
                double wave = 0;
                // Fundamental plus its octave at 0.12, which is where the 1.12 headroom comes
                // from.
                for (double f : note.freqs) wave += Math.sin(2 * Math.PI * f * t) + 0.12 * Math.sin(2 * Math.PI * f * 2 * t);
                // Overlapping notes add here; pcm clamps whatever exceeds ±1.
                sig[start + i] += (float) (gain / 1.12 * env * wave);
            }
        }
        return pcm(sig);
    }

    /** WAITING loops, the rest play once. */
    public static boolean loops(VoiceMachine.Sound sound) {
        return sound == VoiceMachine.Sound.WAITING;
    }

    /**
     * Whether the cue may play while deafened. Presence, waiting and stream
     * cues don't; the rest do.
     */
    public static boolean playsWhileDeaf(VoiceMachine.Sound sound) {
        return sound != VoiceMachine.Sound.JOIN && sound != VoiceMachine.Sound.LEAVE && sound != VoiceMachine.Sound.WAITING
                && sound != VoiceMachine.Sound.STREAM_START && sound != VoiceMachine.Sound.STREAM_END;
    }

    /**
     * One pass of the call ringtone: two E5/A5 chime pairs, 0.7s apart,
     * scaled to 0.6, in a 2.6s buffer.
     */
    public static short[] ring(int sampleRate) {
        double span = 2.6;
        // ceil so the buffer covers the full 2.6 s, for example 114660 samples at 44100 Hz.
        float[] sig = new float[(int) Math.ceil(sampleRate * span)];
        chime(sig, sampleRate, E5, 0.02, 0.22, 0.5);
        chime(sig, sampleRate, A5, 0.22, 0.20, 0.6);
        chime(sig, sampleRate, E5, 0.72, 0.22, 0.5);
        chime(sig, sampleRate, A5, 0.92, 0.20, 0.7);
        // Applied after mixing, so overlapping chimes are scaled together.
        for (int i = 0; i < sig.length; i++) sig[i] *= 0.6f;
        return pcm(sig);
    }

    /** A sine pair with exponential decay: f plus an octave at a quarter of the peak. */
    private static void chime(float[] sig, int sampleRate, double f, double start, double peak, double len) {
        double[][] partials = {{f, peak}, {f * 2, peak * 0.25}};
        int at = (int) Math.round(start * sampleRate);
        // Runs 50 ms past len, where vol is 0. The bound on sig.length stops writes past the
        // buffer.
        int count = (int) Math.round((len + 0.05) * sampleRate);
        for (double[] p : partials) {
            for (int i = 0; i < count && at + i < sig.length; i++) {
                double t = i / (double) sampleRate;
                // Linear rise over 12 ms, then an exponential fall that reaches 0.0001 exactly at
                // t = len whatever the peak. A 0.22 peak therefore drops by a factor of 2200. len
                // must exceed 0.012.
                double vol = t < 0.012 ? p[1] * t / 0.012 : t < len ? p[1] * Math.pow(0.0001 / p[1], (t - 0.012) / (len - 0.012)) : 0;
                sig[at + i] += (float) (vol * Math.sin(2 * Math.PI * p[0] * t));
            }
        }
    }

    private static short[] pcm(float[] sig) {
        short[] out = new short[sig.length];
        for (int i = 0; i < sig.length; i++) {
            float s = Math.max(-1f, Math.min(1f, sig[i]));
            // Clamping first keeps the cast from wrapping; ±1 maps to ±32767.
            out[i] = (short) Math.round(s * 32767);
        }
        return out;
    }

    private VoiceSounds() {
    }
}
