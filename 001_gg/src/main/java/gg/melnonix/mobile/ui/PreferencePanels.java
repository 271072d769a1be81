/*
 * Groups runs of neighbouring preference rows of the same kind into panels drawn behind them, with
 * divider lines between rows in a run. On every offset or draw pass, kinds() walks the fragment's
 * preference screen and builds an array of kinds indexed by adapter position, which kind() fills
 * in. getItemOffsets uses that array to inset panel rows from both sides and to add half the gap
 * wherever a run starts or ends. onDraw draws one panel drawable per visible run, then a line at
 * the top of each row that continues a run, starting where the row's title starts.
 */
package gg.melnonix.mobile.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;

import gg.melnonix.mobile.R;

import net.telvira.pojavlaunch.prefs.BackButtonPreference;

public final class PreferencePanels extends RecyclerView.ItemDecoration {
    private final PreferenceFragmentCompat mFragment;
    private final Drawable mPanel;
    private final Paint mLine = new Paint();
    /**
     * Horizontal inset for every panel row, 12dp in pixels.
     */
    private final int mInset;
    /**
     * Space between runs, 12dp; each run edge gets half of it, so two touching runs end up a full
     * gap apart.
     */
    private final int mGap;
    /**
     * When a run goes on past the visible area, its panel is stretched by twice this value, so the
     * drawable's end falls outside the viewport.
     */
    private final int mRadius;
    /**
     * Divider start used when a row's title view cannot be located, 56dp.
     */
    private final int mLineStartFallback;

    public PreferencePanels(@NonNull PreferenceFragmentCompat fragment) {
        mFragment = fragment;
        Context context = fragment.requireContext();
        float density = context.getResources().getDisplayMetrics().density;
        mPanel = ContextCompat.getDrawable(context, R.drawable.projects_menu_group);
        mLine.setColor(ContextCompat.getColor(context, R.color.projects_obsidian_700));
        // Keeps the stroke at least one pixel: at density 0.75 it rounds to 1, and at density
        // 2.625 it rounds to 3.
        mLine.setStrokeWidth(Math.max(1, Math.round(density)));
        mInset = Math.round(12f * density);
        mGap = Math.round(12f * density);
        mRadius = Math.round(10f * density);
        mLineStartFallback = Math.round(56f * density);
    }

    // 0 = no panel, 1 = opens a sub-screen, 2 = plain entry, 3 = tool entry
    static int kind(@Nullable Preference preference) {
        // Kind 0 means no inset and no panel, and it always breaks a run, so a category header
        // splits the rows around it into separate panels.
        if (preference == null || preference instanceof PreferenceCategory
                || preference instanceof BackButtonPreference || !preference.isSelectable()) {
            return 0;
        }
        String key = preference.getKey();
        // The key prefix is checked before getFragment(), so a tool entry that also opens a
        // sub-screen still counts as kind 3.
        if (key != null && key.startsWith("projects_tool_")) {
            return 3;
        }
        return preference.getFragment() != null ? 1 : 2;
    }

    /**
     * Positions that no visible preference maps to stay 0. If the adapter does not expose
     * preference positions, every row is 0 and nothing is decorated.
     */
    private int[] kinds(RecyclerView parent) {
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        int[] kinds = new int[adapter == null ? 0 : adapter.getItemCount()];
        if (adapter instanceof PreferenceGroup.PreferencePositionCallback) {
            fill(mFragment.getPreferenceScreen(),
                    (PreferenceGroup.PreferencePositionCallback) adapter, kinds);
        }
        return kinds;
    }

