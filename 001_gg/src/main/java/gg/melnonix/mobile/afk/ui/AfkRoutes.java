/*
 * When the launcher appears, opens any pending AFK screen request, then, only with no game and no
 * progress task running, calls afterGame and toasts the bots that call set running, found by
 * comparing running account ids before and after it.
 */
package gg.melnonix.mobile.afk.ui;

import androidx.fragment.app.FragmentActivity;

import com.telvira.mcgui.ProgressLayout;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.afk.api.AfkStatus;
import gg.melnonix.mobile.afk.api.PhoneAfk;
import gg.melnonix.mobile.social.SocialRoutes;
import gg.melnonix.mobile.social.ui.SocialUi;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Work done when the launcher is shown: opens a pending AFK screen
 * request and, with no game or task running, restarts bots after a
 * game and reports which ones came back.
 */
public final class AfkRoutes {
    private AfkRoutes() {
    }

    public static void onLauncherShown(FragmentActivity activity) {
        if (!PhoneAfk.phoneSupported()) return;
        String warpTarget = PhoneAfk.takeOpenRequest();
        if (!AfkUi.available(activity)) return;
        if (warpTarget != null) {
            // An empty target opens the bot list; any other value is taken as an account to open.
            if (warpTarget.isEmpty()) AfkUi.openList(activity);
            else AfkUi.openAccount(activity, warpTarget);
        }
        if (SocialRoutes.gameRunning(activity)) return;
        if (ProgressLayout.hasProcesses()) return;

        PhoneAfk runtime = PhoneAfk.get(activity);
        // Snapshot taken before afterGame, so bots already running are not reported as restarted.
        Set<String> running = running(runtime.statuses());
        runtime.afterGame();
        List<String> restored = new ArrayList<>();
        for (AfkStatus status : runtime.statuses()) {
            // Matched by account id, but reported by display name.
            if (status.state.running() && !running.contains(status.accountId)) restored.add(status.name);
        }
        // One restart names the bot; several show only a pluralised count.
        if (restored.size() == 1) {
            SocialUi.toast(activity, activity.getString(R.string.projects_afk_ui_restarted, restored.get(0)));
        } else if (restored.size() > 1) {
            SocialUi.toast(activity, activity.getResources().getQuantityString(
                    R.plurals.projects_afk_ui_restarted_many, restored.size(), restored.size()));
        }
    }

    private static Set<String> running(List<AfkStatus> statuses) {
        Set<String> out = new HashSet<>();
        for (AfkStatus status : statuses) {
            if (status.state.running()) out.add(status.accountId);
        }
        return out;
    }
}
