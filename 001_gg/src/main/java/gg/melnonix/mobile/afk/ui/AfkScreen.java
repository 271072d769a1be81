package gg.melnonix.mobile.afk.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.afk.api.AfkAlert;
import gg.melnonix.mobile.afk.api.AfkLine;
import gg.melnonix.mobile.afk.api.AfkListener;
import gg.melnonix.mobile.afk.api.AfkStatus;
import gg.melnonix.mobile.afk.api.AfkWatch;
import gg.melnonix.mobile.afk.api.PhoneAfk;
import gg.melnonix.mobile.mods.Motion;
import gg.melnonix.mobile.social.ui.BottomPanel;
import gg.melnonix.mobile.social.ui.SocialUi;
import gg.melnonix.mobile.ui.ScreenHeader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base class for the phone-AFK screens. They share the same frame (header,
 * scrollable column, bottom area), the same notification-permission step, and
 * hold an {@link AfkWatch} only while resumed: it is opened in
 * {@link #onResume()} and closed in {@link #onPause()}.
 */
public abstract class AfkScreen extends Fragment implements AfkListener {

    /** Every bottom panel this screen opened; dismissed when its view goes. */
    private final List<BottomPanel> mPanels = new ArrayList<>();

    /** The notification permission request; its result goes on to AfkBattery. */
    private final ActivityResultLauncher<String> mNotifyAsk = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> {
                // The permission result can arrive after the view is gone, so AfkBattery is only
                // reached while the screen still has a view.
                if (alive()) AfkBattery.afterNotifications(this);
            });

    /**
     * Null until onViewCreated runs.
     */
    protected PhoneAfk mAfk;

    /**
     * These are found by id in onViewCreated. A layout given to AfkScreen(int) without these ids
     * leaves them null.
     */
    protected ScreenHeader mHeader;
    protected ScrollView mScroll;
    protected LinearLayout mContent;

    /** The area at the bottom of the screen. */
    protected FrameLayout mBottom;

    /** Held only while the screen is resumed. */
    private AfkWatch mWatch;

    /** The system back press; off unless a screen holds it. */
    private OnBackPressedCallback mBack;

    /**
     * Uses the shared AFK page layout, which has every id looked up in onViewCreated.
     */
    protected AfkScreen() {
        super(R.layout.fragment_projects_afk_page);
    }

    protected AfkScreen(int layout) {
        super(layout);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle state) {
        mAfk = PhoneAfk.get(requireContext());

        mHeader = view.findViewById(R.id.projects_afk_header);
        mScroll = view.findViewById(R.id.projects_afk_scroll);
        mContent = view.findViewById(R.id.projects_afk_content);
        mBottom = view.findViewById(R.id.projects_afk_bottom);
        // This starts disabled, so back presses go to the normal stack until a screen calls
        // holdBack(true).
        mBack = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                onBack();
            }
        };
        // It is tied to the view lifecycle, so it is removed with the view, and each new view
        // registers its own.
        requireActivity().getOnBackPressedDispatcher()
                .addCallback(getViewLifecycleOwner(), mBack);

        // Subclasses get this hook only after the shared fields and the back callback are set.
        created(view, state);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Leave when AFK is no longer available, before opening a watch.
        if (!AfkUi.available(requireContext())) {
            leaveNow();
            return;
        }
        // There is at most one watch at a time. onPause nulls it, so each resume opens a fresh
        // one.
        if (mWatch == null) {
            mWatch = mAfk.watch(this);
        }
        // This runs after the watch is open, and only when AFK is still available.
        AfkBattery.onResume(this);
    }

    /** Hands the notification permission step to {@link AfkBattery}. */
    protected void afterStart() {
        AfkBattery.afterStart(this, mNotifyAsk);
    }

    @Override
    public void onPause() {
        super.onPause();
        // This is null when onResume left early or the screen never resumed.
        if (mWatch != null) {
            mWatch.close();
            mWatch = null;
        }
    }

    /** Dismisses every panel this screen opened so none outlives its view. */
    @Override
    public void onDestroyView() {
        // Panels already closed but not yet pruned by keep are dismissed again.
        for (BottomPanel panel : mPanels) {
            panel.dialog().dismiss();
        }
        mPanels.clear();

        // Panels are dismissed before the view is torn down.
        super.onDestroyView();
    }

    /** Records the alert as unseen. */
    @Override
    public void onAlert(@NonNull AfkAlert alert) {
        AfkSeen.note(alert);
    }

    /**
     * Tracks a panel so it is dismissed with the view; panels no longer
     * showing are dropped first.
     */
    protected BottomPanel keep(@NonNull BottomPanel panel) {
        // Closed panels are pruned on every add, so the list only grows with panels still showing.
        Iterator<BottomPanel> it = mPanels.iterator();
        while (it.hasNext()) {
            if (!it.next().showing()) it.remove();
        }

        mPanels.add(panel);
        return panel;
    }

    /** Turns the back callback on or off, so a screen can take the press itself. */
    protected void holdBack(boolean held) {
        // Before onViewCreated there is no callback, and the call is ignored.
        if (mBack != null) mBack.setEnabled(held);
    }

    /** The held back press; leaves the screen by default. */
    protected void onBack() {
        leaveNow();
    }

    /** Releases the back callback and leaves the screen. */
    protected void leaveNow() {
        // The callback is turned off first, so a further back press while leaving is not routed to
        // onBack again.
        if (mBack != null) mBack.setEnabled(false);
        SocialUi.leave(this);
    }

    /** Opens a child screen, tagged by its class name. */
    protected void open(@NonNull Class<? extends Fragment> page, @Nullable Bundle args) {
        // Two opens of the same class use the same tag.
        SocialUi.open(this, page, page.getSimpleName(), args);
    }

    protected void toast(@NonNull CharSequence text) {
        // getContext() rather than requireContext(): it is null once the fragment is detached, and
        // this does not throw.
        SocialUi.toast(getContext(), text.toString());
    }

    protected boolean alive() {
        // isAdded alone is not enough, because between onDestroyView and detach the fragment is
        // added but has no view.
        return isAdded() && getView() != null;
    }

    protected Context ctx() {
        // This throws when the fragment is not attached.
        return requireContext();
    }

    /** Clears for a rebuild, keeping the column itself. */
    protected LinearLayout clear() {
        if (mContent != null) mContent.removeAllViews();
        return mContent;
    }

    /**
     * Fades and slides a view in when motion is enabled; each index starts
     * 40 ms after the one before it, capped at 8.
     */
    protected static void enter(@NonNull View view, int index) {
        // With motion off, the view keeps its current alpha and position and appears at once.
        if (!Motion.enabled(view.getContext())) return;

        view.setAlpha(0f);
        view.setTranslationY(AfkUi.dp(view.getContext(), 10));
        view.animate()
                .alpha(1f)
                .translationY(0f)
                .setStartDelay(40L * Math.min(index, 8))
                .setDuration(350)
                .setInterpolator(Motion.EASE_OUT)
                .start();
    }

    /**
     * This does nothing by default. Subclasses build their content here.
     */
    protected void created(@NonNull View view, @Nullable Bundle state) { }

    // region - AfkListener

    @Override
    public void onStatus(@NonNull AfkStatus status) { }

    @Override
    public void onLine(@NonNull AfkLine line) { }

    @Override
    public void onBacklog(@NonNull String accountId, @NonNull List<AfkLine> lines) { }

    @Override
    public void onStatuses(@NonNull List<AfkStatus> statuses) { }

    // endregion
}
