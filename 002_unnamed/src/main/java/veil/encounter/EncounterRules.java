package veil.encounter;

import java.util.Random;

/**
 * When the encounter may happen: the account, the time of day, the spawn distance, and the gate
 * that paces the random roll and lets the encounter be shown once per account.
 */
public final class EncounterRules {
    /** Spawn distance from the eye: 5 to 25 blocks. */
    private static final double NEAR = 5.0, FAR = 25.0;
    /** The roll is tried every 20 seconds and succeeds one time in 30. */
    private static final long PERIOD = 20_000_000_000L;
    private static final int CHANCE = 30;

    private EncounterRules() {}

    /** A game account name: 3 to 16 letters, digits or underscores. */
    public static boolean account(String name) {
        return name != null && name.matches("[A-Za-z0-9_]{3,16}");
    }

    /** Day is the first half of the 24,000-tick day. */
    public static boolean day(long worldTime) {
        return Math.floorMod(worldTime, 24000L) < 12000L;
    }

    /** Takes the squared distance. */
    public static boolean distance(double squared) {
        return squared >= NEAR * NEAR && squared <= FAR * FAR;
    }

    /**
     * The server's seen snapshot and one scene at a time: ready while the account is known unseen
     * and no scene holds the claim; shown once, when a claimed scene is first seen.
     */
    public static final class Gate {
        private boolean known, seen, claimed;
        private long next;

        public void snapshot(boolean value) {
            known = true;
            seen = value;
            if (value) claimed = false;
        }

        public boolean seen() {
            return seen;
        }

        public boolean ready() {
            return known && !seen && !claimed;
        }

        /** True at most once per period; the first call only starts the clock. */
        public boolean due(long nanos) {
            if (next == 0L) {
                next = nanos + PERIOD;
                return false;
            }
            if (nanos - next < 0L) return false;
            next = nanos + PERIOD;
            return true;
        }

        public boolean roll(Random random) {
            return random.nextInt(CHANCE) == 0;
        }

        public void claim() {
            claimed = true;
        }

        public void cancel() {
            claimed = false;
        }

        /** True once, for the claimed scene's first sighting; the account then counts as seen. */
        public boolean shown() {
            if (!claimed || seen) return false;
            seen = true;
            claimed = false;
            return true;
        }
    }
}
