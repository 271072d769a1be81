/*
 * Shows a scrolling list of news: curated news items first, then, if there are any, a second group
 * of items under a heading. While the fragment is resumed it listens to ProjectsContent and
 * NewsSeenStore. onContent turns each snapshot into rows, and the adapter diffs those rows against
 * the previous ones. It then advances the seen store and picks an empty, update or offline
 * message. The seen state captured when the view is created decides which rows show a "new" dot,
 * and store changes fade visible dots without a rebind.
 */
package gg.melnonix.mobile.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gg.melnonix.mobile.ProjectsContent;
import gg.melnonix.mobile.R;
import gg.melnonix.mobile.content.HomeContent;
import gg.melnonix.mobile.content.NewsFeed;
import gg.melnonix.mobile.content.NewsSeen;
import gg.melnonix.mobile.content.Snapshot;
import gg.melnonix.mobile.mods.Motion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Receives onContent calls from ProjectsContent only between onResume, which registers it, and
 * onPause, which unregisters it.
 */
public class ProjectsNewsFragment extends Fragment implements ProjectsContent.Listener {

    public static final String TAG = "ProjectsNewsFragment";

    /**
     * A heading row is the only row with a null item, and getItemViewType maps that to
     * TYPE_HEADING.
     */
    private static final int TYPE_NEWS = 0;
    private static final int TYPE_HEADING = 1;

    /**
     * Belongs to the fragment rather than the view, so its rows, ids and shown set survive a view
     * being destroyed and recreated.
     */
    private final NewsAdapter mAdapter = new NewsAdapter();
    // How long the new-item dot takes to fade once the item is read.
    private static final long DOT_FADE_MS = 200;

    private RecyclerView mList;
    private View mMessage;
    private TextView mMessageTitle;
    private TextView mMessageBody;
    private Button mRetry;
    private TextView mStatus;
    // Seen state captured when the view was first created; decides which rows count as new.
    private NewsSeen mSeenAtOpen;
    // Rows spring in only during the first display of the list.
    private boolean mAnimateRows;
    // Called when the seen store changes, so visible rows fade their dots
    // without rebinding.
    private final Runnable mSeenChanged = this::updateDots;

    /**
     * Passing the layout here lets Fragment's default onCreateView inflate it.
     */
    public ProjectsNewsFragment() {
        super(R.layout.fragment_projects_news);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mList = view.findViewById(R.id.projects_news_list);
        mList.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // Stable ids keep row identity across data swaps.
        mAdapter.setHasStableIds(true);
        mList.setAdapter(mAdapter);
        // Without motion the item animator is null, so diff updates apply instantly.
        if (Motion.enabled(view.getContext())) {
            DefaultItemAnimator items = new DefaultItemAnimator();
            // Changed rows are rebound in place instead of being swapped for a cross-faded copy.
            items.setSupportsChangeAnimations(false); // no cross-fade on changed rows
            items.setAddDuration(280);
            items.setMoveDuration(280);
            items.setRemoveDuration(190);
            mList.setItemAnimator(items);
        } else {
            mList.setItemAnimator(null);
        }
        // The adapter is empty only on the fragment's first view, so a recreated view does not
        // replay the row entrance.
        mAnimateRows = Motion.enabled(view.getContext()) && mAdapter.getItemCount() == 0;

        mMessage = view.findViewById(R.id.projects_news_message);
        mMessageTitle = view.findViewById(R.id.projects_news_message_title);
        mMessageBody = view.findViewById(R.id.projects_news_message_body);
        mRetry = view.findViewById(R.id.projects_news_retry);
        mRetry.setBackground(ChamferDrawable.secondary(view.getContext()));
        // Passing true forces a refresh, unlike the onResume call, which passes false.
        mRetry.setOnClickListener(v -> ProjectsContent.refresh(requireContext(), true));
        mStatus = view.findViewById(R.id.projects_news_status);

        // Set once per fragment instance, so a recreated view keeps judging newness against the
        // state from the first open, even after advance has moved the store on.
        if (mSeenAtOpen == null) mSeenAtOpen = NewsSeenStore.get(view.getContext());
    }

