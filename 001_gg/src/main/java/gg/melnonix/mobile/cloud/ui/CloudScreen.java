package gg.melnonix.mobile.cloud.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.CloudModel.Account;
import gg.melnonix.mobile.cloud.CloudModel.PlusDoc;
import gg.melnonix.mobile.cloud.CloudProblem;
import gg.melnonix.mobile.cloud.CloudService;
import gg.melnonix.mobile.cloud.CloudWords;
import gg.melnonix.mobile.cloud.items.ItemData;
import gg.melnonix.mobile.social.ui.BottomPanel;
import gg.melnonix.mobile.social.ui.SocialUi;
import gg.melnonix.mobile.ui.Haptics;
import gg.melnonix.mobile.ui.ScreenHeader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Shared skeleton of every Cloud screen, keyed on an *account id* (the
 * argument a server screen is opened for).
 *
 * It owns the cloud bus (CloudService.Listener), leaving when the screen no
 * longer applies, plus the shared presentation plumbing (header, error
 * toast, hardware-back hook). Work starts only once the preconditions hold
 * and is started once per resume.
 */
public abstract class CloudScreen extends Fragment implements CloudService.Listener {

    /** The argument name for the target account's id. */
    public static final String ARG_ACCOUNT = "gg.melnonix.mobile.cloud.ACCOUNT";

    /**
     * All of these are bound in onViewCreated; a subclass layout must carry the same ids.
     */
    protected CloudService mService;
    protected ScreenHeader mHeader;
    protected FrameLayout mTop;
    protected ScrollView mScroll;
    protected LinearLayout mContent;
    protected FrameLayout mBottom;

    private OnBackPressedCallback mBack;
    private boolean mStarted;
    private boolean mNamesAsked;

    /** Bottom sheets of this screen; dismissed with the view. */
    private final List<BottomPanel> mPanels = new ArrayList<>();

    protected CloudScreen() {
        super(R.layout.fragment_projects_cloud_page);
    }

    /** A screen with its own layout (which carries the same body ids). */
    protected CloudScreen(int layoutRes) {
        super(layoutRes);
    }

    /** Build the body; runs on resume and on every cloud change. */
    protected abstract void render();

    /** Fetch the screen's data, once the preconditions (account, …) hold. */
    protected void started() {}

    /** Whether this screen cannot exist without a known account. */
    protected boolean needsAccount() { return true; }

    /** Hook run once the view is bound. */
    protected void created(View view) {}

    /** This screen's argument bundle, targeting one account. */
    public static Bundle args(String accountId) {
        Bundle b = new Bundle();
        b.putString(ARG_ACCOUNT, accountId);
        return b;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle saved) {
        mService = CloudService.get(requireContext());
        mHeader = view.findViewById(R.id.projects_cloud_header);
        mTop = view.findViewById(R.id.projects_cloud_top);
        mScroll = view.findViewById(R.id.projects_cloud_scroll);
        mContent = view.findViewById(R.id.projects_cloud_content);
        mBottom = view.findViewById(R.id.projects_cloud_bottom);

        // Starts disabled, so back behaves normally until holdBack(true). It is tied to the view's
        // lifecycle owner, so it goes away with the view.
        mBack = new OnBackPressedCallback(false) {
            @Override public void handleOnBackPressed() { onBack(); }
        };
        requireActivity().getOnBackPressedDispatcher()
                .addCallback(getViewLifecycleOwner(), mBack);

        created(view);
    }

    /**
     * Track a bottom sheet so it is dismissed when the view is destroyed.
     * Panels no longer showing are dropped before adding the new one.
     */
    protected BottomPanel keep(BottomPanel panel) {
        // Panels already dismissed are pruned first, so the list doesn't grow with every sheet
        // opened.
        for (Iterator<BottomPanel> it = mPanels.iterator(); it.hasNext(); ) {
            if (!it.next().showing()) it.remove();
        }
        mPanels.add(panel);
        return panel;
    }

    @Override public void onDestroyView() {
        // Sheets still showing are dismissed before the view goes, so none outlives it.
        for (BottomPanel p : mPanels) p.dialog().dismiss();
        mPanels.clear();
        super.onDestroyView();
    }

    @Override public void onResume() {
        super.onResume();
        // The listener is added on each resume and removed in onPause, so cloud changes arrive
        // only while resumed.
        mService.addListener(this);
        // Reset so started() runs again, once, on every resume.
        mStarted = false;
        // stillValid() may already have left the screen; nothing is rendered then.
        if (!stillValid()) return;
        render();
        maybeStart();
    }

    @Override public void onPause() {
        super.onPause();
        mService.removeListener(this);
    }

    /** Cloud state changed while shown: revalidate, re-render and start. */
    @Override public void onCloudChanged() {
        // Change callbacks can land after a pause or after the view is gone; both are ignored.
        if (!isResumed() || getView() == null || !stillValid()) return;
        render();
        maybeStart();
    }

