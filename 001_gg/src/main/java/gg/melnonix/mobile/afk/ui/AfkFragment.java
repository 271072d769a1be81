/*
 * Shows the AFK account list kept by mAfk: one live row per account, connect-all and stop-all
 * buttons, a note about the last session end, and the phone's battery and notification rows.
 * Engine callbacks store status snapshots in mStatuses and call render. render compares a shape
 * string built from the layout-deciding facts with the previous one and rebuilds the view tree
 * only when it differs. update then pushes the current values into the existing views and
 * reschedules itself through mTick at the next state boundary. Blocks made once by makeBlocks and
 * AccountRow objects kept per id in mRows are re-attached on each rebuild, and onDestroyView drops
 * them all so the next view starts fresh.
 */
package gg.melnonix.mobile.afk.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.afk.api.AfkAccount;
import gg.melnonix.mobile.afk.api.AfkAlert;
import gg.melnonix.mobile.afk.api.AfkEnd;
import gg.melnonix.mobile.afk.api.AfkLimits;
import gg.melnonix.mobile.afk.api.AfkStartResult;
import gg.melnonix.mobile.afk.api.AfkState;
import gg.melnonix.mobile.afk.api.AfkStatus;
import gg.melnonix.mobile.afk.api.AfkTexts;
import gg.melnonix.mobile.cloud.ui.CloudUi;
import gg.melnonix.mobile.social.ui.CrewViews;
import gg.melnonix.mobile.ui.CardMotion;
import gg.melnonix.mobile.ui.ConfirmDialog;
import gg.melnonix.mobile.ui.HapticMap;
import gg.melnonix.mobile.ui.Haptics;
import gg.melnonix.mobile.ui.PixelSprites;
import gg.melnonix.mobile.ui.Press;
import gg.melnonix.mobile.ui.ProjectsUi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AfkFragment extends AfkScreen {

    public static final String TAG = "ProjectsAfkFragment";

    /**
     * One AccountRow per account id, in the order of mAfk.accounts() at the last rebuild. update
     * looks rows up here and skips any account that has no row yet.
     */
    private final Map<String, AccountRow> mRows = new LinkedHashMap<>();

    /**
     * Latest status snapshot from the engine. onStatuses replaces it wholesale, onStatus patches
     * one entry, and update indexes it by accountId.
     */
    private List<AfkStatus> mStatuses = new ArrayList<>();
    /**
     * Tells render whether this view has been built once, so the first build after onCreateView
     * skips the layout animation. It is reset in onDestroyView.
     */
    private boolean mViewBuilt;
    /**
     * Shape of the last rebuild. It is cleared in onDestroyView, and because shape() always
     * contains '|' separators, the next render sees a change and rebuilds.
     */
    private String mShape = "";
    /**
     * The end.at of the end whose notice last showed the cloud line. cloudOffer matches it so that
     * same end keeps its line after the seen flag is written.
     */
    private long mCloudShownFor;
    /**
     * Set by the first rebuild and not reset in onDestroyView, so only rows created in the
     * instance's very first rebuild get the entry animation, even if that rebuild showed the empty
     * state.
     */
    private boolean mBuilt;

    /**
     * These blocks are created by makeBlocks once per view lifetime and re-attached on every
     * rebuild. They stay null in the empty state and after onDestroyView, so update checks each
     * one before use.
     */
    private CloudUi.Row mBatteryRow;
    private CloudUi.Row mNotifyRow;
    private View mAddDivider;
    private CloudUi.Row mAddRow;
    private TextView mSection;
    private TextView mCount;
    private LinearLayout mGroup;
    private LinearLayout mBulk;
    private Button mConnectAll;
    private Button mStopAll;
    private TextView mLimitNote;
    private TextView mPhoneSection;
    private LinearLayout mPhoneGroup;

    /**
     * Held only so onDestroyView can dismiss an open menu or confirmation. The menu is a framework
     * dialog and the confirmation is an AppCompat one.
     */
    @Nullable private android.app.AlertDialog mMenu;
    @Nullable private AlertDialog mConfirm;

    @Override
    protected void created(View root, Bundle savedInstanceState) {
        // mHeader comes from AfkScreen; the title is set once per created view.
        mHeader.setTitle(getString(R.string.projects_afk_ui_title));
    }

    @Override
    public void onDestroyView() {
        // Dismisses open dialogs before the view goes, because their actions refer to rows and
        // views of this view.
        if (mMenu != null) mMenu.dismiss();
        if (mConfirm != null) mConfirm.dismiss();
        mMenu = null;
        mConfirm = null;
        // Clearing rows and nulling the blocks makes the next view call makeBlocks again, because
        // mSection is null, and create fresh AccountRows bound to the new Context.
        mRows.clear();
        mViewBuilt = false;
        mShape = "";
        mSection = null;
        mCount = null;
        mGroup = null;
        mAddDivider = null;
        mAddRow = null;
        mBulk = null;
        mConnectAll = null;
        mStopAll = null;
        mLimitNote = null;
        mPhoneSection = null;
        mPhoneGroup = null;
        mBatteryRow = null;
        mNotifyRow = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        View root = getView();
        // Removes the pending tick. update re-posts only while the fragment is resumed, so the
        // chain stays stopped until onResume calls render again.
        if (root != null) root.removeCallbacks(mTick);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Renders on return so values that changed while paused show at once, and the tick chain
        // restarts.
        if (alive()) render();
    }

    // -- Engine events ----------------------------------------------------------------------

    @Override
    public void onStatuses(List<AfkStatus> all) {
        // Copied because onStatus later calls set on this list, and the caller's list must not
        // change.
        mStatuses = new ArrayList<>(all);
        if (alive()) render();
    }

    @Override
    public void onStatus(AfkStatus status) {
        // Replaces the status with the same accountId in place. An id not present means the
        // snapshot is stale, so the whole list is re-read from mAfk.statuses() instead.
        boolean found = false;
        for (int i = 0; i < mStatuses.size(); i++) {
            if (mStatuses.get(i).accountId.equals(status.accountId)) {
                mStatuses.set(i, status);
                found = true;
                break;
            }
        }
        if (!found) mStatuses = new ArrayList<>(mAfk.statuses());
        if (alive()) render();
    }

    @Override
    public void onAlert(AfkAlert alert) {
        super.onAlert(alert);
        // An alert changes only values such as a row's unread alert line, not the layout, so
        // update is enough and no shape check is needed.
        if (alive()) update();
    }

    // -- Render -----------------------------------------------------------------------------

    /** The parts that decide the layout: the last end, the cloud offer and the account ids. */
    private String shape() {
        // Concatenates the last end's time and kind (or "-"), the cloud offer flag and every
        // account id in order. For example, an end at 1000 of kind LOW_MEMORY with the line
        // offered, plus accounts a and b, gives roughly "1000:LOW_MEMORY|true|a,b,". Status
        // changes never alter it, so they never cause a rebuild.
        StringBuilder sb = new StringBuilder();
        AfkEnd end = mAfk.lastEnd();
        sb.append(end == null ? "-" : end.at + ":" + end.kind);
        sb.append('|').append(cloudOffer(end)).append('|');
        for (AfkAccount a : mAfk.accounts()) sb.append(a.id).append(',');
        return sb.toString();
    }

    private void render() {
        // mContent is supplied by AfkScreen; without it or a view there is nothing to build into.
        if (getView() == null || mContent == null) return;

        String shape = shape();
        boolean changed = !shape.equals(mShape);
        if (changed) {
            // The first build is not animated.
            if (mViewBuilt) CardMotion.beginLayoutChange(mContent);
            mViewBuilt = true;
            mShape = shape;
            rebuild();
        }
        // Runs after every render, including right after a rebuild, so freshly created rows are
        // filled in before they are drawn.
        update();
    }

    /** Rebuilds the content column: the end note, the account group, the bulk actions and the phone section. */
    private void rebuild() {
        LinearLayout content = mContent;
        if (content == null) return;
        Context ctx = ctx();
        // Captured before mBuilt is set, so it is false only during the first rebuild, which is
        // the only one that animates rows in.
        boolean didBuild = mBuilt;
        mBuilt = true;
        // Removes every child. The reused blocks and rows are added back below through detached.
        content.removeAllViews();

        AfkEnd end = mAfk.lastEnd();
        if (end != null) content.addView(endNotice(ctx, end));

        List<AfkAccount> accounts = mAfk.accounts();
        // Empty state: rows are dropped and a card with the AFK sprite, a title and an add button
        // is shown. The early return skips makeBlocks, so mCount and the other blocks can stay
        // null here.
        if (accounts.isEmpty()) {
            mRows.clear();
            LinearLayout empty =
                    CloudUi.empty(ctx, PixelSprites.Sprite.AFK, getString(R.string.projects_afk_ui_empty_body));
            TextView title =
                    CloudUi.text(ctx, getString(R.string.projects_afk_ui_empty_title), 17, R.color.projects_bone_100, true);
            title.setGravity(Gravity.CENTER);
            ViewCompat.setAccessibilityHeading(title, true);
            // Inserted at index 1, so the title sits after the first child of the empty block
            // rather than at its end.
            empty.addView(title, 1, CloudUi.matchWrap());
            ((LinearLayout.LayoutParams) title.getLayoutParams()).topMargin = AfkUi.dp(ctx, 14);
            Button add = CloudUi.button(ctx, getString(R.string.projects_afk_ui_add), true, v -> addAccount());
            // Wrapping in a FrameLayout lets the wrap-content button center horizontally inside a
            // full-width column.
            FrameLayout buttonHolder = new FrameLayout(ctx);
            FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bp.gravity = Gravity.CENTER_HORIZONTAL;
            bp.topMargin = AfkUi.dp(ctx, 18);
            buttonHolder.addView(add, bp);
            empty.addView(buttonHolder, CloudUi.matchWrap());
            content.addView(empty);
            return;
        }

        // A null mSection means this view has not built its blocks yet.
        if (mSection == null) makeBlocks(ctx);

        LinearLayout.LayoutParams sp = CloudUi.matchWrap();
        // Less top space when there is no end notice above the section.
        sp.topMargin = AfkUi.dp(ctx, end == null ? 8 : 20);
        content.addView(detached(mSection), sp);
        LinearLayout.LayoutParams cp = CloudUi.matchWrap();
        cp.setMarginStart(AfkUi.dp(ctx, 8));
        cp.topMargin = AfkUi.dp(ctx, 2);
        content.addView(detached(mCount), cp);

        LinearLayout group = mGroup;
        // Rows are reused by account id, and new ids get a new row. Building the next map and then
        // swapping it into mRows drops the rows of accounts no longer listed.
        group.removeAllViews();
        Map<String, AccountRow> next = new LinkedHashMap<>();
        int entered = 0;
        for (AfkAccount account : accounts) {
            AccountRow row = mRows.get(account.id);
            if (row == null) {
                row = new AccountRow(ctx, account.id);
                // Only during the first rebuild: new rows get increasing entry indexes, for
                // example 0, 1 and 2 for three accounts, so their entries can be staggered.
                if (!didBuild) {
                    enter(row.wrap, entered);
                    entered++;
                }
            }
            // Only rows after the first show their divider.
            row.divider.setVisibility(next.isEmpty() ? View.GONE : View.VISIBLE);
            next.put(account.id, row);
            group.addView(detached(row.wrap));
        }
        mRows.clear();
        mRows.putAll(next);

        group.addView(detached(mAddDivider));
        // The add row is disabled once the account count reaches AfkLimits.MAX_ACCOUNTS, but it
        // stays in the list.
        CloudUi.enable(mAddRow, accounts.size() < AfkLimits.MAX_ACCOUNTS);
        group.addView(detached(mAddRow.view));
        LinearLayout.LayoutParams gp = CloudUi.matchWrap();
        gp.topMargin = AfkUi.dp(ctx, 8);
        content.addView(detached(group), gp);

        // Bulk buttons appear only with two or more accounts; a single account has just its row
        // button.
        if (accounts.size() >= 2) {
            LinearLayout.LayoutParams bp2 = CloudUi.matchWrap();
            bp2.topMargin = AfkUi.dp(ctx, 10);
            content.addView(detached(mBulk), bp2);
        }
        // Always attached; update decides whether it is visible.
        content.addView(detached(mLimitNote));

        LinearLayout.LayoutParams ph = CloudUi.matchWrap();
        ph.topMargin = AfkUi.dp(ctx, 24);
        content.addView(detached(mPhoneSection), ph);
        LinearLayout.LayoutParams pg = CloudUi.matchWrap();
        pg.topMargin = AfkUi.dp(ctx, 8);
        content.addView(detached(mPhoneGroup), pg);
    }

    /** The blocks that outlive a rebuild: built once, then re-attached. */
    private void makeBlocks(Context ctx) {
        mSection = CloudUi.section(ctx, getString(R.string.projects_afk_ui_here));
        // Starts empty; update writes the count.
        mCount = CloudUi.text(ctx, "", 13, R.color.projects_ash_400, false);

        mGroup = CloudUi.group(ctx);
        mAddDivider = CloudUi.rowDivider(ctx);
        mAddRow = CloudUi.addRow(ctx, getString(R.string.projects_afk_ui_add), v -> addAccount());

        mBulk = new LinearLayout(ctx);
        mBulk.setOrientation(LinearLayout.HORIZONTAL);
        // connectAll takes the clicked View, so the method reference fits the click listener and
        // passes the button as the haptic anchor.
        mConnectAll = CloudUi.button(ctx, getString(R.string.projects_afk_ui_connect_all), false, this::connectAll);
        mStopAll = CloudUi.button(ctx, getString(R.string.projects_afk_ui_stop_all), false, v -> {
            Haptics.tick(v);
            mAfk.stopAll();
        });
        LinearLayout.LayoutParams left = CloudUi.weight(1f);
        LinearLayout.LayoutParams right = CloudUi.weight(1f);
        right.setMarginStart(AfkUi.dp(ctx, 8));
        mBulk.addView(mConnectAll, left);
        mBulk.addView(mStopAll, right);

        // Same text as the toast shown for AfkStartResult.LIMIT_REACHED, so the note and the toast
        // match.
        mLimitNote = CloudUi.note(ctx, AfkTexts.start(ctx, AfkStartResult.LIMIT_REACHED));
        mLimitNote.setVisibility(View.GONE);

        mPhoneSection = CloudUi.section(ctx, getString(R.string.projects_afk_ui_phone));
        mPhoneGroup = CloudUi.group(ctx);
        // Opens the battery settings through AfkBattery, which is handed this fragment.
        mBatteryRow = CloudUi.row(ctx, R.drawable.projects_ic_battery_charging,
                getString(R.string.projects_afk_ui_battery), v -> AfkBattery.openFromRow(this));
        mNotifyRow = CloudUi.row(ctx, R.drawable.projects_ic_bell,
                getString(R.string.projects_afk_ui_notifications),
                v -> AfkBattery.openNotificationSettings(requireActivity()));
        List<View> phone = new ArrayList<>();
        phone.add(mBatteryRow.view);
        phone.add(mNotifyRow.view);
        CloudUi.fill(mPhoneGroup, phone);
    }

    /** Unhook `view` from its parent so it can be added again. */
    private static <T extends View> T detached(T view) {
        // ViewGroup.addView throws when the child already has a parent, so every reused view is
        // passed through here before being added.
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        return view;
    }

    /**
     * The note about the last end: a bordered block with the reason, the cloud line when
     * offered, and its actions. The close button stays ash and loses its underline.
     */
    private View endNotice(Context ctx, AfkEnd end) {
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.HORIZONTAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(AfkUi.dp(ctx, 10));
        bg.setColor(AfkUi.color(ctx, R.color.projects_obsidian_800));
        // Clamped to at least one pixel, so the border stays visible on low-density screens where
        // 1dp would round to zero.
        bg.setStroke(Math.max(1, AfkUi.dp(ctx, 1)), AfkUi.color(ctx, R.color.projects_obsidian_700));
        card.setBackground(bg);
        card.setPaddingRelative(AfkUi.dp(ctx, 14), AfkUi.dp(ctx, 12), AfkUi.dp(ctx, 4), AfkUi.dp(ctx, 4));

        ImageView mark = new ImageView(ctx);
        mark.setImageResource(R.drawable.projects_ic_warning);
        mark.setImageTintList(ColorStateList.valueOf(AfkUi.color(ctx, R.color.projects_gold_300)));
        // Decorative; the text beside it carries the meaning.
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(AfkUi.dp(ctx, 20), AfkUi.dp(ctx, 20));
        mp.topMargin = AfkUi.dp(ctx, 1);
        card.addView(mark, mp);

        LinearLayout body = new LinearLayout(ctx);
        body.setOrientation(LinearLayout.VERTICAL);
        TextView line = CloudUi.text(ctx, AfkTexts.end(ctx, end), 14, R.color.projects_bone_100, false);
        line.setLineSpacing(0, 1.15f);
        line.setPaddingRelative(0, 0, AfkUi.dp(ctx, 10), 0);
        body.addView(line, CloudUi.matchWrap());

        // The cloud line stays on this end once shown; it is marked as seen right away.
        boolean offer = cloudOffer(end);
        if (offer) {
            // Recording end.at keeps cloudOffer true for this same end after the flag below is
            // written. Without it, the next shape() would flip the offer to false, trigger a
            // rebuild and remove the line it just showed.
            mCloudShownFor = end.at;
            // Once this flag is set, later ends no longer get the cloud line unless they are the
            // end recorded above.
            AfkBattery.prefs(ctx).edit().putBoolean("cloud_offer_seen", true).apply();
            TextView cloud = CloudUi.text(ctx, getString(R.string.projects_afk_ui_cloud_line),
                    13.5f, R.color.projects_ash_300, false);
            cloud.setLineSpacing(0, 1.15f);
            LinearLayout.LayoutParams cp = CloudUi.matchWrap();
            cp.topMargin = AfkUi.dp(ctx, 8);
            cloud.setPaddingRelative(0, 0, AfkUi.dp(ctx, 10), 0);
            body.addView(cloud, cp);
        }

        // The block's actions: battery fix, cloud link, and close at the end.
        LinearLayout actions = new LinearLayout(ctx);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        // When end.batteryFix() holds, a button opens the battery settings, the same as the phone
        // section's battery row.
        if (end.batteryFix()) {
            Button fix = CloudUi.textButton(ctx, getString(R.string.projects_afk_end_fix),
                    v -> AfkBattery.openFromRow(this));
            fix.setPadding(0, 0, AfkUi.dp(ctx, 16), 0);
            actions.addView(fix);
        }
        if (offer) {
            Button site = CloudUi.siteLink(ctx, getString(R.string.projects_afk_ui_cloud_link),
                    v -> ProjectsUi.openUrl(requireActivity(), "https://host.example/?kaynak=telefon-afk"));
            site.setPadding(0, 0, AfkUi.dp(ctx, 16), 0);
            actions.addView(site);
        }
        // A zero-size view with weight 1 takes the spare width and pushes the close button to the
        // end edge.
        actions.addView(new View(ctx), new LinearLayout.LayoutParams(0, 0, 1));
        Button close = CloudUi.textButton(ctx, getString(R.string.projects_close), v -> {
            Haptics.tick(v);
            // After dismissing, render recomputes the shape, so the notice is rebuilt away once
            // mAfk.lastEnd() no longer returns this end.
            mAfk.dismissLastEnd();
            render();
        });
        // Clears only the underline bit and keeps the other paint flags.
        close.setPaintFlags(close.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        close.setTextColor(AfkUi.color(ctx, R.color.projects_ash_300));
        actions.addView(close);
        LinearLayout.LayoutParams np = CloudUi.matchWrap();
        np.topMargin = AfkUi.dp(ctx, 2);
        body.addView(actions, np);

        LinearLayout.LayoutParams lp = CloudUi.weight(1f);
        lp.setMarginStart(AfkUi.dp(ctx, 12));
        card.addView(body, lp);

        LinearLayout.LayoutParams wp = CloudUi.matchWrap();
        wp.topMargin = AfkUi.dp(ctx, 8);
        card.setLayoutParams(wp);
        return card;
    }

    /**
     * Only these three end kinds can carry the cloud line.
     */
    private static boolean cloudEnd(AfkEnd end) {
        return end.kind == AfkEnd.Kind.CLOSED_BY_PHONE
                || end.kind == AfkEnd.Kind.LOW_MEMORY
                || end.kind == AfkEnd.Kind.UNKNOWN;
    }

    /** Does this end carry the cloud line right now? The button shows only where the words do. */
    private boolean cloudOffer(@Nullable AfkEnd end) {
        // Before the flag is set, any of the three cloud kinds offers the line. Afterwards only
        // the end with at equal to mCloudShownFor does. For example, after the line showed for an
        // end at time T, a new end at T2 returns false.
        if (end == null || !cloudEnd(end)) return false;
        return mCloudShownFor == end.at
                || !AfkBattery.prefs(ctx()).getBoolean("cloud_offer_seen", false);
    }

    // -- Values move in place ---------------------------------------------------------------

    private final Runnable mTick = this::update;

    /** Push every fact into the rows, the counter, the sections. Never rebuilds. */
    private void update() {
        View root = getView();
        if (root == null) return;
        // Cancels any queued tick first, so at most one tick is pending however often update is
        // called.
        root.removeCallbacks(mTick);
        Context ctx = ctx();
        long now = System.currentTimeMillis();

        // One pass counts running accounts and in-game accounts, notes whether any status
        // qualifies for bulk connect, and indexes statuses by account id.
        Map<String, AfkStatus> byId = new LinkedHashMap<>();
        int running = 0;
        int online = 0;
        boolean bulk = false;
        for (AfkStatus status : mStatuses) {
            byId.put(status.accountId, status);
            if (status.state.running()) running++;
            if (status.state == AfkState.IN_GAME) online++;
            if (AfkLook.bulkConnects(status)) bulk = true;
        }

        long nextBoundary = 0;
        // An account with no status yet is shown as stopped. nextBoundary keeps the smallest
        // positive AfkLook.nextChange, for example 1500 out of 4000 and 1500, and it is later used
        // as the tick delay in milliseconds.
        for (AfkAccount account : mAfk.accounts()) {
            AccountRow row = mRows.get(account.id);
            if (row == null) continue;
            AfkStatus status = byId.get(account.id);
            if (status == null) status = AfkStatus.stopped(account.id, account.name);
            row.bind(ctx, account, status, now);
            long next = AfkLook.nextChange(status, now);
            if (next > 0 && (nextBoundary == 0 || next < nextBoundary)) nextBoundary = next;
        }

        // total is the number of rows, meaning the accounts present at the last rebuild.
        int total = mRows.size();
        if (mCount != null) {
            // The quantity is chosen by total. With 3 accounts and 2 in game, the online plural
            // gets arguments 3 and 2; with none in game, the plain plural gets 3.
            mCount.setText(online > 0
                    ? getResources().getQuantityString(
                            R.plurals.projects_afk_ui_count_online, total, total, online)
                    : getResources().getQuantityString(R.plurals.projects_afk_ui_count, total, total));
        }

        // Compares the running count against AfkLimits.MAX_RUNNING; at or above it, no new start
        // is offered.
        boolean limit = running >= AfkLimits.MAX_RUNNING;
        if (mConnectAll != null) {
            // Enabled only when some account can be bulk-connected and the limit isn't reached.
            setEnabled(mConnectAll, bulk && !limit);
        }
        if (mStopAll != null) setEnabled(mStopAll, running > 0);
        if (mLimitNote != null) {
            // Shown only at the limit while some account is still not running. With the limit
            // reached by 3 of 4 accounts it shows; with all accounts running it stays hidden.
            mLimitNote.setVisibility(limit && total > running ? View.VISIBLE : View.GONE);
        }

        if (mBatteryRow != null) {
            // Each phone row shows an on or allow/off word, muted color when on, bright color and
            // a warning mark when not.
            boolean ok = mAfk.batteryUnrestricted();
            mBatteryRow.setLine(getString(ok ? R.string.projects_afk_ui_on : R.string.projects_afk_ui_allow),
                    ok ? R.color.projects_ash_400 : R.color.projects_bone_100);
            CloudUi.warnMark(mBatteryRow.line, !ok);
        }
        if (mNotifyRow != null) {
            boolean on = AfkBattery.notificationsOn(ctx);
            mNotifyRow.setLine(getString(on ? R.string.projects_afk_ui_on : R.string.projects_afk_ui_off),
                    on ? R.color.projects_ash_400 : R.color.projects_bone_100);
            CloudUi.warnMark(mNotifyRow.line, !on);
        }

        // Tick again at the nearest state change, no sooner than 250 ms.
        if (nextBoundary > 0 && isResumed()) {
            // The 250 ms floor keeps near-zero delays from spinning; a boundary 40 ms away ticks
            // after 250 ms. Nothing is posted when no row reports a coming change.
            root.postDelayed(mTick, Math.max(250, nextBoundary));
        }
    }

    /**
     * Disabled buttons are also dimmed to half alpha.
     */
    private static void setEnabled(Button button, boolean on) {
        button.setEnabled(on);
        button.setAlpha(on ? 1f : 0.5f);
    }

    // -- Actions ----------------------------------------------------------------------------

    private void addAccount() {
        // Null arguments open the edit screen without an account id.
        open(AfkEditFragment.class, null);
    }

    private void connect(String accountId, View anchor) {
        // A successful start gives confirm haptics and runs afterStart; a refusal gives reject
        // haptics and a toast naming the reason.
        AfkStartResult result = mAfk.start(accountId);
        if (result.ok()) {
            Haptics.confirm(anchor);
            afterStart();
            return;
        }
        Haptics.reject(anchor);
        toast(AfkTexts.start(ctx(), result));
    }

    /**
     * Starts every stopped account that bulk connect covers, up to the running limit.
     * Accounts it doesn't cover are skipped and keep their own button.
     */
    private void connectAll(View anchor) {
        // Works on a fresh mAfk.statuses() rather than mStatuses, and checks runningCount on each
        // pass because every start raises it. For example, with one slot left and two stopped bulk
        // accounts, the first starts, the second sets limited, and the user gets confirm haptics
        // plus the limit toast.
        boolean started = false;
        boolean skipped = false;
        boolean limited = false;
        AfkStartResult lastRefusal = null;
        for (AfkStatus status : mAfk.statuses()) {
            if (status.state.running()) continue;
            if (!AfkLook.bulkConnects(status)) {
                skipped = true;
                continue;
            }
            if (mAfk.runningCount() >= AfkLimits.MAX_RUNNING) {
                limited = true;
                break;
            }
            AfkStartResult result = mAfk.start(status.accountId);
            // Only STARTED marks progress. Other ok results neither count nor stop the loop, and
            // the first refusal ends it.
            if (result == AfkStartResult.STARTED) {
                started = true;
            } else if (!result.ok()) {
                lastRefusal = result;
                break;
            }
        }
        if (started) {
            Haptics.confirm(anchor);
            afterStart();
        } else {
            Haptics.reject(anchor);
        }
        // A concrete refusal is reported before the limit or skip notes.
        if (lastRefusal != null) {
            toast(AfkTexts.start(ctx(), lastRefusal));
        } else if (limited) {
            toast(AfkTexts.start(ctx(), AfkStartResult.LIMIT_REACHED));
        } else if (skipped) {
            toast(getString(R.string.projects_afk_ui_bulk_skipped));
        }
    }

    /** The primary action of one row: connect, stop, or repair — all readable from the row. */
    private void act(AfkAccount account, AfkStatus status, View anchor) {
        // Any action other than STOP, FIX_PASSWORD or FIX_LOGIN falls through to connect.
        switch (AfkLook.action(status)) {
            case STOP:
                Haptics.tick(anchor);
                mAfk.stop(account.id);
                break;
            case FIX_PASSWORD:
            case FIX_LOGIN:
                // Opens the account's edit screen with the flag set to true, where openSettings
                // passes false.
                open(AfkEditFragment.class, AfkEditFragment.args(account.id, true));
                break;
            case CONNECT:
            default:
                connect(account.id, anchor);
        }
    }

    private void reconnect(String accountId, View anchor) {
        AfkStartResult result = mAfk.reconnect(accountId);
        // A successful reconnect gives only a tick; a refusal gives reject haptics and a toast
        // naming the reason.
        if (result.ok()) Haptics.tick(anchor);
        else {
            Haptics.reject(anchor);
            toast(AfkTexts.start(ctx(), result));
        }
    }

    private void openConsole(String accountId) {
        open(AfkConsoleFragment.class, AfkConsoleFragment.args(accountId));
    }

    private void openSettings(String accountId) {
        open(AfkEditFragment.class, AfkEditFragment.args(accountId, false));
    }

    private void menu(AfkAccount account, AfkStatus status) {
        Context ctx = ctx();
        // The menu is built anew on each long press, from the account and status passed in at that
        // moment.
        View content = LayoutInflater.from(ctx).inflate(R.layout.dialog_projects_actions, null, false);
        LinearLayout list = content.findViewById(R.id.projects_actions_list);
        list.addView(menuHeader(ctx, account.name));
        android.app.AlertDialog dialog =
                new android.app.AlertDialog.Builder(ctx).setView(content).create();
        // Held so onDestroyView can dismiss it.
        mMenu = dialog;

        AfkLook.Action primary = AfkLook.action(status);
        // The icon follows the primary action: stop, play for connect, and a pencil for both
        // repair actions.
        int icon = primary == AfkLook.Action.STOP ? R.drawable.projects_ic_stop
                : primary == AfkLook.Action.CONNECT ? R.drawable.projects_ic_play
                : R.drawable.projects_ic_pencil;
        list.addView(CrewViews.actionRow(ctx, icon, actionWords(ctx, primary), R.color.projects_bone_100, v -> {
            dialog.dismiss();
            AccountRow anchor = mRows.get(account.id);
            // Re-reads the status at click time, since it may have changed while the menu was
            // open. Haptics anchor on the row's main button when the row still exists, otherwise
            // on the menu entry.
            act(account, mAfk.status(account.id), anchor != null ? anchor.main : v);
        }));
        // Reconnect is offered only if the account was in game when the menu opened.
        if (status.state == AfkState.IN_GAME) {
            list.addView(CrewViews.actionRow(ctx, R.drawable.projects_ic_arrows_clockwise,
                    getString(R.string.projects_afk_ui_reconnect), R.color.projects_bone_100, v -> {
                dialog.dismiss();
                AccountRow anchor = mRows.get(account.id);
                reconnect(account.id, anchor != null ? anchor.main : v);
            }));
        }
        list.addView(CrewViews.actionRow(ctx, R.drawable.projects_ic_terminal,
                getString(R.string.projects_afk_ui_console), R.color.projects_bone_100, v -> {
            dialog.dismiss();
            openConsole(account.id);
        }));
        list.addView(CrewViews.actionRow(ctx, R.drawable.projects_ic_gear_six,
                getString(R.string.projects_afk_ui_settings), R.color.projects_bone_100, v -> {
            dialog.dismiss();
            openSettings(account.id);
        }));
        list.addView(CrewViews.actionRow(ctx, R.drawable.projects_ic_trash,
                getString(R.string.projects_afk_ui_delete), R.color.projects_flare_400, v -> {
            dialog.dismiss();
            confirmRemove(account);
        }));

        // getWindow can return null, so the sheet animation is applied only when a window exists.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setWindowAnimations(R.style.ProjectsMenuSheetAnimation);
        }
        dialog.show();
    }

    /** The action words, once: the row's button and the overflow's top entry may not drift. */
    static String actionWords(Context ctx, AfkLook.Action action) {
        // Shared by the row button and the menu's top entry, so both always show the same words
        // for an action.
        switch (action) {
            case STOP: return ctx.getString(R.string.projects_afk_ui_stop);
            case FIX_PASSWORD: return ctx.getString(R.string.projects_afk_ui_fix_password);
            case FIX_LOGIN: return ctx.getString(R.string.projects_afk_ui_fix_login);
            case CONNECT:
            default: return ctx.getString(R.string.projects_afk_ui_connect);
        }
    }

    /** Who the menu is about: the account's head and name, the head hidden from accessibility. */
    private View menuHeader(Context ctx, String name) {
        LinearLayout h = new LinearLayout(ctx);
        h.setOrientation(LinearLayout.HORIZONTAL);
        h.setGravity(Gravity.CENTER_VERTICAL);
        h.setMinimumHeight(AfkUi.dp(ctx, 56));
        h.setPaddingRelative(AfkUi.dp(ctx, 10), AfkUi.dp(ctx, 4), AfkUi.dp(ctx, 10), AfkUi.dp(ctx, 8));

        ImageView head = new ImageView(ctx);
        head.setScaleType(ImageView.ScaleType.CENTER);
        head.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        head.setImageDrawable(AfkUi.head(ctx, name, 32));
        h.addView(head, new LinearLayout.LayoutParams(AfkUi.dp(ctx, 36), AfkUi.dp(ctx, 36)));

        TextView n = CloudUi.text(ctx, name, 16, R.color.projects_bone_100, true);
        ViewCompat.setAccessibilityHeading(n, true);
        LinearLayout.LayoutParams lp = CloudUi.weight(1f);
        lp.setMarginStart(AfkUi.dp(ctx, 12));
        h.addView(n, lp);
        return h;
    }

    /** Removing an account asks first. */
    private void confirmRemove(AfkAccount account) {
        // Kept in mConfirm so onDestroyView can dismiss it.
        mConfirm = ConfirmDialog.show(
                requireActivity(),
                getString(R.string.projects_afk_ui_remove_title, account.name),
                getString(R.string.projects_afk_ui_remove_body),
                getString(R.string.projects_afk_ui_remove_confirm),
                true,
                () -> {
                    // The confirmation can fire after the view is gone, so nothing runs then.
                    if (!alive()) return;
                    mAfk.remove(account.id);
                    AfkSeen.seen(account.id);
                    toast(getString(R.string.projects_afk_ui_removed, account.name));
                    // Statuses are re-read directly instead of waiting for an engine callback.
                    // render then rebuilds, because the account ids in the shape changed.
                    mStatuses = new ArrayList<>(mAfk.statuses());
                    render();
                });
    }

    // -- Row --------------------------------------------------------------------------------

    /** One account: head, name, state, address, alert line and the main button. */
    private final class AccountRow {

        /**
         * Account id this row stands for; click handlers resolve the account through it at fire
         * time.
         */
        final String id;
        /** The divider and the row, grouped in one wrapper. */
        final LinearLayout wrap;
        final View divider;
        final LinearLayout row;
        final ImageView head;
        final TextView name;
        final AfkUi.StateLine state;
        final TextView address;
        final TextView extra;
        final Button main;

        /**
         * Last bound name and action. Name and button text are set only when these change, and
         * mAction starts null so the first bind always sets the button text.
         */
        private String mName = "";
        private AfkLook.Action mAction;

        AccountRow(Context ctx, String accountId) {
            id = accountId;
            wrap = new LinearLayout(ctx);
            wrap.setOrientation(LinearLayout.VERTICAL);
            divider = CloudUi.rowDivider(ctx);
            ((LinearLayout.LayoutParams) divider.getLayoutParams()).setMarginStart(AfkUi.dp(ctx, 68));
            wrap.addView(divider);

            row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(AfkUi.dp(ctx, 76));
            row.setPaddingRelative(AfkUi.dp(ctx, 14), AfkUi.dp(ctx, 12), AfkUi.dp(ctx, 12), AfkUi.dp(ctx, 12));
            row.setBackgroundResource(R.drawable.projects_row_ripple);
            row.setClickable(true);
            row.setFocusable(true);
            // A tap opens the account's console.
            row.setOnClickListener(v -> openConsole(id));
            // Looked up by id when fired, so the row acts on the account as it is then.
            row.setOnLongClickListener(v -> {
                AfkAccount account = mAfk.account(id);
                if (account == null) return false;
                Haptics.perform(v, HapticMap.Kind.LONG_PRESS);
                menu(account, mAfk.status(id));
                return true;
            });
            // Attaches the shared row press style.
            Press.attach(row, Press.Style.ROW);

            // The account's head, hidden from accessibility.
            head = new ImageView(ctx);
            head.setScaleType(ImageView.ScaleType.CENTER);
            head.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(AfkUi.dp(ctx, 40), AfkUi.dp(ctx, 40));
            hp.gravity = Gravity.TOP;
            hp.topMargin = AfkUi.dp(ctx, 2);
            row.addView(head, hp);

            LinearLayout stack = new LinearLayout(ctx);
            stack.setOrientation(LinearLayout.VERTICAL);
            name = CloudUi.text(ctx, "", 15.5f, R.color.projects_bone_100, true);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            stack.addView(name, CloudUi.matchWrap());
            state = new AfkUi.StateLine(ctx, 13.5f);
            LinearLayout.LayoutParams sp = CloudUi.matchWrap();
            sp.topMargin = AfkUi.dp(ctx, 3);
            stack.addView(state.view, sp);
            address = CloudUi.text(ctx, "", 13, R.color.projects_ash_400, false);
            address.setSingleLine(true);
            // Middle ellipsis keeps both ends of a long address visible.
            address.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            LinearLayout.LayoutParams ap = CloudUi.matchWrap();
            ap.topMargin = AfkUi.dp(ctx, 2);
            stack.addView(address, ap);
            // The unread alert line, hidden until an alert waits.
            extra = CloudUi.text(ctx, "", 13, R.color.projects_ash_300, false);
            extra.setVisibility(View.GONE);
            // Reuses the address's params object, so both lines share the 2dp top margin, and a
            // change to one affects both.
            stack.addView(extra, ap);

            // Zero width with weight 1 gives the text stack all the space the button leaves.
            LinearLayout.LayoutParams sp2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            sp2.setMarginStart(AfkUi.dp(ctx, 14));
            row.addView(stack, sp2);

            // Resolves the account when clicked and does nothing if it no longer exists.
            main = CloudUi.button(ctx, "", false, v -> {
                AfkAccount account = mAfk.account(id);
                if (account != null) act(account, mAfk.status(id), v);
            });
            main.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            // TextView and View keep separate minimum sizes, so both are set to 40dp high and 84dp
            // wide.
            main.setMinHeight(AfkUi.dp(ctx, 40));
            main.setMinimumHeight(AfkUi.dp(ctx, 40));
            main.setMinWidth(AfkUi.dp(ctx, 84));
            main.setMinimumWidth(AfkUi.dp(ctx, 84));
            main.setPadding(AfkUi.dp(ctx, 14), 0, AfkUi.dp(ctx, 14), 0);
            LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mp.setMarginStart(AfkUi.dp(ctx, 10));
            row.addView(main, mp);
            wrap.addView(row, CloudUi.matchWrap());
            wrap.setLayoutParams(CloudUi.matchWrap());
        }

        void bind(Context ctx, AfkAccount account, AfkStatus status, long now) {
            // Name and head change only when the name does.
            if (!account.name.equals(mName)) {
                mName = account.name;
                name.setText(account.name);
                // The head drawable is derived from the name, so it is rebuilt only when the name
                // changes.
                head.setImageDrawable(AfkUi.head(ctx, account.name, 32));
            }
            state.set(status, now);
            // The address is written on every bind, without a change check.
            address.setText(account.address());

            // The alert line names the kind of unread alert waiting, if any.
            String alert = null;
            // Only the three kinds checked below produce a line; a null result or any other kind
            // hides it.
            AfkAlert.Kind kind = AfkSeen.waiting(account.id);
            if (kind == AfkAlert.Kind.SERVER_WINDOW) {
                alert = ctx.getString(R.string.projects_afk_line_window_untitled);
            } else if (kind == AfkAlert.Kind.PRIVATE_MESSAGE) {
                alert = ctx.getString(R.string.projects_afk_ui_alert_private);
            } else if (kind == AfkAlert.Kind.MENTION) {
                alert = ctx.getString(R.string.projects_afk_ui_alert_mention);
            }
            // Setting null text is accepted and shows nothing; the visibility line hides the view
            // in that case.
            extra.setText(alert);
            extra.setVisibility(alert == null ? View.GONE : View.VISIBLE);

            AfkLook.Action action = AfkLook.action(status);
            if (action != mAction) {
                mAction = action;
                main.setText(actionWords(ctx, action));
            }
            // The content description is rebuilt on every bind because it includes the name, which
            // can change without the action changing.
            main.setContentDescription(actionWords(ctx, action) + ": " + account.name);
            // The row's description joins the name, the state words, the address and, if present,
            // the alert line, separated by commas, so a screen reader hears the whole row at once.
            StringBuilder d = new StringBuilder(account.name);
            d.append(", ").append(state.words()).append(", ").append(account.address());
            if (alert != null) d.append(", ").append(alert);
            row.setContentDescription(d);
        }
    }
}