    /**
     * Returning null falls back to no custom transition. The lift is 28dp, and the exit sinks 60%
     * of it; at density 3 that is 84px in and 50.4px out.
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // Fade and lift in on enter; fade and sink out on exit.
        View view = getView();
        if (view == null || !Motion.enabled(view.getContext())) return null;
        final float density = view.getResources().getDisplayMetrics().density;
        final float lift = 28f * density;
        final AnimatorSet set = new AnimatorSet();
        if (enter) {
            set.playTogether(
                    ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f),
                    ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, lift, 0f));
            set.setDuration(280);
            set.setInterpolator(Motion.EASE_OUT);
        } else {
            set.playTogether(
                    ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f),
                    ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0f, lift * 0.6f));
            set.setDuration(190);
            set.setInterpolator(Motion.EASE_IN);
        }
        return set;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both listeners are added before refresh, so anything the refresh delivers finds this
        // fragment registered.
        NewsSeenStore.addListener(mSeenChanged);
        ProjectsContent.addListener(this);
        ProjectsContent.refresh(requireContext(), false);
    }

    @Override
    public void onPause() {
        super.onPause();
        NewsSeenStore.removeListener(mSeenChanged);
        ProjectsContent.removeListener(this);
    }

    /**
     * An item counts as new only if the open-time state calls it new at the current time and the
     * live store has not marked it read. A null open-time state makes every item not new.
     */
    private boolean isNew(NewsFeed.NewsItem item) {
        return mSeenAtOpen != null && mSeenAtOpen.isNew(item, System.currentTimeMillis())
                && !NewsSeenStore.get(requireContext()).isRead(item.id);
    }

    /**
     * Walks only the attached children; rows that are off screen get their dot state on their next
     * bind. The isAdded guard matters because isNew calls requireContext.
     */
    private void updateDots() {
        if (mList == null || !isAdded()) return;
        for (int i = 0; i < mList.getChildCount(); ++i) {
            RecyclerView.ViewHolder holder = mList.getChildViewHolder(mList.getChildAt(i));
            if (holder instanceof NewsHolder) ((NewsHolder) holder).updateDot();
        }
    }

    @Override
    public void onContent(Snapshot snap, boolean loading) {
        // Updates can arrive after the view is gone, and every view field used below would then be
        // stale.
        if (!isAdded() || getView() == null) return;
        // Content is derived for the current time, so the same snapshot can yield different lists
        // on later calls.
        HomeContent home = snap == null ? null : snap.home(System.currentTimeMillis());
        final List<NewsFeed.NewsItem> news = home == null ? new ArrayList<>() : home.news;
        // Minecraft items go under their own heading; localize them once here
        // so rows and re-binds agree.
        final List<NewsFeed.NewsItem> minecraft = new ArrayList<>();
        if (home != null) {
            for (NewsFeed.NewsItem item : home.minecraft) {
                // Items are localized once, so the row items that content() compares, and that
                // later rebinds read, are the localized copies.
                minecraft.add(ProjectsUi.localized(requireContext(), item));
            }
        }
        // Only the curated news advances the seen store.
        mAdapter.submit(snap, news, minecraft);
        // Only the curated list is passed, so the headed group never advances the store.
        NewsSeenStore.advance(requireContext(), news);
        boolean empty = news.isEmpty() && minecraft.isEmpty();
        // While still loading with nothing cached, hold the message back.
        boolean messaged = empty && !(loading && (snap == null || !snap.hasContent()));
        // The message is shown only when there are no rows and we are not still loading with
        // nothing cached. For example, loading with a null snapshot shows nothing, while a
        // finished load with a null snapshot shows a message.
        if (messaged) {
            // A feed that loaded but has nothing in it is empty, not offline.
            if (snap != null && (snap.news != null || ProjectsUi.nothingPublished(snap))) {
                mMessageTitle.setText(R.string.projects_news_empty_title);
                mMessageBody.setText(R.string.projects_news_empty_body);
                mRetry.setVisibility(View.GONE);
            } else if (ProjectsUi.updateRequired(snap)) {
                mMessageTitle.setText(R.string.projects_news_update_title);
                mMessageBody.setText(R.string.projects_news_update_body);
                mRetry.setVisibility(View.GONE);
            } else {
                // This fallback is the only branch that offers a retry.
                mMessageTitle.setText(R.string.projects_news_offline_title);
                mMessageBody.setText(R.string.projects_news_offline_body);
                mRetry.setVisibility(View.VISIBLE);
            }
        }
        mMessage.setVisibility(messaged ? View.VISIBLE : View.GONE);
        // Show how long the content has been offline, if it is.
        final String offline = ProjectsUi.offlineSince(requireContext(), snap);
        // The old text is left in place when hidden, since the view is gone anyway.
        if (offline != null) mStatus.setText(offline);
        mStatus.setVisibility(offline == null ? View.GONE : View.VISIBLE);
    }

