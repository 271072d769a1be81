/*
 * Shows the cloud home screen on top of the CloudScreen base: either a state view (unavailable,
 * signed out with sign-in buttons, loading, load failed, or no accounts) or one row per account
 * from the service, followed by a notifications footer. render() compares the signature built by
 * shape() with the last one and calls rebuild() to recreate the views only when they differ;
 * otherwise it rebinds the existing AccountRow entries through update(). update() also reports the
 * earliest row change, which schedules the tick runnable, while a separate runnable asks the
 * service to refresh every thirty seconds between onResume and onPause. A long click enters a
 * selection mode shared by the rows and the bulk bar, whose actions run over the chosen account
 * ids and end in a toast that counts successes and failures.
 */
package gg.melnonix.mobile.cloud.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.CloudBulk;
import gg.melnonix.mobile.cloud.CloudModel;
import gg.melnonix.mobile.cloud.CloudProblem;
import gg.melnonix.mobile.cloud.CloudService;
import gg.melnonix.mobile.cloud.CloudStatus;
import gg.melnonix.mobile.cloud.CloudWords;
import gg.melnonix.mobile.social.SignInOptions;
import gg.melnonix.mobile.social.SocialService;
import gg.melnonix.mobile.social.ui.SocialFragment;
import gg.melnonix.mobile.social.ui.SocialUi;
import gg.melnonix.mobile.ui.HapticMap;
import gg.melnonix.mobile.ui.Haptics;
import gg.melnonix.mobile.ui.PixelSprites;
import gg.melnonix.mobile.ui.Press;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Cloud home: the signed-out or unavailable copy, or one row per account.
 * It does not need an account to be shown, and refreshes periodically while resumed.
 */
public final class CloudFragment extends CloudScreen {

    public static final String TAG = "ProjectsCloudFragment";
    /* interval of the periodic refresh while the screen is resumed */
    private static final long REFRESH_MS = 30_000;
    
    /* Signature of the last structural build; the list is rebuilt only when it changes,
     otherwise the existing rows are rebound. */
    private String mShape = "";
    /**
     * Rows built by the last rebuild, keyed by account id in list order. update() rebinds through
     * this map. It is cleared at the start of each rebuild and refilled only in the accounts
     * branch, so it stays empty for every state view.
     */
    private final Map<String, AccountRow> mRows = new LinkedHashMap<>();

    /* account selection, entered by a long click on a row; the actions live in the bulk bar.
     Selection is allowed only when there are at least two accounts. */
    private BulkBar mBulk;
    /**
     * Ids of the selected accounts. bulk() reorders them by the service's account list before
     * sending, and chosenChanged() prunes ids whose accounts have disappeared.
     */
    private final LinkedHashSet<String> mChosen = new LinkedHashSet<>();
    /**
     * True while selection mode is on. Rows then show check marks instead of carets, and taps
     * toggle membership instead of opening the account.
     */
    private boolean mChoosing;
    /**
     * Set while a bulk request is outstanding. bulk() and copySettings() return early while it is
     * set, and it is passed to the bar, so a second action cannot start until the callback clears
     * it.
     */
    private boolean mBulkBusy;

    /* re-renders when a time-based row value is due to change */
    private final Runnable mTick = this::render;
    
