/*
 * Shows a live log and a chat composer for one or more accounts, fed by listener callbacks:
 * onStatuses and onStatus decide which accounts get tabs, while onBacklog and onLine fill the
 * per-account line lists in mLines. A ViewPager2 hosts one Page per entry in mTabs through the
 * Pages adapter, and each Page reads its account's list when bound or told of an append. With two
 * or more tabs, a chip row mirrors the pager selection in both directions. The composer below is
 * shared by all pages and is re-evaluated by composer() whenever the page in view, its status, the
 * typed text or an in-flight send changes. A posted Runnable re-runs tick() to refresh the visible
 * page's head at the next moment AfkLook reports a change.
 */
package gg.melnonix.mobile.afk.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.afk.api.AfkAccount;
import gg.melnonix.mobile.afk.api.AfkAlert;
import gg.melnonix.mobile.afk.api.AfkLimits;
import gg.melnonix.mobile.afk.api.AfkLine;
import gg.melnonix.mobile.afk.api.AfkSendResult;
import gg.melnonix.mobile.afk.api.AfkStartResult;
import gg.melnonix.mobile.afk.api.AfkState;
import gg.melnonix.mobile.afk.api.AfkStatus;
import gg.melnonix.mobile.afk.api.AfkTexts;
import gg.melnonix.mobile.cloud.console.ConsoleViews;
import gg.melnonix.mobile.cloud.ui.CloudUi;
import gg.melnonix.mobile.mods.Motion;
import gg.melnonix.mobile.ui.Haptics;
import gg.melnonix.mobile.ui.PixelSprites;
import gg.melnonix.mobile.ui.Press;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Each account's log (warnings and chat, with its colour codes rendered), plus a composer
 * for talking into the chat.
 *
 * <p>One account is a single console; several are tabbed pages with swipe. Each account
 * is its own page, so its scroll position, and the jump-to-latest control that appears
 * when output arrives below a reading position, belong to that account alone.
 */
public final class AfkConsoleFragment extends AfkScreen {

    public static final String TAG = "ProjectsAfkConsoleFragment";

    /**
     * Argument key written by args() and read back by opened().
     */
    private static final String ARG_ACCOUNT = "gg.melnonix.mobile.afk.ACCOUNT";

    /** The time shown beside each line. */
    private static final SimpleDateFormat CLOCK = new SimpleDateFormat("HH:mm", Locale.ROOT);

    /**
     * Holds the chip row; it is hidden when there are fewer than two tabs.
     */
    private FrameLayout mTabsBox;
    private ViewPager2 mPager;
    private EditText mInput;
    private ImageButton mSend;
    private TextView mNote;

    /**
     * Null while there is no chip row (fewer than two tabs, or a freshly created view), so every
     * use checks it first.
     */
    private ConsoleViews.Chips mChips;

    /** The bound pages, keyed by account. */
    private final Map<String, Page> mPages = new HashMap<>();

    /**
     * Ordered account ids, one pager page each; an index here is both the pager position and the
     * chip index.
     */
    private final List<String> mTabs = new ArrayList<>();
    /**
     * Line buffers outlive the view, since onDestroyView does not clear them. A bound page's Lines
     * adapter holds the very list object stored here, so an append made here is what the adapter
     * reads.
     */
    private final Map<String, List<AfkLine>> mLines = new HashMap<>();
    /**
     * Last status seen per account. status() falls back to a stopped status for an account that
     * has none here.
     */
    private final Map<String, AfkStatus> mStatuses = new HashMap<>();
    /**
     * Created once with the fragment and reattached to each new pager view; onDestroyView detaches
     * it.
     */
    private final Pages mAdapter = new Pages();

    /** The account on screen, kept so that a change of tabs does not move away from it. */
    private String mShownId;

    /**
     * True from the moment send() starts a request until its callback runs. While set, it disables
     * the input and the send button and makes send() return early.
     */
    private boolean mSending;
    /**
     * Refusal text from the last send. Typing, a page change or a successful send clears it, and
     * composer() shows it ahead of the secret warning.
     */
    private String mFailNote;

    /**
     * A single Runnable instance, so removeCallbacks can find and cancel the pending post.
     */
    private final Runnable mTick = this::tick;

    public AfkConsoleFragment() {
        super(R.layout.fragment_projects_afk_console);
    }

    /**
     * Builds the arguments for this screen; created() leaves at once unless the id in them names a
     * known account.
     */
    public static Bundle args(String accountId) {
        Bundle b = new Bundle();
        b.putString(ARG_ACCOUNT, accountId);
        return b;
    }

    /** The account a console was opened on, or null when none was given. */
    private String opened() {
        Bundle args = getArguments();
        return args == null ? null : args.getString(ARG_ACCOUNT);
    }

