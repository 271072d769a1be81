/*
 * Told by ProgressKeeper the number of open records when it changes.
 */
package net.telvira.pojavlaunch.progresskeeper;

public interface TaskCountListener {
    void onUpdateTaskCount(int taskCount);
}
