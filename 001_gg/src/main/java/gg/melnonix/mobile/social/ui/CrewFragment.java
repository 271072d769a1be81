/*
 * Runs the crew tab: a horizontal rail of crew chips above a RecyclerView page for the selected
 * crew, or a join and create panel when the add chip is selected or no crew exists. Every social,
 * voice or timer change calls render(). render() settles mSelected, refreshes the rail and then
 * either rebuilds the page as Row objects diffed by id and content string, or refreshes the join
 * panel. A row is rebound only when its content string changes, so any value a bind method reads
 * must also appear in that string. Async actions mark a busy set or flag, re-render, and clear the
 * mark in their result callbacks.
 */
package gg.melnonix.mobile.social.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.ui.CloudUi;
import gg.melnonix.mobile.mods.Motion;
import gg.melnonix.mobile.social.AnswerPeople;
import gg.melnonix.mobile.social.BadgeRules;
import gg.melnonix.mobile.social.ChatBook;
import gg.melnonix.mobile.social.ChatConv;
import gg.melnonix.mobile.social.CrewLook;
import gg.melnonix.mobile.social.CrewRoleRules;
import gg.melnonix.mobile.social.CrewRules;
import gg.melnonix.mobile.social.Json;
import gg.melnonix.mobile.social.MutePresets;
import gg.melnonix.mobile.social.PlayedTime;
import gg.melnonix.mobile.social.SlowMode;
import gg.melnonix.mobile.social.SocialCodes;
import gg.melnonix.mobile.social.SocialGate;
import gg.melnonix.mobile.social.SocialMenus;
import gg.melnonix.mobile.social.SocialModel;
import gg.melnonix.mobile.social.SocialNotifications;
import gg.melnonix.mobile.social.SocialProblem;
import gg.melnonix.mobile.social.SocialService;
import gg.melnonix.mobile.social.SocialState;
import gg.melnonix.mobile.ui.Apart;
import gg.melnonix.mobile.ui.CardMotion;
import gg.melnonix.mobile.ui.ChamferDrawable;
import gg.melnonix.mobile.ui.HapticMap;
import gg.melnonix.mobile.ui.Haptics;
import gg.melnonix.mobile.ui.Press;
import gg.melnonix.mobile.ui.ScreenHeader;
import gg.melnonix.mobile.voice.VoiceHub;
import gg.melnonix.mobile.voice.VoiceLink;
import gg.melnonix.mobile.voice.ui.LiveTag;
import gg.melnonix.mobile.voice.ui.VoiceCrewRows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.telvira.pojavlaunch.Tools;

/**
 * The Crew tab: a rail of joined crews with a line under the selected one,
 * the selected crew's page below it, and the join / create page behind the
 * add chip.
 */
public class CrewFragment extends Fragment implements SocialService.Listener {

    public static final String TAG = "ProjectsCrewFragment";
    /**
     * Read into mPendingArg in onCreate. It may name a crew or a call, and resolveSelection
     * interprets it only after the state has loaded.
     */
    public static final String ARG_CREW = "crew";
    /** An invite code or link that is looked up once the state has loaded. */
    public static final String ARG_LINK = "link";
    /**
     * Pseudo id of the add chip, stored in mSelected and in the rail's id list next to real crew
     * ids. Every check compares against ADD before looking a crew up, so the add tab is told apart
     * from crews by this value alone.
     */
    private static final String ADD = "+";
    /** A slow-mode request older than this no longer counts as in flight. */
    private static final long SLOW_LOST_MS = 30_000L;
    // The crew the next resolve selects, if it exists by then.
    private static String sSelectNext;

    /**
     * Make {@code crewId} the crew the next resolve lands on, instead
     * of falling back to the first list entry.
     */
    static void selectNext(String crewId) {
        // Static, so it can be set before this fragment exists or while it is being recreated.
        // Only resolveSelection clears it, and only once the named crew is present in the state,
        // so an id that never appears stays pending.
        sSelectNext = crewId;
    }

    /**
     * View types of the page adapter. Each value picks a layout in Adapter.onCreateViewHolder and
     * a bind method in onBindViewHolder, and any unlisted value falls through to the person layout
     * and bindMember. The numbers only need to be distinct, so gaps between them do no harm.
     */
    private static final int T_CARD = 0, T_CALL = 1, T_HEADER = 3, T_MEMBER = 4,
                             T_CODE = 5, T_ACTION = 6, T_TEXT = 7, T_CHAT = 8, T_NOTICE = 9,
                             T_REQUEST = 10, T_PLAN = 11, T_LINK = 12, T_SWITCH = 13,
                             T_TAGS = 14, T_SLOW = 15, T_VOICE = 40;

    /**
     * Both adapters are created with the fragment, not with its view. onDestroyView only detaches
     * them, so their rows and stable-id maps carry over to the next view of the same instance.
     */
    private final Adapter mAdapter = new Adapter();
    private final RailAdapter mRailAdapter = new RailAdapter();
    /**
     * Keys of the form "crewId|userId" for join requests with an accept or decline in flight. The
     * same key is folded into the request row content, so adding or removing it rebinds that row
     * with its buttons disabled or enabled.
     */
    private final Set<String> mRequestBusy = new HashSet<>();
    /**
     * Plan ids with a cancel in flight. rows() puts membership into the plan row content and
     * bindPlan disables the three answer buttons while the id is present.
     */
    private final Set<String> mPlanBusy = new HashSet<>();
    /**
     * Crew ids whose own outgoing join request is being withdrawn from the add tab. Membership
     * disables the withdraw button and adds a "*" to the invite-list key, so the list is rebuilt
     * when it changes.
     */
    private final Set<String> mWithdrawBusy = new HashSet<>();
    /** Crew ids with a pending join request of ours, selected once they appear as crews. */
    private final Set<String> mAwaiting = new HashSet<>();
    // Answer-list expansions; "id|category" entries additionally show every
    // name of that category.
    private final Set<String> mOpenAnswers = new HashSet<>();
    /**
     * Entries have the form "targetId|category", where the target is a call or plan id.
     * answersState folds the entries of one target into that row's content, so toggling show-all
     * rebinds the row.
     */
    private final Set<String> mAllAnswers = new HashSet<>();
    /**
     * Keeps AnswerList expansion state in this fragment instead of in row views, so it survives
     * recycling and re-renders. The same sets feed answersState, which puts the state into the
     * call and plan row keys.
     */
    private final AnswerList.Host mAnswers = new AnswerList.Host() {
        @Override public boolean isOpen(String context) {
            // The context passed by AnswerList is the call or plan id given to AnswerList.bind.
            return mOpenAnswers.contains(context);
        }

        @Override public void setOpen(String context, boolean open) {
            // Only records the flag. The row changes only when a later render sees the new
            // answersState in its content.
            if (open) mOpenAnswers.add(context); else mOpenAnswers.remove(context);
        }

        @Override public boolean showsAll(String context, String category) {
            // Same "context|category" format that answersState later scans by prefix.
            return mAllAnswers.contains(context + "|" + category);
        }

        @Override public void setShowsAll(String context, String category, boolean all) {
            if (all) mAllAnswers.add(context + "|" + category);
            else mAllAnswers.remove(context + "|" + category);
        }

        // Opens the person menu for a name in an answer list. The shown crew is resolved at tap
        // time and passed as null on the add tab.
        @Override public void person(String id, View anchor) {
            SocialModel.Crew crew = shown();
            // The callback can arrive after the fragment is detached, and requireActivity would
            // then throw, so nothing happens in that case.
            if (isAdded()) {
                SocialMenuSheet.person(requireActivity(), id,
                        crew == null ? null : crew.id(),
                        SocialMenuSheet.Place.PLAN, anchor);
            }
        }
    };
    /**
     * View references filled in onViewCreated and left in place after onDestroyView, apart from
     * mDiscoverEntry. render() returns early when getView() is null, so it does not touch views of
     * a destroyed layout.
     */
    private ImageButton mBell;
    private RecyclerView mList;
    private RecyclerView mRail;
    private View mRailBox, mRailLine;
    private View mPage, mNone;
    /**
     * Built lazily by renderNone and inserted at the top of mJoinGroup. onDestroyView resets it so
     * the next view gets its own entry.
     */
    private View mDiscoverEntry;
    private LinearLayout mInvites;
    private TextView mLimitText;
    private View mJoinGroup, mJoinResult;
    private EditText mJoinCode;
    private TextView mJoinMessage;
    private Button mJoinFind, mJoinSubmit;
    private TextView mCreateReason;

    /**
     * The selected rail id: a crew id, ADD, or null before the first resolve. It is saved across
     * recreation and checked against the current state on every render.
     */
    private String mSelected;
    /**
     * True while a join-approval change is being saved. It is part of the approve row content, so
     * a render during the save shows the switch disabled.
     */
    private boolean mApprovalBusy;
    /**
     * True while a badge setting is being saved. saveTags refuses new saves while it is set, and
     * both tag switches are built disabled.
     */
    private boolean mTagsBusy;
    /** The slow-mode value picked but not yet confirmed, and its crew. */
    private Integer mSlowPending;
    /**
     * mSlowPending and mSlowCrew are set together in pickSlow and cleared together once no queued
     * pick remains. slowShown uses the pending value only for the same crew.
     */
    private String mSlowCrew;
    /** A pick that arrived while a request was in flight: the newest one. */
    private Integer mSlowNext;
    /**
     * Written only when pickSlow finds a request in flight. Each later pick overwrites it, so at
     * most one pick waits and it is the newest.
     */
    private String mSlowNextCrew;
    /** When the latest slow request left: past {@link #SLOW_LOST_MS} it is lost. */
    private long mSlowBusySince;

    /**
     * Each is consumed once: mPendingArg by resolveSelection and mPendingLink by render, and both
     * only after state.loaded() is true.
     */
    private String mPendingArg, mPendingLink;
    /**
     * True while a crew lookup request is outstanding. lookup() returns early while it is set, and
     * select() and openInviteLink() reset it.
     */
    private boolean mBusy;
    /**
     * Crew ids of invites being accepted or declined. While an id is present its row's buttons are
     * disabled, and it adds a "*" to the invite-list key.
     */
    private final Set<String> mInviteBusy = new HashSet<>();
    /**
     * Key of what mInvites shows now. renderNone rebuilds the list only when a freshly built key
     * differs or when headers must appear or disappear. It starts empty, the key of empty lists.
     */
    private String mInvitesShown = "";
    // The crew the last lookup resolved to.
    private String mLookupTeam;

    /** Re-renders the page when something on it changes with time alone. */
    private final Runnable mTick = this::render;

    /**
     * Kept in fields so onPause removes the same instances onResume registered; a new lambda
     * written in onPause would be a different object.
     */
    private final VoiceHub.Listener mVoiceChanged = this::render;

    private final VoiceLink.Watcher mVoiceWatch = state -> render();

