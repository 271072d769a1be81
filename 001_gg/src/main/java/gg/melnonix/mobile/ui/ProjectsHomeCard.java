/*
 * Runs the launcher's home card for the Projects server. It takes content snapshots from
 * ProjectsContent, picks one of three arrangements (a skeleton placeholder, the content sections,
 * or an explanatory message), and binds the notice, news, event, patch-notes, mods and link
 * sections, rebuilding only what changed. Joins start from the join button, the Play button, the
 * event's join button, or from requests made while no card was resumed; static fields hold those
 * requests until a card resumes. onResume and onPause add and remove the listeners and the posted
 * timers. Key-bind checks and fixes run through KeyFixer.run and post their results back to the
 * main thread, where a token drops stale ones.
 */
package gg.melnonix.mobile.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.telvira.mcgui.ProgressLayout;
import com.telvira.mcgui.mcVersionSpinner;

import gg.melnonix.mobile.ProjectsContent;
import gg.melnonix.mobile.R;
import gg.melnonix.mobile.afk.ui.AfkPlayGate;
import gg.melnonix.mobile.content.CommunityLinks;
import gg.melnonix.mobile.content.DefaultVersion;
import gg.melnonix.mobile.content.FeedStatus;
import gg.melnonix.mobile.content.HomeContent;
import gg.melnonix.mobile.content.LauncherConfig;
import gg.melnonix.mobile.content.NewsFeed;
import gg.melnonix.mobile.content.NewsSeen;
import gg.melnonix.mobile.content.NewsText;
import gg.melnonix.mobile.content.Snapshot;
import gg.melnonix.mobile.controls.KeyFix;
import gg.melnonix.mobile.controls.KeyFixer;
import gg.melnonix.mobile.join.DefaultProfiles;
import gg.melnonix.mobile.join.JoinOutcome;
import gg.melnonix.mobile.join.NotifyAsk;
import gg.melnonix.mobile.join.PlayChoice;
import gg.melnonix.mobile.join.ProjectsJoin;
import gg.melnonix.mobile.join.ProjectsProfile;
import gg.melnonix.mobile.join.SyncNotice;
import gg.melnonix.mobile.launch.ConnectTarget;
import gg.melnonix.mobile.mods.ModsSummary;
import gg.melnonix.mobile.mods.Motion;
import gg.melnonix.mobile.mods.ProjectsModsFragment;
import gg.melnonix.mobile.reminders.EventReminders;
import gg.melnonix.mobile.reminders.Reminders;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.telvira.pojavlaunch.PojavProfile;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.extra.ExtraCore;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.value.launcherprofiles.LauncherProfiles;
import net.telvira.pojavlaunch.value.launcherprofiles.MinecraftProfile;

/** The Projects home card: the join button and the sections around it — server
 *  status, maintenance, news, next event and patch notes, with the community
 *  links below. */
