package gg.melnonix.mobile.cloud.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.CloudModel;
import gg.melnonix.mobile.cloud.CloudPrefs;
import gg.melnonix.mobile.cloud.CloudService;
import gg.melnonix.mobile.ui.Press;

import net.telvira.pojavlaunch.Tools;

/**
 * The cloud control on the launcher's home screen: a single status row that opens the cloud
 * screen, or a menu button and divider when no account exists.
 *
 * <p>What the line shows depends on what needs attention. The view holds no cloud state: it
 * queries {@link CloudService} on resume and re-renders on {@link
 * CloudService.Listener}.</p>
 */
public final class CloudHomeRow implements CloudService.Listener {
    private final Fragment mFragment;

    private final View mRow;

    private final TextView mLine;

    private final View mMenuButton;

    private final View mMenuDivider;

    /**
     * Renders once at construction; change callbacks start only after onResume().
     */
    public CloudHomeRow(Fragment fragment, View home) {
        mFragment = fragment;
        mRow = home.findViewById(R.id.projects_cloud_row);
        mLine = mRow.findViewById(R.id.projects_cloud_row_line);
        mMenuButton = home.findViewById(R.id.cloud_button);
        mMenuDivider = home.findViewById(R.id.cloud_divider);
        Press.attach(mRow, Press.Style.CARD);
        mRow.setOnClickListener(v -> open());
        mMenuButton.setOnClickListener(v -> open());
        render();
    }

    /** Listen for cloud changes and query the service for the latest status. */
    public void onResume() {
        CloudService cloud = CloudService.get(mFragment.requireContext());
        // Registered before refresh() so a change reported by that refresh reaches this row.
        cloud.addListener(this);
        // A non-forced refresh so the summary line stays current.
        cloud.refresh(false);
        render();
    }

    public void onPause() {
        // Must pair with onResume(), or the service keeps a listener for a paused fragment.
        CloudService.get(mFragment.requireContext()).removeListener(this);
    }

    @Override
    public void onCloudChanged() {
        render();
    }

    private void open() {
        FragmentActivity activity = mFragment.getActivity();
        // Taps are ignored while detached or not resumed, so no fragment swap happens in an unsafe
        // lifecycle state.
        if (activity == null || !mFragment.isResumed()) {
            return;
        }
        Tools.swapFragment(activity, CloudFragment.class, "ProjectsCloudFragment", null);
    }

    private void render() {
        Context c = mRow.getContext();
        CloudService cloud = CloudService.get(c);
        // When the service is unavailable, the row, menu button and divider are all hidden.
        CloudPrefs.Summary summary = cloud.available() ? cloud.summary() : null;
        boolean hasAccounts = summary != null && summary.count > 0;
        // The row collapses when there is nothing to show; without accounts only the menu
        // button and divider are shown.
        mRow.setVisibility(hasAccounts ? View.VISIBLE : View.GONE);
        mMenuButton.setVisibility(cloud.available() && !hasAccounts ? View.VISIBLE : View.GONE);
        mMenuDivider.setVisibility(cloud.available() && !hasAccounts ? View.VISIBLE : View.GONE);
        if (!hasAccounts) {
            return;
        }
        String line;
        // Priority runs maintenance, approvals, stopped, unread, then in-game counts; the first
        // match wins.
        int color = R.color.projects_ash_400;
        if (cloud.offer() != null && cloud.offer().paused()) {
            line = c.getString(R.string.projects_cloud_home_maintenance);
        } else if (summary.approvals > 0) {
            line = c.getResources().getQuantityString(R.plurals.projects_cloud_home_approvals,
                    summary.approvals, summary.approvals);
            color = R.color.projects_ash_300;
        } else if (summary.stopped != null && !summary.stopped.isEmpty()) {
            line = c.getString(R.string.projects_cloud_home_stopped, summary.stopped);
            color = R.color.projects_flare_400;
        } else if (summary.unread > 0) {
            line = c.getResources().getQuantityString(R.plurals.projects_cloud_home_messages,
                    summary.unread, summary.unread);
            color = R.color.projects_ash_300;
        } else if (summary.count == 1) {
            line = c.getString(summary.inGame == 1 ? R.string.projects_cloud_home_one_in_game
                    : R.string.projects_cloud_home_none_in_game);
        } else if (summary.inGame == summary.count) {
            line = c.getString(R.string.projects_cloud_home_all_in_game);
        } else if (summary.inGame == 0) {
            line = c.getString(R.string.projects_cloud_home_none_in_game);
        } else {
            // Plural form chosen by count; for example inGame 2 and count 5 fill the two
            // arguments.
            line = c.getResources().getQuantityString(R.plurals.projects_cloud_home_in_game,
                    summary.count, summary.inGame, summary.count);
        }
        mLine.setText(line);
        mLine.setTextColor(CloudUi.color(c, color));
        // Screen readers hear the title followed by the status line.
        mRow.setContentDescription(c.getString(R.string.projects_cloud_title) + ", " + line);
    }
}
