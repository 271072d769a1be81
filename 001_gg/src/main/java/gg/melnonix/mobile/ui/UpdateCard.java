/*
 * Shows AppUpdates' state in a card at the top of the home column. The constructor inflates the
 * card, puts it first in the scene root, wires its buttons to the updater's actions and hides it.
 * The host calls onResume and onPause so the card is listening only while home is in front and the
 * updater is told when home shows or hides. onUpdateState turns each state into the title, notes,
 * buttons, progress bar and status line, and hides the whole card when there is nothing to offer.
 */
package gg.melnonix.mobile.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.language.LanguageManager;
import gg.melnonix.mobile.update.AppUpdates;
import gg.melnonix.mobile.update.UpdateException;

/**
 * The self-update card at the top of the home screen. It draws {@link AppUpdates}' state: the
 * offer with its notes and the reason the last attempt ended, the download's progress, the check,
 * and the wait for Android's installer. Its buttons are the updater's card actions.
 */
public final class UpdateCard implements AppUpdates.Listener {
    private final Fragment mFragment;
    private final View mCard;
    private final TextView mTitle;
    private final TextView mNotes;
    private final TextView mStatus;
    private final ProgressBar mProgress;
    private final Button mUpdate;
    private final Button mLater;
    private final Button mStop;

    public UpdateCard(Fragment fragment, View root, ViewGroup sceneRoot) {
        mFragment = fragment;
        // Inflated against sceneRoot so it gets matching layout params, but not attached; it is
        // then added at index 0.
        mCard = LayoutInflater.from(root.getContext()).inflate(R.layout.projects_update_card, sceneRoot, false);
        // The card leads the home column.
        sceneRoot.addView(mCard, 0);
        mTitle = mCard.findViewById(R.id.projects_update_title);
        mNotes = mCard.findViewById(R.id.projects_update_notes);
        mStatus = mCard.findViewById(R.id.projects_update_status);
        mProgress = mCard.findViewById(R.id.projects_update_progress);
        mUpdate = mCard.findViewById(R.id.projects_update_button);
        mLater = mCard.findViewById(R.id.projects_update_later);
        mStop = mCard.findViewById(R.id.projects_update_stop);
        Context context = root.getContext();
        mUpdate.setBackground(ChamferDrawable.primary(context));
        mLater.setBackground(ChamferDrawable.secondary(context));
        mStop.setBackground(ChamferDrawable.secondary(context));
        Press.attach(mUpdate, Press.Style.BUTTON);
        mUpdate.setOnClickListener(v -> AppUpdates.update(mFragment.requireActivity()));
        mLater.setOnClickListener(v -> AppUpdates.remindLater(v.getContext()));
        mStop.setOnClickListener(v -> AppUpdates.stop());
        mCard.findViewById(R.id.projects_update_close).setOnClickListener(v -> AppUpdates.close(v.getContext()));
        // Hidden until the first state that is neither HIDDEN nor missing its manifest.
        mCard.setVisibility(View.GONE);
    }

    public void onResume() {
        // The listener is in place before the updater is told home has resumed.
        AppUpdates.addListener(this);
        AppUpdates.onHomeResumed(mFragment.requireActivity());
    }

    public void onPause() {
        // Mirrors onResume: the card stops listening, then the updater hears that home paused.
        AppUpdates.removeListener(this);
        AppUpdates.onHomePaused(mFragment.requireActivity());
    }

    @Override
    public void onUpdateState(AppUpdates.State state) {
        // A hidden phase or no manifest hides the card and returns early, leaving the inner views
        // as they last were.
        if (state.phase == AppUpdates.Phase.HIDDEN || state.manifest == null) {
            mCard.setVisibility(View.GONE);
            return;
        }
        Context context = mCard.getContext();
        mCard.setVisibility(View.VISIBLE);
        mTitle.setText(context.getString(R.string.projects_update_title, state.manifest.versionName));
        // During an offer the notes, update and later buttons show and the progress bar hides; in
        // every other phase it is the reverse.
        boolean offer = state.phase == AppUpdates.Phase.OFFER;
        String notes = String.join("\n", state.manifest.notes(LanguageManager.isTurkish(context)));
        mNotes.setText(notes);
        // Notes are joined one per line in the app language, and an empty result stays hidden even
        // during an offer.
        mNotes.setVisibility(offer && !notes.isEmpty() ? View.VISIBLE : View.GONE);
        mUpdate.setVisibility(offer ? View.VISIBLE : View.GONE);
        mLater.setVisibility(offer ? View.VISIBLE : View.GONE);
        // Stop is offered only while downloading.
        mStop.setVisibility(state.phase == AppUpdates.Phase.DOWNLOADING ? View.VISIBLE : View.GONE);
        mProgress.setVisibility(offer ? View.GONE : View.VISIBLE);
        // The bar shows real progress only while downloading; other phases show it spinning.
        mProgress.setIndeterminate(state.phase != AppUpdates.Phase.DOWNLOADING);
        mProgress.setProgress(state.percent());
        String status;
        switch (state.phase) {
            case DOWNLOADING: status = context.getString(R.string.projects_update_progress, state.percent()); break;
            case VERIFYING: status = context.getString(R.string.projects_update_verifying); break;
            case INSTALLING: status = context.getString(R.string.projects_update_installing); break;
            // Any other phase shows a status line only when the last attempt ended with an error.
            default: status = state.error == null ? null : context.getString(errorText(state.error));
        }
        mStatus.setText(status);
        mStatus.setVisibility(status == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Maps an update failure kind to its message; NETWORK and GONE share one text, BUSY reuses the
     * ongoing-task text, and other kinds get the general failure.
     */
    private static int errorText(UpdateException.Kind kind) {
        switch (kind) {
            case GAME_RUNNING: return R.string.projects_update_failed_game;
            case BUSY: return R.string.tasks_ongoing;
            case NETWORK:
            case GONE: return R.string.projects_update_failed_network;
            case SPACE: return R.string.projects_update_failed_space;
            default: return R.string.projects_update_failed;
        }
    }
}
