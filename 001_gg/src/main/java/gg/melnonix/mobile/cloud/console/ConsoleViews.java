/*
 * Builds the small views of the console panel. Strip shows a Bars value at the current time. set
 * stores the value and refresh rebuilds the title, the action line and one row per boss, each row
 * a label over a BossLine. refresh then posts itself to run again at the bars' next change time.
 * Chips keeps its toggle buttons in a scroll view and mirrors one selected index into their
 * activated state, text colour and state description. BossLine only paints a clamped fraction.
 */
package gg.melnonix.mobile.cloud.console;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.ui.CloudUi;
import gg.melnonix.mobile.ui.ChamferDrawable;
import gg.melnonix.mobile.ui.Haptics;
import gg.melnonix.mobile.ui.Press;

import java.util.ArrayList;
import java.util.List;

/**
 * Small console views: {@link Strip} (title, action bar and boss bars),
 * {@link Chips} (a horizontally scrolling toggle row) and {@link BossLine},
 * the thin rounded progress line under a boss bar's text.
 */
public final class ConsoleViews {

    private ConsoleViews() {
    }

    /** Shows the current {@link Bars}; when something in them expires, the strip
     * refreshes itself via a posted callback at the next change time. */
    public static final class Strip extends LinearLayout {

        /** Time source; defaults to the system clock. */
        public interface Now {
            long now();
        }

        /**
         * setClock replaces this clock, and the new one is first read on the next refresh; nothing
         * is redrawn when it is swapped.
         */
        private Now mNow = System::currentTimeMillis;
        private final TextView mTitle;
        private final TextView mAction;
        private final LinearLayout mBosses;
        private Bars mBars = Bars.none();
        /**
         * Kept in a field so the very same Runnable can be both posted and removed;
         * removeCallbacks matches by identity, so a fresh method reference would not cancel an
         * earlier post.
         */
        private final Runnable mExpire = this::refresh;

        public Strip(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setBackgroundResource(R.drawable.projects_menu_group);
            setPadding(CloudUi.dp(context, 14), CloudUi.dp(context, 10), CloudUi.dp(context, 14), CloudUi.dp(context, 10));
            setContentDescription(context.getString(R.string.projects_feat_console_strip));
            mTitle = CloudUi.text(context, "", 15f, R.color.projects_bone_100, true);
            mTitle.setGravity(Gravity.CENTER_HORIZONTAL);
            addView(mTitle, CloudUi.matchWrap());
            mAction = CloudUi.text(context, "", 14f, R.color.projects_bone_100, false);
            mAction.setGravity(Gravity.CENTER_HORIZONTAL);
            addView(mAction, CloudUi.matchWrap());
            mBosses = new LinearLayout(context);
            mBosses.setOrientation(VERTICAL);
            addView(mBosses, CloudUi.matchWrap());
            // Stays hidden until a set call finds something to show.
            setVisibility(GONE);
            // Text changes from the periodic refresh are not announced automatically.
            setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_NONE);
        }

        public void setClock(Now clock) {
            mNow = clock;
        }

        public void set(Bars bars) {
            mBars = bars;
            refresh();
        }

