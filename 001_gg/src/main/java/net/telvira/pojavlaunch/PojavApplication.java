/*
 * Sets up the process once at start: Tools.initContextConstants runs first, so the folder paths
 * exist before preferences, language and the notification channel are set up. A
 * ProgressServiceKeeper is then registered to hear ProgressKeeper's task counts, and
 * sExecutorService is the shared background pool that MicrosoftBackgroundLogin runs on.
 */
package net.telvira.pojavlaunch;

import android.app.Application;

import gg.melnonix.mobile.language.LanguageManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.progresskeeper.ProgressKeeper;
import net.telvira.pojavlaunch.services.ProgressServiceKeeper;

/** The app's process start: folders, preferences and the notification channel. */
public class PojavApplication extends Application {
    public static final ExecutorService sExecutorService = Executors.newCachedThreadPool();

    @Override
    public void onCreate() {
        super.onCreate();
        Tools.initContextConstants(this);
        LauncherPreferences.loadPreferences(this);
        LanguageManager.apply(this);
        Tools.buildNotificationChannel(this);
        ProgressKeeper.addTaskCountListener(new ProgressServiceKeeper(this), false);
    }
}
