/*
 * Builds the launcher's home screen from fragment_launcher and hands the view to the home card and
 * to the social, cloud and AFK rows, forwarding onResume and onPause to each of them. The play
 * button first passes AfkPlayGate. It then either joins through the home card or posts
 * "launch_game" to ExtraCore for whatever listens to that key. The notification-permission result
 * is handed back to the home card.
 */
package net.telvira.pojavlaunch.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import gg.melnonix.mobile.afk.ui.AfkHomeRow;
import gg.melnonix.mobile.afk.ui.AfkPlayGate;
import gg.melnonix.mobile.cloud.ui.CloudHomeRow;
import gg.melnonix.mobile.join.ProjectsProfile;
import gg.melnonix.mobile.social.ui.SocialHomeRow;
import gg.melnonix.mobile.ui.PlayButtons;
import gg.melnonix.mobile.ui.ProjectsHomeCard;

import net.telvira.pojavlaunch.CustomControlsActivity;
import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.extra.ExtraCore;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.prefs.screens.LauncherPreferenceFragment;

/** The launcher's home: account chip, home card and rows, profile choice and the play button. */
public class MainMenuFragment extends Fragment {
    public static final String TAG = "MainMenuFragment";
    private SocialHomeRow mSocialRow;
    private CloudHomeRow mCloudRow;
    private AfkHomeRow mAfkRow;
    private ProjectsHomeCard mHomeCard;
    /**
     * Registered as a field initializer because AndroidX requires registerForActivityResult before
     * the fragment is created. The home card receives this launcher and gets the answer through
     * onNotificationPermission.
     */
    private final ActivityResultLauncher<String> mNotificationPermission = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> {
                // mHomeCard is null until onViewCreated, so a result that arrives before the view
                // exists is dropped.
                if (mHomeCard != null) mHomeCard.onNotificationPermission(granted);
            });

    public MainMenuFragment() {
        super(R.layout.fragment_launcher);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        View play = view.findViewById(R.id.play_button);
        mHomeCard = new ProjectsHomeCard(this, view, view.findViewById(R.id.mc_version_spinner), play, mNotificationPermission);
        PlayButtons.decoratePlay((TextView) play);
        PlayButtons.decorateJoin(view.findViewById(R.id.projects_join_button));
        // Play on the Projects profile joins through the pack sync; another profile may be offered Projects instead.
        // Bots running on this phone are asked about first (AfkPlayGate).
        play.setOnClickListener(v -> AfkPlayGate.check(this, v, () -> {
            // The profile is read afresh on each tap, so a profile switched after the view was
            // built is respected.
            if (ProjectsProfile.KEY.equals(LauncherPreferences.DEFAULT_PREF.getString("currentProfile", ""))) {
                mHomeCard.playThroughJoin(v);
            } else if (!mHomeCard.offerProjectsInstead(v)) {
                ExtraCore.setValue("launch_game", true);
            }
        }));
        view.findViewById(R.id.settings_button).setOnClickListener(v ->
                Tools.swapFragment(requireActivity(), LauncherPreferenceFragment.class, "ROOT", null));
        view.findViewById(R.id.custom_controls_button).setOnClickListener(v ->
                startActivity(new Intent(requireContext(), CustomControlsActivity.class)));
        mSocialRow = new SocialHomeRow(this, view);
        mCloudRow = new CloudHomeRow(this, view);
        mAfkRow = new AfkHomeRow(this, view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The card and rows are created in onViewCreated, which runs before onResume.
        mHomeCard.onResume();
        mSocialRow.onResume();
        mCloudRow.onResume();
        mAfkRow.onResume();
    }

    @Override
    public void onPause() {
        mSocialRow.onPause();
        mCloudRow.onPause();
        mHomeCard.onPause();
        mAfkRow.onPause();
        // The children are paused before super.onPause, the reverse of onResume, where super runs
        // first.
        super.onPause();
    }
}
