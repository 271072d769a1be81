/*
 * Shows an account's audit feed, with entries from three sources: rows kept on the phone, pages
 * fetched from the host by load, and live entries pushed through audit. All three pass through
 * merge, which drops repeats by their s value and keeps mAudit sorted newest first. render builds
 * four stacked parts once per content view. drawList then rebuilds the summary and list from
 * mAudit, the chosen filter, the search text and the page limit, grouping rows by calendar day in
 * drawDay and by player through ActivityRows. The live watch is opened in started and closed in
 * onPause, so live entries arrive only between the two.
 */
package gg.melnonix.mobile.cloud.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.CloudApi;
import gg.melnonix.mobile.cloud.CloudModel;
import gg.melnonix.mobile.cloud.CloudProblem;
import gg.melnonix.mobile.cloud.CloudService;
import gg.melnonix.mobile.cloud.CloudWords;
import gg.melnonix.mobile.cloud.PlusConfig;
import gg.melnonix.mobile.cloud.PlusModel;
import gg.melnonix.mobile.cloud.plus.ActivityRows;
import gg.melnonix.mobile.mods.Motion;
import gg.melnonix.mobile.ui.AppDates;
import gg.melnonix.mobile.ui.PixelSprites;
import gg.melnonix.mobile.ui.Press;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The account's activity feed: filters, search, entries grouped by day and by player, with the live
 * stream merged in on top.
 *
 * <p>Search matches what the line actually says, not the raw text, so typing an item or a player
 * name finds the entry.
 */
public final class PlusActivityFragment extends CloudScreen implements CloudService.LiveListener {

    public static final String TAG = "ProjectsPlusActivityFragment";
    /**
     * Rows drawn per page and the step "Show older" adds to mDrawLimit; changing the filter resets
     * the limit back to this value.
     */
    private static final int AUDIT_PAGE = 100;

    /**
     * Indexed by mFilter, in the same order as the segment labels in build, so position 0 ("all")
     * passes a null filter to ActivityRows.in.
     */
    private static final String[] FILTERS = {null, "deals", "messages", "warnings"};

    private String mQuery = "";
    /**
     * Segment position, always a valid index into FILTERS because it is only set from the
     * segmented control's callback.
     */
    private int mFilter;
    /**
     * How many filtered rows drawList shows; it grows by AUDIT_PAGE per local "Show older" tap or
     * jumps to base plus a page when older rows are fetched.
     */
    private int mDrawLimit = AUDIT_PAGE;
    /**
     * Guards against a second host request while one is in flight; cleared in both callbacks of
     * load.
     */
    private boolean mAuditLoading;
    /**
     * Set after the first host page or failure; while true, a non-older load returns early, and
     * hostOnline clears it to force a reload.
     */
    private boolean mAuditLoaded;
    private boolean mAuditMore;
    /**
     * One of "feature_off", "rate_limited", "host_offline" or "failed" after a failed page, null
     * after a good one; drawList and keepsConversation read it as plain strings.
     */
    private String mAuditProblem;
    /**
     * Set before the kept-rows request starts, so a second load during that request does not read
     * the phone's kept rows again.
     */
    private boolean mKeptRead;
    private CloudService.LiveHandle mLive;

    private LinearLayout mWaitingPart;
    private LinearLayout mControls;
    private LinearLayout mListPart;
    private LinearLayout mSummaryPart;

    /**
     * Newest first by s; merge is the only place that adds to it, and it re-sorts after every
     * addition.
     */
    private final List<PlusModel.AuditEntry> mAudit = new ArrayList<>();
    /**
     * The s values already in mAudit, so an entry that arrives from more than one source is kept
     * once.
     */
    private final Set<Long> mSeen = new HashSet<>();
    /**
     * Keys of opened player groups, made of the day heading, "|" and the group key, so the same
     * player on two days opens separately and stays open across redraws.
     */
    private final Set<String> mOpen = new HashSet<>();
    /**
     * s values of hidden messages the owner chose to reveal; it lives as long as the fragment, so
     * a revealed message stays revealed through later redraws.
     */
    private final Set<Long> mShownHidden = new HashSet<>();
    private final List<CloudModel.InboxThread> mThreads = new ArrayList<>();

    /**
     * One shared Runnable instance, so removeCallbacks in the search watcher can find and cancel a
     * redraw posted earlier.
     */
    private final Runnable mSearchDraw = this::drawList;

    @Override
    protected void created(View root) {
        mHeader.setTitle(getString(R.string.projects_plus_activity));
    }

    @Override
    protected void started() {
        CloudModel.Account account = account();
        if (account == null) {
            return;
        }

        if (mLive == null) {
            // The null check keeps a repeated started from opening a second watch; onPause clears
            // mLive so the next start opens a fresh one.
            mLive = mService.watch(account.id, true, this);
        }
        // Page once; the live feed keeps the top current.
        load(false);

        loadThreads();
        ensureItemNames();
    }

