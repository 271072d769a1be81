/*
 * Offers two buttons, and each replaces this screen through Tools.swapFragment with a sign-in
 * fragment under that fragment's TAG. MicrosoftLoginFragment handles a Microsoft account and
 * LocalLoginFragment a local one.
 */
package net.telvira.pojavlaunch.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.Tools;

/** The sign-in chooser: a Microsoft account, or a local (offline) one. */
public class SelectAuthFragment extends Fragment {
    public static final String TAG = "AUTH_SELECT_FRAGMENT";

    public SelectAuthFragment() {
        // The Fragment base inflates the layout from this id, and onViewCreated then wires its
        // buttons.
        super(R.layout.fragment_select_auth);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        view.findViewById(R.id.button_microsoft_authentication).setOnClickListener(v ->
                Tools.swapFragment(requireActivity(), MicrosoftLoginFragment.class, MicrosoftLoginFragment.TAG, null));
        view.findViewById(R.id.button_local_authentication).setOnClickListener(v ->
                Tools.swapFragment(requireActivity(), LocalLoginFragment.class, LocalLoginFragment.TAG, null));
    }
}
