package gg.melnonix.mobile.social;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import gg.melnonix.mobile.cloud.ui.CloudAccountFragment;
import gg.melnonix.mobile.cloud.ui.CloudFragment;
import gg.melnonix.mobile.cloud.ui.CloudScreen;
import gg.melnonix.mobile.cloud.ui.PlusApprovalsFragment;
import gg.melnonix.mobile.cloud.ui.PlusSummaryFragment;
import gg.melnonix.mobile.social.ui.AddFriendFragment;
import gg.melnonix.mobile.social.ui.ChatFragment;
import gg.melnonix.mobile.social.ui.CrewFragment;
import gg.melnonix.mobile.social.ui.SocialFragment;
import gg.melnonix.mobile.social.ui.SocialSettingsFragment;
import gg.melnonix.mobile.voice.VoiceLink;
import gg.melnonix.mobile.voice.ui.VoiceSheet;

import java.util.List;

import net.telvira.pojavlaunch.LauncherActivity;
import net.telvira.pojavlaunch.TestStorageActivity;
import net.telvira.pojavlaunch.Tools;

/**
 * Where a notification sends us. A pending route is kept until consume() can
 * apply it.
 */
public final class SocialRoutes {
    public static final String FRIENDS = "friends";
    public static final String ADD = "add";
    public static final String CREW = "crew";
    public static final String CREW_LINK = "crew_link";
    public static final String CHAT = "chat";
    public static final String VOICE = "voice";
    public static final String SETTINGS = "settings";
    public static final String CLOUD = "cloud";
    public static final String CLOUD_ACCOUNT = "cloud_account";
    public static final String CLOUD_APPROVALS = "cloud_approvals";
    public static final String CLOUD_INBOX = "cloud_inbox";
    public static final String CLOUD_SUMMARY = "cloud_summary";
    public static final String INVITE = "invite";

    /**
     * Only one route is pending at a time; a later set() overwrites it, and it lives only as long
     * as the process.
     */
    private static String sTarget;
    private static String sArg;

    // Launcher activities currently alive, counted on every create/destroy.
    private static int sLaunchers = 0;

    private SocialRoutes() {}

    public static void set(String target, String arg) {
        sTarget = target;
        sArg = arg;
    }

    public static void launcherCreated() { sLaunchers++; }

    /**
     * Clamped so an unmatched destroy can never push the count below zero.
     */
    public static void launcherDestroyed() { sLaunchers = Math.max(0, sLaunchers - 1); }

