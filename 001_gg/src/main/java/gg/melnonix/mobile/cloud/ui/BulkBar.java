/*
 * Builds a bottom bar inside the given frame and shows or hides it for bulk selection. The
 * constructor stacks three parts. First is a divider at least one pixel tall. Next is a toolbar
 * with the live count and the Select All and cancel text buttons. Last is a two-by-two grid of
 * action buttons, each forwarding its tap to the matching Actions method. The owner then calls set
 * on each selection change: it rewrites the count and button states, and slides the host frame in
 * or out only when the shown flag flips.
 */
package gg.melnonix.mobile.cloud.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.mods.Motion;

/**
 * The action bar shown during bulk selection: selected count, Select All, cancel, and the
 * start / stop / reconnect / copy action grid. The owner decides what each action does and
 * receives them through the {@link Actions} callback.
 */
final class BulkBar {
    /** What to do when an action is tapped. */
    interface Actions {
        void done();

        void selectAll();

        void start();

        void stop();

        void restart();

        void copy();
    }

    /**
     * The frame the bar is added to; set shows, hides and slides this whole frame, not just the
     * bar inside it.
     */
    private final FrameLayout mHost;

    private final TextView mCount;

    /**
     * Held as start, stop, reconnect, copy in that order; set reads the capability array by this
     * index, so the owner's array must use the same order.
     */
    private final Button[] mButtons;

    /**
     * Last active flag passed to set, false at first; an unchanged flag only refreshes text and
     * buttons and skips the animation.
     */
    private boolean mShown;

    BulkBar(Context c, FrameLayout parent, Actions actions) {
        mHost = parent;
        LinearLayout bar = new LinearLayout(c);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setBackgroundColor(CloudUi.color(c, R.color.projects_obsidian_900));
        View divider = new View(c);
        divider.setBackgroundColor(CloudUi.color(c, R.color.projects_obsidian_700));
        // The height is clamped so the divider never rounds down to zero pixels.
        bar.addView(divider,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        Math.max(1, CloudUi.dp(c, 1))));
        LinearLayout toolbar = new LinearLayout(c);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setPadding(CloudUi.dp(c, 20), CloudUi.dp(c, 4), CloudUi.dp(c, 8), 0);
        mCount = CloudUi.text(c, "", 15, R.color.projects_bone_100, true);
        // A polite live region lets screen readers announce the new count after each set without
        // interrupting.
        mCount.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        toolbar.addView(mCount, CloudUi.weight(1));
        toolbar.addView(CloudUi.textButton(c, c.getString(R.string.projects_feat_bulk_select_all),
                v -> actions.selectAll()));
        toolbar.addView(CloudUi.textButton(c, c.getString(R.string.projects_feat_bulk_cancel),
                v -> actions.done()));
        bar.addView(toolbar, CloudUi.matchWrap());
        LinearLayout grid = new LinearLayout(c);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(CloudUi.dp(c, 16), CloudUi.dp(c, 4), CloudUi.dp(c, 16),
                CloudUi.dp(c, 12));
        Button start = CloudUi.button(c, c.getString(R.string.projects_cloud_start), false,
                v -> actions.start());
        Button stop = CloudUi.button(c, c.getString(R.string.projects_cloud_stop), false,
                v -> actions.stop());
        Button restart = CloudUi.button(c, c.getString(R.string.projects_cloud_reconnect), false,
                v -> actions.restart());
        Button copy = CloudUi.button(c, c.getString(R.string.projects_feat_bulk_copy), false,
                v -> actions.copy());
        mButtons = new Button[]{start, stop, restart, copy};
        LinearLayout row1 = pair(c, start, stop);
        grid.addView(row1, CloudUi.matchWrap());
        LinearLayout.LayoutParams row2Params = CloudUi.matchWrap();
        row2Params.topMargin = CloudUi.dp(c, 10);
        LinearLayout row2 = pair(c, restart, copy);
        grid.addView(row2, row2Params);
        bar.addView(grid, CloudUi.matchWrap());
        mHost.addView(bar);
    }

    /**
     * Lays two buttons side by side at equal weight, with a 10dp start margin on the second as the
     * gap.
     */
    private static LinearLayout pair(Context c, Button a, Button b) {
        LinearLayout row = new LinearLayout(c);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.addView(a, CloudUi.weight(1));
        LinearLayout.LayoutParams params = CloudUi.weight(1);
        params.setMarginStart(CloudUi.dp(c, 10));
        row.addView(b, params);
        return row;
    }

    /** The quantity-aware count line, capability-gated buttons, and host show or hide animation. */
    void set(boolean active, int count, boolean busy, boolean[] capability) {
        Context c = mHost.getContext();
        mCount.setText(c.getResources()
                .getQuantityString(R.plurals.projects_feat_bulk_selected, count, count));
        for (int i = 0; i < mButtons.length; i++) {
            Button button = mButtons[i];
            // A button is enabled only when nothing is busy, at least one item is picked, and
            // capability is null or true at its index; e.g. count 3, busy false, capability {true,
            // false, true, true} leaves only stop disabled. A non-null capability needs at least
            // four entries.
            button.setEnabled(!busy && count > 0 && (capability == null || capability[i]));
            button.setAlpha(button.isEnabled() ? 1f : 0.5f);
        }
        if (active == mShown) {
            return;
        }
        mShown = active;
        View bar = mHost;
        // Any slide still running is cancelled first so a quick show after a hide, or the reverse,
        // does not fight it.
        bar.animate().cancel();
        if (!active) {
            // With motion off, or before the frame has a measured height, there is nothing to
            // slide, so it is hidden at once.
            if (!Motion.enabled(c) || bar.getHeight() <= 0) {
                bar.setVisibility(View.GONE);
                return;
            }
            bar.animate().translationY(bar.getHeight()).setDuration(190)
                    .setInterpolator(Motion.EASE_OUT).withEndAction(() -> {
                        bar.setVisibility(View.GONE);
                        // The offset is reset so a later show starts from zero translation.
                        bar.setTranslationY(0);
                    }).start();
            return;
        }
        bar.setVisibility(View.VISIBLE);
        if (Motion.enabled(c)) {
            // Posted so the frame has been laid out after turning visible and getHeight gives the
            // distance to start below its resting place.
            bar.post(() -> {
                bar.setTranslationY(bar.getHeight());
                bar.animate().translationY(0).setDuration(220)
                        .setInterpolator(Motion.EASE_OUT).start();
            });
        }
    }

    /** The first action button. */
    View anchor() {
        return mButtons[0];
    }
}
