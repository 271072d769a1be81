/*
 * Builds a bottom commit bar inside a host FrameLayout, with a status line and Cancel and Save
 * buttons. The constructor builds the views and adds them to the host once. set() is then called
 * on each change to update text and enabled state, and to show or hide the bar. Showing and hiding
 * act on the host itself, not the inner bar, so the whole host slides and goes GONE. mShown
 * remembers the last dirty state, so only a change in it starts an animation.
 */
package gg.melnonix.mobile.cloud.ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.mods.Motion;

/**
 * The commit bar shown while settings are unsaved.
 */
final class SaveBar {

    private final FrameLayout mHost;
    private final TextView mText;
    private final Button mSave;
    private final Button mCancel;
    private CharSequence mLabel;
    private boolean mShown;

    /**
     * onCancel and onSave run on button clicks. set() disables both buttons while saving, so they
     * cannot fire then.
     */
    SaveBar(Context ctx, FrameLayout host, Runnable onCancel, Runnable onSave) {
        mHost = host;
        LinearLayout bar = new LinearLayout(ctx);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setBackgroundColor(CloudUi.color(ctx, R.color.projects_obsidian_900));
        View edge = new View(ctx);
        edge.setBackgroundColor(CloudUi.color(ctx, R.color.projects_obsidian_700));
        bar.addView(edge, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Math.max(1, CloudUi.dp(ctx, 1f))));
        mText = CloudUi.text(ctx, "", 13.5f, R.color.projects_ash_300, false);
        mText.setPadding(CloudUi.dp(ctx, 20f), CloudUi.dp(ctx, 10f),
                CloudUi.dp(ctx, 20f), 0);
        // Status changes are announced to screen readers.
        mText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        bar.addView(mText);
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(CloudUi.dp(ctx, 16f), CloudUi.dp(ctx, 8f),
                CloudUi.dp(ctx, 16f), CloudUi.dp(ctx, 12f));
        mCancel = CloudUi.button(ctx, ctx.getString(R.string.projects_cloud_settings_cancel), false,
                v -> onCancel.run());
        row.addView(mCancel, CloudUi.weight(1f));
        mSave = CloudUi.button(ctx, ctx.getString(R.string.projects_cloud_settings_save), true,
                v -> onSave.run());
        LinearLayout.LayoutParams sp = CloudUi.weight(1f);
        sp.setMarginStart(CloudUi.dp(ctx, 10f));
        row.addView(mSave, sp);
        bar.addView(row);
        host.addView(bar);
    }

    View saveButton() { return mSave; }

    /**
     * Only stored: it takes effect on the next set() call, and null restores the default Save
     * text.
     */
    void setSaveLabel(CharSequence label) { mLabel = label; }

    void set(boolean dirty, boolean saving, CharSequence status) {
        Context ctx = mHost.getContext();
        // While saving, both buttons are disabled and the "saving" text replaces both the Save
        // label and the status.
        mSave.setEnabled(!saving);
        mCancel.setEnabled(!saving);
        mSave.setText(saving ? ctx.getString(R.string.projects_cloud_settings_saving)
                : (mLabel != null ? mLabel
                : ctx.getString(R.string.projects_cloud_settings_save)));
        mText.setText(saving ? ctx.getString(R.string.projects_cloud_settings_saving) : status);
        // Text and enabled state update on every call; visibility changes only when dirty differs
        // from the last call.
        if (dirty == mShown) return;
        mShown = dirty;
        View bar = mHost;
        // Stops any slide still running. A cancelled hide's end action does not run, so a new show
        // starts from the current state.
        bar.animate().cancel();
        if (!dirty) {
            // A host that has not been laid out (height 0) is hidden at once, with no slide.
            if (Motion.enabled(ctx) && bar.getHeight() > 0) {
                bar.animate().translationY(bar.getHeight())
                        .setDuration(190L).setInterpolator(Motion.EASE_OUT)
                        .withEndAction(() -> {
                            bar.setVisibility(View.GONE);
                            // Resets the offset so a later show without motion appears in place.
                            bar.setTranslationY(0f);
                        })
                        .start();
            } else {
                bar.setVisibility(View.GONE);
            }
        } else {
            bar.setVisibility(View.VISIBLE);
            // Slide in from below only when motion is enabled.
            if (Motion.enabled(ctx)) {
                // Posted so the height is read after the now-visible host is laid out; while GONE
                // it could read 0.
                bar.post(() -> {
                    bar.setTranslationY(bar.getHeight());
                    bar.animate().translationY(0f)
                            .setDuration(220L).setInterpolator(Motion.EASE_OUT).start();
                });
            }
        }
    }
}
