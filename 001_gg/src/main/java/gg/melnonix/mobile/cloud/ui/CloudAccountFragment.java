/*
 * Draws the page for one Cloud account and keeps it current. started() opens a live watch and, for
 * Plus accounts, asks once for the quota and the inbox. render() compares a signature string from
 * shape() with mShape and calls build() only when they differ, then always calls tick(). tick()
 * rewrites the status, hint and time rows in place and reposts itself on the root view. The start,
 * stop and reconnect actions and the assistant switch set mBusy and redraw while their request
 * runs; leaving Plus fetches a preview before asking for confirmation.
 */
package gg.melnonix.mobile.cloud.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.gson.JsonObject;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.CloudApi;
import gg.melnonix.mobile.cloud.CloudModel;
import gg.melnonix.mobile.cloud.CloudProblem;
import gg.melnonix.mobile.cloud.CloudService;
import gg.melnonix.mobile.cloud.CloudStatus;
import gg.melnonix.mobile.cloud.CloudWords;
import gg.melnonix.mobile.cloud.PlusConfig;
import gg.melnonix.mobile.cloud.PlusFormat;
import gg.melnonix.mobile.cloud.auto.Auto;
import gg.melnonix.mobile.cloud.auto.CloudAutoFragment;
import gg.melnonix.mobile.cloud.inventory.CloudInventoryFragment;
import gg.melnonix.mobile.cloud.movement.CloudMovementFragment;
import gg.melnonix.mobile.cloud.movement.Movement;
import gg.melnonix.mobile.social.ui.SocialUi;
import gg.melnonix.mobile.ui.Haptics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One Cloud account: status up top, the Start/Stop actions, the doors to
 * everything else (console, inventory, movement, extras, settings), the time
 * left with its renew, and the Plus block. The rebuild decision ignores the
 * clock: the shape excludes it, and the tick only updates the status and
 * time rows without touching the layout.
 */
