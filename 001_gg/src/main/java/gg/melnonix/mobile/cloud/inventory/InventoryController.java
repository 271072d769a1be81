/*
 * Connects one account's CloudService live session to an InvQueue and the UI Host. start opens the
 * watch once, and this object then receives status, inventory, window and live-state callbacks,
 * keeping the latest inventory as mTruth and the open container as mWin keyed by slot; each
 * inventory or window frame notifies the queue first and the host second. The queue's moves go out
 * through the live handle, or fail with host_offline when there is no handle, and its timers run
 * on the main Handler. shown and planState lay the queue's pending moves over the last inventory,
 * and stop disposes the queue and closes the handle.
 */
package gg.melnonix.mobile.cloud.inventory;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import gg.melnonix.mobile.cloud.CloudModel;
import gg.melnonix.mobile.cloud.CloudService;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Android lifecycle adapter around pure inventory protocol and queue objects.
 */
public final class InventoryController
    implements CloudService.InventoryListener, CloudService.LiveListener {

    /** UI callbacks. */
    public interface Host {
        void changed();
        void liveState(CloudService.Live state, boolean hostOnline);
        void message(String text);
        void speak(String text, String lang);
    }

    /**
     * One main-thread Handler serves both queue timers and the deferred host_offline answers.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final CloudService mService;
    private final String mAcct;
    private final String mLang;
    private final Host mHost;
    private final InvQueue mQueue;

    private CloudService.LiveHandle mLive;
    private boolean mStarted;
    private InvFrames.Status mStatus;
    private InvRules.State mTruth;
    /**
     * Slot number to item for the open window; empty when no window is open.
     */
    private Map<Integer, InvItem> mWin = Collections.emptyMap();
    /**
     * Zero means no window is known; a close frame compares against this.
     */
    private long mWseq;
    private String mWinType;
    private String mWinTitle = "";
    private int mWinSize;
    /**
     * Set through the queue's origin hook and cleared whenever an inventory frame shows no cursor
     * item.
     */
    private String mCursorOrigin;
    private CloudService.Live mLiveState = CloudService.Live.CONNECTING;
    private boolean mHostOnline = true;

    public InventoryController(CloudService service, String acct,
                               String lang, Host host) {
        mService = service;
        mAcct = acct;
        mLang = lang;
        mHost = host;
        mQueue = new InvQueue(new InvQueue.Hooks() {
            @Override public void send(InvOp op,
                                        final InvQueue.Answer answer) {
                final CloudService.LiveHandle live = mLive;
                // The failure is posted rather than answered inline, so the queue receives it
                // after send has returned.
                if (live == null) {
                    MAIN.post(new Runnable() {
                        @Override public void run() {
                            answer.answered(InvFrames.Error.of("host_offline"));
                        }
                    });
                    return;
                }
                live.move(op, answer);
            }
            @Override public void changed() { mHost.changed(); }
            @Override public void message(String text) { mHost.message(text); }
            @Override public void speak(String text, String lang) {
                mHost.speak(text, lang);
            }
            @Override public void origin(String origin) { mCursorOrigin = origin; }
        }, new InvQueue.Scheduler() {
            @Override public long now() {
                return SystemClock.uptimeMillis();
            }
            @Override public Object post(Runnable task, long delay) {
                MAIN.postDelayed(task, delay);
                // The Runnable itself serves as the cancel ticket, and cancel casts it back to
                // remove it.
                return task;
            }
            @Override public void cancel(Object ticket) {
                MAIN.removeCallbacks((Runnable)ticket);
            }
        });
    }

    public boolean start() {
        // A repeat call opens nothing and reports whether the first watch succeeded; after stop, a
        // new watch can be opened.
        if (mStarted) return mLive != null;
        mStarted = true;
        mLive = mService.watch(mAcct, false, this, this);
        return mLive != null;
    }

    public void stop() {
        mStarted = false;
        // The queue is disposed before the handle closes and mLive is cleared, so later sends
        // answer host_offline.
        mQueue.dispose();
        if (mLive != null) mLive.close();
        mLive = null;
    }

    public InvFrames.Status status() { return mStatus; }
    public boolean ready() {
        // Ready once a status has arrived and it is either an error or a full inventory is
        // present.
        return mStatus != null && (!mStatus.ok() || mTruth != null);
    }
    public CloudService.Live liveState() { return mLiveState; }
    public boolean hostOnline() { return mHostOnline; }
    public long wseq() { return mWseq; }
    public String windowTitle() {
        // Null when no window is open, otherwise the cleaned title.
        return mWinType == null ? null : InvText.title(mWinTitle);
    }
    public InvLayout.Screen screen() {
        return InvLayout.screenFor(mWinType, mWinSize);
    }
    public Map<Integer, InvItem> window() { return mWin; }
    public InvRules.State shown(Set<String> frozen) {
        // Before the first inventory, pending moves are laid over an empty state.
        InvRules.State source = mTruth == null ? InvRules.State.empty() : mTruth;
        return mQueue.shown(source, frozen);
    }
    public InvPlan.State planState() {
        // Planning uses an empty frozen set, so no item is held back from the overlay.
        return new InvPlan.State(screen(), shown(new LinkedHashSet<String>()),
            mWin, mWseq, mCursorOrigin, mLang);
    }
    public boolean coolingDown() { return mQueue.coolingDown(); }
    public boolean run(InvPlan.Step step) { return mQueue.run(step); }

    public boolean movesAllowed() {
        CloudModel.Account account = mService.account(mAcct);
        return account != null && account.features.inventoryMoves();
    }

    @Override
    public void invState(InvFrames.Status status) {
        mStatus = status;
        // An error status clears inventory and window, so shown falls back to the empty state.
        if (!status.ok()) {
            mTruth = null;
            mWin = Collections.emptyMap();
            mWseq = 0L;
            mWinType = null;
        }
        mHost.changed();
    }

    @Override
    public void inventory(InvFrames.Inv inventory) {
        mTruth = InvRules.State.of(inventory);
        if (mTruth.cursor == null) mCursorOrigin = null;
        if (mStatus == null) {
            // An inventory arriving before any status is treated as an ok status.
            mStatus = new InvFrames.Status("ok", null, null);
        }
        mQueue.frame();
        mHost.changed();
    }

    @Override
    public void window(InvFrames.Win win) {
        if (win.closed) {
            // A close frame for an older window sequence leaves the newer window in place.
            if (win.wseq == mWseq || mWseq == 0L) {
                mWseq = 0L;
                mWinType = null;
                mWinTitle = "";
                mWinSize = 0;
                mWin = Collections.emptyMap();
            }
        } else {
            mWseq = win.wseq;
            mWinType = win.type;
            mWinTitle = win.title;
            mWinSize = win.size;
            Map<Integer, InvItem> next = new HashMap<Integer, InvItem>();
            // If two items share a slot, the later one is kept.
            for (InvItem item : win.items) next.put(item.slot, item);
            mWin = next;
        }
        mQueue.frame();
        mHost.changed();
    }

    @Override
    public void liveState(CloudService.Live state) {
        mLiveState = state;
        // Reaching LIVE resets the host to online; it stays offline only until then or until
        // hostOnline reports otherwise.
        if (state == CloudService.Live.LIVE) mHostOnline = true;
        mHost.liveState(state, mHostOnline);
    }

    @Override
    public void hostOnline(boolean online) {
        mHostOnline = online;
        mHost.liveState(mLiveState, online);
    }

    /**
     * Approvals and console output are not used by the inventory screen.
     */
    @Override public void approval(CloudModel.Approval approval) {}
    @Override
    public void console(List<CloudModel.ConsoleLine> lines, int size, boolean truncated) {}
}