        /**
         * Removing the pending callback first keeps at most one expiry posted, whether refresh
         * came from set or from the callback itself.
         */
        private void refresh() {
            removeCallbacks(mExpire);
            // The time is read once so every check below sees the same instant.
            long t = mNow.now();
            Bars b = mBars;
            // When nothing shows at t, the strip hides and returns before scheduling, so it stays
            // hidden until the next set call.
            if (b.empty(t)) {
                setVisibility(GONE);
                return;
            }
            setVisibility(VISIBLE);
            String line = b.actionbarAt(t);
            mAction.setText(line != null ? line : "");
            mAction.setVisibility(line != null ? VISIBLE : GONE);
            // Title and subtitle join with a newline: with title "Wave 3" and subtitle "Boss" the
            // text is "Wave 3\nBoss". An empty or absent title leaves just the subtitle.
            if (b.titleShows(t)) {
                String text = b.title != null ? b.title : "";
                if (b.subtitle != null) text = text.isEmpty() ? b.subtitle : text + "\n" + b.subtitle;
                mTitle.setText(text);
                mTitle.setVisibility(VISIBLE);
            } else {
                mTitle.setVisibility(GONE);
            }
            // Boss rows are rebuilt from scratch on every refresh, so no row outlives the Bars it
            // came from.
            mBosses.removeAllViews();
            Context context = getContext();
            for (Bars.Boss boss : b.boss) {
                LinearLayout row = new LinearLayout(context);
                row.setOrientation(VERTICAL);
                TextView label = CloudUi.text(context, boss.text, 13.5f, R.color.projects_ash_300, false);
                label.setGravity(Gravity.CENTER_HORIZONTAL);
                row.addView(label, CloudUi.matchWrap());
                BossLine bar = new BossLine(context, boss.progress, bossColor(boss.color));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, CloudUi.dp(context, 3));
                lp.topMargin = CloudUi.dp(context, 5);
                row.addView(bar, lp);
                LinearLayout.LayoutParams rowLp = CloudUi.matchWrap();
                // The top margin is 0 only for the first row when both the action line and the
                // title are hidden, so the first visible element sits flush with the padding. This
                // depends on the visibilities already set earlier in this same pass.
                rowLp.topMargin = CloudUi.dp(context, mBosses.getChildCount() == 0
                        && mAction.getVisibility() == GONE && mTitle.getVisibility() == GONE ? 0 : 8);
                mBosses.addView(row, rowLp);
            }
            // The extra 50 ms makes the callback land just after the change time: with t = 1000
            // and next = 4000 it fires after 3050 ms. A next at or before t posts nothing.
            long next = b.nextChange(t);
            if (next > t) postDelayed(mExpire, next - t + 50);
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Drops the pending refresh so no rebuild runs once the strip has left the window.
            removeCallbacks(mExpire);
        }

        /** Maps a boss bar colour name to ARGB; unknown names get a light grey. */
        static int bossColor(String name) {
            // A String switch needs a non-null name.
            return switch (name) {
                case "red" -> 0xffe0605a;
                case "blue" -> 0xff5aa7e0;
                case "green" -> 0xff6cc773;
                case "yellow" -> 0xffe3cf5a;
                case "purple" -> 0xffa678e0;
                case "pink" -> 0xffd879b8;
                default -> 0xffd9d4dd;
            };
        }
    }

    /** Called when the user taps a chip other than the selected one; a
     * programmatic {@link Chips#select} doesn't fire it. */
    public interface Picked {
        void picked(int index);
    }

    /** A horizontally scrolling row of single-choice toggle buttons. */
    public static final class Chips {

        /**
         * The root to add to a layout; the buttons sit in a horizontal LinearLayout inside it.
         */
        public final HorizontalScrollView view;
        private final List<Button> mButtons = new ArrayList<>();
        /**
         * select stores this as given, without checking it against the number of buttons.
         */
        private int mSelected;

        public Chips(Context context, CharSequence[] labels, int selected, Picked picked) {
            view = new HorizontalScrollView(context);
            view.setHorizontalScrollBarEnabled(false);
            view.setFillViewport(false);
            view.setClipToPadding(false);
            // Fading edges at both ends hint that more chips are scrolled out of sight.
            view.setHorizontalFadingEdgeEnabled(true);
            view.setFadingEdgeLength(CloudUi.dp(context, 48));
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(CloudUi.dp(context, 2), 0, CloudUi.dp(context, 2), 0);
            for (int i = 0; i < labels.length; i++) {
                Button chip = new Button(context, null, android.R.attr.borderlessButtonStyle);
                chip.setText(labels[i]);
                chip.setAllCaps(false);
                chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                // The typeface is taken from a throwaway TextView built by CloudUi.text, so chips
                // match the text it produces.
                chip.setTypeface(CloudUi.text(context, "", 14f, R.color.projects_bone_100, true).getTypeface());
                // Both the TextView and the View minimums are set because measurement honours the
                // larger of the two. The widths are zeroed so short labels aren't widened by the
                // borderless style's minimum.
                chip.setMinHeight(CloudUi.dp(context, 48));
                chip.setMinimumHeight(CloudUi.dp(context, 48));
                chip.setMinWidth(0);
                chip.setMinimumWidth(0);
                chip.setBackground(ChamferDrawable.toggle(context));
                chip.setPadding(CloudUi.dp(context, 14), 0, CloudUi.dp(context, 14), 0);
                chip.setMaxLines(1);
                Press.attach(chip, Press.Style.BUTTON);
                // Copied to a final local so the lambda captures this chip's index rather than the
                // loop variable.
                int index = i;
                chip.setOnClickListener(v -> {
                    // A tap on the current chip does nothing. select runs before picked, so the
                    // listener already sees the new index through selected().
                    if (index == mSelected) return;
                    select(index);
                    Haptics.tick(v);
                    picked.picked(index);
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Spacing goes only between chips, never before the first.
                if (i > 0) lp.setMarginStart(CloudUi.dp(context, 6));
                row.addView(chip, lp);
                mButtons.add(chip);
            }
            view.addView(row);
            // Runs after every button exists so the initial state reaches all of them; it does not
            // call picked.
            select(selected);
        }

        public void select(int index) {
            mSelected = index;
            for (int i = 0; i < mButtons.size(); i++) {
                Button chip = mButtons.get(i);
                boolean on = i == index;
                chip.setActivated(on);
                chip.setTextColor(CloudUi.color(chip.getContext(),
                        on ? R.color.projects_bone_100 : R.color.projects_ash_300));
                // setStateDescription exists from API 30 on; on older versions no selected state
                // is set here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    chip.setStateDescription(on ? chip.getContext().getString(R.string.projects_cloud_selected) : null);
            }
        }

        public int selected() {
            return mSelected;
        }
    }

    /** A flat rounded progress line; the fill never gets narrower than its height. */
    static final class BossLine extends View {

        private final Paint mTrack = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF mRect = new RectF();
        /**
         * Clamped to 0..1, so 1.4 becomes 1 and -0.2 becomes 0.
         */
        private final float mProgress;

        BossLine(Context context, float progress, int color) {
            super(context);
            mProgress = Math.max(0f, Math.min(1f, progress));
            mTrack.setColor(CloudUi.color(context, R.color.projects_obsidian_700));
            mFill.setColor(color);
            // The boss label in the same row carries the text, so the line itself is left out of
            // accessibility.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float height = getHeight();
            // Half the height as corner radius makes both ends fully round.
            float radius = height / 2f;
            // mRect is reused across draws to avoid allocating in onDraw.
            mRect.set(0, 0, getWidth(), height);
            canvas.drawRoundRect(mRect, radius, radius, mTrack);
            if (mProgress > 0f) {
                // The fill is never narrower than it is tall, so a tiny fraction still shows as a
                // round dot: width 300, height 3 and progress 0.005 give 1.5, raised to 3.
                mRect.set(0, 0, Math.max(height, getWidth() * mProgress), height);
                canvas.drawRoundRect(mRect, radius, radius, mFill);
            }
        }
    }
}
