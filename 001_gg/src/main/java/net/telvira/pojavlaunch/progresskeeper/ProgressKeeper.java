/*
 * Keeps the latest state of each named background task and relays it to that record's listeners,
 * and the number of open records to task-count listeners. submitProgress changes the shared maps
 * under the class lock and copies the listener list. It then calls the listeners after releasing
 * the lock, so callbacks may add or remove listeners. addListener replays an open record's last
 * state to a late listener.
 */
package net.telvira.pojavlaunch.progresskeeper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Progress records of the background tasks. A record starts with its first submit and ends with a
 * submit of progress -1; the number of open records is the task count.
 */
public final class ProgressKeeper {
    private static final Map<String, List<ProgressListener>> sListeners = new HashMap<>();
    /**
     * Last submitted state per open record as {progress, resid, varargs}; its size is the task
     * count, and addListener unpacks it by these positions.
     */
    private static final Map<String, Object[]> sStates = new HashMap<>();
    private static final List<TaskCountListener> sTaskCountListeners = new ArrayList<>();

    private ProgressKeeper() {}

    public static void submitProgress(String record, int progress, int resid, Object... va) {
        boolean started, ended;
        List<ProgressListener> listeners;
        synchronized (ProgressKeeper.class) {
            ended = progress == -1;
            // A record counts as started only on its first non-ending submit; later submits of the
            // same record are plain updates.
            started = !ended && !sStates.containsKey(record);
            if (ended) {
                // Ending a record that is not open does nothing: no listener is told and the task
                // count stays the same.
                if (sStates.remove(record) == null) return;
            } else {
                sStates.put(record, new Object[]{progress, resid, va});
            }
            List<ProgressListener> registered = sListeners.get(record);
            // A copy is taken so the loop below runs without the lock and is unaffected by
            // listeners added or removed meanwhile.
            listeners = registered == null ? new ArrayList<>() : new ArrayList<>(registered);
        }
        for (ProgressListener listener : listeners) {
            if (started) listener.onProgressStarted();
            if (ended) listener.onProgressEnded();
            else listener.onProgressUpdated(progress, resid, va);
        }
        // Updates leave the number of records unchanged, so count listeners hear only when a
        // record opens or closes.
        if (started || ended) updateTaskCount();
    }

    private static void updateTaskCount() {
        int count;
        List<TaskCountListener> listeners;
        synchronized (ProgressKeeper.class) {
            count = sStates.size();
            listeners = new ArrayList<>(sTaskCountListeners);
        }
        for (TaskCountListener listener : listeners) listener.onUpdateTaskCount(count);
    }

    /** Adds a listener of one record; an open record is replayed to it at once. */
    public static void addListener(String record, ProgressListener listener) {
        Object[] state;
        synchronized (ProgressKeeper.class) {
            sListeners.computeIfAbsent(record, k -> new ArrayList<>()).add(listener);
            state = sStates.get(record);
        }
        // A null state means no open record, so nothing is replayed and the listener waits for the
        // next submit.
        if (state != null) {
            listener.onProgressStarted();
            listener.onProgressUpdated((int) state[0], (int) state[1], (Object[]) state[2]);
        }
    }

    public static synchronized void removeListener(String record, ProgressListener listener) {
        List<ProgressListener> listeners = sListeners.get(record);
        if (listeners != null) listeners.remove(listener);
    }

    public static void addTaskCountListener(TaskCountListener listener) {
        addTaskCountListener(listener, true);
    }

    /** Adds a task-count listener; {@code runUpdate} tells it the current count at once. */
    public static void addTaskCountListener(TaskCountListener listener, boolean runUpdate) {
        int count;
        synchronized (ProgressKeeper.class) {
            // Duplicates are refused, so a listener added twice is still told once per change.
            if (!sTaskCountListeners.contains(listener)) sTaskCountListeners.add(listener);
            count = sStates.size();
        }
        if (runUpdate) listener.onUpdateTaskCount(count);
    }

    public static synchronized void removeTaskCountListener(TaskCountListener listener) {
        sTaskCountListeners.remove(listener);
    }

    public static synchronized int getTaskCount() {
        return sStates.size();
    }
}