    /**
     * Binds views and wires the composer. The tabs are not built here: the first onStatuses call
     * installs mTabs, the pages and the chip row.
     */
    @Override
    protected void created(View root, Bundle saved) {
        Context ctx = root.getContext();

        mTabsBox = root.findViewById(R.id.projects_afk_console_tabs);
        mPager = root.findViewById(R.id.projects_afk_console_pager);
        mInput = root.findViewById(R.id.projects_afk_console_input);
        mSend = root.findViewById(R.id.projects_afk_console_send);
        mNote = root.findViewById(R.id.projects_afk_console_note);

        // A fresh view starts with no chips and no bound pages.
        mChips = null;
        // A recreated view gets new Page objects from the adapter, so entries pointing at the old
        // view's pages must go.
        mPages.clear();
        mPager.setAdapter(mAdapter);
        mPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // A position outside mTabs leaves mShownId unchanged.
                if (position >= 0 && position < mTabs.size()) {
                    mShownId = mTabs.get(position);
                }
                // When the change came from tapping a chip, that chip is already selected, so no
                // select call is made.
                if (mChips != null && mChips.selected() != position) mChips.select(position);
                // A failure note belongs to the page it was raised on, so it is dropped on
                // switching.
                mFailNote = null;
                String id = current();
                if (id != null) AfkSeen.seen(id);
                header();
                composer();
                // Reschedules the refresh for the newly shown account, which may change at a
                // different time.
                tick();
            }
        });

        String opened = opened();
        // Leaves when no account was given or it no longer exists; the return keeps the composer
        // wiring from running for a screen that is going away.
        if (opened == null || mAfk.account(opened) == null) { leaveNow(); return; }
        AfkSeen.seen(opened);

        mInput.setHint(R.string.projects_afk_ui_console_input);
        // Input is capped at AfkLimits.MAX_LINE_CHARS characters as it is typed, not only when it
        // is sent.
        mInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(AfkLimits.MAX_LINE_CHARS)});
        mSend.setContentDescription(getString(R.string.projects_afk_ui_console_send));
        Press.attach(mSend, Press.Style.ICON);
        mSend.setOnClickListener(v -> send());
        // The keyboard's send key takes the same path as the button; returning true consumes the
        // action.
        mInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) { send(); return true; }
            return false;
        });
        // Typing clears a failure note and refreshes the composer.
        mInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(Editable s) {
                mFailNote = null;
                composer();
            }
        });
    }

    /** The page in view, read straight off the pager. */
    private String current() {
        // Yields null before the pager exists or while there are no tabs: with mTabs empty, the
        // current item 0 fails the bounds check.
        int at = mPager == null ? -1 : mPager.getCurrentItem();
        return at >= 0 && at < mTabs.size() ? mTabs.get(at) : null;
    }

    @Override
    public void onDestroyView() {
        // Release the adapter so the pager stops binding pages of a destroyed view.
        if (mPager != null) mPager.setAdapter(null);
        // Pages belong to the destroyed view; keeping them would let callbacks bind into detached
        // views.
        mPages.clear();
        // Leaving this null makes the next setTabs rebuild the chip row for the new view.
        mChips = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the refresh loop while paused. Nothing here reposts it; the next call to tick()
        // from a status or page change does, and tick() only posts while resumed.
        View root = getView();
        if (root != null) root.removeCallbacks(mTick);
    }

    @Override
    public void onStatuses(List<AfkStatus> all) {
        // Replaces the whole status map, so an account missing from the list loses its status and
        // status() falls back for it.
        if (!alive()) return;
        mStatuses.clear();
        for (AfkStatus s : all) mStatuses.put(s.accountId, s);

        String opened = opened();
        // The first read builds the tabs around the opened account; later reads pass the current
        // tabs to AfkTabs.grow.
        List<String> next = mTabs.isEmpty()
                ? AfkTabs.initial(all, opened) : AfkTabs.grow(mTabs, all);
        // Leaves when there are no tabs, or when the first build does not contain the account the
        // screen was opened on.
        if (next.isEmpty() || (opened != null && mTabs.isEmpty() && !next.contains(opened))) {
            leaveNow();
            return;
        }

        // The first read selects the opened account; later reads keep the page on screen.
        setTabs(next, mTabs.isEmpty() ? Math.max(0, next.indexOf(opened)) : -1);
        // Every bound page's head is refreshed, since any account's status may have changed in
        // this read.
        for (Page page : mPages.values()) page.bindHead();
        header();
        composer();
        tick();
    }

    /**
     * Applies one account's status. A running account without a tab grows the tabs; the composer
     * and the timer are refreshed only when the status is for the page in view.
     */
    @Override
    public void onStatus(AfkStatus status) {
        if (!alive()) return;
        mStatuses.put(status.accountId, status);
        // A stopped account that has no tab only updates the map and gets no tab here.
        if (!mTabs.contains(status.accountId) && status.state.running()) {
            // Passes the full status list from mAfk, not just this one status, when growing the
            // tabs.
            setTabs(AfkTabs.grow(mTabs, mAfk.statuses()), -1);
            header();
        }
        Page page = mPages.get(status.accountId);
        if (page != null) page.bindHead();
        if (status.accountId.equals(current())) {
            composer();
            tick();
        }
    }

    @Override
    public void onAlert(AfkAlert alert) {
        super.onAlert(alert);
        // An alert for the account in view counts as seen, because the user is looking at it.
        if (alert.accountId.equals(current())) AfkSeen.seen(alert.accountId);
    }

    @Override
    public void onBacklog(String accountId, List<AfkLine> backlog) {
        if (!alive()) return;
        // Copied so that trimming the oldest lines does not change the caller's list. The backlog
        // replaces whatever lines were collected before.
        List<AfkLine> kept = new ArrayList<>(backlog);
        while (kept.size() > AfkLimits.CONSOLE_LINES) kept.remove(0);
        mLines.put(accountId, kept);
        Page page = mPages.get(accountId);
        // replace() rebinds the page to the new list and scrolls to the bottom.
        if (page != null) page.replace();
    }

    @Override
    public void onLine(AfkLine line) {
        if (!alive()) return;
        List<AfkLine> lines = mLines.get(line.accountId);
        // The first line for an account that had no backlog starts its list.
        if (lines == null) { lines = new ArrayList<>(); mLines.put(line.accountId, lines); }
        lines.add(line);

        // Keep at most 300 lines per account, dropping the oldest.
        int over = Math.max(0, lines.size() - AfkLimits.CONSOLE_LINES);
        // Example: with a limit of 300, the add makes 301 lines, so over = 1 and index 0 is
        // removed.
        for (int i = 0; i < over; i++) lines.remove(0);

        Page page = mPages.get(line.accountId);
        // The page needs the trimmed count so it can report removals at the top to its adapter.
        if (page != null) page.appended(over);
        if (line.accountId.equals(current())) AfkSeen.seen(line.accountId);
    }

    // ---------------------------------------------------------------- pages

    /** Installs the tabs, rebuilding the chip row only when they changed or it is missing. */
    private void setTabs(List<String> next, int selected) {
        // Captured before mTabs changes, so the account on screen can be found again at its new
        // position.
        String keep = mShownId;
        // List equality compares both ids and order; an identical list skips the rebuild and the
        // adapter notify.
        boolean rebuild = !next.equals(mTabs);
        if (rebuild) {
            mTabs.clear();
            mTabs.addAll(next);
            // Iterates over a copy, because removing from mPages while iterating its own key set
            // would throw ConcurrentModificationException.
            for (String id : new ArrayList<>(mPages.keySet())) {
                if (!mTabs.contains(id)) mPages.remove(id);
            }
            // A full notify, since positions can shift arbitrarily when tabs are inserted or
            // reordered.
            mAdapter.notifyDataSetChanged();
        }
        // A limit equal to the tab count keeps every page alive, so each page keeps its scroll and
        // receives appends when out of view. The minimum of 1 is there because ViewPager2 rejects
        // 0.
        mPager.setOffscreenPageLimit(Math.max(1, mTabs.size()));

        // Example: keep = b and the new tabs are [a, c, b], so at = 2. If b has gone, indexOf
        // gives -1 and max turns it into 0.
        int at = selected < 0
                ? (keep == null ? 0 : Math.max(0, mTabs.indexOf(keep))) : selected;
        // The guard covers an empty tab list, where at is 0 and there is no account to keep.
        if (at < mTabs.size()) mShownId = mTabs.get(at);
        // The chip row is rebuilt after a tab change or after a view recreation cleared mChips.
        if (rebuild || mChips == null) chips(at);
        // Moves without animation so the view lands directly on the kept account.
        if (mPager.getCurrentItem() != at) mPager.setCurrentItem(at, false);
        if (mChips != null) mChips.select(at);
    }

    /** The single-select chip row that names each page and switches to it. */
    private void chips(int selected) {
        // The old row is dropped first, so a single-tab result leaves no stale chips behind.
        mTabsBox.removeAllViews();
        mChips = null;
        // With one tab no row is shown, and header() puts that account's name in the title
        // instead.
        if (mTabs.size() < 2) {
            mTabsBox.setVisibility(View.GONE);
            return;
        }
        CharSequence[] labels = new CharSequence[mTabs.size()];
        for (int i = 0; i < mTabs.size(); i++) {
            AfkAccount a = mAfk.account(mTabs.get(i));
            // An account mAfk no longer knows gets an empty label, which keeps indices aligned
            // with mTabs.
            labels[i] = a == null ? "" : a.name;
        }
        mChips = new ConsoleViews.Chips(ctx(), labels, Math.max(0, selected),
                index -> mPager.setCurrentItem(index, Motion.enabled(ctx())));
        mChips.view.setContentDescription(
                getString(R.string.projects_afk_ui_console_accounts));
        mTabsBox.addView(mChips.view, new FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        mTabsBox.setVisibility(View.VISIBLE);
    }

    private void header() {
        // Only a single tab names its account in the title; zero or several tabs use the generic
        // title.
        if (mTabs.size() == 1) {
            AfkAccount a = mAfk.account(mTabs.get(0));
            mHeader.setTitle(getString(R.string.projects_afk_ui_console_title,
                    a == null ? "" : a.name));
        } else {
            mHeader.setTitle(getString(R.string.projects_afk_ui_console));
        }
    }

    /** The freshest status on record, or a stopped stand-in before one arrives. */
    private AfkStatus status(String accountId) {
        // Prefers the recorded status. Otherwise it builds a stopped status from the account's
        // name, or from "" for an unknown account.
        AfkStatus s = mStatuses.get(accountId);
        if (s != null) return s;
        AfkAccount a = mAfk.account(accountId);
        return AfkStatus.stopped(accountId, a == null ? "" : a.name);
    }

    /**
     * Refreshes the visible page's head and schedules itself again for the moment its display next
     * changes.
     */
    private void tick() {
        View root = getView();
        if (root == null) return;
        // Cancel the previous tick first.
        root.removeCallbacks(mTick);
        String id = current();
        if (id == null) return;
        Page page = mPages.get(id);
        if (page != null) page.bindHead();

        // The result is used as a delay in milliseconds: 0 or less stops the loop. Example: a
        // value of 80 is raised to 250, so the head refreshes at most four times a second.
        long next = AfkLook.nextChange(status(id), System.currentTimeMillis());
        // Nothing due means no further tick.
        if (next > 0 && isResumed()) {
            // The isResumed check keeps a tick triggered while paused from restarting the loop
            // that onPause cancelled.
            root.postDelayed(mTick, Math.max(250L, next));
        }
    }

    /** Enables the composer for the page in view and shows its note. */
    private void composer() {
        if (mInput == null) return;
        String id = current();
        // Only an account in game can chat.
        boolean live = id != null && status(id).state == AfkState.IN_GAME;
        // The input is locked during a send, so the text compared in the send callback is the text
        // that was sent.
        mInput.setEnabled(live && !mSending);
        mInput.setHint(live ? R.string.projects_afk_ui_console_input
                : R.string.projects_afk_ui_console_offline);
        String text = mInput.getText().toString().trim();
        // Example: text of only spaces trims to empty, so the button stays disabled even while the
        // account is in game.
        boolean can = live && !mSending && !text.isEmpty();
        mSend.setEnabled(can);
        // The alpha dims the disabled button as a visual cue alongside the disabled state.
        mSend.setAlpha(can ? 1f : 0.5f);

        // A failure note outranks the secret warning and stays until typing, a page change or a
        // successful send clears it.
        if (mFailNote != null) { note(mFailNote, 0); return; }
        // Warn when the typed line looks like a secret.
        if (live && AfkFormRules.secret(text)) {
            note(getString(R.string.projects_afk_ui_console_secret), R.drawable.projects_ic_lock);
            return;
        }
        note(null, 0);
    }

    /** Shows or withdraws the note, with an optional small icon. */
    private void note(String text, int icon) {
        // A null text hides the note; the text of a hidden note is left as it was.
        if (text == null) { mNote.setVisibility(View.GONE); return; }
        mNote.setText(text);
        // Icon 0 means no drawable; any other value is tinted and sized to 14 before being placed
        // at the start of the text.
        mNote.setCompoundDrawablesRelative(icon == 0 ? null
                : CloudUi.tinted(ctx(), icon, R.color.projects_ash_400, 14f), null, null, null);
        mNote.setVisibility(View.VISIBLE);
    }

    /** Sends the composer's line to the account in view. */
    private void send() {
        String id = current();
        // The mSending guard blocks a second send while one is in flight, for instance from a fast
        // double tap on the keyboard's send key.
        if (id == null || mSending) return;
        String text = mInput.getText().toString().trim();
        if (text.isEmpty()) return;
        mSending = true;
        // Running composer() right away locks the input and the button before the request goes
        // out.
        composer();

        mAfk.send(id, text, result -> {
            // Reset before the alive check, so a fragment whose view was recreated during the send
            // does not stay locked.
            mSending = false;
            if (!alive()) return;
            AfkSendResult shown = result;
            if (shown == AfkSendResult.SENT) {
                Haptics.confirm(mSend);
                // Clear only what was sent; anything typed while it was in flight stays.
                if (mInput.getText().toString().trim().equals(text)) mInput.setText("");
                mFailNote = null;
            } else {
                Haptics.reject(mSend);
                // A refused line explains itself in the note beside the composer.
                mFailNote = AfkTexts.send(ctx(), shown);
            }
            composer();
            // Looks up the page of the account that was sent to, which may no longer be the one in
            // view; if it is not bound, no scroll happens.
            Page page = mPages.get(id);
            // Scrolls to the bottom after either outcome, so the user sees where their line would
            // appear.
            if (page != null) page.toBottom();
        });
    }

    /** The head's action, aimed at whichever account the page is about. */
    private void act(String accountId, View anchor) {
        // Runs the head button's action for a given account, which is not necessarily the one in
        // view.
        AfkStatus status = status(accountId);
        // STOP stops the account and the two FIX cases open the edit screen with the flag set to
        // true. Every other action, CONNECT included, attempts a start and reports a refusal in a
        // toast.
        switch (AfkLook.action(status)) {
            case STOP:
                Haptics.tick(anchor);
                mAfk.stop(accountId);
                return;
            case FIX_LOGIN:
            case FIX_PASSWORD:
                // The edit screen is where the login is fixed.
                open(AfkEditFragment.class, AfkEditFragment.args(accountId, true));
                return;
            default:
                AfkStartResult result = mAfk.start(accountId);
                if (result.ok()) {
                    Haptics.confirm(anchor);
                    afterStart();
                } else {
                    Haptics.reject(anchor);
                    toast(AfkTexts.start(ctx(), result));
                }
        }
    }

    // --------------------------------------------------------------- rendering

    /** The text colour for a line's kind. */
    private static int toneColor(AfkLine.Kind kind) {
        // Any kind not listed gets the default body colour.
        switch (kind) {
            case PRIVATE:    return R.color.projects_gold_200;
            case OWN:        return R.color.projects_gold_300;
            case SYSTEM:     return R.color.projects_ash_300;
            case NOTICE:     return R.color.projects_ash_400;
            default:         return R.color.projects_bone_100;
        }
    }

    /** The coloured, weighted runs as spans, the plain text when there are none. */
    private static CharSequence styled(AfkLine line) {
        // When AfkLineStyle reports no runs, the line's plain text is returned without building a
        // SpannableString.
        List<AfkLineStyle.Run> runs = AfkLineStyle.runs(line);
        if (runs.isEmpty()) return line.text;
        SpannableString span = new SpannableString(line.text);
        for (AfkLineStyle.Run run : runs) {
            if (run.color != -1) {
                // A color of -1 means the run has no colour. Other values are treated as RGB, and
                // the OR adds full alpha: 0x55FF55 becomes 0xFF55FF55.
                span.setSpan(new ForegroundColorSpan(0xff000000 | run.color),
                        run.start, run.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Bold and italic are merged into one StyleSpan; with both set the flags combine to
            // BOLD_ITALIC.
            int weight = (run.bold ? android.graphics.Typeface.BOLD : 0)
                    | (run.italic ? android.graphics.Typeface.ITALIC : 0);
            if (weight != 0) {
                span.setSpan(new StyleSpan(weight), run.start, run.end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (run.underlined) {
                span.setSpan(new UnderlineSpan(), run.start, run.end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (run.strikethrough) {
                span.setSpan(new StrikethroughSpan(), run.start, run.end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return span;
    }

    /** The soft plate behind a line that mentions this account. */
    private static GradientDrawable plate(Context ctx) {
        // A new drawable is made on each bind, so rows never share one drawable's state.
        GradientDrawable d = new GradientDrawable();
        d.setCornerRadius(AfkUi.dp(ctx, 6f));
        d.setColor(AfkUi.color(ctx, R.color.projects_obsidian_800));
        return d;
    }

    // ---------------------------------------------------------------- adapter

    private static final class PageHolder extends RecyclerView.ViewHolder {
        final Page page;

        /**
         * The holder keeps the Page so the adapter can rebind it to whichever account its slot now
         * shows.
         */
        PageHolder(Page page) {
            super(page.root);
            this.page = page;
        }
    }

    /** One page per tab. */
    private final class Pages extends RecyclerView.Adapter<PageHolder> {
        /**
         * The page count follows mTabs, so the adapter must be notified whenever mTabs changes.
         */
        @Override public int getItemCount() { return mTabs.size(); }
        @Override public long getItemId(int position) { return mTabs.get(position).hashCode(); }

        @NonNull
        @Override
        public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Pages are built in code, not inflated, and fill the whole pager slot.
            Page page = new Page(parent.getContext());
            page.root.setLayoutParams(new RecyclerView.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT));
            return new PageHolder(page);
        }

        @Override
        public void onBindViewHolder(@NonNull PageHolder holder, int position) {
            // Binding is the only place pages are registered in mPages, so callbacks reach only
            // pages that are bound.
            String id = mTabs.get(position);
            // A page can move slots as the tabs reshape; it must not stay registered
            // under an account it no longer shows.
            for (Map.Entry<String, Page> e : new ArrayList<>(mPages.entrySet())) {
                // Example: page P was registered under a and is now bound to b, so the a entry is
                // removed before P is stored under b.
                if (e.getValue() == holder.page) mPages.remove(e.getKey());
            }
            mPages.put(id, holder.page);
            // bind() keeps the scroll position when P was already showing this account.
            holder.page.bind(id);
        }
    }

    /**
     * One account's console: its head, its log, and the control that reaches it. Each page
     * owns its own list, so its scroll position and its jump-to-latest are its own.
     */
    private final class Page {
        final FrameLayout root;
        final AfkUi.StateLine state;
        final TextView address;
        final Button main;
        final ImageButton settings;
        /**
         * The log list is stacked from the end, so a short log sits at the bottom near the
         * composer.
         */
        final RecyclerView list;
        final LinearLayoutManager layout;
        final Lines lines = new Lines();
        final FrameLayout empty;
        final TextView jump;

        /**
         * Null until the first bind; the click handlers ignore taps until then.
         */
        String id;

        /** What the action button currently reads, so it is not respelt on every tick. */
        private AfkLook.Action mAction;

        /** What the empty state currently shows ("" when there are lines). */
        private String mEmptyKey = "";

        /**
         * Records the intended state, not the actual visibility, because a fading label stays
         * visible until its animation ends.
         */
        private boolean mJumpShown;

        /**
         * Builds a column of head, divider and log list, then layers the empty state and the jump
         * label over it in root.
         */
        Page(Context ctx) {
            root = new FrameLayout(ctx);

            LinearLayout column = new LinearLayout(ctx);
            column.setOrientation(LinearLayout.VERTICAL);

            // The head carries the state, the address and the actions.
            LinearLayout head = new LinearLayout(ctx);
            head.setOrientation(LinearLayout.HORIZONTAL);
            head.setGravity(Gravity.CENTER_VERTICAL);
            head.setPaddingRelative(AfkUi.dp(ctx, 16f), AfkUi.dp(ctx, 4f),
                    AfkUi.dp(ctx, 6f), AfkUi.dp(ctx, 6f));

            LinearLayout words = new LinearLayout(ctx);
            words.setOrientation(LinearLayout.VERTICAL);
            state = new AfkUi.StateLine(ctx, 14f);
            words.addView(state.view, CloudUi.matchWrap());
            address = CloudUi.text(ctx, "", 13f, R.color.projects_ash_400, false);
            address.setSingleLine(true);
            address.setEllipsize(android.text.TextUtils.TruncateAt.MIDDLE);
            LinearLayout.LayoutParams ap = CloudUi.matchWrap();
            ap.topMargin = AfkUi.dp(ctx, 2f);
            words.addView(address, ap);
            head.addView(words, CloudUi.weight(1f));

            // The head's single action; its style is set in bindHead.
            main = CloudUi.button(ctx, "", false, v -> {
                // Reads id at click time, so a page rebound to another account acts on the new
                // one.
                if (id != null) act(id, v);
            });
            // Both the TextView minimum (setMinHeight) and the View minimum (setMinimumHeight) are
            // set, because each applies its own floor.
            main.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            main.setMinHeight(AfkUi.dp(ctx, 40f));
            main.setMinimumHeight(AfkUi.dp(ctx, 40f));
            main.setMinWidth(AfkUi.dp(ctx, 84f));
            main.setMinimumWidth(AfkUi.dp(ctx, 84f));
            main.setPadding(AfkUi.dp(ctx, 14f), 0, AfkUi.dp(ctx, 14f), 0);
            LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            mp.setMarginStart(AfkUi.dp(ctx, 10f));
            head.addView(main, mp);

            // Opens the account's settings.
            settings = new ImageButton(ctx);
            settings.setImageResource(R.drawable.projects_ic_gear_six);
            settings.setImageTintList(
                    android.content.res.ColorStateList.valueOf(
                            AfkUi.color(ctx, R.color.projects_bone_100)));
            settings.setBackgroundResource(R.drawable.projects_icon_button_ripple);
            settings.setScaleType(ImageView.ScaleType.FIT_CENTER);
            int pad = AfkUi.dp(ctx, 12f);
            settings.setPadding(pad, pad, pad, pad);
            settings.setContentDescription(getString(R.string.projects_afk_ui_settings));
            Press.attach(settings, Press.Style.ICON);
            settings.setOnClickListener(v -> {
                if (id == null) return;
                open(AfkEditFragment.class, AfkEditFragment.args(id, false));
            });
            head.addView(settings, new LinearLayout.LayoutParams(
                    AfkUi.dp(ctx, 48f), AfkUi.dp(ctx, 48f)));
            column.addView(head, CloudUi.matchWrap());

            View divider = new View(ctx);
            divider.setBackgroundColor(AfkUi.color(ctx, R.color.projects_obsidian_700));
            LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.max(1, AfkUi.dp(ctx, 1f)));
            dp.setMarginStart(AfkUi.dp(ctx, 12f));
            dp.setMarginEnd(AfkUi.dp(ctx, 12f));
            column.addView(divider, dp);

            list = new RecyclerView(ctx);
            list.setClipToPadding(false);
            list.setPadding(AfkUi.dp(ctx, 12f), AfkUi.dp(ctx, 6f), AfkUi.dp(ctx, 12f),
                    AfkUi.dp(ctx, 8f));
            list.setVerticalScrollBarEnabled(true);
            layout = new LinearLayoutManager(ctx);
            // Stacking from the end keeps new lines anchored at the bottom edge.
            layout.setStackFromEnd(true);
            list.setLayoutManager(layout);
            // With no item animator, appended and trimmed rows change at once, without running
            // animations on a busy log.
            list.setItemAnimator(null);
            list.setAdapter(lines);
            list.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recycler, int dx, int dy) {
                    // Being at the end by hand is the same as having seen it.
                    if (!recycler.canScrollVertically(1)) showJump(false);
                }
            });
            // Height 0 with weight 1 gives the list all the space left under the head and the
            // divider.
            column.addView(list, new LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

            root.addView(column, new FrameLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT));

            // The empty state sits over the list, below the head.
            empty = new FrameLayout(ctx);
            empty.setVisibility(View.GONE);
            FrameLayout.LayoutParams ep = new FrameLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            // The 64dp top margin places the empty state below the head, over the list area.
            ep.topMargin = AfkUi.dp(ctx, 64f);
            root.addView(empty, ep);

            // Lines follow the reader down only when they are at the bottom already, so
            // catching up means tapping a label rather than fighting a moving view.
            jump = CloudUi.text(ctx, getString(R.string.projects_afk_ui_console_new), 13f,
                    R.color.projects_gold_300, true);
            jump.setBackgroundResource(R.drawable.projects_chat_jump_bg);
            jump.setGravity(Gravity.CENTER);
            int jp = AfkUi.dp(ctx, 14f);
            jump.setPadding(jp, 0, jp, 0);
            jump.setElevation(AfkUi.dp(ctx, 4f));
            jump.setVisibility(View.GONE);
            Press.attach(jump, Press.Style.BUTTON);
            jump.setOnClickListener(v -> {
                Haptics.tick(v);
                showJump(false);
                // The max guards an empty list, where the last index would be -1.
                list.smoothScrollToPosition(Math.max(0, lines.getItemCount() - 1));
            });
            FrameLayout.LayoutParams jp2 = new FrameLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT, AfkUi.dp(ctx, 36f));
            jp2.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            jp2.bottomMargin = AfkUi.dp(ctx, 10f);
            root.addView(jump, jp2);
        }

        void bind(String accountId) {
            // Compared before id is overwritten, so a rebind to the same account can be detected.
            boolean same = accountId.equals(id);
            id = accountId;
            // Force the head and the empty state to be redrawn.
            mAction = null;
            mEmptyKey = "";
            // Refreshes the head at once, with the cleared cache forcing the button to be respelt.
            bindHead();
            // Rebinding the same account keeps its scroll; only a different account
            // owes this page a different log.
            if (!same) replace();
        }

        void bindHead() {
            if (id == null) return;
            Context ctx = root.getContext();
            AfkAccount account = mAfk.account(id);
            AfkStatus status = status(id);
            // The state line is given the current time so it can show time-based details for the
            // status.
            state.set(status, System.currentTimeMillis());

            address.setText(account == null ? "" : account.address());

            AfkLook.Action action = AfkLook.action(status);
            // The button is respelt and restyled only when the action changes, which keeps the
            // frequent ticks cheap.
            if (action != mAction) {
                mAction = action;
                main.setText(AfkFragment.actionWords(ctx, action));
                // Only CONNECT gets the emphasised button style.
                CloudUi.styleButton(ctx, main, action == AfkLook.Action.CONNECT);
                // Size is set again after styleButton, so the head button stays at 14sp.
                main.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            }
            // The screen reader is told which account the action is for.
            main.setContentDescription(AfkFragment.actionWords(ctx, action) + ": "
                    + (account == null ? "" : account.name));
            emptyState();
        }

        void replace() {
            // Shares the stored list, so later appends to mLines are seen by this adapter.
            List<AfkLine> stored = mLines.get(id);
            lines.set(stored == null ? new ArrayList<>() : stored);
            lines.notifyDataSetChanged();
            // Jumps straight to the last line without animation when a page is filled.
            if (lines.getItemCount() > 0) list.scrollToPosition(lines.getItemCount() - 1);
            showJump(false);
            emptyState();
        }

        void appended(int trimmed) {
            // Read before notifying, because the insert notification may itself move the list.
            boolean atEnd = !list.canScrollVertically(1);
            List<AfkLine> stored = mLines.get(id);
            lines.set(stored == null ? new ArrayList<>() : stored);
            // mLines is already trimmed, so the insert is reported at its position before trimming
            // and the removal afterwards. Example: a full log of 300 with trimmed = 1 reports an
            // insert at 300 and then the removal of row 0, leaving 300 rows.
            lines.notifyItemInserted(lines.getItemCount() - 1 + trimmed);
            if (trimmed > 0) lines.notifyItemRangeRemoved(0, trimmed);

            if (atEnd) {
                // A reader already at the end follows the new line down.
                list.scrollToPosition(Math.max(0, lines.getItemCount() - 1));
            } else {
                // A reader who scrolled up keeps their place, and the label offers the way back
                // down.
                showJump(true);
            }
            emptyState();
        }

        void toBottom() {
            if (lines.getItemCount() > 0) list.scrollToPosition(lines.getItemCount() - 1);
            showJump(false);
        }

        /** Shows the empty state while the log has no lines, worded by whether it runs. */
        private void emptyState() {
            boolean none = lines.getItemCount() == 0;
            boolean running = id != null && status(id).state.running();
            // The key is "running" or "stopped" when there are no lines, and "" when there are
            // some; that is enough to decide whether the view must be rebuilt.
            String key = none ? (running ? "running" : "stopped") : "";
            // Rebuild only when the state changes.
            if (key.equals(mEmptyKey)) return;
            mEmptyKey = key;
            empty.removeAllViews();
            // With lines present the empty state is hidden and its children are dropped.
            if (!none) { empty.setVisibility(View.GONE); return; }
            Context ctx = root.getContext();
            empty.addView(CloudUi.empty(ctx, PixelSprites.Sprite.LOGS,
                    getString(running ? R.string.projects_afk_ui_console_empty
                            : R.string.projects_afk_ui_console_offline)));
            empty.setVisibility(View.VISIBLE);
        }

        /** Fades the jump label in and out rather than popping it over the scrolling list. */
        private void showJump(boolean show) {
            // Repeated calls with the same value do nothing, so scroll events can call this
            // freely.
            if (show == mJumpShown) return;
            mJumpShown = show;
            // Cancelling stops a half-finished fade from fighting the new one.
            jump.animate().cancel();
            boolean animate = Motion.enabled(jump.getContext());
            float rise = AfkUi.dp(jump.getContext(), 6f);
            if (show) {
                jump.setVisibility(View.VISIBLE);
                // With motion off, the label simply appears in place at full opacity.
                if (!animate) { jump.setAlpha(1f); jump.setTranslationY(0f); return; }
                jump.setAlpha(0f);
                jump.setTranslationY(rise);
                jump.animate().alpha(1f).translationY(0f)
                        .setDuration(200L).setInterpolator(Motion.EASE_OUT)
                        .start();
            } else if (!animate || jump.getVisibility() != View.VISIBLE) {
                // Hidden at once when motion is off or the label is not visible to fade.
                jump.setVisibility(View.GONE);
            } else {
                jump.animate().alpha(0f).translationY(rise)
                        .setDuration(140L).setInterpolator(Motion.EASE_IN)
                        .withEndAction(() -> {
                            // Re-checked because a show request during the fade-out must win over
                            // this end action.
                            if (!mJumpShown) jump.setVisibility(View.GONE);
                        })
                        .start();
            }
        }
    }

    /** One page's lines. */
    private final class Lines extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The list object is shared with mLines, not copied.
         */
        private List<AfkLine> mItems = new ArrayList<>();

        /**
         * Stores the reference as given, so changes made to the list through mLines are seen by
         * this adapter.
         */
        void set(List<AfkLine> items) { mItems = items; }

        @Override public int getItemCount() { return mItems.size(); }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context ctx = parent.getContext();
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(AfkUi.dp(ctx, 4f), AfkUi.dp(ctx, 3f), AfkUi.dp(ctx, 4f),
                    AfkUi.dp(ctx, 3f));

            // The time sits quietly at the start of the row.
            TextView time = CloudUi.time(ctx, 12f, R.color.projects_ash_400);
            time.setPadding(0, AfkUi.dp(ctx, 3f), 0, 0);
            row.addView(time, new LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView text = CloudUi.text(ctx, "", 14f, R.color.projects_bone_100, false);
            text.setLineSpacing(0f, 1.12f);
            text.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
            text.setTextIsSelectable(false);
            LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(
                    0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            wp.setMarginStart(AfkUi.dp(ctx, 10f));
            row.addView(text, wp);

            row.setLayoutParams(new RecyclerView.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
            // An anonymous subclass, because RecyclerView.ViewHolder is abstract; rows are found
            // again by child index.
            return new RecyclerView.ViewHolder(row) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            AfkLine line = mItems.get(position);
            Context ctx = holder.itemView.getContext();
            ViewGroup row = (ViewGroup) holder.itemView;
            // Child 0 is the time and child 1 the text, by the order in which onCreateViewHolder
            // added them.
            TextView time = (TextView) row.getChildAt(0);
            TextView text = (TextView) row.getChildAt(1);

            // line.time is read as milliseconds since the epoch and shown as HH:mm in the device's
            // time zone.
            time.setText(CLOCK.format(new Date(line.time)));
            // The kind sets the base colour, and coloured runs from styled() override it over
            // their ranges.
            text.setTextColor(AfkUi.color(ctx, toneColor(line.kind)));
            text.setText(styled(line));

            // A line that mentions this account, and was not written by it, gets a plate.
            boolean mine = line.mentioned && line.kind != AfkLine.Kind.OWN;
            // Other rows have their background cleared, so a recycled row does not keep a plate
            // from an earlier line.
            holder.itemView.setBackground(mine ? plate(ctx) : null);
        }
    }
}
