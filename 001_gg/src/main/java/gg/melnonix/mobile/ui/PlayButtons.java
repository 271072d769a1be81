package gg.melnonix.mobile.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.mods.Motion;

/**
 * Shared wiring for the play buttons: the {@link PlayButtonDrawable} background
 * with {@link Press} feedback, plus the confirm and reject feedback built on
 * {@link Haptics}.
 */
public final class PlayButtons {

    private PlayButtons() {}

    /** The large play button: socket frame, play text size, press feedback. */
    public static void decoratePlay(TextView button) {
        button.setBackground(new PlayButtonDrawable(button.getContext(), true));
        // getDimension already returns px, hence COMPLEX_UNIT_PX.
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                button.getResources().getDimension(R.dimen.projects_text_play));
        button.setLetterSpacing(0.08f);
        Press.attach(button, Press.Style.BUTTON);
    }

    /** The inline buttons: no socket frame, press feedback. */
    public static void decorateJoin(TextView button) {
        button.setBackground(new PlayButtonDrawable(button.getContext(), false));
        Press.attach(button, Press.Style.BUTTON);
    }

    /**
     * Plays the confirm haptic on the view and, when its background is a
     * {@link PlayButtonDrawable} and the view is shown, the sheen.
     *
     * @return true iff the sheen started.
     */
    public static boolean confirm(View actionsView) {
        if (actionsView == null) return false;
        // The haptic plays even when the view is hidden or the sheen does not start.
        Haptics.confirm(actionsView);
        PlayButtonDrawable button = actionsView.getBackground() instanceof PlayButtonDrawable
                && actionsView.isShown()
                ? (PlayButtonDrawable) actionsView.getBackground() : null;
        // sheen() returns false when motion is disabled, so the result can be false even for a
        // shown play button.
        return button != null && button.sheen(actionsView.getContext());
    }

    /** Plays the reject haptic on the view and shakes it horizontally. */
    public static void reject(View actionsView) {
        if (actionsView == null) return;
        // The haptic plays even when the shake below is skipped.
        Haptics.reject(actionsView);
        // the shake is skipped when the view is not shown or motion is disabled.
        if (actionsView.isShown() && Motion.enabled(actionsView.getContext())) {
            float shift = actionsView.getResources().getDisplayMetrics().density * 4f;
            // Swings of 4dp, then 2.4dp, then 1dp, ending at 0 so the view settles back in place
            // after 340ms.
            ObjectAnimator shake = ObjectAnimator.ofFloat(actionsView, View.TRANSLATION_X,
                    0f, -shift, shift, -0.6f * shift, 0.6f * shift, -0.25f * shift, 0f);
            shake.setDuration(340L);
            shake.start();
        }
    }

    /**
     * The activity's play button when it is shown, otherwise the window's decor view.
     */
    public static View playButtonOf(Activity activity) {
        View play = activity.findViewById(R.id.play_button);
        // Falls back to the decor view so callers still get a view for haptics when the play
        // button is absent or hidden.
        return play != null && play.isShown() ? play : activity.getWindow().getDecorView();
    }

}