    /**
     * An inner class, so it reads the fragment's mAnimateRows, mList and isNew.
     */
    private final class NewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<Row> mRows = new ArrayList<>();
        /**
         * The snapshot from the latest submit, handed to every bind so covers and clicks use it.
         */
        private Snapshot mSnapshot;
        // Stable ids, assigned in order of first appearance.
        private final Map<String, Long> mIds = new HashMap<>();
        // Rows that have bound once; only their first bind animates.
        private final Set<String> mShown = new HashSet<>();

        /**
         * Builds the rows and adds the heading only when the second list is non-empty. With 2 news
         * items and 3 others this gives 6 rows, with the heading at index 2.
         */
        void submit(Snapshot snapshot, List<NewsFeed.NewsItem> news,
                    List<NewsFeed.NewsItem> minecraft) {
            mSnapshot = snapshot;
            List<Row> rows = new ArrayList<>();
            for (NewsFeed.NewsItem item : news) rows.add(new Row(item.id, item));
            if (!minecraft.isEmpty()) {
                rows.add(new Row(HEADING_ID, null));
                for (NewsFeed.NewsItem item : minecraft) rows.add(new Row(item.id, item));
            }
            // mRows is swapped before any notify, so the adapter reads the new rows while updates
            // are dispatched.
            List<Row> old = mRows;
            mRows = rows;
            // From an empty list a full refresh replaces the diff. The timer ends the entrance
            // after 700ms; the eighth row starts at 340ms and runs 280ms, finishing at 620ms,
            // before the timer.
            if (old.isEmpty()) {
                notifyDataSetChanged();
                if (mAnimateRows) mList.postDelayed(() -> mAnimateRows = false, 700);
                return;
            }
            DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override public int getOldListSize() { return old.size(); }
                @Override public int getNewListSize() { return rows.size(); }

                @Override
                public boolean areItemsTheSame(int o, int n) {
                    return old.get(o).id.equals(rows.get(n).id);
                }

                // Example: if the heading moves from old row 0 to new row 2, its content matches,
                // but (true)==(false) fails. The heading is then marked changed and rebinds, which
                // moves its top margin from 8dp to 22dp.
                @Override
                public boolean areContentsTheSame(int o, int n) {
                    // Rows match by id and change when any field joined in content() differs, or
                    // when the heading moves to or from the first row.
                    // Changed rows rebind without a cross-fade.
                    return content(old.get(o)).equals(content(rows.get(n)))
                            && (old.get(o).item != null || (o == 0) == (n == 0));
                }
            }).dispatchUpdatesTo(this);
        }

        /**
         * Ids are handed out lazily as the map's size and the map never shrinks, so each id string
         * keeps one long for the adapter's lifetime. For example, "a" gets 0 and "b" gets 1, and
         * "a" is still 0 after it leaves and returns.
         */
        @Override
        public long getItemId(int position) {
            String id = mRows.get(position).id;
            Long known = mIds.get(id);
            if (known != null) return known;
            long fresh = mIds.size();
            mIds.put(id, fresh);
            return fresh;
        }

        @Override
        public int getItemViewType(int position) {
            return mRows.get(position).item == null ? TYPE_HEADING : TYPE_NEWS;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Headings are a bare holder; their only per-bind work is the margin below.
            if (type == TYPE_HEADING) {
                return new RecyclerView.ViewHolder(inflater.inflate(
                        R.layout.item_projects_news_header, parent, false)) {};
            }
            View view = inflater.inflate(R.layout.item_projects_news, parent, false);
            // Attached once per created view, so rebinding does not stack press handling.
            Press.attach(view, Press.Style.CARD);
            return new NewsHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Row row = mRows.get(position);
            // Heading rows skip bind and only adjust their margin.
            if (holder instanceof NewsHolder && row.item != null) {
                ((NewsHolder) holder).bind(mSnapshot, row.item);
            }
            View view = holder.itemView;
            if (row.item == null) {
                // Smaller top margin when the heading is the first row.
                ViewGroup.MarginLayoutParams params =
                        (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                // At density 2.5 the margin is 20px as the first row and 55px otherwise.
                int top = Math.round((position == 0 ? 8 : 22) * view.getResources().getDisplayMetrics().density);
                // Layout params are set only on a real change, to avoid needless layout passes
                // during binds.
                if (params.topMargin != top) {
                    params.topMargin = top;
                    view.setLayoutParams(params);
                }
            }
            // Staggered entrance for the first few rows on their first bind.
            if (mAnimateRows && !mShown.contains(row.id) && position < 8) {
                // The delay is position*40+60ms, so row 0 starts at 60ms and row 7 at 340ms; rows
                // at position 8 or later appear without the entrance.
                view.setAlpha(0f);
                view.setTranslationY(14f * view.getResources().getDisplayMetrics().density);
                view.animate().alpha(1f).translationY(0f)
                        .setStartDelay(position * 40L + 60L)
                        .setDuration(280)
                        .setInterpolator(Motion.EASE_OUT)
                        .start();
            }
            // The row is recorded even when it did not animate, so each row id animates at most
            // once per adapter lifetime.
            mShown.add(row.id);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            // A row that left mid-animation must not carry its ghosted state
            // onto whatever binds to it next.
            holder.itemView.animate().cancel();
            holder.itemView.setAlpha(1f);
            holder.itemView.setTranslationY(0f);
            // Cancelling stops a running dot fade; a cancelled ViewPropertyAnimator does not run
            // its end action, so it cannot hide the dot of the next bound item.
            if (holder instanceof NewsHolder) {
                ((NewsHolder) holder).mDot.animate().cancel();
            }
        }

        @Override
        public int getItemCount() {
            return mRows.size();
        }
    }

    /**
     * Keeps the last bound item so updateDot can re-check newness without a rebind.
     */
    private final class NewsHolder extends RecyclerView.ViewHolder {

        private final CoverView mCover;
        private final TextView mCategory;
        private final View mDot;
        private final TextView mDate;
        private final TextView mPinned;
        private final TextView mTitle;
        private final TextView mSummary;
        // Id of the item the dot was lit for, or null.
        private String mDotFor;
        private NewsFeed.NewsItem mItem;

        NewsHolder(View view) {
            super(view);
            mCover = view.findViewById(R.id.projects_item_cover);
            // The cover height is capped at a dimension resource for every row.
            mCover.setMaxCoverHeight(view.getResources().getDimensionPixelSize(R.dimen.projects_news_cover_max));
            mCategory = view.findViewById(R.id.projects_item_category);
            mDot = view.findViewById(R.id.projects_item_dot);
            mDate = view.findViewById(R.id.projects_item_date);
            mPinned = view.findViewById(R.id.projects_item_pinned);
            mTitle = view.findViewById(R.id.projects_item_title);
            mSummary = view.findViewById(R.id.projects_item_summary);
        }

        /**
         * The dot has three states: VISIBLE for a new item, GONE for a different item that is not
         * new, and INVISIBLE for the same item once it is no longer new, which keeps the row from
         * shifting.
         */
        void bind(Snapshot snapshot, NewsFeed.NewsItem item) {
            mItem = item;
            ProjectsUi.bindCategory(mCategory, item);
            mDate.setText(ProjectsUi.date(itemView.getContext(), item.publishedAtMillis()));
            mPinned.setVisibility(item.pinned ? View.VISIBLE : View.GONE);
            mTitle.setText(item.title);
            mSummary.setText(item.summary);
            mSummary.setVisibility(item.summary.isEmpty() ? View.GONE : View.VISIBLE);
            mCover.bind(snapshot, item, showsCover(item));
            // The click keeps this bind's snapshot and item, so a later snapshot does not change
            // what an old row opens.
            itemView.setOnClickListener(v -> ProjectsUi.showArticle(requireActivity(), snapshot, item));
            if (isNew(item)) {
                mDot.animate().cancel();
                mDot.setAlpha(1f);
                mDot.setVisibility(View.VISIBLE);
                mDotFor = item.id;
            } else if (!item.id.equals(mDotFor)) {
                mDot.animate().cancel();
                mDot.setVisibility(View.GONE);
                mDotFor = null;
            } else if (mDot.getVisibility() == View.VISIBLE) {
                // Same item, no longer new: hide the dot but keep its space.
                mDot.setVisibility(View.INVISIBLE);
            }
        }

        /** Fades the dot out once its item is no longer new. */
        void updateDot() {
            // Acts only when the dot is lit, still visible for the same item and that item is no
            // longer new; every other case is left to bind.
            if (mItem == null || !mItem.id.equals(mDotFor)
                    || mDot.getVisibility() != View.VISIBLE
                    || isNew(mItem)) return;
            // The fade ends at INVISIBLE rather than GONE, so the row keeps its layout, matching
            // bind's same-item case.
            if (Motion.enabled(mDot.getContext())) {
                mDot.animate().alpha(0f).setDuration(DOT_FADE_MS).setInterpolator(Motion.EASE_OUT)
                        .withEndAction(() -> mDot.setVisibility(View.INVISIBLE)).start();
            } else {
                mDot.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Fields are joined with newlines. A change to any field listed here rebinds the row, and
     * covers compare by hash only. The heading always yields the same string; it counts as changed
     * only when it moves to or from the first row.
     */
    private static String content(Row row) {
        NewsFeed.NewsItem item = row.item;
        if (item == null) return HEADING_ID;
        // Since the expression starts with a String, each '\n' is appended as a character rather
        // than added as a number.
        return item.title + '\n' + item.summary + '\n' + item.publishedAtMillis() + '\n'
                + item.pinned + '\n' + item.category + '\n' + item.featured
                + '\n' + item.fromFeed() + '\n' + item.isMinecraft()
                + '\n' + (item.cover == null ? "" : item.cover.sha256);
    }

    // Covers show for featured items and for feed items.
    private static boolean showsCover(NewsFeed.NewsItem item) {
        // Rows without a cover, or not featured and not from a feed, still call bind with false.
        return item.cover != null && (item.featured || item.fromFeed());
    }

    /**
     * The id serves as diff identity, stable-id key and shown-set key; a null item marks the
     * heading.
     */
    private static final class Row {
        final String id;
        final NewsFeed.NewsItem item;

        Row(String id, NewsFeed.NewsItem item) {
            this.id = id;
            this.item = item;
        }
    }

    /**
     * A single fixed id keeps the heading on one stable id and one shown entry across submits.
     */
    private static final String HEADING_ID = "minecraft heading";
}