    /**
     * Brings the main UI to the front, or starts the app when no launcher is
     * alive.
     */
    public static void bringUp(Activity from) {
        // While the game runs, the launcher is only brought forward if one is
        // alive and the service is in the foreground.
        if (gameRunning(from)) {
            // Without this condition nothing is started while the game runs; REORDER_TO_FRONT
            // brings the existing launcher forward instead of creating another.
            if (sLaunchers > 0 && SocialService.get(from).foreground()) {
                from.startActivity(new Intent(from, LauncherActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            }
            return;
        }
        Intent intent;
        if (sLaunchers > 0) {
            // CLEAR_TOP with SINGLE_TOP reuses the live launcher and finishes anything stacked
            // above it.
            intent = new Intent(from, LauncherActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            // With no launcher alive the app is started from its package launch intent, falling
            // back to TestStorageActivity when there is none.
            intent = from.getPackageManager().getLaunchIntentForPackage(from.getPackageName());
            if (intent == null) intent = new Intent(from, TestStorageActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        }
        from.startActivity(intent);
    }

    /**
     * Whether the app's game process is currently running.
     */
    public static boolean gameRunning(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procs = am == null ? null
                : am.getRunningAppProcesses();
        if (procs == null) return false;
        // The game runs in a separate process named after the package with a ":game" suffix; a
        // null process list counts as not running.
        String game = ctx.getPackageName() + ":game";
        for (ActivityManager.RunningAppProcessInfo p : procs) {
            if (game.equals(p.processName)) return true;
        }
        return false;
    }

    /**
     * Open the Cloud panel and layer the sections that hang off it.
     */
    private static void openCloud(FragmentActivity host, String target, String arg) {
        // The panel always goes first so sections stack on it; with no arg, or the plain cloud
        // target, only the panel opens, and CLOUD_ACCOUNT stops after the account screen.
        Tools.swapFragment(host, CloudFragment.class, "ProjectsCloudFragment", null);
        if (arg == null || CLOUD.equals(target)) return;
        Tools.swapFragment(host, CloudAccountFragment.class,
                "ProjectsCloudAccountFragment", CloudScreen.args(arg));
        if (CLOUD_APPROVALS.equals(target)) {
            Tools.swapFragment(host, PlusApprovalsFragment.class,
                    "ProjectsPlusApprovalsFragment", CloudScreen.args(arg));
        } else if (CLOUD_INBOX.equals(target)) {
            // The inbox route also lands on the approvals list.
            Tools.swapFragment(host, PlusApprovalsFragment.class,
                    "ProjectsPlusApprovalsFragment", CloudScreen.args(arg));
        } else if (CLOUD_SUMMARY.equals(target)) {
            Tools.swapFragment(host, PlusSummaryFragment.class,
                    "ProjectsPlusSummaryFragment", CloudScreen.args(arg));
        }
    }

    public static void consume(FragmentActivity host) {
        // The route is cleared before any check so it applies at most once; paths that cannot
        // apply it call set() to put it back.
        String target = sTarget;
        String arg = sArg;
        sTarget = null;
        sArg = null;
        if (target == null) return;

        // A pending cloud route does not depend on the social service.
        if (target.startsWith("cloud")) {
            // Fragment transactions after the state is saved would throw, so the route is kept for
            // the next consume().
            if (host.getSupportFragmentManager().isStateSaved()) {
                set(target, arg);
                return;
            }
            Tools.backToMainMenu(host);
            openCloud(host, target, arg);
            return;
        }

        // Social routes are dropped while the feature is off.
        if (!SocialService.get(host).enabled()) return;

        // With the state already saved, keep the route for the next visit.
        if (host.getSupportFragmentManager().isStateSaved()) {
            set(target, arg);
            return;
        }

        // Routes always open over the main menu, so back returns there.
        Tools.backToMainMenu(host);
        Bundle args = new Bundle();
        switch (target) {
            case ADD:
                if (arg != null) args.putString("code", arg);
                Tools.swapFragment(host, AddFriendFragment.class, "ProjectsAddFriendFragment", args);
                break;
            case CREW:
                if (arg != null) args.putString("crew", arg);
                Tools.swapFragment(host, CrewFragment.class, "ProjectsCrewFragment", args);
                break;
            case CREW_LINK:
                if (arg != null) args.putString("link", arg);
                Tools.swapFragment(host, CrewFragment.class, "ProjectsCrewFragment", args);
                break;
            case CHAT:
                // An invalid conversation id falls back to the hub instead of opening a chat.
                if (arg != null && ChatConv.valid(arg)) {
                    ChatFragment.show(host, arg);
                } else {
                    // A missing or malformed conversation routes to the list.
                    Tools.swapFragment(host, SocialFragment.class, "ProjectsSocialFragment", args);
                }
                break;
            case VOICE:
                // The hub goes first so the call sheet opens on top of it.
                Tools.swapFragment(host, SocialFragment.class, "ProjectsSocialFragment", args);
                // The call sheet is reopened only if a call is actually live.
                if (VoiceLink.get(host).state() != null) VoiceSheet.show(host);
                break;
            case SETTINGS:
                Tools.swapFragment(host, SocialFragment.class, "ProjectsSocialFragment", args);
                // Settings are layered over the hub, and only when signed in.
                if (SocialService.get(host).signedIn()) {
                    Tools.swapFragment(host, SocialSettingsFragment.class, "ProjectsSocialSettingsFragment", null);
                }
                break;
            case INVITE:
                if (arg != null) args.putString("invite", arg);
                Tools.swapFragment(host, SocialFragment.class, "ProjectsSocialFragment", args);
                break;
            default:
                // FRIENDS and unknown targets both land on the hub.
                Tools.swapFragment(host, SocialFragment.class, "ProjectsSocialFragment", args);
        }
    }
}
