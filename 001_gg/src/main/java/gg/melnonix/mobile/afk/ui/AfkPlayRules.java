package gg.melnonix.mobile.afk.ui;

/**
 * THE CONFIRMATION ORDER BEFORE LAUNCHING MINECRAFT WHILE AFK
 * BOTS RUN, AS PLAIN PREDICATES over booleans and counts.
 */
public final class AfkPlayRules {

    private AfkPlayRules() {}

    /**
     * Free memory required beyond the game's heap allocation, in MB.
     */
    public static final int MARGIN_MB = 512;

    /** What to ask before launching. */
    public enum Step {
        /** The selected account already runs as a bot. */
        SAME_NAME,
        /** The game may not fit in memory. */
        MEMORY,
        /** Nothing to ask; the game is launched. */
        PLAY
    }

    /**
     * @param sameName        the selected account already runs as a bot
     * @param otherAfkNames   running bots, this one not included
     * @param memoryFits      the device has the headroom it needs
     */
    public static Step first(boolean sameName, int otherAfkNames, boolean memoryFits) {
        if (sameName) return Step.SAME_NAME;
        // The memory question is asked only when other bots run beside the game; with none, free
        // memory is not checked.
        if (otherAfkNames > 0 && !memoryFits) return Step.MEMORY;
        return Step.PLAY;
    }

    /**
     * What follows the same-name question: with the bot stopped and
     * no other bots running the game plays; otherwise the memory
     * question is asked when the game does not fit.
     */
    public static Step afterSameName(boolean keptRunning, int otherAfkNames, boolean memoryFits) {
        // With the bot stopped and no others left, nothing shares memory with the game, so the
        // game plays.
        if (!keptRunning && otherAfkNames <= 0) return Step.PLAY;
        return memoryFits ? Step.PLAY : Step.MEMORY;
    }

    /**
     * Non-positive readings are treated as "fits".
     *
     * @param freeMb free device memory
     * @param needMb heap allocation the game is launched with
     */
    public static boolean memoryFits(int freeMb, int needMb) {
        // An unknown or zero reading never blocks the launch.
        if (freeMb <= 0 || needMb <= 0) return true;
        // For example, a 2048 MB heap needs 2560 MB free, so 2500 MB does not fit.
        return freeMb >= needMb + MARGIN_MB;
    }
}
