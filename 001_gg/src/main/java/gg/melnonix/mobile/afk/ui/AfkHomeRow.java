/*
 * Keeps the home screen's AFK entry in sync. When accounts exist it shows a row with a status
 * line; otherwise it shows the menu button and its divider. Content and status listeners are
 * attached only between onResume and onPause, and onPause closes the watch and cancels any pending
 * re-render. render summarises the latest statuses through AfkHomeLine and picks the text and
 * colour. While exactly one instance is coming up, it schedules itself again for that instance's
 * next text change.
 */
package gg.melnonix.mobile.afk.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import gg.melnonix.mobile.ProjectsContent;
import gg.melnonix.mobile.R;
import gg.melnonix.mobile.afk.api.AfkListener;
import gg.melnonix.mobile.afk.api.AfkStatus;
import gg.melnonix.mobile.afk.api.AfkWatch;
import gg.melnonix.mobile.afk.api.PhoneAfk;
import gg.melnonix.mobile.content.Snapshot;
import gg.melnonix.mobile.ui.Press;

import java.util.List;

/**
 * The AFK entry on the home screen: a row with a status line while there
 * are accounts, otherwise a menu button.
 */
public final class AfkHomeRow implements AfkListener, ProjectsContent.Listener
{
    private final Fragment  mFragment;
    private final View      mRow;
    private final TextView  mLine;
    /** Shown instead of the row while there are no accounts. */
    private final View      mMenuButton;
    private final View      mMenuDivider;

    /**
     * Null until the first status callback arrives; until then render asks PhoneAfk for the list
     * directly.
     */
    private List<AfkStatus> mStatuses;
    private AfkWatch        mWatch;
    /**
     * True only between onResume and onPause. It gates both opening the watch and posting ticks,
     * so nothing is re-armed while paused.
     */
    private boolean         mResumed;

    /** Re-renders when the state text of a starting instance changes. */
    private final Runnable mTick = this::render;

    public AfkHomeRow(Fragment frag, View root) {
        mFragment = frag;
        mRow = root.findViewById(R.id.projects_afk_row);
        mLine = mRow.findViewById(R.id.projects_afk_row_line);
        mMenuButton = root.findViewById(R.id.afk_button);
        mMenuDivider = root.findViewById(R.id.afk_divider);

        Press.attach(mRow, Press.Style.CARD);
        mRow.setOnClickListener(v -> open());
        mMenuButton.setOnClickListener(v -> open());

        // The first render runs before resume, so it sets visibility but never posts a tick.
        render();
    }

    public void onResume() {
        mResumed = true;
        ProjectsContent.addListener(this);
        watch();
        render();
    }

    public void onPause() {
        mResumed = false;
        ProjectsContent.removeListener(this);
        mRow.removeCallbacks(mTick);
        if (mWatch != null) { mWatch.close(); mWatch = null; }
    }

    private void watch() {
        // Keeps at most one watch open. The method is also retried from onContent, because AFK may
        // only become available later.
        if (!mResumed || mWatch != null) return;
        Context ctx = mFragment.getContext();
        if (ctx == null || !AfkUi.available(ctx)) return;
        mWatch = PhoneAfk.get(ctx).watch(this);
    }

    /**
     * A content change can make AFK available, so the watch is retried before redrawing.
     */
    @Override public void onContent(Snapshot s, boolean complete) { watch(); render(); }
    @Override public void onStatuses(List<AfkStatus> statuses) { mStatuses = statuses; render(); }
    @Override public void onStatus(AfkStatus status) {
        Context ctx = mFragment.getContext();
        if (ctx == null) return;
        // A single-status update re-reads the whole list from PhoneAfk rather than patching the
        // cached one.
        mStatuses = PhoneAfk.get(ctx).statuses();
        render();
    }

    private void open() {
        FragmentActivity act = mFragment.getActivity();
        // Taps are ignored unless the fragment is resumed and attached.
        if (act != null && mFragment.isResumed()) AfkUi.openList(act);
    }

    private void render() {
        Context ctx = mRow.getContext();
        // Any pending tick is cancelled first, so at most one re-render is ever queued.
        mRow.removeCallbacks(mTick);

        // The row shows only when there are accounts; otherwise the menu button does.
        boolean available = AfkUi.available(ctx);
        boolean has = available && !PhoneAfk.get(ctx).accounts().isEmpty();
        mRow.setVisibility(has ? View.VISIBLE : View.GONE);
        mMenuButton.setVisibility(available && !has ? View.VISIBLE : View.GONE);
        mMenuDivider.setVisibility(available && !has ? View.VISIBLE : View.GONE);
        if (!has) return;

        List<AfkStatus> all = mStatuses != null ? mStatuses : PhoneAfk.get(ctx).statuses();
        AfkHomeLine line = AfkHomeLine.of(all);
        long now = System.currentTimeMillis();

        final String headline;
        switch (line.kind) {
            case STOPPED_ONE:
                headline = ctx.getString(R.string.projects_afk_ui_home_stopped_one, line.status.name);
                break;
            case STOPPED_MANY:
                headline = ctx.getResources().getQuantityString(
                        R.plurals.projects_afk_ui_home_stopped_many, line.count, line.count);
                break;
            case ALL_IN_GAME:
                headline = ctx.getResources().getQuantityString(
                        R.plurals.projects_afk_ui_home_in_game, line.count, line.count);
                break;
            case SOME_IN_GAME:
                // The count is passed twice: once to choose the plural form, then as a format
                // argument alongside inGame. For example, with 3 running and 1 in game, the plural
                // for 3 is formatted with 3 and 1.
                headline = ctx.getResources().getQuantityString(
                        R.plurals.projects_afk_ui_home_some_in_game, line.count, line.count, line.inGame);
                break;
            case ONE_ON_THE_WAY: {
                AfkStatus s = line.status;
                headline = AfkUi.state(ctx, s, now);
                // A delay of zero or less means the state text will not change, so no tick is
                // posted. Shorter delays are raised to 500 ms, so 120 ms still waits 500 ms.
                long delay = AfkLook.nextChange(s, now);
                if (delay > 0 && mResumed) {
                    mRow.postDelayed(mTick, Math.max(500L, delay));
                }
                break;
            }
            case MANY_ON_THE_WAY:
                headline = ctx.getResources().getQuantityString(
                        R.plurals.projects_afk_ui_home_many_on_the_way, line.count, line.count);
                break;
            default: // NONE_RUNNING
                headline = ctx.getString(R.string.projects_afk_ui_home_none_running);
                break;
        }

        // Stopped instances use the warning colour, instances coming up use a lighter grey, and
        // every other state uses the default grey.
        int colour = line.alarming() ? R.color.projects_flare_400
                   : line.waiting()  ? R.color.projects_ash_300
                   :                   R.color.projects_ash_400;

        mLine.setText(headline);
        mLine.setTextColor(AfkUi.color(ctx, colour));
        // Title and status line read as one description.
        mRow.setContentDescription(
                ctx.getString(R.string.projects_afk_ui_title) + ", " + headline);
    }
}
