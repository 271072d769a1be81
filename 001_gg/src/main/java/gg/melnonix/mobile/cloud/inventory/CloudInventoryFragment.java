/*
 * Shows an account's live inventory, built from the state held by an InventoryController. render
 * works out which one of several bodies applies (loading, feature off, restart needed, version,
 * not running, service, or the live container) and rebuilds the content only when that changes;
 * within the live body, refresh repaints the views in place. Taps and long presses become InvPlan
 * steps, which the controller runs, and the controller reports back through the Host callbacks
 * changed, message, speak and liveState. The controller is created in started and stopped in
 * onPause, and every path checks for null. In choosing mode a tap returns the slot's details as a
 * fragment result and leaves the screen.
 */
package gg.melnonix.mobile.cloud.inventory;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.CloudModel;
import gg.melnonix.mobile.cloud.CloudProblem;
import gg.melnonix.mobile.cloud.CloudService;
import gg.melnonix.mobile.cloud.CloudStatus;
import gg.melnonix.mobile.cloud.items.ItemArt;
import gg.melnonix.mobile.cloud.items.ItemAtlases;
import gg.melnonix.mobile.cloud.ui.CloudScreen;
import gg.melnonix.mobile.cloud.ui.CloudSettingsFragment;
import gg.melnonix.mobile.cloud.ui.CloudUi;
import gg.melnonix.mobile.social.ui.BottomPanel;
import gg.melnonix.mobile.social.ui.SocialUi;
import gg.melnonix.mobile.ui.HapticMap;
import gg.melnonix.mobile.ui.Haptics;
import gg.melnonix.mobile.ui.PixelSprites;
import gg.melnonix.mobile.ui.Press;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shows the account's live inventory and lets the user move items, or pick a slot for another
 * screen.
 */
public final class CloudInventoryFragment extends CloudScreen implements InventoryController.Host {

    /**
     * Passed to SocialUi.open as the tag when pick opens this screen.
     */
    public static final String TAG = "ProjectsCloudInventoryFragment";

    /** Fragment-result keys, handed back to whoever called {@link #pick}. */
    public static final String PICKED_ACCOUNT = "acct";
    /**
     * Holds "win" for a slot in the open window and "inv" for any other area, as set in pickedAt.
     */
    public static final String PICKED_AREA = "area";
    /**
     * The index inside the picked area, stored with putInt.
     */
    public static final String PICKED_SLOT = "slot";
    /**
     * The wseq of the plan state at the moment of the tap, stored as a long.
     */
    public static final String PICKED_WSEQ = "wseq";
    public static final String PICKED_ID = "id";
    /**
     * The stack size of the picked item, stored with putInt.
     */
    public static final String PICKED_COUNT = "count";
    /**
     * Present only when the item has a name, and passed through InvText.cleanText first.
     */
    public static final String PICKED_NAME = "name";
    /**
     * Present only when the item's cmd is non-null. Read it with getInt.
     */
    public static final String PICKED_CMD = "cmd";
    /**
     * Present only when the item's model is non-null.
     */
    public static final String PICKED_MODEL = "model";

    /** Present when this screen is choosing a slot rather than managing the inventory. */
    static final String ARG_PICK = "gg.melnonix.mobile.cloud.inventory.PICK";

    /**
     * Opens the inventory in choosing mode for another screen.
     *
     * <p>The chosen slot comes back as a fragment result under {@code resultKey}, together with the
     * window sequence that was on screen.</p>
     */
    public static void pick(Fragment from, String accountId, String resultKey) {
        // Stores the result key in the fragment arguments, so pickKey can still find choosing mode
        // after the fragment is recreated.
        Bundle args = CloudScreen.args(accountId);
        args.putString(ARG_PICK, resultKey);
        SocialUi.open(from, CloudInventoryFragment.class, TAG, args);
    }

    /**
     * Null means managing mode. Any non-null value is both the choosing-mode flag and the key that
     * pickedAt delivers the result under.
     */
    private String pickKey() {
        Bundle b = getArguments();
        return b == null ? null : b.getString(ARG_PICK);
    }

    /** Transient notices clear after this long. */
    private static final long FLASH_MS = 3_500L;

    private ItemArt mArt = ItemArt.standIns();
    /**
     * Non-null only between started and onPause, so null means the screen is in the background or
     * had no account when it started.
     */
    private InventoryController mController;
    /**
     * Key of the body that is built now. An empty string never matches any shape, so clearing it
     * forces the next render to rebuild.
     */
    private String mShape = "";

    /**
     * These views belong to the live body only. build sets them back to null on every rebuild, and
     * refresh skips any that are null.
     */
    private InventoryView mView;
    private PixelLines.HandSlot mHand;
    private TextView mLine;
    private Button mAction;
    private LinearLayout mNotices;
    /**
     * Key that notices compares against to skip rebuilding. build empties it because it creates a
     * new, empty notices container.
     */
    private String mNoticeShown = "";

    /**
     * The open long-press sheet. onPause dismisses it, and the sheet's own close callback sets
     * this back to null.
     */
    private BottomPanel mSheet;

    /** Set after a successful turn-on, until the status stops reporting the setting as off. */
    private boolean mTurnedOn;
    /**
     * True while a turn-on or reconnect request is in flight. Buttons built during that time start
     * disabled, and repeat taps return early.
     */
    private boolean mBusy;