    /* periodic refresh, started on resume and stopped on pause */
    private final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            // Asks for a non-forced refresh, then reposts itself. Once getView() returns null the
            // chain stops on its own, and onPause also removes it.
            mService.refresh(false);
            View root = getView();
            if (root != null) {
                root.postDelayed(this, REFRESH_MS);
            }
        }
    };

    /* redraws the signed-out view when the social sign-in state changes */
    private final SocialService.Listener mSocialListener = () -> {
        // Only the signed-out state draws sign-in buttons, so other states ignore the change.
        // render() notices it because shape() includes the encoded sign-in options in that state.
        if (isResumed() && mService.load() == CloudService.Load.SIGNED_OUT) {
            render();
        }
    };

    @Override
    protected void created(View root) {
        mHeader.setTitle(getString(R.string.projects_cloud_title));
        // With no bottom container, mBulk stays null and every later use of it is guarded.
        if (mBottom != null) {
            mBulk = new BulkBar(root.getContext(), mBottom, new BulkBar.Actions() {
                @Override
                public void start() { bulk(CloudBulk.Action.START); }
                
                @Override
                public void stop() { bulk(CloudBulk.Action.STOP); }
                
                @Override
                public void restart() { bulk(CloudBulk.Action.RESTART); }
                
                @Override
                public void copy() { copySettings(); }
                
                @Override
                public void selectAll() {
                    // mChosen is a set, so ids that are already chosen are not duplicated.
                    for (CloudModel.Account account : mService.accounts()) {
                        mChosen.add(account.id);
                    }
                    chosenChanged();
                }
                
                @Override
                public void done() { choose(false); }
            });
        }
    }

    /* bulk actions are offered only when the feature is present and there are at least two accounts */
    private boolean bulkAllowed() {
        // Example: with the feature present and one account this is false, so a long click does
        // nothing and render() leaves any open selection mode.
        return mService.features().present && mService.accounts().size() >= 2;
    }

    /* which actions the current selection supports: 0 start, 1 stop, 2 restart, 3 copy (always available) */
    private boolean[] bulkCan() {
        // Each flag becomes true if at least one chosen account supports it. A mixed selection of
        // running and stopped accounts therefore enables both start and stop.
        boolean start = false;
        boolean stop = false;
        boolean restart = false;
        for (CloudModel.Account account : mService.accounts()) {
            if (!mChosen.contains(account.id)) {
                continue;
            }
            CloudStatus.Primary verb = CloudStatus.primary(account);
            start |= verb == CloudStatus.Primary.START;
            stop |= verb == CloudStatus.Primary.STOP;
            // Restart depends on being in game or on the live state being connecting or waiting,
            // independent of the primary verb computed above.
            restart |= CloudStatus.inGame(account)
                    || "connecting".equals(account.live.state)
                    || "waiting".equals(account.live.state);
        }
        return new boolean[] {start, stop, restart, true};
    }

    /* enter or leave selection mode; leaving clears the selection */
    private void choose(boolean on) {
        mChoosing = on;
        if (!on) {
            mChosen.clear();
        }
        holdBack(on);
        // chosenChanged() refreshes the bar and rebinds every row, so checks and carets swap at
        // once.
        chosenChanged();
    }

    /* rebind everything that depends on the selection, after dropping ids of
    accounts that no longer exist */
    private void chosenChanged() {
        // Builds the set of live ids and keeps only those, so selections for accounts removed by a
        // refresh no longer count in the bar or reach bulk().
        Set<String> ids = new HashSet<>();
        for (CloudModel.Account account : mService.accounts()) {
            ids.add(account.id);
        }
        mChosen.retainAll(ids);
        /* the bar's count and the row marks both derive from mChosen */
        if (mBulk != null) {
            mBulk.set(mChoosing, mChosen.size(), mBulkBusy, bulkCan());
        }
        // update() rebinds each row, so its check mark and activated state follow mChosen, and
        // returns the next time-based change.
        long next = update();
        View root = getView();
        if (root != null && next > 0) {
            // Removing before posting keeps a single pending tick. The one-second floor stops a
            // change that is almost due from re-rendering in a tight loop.
            root.removeCallbacks(mTick);
            root.postDelayed(mTick, Math.max(1000, next));
        }
    }

    @Override
    protected void onBack() {
        /* back leaves selection mode before it leaves the screen */
        if (mChoosing) {
            choose(false);
            return;
        }
        super.onBack();
    }

    /* Runs one bulk action over the chosen accounts, in list order. 
    * On success the outcome is announced and selection mode is left. */
    private void bulk(CloudBulk.Action action) {
        // A second action while one is running, or an action on an empty selection, is ignored.
        if (mBulkBusy || mChosen.isEmpty()) {
            return;
        }
        // Ids are collected by walking the account list, so the request follows list order rather
        // than tap order, and chosen ids no longer listed are left out.
        List<String> ids = new ArrayList<>();
        for (CloudModel.Account account : mService.accounts()) {
            if (mChosen.contains(account.id)) {
                ids.add(account.id);
            }
        }
        // The busy flag is set and the bar refreshed before the call, so the pending request shows
        // before the service answers.
        mBulkBusy = true;
        chosenChanged();
        mService.bulk(action, ids, new CloudService.Result<CloudBulk.Outcome>() {
            @Override
            public void ok(CloudBulk.Outcome outcome) {
                // The flag is cleared before the alive() check, so it never stays set when the
                // answer arrives after the screen has gone.
                mBulkBusy = false;
                if (!alive()) {
                    return;
                }
                // said() announces the counts, then choose(false) clears the selection and leaves
                // selection mode.
                said(action, outcome);
                choose(false);
            }

            @Override
            public void failed(CloudProblem problem) {
                mBulkBusy = false;
                if (!alive()) {
                    return;
                }
                /* keep the selection so the action can be retried */
                chosenChanged();
                // The problem is anchored to the bar when one exists; otherwise null is passed.
                problem(problem, mBulk == null ? null : mBulk.anchor());
            }
        });
    }

    /* Copying settings goes through its own sheet over the same selection and
     * reports the same outcome shape, so the acknowledgement below is shared. */
    private void copySettings() {
        // Unlike bulk(), an empty selection is not rejected here; the sheet receives mChosen
        // together with the full account list.
        if (mBulkBusy) {
            return;
        }
        // The callback receives an outcome that is announced exactly like a bulk action, and
        // selection mode is then left.
        CloudCopySheet.open(ctx(), mService, mService.accounts(), mChosen, outcome -> {
            if (!alive()) {
                return;
            }
            said(CloudBulk.Action.COPY, outcome);
            choose(false);
        });
    }

    /* The batch acknowledgement: how many succeeded and how many failed, with the first reason. */
    private void said(CloudBulk.Action action, CloudBulk.Outcome outcome) {
        Resources res = getResources();
        // The reason is empty when the outcome has no first failure. Only the partial sentence and
        // the none-succeeded sentence use it.
        String reason = outcome.first == null ? "" : getString(reasonWords(outcome.first));
        int done;
        int some;
        int none;
        // Each action picks three resources: a plural for all succeeded, a plural for some failed,
        // and a string for none succeeded. START falls to the default case.
        switch (action) {
            // Example for STOP: done 3, failed 0 gives the stopped plural with 3. Done 2, failed 1
            // gives the stopped_some plural with 2, 1 and the reason. Done 0, failed 4 gives the
            // none string with only the reason.
            case STOP: done = R.plurals.projects_feat_bulk_stopped;
                some = R.plurals.projects_feat_bulk_stopped_some;
                none = R.string.projects_feat_bulk_none_stop;
                break;
            case RESTART: done = R.plurals.projects_feat_bulk_restarted;
                some = R.plurals.projects_feat_bulk_restarted_some;
                none = R.string.projects_feat_bulk_none_restart;
                break;
            case COPY: done = R.plurals.projects_feat_bulk_copied;
                some = R.plurals.projects_feat_bulk_copied_some;
                none = R.string.projects_feat_bulk_none_copy;
                break;
            default: done = R.plurals.projects_feat_bulk_started;
                some = R.plurals.projects_feat_bulk_started_some;
                none = R.string.projects_feat_bulk_none_start;
                break;
        }
        /* none having succeeded is its own sentence, not a zero in the counted one */
        String sentence = outcome.failed == 0
                ? res.getQuantityString(done, outcome.done, outcome.done)
                : outcome.done == 0
                ? getString(none, reason)
                : res.getQuantityString(some, outcome.done, outcome.done, outcome.failed, reason);
        View anchor = mBulk == null ? null : mBulk.anchor();
        // Any failure gives the reject haptic, even when some accounts succeeded.
        if (outcome.failed == 0) {
            Haptics.confirm(anchor);
        } else {
            Haptics.reject(anchor);
        }
        // A long toast is used because the partial and failed forms can carry a reason.
        SocialUi.toastLong(ctx(), sentence);
    }

    /* the string naming a failure reason */
    private static int reasonWords(CloudBulk.Reason reason) {
        // Maps each failure reason to its own string. Any reason without its own case uses the
        // generic string.
        switch (reason) {
            case EXPIRED:
                return R.string.projects_feat_bulk_reason_expired;
            case BLOCKED:
                return R.string.projects_feat_bulk_reason_blocked;
            case STAFF:
                return R.string.projects_feat_bulk_reason_staff;
            case CHANGE_LIMIT:
                return R.string.projects_feat_bulk_reason_change_limit;
            case NOT_RUNNING:
                return R.string.projects_feat_bulk_reason_not_running;
            case FULL:
                return R.string.projects_feat_bulk_reason_full;
            case RATE_LIMITED:
                return R.string.projects_feat_bulk_reason_rate_limited;
            case CONFLICT:
                return R.string.projects_feat_bulk_reason_conflict;
            case OFFLINE:
                return R.string.projects_feat_bulk_reason_offline;
            default:
                return R.string.projects_feat_bulk_reason_other;
        }
    }

    @Override
    public void onResume() {
        /* force a rebuild on the first render after resuming */
        mShape = "";
        super.onResume();
        // Every resume asks for a non-forced refresh right away; the periodic runnable fires first
        // thirty seconds later.
        mService.refresh(false);
        /* a social sign-in may change what the signed-out view shows */
        SocialService.get(ctx()).addListener(mSocialListener);
        View root = getView();
        if (root != null) {
            // Posted once here; mRefresh reposts itself after each run.
            root.postDelayed(mRefresh, REFRESH_MS);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removed here so sign-in changes while paused do not reach this screen; the listener also
        // checks isResumed().
        SocialService.get(ctx()).removeListener(mSocialListener);
        View root = getView();
        if (root != null) {
            // Both runnables are dropped so nothing runs while paused. onResume restarts the
            // refresh, and the next render restarts the tick.
            root.removeCallbacks(mRefresh);
            root.removeCallbacks(mTick);
        }
    }

    @Override
    protected void render() {
        View root = getView();
        if (root == null) {
            return;
        }
        // Any pending tick is dropped first; a new one is posted below only if a row still has a
        // time-based change.
        root.removeCallbacks(mTick);
        /* rebuild when the structure changes and rebind otherwise */
        String shape = shape();
        if (!shape.equals(mShape)) {
            mShape = shape;
            // rebuild() clears mRows and recreates rows unbound, so the update() below is what
            // fills them.
            rebuild();
        }
        /* leave selection mode once bulk actions are no longer allowed */
        if (mChoosing && !bulkAllowed()) {
            choose(false);
        }
        /* states can change without the structure changing, so the bar is refreshed too */
        if (mBulk != null) {
            mBulk.set(mChoosing, mChosen.size(), mBulkBusy, bulkCan());
        }
        /* wake when the earliest time-based value changes */
        long next = update();
        if (next > 0) {
            // A due value below 1000 is raised to 1000. A value of 0 means no row has a pending
            // change, and no tick is posted.
            root.postDelayed(mTick, Math.max(1000, next));
        }
    }

    /* Signature of everything that decides the structure of the list. */
    private String shape() {
        // Appends the values with no separator inside a group, so any change to them changes the
        // string and triggers a rebuild. Per-account status is not included, so status changes
        // only rebind rows.
        StringBuilder b = new StringBuilder();
        CloudModel.Offer offer = mService.offer();
        CloudModel.Me me = mService.me();
        // Availability, maintenance pause, load state and the Plus switch decide which top-level
        // view is drawn.
        b.append(mService.available())
                .append(offer != null && offer.paused())
                .append(mService.load())
                .append(mService.plusOn())
                .append('|');
        // Restriction, its end and purchase eligibility decide the notice and the buy link.
        if (me != null) {
            b.append(me.restricted)
                    .append(me.restrictedUntil)
                    .append(me.canBuy)
                    .append('|');
        }
        if (offer != null) {
            b.append(offer.salesNew).append('|');
        }
        // Each account adds its id, name and Plus flag, so adding, removing, reordering or
        // renaming an account rebuilds the list.
        for (CloudModel.Account account : mService.accounts()) {
            b.append(account.id).append(account.name).append(account.plus()).append(',');
        }
        if (mService.load() == CloudService.Load.SIGNED_OUT) {
            /* the sign-in options decide which sign-in buttons the signed-out view shows */
            b.append('|').append(SocialService.get(ctx()).signInOptions().encode());
        }
        return b.toString();
    }

    /** The structural render. Builds accounts and signed-out views. */
    private void rebuild() {
        // When clear() gives no body, nothing is built and mRows is left as it was.
        LinearLayout body = clear();
        if (body == null) {
            return;
        }
        // Rows are forgotten before building, so update() never binds views that are gone. Every
        // early return below leaves the map empty.
        mRows.clear();
        Context context = ctx();
        CloudModel.Offer offer = mService.offer();

        // Unavailability takes precedence over every other state: only the empty cloud view is
        // shown, with no footer.
        if (!mService.available()) {
            body.addView(CloudUi.empty(context, PixelSprites.Sprite.CLOUD,
                    getString(R.string.projects_cloud_error_unavailable)));
            return;
        }
        // The maintenance notice goes above whatever follows. It uses the localized message when
        // that is non-empty, otherwise the default string.
        if (offer != null && offer.paused()) {
            String maintenanceText = offer.maintenance == null ? null : offer.maintenance.in(lang());
            body.addView(CloudUi.notice(context, R.drawable.projects_ic_clock, R.color.projects_gold_300,
                    TextUtils.isEmpty(maintenanceText) ? getString(R.string.projects_cloud_maintenance)
                            : maintenanceText));
        }

        CloudService.Load load = mService.load();
        List<CloudModel.Account> accounts = mService.accounts();

        // The signed-out view returns early: no account rows, restriction notice or footer.
        if (load == CloudService.Load.SIGNED_OUT) {
            /* re-read the sign-in options before drawing the signed-out view */
            SocialService social = SocialService.get(context);
            social.readSignInOptions(false);
            SignInOptions ways = social.signInOptions();

            // The body text mentions both ways when Microsoft sign-in is offered.
            LinearLayout center = CloudUi.empty(context, PixelSprites.Sprite.CLOUD,
                    getString(ways.microsoftSignIn
                            ? R.string.projects_cloud_signed_out_both
                            : R.string.projects_cloud_signed_out));
            // This button uses the cloud service's signIn, unlike the Microsoft button, which goes
            // through SocialService.
            center.addView(centered(context, CloudUi.discordButton(context,
                    getString(R.string.projects_social_sign_in),
                    view -> mService.signIn(requireActivity()))));

            if (ways.microsoftSignIn) {
                if (!ways.equalWays()) {
                    /* the linking note appears only beside the Microsoft button, when the two ways differ */
                    TextView note = CloudUi.text(context, getString(R.string.projects_sign_in_linked),
                            13.0F, R.color.projects_ash_300, false);
                    note.setGravity(Gravity.CENTER_HORIZONTAL);
                    View holder = centered(context, note);
                    ((FrameLayout.LayoutParams) note.getLayoutParams()).topMargin =
                            CloudUi.dp(context, 16.0F);
                    center.addView(holder);
                }
                Button microsoft = microsoftButton(context);
                View holder = centered(context, microsoft);
                // These margins replace the 18dp set by centered(): 8dp below the linking note
                // when it is shown, and 10dp directly under the first button otherwise.
                if (!ways.equalWays()) {
                    ((FrameLayout.LayoutParams) microsoft.getLayoutParams()).topMargin =
                            CloudUi.dp(context, 8.0F);
                } else {
                    ((FrameLayout.LayoutParams) microsoft.getLayoutParams()).topMargin = CloudUi.dp(context, 10.0F);
                }
                center.addView(holder);
            }
            body.addView(center);
            return;
        }

        // The spinner shows only when there is nothing cached; if accounts are present while
        // loading, the rows are drawn instead.
        if (accounts.isEmpty() && (load == CloudService.Load.LOADING || load == CloudService.Load.IDLE)) {
            body.addView(CloudUi.loading(context));
            return;
        }

        // The failure view shows only when no accounts are cached. Its retry forces a refresh,
        // unlike the periodic non-forced one.
        if (accounts.isEmpty() && load == CloudService.Load.FAILED) {
            LinearLayout failed = CloudUi.empty(context, PixelSprites.Sprite.FAILED,
                    getString(R.string.projects_cloud_load_failed));
            failed.addView(centered(context, CloudUi.button(context,
                    getString(R.string.projects_cloud_retry), false,
                    view -> mService.refresh(true))));
            body.addView(failed);
            return;
        }

        CloudModel.Me me = mService.me();
        // The restriction notice sits above both the empty view and the rows, and includes the end
        // day when restrictedUntil is set.
        if (me != null && me.restricted) {
            body.addView(CloudUi.notice(context, R.drawable.projects_ic_warning_circle, R.color.projects_flare_400,
                    me.restrictedUntil != null
                            ? getString(R.string.projects_cloud_restricted_until,
                            CloudWords.day(context, me.restrictedUntil))
                            : getString(R.string.projects_cloud_restricted)));
        }

        if (accounts.isEmpty()) {
            LinearLayout center = CloudUi.empty(context, PixelSprites.Sprite.CLOUD,
                    getString(R.string.projects_cloud_empty_body));
            /* the title goes right after the sprite, above the body text */
            TextView title = CloudUi.text(context, getString(R.string.projects_cloud_empty_title),
                    17.0F, R.color.projects_bone_100, true);
            title.setGravity(Gravity.CENTER);
            center.addView(title, 1, CloudUi.matchWrap());
            ((LinearLayout.LayoutParams) title.getLayoutParams()).topMargin = CloudUi.dp(context, 14.0F);
            // Restricted users get no start button.
            if (me == null || !me.restricted) {
                center.addView(centered(context, CloudUi.button(context,
                        getString(R.string.projects_cloud_start_site),
                        true, view -> mService.openSite(requireActivity(), "/"))));
            }
            body.addView(center);
        } else {
            body.addView(CloudUi.gap(context, 8.0F));
            LinearLayout rows = CloudUi.group(context);
            List<View> built = new ArrayList<>();
            for (CloudModel.Account account : accounts) {
                AccountRow row = new AccountRow(context, account.id);
                // Rows are created unbound; render() calls update() right after rebuild() to fill
                // them.
                mRows.put(account.id, row);
                built.add(row.view);
            }
            CloudUi.fill(rows, built);
            body.addView(rows);

            /* The buy link shows only when the user can buy, new sales are open and the
             account isn't restricted. The purchase itself happens on the site.*/
            if (me != null && me.canBuy && offer != null && offer.salesNew && !me.restricted) {
                Button buy = CloudUi.siteLink(context, getString(R.string.projects_cloud_buy),
                        view -> mService.openSite(requireActivity(), "/"));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.topMargin = CloudUi.dp(context, 6.0F);
                body.addView(buy, params);
            }
        }

        /* footer row opening the notifications screen */
        body.addView(CloudUi.gap(context, 22.0F));
        // The footer is reached only by the no-accounts view and the account list, never by the
        // unavailable, signed-out, loading or failed views.
        LinearLayout footer = CloudUi.group(context);
        footer.addView(CloudUi.row(context, R.drawable.projects_ic_bell,
                getString(R.string.projects_cloud_notifications),
                view -> open(CloudNotifyFragment.class, null)).view);
        body.addView(footer);
    }

    /* The Microsoft sign-in button, 48dp tall, with the Microsoft mark before its label. */
    private Button microsoftButton(Context context) {
        // Built directly with the platform's borderless style and its own background, instead of
        // through CloudUi.
        Button button = new Button(context, null, android.R.attr.borderlessButtonStyle);
        button.setText(R.string.projects_sign_in_microsoft);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
        button.setTextColor(ContextCompat.getColor(context, R.color.projects_bone_100));
        button.setTypeface(ResourcesCompat.getFont(context, R.font.figtree_semibold));
        button.setBackgroundResource(R.drawable.projects_microsoft_button);
        // Sets both minimums, because TextView and View each keep their own and the larger one
        // applies.
        button.setMinHeight(CloudUi.dp(context, 48.0F));
        button.setMinimumHeight(CloudUi.dp(context, 48.0F));
        button.setPadding(CloudUi.dp(context, 20.0F), 0, CloudUi.dp(context, 20.0F), 0);

        // The mark is requested at size 18; if none is returned, the label is shown alone.
        Drawable start = SocialFragment.microsoftMark(context, 18);
        if (start != null) {
            button.setCompoundDrawablesRelative(start, null, null, null);
        }
        button.setCompoundDrawablePadding(CloudUi.dp(context, 10.0F));
        Press.attach(button, Press.Style.BUTTON);
        // Starts the social Microsoft sign-in rather than the cloud service's signIn.
        button.setOnClickListener(view ->
                SocialService.get(context).beginSignIn(requireActivity(), "microsoft"));
        return button;
    }

    /* Wraps a view so it is centered horizontally instead of stretched across the card. */
    private static View centered(Context context, View button) {
        // The frame spans the card's width while the child wraps its content. Callers can still
        // change the child's 18dp top margin by casting its params to FrameLayout.LayoutParams.
        FrameLayout wrap = new FrameLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = CloudUi.dp(context, 18.0F);
        wrap.addView(button, params);
        wrap.setLayoutParams(CloudUi.matchWrap());
        return wrap;
    }

    /** Rebinds every row and returns the earliest next change time, or 0 if none.*/
    private long update() {
        Context context = ctx();
        // One timestamp is shared by all rows, so they agree on the same moment.
        long now = mService.nowMs();
        long next = 0;
        for (Map.Entry<String, AccountRow> entry : mRows.entrySet()) {
            CloudModel.Account account = mService.account(entry.getKey());
            // A row whose account the service no longer returns is skipped until the next rebuild
            // removes it.
            if (account == null) {
                continue;
            }
            CloudStatus.Line status = CloudStatus.of(account, now, lang());
            entry.getValue().bind(context, account, status, mService);
            // Keeps the smallest positive value. Example: rows reporting 0, 5000 and 2000 give
            // 2000.
            if (status.nextChangeMs > 0 && (next == 0 || status.nextChangeMs < next)) {
                next = status.nextChangeMs;
            }
        }
        return next;
    }

    @Override
    protected boolean needsAccount() {
        return false;
    }

    /** One account row.*/
    private final class AccountRow {
        final LinearLayout view;
        final SignalGlyph glyph;
        final TextView name;
        final TextView plus;
        final TextView state;
        final TextView extra;
        /* in selection mode the check replaces the caret */
        final ImageView check;
        final ImageView caret;

        /**
         * Builds the row's views once, leaving text, colors and visibility to bind(). The
         * listeners read mChoosing and mChosen when they fire, so they follow the current mode
         * without a rebuild.
         */
        AccountRow(Context context, final String id) {
            view = new LinearLayout(context);
            view.setOrientation(LinearLayout.HORIZONTAL);
            view.setGravity(Gravity.CENTER_VERTICAL);
            /* Minimum rather than fixed height, so larger text can grow the row
             instead of being clipped by it*/
            view.setMinimumHeight(CloudUi.dp(context, 68.0F));
            view.setPaddingRelative(CloudUi.dp(context, 16.0F), CloudUi.dp(context, 12.0F), CloudUi.dp(context, 12.0F), CloudUi.dp(context, 12.0F));
            view.setBackgroundResource(R.drawable.projects_row_ripple);
            view.setClickable(true);
            view.setFocusable(true);
            view.setOnClickListener(tapped -> {
                /* a tap toggles selection in selection mode and opens the account otherwise */
                if (mChoosing) {
                    // remove() returns false when the id was absent, and the id is then added, so
                    // each tap toggles it.
                    if (!mChosen.remove(id)) {
                        mChosen.add(id);
                    }
                    Haptics.tick(tapped);
                    chosenChanged();
                } else {
                    openFor(CloudAccountFragment.class, id);
                }
            });
            view.setOnLongClickListener(tapped -> {
                // The long click is refused, returning false, when selection is not allowed or
                // already on. Otherwise the pressed row becomes the first chosen account.
                if (!bulkAllowed() || mChoosing) {
                    return false;
                }
                Haptics.perform(tapped, HapticMap.Kind.LONG_PRESS);
                mChosen.add(id);
                choose(true);
                return true;
            });
            Press.attach(view, Press.Style.ROW);

            // Pixel unit for SignalGlyph: 1.25dp, rounded, at least 1. Example: density 2.0 gives
            // 2.5, rounded to 3; density 0.75 gives about 0.94, rounded to 1.
            int px = Math.max(1, Math.round(1.25f * context.getResources().getDisplayMetrics().density));
            glyph = new SignalGlyph(px);
            ImageView glyphView = new ImageView(context);
            glyphView.setImageDrawable(glyph);
            glyphView.setScaleType(ImageView.ScaleType.CENTER);
            glyphView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            view.addView(glyphView, new LinearLayout.LayoutParams(CloudUi.dp(context, 24.0F), CloudUi.dp(context, 24.0F)));

            LinearLayout column = new LinearLayout(context);
            column.setOrientation(LinearLayout.VERTICAL);
            LinearLayout titleRow = new LinearLayout(context);
            titleRow.setOrientation(LinearLayout.HORIZONTAL);
            titleRow.setGravity(Gravity.CENTER_VERTICAL);
            name = CloudUi.text(context, "", 15.5F, R.color.projects_bone_100, true);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            titleRow.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // The Plus mark sits 8dp after the name; bind() decides whether it shows.
            plus = CloudUi.figure(context, getString(R.string.projects_cloud_plus_mark), 12.5F, R.color.projects_bone_100);
            LinearLayout.LayoutParams plusParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            plusParams.setMarginStart(CloudUi.dp(context, 8.0F));
            titleRow.addView(plus, plusParams);
            column.addView(titleRow);

            state = CloudUi.text(context, "", 13.5F, R.color.projects_ash_300, false);
            LinearLayout.LayoutParams stateParams = CloudUi.matchWrap();
            stateParams.topMargin = CloudUi.dp(context, 2.0F);
            column.addView(state, stateParams);

            /* A second line only shows when there is something to put in it.*/
            extra = CloudUi.text(context, "", 13.0F, R.color.projects_ash_300, false);
            extra.setVisibility(View.GONE);
            // extra reuses stateParams, so it also gets the 2dp top margin.
            column.addView(extra, stateParams);

            // Zero width with weight 1 lets the text column take whatever space the fixed-size
            // glyph, check and caret leave.
            LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            columnParams.setMarginStart(CloudUi.dp(context, 16.0F));
            view.addView(column, columnParams);

            /* The selection mark sits just before the caret. */
            check = new ImageView(context);
            check.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // Hidden until bind() runs in selection mode.
            check.setVisibility(View.GONE);
            LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(CloudUi.dp(context, 24.0F), CloudUi.dp(context, 24.0F));
            checkParams.setMarginStart(CloudUi.dp(context, 6.0F));
            view.addView(check, checkParams);

            /* Decorative; the row carries the announcement.*/
            caret = new ImageView(context);
            caret.setImageResource(R.drawable.projects_ic_caret_right);
            caret.setImageTintList(ColorStateList.valueOf(CloudUi.color(context, R.color.projects_ash_400)));
            caret.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams caretParams = new LinearLayout.LayoutParams(CloudUi.dp(context, 20.0F), CloudUi.dp(context, 20.0F));
            caretParams.setMarginStart(CloudUi.dp(context, 6.0F));
            view.addView(caret, caretParams);

            view.setLayoutParams(CloudUi.matchWrap());
        }

        /**
         * Sets every changeable part of the row from the account and its status line. update()
         * calls it on each render and each selection change.
         */
        void bind(Context context, CloudModel.Account account, CloudStatus.Line status, CloudService service) {
            name.setText(account.name);
            // The mark needs both the account's Plus flag and the service-wide Plus switch.
            plus.setVisibility(account.plus() && service.plusOn() ? View.VISIBLE : View.GONE);

            String sentence = CloudWords.state(context, status);
            state.setText(sentence);
            int tint;
            // OK and WARN share the bright color, and WARN also gets the warning mark below. ERROR
            // uses the flare color, and every other tone uses the muted one.
            switch (status.tone) {
                case OK: case WARN:
                tint = R.color.projects_bone_100; break;
                case ERROR: tint = R.color.projects_flare_400; break;
                default: tint = R.color.projects_ash_300; break;
            }
            state.setTextColor(CloudUi.color(context, tint));
            CloudUi.warnMark(state, status.tone == CloudStatus.Tone.WARN);
            glyph.setSignal(status.signal);

            /* Second line: pending approvals (Plus only), else unread messages for this
             * account, else the remaining time when it runs short. */
            int approvals = account.ai == null || !account.plus() || !service.plusOn()
                    ? 0 : account.ai.pendingApprovals;
            int messages = service.unread(account.id);
            String extraText = null;
            boolean care = false;

            // Order of precedence: approvals, then unread messages, then short remaining time, and
            // only the last is styled as needing care. Example: 2 approvals and 5 unread messages
            // show only the approvals line.
            if (approvals > 0) {
                extraText = context.getResources().getQuantityString(R.plurals.projects_cloud_home_approvals, approvals, approvals);
            } else if (messages > 0) {
                extraText = context.getResources().getQuantityString(R.plurals.projects_cloud_home_messages, messages, messages);
            } else if (CloudStatus.timeShort(account, service.nowMs())) {
                extraText = CloudWords.timeLeft(context, CloudStatus.timeLeft(account, service.nowMs()));
                care = true;
            }
            // The tag stores the last care flag, so color and font change only when it flips. A
            // new row has no tag, so its first bind always sets them.
            if (!Boolean.valueOf(care).equals(extra.getTag())) {
                extra.setTag(care);
                extra.setTextColor(CloudUi.color(context, care ? R.color.projects_bone_100 : R.color.projects_ash_300));
                extra.setTypeface(CloudUi.font(context, care ? R.font.figtree_semibold : R.font.figtree_regular));
            }
            extra.setText(extraText);
            extra.setVisibility(extraText == null ? View.GONE : View.VISIBLE);

            // The content description follows the visible text in order: name, Plus mark if shown,
            // state sentence, then the second line if any.
            StringBuilder said = new StringBuilder(account.name);
            if (plus.getVisibility() == View.VISIBLE) {
                said.append(", ").append(plus.getText());
            }
            said.append(", ").append(sentence);
            if (extraText != null) {
                said.append(", ").append(extraText);
            }
            /* the check is hidden from accessibility, so the selection state is
             announced as part of the row itself */
            boolean chose = mChosen.contains(account.id);
            // Check and caret swap on the mode alone; the check's image and tint are set only
            // while choosing.
            check.setVisibility(mChoosing ? View.VISIBLE : View.GONE);
            caret.setVisibility(mChoosing ? View.GONE : View.VISIBLE);
            if (mChoosing) {
                check.setImageResource(chose ? R.drawable.projects_ic_check_square_fill
                        : R.drawable.projects_ic_square);
                check.setImageTintList(ColorStateList.valueOf(CloudUi.color(context,
                        chose ? R.color.projects_bone_100 : R.color.projects_ash_400)));
                said.append(", ").append(context.getString(chose
                        ? R.string.projects_cloud_selected
                        : R.string.projects_feat_bulk_select));
            }
            // The row is activated only when selection mode is on and this account is chosen.
            view.setActivated(mChoosing && chose);
            view.setContentDescription(said);
        }
    }
}
