/*
 * Loads an account's save history from the cloud service and lists it as rows, each describing
 * what changed relative to the entry below it, with a restore button on every row but the first.
 * started() calls load(), whose callback fills mEntries and the loaded/failed flags and then calls
 * draw(). render() draws only when the content is empty. A restore sends the chosen entry's
 * revision together with the first entry's revision, then reloads whether it succeeds or fails.
 * mRestoring blocks overlapping restores and disables restore buttons drawn while one is running.
 */
package gg.melnonix.mobile.cloud.ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.CloudModel;
import gg.melnonix.mobile.cloud.CloudProblem;
import gg.melnonix.mobile.cloud.CloudService;
import gg.melnonix.mobile.cloud.CloudWords;
import gg.melnonix.mobile.cloud.PlusFormat;
import gg.melnonix.mobile.social.ui.SocialUi;
import gg.melnonix.mobile.ui.Haptics;
import gg.melnonix.mobile.ui.PixelSprites;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Every prior save, newest first. Each entry says what changed and older ones can be restored. */
public final class PlusHistoryFragment extends CloudScreen {

    public static final String TAG = "ProjectsPlusHistoryFragment";

    /**
     * Caps the change lines per row; once four have been collected, the remaining changes are
     * dropped.
     */
    private static final int MAX_LINES = 4;

    private final List<CloudModel.HistoryEntry> mEntries = new ArrayList<>();
    /**
     * Set once any load succeeds and never cleared, so later failures cannot blank an already
     * loaded list.
     */
    private boolean mLoaded;
    /**
     * Only true when a load failed before anything was loaded; it drives the error and retry view.
     */
    private boolean mFailed;
    /** Only one restore runs at a time. */
    private boolean mRestoring;

    @Override
    protected void created(View view) {
        mHeader.setTitle(getString(R.string.projects_plus_history));
    }

    @Override
    protected void started() {
        load();
    }

    private void load() {
        CloudModel.Account who = account();
        if (who == null) {return;}
        mService.history(who.id, new CloudService.Result<>() {
            @Override
            public void ok(List<CloudModel.HistoryEntry> rows) {
                mEntries.clear();
                mEntries.addAll(rows);
                mLoaded = true;
                mFailed = false;
                // The result can arrive after the screen is gone, so views are touched only while
                // it is still alive.
                if (alive()) {draw();}
            }

            @Override
            public void failed(CloudProblem problem) {
                // After an earlier success this stays false and the old entries remain on screen;
                // only a failed first load shows the error.
                mFailed = !mLoaded;
                if (alive()) {draw();}
            }
        });
    }

    @Override
    protected void render() {
        CloudModel.Account who = account();
        if (who != null) {mHeader.setCaption(who.name);}
        // Content that already has children is left alone, so rows are not rebuilt on every
        // render; load callbacks redraw directly.
        if (mContent != null && mContent.getChildCount() == 0) {draw();}
    }