    /** Reason shown on the line after the last refusal, until {@link #FLASH_MS} passes. */
    private String mFlash;
    /** Last item art size requested, so the atlas is asked for once per size. */
    private int mArtPx;

    /**
     * Posted by flash. It clears the notice and repaints, so the line falls back to its standing
     * message.
     */
    private final Runnable mFlashEnd = () -> {
        mFlash = null;
        refresh();
    };

    @Override
    protected void created(View v) {
        mHeader.setTitle(getString(R.string.projects_feat_inventory));
    }

    @Override
    protected void started() {
        CloudModel.Account a = account();
        // Without an account no controller can be built, because the controller needs the account
        // id. Nothing starts until started runs again.
        if (a == null) return;
        mHeader.setCaption(a.name);
        // Keeps one controller per visible period. onPause sets this to null, so coming back from
        // the background builds and starts a new one.
        if (mController == null) {
            mController = new InventoryController(mService, a.id, lang(), this);
            mController.start();
        }
        // Renders at once, so a screen shown again gets the right body before the controller's
        // first callback.
        render();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop the controller while the screen is in the background.
        if (mController != null) mController.stop();
        // Dropping the controller makes shape report loading, and lets started create a fresh
        // controller when the screen returns.
        mController = null;
        BottomPanel sheet = mSheet;
        if (sheet != null) sheet.dismiss();
        View v = getView();
        // Cancels the pending flash end. Its callback would otherwise run later and call refresh
        // against views from the paused screen.
        if (v != null) v.removeCallbacks(mFlashEnd);
        // Forces the next render to rebuild the body, since the old views were wired to the
        // controller that was just stopped.
        mShape = "";
    }

    @Override
    protected void render() {
        CloudModel.Account a = account();
        LinearLayout c = mContent;
        if (c == null) return;
        if (a == null) {
            // Compares with the current shape first, so repeated renders while loading don't
            // remove and re-add the spinner.
            if (!"loading".equals(mShape)) {
                mShape = "loading";
                c.removeAllViews();
                c.addView(CloudUi.loading(ctx()));
            }
            return;
        }

        mHeader.setCaption(a.name);

        String shape = shape(a);
        // Rebuilding only when the shape changes keeps the views and their layout listener across
        // renders. While the shape stays "ok", only refresh repaints.
        if (!shape.equals(mShape)) {
            mShape = shape;
            build(a, shape);
        }
        // Runs on every render, because notices compares its own key and returns early when
        // nothing changed.
        notices(a);
        // Only the live body has views for refresh to paint. Other shapes show static content.
        if ("ok".equals(shape)) refresh();
    }

    /** Which of the mutually exclusive bodies we are in &mdash; content is rebuilt only when this changes. */
    private String shape(CloudModel.Account a) {
        // When the account doesn't offer the feature, the service body is shown whatever the
        // controller reports.
        if (!a.features.inventory()) return "service";

        InventoryController c = mController;
        // Shows loading while paused or before started has built the controller.
        if (c == null) return "loading";

        InvFrames.Status status = c.status();
        if (status == null) {
            // No status yet: after a turn-on outside a game, a reconnect is needed.
            return !CloudStatus.inGame(a) && mTurnedOn ? "restart" : "loading";
        }
        // A refusal with no reason falls back to "service", which build shows through its default
        // branch. For example, after a turn-on with reason "setting", the shape becomes "restart".
        if (!status.ok()) {
            String reason = status.reason != null ? status.reason : "service";
            // After turning the setting on, a lingering refusal means the session must restart.
            return mTurnedOn && "setting".equals(reason) ? "restart" : reason;
        }
        // A good status still shows loading until the controller reports that it is ready.
        return c.ready() ? "ok" : "loading";
    }

    private void build(CloudModel.Account a, String shape) {
        LinearLayout c = clear();
        if (c == null) return;
        Context ctx = ctx();

        // Old views are dropped first, so refresh and the callbacks can't write into detached
        // views when the new shape builds none of them.
        mView = null;
        mHand = null;
        mLine = null;
        mAction = null;
        // The new notices container is empty, so the next notices call has to fill it even if its
        // key is unchanged.
        mNoticeShown = "";

        // Every body gets the notices container at the top, so maintenance and link notices show
        // whatever the shape.
        mNotices = new LinearLayout(ctx);
        mNotices.setOrientation(LinearLayout.VERTICAL);
        c.addView(mNotices, CloudUi.matchWrap());

        // Any reason not listed here, "service" included, gets the generic service body from the
        // default branch.
        switch (shape) {
            case "loading":
                c.addView(CloudUi.loading(ctx));
                break;
            case "ok":
                build(ctx, a, c);
                break;
            case "version":
                c.addView(CloudUi.empty(ctx, PixelSprites.Sprite.INVENTORY, getString(R.string.projects_feat_inv_version)));
                break;
            case "not_running":
                c.addView(CloudUi.empty(ctx, PixelSprites.Sprite.INVENTORY, getString(R.string.projects_feat_inv_not_running)));
                break;
            case "setting": {
                LinearLayout box = CloudUi.empty(ctx, PixelSprites.Sprite.INVENTORY, getString(R.string.projects_feat_inv_off));
                Button on = CloudUi.button(ctx, getString(R.string.projects_feat_inv_turn_on), true, this::turnOn);
                // When built during a request, the button starts disabled. turnOn clears mShape
                // when the request finishes, so the body is rebuilt with the button enabled.
                on.setEnabled(!mBusy);
                box.addView(centered(ctx, on));
                c.addView(box);
                break;
            }
            case "restart": {
                LinearLayout box = CloudUi.empty(ctx, PixelSprites.Sprite.INVENTORY, getString(R.string.projects_feat_inv_restart));
                // Offer a reconnect only when one can be started.
                if (CloudStatus.inGame(a) || "connecting".equals(a.live.state) || "waiting".equals(a.live.state)) {
                    Button restart = CloudUi.button(ctx, getString(R.string.projects_feat_inv_reconnect_now),
                            false, this::reconnect);
                    restart.setEnabled(!mBusy);
                    box.addView(centered(ctx, restart));
                }
                c.addView(box);
                break;
            }
            default:
                c.addView(CloudUi.empty(ctx, PixelSprites.Sprite.INVENTORY, getString(R.string.projects_feat_inv_service)));
                break;
        }
    }

