package gg.melnonix.mobile.voice;

import java.util.Collection;

/**
 * The gain of another member's stream: its volume, the mute and deafen
 * gates, and an optional auto-duck that dips the stream while someone
 * speaks. Both the level and the duck glide towards their targets.
 */
public final class StreamSound {
    public static final int VOLUME_MAX = 200;
    public static final int VOLUME_DEFAULT = 100;

    public static final int DUCK_LEVEL_MIN = 20;
    public static final int DUCK_LEVEL_DEFAULT = 60;
    public static final int DUCK_LEVEL_MAX = 90;

    /** Duck attack time in seconds. */
    public static final double DUCK_ATTACK_S = 0.08;

    /** Duck release time in seconds. */
    public static final double DUCK_RELEASE_S = 0.7;

    /** Time constant of the level glide in seconds. */
    public static final double GLIDE_S = 0.015;

    /** Tick period. */
    public static final long STEP_MS = 10;

    /** Settled within this distance: jumps to the exact target (no endless tail). */
    static final double SETTLED = 0.002;

    private StreamSound() {}

    public static int clampVolume(int percent) {
        // 0 to 200 percent, so gain tops out at 2.0.
        return Math.max(0, Math.min(VOLUME_MAX, percent));
    }

    public static int clampDuckLevel(int percent) {
        return Math.max(DUCK_LEVEL_MIN, Math.min(DUCK_LEVEL_MAX, percent));
    }

    /** 0 when muted or deafened, else the clamped volume as a factor. */
    public static double gain(int volumePercent, boolean muted, boolean deafened) {
        if (muted || deafened) return 0;
        return clampVolume(volumePercent) / 100.0;
    }

    /** The duck factor for one instant: 1 at rest, 1 minus the duck level while ducked. */
    public static double duck(boolean autoDuck, int duckLevelPercent,
                              boolean own, boolean others, boolean sharingLocally) {
        if (!autoDuck) return 1;
        // Ducks while the own side speaks, or while others speak during a local share.
        if (!own && !(others && sharingLocally)) return 1;
        // Example: level 60 gives a factor of 0.4; levels are kept within 20..90.
        return 1 - clampDuckLevel(duckLevelPercent) / 100.0;
    }

    /** Whether anyone other than {@code ownIdentity}, and not in the muted set, is speaking. */
    public static boolean othersSpeaking(Collection<String> speakingIdentities,
                                         String ownIdentity, Collection<String> ownMutedIdentities) {
        for (String identity : speakingIdentities) {
            if (!identity.equals(ownIdentity) && !ownMutedIdentities.contains(identity)) return true;
        }
        return false;
    }

    /** One exponential step toward target; snaps to exact once settled. */
    static double step(double current, double target, double tauSeconds, long elapsedMs) {
        // A non-positive time constant jumps straight to the target.
        if (Math.abs(target - current) < SETTLED || tauSeconds <= 0) return target;
        // Example: GLIDE_S 0.015 over one 10 ms tick leaves exp(-0.667) ≈ 0.51 of the gap, so
        // going from 0 towards 1 gives about 0.49.
        double next = target + (current - target) * Math.exp(-(elapsedMs / 1000.0) / tauSeconds);
        return Math.abs(target - next) < SETTLED ? target : next;
    }

    /** Attack time when the duck deepens, release time when it lifts, a third of either. */
    static double duckTau(double duck, double duckTarget) {
        // A third of the time leaves about exp(-3) ≈ 5% of the gap after the full time. Example:
        // an attack of 0.08 s gives tau ≈ 0.027 s.
        return (duckTarget < duck ? DUCK_ATTACK_S : DUCK_RELEASE_S) / 3;
    }

    /** The two-factor glide driven by ticks with an explicit now. */
    public static final class Ramp {
        private double level;
        private double levelTarget;
        private double duck = 1;
        private double duckTarget = 1;
        private double duckTau = DUCK_RELEASE_S / 3;
        /**
         * -1 means no tick yet; the first advance only records the time.
         */
        private long at = -1;

        public Ramp(double initialLevel) {
            level = initialLevel;
            levelTarget = initialLevel;
        }

        /** Set both targets (the duck's time constant changes only when its target moved). */
        public void set(double levelTargetValue, double duckTargetValue, long now) {
            advance(now);
            // The level target is floored at 0.
            levelTarget = Math.max(0, levelTargetValue);
            // Repeating the same duck target keeps the running time constant, so a release in
            // progress is not turned into an attack.
            if (Math.abs(duckTargetValue - duckTarget) > 1e-9) {
                duckTau = duckTau(duck, duckTargetValue);
                duckTarget = duckTargetValue;
            }
        }

        /** Move the envelopes to {@code now} and return the new gain. */
        public double advance(long now) {
            // A clock that stands still or goes back moves nothing, but it still resets the
            // reference time.
            if (at >= 0 && now > at) {
                long elapsed = now - at;
                level = step(level, levelTarget, GLIDE_S, elapsed);
                duck = step(duck, duckTarget, duckTau, elapsed);
            }
            at = now;
            return gain();
        }

        /** The applied gain = level x duck. */
        public double gain() { return level * duck; }

        /**
         * Exact comparison works because step snaps to the target once within SETTLED.
         */
        public boolean moving() { return level != levelTarget || duck != duckTarget; }

        /** Jump both envelopes to their targets. */
        public void settle(long now) {
            level = levelTarget;
            duck = duckTarget;
            at = now;
        }

        /** The current duck factor without advancing. */
        double duck() { return duck; }
    }
}