    private void draw() {
        LinearLayout body = clear();
        if (body == null) {return;}
        Context ctx = ctx();
        // Four outcomes: failed before loading shows error plus retry, not loaded yet shows a
        // spinner, loaded but empty shows the empty message, otherwise the list.
        if (!mLoaded) {
            if (mFailed) {
                body.addView(CloudUi.empty(ctx, PixelSprites.Sprite.FAILED,
                        getString(R.string.projects_cloud_error_unavailable)));
                body.addView(CloudUi.textButton(ctx, getString(R.string.projects_cloud_retry),
                        v -> load()), new LinearLayout.LayoutParams(-2, -2));
                return;
            }
            body.addView(CloudUi.loading(ctx));
            return;
        }
        if (mEntries.isEmpty()) {
            body.addView(CloudUi.empty(ctx, PixelSprites.Sprite.LOGS,
                    getString(R.string.projects_plus_history_empty)));
            return;
        }
        // One timestamp for all rows keeps their relative times consistent.
        long now = mService.nowSeconds();
        body.addView(CloudUi.gap(ctx, 6));
        LinearLayout list = CloudUi.group(ctx);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < mEntries.size(); i++) {
            rows.add(entry(ctx, i, now));
        }
        CloudUi.fill(list, rows);
        body.addView(list);
    }

    private View entry(Context ctx, int which, long now) {
        CloudModel.HistoryEntry entry = mEntries.get(which);
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(CloudUi.dp(ctx, 16), CloudUi.dp(ctx, 12),
                CloudUi.dp(ctx, 12), CloudUi.dp(ctx, 6));
        String stamp = CloudWords.past(ctx, entry.at, now, true);
        // Entries whose author is "restore" get a lower-cased suffix in the account's locale.
        if ("restore".equals(entry.by)) {
            stamp += ", " + getString(R.string.projects_plus_history_by_restore)
                    .toLowerCase(CloudWords.locale(ctx));
        }
        row.addView(CloudUi.text(ctx, stamp, 15, R.color.projects_bone_100, true));

        List<String> lines = new ArrayList<>();
        // The last entry has nothing older to compare with; with three entries, index 2 skips the
        // diff and gets the fallback line.
        if (which + 1 < mEntries.size()) {
            Iterator<PlusFormat.Change> changes =
                    PlusFormat.diff(mEntries.get(which + 1).config, entry.config).iterator();
            while (changes.hasNext()) {
                lines.add(CloudWords.change(ctx, changes.next(), mService, accountId()));
                if (lines.size() == MAX_LINES) {break;}
            }
        }
        // Also covers a diff that finds no changes.
        if (lines.isEmpty()) {
            lines.add(getString(R.string.projects_plus_change_other));
        }
        for (String line : lines) {
            TextView text = CloudUi.text(ctx, line, 13.5f, R.color.projects_ash_300, false);
            text.setPadding(0, CloudUi.dp(ctx, 3), 0, 0);
            row.addView(text);
        }

        // Index 0 is the current save, so it gets no restore button; its bottom padding grows from
        // 6 to 12 dp to make up for the missing button.
        if (which > 0) {
            Button restore = CloudUi.textButton(ctx, getString(R.string.projects_plus_history_restore),
                    v -> askRestore(v, entry));
            // The enabled state is fixed when the row is drawn; restore() checks the flag again,
            // which covers taps on rows drawn earlier.
            restore.setEnabled(!mRestoring);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.setMarginStart(-CloudUi.dp(ctx, 12));
            row.addView(restore, lp);
        } else {
            row.setPadding(CloudUi.dp(ctx, 16), CloudUi.dp(ctx, 12),
                    CloudUi.dp(ctx, 12), CloudUi.dp(ctx, 12));
        }
        return row;
    }

    private void askRestore(View from, CloudModel.HistoryEntry entry) {
        SocialUi.confirm(requireActivity(), getString(R.string.projects_plus_history_restore),
                getString(R.string.projects_plus_history_restore_body),
                getString(R.string.projects_plus_history_restore), () -> restore(from, entry));
    }

    private void restore(View from, CloudModel.HistoryEntry entry) {
        CloudModel.Account who = account();
        // Also rejects a second restore while one is still in flight.
        if (who == null || mEntries.isEmpty() || mRestoring) {return;}
        mRestoring = true;
        // The newest entry's revision is sent along as the head that the restore starts from.
        long head = mEntries.get(0).aiRev;
        mService.restore(who.id, entry.aiRev, head, new CloudService.Result<>() {
            @Override
            public void ok(CloudModel.PlusDoc doc) {
                // Cleared before the alive check, so the flag is reset even if the screen has
                // closed.
                mRestoring = false;
                if (!alive()) {return;}
                Haptics.confirm(from);
                toast(getString(R.string.projects_plus_history_restored));
                // Reloading pulls in the new entry the restore created; the failure path reloads
                // as well.
                load();
            }

            @Override
            public void failed(CloudProblem problem) {
                mRestoring = false;
                if (!alive()) {return;}
                problem(problem, from);
                load();
            }
        });
    }
}