    /** The controlling body: the container view, the hand slot, the status line and its action. */
    private void build(Context ctx, CloudModel.Account a, LinearLayout c) {
        InventoryView view = new InventoryView(ctx);
        // The view asks label for the spoken description of each slot.
        view.setLabels(this::label);
        view.setListener(new InventoryView.Listener() {
            @Override public void tap(InvLayout.Spot spot) {
                onTap(spot);
            }

            @Override public void longPress(InvLayout.Spot spot) {
                onLongPress(spot);
            }
        });
        LinearLayout.LayoutParams vp = CloudUi.matchWrap();
        vp.topMargin = CloudUi.dp(ctx, 6);
        int bleed = CloudUi.dp(ctx, 8);
        // Negative side margins let the container spread 8dp into the page padding on each side.
        vp.leftMargin = -bleed;
        vp.rightMargin = -bleed;
        // The container bleeds into the page padding, so the page must not clip it.
        c.setClipToPadding(false);
        // Added right after the notices container, so notices stay above the container.
        c.addView(view, vp);
        mView = view;
        view.setArt(mArt);

        // Below the container: the hand slot, the status line and its action button.
        LinearLayout bottom = new LinearLayout(ctx);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setGravity(android.view.Gravity.CENTER_VERTICAL);
        bottom.setMinimumHeight(CloudUi.dp(ctx, 56));

        // Hidden by refresh whenever nothing is held or the screen is in choosing mode.
        PixelLines.HandSlot hand = new PixelLines.HandSlot(ctx);
        // Tapping the hand slot puts the held stack back.
        hand.setOnClickListener(this::putBack);
        Press.attach(hand, Press.Style.ICON);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hp.setMarginEnd(CloudUi.dp(ctx, 12));
        bottom.addView(hand, hp);
        mHand = hand;

        TextView line = CloudUi.text(ctx, "", 14, R.color.projects_ash_300, false);
        line.setLineSpacing(0, 1.15f);
        // Changes to the line are announced to accessibility services.
        line.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        bottom.addView(line, CloudUi.weight(1f));
        mLine = line;

        // Starts with empty text. refresh sets its label and visibility, and a tap runs
        // lineAction.
        Button act = CloudUi.textButton(ctx, "", this::lineAction);
        bottom.addView(act, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mAction = act;
        LinearLayout.LayoutParams bp = CloudUi.matchWrap();
        bp.topMargin = CloudUi.dp(ctx, 4);
        c.addView(bottom, bp);

        TextView note = CloudUi.note(ctx, getString(R.string.projects_feat_inv_private));
        // Removes the note's side padding, so only the margins that align sets decide its inset.
        note.setPaddingRelative(0, note.getPaddingTop(), 0, note.getPaddingBottom());
        c.addView(note, CloudUi.matchWrap());

        // Holds the negative bleed in pixels, so the inset below is the bleed plus the view's
        // edge. For example, a margin of -24 px and an edge of 40 px inset both rows by 16 px.
        int sideMargin = vp.leftMargin;
        view.addOnLayoutChangeListener((v, l, t, rt, b, ol, ot, or, o) -> {
            // Once the container is laid out, inset the bottom row and the note to its edge.
            int pad = sideMargin + view.edge();
            align(bottom, pad);
            align(note, pad);
        });
    }

    /**
     * Insets a row on both sides.
     *
     * <p>Only on change: setting params from a layout-change listener triggers another layout.</p>
     */
    private static void align(View row, int edge) {
        ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) row.getLayoutParams();
        if (mp.getMarginStart() == edge && mp.getMarginEnd() == edge) return;
        mp.setMarginStart(edge);
        mp.setMarginEnd(edge);
        row.setLayoutParams(mp);
    }

    private static View centered(Context ctx, View child) {
        // Wraps the view in a full-width frame so it centres horizontally.
        FrameLayout frame = new FrameLayout(ctx);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        lp.topMargin = CloudUi.dp(ctx, 18);
        frame.addView(child, lp);
        frame.setLayoutParams(CloudUi.matchWrap());
        return frame;
    }