    /**
     * Fragment inflates this layout in onCreateView, and onViewCreated then wires the views.
     */
    public CrewFragment() {
        super(R.layout.fragment_projects_crew);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Read on every creation, restored or not. Once the state has loaded, resolveSelection
        // lets this argument replace the restored selection.
        if (args != null) mPendingArg = args.getString(ARG_CREW);
        // A restored instance has already handled the link once.
        if (args != null && savedInstanceState == null) {
            // Taken only on a fresh start, so a recreated instance does not look the link up a
            // second time.
            mPendingLink = args.getString(ARG_LINK);
        }
        if (savedInstanceState != null) {
            // Used as is for now; resolveSelection later replaces it if that crew no longer
            // exists.
            mSelected = savedInstanceState.getString("selected");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the selection is saved. Busy flags, pending slow-mode picks and answer-list
        // expansions start empty after recreation.
        if (mSelected != null) outState.putString("selected", mSelected);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        ScreenHeader header = view.findViewById(R.id.projects_crew_header);
        // The bell is added once per view. render() sets its visibility and muted icon on every
        // pass, and a tap goes to openNotifications.
        mBell = header.addAction(R.drawable.projects_ic_bell,
                R.string.projects_crew_notifications, v -> openNotifications());

        mList = view.findViewById(R.id.projects_crew_list);
        mList.setLayoutManager(new LinearLayoutManager(view.getContext()));
        mList.setAdapter(mAdapter);
        // Item animations follow the Motion setting. Change animations are off, so a row whose
        // content key changes is rebound in place without a crossfade.
        if (Motion.enabled(view.getContext())) {
            DefaultItemAnimator anim = new DefaultItemAnimator();
            anim.setSupportsChangeAnimations(false);
            anim.setAddDuration(280);
            anim.setMoveDuration(280);
            anim.setRemoveDuration(190);
            mList.setItemAnimator(anim);
        } else {
            mList.setItemAnimator(null);
        }

        mRailBox = view.findViewById(R.id.projects_crew_rail_box);
        mRail = view.findViewById(R.id.projects_crew_rail);
        mRailLine = view.findViewById(R.id.projects_crew_rail_line);
        // The rail scrolls horizontally. Chip order is the adapter's id list, which is the state's
        // crew order followed by ADD.
        mRail.setLayoutManager(new LinearLayoutManager(view.getContext(),
                LinearLayoutManager.HORIZONTAL, false));
        mRail.setAdapter(mRailAdapter);
        mRail.setItemAnimator(
                Motion.enabled(view.getContext()) ? new DefaultItemAnimator() : null);
        // The line follows the selected chip while the rail scrolls or lays out.
        mRail.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // Runs on every scroll step, without animation, so the line moves together with
                // the chip.
                placeLine(false);
            }
        });
        // First layouts and size changes also reposition the line. placeLine hides the line while
        // the selected chip has no view holder.
        mRail.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> placeLine(false));
        // Long-press drag reorders the crews on the rail.
        new ItemTouchHelper(new RailDrag()).attachToRecyclerView(mRail);

        mPage = view.findViewById(R.id.projects_crew_page);
        mNone = view.findViewById(R.id.projects_crew_none);
        mInvites = view.findViewById(R.id.projects_crew_invites);
        mLimitText = view.findViewById(R.id.projects_crew_limit_text);
        mJoinGroup = view.findViewById(R.id.projects_crew_join_group);
        mJoinCode = view.findViewById(R.id.projects_crew_join_code);
        mJoinMessage = view.findViewById(R.id.projects_crew_join_message);
        mJoinResult = view.findViewById(R.id.projects_crew_join_result);
        mJoinFind = view.findViewById(R.id.projects_crew_join_find);
        mJoinSubmit = view.findViewById(R.id.projects_crew_join_submit);
        mCreateReason = view.findViewById(R.id.projects_crew_create_reason);

        // The join button gets an outlined chamfer background here. bindLookup only changes its
        // text, visibility and enabled state.
        mJoinSubmit.setBackground(ChamferDrawable.outlined(view.getContext()));
        Press.attach(mJoinSubmit, Press.Style.BUTTON);
        Press.attach(mJoinFind, Press.Style.BUTTON);
        View create = view.findViewById(R.id.projects_crew_create);
        Press.attach(create, Press.Style.BUTTON);
        // create() checks the account's limits before opening the crew form.
        create.setOnClickListener(this::create);
        // The find button and the keyboard action share lookup(), which ignores calls while a
        // lookup is in flight.
        mJoinFind.setOnClickListener(v -> lookup());
        mJoinCode.setOnEditorActionListener((v, actionId, event) -> {
            // The search action, or a released Enter key.
            boolean enter = event != null
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_UP;
            // Returns true only for the two handled cases, so other editor actions keep their
            // default handling.
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH || enter) {
                lookup();
                return true;
            }
            return false;
        });
        // Puts a tinted crew icon in front of the crew-limit text.
        Drawable code = ContextCompat.getDrawable(view.getContext(), R.drawable.projects_ic_crew);
        if (code != null) {
            // Mutated before tinting so the tint stays on this copy and does not reach other users
            // of the same drawable resource.
            code = code.mutate();
            code.setTint(ContextCompat.getColor(view.getContext(), R.color.projects_gold_300));
            // 20 dp in pixels, for example 60 px at density 3. Bounds are set by hand because
            // setCompoundDrawablesRelative uses the drawable's own bounds.
            int size = Math.round(20 * getResources().getDisplayMetrics().density);
            code.setBounds(0, 0, size, size);
            mLimitText.setCompoundDrawablesRelative(code, null, null, null);
        }
    }

    /** Fades and slides the screen in and out, unless motion is turned off. */
    @Nullable
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        View view = getView();
        // Returns null, so no custom animation runs, when motion is off or the view is not there
        // yet.
        if (view == null || !Motion.enabled(view.getContext())) return null;
        // 28 dp in pixels. The entering screen rises from that offset, and the leaving one drops
        // by 60% of it, for example 70 px and 42 px at density 2.5.
        float inset = 28 * view.getResources().getDisplayMetrics().density;
        AnimatorSet set = new AnimatorSet();
        if (enter) {
            set.playTogether(
                    ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f),
                    ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, inset, 0f));
            set.setDuration(280);
            set.setInterpolator(Motion.EASE_OUT);
        } else {
            set.playTogether(
                    ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f),
                    ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0f, inset * 0.6f));
            set.setDuration(190);
            set.setInterpolator(Motion.EASE_IN);
        }
        return set;
    }

    @Override public void onResume() {
        super.onResume();
        // The service instance is looked up from the context on each call instead of being held in
        // a field.
        SocialService service = SocialService.get(requireContext());
        // A signed-out user is handed to SocialUi.leave before any listener or surface flag is
        // registered.
        if (!service.signedIn()) {
            SocialUi.leave(this);
            return;
        }
        service.addListener(this);
        // Paired with the false call in onPause, so the service is told the crew surface is
        // visible only between resume and pause.
        service.surfaceShown(SocialService.Surface.CREW, true);
        // Asks for a refresh; the false argument is passed through unchanged to the service.
        service.refresh(false);
        service.voice().addListener(mVoiceChanged);
        VoiceLink.get(requireContext()).watch(mVoiceWatch);
        // Renders at once rather than waiting for the first change notification.
        render();
    }

    @Override public void onPause() {
        super.onPause();
        SocialService service = SocialService.get(requireContext());
        service.removeListener(this);
        service.surfaceShown(SocialService.Surface.CREW, false);
        service.voice().removeListener(mVoiceChanged);
        VoiceLink.get(requireContext()).unwatch(mVoiceWatch);
        // Cancels the pending timed re-render. render() posts it again on the next resume.
        if (mList != null) mList.removeCallbacks(mTick);
    }

    @Override public void onDestroyView() {
        if (mList != null) {
            mList.removeCallbacks(mTick);
            // Detaches the adapter so the destroyed RecyclerView no longer refers to it; the
            // adapter and its rows stay for the next view.
            mList.setAdapter(null);
        }
        if (mRail != null) mRail.setAdapter(null);
        // The entry belonged to the destroyed layout. Clearing it makes renderNone build a new one
        // inside the new join group.
        mDiscoverEntry = null;
        super.onDestroyView();
    }

    @Override public void onSocialChanged() {
        // Every social change re-renders the whole tab, and the diffs keep unchanged rows and
        // chips bound.
        render();
    }

    /**
     * Picks the crew to show: a pending {@link #selectNext}, then the crew
     * argument (or the first crew of the call it names). With several crews a
     * still valid selection stays, else the first crew (or the add tab) is
     * shown; with a single crew the first crew always is.
     */
    private void resolveSelection(SocialState state, boolean full) {
        // The steps run in a fixed order, each able to override the one before: first sSelectNext,
        // then the crew argument, then the single-crew rule or the validity check.
        List<SocialModel.Crew> crews = state.crews();
        // Takes effect only once the crew exists. Until then it stays set and the normal rules
        // below choose the selection.
        if (sSelectNext != null && state.crew(sSelectNext) != null) {
            mSelected = sSelectNext;
            sSelectNext = null;
        }
        // Waits for state.loaded() so an id is not dropped merely because data has not arrived
        // yet.
        if (mPendingArg != null && state.loaded()) {
            String arg = mPendingArg;
            mPendingArg = null;
            if (state.crew(arg) != null) {
                mSelected = arg;
            } else {
                // Not a crew id, so the argument is tried as a call id and the first crew the call
                // was sent to is selected. An id that matches neither is consumed without effect.
                SocialModel.Call call = state.call(arg);
                List<String> crewIds = call == null
                        ? Collections.<String>emptyList()
                        : state.callCrewIds(call);
                if (!crewIds.isEmpty()) mSelected = crewIds.get(0);
            }
        }
        if (!full) {
            // Without the multi gate only one page exists. This replaces anything chosen above
            // with the first crew, or ADD when there are none.
            mSelected = crews.isEmpty() ? ADD : crews.get(0).id();
            return;
        }
        // Keeps ADD or a crew that still exists. Otherwise it falls back to the first crew; for
        // example, crews [a, b] with a stale selection "c" select "a".
        if (mSelected != null && (ADD.equals(mSelected) || state.crew(mSelected) != null)) return;
        mSelected = crews.isEmpty() ? ADD : crews.get(0).id();
    }

    private void render() {
        // Can be called from service callbacks after the view is gone, so nothing is touched then.
        if (!isAdded() || getView() == null) return;
        SocialService service = SocialService.get(requireContext());
        SocialGate g = service.gate();
        // Leaves when social is off or the user is signed out. The teams flag is checked only
        // after the state has loaded, so it cannot send the user away before data arrives.
        if (!service.enabled() || !service.signedIn()
                || (service.state().loaded() && !g.teams)) {
            SocialUi.leave(this);
            return;
        }
        // Runs only while resumed, because render also runs from result callbacks after onPause.
        if (isResumed()) AccountNotes.showNotices(requireActivity());
        SocialState state = service.state();
        // An invite link from the arguments is taken once the state has
        // loaded; it opens the add tab where a join is possible.
        String joinLink = null;
        // The link waits here until the state has loaded, so the crew count and limit that
        // openInviteLink checks are known.
        if (mPendingLink != null && state.loaded()) {
            joinLink = mPendingLink;
            mPendingLink = null;
            // With the multi gate the add tab is where a join happens, even when crews exist. In
            // single-crew mode it switches only when there are no crews, and otherwise
            // openInviteLink refuses.
            if (g.multi || state.crews().isEmpty()) mSelected = ADD;
        }
        // A crew we were waiting to be admitted to has appeared: show it.
        if (ADD.equals(mSelected) && g.multi) {
            // mAwaiting holds our pending request targets from the previous renderNone pass. If
            // one of them is now a crew, the selection moves to it. If that crew is also the
            // looked-up one, the lookup card and input are reset.
            for (String id : mAwaiting) {
                if (state.crew(id) != null) {
                    mSelected = id;
                    if (id.equals(mLookupTeam)) {
                        mLookupTeam = null;
                        mJoinResult.setVisibility(View.GONE);
                        mJoinCode.setText("");
                    }
                    break;
                }
            }
        }
        // Cleared on every pass and refilled only by renderNone. It therefore reflects requests
        // seen during the last add-tab render.
        mAwaiting.clear();
        // The selection is settled before the rail is rendered, so chip content and the line use
        // the final choice.
        resolveSelection(state, g.multi);
        renderRail(state, g);

        // ADD is tested before the lookup, so the add tab never resolves to a crew.
        SocialModel.Crew selected = ADD.equals(mSelected) ? null : state.crew(mSelected);
        boolean has = selected != null;
        mList.setVisibility(has ? View.VISIBLE : View.GONE);
        mNone.setVisibility(has ? View.GONE : View.VISIBLE);

        // Calls and request ages are measured against local now. Mutes, plan times and text locks
        // are compared with state.hubNow(now).
        long now = SocialService.nowSeconds();
        long hubNow = state.hubNow(now);
        // The bell shows muted when all crews are muted, call notices are
        // off, or (with several crews) the shown crew is muted.
        SocialModel.TeamNotifications n = state.teamNotifications();
        // Evaluates as g.mute && (all muted || calls off || (multi && shown crew muted)). For
        // example, with the mute gate on and call notices off, the bell shows muted whatever the
        // crew mutes are.
        boolean muted = g.mute && (n.mutedAt(hubNow) || !n.calls
                || g.multi && selected != null && selected.mute.mutedAt(hubNow));
        // The bell appears only with the calls gate, and in multi mode only while a crew page is
        // shown.
        mBell.setVisibility(g.calls && (has || !g.multi) ? View.VISIBLE : View.GONE);
        mBell.setImageResource(muted ? R.drawable.projects_ic_bell_slash : R.drawable.projects_ic_bell);
        // Removed before any new post, so at most one pending tick exists.
        mList.removeCallbacks(mTick);
        if (has) {
            // Row building and diffing happen on every render, and DiffUtil rebinds only rows
            // whose content string changed.
            mAdapter.submit(rows(service, selected, now));

            // Running calls, timed mutes and a text lock re-render every 30
            // seconds; otherwise the tick waits for the next plan change or
            // played-time step of a friend.
            if (state.calls(now).isEmpty()
                    && (!muted || n.muteUntil == null && selected.mute.muteUntil == null)
                    && !selected.team.textLocked(hubNow)) {
                // Takes the nearer of the next plan start or end and the next played-time step.
                // For example, a plan starting in 90 s and a played step in 40 s give 40.
                long next = nextPlanChange(state.plans(now, selected.id()), hubNow);
                long played = PlayedTime.nextTick(friendSessions(state, selected), hubNow);
                if (played > 0 && (next <= 0 || played < next)) next = played;
                // Capped at one hour. The extra 500 ms lands the re-render just after the
                // boundary; for example, next = 40 posts after 40,500 ms and next = 7200 after
                // 3,600,500 ms. A next of 0 posts nothing.
                if (next > 0) mList.postDelayed(mTick, Math.min(next, 3600) * 1000L + 500);
            } else {
                // Calls, timed mutes and the text lock show countdowns, so every 30 seconds is
                // used while any of them applies.
                mList.postDelayed(mTick, 30000L);
            }
        } else {
            // No crew page means the join and create panel, with its invites and sent requests.
            renderNone(service);
        }
        // Runs after the page is rendered, so the panel is already shown when lookup fills in the
        // code and starts the request.
        if (joinLink != null) openInviteLink(service, joinLink);
    }

    /** Since when each friend in the crew has been playing. */
    private static List<Long> friendSessions(SocialState state,
                                             SocialModel.Crew crew) {
        // Counts only friends who are playing and have a known start (playingSince > 0).
        // PlayedTime.nextTick turns these starts into the next re-render time.
        List<Long> out = new ArrayList<>();
        for (SocialModel.Member member : crew.team.members) {
            if (!state.isFriend(member.profile.id)) continue;
            SocialModel.Presence p = state.presence(member.profile.id);
            if (p.playing() && p.playingSince > 0) out.add(p.playingSince);
        }
        return out;
    }

    /** Played time is only shown for friends. */
    private static PlayedTime.Played playedOf(SocialState state, String playerId, long hubNow) {
        // Returns null for non-friends. The member row key then has no played part, and
        // presenceLine receives null.
        return state.isFriend(playerId)
                ? PlayedTime.of(state.presence(playerId), hubNow) : null;
    }

    /** Seconds until the next plan starts or ends, or 0 when none does. */
    private static long nextPlanChange(List<SocialModel.Plan> plans, long hubNow) {
        // A plan that has not started counts the distance to its start; one under way counts the
        // distance to its end. Ended plans give a value of 0 or less and are skipped. For example,
        // with hubNow 1000, a plan at 1300 and a running plan until 1120, the result is 120.
        long next = 0;
        for (SocialModel.Plan plan : plans) {
            long away = (plan.at > hubNow ? plan.at : plan.until) - hubNow;
            if (away > 0 && (next == 0 || away < next)) next = away;
        }
        return next;
    }

    private void openInviteLink(SocialService service, String link) {
        SocialState state = service.state();
        // In single-crew mode a user who already has a crew cannot use the link, so only a toast
        // is shown.
        if (!service.gate().multi && !state.crews().isEmpty()) {
            SocialUi.toast(requireContext(), getString(R.string.projects_crew_rel_elsewhere));
            return;
        }
        // At a positive crew limit the link is refused before any network lookup.
        if (service.gate().multi && state.atCrewLimit() && state.crewLimit() > 0) {
            SocialUi.toast(requireContext(), getResources().getQuantityString(
                    R.plurals.projects_crews_limit, state.crewLimit(), state.crewLimit()));
            return;
        }
        // The field shows the short form; lookup() parses it back with inviteLinkIn.
        String code = SocialCodes.inviteLinkShort(service.serviceBase(), link);
        mJoinCode.setText(code);
        mJoinCode.setSelection(code.length());
        // Cleared so lookup() does not return early because of an earlier flag.
        mBusy = false;
        lookup();
    }

    /** The rail: one chip per joined crew and a trailing add chip, only with several crews. */
    private void renderRail(SocialState state, SocialGate g) {
        // The rail stays empty, and its box hidden, in single-crew mode or with no crews.
        // Otherwise it lists every crew in state order followed by ADD.
        List<String> ids = new ArrayList<>();
        if (g.multi && !state.crews().isEmpty()) {
            ids.addAll(state.crewIds());
            ids.add(ADD);
        }
        mRailBox.setVisibility(ids.isEmpty() ? View.GONE : View.VISIBLE);

        // The content map lets the adapter rebind only chips whose shown values changed.
        mRailAdapter.submit(ids, railContent(state, ids));
        // Repositions without animation, because the selected chip may have moved after the
        // submit.
        placeLine(false);
    }

    /**
     * What each chip shows, keyed by its id: a chip whose content string
     * changes is rebound.
     */
    private Map<String, String> railContent(SocialState state, List<String> ids) {
        // Each string joins everything bindRail reads for that chip. A crew missing from the state
        // gets no entry and is always treated as changed by the diff.
        Map<String, String> map = new HashMap<>();
        SocialState s = state;
        long now = SocialService.nowSeconds();
        long hubNow = s.hubNow(now);
        ChatBook book = SocialService.get(requireContext()).chat().book();
        for (String id : ids) {
            if (ADD.equals(id)) {
                // The add chip depends only on the number of pending invites and on the limit
                // flag.
                map.put(id, "add|" + s.teamInvites().size() + "|" + s.atCrewLimit());
                continue;
            }
            SocialModel.Crew crew = s.crew(id);
            if (crew == null) continue;
            boolean call = !s.calls(now, id).isEmpty();
            int unread = book == null ? 0 : book.unread(ChatConv.crew(id));
            String content = crew.team.name
                    + crew.team.tag + crew.team.emblem + crew.team.color + crew.team.frame
                    + "|" + call + "|" + unread + "|"
                    + crew.mute.mutedAt(hubNow) + "|" + id.equals(mSelected)
                    + "|" + id.equals(s.crewIds().get(0))
                    + "|" + s.requests(id, now).size();
            map.put(id, content);
        }
        return map;
    }

    /** Move the line under the selected chip; {@code animate} slides it there. */
    private void placeLine(boolean animate) {
        // Before the first resolve there is no selection, and before the view exists there are no
        // rail views, so nothing is placed.
        if (mRail == null || mRailLine == null || mSelected == null) return;
        int position = mRailAdapter.indexOf(mSelected);
        // The chip may not be laid out yet: hide the line until it is.
        RecyclerView.ViewHolder holder =
                position < 0 ? null : mRail.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            mRailLine.setVisibility(View.INVISIBLE);
            return;
        }
        View chip = holder.itemView;
        mRailLine.setVisibility(View.VISIBLE);
        // Centres the line under the chip, including the chip's translation during a drag. For
        // example, left 100, width 80 and line width 24 give 128.
        float target = chip.getLeft() + chip.getTranslationX()
                + (chip.getWidth() - mRailLine.getWidth()) / 2f;
        // Stops any running slide so a jump or a new slide starts from a settled state.
        mRailLine.animate().cancel();
        // Slides only when motion is on and the line has been laid out; otherwise it jumps.
        if (animate && Motion.enabled(requireContext())
                && mRailLine.isLaidOut()) {
            mRailLine.animate().translationX(target).setDuration(260)
                    .setInterpolator(Motion.EASE_OUT).start();
        } else {
            mRailLine.setTranslationX(target);
        }
    }

    /** Select a chip and slide the page in from the side of the rail it lies on. */
    private void select(String id) {
        // Selecting the current chip does nothing here; a tap on it goes to the crew menu in
        // bindRail.
        if (id.equals(mSelected)) return;
        // Both indices are read before mSelected changes, because they set the page's slide
        // direction.
        int from = mRailAdapter.indexOf(mSelected);
        int to = mRailAdapter.indexOf(id);
        mSelected = id;
        // Clears the lookup guard so the add tab can look up again after switching.
        mBusy = false;
        // render() rebuilds the page for the new crew before the list is scrolled and the line
        // moved.
        render();
        // Each crew page starts at its top rather than at the previous crew's scroll position.
        mList.scrollToPosition(0);
        // The index is read again after render, since the rail may have changed.
        int position = mRailAdapter.indexOf(id);
        if (position >= 0) mRail.smoothScrollToPosition(position);
        placeLine(true);
        if (Motion.enabled(requireContext())
                && mPage.isLaidOut()) {
            // Moving to a chip further left starts the page on the left. For example, going from
            // index 2 to 0 gives a negative offset of 28 dp. A from index of -1 counts as moving
            // right.
            float rise = 28 * getResources().getDisplayMetrics().density
                    * (to < from ? -1f : 1f);
            mPage.animate().cancel();
            mPage.setTranslationX(rise);
            mPage.setAlpha(0.35f);
            mPage.animate().translationX(0f).alpha(1f).setDuration(280)
                    .setInterpolator(Motion.EASE_OUT).start();
        }
    }

    /** Move a crew to a position (0 = main) and save the order. */
    private void move(String id, int position) {
        // Works on a copy of the state order; an id that is not in it changes nothing.
        FragmentActivity activity = requireActivity();
        SocialService service = SocialService.get(activity);
        List<String> order = new ArrayList<>(service.state().crewIds());
        if (!order.remove(id)) return;
        // The position is clamped into 0..size of the list without the id. For example, [a, b, c]
        // with c moved to 0 becomes [c, a, b].
        order.add(Math.max(0, Math.min(position, order.size())), id);
        commitOrder(order);
        SocialModel.Crew crew = service.state().crew(id);
        // Position 0 announces the crew as main; any other position is shown 1-based.
        if (crew != null) SocialUi.toast(activity,
                position == 0 ? getString(R.string.projects_crews_made_main, crew.team.name)
                              : getString(R.string.projects_crews_moved, crew.team.name, position + 1));
    }

    private void commitOrder(List<String> order) {
        FragmentActivity activity = requireActivity();
        // Success does nothing here, and a failure only shows a toast. The rail keeps the dragged
        // order until the next submit from the state.
        SocialService.get(activity).setCrewOrder(order, new SocialService.Result<Void>() {
            @Override public void ok(Void value) { }
            @Override public void failed(SocialProblem problem) {
                SocialUi.toastProblem(activity, problem, mRail);
            }
        });
    }

    /**
     * One rail chip: the crew's mark, a dot for calls, unread chat or join
     * requests, a muted icon and the tag (or name) below.
     */
    private void bindRail(View chip, String id, int position) {
        // Called by RailAdapter for each bound chip. position is the adapter position, so the chip
        // at position 0 is the first crew.
        Context context = chip.getContext();
        SocialService service = SocialService.get(context);
        SocialState state = service.state();
        CrewMarkView mark = chip.findViewById(R.id.projects_rail_mark);
        ImageView plus = chip.findViewById(R.id.projects_rail_plus);
        View dot = chip.findViewById(R.id.projects_rail_dot);
        ImageView muted = chip.findViewById(R.id.projects_rail_muted);
        TextView name = chip.findViewById(R.id.projects_rail_tag);
        boolean selected = id.equals(mSelected);
        // The selected state lets the chip background follow the selection alongside the text
        // colour set below.
        chip.setSelected(selected);
        name.setTextColor(ContextCompat.getColor(context, selected
                ? R.color.projects_bone_100 : R.color.projects_ash_300));
        // The add chip shows a plus instead of a mark. It is dimmed when the crew limit is reached
        // and there is no invite to act on, and its dot flags pending invites.
        if (ADD.equals(id)) {
            mark.setVisibility(View.GONE);
            plus.setVisibility(View.VISIBLE);
            muted.setVisibility(View.GONE);
            name.setText("");
            boolean full = state.atCrewLimit();
            plus.setAlpha(full && state.teamInvites().isEmpty() ? 0.5f : 1f);
            dot.setVisibility(state.teamInvites().isEmpty() ? View.GONE : View.VISIBLE);
            // At the limit it announces the limit text, otherwise the no-crew text.
            chip.setContentDescription(full
                    ? getResources().getQuantityString(R.plurals.projects_crews_limit,
                        state.crewLimit(), state.crewLimit())
                    : getString(R.string.projects_crew_row_none));
            chip.setOnClickListener(v -> select(ADD));
            // Clears the crew-chip accessibility delegate a recycled chip may still carry.
            ViewCompat.setAccessibilityDelegate(chip, null);
            return;
        }
        SocialModel.Crew crew = state.crew(id);
        // A crew missing from the state returns here and leaves the chip as previously bound.
        if (crew == null) return;
        plus.setVisibility(View.GONE);
        mark.setVisibility(View.VISIBLE);
        mark.setLook(crew.team.emblem, crew.team.color, crew.team.frame);
        // Falls back to the full name when the crew has no tag.
        name.setText(crew.team.tag.isEmpty() ? crew.team.name : crew.team.tag);

        long now = SocialService.nowSeconds();
        ChatBook chat = service.chat().book();
        boolean call = !state.calls(now, id).isEmpty();
        boolean unread = chat != null && chat.unread(ChatConv.crew(id)) > 0;
        // Join requests count toward the dot only with the requests gate on.
        int pending = service.gate().requests ? state.requests(id, now).size() : 0;
        // One dot stands for any of a call, unread chat or pending join requests.
        dot.setVisibility(call || unread || pending > 0 ? View.VISIBLE : View.GONE);
        boolean isMuted = crew.mute.mutedAt(state.hubNow(now));
        muted.setVisibility(isMuted ? View.VISIBLE : View.GONE);

        // Relies on the rail listing crews in state order, so the first chip is the main crew.
        boolean leader = position == 0;
        StringBuilder talk = new StringBuilder(crew.team.name);
        if (leader) talk.append(", ").append(getString(R.string.projects_crews_main));
        if (call) {
            // Describes only the first running call even when several are running.
            SocialModel.Call shown = state.calls(now, id).get(0);
            SocialModel.Profile from = state.profile(shown.from);
            // Our own call and someone else's use different phrases; an unknown caller is named as
            // someone.
            String who = shown.from.equals(state.myId())
                    ? getString(R.string.projects_crew_call_mine)
                    : getString(R.string.projects_crew_call_theirs,
                            from == null ? getString(R.string.projects_crew_someone) : from.name());
            talk.append(", ").append(who);
        }
        if (unread) {
            int value = chat.unread(ChatConv.crew(id));
            talk.append(", ").append(getResources().getQuantityString(
                    R.plurals.projects_chat_unread, value, value));
        }
        if (pending > 0) talk.append(", ").append(getResources().getQuantityString(
                R.plurals.projects_requests_count, pending, pending));
        if (isMuted) talk.append(", ").append(getString(R.string.projects_crew_muted));
        // The spoken label lists name, main, call, unread count, requests and mute, in that order.
        chip.setContentDescription(talk);

        chip.setOnClickListener(v -> {
            // The chip's current selection is checked at tap time, not at bind time.
            if (id.equals(mSelected)) {
                // Tapping the selected chip opens the crew menu.
                SocialMenuSheet.crew(requireActivity(), id, true, false, v);
                return;
            }
            select(id);
        });
        // Offer the move to main as an accessibility action, since TalkBack cannot drag.
        ViewCompat.setAccessibilityDelegate(chip, new AccessibilityDelegateCompat() {
            @Override public void onInitializeAccessibilityNodeInfo(View host,
                                                                    AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Reads the order at the moment the node is built, so the action appears only when
                // the crew is not already first.
                if (SocialService.get(host.getContext()).state().crewIds().indexOf(id) > 0) {
                    info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                            R.id.projects_crew_rail_id, getString(R.string.projects_crews_make_main)));
                }
            }

            @Override public boolean performAccessibilityAction(View host, int action, Bundle args) {
                if (action == R.id.projects_crew_rail_id) {
                    // Moves to position 0 and saves the new order through commitOrder.
                    move(id, 0);
                    return true;
                }
                return super.performAccessibilityAction(host, action, args);
            }
        });

    }

    // -----------------------------------------------------------------
    // The selected crew's page
    // -----------------------------------------------------------------

    private List<Row> rows(SocialService service, SocialModel.Crew crew, long now) {
        // Builds the page top to bottom: card, lock notice, chat, calls, voice, requests, plans,
        // roster, code, link, leader settings, actions and the closing leave or end action. Each
        // Row id is stable per item and its content string covers everything its bind method
        // shows.
        SocialState state = service.state();
        SocialGate g = service.gate();
        SocialModel.Team team = crew.team;
        String me = state.myId();
        List<Row> rows = new ArrayList<>();

        // Matches the "main" label rule in bindCard: several crews, the multi gate, and this crew
        // first in the order.
        boolean leaderCrew = g.multi && state.crews().size() > 1
                && state.crewIds().get(0).equals(team.id);
        long hubNow = state.hubNow(now);
        // The card's key covers name, tag, motto, look, member count and both member caps, the
        // main flag and the badge wear state, all of which bindCard and bindWear display.
        rows.add(new Row(T_CARD, "card",
                team.name + team.tag + team.motto + team.emblem + team.color
                        + team.frame + team.members.size() + "|"
                        + state.limits().teamMembers + "|" + team.maxMembers + "|"
                        + leaderCrew + "|" + wearKey(service, team, hubNow), crew));

        // The notice shows the lock end date, and the text itself is the row content.
        if (team.textLocked(hubNow)) {
            String text = getString(R.string.projects_mod_crew_reset) + " "
                    + getString(R.string.projects_mod_crew_locked_until,
                    SocialUi.day(requireContext(), team.textLockedUntil));
            rows.add(new Row(T_NOTICE, "locked", text, text));
        }

        // The chat row appears only when chat is available. It shows the summary for this crew's
        // conversation, or nothing when the book has none.
        if (service.chat().available()) {
            ChatBook book = service.chat().book();
            String conv = ChatConv.crew(team.id);
            ChatBook.Summary summary = null;
            // If several summaries share the conversation key, the last one in the list is used.
            if (book != null) for (ChatBook.Summary s : book.summaries()) {
                if (s.conv.equals(conv)) summary = s;
            }
            // The preview part of the key is the last message's key and text, so a new message
            // rebinds the row.
            String preview = summary != null && summary.last != null
                    ? summary.last.key() + summary.last.text() : "";
            rows.add(new Row(T_CHAT, "chat", team.id + "|" + preview + "|"
                    + (summary == null ? 0 : summary.unread), summary));
        }

        // minutes rounds up, for example 61 seconds left gives 2. The value is in the key so the
        // countdown rebinds on each tick.
        if (g.calls) for (SocialModel.Call call : state.calls(now, team.id)) {
            long minutes = (state.secondsLeft(call, now) + 59) / 60;
            rows.add(new Row(T_CALL, "call-" + call.id,
                    call.kind + "|" + call.place() + call.serverHost + "|" + call.answers
                            + "|" + minutes + "|" + call.crews + "|"
                            + answersState(call.id), call));
        }

        // Voice rooms for this crew get their own header and one row each, keyed by the room's own
        // id and key.
        List<VoiceCrewRows.Item> voice = VoiceCrewRows.items(requireContext(), team.id);
        if (!voice.isEmpty()) {
            rows.add(new Row(T_HEADER, "h-voice",
                    getString(R.string.projects_voice_crew_title),
                    getString(R.string.projects_voice_crew_title)));
            for (VoiceCrewRows.Item room : voice) {
                rows.add(new Row(T_VOICE, room.id(), room.key(), room));
            }
        }

        // Requests show only with the requests gate on. The header stays out when the list is
        // empty.
        if (g.requests) {
            List<SocialModel.JoinRequest> requests = state.requests(team.id, now);
            if (!requests.isEmpty()) {
                // The plain title-and-count string is the header content; the styled version from
                // counted() is what is displayed.
                final String count = getString(R.string.projects_requests_title)
                        + " " + requests.size();
                rows.add(new Row(T_HEADER, "h-requests", count,
                        counted(getString(R.string.projects_requests_title), requests.size())));
                for (SocialModel.JoinRequest request : requests) {
                    // The id combines crew and requester, and the key includes the busy mark and
                    // the relative send time, so the age text refreshes on a re-render.
                    rows.add(new Row(T_REQUEST, "r-" + team.id + "-" + request.from.id,
                            request.from.name() + request.from.faceKey() + "|"
                                    + viaName(team, request) + "|"
                                    + PlanViews.ago(requireContext(), request.sentAt, now)
                                    + "|" + mRequestBusy.contains(
                                    team.id + "|" + request.from.id) + "|"
                                    + ProfileMarks.key(service, request.from),
                            new RequestRow(team.id, request)));
                }
            }
        }

        // The header is shown even with no plans when the user may plan, so the make-plan action
        // has a section.
        if (g.plans) {
            List<SocialModel.Plan> plans = state.plans(now, team.id);
            boolean mayPlan = state.mayPlan(team.id);
            if (!plans.isEmpty() || mayPlan) {
                final String count = plans.isEmpty()
                        ? getString(R.string.projects_plans_title)
                        : getString(R.string.projects_plans_title) + " " + plans.size();
                rows.add(new Row(T_HEADER, "h-plans", count,
                        plans.isEmpty() ? count
                                : counted(getString(R.string.projects_plans_title), plans.size())));
                for (SocialModel.Plan plan : plans) {
                    // With no own id known there is no answer of ours; the key then contains
                    // "null".
                    String mine = me == null ? null : plan.answers.get(me);
                    rows.add(new Row(T_PLAN, "p-" + plan.id,
                            plan.at + "|" + plan.by + "|" + plan.answers + "|" + mine
                                    + "|" + plan.underWay(hubNow)
                                    + "|" + state.mayCancel(plan)
                                    + "|" + mPlanBusy.contains(plan.id)
                                    + "|" + PlanViews.when(requireContext(), plan.at, now)
                                    + "|" + plan.note + "|" + answersState(plan.id), plan));
                }
                // The make action sits below the plans and shares the plan section.
                if (mayPlan) rows.add(new Row(T_ACTION, "plan-make", "plan-make",
                        new Action("plan", R.drawable.projects_ic_calendar_plus,
                                R.string.projects_plans_make, R.color.projects_bone_100)));
            }
        }

        // The roster sections, titled in the order the state returns them.
        Map<SocialState.Place, List<SocialModel.Member>> sections = state.roster(team.id);
        // Titles are taken by iteration position, so state.roster must return its sections in this
        // order and at most four of them, or titles[n++] would run past the array.
        int[] titles = new int[] {
                R.string.projects_social_on_projects,
                R.string.projects_crew_section_playing,
                R.string.projects_social_presence_launcher,
                R.string.projects_social_presence_offline
        };
        int n = 0;
        for (Map.Entry<SocialState.Place, List<SocialModel.Member>> section : sections.entrySet()) {
            // n advances before the empty check, so skipped sections keep the later titles
            // aligned.
            int title = titles[n++];
            if (section.getValue().isEmpty()) continue;
            final String count = getString(title) + " " + section.getValue().size();
            rows.add(new Row(T_HEADER, "h-" + section.getKey(), count,
                    counted(getString(title), section.getValue().size())));
            for (SocialModel.Member member : section.getValue()) {
                SocialModel.Presence presence = state.presence(member.profile.id);
                // Only our own row carries the status string, and only when state.me() is known.
                String status = member.profile.id.equals(state.myId()) && state.me() != null
                        ? state.me().status : "";
                PlayedTime.Played played = playedOf(state, member.profile.id, hubNow);
                // The key covers name, face, roles, presence details, played time, friendship, our
                // status, badge, profile marks and live-tag state, all of which bindMember shows.
                rows.add(new Row(T_MEMBER, "m-" + member.profile.id,
                        member.profile.name() + member.profile.faceKey()
                                + member.founder + member.moderator
                                + presence.state + presence.dnd + presence.where
                                + presence.host + presence.ver
                                + (played == null ? "" : played.key())
                                + state.isFriend(member.profile.id) + status + "|"
                                + badgeKey(g, member.profile.badge) + "|"
                                + ProfileMarks.key(service, member.profile) + "|"
                                + LiveTag.key(member.profile.id),
                        member));
            }
        }

        // Shown only when the crew has a non-empty code.
        if (!team.code.isEmpty()) {
            rows.add(new Row(T_CODE, "code", team.code, team.code));
        }

        // Managing the link needs both the requests gate and admit rights. The flag is in the link
        // row key so the more button rebinds.
        boolean mayLink = g.requests && state.mayAdmit(team.id);
        // With the link gate on, an existing link shows as a row; without one, the create action
        // appears only for those who may manage it.
        if (g.link) {
            if (team.link != null) {
                rows.add(new Row(T_LINK, "link", team.link + "|" + mayLink, team.link));
            } else if (mayLink) {
                rows.add(new Row(T_ACTION, "link-make", "link-make",
                        new Action("link", R.drawable.projects_ic_link,
                                R.string.projects_link_create, R.color.projects_bone_100)));
            }
        }

        // Our own member entry in this crew, or null when we are not listed.
        SocialModel.Member self = me == null ? null : team.member(me);
        // Only the founder sees the approval switch, and its key includes the busy flag.
        if (g.requests && self != null && self.founder) {
            rows.add(new Row(T_SWITCH, "approve", "approve|" + team.approval()
                    + "|" + mApprovalBusy, team));
        }
        // Badge settings need a tag and the founder role. The key includes both badge gates and
        // the busy flag.
        if (g.badges && self != null && self.founder && !team.tag.isEmpty()) {
            rows.add(new Row(T_TAGS, "tags",
                    "tags|" + team.hidden + "|" + team.badgeRequests + "|"
                            + g.badgeRequests + "|" + mTagsBusy, team));
        }
        // Slow mode for the crew chat: leaders and moderators only.
        if (g.slow && self != null && (self.founder || self.moderator)) {
            // slowShown puts a pending pick into the key, so the card rebinds while a change is
            // unconfirmed.
            rows.add(new Row(T_SLOW, "slow", "slow|" + team.id + "|" + slowShown(team), team));
        }

        // Edit rights come from CrewRoleRules.mayEdit, not from the founder flag alone.
        if (me != null && CrewRoleRules.mayEdit(team, me, g.roles)) {
            rows.add(new Row(T_ACTION, "edit", "edit",
                    new Action("edit", R.drawable.projects_ic_pencil,
                            R.string.projects_parity_crew_edit, R.color.projects_bone_100)));
        }
        if (g.roles && self != null && self.founder) {
            rows.add(new Row(T_ACTION, "roles", "roles",
                    new Action("roles", R.drawable.projects_ic_sliders,
                            R.string.projects_parity_roles_title, R.color.projects_bone_100)));
        }
        if (self != null && self.founder && service.discoverOn()) {
            rows.add(new Row(T_ACTION, "discover", "discover",
                    new Action("discover", R.drawable.projects_ic_magnifying_glass,
                            R.string.projects_discover_block_title, R.color.projects_bone_100)));
        }

        // Invite shows to anyone the crew's invite permission allows.
        if (me != null && team.allows(me, team.permissions.invite)) {
            rows.add(new Row(T_ACTION, "invite", "invite",
                    new Action("invite", R.drawable.projects_ic_user_plus,
                            R.string.projects_crew_invite_title, R.color.projects_bone_100)));
        }

        // The founder cannot report their own crew; everyone else can when reports are on.
        if (g.reports && (self == null || !self.founder)) {
            rows.add(new Row(T_ACTION, "report", "report",
                    new Action("report", R.drawable.projects_ic_flag,
                            R.string.projects_report_crew, R.color.projects_ash_300)));
        }

        // The privacy note is always the second-to-last row, just above leave or end.
        rows.add(new Row(T_TEXT, "privacy", "privacy", getString(R.string.projects_crew_privacy)));

        SocialModel.Member selfMember = me == null ? null : team.member(me);
        if (selfMember != null && selfMember.founder) {
            // A founder alone closes the crew; with other members it is disbanded.
            boolean alone = team.members.size() <= 1;
            // Close and disband share the row id "end". The alone flag is in the content, so a
            // change from one to the other rebinds the same row.
            rows.add(new Row(T_ACTION, "end", "end" + alone, new Action(
                    alone ? "close" : "disband", R.drawable.projects_ic_trash,
                    alone ? R.string.projects_crew_close : R.string.projects_crew_disband,
                    R.color.projects_flare_400)));
        } else {
            // Non-founders, and users missing from the member list, get a leave row.
            rows.add(new Row(T_ACTION, "leave", "leave", new Action(
                    "leave", R.drawable.projects_ic_sign_out,
                    R.string.projects_crew_leave, R.color.projects_flare_400)));
        }
        return rows;
    }

    /** The card's wear-state part of its content key. */
    private static String wearKey(SocialService service, SocialModel.Team team, long hubNow) {
        // Nothing to wear without the badge gate or a tag, so the key part is empty.
        if (!service.gate().badges || team.tag.isEmpty()) return "";
        String me = service.state().myId();
        SocialModel.Badge mine = me == null ? null : service.state().badgeOf(me);
        // The lock end time is included because bindWear shows it in the locked text.
        return BadgeRules.wearState(team, mine == null ? null : mine.crew, hubNow)
                + "|" + team.textLockedUntil;
    }

    /** The badge's content key, or an empty string when badges are off or there is none. */
    private static String badgeKey(SocialGate g, @Nullable SocialModel.Badge badge) {
        // Lets a member row rebind when the badge changes, but only while badges are enabled.
        return g.badges && badge != null ? badge.key() : "";
    }

    /** The name of the member whose link a request came through. */
    private static @Nullable String viaName(SocialModel.Team team,
                                            SocialModel.JoinRequest request) {
        // null when the request came without a link, or when the link's owner is no longer a
        // member.
        if (request.via == null) return null;
        SocialModel.Member member = team.member(request.via);
        return member == null ? null : member.profile.name();
    }

    /** The answer list's expansion state as one content token. */
    private String answersState(String targetId) {
        // Produces "closed", or "open" followed by this target's show-all entries. For example,
        // target "p1" with entries {p1|yes, c2|no} gives "open,p1|yes". Entries are appended in
        // set iteration order.
        if (!mOpenAnswers.contains(targetId)) return "closed";
        StringBuilder out = new StringBuilder("open");
        for (String all : mAllAnswers) {
            if (all.startsWith(targetId + "|")) out.append(',').append(all);
        }
        return out.toString();
    }

    // -----------------------------------------------------------------
    // Row binding
    // -----------------------------------------------------------------

    private SocialModel.Crew shown() {
        // The crew shown now, read fresh from the state; null on the add tab, before the first
        // resolve, or when the crew has gone.
        return mSelected == null || ADD.equals(mSelected) ? null
                : SocialService.get(requireContext()).state().crew(mSelected);
    }

    private void bindCard(View card, SocialModel.Crew crew) {
        Context context = card.getContext();
        SocialModel.Team team = crew.team;
        SocialService service = SocialService.get(context);
        String id = crew.id();
        // The card's long press opens the crew menu with the same flags as a tap on the selected
        // chip.
        SocialMenuSheet.attach(card, team.name, view -> {
            if (isAdded()) {
                SocialMenuSheet.crew(requireActivity(), id, true, false, view);
            }
            return true;
        });

        CrewMarkView emblem = card.findViewById(R.id.projects_crew_card_mark);
        emblem.setLook(team.emblem, team.color, team.frame);
        // The emblem is repeated as a watermark tinted with the crew colour's edge. A null
        // drawable clears the image.
        ImageView backdrop = card.findViewById(R.id.projects_crew_card_watermark);
        Drawable art = CrewMarkView.emblemDrawable(context, team.emblem);
        if (art != null) art.setTint(CrewLook.colors(team.color).edge);
        backdrop.setImageDrawable(art);

        TextView name = card.findViewById(R.id.projects_crew_card_name);
        name.setText(team.name);
        TextView tag = card.findViewById(R.id.projects_crew_card_tag);
        tag.setText(team.tag);
        tag.setVisibility(team.tag.isEmpty() ? View.GONE : View.VISIBLE);
        CrewViews.tintTag(tag, team.color);
        TextView motto = card.findViewById(R.id.projects_crew_card_motto);
        motto.setText(team.motto);
        // Hidden only when the motto is null.
        motto.setVisibility(team.motto != null ? View.VISIBLE : View.GONE);

        // The member cap comes from CrewRules.ownCap over the crew's own maximum and the service
        // limit.
        String meta = CrewViews.size(context, team.members.size(),
                CrewRules.ownCap(team.maxMembers, service.state().limits().teamMembers));
        String founded = CrewViews.day(context, team.createdOn);
        // Parts are appended only when present, each after a comma.
        if (founded != null) {
            meta += ", " + getString(R.string.projects_crew_founded_after, founded);
        }
        // Same rule as leaderCrew in rows(), so the label and the row key agree.
        if (service.gate().multi && service.state().crews().size() > 1
                && service.state().crewIds().get(0).equals(team.id)) {
            meta += ", " + getString(R.string.projects_crews_main_after);
        }
        TextView metaView = card.findViewById(R.id.projects_crew_card_meta);
        metaView.setText(meta);

        // The wear button is bound separately because it has its own click handling and states.
        bindWear(card.findViewById(R.id.projects_crew_card_wear), team);
    }

    /**
     * The card's wear button ({@link BadgeRules}): worn taps take the badge
     * off, otherwise it is put on; a hidden or locked crew explains why
     * instead.
     */
    private void bindWear(TextView wear, SocialModel.Team team) {
        Context context = wear.getContext();
        SocialService service = SocialService.get(context);
        // Without the badge gate or a tag there is nothing to wear, so the button is hidden.
        if (!service.gate().badges || team.tag.isEmpty()) {
            wear.setVisibility(View.GONE);
            return;
        }
        String me = service.state().myId();
        SocialModel.Badge my = me == null ? null : service.state().badgeOf(me);
        long now = SocialService.nowSeconds();
        // The state compares this crew with the crew of our current badge at hub time.
        BadgeRules.Wear state = BadgeRules.wearState(
                team, my == null ? null : my.crew, service.state().hubNow(now));
        String text;
        int color;
        int icon;
        String blocked = null;
        // WORN, HIDDEN and LOCKED get their own look; every other state shows the plain wear
        // button.
        switch (state) {
            case WORN:
                text = getString(R.string.projects_badge_worn);
                color = R.color.projects_bone_100;
                icon = R.drawable.projects_ic_team6_tag;
                break;
            case HIDDEN:
                text = getString(R.string.projects_badge_hidden_chip);
                color = R.color.projects_ash_400;
                icon = R.drawable.projects_ic_team6_eye_slash;
                blocked = getString(R.string.projects_badge_hidden_why);
                break;
            case LOCKED:
                color = R.color.projects_ash_400;
                icon = R.drawable.projects_ic_team6_tag;
                // A lock with no end time puts an empty date into both texts.
                String until = team.textLockedUntil == null
                        ? ""
                        : SocialUi.day(context, team.textLockedUntil);
                text = getString(R.string.projects_badge_locked_until, until);
                blocked = getString(R.string.projects_badge_locked_why, until);
                break;
            default:
                text = getString(R.string.projects_badge_wear);
                color = R.color.projects_bone_100;
                icon = R.drawable.projects_ic_team6_tag;
                break;
        }
        int tint = ContextCompat.getColor(context, color);
        wear.setVisibility(View.VISIBLE);
        wear.setText(text);
        wear.setTextColor(tint);
        Drawable glyph = ContextCompat.getDrawable(context, icon);
        // Mutated so the tint does not change the shared drawable. A null glyph clears the
        // compound drawable.
        if (glyph != null) {
            glyph = glyph.mutate();
            glyph.setTint(tint);
            int size = Math.round(16 * context.getResources().getDisplayMetrics().density);
            glyph.setBounds(0, 0, size, size);
        }
        wear.setCompoundDrawablesRelative(glyph, null, null, null);
        // Activated marks the worn state and selected marks a blocked one.
        wear.setActivated(state == BadgeRules.Wear.WORN);
        wear.setSelected(blocked != null);
        // A worn button announces its click as taking the badge off; otherwise any custom click
        // label is removed.
        if (state == BadgeRules.Wear.WORN) {
            ViewCompat.replaceAccessibilityAction(wear,
                    AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK,
                    getString(R.string.projects_badge_take_off), null);
        } else {
            ViewCompat.removeAccessibilityAction(wear,
                    AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK.getId());
        }
        // Copied into a local so the click listener can use it.
        String reason = blocked;
        wear.setOnClickListener(view -> {
            if (!isAdded()) return;
            if (reason != null) {
                Haptics.reject(view);
                SocialUi.toast(requireContext(), reason);
                return;
            }
            // Passing null takes the badge off; passing the crew id puts this crew's badge on.
            BadgeActions.wear(requireActivity(),
                    state == BadgeRules.Wear.WORN ? null : team.id, view);
        });
    }

    private void bindChat(View row, @Nullable ChatBook.Summary summary) {
        Context context = row.getContext();
        // Binds nothing when no crew is shown.
        if (shown() == null) return;
        SocialService service = SocialService.get(context);

        // Reuses the crew-row layout, showing a chat icon in place of the crew mark.
        row.findViewById(R.id.projects_crew_row_mark).setVisibility(View.GONE);
        ImageView icon = row.findViewById(R.id.projects_crew_row_icon);
        icon.setVisibility(View.VISIBLE);
        icon.setImageResource(R.drawable.projects_ic_chat);
        TextView name = row.findViewById(R.id.projects_crew_row_name);
        name.setText(R.string.projects_chat_crew);

        TextView badge = row.findViewById(R.id.projects_crew_row_tag);
        int unread = summary == null ? 0 : summary.unread;
        if (unread > 0) {
            badge.setVisibility(View.VISIBLE);
            // Counts over 99 show as "99+", while the spoken label keeps the real count.
            badge.setText(unread > 99 ? "99+" : String.valueOf(unread));
            badge.setBackgroundResource(R.drawable.projects_chat_unread_badge);
            badge.setTextColor(ContextCompat.getColor(context, R.color.projects_on_gold));
            badge.setContentDescription(context.getResources().getQuantityString(
                    R.plurals.projects_chat_unread, unread, unread));
        } else {
            badge.setVisibility(View.GONE);
        }

        TextView line = row.findViewById(R.id.projects_crew_row_line);
        String me = service.state().myId();
        // The preview line hides without a last message or without our own id, which
        // ChatPreview.line needs.
        if (summary == null || summary.last == null || me == null) {
            line.setVisibility(View.GONE);
        } else {
            line.setVisibility(View.VISIBLE);
            line.setText(ChatPreview.line(context, service.state(), summary.last, me, true));
            line.setTextColor(ContextCompat.getColor(context,
                    unread > 0 ? R.color.projects_bone_100 : R.color.projects_ash_400));
        }
        // Resolves the crew at tap time, so the chat that opens belongs to the crew on screen.
        row.setOnClickListener(v -> {
            SocialModel.Crew selected = shown();
            if (selected != null) ChatFragment.open(this, ChatConv.crew(selected.id()));
        });
    }

    private void bindCall(View card, SocialModel.Call call) {
        Context context = card.getContext();
        SocialService service = SocialService.get(context);
        SocialState state = service.state();
        String me = state.myId();
        // A null own id never equals the caller, so the call then shows as someone else's.
        boolean caller = call.from.equals(me);
        long left = state.secondsLeft(call, SocialService.nowSeconds());

        AvatarView avatar = card.findViewById(R.id.projects_call_avatar);
        View icon = card.findViewById(R.id.projects_call_icon);
        TextView title = card.findViewById(R.id.projects_call_title);
        TextView line = card.findViewById(R.id.projects_call_line);
        Button end = card.findViewById(R.id.projects_call_end);
        View answers = card.findViewById(R.id.projects_call_answers);

        // Our own call shows an icon and an end button; someone else's shows their avatar and the
        // three answer buttons.
        avatar.setVisibility(caller ? View.GONE : View.VISIBLE);
        icon.setVisibility(caller ? View.VISIBLE : View.GONE);

        // Rounds up with a floor of one minute; for example 0 s shows 1 minute and 61 s shows 2.
        long minutes = Math.max(1, (left + 59) / 60);
        String count = getString(R.string.projects_crew_call_left, minutes);
        String place = SocialNotifications.callPlace(context, call.place(), call.serverHost);
        if (caller) {
            title.setText(R.string.projects_crew_call_mine);
            line.setText(place + ", " + count);
            end.setVisibility(View.VISIBLE);
            answers.setVisibility(View.GONE);
            // Success does nothing here; a failure toasts next to the end button.
            end.setOnClickListener(v -> service.endCall(call.id, new SocialService.Result<Void>() {
                @Override public void ok(Void value) { }
                @Override public void failed(SocialProblem problem) {
                    SocialUi.toastProblem(getContext(), problem, end);
                }
            }));
        } else {
            SocialModel.Profile from = state.profile(call.from);
            avatar.setProfile(from);
            avatar.setSurfaceColor(ContextCompat.getColor(context, R.color.projects_obsidian_800));
            avatar.setDot(SocialUi.dot(state.presence(call.from)));
            title.setText(getString(R.string.projects_crew_call_theirs,
                    from == null ? getString(R.string.projects_crew_someone) : from.name()));
            line.setText(place + ", " + count);
            end.setVisibility(View.GONE);
            answers.setVisibility(View.VISIBLE);

            // Our current answer, used to highlight one of the three buttons.
            String mine = me == null ? null : call.answers.get(me);
            bindAnswer(card.findViewById(R.id.projects_call_yes), call, "yes", mine);
            bindAnswer(card.findViewById(R.id.projects_call_soon), call, "soon", mine);
            bindAnswer(card.findViewById(R.id.projects_call_no), call, "no", mine);
        }
        // Green when the call is on the Projects side (onProjects), grey otherwise.
        line.setTextColor(ContextCompat.getColor(context,
                call.onProjects() ? R.color.projects_jade_400 : R.color.projects_ash_300));

        // The expandable list of who answered, with its state kept through mAnswers.
        AnswerList.bind(card, call.id, call.answers, AnswerPeople.CALL_ORDER,
                new int[] { R.string.projects_crew_call_said_yes,
                            R.string.projects_crew_call_said_soon,
                            R.string.projects_crew_call_said_no },
                tally(context, state, call), mAnswers);

        // The same view as the avatar. The long-press menu is attached only for someone else's
        // call and detached otherwise, since the view may be recycled.
        View caller2 = card.findViewById(R.id.projects_call_avatar);
        if (caller) {
            SocialMenuSheet.detach(caller2);
        } else {
            SocialModel.Profile from = state.profile(call.from);
            SocialMenuSheet.attach(caller2, from == null ? null : from.name(), view -> {
                SocialModel.Crew crew = shown();
                if (isAdded()) SocialMenuSheet.person(requireActivity(), call.from,
                        crew == null ? null : crew.id(), SocialMenuSheet.Place.CALL, view);
                return true;
            });
        }
    }

    /** A section title followed by its count in a muted colour. */
    private CharSequence counted(String title, int count) {
        // Renders the count in a muted colour after the title through Apart.of.
        return Apart.of(requireContext(), title, String.valueOf(count), R.color.projects_ash_400);
    }

    /**
     * Builds one tally section per kind in the order yes, soon, no, listing the names that gave
     * that answer. Our own id is shown as "you" and unknown profiles as "someone", and kinds
     * nobody chose are left out. For example, {me: yes, u2: no} gives a yes section with "you" and
     * a no section with u2's name.
     */
    private static CharSequence tally(Context context, SocialState state, SocialModel.Call call) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        String[] kinds = { "yes", "soon", "no" };
        int[] labels = { R.string.projects_crew_call_said_yes,
                         R.string.projects_crew_call_said_soon,
                         R.string.projects_crew_call_said_no };
        for (int i = 0; i < kinds.length; i++) {
            StringBuilder names = new StringBuilder();
            for (Map.Entry<String, String> answer : call.answers.entrySet()) {
                if (!kinds[i].equals(answer.getValue())) continue;
                SocialModel.Profile person = state.profile(answer.getKey());
                String name = answer.getKey().equals(state.myId())
                        ? context.getString(R.string.projects_crew_you)
                        : (person == null ? context.getString(R.string.projects_crew_someone)
                                          : person.name());
                if (names.length() > 0) names.append(", ");
                names.append(name);
            }
            if (names.length() == 0) continue;
            PlanViews.appendTally(context, out, context.getString(labels[i]), names);
        }
        return out;
    }

    private void bindAnswer(Button answer, SocialModel.Call call, String kind,
                            @Nullable String mine) {
        Context context = answer.getContext();
        // A null own answer matches no kind, so all three buttons show outlined.
        boolean chosen = kind.equals(mine);
        if (chosen) {
            answer.setBackground(ChamferDrawable.primary(context));
            answer.setTextColor(ContextCompat.getColor(context, R.color.projects_on_gold));
        } else {
            answer.setBackground(ChamferDrawable.outlined(context));
            answer.setTextColor(ContextCompat.getColor(context, R.color.projects_bone_100));
        }
        answer.setSelected(chosen);
        // Every tap sends the answer, even when it matches the current one.
        answer.setOnClickListener(v -> answer(answer, call, kind));
    }

    private void answer(Button button, SocialModel.Call call, String kind) {
        FragmentActivity activity = requireActivity();
        SocialService service = SocialService.get(activity);
        // Feedback fires before the request, so it is felt even if the request fails.
        Haptics.confirm(button);
        service.answerCall(call.id, kind, new SocialService.Result<Void>() {
            @Override public void ok(Void value) {
                // Answering yes connects to where the call is.
                if (!"yes".equals(kind) || !isAdded()) return;
                // A call on the Projects side (onProjects) connects there; otherwise a call on
                // another host connects to that server, and one with neither does nothing.
                if (call.onProjects()) ConnectFlow.projects(activity);
                else if (call.otherHost() != null) {
                    ConnectFlow.server(activity, call.otherHost());
                }
            }

            @Override public void failed(SocialProblem problem) {
                SocialUi.toastProblem(activity, problem, button);
            }
        });
    }

    private void bindCode(View card, String code) {
        // The formatted code is what the field shows and what copy and share use.
        String shown = SocialCodes.crewCode(code);
        TextView label = card.findViewById(R.id.projects_crew_code_label);
        label.setText(R.string.projects_crew_code);
        // The code and link rows share one layout; the more button belongs to the link row, so it
        // is hidden here.
        card.findViewById(R.id.projects_crew_code_more).setVisibility(View.GONE);
        card.findViewById(R.id.projects_crew_code_copy)
                .setContentDescription(getString(R.string.projects_crew_copy));
        card.findViewById(R.id.projects_crew_code_share)
                .setContentDescription(getString(R.string.projects_social_share));
        TextView value = card.findViewById(R.id.projects_crew_code_text);
        value.setText(shown);
        card.findViewById(R.id.projects_crew_code_copy).setOnClickListener(v -> {
            SocialUi.copy(requireContext(), getString(R.string.projects_crew_code), shown);
            Haptics.confirm(v);
            SocialUi.toast(requireContext(), getString(R.string.projects_social_copied));
        });
        card.findViewById(R.id.projects_crew_code_share).setOnClickListener(v ->
                SocialUi.share(requireActivity(),
                        getString(R.string.projects_crew_share_text, shown)));
    }

    private void bindAction(FrameLayout row, Action action) {
        // A recycled action frame still holds the previous row, so it is cleared before the new
        // one is added.
        row.removeAllViews();
        View body = CrewViews.actionRow(row.getContext(), action.icon,
                getString(action.label), action.tint, v -> onAction(action));
        row.addView(body);
    }

    private void onAction(Action action) {
        FragmentActivity activity = requireActivity();
        SocialService service = SocialService.get(activity);
        // Acts on the crew shown when tapped, which is the crew this page was built for.
        SocialModel.Crew crew = shown();
        if (crew == null) return;
        SocialModel.Team team = crew.team;
        // The kind strings match those built in rows(); any other kind does nothing.
        switch (action.kind) {
            case "invite":
                CrewSheets.inviteFriends(activity, team.id);
                break;
            case "edit":
                CrewCreateFragment.edit(activity, team.id);
                break;
            case "roles":
                CrewRoles.show(activity, team.id);
                break;
            case "discover": {
                DiscoverLeaderSheet.show(activity, team.id);
                break;
            }
            case "link":
                makeLink(crew.id(), false);
                break;
            case "plan":
                makePlan(action, crew);
                break;
            case "report":
                ReportDialog.crew(activity, team, null);
                break;
            // Close and disband both call disbandTeam; only the dialog and done texts differ.
            case "close":
                SocialUi.confirmDanger(activity, getString(R.string.projects_crew_close),
                        getString(R.string.projects_crew_close_ask),
                        getString(R.string.projects_crew_close), () ->
                                service.disbandTeam(team.id, FriendCard.done(activity,
                                        getString(R.string.projects_crew_disbanded_done))));
                break;
            // Leave is confirmed first, like the other destructive actions.
            case "leave":
                SocialUi.confirmDanger(activity, getString(R.string.projects_crew_leave),
                        getString(R.string.projects_crew_leave_ask),
                        getString(R.string.projects_crew_leave), () ->
                                service.leaveTeam(team.id, FriendCard.done(activity,
                                        getString(R.string.projects_crew_left))));
                break;
            case "disband":
                SocialUi.confirmDanger(activity, getString(R.string.projects_crew_disband),
                        getString(R.string.projects_crew_disband_ask),
                        getString(R.string.projects_crew_disband), () ->
                                service.disbandTeam(team.id, FriendCard.done(activity,
                                        getString(R.string.projects_crew_disbanded_done))));
                break;
            default: break;
        }
    }

    /**
     * A join request: who asked, through whose link, how long ago, and the
     * accept / decline buttons.
     */
    private void bindRequest(View row, RequestRow requestRow) {
        Context context = row.getContext();
        SocialModel.JoinRequest request = requestRow.request;
        AvatarView face = row.findViewById(R.id.projects_person_avatar);
        // Every element of the shared person layout is set explicitly, because the holder may
        // carry a previous request's bindings.
        face.setVisibility(View.VISIBLE);
        row.findViewById(R.id.projects_person_mark).setVisibility(View.GONE);
        face.setProfile(request.from);
        face.setSurfaceColor(ContextCompat.getColor(context, R.color.projects_obsidian_950));
        face.setDot(AvatarView.Dot.NONE);
        face.setDimmed(false);
        TextView name = row.findViewById(R.id.projects_person_name);
        name.setText(request.from.name());
        CrewTagChip requestTag = row.findViewById(R.id.projects_person_tag);
        // Request rows show no badge chip, no live tag, no role label and no star.
        requestTag.setBadgeOf(null, null, CrewTagChip.Size.MD);
        LiveTag.bindRow(row, false);
        ProfileMarks.inline(name, request.from, 14);
        row.findViewById(R.id.projects_person_badge).setVisibility(View.GONE);
        row.findViewById(R.id.projects_person_star).setVisibility(View.GONE);

        TextView line = row.findViewById(R.id.projects_person_line);
        String ago = PlanViews.ago(context, request.sentAt, SocialService.nowSeconds());
        // The crew is looked up again so the via name reflects the current member list.
        SocialModel.Crew crew = SocialService.get(context).state().crew(requestRow.crew);
        String via = crew == null ? null : viaName(crew.team, request);
        String text = via != null
                ? getString(R.string.projects_requests_asked_via, via, ago)
                : getString(R.string.projects_requests_asked, ago);
        line.setText(text);
        line.setTextColor(ContextCompat.getColor(context, R.color.projects_ash_400));

        Button accept = row.findViewById(R.id.projects_person_action);
        accept.setVisibility(View.VISIBLE);
        accept.setText(R.string.projects_social_accept);
        ImageButton decline = row.findViewById(R.id.projects_person_secondary);
        decline.setVisibility(View.VISIBLE);
        decline.setContentDescription(getString(R.string.projects_social_decline));
        // The same key answerRequest adds while a reply is in flight.
        boolean busy = mRequestBusy.contains(requestRow.crew + "|" + request.from.id);
        accept.setEnabled(!busy);
        decline.setEnabled(!busy);

        accept.setOnClickListener(v -> answerRequest(requestRow, true, accept));
        decline.setOnClickListener(v -> answerRequest(requestRow, false, decline));
        // A tap and a long press both open the requester's person menu.
        row.setOnClickListener(v -> requestMenu(requestRow, v));
        SocialMenuSheet.attach(row, request.from.name(), v -> {
            requestMenu(requestRow, v);
            return true;
        });
        CharSequence accessibility = request.from.name() + ", " + text;
        row.setContentDescription(accessibility);
    }

    private void answerRequest(RequestRow requestRow, boolean accept, View button) {
        FragmentActivity activity = requireActivity();
        SocialService service = SocialService.get(activity);
        String key = requestRow.crew + "|" + requestRow.request.from.id;
        // add() returns false for a key already present, so a second tap during a reply does
        // nothing.
        if (!mRequestBusy.add(key)) return;
        // Renders at once so the row's key includes the busy mark and its buttons disable.
        render();
        final String name = requestRow.request.from.name();
        // One callback serves both accept and decline; only accept toasts on success.
        SocialService.Result<Object> done = new SocialService.Result<Object>() {
            @Override public void ok(Object value) {
                mRequestBusy.remove(key);
                Haptics.confirm(button);
                if (accept) {
                    SocialUi.toast(activity, activity.getString(
                            R.string.projects_requests_accepted, name));
                }
                if (isAdded()) render();
            }

            @Override public void failed(SocialProblem problem) {
                mRequestBusy.remove(key);
                // A request that no longer exists is dropped from local state before the problem
                // is shown.
                if (problem.kind == SocialProblem.Kind.JOIN_REQUEST_GONE) {
                    service.forgetJoinRequest(requestRow.crew, requestRow.request.from.id);
                    SocialUi.toastProblem(activity, problem, button);
                } else if (accept && problem.kind == SocialProblem.Kind.CREW_LIMIT) {
                    Haptics.reject(button);
                    SocialUi.toast(activity, activity.getString(R.string.projects_requests_player_limit));
                } else {
                    SocialUi.toastProblem(activity, problem, button);
                }
                if (isAdded()) render();
            }
        };
        // The two service calls return different result types, so each is adapted to the shared
        // callback.
        if (accept) {
            service.acceptJoinRequest(requestRow.crew, requestRow.request.from.id,
                    new SocialService.Result<JsonObject>() {
                        @Override public void ok(JsonObject value) { done.ok(value); }

                        @Override public void failed(SocialProblem problem) { done.failed(problem); }
                    });
        } else {
            service.declineJoinRequest(requestRow.crew, requestRow.request.from.id,
                    new SocialService.Result<Void>() {
                        @Override public void ok(Void value) { done.ok(null); }

                        @Override public void failed(SocialProblem problem) { done.failed(problem); }
                    });
        }
    }

    /** The person menu for the one who asked to join. */
    private void requestMenu(RequestRow requestRow, View anchor) {
        // The person menu is offered only while attached, since requireActivity would throw
        // otherwise.
        if (!isAdded()) return;
        SocialMenuSheet.person(requireActivity(), requestRow.request.from,
                requestRow.crew, SocialMenuSheet.Place.REQUEST,
                SocialMenus.Pending.JOIN_REQUEST, anchor);
    }

    private void bindPlan(View row, SocialModel.Plan plan) {
        Context context = row.getContext();
        SocialService service = SocialService.get(context);
        SocialState state = service.state();
        long now = SocialService.nowSeconds();
        // Whether the plan is under way is decided at hub time and drives the started mark, the
        // icon tint and the answer buttons.
        boolean underWay = plan.underWay(state.hubNow(now));

        TextView when = row.findViewById(R.id.projects_plan_when);
        when.setText(PlanViews.when(context, plan.at, now));
        TextView line = row.findViewById(R.id.projects_plan_line);
        // Who made the plan; once it has started, followed by a "started" mark.
        CharSequence by = PlanViews.by(context, state, plan);
        // A plan under way shows a green started mark after the author line.
        line.setText(underWay
                ? Apart.of(context, by, getString(R.string.projects_plans_started_line), R.color.projects_jade_400)
                        : by);
        line.setTextColor(ContextCompat.getColor(context, R.color.projects_ash_400));
        ImageView icon = row.findViewById(R.id.projects_plan_icon);
        // Green icon while under way, gold before.
        icon.setImageTintList(tint(context, underWay
                ? R.color.projects_jade_400 : R.color.projects_gold_300));

        View top = row.findViewById(R.id.projects_plan_top);
        View noteBox = row.findViewById(R.id.projects_plan_note_box);
        TextView note = row.findViewById(R.id.projects_plan_note);
        // A note shows only when the plan has one and the note gate is on.
        boolean hasNote = plan.note != null
                && service.gate().planNotes;
        noteBox.setVisibility(hasNote ? View.VISIBLE : View.GONE);
        note.setText(hasNote ? plan.note : null);
        // The top row's spoken text joins time, author line and note, so it reads as one item.
        top.setContentDescription(when.getText() + ", " + line.getText()
                + (hasNote ? ". " + getString(R.string.projects_plans_note_label, plan.note) : ""));

        // The menu opens from the more button and from a long press on the top row.
        View more = row.findViewById(R.id.projects_plan_more);
        // The more button and the long press appear only when at least one menu row applies.
        boolean hasMenu = !planMenuRows(plan).isEmpty();
        more.setVisibility(hasMenu ? View.VISIBLE : View.GONE);
        more.setOnClickListener(v -> planMenu(plan, v));
        if (hasMenu) {
            SocialMenuSheet.attach(top, PlanViews.when(context, plan.at, now), v -> {
                planMenu(plan, v);
                return true;
            });
        } else {
            SocialMenuSheet.detach(top);
        }

        // Our answer comes from state.myPlanAnswer rather than the plan's answer map.
        String mine = state.myPlanAnswer(plan.id);
        boolean busy = mPlanBusy.contains(plan.id);
        bindPlanAnswer(row.findViewById(R.id.projects_plan_yes), plan, "yes", mine, underWay, busy);
        bindPlanAnswer(row.findViewById(R.id.projects_plan_maybe), plan, "maybe", mine, underWay, busy);
        bindPlanAnswer(row.findViewById(R.id.projects_plan_no), plan, "no", mine, underWay, busy);
        AnswerList.bind(row, plan.id, plan.answers, AnswerPeople.PLAN_ORDER,
                new int[] { R.string.projects_plans_said_yes,
                            R.string.projects_plans_said_maybe,
                            R.string.projects_plans_said_no },
                PlanViews.tally(context, state, plan), mAnswers);
    }

    private void bindPlanAnswer(Button answer, SocialModel.Plan plan, String kind,
                                @Nullable String mine, boolean underWay, boolean busy) {
        Context context = answer.getContext();
        boolean chosen = kind.equals(mine);
        if (chosen) {
            answer.setBackground(ChamferDrawable.primary(context));
            answer.setTextColor(ContextCompat.getColor(context, R.color.projects_on_gold));
        } else {
            answer.setBackground(ChamferDrawable.outlined(context));
            answer.setTextColor(ContextCompat.getColor(context, R.color.projects_bone_100));
        }
        answer.setSelected(chosen);
        // Disabled while a cancel of this plan is in flight.
        answer.setEnabled(!busy);
        answer.setOnClickListener(v -> answerPlan(answer, plan, kind));
    }

    private void answerPlan(Button button, SocialModel.Plan plan, String kind) {
        FragmentActivity activity = requireActivity();
        SocialService service = SocialService.get(activity);
        // Refuses at once when plans are not live, before any request.
        if (!service.plansLive()) {
            SocialUi.toast(activity, getString(R.string.projects_social_error_unavailable));
            Haptics.reject(button);
            return;
        }
        // Repeating the current answer sends nothing.
        if (kind.equals(service.state().myPlanAnswer(plan.id))) {
            // An unchanged "yes" to a running plan still connects.
            if ("yes".equals(kind) && plan.underWay(service.state().hubNow(SocialService.nowSeconds()))) {
                // Repeating yes to a plan under way still connects.
                ConnectFlow.projects(activity);
            }
            return;
        }
        Haptics.confirm(button);
        service.answerPlan(plan.id, kind, new SocialService.Result<Void>() {
            @Override public void ok(Void value) {
                // A "yes" to a plan under way connects right away.
                if (!isAdded()) return;
                // Under way is checked again after the request returns, using the same plan
                // object.
                if ("yes".equals(kind) && plan.underWay(service.state().hubNow(
                        SocialService.nowSeconds()))) {
                    ConnectFlow.projects(activity);
                }
            }

            @Override public void failed(SocialProblem problem) {
                // A rate limit gets its own message; a plan that is gone gets a plain toast;
                // anything else goes through toastProblem.
                if (problem.kind == SocialProblem.Kind.RATE_LIMITED) {
                    Haptics.reject(button);
                    SocialUi.toast(activity, activity.getString(R.string.projects_plans_answers_limit));
                    return;
                }
                if (problem.kind == SocialProblem.Kind.PLAN_GONE) {
                    SocialUi.toast(activity, activity.getString(R.string.projects_social_error_plan_gone));
                } else {
                    SocialUi.toastProblem(activity, problem, button);
                }
            }
        });
    }

    /** The rows of a plan's menu. */
    private List<SocialMenus.Row<SocialMenus.PlanAction>> planMenuRows(SocialModel.Plan plan) {
        SocialService service = SocialService.get(requireContext());
        SocialState state = service.state();
        String me = state.myId();
        // Collects every fact SocialMenus.plan needs; the menu rows themselves are decided there.
        SocialMenus.PlanInput input = new SocialMenus.PlanInput();
        input.notes = service.gate().planNotes;
        input.maker = me != null && plan.by.equals(me);
        input.upcoming = plan.upcoming(state.hubNow(SocialService.nowSeconds()));
        input.hasNote = plan.note != null;
        SocialModel.Crew crew = state.crew(plan.crew);
        SocialModel.Member member = crew == null || me == null ? null : crew.team.member(me);
        // Clearing someone else's note needs the founder or moderator role and state.mayClearNote
        // at the current time.
        input.crewMod = member != null && (member.founder || member.moderator)
                && state.mayClearNote(plan, SocialService.nowSeconds());
        input.reports = service.gate().reports;
        input.mayCancel = state.mayCancel(plan);
        return SocialMenus.plan(input);
    }

    /** Everything you can do to a plan, as one menu dialog. */
    private void planMenu(SocialModel.Plan plan, View anchor) {
        FragmentActivity activity = requireActivity();
        SocialService service = SocialService.get(activity);
        List<SocialMenus.Row<SocialMenus.PlanAction>> rows = planMenuRows(plan);
        // Nothing opens when no row applies; bindPlan hides the button in that case as well.
        if (rows.isEmpty()) return;

        Haptics.perform(anchor, HapticMap.Kind.LONG_PRESS);
        View body = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_projects_actions, null, false);
        TextView quote = body.findViewById(R.id.projects_actions_quote);
        // The dialog heading shows the plan's time, with the note on a second line when there is
        // one.
        String head = getString(R.string.projects_report_plan,
                PlanViews.when(activity, plan.at, SocialService.nowSeconds()));
        quote.setText(plan.note == null ? head : head + "\n" + plan.note);
        quote.setVisibility(View.VISIBLE);
        LinearLayout list = body.findViewById(R.id.projects_actions_list);
        // The dialog is created before the rows so each row's click can dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(body).create();

        for (SocialMenus.Row<SocialMenus.PlanAction> row : rows) {
            // A null row is a divider.
            if (row == null) { list.addView(CrewViews.divider(activity)); continue; }
            // Notes and report have their own cases. Every other action becomes a cancel row.
            switch (row.action) {
                case ADD_NOTE:
                case EDIT_NOTE:
                    list.addView(CrewViews.actionRow(activity, R.drawable.projects_ic_pencil,
                            getString(row.action == SocialMenus.PlanAction.ADD_NOTE
                                    ? R.string.projects_plans_note_add
                                    : R.string.projects_plans_note_edit),
                            R.color.projects_bone_100, v -> {
                                dialog.dismiss();
                                // After the note sheet finishes, the tab re-renders if it is still
                                // attached.
                                PlanSheet.note(activity, plan, note -> {
                                    if (isAdded()) render();
                                });
                            }));
                    break;
                case REMOVE_NOTE:
                    list.addView(CrewViews.actionRow(activity, R.drawable.projects_ic_x,
                            getString(R.string.projects_plans_note_remove),
                            R.color.projects_bone_100, v -> {
                                dialog.dismiss();
                                PlanSheet.clearNote(activity, plan, note -> {
                                    if (isAdded()) render();
                                });
                            }));
                    break;
                case REPORT: {
                    SocialModel.Profile who = service.state().profile(plan.by);
                    // Without the author's profile no report row is added.
                    if (who == null) break;
                    list.addView(CrewViews.actionRow(activity, R.drawable.projects_ic_flag,
                            getString(R.string.projects_report), R.color.projects_ash_300, v -> {
                                dialog.dismiss();
                                ReportDialog.plan(activity, plan, who);
                            }));
                    break;
                }
                default:
                    list.addView(cancelRow(activity, service, dialog, plan));
                    break;
            }
        }
        // The window exists only after create(), so the animation is set on it when it is present.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setWindowAnimations(R.style.ProjectsMenuSheetAnimation);
        }
        dialog.show();
    }

    private View cancelRow(FragmentActivity activity, SocialService service,
                           AlertDialog dialog, SocialModel.Plan plan) {
        return CrewViews.actionRow(activity, R.drawable.projects_ic_trash,
                getString(R.string.projects_plans_cancel),
                R.color.projects_flare_400, v -> {
                    dialog.dismiss();
                    SocialUi.confirmDanger(activity, getString(R.string.projects_plans_cancel),
                            getString(R.string.projects_plans_cancel_ask),
                            getString(R.string.projects_plans_cancel), () -> {
                                // Ignores a second confirm for the same plan while its cancel is
                                // in flight.
                                if (!mPlanBusy.add(plan.id)) return;
                                // Renders before the request so the plan row's key carries the
                                // busy mark.
                                render();
                                service.cancelPlan(plan.id, new SocialService.Result<Void>() {
                                    @Override public void ok(Void value) {
                                        mPlanBusy.remove(plan.id);
                                        SocialUi.toast(activity, activity.getString(
                                                R.string.projects_plans_cancelled));
                                        if (isAdded()) render();
                                    }

                                    @Override public void failed(SocialProblem problem) {
                                        mPlanBusy.remove(plan.id);
                                        // A plan that is already gone gets a plain message rather
                                        // than the generic problem text.
                                        if (problem.kind == SocialProblem.Kind.PLAN_GONE) {
                                            SocialUi.toast(activity, activity.getString(
                                                    R.string.projects_social_error_plan_gone));
                                        } else {
                                            SocialUi.toastProblem(activity, problem, null);
                                        }
                                        if (isAdded()) render();
                                    }
                                });
                            });
                });
    }

    private void makePlan(Action action, SocialModel.Crew crew) {
        FragmentActivity activity = requireActivity();
        SocialService service = SocialService.get(activity);
        SocialModel.Me me = service.state().me();
        long nowSeconds = SocialService.nowSeconds();
        // A limited account with "crew_plans" in its limits gets the limit text instead of the
        // plan sheet.
        if (me != null && me.limited != null && me.limited.active(nowSeconds)
                && me.limited.has("crew_plans")) {
            Haptics.reject(mList);
            SocialUi.toast(activity, PlanSheet.limitedText(activity, me.limited.until));
            return;
        }
        // A crew holds at most three upcoming plans.
        if (service.state().upcomingPlans(nowSeconds, crew.id()) >= 3) {
            // The count covers only upcoming plans, so a plan under way does not block a new one.
            Haptics.reject(mList);
            SocialUi.toast(activity, getString(R.string.projects_plans_full));
            return;
        }
        // Checked after the local limits, so those messages take precedence.
        if (!service.plansLive()) {
            Haptics.reject(mList);
            SocialUi.toast(activity, getString(R.string.projects_social_error_unavailable));
            return;
        }
        // The sheet's callback re-renders if the fragment is still attached.
        PlanSheet.show(activity, crew.id(), plan -> {
            if (isAdded()) render();
        });
    }

    private void bindLink(View card, String link) {
        FragmentActivity activity = requireActivity();
        SocialService service = SocialService.get(activity);
        // The row shows the raw link, while copy and share use the full URL built from the service
        // base.
        String url = SocialCodes.inviteLinkUrl(service.serviceBase(), link);
        TextView label = card.findViewById(R.id.projects_crew_code_label);
        label.setText(R.string.projects_link_title);
        TextView value = card.findViewById(R.id.projects_crew_code_text);
        value.setText(link);
        View copy = card.findViewById(R.id.projects_crew_code_copy);
        copy.setContentDescription(getString(R.string.projects_link_copy));
        copy.setOnClickListener(v -> {
            SocialUi.copy(activity, getString(R.string.projects_link_title), url);
            Haptics.confirm(v);
            SocialUi.toast(activity, getString(R.string.projects_link_copied));
        });
        View share = card.findViewById(R.id.projects_crew_code_share);
        share.setContentDescription(getString(R.string.projects_link_share));
        share.setOnClickListener(v -> SocialUi.share(activity,
                getString(R.string.projects_link_share_text, url)));
        // Renew and turn off are offered to those who may admit members.
        SocialModel.Crew crew = shown();
        // Renew and turn-off need the requests gate and admit rights in the crew shown now.
        boolean mayManage = crew != null && service.gate().requests
                && service.state().mayAdmit(crew.id());
        View more = card.findViewById(R.id.projects_crew_code_more);
        more.setVisibility(mayManage ? View.VISIBLE : View.GONE);
        more.setOnClickListener(v -> linkMenu());
    }

    private void linkMenu() {
        FragmentActivity activity = requireActivity();
        SocialService service = SocialService.get(activity);
        SocialModel.Crew crew = shown();
        // Does nothing when the add tab is shown.
        if (crew == null) return;
        View body = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_projects_actions, null, false);
        TextView quote = body.findViewById(R.id.projects_actions_quote);
        quote.setText(R.string.projects_link_title);
        quote.setVisibility(View.VISIBLE);
        LinearLayout list = body.findViewById(R.id.projects_actions_list);
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(body).create();
        // Renewing asks first, then calls makeLink with the renew flag.
        list.addView(CrewViews.actionRow(activity, R.drawable.projects_ic_arrows_clockwise,
                getString(R.string.projects_link_renew), R.color.projects_bone_100, v -> {
                    dialog.dismiss();
                    SocialUi.confirm(activity, getString(R.string.projects_link_renew),
                            getString(R.string.projects_link_renew_ask),
                            getString(R.string.projects_link_renew),
                            () -> makeLink(crew.id(), true));
                }));
        // Turning off is confirmed as a destructive action and calls deleteInviteLink for this
        // crew.
        list.addView(CrewViews.actionRow(activity, R.drawable.projects_ic_x,
                getString(R.string.projects_link_off), R.color.projects_flare_400, v -> {
                    dialog.dismiss();
                    SocialUi.confirmDanger(activity, getString(R.string.projects_link_off),
                            getString(R.string.projects_link_off_ask),
                            getString(R.string.projects_link_off), () ->
                                    service.deleteInviteLink(crew.id(),
                                            new SocialService.Result<Void>() {
                                                @Override public void ok(Void value) {
                                                    SocialUi.toast(activity, activity.getString(
                                                            R.string.projects_link_closed));
                                                }

                                                @Override public void failed(SocialProblem problem) {
                                                    SocialUi.toastProblem(activity, problem, null);
                                                }
                                            }));
                }));
        dialog.show();
    }

    private void makeLink(String crewId, boolean renew) {
        FragmentActivity activity = requireActivity();
        SocialService service = SocialService.get(activity);
        SocialModel.Me me = service.state().me();
        long nowSeconds = SocialService.nowSeconds();
        // A limited account with "crew_link" in its limits is refused locally, with a day count.
        if (me != null && me.limited != null && me.limited.active(nowSeconds)
                && me.limited.has("crew_link")) {
            // At least one day is shown, so a limit ending within the day still reads as one day.
            int days = Math.max(1, SocialModel.Limited.daysLeft(me.limited.until, nowSeconds));
            Haptics.reject(mList);
            SocialUi.toast(activity, getResources().getQuantityString(
                    me.limited.accountAge()
                            ? R.plurals.projects_limited_no_link_account
                            : R.plurals.projects_limited_no_link, days, days));
            return;
        }
        // Creating and renewing use the same call; the flag only chooses the success toast.
        service.createInviteLink(crewId, new SocialService.Result<String>() {
            @Override public void ok(String value) {
                Haptics.confirm(mList);
                SocialUi.toast(activity, activity.getString(renew
                        ? R.string.projects_link_renewed : R.string.projects_link_ready));
            }

            @Override public void failed(SocialProblem problem) {
                if (problem.kind == SocialProblem.Kind.ACCOUNT_LIMITED) {
                    // Without an end time, count one day.
                    long now = SocialService.nowSeconds();
                    // Missing end time: now + 86400, which daysLeft turns into one day.
                    long until = problem.until == null ? now + 86400 : problem.until;
                    int days = Math.max(1, SocialModel.Limited.daysLeft(until, now));
                    Haptics.reject(mList);
                    SocialUi.toast(activity, activity.getResources().getQuantityString(
                            SocialUi.limitedRes(activity,
                                    R.plurals.projects_limited_no_link,
                                    R.plurals.projects_limited_no_link_account),
                            days, days));
                    return;
                }
                SocialUi.toastProblem(activity, problem, mList);
            }
        });
    }

    private void bindApproval(FrameLayout row, SocialModel.Team team) {
        // The frame is rebuilt on every bind with a new switch, so an old switch's listener is
        // dropped with it.
        row.removeAllViews();
        Context context = row.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        SwitchCompat toggle = new SwitchCompat(context);
        toggle.setText(R.string.projects_join_approve);
        toggle.setTextSize(15);
        toggle.setTextColor(ContextCompat.getColor(context, R.color.projects_bone_100));
        // getFont throws a runtime exception when the font cannot be loaded; the switch then keeps
        // the default typeface.
        try { toggle.setTypeface(ResourcesCompat.getFont(context, R.font.figtree_semibold)); } catch (RuntimeException ignored) { }
        toggle.setMinHeight(Math.round(52 * density));
        toggle.setPaddingRelative(Math.round(10 * density), 0, Math.round(10 * density), 0);
        // Set before the listener is attached, so binding the saved state does not fire a save.
        toggle.setChecked(team.approval());
        // Disabled while a change is being saved.
        toggle.setEnabled(!mApprovalBusy);
        // Each toggle saves at once; the switch disables itself until the reply.
        toggle.setOnCheckedChangeListener((button, checked) -> {
            Haptics.toggle(button, checked);
            // The flag is set without a render, so the row's key still has busy false when the
            // reply arrives.
            mApprovalBusy = true;
            button.setEnabled(false);
            FragmentActivity activity = requireActivity();
            SocialService.get(activity).setJoinApproval(team.id, checked,
                    new SocialService.Result<JsonObject>() {
                        @Override public void ok(JsonObject value) {
                            mApprovalBusy = false;
                            if (isAdded()) render();
                        }

                        @Override public void failed(SocialProblem problem) {
                            mApprovalBusy = false;
                            SocialUi.toastProblem(activity, problem, null);
                            // On failure the approval and busy flag are back to the values in the
                            // row's key, so no diff would rebind it and the switch would keep the
                            // rejected position. The explicit change notice restores it.
                            if (isAdded()) {
                                // Rebind so the switch shows the saved state again.
                                mAdapter.notifyItemChanged(indexOfRow("approve"));
                                render();
                            }
                        }
                    });
        });
        row.addView(toggle, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The leader's badge settings: whether the crew's tag is visible, and,
     * while it is, whether members may request the badge.
     */
    private void bindTags(FrameLayout row, SocialModel.Team team) {
        row.removeAllViews();
        Context context = row.getContext();
        LinearLayout group = new LinearLayout(context);
        group.setOrientation(LinearLayout.VERTICAL);
        // The visibility switch is on while the crew is not hidden, and its help line describes
        // the current state.
        group.addView(tagSwitch(context, R.string.projects_badge_visibility,
                team.hidden ? R.string.projects_badge_visibility_hidden_line
                        : R.string.projects_badge_visibility_visible_line,
                !team.hidden, (button, checked) -> setCrewVisible(team, checked, button)));
        // The badge-request switch appears only with its gate and while the crew is visible.
        if (SocialService.get(context).gate().badgeRequests && !team.hidden) {
            group.addView(tagSwitch(context, R.string.projects_badge_requests_label,
                    team.badgeRequests
                            ? R.string.projects_badge_requests_on_line
                            : R.string.projects_badge_requests_off_line,
                    team.badgeRequests,
                    (button, checked) -> saveTags(team, false, checked, button)));
        }
        row.addView(group, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    /** One titled switch over a grey explanation line. */
    private View tagSwitch(Context context, int title, int line, boolean checked,
                           CompoundButton.OnCheckedChangeListener listener) {
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout group = new LinearLayout(context);
        group.setOrientation(LinearLayout.VERTICAL);
        SwitchCompat toggle = new SwitchCompat(context);
        toggle.setText(title);
        toggle.setTextSize(15);
        toggle.setTextColor(ContextCompat.getColor(context, R.color.projects_bone_100));
        try { toggle.setTypeface(ResourcesCompat.getFont(context, R.font.figtree_semibold)); } catch (RuntimeException ignored) { }
        // 48 dp, slightly lower than the 52 dp approval switch.
        toggle.setMinHeight(Math.round(48 * density));
        toggle.setPaddingRelative(Math.round(10 * density), 0, Math.round(10 * density), 0);
        // Set before the listener, so the initial state does not trigger a save.
        toggle.setChecked(checked);
        // Both tag switches disable together while any badge setting is saved.
        toggle.setEnabled(!mTagsBusy);
        toggle.setOnCheckedChangeListener((button, c) -> {
            Haptics.toggle(button, c);
            listener.onCheckedChanged(button, c);
        });
        TextView help = new TextView(context);
        help.setText(line);
        help.setTextSize(13);
        help.setTextColor(ContextCompat.getColor(context, R.color.projects_ash_400));
        help.setPaddingRelative(Math.round(10 * density), 0, Math.round(72 * density),
                Math.round(8 * density));
        group.addView(toggle, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        group.addView(help, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return group;
    }

    private void setCrewVisible(SocialModel.Team team, boolean show, View button) {
        // Counts members whose current badge belongs to this crew, the badges hiding would take
        // away.
        int memberBadges = 0;
        for (SocialModel.Member member : team.members) {
            if (member.profile.badge != null && team.id.equals(member.profile.badge.crew)) {
                memberBadges++;
            }
        }
        // Showing, or hiding with no badges affected, saves directly.
        if (show || memberBadges == 0) {
            saveTags(team, true, show, button);
            return;
        }
        // Hiding takes members' badges away: reset the switch and ask first.
        int row = indexOfRow("tags");
        // The tap has already flipped the switch. Rebinding builds it again from the unchanged
        // team, so it stays on until the hide is confirmed.
        if (row >= 0) mAdapter.notifyItemChanged(row);
        // The confirm text gives the number of affected badges; only confirming saves the hide.
        SocialUi.confirm(requireActivity(), null, getResources().getQuantityString(
                R.plurals.projects_badge_visibility_ask, memberBadges, memberBadges),
                getString(R.string.projects_badge_visibility_hide),
                () -> saveTags(team, true, false, null));
    }

    private void saveTags(SocialModel.Team team, boolean hidden, boolean value, View button) {
        // One badge save at a time; a toggle during a save is ignored.
        if (mTagsBusy || !isAdded()) return;
        mTagsBusy = true;
        // The confirm path passes no button; the busy flag then takes effect on the next bind.
        if (button != null) button.setEnabled(false);
        FragmentActivity activity = requireActivity();
        SocialService.Result<JsonObject> result = new SocialService.Result<JsonObject>() {
            @Override public void ok(JsonObject value) {
                mTagsBusy = false;
                if (isAdded()) render();
            }

            @Override public void failed(SocialProblem problem) {
                mTagsBusy = false;
                if (problem.kind == SocialProblem.Kind.RATE_LIMITED) {
                    SocialUi.toast(activity, activity.getString(R.string.projects_badge_settings_today));
                } else {
                    SocialUi.toastProblem(activity, problem, null);
                }
                // Like the approval switch, the row's key has not changed, so an explicit rebind
                // resets the switches to the saved values.
                if (isAdded()) {
                    // Rebind so the switches show the saved state again.
                    int row = indexOfRow("tags");
                    if (row >= 0) mAdapter.notifyItemChanged(row);
                    render();
                }
            }
        };
        SocialService service = SocialService.get(activity);
        // The visibility switch passes true for visible, so the hidden setting is its negation;
        // for example, switching visibility off sends hidden = true.
        if (hidden) service.setCrewHidden(team.id, !value, result);
        else service.setCrewBadgeRequests(team.id, value, result);
    }

    /** The slow-mode value to show: the pending pick for this crew, else the crew's setting. */
    private int slowShown(SocialModel.Team team) {
        // A pick for another crew is ignored, so switching crews shows each crew's own setting.
        return mSlowPending != null && team.id.equals(mSlowCrew)
                ? mSlowPending : SlowMode.step(team.slow);
    }

    private static String slowWords(Context context, int seconds) {
        // Used for the segment labels and the spoken confirmation; 0 or less reads as off.
        return seconds > 0
                ? context.getString(R.string.projects_span_seconds, seconds)
                : context.getString(R.string.projects_chat_calm_slow_off);
    }

    private static String slowLine(Context context, int seconds) {
        // The explanation line under the segments, with a plural span when slow mode is on.
        return seconds <= 0
                ? context.getString(R.string.projects_chat_calm_slow_off_line)
                : context.getString(R.string.projects_chat_calm_slow_on_line,
                        context.getResources().getQuantityString(
                                R.plurals.projects_chat_calm_slow_span, seconds, seconds));
    }

    /**
     * Stored as the tag of the card's root view. bindSlow and pickSlow use it to update an
     * existing card without rebuilding it.
     */
    private static final class SlowBox {
        final String crew;
        final LinearLayout segments;
        final TextView line;
        /**
         * The step the card currently shows. showSlowLine updates it, so a rebind can skip
         * unchanged values.
         */
        int shown;

        SlowBox(String crew, LinearLayout segments, TextView line, int shown) {
            this.crew = crew;
            this.segments = segments;
            this.line = line;
            this.shown = shown;
        }
    }

    /**
     * The crew chat's slow-mode card: a segmented choice of steps and a line
     * explaining the current one. A card already built for the same crew is
     * only updated.
     */
    private void bindSlow(FrameLayout row, SocialModel.Team team) {
        int shown = slowShown(team);
        // A frame whose single child is the card for the same crew is updated in place, so the
        // segmented control keeps its views.
        View existing = row.getChildCount() == 1 ? row.getChildAt(0) : null;
        if (existing != null && existing.getTag() instanceof SlowBox
                && ((SlowBox) existing.getTag()).crew.equals(team.id)) {
            SlowBox box = (SlowBox) existing.getTag();
            // Skips work when the card already shows this step, for example after pickSlow already
            // moved it.
            if (box.shown != shown) {
                CloudUi.selectSegment(box.segments, SlowMode.index(shown));
                showSlowLine(box, shown);
            }
            return;
        }
        // Otherwise the frame is cleared and a new card is built.
        row.removeAllViews();
        Context context = row.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundResource(R.drawable.projects_card_background);
        box.setPadding(Math.round(14 * density), Math.round(10 * density),
                Math.round(14 * density), Math.round(12 * density));
        TextView title = new TextView(context);
        title.setText(R.string.projects_chat_calm_chat_title);
        title.setTextSize(13);
        title.setTextColor(ContextCompat.getColor(context, R.color.projects_ash_300));
        ViewCompat.setAccessibilityHeading(title, true);
        TextView rail = new TextView(context);
        rail.setText(R.string.projects_chat_calm_slow_title);
        rail.setTextSize(15);
        rail.setTextColor(ContextCompat.getColor(context, R.color.projects_bone_100));
        rail.setPadding(0, Math.round(8 * density), 0, Math.round(2 * density));
        try {
            title.setTypeface(ResourcesCompat.getFont(
                    context, R.font.figtree_semibold));
            rail.setTypeface(ResourcesCompat.getFont(
                    context, R.font.figtree_semibold));
        } catch (RuntimeException ignored) { }
        box.addView(title);
        box.addView(rail);
        // One label per step in SlowMode.STEPS; a segment index maps back to seconds through the
        // same array.
        CharSequence[] labels = new CharSequence[SlowMode.STEPS.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = slowWords(context, SlowMode.STEPS[i]);
        }
        String crewId = team.id;
        // A segment tap passes its index, which is turned into that step's seconds for pickSlow.
        LinearLayout segments = CloudUi.segmented(context, labels,
                SlowMode.index(shown), i -> pickSlow(crewId, SlowMode.STEPS[i]));
        // Zeroes only the horizontal padding, so the segments line up with the card's text.
        segments.setPadding(0, segments.getPaddingTop(), 0, segments.getPaddingBottom());
        box.addView(segments);
        TextView line = new TextView(context);
        line.setTextSize(13);
        line.setTextColor(ContextCompat.getColor(context, R.color.projects_ash_400));
        line.setPadding(0, Math.round(6 * density), 0, 0);
        line.setText(slowLine(context, shown));
        box.addView(line);
        // The tag records crew, views and the step shown, which the in-place path above reads
        // back.
        box.setTag(new SlowBox(crewId, segments, line, shown));
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layout.topMargin = Math.round(10 * density);
        row.addView(box, layout);
    }

    private static void showSlowLine(SlowBox box, int shown) {
        // The step is recorded even when the text turns out the same.
        box.shown = shown;
        String text = slowLine(box.line.getContext(), shown);
        // Skips the crossfade when the text would not change.
        if (TextUtils.equals(box.line.getText(), text)) return;
        CardMotion.crossfade(box.line);
        box.line.setText(text);
    }

    /** The slow-mode card currently on screen, if any. */
    private SlowBox slowBox() {
        // Finds the card through the slow row's adapter position and the holder currently on
        // screen.
        int row = indexOfRow("slow");
        if (row < 0 || mList == null) return null;
        RecyclerView.ViewHolder holder = mList.findViewHolderForAdapterPosition(row);
        // null when the row is off screen or its view is not a frame holding a card.
        if (holder == null || !(holder.itemView instanceof FrameLayout)) return null;
        FrameLayout host = (FrameLayout) holder.itemView;
        View box = host.getChildCount() == 1 ? host.getChildAt(0) : null;
        return box != null && box.getTag() instanceof SlowBox ? (SlowBox) box.getTag() : null;
    }

    private boolean slowBusy() {
        // 0 means idle. Uses elapsedRealtime, which device clock changes do not affect. For
        // example, a request sent at 100,000 ms still blocks at 125,000 ms but not at 131,000 ms.
        return mSlowBusySince != 0L && SystemClock.elapsedRealtime() - mSlowBusySince < SLOW_LOST_MS;
    }

    /**
     * One tap on a slow-mode segment. Only one request is in flight at a
     * time; picks made meanwhile collapse into the newest, sent afterwards.
     */
    private void pickSlow(String crewId, int seconds) {
        if (!isAdded()) return;
        SocialModel.Crew crew = SocialService.get(requireContext()).state().crew(crewId);
        // A pick equal to what the card shows changes nothing, which also covers a second tap on
        // the same segment.
        if (crew == null || seconds == slowShown(crew.team)) return;
        // Recorded before the render so the row's key changes and the card moves to the pick at
        // once.
        mSlowCrew = crewId;
        mSlowPending = seconds;
        SlowBox box = slowBox();
        // Updates the line directly for quick feedback, when the card for this crew is on screen.
        if (box != null && box.crew.equals(crewId)) showSlowLine(box, seconds);
        render();
        // While a request is in flight the pick only replaces the queued one; it is sent when the
        // current reply arrives.
        if (slowBusy()) {
            mSlowNext = seconds;
            mSlowNextCrew = crewId;
            return;
        }
        sendSlow(crewId, seconds);
    }

    private void sendSlow(String crewId, int seconds) {
        // Marks the start of the request; the reply clears it, and it counts as lost after
        // SLOW_LOST_MS.
        mSlowBusySince = SystemClock.elapsedRealtime();
        FragmentActivity activity = requireActivity();
        SocialService.get(activity).setCrewSlow(crewId, seconds,
                new SocialService.Result<JsonObject>() {
            @Override public void ok(JsonObject value) {
                mSlowBusySince = 0L;
                // A queued pick is sent next and keeps the pending value, so the card does not
                // jump back to the old setting in between.
                if (sendNextSlow()) return;
                // No queued pick: the pending pick is dropped, and the next render shows the
                // crew's saved setting.
                mSlowPending = null;
                mSlowCrew = null;
                if (isAdded()) {
                    View root = getView();
                    if (root != null) {
                        // Announces the new setting to accessibility services, since the change
                        // happens without focus moving.
                        root.announceForAccessibility(seconds > 0
                                ? getString(R.string.projects_chat_calm_slow_set,
                                        slowWords(activity, seconds))
                                : getString(R.string.projects_chat_calm_slow_set_off));
                    }
                    render();
                }
            }

            @Override public void failed(SocialProblem problem) {
                mSlowBusySince = 0L;
                SocialUi.toastProblem(activity, problem, null);
                // A failure drops a queued pick only for the same crew.
                if (crewId.equals(mSlowNextCrew)) {
                    mSlowNext = null;
                    mSlowNextCrew = null;
                }
                // A queued pick for another crew is still sent.
                if (sendNextSlow()) return;
                mSlowPending = null;
                mSlowCrew = null;
                if (isAdded()) render();
            }
        });
    }

    /** Sends the queued pick, if it still differs from the crew's setting. */
    private boolean sendNextSlow() {
        Integer next = mSlowNext;
        String crew = mSlowNextCrew;
        // Cleared before the checks, so a pick is never sent twice.
        mSlowNext = null;
        mSlowNextCrew = null;
        if (next == null || crew == null || !isAdded()) return false;
        SocialModel.Crew current = SocialService.get(requireContext()).state().crew(crew);
        // A pick equal to the crew's current setting is not sent.
        if (current == null || next == SlowMode.step(current.team.slow)) return false;
        sendSlow(crew, next);
        return true;
    }

    private int indexOfRow(String id) {
        // Linear search over the current rows; returns -1 when no row has the id.
        for (int i = 0; i < mAdapter.mRows.size(); i++) {
            if (mAdapter.mRows.get(i).id.equals(id)) return i;
        }
        return -1;
    }

    /**
     * A member row: your own opens the status sheet; others open the member
     * sheet on tap and the person menu on long press.
     */
    private void bindMember(View row, SocialModel.Member member) {
        Context context = row.getContext();
        SocialService service = SocialService.get(context);
        SocialState state = service.state();
        // Our own row differs: it shows our status, has no join button, and opens the status sheet
        // on tap.
        boolean me = member.profile.id.equals(state.myId());

        AvatarView avatar = row.findViewById(R.id.projects_person_avatar);
        avatar.setVisibility(View.VISIBLE);
        row.findViewById(R.id.projects_person_mark).setVisibility(View.GONE);
        avatar.setProfile(member.profile);
        avatar.setSurfaceColor(ContextCompat.getColor(context, R.color.projects_obsidian_950));
        TextView name = row.findViewById(R.id.projects_person_name);
        // Appends "(you)" to our own name.
        name.setText(me ? member.profile.name()
                + " (" + getString(R.string.projects_crew_you) + ")" : member.profile.name());
        CrewTagChip tag = row.findViewById(R.id.projects_person_tag);
        // BadgeRules.shown decides, from the gates, which badge, if any, the chip and name show.
        SocialModel.Badge face = BadgeRules.shown(
                service.gate(), member.profile.badge);
        tag.setBadgeOf(member.profile.id, face, CrewTagChip.Size.MD);
        CrewTagChip.labelName(name, face);
        // Profile marks show dimmed for other members who are offline.
        ProfileMarks.inline(name, member.profile, 14, !me && !state.presence(member.profile.id).online(), face);

        TextView badge = row.findViewById(R.id.projects_person_badge);
        badge.setBackgroundResource(R.drawable.projects_social_badge);
        badge.setTextColor(ContextCompat.getColor(context, R.color.projects_bone_100));
        // Moderators are only labelled where the roles feature is on.
        boolean roleLabels = service.gate().roles || member.founder;
        // Founders are always labelled. Moderators are labelled only with the roles gate; for
        // example, a moderator with the gate off gets no label.
        boolean moderator = member.moderator && roleLabels;
        if (!member.founder && !moderator) badge.setVisibility(View.GONE);
        else {
            badge.setText(member.founder
                    ? R.string.projects_crew_leader : R.string.projects_crew_moderator);
            badge.setVisibility(View.VISIBLE);
        }
        // Star, secondary button and content description are cleared, since the holder may carry a
        // previous member's bindings.
        row.findViewById(R.id.projects_person_star).setVisibility(View.GONE);
        row.findViewById(R.id.projects_person_secondary).setVisibility(View.GONE);
        row.setContentDescription(null);

        TextView line = row.findViewById(R.id.projects_person_line);
        Button action = row.findViewById(R.id.projects_person_action);
        // Re-enabled on every bind, because the holder may come from a row that disabled it.
        action.setEnabled(true);
        // Off by default; only other members get their live tag below.
        LiveTag.bindRow(row, false);

        if (me) {
            // Without our own record the status defaults to "online".
            String status = state.me() == null ? "online" : state.me().status;
            avatar.setDot(SocialUi.statusDot(status));
            avatar.setDimmed(false);
            line.setText(SocialUi.statusLabel(status));
            line.setTextColor(ContextCompat.getColor(context, R.color.projects_ash_400));
            action.setVisibility(View.GONE);
            row.setOnClickListener(v -> StatusSheet.show(requireActivity()));
            // Our own row has no long-press menu.
            SocialMenuSheet.detach(row);
            return;
        }

        SocialModel.Presence presence = state.presence(member.profile.id);
        avatar.setDot(SocialUi.dot(presence));
        avatar.setDimmed(!presence.online());
        LiveTag.bindRow(row, LiveTag.sharing(member.profile.id));
        // The same state object as above; played time is computed at hub time.
        SocialState presenceState = SocialService.get(context).state();
        line.setText(SocialUi.presenceLine(context, presence,
                playedOf(presenceState, member.profile.id,
                        presenceState.hubNow(SocialService.nowSeconds()))));
        line.setTextColor(ContextCompat.getColor(context,
                presence.onProjects() ? R.color.projects_jade_400 : R.color.projects_ash_400));
        // The join button shows only when the member is on the Projects side (onProjects), and it
        // connects there.
        action.setVisibility(presence.onProjects() ? View.VISIBLE : View.GONE);
        action.setText(R.string.projects_social_join);
        action.setOnClickListener(v -> ConnectFlow.projects(requireActivity()));

        // A tap opens the member sheet for the crew shown at tap time.
        row.setOnClickListener(v -> {
            SocialModel.Crew crew = shown();
            if (crew != null) CrewSheets.member(requireActivity(), crew.id(), member.profile.id);
        });
        SocialMenuSheet.attach(row, member.profile.name(), v -> {
            SocialModel.Crew crew = shown();
            if (crew != null && isAdded()) SocialMenuSheet.person(requireActivity(),
                    member.profile.id, crew.id(), SocialMenuSheet.Place.CREW, v);
            return true;
        });
    }

    // -----------------------------------------------------------------
    // Notifications and the add tab
    // -----------------------------------------------------------------

    private void openNotifications() {
        FragmentActivity activity = requireActivity();
        SocialService service = SocialService.get(activity);
        SocialGate g = service.gate();
        SocialModel.Crew selected = shown();
        // With several crews the bell opens the mute sheet of the crew on screen.
        if (g.multi && selected != null) {
            long hubNow = service.state().hubNow(SocialService.nowSeconds());
            // The hint is shown only while this crew is muted.
            String mutedHint = selected.mute.mutedAt(hubNow)
                    ? CrewSheets.mutedText(activity, selected.mute, hubNow) : null;
            SocialModel.TeamNotifications hub = service.state().teamNotifications();
            // Holds the dialog so the extra line can close it.
            final AlertDialog[] holder = new AlertDialog[1];
            // The extra line offers unmute-all while everything is muted, and mute-all otherwise.
            TextView alt = hub.mutedAt(hubNow)
                    ? MuteSheet.line(activity, getString(R.string.projects_crews_unmute_all),
                            v -> {
                                AlertDialog h = holder[0]; if (h != null) h.dismiss();
                                service.unmute(CrewSheets.result(activity, v)); })
                    : MuteSheet.line(activity, getString(R.string.projects_crews_mute_all),
                            v -> { AlertDialog h = holder[0]; if (h != null) h.dismiss();
                                    CrewSheets.muteAll(activity); });
            // The holder is filled only after show() returns; a tap on the extra line before that
            // skips the dismiss.
            holder[0] = MuteSheet.show(activity,
                    getString(R.string.projects_crew_notifications),
                    selected.team.name, mutedHint, hubNow, null, alt,
                    new MuteSheet.Choice() {
                        // Mute presets and unmute apply to this crew only, with results reported
                        // next to the tapped view.
                        @Override public void preset(MutePresets.Preset preset, View anchor) {
                            service.muteCrew(selected.id(), preset,
                                    CrewSheets.result(activity, anchor));
                        }

                        @Override public void unmute(View anchor) {
                            service.unmuteCrew(selected.id(),
                                    CrewSheets.result(activity, anchor));
                        }
                    });
            return;
        }
        // Single-crew mode, or no crew shown, opens the general crew notification settings.
        CrewSheets.notifications(activity);
    }

    private void renderNone(SocialService service) {
        Context context = requireContext();
        SocialState state = service.state();
        // Past the limit means the multi gate, a positive limit and the limit reached.
        boolean past = service.gate().multi && state.atCrewLimit() && state.crewLimit() > 0;
        mLimitText.setVisibility(past ? View.VISIBLE : View.GONE);
        if (past) mLimitText.setText(getResources().getQuantityString(
                R.plurals.projects_crews_limit, state.crewLimit(), state.crewLimit()));

        // At the crew limit there is nothing to join or create.
        mJoinGroup.setVisibility(past ? View.GONE : View.VISIBLE);
        // The discover entry is added once, at the top of the join group.
        if (mDiscoverEntry == null && mJoinGroup instanceof ViewGroup) {
            // The entry opens the discover screen and is built once per view.
            mDiscoverEntry = DiscoverViews.entry(
                    context, v -> DiscoverFragment.open(
                            requireActivity()));
            ((ViewGroup) mJoinGroup).addView(mDiscoverEntry, 0);
        }
        if (mDiscoverEntry != null) {
            // Visibility follows discoverOn on every render.
            mDiscoverEntry.setVisibility(service.discoverOn() ? View.VISIBLE : View.GONE);
        }

        // The looked-up crew is now one of ours: the result card is done.
        if (mLookupTeam != null && state.crew(mLookupTeam) != null) {
            // Our own crew now: the result card is hidden.
            mLookupTeam = null;
            mJoinResult.setVisibility(View.GONE);
        }

        List<SocialModel.TeamInvite> invites = state.teamInvites();
        long now = SocialService.nowSeconds();
        List<SocialModel.MyRequest> sent = new ArrayList<>();
        if (service.gate().requests) {
            // A request to the crew shown in the result card is not listed twice.
            boolean open = mJoinResult.getVisibility() == View.VISIBLE;
            // Every pending request target goes into mAwaiting, including the one hidden below, so
            // render can switch to it once it becomes a crew.
            for (SocialModel.MyRequest request : state.myRequests(now)) {
                mAwaiting.add(request.team.id);
                // The request for the crew in the open result card is left out of the list.
                if (open && request.team.id.equals(mLookupTeam)) continue;
                sent.add(request);
            }
        }
        // The lists are rebuilt only when what they show has changed.
        StringBuilder key = new StringBuilder();
        // The key covers every value the invite and request rows show, plus the busy marks.
        for (SocialModel.TeamInvite invite : invites) {
            // "*" marks an invite in flight, so the rows rebuild when busy starts and stops.
            key.append(invite.team.id).append(mInviteBusy.contains(invite.team.id) ? "*" : "")
                    .append(invite.team.name)
                    .append(invite.from.name()).append(';');
        }
        // The relative send time is part of the key, so the list rebuilds when the age text
        // changes.
        for (SocialModel.MyRequest request : sent) {
            key.append("r:").append(request.team.id)
                    .append(mWithdrawBusy.contains(request.team.id) ? "*" : "")
                    .append(request.team.name).append(request.team.emblem)
                    .append(request.team.color).append(request.team.frame)
                    .append(PlanViews.ago(context, request.sentAt, now)).append(';');
        }
        // Any invite or sent request means at least one header.
        boolean wantHeaders = !invites.isEmpty() || !sent.isEmpty();
        // Rebuilds when the key changed, or when the list's non-empty state does not match what
        // should be shown.
        if (!key.toString().equals(mInvitesShown)
                || (mInvites.getChildCount() > 0) != wantHeaders) {
            mInvitesShown = key.toString();
            mInvites.removeAllViews();
            if (!invites.isEmpty()) {
                mInvites.addView(noneHeader(context, getString(R.string.projects_crew_invites)));
                for (SocialModel.TeamInvite invite : invites) mInvites.addView(inviteRow(invite));
            }
            if (!sent.isEmpty()) {
                mInvites.addView(noneHeader(context,
                        getString(R.string.projects_requests_mine)));
                for (SocialModel.MyRequest request : sent) mInvites.addView(myRequestRow(request));
            }
        }
    }

    private TextView noneHeader(Context context, String text) {
        // Inflated against mInvites but not attached, so the layout params exist and can be
        // adjusted before adding.
        TextView header = (TextView) LayoutInflater.from(context)
                .inflate(R.layout.item_projects_social_header, mInvites, false);
        header.setText(text);
        ViewGroup.MarginLayoutParams margins =
                (ViewGroup.MarginLayoutParams) header.getLayoutParams();
        // Starts at the list's edge with a small top margin, unlike the page headers.
        margins.setMarginStart(0);
        margins.topMargin = Math.round(4 * getResources().getDisplayMetrics().density);
        return header;
    }

    /** A join request you sent, as a crew row with a withdraw button. */
    private View myRequestRow(SocialModel.MyRequest request) {
        Context context = requireContext();
        // Uses the person layout with the crew mark in place of an avatar and no side margins.
        View row = LayoutInflater.from(context).inflate(R.layout.item_projects_social_person, mInvites, false);
        ((ViewGroup.MarginLayoutParams) row.getLayoutParams()).setMarginStart(0);
        ((ViewGroup.MarginLayoutParams) row.getLayoutParams()).setMarginEnd(0);
        row.findViewById(R.id.projects_person_avatar).setVisibility(View.GONE);
        CrewMarkView mark = row.findViewById(R.id.projects_person_mark);
        mark.setVisibility(View.VISIBLE);
        mark.setLook(request.team.emblem, request.team.color, request.team.frame);
        ((TextView) row.findViewById(R.id.projects_person_name)).setText(request.team.name);
        ((TextView) row.findViewById(R.id.projects_person_line))
                .setText(getString(R.string.projects_requests_pending) + ", "
                        + PlanViews.ago(context, request.sentAt, SocialService.nowSeconds()));
        Button withdraw = row.findViewById(R.id.projects_person_action);
        withdraw.setVisibility(View.VISIBLE);
        withdraw.setText(R.string.projects_requests_withdraw);
        withdraw.setBackground(ChamferDrawable.outlined(context));
        Press.attach(withdraw, Press.Style.BUTTON);

        String team = request.team.id;
        // Disabled while a withdraw for this crew is in flight.
        withdraw.setEnabled(!mWithdrawBusy.contains(team));
        FragmentActivity activity = requireActivity();
        withdraw.setOnClickListener(v -> {
            // A second tap during the request does nothing.
            if (!mWithdrawBusy.add(team)) return;
            withdraw.setEnabled(false);
            SocialService.get(activity).withdrawJoinRequest(team,
                    new SocialService.Result<Void>() {
                        @Override public void ok(Void value) {
                            mWithdrawBusy.remove(team);
                            Haptics.confirm(withdraw);
                            SocialUi.toast(activity, activity.getString(
                                    R.string.projects_requests_withdrawn));
                            if (isAdded()) render();
                        }

                        @Override public void failed(SocialProblem problem) {
                            mWithdrawBusy.remove(team);
                            // Re-enabled on failure; success re-renders and the list is rebuilt
                            // without the row.
                            withdraw.setEnabled(true);
                            SocialUi.toastProblem(activity, problem, withdraw);
                            if (isAdded()) render();
                        }
                    });
        });
        return row;
    }

    private View inviteRow(SocialModel.TeamInvite invite) {
        Context context = requireContext();
        View row = LayoutInflater.from(context).inflate(R.layout.item_projects_social_person, mInvites, false);
        ((ViewGroup.MarginLayoutParams) row.getLayoutParams()).setMarginStart(0);
        ((ViewGroup.MarginLayoutParams) row.getLayoutParams()).setMarginEnd(0);
        row.findViewById(R.id.projects_person_avatar).setVisibility(View.GONE);
        CrewMarkView mark = row.findViewById(R.id.projects_person_mark);
        mark.setVisibility(View.VISIBLE);
        mark.setLook(invite.team.emblem, invite.team.color, invite.team.frame);
        ((TextView) row.findViewById(R.id.projects_person_name)).setText(invite.team.name);
        ((TextView) row.findViewById(R.id.projects_person_line))
                .setText(getString(R.string.projects_crew_invited_by, invite.from.name()));

        Button accept = row.findViewById(R.id.projects_person_action);
        accept.setVisibility(View.VISIBLE);
        accept.setText(R.string.projects_social_accept);
        accept.setBackground(ChamferDrawable.outlined(context));
        Press.attach(accept, Press.Style.BUTTON);
        ImageButton decline = row.findViewById(R.id.projects_person_secondary);
        decline.setVisibility(View.VISIBLE);
        decline.setContentDescription(getString(R.string.projects_social_decline));
        Press.attach(decline, Press.Style.ICON);

        FragmentActivity activity = requireActivity();
        SocialService service = SocialService.get(activity);
        String team = invite.team.id;
        // Both buttons disable while this invite is answered.
        boolean busy = mInviteBusy.contains(team);
        accept.setEnabled(!busy);
        decline.setEnabled(!busy);
        Press.attach(row, Press.Style.ROW);
        // A tap shows the invite details.
        row.setOnClickListener(v -> InviteCard.show(activity, invite));
        // Long press: accept, decline and (where allowed) report.
        SocialMenuSheet.attach(row, invite.team.name, v -> {
            List<SocialMenuSheet.Own> actions = new ArrayList<>();
            // The menu's accept and decline reuse the buttons through performClick, so they share
            // the busy guard and handlers.
            actions.add(new SocialMenuSheet.Own(R.drawable.projects_ic_check,
                    getString(R.string.projects_social_accept),
                    R.color.projects_bone_100, accept::performClick));
            actions.add(new SocialMenuSheet.Own(R.drawable.projects_ic_x,
                    getString(R.string.projects_social_decline),
                    R.color.projects_bone_100, decline::performClick));
            if (service.gate().reports) {
                actions.add(new SocialMenuSheet.Own(R.drawable.projects_ic_flag,
                        getString(R.string.projects_report_crew),
                        R.color.projects_ash_300,
                        () -> ReportDialog.crew(activity, invite.team, null)));
            }
            // The menu's people section lists only the inviter.
            SocialMenuSheet.people(activity, invite.team.name, actions,
                    Collections.singletonList(invite.from.id), null, v);
            return true;
        });
        accept.setOnClickListener(v -> {
            // A second tap while the invite is answered does nothing.
            if (!mInviteBusy.add(team)) return;
            accept.setEnabled(false);
            decline.setEnabled(false);
            service.acceptTeamInvite(team, new SocialService.Result<JsonObject>() {
                @Override public void ok(JsonObject value) {
                    mInviteBusy.remove(team);
                    Haptics.confirm(accept);
                    // Confirms the join with the joined text and the crew id.
                    BadgeActions.joined(activity,
                            activity.getString(R.string.projects_crew_joined, invite.team.name), team);
                    // When the reply carries the team, it becomes the selection so render shows
                    // the new crew's page.
                    SocialModel.Team joined = SocialModel.Team.read(Json.obj(value, "team"));
                    if (joined != null) mSelected = joined.id;
                    render();
                }

                @Override public void failed(SocialProblem problem) {
                    mInviteBusy.remove(team);
                    accept.setEnabled(true);
                    decline.setEnabled(true);
                    SocialUi.toastProblem(activity, problem, accept);
                    render();
                }
            });
        });
        decline.setOnClickListener(v -> {
            if (!mInviteBusy.add(team)) return;
            accept.setEnabled(false);
            decline.setEnabled(false);
            service.declineTeamInvite(team, new SocialService.Result<Void>() {
                // Success only clears the mark and re-renders; the list then rebuilds without the
                // row.
                @Override public void ok(Void value) { mInviteBusy.remove(team); render(); }

                @Override public void failed(SocialProblem problem) {
                    mInviteBusy.remove(team);
                    accept.setEnabled(true);
                    decline.setEnabled(true);
                    SocialUi.toastProblem(activity, problem, decline);
                    render();
                }
            });
        });
        return row;
    }

    private void create(View anchor) {
        SocialModel.Me me = SocialService.get(requireContext()).state().me();
        // A limited account may not found crews: say why instead of opening the form.
        long now = SocialService.nowSeconds();
        // A limited account with "crew_found" in its limits gets the reason below the button
        // instead of the form.
        if (me != null && me.limited != null && me.limited.active(now)
                && me.limited.has("crew_found")) {
            // At least one day, with a separate plural when the limit comes from account age.
            int days = Math.max(1, SocialModel.Limited.daysLeft(me.limited.until, now));
            mCreateReason.setText(getResources().getQuantityString(
                    me.limited.accountAge()
                            ? R.plurals.projects_limited_no_crew_account
                            : R.plurals.projects_limited_no_crew, days, days));
            mCreateReason.setVisibility(View.VISIBLE);
            CardMotion.fadeIn(mCreateReason);
            Haptics.reject(anchor);
            return;
        }
        // Hides an earlier reason before opening the creation form.
        mCreateReason.setVisibility(View.GONE);
        Tools.swapFragment(requireActivity(), CrewCreateFragment.class, "ProjectsCrewCreateFragment", null);
    }

    private void showJoinMessage(@Nullable String message) {
        mJoinMessage.setText(message);
        mJoinMessage.setVisibility(message == null ? View.GONE : View.VISIBLE);
        // The activated state marks the input while an error message shows.
        mJoinCode.setActivated(message != null);
    }

    private void lookup() {
        // One lookup at a time, and only while attached.
        if (mBusy || !isAdded()) return;
        SocialService service = SocialService.get(requireContext());
        String raw = mJoinCode.getText().toString();
        // A link is recognised only with the link gate on; a code is parsed only when no link was
        // found, so at most one of the two is non-null.
        String link = service.gate().link ? SocialCodes.inviteLinkIn(raw) : null;
        String code = link == null ? SocialCodes.crewCodeIn(raw) : null;
        // Hides any earlier result and forgets its crew before the new lookup.
        mJoinResult.setVisibility(View.GONE);
        mLookupTeam = null;
        // Input that is neither a link nor a code is rejected locally with a message.
        if (code == null && link == null) {
            showJoinMessage(getString(R.string.projects_crew_not_code));
            Haptics.reject(mJoinFind);
            return;
        }
        showJoinMessage(null);
        // Show the input in its normalised form.
        String shown = link != null
                ? SocialCodes.inviteLinkShort(service.serviceBase(), link)
                : "EKP-" + code;
        // Writes the normalised form back and puts the cursor at the end.
        mJoinCode.setText(shown);
        mJoinCode.setSelection(shown.length());
        // Hides the keyboard so the result card is not covered.
        InputMethodManager keyboard =
                (InputMethodManager) requireContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboard != null) keyboard.hideSoftInputFromWindow(
                mJoinCode.getWindowToken(), 0);
        // Set before the request; both reply paths clear it, even when the fragment is no longer
        // attached.
        mBusy = true;
        mJoinFind.setEnabled(false);
        FragmentActivity activity = requireActivity();
        // Exactly one of code and link is non-null here.
        SocialService.get(activity).lookupTeam(code, link, new SocialService.Result<JsonObject>() {
            @Override public void ok(JsonObject value) {
                mBusy = false;
                if (!isAdded()) return;
                mJoinFind.setEnabled(true);
                // The reply is shown only while attached, and the find button comes back first.
                showLookup(code, link, value);
            }

            @Override public void failed(SocialProblem problem) {
                mBusy = false;
                if (!isAdded()) return;
                mJoinFind.setEnabled(true);
                Haptics.reject(mJoinFind);
                showJoinMessage(SocialUi.problemText(activity, problem));
            }
        });
    }

    /** Whether you found the crew with this id. */
    private static boolean leads(SocialService service, String teamId) {
        // True only when the crew is one of ours and its founder's id is our own.
        SocialModel.Crew mine = service.state().crew(teamId);
        SocialModel.Member founder = mine == null ? null : mine.team.founder();
        String me = service.state().myId();
        return founder != null && me != null && founder.profile.id.equals(me);
    }

    private void showLookup(String code, @Nullable String link, JsonObject body) {
        // A reply without a readable team shows the no-crew message.
        SocialModel.TeamSummary team = SocialModel.TeamSummary.read(Json.obj(body, "team"));
        if (team == null) {
            showJoinMessage(getString(R.string.projects_social_error_no_crew));
            return;
        }
        View root = getView();
        // The view may be gone when the reply arrives.
        if (root == null) return;
        ((CrewMarkView) root.findViewById(R.id.projects_crew_join_mark))
                .setLook(team.emblem, team.color, team.frame);
        ((TextView) root.findViewById(R.id.projects_crew_join_name)).setText(
                team.tag.isEmpty() ? team.name : team.name + " [" + team.tag + "]");
        // "none" is assumed when the reply has no relation, which leads to the default join
        // branch.
        String relation = Json.str(body, "relation", "none");
        // A pending request in the reply gives its send time; otherwise -1 is passed.
        JsonObject pending = Json.obj(body, "request");
        // sentAt < 0 means no request of ours is pending.
        bindLookup(team, code, link, relation,
                pending == null ? -1 : Json.num(pending, "sentAt", 0L));
        // A long press reports the crew, unless you found it.
        SocialService service = SocialService.get(requireContext());
        // The long press reports the crew only with the reports gate and when we did not found it.
        if (service.gate().reports && !leads(service, team.id)) {
            mJoinResult.setOnLongClickListener(v -> {
                ReportDialog.crew(requireActivity(), team,
                        link == null ? "EKP-" + code : link);
                return true;
            });
        } else {
            mJoinResult.setOnLongClickListener(null);
            // Clears both the listener and long-clickability of the reused card.
            mJoinResult.setLongClickable(false);
        }
        // Recorded so renderNone and render can tell when this crew becomes ours.
        mLookupTeam = team.id;
        mJoinResult.setVisibility(View.VISIBLE);
        CardMotion.fadeIn(mJoinResult);
    }

    /**
     * Binds the lookup result: a line on why joining is not possible, or the
     * crew's size with join, request or withdraw as the button.
     */
    private void bindLookup(SocialModel.TeamSummary team, String code, @Nullable String link,
                            String relation, long sentAt) {
        View root = getView();
        if (root == null) return;
        SocialService service = SocialService.get(requireContext());
        SocialState state = service.state();
        CharSequence meta;
        // Starts as a plain join button; the relation and request state below may change the text
        // or hide the button.
        int action = R.string.projects_crew_join;
        boolean joinable = true;
        // Member, blocked, limit, full and elsewhere hide the button and show only a line.
        switch (relation) {
            case "member":
                meta = getString(R.string.projects_crew_rel_member); joinable = false; break;
            case "blocked":
                meta = getString(R.string.projects_crew_rel_blocked); joinable = false; break;
            case "limit":
                // The limit text uses at least 1, even if the state reports no limit.
                int limit = Math.max(1, state.crewLimit());
                meta = getResources().getQuantityString(R.plurals.projects_crews_limit, limit, limit);
                joinable = false;
                break;
            case "full":
                meta = getString(R.string.projects_crew_rel_full); joinable = false; break;
            case "elsewhere":
                meta = getString(R.string.projects_crew_rel_elsewhere); joinable = false; break;
            // Joinable: the line shows size, a pending request, an approval note, or the motto, in
            // that order of precedence.
            default: {
                meta = CrewViews.size(requireContext(), team.memberCount, team.maxMembers);
                // A pending request turns the button into withdraw.
                if (sentAt >= 0) {
                    meta = getString(R.string.projects_requests_pending) + ", "
                            + PlanViews.ago(requireContext(), sentAt, SocialService.nowSeconds());
                    action = R.string.projects_requests_withdraw;
                } else if (team.approval() && service.gate().requests) {
                    meta = Apart.of(requireContext(), meta, R.color.projects_ash_300,
                            getString(R.string.projects_requests_approval), 0);
                    action = R.string.projects_requests_send;
                } else if (team.motto != null) {
                    meta = Apart.of(requireContext(), meta, team.motto, R.color.projects_ash_300);
                }
                break;
            }
        }
        ((TextView) root.findViewById(R.id.projects_crew_join_line)).setText(meta);
        // Re-enabled on every bind, since a join or withdraw disables it while in flight.
        mJoinSubmit.setText(action);
        mJoinSubmit.setVisibility(joinable ? View.VISIBLE : View.GONE);
        mJoinSubmit.setEnabled(true);
        // sentAt is fixed when the card is bound, so the click matches what the button says.
        mJoinSubmit.setOnClickListener(v -> {
            if (sentAt >= 0) withdrawFromCard(team, code, link, relation);
            else joinFromCard(team, code, link, relation);
        });
    }

    private void joinFromCard(SocialModel.TeamSummary team, String code, @Nullable String link,
                              String relation) {
        FragmentActivity activity = requireActivity();
        // Disabled until the reply, and re-enabled only on failure or through a rebind.
        mJoinSubmit.setEnabled(false);
        SocialService.get(activity).joinOrAsk(code, link, new SocialService.Result<JsonObject>() {
            @Override public void ok(JsonObject value) {
                Haptics.confirm(mJoinSubmit);
                // A crew with approval answers with a request instead of a membership.
                JsonObject pending = Json.obj(value, "request");
                // A reply with a request means approval is needed: the card rebinds as pending,
                // falling back to now as the send time.
                if (pending != null) {
                    SocialUi.toast(activity, activity.getString(R.string.projects_requests_sent));
                    if (isAdded()) {
                        bindLookup(team, code, link, relation,
                                Json.num(pending, "sentAt", SocialService.nowSeconds()));
                        render();
                    }
                    return;
                }
                // A full join confirms through BadgeActions and, when the team is readable, clears
                // the panel and selects the new crew.
                BadgeActions.joined(activity,
                        activity.getString(R.string.projects_crew_joined, team.name), team.id);
                SocialModel.Team joined = SocialModel.Team.read(Json.obj(value, "team"));
                if (joined != null && isAdded()) {
                    mJoinCode.setText("");
                    mJoinResult.setVisibility(View.GONE);
                    mLookupTeam = null;
                    select(joined.id);
                }
            }

            @Override public void failed(SocialProblem problem) {
                mJoinSubmit.setEnabled(true);
                // A rate limit on a crew with approval gets the daily request message.
                if (problem.kind == SocialProblem.Kind.RATE_LIMITED && team.approval()) {
                    Haptics.reject(mJoinSubmit);
                    SocialUi.toast(activity, activity.getString(R.string.projects_requests_today));
                    return;
                }
                SocialUi.toastProblem(activity, problem, mJoinSubmit);
            }
        });
    }

    private void withdrawFromCard(SocialModel.TeamSummary team, String code, @Nullable String link,
                                  String relation) {
        FragmentActivity activity = requireActivity();
        mJoinSubmit.setEnabled(false);
        // Withdraws by crew id; the code and link are only kept for rebinding the card.
        SocialService.get(activity).withdrawJoinRequest(team.id, new SocialService.Result<Void>() {
            @Override public void ok(Void value) {
                Haptics.confirm(mJoinSubmit);
                SocialUi.toast(activity, activity.getString(R.string.projects_requests_withdrawn));
                if (isAdded()) {
                    // -1 rebinds the card as having no pending request.
                    bindLookup(team, code, link, relation, -1);
                    render();
                }
            }

            @Override public void failed(SocialProblem problem) {
                mJoinSubmit.setEnabled(true);
                SocialUi.toastProblem(activity, problem, mJoinSubmit);
            }
        });
    }

    // -----------------------------------------------------------------
    // Crew rail
    // -----------------------------------------------------------------

    /**
     * Long-press drag reorders the crews on the rail; the add chip stays
     * last, and the new order is saved when the drag ends.
     */
    private final class RailDrag extends ItemTouchHelper.Callback {
        /**
         * Set when any move happened during the current drag, so clearView saves only real
         * reorders.
         */
        private boolean mMoved;

        @Override public int getMovementFlags(@NonNull RecyclerView rv,
                                              @NonNull RecyclerView.ViewHolder holder) {
            int position = holder.getAdapterPosition();
            // The add chip does not drag, and nothing drags with fewer than three chips; for
            // example, one crew plus the add chip gives two.
            if (position < 0 || ADD.equals(mRailAdapter.idAt(position))
                    || mRailAdapter.getItemCount() < 3) return 0;
            // Horizontal drag only, with no swipe directions.
            return makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
        }

        @Override public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override public boolean onMove(@NonNull RecyclerView rv,
                                        @NonNull RecyclerView.ViewHolder from,
                                        @NonNull RecyclerView.ViewHolder target) {
            int start = from.getAdapterPosition();
            int to = target.getAdapterPosition();
            // A chip cannot move onto the add chip's position, so the add chip stays last.
            if (start < 0 || to < 0 || ADD.equals(mRailAdapter.idAt(to))) return false;
            // Only the rail's list changes during the drag; the order is saved in clearView.
            mRailAdapter.moveItem(start, to);
            mMoved = true;
            Haptics.tick(target.itemView);
            // The line follows the moving chips without animation.
            placeLine(false);
            return true;
        }

        @Override public void onSwiped(@NonNull RecyclerView.ViewHolder holder, int direction) {
            // Swiping is disabled.
        }

        @Override public void onSelectedChanged(RecyclerView.ViewHolder holder, int state) {
            super.onSelectedChanged(holder, state);
            if (holder == null || state != ItemTouchHelper.ACTION_STATE_DRAG) return;
            // A new drag starts with no moves recorded.
            mMoved = false;
            holder.itemView.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
            if (Motion.enabled(holder.itemView.getContext())) {
                // The lifted chip grows to 112% while motion is on; clearView scales it back.
                holder.itemView.animate().scaleX(1.12f).scaleY(1.12f).setDuration(140)
                        .setInterpolator(Motion.EASE_OUT).start();
            }
        }

        @Override public void clearView(RecyclerView rv, RecyclerView.ViewHolder holder) {
            // Runs when the drag ends, moved or not.
            super.clearView(rv, holder);
            holder.itemView.animate().scaleX(1f).scaleY(1f).setDuration(200)
                    .setInterpolator(Motion.EASE_OUT).start();
            if (mMoved) {
                mMoved = false;
                // Save the whole crew order as it now stands on the rail.
                List<String> full = new ArrayList<>();
                // Takes every id except ADD in rail order, the full crew order to save.
                for (String id : mRailAdapter.ids()) if (!ADD.equals(id)) full.add(id);
                commitOrder(full);
            }
            // Slides the line to wherever the selected chip ended up.
            placeLine(true);
        }
    }

    private final class RailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Replaced on each submit; moveItem edits it in place during drags.
         */
        private List<String> mIds = new ArrayList<>();
        private Map<String, String> mContent = new HashMap<>();
        /**
         * Stable ids are handed out on first sight and never removed, so an id keeps its number
         * across submits and returning crews get their old one.
         */
        private final Map<String, Long> mStable = new HashMap<>();

        RailAdapter() {
            // Stable ids let RecyclerView keep a chip's view through reorders and rebinds.
            setHasStableIds(true);
        }

        List<String> ids() {
            return mIds;
        }

        String idAt(int position) {
            return mIds.get(position);
        }

        int indexOf(String id) {
            // A null id, such as before the first resolve, gives -1.
            return id == null ? -1 : mIds.indexOf(id);
        }

        /**
         * Moves one id and notifies only that move, which keeps the dragged holder attached.
         */
        void moveItem(int from, int to) {
            String id = mIds.remove(from);
            mIds.add(to, id);
            notifyItemMoved(from, to);
        }

        /**
         * Diffs the old and new id lists. A chip counts as unchanged only when both its old and
         * new content strings exist and are equal.
         */
        void submit(List<String> ids, Map<String, String> content) {
            List<String> old = mIds;
            Map<String, String> oldContent = mContent;
            mIds = new ArrayList<>(ids);
            mContent = content;
            // old and oldContent are captured before the fields are replaced, so the callback
            // compares the two versions.
            DiffUtil.calculateDiff(
                    new DiffUtil.Callback() {
                        @Override public int getOldListSize() { return old.size(); }
                        @Override public int getNewListSize() { return ids.size(); }

                        @Override public boolean areItemsTheSame(int oldPosition, int newPosition) {
                            return old.get(oldPosition).equals(ids.get(newPosition));
                        }

                        @Override public boolean areContentsTheSame(int oldPosition, int newPosition) {
                            String before = oldContent.get(old.get(oldPosition));
                            return before != null && before.equals(content.get(ids.get(newPosition)));
                        }
                    }).dispatchUpdatesTo(this);
        }

        @Override public long getItemId(int position) {
            // The next number is the map's size; for example a, b and "+" get 0, 1 and 2, and a
            // crew seen later gets 3.
            String id = mIds.get(position);
            Long value = mStable.get(id);
            if (value == null) {
                value = (long) mStable.size();
                mStable.put(id, value);
            }
            return value;
        }

        @Override public int getItemCount() {
            return mIds.size();
        }

        @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            // Each chip view is the same layout; bindRail decides between the add look and the
            // crew look.
            View chip = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_projects_crew_rail, parent, false);
            Press.attach(chip, Press.Style.ICON);
            return new RecyclerView.ViewHolder(chip) {};
        }

        @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The position is passed on because bindRail names the first chip main.
            bindRail(holder.itemView, mIds.get(position), position);
        }
    }

    /** The selected crew's page as typed rows, diffed by id and content. */
    private final class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Replaced on each submit; indexOfRow searches this list.
         */
        private List<Row> mRows = new ArrayList<>();
        /**
         * Same scheme as the rail: each row id gets a number on first sight and keeps it.
         */
        private final Map<String, Long> mIds = new HashMap<>();

        Adapter() {
            setHasStableIds(true);
        }

        /**
         * Replaces the rows, then diffs by row id for identity and by content string for changes.
         */
        void submit(List<Row> rows) {
            List<Row> old = mRows;
            mRows = rows;
            // When the old list was empty, for example on the first page, everything is notified
            // at once without a diff.
            if (old.isEmpty()) {
                notifyDataSetChanged();
                return;
            }
            DiffUtil.calculateDiff(
                    new DiffUtil.Callback() {
                        @Override public int getOldListSize() { return old.size(); }
                        @Override public int getNewListSize() { return rows.size(); }

                        @Override public boolean areItemsTheSame(int oldPosition, int newPosition) {
                            return old.get(oldPosition).id.equals(rows.get(newPosition).id);
                        }

                        @Override public boolean areContentsTheSame(int oldPosition, int newPosition) {
                            return old.get(oldPosition).content.equals(rows.get(newPosition).content);
                        }
                    }).dispatchUpdatesTo(this);
        }

        @Override public long getItemId(int position) {
            // Row ids such as "card" or "m-<user>" keep their number when the page changes crews,
            // so a row of the same id reuses its holder.
            String id = mRows.get(position).id;
            Long value = mIds.get(id);
            if (value == null) {
                value = (long) mIds.size();
                mIds.put(id, value);
            }
            return value;
        }

        @Override public int getItemViewType(int position) {
            // The row's T_ constant is the view type.
            return mRows.get(position).type;
        }

        @Override public int getItemCount() {
            return mRows.size();
        }

        @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            // Builds each view type once. Bind methods fill in content, except the press styles
            // and backgrounds set here.
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            Context context = parent.getContext();
            float density = context.getResources().getDisplayMetrics().density;
            View view;
            switch (type) {
                case T_CARD: {
                    view = inflater.inflate(R.layout.item_projects_crew_card, parent, false);
                    View wear = view.findViewById(R.id.projects_crew_card_wear);
                    // The wear button's background and padding are set once per card holder.
                    wear.setBackground(ChamferDrawable.toggle(context));
                    wear.setPaddingRelative(Math.round(12 * density), Math.round(6 * density),
                            Math.round(14 * density), Math.round(6 * density));
                    Press.attach(wear, Press.Style.BUTTON);
                    break;
                }
                case T_CHAT:
                    view = inflater.inflate(R.layout.item_projects_social_crew, parent, false);
                    Press.attach(view, Press.Style.CARD);
                    break;
                case T_CALL: {
                    view = inflater.inflate(R.layout.item_projects_crew_call, parent, false);
                    // Press styles for the three answers and the end button; only the end button
                    // gets the outlined background here.
                    int[] buttons = { R.id.projects_call_yes, R.id.projects_call_soon,
                                      R.id.projects_call_no,  R.id.projects_call_end };
                    for (int button : buttons) {
                        Press.attach(view.findViewById(button), Press.Style.BUTTON);
                    }
                    view.findViewById(R.id.projects_call_end)
                            .setBackground(ChamferDrawable.outlined(context));
                    break;
                }
                case T_PLAN: {
                    view = inflater.inflate(R.layout.item_projects_crew_plan, parent, false);
                    int[] answers = { R.id.projects_plan_yes, R.id.projects_plan_maybe,
                                      R.id.projects_plan_no };
                    for (int button : answers) Press.attach(view.findViewById(button), Press.Style.BUTTON);
                    Press.attach(view.findViewById(R.id.projects_plan_more), Press.Style.ICON);
                    break;
                }
                // Code and link rows share the code card layout.
                case T_CODE:
                case T_LINK:
                    view = inflater.inflate(R.layout.item_projects_crew_code, parent, false);
                    Press.attach(view.findViewById(R.id.projects_crew_code_copy), Press.Style.ICON);
                    Press.attach(view.findViewById(R.id.projects_crew_code_share), Press.Style.ICON);
                    Press.attach(view.findViewById(R.id.projects_crew_code_more), Press.Style.ICON);
                    break;
                case T_HEADER:
                    view = inflater.inflate(R.layout.item_projects_social_header, parent, false);
                    break;
                // These types start as an empty padded frame; their bind methods add the content
                // on each bind.
                case T_ACTION:
                case T_SWITCH:
                case T_TAGS:
                case T_SLOW: {
                    FrameLayout frame = new FrameLayout(context);
                    int sides = Math.round(12 * density);
                    int vertical = Math.round(6 * density);
                    frame.setPadding(sides, vertical, sides, 0);
                    frame.setLayoutParams(new RecyclerView.LayoutParams(
                            RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                    view = frame;
                    break;
                }
                case T_VOICE:
                    // Voice rows build their own view.
                    view = VoiceCrewRows.create(context);
                    break;
                case T_NOTICE: {
                    // The notice is a padded text box with a section background and margins.
                    TextView notice = new TextView(context);
                    int pad = Math.round(12 * density);
                    RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                            RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(pad, Math.round(10 * density), pad, 0);
                    notice.setLayoutParams(lp);
                    notice.setBackgroundResource(R.drawable.projects_social_section_background);
                    int side = Math.round(14 * density);
                    notice.setPadding(side, pad, side, pad);
                    notice.setTextColor(ContextCompat.getColor(context, R.color.projects_ash_300));
                    notice.setTextSize(13);
                    view = notice;
                    break;
                }
                case T_TEXT: {
                    // Plain grey text, used for the privacy row.
                    TextView text = new TextView(context);
                    int inset = Math.round(16 * density);
                    text.setPadding(inset, inset, inset, Math.round(4 * density));
                    text.setTextColor(ContextCompat.getColor(context, R.color.projects_ash_400));
                    text.setTextSize(13);
                    text.setLayoutParams(new RecyclerView.LayoutParams(
                            RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                    view = text;
                    break;
                }
                case T_REQUEST:
                case T_MEMBER:
                // Requests, members and any unknown type use the person layout, with an outlined
                // action button.
                default: {
                    view = inflater.inflate(R.layout.item_projects_social_person, parent, false);
                    Press.attach(view, Press.Style.ROW);
                    Button button = view.findViewById(R.id.projects_person_action);
                    button.setBackground(ChamferDrawable.outlined(context));
                    Press.attach(button, Press.Style.BUTTON);
                    Press.attach(view.findViewById(R.id.projects_person_secondary), Press.Style.ICON);
                    break;
                }
            }
            return new RecyclerView.ViewHolder(view) {};
        }

        @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Each cast depends on rows() pairing the type with its data class.
            Row row = mRows.get(position);
            View view = holder.itemView;
            switch (row.type) {
                case T_CARD: bindCard(view, (SocialModel.Crew) row.data); break;
                case T_CHAT: bindChat(view, (ChatBook.Summary) row.data); break;
                case T_CALL: bindCall(view, (SocialModel.Call) row.data); break;
                case T_REQUEST:
                    bindRequest(view, (RequestRow) row.data); break;
                case T_PLAN:
                    bindPlan(view, (SocialModel.Plan) row.data); break;
                case T_CODE: bindCode(view, (String) row.data); break;
                case T_TEXT:
                case T_NOTICE:
                    ((TextView) view).setText((String) row.data); break;
                case T_VOICE:
                    VoiceCrewRows.bind((FrameLayout) view,
                            requireActivity(), (VoiceCrewRows.Item) row.data);
                    break;
                // Header data is a CharSequence, which may be the styled result of counted().
                case T_HEADER: ((TextView) view).setText((CharSequence) row.data); break;
                case T_ACTION: bindAction((FrameLayout) view, (Action) row.data); break;
                case T_LINK: bindLink(view, (String) row.data); break;
                case T_TAGS: bindTags((FrameLayout) view, (SocialModel.Team) row.data); break;
                case T_SLOW: bindSlow((FrameLayout) view, (SocialModel.Team) row.data); break;
                case T_SWITCH: bindApproval((FrameLayout) view, (SocialModel.Team) row.data); break;
                case T_MEMBER:
                // Unknown types bind as members, matching the layout default above.
                default: bindMember(view, (SocialModel.Member) row.data); break;
            }
        }
    }

    static ColorStateList tint(Context context, int color) {
        // Resolves a colour resource to a state list for setImageTintList.
        return ContextCompat.getColorStateList(context, color);
    }

    /** An action row's appearance; the action itself is resolved on tap. */
    private static final class Action {
        /**
         * Matched against the case labels in onAction; the other fields only style the row.
         */
        final String kind;
        final int icon;
        final int label;
        final int tint;

        Action(String kind, int icon, int label, int tint) {
            this.kind = kind;
            this.icon = icon;
            this.label = label;
            this.tint = tint;
        }
    }

    /** A join request together with the id of the crew it is for. */
    private static final class RequestRow {
        /**
         * The crew is kept because a join request does not identify its crew.
         */
        final String crew;
        final SocialModel.JoinRequest request;

        RequestRow(String crew, SocialModel.JoinRequest request) {
            this.crew = crew;
            this.request = request;
        }
    }

    /**
     * One page row: view type, stable identity, change key and bind payload.
     */
    private static final class Row {
        /**
         * A T_ constant, which also serves as the adapter's view type.
         */
        final int type;
        /**
         * Identity for DiffUtil and the stable-id map; must be unique within one page.
         */
        final String id;
        /**
         * Change key: rows with equal ids and equal content are not rebound.
         */
        final String content;
        /**
         * Passed to the bind method of the type; its class depends on the type.
         */
        final Object data;

        Row(int type, String id, String content, Object data) {
            this.type = type;
            this.id = id;
            this.content = content;
            this.data = data;
        }
    }
}