    private static void fill(@Nullable PreferenceGroup group,
                             PreferenceGroup.PreferencePositionCallback callback, int[] kinds) {
        if (group == null) return;
        // A hidden preference is skipped along with its children, so rows under a hidden group
        // keep kind 0.
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (!preference.isVisible()) continue;
            int position = callback.getPreferenceAdapterPosition(preference);
            if (position >= 0 && position < kinds.length) kinds[position] = kind(preference);
            // Nested categories and groups are walked recursively, but nested PreferenceScreens
            // are not entered.
            if (preference instanceof PreferenceGroup
                    && !(preference instanceof PreferenceScreen)) {
                fill((PreferenceGroup) preference, callback, kinds);
            }
        }
    }

    /**
     * Out of range counts as 0, so the first and last adapter rows always form run edges.
     */
    private static int kindAt(int[] kinds, int position) {
        return position >= 0 && position < kinds.length ? kinds[position] : 0;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                               @NonNull RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A child with no adapter position, such as one being removed, gets no offsets.
        if (position == RecyclerView.NO_POSITION) return;
        int[] kinds = kinds(parent);
        int kind = kindAt(kinds, position);
        if (kind == 0) return;
        outRect.left = mInset;
        outRect.right = mInset;
        // Example with a 12px gap and plain entries at positions 4 to 6: position 4 gets 6px on
        // top, position 6 gets 6px below, and position 5 gets neither, so the three rows touch
        // inside one panel.
        if (kindAt(kinds, position - 1) != kind) outRect.top = mGap / 2;
        if (kindAt(kinds, position + 1) != kind) outRect.bottom = mGap / 2;
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent,
                       @NonNull RecyclerView.State state) {
        // Without the drawable nothing is drawn at all, dividers included.
        if (mPanel == null) return;
        int[] kinds = kinds(parent);
        int count = parent.getChildCount();
        int runKind = 0;
        // Starting at -2 means runLast + 1 can never match a real position, so the first child
        // always opens a run.
        int runLast = -2;
        int left = 0, top = 0, right = 0, bottom = 0;
        for (int i = 0; i < count; i++) {
            View item = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(item);
            int kind = position == RecyclerView.NO_POSITION ? 0 : kindAt(kinds, position);
            // Translation is included so panels follow rows while they animate.
            int itemTop = item.getTop() + Math.round(item.getTranslationY());
            int itemBottom = item.getBottom() + Math.round(item.getTranslationY());
            // A run closes on kind 0, on a change of kind, or on a break in adapter positions
            // between neighbouring children. Any open run is drawn before the new one starts.
            if (kind == 0 || kind != runKind || position != runLast + 1) {
                if (runKind != 0) drawPanel(canvas, left, top, right, bottom);
                // If the row above this one is off-screen but has the same kind, the top moves up
                // by 2 × mRadius. At density 3 that is 2 × 30 = 60px.
                top = kindAt(kinds, position - 1) == kind ? itemTop - mRadius * 2 : itemTop;
                runKind = kind;
            }
            if (kind != 0) {
                // The bottom is stretched only on the last visible child, and only when the run
                // goes on below the screen.
                bottom = kindAt(kinds, position + 1) == kind && i == count - 1
                        ? itemBottom + mRadius * 2 : itemBottom;
                left = item.getLeft();
                right = item.getRight();
            }
            runLast = position;
        }
        // Draws the run that is still open after the last child.
        if (runKind != 0) drawPanel(canvas, left, top, right, bottom);

        int divideKind = 0;
        int divideLast = -2;
        for (int i = 0; i < count; i++) {
            View item = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(item);
            int kind = position == RecyclerView.NO_POSITION ? 0 : kindAt(kinds, position);
            // A line goes only on a row that continues the previous child's run, so a run of n
            // visible rows gets n − 1 lines.
            if (kind != 0 && kind == divideKind && position == divideLast + 1) {
                float y = item.getTop() + item.getTranslationY();
                canvas.drawLine(item.getLeft() + titleStart(item), y, item.getRight(), y, mLine);
            }
            divideLast = position;
            divideKind = kind;
        }
    }

    private void drawPanel(Canvas canvas, int left, int top, int right, int bottom) {
        mPanel.setBounds(left, top, right, bottom);
        mPanel.draw(canvas);
    }

    /**
     * Adds up getLeft() from the title up through its parents to the row, which gives the title's
     * x offset inside the row. If the chain never reaches the row, it falls back to 56dp.
     */
    private int titleStart(View item) {
        View title = item.findViewById(android.R.id.title);
        if (title == null) return mLineStartFallback;
        int start = 0;
        View view = title;
        while (view != null && view != item) {
            start += view.getLeft();
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        return view == item ? start : mLineStartFallback;
    }
}
