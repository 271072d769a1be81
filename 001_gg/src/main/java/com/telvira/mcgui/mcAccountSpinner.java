/*
 * Shows the signed-in game account as a compact chip in a top bar, with a dropdown list to pick,
 * add, pin or remove accounts, and a horizontal swipe on the chip to step to the next or previous
 * account. Account names come from the JSON files in the account folder and are ordered by
 * AccountOrder using pins, the current profile and the added and played times kept in shared
 * preferences. The swipe drives a small phase machine (LAND, PICK, OUT, IN, SETTLE): the chip face
 * slides and fades out, the selection changes, and the new face slides in while the pill
 * background animates between the old and new widths. Sign-in results from the ExtraCore listeners
 * and from token renewal all go through the same done and error listeners, which update the list
 * and the progress line in the top bar. A one-time swipe hint is laid into the root view's overlay
 * and is retired once the user has swiped or has seen it long enough.
 */
package com.telvira.mcgui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.accounts.AccountOrder;
import gg.melnonix.mobile.accounts.ChipSwipe;
import gg.melnonix.mobile.accounts.OfflineAccounts;
import gg.melnonix.mobile.accounts.ProjectsSkinFragment;
import gg.melnonix.mobile.afk.ui.AfkMarks;
import gg.melnonix.mobile.mods.Motion;
import gg.melnonix.mobile.social.ui.CrewViews;
import gg.melnonix.mobile.ui.HapticMap;
import gg.melnonix.mobile.ui.Haptics;
import gg.melnonix.mobile.ui.HeadPlaceholderDrawable;
import gg.melnonix.mobile.ui.PixelHeadDrawable;
import gg.melnonix.mobile.ui.Press;
import gg.melnonix.mobile.ui.TopBarLine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.telvira.pojavlaunch.PojavProfile;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.authenticator.listener.DoneListener;
import net.telvira.pojavlaunch.authenticator.listener.ErrorListener;
import net.telvira.pojavlaunch.authenticator.listener.ProgressListener;
import net.telvira.pojavlaunch.authenticator.microsoft.MicrosoftBackgroundLogin;
import net.telvira.pojavlaunch.authenticator.microsoft.PresentedException;
import net.telvira.pojavlaunch.extra.ExtraCore;
import net.telvira.pojavlaunch.extra.ExtraListener;
import net.telvira.pojavlaunch.value.MinecraftAccount;

public class mcAccountSpinner extends AppCompatSpinner implements AdapterView.OnItemSelectedListener {

    /**
     * Phases of the chip face. PICK is also reused as a swapNow mode, and it is the only phase
     * whose mode makes swapNow pick the account as well as show it.
     */
    private static final int LAND = 0, PICK = 1, OUT = 2, IN = 3, SETTLE = 4;
    /**
     * Mode for swapNow only. It shares its value with OUT, so it must never be stored in mPhase.
     */
    private static final int LEAVING = 2;
    private static final String PREFS = "projects_accounts";
    private static final String KEY_ADDED = "added";
    private static final String KEY_PLAYED = "played";
    private static final String KEY_PINNED = "pinned";
    private static final String KEY_HINT_DONE = "swipe_hint_done";
    private static final String KEY_HINT_SEEN = "swipe_hint_seen_ms";
    /**
     * Entry 0 is always the localized "add account" label and every later entry is an account
     * name, so list positions and spinner positions match. Many checks rely on this, for example
     * "position > 0" or "size() > 1" meaning at least one real account.
     */
    private final List<String> mAccountList = new ArrayList<>(2);
    private MinecraftAccount mSelectecAccount = null;
    /**
     * Last progress step from sign-in, counted against the total of 5 that is also passed to the
     * top bar line.
     */
    private int mLoginStep = 0;
    /**
     * Width spec from the last onMeasure, kept so wantedWidth can cap a chip's width the same way
     * outside a measure pass.
     */
    private int mWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    private int mSwipePointer = MotionEvent.INVALID_POINTER_ID;
    private ChipSwipe mSwipe;
    private boolean mSwiping;
    private boolean mReleased;
    private long mTouchDownAt;
    private boolean mOnHome = true;
    /**
     * Background wrapper that can draw the pill narrower than the view. It is null when the chip
     * drawable could not be loaded, and every use checks for that.
     */
    private PillWidth mPill;
    /**
     * Width the chip is forced to keep during a swap so it does not shrink before the pill
     * animation has played; 0 means no hold.
     */
    private int mHoldWidth;
    /**
     * Scratch view reused by wantedWidth as the convert view. It is reset to null whenever the
     * adapter or selection changes so that a stale layout is not reused.
     */
    private View mMeasureView;
    private List<String> mPinned = new ArrayList<>();
    private int mPhase = LAND;
    /**
     * Phase at the moment the current drag began, so release can resume an exit that the finger
     * interrupted.
     */
    private int mDragFrom = LAND;
    private float mShift;
    private float mAlpha = 1f;
    /**
     * Face offset and alpha captured when a drag starts, so the drag continues from where an
     * unfinished animation left the face instead of jumping.
     */
    private float mBaseShift, mBaseAlpha = 1f;
    /**
     * Direction of the last exit slide, kept so an interrupted exit can be restarted the same way.
     */
    private int mExitSign = -1;
    private float mCaretDegrees;
    private float mCaretShift;
    private ValueAnimator mFaceAnim, mPillAnim;
    /**
     * Account name a swipe or action is heading to but that is not yet selected; null when no swap
     * is pending. commit steps from it, so quick repeated swipes chain.
     */
    private String mTarget;
    /**
     * Ids returned by ViewCompat for the custom accessibility actions, or -1 when none is
     * installed, so they can be removed before being rebuilt.
     */
    private int mActionNext = -1;
    private int mActionPrevious = -1;
    /**
     * Reused list for the system gesture exclusion rectangles, holding either nothing or one
     * rectangle covering the chip.
     */
    private final List<Rect> mGestureExclusion = new ArrayList<>(1);
    private TextView mHint;
    private ViewGroup mHintHost;
    private long mHintSince;
    /**
     * Username whose token renewal is running, so performLogin does not start a second renewal for
     * it. Both the done and the error listener clear it.
     */
    private String mRenewing;
    private final Runnable mHintShow = this::showHint;
    private final Runnable mHintTimeout = () -> hideHint(false, true);
    /**
     * Shared by the code-exchange login and the token renewal, and it feeds the same 5-step scale
     * into the top bar line.
     */
    private final ProgressListener mProgressListener = step -> {
        mLoginStep = step;
        TopBarLine bar = loginLine();
        if (bar != null) bar.showProgress(step, 5);
    };
    /**
     * Called for new sign-ins, renewals and offline accounts. When the name is already listed,
     * only the held account object is replaced, and only if it is the selected one; the list is
     * not rebuilt. A new name gets an added timestamp and is appended, then reloadAccounts is told
     * to show it, so that the sorted list is built with the new account selected.
     */
    private final DoneListener mDoneListener = account -> {
        mRenewing = null;
        Context context = getContext();
        Toast.makeText(context, account.isLocal()
                ? context.getString(R.string.projects_offline_added, account.username)
                : context.getString(R.string.main_login_done), Toast.LENGTH_SHORT).show();
        TopBarLine bar = loginLine();
        if (bar != null) bar.finish();

        for (String existingAccount : mAccountList)
            if (existingAccount.equals(account.username)) {
                if (mSelectecAccount != null && existingAccount.equals(mSelectecAccount.username))
                    mSelectecAccount = account;
                return;
            }
        mSelectecAccount = account;
        invalidate();
        noteAdded(account.username);
        mAccountList.add(account.username);
        reloadAccounts(false, account.username);
    };
    /**
     * Failure path for both sign-in kinds. It clears the renewal guard so a later selection can
     * retry, and marks the top bar line as failed. A PresentedException without a cause is shown
     * as a plain dialog; one with a cause, or any other error, goes through Tools.showError.
     */
    private final ErrorListener mErrorListener = e -> {
        mRenewing = null;
        TopBarLine bar = loginLine();
        if (bar != null) bar.fail();
        Context context = getContext();
        if (e instanceof PresentedException) {
            PresentedException p = (PresentedException) e;
            if (p.getCause() == null) {
                Tools.dialog(context, context.getString(R.string.global_error), p.toString(context));
            } else {
                Tools.showError(context, p.toString(context), p.getCause());
            }
        } else {
            Tools.showError(getContext(), e);
        }
        invalidate();
    };
    private final ExtraListener<Uri> mMicrosoftLoginListener = (key, uri) -> {
        // A chip no longer on screen lets go of the sign-in: only the shown one redeems the code.
        if (!isAttachedToWindow()) return true;
        TopBarLine bar = loginLine();
        if (bar != null) bar.showProgress(0, 5);
        // Exchanges the "code" query parameter of the returned redirect URI. The false flag here
        // and the true flag in performLogin choose between the two login kinds of
        // MicrosoftBackgroundLogin.
        new MicrosoftBackgroundLogin(false, uri.getQueryParameter("code"))
                .performLogin(mProgressListener, mDoneListener, mErrorListener);
        return false;
    };
    private final ExtraListener<String[]> mMojangLoginListener = (key, value) -> {
        // A chip no longer on screen lets go of the listener: only the shown one adds the account.
        if (!isAttachedToWindow()) return true;

        // An empty second element marks a request for an offline account named by the first
        // element; other requests are ignored here and the listener stays registered.
        if (value[1].isEmpty()) {
            // Entry 0 is left out of the search because it is the add label, not an account.
            String existing = OfflineAccounts.findExisting(value[0], mAccountList.subList(1, mAccountList.size()));
            if (existing != null) {
                pickAccount(mAccountList.indexOf(existing));
                Toast.makeText(getContext(), getContext().getString(R.string.projects_offline_switched, existing),
                        Toast.LENGTH_SHORT).show();
                return false;
            }
            MinecraftAccount account = new MinecraftAccount();
            account.username = value[0];
            try {
                // A failed save is logged and shown, and the account is not added.
                account.save();
            } catch (IOException e) {
                Log.e("McAccountSpinner", "Failed to save the account : " + e);
                Tools.showError(getContext(), e);
                return false;
            }
            // Goes through the shared done listener, so the new offline account is timestamped,
            // listed and selected in the same way as an online one.
            mDoneListener.onLoginDone(account);
        }

        return false;
    };

