package net.telvira.pojavlaunch.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import gg.melnonix.mobile.cloud.ui.CloudHomeRow;
import gg.melnonix.mobile.social.ui.SocialHomeRow;

import net.telvira.pojavlaunch.CustomControlsActivity;
import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.extra.ExtraCore;
import net.telvira.pojavlaunch.prefs.screens.LauncherPreferenceFragment;

/** The launcher's home: account chip, home card and rows, profile choice and the play button. */
public class MainMenuFragment extends Fragment {
    public static final String TAG = "MainMenuFragment";
    private SocialHomeRow mSocialRow;
    private CloudHomeRow mCloudRow;

    public MainMenuFragment() {
        super(R.layout.fragment_launcher);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        view.findViewById(R.id.play_button).setOnClickListener(v -> ExtraCore.setValue("launch_game", true));
        view.findViewById(R.id.settings_button).setOnClickListener(v ->
                Tools.swapFragment(requireActivity(), LauncherPreferenceFragment.class, "ROOT", null));
        view.findViewById(R.id.custom_controls_button).setOnClickListener(v ->
                startActivity(new Intent(requireContext(), CustomControlsActivity.class)));
        mSocialRow = new SocialHomeRow(this, view);
        mCloudRow = new CloudHomeRow(this, view);
    }

    @Override
    public void onResume() {
        super.onResume();
        mSocialRow.onResume();
        mCloudRow.onResume();
    }

    @Override
    public void onPause() {
        mSocialRow.onPause();
        mCloudRow.onPause();
        super.onPause();
    }
}
