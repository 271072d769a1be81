package gg.melnonix.mobile.social.ui;

/** Where a conversation goes when the window changes between one and two panes. */
final class ChatPanes {

    private ChatPanes() {}

    /** How long a draft handed from one pane to the other stays usable, in ms. */
    static final long HANDOFF_MS = 60_000L;

    enum Move { STAY, BACK_TO_LIST, INTO_LIST }

    /**
     * A standalone conversation moves into the list when the window asks for two panes: back to
     * the list right below it, or into a new one. Inside the list, or in one pane, it stays.
     */
    static Move onWindow(boolean twoPaneRes, boolean standalone, boolean listBelow) {
        if (!twoPaneRes || !standalone) return Move.STAY;
        return listBelow ? Move.BACK_TO_LIST : Move.INTO_LIST;
    }

    /** Whether a handoff kept at {@code keptAtElapsed} is still fresh. */
    static boolean fresh(long keptAtElapsed, long nowElapsed) {
        return keptAtElapsed > 0 && nowElapsed >= keptAtElapsed && nowElapsed - keptAtElapsed <= HANDOFF_MS;
    }
}