    /** Shows maintenance and link notices above the body, rebuilding them only when they change. */
    private void notices(CloudModel.Account a) {
        LinearLayout n = mNotices;
        InventoryController c = mController;
        // Returns before build has created the container, for example while started is still
        // running on a screen whose content isn't built yet.
        if (n == null) return;

        // The key records which notices are showing. It stays empty, and no notice is added, when
        // there is a host and no bad live state.
        String key = "";
        int msg = 0;
        int icon = R.color.projects_gold_300;
        // A missing host comes before any live-state notice and gets a muted grey icon instead of
        // gold.
        if (a.host == null) {
            key = "nohost";
            msg = R.string.projects_cloud_console_no_host;
            icon = R.color.projects_ash_300;
        } else if (c != null) {
            CloudService.Live live = c.liveState();
            // An offline host wins over the other live states. Live states not listed here add no
            // notice.
            if (!c.hostOnline() || live == CloudService.Live.HOST_OFFLINE) {
                key = "host";
                msg = R.string.projects_cloud_console_host_offline;
            } else if (live == CloudService.Live.LOST) {
                key = "lost";
                msg = R.string.projects_cloud_console_link_lost;
            } else if (live == CloudService.Live.REPLACED) {
                key = "replaced";
                msg = R.string.projects_cloud_console_replaced;
            } else if (live == CloudService.Live.SIGNED_OUT) {
                key = "ended";
                msg = R.string.projects_cloud_console_ended;
            }
        }

        CloudModel.Offer offer = mService.offer();
        // Appends the paused flag, so for example a lost link during maintenance gives
        // "lost|paused", and turning maintenance on or off rebuilds the notices.
        if (offer != null && offer.paused()) key += "|paused";
        if (key.equals(mNoticeShown)) return;
        mNoticeShown = key;

        n.removeAllViews();
        Context ctx = ctx();

        if (offer != null && offer.paused()) {
            // Uses the generic maintenance text when the offer has no message, or an empty one,
            // for the current language.
            String m = offer.maintenance != null ? offer.maintenance.in(lang()) : null;
            n.addView(CloudUi.notice(ctx, R.drawable.projects_ic_clock, R.color.projects_gold_300,
                    TextUtils.isEmpty(m) ? getString(R.string.projects_cloud_maintenance) : m));
        }
        if (msg != 0) {
            n.addView(CloudUi.notice(ctx, R.drawable.projects_ic_warning_circle, icon, getString(msg)));
        }
        // A replaced link can be reopened from here.
        if ("replaced".equals(key) || key.startsWith("replaced")) {
            Button reopen = CloudUi.textButton(ctx, getString(R.string.projects_cloud_console_reopen), v -> {
                // Asks the service to reopen this account's link. The notices update through later
                // liveState callbacks.
                mService.reopen(a.id);
                Haptics.tick(v);
            });
            n.addView(reopen, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /** Paints the container, the hand slot, the line and its action from the controller's current state. */
    private void refresh() {
        InventoryController c = mController;
        InventoryView view = mView;
        CloudModel.Account a = account();
        // Paints nothing until the live body exists and the controller and account are both
        // present.
        if (c == null || view == null || a == null) return;

        // Passed to shown to be filled in, and read below for the "cursor" entry that marks the
        // held stack as waiting.
        Set<String> waiting = new LinkedHashSet<>();
        InvRules.State state = c.shown(waiting);
        InvLayout.Screen screen = c.screen();

        // An empty window title falls back to the generic menu title.
        String wt = c.windowTitle();
        // A null title is kept null here and replaced by the equipment title in the call below.
        if (wt != null && wt.isEmpty()) wt = getString(R.string.projects_feat_inv_menu);

        view.setInteractive(true);
        // A null window title shows the equipment title instead, and the inventory title is passed
        // as the second label.
        view.show(screen, state, c.window(), waiting,
                wt != null ? wt : getString(R.string.projects_feat_inv_equipment),
                getString(R.string.projects_feat_inventory));

        // Item art is sized to the view's scale, known only after layout; retry once the view has a width.
        int px = Math.max(1, view.scale()) * 16;
        // Asks the atlas again only when the size changes and the view has been measured. mArtPx
        // is set first, so one size is asked for only once.
        if (px != mArtPx && view.getWidth() > 0) {
            mArtPx = px;
            // The returned art is used straight away. The callback installs a later set only if
            // the screen is still alive, then repaints.
            mArt = ItemAtlases.art(ctx(), a.version, px, el -> {
                if (!alive()) return;
                mArt = el;
                InventoryView v2 = mView;
                if (v2 != null) v2.setArt(el);
                refresh();
            });
            view.setArt(mArt);
        } else if (view.getWidth() == 0) {
            // The width is zero before layout, so refresh is posted to the view's queue to try
            // again. When the width is non-zero and the size is unchanged, nothing is requested.
            view.post(this::refresh);
        }

        // The hand slot shows the held stack, except in choosing mode.
        boolean has = state.cursor != null && pickKey() == null;
        PixelLines.HandSlot hand = mHand;
        if (hand != null) {
            hand.setVisibility(has ? View.VISIBLE : View.GONE);
            if (has) {
                // The waiting set decides whether the held stack is drawn as waiting.
                hand.show(state.cursor, mArt, Math.max(1, view.scale()), waiting.contains("cursor"));
                hand.setContentDescription(getString(R.string.projects_feat_inv_hand, InvText.speech(state.cursor, lang(), words())));
            }
        }

        InvFrames.Status status = c.status();
        String msgText = null;
        int msgColor = R.color.projects_ash_300;
        String actText = null;

        if (mFlash != null) {
            // A recent refusal takes the line over the standing messages.
            msgText = flashText(mFlash);
            msgColor = R.color.projects_bone_100;
        } else if (has) {
            msgText = getString(R.string.projects_feat_inv_carry);
        } else if (status != null && status.tradeLock()) {
            msgText = getString(R.string.projects_feat_inv_trade);
        } else if (pickKey() != null) {
            msgText = getString(R.string.projects_feat_inv_pick_hint);
        } else if (!c.movesAllowed()) {
            msgText = getString(R.string.projects_feat_inv_view_only);
        }

        // Close is offered only when a window is open (wseq non-zero), moves are allowed, the
        // screen isn't choosing and no trade lock is in force.
        if (has) {
            // Put back while holding; otherwise offer to close an open window when moves are allowed.
            actText = getString(R.string.projects_feat_inv_put_back);
        } else if (c.wseq() != 0 && c.movesAllowed() && pickKey() == null && (status == null || !status.tradeLock())) {
            actText = getString(R.string.projects_feat_inv_close_menu);
        }

        TextView line = mLine;
        if (line != null) {
            // An empty string clears the line when no message applies.
            line.setText(msgText != null ? msgText : "");
            line.setTextColor(CloudUi.color(ctx(), msgColor));
        }
        Button act = mAction;
        if (act != null) {
            act.setText(actText != null ? actText : "");
            // Invisible rather than gone, so the row keeps its layout.
            act.setVisibility(actText != null ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /** Line text for a refusal reason. */
    private String flashText(String reason) {
        // Any reason not listed here shows the generic refused text.
        switch (reason) {
            case "tradeLocked": return getString(R.string.projects_feat_inv_trade);
            case "viewOnly": return getString(R.string.projects_feat_inv_view_only);
            case "notRunning": return getString(R.string.projects_feat_inv_not_running);
            case "off": return getString(R.string.projects_feat_inv_off);
            case "slowDown": return getString(R.string.projects_feat_inv_slow);
            case "unreachable": return getString(R.string.projects_feat_inv_unreachable);
            default: return getString(R.string.projects_feat_inv_refused);
        }
    }

    /**
     * A move needs a controller that allows moves and an ok status without a trade lock. A missing
     * status counts as not allowed.
     */
    private boolean canMove() {
        InventoryController c = mController;
        if (c == null || !c.movesAllowed()) return false;
        InvFrames.Status s = c.status();
        return s != null && s.ok() && !s.tradeLock();
    }

    /** Marks the spot as locked, vibrates, and shows the reason on the line. */
    private void refuse(InvLayout.Spot spot, String reason) {
        InventoryView v = mView;
        if (v != null) {
            // The lock mark goes on the slot named by the spot's key.
            v.showLock(spot.key());
            Haptics.reject(v);
        }
        flash(reason);
    }

    /** A tap picks the slot in choosing mode, otherwise clicks it. */
    private void onTap(InvLayout.Spot spot) {
        InventoryController c = mController;
        if (c == null || mView == null) return;
        // Both choosing and clicking below read this same plan state.
        InvPlan.State state = c.planState();

        String resultKey = pickKey();
        // In choosing mode the slot's usability and the move rules are not checked. Only a filled
        // slot counts.
        if (resultKey != null) {
            // Only a filled slot can be picked.
            InvItem item = state.at(spot);
            if (item != null) pickedAt(spot, item, state.wseq, resultKey);
            return;
        }

        // Ignore unusable slots, and empty slots while nothing is in hand.
        if (!InvLayout.slotUsable(state.screen, spot)) return;
        // An empty slot matters only as a place to put the held stack, so with an empty hand the
        // tap is ignored without any feedback.
        if (state.at(spot) == null && state.inv.cursor == null) return;

        if (!canMove()) {
            InvFrames.Status s = c.status();
            // Names a trade lock when there is one, and otherwise reports view-only.
            refuse(spot, s != null && s.tradeLock() ? "tradeLocked" : "viewOnly");
            return;
        }
        // A null step sends nothing and gives no feedback.
        InvPlan.Step step = InvPlan.click(state, spot, 0);
        if (step != null) {
            // Press feedback only when the controller accepts the step. Otherwise the device gives
            // a reject buzz.
            boolean sent = c.run(step);
            InventoryView v = mView;
            if (sent) {
                Haptics.perform(v, HapticMap.Kind.PRESS);
            } else {
                Haptics.reject(v);
            }
        }
    }

    /** A long press opens the sheet of actions for the slot. */
    private void onLongPress(InvLayout.Spot spot) {
        InventoryController c = mController;
        // Long presses do nothing in choosing mode.
        if (c == null || mView == null || pickKey() != null) return;
        InvPlan.State state = c.planState();

        if (!canMove()) {
            // A refusal is shown only for filled slots, so a long press on an empty slot stays
            // silent.
            if (state.at(spot) != null) {
                InvFrames.Status s = c.status();
                refuse(spot, s != null && s.tradeLock() ? "tradeLocked" : "viewOnly");
            }
            return;
        }
        List<InvPlan.Row> rows = InvPlan.rows(state, spot, true, false);
        // No sheet and no haptic when the plan offers no actions for this slot.
        if (rows.isEmpty()) return;
        Haptics.perform(mView, HapticMap.Kind.LONG_PRESS);
        // Highlights the slot while the sheet is open. The sheet's close callback clears it.
        mView.setLit(spot.key());
        sheet(spot, state.at(spot), rows);
    }

    private void sheet(InvLayout.Spot spot, InvItem item, List<InvPlan.Row> rows) {
        Context ctx = ctx();

        LinearLayout column = new LinearLayout(ctx);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(0, 0, 0, CloudUi.dp(ctx, 12));

        // The item's tooltip heads the sheet.
        if (item != null) {
            // The view's scale when known, otherwise one derived from the display density.
            int gui = mView != null && mView.scale() > 1 ? mView.scale()
                    : Math.max(2, Math.round(ctx.getResources().getDisplayMetrics().density * 1.5f));
            PixelLines.Tooltip tip = new PixelLines.Tooltip(ctx, gui);
            tip.setLines(InvText.tooltip(item, lang(), words()));
            int pad = CloudUi.dp(ctx, 24);
            tip.setPadding(pad, CloudUi.dp(ctx, 4), pad, CloudUi.dp(ctx, 12));
            tip.setContentDescription(InvText.speech(item, lang(), words()));
            column.addView(tip, CloudUi.matchWrap());

            View rule = new View(ctx);
            rule.setBackgroundColor(CloudUi.color(ctx, R.color.projects_obsidian_700));
            column.addView(rule, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, CloudUi.dp(ctx, 1))));
        }

        // A one-element holder lets the row listeners dismiss the panel, even though the panel is
        // only created after the rows.
        BottomPanel[] self = new BottomPanel[1];
        for (InvPlan.Row r : rows) {
            // Rows marked apart get an inset divider above them.
            if (r.apart) {
                View div = new View(ctx);
                div.setBackgroundColor(CloudUi.color(ctx, R.color.projects_obsidian_700));
                LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, CloudUi.dp(ctx, 1)));
                dp.topMargin = CloudUi.dp(ctx, 4);
                dp.bottomMargin = CloudUi.dp(ctx, 4);
                dp.setMarginStart(CloudUi.dp(ctx, 24));
                column.addView(div, dp);
            }
            TextView row = CloudUi.text(ctx, word(r.word), 16,
                    r.danger ? R.color.projects_flare_400 : R.color.projects_bone_100, false);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            row.setMinHeight(CloudUi.dp(ctx, 52));
            row.setPadding(CloudUi.dp(ctx, 24), 0, CloudUi.dp(ctx, 24), 0);
            row.setBackgroundResource(R.drawable.projects_row_ripple);
            row.setClickable(true);
            row.setFocusable(true);
            Press.attach(row, Press.Style.ROW);
            // Each row plans against the current state when tapped.
            row.setOnClickListener(v -> {
                InventoryController c2 = mController;
                // Dismisses first, so the sheet closes even when no step is planned or the
                // controller is gone.
                if (self[0] != null) self[0].dismiss();
                if (c2 == null) return;
                InvPlan.Step s = r.planner.plan(c2.planState());
                if (s == null) return;
                boolean sent = c2.run(s);
                InventoryView v2 = mView;
                if (sent) {
                    Haptics.perform(v2, HapticMap.Kind.PRESS);
                } else {
                    Haptics.reject(v2);
                }
            });
            column.addView(row, CloudUi.matchWrap());
        }

        ScrollView scroll = new ScrollView(ctx);
        scroll.addView(column, new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The close callback runs however the panel closes, so the highlight and mSheet are always
        // cleared.
        BottomPanel panel = BottomPanel.of(ctx, scroll, 0.80f).onClosed(() -> {
            // The highlight leaves with the sheet.
            if (mView != null) mView.setLit(null);
            mSheet = null;
        });
        self[0] = panel;
        mSheet = panel;
        panel.show();
    }

    /** Label for a planned action. */
    private String word(String key) {
        switch (key) {
            case "take": return getString(R.string.projects_feat_inv_take);
            case "place": return getString(R.string.projects_feat_inv_place);
            case "swap": return getString(R.string.projects_feat_inv_swap);
            case "click": return getString(R.string.projects_feat_inv_click);
            case "takeHalf": return getString(R.string.projects_feat_inv_take_half);
            case "drop": return getString(R.string.projects_feat_inv_drop);
            case "dropStack": return getString(R.string.projects_feat_inv_drop_stack);
            case "dropOne": return getString(R.string.projects_feat_inv_drop_one);
            case "putBack": return getString(R.string.projects_feat_inv_put_back);
            case "placeOne": return getString(R.string.projects_feat_inv_place_one);
            case "rightClick": return getString(R.string.projects_feat_inv_right_click);
            case "shiftClick": return getString(R.string.projects_feat_inv_shift_click);
            case "toInventory": return getString(R.string.projects_feat_inv_to_inventory);
            case "toHotbar": return getString(R.string.projects_feat_inv_to_hotbar);
            case "toOffhand": return getString(R.string.projects_feat_inv_to_offhand);
            case "putOn": return getString(R.string.projects_feat_inv_put_on);
            case "use": return getString(R.string.projects_feat_inv_use);
            case "hold": return getString(R.string.projects_feat_inv_hold);
            default: return getString(R.string.projects_feat_inv_drop);
        }
    }

    /** Puts the held stack back. */
    private void putBack(View v) {
        InventoryController c = mController;
        if (c == null) return;
        // A null step, for example with nothing held, does nothing and gives no feedback.
        InvPlan.Step s = InvPlan.putBack(c.planState());
        if (s == null) return;
        if (c.run(s)) {
            Haptics.perform(v, HapticMap.Kind.PRESS);
        } else {
            Haptics.reject(v);
        }
    }

    /** Puts the held stack back first; with an empty hand, closes the open window. */
    private void lineAction(View v) {
        InventoryController c = mController;
        if (c == null) return;
        InvPlan.State state = c.planState();
        // Putting back comes first, matching the label refresh shows while a stack is held.
        if (state.inv.cursor != null) {
            putBack(v);
            return;
        }
        InvPlan.Step s = InvPlan.close(state);
        // A close that isn't planned or isn't sent gives no feedback, unlike the other actions.
        if (s != null && c.run(s)) Haptics.perform(v, HapticMap.Kind.PRESS);
    }

    /** Delivers the facts of the chosen slot to whoever called, and ends this screen. */
    private void pickedAt(InvLayout.Spot spot, InvItem item, long wseq, String resultKey) {
        CloudModel.Account a = account();
        if (a == null) return;
        Bundle b = new Bundle();
        b.putString(PICKED_ACCOUNT, a.id);
        // Any area other than WIN is reported as "inv".
        b.putString(PICKED_AREA, spot.area == InvLayout.Area.WIN ? "win" : "inv");
        b.putInt(PICKED_SLOT, spot.slot);
        b.putLong(PICKED_WSEQ, wseq);
        b.putString(PICKED_ID, item.id);
        b.putInt(PICKED_COUNT, item.count);
        if (item.name != null) b.putString(PICKED_NAME, InvText.cleanText(item.name));
        if (item.cmd != null) b.putInt(PICKED_CMD, item.cmd);
        if (item.model != null) b.putString(PICKED_MODEL, item.model);
        if (mView != null) Haptics.confirm(mView);
        // Sets the result on the parent fragment manager under the caller's key, then leaveNow
        // closes this screen.
        getParentFragmentManager().setFragmentResult(resultKey, b);
        leaveNow();
    }

    private void turnOn(View v) {
        CloudModel.Account a = account();
        if (a == null || mBusy) return;
        mBusy = true;
        // Clearing mShape before render rebuilds the setting body, so its button shows as disabled
        // while the request runs.
        mShape = "";
        render();
        mService.setInventory(a.id, true, new CloudService.Result<CloudService.SaveOutcome>() {
            @Override public void ok(CloudService.SaveOutcome outcome) {
                // mBusy is cleared before the alive check, so it never stays set once the request
                // ends.
                mBusy = false;
                if (!alive()) return;
                // A null saved value means the change was refused. The issues are passed to the
                // settings screen to mark the refused fields.
                if (outcome.saved != null) {
                    Haptics.confirm(v);
                    // Lets shape read a lingering "setting" refusal as "restart". changed clears
                    // this flag as soon as the status gives any other reason.
                    mTurnedOn = true;
                } else {
                    Haptics.reject(v);
                    // Open the settings with the refused fields marked.
                    SocialUi.toastLong(ctx(), getString(R.string.projects_feat_inv_fix_settings));
                    open(CloudSettingsFragment.class,
                            CloudSettingsFragment.marked(a.id, outcome.issues));
                }
                // Rebuilds from scratch, so the result shows even when the shape is unchanged.
                mShape = "";
                render();
            }

            @Override public void failed(CloudProblem problem) {
                mBusy = false;
                if (!alive()) return;
                problem(problem, v);
                mShape = "";
                render();
            }
        });
    }

    private void reconnect(View v) {
        CloudModel.Account a = account();
        if (a == null || mBusy) return;
        // Same busy and rebuild pattern as turnOn, which disables the reconnect button while the
        // restart runs.
        mBusy = true;
        mShape = "";
        render();
        mService.restart(a.id, new CloudService.Result<CloudModel.Account>() {
            @Override public void ok(CloudModel.Account refreshed) {
                mBusy = false;
                if (!alive()) return;
                Haptics.confirm(v);
                // The toast uses the name from the refreshed account the service returns.
                toast(getString(R.string.projects_cloud_reconnecting, refreshed.name));
                mShape = "";
                render();
            }

            @Override public void failed(CloudProblem problem) {
                mBusy = false;
                if (!alive()) return;
                problem(problem, v);
                mShape = "";
                render();
            }
        });
    }

    // ---- Host --------------------------------------------------------------------------------------

    @Override public void changed() {
        // Callbacks that arrive after the screen has gone are ignored.
        if (!alive()) return;
        // Any status other than the setting refusal ends the wait after a turn-on.
        InventoryController c = mController;
        // For example, a status whose reason is "version" clears the flag. A null status, or one
        // that is still "setting", leaves it set.
        if (c != null && c.status() != null && !"setting".equals(c.status().reason)) {
            mTurnedOn = false;
        }
        render();
    }

    @Override public void message(String reason) {
        if (!alive()) return;
        // Slow-down notices are shown without a vibration. Other reasons buzz when the view
        // exists.
        if (mView != null && !"slowDown".equals(reason)) Haptics.reject(mView);
        flash(reason);
    }

    /** Holds a notice on the line for a while, repainting when it runs out. */
    private void flash(String reason) {
        // A new reason replaces the old one and restarts the timer, so each notice stays for the
        // full FLASH_MS.
        mFlash = reason;
        View v = getView();
        if (v != null) {
            v.removeCallbacks(mFlashEnd);
            v.postDelayed(mFlashEnd, FLASH_MS);
        }
        refresh();
    }

    @Override public void speak(String appliedKey, String label) {
        // Announcements go through the view, so nothing is spoken before the live body is built.
        if (mView == null) return;
        int res;
        switch (appliedKey) {
            case "placed": res = R.string.projects_feat_inv_placed; break;
            case "dropped": res = R.string.projects_feat_inv_dropped; break;
            case "pickedUp": res = R.string.projects_feat_inv_picked_up; break;
            case "used": res = R.string.projects_feat_inv_used; break;
            case "held": res = R.string.projects_feat_inv_held_now; break;
            case "moved": res = R.string.projects_feat_inv_moved; break;
            case "swapped": res = R.string.projects_feat_inv_swapped; break;
            // Any other key is announced as a put-back.
            default: res = R.string.projects_feat_inv_put_back_done; break;
        }
        mView.announceForAccessibility(getString(res, label));
    }

    /**
     * Only the notices depend on the live state, so this refreshes them and leaves the body to
     * changed.
     */
    @Override public void liveState(CloudService.Live state, boolean probing) {
        if (!alive()) return;
        CloudModel.Account a = account();
        if (a != null) notices(a);
    }

    // ---- Words -------------------------------------------------------------------------------------

    private InvText.Words mWords;

    /** Localised phrases used by the tooltip and speech text (see {@link InvText.Words}). */
    InvText.Words words() {
        // Built once and cached. Its phrases read from the context captured when it was first
        // built.
        InvText.Words w = mWords;
        if (w != null) return w;
        Context ctx = ctx();
        w = new InvText.Words() {
            @Override public String durability(int remaining, int max) {
                return ctx.getString(R.string.projects_feat_inv_durability, remaining, max);
            }

            @Override public String insideStack(String name, int count) {
                return ctx.getString(R.string.projects_feat_inv_inside, name, count);
            }

            @Override public String insideMore(int hidden) {
                return ctx.getString(R.string.projects_feat_inv_inside_more, hidden);
            }

            @Override public String insideMoreUnknown() {
                return ctx.getString(R.string.projects_feat_inv_inside_unknown);
            }

            @Override public String partial() {
                return ctx.getString(R.string.projects_feat_inv_partial);
            }

            @Override public String count(int count) {
                return ctx.getString(R.string.projects_feat_inv_count, count);
            }

            @Override public String durabilityPercent(int percent) {
                return ctx.getString(R.string.projects_feat_inv_durability_pct, percent);
            }

            @Override public String enchanted() {
                return ctx.getString(R.string.projects_feat_inv_enchanted);
            }
        };
        mWords = w;
        return w;
    }

    private String label(InvLayout.Spot spot, InvItem item, boolean taken, boolean waiting) {
        StringBuilder s = new StringBuilder(item == null
                ? getString(R.string.projects_feat_inv_empty)
                : InvText.speech(item, lang(), words()));

        // Zero means no equipment area is added to the description.
        int area = 0;
        switch (spot.kind) {
            case HEAD:
                area = R.string.projects_feat_inv_head;
                break;
            case CHEST:
                area = R.string.projects_feat_inv_chest;
                break;
            case LEGS:
                area = R.string.projects_feat_inv_legs;
                break;
            case FEET:
                area = R.string.projects_feat_inv_feet;
                break;
            case OFFHAND:
                area = R.string.projects_feat_inv_offhand;
                break;
            default:
                break;
        }
        if (area != 0) s.append(", ").append(getString(area));
        // Hotbar slots are numbered by their slot index minus 35, so slot 36 is read as hotbar 1.
        if (spot.kind == InvLayout.Kind.HOTBAR) {
            s.append(", ").append(getString(R.string.projects_feat_inv_hotbar, spot.slot - 35));
        }
        // Adds "held" when the slot's stack is taken and "waiting" while a change is pending, each
        // after a comma.
        if (taken) s.append(", ").append(getString(R.string.projects_feat_inv_held));
        if (waiting) s.append(", ").append(getString(R.string.projects_feat_inv_waiting));
        return s.toString();
    }

    /** The open window's items, or null without a controller. */
    Map<Integer, InvItem> windowItems() {
        // Returns null while there is no controller, for example when the screen is in the
        // background.
        InventoryController c = mController;
        return c == null ? null : c.window();
    }
}