    @Override
    protected void namesArrived() {
        drawList();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mLive != null) {
            // Closed and nulled here so live entries stop while paused and started can open a new
            // watch.
            mLive.close();
            mLive = null;
        }
    }

    /** The server last seen for this account, used to word the audit lines. */
    private PlusModel.Server server() {
        String id = accountId();
        // Null when there is no account id or nothing has been fetched for it yet;
        // PlusWords.auditLine is then given a null server.
        CloudModel.PlusDoc doc = id == null ? null : mService.lastPlus(id);
        return doc == null ? null : doc.server;
    }

    private void load(boolean older) {
        CloudModel.Account account = account();
        if (account == null) {
            return;
        }

        // Entries kept on this phone are read once and merged with whatever the host returns.
        if (!mKeptRead) {
            // Set before the call, so even a failed read is not retried.
            mKeptRead = true;
            mService.keptAudit(account.id, new CloudService.Result<List<PlusModel.AuditEntry>>() {
                @Override
                public void ok(List<PlusModel.AuditEntry> entries) {
                    // Redraws only when merge added something new and the screen is still alive,
                    // since the callback can arrive after the view is gone.
                    if (merge(entries) && alive()) {
                        drawList();
                    }
                }

                @Override
                public void failed(CloudProblem problem) {
                }
            });
        }

        // Kept rows are visible now, but a fresh page still runs.
        if (mAuditLoaded && !older) {
            return;
        }
        if (mAuditLoading) {
            return;
        }
        mAuditLoading = true;

        Long before = null;
        if (older && !mAudit.isEmpty()) {
            // mAudit is sorted newest first, so its last entry holds the smallest s; that value is
            // the cursor for the page before it.
            before = mAudit.get(mAudit.size() - 1).s;
        }

        mService.audit(account.id, before, null, new CloudService.Result<PlusModel.AuditPage>() {
            @Override
            public void ok(PlusModel.AuditPage page) {
                mAuditLoading = false;
                // Kept rows, live rows and this page all meet in merge, so overlaps between them
                // are dropped here.
                merge(page.items);
                mAuditMore = page.more;
                mAuditLoaded = true;
                mAuditProblem = null;

                if (alive()) {
                    drawList();
                }
            }

            @Override
            public void failed(CloudProblem problem) {
                mAuditLoading = false;
                // Marked loaded even on failure, so drawList stops showing the spinner and shows
                // the notice instead.
                mAuditLoaded = true;
                // No further pages after a failed load.
                mAuditMore = false;
                // Only these four outcomes are checked by drawList: feature_off replaces the whole
                // list, rate_limited and host_offline pick a notice, and anything else counts as
                // offline.
                mAuditProblem = problem.is("feature_off")
                        ? "feature_off"
                        : problem.is("rate_limited")
                                ? "rate_limited"
                                : problem.kind == CloudProblem.Kind.HOST_OFFLINE
                                        ? "host_offline"
                                        : "failed";

                if (alive()) {
                    drawList();
                }
            }
        });
    }

    /**
     * The inbox threads of this account. A reply is only offered to players the bot has a thread
     * with.
     */
    private void loadThreads() {
        CloudModel.Account account = account();
        if (account == null) {
            return;
        }
        // Without the inbox feature mThreads stays empty, so keepsConversation answers false and
        // no reply button is drawn.
        if (!mService.plusFeature("inbox")) {
            return;
        }

        mService.inbox(account.id, new CloudService.Result<CloudApi.InboxList>() {
            @Override
            public void ok(CloudApi.InboxList result) {
                // Replaced rather than merged, so mThreads always mirrors the last inbox the
                // service returned.
                mThreads.clear();
                mThreads.addAll(result.threads);

                if (alive()) {
                    drawList();
                }
            }

            @Override
            public void failed(CloudProblem problem) {
            }
        });
    }

    /** Adds the entries not seen yet, keeps the list newest first, and tells whether any were added. */
    private boolean merge(List<PlusModel.AuditEntry> entries) {
        boolean any = false;
        // For example, given entries with s 7, 5, 7 while mSeen holds 5, only the first 7 is
        // added; the second add to mSeen returns false.
        for (PlusModel.AuditEntry entry : entries) {
            if (mSeen.add(entry.s)) {
                mAudit.add(entry);
                any = true;
            }
        }
        if (any) {
            // Descending by s, so load's older-page cursor and drawList's day grouping both rely
            // on this order.
            Collections.sort(mAudit, (a, b) -> Long.compare(b.s, a.s));
        }
        return any;
    }

    @Override
    protected void render() {
        CloudModel.Account account = account();
        if (account != null) {
            mHeader.setCaption(account.name);
        }
        // The caption is updated even when there is no view yet; the layout steps below need both
        // the view and the content container.
        if (getView() == null || mContent == null) {
            return;
        }

        // Rebuilds when the parts were never made or the content container was replaced, which
        // would have left them detached.
        if (mListPart == null || mListPart.getParent() != mContent) {
            build();
        }
        drawWaiting();
    }

    private static LinearLayout column(Context context) {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setLayoutParams(CloudUi.matchWrap());
        return box;
    }

    private void build() {
        // clear() returns the content container, or null when there is none to build into.
        LinearLayout content = clear();
        if (content == null) {
            return;
        }
        Context context = ctx();

        // Fixed order: waiting count, then the search/filter block, then the summary, then the list.
        mWaitingPart = column(context);
        mControls = column(context);
        mSummaryPart = column(context);
        mListPart = column(context);

        content.addView(mWaitingPart);
        content.addView(mControls);
        content.addView(mSummaryPart);
        content.addView(mListPart);

        // Picking a segment starts the filtered rows from the first page again before redrawing.
        mControls.addView(CloudUi.segmented(context,
                new CharSequence[] {getString(R.string.projects_audit_filter_all),
                        getString(R.string.projects_audit_filter_deals),
                        getString(R.string.projects_audit_filter_messages),
                        getString(R.string.projects_audit_filter_warnings)},
                mFilter, position -> {
                    mFilter = position;
                    mDrawLimit = AUDIT_PAGE;
                    drawList();
                }));

        LinearLayout.LayoutParams search = CloudUi.matchWrap();
        search.topMargin = CloudUi.dp(context, 10);
        mControls.addView(search(context), search);

        // Nothing to control until something has happened.
        mControls.setVisibility(View.GONE);

        mSummaryPart.setPadding(CloudUi.dp(context, 4), CloudUi.dp(context, 12), 0, 0);

        // Both parts are drawn straight away, so a rebuilt screen shows current data without
        // waiting for the next callback.
        drawWaiting();
        drawList();
    }

    private EditText search(Context context) {
        EditText input = new EditText(context);
        input.setBackgroundResource(R.drawable.projects_input);
        input.setHint(getString(R.string.projects_audit_search));
        input.setHintTextColor(CloudUi.color(context, R.color.projects_ash_400));
        input.setTextColor(CloudUi.color(context, R.color.projects_bone_100));
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        input.setSingleLine(true);
        input.setMinHeight(CloudUi.dp(context, 48));
        input.setPadding(CloudUi.dp(context, 14), 0, CloudUi.dp(context, 14), 0);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setCompoundDrawablesRelative(
                CloudUi.tinted(context, R.drawable.projects_ic_magnifying_glass,
                        R.color.projects_ash_400, 18), null, null, null);
        input.setCompoundDrawablePadding(CloudUi.dp(context, 8));
        // Restores the current query when build runs again, keeping the search box and mQuery in
        // step.
        input.setText(mQuery);

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Skips the redraw when the text has not really changed, for example when setText
                // above restores the same query.
                if (s.toString().equals(mQuery)) {
                    return;
                }

                mQuery = s.toString();

                // Coalesced: a fresh type cancels the redraw still waiting behind it.
                LinearLayout list = mListPart;
                if (list != null) {
                    list.removeCallbacks(mSearchDraw);
                    // Typing "sword" quickly leaves only the redraw posted after the last letter,
                    // run 150 ms after it.
                    list.postDelayed(mSearchDraw, 150);
                }
            }
        });
        return input;
    }

    /** The row of things waiting on the owner, drawn apart from the list. */
    private void drawWaiting() {
        LinearLayout bar = mWaitingPart;
        CloudModel.Account account = account();
        if (bar == null || account == null) {
            return;
        }

        // Pending AI approvals and the service's waiting count are counted together and open in one
        // place.
        int count = (account.ai == null ? 0 : account.ai.pendingApprovals)
                + mService.waiting(account.id);

        String tag = String.valueOf(count);
        // The tag holds the last drawn count, so repeated renders with the same number do not
        // rebuild the row.
        if (tag.equals(bar.getTag())) {
            return;
        }
        bar.setTag(tag);
        bar.removeAllViews();

        // At zero the bar stays empty, with no gap, so the controls sit at the top.
        if (count > 0) {
            Context context = ctx();
            LinearLayout group = CloudUi.group(context);
            CloudUi.Row row = CloudUi.row(context, R.drawable.projects_ic_check_circle,
                    getString(R.string.projects_plus_approvals),
                    v -> openFor(PlusApprovalsFragment.class, account.id));
            row.setCount(count);
            group.addView(row.view);
            bar.addView(group);
            bar.addView(CloudUi.gap(context, 14));
        }
    }

    /** Not a card: a figure stated plainly, like the day's total at the bottom of a statement. */
    private void drawSummary(boolean anything) {
        LinearLayout part = mSummaryPart;
        if (part == null) {
            return;
        }
        part.removeAllViews();
        // Cleared first, so an empty or switched-off feed leaves no stale figures behind.
        if (!anything) {
            return;
        }

        Context context = ctx();

        // Counts against the local midnight of the service's clock, matching the "Today" heading
        // drawn in the list.
        int trades = ActivityRows.tradesSince(mAudit, startOfDay(mService.nowMs()));
        part.addView(figure(context, R.drawable.projects_ic_hand_coins,
                trades > 0
                        ? getResources().getQuantityString(R.plurals.projects_audit_trades_today, trades, trades)
                        : getString(R.string.projects_audit_no_trades_today)));

        // The spend against the configured total budget, when there is one.
        String id = accountId();
        CloudModel.PlusDoc doc = id == null ? null : mService.lastPlus(id);
        // The budget comes from the last fetched config; the spent line is drawn only when both a
        // spend and a positive budget exist.
        Long budget = doc == null ? null : new PlusConfig(doc.config).limit("totalBudget");
        if (doc != null && doc.spent != null && budget != null && budget > 0) {
            part.addView(figure(context, R.drawable.projects_ic_coins,
                    getString(R.string.projects_audit_spent_of,
                            CloudWords.money(context, doc.spent.total),
                            PlusWords.money(context, budget, doc.server))));
        }
    }

    private static TextView figure(Context context, int icon, CharSequence text) {
        TextView figure = CloudUi.text(context, text, 13.5f, R.color.projects_ash_300, false);
        figure.setCompoundDrawablesRelative(CloudUi.tinted(context, icon,
                R.color.projects_ash_400, 16), null, null, null);
        figure.setCompoundDrawablePadding(CloudUi.dp(context, 8));
        figure.setGravity(Gravity.CENTER_VERTICAL);
        figure.setPadding(0, CloudUi.dp(context, 2), 0, CloudUi.dp(context, 2));
        return figure;
    }

    /**
     * Keeps the date and zeroes the time in the device's default time zone, giving that day's
     * first millisecond.
     */
    private static long startOfDay(long now) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(now);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    /** "Show older", centred under the list. */
    private View more(Context context, int label, View.OnClickListener action) {
        Button more = CloudUi.textButton(context, getString(label), action);
        LinearLayout wrap = new LinearLayout(context);
        wrap.setGravity(Gravity.CENTER_HORIZONTAL);
        wrap.addView(more);
        wrap.setLayoutParams(CloudUi.matchWrap());
        return wrap;
    }

    private void drawList() {
        LinearLayout list = mListPart;
        LinearLayout controls = mControls;
        // Callbacks and the search Runnable can fire before build or after the view is gone; both
        // parts must exist and the screen must be alive.
        if (list == null || controls == null || !alive()) {
            return;
        }

        list.removeAllViews();
        Context context = ctx();

        // feature_off is not "the bot saw nothing": the feed is switched off on the host.
        boolean off = "feature_off".equals(mAuditProblem);
        // Controls hidden, summary cleared and one explanation shown, with no rows, since a
        // switched-off feed has nothing to page.
        if (off) {
            controls.setVisibility(View.GONE);
            drawSummary(false);
            list.addView(CloudUi.empty(context, PixelSprites.Sprite.LOGS,
                    getString(R.string.projects_audit_off)));
            return;
        }

        boolean offline = "host_offline".equals(mAuditProblem) || "failed".equals(mAuditProblem);
        boolean limited = "rate_limited".equals(mAuditProblem);

        // The controls and summary appear as soon as any entry is held, even when the last load
        // failed.
        controls.setVisibility(mAudit.isEmpty() ? View.GONE : View.VISIBLE);
        drawSummary(!mAudit.isEmpty());

        // "The host is unreachable" and "you asked too fast" are different sentences.
        if (offline || limited) {
            // Rate limiting wins over offline; offline text differs by whether cached rows are
            // still shown below it.
            list.addView(CloudUi.notice(context, R.drawable.projects_ic_warning_circle,
                    R.color.projects_ash_300,
                    getString(limited
                            ? R.string.projects_audit_limited
                            : mAudit.isEmpty()
                                    ? R.string.projects_audit_offline_empty
                                    : R.string.projects_audit_offline)));
        }

        // Spinner only while nothing is held and no load has finished; kept or live rows already
        // present are drawn instead.
        if (!mAuditLoaded && mAudit.isEmpty()) {
            list.addView(CloudUi.loading(context));
            return;
        }

        if (mAudit.isEmpty()) {
            CloudModel.Account account = account();
            // The empty text says the bot has not started when its AI waits for a start, and
            // otherwise that nothing happened.
            boolean waiting = account != null && account.ai != null && account.ai.waitsForStart();
            if (!offline && !limited) {
                list.addView(CloudUi.empty(context, PixelSprites.Sprite.AFK,
                        getString(waiting
                                ? R.string.projects_audit_not_started
                                : R.string.projects_audit_empty)));
                return;
            }
            // The notice above already said it; a second sentence here would only repeat it.
        } else {
            // Filtering runs over all of mAudit, and only afterwards is the page limit applied, so
            // the limit counts filtered rows.
            String filter = FILTERS[mFilter];
            List<PlusModel.AuditEntry> rows = new ArrayList<>();
            for (PlusModel.AuditEntry entry : mAudit) {
                if (ActivityRows.in(filter, entry)) {
                    rows.add(entry);
                }
            }
            boolean drew = false;
            if (rows.isEmpty()) {
                list.addView(CloudUi.note(context, getString(R.string.projects_audit_none_here)));
            } else {
                long now = mService.nowMs();
                // Drawn a page at a time, not all at once.
                int shown = Math.min(rows.size(), mDrawLimit);
                List<PlusModel.AuditEntry> day = new ArrayList<>();
                String title = null;
                for (int i = 0; i < shown; i++) {
                    PlusModel.AuditEntry entry = rows.get(i);
                    String group = dayHeading(context, entry.t, now);
                    // Rows are newest first, so a heading change closes the previous day; each day
                    // list is handed to drawDay once.
                    if (title != null && !group.equals(title)) {
                        if (drawDay(context, list, title, day) > 0) {
                            drew = true;
                        }
                        day = new ArrayList<>();
                    }
                    title = group;
                    day.add(entry);
                }
                // The loop leaves its last day unflushed, so it is drawn here; title stays null
                // only when shown is zero.
                if (title != null && drawDay(context, list, title, day) > 0) {
                    drew = true;
                }
                // Rows matched the filter but drawDay dropped every group on the search text.
                if (!drew) {
                    // A search that matched nothing is not an empty bot.
                    list.addView(CloudUi.note(context, getString(R.string.projects_audit_no_match)));
                }
            }
            // Held rows beyond the limit are shown from memory first; only when all are drawn is
            // the host asked for older ones.
            if (rows.size() > mDrawLimit) {
                list.addView(more(context, R.string.projects_audit_older, v -> {
                    mDrawLimit += AUDIT_PAGE;
                    drawList();
                }));
            } else if (mAuditMore && !offline && !limited) {
                // Captured at tap time, for example 100 rows held gives a limit of 200, so the
                // fetched page shows without a second tap.
                int base = rows.size();
                list.addView(more(context, R.string.projects_audit_older, v -> {
                    mDrawLimit = base + AUDIT_PAGE;
                    load(true);
                }));
            }

            list.addView(CloudUi.note(context, getString(R.string.projects_audit_kept)));
            list.addView(CloudUi.note(context, getString(R.string.projects_ai_note)));
        }
    }

    private static String dayHeading(Context context, long stamp, long now) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(stamp);
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(now);

        // Calendar days, not elapsed hours: 23:50 is yesterday at 00:10.
        long thenDay = then.get(Calendar.YEAR) * 400L + then.get(Calendar.DAY_OF_YEAR);
        long today1 = today.get(Calendar.YEAR) * 400L + today.get(Calendar.DAY_OF_YEAR);
        if (thenDay == today1) {
            return context.getString(R.string.projects_audit_today);
        }
        // Rolled back a day rather than subtracted, so 31 December is still yesterday on 1 January.
        today.add(Calendar.DAY_OF_YEAR, -1);
        if (then.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
            return context.getString(R.string.projects_audit_yesterday);
        }
        // Older dates are worded by AppDates.day, relative to now.
        return AppDates.day(context, stamp, now);
    }

    /**
     * One day of the feed under its heading, only the groups that match the search. Returns how many
     * groups were drawn, so the caller knows whether any search result survived.
     */
    private int drawDay(Context context, LinearLayout list, String title, List<PlusModel.AuditEntry> day) {
        String query = mQuery;
        List<ActivityRows.Group> rows = new ArrayList<>();
        // ActivityRows.groups splits one day's entries into groups; each group is kept only when
        // it matches the search.
        for (ActivityRows.Group group : ActivityRows.groups(day)) {
            // Matched by the words the person reads, with item names resolved.
            if (ActivityRows.found(group, query, this::itemName, CloudWords.locale(context))) {
                rows.add(group);
            }
        }
        if (rows.isEmpty()) {
            // Returning zero with no heading means a day whose groups all failed the search leaves
            // nothing behind.
            return 0;
        }

        list.addView(CloudUi.section(context, title));
        LinearLayout group = CloudUi.group(context);
        for (int i = 0; i < rows.size(); i++) {
            ActivityRows.Group row = rows.get(i);
            if (i > 0) {
                // Dividers only between groups, not above the first.
                group.addView(CloudUi.textDivider(context));
            }
            // A group with no player is a plain event line and opens nothing.
            group.addView(row.who == null
                    ? eventRow(context, row)
                    : playerRow(context, title + "|" + row.key, row));
        }
        list.addView(group);
        return rows.size();
    }

    // == A line alone: anything with no name on it ==========================

    /** One event line: tile, text, time, and a spacer where a player row has its caret. */
    private View eventRow(Context context, ActivityRows.Group row) {
        // The newest entry of the group supplies its kind, time and line.
        PlusModel.AuditEntry entry = row.newest();

        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setMinimumHeight(CloudUi.dp(context, 56));
        line.setPaddingRelative(CloudUi.dp(context, 12), CloudUi.dp(context, 10),
                CloudUi.dp(context, 12), CloudUi.dp(context, 10));

        line.addView(tile(context, row.item(), entry.k),
                new LinearLayout.LayoutParams(CloudUi.dp(context, 36), CloudUi.dp(context, 36)));

        // Item names resolve through itemName, so text changes once namesArrived triggers a
        // redraw.
        String content = PlusWords.auditLine(context, entry, server(), this::itemName);
        // No maxLines: the whole line is shown.
        TextView text = CloudUi.text(context, content, 14.5f, R.color.projects_bone_100, false);
        text.setLineSpacing(0, 1.1f);
        LinearLayout.LayoutParams textWidth = CloudUi.weight(1);
        textWidth.setMarginStart(CloudUi.dp(context, 12));
        line.addView(text, textWidth);

        TextView when = CloudUi.time(context, 13f, R.color.projects_ash_400);
        when.setText(AppDates.time(entry.t));
        LinearLayout.LayoutParams whenWidth = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        whenWidth.setMarginStart(CloudUi.dp(context, 8));
        line.addView(when, whenWidth);

        // No caret, but the same width as the player line's, so the columns line up.
        LinearLayout.LayoutParams spacer = new LinearLayout.LayoutParams(
                CloudUi.dp(context, 16), CloudUi.dp(context, 16));
        spacer.setMarginStart(CloudUi.dp(context, 8));
        line.addView(new View(context), spacer);

        // Gives TalkBack one sentence for the line: the text, then the time.
        line.setContentDescription(content + ", " + when.getText());
        line.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        line.setLayoutParams(CloudUi.matchWrap());
        return line;
    }

    /** The item's tile, or a badge with the icon of the entry's kind (a person when it has none). */
    private View tile(Context context, String item, String kind) {
        // Items get their art tile; everything else gets a badge coloured by the entry's kind.
        if (item != null) {
            return CloudItemArt.tile(context, item, 36);
        }
        // icon[0] is the drawable and icon[1] the colour; a zero drawable falls back to the person
        // icon in a neutral colour.
        int[] icon = PlusWords.auditIcon(kind);
        FrameLayout badge = new FrameLayout(context);
        badge.setBackgroundResource(R.drawable.projects_menu_group);
        ImageView glyph = new ImageView(context);
        glyph.setImageResource(icon[0] == 0 ? R.drawable.projects_ic_user_circle : icon[0]);
        glyph.setImageTintList(ColorStateList.valueOf(
                CloudUi.color(context, icon[0] == 0 ? R.color.projects_ash_400 : icon[1])));
        glyph.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        badge.addView(glyph, new FrameLayout.LayoutParams(
                CloudUi.dp(context, 18), CloudUi.dp(context, 18), Gravity.CENTER));
        return badge;
    }

    // == A player: one row, everything that account said ============================

    /**
     * One line per player; tapping it opens that player's entries in place, without redrawing the
     * rest of the list.
     */
    private View playerRow(Context context, String key, ActivityRows.Group row) {
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);

        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setMinimumHeight(CloudUi.dp(context, 64));
        line.setPaddingRelative(CloudUi.dp(context, 12), CloudUi.dp(context, 10),
                CloudUi.dp(context, 12), CloudUi.dp(context, 10));
        line.setBackgroundResource(R.drawable.projects_row_ripple);

        // ActivityRows.outcome picks the entry the summary line describes; its kind chooses the
        // tile when there is no item.
        PlusModel.AuditEntry outcome = ActivityRows.outcome(row);
        line.addView(tile(context, row.item(), outcome.k),
                new LinearLayout.LayoutParams(CloudUi.dp(context, 36), CloudUi.dp(context, 36)));

        LinearLayout summary = new LinearLayout(context);
        summary.setOrientation(LinearLayout.VERTICAL);

        TextView name = CloudUi.text(context, row.who, 15, R.color.projects_bone_100, true);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        summary.addView(name);

        // The outcome line, with its message quoted when it is not hidden.
        String quoted = outcome.x == null || outcome.x.isEmpty() || outcome.h
                ? "" : " \"" + outcome.x + "\"";
        String preview = PlusWords.auditLine(context, outcome, server(), this::itemName) + quoted;
        TextView description = CloudUi.text(context, preview, 13.5f, R.color.projects_ash_300, false);
        description.setMaxLines(2);
        description.setEllipsize(TextUtils.TruncateAt.END);
        description.setLineSpacing(0, 1.1f);
        summary.addView(description);

        LinearLayout.LayoutParams summaryWidth = CloudUi.weight(1);
        summaryWidth.setMarginStart(CloudUi.dp(context, 12));
        line.addView(summary, summaryWidth);

        TextView when = CloudUi.time(context, 13f, R.color.projects_ash_400);
        when.setText(AppDates.time(row.newest().t));
        LinearLayout.LayoutParams whenWidth = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        whenWidth.setMarginStart(CloudUi.dp(context, 8));
        line.addView(when, whenWidth);

        boolean single = row.entries.size() == 1;
        // A single entry only opens when there is a conversation to answer in.
        boolean continues = row.who != null && keepsConversation(row.who);

        ImageView caret = new ImageView(context);
        caret.setImageResource(R.drawable.projects_ic_caret_down_bold);
        caret.setImageTintList(ColorStateList.valueOf(CloudUi.color(context, R.color.projects_ash_400)));
        caret.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams caretWidth = new LinearLayout.LayoutParams(
                CloudUi.dp(context, 16), CloudUi.dp(context, 16));
        caretWidth.setMarginStart(CloudUi.dp(context, 8));
        line.addView(caret, caretWidth);

        body.addView(line);

        // The caret is kept INVISIBLE, not GONE, so the time column lines up with openable rows.
        if (single && !continues) {
            // Nothing to open: no ripple, and the caret only keeps its space.
            caret.setVisibility(View.INVISIBLE);
            line.setBackground(null);
            line.setContentDescription(row.who + ", " + preview + ", " + when.getText());
            line.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            return body;
        }

        // Drawn collapsed unless it was opened before.
        boolean open = mOpen.contains(key);
        caret.setRotation(open ? 180 : 0);
        if (open) {
            body.addView(body(context, row));
        }

        // TalkBack reads a row, not three views inside it.
        String spoken = row.who + ", " + preview + ", " + when.getText();
        line.setContentDescription(spoken + ", "
                + getString(open ? R.string.projects_answers_expanded : R.string.projects_answers_collapsed));
        line.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

        line.setOnClickListener(view -> {
            // toggle updates mOpen and the views; the description is rewritten so TalkBack reports
            // the new state.
            boolean expanded = toggle(key, body, caret, row);
            line.setContentDescription(spoken + ", "
                    + getString(expanded ? R.string.projects_answers_expanded : R.string.projects_answers_collapsed));
        });
        Press.attach(line, Press.Style.ROW);
        return body;
    }

    /** True when the bot has an inbox thread with them and the feed loaded without a problem. */
    private boolean keepsConversation(String who) {
        // Any audit problem hides replies, and names are compared ignoring case against the last
        // loaded inbox.
        if (!mService.plusFeature("inbox") || mAuditProblem != null) {
            return false;
        }
        for (CloudModel.InboxThread thread : mThreads) {
            if (thread.name.equalsIgnoreCase(who)) {
                return true;
            }
        }
        return false;
    }

    /** Opens or folds one group in place; returns whether it is now open. */
    private boolean toggle(String key, LinearLayout body, ImageView caret, ActivityRows.Group row) {
        Context context = ctx();
        boolean animate = Motion.enabled(context);
        // Cancelling first stops a half-finished rotation from a quick second tap overriding the
        // new one.
        caret.animate().cancel();

        // remove returns true only when the group was open, so the same call both tests and closes
        // it.
        if (mOpen.remove(key)) {
            // Remove the body rather than hide it, leaving only the summary line.
            while (body.getChildCount() > 1) {
                body.removeViewAt(1);
            }
            if (animate) {
                caret.animate().rotation(0).setDuration(180L)
                        .setInterpolator(Motion.EASE_OUT).start();
            } else {
                caret.setRotation(0);
            }
            return false;
        }

        mOpen.add(key);
        View conversation = body(context, row);
        conversation.setAlpha(0f);
        body.addView(conversation);
        // Fades in even with motion off, only faster, while the caret snaps straight to its end
        // angle.
        conversation.animate().alpha(1f).setDuration(animate ? 200L : 120L)
                .setInterpolator(Motion.EASE_OUT).start();

        if (animate) {
            caret.animate().rotation(180).setDuration(180L).setInterpolator(Motion.EASE_OUT).start();
        } else {
            caret.setRotation(180);
        }
        return true;
    }

    /** Oldest first — a conversation reads down. */
    private View body(Context context, ActivityRows.Group row) {
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPaddingRelative(CloudUi.dp(context, 36), 0, 0, CloudUi.dp(context, 6));

        // A single entry is already the summary line above.
        if (row.entries.size() > 1) {
            // Copied before reversing, so the group's own entry list keeps its order.
            List<PlusModel.AuditEntry> ascending = new ArrayList<>(row.entries);
            Collections.reverse(ascending);
            for (PlusModel.AuditEntry entry : ascending) {
                body.addView(entryRow(context, entry));
            }
        }

        // The answer button only appears for players with an inbox thread.
        if (row.who != null && keepsConversation(row.who)) {
            Button answer = CloudUi.textButton(context, getString(R.string.projects_audit_answer),
                    v -> openThread(row.who));
            LinearLayout.LayoutParams width = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            width.setMarginStart(CloudUi.dp(context, 4));
            body.addView(answer, width);
        }
        return body;
    }

    private void openThread(String who) {
        String id = accountId();
        if (id == null) {
            return;
        }
        Bundle args = args(id);
        // The thread screen takes the player's name under this key alongside the account
        // arguments.
        args.putString("gg.melnonix.mobile.cloud.NAME", who);
        open(PlusThreadFragment.class, args);
    }

    private View entryRow(Context context, PlusModel.AuditEntry entry) {
        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setPadding(CloudUi.dp(context, 16), CloudUi.dp(context, 12), CloudUi.dp(context, 16), CloudUi.dp(context, 12));

        TextView when = CloudUi.time(context, 13f, R.color.projects_ash_400);
        when.setText(AppDates.time(entry.t));
        line.addView(when, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout detail = new LinearLayout(context);
        detail.setOrientation(LinearLayout.VERTICAL);

        LinearLayout summary = new LinearLayout(context);
        summary.setOrientation(LinearLayout.HORIZONTAL);
        summary.setGravity(Gravity.TOP);

        int[] icon = PlusWords.auditIcon(entry.k);
        ImageView glyph = new ImageView(context);
        // Kinds with no icon leave the glyph empty but keep its 16dp slot, so text stays aligned.
        if (icon[0] != 0) {
            glyph.setImageResource(icon[0]);
            glyph.setImageTintList(ColorStateList.valueOf(CloudUi.color(context, icon[1])));
        }
        glyph.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams glyphWidth = new LinearLayout.LayoutParams(
                CloudUi.dp(context, 16), CloudUi.dp(context, 16));
        glyphWidth.topMargin = CloudUi.dp(context, 2);
        glyphWidth.setMarginEnd(CloudUi.dp(context, 8));
        summary.addView(glyph, glyphWidth);

        String headline = PlusWords.auditLine(context, entry, server(), this::itemName);
        TextView title = CloudUi.text(context, headline, 14.5f, R.color.projects_bone_100, false);
        title.setLineSpacing(0, 1.12f);
        summary.addView(title, CloudUi.weight(1));
        detail.addView(summary);

        // A hidden message shows a placeholder until the owner asks to see it.
        boolean hidden = entry.h && !mShownHidden.contains(entry.s);
        if (entry.x != null && !entry.x.isEmpty()) {
            TextView body = CloudUi.text(context,
                    hidden ? getString(R.string.projects_audit_hidden) : entry.x,
                    14, R.color.projects_ash_300, false);
            body.setLineSpacing(0, 1.12f);
            body.setPadding(0, CloudUi.dp(context, 4), 0, 0);
            detail.addView(body);

            if (hidden) {
                Button show = CloudUi.textButton(context, getString(R.string.projects_audit_show),
                        v -> {
                            mShownHidden.add(entry.s);
                            // A full redraw rebuilds this row with the text shown; open groups
                            // stay open through mOpen.
                            drawList();
                        });
                show.setPadding(0, 0, CloudUi.dp(context, 12), 0);
                detail.addView(show, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        LinearLayout.LayoutParams detailWidth = CloudUi.weight(1);
        detailWidth.setMarginStart(CloudUi.dp(context, 12));
        line.addView(detail, detailWidth);
        // Hidden text is left out of what TalkBack reads until it has been revealed.
        line.setContentDescription(when.getText() + ", " + headline
                + (entry.x != null && !hidden ? ", " + entry.x : ""));
        line.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        line.setLayoutParams(CloudUi.matchWrap());
        return line;
    }

    @Override
    public void audit(List<PlusModel.AuditEntry> entries) {
        // Live entries take the same path as fetched ones, so a repeat of a loaded row draws
        // nothing.
        if (merge(entries) && alive()) {
            drawList();
        }
    }

    @Override
    public void hostOnline(boolean online) {
        // Reloads only after a load that failed because the host was offline.
        if (online && "host_offline".equals(mAuditProblem)) {
            mAuditLoaded = false;
            load(false);
            loadThreads();
        }
    }

    @Override
    public void console(List<CloudModel.ConsoleLine> lines, int scrollback, boolean clear) {
    }

    @Override
    public void approval(CloudModel.Approval approval) {
    }

    @Override
    public void liveState(CloudService.Live state) {
    }
}