public final class CloudAccountFragment extends CloudScreen
        implements CloudService.LiveListener {

    public static final String TAG = "ProjectsCloudAccountFragment";

    /**
     * The auto tabs, in display order. shape() and build() loop over this same array, so the
     * signature and the rows stay in step when a mode is added or removed.
     */
    private static final String[] AUTO_MODES = {"fishing", "mining"};

    /** What is on this page, excluding the clock — rebuild only when it moves. */
    private String mShape = "";
    /**
     * mState, mHint and mTimeRow are created by build() and rewritten in place by tick(), so they
     * always point at the views of the latest build. tick() checks each for null because it can
     * run before any build.
     */
    private CloudUi.StateLine mState;
    private TextView mHint;
    private CloudUi.Row mTimeRow;
    /**
     * Opened in started() only while null and cleared in onPause(), so each pause and resume cycle
     * opens exactly one watch.
     */
    private CloudService.LiveHandle mLive;
    /**
     * Both flags are set before their request goes out and reset only on failure, so a success
     * keeps them set and the request is not repeated on later starts of this fragment instance.
     */
    private boolean mQuotaAsked;
    private boolean mInboxAsked;
    /**
     * Account-level quota, null until the first fetch succeeds. shape() and the top-up check read
     * it, and credits() draws nothing while it is null.
     */
    private CloudModel.QuotaView mQuota;
    /**
     * True while a start, stop, reconnect or assistant request is in flight. It is part of the
     * signature, so flipping it rebuilds the page and re-applies the enabled state of the buttons
     * and the switch.
     */
    private boolean mBusy;

    /**
     * A single Runnable instance, so that removeCallbacks in tick() and onPause() cancels the same
     * callback that postDelayed queued; a new method reference each time would not match.
     */
    private final Runnable mTick = this::tick;

    @Override
    public void onResume() {
        // Force a rebuild on return; things may have changed while away.
        mShape = "";
        // shape() always appends a '|', so an empty mShape can never equal a real signature and
        // the next render() rebuilds.
        super.onResume();
    }

    @Override
    protected void started() {
        // Every Plus step below needs both account.plus() and the service's plusOn(); without an
        // account, started() does nothing.
        CloudModel.Account account = account();
        if (account != null && account.plus() && mService.plusOn()) {
            ensureItemNames();
        }
        if (account != null && mLive == null) {
            // Whether the watch includes Plus is fixed when it opens. A later Plus change only
            // takes effect after the handle is closed in onPause() and reopened.
            mLive = mService.watch(account.id,
                    account.plus() && mService.plusOn(), this);
        }
        if (account != null && account.plus() && mService.plusOn()
                && !mQuotaAsked) {
            // The account-level quota is fetched once per screen load.
            mQuotaAsked = true;
            // The quota is stored even when the fragment is gone; the rebuild is forced only while
            // it is alive, by clearing mShape so mQuota's fields reach the signature.
            mService.quota(account.id, new CloudService.Result<CloudModel.QuotaView>() {
                @Override public void ok(CloudModel.QuotaView quota) {
                    mQuota = quota;
                    if (alive()) { mShape = ""; render(); }
                }
                @Override public void failed(CloudProblem what) {
                    // Allow another attempt on the next start.
                    mQuotaAsked = false;
                }
            });
        }
        // The inbox also needs the "inbox" Plus feature on the service.
        if (account != null && account.plus() && mService.plusOn()
                && mService.plusFeature("inbox") && !mInboxAsked) {
            // Ask for the inbox once per screen load.
            mInboxAsked = true;
            // The reply is not used here; only the retry flag depends on the outcome.
            mService.inbox(account.id, new CloudService.Result<CloudApi.InboxList>() {
                @Override
                public void ok(CloudApi.InboxList inbox) { }

                @Override
                public void failed(CloudProblem what) {
                    // Allow another attempt on the next start.
                    mInboxAsked = false;
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closing the live handle and removing the pending tick stops both the stream and the
        // clock while the page is hidden. getView() can be null once the view is gone, hence the
        // guard.
        if (mLive != null) { mLive.close(); mLive = null; }
        View root = getView();
        if (root != null) root.removeCallbacks(mTick);
    }

    /**
     * namesArrived() uses the same forced-rebuild idiom as onResume().
     */
    @Override protected void namesArrived() {
        // Item names arrived: rebuild so the rows show them.
        mShape = "";
        render();
    }

    // -- CloudService.LiveListener (from here, only approvals matter) --------

    @Override public void console(List<CloudModel.ConsoleLine> lines,
                                  int skipped, boolean replace) { }
    /**
     * Console lines, live state and host status leave this page unchanged; only approval() reacts.
     */
    @Override public void liveState(CloudService.Live state) { }
    @Override public void hostOnline(boolean online) { }

    @Override public void approval(CloudModel.Approval change) {
        // Refresh the account quietly.
        CloudModel.Account account = account();
        if (account == null) return;
        // Both callbacks are empty, so this method does not redraw the page by itself.
        mService.fetchAccount(account.id,
                new CloudService.Result<CloudModel.Account>() {
                    @Override public void ok(CloudModel.Account changed) { }
                    @Override public void failed(CloudProblem what) { }
                });
    }

    /**
     * render() is safe to call often. It does nothing without a content view, shows the loading
     * state while there is no account, refreshes the header, rebuilds only when the signature
     * moves, and ends with tick() so the clock rows update even when the layout stays.
     */
    @Override protected void render() {
        CloudModel.Account account = account();
        if (mContent == null) return;
        if (account == null) {
            // No account yet: show the loading state once.
            if (!"loading".equals(mShape)) {
                mShape = "loading";
                mContent.removeAllViews();
                mContent.addView(CloudUi.loading(ctx()));
            }
            return;
        }
        // Title and caption are set on every render, outside the signature check, so they follow
        // the account even without a rebuild.
        mHeader.setTitle(account.name);
        mHeader.setCaption(account.server.label());

        String shape = shape(account);
        if (!shape.equals(mShape)) {
            mShape = shape;
            build(account);
        }
        tick();
    }

    /** Everything that changes which screen this is — never the clock. */
    private String shape(CloudModel.Account account) {
        // The status line is computed with the current time, but only its hint and hintRow enter
        // the signature. Countdown text and nextChangeMs stay out, so a ticking clock never forces
        // a rebuild.
        CloudStatus.Line line = CloudStatus.of(account, mService.nowMs(), lang());
        StringBuilder sig = new StringBuilder();
        // Values are joined mostly without separators, with '|' between groups. Any field that
        // changes what build() draws must be appended here, or the page goes stale until something
        // else changes.
        sig.append(account.rev).append(account.name).append(account.server.label());
        sig.append(CloudStatus.primary(account)).append(line.hint)
                .append(line.hintRow);
        sig.append(CloudStatus.inGame(account)).append(account.expired)
                .append(account.renewalOpen).append(account.renewalOpensAt)
                .append(account.expiresAt).append(account.tier);
        // plusOn() gates the whole Plus block, and mBusy drives the enabled state, so both must be
        // in the signature.
        sig.append(mService.plusOn()).append(mBusy);
        sig.append('|');
        if (account.moderation != null) {
            sig.append(account.moderation.caseId).append(account.moderation.step)
                    .append(account.moderation.appealState);
        }
        if (account.ai != null) {
            sig.append('|').append(account.ai.state).append(account.ai.reason)
                    .append(account.ai.until).append(account.ai.pendingApprovals)
                    .append(account.ai.buy).append(account.ai.tradeOff);
            if (account.ai.quota != null) {
                sig.append(account.ai.quota.pct5).append(account.ai.quota.pctWeek)
                        .append(account.ai.quota.w5hResetAt)
                        .append(account.ai.quota.weekResetAt)
                        .append(account.ai.quota.giftsLeft)
                        .append(account.ai.quota.boughtLeft);
            }
        }
        if (mQuota != null) {
            sig.append('|').append(mQuota.estReplies).append(mQuota.boughtRemaining)
                    .append(mQuota.frozen);
        }
        // The waiting count feeds the approvals badge in plusScreens(), so a change in it must
        // trigger a rebuild.
        sig.append('|').append(mService.waiting(account.id));
        sig.append('|').append(account.features.inventoryMode)
                .append(account.features.inventoryOn)
                .append(Movement.shows(account));
        // Mirrors the auto-row loop in build(): whether each tab shows and whether it carries the
        // limited line.
        for (String tab : AUTO_MODES) {
            CloudModel.AutoFeature feature = account.features.auto(tab);
            sig.append('|').append(Auto.shows(account, tab))
                    .append(feature != null && feature.limited != null);
        }
        CloudModel.Offer offer = mService.offer();
        // With no offer or no Plus offer, nothing from the catalog enters the signature.
        if (offer != null && offer.plus != null) {
            // The credits buy link only prints when the catalog actually sells
            // a top-up — a config change is a real change to the page.
            sig.append(offer.plus.features).append(offer.plus.sales)
                    .append(offer.plus.topup != null && offer.plus.topup.selling());
        }
        return sig.toString();
    }

    private void build(CloudModel.Account account) {
        // clear() supplies the emptied content container; if it returns null there is nothing to
        // build into. Everything below is added top to bottom in display order.
        LinearLayout content = clear();
        if (content == null) return;
        Context ctx = ctx();

        // --- Status, said in the app's own words ----------------------------
        mState = CloudUi.stateLine(ctx, 16);
        LinearLayout.LayoutParams stateLp = CloudUi.matchWrap();
        stateLp.topMargin = CloudUi.dp(ctx, 10);
        mState.view.setPadding(CloudUi.dp(ctx, 8), 0, CloudUi.dp(ctx, 8), 0);
        // The state line is the live region, so screen readers announce changes.
        mState.text.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // mState, mHint and mTimeRow (below) start empty; tick() at the end of render() fills in
        // their text.
        content.addView(mState.view, stateLp);
        mHint = CloudUi.note(ctx, "");
        content.addView(mHint);

        // --- Actions: Start / Stop (+ reconnect while in game, connecting or
        //     waiting), or the settings fix the hint asks for ----------------
        LinearLayout actions = new LinearLayout(ctx);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setPadding(CloudUi.dp(ctx, 4), CloudUi.dp(ctx, 10),
                CloudUi.dp(ctx, 4), CloudUi.dp(ctx, 4));
        // The primary action and the hint decide the button row. The hint is taken from a fresh
        // status line and is the same value that shape() put into the signature.
        CloudStatus.Primary primary = CloudStatus.primary(account);
        CloudStatus.Hint hint = CloudStatus.of(account, mService.nowMs(), lang()).hint;
        // A settings fix replaces the normal buttons only when the account could start or has no
        // primary action. For example, primary START with a hint that fixInSettings() accepts
        // gives "open settings" plus a secondary Start.
        boolean fix = (primary == CloudStatus.Primary.START
                || primary == CloudStatus.Primary.NONE)
                && CloudStatus.fixInSettings(hint);

        // The password hint opens the settings screen with the arguments from
        // CloudSettingsFragment.password(), so it goes straight to the password rather than the
        // general settings.
        if (fix && hint == CloudStatus.Hint.WRONG_PASSWORD) {
            actions.addView(CloudUi.button(ctx,
                    getString(R.string.projects_cloud_fix_password), true,
                    v -> open(CloudSettingsFragment.class,
                            CloudSettingsFragment.password(account.id))),
                    CloudUi.weight(1f));
        } else if (fix) {
            actions.addView(CloudUi.button(ctx,
                    getString(R.string.projects_cloud_open_settings), true,
                    v -> openFor(CloudSettingsFragment.class, account.id)),
                    CloudUi.weight(1f));
            // Start is still offered beside the fix, but as the non-highlighted second button with
            // a start margin.
            if (primary == CloudStatus.Primary.START) {
                LinearLayout.LayoutParams lp = CloudUi.weight(1f);
                lp.setMarginStart(CloudUi.dp(ctx, 10));
                actions.addView(CloudUi.button(ctx,
                        getString(R.string.projects_cloud_start), false,
                        v -> act(v, "start")), lp);
            }
        } else {
            // Without a fix, one primary button is drawn. NONE falls to the default and adds
            // nothing.
            switch (primary) {
                case START:
                    actions.addView(CloudUi.button(ctx,
                            getString(R.string.projects_cloud_start), true,
                            v -> act(v, "start")), CloudUi.weight(1f));
                    break;
                case STOP:
                    actions.addView(CloudUi.button(ctx,
                            getString(R.string.projects_cloud_stop), false,
                            v -> act(v, "stop")), CloudUi.weight(1f));
                    // Reconnect sits next to Stop only while the account is in game or its live
                    // state is "connecting" or "waiting"; it sends the "restart" action.
                    if (CloudStatus.inGame(account)
                            || "connecting".equals(account.live.state)
                            || "waiting".equals(account.live.state)) {
                        Button base = CloudUi.button(ctx,
                                getString(R.string.projects_cloud_reconnect), false,
                                v -> act(v, "restart"));
                        LinearLayout.LayoutParams lp = CloudUi.weight(1f);
                        lp.setMarginStart(CloudUi.dp(ctx, 10));
                        actions.addView(base, lp);
                    }
                    break;
                case RENEW:
                    // Renew opens the site's purchase page for this account id. An expired account
                    // gets the reactivate label instead.
                    actions.addView(CloudUi.button(ctx,
                            getString(account.expired
                                    ? R.string.projects_cloud_reactivate
                                    : R.string.projects_cloud_renew), true,
                            v -> mService.openSite(requireActivity(),
                                    "/satin-al?hesap=" + account.id)),
                            CloudUi.weight(1f));
                    break;
                default:
                    break;
            }
        }
        // The row is only added when it has a button, so an account with no action and no fix
        // shows no empty strip.
        if (actions.getChildCount() > 0) {
            // Buttons are disabled while a request is running.
            for (int i = 0; i < actions.getChildCount(); i++) {
                // Every button is disabled while mBusy is set. Because mBusy is in the signature,
                // clearing it rebuilds the row with the buttons enabled.
                actions.getChildAt(i).setEnabled(!mBusy);
            }
            content.addView(actions, CloudUi.matchWrap());
        }

        // Moderation notice, with an appeal link when an appeal is allowed.
        String modWords = CloudWords.moderation(ctx, account);
        if (modWords != null) {
            // A "suspend" step uses the flare color; any other step uses gold.
            boolean suspend = account.moderation != null
                    && "suspend".equals(account.moderation.step);
            content.addView(CloudUi.notice(ctx, R.drawable.projects_ic_warning_circle,
                    suspend ? R.color.projects_flare_400
                            : R.color.projects_gold_300, modWords));
            // The appeal link needs a moderation record with appealCan set; it opens the account's
            // appeal page on the site.
            if (account.moderation != null && account.moderation.appealCan) {
                content.addView(CloudUi.siteLink(ctx,
                        getString(R.string.projects_cloud_mod_appeal), v ->
                                mService.openSite(requireActivity(),
                                        "/hesap/" + account.id + "/itiraz")),
                        new LinearLayout.LayoutParams(-2, -2));
            }
        }

        // --- Doors in -----------------------------------------------------------------
        content.addView(CloudUi.gap(ctx, 14));
        // Console is always first and settings always last; the feature rows in between appear
        // only when the account has them.
        LinearLayout doors = CloudUi.group(ctx);
        List<View> rows = new ArrayList<>();
        rows.add(CloudUi.row(ctx, R.drawable.projects_ic_terminal,
                getString(R.string.projects_cloud_console),
                v -> openFor(CloudConsoleFragment.class, account.id)).view);
        if (account.features.inventory()) {
            CloudUi.Row inv = CloudUi.row(ctx, R.drawable.projects_ic_backpack,
                    getString(R.string.projects_feat_inventory),
                    v -> openFor(CloudInventoryFragment.class, account.id));
            // When inventory exists but is turned off, the row stays and its count slot shows a
            // short off label in a muted color.
            if (!account.features.inventoryOn) {
                inv.count.setText(getString(R.string.projects_feat_inventory_off_short));
                inv.count.setTextColor(CloudUi.color(ctx, R.color.projects_ash_400));
                inv.count.setVisibility(View.VISIBLE);
            }
            rows.add(inv.view);
        }
        if (Movement.shows(account)) {
            rows.add(CloudUi.row(ctx, R.drawable.projects_ic_footprints,
                    getString(R.string.projects_feat_movement),
                    v -> openFor(CloudMovementFragment.class, account.id)).view);
        }
        for (String tab : AUTO_MODES) {
            // Tabs that Auto.shows() rejects get no row; each remaining tab opens
            // CloudAutoFragment with the account id and the tab.
            if (!Auto.shows(account, tab)) continue;
            CloudUi.Row row = CloudUi.row(ctx,
                    Auto.fishing(tab) ? R.drawable.projects_ic_fish_simple
                            : R.drawable.projects_ic_cube,
                    getString(Auto.tab(tab)), v -> open(CloudAutoFragment.class,
                            CloudAutoFragment.args(account.id, tab)));
            CloudModel.AutoFeature feature = account.features.auto(tab);
            // A non-null limited value adds a short muted line under that tab's row; shape()
            // checks the same condition.
            if (feature != null && feature.limited != null) {
                row.setLine(getString(R.string.projects_auto_limited_short),
                        R.color.projects_ash_400);
            }
            rows.add(row.view);
        }
        rows.add(CloudUi.row(ctx, R.drawable.projects_ic_sliders,
                getString(R.string.projects_cloud_settings),
                v -> openFor(CloudSettingsFragment.class, account.id)).view);
        // CloudUi.fill() puts the collected rows into the group in list order.
        CloudUi.fill(doors, rows);
        content.addView(doors);

        // --- Time left, and its renew --------------------------------------------
        content.addView(CloudUi.section(ctx, getString(R.string.projects_cloud_time)));
        LinearLayout time = CloudUi.group(ctx);
        // The time row is tappable only when the account is renewable; otherwise its click handler
        // is null and its count slot stays hidden.
        boolean renewable = CloudStatus.renewable(account);
        mTimeRow = CloudUi.row(ctx, R.drawable.projects_ic_clock, "",
                renewable ? v -> mService.openSite(requireActivity(),
                        "/satin-al?hesap=" + account.id) : null);
        if (renewable) {
            mTimeRow.count.setText(getString(account.expired
                    ? R.string.projects_cloud_reactivate : R.string.projects_cloud_renew));
            // Highlighted when expired or within a week of expiry.
            boolean soon = account.expired
                    || account.expiresAt - mService.nowMs() / 1000 <= 604800;
            mTimeRow.count.setTextColor(CloudUi.color(ctx,
                    soon ? R.color.projects_bone_100 : R.color.projects_ash_300));
            mTimeRow.count.setVisibility(View.VISIBLE);
        }
        time.addView(mTimeRow.view);
        content.addView(time);
        // The "renewal opens" note appears only when renewal is not open yet, the account is still
        // active and a positive opening time is known.
        if (!renewable && !account.expired && account.renewalOpensAt > 0) {
            // Say when renewal opens.
            content.addView(CloudUi.note(ctx,
                    getString(R.string.projects_cloud_renew_opens,
                            CloudWords.dayAblative(ctx, account.renewalOpensAt,
                                    mService.nowMs() / 1000))));
        }

        // --- Plus ----------------------------------------------------------------
        if (account.plus() && mService.plusOn()) {
            buildPlus(content, account);
        } else if (mService.plusOn() && !account.expired && plusSales()) {
            content.addView(CloudUi.gap(ctx, 6));
            content.addView(CloudUi.siteLink(ctx,
                    getString(R.string.projects_plus_upgrade), v ->
                            mService.openSite(requireActivity(),
                                    "/satin-al?hesap=" + account.id + "&tier=plus")),
                    wrap());
        }

        // --- Everything else lives on the site -----------------------------------
        content.addView(CloudUi.gap(ctx, 18));
        content.addView(CloudUi.note(ctx, getString(R.string.projects_cloud_site_more)));
        content.addView(CloudUi.siteLink(ctx,
                getString(R.string.projects_cloud_open_site), v ->
                        mService.openSite(requireActivity(), "/hesap/" + account.id)),
                wrap());

        // --- Leaving Plus --------------------------------------------------------
        if (account.plus() && !account.expired && mService.plusOn()) {
            leavePlus(content, account);
        }
    }

    private boolean plusSales() {
        CloudModel.Offer offer = mService.offer();
        // True only when an offer with a Plus part exists and that part has sales set.
        return offer != null && offer.plus != null && offer.plus.sales;
    }

    private static LinearLayout.LayoutParams wrap() {
        // Both -2 values are LayoutParams.WRAP_CONTENT.
        return new LinearLayout.LayoutParams(-2, -2);
    }

    /**
     * The Plus block: the assistant's state and switch, the launchpads into
     * approvals / activity / rules / report, then what can be tuned and the
     * remaining allowance.
     */
    private void buildPlus(LinearLayout content, CloudModel.Account account) {
        Context ctx = ctx();
        content.addView(CloudUi.section(ctx, getString(R.string.projects_plus_title)));

        LinearLayout group = CloudUi.group(ctx);
        // ai is the formatted assistant state used to pick the notice and the blocked states. The
        // switch position itself comes from the raw state string.
        PlusFormat.Ai ai = PlusFormat.ai(account.ai);
        // A paused assistant still shows the switch as on; only "on" and "paused" count.
        boolean on = account.ai != null
                && ("on".equals(account.ai.state) || "paused".equals(account.ai.state));
        // In these off states the switch is disabled, because the player cannot turn the assistant
        // on from here.
        boolean blocked = ai == PlusFormat.Ai.OFF_STAFF
                || ai == PlusFormat.Ai.OFF_RESTRICTED
                || ai == PlusFormat.Ai.OFF_SERVICE
                || ai == PlusFormat.Ai.OFF_SERVER
                || ai == PlusFormat.Ai.OFF_MODERATION
                || ai == PlusFormat.Ai.UNKNOWN;

        // An assistant that is still waiting to start gets a short ready text and a button into
        // setup instead of the switch. It returns right after the shared tail, so the notice and
        // limits link below are skipped.
        if (account.ai != null && account.ai.waitsForStart()) {
            // Not set up yet: a short state and one button into setup.
            TextView head = CloudUi.text(ctx, getString(R.string.projects_plus_ai_ready),
                    15, R.color.projects_bone_100, false);
            head.setPadding(CloudUi.dp(ctx, 16), CloudUi.dp(ctx, 14),
                    CloudUi.dp(ctx, 16), CloudUi.dp(ctx, 4));
            group.addView(head);
            TextView rail = CloudUi.text(ctx,
                    getString(R.string.projects_setup_rail_foot),
                    13, R.color.projects_ash_400, false);
            rail.setPadding(CloudUi.dp(ctx, 16), 0, CloudUi.dp(ctx, 16),
                    CloudUi.dp(ctx, 10));
            group.addView(rail);
            LinearLayout.LayoutParams ctaLp = CloudUi.matchWrap();
            ctaLp.setMargins(CloudUi.dp(ctx, 12), 0, CloudUi.dp(ctx, 12),
                    CloudUi.dp(ctx, 12));
            group.addView(CloudUi.button(ctx, getString(R.string.projects_plus_begin),
                    true, v -> openFor(PlusSetupFragment.class, account.id)), ctaLp);
            content.addView(group);
            plusScreens(content, account);
            return;
        }

        SwitchCompat sw = CloudUi.toggle(ctx,
                getString(R.string.projects_plus_assistant_switch), on,
                this::setAssistant);
        // The switch is also disabled while a request runs; setAssistant() ignores a toggle while
        // mBusy is set.
        sw.setEnabled(!blocked && !mBusy);
        group.addView(sw);

        // A notice explains every state except plain on and off-by-player, for which the switch
        // alone is enough.
        if (ai != PlusFormat.Ai.ON && ai != PlusFormat.Ai.OFF_PLAYER) {
            TextView notice = CloudUi.text(ctx,
                    CloudWords.ai(ctx, account.ai, mService.nowSeconds()),
                    13.5f, R.color.projects_ash_300, false);
            notice.setPadding(CloudUi.dp(ctx, 16), 0, CloudUi.dp(ctx, 16), CloudUi.dp(ctx, 12));
            notice.setLineSpacing(0, 1.15f);
            group.addView(notice);
            if (ai == PlusFormat.Ai.ON_NOTIFY_ONLY) {
                // Point at the limit still to set: per-deal first, then the total budget.
                CloudModel.PlusDoc doc = mService.lastPlus(account.id);
                // With no Plus document, or no perDealMax limit in it, the link opens perDealMax;
                // once perDealMax is set it opens totalBudget.
                String path = doc != null && new PlusConfig(doc.config)
                        .limit("perDealMax") != null
                        ? "limits.totalBudget" : "limits.perDealMax";
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
                lp.setMarginStart(CloudUi.dp(ctx, 8));
                lp.bottomMargin = CloudUi.dp(ctx, 6);
                group.addView(CloudUi.textButton(ctx,
                        getString(R.string.projects_to_limits), v ->
                                PlusQuestionFragment.openLimit(this, account.id, path)),
                        lp);
            }
        }
        content.addView(group);

        plusScreens(content, account);
    }

    /** The Plus screens' launchpads, plus what can be tuned and the
     *  allowance — the shared tail of the running block and the setup
     *  state. */
    private void plusScreens(LinearLayout content, CloudModel.Account account) {
        // plusScreens() draws the launchpads, the adjustable questions and the quota. It runs
        // after both the setup branch and the running branch of buildPlus().
        Context ctx = ctx();
        // The screens the block leads to: approvals, activity, rules, the report.
        content.addView(CloudUi.gap(ctx, 12));
        LinearLayout extras = CloudUi.group(ctx);
        List<View> eRows = new ArrayList<>();
        CloudUi.Row approvals = CloudUi.row(ctx, R.drawable.projects_ic_check_circle,
                getString(R.string.projects_plus_approvals),
                v -> openFor(PlusApprovalsFragment.class, account.id));
        // The approvals badge adds the account's pending approvals to the service's waiting count
        // for the account. For example, 2 pending and 1 waiting shows 3; with no ai data, only the
        // waiting count remains.
        int pending = account.ai == null ? 0 : account.ai.pendingApprovals;
        approvals.setCount(pending + mService.waiting(account.id));
        eRows.add(approvals.view);
        eRows.add(CloudUi.row(ctx, R.drawable.projects_ic_pulse,
                getString(R.string.projects_plus_activity),
                v -> openFor(PlusActivityFragment.class, account.id)).view);
        eRows.add(CloudUi.row(ctx, R.drawable.projects_ic_package,
                getString(R.string.projects_plus_rules),
                v -> openFor(PlusOrdersFragment.class, account.id)).view);
        eRows.add(CloudUi.row(ctx, R.drawable.projects_ic_chart_bar,
                getString(R.string.projects_plus_report),
                v -> openFor(PlusSummaryFragment.class, account.id)).view);
        CloudUi.fill(extras, eRows);
        content.addView(extras);

        // What can be adjusted — question by question, with the current
        // answers read from the last Plus document.
        content.addView(CloudUi.section(ctx, getString(R.string.projects_cloud_settings)));
        LinearLayout tune = CloudUi.group(ctx);
        List<View> rows = new ArrayList<>();
        CloudModel.PlusDoc doc = mService.lastPlus(account.id);
        // Without a cached Plus document there is no config, and the question rows show no current
        // answer.
        PlusConfig cfg = doc == null ? null : new PlusConfig(doc.config);
        // Rows follow the order of PlusEditors.QUESTIONS. "time" is skipped unless the schedule
        // feature is on, and when it shows it opens the schedule screen instead of the question
        // screen.
        for (String q : PlusEditors.QUESTIONS) {
            // The schedule question only shows when the schedule feature is on.
            if ("time".equals(q) && !mService.plusFeature("schedule")) continue;
            CloudUi.Row row = CloudUi.row(ctx, PlusEditors.icon(q),
                    getString(PlusEditors.title(q)), v -> {
                if ("time".equals(q)) openFor(PlusScheduleFragment.class, account.id);
                else open(PlusQuestionFragment.class,
                        PlusQuestionFragment.args(account.id, q, null));
            });
            if (cfg != null) row.setLine(PlusEditors.answer(ctx, q, cfg, doc, mService),
                    R.color.projects_ash_400);
            rows.add(row.view);
        }
        // History is offered only when the history feature is on.
        if (mService.plusFeature("history")) {
            // History goes after the questions, only when the history feature is on.
            rows.add(CloudUi.row(ctx, R.drawable.projects_ic_history,
                    getString(R.string.projects_plus_history),
                    v -> openFor(PlusHistoryFragment.class, account.id)).view);
        }
        CloudUi.fill(tune, rows);
        content.addView(tune);

        CloudModel.AiView ai = account.ai;
        // The quota section needs both ai data and its quota brief; without them, none of the
        // rows, the credits lines or the buy link appear.
        if (ai != null && ai.quota != null) {
            // How much of the allowance is used, and when it resets.
            content.addView(CloudUi.section(ctx,
                    getString(R.string.projects_plus_quota_title)));
            LinearLayout q = CloudUi.group(ctx);
            CloudModel.QuotaBrief u = ai.quota;
            long now = mService.nowSeconds();
            // The 5-hour row gives a reset time only when a reset time exists and some of the
            // window is used; otherwise it says the window is unused.
            q.addView(quota(ctx, getString(R.string.projects_plus_quota_5h),
                    u.pct5, u.w5hResetAt != null && u.pct5 != 0
                            ? getString(R.string.projects_plus_quota_resets,
                                    CloudWords.at(ctx, u.w5hResetAt, now))
                            : getString(R.string.projects_plus_quota_unused)));
            // The weekly row says unused at 0% and otherwise gives the reset day relative to now.
            q.addView(quota(ctx, getString(R.string.projects_plus_quota_week),
                    u.pctWeek, u.pctWeek == 0
                            ? getString(R.string.projects_plus_quota_unused)
                            : getString(R.string.projects_plus_quota_resets_day,
                                    CloudWords.relativeDay(ctx, u.weekResetAt, now))));
            // The gift line appears only while at least one gift is left.
            if (u.giftsLeft > 0) {
                TextView gift = CloudUi.text(ctx,
                        getString(R.string.projects_plus_quota_gift_open),
                        13, R.color.projects_bone_100, false);
                gift.setPadding(CloudUi.dp(ctx, 16), 0, CloudUi.dp(ctx, 16),
                        CloudUi.dp(ctx, 12));
                q.addView(gift);
            }
            // Remaining replies across gifts + bought credits, in plain words.
            credits(ctx, q, u);
            content.addView(q);
            // The buy link is offered only while the catalog sells a top-up,
            // the account is active, and the allowance is not frozen or
            // held by staff.
            CloudModel.Offer topUpOffer = mService.offer();
            // The buy link needs a Plus offer whose top-up is currently selling.
            boolean sellsTopUp = topUpOffer != null && topUpOffer.plus != null
                    && topUpOffer.plus.topup != null && topUpOffer.plus.topup.selling();
            // A quota that is not loaded counts as not frozen; an assistant reason of "staff"
            // hides the link.
            boolean reachable = (mQuota == null || !mQuota.frozen)
                    && (account.ai == null || !"staff".equals(account.ai.reason));
            if (sellsTopUp && !account.expired && reachable) {
                content.addView(CloudUi.siteLink(ctx, getString(R.string.projects_credits_buy),
                        v -> mService.openSite(requireActivity(),
                                "/hesap/" + account.id + "/afk-plus?ek-kontor=1")),
                        wrap());
            }
        }
    }

    /** The "leave Plus" row; it opens a preview before any confirmation. */
    private void leavePlus(LinearLayout content, CloudModel.Account account) {
        // leavePlus() uses an action row; tapping it runs askDowngrade(), which fetches the
        // preview before any confirmation dialog.
        Context ctx = ctx();
        content.addView(CloudUi.gap(ctx, 16));
        LinearLayout group = CloudUi.group(ctx);
        CloudUi.Row leave = CloudUi.actionRow(ctx, R.drawable.projects_ic_sign_out,
                getString(R.string.projects_plus_downgrade),
                this::askDowngrade);
        leave.setLine(getString(R.string.projects_plus_downgrade_note),
                R.color.projects_ash_400);
        group.addView(leave.view);
        content.addView(group);
    }

    /** Credits underneath the quota bars: estimated replies, and the share
     *  resting on bought credits, or a note once bought credits are in use. */
    private void credits(Context ctx, LinearLayout into, CloudModel.QuotaBrief u) {
        // Everything here reads the account-level mQuota; the brief u only supplies a fallback
        // bought count.
        CloudModel.QuotaView q = mQuota;
        if (q == null) return;
        int pad = CloudUi.dp(ctx, 16);
        if (q.estReplies > 0) {
            // estReplies is a long; clamping it to Integer.MAX_VALUE lets it be passed to the
            // int-based plurals lookup without overflow.
            int replies = (int) Math.min(Integer.MAX_VALUE, q.estReplies);
            String value = getResources().getQuantityString(
                    R.plurals.projects_credits_replies, replies, replies);
            TextView line = CloudUi.text(ctx, value, 13.5f, R.color.projects_bone_100, false);
            line.setPadding(pad, 0, pad, CloudUi.dp(ctx, 6));
            into.addView(line);
        }
        // The account-level bought count wins when it is positive; otherwise the brief's
        // boughtLeft is used. With neither above zero, no bought line is drawn.
        long boughtLeft = q.boughtRemaining > 0 ? q.boughtRemaining : u.boughtLeft;
        if (boughtLeft <= 0) return;
        // With the windows and the gift used up, bought credits are what is in use.
        long windowFree = Math.max(0, Math.min(q.w5hCap - q.w5hUsed, q.weekCap - q.weekUsed));
        long giftLeft = q.giftsLeft();
        // With no window room and no gift left, each reply now draws on bought credits, so a bold
        // note replaces the estimate split.
        if (windowFree == 0 && giftLeft == 0) {
            TextView now = CloudUi.text(ctx,
                    getString(R.string.projects_credits_bought_in_use),
                    13.5f, R.color.projects_bone_100, true);
            now.setPadding(pad, 0, pad, CloudUi.dp(ctx, 12));
            into.addView(now);
            return;
        }
        // The bought credits' proportional share of the estimated replies.
        long onKredi = q.estReplies <= 0 ? 0
                : (long) Math.floor((double) boughtLeft * q.estReplies
                        / (windowFree + giftLeft + boughtLeft));
        // A share that rounds down to zero prints nothing.
        if (onKredi <= 0) return;
        int n = (int) Math.min(Integer.MAX_VALUE, onKredi);
        TextView bought = CloudUi.text(ctx,
                getResources().getQuantityString(R.plurals.projects_credits_bought, n, n),
                13f, R.color.projects_ash_300, false);
        bought.setPadding(pad, 0, pad, CloudUi.dp(ctx, 12));
        into.addView(bought);
    }

    /**
     * quota() builds one allowance block: the name and used text on one line, a bar, then the
     * note.
     */
    private static View quota(Context ctx, String name, int pct, String note) {
        LinearLayout wrap = new LinearLayout(ctx);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(CloudUi.dp(ctx, 16), CloudUi.dp(ctx, 12),
                CloudUi.dp(ctx, 16), CloudUi.dp(ctx, 4));
        LinearLayout over = new LinearLayout(ctx);
        over.setOrientation(LinearLayout.HORIZONTAL);
        over.addView(CloudUi.text(ctx, name, 14, R.color.projects_bone_100, false),
                CloudUi.weight(1));
        // Turkish writes the percent sign before the number.
        String used = CloudWords.turkish(ctx)
                ? String.format(Locale.ROOT, "%%%d", pct)
                : String.format(Locale.ROOT, "%d%%", pct);
        TextView value = CloudUi.text(ctx,
                pct >= 100 ? ctx.getString(R.string.projects_plus_quota_used_up)
                        : ctx.getString(R.string.projects_plus_quota_used, used),
                13.5f, R.color.projects_ash_300, true);
        over.addView(value);
        wrap.addView(over);
        CloudUi.Bar bar = new CloudUi.Bar(ctx);
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(-1, CloudUi.dp(ctx, 6));
        barLp.topMargin = CloudUi.dp(ctx, 8);
        wrap.addView(bar, barLp);
        bar.set(pct, false);
        TextView note2 = CloudUi.text(ctx, note, 12.5f, R.color.projects_ash_400, false);
        LinearLayout.LayoutParams noteLp = CloudUi.matchWrap();
        noteLp.topMargin = CloudUi.dp(ctx, 6);
        noteLp.bottomMargin = CloudUi.dp(ctx, 6);
        wrap.addView(note2, noteLp);
        // The block is read as a single item combining name, value and note, so a screen reader
        // does not visit the bar and texts one by one.
        wrap.setContentDescription(name + ", " + value.getText() + ", " + note);
        wrap.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        return wrap;
    }

    // -- The clock -----------------------------------------------------------

    private void tick() {
        // tick() changes text only. It needs the view for posting and an account for the status;
        // without either it stops and does not reschedule.
        View root = getView();
        CloudModel.Account account = account();
        if (root == null || account == null) return;
        // Removing first keeps at most one tick pending, whether tick() was called from render()
        // or from the posted callback.
        root.removeCallbacks(mTick);
        Context ctx = ctx();
        CloudStatus.Line line = CloudStatus.of(account, mService.nowMs(), lang());
        if (mState != null) mState.set(CloudWords.state(ctx, line), line);
        if (mHint != null) {
            String hint = CloudWords.hint(ctx, line);
            mHint.setText(hint);
            mHint.setVisibility(TextUtils.isEmpty(hint) ? View.GONE : View.VISIBLE);
        }
        if (mTimeRow != null) {
            // The remaining time is recomputed from now on every tick; the end-date line is
            // cleared when the account is expired.
            CloudStatus.TimeLeft left = CloudStatus.timeLeft(account, mService.nowMs());
            mTimeRow.title.setText(CloudWords.timeLeft(ctx, left));
            // The end date is skipped on an expired account.
            mTimeRow.setLine(account.expired ? null
                    : getString(R.string.projects_cloud_ends_on, CloudWords.dayLocative(ctx,
                            account.expiresAt, mService.nowMs() / 1000)),
                    R.color.projects_ash_400);
        }
        // The status line says when its text next changes. The delay has a floor of one second, so
        // 250 ms becomes 1000 ms, while 30000 ms stays as is; zero or less means no further tick.
        if (line.nextChangeMs > 0) {
            root.postDelayed(mTick, Math.max(1000, line.nextChangeMs));
        }
    }

    // -- Verbs ---------------------------------------------------------------

    private void act(View from, String action) {
        // act() ignores a second tap while a request is running. Setting mBusy and rendering right
        // away rebuilds the page with the buttons disabled before the request goes out.
        CloudModel.Account account = account();
        if (account == null || mBusy) return;
        mBusy = true;
        render();
        CloudService.Result<CloudModel.Account> done =
                new CloudService.Result<CloudModel.Account>() {
            // mBusy is cleared before the alive check, so the flag resets even if the fragment
            // went away meanwhile.
            @Override public void ok(CloudModel.Account changed) {
                mBusy = false;
                if (!alive()) return;
                Haptics.confirm(from);
                // Any action other than "start" or "stop" is a restart, so it gets the
                // reconnecting message.
                int saying = "start".equals(action) ? R.string.projects_cloud_started
                        : "stop".equals(action) ? R.string.projects_cloud_stopped_toast
                        : R.string.projects_cloud_reconnecting;
                toast(getString(saying, changed.name));
                render();
            }

            @Override public void failed(CloudProblem what) {
                mBusy = false;
                if (!alive()) return;
                problem(what, from);
                render();
            }
        };
        // The same result handler serves all three calls; "restart" and anything else go to
        // restart().
        if ("start".equals(action)) mService.start(account.id, done);
        else if ("stop".equals(action)) mService.stop(account.id, done);
        else mService.restart(account.id, done);
    }

    /**
     * setAssistant() is the switch callback. It uses the same busy guard as act() and sends
     * "resume" or "pause".
     */
    private void setAssistant(boolean on) {
        CloudModel.Account account = account();
        if (account == null || mBusy) return;
        mBusy = true;
        mService.control(account.id, on ? "resume" : "pause", null,
                new CloudService.Result<JsonObject>() {
                    // Clearing mBusy changes the signature, so render() rebuilds and re-enables
                    // the switch.
                    @Override public void ok(JsonObject newer) {
                        mBusy = false;
                        if (alive()) render();
                    }

                    @Override public void failed(CloudProblem what) {
                        mBusy = false;
                        if (!alive()) return;
                        // No button started this request, so the problem is reported against the
                        // root view.
                        problem(what, getView());
                        // Force a rebuild so the toggle shows the real state.
                        mShape = "";
                        render();
                    }
                });
    }

    // -- Leaving Plus --------------------------------------------------------

    private void askDowngrade(View from) {
        // Leaving Plus takes two requests: the preview, then downgrade() only after the user
        // confirms the dialog.
        CloudModel.Account account = account();
        if (account == null) return;
        mService.downgradePreview(account.id,
                new CloudService.Result<CloudModel.DowngradePreview>() {
                    @Override public void ok(CloudModel.DowngradePreview preview) {
                        if (!alive()) return;
                        Context ctx = ctx();
                        if (!preview.allowed) {
                            // Not allowed: say why instead of asking to confirm.
                            Haptics.reject(from);
                            SocialUi.toastLong(ctx, getString(
                                    R.string.projects_cloud_error_downgrade_limit));
                            return;
                        }
                        // The dialog body states the plain time the account gains, formatted from
                        // the preview's seconds; confirming calls downgrade().
                        SocialUi.confirmDanger(requireActivity(),
                                getString(R.string.projects_plus_downgrade_title),
                                getString(R.string.projects_plus_downgrade_body,
                                        CloudWords.span(ctx, preview.plainGainSeconds)),
                                getString(R.string.projects_plus_downgrade),
                                () -> downgrade(from));
                    }

                    @Override public void failed(CloudProblem what) {
                        if (alive()) problem(what, from);
                    }
                });
    }

    /**
     * No busy flag is used here. On success a toast confirms and the page re-renders; on failure
     * the problem is reported against the tapped view.
     */
    private void downgrade(View from) {
        CloudModel.Account account = account();
        if (account == null) return;
        mService.downgrade(account.id, new CloudService.Result<CloudModel.Account>() {
            @Override public void ok(CloudModel.Account changed) {
                if (!alive()) return;
                toast(getString(R.string.projects_plus_downgrade_done));
                render();
            }

            @Override public void failed(CloudProblem what) {
                if (alive()) problem(what, from);
            }
        });
    }
}
