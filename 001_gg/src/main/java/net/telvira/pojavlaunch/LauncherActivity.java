/*
 * Hosts the launcher's fragments and reacts to ExtraCore keys: "launch_game" downloads the
 * selected profile's files and then starts MainActivity, "start_login_procedure" shows
 * SelectAuthFragment, and "back_preference" returns to the main menu. onCreate registers these
 * listeners and the JoinOutcome files starter, and onDestroy removes the same instances. onCreate
 * also hands a pending connect target to the home card and fetches the version list when none is
 * stored yet.
 */
package net.telvira.pojavlaunch;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import gg.melnonix.mobile.afk.ui.AfkRoutes;
import gg.melnonix.mobile.controls.SavedLayoutNotice;
import gg.melnonix.mobile.join.JoinOutcome;
import gg.melnonix.mobile.launch.ProjectsRelaunch;
import gg.melnonix.mobile.launch.ConnectTarget;
import gg.melnonix.mobile.ui.ProjectsHomeCard;
import gg.melnonix.mobile.social.SocialRoutes;
import gg.melnonix.mobile.social.SocialService;

import net.telvira.pojavlaunch.extra.ExtraCore;
import net.telvira.pojavlaunch.extra.ExtraListener;
import net.telvira.pojavlaunch.fragments.MainMenuFragment;
import net.telvira.pojavlaunch.fragments.SelectAuthFragment;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.tasks.AsyncMinecraftDownloader;
import net.telvira.pojavlaunch.tasks.AsyncVersionList;
import net.telvira.pojavlaunch.value.MinecraftAccount;
import net.telvira.pojavlaunch.value.launcherprofiles.LauncherProfiles;
import net.telvira.pojavlaunch.value.launcherprofiles.MinecraftProfile;

/**
 * The launcher's screen: a fragment container (main menu first) that Tools.swapFragment and
 * Tools.backToMainMenu drive; starts sign-in on "start_login_procedure" and the game on "launch_game".
 */
public class LauncherActivity extends BaseActivity {
    /**
     * Set before a download starts and cleared when it succeeds or fails, so repeated launch_game
     * events while one runs start nothing more.
     */
    private boolean mLaunching;

    private final ExtraListener<Boolean> mLaunchGameListener = (key, value) -> {
        launchGame();
        return false;
    };

    private final ExtraListener<Boolean> mLoginListener = (key, value) -> {
        Tools.swapFragment(this, SelectAuthFragment.class, SelectAuthFragment.TAG, null);
        return false;
    };

    /** The settings' Back row: back to the main menu (a launcher behind 005's settings screen stays as it is). */
    private final ExtraListener<String> mBackPreferenceListener = (key, value) -> {
        // Fragment transactions committed after the state is saved throw, so the move to the main
        // menu is skipped in that case.
        if (!getSupportFragmentManager().isStateSaved()) Tools.backToMainMenu(this);
        return false;
    };

