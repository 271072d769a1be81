package gg.melnonix.mobile.afk.api;

/**
 * A running watch that can be closed.
 */
public interface AfkWatch {
    /**
     * Stop the watch.
     */
    void close();
}
