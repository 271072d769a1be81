package com.telvira.mcgui;

import net.telvira.pojavlaunch.progresskeeper.ProgressKeeper;

/**
 * The launcher's progress records as the home areas report them. Each record goes to
 * {@link ProgressKeeper}, so it counts as a running task (which starts the progress service) and
 * shows in the progress notification.
 */
public final class ProgressLayout {
    /** The record of pack installs: joins and mod changes. */
    public static final String INSTALL_MODPACK = "install_modpack";

    private ProgressLayout() {
    }

    public static void setProgress(String record, int progress, int resId, Object... fmtArgs) {
        ProgressKeeper.submitProgress(record, progress, resId, fmtArgs);
    }

    public static void clearProgress(String record) {
        ProgressKeeper.submitProgress(record, -1, -1);
    }

    /** Whether any background task is running. */
    public static boolean hasProcesses() {
        return ProgressKeeper.getTaskCount() > 0;
    }
}