    /** A pack that became ready away from the home screen: its game files come next. */
    private final JoinOutcome.FilesStarter mFilesStarter = pack -> {
        // Reloads launcher_profiles.json and looks the pack up by key. With no such profile it
        // returns false before any download; it returns true once a download has started.
        LauncherProfiles.load();
        MinecraftProfile profile = LauncherProfiles.mainProfileJson.profiles.get(pack);
        if (profile == null) return false;
        new AsyncMinecraftDownloader().start(AsyncMinecraftDownloader.normalizeVersionId(profile.lastVersionId),
                new AsyncMinecraftDownloader.DoneListener() {
                    @Override
                    public void onDownloadDone() {
                        JoinOutcome.filesReadyAway(LauncherActivity.this);
                    }

                    @Override
                    public void onDownloadFailed(Throwable throwable) {
                        // Whether the failure was an IOException goes to JoinOutcome.failed along
                        // with the throwable's text.
                        JoinOutcome.failed(LauncherActivity.this, throwable instanceof java.io.IOException, true,
                                String.valueOf(throwable));
                    }
                });
        return true;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pojav_launcher);
        SocialRoutes.launcherCreated();
        // The root fragment is added only on a fresh create; after a recreation the fragment
        // manager restores the existing fragments, so adding another would duplicate it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().setReorderingAllowed(true)
                    .add(R.id.container_fragment, MainMenuFragment.class, null, "ROOT").commit();
        }
        ExtraCore.addExtraListener("launch_game", mLaunchGameListener);
        ExtraCore.addExtraListener("start_login_procedure", mLoginListener);
        ExtraCore.addExtraListener("back_preference", mBackPreferenceListener);
        // Registered with the same instance that onDestroy clears.
        JoinOutcome.setFilesStarter(mFilesStarter);
        // A relaunch after the game closed for a connect carries the server to join.
        ProjectsRelaunch.take(this);
        // A connect target, if one was carried, is passed to the home card as the server to show.
        ConnectTarget connect = ProjectsRelaunch.takeConnect(this);
        if (connect != null) ProjectsHomeCard.requestServer(connect);
        // Fetched only when no release_table is stored yet; a null list leaves the key unset, so a
        // later create tries again.
        if (ExtraCore.getValue("release_table") == null) {
            new AsyncVersionList().getVersionList(list -> {
                if (list != null) ExtraCore.setValue("release_table", list);
            }, false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with uiStopped in onStop, so the social service knows when the launcher is
        // visible.
        SocialService.get(this).uiStarted(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SavedLayoutNotice.showPending(this);
        SocialRoutes.consume(this);
        AfkRoutes.onLauncherShown(this);
    }

    @Override
    protected void onStop() {
        SocialService.get(this).uiStopped();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        SocialRoutes.launcherDestroyed();
        JoinOutcome.clearFilesStarter(mFilesStarter);
        ExtraCore.removeExtraListenerFromValue("launch_game", mLaunchGameListener);
        ExtraCore.removeExtraListenerFromValue("start_login_procedure", mLoginListener);
        ExtraCore.removeExtraListenerFromValue("back_preference", mBackPreferenceListener);
        super.onDestroy();
    }

    /** The selected profile of launcher_profiles.json, or the first one. */
    static MinecraftProfile currentProfile() {
        LauncherProfiles.load();
        // The saved key defaults to an empty string. When no profile matches, the first profile in
        // the map's iteration order is used; an empty map gives null.
        String key = LauncherPreferences.DEFAULT_PREF.getString("currentProfile", "");
        MinecraftProfile profile = LauncherProfiles.mainProfileJson.profiles.get(key);
        if (profile == null && !LauncherProfiles.mainProfileJson.profiles.isEmpty()) {
            profile = LauncherProfiles.mainProfileJson.profiles.values().iterator().next();
        }
        return profile;
    }

    /** Puts the selected profile's game files in place, then starts the game's activity. */
    private void launchGame() {
        if (mLaunching) return;
        // With no saved account, a toast is shown and the login procedure starts through
        // ExtraCore, which mLoginListener turns into SelectAuthFragment.
        MinecraftAccount account = PojavProfile.getCurrentProfileContent(this, null);
        if (account == null) {
            Toast.makeText(this, R.string.no_saved_accounts, Toast.LENGTH_LONG).show();
            ExtraCore.setValue("start_login_procedure", true);
            return;
        }
        MinecraftProfile profile = currentProfile();
        // With no profile at all, it returns before mLaunching is set, so a later launch can still
        // proceed.
        if (profile == null) return;
        String versionId = AsyncMinecraftDownloader.normalizeVersionId(profile.lastVersionId);
        mLaunching = true;
        new AsyncMinecraftDownloader().start(versionId, new AsyncMinecraftDownloader.DoneListener() {
            @Override
            public void onDownloadDone() {
                mLaunching = false;
                // The normalized version id reaches MainActivity through its
                // INTENT_MINECRAFT_VERSION extra.
                startActivity(new Intent(LauncherActivity.this, MainActivity.class)
                        .putExtra(MainActivity.INTENT_MINECRAFT_VERSION, versionId));
            }

            @Override
            public void onDownloadFailed(Throwable throwable) {
                mLaunching = false;
                Tools.showError(LauncherActivity.this, throwable);
            }
        });
    }
}