    public mcAccountSpinner(Context context) {
        this(context, null);
    }

    public mcAccountSpinner(Context context, AttributeSet attributes) {
        super(context, attributes);
        init();
    }

    private void init() {
        Context context = getContext();

        // Sizes for the dropdown in dp are turned into pixels; for example, at a density of 2.0
        // the popup is 600 px wide and opens 104 px below the chip.
        setPopupBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.projects_popup_background));
        float density = getResources().getDisplayMetrics().density;
        setDropDownWidth(Math.round(300f * density));
        setDropDownVerticalOffset(Math.round(52f * density));

        Drawable pillDrawable = ContextCompat.getDrawable(context, R.drawable.projects_account_chip);
        if (pillDrawable != null) {

            // The chip drawable is wrapped so that its drawn width can be animated on its own.
            // jumpToCurrentState skips any state transition on first show.
            setBackground(mPill = new PillWidth(pillDrawable));
            mPill.jumpToCurrentState();
        }
        setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        Press.attach(this, Press.Style.BUTTON);
        // Long-press only acts while the add label is the only entry, and then it behaves like a
        // tap that starts the login flow. With accounts present it returns false, and
        // updateChipBackground also turns long-clickability off.
        setOnLongClickListener(view -> mAccountList.size() <= 1 && performClick());

        // The swipe waits for a hold time halfway between the tap and the long-press timeouts; for
        // example, with timeouts of 100 ms and 400 ms it is 250 ms.
        long gestureDelay = (ViewConfiguration.getTapTimeout()
                + ViewConfiguration.getLongPressTimeout()) / 2;
        mSwipe = new ChipSwipe(density,
                ViewConfiguration.get(context).getScaledTouchSlop(),
                ChipSwipe.holdFor(gestureDelay));
        // Listeners are added after the first load, so the initial selection from disk does not
        // trigger onItemSelected. Both listeners keep a reference to this view until they return
        // true.
        reloadAccounts(true, null);
        setOnItemSelectedListener(this);
        ExtraCore.addExtraListener("mojang_login_todo", mMojangLoginListener);
        ExtraCore.addExtraListener("webview_login_done", mMicrosoftLoginListener);
    }

    /**
     * Finds the top bar progress line anywhere in this view's window, so login progress can be
     * shown without a direct reference; returns null when it is absent.
     */
    private TopBarLine loginLine() {
        View root = getRootView(), line;
        if (root == null) {
            line = null;
        } else {
            line = root.findViewById(R.id.projects_top_line);
        }
        return line instanceof TopBarLine ? (TopBarLine) line : null;
    }

    @Override
    public final void onItemSelected(AdapterView<?> p1, View p2, int position, long p4) {
        // Choosing the add row with accounts present starts the login flow, then snaps the chip
        // back to the account that was shown before. The reset is posted because it runs from
        // inside the spinner's own selection callback. If nothing valid was selected before, the
        // chip stays on the add row.
        if (position == 0) {

            if (mAccountList.size() > 1) {

                ExtraCore.setValue("start_login_procedure", true);
                int returnPos = (mSelectecAccount == null ) ? -1 : mAccountList.indexOf(mSelectecAccount.username);
                if (returnPos > 0)
                    post(() -> setSelection(returnPos, false));

            }
        } else {
            // Choosing a real account makes it the current profile and renews its token if it has
            // expired.
            pickAccount(position);
            if (mSelectecAccount != null) performLogin(mSelectecAccount);
        }
    }

    @Override
    public boolean performClick() {
        // Any pending swipe animation is finished at once so the popup opens on a settled chip.
        // Tapping also counts as having learned the hint.
        finishSwap(LAND);
        hideHint(true, true);
        // With no accounts there is nothing to list, so the tap plays the usual click feedback and
        // starts the login flow instead of opening an empty popup.
        if (mAccountList.size() <= 1) {
            sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
            playSoundEffect(SoundEffectConstants.CLICK);
            ExtraCore.setValue("start_login_procedure", true);
            return true;
        }
        boolean open = super.performClick();
        if (open) turnCaret(180f);
        return open;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // The down event always reaches the spinner too, so a plain tap still presses and clicks.
        // Swipe tracking starts only when there are at least two accounts.
        if (action == MotionEvent.ACTION_DOWN) {
            mTouchDownAt = SystemClock.uptimeMillis();
            hideHint(true, true);
            mSwiping = false;
            mReleased = false;
            mSwipePointer = MotionEvent.INVALID_POINTER_ID;
            if (swipeable() && mSwipe != null) {
                mSwipePointer = event.getPointerId(0);
                mSwipe.down(event.getX(), event.getY(), event.getEventTime(), isRtl());
            }
            return super.onTouchEvent(event);
        }
        // Once a swipe has been claimed, every later event of this gesture belongs to the swipe
        // and is consumed.
        if (mSwiping) {
            onSwipeEvent(event, action);
            return true;
        }
        // Until the tracker has decided, moves are watched, and the spinner still gets the events
        // so a tap can complete. Up or cancel ends the watch without a swipe.
        if (mSwipePointer != MotionEvent.INVALID_POINTER_ID) {
            if (action == MotionEvent.ACTION_MOVE && watchMove(event)) return true;
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mSwipePointer = MotionEvent.INVALID_POINTER_ID;
                mSwipe.cancel();
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Replays the batched history samples before the current one so the tracker sees every point
     * of the motion. It returns true only when the gesture has just become a swipe.
     */
    private boolean watchMove(MotionEvent event) {
        int index = event.findPointerIndex(mSwipePointer);
        if (index < 0) return false;
        for (int h = 0; h < event.getHistorySize(); h++) {
            mSwipe.move(event.getHistoricalX(index, h), event.getHistoricalY(index, h),
                    event.getHistoricalEventTime(h));
        }
        float x = event.getX(index), y = event.getY(index);
        ChipSwipe.Touch touch = mSwipe.move(x, y, event.getEventTime());
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // An undecided finger that leaves the chip by more than the touch slop on any side forces
        // a decision now rather than waiting for the hold time.
        if (touch == ChipSwipe.Touch.UNDECIDED
                && (x < -slop || y < -slop || x >= getWidth() + slop || y >= getHeight() + slop)) {
            touch = mSwipe.decideNow();
        }
        if (touch == ChipSwipe.Touch.SWIPE) {
            claim(event);
            dragTo(mSwipe.follow());
            return true;
        }
        // Anything other than a swipe stops the watch for the rest of this gesture and leaves it
        // to the spinner.
        if (touch == ChipSwipe.Touch.OTHER) mSwipePointer = MotionEvent.INVALID_POINTER_ID;
        return false;
    }

    /**
     * Takes the gesture over from the spinner. A synthetic cancel clears its pressed state and
     * pending click, and the parent is told not to intercept. Zeroing mTouchDownAt keeps
     * onWindowFocusChanged from treating this touch as opening the popup.
     */
    private void claim(MotionEvent event) {
        mSwiping = true;

        // Records the claim time under the haptic tag on this view.
        setTag(R.id.projects_haptic_strong, SystemClock.uptimeMillis());
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
        ViewParent parent = getParent();
        if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
        mTouchDownAt = 0;
        beginDrag();
    }

    private void onSwipeEvent(MotionEvent event, int action) {
        int index = event.findPointerIndex(mSwipePointer);
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // After the tracked finger has lifted, or when it is no longer in the event,
                // further moves are ignored.
                if (mReleased || index < 0) return;
                for (int h = 0; h < event.getHistorySize(); h++) {
                    mSwipe.move(event.getHistoricalX(index, h), event.getHistoricalY(index, h),
                            event.getHistoricalEventTime(h));
                }
                mSwipe.move(event.getX(index), event.getY(index), event.getEventTime());
                dragTo(mSwipe.follow());
                return;
            case MotionEvent.ACTION_POINTER_UP:

                // Lifting the tracked finger while others stay down releases the swipe at once.
                // Later events are then only used to end the touch.
                if (mReleased || event.getPointerId(event.getActionIndex()) != mSwipePointer) return;
                mReleased = true;
                release(mSwipe.up(event.getX(event.getActionIndex()), event.getY(event.getActionIndex()),
                        event.getEventTime()));
                return;
            case MotionEvent.ACTION_UP: {
                if (!mReleased) {
                    mReleased = true;

                    // When the tracked pointer is missing from the final event, the primary
                    // pointer's position is used instead.
                    float lastX = index < 0 ? event.getX() : event.getX(index);
                    float lastY = index < 0 ? event.getY() : event.getY(index);
                    release(mSwipe.up(lastX, lastY, event.getEventTime()));
                }
                endSwipeTouch();
                return;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (!mReleased) {
                    mReleased = true;
                    // A cancelled gesture never commits; the face is sent back as if released with
                    // no step.
                    mSwipe.cancel();
                    release(ChipSwipe.Result.BACK);
                }
                endSwipeTouch();
            }
        }
    }

    private void endSwipeTouch() {
        mSwiping = false;
        mSwipePointer = MotionEvent.INVALID_POINTER_ID;
    }

    /**
     * Entry 0 is the add label, so more than two entries means at least two accounts to swipe
     * between.
     */
    private boolean swipeable() {
        return mAccountList.size() > 2 && isEnabled();
    }

    private boolean isRtl() {
        return getLayoutDirection() == LAYOUT_DIRECTION_RTL;
    }

    private float density() {
        return getResources().getDisplayMetrics().density;
    }

    /**
     * Grabbing the chip stops any face or pill animation where it is; the drag then moves the face
     * relative to that point.
     */
    private void beginDrag() {
        mDragFrom = mPhase;
        stopFace();
        stopPill();
        mBaseShift = mShift;
        mBaseAlpha = mAlpha;
        mPhase = PICK;
    }

    /**
     * The follow offset from the tracker moves the face. Alpha is scaled from the captured base,
     * so a face that is half faded when grabbed stays proportionally faded.
     */
    private void dragTo(float follow) {
        if (mPhase != PICK) return;
        mShift = mBaseShift + follow;
        mAlpha = mBaseAlpha * ChipSwipe.followAlpha(follow, density());
        applyFace();
    }

    /**
     * A release that steps to a real neighbour commits. Otherwise, if the finger caught an exit
     * already under way towards a different account, that exit is restarted; in any other case the
     * face settles back in place.
     */
    private void release(ChipSwipe.Result result) {
        if (mPhase != PICK) return;
        int step = ChipSwipe.step(result);
        if (step != 0) {
            markHintDone();
            if (commit(step, ChipSwipe.sign(result, isRtl()))) return;
        }
        if (mDragFrom == OUT && mTarget != null && !mTarget.equals(shown())) {

            startOut(mExitSign);
            return;
        }
        mTarget = null;
        settle();
    }

    /**
     * The neighbour is taken from the pending target when there is one, so a second swipe during
     * an exit moves on again. For example, with order [a, b, c], a shown and b pending, a next
     * step targets c. If that brings the target back to the shown account, the face just settles.
     * Without motion the swap lands at once. Returns false only when AccountOrder gives no
     * neighbour.
     */
    private boolean commit(int step, int sign) {
        String shown = shown();
        String target = AccountOrder.neighbour(order(),
                mTarget == null ? shown : mTarget, step);
        if (target == null) return false;
        Haptics.perform(this, HapticMap.Kind.TICK);
        if (target.equals(shown)) {

            mTarget = null;
            settle();
            return true;
        }
        mTarget = target;
        if (!Motion.enabled(getContext())) {
            swapNow(LAND);
            return true;
        }
        startOut(sign);
        return true;
    }

    /**
     * Slides the face out in the given direction while its alpha falls to zero, and then swaps in
     * the target. The target's 24 dp head is built first so its drawable is cached before the new
     * chip is drawn.
     */
    private void startOut(int sign) {
        stopPill();
        mPhase = OUT;
        mExitSign = sign;
        if (mTarget != null && getAdapter() instanceof AccountAdapter) {
            ((AccountAdapter) getAdapter()).head(mTarget, 24);
        }
        animateFace(ChipSwipe.exitShift(mShift, sign, density()), 0f, ChipSwipe.outMs(mAlpha),
                true, () -> swapIn(sign));
    }

    /**
     * Rejects a missing target, the add row and the already shown position by just settling.
     * Otherwise it selects the target and holds the larger of the old and new widths so the view
     * does not jump. It then slides the new face in from the entry side while the pill animates to
     * the new width.
     */
    private void swapIn(int sign) {
        String target = mTarget;
        mTarget = null;
        int position = target == null ? -1 : mAccountList.indexOf(target);
        if (position <= 0 || position == getSelectedItemPosition()) {
            settle();
            return;
        }
        int oldWidth = pillWidthNow();
        setSelection(position, false);
        int newWidth = wantedWidth(position);
        holdWidth(Math.max(oldWidth, newWidth));
        mPhase = IN;
        mShift = ChipSwipe.enterShift(sign, density());
        mAlpha = 0f;

        // Keeps the caret visually where the old pill ended, and animatePill then eases this
        // offset to zero. For example, an old width of 200 px and a new width of 160 px give a
        // shift of +40 px in left-to-right layout and -40 px in right-to-left.
        mCaretShift = (oldWidth - newWidth) * (isRtl() ? -1f : 1f);
        applyFace();
        applyCaret();
        animatePill(oldWidth, newWidth, 160L);
        animateFace(0f, 1f, 160L, false, this::settleIdle);
    }

    /**
     * Eases the face back to rest and the pill to the width of the selected chip, then lands.
     * Without motion it lands at once.
     */
    private void settle() {
        if (!Motion.enabled(getContext())) {
            settleIdle();
            return;
        }
        mPhase = SETTLE;
        animatePill(pillWidthNow(), wantedWidth(getSelectedItemPosition()), 200L);
        animateFace(0f, 1f, 200L, false, this::settleIdle);
    }

    /**
     * Final landed state. When a width was being held, releasing it triggers a layout, and
     * onLayout then drops the partial pill width. Otherwise the pill is reset to full width here.
     */
    private void settleIdle() {
        stopFace();
        stopPill();
        mPhase = LAND;
        mShift = 0f;
        mAlpha = 1f;
        mCaretShift = 0f;
        applyFace();
        applyCaret();
        if (mHoldWidth != 0) {
            mHoldWidth = 0;
            requestLayout();
        } else if (mPill != null) {
            mPill.setVisibleWidth(-1, isRtl());
        }
        invalidate();
    }

    // mode LAND only lands the chip, PICK also picks the account, LEAVING only stores the profile
    private void swapNow(int mode) {
        // Jumps straight to the end state of any swap. It is used before taps, reloads and reads
        // of the selected account, and when the view leaves the screen.
        String target = mTarget;
        mTarget = null;
        stopFace();
        stopPill();
        int position = target == null ? -1 : mAccountList.indexOf(target);
        if (position > 0 && position != getSelectedItemPosition()) {
            // When leaving the screen, only the stored current profile is switched to the target,
            // so the next load shows it; the spinner selection is left alone.
            if (mode == LEAVING) {

                PojavProfile.setCurrentProfile(getContext(), target);
            } else {
                setSelection(position, false);
                if (mode == PICK) pickAccount(position);
            }
        }
        mPhase = LAND;
        mShift = 0f;
        mAlpha = 1f;
        mCaretShift = 0f;
        applyFace();
        applyCaret();
        if (mPill != null) mPill.setVisibleWidth(-1, isRtl());
        mHoldWidth = 0;
        // A view that is leaving needs no relayout.
        if (mode == LEAVING) return;

        mMeasureView = null;
        requestLayout();
        invalidate();
    }

    private void finishSwap(int mode) {
        // Nothing is pending when the chip is landed, has no target and has no running animation.
        if (mPhase == LAND && mTarget == null && mFaceAnim == null && mPillAnim == null) return;
        swapNow(mode);
    }

    /**
     * Animates the face from its present offset and alpha to the targets. The shift always eases
     * out, while the alpha follows linear time when faceRides is set and the eased time otherwise.
     * The then action runs only if this animator reaches its end without being cancelled or
     * replaced. For example, at t = 0.5 an exit from alpha 0.8 to 0 with faceRides shows alpha
     * 0.4.
     */
    private void animateFace(float toShift, float toAlpha, long duration, boolean faceRides,
                             Runnable then) {
        stopFace();
        float fromShift = mShift, fromAlpha = mAlpha;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            float t = (float) a.getAnimatedValue();

            float eased = Motion.EASE_OUT.getInterpolation(t);
            float alphaT = faceRides ? t : eased;
            mShift = fromShift + (toShift - fromShift) * eased;
            mAlpha = fromAlpha + (toAlpha - fromAlpha) * alphaT;
            applyFace();
        });

        animator.addListener(new AnimatorListenerAdapter() {
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator a) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator a2) {
                // Cancelling a ValueAnimator also calls onAnimationEnd, so both the flag and the
                // identity check are needed to keep the follow-up from running for a stopped
                // animation.
                if (mCancelled || mFaceAnim != animator) return;
                mFaceAnim = null;
                mShift = toShift;
                mAlpha = toAlpha;
                applyFace();
                if (then != null) then.run();
            }
        });
        mFaceAnim = animator;
        animator.start();
    }

    private void stopFace() {
        // The field is cleared before cancel so the cancelled animator's end callback fails the
        // identity check.
        ValueAnimator face = mFaceAnim;
        mFaceAnim = null;
        if (face != null) face.cancel();
    }

    /**
     * Animates the pill's drawn width between two pixel widths and, in step, eases the caret
     * offset captured at the start down to zero. For example, from 200 px to 160 px at t = 0.25
     * the pill is drawn 190 px wide.
     */
    private void animatePill(int fromWidth, int toWidth, long duration) {
        stopPill();
        if (mPill == null) return;
        boolean rtl = isRtl();
        float settleCaret = mCaretShift;
        mPill.setVisibleWidth(fromWidth, rtl);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.setInterpolator(Motion.EASE_OUT);
        animator.addUpdateListener(a -> {
            float t = (float) a.getAnimatedValue();
            if (mPill != null) mPill.setVisibleWidth(Math.round(fromWidth + (toWidth - fromWidth) * t), rtl);
            mCaretShift = settleCaret * (1f - t);
            applyCaret();
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                if (mPillAnim == animator) mPillAnim = null;
            }
        });
        mPillAnim = animator;
        animator.start();
    }

    private void stopPill() {
        ValueAnimator pill = mPillAnim;
        mPillAnim = null;
        if (pill != null) pill.cancel();
    }

    /**
     * Width the pill currently shows: the clipped width while one is set, or the full view width
     * when the visible width is -1.
     */
    private int pillWidthNow() {
        int visible = mPill == null ? -1 : mPill.visibleWidth();
        return visible >= 0 ? visible : getWidth();
    }

    /**
     * Sets the minimum width that onMeasure will honour; 0 clears it. A layout is requested only
     * when the value changes.
     */
    private void holdWidth(int width) {
        if (mHoldWidth == width) return;
        mHoldWidth = width;
        requestLayout();
    }

    /**
     * Looks up a part of the chip view currently shown for the selection, or null before one
     * exists.
     */
    private View chipPart(int id) {
        View chip = getSelectedView();
        return chip == null ? null : chip.findViewById(id);
    }

    private void applyFace() {
        View face = chipPart(R.id.projects_account_chip_face);
        if (face == null) return;
        face.setTranslationX(mShift);
        face.setAlpha(mAlpha);
    }

    private void applyCaret() {
        View caret = chipPart(R.id.projects_account_chip_caret);
        if (caret != null) caret.setTranslationX(mCaretShift);
    }

    /**
     * While the pill is drawn narrower than the view, children are clipped to the same span from
     * the start edge, so the name and caret never show outside the pill. For example, with a width
     * of 300 px and a visible width of 200 px, RTL clips to 100..300.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        int width = mPill == null ? -1 : mPill.visibleWidth();
        if (width < 0 || width >= getWidth()) {
            super.dispatchDraw(canvas);
            return;
        }

        int save = canvas.save();
        if (isRtl()) canvas.clipRect(getWidth() - width, 0, getWidth(), getHeight());
        else canvas.clipRect(0, 0, width, getHeight());
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Once landed and not holding a width, a leftover partial pill width is cleared after the
        // view takes its final size.
        if (mPhase == LAND && mHoldWidth == 0 && mPill != null && mPill.visibleWidth() >= 0) {
            mPill.setVisibleWidth(-1, isRtl());
        }
        updateGestureExclusion();
    }

    /**
     * From Android 10 on, the whole chip is excluded from system back gestures while it can be
     * swiped; with fewer than two accounts the empty list removes the exclusion.
     */
    private void updateGestureExclusion() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        mGestureExclusion.clear();
        if (swipeable() && getWidth() > 0) {
            mGestureExclusion.add(new Rect(0, 0, getWidth(), getHeight()));
        }
        setSystemGestureExclusionRects(mGestureExclusion);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Getting focus back means the dropdown has closed, so the caret points down again. Losing
        // focus within 1.5 s of a touch, with accounts present, is treated as the dropdown
        // opening.
        if (hasWindowFocus) {
            turnCaret(0f);
        } else if (mAccountList.size() > 1 && SystemClock.uptimeMillis() - mTouchDownAt < 1500) {
            turnCaret(180f);
        }
        if (hasWindowFocus) {
            maybeShowHint();
        } else {
            // Losing focus lands any swap and hides the hint without marking it learned.
            finishSwap(LAND);
            hideHint(false, true);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        maybeShowHint();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Hides the hint without animation and stores a pending swap target as the current
        // profile, because the view will not be able to finish the swap itself.
        hideHint(false, false);
        finishSwap(LEAVING);
        super.onDetachedFromWindow();
    }

    /**
     * The angle is stored before any early return so getView can apply it to chip views that are
     * created or reused later.
     */
    private void turnCaret(float degrees) {
        mCaretDegrees = degrees;
        View chip = getSelectedView();
        View caret = chip == null ? null : chip.findViewById(R.id.projects_account_chip_caret);
        if (caret == null || caret.getRotation() == degrees) return;
        caret.animate().cancel();
        if (!Motion.enabled(getContext())) {
            caret.setRotation(degrees);
            return;
        }
        caret.animate().rotation(degrees).setDuration(200L)
                .setInterpolator(Motion.EASE_OUT).start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidthSpec = widthMeasureSpec;
        // An exact width from the parent is kept. Otherwise the chip is sized to the selected
        // item, but never narrower than a held width.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) return;
        SpinnerAdapter adapter = getAdapter();
        int selected = getSelectedItemPosition();
        if (adapter == null || selected < 0 || selected >= adapter.getCount()) return;

        int wanted = Math.max(wantedWidth(selected), mHoldWidth);

        // Under AT_MOST the result is capped by the parent's limit; for example, wanted 260 with a
        // limit of 220 gives 220.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST
                ? Math.min(wanted, MeasureSpec.getSize(widthMeasureSpec)) : wanted;
        setMeasuredDimension(width, getMeasuredHeight());
    }

    /**
     * Measures the chip that the given position would show and adds this view's horizontal
     * padding. For example, a 180 px item with 12 px of padding on each side needs 204 px, capped
     * at 150 if the last spec was AT_MOST 150. Outside the adapter's range it returns the current
     * width.
     */
    private int wantedWidth(int position) {
        SpinnerAdapter adapter = getAdapter();
        if (adapter == null || position < 0 || position >= adapter.getCount()) return getWidth();

        mMeasureView = adapter.getView(position, mMeasureView, this);
        if (mMeasureView.getLayoutParams() == null) {
            mMeasureView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // The height limit is the spinner's own measured height, so this is only meaningful after
        // a measure pass.
        mMeasureView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
        int width = mMeasureView.getMeasuredWidth() + getPaddingLeft() + getPaddingRight();
        return MeasureSpec.getMode(mWidthSpec) == MeasureSpec.AT_MOST
                ? Math.min(width, MeasureSpec.getSize(mWidthSpec)) : width;
    }

    public void removeCurrentAccount() {
        removeAccount(getSelectedItemPosition());
    }

    /**
     * The add row and out-of-range positions are ignored. The account file, the list entry and the
     * stored times and pin are dropped, then the list is rebuilt and the current profile is
     * selected again.
     */
    private void removeAccount(int position) {
        if (position <= 0 || position >= mAccountList.size()) return;
        String name = mAccountList.get(position);
        File accountFile = new File(Tools.DIR_ACCOUNT_NEW, name + ".json");
        if (accountFile.exists()) accountFile.delete();
        mAccountList.remove(position);
        forget(name);
        reloadAccounts(false, null);
    }

    public boolean isAccountOnline() {
        // Online means an account is held whose access token is not the string "0".
        return mSelectecAccount != null && !mSelectecAccount.accessToken.equals("0");
    }

    /**
     * If a swap is pending or still entering, it is finished first as a real pick. The returned
     * account then matches what the chip shows, even though the animation has not run its course.
     */
    public MinecraftAccount getSelectedAccount() {
        if (mTarget != null || mPhase == IN) {
            finishSwap(PICK);
            int position = getSelectedItemPosition();
            if (position > 0 && position < mAccountList.size()
                    && (mSelectecAccount == null
                    || !mAccountList.get(position).equals(mSelectecAccount.username))) {
                pickAccount(position);
            }
        }
        return mSelectecAccount;
    }

    public int getLoginState() {
        return mLoginStep;
    }

    /**
     * Step 5 is the last of the five progress steps reported by the login listeners.
     */
    public boolean isLoginDone() {
        return mLoginStep >= 5;
    }

    /**
     * Rebuilds the list and adapter, either from the .json files on disk or from the names already
     * listed. Entry 0 is the add label again and the rest are sorted by AccountOrder. The account
     * named by showName is selected, or else the stored current profile. A token renewal is
     * started if that account needs one.
     */
    private void reloadAccounts(boolean fromDisk, String showName) {
        finishSwap(LAND);
        List<String> raw = new ArrayList<>();
        if (fromDisk) {
            File accountDir = new File(Tools.DIR_ACCOUNT_NEW);
            String[] files = accountDir.exists() ? accountDir.list() : null;
            if (files != null) {
                for (String file : files) {
                    // The length check skips a file named only ".json", which would give an empty
                    // account name.
                    if (file.endsWith(".json") && file.length() > 5) {
                        raw.add(file.substring(0, file.length() - 5));
                    }
                }
            }
        } else if (mAccountList.size() > 1) {
            raw.addAll(mAccountList.subList(1, mAccountList.size()));
        }

        SharedPreferences prefs = accountPrefs();
        mPinned = AccountOrder.splitNames(prefs.getString(KEY_PINNED, null));
        // The name to show is passed to the sort as the current account; it falls back to the
        // stored current profile.
        String current = showName != null ? showName : PojavProfile.getCurrentProfileName(getContext());
        List<String> ordered = AccountOrder.sort(raw, mPinned, current,
                AccountOrder.splitTimes(prefs.getString(KEY_PLAYED, null)),
                AccountOrder.splitTimes(prefs.getString(KEY_ADDED, null)));

        mAccountList.clear();
        mAccountList.add(getContext().getString(R.string.main_add_account));
        mAccountList.addAll(ordered);

        String[] array = mAccountList.toArray(new String[0]);
        AccountAdapter adapter = new AccountAdapter(getContext(), R.layout.item_minecraft_account, array);
        adapter.setDropDownViewResource(R.layout.item_minecraft_account);
        setAdapter(adapter);

        mMeasureView = null;
        // Without a listed showName, pickAccount(-1) reads the current profile from storage.
        int accountIndex = showName == null ? -1 : mAccountList.indexOf(showName);
        pickAccount(accountIndex > 0 ? accountIndex : -1);

        if (mSelectecAccount != null) performLogin(mSelectecAccount);
        updateChipBackground();
        requestLayout();
        updateGestureExclusion();
        // The hint is only offered when there are at least two accounts to swipe between.
        if (mAccountList.size() > 2) {
            maybeShowHint();
        } else {
            hideHint(false, true);
        }
    }

    /**
     * Leaving the home screen lands any swap and hides the hint; notifyDataSetChanged has the
     * spinner rebind its views.
     */
    public void setOnHome(boolean onHome) {
        if (mOnHome == onHome) return;
        mOnHome = onHome;
        finishSwap(LAND);
        updateChipBackground();
        if (getAdapter() instanceof BaseAdapter) {
            ((BaseAdapter) getAdapter()).notifyDataSetChanged();
        }
        if (onHome) {
            maybeShowHint();
        } else {
            hideHint(false, true);
        }
    }

    /**
     * Keeps long-press, the spoken description and the next and previous actions in line with the
     * list. With no accounts, long-press is enabled and the chip reads as the add label.
     */
    private void updateChipBackground() {
        boolean add = mAccountList.size() <= 1;
        setLongClickable(add);
        setContentDescription(add
                ? getContext().getString(R.string.main_add_account)
                : mSelectecAccount == null ? null : getContext().getString(
                        R.string.projects_account_chip, mSelectecAccount.username));
        updateAccountActions();
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // With no accounts the chip acts as a plain button: it reports itself as a Button and does
        // not claim to open a popup.
        if (mAccountList.size() > 1) return;

        info.setClassName(Button.class.getName());
        info.setCanOpenPopup(false);
    }

    /**
     * Removes the previous next and previous actions and adds new ones for the neighbours of the
     * shown account. Nothing is added with fewer than two accounts or while the add row is shown.
     * When both neighbours are the same account, only the next action is offered.
     */
    private void updateAccountActions() {
        if (mActionNext != -1) {
            ViewCompat.removeAccessibilityAction(this, mActionNext);
        }
        if (mActionPrevious != -1) {
            ViewCompat.removeAccessibilityAction(this, mActionPrevious);
        }
        mActionNext = -1;
        mActionPrevious = -1;

        List<String> order = order();
        String shown = shown();
        if (order.size() < 2 || shown == null) return;

        Context context = getContext();
        String next = AccountOrder.neighbour(order, shown, 1);
        String previous = AccountOrder.neighbour(order, shown, -1);
        if (next != null) {
            mActionNext = ViewCompat.addAccessibilityAction(this,
                    context.getString(R.string.projects_account_next, next),
                    (view, arguments) -> switchByAction(1));
        }
        if (previous != null && !previous.equals(next)) {
            mActionPrevious = ViewCompat.addAccessibilityAction(this,
                    context.getString(R.string.projects_account_previous, previous),
                    (view, arguments) -> switchByAction(-1));
        }
    }

    /**
     * Steps one account by an accessibility action, landing any running swap first so commit
     * starts from the shown account. The slide uses the same direction a swipe of that step would,
     * and the new account is announced only when the chip actually changed.
     */
    private boolean switchByAction(int step) {
        finishSwap(LAND);
        String target = AccountOrder.neighbour(order(), shown(), step);
        if (target == null) return false;
        boolean changed = commit(step, ChipSwipe.sign(
                step > 0 ? ChipSwipe.Result.NEXT : ChipSwipe.Result.PREVIOUS, isRtl()));
        if (changed) {
            announceForAccessibility(getContext().getString(R.string.projects_account_chip, target));
        }
        return changed;
    }

    /**
     * Copy of the account names without the add label; an empty list when there are no accounts.
     */
    private List<String> order() {
        return mAccountList.size() <= 1
                ? Collections.emptyList()
                : new ArrayList<>(mAccountList.subList(1, mAccountList.size()));
    }

    /**
     * Name on the chip, or null while the add row or no row is selected.
     */
    private String shown() {
        int position = getSelectedItemPosition();
        return position > 0 && position < mAccountList.size() ? mAccountList.get(position) : null;
    }

    private SharedPreferences accountPrefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Records when the selected account was last played; the played times are one of the sort keys
     * in reloadAccounts.
     */
    public void notePlayed() {
        if (mSelectecAccount == null || mSelectecAccount.username == null) return;
        putTime(KEY_PLAYED, mSelectecAccount.username, System.currentTimeMillis());
    }

    private void noteAdded(String name) {
        putTime(KEY_ADDED, name, System.currentTimeMillis());
    }

    /**
     * Read, change and write back one serialized name-to-time map in a single apply.
     */
    private void putTime(String key, String name, long value) {
        SharedPreferences prefs = accountPrefs();
        Map<String, Long> map = AccountOrder.splitTimes(prefs.getString(key, null));
        map.put(name, value);
        prefs.edit().putString(key, AccountOrder.joinTimes(map)).apply();
    }

    /**
     * Drops a removed account's played and added times and its pin in one edit, so a later account
     * with the same name starts fresh.
     */
    private void forget(String name) {
        SharedPreferences prefs = accountPrefs();
        Map<String, Long> played = AccountOrder.splitTimes(prefs.getString(KEY_PLAYED, null));
        Map<String, Long> added = AccountOrder.splitTimes(prefs.getString(KEY_ADDED, null));
        played.remove(name);
        added.remove(name);
        List<String> pinned = AccountOrder.setPinned(
                AccountOrder.splitNames(prefs.getString(KEY_PINNED, null)), name, false);
        prefs.edit()
                .putString(KEY_PINNED, AccountOrder.joinNames(pinned))
                .putString(KEY_PLAYED, AccountOrder.joinTimes(played))
                .putString(KEY_ADDED, AccountOrder.joinTimes(added))
                .apply();
    }

    /**
     * Stores the pin change, then rebuilds the list keeping the same account on the chip, because
     * pinning changes the order.
     */
    private void setPinned(String name, boolean pin) {
        SharedPreferences prefs = accountPrefs();
        List<String> pinned = AccountOrder.setPinned(
                AccountOrder.splitNames(prefs.getString(KEY_PINNED, null)), name, pin);
        prefs.edit().putString(KEY_PINNED, AccountOrder.joinNames(pinned)).apply();

        reloadAccounts(false, shown());
        announceForAccessibility(getContext().getString(pin
                ? R.string.projects_account_pinned : R.string.projects_account_unpinned, name));
    }

    /**
     * Builds a bottom-sheet style dialog for one account with a header, an optional skin row, a
     * pin or unpin row and a remove row. The pin state is read from the last loaded list, so the
     * label matches the current sort.
     */
    private void openAccountMenu(String name) {
        Context context = getContext();
        boolean pinned = mPinned.contains(name);
        View content = LayoutInflater.from(context).inflate(R.layout.dialog_projects_actions, null, false);
        LinearLayout actions = content.findViewById(R.id.projects_actions_list);
        actions.addView(accountHeader(context, name));

        AlertDialog dialog = new AlertDialog.Builder(context).setView(content).create();
        FragmentActivity host = activityOf(context);
        if (host != null && skinsOffered(name)) {
            actions.addView(CrewViews.actionRow(context, R.drawable.projects_ic_t_shirt,
                    context.getString(R.string.projects_skin_menu), R.color.projects_bone_100, v -> {
                dialog.dismiss();
                // Before switching to the skin screen, the hint is hidden and any pending swap
                // target is stored as the current profile.
                onDetachedFromWindow();
                Bundle args = new Bundle();
                args.putString("account", name);
                // A fragment swap after the activity has saved its state would throw, so the
                // request is dropped in that case.
                if (!host.getSupportFragmentManager().isStateSaved()) {
                    Tools.swapFragment(host, ProjectsSkinFragment.class, "ProjectsSkinFragment", args);
                }
            }));
        }
        actions.addView(CrewViews.actionRow(context,
                pinned ? R.drawable.projects_ic_push_pin_slash : R.drawable.projects_ic_push_pin,
                context.getString(pinned ? R.string.projects_account_unpin : R.string.projects_account_pin),
                R.color.projects_bone_100, v -> {
            dialog.dismiss();
            setPinned(name, !pinned);
        }));
        actions.addView(CrewViews.actionRow(context, R.drawable.projects_ic_trash,
                context.getString(R.string.global_remove), R.color.projects_flare_400, v -> {
            dialog.dismiss();
            // The position is looked up again when the row is tapped; removal then asks for
            // confirmation through the adapter's delete dialog.
            int position = mAccountList.indexOf(name);
            if (position > 0 && getAdapter() instanceof AccountAdapter) {
                ((AccountAdapter) getAdapter()).showDeleteDialog(context, position);
            }
        }));

        if (dialog.getWindow() != null) {
            dialog.getWindow().setWindowAnimations(R.style.ProjectsMenuSheetAnimation);
        }
        dialog.show();
    }

    /**
     * The skin entry is offered only when the current content config turns the skins feature on
     * and the account loads and is a local one.
     */
    private static boolean skinsOffered(String name) {
        gg.melnonix.mobile.content.Snapshot content = gg.melnonix.mobile.ProjectsContent.current();
        if (content == null || content.config == null || !content.config.skinsFeature) return false;
        MinecraftAccount account = MinecraftAccount.load(name);
        return account != null && account.isLocal();
    }

    /**
     * Walks the chain of ContextWrapper base contexts until it finds a FragmentActivity; returns
     * null if there is none.
     */
    private static FragmentActivity activityOf(Context context) {
        Context current = context;
        while (current instanceof android.content.ContextWrapper) {
            if (current instanceof FragmentActivity) return (FragmentActivity) current;
            current = ((android.content.ContextWrapper) current).getBaseContext();
        }
        return null;
    }

    /**
     * Header row for the account menu: the account's head at 32 dp beside its name, marked as an
     * accessibility heading.
     */
    private View accountHeader(Context context, String name) {
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setMinimumHeight(Math.round(56f * density));
        header.setPaddingRelative(
                Math.round(10f * density),
                Math.round(4f * density),
                Math.round(10f * density),
                Math.round(8f * density));

        ImageView head = new ImageView(context);
        head.setScaleType(ImageView.ScaleType.CENTER);
        head.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        if (getAdapter() instanceof AccountAdapter) {
            head.setImageDrawable(((AccountAdapter) getAdapter()).head(name,
                    32));
        }
        header.addView(head, new LinearLayout.LayoutParams(
                Math.round(36f * density),
                Math.round(36f * density)));

        TextView label = new TextView(context);
        label.setText(name);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setTextColor(ContextCompat.getColor(context, R.color.projects_bone_100));
        // If the font cannot be loaded, the default typeface stays.
        try {
            label.setTypeface(ResourcesCompat.getFont(context, R.font.figtree_semibold));
        } catch (RuntimeException ignored) {

        }
        LinearLayout.LayoutParams text = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        text.setMarginStart(Math.round(12f * density));
        header.addView(label, text);
        ViewCompat.setAccessibilityHeading(header, true);
        header.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return header;
    }

    /**
     * Schedules the hint after 600 ms when it is due and can be shown. Any earlier request is
     * removed first, so repeated calls never stack.
     */
    private void maybeShowHint() {
        removeCallbacks(mHintShow);
        if (mHint != null || !hintPossible() || !hintDue()) return;
        postDelayed(mHintShow, 600L);
    }

    private boolean hintPossible() {
        return mOnHome && isAttachedToWindow() && hasWindowFocus() && isShown() && getWidth() > 0;
    }

    /**
     * Whether the hint should show is left to ChipSwipe, given the account count without the add
     * label, whether the swipe was learned, and the total time the hint has already been on
     * screen.
     */
    private boolean hintDue() {
        SharedPreferences prefs = accountPrefs();
        return ChipSwipe.hintDue(mAccountList.size() - 1,
                prefs.getBoolean(KEY_HINT_DONE, false),
                prefs.getLong(KEY_HINT_SEEN, 0));
    }

    private void showHint() {
        // Conditions are checked again because focus, attachment or the account count can change
        // during the delay.
        if (mHint != null || !hintPossible() || !hintDue()) return;
        View root = getRootView();
        if (!(root instanceof ViewGroup) || root.getWidth() <= 0) return;
        ViewGroup host = (ViewGroup) root;
        Context context = getContext();
        float density = density();

        TextView hint = new TextView(context);
        hint.setText(R.string.projects_account_swipe_hint);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        hint.setTextColor(ContextCompat.getColor(context, R.color.projects_ash_300));
        try {
            hint.setTypeface(ResourcesCompat.getFont(context, R.font.figtree_regular));
        } catch (RuntimeException ignored) {

        }
        hint.setBackgroundResource(R.drawable.projects_popup_background);
        hint.setPadding(
                Math.round(12f * density), Math.round(8f * density),
                Math.round(12f * density), Math.round(8f * density));

        hint.setMaxLines(2);
        hint.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        // The hint is placed in root overlay coordinates: aligned with the chip's start edge, kept
        // a margin inside the root, and set just below the parent bar. For example, with a 400 px
        // root, a 16 px margin and a 200 px hint, a desired left of 300 is clamped to 184.
        int[] own = new int[2], hostPos = new int[2];
        getLocationInWindow(own);
        host.getLocationInWindow(hostPos);
        View bar = getParent() instanceof View ? (View) getParent() : this;
        int[] barPos = new int[2];
        bar.getLocationInWindow(barPos);
        int margin = Math.round(8f * density);
        hint.measure(
                MeasureSpec.makeMeasureSpec(host.getWidth() - margin * 2, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int w = hint.getMeasuredWidth(), h = hint.getMeasuredHeight();

        int anchorLeft = isRtl() ? own[0] + getWidth() - w : own[0];
        int left = Math.max(margin, Math.min(anchorLeft - hostPos[0],
                host.getWidth() - margin - w));

        int top = barPos[1] + bar.getHeight() - hostPos[1]
                + Math.round(6f * density);
        hint.layout(left, top, left + w, top + h);
        // The overlay does not take part in layout or touch, so the hint needs the explicit layout
        // above and cannot block taps.
        host.getOverlay().add(hint);
        mHint = hint;
        mHintHost = host;
        mHintSince = SystemClock.uptimeMillis();
        if (Motion.enabled(context)) {
            hint.setAlpha(0f);
            hint.setTranslationY(-4 * density);
            hint.animate().alpha(1f).translationY(0).setDuration(160L)
                    .setInterpolator(Motion.EASE_OUT).start();
        }
        // The hint hides itself after 6 s without being marked as learned.
        postDelayed(mHintTimeout, 6000L);
    }

    /**
     * Removes the hint and adds the time it was shown to the stored total; for example, 2500 ms on
     * screen after 1000 ms earlier stores 3500. With learned set it is never due again. Pending
     * show and timeout callbacks are dropped first, so this is safe to call when no hint exists.
     */
    private void hideHint(boolean learned, boolean animate) {
        removeCallbacks(mHintShow);
        removeCallbacks(mHintTimeout);
        TextView hint = mHint;
        ViewGroup host = mHintHost;
        if (hint == null || host == null) return;

        long seen = SystemClock.uptimeMillis() - mHintSince;
        mHint = null;
        mHintHost = null;
        mHintSince = 0;

        SharedPreferences prefs = accountPrefs();
        SharedPreferences.Editor edit = prefs.edit()
                .putLong(KEY_HINT_SEEN, prefs.getLong(KEY_HINT_SEEN, 0) + Math.max(0, seen));
        if (learned) edit.putBoolean(KEY_HINT_DONE, true);
        edit.apply();
        hint.animate().cancel();
        // Without animation, with motion turned off, or when the host is not visible, the overlay
        // child is removed at once instead of fading.
        if (!animate || !Motion.enabled(getContext()) || !host.isShown()) {
            host.getOverlay().remove(hint);
            return;
        }
        hint.animate().alpha(0f).setDuration(110L)
                .setInterpolator(Motion.EASE_OUT)
                .withEndAction(() -> host.getOverlay().remove(hint)).start();
    }

    /**
     * Called when a swipe step is committed; it records the swipe as learned even when no hint is
     * on screen.
     */
    private void markHintDone() {
        SharedPreferences prefs = accountPrefs();
        if (!prefs.getBoolean(KEY_HINT_DONE, false)) {
            prefs.edit().putBoolean(KEY_HINT_DONE, true).apply();
        }
        hideHint(true, true);
    }

    /**
     * Renews the token only for a Microsoft, non-local account whose expiry time has passed while
     * the device is online, and not when a renewal for the same name is already running. The
     * result arrives through the shared listeners.
     */
    private void performLogin(MinecraftAccount account) {
        if (Tools.isOnline(getContext()) && !account.isLocal() && account.isMicrosoft
                && System.currentTimeMillis() > account.expiresAt
                && (account.username == null || !account.username.equals(mRenewing))) {
            mRenewing = account.username;
            TopBarLine bar = loginLine();
            if (bar != null) bar.showProgress(0, 5);
            new MicrosoftBackgroundLogin(true, account.msaRefreshToken)
                    .performLogin(mProgressListener, mDoneListener, mErrorListener);
        }
    }

    /**
     * With a position, that account becomes the stored current profile and is read back from
     * storage. With -1, the stored current profile is read and the spinner moves to it, falling
     * back to the first account or the add row. The held account, description, actions and
     * measured width all follow.
     */
    private void pickAccount(int position) {
        MinecraftAccount selectedAccount;
        if (position != -1) {
            PojavProfile.setCurrentProfile(getContext(), mAccountList.get(position));
            selectedAccount = PojavProfile.getCurrentProfileContent(getContext(), mAccountList.get(position));
            // The dialog cannot be dismissed, and its only button removes the account at the
            // selected position. The setSelection below runs before it can be pressed, so that
            // position is this account.
            if (selectedAccount == null) {
                // The stored account could not be read back
                Context context = Objects.requireNonNull(getContext());
                new AlertDialog.Builder(context).setCancelable(false).setTitle(R.string.account_corrupted)
                        .setMessage(R.string.login_again)
                        .setPositiveButton(R.string.delete_account_and_login, (d, w) -> {
                            removeCurrentAccount();
                            pickAccount(-1);
                            setSelection(0);
                        }).show();
            }
            setSelection(position);
        } else {
            selectedAccount = PojavProfile.getCurrentProfileContent(getContext(), null);
            int index;
            if (selectedAccount == null) {
                index = mAccountList.size() > 1 ? 1 : 0;
            } else {
                index = mAccountList.indexOf(selectedAccount.username);
            }
            setSelection(index, false);
        }
        mSelectecAccount = selectedAccount;
        updateChipBackground();
        mMeasureView = null;
        requestLayout();
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {}

    /**
     * Draws a pill drawable narrower than its bounds, anchored at the start edge, so the chip
     * background can animate between widths. A visible width of -1 means the full bounds. As the
     * callback of the inner drawable, it passes redraw and scheduling requests on to its own host.
     */
    private static final class PillWidth extends Drawable implements Drawable.Callback {
        private final Drawable mPillDrawable;
        private int mVisible = -1;
        private boolean mRtl;

        PillWidth(Drawable pill) {
            mPillDrawable = pill;
            mPillDrawable.setCallback(this);
        }

        /**
         * The inner bounds are recomputed only when the width or direction changes. For example,
         * bounds 0..300 with width 200 give 0..200 left to right and 100..300 right to left, never
         * going past the bounds.
         */
        void setVisibleWidth(int width, boolean rtl) {
            if (mVisible == width && mRtl == rtl) return;
            mVisible = width;
            mRtl = rtl;
            fit(getBounds());
            invalidateSelf();
        }

        int visibleWidth() {
            return mVisible;
        }

        private void fit(Rect bounds) {
            if (mVisible < 0) {
                mPillDrawable.setBounds(bounds);
            } else if (mRtl) {
                mPillDrawable.setBounds(Math.max(bounds.left, bounds.right - mVisible),
                        bounds.top, bounds.right, bounds.bottom);
            } else {
                mPillDrawable.setBounds(bounds.left, bounds.top,
                        Math.min(bounds.right, bounds.left + mVisible), bounds.bottom);
            }
        }

        @Override
        protected void onBoundsChange(@NonNull Rect bounds) {

            fit(bounds);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            mPillDrawable.draw(canvas);
        }

        @Override
        public boolean isStateful() {
            return mPillDrawable.isStateful();
        }

        @Override
        protected boolean onStateChange(int[] state) {
            return mPillDrawable.setState(state);
        }

        @Override
        public boolean setVisible(boolean visible, boolean restart) {
            mPillDrawable.setVisible(visible, restart);
            return super.setVisible(visible, restart);
        }

        @Override
        public void jumpToCurrentState() {
            mPillDrawable.jumpToCurrentState();
        }

        @Override
        public void setHotspot(float x, float y) {
            mPillDrawable.setHotspot(x, y);
        }

        @Override
        public void setHotspotBounds(int left, int top, int right, int bottom) {
            mPillDrawable.setHotspotBounds(left, top, right, bottom);
        }

        @Override
        public boolean getPadding(@NonNull Rect padding) {
            return mPillDrawable.getPadding(padding);
        }

        @Override
        public void getOutline(@NonNull Outline outline) {
            mPillDrawable.getOutline(outline);
        }

        @Override
        public int getIntrinsicWidth() {
            return mPillDrawable.getIntrinsicWidth();
        }

        @Override
        public int getIntrinsicHeight() {
            return mPillDrawable.getIntrinsicHeight();
        }

        @Override
        public void setAlpha(int alpha) {
            mPillDrawable.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mPillDrawable.setColorFilter(colorFilter);
        }

        /**
         * Reported as translucent because a narrowed pill leaves part of the bounds undrawn.
         */
        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public boolean hasFocusStateSpecified() {
            // Below Android 12 it always reports true; from 12 on it uses the inner drawable's
            // answer.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || mPillDrawable.hasFocusStateSpecified();
        }

        @Override
        public void invalidateDrawable(@NonNull Drawable who) {
            invalidateSelf();
        }

        @Override
        public void scheduleDrawable(@NonNull Drawable who, @NonNull Runnable what, long when) {
            scheduleSelf(what, when);
        }

        @Override
        public void unscheduleDrawable(@NonNull Drawable who, @NonNull Runnable what) {
            unscheduleSelf(what);
        }
    }

    /**
     * Binds names to the chip view and to the dropdown rows, with head images cached per name and
     * size. Row 0 is always the add label.
     */
    private class AccountAdapter extends ArrayAdapter<String> {
        private final HashMap<String, Drawable> mImageCache = new HashMap<>();
        private final HashMap<Integer, Drawable> mPlaceholders = new HashMap<>();

        public AccountAdapter(Context context, int resource, String[] objects) {
            super(context, resource, objects);
        }

        /**
         * Returns the skin face drawn at the given dp size, cached under the name and size. When
         * no face exists, a placeholder shared per size is returned and not cached under the name,
         * so a face that appears later is used on the next call.
         */
        private Drawable head(String name, int dp) {
            String key = name + "@" + dp;
            Drawable cached = mImageCache.get(key);
            if (cached != null) return cached;

            Bitmap face = MinecraftAccount.getSkinFace(name);
            float density = getContext().getResources().getDisplayMetrics().density;
            if (face == null) {
                Drawable placeholder = mPlaceholders.get(dp);
                if (placeholder == null) {
                    placeholder = new HeadPlaceholderDrawable(getContext(),
                            Math.round(dp * density), 3f * density);
                    mPlaceholders.put(dp, placeholder);
                }
                return placeholder;
            }
            Drawable pixelHead = new PixelHeadDrawable(face, Math.round(dp * density), 3f * density);
            mImageCache.put(key, pixelHead);
            return pixelHead;
        }

        @NonNull
        @Override
        public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_minecraft_account, parent, false);
                Press.attach(view, Press.Style.ROW);
            } else {
                view = convertView;
            }
            // Installs the long-press account menu on the list once.
            holdRowsOf(parent);
            TextView accountTextView = view.findViewById(R.id.account_item);
            ImageView accountImageView = view.findViewById(R.id.projects_account_row_head);
            ImageView pinnedView = view.findViewById(R.id.projects_account_row_pin);
            TextView afkView = view.findViewById(R.id.projects_account_row_afk);
            ImageView accountDeleteButton = view.findViewById(R.id.delete_account_button);

            accountTextView.setText(super.getItem(position));
            view.setContentDescription(null);
            boolean chosen = position > 0
                    && position == getSelectedItemPosition();
            // Setting the background can replace the view's padding with the drawable's, so the
            // row's padding is saved before and put back after.
            int left = view.getPaddingStart(), top = view.getPaddingTop(),
                    end = view.getPaddingEnd(), bottom = view.getPaddingBottom();
            view.setBackgroundResource(chosen ? R.drawable.projects_account_row_active : 0);
            view.setPaddingRelative(left, top, end, bottom);
            if (position == 0) {
                accountImageView.setImageResource(R.drawable.projects_ic_user_plus);
                accountImageView.setImageTintList(ContextCompat.getColorStateList(parent.getContext(),
                        R.color.projects_bone_100));
                accountTextView.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.projects_bone_100));
                accountDeleteButton.setVisibility(View.GONE);
                pinnedView.setVisibility(View.GONE);
                afkView.setVisibility(View.GONE);
                return view;
            }
            String name = super.getItem(position);
            accountImageView.setImageTintList(null);
            accountImageView.setImageDrawable(head(name, 32));
            accountTextView.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.projects_bone_100));
            accountDeleteButton.setVisibility(View.VISIBLE);
            Press.attach(accountDeleteButton, Press.Style.ICON);
            accountDeleteButton.setContentDescription(parent.getContext().getString(
                    R.string.projects_account_remove, name));
            accountDeleteButton.setOnClickListener(v -> showDeleteDialog(getContext(), position));

            boolean pinned = mPinned.contains(name);
            pinnedView.setVisibility(pinned ? View.VISIBLE : View.GONE);
            boolean afk = AfkMarks.afk(getContext(), name);
            afkView.setVisibility(afk ? View.VISIBLE : View.GONE);
            // The spoken text combines the active, pinned and AFK marks so each row reads its
            // state; a row with none of them keeps its plain name.
            if (chosen) {

                String dot = parent.getContext().getString(pinned
                        ? R.string.projects_account_row_active_pinned
                        : R.string.projects_account_row_active, name);
                view.setContentDescription(afk
                        ? parent.getContext().getString(R.string.projects_afk_ui_mark_row, dot) : dot);
            } else if (afk) {
                view.setContentDescription(parent.getContext().getString(pinned
                        ? R.string.projects_afk_ui_mark_row_pinned : R.string.projects_afk_ui_mark_row, name));
            } else if (pinned) {
                view.setContentDescription(parent.getContext().getString(R.string.projects_account_row_pinned, name));
            }
            return view;
        }

        /**
         * Adds a long-press menu to the dropdown list. The tag marks a list that already has it,
         * so rebinding rows does not add it again. Long-pressing the add row or a position past
         * the list does nothing.
         */
        private void holdRowsOf(ViewGroup parent) {
            if (!(parent instanceof android.widget.AbsListView)
                    || parent.getTag(R.id.projects_menu_action) != null) return;
            android.widget.AbsListView list = (android.widget.AbsListView) parent;
            list.setTag(R.id.projects_menu_action, Boolean.TRUE);
            list.setHapticFeedbackEnabled(Haptics.enabled(getContext()));
            list.setOnItemLongClickListener((view, child, position, id) -> {
                if (position <= 0 || position >= mAccountList.size()) return false;
                openAccountMenu(mAccountList.get(position));
                return true;
            });
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // A convert view is reused only if it is a chip layout, recognised by its name view;
            // anything else is replaced by a freshly inflated chip.
            View view = convertView != null && convertView.findViewById(R.id.projects_account_chip_name) != null
                    ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_projects_account_chip, parent, false);

            ImageView image = view.findViewById(R.id.projects_account_chip_head);
            TextView text = view.findViewById(R.id.projects_account_chip_name);
            View caret = view.findViewById(R.id.projects_account_chip_caret);
            View face = view.findViewById(R.id.projects_account_chip_face);

            // Reused chip views may carry an offset, fade or caret motion from a swap, so they are
            // reset here and the caret takes the stored angle.
            if (face != null) {
                face.setTranslationX(0f);
                face.setAlpha(1f);
            }
            caret.setTranslationX(0f);
            caret.animate().cancel();
            caret.setRotation(mCaretDegrees);

            Context context = parent.getContext();
            if (position == 0) {
                image.setImageResource(R.drawable.projects_ic_user_plus);
                image.setImageTintList(ContextCompat.getColorStateList(context, R.color.projects_bone_100));
                text.setText(R.string.main_add_account);
                text.setTextColor(ContextCompat.getColor(context, R.color.projects_bone_100));
                caret.setVisibility(View.GONE);
                return view;
            }
            String name = super.getItem(position);
            Drawable head = head(name, 24);
            image.setImageTintList(null);
            image.setImageDrawable(head);
            image.setVisibility(View.VISIBLE);
            text.setText(name);
            text.setTextColor(ContextCompat.getColor(context, R.color.projects_bone_100));
            caret.setVisibility(View.VISIBLE);
            return view;
        }

        /**
         * Asks before removing the account at the given position. On confirm, the hint is hidden
         * and any pending swap target is stored as the profile, then the account is removed. The
         * dialog's buttons exist only once it is shown, so the remove button is coloured
         * afterwards.
         */
        private void showDeleteDialog(Context context, int position) {
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setMessage(context.getString(R.string.projects_account_remove_question, getItem(position)))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.global_remove, (d, w) -> {
                        onDetachedFromWindow();
                        removeAccount(position);
                    }).show();
            Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (positive != null) {
                positive.setTextColor(ContextCompat.getColor(context, R.color.projects_flare_400));
            }
        }
    }
}