public final class ProjectsHomeCard implements ProjectsContent.Listener,
        ProjectsUi.BellHandler, JoinOutcome.Home {

    /**
     * Both keys live in LauncherPreferences.DEFAULT_PREF and are never cleared here. This one is
     * set once the permission has been asked before a join, or when the offer or the answer marks
     * both keys.
     */
    private static final String KEY_START_NOTIFY_ASKED = "projects_start_notifications_asked";
    /**
     * Set when the offer to turn notifications on has been taken, set aside, or made pointless by
     * an earlier ask. notifyOfferDue passes it to NotifyAsk.offerDue.
     */
    private static final String KEY_NOTIFY_OFFER_DONE = "projects_notify_offer_done";

    /** A join asked for from outside the card, started by the resumed card. */
    private static boolean sJoinRequested;
    /**
     * Taken from SystemClock.elapsedRealtime, so clock changes do not affect it. onResume drops a
     * request older than 30 seconds, and requestWaits stops waiting 15 seconds after this time.
     */
    private static long sJoinRequestedAt;
    /** Which button's join waits for the notification permission answer. */
    private static int sStartAfterPermission;
    /**
     * Codes stored in sStartAfterPermission, where zero means no join is waiting.
     * onNotificationPermission maps them back to the play, join or event-join button.
     */
    private static final int START_FROM_PLAY = 1;
    private static final int START_FROM_JOIN = 2;
    private static final int START_FROM_EVENT = 3;
    /** A server asked for from outside the card, started by the resumed card. */
    private static ConnectTarget sServerRequested;
    /**
     * The time sServerRequested was set, kept on the same elapsed-realtime clock and checked by
     * the same 30-second and 15-second limits as sJoinRequestedAt.
     */
    private static long sServerRequestedAt;
    /** A key-bind fix applied while no card could show it. */
    private static KeyFixer.Applied sUnshownFix;
    /** The home card currently resumed. */
    private static ProjectsHomeCard sResumedCard;

    /**
     * The fragment hosting the card. Nearly every callback checks isAdded or getView before it
     * touches views or starts a join, because posted runnables and dialogs can outlive the
     * fragment's view.
     */
    private final Fragment mFragment;
    private final mcVersionSpinner mVersionSpinner;
    /**
     * The launcher's own Play button. Its label and enabled state are changed only when it is a
     * TextView, and it is the button a join resumes from after a permission answer or a retry.
     */
    private final View mPlayButton;
    /**
     * May be null. In that case askNotificationsFirst and notifyOfferDue return false, the offer
     * button does not launch, and onBell skips the request and shows the notifications-off dialog
     * instead.
     */
    private final ActivityResultLauncher<String> mNotificationPermission;

    /**
     * The card's parent, or the card itself when the parent is not a ViewGroup. CardMotion
     * animates layout changes from here, so sibling views move smoothly when sections appear or
     * disappear.
     */
    private final ViewGroup mSceneRoot;
    private final TextView mStatus;
    private final View mNotice;
    private final ImageView mNoticeIcon;
    private final TextView mNoticeTitle;
    private final TextView mNoticeMessage;
    private final TextView mNoticeLink;
    private final View mSkeleton;
    private final View mNews;
    private final CoverView mNewsCover;
    private final TextView mNewsCategory;
    private final View mNewsDot;
    private final TextView mNewsDate;
    private final TextView mNewsTitle;
    private final TextView mNewsSummary;
    private final View mEvent;
    private final TextView mEventLabel;
    private final TextView mEventMore;
    private final ImageView mEventCaret;
    private final TextView mEventTitle;
    private final TextView mEventWhen;
    private final ReminderBellView mEventBell;
    private final View mPatch;
    private final View mPatchDot;
    private final TextView mPatchMeta;
    private final View mPatchWhenRow;
    private final TextView mPatchRead;
    private final TextView mPatchTitle;
    private final LinearLayout mPatchLines;
    private final LinearLayout mLinks;
    private final View mMessage;
    private final TextView mMessageTitle;
    private final TextView mMessageBody;
    private final Button mJoinButton;
    private final Button mSecondaryButton;
    private final View mModsRow;
    private final TextView mModsCount;
    private final View mModsBadge;
    /** The key-bind offer, shown only while there is something to offer. */
    private final View mKeyFix;
    private final TextView mKeyFixTitle;
    private final TextView mKeyFixBody;
    private final Button mKeyFixButton;
    private final View mKeyFixClose;
    /** The offer to turn notifications on. */
    private final View mNotifyOffer;
    private final Button mNotifyOfferAllow;
    private final View mNotifyOfferClose;
    private final View mEventActions;
    private final Button mEventJoin;
    private final UndoBar mUndoBar;
    /** The new-posts dot drawn into the all-news button. */
    private final Drawable mAllNewsDot;
    private final UpdateCard mUpdateCard;

    /** What is on the card, so a refresh that changes nothing does not relayout. */
    private String mStructure;
    /**
     * The key last bound to each section, or null while that section is hidden. render compares a
     * new key with these to choose which visible sections to cross-fade. mLinksShown and
     * mPatchLinesShown instead decide whether rows are rebuilt.
     */
    private String mNoticeShown;
    private String mNewsShown;
    private String mEventShown;
    private String mPatchShown;
    private String mLinksShown;
    private String mPatchLinesShown;
    private String mKeyFixShown;

    /**
     * Derived in render from mSnapshot for the current time. tick, openEvent, showOtherEvents,
     * bindEvent and recheckStatus read it between renders.
     */
    private HomeContent mHome;
    private Snapshot mSnapshot;
    private boolean mRefreshing;
    private boolean mResumed;
    private boolean mJoining;
    /**
     * The event shown in the event row, or null when the row is hidden. updateEventTime and
     * openEvent act on it.
     */
    private HomeContent.Event mEventBound;
    /**
     * The number of home events at the last render. tick compares the card's current event count
     * with this to tell whether a full render is needed.
     */
    private int mEventCount;
    /** The items whose new dot was last shown. */
    private String mNewsDotItem;
    private String mPatchDotItem;
    /**
     * Remembers the drawable last set so setNoticeBackground skips a repeat. Both bindMaintenance
     * and bindStatus currently pass this same drawable.
     */
    private int mNoticeBackground = R.drawable.projects_maintenance_background;
    /**
     * The main-thread handler that KeyFixer.run work posts its results through, so the results
     * touch views on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Which arrangement the card shows. */
    private static final int SKELETON = 0;
    private static final int CONTENT = 1;
    private static final int MESSAGE = 2;

    /** The recommended version the spinner was last synced to. */
    private String mRecommendedChecked;

    /**
     * The gap left before a status expires when its recheck is scheduled. recheckDelay then keeps
     * the delay between STATUS_RECHECK_MIN_MS and STATUS_RECHECK_MS.
     */
    private static final long STATUS_RECHECK_BEFORE_EXPIRY_MS = 60_000L;

    /** Keeps checking while a join is busy and releases the button once it is not. */
    private final Runnable mBusyWatcher = new Runnable() {
        @Override public void run() {
            // Polls every 400 ms. The first time ProjectsJoin reports idle, setJoining(false)
            // restores the buttons and cancels both runnables.
            if (ProjectsJoin.isBusy()) mJoinButton.postDelayed(this, 400);
            else setJoining(false);
        }
    };

    /** Shows the preparing state only if the join is still busy once it runs. */
    private final Runnable mShowJoining = () -> {
        // Posted 650 ms after a confirmed join from the join or Play button, so a join that
        // finishes quickly never shows the preparing label.
        if (ProjectsJoin.isBusy()) setJoining(true);
    };

    /**
     * Only a change to currentProfile matters, because the join button's visibility and the Play
     * label depend on it. It is registered in onResume and removed in onPause.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mProfileChanged = (prefs, key) -> {
        if ("currentProfile".equals(key)) applyJoinState();
    };

    /**
     * Static, so other screens can ask for a join while no card exists. The flag stays set, and
     * the next onResume picks it up within 30 seconds. When a resumed card is attached, the join
     * starts now through the same delayed path.
     */
    public static void requestJoin() {
        sJoinRequested = true;
        sJoinRequestedAt = SystemClock.elapsedRealtime();
        ProjectsHomeCard card = sResumedCard;
        if (card != null && card.mResumed && card.mFragment.isAdded()
                && card.mFragment.getView() != null) card.startRequestedJoin();
    }

    public ProjectsHomeCard(Fragment fragment, View view, mcVersionSpinner spinner,
                            View playButton, ActivityResultLauncher<String> notificationPermission) {
        mFragment = fragment;
        mVersionSpinner = spinner;
        mPlayButton = playButton;
        mNotificationPermission = notificationPermission;

        View card = view.findViewById(R.id.projects_card);
        // Falls back to the card itself when its parent is not a ViewGroup, so mSceneRoot is never
        // null as long as the card view exists.
        mSceneRoot = card.getParent() instanceof ViewGroup ? (ViewGroup) card.getParent() : (ViewGroup) card;

        mStatus = view.findViewById(R.id.projects_status);
        mNotice = view.findViewById(R.id.projects_maintenance);
        mNoticeIcon = view.findViewById(R.id.projects_maintenance_icon);
        mNoticeTitle = view.findViewById(R.id.projects_maintenance_title);
        mNoticeMessage = view.findViewById(R.id.projects_maintenance_message);
        mNoticeLink = view.findViewById(R.id.projects_maintenance_link);
        // Adds the underline flag to the existing paint flags instead of replacing them.
        mNoticeLink.setPaintFlags(mNoticeLink.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        mSkeleton = view.findViewById(R.id.projects_skeleton);
        mNews = view.findViewById(R.id.projects_news);
        mNewsCover = view.findViewById(R.id.projects_news_cover);
        mNewsCategory = view.findViewById(R.id.projects_news_category);
        mNewsDot = view.findViewById(R.id.projects_news_dot);
        mNewsDate = view.findViewById(R.id.projects_news_date);
        mNewsTitle = view.findViewById(R.id.projects_news_title);
        mNewsSummary = view.findViewById(R.id.projects_news_summary);
        mEvent = view.findViewById(R.id.projects_event);
        mEventLabel = view.findViewById(R.id.projects_event_label);
        mEventMore = view.findViewById(R.id.projects_event_more);
        mEventCaret = view.findViewById(R.id.projects_event_caret);
        mEventTitle = view.findViewById(R.id.projects_event_title);
        mEventWhen = view.findViewById(R.id.projects_event_when);
        mEventBell = view.findViewById(R.id.projects_event_bell);
        mPatch = view.findViewById(R.id.projects_patch);
        mPatchDot = view.findViewById(R.id.projects_patch_dot);
        mPatchMeta = view.findViewById(R.id.projects_patch_meta);
        mPatchWhenRow = view.findViewById(R.id.projects_patch_when_row);

        mPatchRead = view.findViewById(R.id.projects_patch_read);

        mPatchTitle = view.findViewById(R.id.projects_patch_title);
        mPatchLines = view.findViewById(R.id.projects_patch_lines);
        mLinks = view.findViewById(R.id.projects_links);
        mMessage = view.findViewById(R.id.projects_message);
        mMessageTitle = view.findViewById(R.id.projects_message_title);
        mMessageBody = view.findViewById(R.id.projects_message_body);
        mJoinButton = view.findViewById(R.id.projects_join_button);
        mSecondaryButton = view.findViewById(R.id.projects_secondary_button);
        mModsRow = view.findViewById(R.id.projects_mods_row);
        mModsCount = view.findViewById(R.id.projects_mods_row_count);
        mModsBadge = view.findViewById(R.id.projects_mods_row_badge);
        mKeyFix = view.findViewById(R.id.projects_keyfix);
        mKeyFixTitle = view.findViewById(R.id.projects_keyfix_title);
        mKeyFixBody = view.findViewById(R.id.projects_keyfix_body);
        mKeyFixButton = view.findViewById(R.id.projects_keyfix_fix);
        mKeyFixClose = view.findViewById(R.id.projects_keyfix_close);
        ViewGroup scene = mSceneRoot;
        mNotifyOffer = view.findViewById(R.id.projects_notify_offer);
        mNotifyOfferAllow = view.findViewById(R.id.projects_notify_offer_allow);
        mNotifyOfferClose = view.findViewById(R.id.projects_notify_offer_close);
        mEventActions = view.findViewById(R.id.projects_event_actions);
        mEventJoin = view.findViewById(R.id.projects_event_join);
        // The undo bar exists only when the root view is a ConstraintLayout. Without it, showFixed
        // falls back to a toast, and fixKeys skips its queued and done messages.
        mUndoBar = view instanceof androidx.constraintlayout.widget.ConstraintLayout
                ? UndoBar.attach((androidx.constraintlayout.widget.ConstraintLayout) view,
                R.id._background_display_view) : null;

        android.content.Context ctx = view.getContext();
        float density = ctx.getResources().getDisplayMetrics().density;
        android.content.res.Resources res = ctx.getResources();
        mNewsCover.setMaxCoverHeight(res.getDimensionPixelSize(R.dimen.projects_home_cover_max));
        // Moves the bell icon by 7 dp, converted to pixels with the display density.
        mEventBell.setIconShift(7 * density);

        mJoinButton.setBackground(ChamferDrawable.secondary(ctx));
        Press.attach(mJoinButton, Press.Style.BUTTON);
        // The padding depends on the button's width, which is only known after layout.
        mJoinButton.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) ->
                hugStartMark(mJoinButton));
        mSecondaryButton.setBackground(ChamferDrawable.secondary(ctx));
        Press.attach(mSecondaryButton, Press.Style.BUTTON);

        mModsRow.setBackground(SectionDrawable.pressable(ctx));
        // The event and patch rows start with the non-pressable divider background. bindEvent and
        // bindPatch switch them once it is known whether a tap opens anything.
        setSectionPressable(mEvent, false);
        setSectionPressable(mPatch, false);

        mLinks.setBackground(SectionDrawable.divider(ctx));

        Press.attach(mModsRow, Press.Style.ROW);
        Press.attach(mNews, Press.Style.CARD);
        Press.attach(mEvent, Press.Style.ROW);
        Press.attach(mPatch, Press.Style.ROW);
        Press.attach(mNotice, Press.Style.CARD);
        Press.attach(mEventMore, Press.Style.BUTTON);
        Press.attach(mEventBell, Press.Style.ICON);

        // The same drawable instance is reused as the start drawable of the all-news button
        // whenever there are unread posts.
        mAllNewsDot = ContextCompat.getDrawable(ctx, R.drawable.projects_news_dot);

        mKeyFixButton.setBackground(ChamferDrawable.outlined(ctx));
        Press.attach(mKeyFixButton, Press.Style.BUTTON);
        Press.attach(mKeyFixClose, Press.Style.ICON);
        mEventJoin.setBackground(ChamferDrawable.outlined(ctx));
        Press.attach(mEventJoin, Press.Style.BUTTON);

        mKeyFixButton.setOnClickListener(v -> fixKeys());
        mKeyFixClose.setOnClickListener(v -> setKeyFixAside());
        mNotifyOfferAllow.setBackground(ChamferDrawable.outlined(ctx));
        Press.attach(mNotifyOfferAllow, Press.Style.BUTTON);
        Press.attach(mNotifyOfferClose, Press.Style.ICON);
        mNotifyOfferAllow.setOnClickListener(v -> allowNotificationsFromOffer());
        mNotifyOfferClose.setOnClickListener(v -> setNotifyOfferAside());
        // Both join buttons hand the join to AfkPlayGate.check as its callback instead of calling
        // join directly.
        mEventJoin.setOnClickListener(v -> AfkPlayGate.check(mFragment, mEventJoin,
                () -> join(mEventJoin)));
        mJoinButton.setOnClickListener(v -> AfkPlayGate.check(mFragment, mJoinButton,
                () -> join(mJoinButton)));
        mModsRow.setOnClickListener(v -> openMods());
        mEvent.setOnClickListener(v -> openEvent());
        mEventMore.setOnClickListener(v -> showOtherEvents());
        // The touch delegate is worked out again after every layout of the event row, because the
        // more-events link can move, resize, appear or hide.
        mEvent.addOnLayoutChangeListener((v, ol, ot, or, ob, nl, nt, nr, nb) -> updateMoreTouchArea());

        // Receives the same scene root, and its onResume and onPause are forwarded from this
        // card's own.
        mUpdateCard = new UpdateCard(fragment, view, scene);

    }

    /** Widens the "more events" link's touch target to at least 48dp inside the
     *  event row. */
    private void updateMoreTouchArea() {
        // While the link is hidden or not laid out yet, the old delegate is removed so taps are
        // not routed to a gone view.
        if (mEventMore.getVisibility() != View.VISIBLE || mEventMore.getWidth() == 0) {
            mEvent.setTouchDelegate(null);
            return;
        }
        Rect area = new Rect();
        mEventMore.getHitRect(area);
        // getHitRect is relative to the link's parent, so the parent's offset is added. This gives
        // row coordinates as long as that parent sits directly inside the event row.
        area.offset(((View) mEventMore.getParent()).getLeft(),
                ((View) mEventMore.getParent()).getTop());
        int min = Math.round(48 * mEvent.getResources().getDisplayMetrics().density);
        // A negative inset grows the rectangle. With density 2, min is 96 px; a 60×40 link is
        // inset by -18 and -28, becoming 96×96. The +1 rounds odd gaps up, and max(0, …) leaves a
        // link already larger than 48 dp unchanged.
        area.inset(-Math.max(0, (min - area.width() + 1) / 2), -Math.max(0, (min - area.height() + 1) / 2));
        mEvent.setTouchDelegate(new TouchDelegate(area, mEventMore));
    }

    public void onResume() {
        mResumed = true;
        // Forgetting the recommended version and the dot owners makes the next render bind the
        // version and the new-dots from scratch.
        mRecommendedChecked = null;
        mNewsDotItem = null;
        mPatchDotItem = null;
        // Listeners are added before the refresh, so content delivered by this refresh reaches
        // onContent.
        NewsSeenStore.addListener(mSeenChanged);
        ProjectsContent.addListener(this);
        // Passes false here, whereas the retry button and the status recheck pass true.
        ProjectsContent.refresh(mFragment.requireContext(), false);
        mUpdateCard.onResume();
        LauncherPreferences.DEFAULT_PREF.registerOnSharedPreferenceChangeListener(mProfileChanged);
        // Matches the buttons to a join that may have started, or ended, while the card was
        // paused.
        setJoining(ProjectsJoin.isBusy());
        Reminders.tellInApp(mFragment.requireContext());
        // Registers this card as the Home that JoinOutcome reports ready, failed and finish-loader
        // results to. onPause unregisters it.
        JoinOutcome.homeResumed(mFragment.requireContext(), this);
        checkKeyFix();
        // Renders only when the offer's due state flips. Otherwise the content from the refresh
        // above triggers the render.
        boolean due = notifyOfferDue(mFragment.requireContext());
        if (due != mNotifyOfferDue) {
            mNotifyOfferDue = due;
            render(System.currentTimeMillis());
        }
        // From here until onPause, requestJoin and requestServer can start their work on this card
        // directly.
        sResumedCard = this;
        // Requests older than 30 seconds are dropped.
        if (sJoinRequested) {
            // For example, a request made 20 seconds ago still starts its join, while one made 45
            // seconds ago is cleared without starting.
            if (SystemClock.elapsedRealtime() - sJoinRequestedAt < 30_000) startRequestedJoin();
            else sJoinRequested = false;
        }
        if (sServerRequested != null) {
            // Server requests follow the same 30-second rule as join requests.
            if (SystemClock.elapsedRealtime() - sServerRequestedAt < 30_000) startRequestedServer();
            else sServerRequested = null;
        }
    }

    public void onPause() {
        mResumed = false;
        // Cleared only when this card is the one registered, so a card that resumed meanwhile
        // keeps its place.
        if (sResumedCard == this) sResumedCard = null;
        JoinOutcome.homePaused(this);
        LauncherPreferences.DEFAULT_PREF.unregisterOnSharedPreferenceChangeListener(mProfileChanged);
        NewsSeenStore.removeListener(mSeenChanged);
        ProjectsContent.removeListener(this);
        mUpdateCard.onPause();
        // Removes every runnable this card posts, so none runs on a paused card. The schedulers
        // also check mResumed before posting again.
        mJoinButton.removeCallbacks(mBusyWatcher);
        mJoinButton.removeCallbacks(mShowJoining);
        mEvent.removeCallbacks(mTick);
        mNotice.removeCallbacks(mStatusExpiry);
        mNotice.removeCallbacks(mStatusRecheck);
    }

    /**
     * Cancels both pending runnables first, so a stale watcher or delayed preparing state cannot
     * override this call.
     */
    private void setJoining(boolean joining) {
        mJoinButton.removeCallbacks(mShowJoining);
        mJoinButton.removeCallbacks(mBusyWatcher);
        mJoining = joining;
        applyJoinState();
        // The event join button is toggled only when its state differs from the wanted one. It is
        // disabled and dimmed to 0.45 alpha while joining, and the fade animates only when motion
        // is enabled and the button is shown.
        if (mEventJoin.isEnabled() == joining) {
            mEventJoin.setEnabled(!joining);
            float alpha = joining ? 0.45f : 1f;
            if (Motion.enabled(mEventJoin.getContext()) && mEventJoin.isShown()) {
                mEventJoin.animate().alpha(alpha).setDuration(150).setInterpolator(Motion.EASE_OUT).start();
            } else {
                mEventJoin.animate().cancel();
                mEventJoin.setAlpha(alpha);
            }
        }
        // While joining, the watcher polls ProjectsJoin and turns the state off once the join is
        // no longer busy.
        if (joining) mJoinButton.postDelayed(mBusyWatcher, 400);
    }

    /** The join button hides while the Projects profile is selected, where the Play
     *  button shows the preparing state instead. */
    private void applyJoinState() {
        // Reads the selected profile straight from the preferences, so the result also reflects
        // changes made outside the spinner.
        boolean projects = ProjectsProfile.KEY.equals(
                LauncherPreferences.DEFAULT_PREF.getString("currentProfile", ""));
        mJoinButton.setVisibility(projects ? View.GONE : View.VISIBLE);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mSecondaryButton.getLayoutParams();
        // The secondary button gets a 10 dp start gap only while the join button sits beside it.
        // The layout params are written back only when the margin changed.
        int margin = projects ? 0
                : Math.round(10 * mSecondaryButton.getResources().getDisplayMetrics().density);
        if (params.getMarginStart() != margin) {
            params.setMarginStart(margin);
            mSecondaryButton.setLayoutParams(params);
        }
        mJoinButton.setEnabled(!mJoining);
        // The preparing label goes on whichever button is visible: the join button for other
        // profiles, the Play button for the Projects profile.
        mJoinButton.setText(mJoining && !projects
                ? R.string.projects_join_preparing_button : R.string.projects_join);
        // The label's width may have changed, so the start drawable is centred again.
        hugStartMark(mJoinButton);
        if (mPlayButton instanceof TextView) {
            boolean preparing = mJoining && projects;
            ((TextView) mPlayButton).setText(preparing
                    ? R.string.projects_join_preparing_button : R.string.main_play);
            mPlayButton.setEnabled(!preparing);
        }
    }

    /**
     * Each attempt runs 350 ms later and rechecks the flag and the fragment, since the request may
     * have been cleared or the view destroyed meanwhile.
     */
    private void startRequestedJoin() {
        mJoinButton.postDelayed(() -> {
            if (!sJoinRequested || !mResumed || !mFragment.isAdded()
                    || mFragment.getView() == null) return;
            // Retried while a join or a task is running, up to the limit in requestWaits.
            if (requestWaits(sJoinRequestedAt)) {
                startRequestedJoin();
                return;
            }
            // The flag is cleared before joining, so a second posted attempt does not join twice.
            sJoinRequested = false;
            join(mJoinButton);
        }, 350);
    }

    /** Whether a request should wait for a busy join or running tasks, for at most
     *  15 seconds after it was posted. */
    private static boolean requestWaits(long postedAt) {
        // For example, a request posted 10 seconds ago while a task runs waits. At 16 seconds it
        // stops waiting, and join then rejects it with the busy or tasks toast.
        return (ProjectsJoin.isBusy() || ProgressLayout.hasProcesses())
                && SystemClock.elapsedRealtime() - postedAt < 15_000;
    }

    /**
     * Mirrors requestJoin for a server target. The target is kept until a resumed card takes it or
     * it becomes older than 30 seconds.
     */
    public static void requestServer(ConnectTarget target) {
        sServerRequested = target;
        sServerRequestedAt = SystemClock.elapsedRealtime();
        ProjectsHomeCard card = sResumedCard;
        if (card != null && card.mResumed && card.mFragment.isAdded()
                && card.mFragment.getView() != null) card.startRequestedServer();
    }

    private void startRequestedServer() {
        // Reads the static target at run time, so a newer requestServer call replaces the one that
        // was posted.
        mPlayButton.postDelayed(() -> {
            ConnectTarget target = sServerRequested;
            if (target == null || !mResumed || !mFragment.isAdded()
                    || mFragment.getView() == null) return;
            if (requestWaits(sServerRequestedAt)) {
                startRequestedServer();
                return;
            }
            sServerRequested = null;
            startServer(target);
        }, 350);
    }

    /**
     * A Projects target goes through the join flow. Any other target is stored as pending in the
     * preferences with the current time, then launched through a join when the Projects profile is
     * selected, or directly otherwise.
     */
    public void startServer(ConnectTarget target) {
        if (target.projects) {
            joinNow();
            return;
        }
        FragmentActivity activity = mFragment.requireActivity();
        // Refused while a join or other tasks run, with a long toast naming which one.
        if (ProjectsJoin.isBusy() || ProgressLayout.hasProcesses()) {
            PlayButtons.reject(mPlayButton);
            Toast.makeText(activity, ProjectsJoin.isBusy()
                    ? R.string.projects_join_busy : R.string.tasks_ongoing, Toast.LENGTH_LONG).show();
            return;
        }
        ConnectTarget.setPending(LauncherPreferences.DEFAULT_PREF, target, System.currentTimeMillis());
        String current = LauncherPreferences.DEFAULT_PREF.getString("currentProfile", "");
        if (ProjectsProfile.KEY.equals(current)) playThroughJoin(mPlayButton);
        else ExtraCore.setValue("launch_game", true);
    }

    public static boolean notificationsAskedBefore() {
        // Returns false while the preferences are not set up yet.
        return LauncherPreferences.DEFAULT_PREF != null
                && LauncherPreferences.DEFAULT_PREF.getBoolean(KEY_START_NOTIFY_ASKED, false);
    }

    /** Marks both the offer and the start-time question as answered. */
    public static void markNotificationsAnswered() {
        // Does nothing while the preferences are not set up yet. Setting both keys hides the offer
        // and stops the start-time ask.
        if (LauncherPreferences.DEFAULT_PREF == null) return;
        LauncherPreferences.DEFAULT_PREF.edit()
                .putBoolean(KEY_NOTIFY_OFFER_DONE, true)
                .putBoolean(KEY_START_NOTIFY_ASKED, true)
                .apply();
    }

    /** The Discord link from the current config, or the fallback. */
    public static String discordUrl(String fallback) {
        // Uses whatever snapshot ProjectsContent currently holds, so it works without a card.
        Snapshot snapshot = ProjectsContent.current();
        String url = snapshot == null || snapshot.config == null ? null : snapshot.config.discordUrl();
        return url != null ? url : fallback;
    }

    @Override
    public void onContent(Snapshot snapshot, boolean refreshing) {
        // Content arriving after the fragment was removed is dropped without being stored.
        if (!mFragment.isAdded()) return;
        mSnapshot = snapshot;
        mRefreshing = refreshing;
        // Runs before render, so the profile spinner is current when the card shows.
        followRecommendedVersion(snapshot);
        refreshModsRow(snapshot);
        long now = System.currentTimeMillis();
        // Reminders gets every snapshot with the same timestamp render uses.
        Reminders.onContent(mFragment.requireContext(), snapshot, now);
        render(now);
    }

    /** Applies the default profiles once per recommended version and reselects the
     *  current profile in the spinner when they changed. */
    private void followRecommendedVersion(Snapshot snapshot) {
        LauncherConfig config = snapshot == null ? null : snapshot.config;
        String recommended = DefaultVersion.recommended(config);
        // Runs once per recommended version. Profiles are applied only the first time each version
        // is seen after resuming.
        if (recommended.equals(mRecommendedChecked)) return;
        mRecommendedChecked = recommended;
        Context ctx = mFragment.requireContext();
        // When DefaultProfiles.apply reports no change, the spinner is left as it is.
        if (!DefaultProfiles.apply(ctx, config)) return;

        mVersionSpinner.reloadProfiles();
        String selected = LauncherPreferences.DEFAULT_PREF.getString("currentProfile", "");
        int index = mVersionSpinner.getProfileAdapter().resolveProfileIndex(selected);
        // A negative index means the saved profile is not in the reloaded list, and the selection
        // is then left unchanged.
        if (index >= 0) mVersionSpinner.setSelection(index);
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** Sets the text only when it differs, to avoid a needless relayout. */
    private static void setText(TextView view, CharSequence text) {
        if (!TextUtils.equals(view.getText(), text)) view.setText(text);
    }

    /** Changes the visibility only when it differs, to avoid a needless relayout. */
    private static void show(View view, boolean visible) {
        int want = visible ? View.VISIBLE : View.GONE;
        if (view.getVisibility() != want) view.setVisibility(want);
    }

    /** Identifies the cover the card shows, or empty when it shows none. */
    private static String coverKey(NewsFeed.NewsItem item, boolean cover) {
        // String.valueOf means a cover without a hash yields "null" rather than throwing. An empty
        // key means no cover is shown.
        return cover && item.cover != null ? String.valueOf(item.cover.sha256) : "";
    }

    /** Whether the news card shows the item's cover. */
    private static boolean showsCover(NewsFeed.NewsItem item) {
        // Covers show only on featured items or items from the feed, even when an item carries
        // one.
        return item.cover != null && (item.featured || item.fromFeed());
    }

    /**
     * Builds one key per section and a structure key for the whole card, animates if the structure
     * changed, then binds each section and schedules the next tick. It is called for new content,
     * seen changes, offer changes, key-fix results, status expiry and event boundaries.
     */
    private void render(long now) {
        FragmentActivity activity = mFragment.getActivity();
        if (activity == null) return;

        Snapshot snapshot = mSnapshot;
        // Stores the derived home content in mHome too, so tick and the click handlers see the
        // same view of it as this render.
        HomeContent home = mHome = snapshot == null ? null : snapshot.home(now);
        LauncherConfig.Maintenance maintenance = snapshot == null || snapshot.config == null
                ? null : snapshot.config.maintenance;
        boolean maintenanceActive = maintenance != null && maintenance.isActive(now);
        // During active maintenance, the status notice is suppressed and only the maintenance
        // notice shows.
        FeedStatus status = maintenanceActive || home == null ? null : home.status;
        String offline = ProjectsUi.offlineSince(activity, snapshot);

        // The news item skips the patch notes post, which has its own section; with no
        // other post the first Minecraft item is shown instead.
        NewsFeed.NewsItem patchPost = home == null ? null : home.patchNotes;
        NewsFeed.NewsItem news = null;
        if (home != null) {
            for (NewsFeed.NewsItem item : home.news) {
                if (patchPost != null && item.id.equals(patchPost.id)) continue;
                news = item;
                break;
            }
            // The fallback Minecraft item is localized before it is shown.
            if (news == null && !home.minecraft.isEmpty())
                news = ProjectsUi.localized(activity, home.minecraft.get(0));
        }
        HomeContent.Event event = home == null || home.events.isEmpty() ? null : home.events.get(0);
        NewsFeed.NewsItem patch = patchPost;
        // The modpack changelog fills the patch section only when there is no patch-notes post.
        ModsSummary mods = patch == null && mModsSummary != null && mModsSummary.changelog != null
                ? mModsSummary : null;

        // CONTENT when anything is shown. Otherwise SKELETON when there is no snapshot yet, or a
        // refresh is running and nothing has loaded. Otherwise MESSAGE, which then is only chosen
        // with a non-null snapshot.
        int panel = news != null || event != null || patch != null || mods != null ? CONTENT
                : snapshot == null || (mRefreshing && !snapshot.hasContent()) ? SKELETON
                : MESSAGE;
        boolean failedUpdate = false;
        int messageTitle = 0;
        int messageBody = 0;
        if (panel == MESSAGE) {
            // A missing news feed while something was published means the fetch failed. That is an
            // update-required message or an offline message with a retry button. Otherwise the
            // feed is simply empty.
            if (snapshot.news == null && !ProjectsUi.nothingPublished(snapshot)) {
                if (ProjectsUi.updateRequired(snapshot)) {
                    messageTitle = R.string.projects_news_update_title;
                    messageBody = R.string.projects_news_update_body;
                } else {
                    failedUpdate = true;
                    messageTitle = R.string.projects_news_offline_title;
                    messageBody = R.string.projects_news_offline_body;
                }
            } else {
                messageTitle = R.string.projects_news_empty_title;
                messageBody = R.string.projects_news_empty_body;
            }
        }
        // Computed with the same timestamp as the keys, so the label matches what eventKey
        // recorded.
        boolean liveEvent = event != null && event.isLive(now);
        // The number of events after the first, shown as the more-events link. For example, 3
        // events gives 2, and no events gives 0.
        int events = home == null ? 0 : Math.max(0, home.events.size() - 1);
        boolean eventOpens = event != null && ProjectsUi.eventOpens(home, event);

        // What each section holds, so a section whose content changed is cross-faded.
        String noticeKey;
        if (maintenanceActive) {
            noticeKey = "maintenance\n" + maintenance.title + "\n" + maintenance.message;
        } else if (status != null) {
            noticeKey = "status\n" + status.level + '\n' + status.title + '\n'
                    + status.message + '\n' + (status.url != null);
        } else {
            noticeKey = null;
        }
        String newsKey = news == null ? null
                : news.id + "\n" + news.title + "\n" + news.summary + "\n"
                + news.publishedAtMillis() + "\n"
                + coverKey(news, showsCover(news)) + "\n"
                + news.isMinecraft();
        String eventKey = event == null ? null : eventKey(event, now);
        String patchKey = patch != null ? "news\n" + patch.id + "\n" + patch.title
                : mods != null ? "pack\n" + mods.packName + "\n" + mods.packVersion
                + "\n" + mods.changelog : null;
        boolean showNews = panel == CONTENT && news != null;
        // The all-news button shows while loading, and whenever the feed or the Minecraft list has
        // items.
        boolean feedVisible = panel == SKELETON || home != null
                && (!home.news.isEmpty() || !home.minecraft.isEmpty());
        List<KeyFix.Change> fixPlan = mKeyFixPlan;
        boolean keyFix = fixPlan != null && !fixPlan.isEmpty();
        // The key records only clash or talk, since only that changes the wording.
        boolean keyFixClash = keyFix && KeyFix.hasClash(fixPlan);
        String keyFixKey = !keyFix ? null : keyFixClash ? "clash" : "talk";

        // Holds every input that changes which sections show, or what a visible section says.
        // Event and patch keys count only when the content panel shows.
        String structure = panel + "|" + noticeKey + '|' + (offline != null) + '|'
                + messageTitle + '|' + failedUpdate + "|" + feedVisible + "|" + keyFixKey + "|"
                + mNotifyOfferDue + "|"
                + (showNews ? newsKey : "")
                + "|"
                + (panel == CONTENT ? eventKey + '|' + events + '|' + eventOpens + '|' + patchKey : "");

        // The first render has no previous structure, so it never animates.
        boolean changed = mStructure != null && !structure.equals(mStructure);

        // Cross-fades have to be set up before beginLayoutChange and before any view changes, so
        // the animation captures the old state.
        if (changed && CardMotion.canAnimate(mSceneRoot)) {
            // Sections that stay visible with different content cross-fade; the rest
            // is animated as a layout change.
            if (noticeKey != null && mNotice.getVisibility() == View.VISIBLE
                    && mNoticeShown != null && !mNoticeShown.equals(noticeKey))
                CardMotion.crossfade(mNotice);
            if (showNews && mNews.getVisibility() == View.VISIBLE
                    && mNewsShown != null && !mNewsShown.equals(newsKey))
                CardMotion.crossfade(mNews);
            if (panel == CONTENT && event != null && mEvent.getVisibility() == View.VISIBLE
                    && mEventShown != null && !mEventShown.equals(eventKey))
                CardMotion.crossfade(mEvent);
            if (panel == CONTENT && patchKey != null && mPatch.getVisibility() == View.VISIBLE
                    && mPatchShown != null && !mPatchShown.equals(patchKey))
                CardMotion.crossfade(mPatch);
            if (keyFixKey != null && mKeyFix.getVisibility() == View.VISIBLE
                    && mKeyFixShown != null && !mKeyFixShown.equals(keyFixKey))
                CardMotion.crossfade(mKeyFix);
            CardMotion.beginLayoutChange(mSceneRoot);
        }
        // Stored before binding, so a render triggered from inside a bind compares against the new
        // structure.
        mStructure = structure;

        if (maintenanceActive) bindMaintenance(activity, maintenance);
        else if (status != null) bindStatus(activity, status);
        show(mNotice, noticeKey != null);
        mNoticeShown = noticeKey;
        // Called even when no status shows, so old expiry and recheck timers are cancelled.
        scheduleStatus(status, now);
        if (offline != null) setText(mStatus, offline);
        show(mStatus, offline != null);
        show(mSkeleton, panel == SKELETON);
        show(mMessage, panel == MESSAGE);
        if (keyFix) {
            // A clash and a missing bind are worded differently.
            setText(mKeyFixTitle, activity.getString(keyFixClash
                    ? R.string.projects_keyfix_title : R.string.projects_keyfix_talk_title));
            setText(mKeyFixBody, activity.getString(keyFixClash
                    ? R.string.projects_keyfix_body : R.string.projects_keyfix_talk_body));
            setText(mKeyFixButton, activity.getString(keyFixClash
                    ? R.string.projects_keyfix_action : R.string.projects_keyfix_bind_action));
        }
        show(mKeyFix, keyFix);
        show(mNotifyOffer, mNotifyOfferDue);
        mKeyFixShown = keyFixKey;
        // A hidden offer's button is enabled again, so the next offer does not start disabled
        // after an earlier fix.
        if (!keyFix) mKeyFixButton.setEnabled(true);
        if (panel == MESSAGE) {
            setText(mMessageTitle, activity.getString(messageTitle));
            setText(mMessageBody, activity.getString(messageBody));
        }

        // Read once and used for every new-dot decision in this render.
        NewsSeen seen = NewsSeenStore.get(activity);
        show(mNews, showNews);
        if (showNews) bindNews(activity, snapshot, news);
        mNewsShown = showNews ? newsKey : null;
        // Passes null for the item when the news section is hidden, so bindDot removes the dot at
        // once.
        mNewsDotItem = bindDot(mNewsDot, mNewsDotItem, showNews ? news.id : null,
                showNews && seen.isNew(news, now));

        show(mEvent, panel == CONTENT && event != null);
        // The bound event and its key are cleared whenever the row hides, which makes tick and the
        // click handlers do nothing.
        mEventBound = panel == CONTENT && event != null ? event : null;
        mEventShown = panel == CONTENT && event != null ? eventKey : null;
        // Counts all home events, not only the ones after the first. tick compares this with the
        // card's event list.
        mEventCount = home == null ? 0 : home.events.size();
        if (panel == CONTENT && event != null)
            bindEvent(activity, event, liveEvent, events, eventOpens, now);

        show(mPatch, panel == CONTENT && patchKey != null);
        mPatchShown = panel == CONTENT && patchKey != null ? patchKey : null;
        if (panel == CONTENT && patchKey != null)
            bindPatch(activity, snapshot, patch, mods, now);
        // Only a patch-notes post gets a new dot; a modpack changelog never does.
        boolean patchItem = panel == CONTENT && patch != null;
        mPatchDotItem = bindDot(mPatchDot, mPatchDotItem, patchItem ? patch.id : null,
                patchItem && seen.isNew(patch, now));

        // The retry button replaces the all-news button after a failed fetch, and it forces a
        // refresh.
        if (failedUpdate)
            showSecondary(R.string.projects_retry,
                    v -> ProjectsContent.refresh(mFragment.requireContext(), true), false);
        else if (feedVisible) {
            // The dot marks unread posts other than the ones already on the card.
            boolean more = false;
            // Skips the items already on the card, so the dot only flags unread posts the card
            // does not show.
            if (home != null) for (NewsFeed.NewsItem other : home.news) {
                if (showNews && other.id.equals(news.id)) continue;
                if (patchItem && other.id.equals(patch.id)) continue;
                if (seen.isNew(other, now)) { more = true; break; }
            }
            showSecondary(R.string.projects_all_news, v -> openAllNews(), more);
        }
        else show(mSecondaryButton, false);

        bindLinks(activity, snapshot);

        scheduleTick(now);
    }

    /** Centres the label and its start drawable by padding both sides equally, with
     *  a 12dp minimum. */
    private static void hugStartMark(Button button) {
        // Index 0 of the relative drawables is the start drawable. Without one, or before the
        // first layout, nothing changes.
        Drawable start = button.getCompoundDrawablesRelative()[0];
        int width = button.getWidth();
        if (start == null || width == 0) return;
        int need = Math.round(button.getPaint()
                .measureText(button.getText().toString()))
                + start.getIntrinsicWidth()
                + button.getCompoundDrawablePadding();
        // For example, at density 2 a 300 px button with 100 px of text, a 24 px mark and 8 px
        // padding needs 132 px, so each side gets (300 − 132) / 2 = 84 px. A narrow button keeps
        // the 24 px minimum.
        int pad = Math.max(Math.round(12 * button.getResources().getDisplayMetrics().density),
                (width - need) / 2);
        // Returning when the padding is already right stops the layout listener from causing
        // endless relayouts.
        if (button.getPaddingStart() == pad && button.getPaddingEnd() == pad) return;
        // Posted, because it may be called from a layout-change listener, where changing padding
        // mid-layout would not apply cleanly.
        button.post(() -> button.setPaddingRelative(pad, button.getPaddingTop(),
                pad, button.getPaddingBottom()));
    }

    /** Swaps the section background only when the pressable state changes. */
    private static void setSectionPressable(View view, boolean pressable) {
        // A tag on the view remembers the last state, so the drawable is not rebuilt on every
        // render.
        Object was = view.getTag(R.id.projects_section_pressable);
        if (was instanceof Boolean && (Boolean) was == pressable) return;
        view.setTag(R.id.projects_section_pressable, pressable);
        view.setBackground(pressable
                ? SectionDrawable.pressable(view.getContext())
                : SectionDrawable.divider(view.getContext()));
    }

    private void bindLinks(FragmentActivity activity, Snapshot snapshot) {
        // The row is rebuilt only when the links change.
        List<CommunityLinks.Link> links = CommunityLinks.of(snapshot == null || snapshot.config == null
                ? null : snapshot.config.links);
        StringBuilder key = new StringBuilder();
        for (CommunityLinks.Link l : links)
            key.append(l.platform.key).append(' ').append(l.url).append('\n');
        // The key lists each link's platform and URL. An unchanged key skips the rebuild entirely.
        if (key.toString().equals(mLinksShown)) return;
        // Cross-fades only when an earlier row was shown and animation is allowed.
        if (mLinksShown != null && mLinks.isShown() && CardMotion.canAnimate(mSceneRoot))
            CardMotion.crossfade(mLinks);
        mLinksShown = key.toString();

        mLinks.removeAllViews();
        float density = activity.getResources().getDisplayMetrics().density;
        // Narrower slots when there are more than seven links.
        int slot = Math.round((links.size() > 7 ? 36 : 44) * density);
        int height = Math.round(48 * density);
        // A weighted spacer before the first social link pushes those links to the end.
        boolean separated = false;
        for (CommunityLinks.Link link : links) {
            // The spacer is added only once, before the first social link, so the social links sit
            // at the end after any non-social ones.
            if (link.platform.social && !separated) {
                View gap = new View(activity);
                mLinks.addView(gap, new LinearLayout.LayoutParams(0, 1, 1));
                separated = true;
            }
            ImageButton button = new ImageButton(activity);
            button.setImageResource(linkMark(link.platform));
            button.setImageTintList(ContextCompat.getColorStateList(activity, R.color.projects_link_mark));
            button.setBackgroundResource(R.drawable.projects_icon_button_ripple);
            button.setScaleType(ImageView.ScaleType.CENTER);
            button.setContentDescription(link.platform.label);
            // Tooltips need API 26. The content description always carries the label for screen
            // readers.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                button.setTooltipText(link.platform.label);
            Press.attach(button, Press.Style.ICON);
            button.setOnClickListener(v -> ProjectsUi.openUrl(activity, link.url));
            mLinks.addView(button, new LinearLayout.LayoutParams(slot, height));
        }
        show(mLinks, !links.isEmpty());
    }

    private static int linkMark(CommunityLinks.Platform platform) {
        // Every platform not listed, including KICK, gets the Kick mark.
        switch (platform) {
            case DISCORD:   return R.drawable.projects_ic_brand_discord;
            case WIKI:      return R.drawable.projects_ic_book_open_fill;
            case FORUM:     return R.drawable.projects_ic_chats_fill;
            case X:         return R.drawable.projects_ic_brand_x;
            case INSTAGRAM: return R.drawable.projects_ic_brand_instagram;
            case YOUTUBE:   return R.drawable.projects_ic_brand_youtube;
            case TIKTOK:    return R.drawable.projects_ic_brand_tiktok;
            case TWITCH:    return R.drawable.projects_ic_brand_twitch;
            default:        return R.drawable.projects_ic_brand_kick;
        }
    }

    /** Shows the new dot while the item is unread. When the same item becomes read
     *  the dot fades out but keeps its space; for any other item it is removed.
     *  Returns the item the dot now belongs to. */
    private static String bindDot(View dot, String shownItem, String itemId, boolean wanted) {
        // An unread item shows its dot at full alpha at once, cancelling any fade still running.
        if (wanted) {
            dot.animate().cancel();
            dot.setAlpha(1f);
            dot.setVisibility(View.VISIBLE);
            return itemId;
        }
        // A different item, no item, or a dot already gone is hidden with GONE, so the dot gives
        // up its space. The same item turning read keeps its space through INVISIBLE.
        if (itemId == null || !itemId.equals(shownItem) || dot.getVisibility() == View.GONE) {
            dot.animate().cancel();
            dot.setAlpha(1f);
            dot.setVisibility(View.GONE);
            return null;
        }
        // Fades over 200 ms when motion is enabled and the dot is attached; otherwise it hides at
        // once. An alpha of 0 means a fade already ran.
        if (dot.getVisibility() == View.VISIBLE && dot.getAlpha() > 0f) {
            if (Motion.enabled(dot.getContext()) && dot.isAttachedToWindow())
                dot.animate().alpha(0f).setDuration(200).setInterpolator(Motion.EASE_OUT)
                        .withEndAction(() -> dot.setVisibility(View.INVISIBLE)).start();
            else dot.setVisibility(View.INVISIBLE);
        }
        return itemId;
    }

    /** Sets the notice background only when it changes. */
    private void setNoticeBackground(int drawable) {
        // Skips setBackgroundResource when the drawable is unchanged, avoiding a needless
        // reinflate and redraw.
        if (mNoticeBackground == drawable) return;
        mNoticeBackground = drawable;
        mNotice.setBackgroundResource(drawable);
    }

    private void bindMaintenance(Context context, LauncherConfig.Maintenance maintenance) {
        setNoticeBackground(R.drawable.projects_maintenance_background);
        mNoticeIcon.setImageResource(R.drawable.projects_ic_wrench);
        mNoticeIcon.setImageTintList(ContextCompat.getColorStateList(
                context, R.color.projects_gold_300));
        // A blank title falls back to the default maintenance title, and a blank message hides the
        // message line.
        setText(mNoticeTitle, isBlank(maintenance.title)
                ? context.getString(R.string.projects_maintenance_title)
                : maintenance.title.trim());
        setText(mNoticeMessage, isBlank(maintenance.message) ? "" : maintenance.message.trim());
        show(mNoticeMessage, !isBlank(maintenance.message));
        show(mNoticeLink, false);
        // Maintenance is never clickable, and any listener left by an earlier status is removed.
        mNotice.setOnClickListener(null);
        mNotice.setClickable(false);
        mNotice.setFocusable(false);
    }

    private void bindStatus(FragmentActivity activity, FeedStatus status) {
        // An outage gets an octagon mark in the flare colour. A degraded status gets a warning
        // mark, and any other level a megaphone, both in gold.
        boolean outage = status.level == FeedStatus.Level.OUTAGE;
        setNoticeBackground(R.drawable.projects_maintenance_background);
        mNoticeIcon.setImageResource(outage ? R.drawable.projects_ic_warning_octagon
                : status.level == FeedStatus.Level.DEGRADED ? R.drawable.projects_ic_warning
                : R.drawable.projects_ic_megaphone);
        mNoticeIcon.setImageTintList(ContextCompat.getColorStateList(activity,
                outage ? R.color.projects_flare_400 : R.color.projects_gold_300));
        // The title and message are trimmed without a null check, so the status is expected to
        // carry both.
        setText(mNoticeTitle, status.title.trim());
        setText(mNoticeMessage, status.message.trim());
        show(mNoticeMessage, !isBlank(status.message));
        String url = status.url;
        // Only a status with a URL is clickable and shows the underlined link.
        boolean linked = url != null;
        show(mNoticeLink, linked);
        mNotice.setClickable(linked);
        mNotice.setFocusable(linked);
        mNotice.setOnClickListener(linked ? v -> ProjectsUi.openUrl(activity, url) : null);
        if (!linked) mNotice.setClickable(false);
    }

    /**
     * Both runnables are removed in onPause and rescheduled by every render through
     * scheduleStatus.
     */
    private final Runnable mStatusExpiry = () -> render(System.currentTimeMillis());
    private final Runnable mStatusRecheck = this::recheckStatus;

    /** Re-renders when the status expires and schedules a refresh to recheck it. */
    private void scheduleStatus(FeedStatus status, long now) {
        // Any earlier timers are cancelled first, so each render keeps at most one expiry and one
        // recheck pending.
        mNotice.removeCallbacks(mStatusExpiry);
        mNotice.removeCallbacks(mStatusRecheck);
        if (status == null || !mResumed) return;
        // Runs 50 ms after expiry, so the render sees a time past expiresAt. An already expired
        // status renders again after 50 ms.
        mNotice.postDelayed(mStatusExpiry, Math.max(0, status.expiresAt - now) + 50);
        mNotice.postDelayed(mStatusRecheck, recheckDelay(status, now));
    }

    /** A minute before the status expires, kept between one and five minutes. */
    private static long recheckDelay(FeedStatus status, long now) {
        // For example, a status expiring in 10 minutes rechecks after 5, one in 3 minutes after 2,
        // and one in 90 seconds after the 60-second minimum.
        long until = status.expiresAt - STATUS_RECHECK_BEFORE_EXPIRY_MS - now;
        return Math.max(STATUS_RECHECK_MIN_MS, Math.min(until, STATUS_RECHECK_MS));
    }

    private static final long STATUS_RECHECK_MIN_MS = 60_000L;
    private static final long STATUS_RECHECK_MS = 300_000L;

    private void recheckStatus() {
        // The paused or detached card stops rechecking. onPause has already removed the posted
        // runnable.
        if (!mResumed || !mFragment.isAdded()) return;

        // Forces a refresh, whose content reaches onContent and render, which reschedules both
        // timers.
        ProjectsContent.refresh(mFragment.requireContext(), true);

        HomeContent home = mHome;
        FeedStatus status = home == null ? null : home.status;
        if (status != null) {
            // The next check is timed from the status mHome holds now, until a render replaces it.
            mNotice.postDelayed(mStatusRecheck, recheckDelay(status, System.currentTimeMillis()));
        }
    }

    private static String eventKey(HomeContent.Event event, long now) {
        // Includes whether the event is live and offers a join, so crossing its start or join
        // window changes the key and triggers a render.
        return event.id + "\n" + event.isLive(now) + "\n" + event.title + "\n"
                + event.offersJoin(now);
    }

    private void bindNews(FragmentActivity activity, Snapshot snapshot, NewsFeed.NewsItem item) {
        ProjectsUi.bindCategory(mNewsCategory, item);
        // The date is relative to the current time, so it can go stale until the next render.
        setText(mNewsDate, ProjectsUi.relative(activity, item.publishedAtMillis(),
                System.currentTimeMillis()));
        setText(mNewsTitle, item.title);
        setText(mNewsSummary, item.summary);
        show(mNewsSummary, !item.summary.isEmpty());
        mNewsCover.bind(snapshot, item, showsCover(item));
        // The click opens the article with the snapshot captured at bind time.
        mNews.setOnClickListener(v -> ProjectsUi.showArticle(activity, snapshot, item));
    }

    private void bindEvent(Context context, HomeContent.Event event, boolean live,
                           int others, boolean opens, long now) {
        setText(mEventLabel, context.getString(live
                ? R.string.projects_event_live : R.string.projects_event_next));
        setText(mEventTitle, event.title);
        show(mEventMore, others > 0);
        if (others > 0) setText(mEventMore, context.getResources().getQuantityString(
                R.plurals.projects_events_more, others, others));

        // A caret for an article in the app, an external-link mark otherwise.
        boolean story = event.newsId != null && mHome != null
                && mHome.find(event.newsId) != null;
        show(mEventCaret, opens);
        if (opens) mEventCaret.setImageResource(story
                ? R.drawable.projects_ic_caret_right : R.drawable.projects_ic_arrow_square_out);
        mEvent.setClickable(opens);
        mEvent.setFocusable(opens);
        setSectionPressable(mEvent, opens);

        // The join button shows only while the event offers one at this time. Its description
        // names the event for screen readers.
        boolean joinable = event.offersJoin(now);
        show(mEventJoin, joinable);
        if (joinable) mEventJoin.setContentDescription(
                context.getString(R.string.projects_event_join) + ", " + event.title);

        // The bell shows only before the event is live. Its state is set without animation and
        // only when it differs from the stored reminder.
        show(mEventBell, !live);
        if (!live) {
            boolean set = Reminders.isSet(context, event.id);
            if (mEventBell.isSet() != set) mEventBell.setSet(set, false);
            mEventBell.setOnClickListener(v -> onBell(mEventBell, event));
        }
        updateEventTime(context, now);
    }

    /** Rewrites only the event's time line, without a full render. */
    private void updateEventTime(Context context, long now) {
        // Uses the bound event, so a tick that finds no change only rewrites this line.
        HomeContent.Event event = mEventBound;
        if (event == null) return;
        setText(mEventWhen, ProjectsUi.eventTime(context, event, now));
    }

    private void bindPatch(FragmentActivity activity, Snapshot snapshot,
                           NewsFeed.NewsItem item, ModsSummary mods, long now) {
        List<String> lines;
        if (item != null) {
            setText(mPatchTitle, item.title);
            setText(mPatchMeta, ProjectsUi.relative(activity, item.publishedAtMillis(), now));
            show(mPatchWhenRow, true); show(mPatchRead, true);
            // A patch post shows two highlights from its body or summary and opens the article. A
            // modpack changelog shows four highlights and is not clickable.
            lines = NewsText.newsHighlights(item.body, item.summary, 2);
            mPatch.setClickable(true);
            mPatch.setFocusable(true);
            setSectionPressable(mPatch, true);
            mPatch.setOnClickListener(v -> ProjectsUi.showArticle(activity, snapshot, item));
        } else {
            // Missing pack names or versions become empty strings, and the trimmed title avoids
            // stray spaces around the formatted string.
            String name = mods.packName == null ? "" : mods.packName;
            String ver = mods.packVersion == null ? "" : mods.packVersion;
            setText(mPatchTitle, activity.getString(R.string.projects_pack_version, name, ver).trim());
            show(mPatchWhenRow, false); show(mPatchRead, false);
            lines = NewsText.highlights(mods.changelog, 4);
            mPatch.setOnClickListener(null);
            mPatch.setClickable(false);
            mPatch.setFocusable(false);
            setSectionPressable(mPatch, false);
        }
        // The lines are rebuilt only when they change.
        String signature = TextUtils.join("\n", lines);
        // Lines joined with newlines make the signature. An unchanged signature leaves the
        // inflated rows as they are.
        if (signature.equals(mPatchLinesShown)) return;
        mPatchLinesShown = signature;

        mPatchLines.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (String text : lines) {
            View row = inflater.inflate(R.layout.item_projects_patch_line, mPatchLines, false);
            ((TextView) row.findViewById(R.id.projects_patch_line_text)).setText(text);
            mPatchLines.addView(row);
        }
        // An empty list hides the line container.
        show(mPatchLines, !lines.isEmpty());
    }

    /** Ticks on the next second in a live event's last minute, otherwise on the next
     *  minute, and no later than the next event boundary. */
    private void scheduleTick(long now) {
        // Only one tick is pending at a time. Paused cards and cards without an event schedule
        // none.
        mEvent.removeCallbacks(mTick);
        HomeContent.Event event = mEventBound;
        if (!mResumed || event == null) return;

        boolean live = event.isLive(now);
        long delay;
        // Outside a live event, or for an open-ended one, the tick lands just past the next
        // minute. For example, now % 60000 = 15000 gives 45001 ms.
        if (!live || event.openEnded) delay = 60_000L - now % 60_000L + 1;
        else {
            long left = Math.max(0, event.endsAt - now);
            // For a live event, with 90 seconds left the tick comes in 30001 ms; with 59999 ms
            // left it comes in 1000 ms, so the last minute counts in seconds.
            delay = left % (left <= 60_000 ? 1_000 : 60_000) + 1;
        }
        long boundary = HomeContent.nextBoundary(
                mHome == null ? new java.util.ArrayList<>() : mHome.events, now);
        // A boundary in 5 seconds caps the delay at 5020 ms. The extra 20 ms lands past the
        // boundary, and 20 ms is the shortest delay.
        if (boundary > 0) delay = Math.min(delay, Math.max(20, boundary - now + 20));
        mEvent.postDelayed(mTick, Math.max(20, delay));
    }

    private final Runnable mTick = this::tick;

    private final Runnable mSeenChanged = this::onSeenChanged;

    private void onSeenChanged() {
        if (!mFragment.isAdded()) return;
        render(System.currentTimeMillis());
    }

    /** Updates only the time while the shown events stay the same, and renders
     *  again once they change. */
    private void tick() {
        if (!mFragment.isAdded() || mHome == null) return;
        long now = System.currentTimeMillis();
        // Recomputes the events the card would show now, using the same cardEvents filter
        // showOtherEvents uses.
        List<HomeContent.Event> list = HomeContent.cardEvents(mHome.events, now);
        HomeContent.Event event = list.isEmpty() ? null : list.get(0);
        String key = event == null ? null : eventKey(event, now);
        // A changed count or first-event key means an event started, ended or changed, so the
        // whole card renders.
        if (list.size() != mEventCount || !Objects.equals(key, mEventShown)) {
            render(now);
            return;
        }
        updateEventTime(mFragment.requireContext(), now);
        // Otherwise only the time line changes and the next tick is scheduled.
        scheduleTick(now);
    }

    private void openEvent() {
        HomeContent.Event bound = mEventBound;
        FragmentActivity activity = mFragment.getActivity();
        if (bound == null || activity == null || mHome == null) return;
        ProjectsUi.openEvent(activity, mSnapshot, mHome, bound);
    }

    /** Lists the events after the one on the card. */
    private void showOtherEvents() {
        FragmentActivity activity = mFragment.getActivity();
        // Needs at least two events both in the stored list and after filtering for the current
        // time, since the first is already on the card.
        if (activity == null || mHome == null || mHome.events.size() < 2) return;
        long now = System.currentTimeMillis();
        List<HomeContent.Event> all = HomeContent.cardEvents(mHome.events, now);
        if (all.size() < 2) return;
        ProjectsUi.showOtherEvents(activity, mSnapshot, mHome,
                all.subList(1, all.size()), now, this);
    }

    @Override
    public void onBell(ReminderBellView bell, HomeContent.Event event) {
        FragmentActivity activity = mFragment.getActivity();
        if (activity == null) return;
        // An existing reminder is removed with an animated bell and needs no permission.
        if (Reminders.isSet(activity, event.id)) {
            Reminders.toggle(activity, event);
            bell.setSet(false, true);
            return;
        }
        // The channel is created before checking whether notifications can show.
        Reminders.ensureChannel(activity);
        if (Reminders.canNotify(activity)) {
            setReminder(activity, bell, event);
            return;
        }
        // Asks for the permission where the system still can; otherwise points to
        // the notification settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && mNotificationPermission != null
                && ContextCompat.checkSelfPermission(activity,
                Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // Remembered so onNotificationPermission can set this reminder once the answer
            // arrives.
            mPendingBell = new PendingBell(bell, event);
            // Asking here also settles the notification offer.
            LauncherPreferences.DEFAULT_PREF.edit().putBoolean(KEY_NOTIFY_OFFER_DONE, true).apply();
            if (mNotifyOfferDue) {
                mNotifyOfferDue = false;
                render(System.currentTimeMillis());
            }
            mNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
            return;
        }
        showNotificationsOff(activity);
    }

    /**
     * Holds the bell and its event across the permission request.
     */
    private static final class PendingBell {
        final ReminderBellView bell;
        final HomeContent.Event event;
        PendingBell(ReminderBellView bell, HomeContent.Event event) {
            this.bell = bell; this.event = event;
        }
    }

    /** The bell waiting for the permission answer. */
    private PendingBell mPendingBell;

    public void onNotificationPermission(boolean granted) {
        // An answer to the offer's own request is consumed here and does nothing more.
        if (sOfferAsked) { sOfferAsked = false; return; }
        int join = sStartAfterPermission;
        // A join waiting for the answer resumes from the button it started on, whatever the answer
        // was, then returns without touching any pending bell.
        if (join != 0) {
            sStartAfterPermission = 0;
            if (mFragment.isAdded() && mFragment.getView() != null) {
                join(join == START_FROM_JOIN ? mJoinButton
                        : join == START_FROM_EVENT ? mEventJoin : mPlayButton);
            }
            return;
        }
        PendingBell pending = mPendingBell;
        mPendingBell = null;
        FragmentActivity activity = mFragment.getActivity();
        if (pending == null || activity == null || !mFragment.isAdded()) return;
        // Granted sets the reminder. A denial the system would still explain shows a short toast.
        // Anything else opens the notifications-off dialog.
        if (granted && Reminders.canNotify(activity))
            setReminder(activity, pending.bell, pending.event);
        else if (!granted && ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.POST_NOTIFICATIONS))
            Toast.makeText(activity, R.string.projects_reminder_needs_notifications,
                    Toast.LENGTH_SHORT).show();
        else showNotificationsOff(activity);
    }

    private void setReminder(FragmentActivity activity, ReminderBellView bell,
                             HomeContent.Event event) {
        // Does nothing when toggling did not set the reminder.
        if (!Reminders.toggle(activity, event)) return;
        bell.setSet(true, true);
        // A reminder whose time has already passed is told in the app at once.
        if (EventReminders.ringsAt(event.startsAt) <= System.currentTimeMillis()) {
            Reminders.tellInApp(activity);
        // The first reminder set is explained once.
        } else if (Reminders.takeFirstExplanation(activity)) {
            // The toast waits 180 ms, letting the bell animation start first, and is skipped if
            // the fragment is gone.
            bell.postDelayed(() -> {
                if (mFragment.isAdded())
                    Toast.makeText(activity, R.string.projects_reminder_explained, Toast.LENGTH_LONG).show();
            }, 180);
        }
    }

    private static void showNotificationsOff(FragmentActivity activity) {
        new androidx.appcompat.app.AlertDialog.Builder(activity)
                .setTitle(R.string.projects_reminder_notifications_off_title)
                .setMessage(R.string.projects_reminder_notifications_off)
                .setPositiveButton(R.string.projects_open_settings,
                        (d, w) -> openNotificationSettings(activity))
                .setNegativeButton(R.string.projects_not_now, null)
                .show();
    }

    /** Opens the reminder channel's settings when the channel is blocked, the app's
     *  notification settings otherwise, and the app details as a fallback. */
    private static void openNotificationSettings(FragmentActivity activity) {
        Intent intent;
        // The channel screen needs API 26 and the channel id. Older systems open the app's details
        // page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean muted = Reminders.channelBlocked(activity);
            intent = new Intent(muted ? Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
                    : Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            if (muted)
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, "projects_event_reminders");
        } else
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
        // If the settings screen cannot start, the app details page is opened instead.
        try { activity.startActivity(intent); }
        catch (RuntimeException ignored) {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null)));
        }
    }

    private void showSecondary(int nameRes, View.OnClickListener onClick, boolean dot) {
        Context context = mSecondaryButton.getContext();
        setText(mSecondaryButton, context.getString(nameRes));
        mSecondaryButton.setOnClickListener(onClick);
        // Compares whether a start drawable exists with whether the dot is wanted, and swaps the
        // drawable and its 7 dp padding only when they differ.
        if (mSecondaryButton.getCompoundDrawablesRelative()[0] != null != dot) {
            mSecondaryButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    dot ? mAllNewsDot : null, null, null, null);
            mSecondaryButton.setCompoundDrawablePadding(
                    dot ? Math.round(7 * context.getResources().getDisplayMetrics().density) : 0);
        }
        // The dot is announced to screen readers through the description.
        mSecondaryButton.setContentDescription(dot
                ? context.getString(R.string.projects_all_news_new) : null);
        show(mSecondaryButton, true);
    }

    private void openAllNews() {
        Tools.swapFragment(mFragment.requireActivity(), ProjectsNewsFragment.class,
                "ProjectsNewsFragment", null);
    }

    private void openMods() {
        Tools.swapFragment(mFragment.requireActivity(), ProjectsModsFragment.class,
                "ProjectsModsFragment", null);
    }

    private ModsSummary mModsSummary;

    /** Discards mods summaries loaded for an older snapshot. */
    private int mModsToken;

    private void refreshModsRow(Snapshot snapshot) {
        boolean modded = snapshot != null && snapshot.index != null
                && snapshot.index.packs != null && !snapshot.index.packs.isEmpty();
        // Each call takes a new token, so a summary loaded for an earlier snapshot is ignored when
        // it arrives.
        int token = ++mModsToken;

        // Without any published packs the row hides and the summary is dropped, which also removes
        // the changelog from the patch section.
        if (!modded) { mModsRow.setVisibility(View.GONE); mModsSummary = null; return; }
        // A row shown again starts with no count or badge until the summary arrives.
        if (mModsRow.getVisibility() != View.VISIBLE) {
            mModsCount.setText(null);
            mModsBadge.setVisibility(View.GONE);
            mModsRow.setVisibility(View.VISIBLE);
        }

        ModsSummary.load(mFragment.requireContext(), snapshot, summary -> {
            if (token != mModsToken || !mFragment.isAdded()) return;

            // Only a changed changelog affects the card.
            ModsSummary was = mModsSummary;
            mModsSummary = summary;
            if (!Objects.equals(was == null ? null : was.changelog,
                    summary == null ? null : summary.changelog))
                render(System.currentTimeMillis());

            // A summary with no items hides the row. A non-negative enabled count shows the count
            // and the news badge. Otherwise the count and badge are cleared.
            if (summary != null && !summary.hasItems) mModsRow.setVisibility(View.GONE);
            else if (summary != null && summary.enabled >= 0) {
                mModsCount.setText(mFragment.getResources().getQuantityString(
                        R.plurals.projects_mods_on_count, summary.enabled, summary.enabled));
                mModsBadge.setVisibility(summary.hasNews() ? View.VISIBLE : View.GONE);
            } else {
                mModsCount.setText(null);
                mModsBadge.setVisibility(View.GONE);
            }
        });
    }

    /** Describes what a sync changed, or null when there is nothing to tell. */
    static String noticeText(Context c, SyncNotice notice) {
        if (notice == null) return null;
        // A dropped Minecraft version outranks every other part and is returned alone.
        if (notice.droppedMinecraft != null)
            return c.getString(R.string.projects_notice_dropped, notice.droppedMinecraft);

        List<String> parts = new java.util.ArrayList<>();
        // One change is described by title; a change required by others names them. For example,
        // three changes give the plural count message. A reset and any issues are appended,
        // separated by spaces.
        if (notice.changes.size() == 1) {
            SyncNotice.Change change = notice.changes.get(0);
            if (!change.requiredBy.isEmpty())
                parts.add(c.getString(R.string.projects_notice_required, change.title, join(change.requiredBy)));
            else if ("removed".equals(change.change))
                parts.add(c.getString(R.string.projects_notice_removed, change.title));
            else if ("disabled".equals(change.change))
                parts.add(c.getString(R.string.projects_notice_disabled, change.title));
            else if ("enabled".equals(change.change))
                parts.add(c.getString(R.string.projects_notice_enabled, change.title));
            else if ("replaced".equals(change.change))
                parts.add(c.getString(R.string.projects_notice_replaced, change.title));
        } else if (notice.changes.size() > 1)
            parts.add(c.getResources().getQuantityString(R.plurals.projects_notice_many,
                    notice.changes.size(), notice.changes.size()));
        if (notice.reset) parts.add(c.getString(R.string.projects_notice_reset));
        if (notice.issues > 0) parts.add(c.getString(R.string.projects_notice_issues));
        return parts.isEmpty() ? null : join(parts, " ");
    }

    private static String join(List<String> items) { return join(items, ", "); }

    /**
     * Puts the separator only between items. An empty list gives an empty string.
     */
    private static String join(List<String> items, String separator) {
        StringBuilder out = new StringBuilder();
        for (String s : items) { if (out.length() > 0) out.append(separator); out.append(s); }
        return out.toString();
    }

    /**
     * The public entry point joins from the join button. playThroughJoin joins from whichever view
     * the caller passes.
     */
    public void joinNow() { join(mJoinButton); }

    public void playThroughJoin(View view) { join(view); }

    /** Offers the Projects profile instead of the selected one when the choice calls
     *  for it. Returns whether the dialog was shown. */
    public boolean offerProjectsInstead(View play) {
        FragmentActivity activity = mFragment.getActivity();
        if (activity == null || !mFragment.isAdded()) return false;
        String selected = LauncherPreferences.DEFAULT_PREF.getString("currentProfile", "");
        // Nothing is offered for an empty selection or when the Projects profile is already
        // selected.
        if (selected.isEmpty() || ProjectsProfile.KEY.equals(selected)) return false;
        if (LauncherProfiles.mainProfileJson == null
                || LauncherProfiles.mainProfileJson.profiles == null) return false;

        MinecraftProfile current = LauncherProfiles.mainProfileJson.profiles.get(selected);
        if (current == null) return false;

        Snapshot snapshot = ProjectsContent.current();
        boolean published = snapshot != null && snapshot.index != null
                && snapshot.index.packs != null && !snapshot.index.packs.isEmpty();
        // Profiles the player chose to play anyway are remembered in this set and are passed to
        // PlayChoice.
        Set<String> dismissed = LauncherPreferences.DEFAULT_PREF
                .getStringSet(KEY_MODLESS_CONFIRMED, java.util.Collections.emptySet());
        // The profile's mods folder is only read when the answer could depend on it.
        boolean hasMods = published && !dismissed.contains(selected)
                && VersionLabel.isModLoader(current.lastVersionId)
                && PlayChoice.hasModFiles(
                new java.io.File(Tools.getGameDirPath(current), "mods").list());

        if (!PlayChoice.offerProjects(current.lastVersionId, hasMods, published, dismissed.contains(selected)))
            return false;

        new androidx.appcompat.app.AlertDialog.Builder(activity)
                .setTitle(R.string.projects_modless_title)
                .setMessage(R.string.projects_modless_body)
                .setPositiveButton(R.string.projects_modless_play_projects, (d, w) -> {
                    // Selects the Projects profile only when it already exists, then joins from
                    // the same play button.
                    if (!mFragment.isAdded() || mFragment.getView() == null) return;
                    // The Projects profile is selected only if it exists already.
                    if (LauncherProfiles.mainProfileJson != null
                            && LauncherProfiles.mainProfileJson.profiles != null
                            && LauncherProfiles.mainProfileJson.profiles.containsKey(ProjectsProfile.KEY))
                        select(ProjectsProfile.KEY);
                    join(play);
                })
                .setNegativeButton(R.string.projects_modless_play_anyway, (d, w) -> {
                    Set<String> set = new HashSet<>(LauncherPreferences.DEFAULT_PREF
                            .getStringSet(KEY_MODLESS_CONFIRMED, java.util.Collections.emptySet()));
                    set.add(selected);
                    LauncherPreferences.DEFAULT_PREF.edit().putStringSet(KEY_MODLESS_CONFIRMED, set).apply();
                    ExtraCore.setValue("launch_game", true);
                })
                .show();
        return true;
    }

    private void join(View button) {
        FragmentActivity activity = mFragment.requireActivity();
        // Checks run in order: busy join, running tasks, missing account, then the notification
        // ask. Each refusal shakes the button through PlayButtons.reject.
        if (ProjectsJoin.isBusy()) {
            PlayButtons.reject(button);
            Toast.makeText(activity, R.string.projects_join_busy, Toast.LENGTH_SHORT).show();
            return;
        }
        if (ProgressLayout.hasProcesses()) {
            PlayButtons.reject(button);
            Toast.makeText(activity, R.string.tasks_ongoing, Toast.LENGTH_LONG).show();
            return;
        }
        // Without an account the login starts instead.
        if (PojavProfile.getCurrentProfileContent(activity, null) == null) {
            PlayButtons.reject(button);
            Toast.makeText(activity, R.string.no_saved_accounts, Toast.LENGTH_LONG).show();
            ExtraCore.setValue("start_login_procedure", true);
            return;
        }
        // The join continues once the notification permission is answered.
        if (askNotificationsFirst(activity, button)) return;

        // Joining while the key-bind offer shows counts as seeing it, so checkKeyFix stops
        // planning new offers.
        if (mKeyFix.getVisibility() == View.VISIBLE) markKeyFixOffered();

        // The callbacks use the application context taken here rather than the activity.
        Context app = activity.getApplicationContext();
        boolean started = ProjectsJoin.start(activity, new ProjectsJoin.Callback() {
            @Override
            public void onReady(String profileId, SyncNotice notice) {
                JoinOutcome.ready(app, profileId, notice);
            }

            @Override public void onFinishLoaderInstall() { JoinOutcome.finishLoader(app); }

            @Override public void onFailed(boolean stale, String details) {
                JoinOutcome.failed(app, stale, false, details);
            }
        });
        // Nothing changes on screen when ProjectsJoin did not start.
        if (!started) return;
        // When PlayButtons.confirm succeeds on the join or Play button, the preparing state is
        // delayed 650 ms; otherwise it shows at once.
        if (PlayButtons.confirm(button)
                && (button == mJoinButton || button == mPlayButton)) {
            // The preparing state shows only if the join is still busy by then.
            mJoinButton.postDelayed(mShowJoining, 650);
        } else setJoining(true);
    }

    /** Asks for the notification permission before a join when it is due, and
     *  remembers which button to continue from. Returns whether it asked. */
    private boolean askNotificationsFirst(FragmentActivity activity, View button) {
        if (mNotificationPermission == null) return false;
        // NotifyAsk.startAsks decides from the SDK level, the inverted needsPermission answer and
        // whether the start ask happened.
        boolean offered = JoinOutcome.needsPermission(activity);
        if (!NotifyAsk.startAsks(Build.VERSION.SDK_INT, !offered,
                LauncherPreferences.DEFAULT_PREF.getBoolean(KEY_START_NOTIFY_ASKED, false)))
            return false;
        // Both keys are stored before the request, so the question is asked at most once, and the
        // offer is no longer due.
        LauncherPreferences.DEFAULT_PREF.edit()
                .putBoolean(KEY_START_NOTIFY_ASKED, true)
                .putBoolean(KEY_NOTIFY_OFFER_DONE, true)
                .apply();
        if (mNotifyOfferDue) { mNotifyOfferDue = false; render(System.currentTimeMillis()); }
        // Any button other than the join and event-join buttons resumes from the Play button.
        sStartAfterPermission = button == mJoinButton ? START_FROM_JOIN
                : button == mEventJoin ? START_FROM_EVENT : START_FROM_PLAY;
        try {
            mNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
            Toast.makeText(activity, R.string.projects_notify_reason, Toast.LENGTH_LONG).show();
            return true;
        } catch (RuntimeException e) {
            // A failed launch clears the waiting join, and the caller joins at once.
            sStartAfterPermission = 0;
            return false;
        }
    }

    /** Whether the card should show the notification offer. */
    private boolean notifyOfferDue(Context context) {
        if (mNotificationPermission == null) return false;
        boolean needed = JoinOutcome.needsPermission(context);
        // NotifyAsk.offerDue receives the SDK level, the inverted needsPermission answer and both
        // stored flags.
        return NotifyAsk.offerDue(Build.VERSION.SDK_INT, !needed,
                LauncherPreferences.DEFAULT_PREF.getBoolean(KEY_NOTIFY_OFFER_DONE, false),
                LauncherPreferences.DEFAULT_PREF.getBoolean(KEY_START_NOTIFY_ASKED, false));
    }

    private boolean mNotifyOfferDue;

    private void allowNotificationsFromOffer() {
        // Both flags are stored and the offer hides before the request, so it does not reappear
        // whatever the answer is.
        LauncherPreferences.DEFAULT_PREF.edit()
                .putBoolean(KEY_NOTIFY_OFFER_DONE, true)
                .putBoolean(KEY_START_NOTIFY_ASKED, true)
                .apply();
        mNotifyOfferDue = false;
        render(System.currentTimeMillis());
        if (mNotificationPermission == null) return;
        sOfferAsked = true;
        // If the launch throws, the flag is cleared so a later answer is not swallowed.
        try { mNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS); }
        catch (RuntimeException e) { sOfferAsked = false; }
    }

    /** Set while the permission was asked from the offer, whose answer needs no
     *  further handling. */
    private static boolean sOfferAsked;

    private void setNotifyOfferAside() {
        // Marks only the offer done, so the start-time ask before a join can still happen.
        LauncherPreferences.DEFAULT_PREF.edit().putBoolean(KEY_NOTIFY_OFFER_DONE, true).apply();
        mNotifyOfferDue = false;
        render(System.currentTimeMillis());
    }

    @Override
    public void launch(String profileId, SyncNotice notice) {
        FragmentActivity activity = mFragment.getActivity();
        if (activity == null || !mFragment.isAdded()) return;
        // Shows the sync description first when there is one, then selects the profile and
        // launches.
        String notice2 = noticeText(activity, notice);
        if (notice2 != null) Toast.makeText(activity, notice2, Toast.LENGTH_LONG).show();
        launch(profileId);
    }

    @Override
    public void showFailure(JoinOutcome.Failure failure) {
        FragmentActivity activity = mFragment.getActivity();
        if (activity == null || !mFragment.isAdded()) return;
        // The error dialog's retry joins again from the Play button, if the view still exists.
        ProjectsUi.showError(activity, R.string.projects_join_failed_title,
                JoinOutcome.message(failure), failure.details, () -> {
                    if (mFragment.isAdded() && mFragment.getView() != null) join(mPlayButton);
                });
    }

    @Override
    public void showFinishLoader() {
        FragmentActivity activity = mFragment.getActivity();
        if (activity == null || !mFragment.isAdded()) return;
        new androidx.appcompat.app.AlertDialog.Builder(activity)
                .setTitle(R.string.projects_join_finish_loader_title)
                .setMessage(R.string.projects_join_finish_loader)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public void showReady(SyncNotice notice) {
        FragmentActivity activity = mFragment.getActivity();
        if (activity == null || !mFragment.isAdded()) return;
        // Selects the Projects profile and toasts either the sync description for longer or the
        // ready title briefly.
        select(ProjectsProfile.KEY);
        String text = noticeText(activity, notice);
        Toast.makeText(activity, text != null ? text
                : activity.getString(R.string.projects_ready_title),
                text != null ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        // After 420 ms, the Play button's sheen runs if the card is still resumed, the button is
        // shown, and its background is a PlayButtonDrawable.
        mPlayButton.postDelayed(() -> {
            if (mResumed && mPlayButton.isShown()
                    && mPlayButton.getBackground() instanceof PlayButtonDrawable)
                ((PlayButtonDrawable) mPlayButton.getBackground()).sheen(activity);
        }, 420);
    }

    private void select(String profileId) {
        if (!mFragment.isAdded() || mFragment.getView() == null) return;
        mVersionSpinner.reloadProfiles();
        int index = mVersionSpinner.getProfileAdapter().resolveProfileIndex(profileId);
        // A negative index leaves the spinner unchanged, but the preference is still written.
        if (index >= 0) mVersionSpinner.setProfileSelection(index);
        // Written synchronously, as a launch may follow at once.
        LauncherPreferences.DEFAULT_PREF.edit()
                .putString("currentProfile", profileId).commit();
    }

    private void launch(String profileId) {
        if (!mFragment.isAdded() || mFragment.getView() == null) return;
        select(profileId);
        ExtraCore.setValue("launch_game", true);
    }

    private static boolean keyFixOffered() {
        // Set once the key-bind offer was shown to a joining player, set aside, or used. It is
        // never cleared here.
        return LauncherPreferences.DEFAULT_PREF.getBoolean(KEY_KEYFIX_OFFERED, false);
    }

    private static void markKeyFixOffered() {
        if (!keyFixOffered()) LauncherPreferences.DEFAULT_PREF.edit()
                .putBoolean(KEY_KEYFIX_OFFERED, true).apply();
    }

    /** Discards key-bind results started before a newer check or dismissal. */
    private int mKeyFixToken;

    /** The changes the key-bind offer would make, or null when there is none. */
    private List<KeyFix.Change> mKeyFixPlan;

    /**
     * The remaining preference keys in DEFAULT_PREF: the key-bind offer flag, and the set of
     * profiles whose modless warning was dismissed.
     */
    private static final String KEY_KEYFIX_OFFERED = "projects_keyfix_offered";

    private static final String KEY_MODLESS_CONFIRMED = "projects_modless_profiles_confirmed";

    /** Applies a queued key-bind fix while the game is not running, and otherwise
     *  plans an offer unless one was made already. */
    private void checkKeyFix() {
        Context context = mFragment.requireContext().getApplicationContext();
        // Read before the background work, so a decision made on the main thread is used there.
        final boolean declined = keyFixOffered();
        final int token = ++mKeyFixToken;
        // A fix applied while no card was shown is displayed now and cleared, so it shows only
        // once.
        KeyFixer.Applied cold = sUnshownFix;
        sUnshownFix = null;
        if (cold != null) showFixed(cold);
        KeyFixer.run(() -> {
            java.io.File dir = ProjectsProfile.knownGameDir();
            // A queued fix is applied only while the game is not running. No plan is made when a
            // fix was applied, the offer was declined, or a fix is still queued.
            KeyFixer.Applied queued = KeyFixer.gameRunning(context) ? null
                    : KeyFixer.applyQueued(context, dir);
            final KeyFixer.Applied applied = queued;
            final List<KeyFix.Change> plan = applied != null || declined
                    || KeyFixer.queued(context, dir)
                    ? null : KeyFixer.plan(context, dir);
            MAIN.post(() -> {
                // An applied fix is shown even when this check is stale. If the card is not
                // resumed it waits in sUnshownFix.
                if (applied != null) {
                    markKeyFixOffered();
                    if (mResumed && mFragment.isAdded()) showFixed(applied);
                    else sUnshownFix = applied;
                }
                // A newer check, fix or dismissal has raised the token, so this plan is dropped.
                if (token != mKeyFixToken || !mFragment.isAdded()) return;
                mKeyFixPlan = plan != null && !plan.isEmpty() ? plan : null;
                render(System.currentTimeMillis());
            });
        });
    }

    private void fixKeys() {
        if (mKeyFixPlan == null) return;
        // The button stays disabled until the result arrives. Only a failure or a later hidden
        // offer enables it again.
        mKeyFixButton.setEnabled(false);
        // Decided before the background work starts, from the plan on the card.
        boolean rewrite = KeyFix.hasClash(mKeyFixPlan);
        Context context = mFragment.requireContext().getApplicationContext();
        int token = ++mKeyFixToken;

        KeyFixer.run(() -> {
            java.io.File dir = ProjectsProfile.knownGameDir();
            KeyFixer.Applied applied = null;
            boolean queued = false, failed = false;
            try {
                // While the game runs the fix is queued for later.
                if (KeyFixer.gameRunning(context)) {
                    KeyFixer.queue(context, dir);
                    queued = true;
                } else applied = KeyFixer.apply(context, dir);
            } catch (java.io.IOException | RuntimeException e) {
                android.util.Log.w("ProjectsKeyFix", "fix not made", e);
                // Failures are logged and reported with a toast, and the offer stays up for
                // another try.
                failed = true;
            }
            final KeyFixer.Applied done = applied;
            final boolean error = failed, deferred = queued;
            MAIN.post(() -> {
                // When the fragment is gone, an applied fix is handed to the next card that
                // resumes.
                if (!mFragment.isAdded()) {
                    // Shown by the next card that resumes.
                    if (done != null) { markKeyFixOffered(); sUnshownFix = done; }
                    return;
                }
                if (error) {
                    Haptics.reject(mKeyFixButton);
                    mKeyFixButton.setEnabled(true);
                    Toast.makeText(mFragment.requireContext(), R.string.projects_keyfix_failed,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                markKeyFixOffered();
                // The plan is cleared only if no newer check or dismissal started meanwhile.
                if (token == mKeyFixToken) {
                    mKeyFixPlan = null;
                    render(System.currentTimeMillis());
                }
                if (done != null) {
                    Haptics.confirm(mKeyFixButton);
                    showFixed(done);
                } else if (deferred && mUndoBar != null) {
                    Haptics.confirm(mKeyFixButton);
                    // A queued fix offers an undo that removes it from the queue in the
                    // background, then shows the undone result.
                    mUndoBar.show(mFragment.getString(R.string.projects_keyfix_queued), () -> {
                        KeyFixer.run(() -> KeyFixer.unqueue(context));
                        mUndoBar.showResult(mFragment.getString(R.string.projects_keyfix_undone),
                                R.drawable.projects_ic_keyboard);
                    });
                } else if (mUndoBar != null)
                    mUndoBar.show(mFragment.getString(rewrite
                            ? R.string.projects_keyfix_done : R.string.projects_keyfix_bound), null);
            });
        });
    }

    private void showFixed(KeyFixer.Applied applied) {
        // The message says the binds were rewritten when the changes include a clash, and bound
        // otherwise.
        int message = KeyFix.hasClash(applied.changes)
                ? R.string.projects_keyfix_done : R.string.projects_keyfix_bound;
        if (mUndoBar == null) {
            Toast.makeText(mFragment.requireContext(), message, Toast.LENGTH_SHORT).show();
            return;
        }

        Context context = mFragment.requireContext().getApplicationContext();
        // Undo runs in the background. A failure only dismisses the bar, and success shows the
        // undone result with the keyboard mark.
        mUndoBar.show(mFragment.getString(message), () -> KeyFixer.run(() -> {
            boolean undone;
            try { undone = KeyFixer.undo(context, applied); }
            catch (java.io.IOException | RuntimeException e) {
                android.util.Log.w("ProjectsKeyFix", "fix not taken back", e);
                undone = false;
            }
            final boolean ok = undone;
            MAIN.post(() -> {
                if (!mFragment.isAdded()) return;
                if (!ok) { mUndoBar.dismiss(); return; }
                mUndoBar.showResult(mFragment.getString(R.string.projects_keyfix_undone),
                        R.drawable.projects_ic_keyboard);
            });
        }));
    }

    private void setKeyFixAside() {
        // Setting the offer aside counts as offered, so checkKeyFix plans no further offers.
        markKeyFixOffered();
        // Drops the result of any check still running.
        mKeyFixToken++;
        mKeyFixPlan = null;
        render(System.currentTimeMillis());
    }

}
