/*
 * Callbacks ProgressKeeper makes for one record: start, each update, end.
 */
package net.telvira.pojavlaunch.progresskeeper;

public interface ProgressListener {
    void onProgressStarted();
    void onProgressUpdated(int progress, int resid, Object... va);
    void onProgressEnded();
}