    /** Start exactly once, after preconditions hold; asks for a refresh
     * while the needed account is still unknown. */
    private void maybeStart() {
        if (mStarted) return;
        // The account isn't known yet. A refresh is requested, and a later change or resume
        // retries the start.
        if (needsAccount() && account() == null) {
            mService.refresh(false);
            return;
        }
        mStarted = true;
        started();
    }

    /**
     * Fetch the item data behind a Plus account's item names, once.
     * namesArrived() runs when the Plus document and the item data land;
     * a failed Plus fetch allows another try.
     */
    protected void ensureItemNames() {
        Account acc = account();
        // The flag is set before fetching, so repeated calls ask only once. Only a failed Plus
        // fetch clears it; a failed item-data fetch does not.
        if (!mNamesAsked && acc != null && acc.plus()) {
            mNamesAsked = true;
            PlusDoc cached = mService.lastPlus(acc.id);
            // Nothing is fetched when both the Plus document and its item data are cached.
            if (cached == null || mService.cachedItemData(cached.server.mc) == null) {
                mService.plus(acc.id, new CloudService.Result<PlusDoc>() {
                    @Override public void ok(final PlusDoc plus) {
                        // namesArrived() can run twice: once for the document and once for the
                        // item data.
                        if (alive()) namesArrived();
                        // Then the item data for the server.
                        mService.itemData(plus.server.mc, new CloudService.Result<ItemData>() {
                            @Override public void ok(ItemData data) {
                                if (alive()) namesArrived();
                            }

                            @Override public void failed(CloudProblem problem) {}
                        });
                    }

                    @Override public void failed(CloudProblem problem) {
                        mNamesAsked = false;
                    }
                });
            }
        }
    }

    /** Hook called when new item names land — re-render item-listing rows. */
    protected void namesArrived() {}

    /** The display name for an inventory item id, in the UI language. */
    protected String itemName(String id) {
        return mService.itemName(accountId(), id, lang());
    }

    /** Still worth rendering: signed in, the service available and — once
     * fully loaded — still holding this screen's account. Otherwise leaves. */
    private boolean stillValid() {
        // Screens without an account skip every check here.
        if (!needsAccount()) return true;
        if (!mService.signedIn() || !mService.available()) {
            leaveNow();
            return false;
        }
        // A missing account only counts once loading has finished; while loading, null is
        // expected.
        if (mService.load() == CloudService.Load.LOADED && account() == null) {
            leaveNow();
            return false;
        }
        return true;
    }

    // ── Accounts ─────────────────────────────────────────────────────────

    /** The targeted account's id, or null. */
    @Nullable
    protected String accountId() {
        Bundle b = getArguments();
        // Null when the screen was opened without arguments.
        return b == null ? null : b.getString(ARG_ACCOUNT);
    }

    /** The targeted account, or null. */
    @Nullable
    protected Account account() {
        String id = accountId();
        return id == null ? null : mService.account(id);
    }

    // ── Back & refusal ───────────────────────────────────────────────────

    protected void holdBack(boolean hold) {
        if (mBack != null) mBack.setEnabled(hold);
    }

    /** Default back handling: leave the screen. */
    protected void onBack() {
        leaveNow();
    }

    /** Leave this screen, releasing the back hook first. */
    protected void leaveNow() {
        // Disabled first, so this hook no longer intercepts back while leaving.
        if (mBack != null) mBack.setEnabled(false);
        SocialUi.leave(this);
    }

    // ── Navigation ───────────────────────────────────────────────────────

    /** Open another fragment. */
    protected void open(Class<? extends Fragment> page, @Nullable Bundle args) {
        SocialUi.open(this, page, page.getSimpleName(), args);
    }

    /** Open another fragment targeting one account. */
    protected void openFor(Class<? extends Fragment> page, String accountId) {
        open(page, args(accountId));
    }

    protected void toast(CharSequence msg) { SocialUi.toast(getContext(), msg.toString()); }

    /** A reject haptic on the anchor and a long toast describing the failure. */
    protected void problem(@Nullable CloudProblem problem, @Nullable View anchor) {
        Context ctx = getContext();
        // Null once detached; then there is no haptic and no toast.
        if (ctx == null) return;
        if (anchor != null) Haptics.reject(anchor);
        SocialUi.toastLong(ctx, CloudWords.problem(ctx, problem));
    }

    /**
     * Async results check this before touching views.
     */
    protected boolean alive() { return isAdded() && getView() != null; }

    protected Context ctx() { return requireContext(); }

    protected String lang() { return CloudWords.lang(requireContext()); }

    /** Clear the body and hand back its column. */
    protected LinearLayout clear() {
        // Null before the view is bound; callers must handle that.
        if (mContent != null) mContent.removeAllViews();
        return mContent;
    }
}
