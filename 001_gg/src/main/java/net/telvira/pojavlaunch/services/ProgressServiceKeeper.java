package net.telvira.pojavlaunch.services;

import android.content.Context;
import android.util.Log;

import net.telvira.pojavlaunch.progresskeeper.TaskCountListener;

/**
 * Starts ProgressService whenever the task count is positive.
 */
public class ProgressServiceKeeper implements TaskCountListener {
    private final Context context;

    public ProgressServiceKeeper(Context context) {
        this.context = context;
    }

    @Override
    public void onUpdateTaskCount(int taskCount) {
        // A zero or negative count never starts the service.
        if(taskCount <= 0) {
            // DO NOT start the service if there is no task.
            return;
        }
        // Never let a failed start bubble up and kill the caller; just log it.
        try {
            // Starting a foreground service can throw, so failures are caught and logged.
            ProgressService.startService(context);
        } catch (RuntimeException e) {
            Log.w("ProgressServiceKeeper", "progress service not started", e);
        }
    }
}
