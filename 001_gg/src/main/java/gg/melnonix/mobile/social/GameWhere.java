/*
 * Keeps one process-wide game status fed from Logger's log events. start adds a single log
 * listener. onLog splits each chunk with GameActivity.linesThatMatter and feeds the lines to a
 * lazily created GameActivity. Each change is stored in sStatus before it is posted to the
 * listener on the main thread, so status and isOn see a change before the listener hears of it.
 */
package gg.melnonix.mobile.social;

import android.os.Handler;
import android.os.Looper;

import gg.melnonix.mobile.launch.ProjectsLaunchHook;

import java.util.List;

import net.telvira.pojavlaunch.Logger;

/**
 * App-lifetime observer from Minecraft stdout to the current game status.
 *
 * <p>Parsing stays in {@link GameActivity}; status changes are posted to the
 * listener on the main thread.</p>
 */
public final class GameWhere {

    public interface Listener {
        void onWhere(GameActivity.Status status);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Logger.eventLogListener LOG = GameWhere::onLog;

    /**
     * Created on the first relevant log line, so the join target is read at that point; nothing
     * here resets it.
     */
    private static GameActivity sGame;
    private static volatile GameActivity.Status sStatus = GameActivity.Status.PLAYING;
    private static volatile String sVersion;
    private static Listener sListener;
    /**
     * Read and set only inside synchronized start, so repeated calls add the listener once.
     */
    private static boolean sStarted;

    private GameWhere() { }

    public static void setVersion(String launchedVersion) {
        sVersion = GameVersion.wire(launchedVersion);
    }

    public static String version() { return sVersion; }

    /** Idempotently installs the single stdout listener. */
    public static synchronized void start() {
        if (sStarted) return;
        sStarted = true;
        Logger.addLogListener(LOG);
    }

    public static GameActivity.Status status() { return sStatus; }

    /** Applies {@link InGameRules} to the current status. */
    public static boolean isOn(boolean signedIn, String preference) {
        return InGameRules.isOn(sStatus, signedIn, preference);
    }

    public static void setListener(Listener listener) {
        sListener = listener;
    }

    private static void onLog(String value) {
        List<String> lines = GameActivity.linesThatMatter(value);
        for (String line : lines) {
            GameActivity game = sGame;
            if (game == null) {
                game = GameActivity.started(ProjectsLaunchHook.joinTarget());
                sGame = game;
            }
            GameActivity.Status status = game.observe(line);
            if (status == null) continue;
            sStatus = status;
            // The listener is read when the post runs, so one set after the change still receives
            // it; each change is posted separately.
            MAIN.post(() -> {
                Listener listener = sListener;
                if (listener != null) listener.onWhere(status);
            });
        }
    }
}
