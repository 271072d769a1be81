/*
 * Runs the friends screen in one of three panels, chosen on each render from SocialService state:
 * a consent and sign-in panel while signed out, a name step while the signed-in profile has no
 * name, and otherwise a RecyclerView of rows. The fragment listens to the service only between
 * onResume and onPause, and each onSocialChanged call runs render. render picks the panel, builds
 * a fresh List of Row objects in buildRows and hands it to Adapter.submit, which diffs it against
 * the last list by row id and content string. render also posts mTick so it runs again when the
 * next timed item on screen changes. Taps on rows go to onPerson, onPrimary, onSecondary or
 * personMenu, which branch on the Person kind string set in buildRows.
 */
package gg.melnonix.mobile.social.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.mods.Motion;
import gg.melnonix.mobile.social.BadgeRules;
import gg.melnonix.mobile.social.ChatBook;
import gg.melnonix.mobile.social.ChatConv;
import gg.melnonix.mobile.social.FriendGroups;
import gg.melnonix.mobile.social.PlayedTime;
import gg.melnonix.mobile.social.ProfileName;
import gg.melnonix.mobile.social.SignInOptions;
import gg.melnonix.mobile.social.SocialGate;
import gg.melnonix.mobile.social.SocialMenus;
import gg.melnonix.mobile.social.SocialModel;
import gg.melnonix.mobile.social.SocialNotifications;
import gg.melnonix.mobile.social.SocialProblem;
import gg.melnonix.mobile.social.SocialService;
import gg.melnonix.mobile.social.SocialState;
import gg.melnonix.mobile.ui.Apart;
import gg.melnonix.mobile.ui.ChamferDrawable;
import gg.melnonix.mobile.ui.ContentTiles;
import gg.melnonix.mobile.ui.HapticMap;
import gg.melnonix.mobile.ui.Haptics;
import gg.melnonix.mobile.ui.PixelSprites;
import gg.melnonix.mobile.ui.Press;
import gg.melnonix.mobile.ui.ProjectsHomeCard;
import gg.melnonix.mobile.ui.ProjectsUi;
import gg.melnonix.mobile.ui.ScreenHeader;
import gg.melnonix.mobile.voice.ui.LiveTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.telvira.pojavlaunch.PojavProfile;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.value.MinecraftAccount;

/**
 * The friends list, as a screen. Refreshes itself on every social change.
 */
public class SocialFragment extends Fragment implements SocialService.Listener {
    public static final String TAG = "ProjectsSocialFragment";
    /**
     * Argument key whose value is an invite id; onResume moves it into mPendingInvite and removes
     * it from the arguments, and answerPendingInvite later matches it against the live invite
     * list.
     */
    public static final String ARG_INVITE = "invite";

    /**
     * View types returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder; unknown types fall to the T_PERSON branch in both.
     */
    private static final int T_ME = 0;
    private static final int T_BANNER = 1;
    private static final int T_CREW = 2;
    private static final int T_HEADER = 3;
    private static final int T_PERSON = 4;
    private static final int T_EMPTY = 5;
    /**
     * The messages row reuses the crew row layout, so bindMessages must hide the crew mark and
     * show the plain icon.
     */
    private static final int T_MESSAGES = 6;

    private RecyclerView mList;
    private View mConsent;
    private TextView mConsentMessage;
    private Button mSignIn;
    private View mWaiting;
    private ImageButton mAddAction;
    private ImageButton mSettingsAction;
    private TextView mNameError;
    private View mNameStep;
    private EditText mNameField;
    private View mNameSubmit;

    private View mReopen;
    private TextView mWaitingTitle;
    private View mWaitingNote;
    private Button mMicrosoft;
    private View mLinkedLabel;
    private TextView mWaitingSafety;
    /** The consent screen's rules link - shown only while sign-in is restricted. */
    private View mConsentRules;
    /** The service reported a remote sign-out; its reason shows above the sign-in option. */
    private boolean mRemoteSignOutShown;
    /**
     * Set the first time renderName runs after sign-in and cleared whenever render sees a
     * signed-out state, so the suggested name is offered once per signed-in stretch.
     */
    private boolean mNamePrefilled;
    /**
     * True from the moment submitName sends a name until its callback arrives; it blocks a second
     * submit and keeps renderName from re-enabling the button while the request is in flight.
     */
    private boolean mNameSending;

    /**
     * Lives as long as the fragment, not the view, so its previous rows survive onDestroyView and
     * the first submit after a new view diffs against them instead of refilling.
     */
    private final Adapter mAdapter = new Adapter();
    /**
     * One shared Runnable so removeCallbacks can cancel it; render removes it before posting
     * again, and onPause and onDestroyView remove it.
     */
    private final Runnable mTick = this::render;
    /**
     * Invite id from the screen's arguments, waiting until the signed-in list is resumed and
     * loaded; cleared once acted on or known to be gone.
     */
    private String mPendingInvite;

    /**
     * Registered as a field initialiser because the Activity Result API requires registration
     * before the fragment is created; askNotifications launches it.
     */
    private final ActivityResultLauncher<String> mPermission = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> {
                // The result can arrive after the fragment has left its activity, when
                // requireContext would throw.
                if (!isAdded()) return;
                SocialService social = SocialService.get(requireContext());
                // Push sync starts only when the permission was granted; render runs either way so
                // the notification offer banner reflects the answer.
                if (granted) social.syncPush();
                render();
            });

    /**
     * Passing the layout to the Fragment constructor makes the default onCreateView inflate it, so
     * onViewCreated can look up every view by id.
     */
    public SocialFragment() {
        super(R.layout.fragment_projects_social);
    }

    // <editor-fold desc="Lifecycle">
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Both header actions start visible; render hides Add while signed out or naming and
        // Settings while signed out.
        ScreenHeader header = view.findViewById(R.id.projects_social_header);
        mAddAction = header.addAction(R.drawable.projects_ic_user_plus, R.string.projects_social_add,
                v -> Tools.swapFragment(requireActivity(), AddFriendFragment.class,
                        "ProjectsAddFriendFragment", null));
        mSettingsAction = header.addAction(R.drawable.projects_ic_gear_six, R.string.projects_social_settings,
                v -> Tools.swapFragment(requireActivity(), SocialSettingsFragment.class,
                        "ProjectsSocialSettingsFragment", null));

        mList = view.findViewById(R.id.projects_social_list);
        mList.setLayoutManager(new LinearLayoutManager(view.getContext()));
        mList.setAdapter(mAdapter);

        // With motion on, the list gets its own animator with shorter removals than adds and
        // moves; with motion off it gets none, so diff updates apply instantly.
        if (Motion.enabled(view.getContext())) {
            DefaultItemAnimator animator = new DefaultItemAnimator();
            // Contents changes from the diff rebind the row in place instead of crossfading an old
            // and new copy.
            animator.setSupportsChangeAnimations(false);
            animator.setAddDuration(280);
            animator.setMoveDuration(280);
            animator.setRemoveDuration(190);
            mList.setItemAnimator(animator);
        } else mList.setItemAnimator(null);

        mConsent = view.findViewById(R.id.projects_social_consent);
        ContentTiles.show(view.findViewById(R.id.projects_consent_icon), PixelSprites.Sprite.FRIENDS, false);
        mConsentMessage = view.findViewById(R.id.projects_consent_message);
        mSignIn = view.findViewById(R.id.projects_consent_sign_in);
        mWaiting = view.findViewById(R.id.projects_consent_waiting);
        mWaitingTitle = view.findViewById(R.id.projects_consent_waiting_title);
        mWaitingNote = view.findViewById(R.id.projects_consent_waiting_note);
        mReopen = view.findViewById(R.id.projects_consent_reopen);
        mConsentRules = view.findViewById(R.id.projects_consent_rules);
        // The rules link is always wired, but renderConsent shows it only while the sign-in status
        // is RESTRICTED.
        Press.attach(mConsentRules, Press.Style.BUTTON);
        mConsentRules.setOnClickListener(v -> SocialUi.openRules(requireActivity()));
        View cancel = view.findViewById(R.id.projects_consent_cancel);
        View privacy = view.findViewById(R.id.projects_consent_privacy);
        textLink(mConsentRules);
        textLink(privacy);

        // The Discord glyph beside the sign-in button's label.
        Drawable mark = ContextCompat.getDrawable(view.getContext(), R.drawable.projects_ic_discord_glyph);
        if (mark != null) {
            float density = getResources().getDisplayMetrics().density;
            // A compound drawable needs bounds before setCompoundDrawablesRelative will draw it;
            // at density 2 this is 44 by 33 px (16.7 × 2 = 33.4, rounded).
            mark.setBounds(0, 0, Math.round(22 * density), Math.round(16.7f * density));
            mSignIn.setCompoundDrawablesRelative(mark, null, null, null);
        }

        Press.attach(mSignIn, Press.Style.BUTTON);
        Press.attach(mReopen, Press.Style.BUTTON);
        Press.attach(cancel, Press.Style.BUTTON);
        Press.attach(privacy, Press.Style.BUTTON);
        // The provider string passed here is what signInProvider later reports, and renderConsent
        // picks the waiting texts and mark by comparing it with "microsoft".
        mSignIn.setOnClickListener(v -> SocialService.get(requireContext())
                .beginSignIn(requireActivity(), "discord"));
        mReopen.setOnClickListener(v -> SocialService.get(requireContext())
                .reopenSignInPage(requireActivity()));
        cancel.setOnClickListener(v -> SocialService.get(requireContext()).cancelSignIn());
        privacy.setOnClickListener(v -> ProjectsUi.openUrl(requireActivity(), getString(R.string.projects_social_privacy_url)));

        // The second sign-in button, its "linked" label and the waiting safety note are shown or
        // hidden per status in renderConsent.
        mMicrosoft = view.findViewById(R.id.projects_consent_microsoft);
        mLinkedLabel = view.findViewById(R.id.projects_consent_linked_label);
        mWaitingSafety = view.findViewById(R.id.projects_consent_waiting_safety);
        Drawable logo = microsoftMark(view.getContext(), 18);
        if (logo != null) mMicrosoft.setCompoundDrawablesRelative(logo, null, null, null);
        Press.attach(mMicrosoft, Press.Style.BUTTON);
        // Same sign-in path as the first button, only with the "microsoft" provider string.
        mMicrosoft.setOnClickListener(v -> SocialService.get(requireContext())
                .beginSignIn(requireActivity(), "microsoft"));

        mNameStep = view.findViewById(R.id.projects_social_name);
        mNameField = view.findViewById(R.id.projects_name_field);
        mNameError = view.findViewById(R.id.projects_name_error);
        mNameSubmit = view.findViewById(R.id.projects_name_submit);
        // setAccessibilityHeading exists only from API 28, so older devices skip it.
        if (Build.VERSION.SDK_INT >= 28)
            view.findViewById(R.id.projects_name_title).setAccessibilityHeading(true);
        mNameSubmit.setOnClickListener(v -> submitName());
        // Only the IME Done action submits; returning false for other actions leaves them to the
        // keyboard's default handling.
        mNameField.setOnEditorActionListener((v, action, event) -> {
            if (action != EditorInfo.IME_ACTION_DONE) return false;
            submitName();
            return true;
        });
        mNameField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // The live check passes false to ProfileName.check, a looser mode than the true that
            // submitName uses, so a half-typed name is not flagged for submit-only problems.
            @Override public void afterTextChanged(Editable s) {
                // Checked while typing, without the submit-only rules.
                showNameError(nameProblemText(ProfileName.check(s.toString(), false)));
            }
        });
    }

    /** The Microsoft logo as a drawable, square at the given size in dp; null if it cannot load. */
    public static Drawable microsoftMark(Context context, int dp) {
        Drawable mark = ContextCompat.getDrawable(context, R.drawable.projects_ic_microsoft_mark);
        if (mark == null) return null;
        // mutate gives this instance its own drawable state, so later changes to it do not reach
        // other drawables loaded from the same resource.
        mark = mark.mutate();
        // dp to px, rounded: 18 dp at density 3.0 gives 54 px, used for both width and height.
        int px = Math.round(dp * context.getResources().getDisplayMetrics().density);
        mark.setBounds(0, 0, px, px);
        return mark;
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int animId) {
        View view = getView();
        // Returning null leaves the default fragment transition; that happens with no view yet or
        // with motion turned off.
        if (view == null || !Motion.enabled(view.getContext())) return null;
        float dp = view.getResources().getDisplayMetrics().density;
        AnimatorSet set = new AnimatorSet();
        // Entering fades in while rising from 28 dp below over 280 ms; leaving fades out while
        // sinking 60 % of that distance (16.8 dp) over 190 ms.
        if (enter) {
            set.playTogether(
                    ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f),
                    ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 28 * dp, 0f));
            set.setDuration(280);
            set.setInterpolator(Motion.EASE_OUT);
        } else {
            set.playTogether(
                    ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f),
                    ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0f, 28 * dp * 0.6f));
            set.setDuration(190);
            set.setInterpolator(Motion.EASE_IN);
        }
        return set;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here pairs with removal in onPause, so service changes only reach this
        // fragment while it is resumed.
        SocialService social = SocialService.get(requireContext());
        social.addListener(this);
        social.surfaceShown(SocialService.Surface.FRIENDS, true);
        social.refresh(false);
        // Sign-in options are only read while signed out, since only the consent panel uses them.
        if (!social.signedIn()) social.readSignInOptions(false);

        // Signed out remotely: say why. Cleared once render sees a signed-in state.
        if (social.takeSignedOutRemotely()) mRemoteSignOutShown = true;

        // Removing the argument after copying it means a later resume of the same fragment does
        // not act on the same invite twice.
        Bundle args = getArguments();
        if (args != null && args.getString(ARG_INVITE) != null) {
            mPendingInvite = args.getString(ARG_INVITE);
            args.remove(ARG_INVITE);
        }
        render();
    }

    @Override
    public void onPause() {
        // Mirrors onResume: drop the listener, mark the surface hidden and cancel the pending
        // re-render timer.
        super.onPause();
        SocialService.get(requireContext()).removeListener(this);
        SocialService.get(requireContext()).surfaceShown(SocialService.Surface.FRIENDS, false);
        if (mList != null) mList.removeCallbacks(mTick);
    }

    @Override
    public void onDestroyView() {
        // The adapter is a fragment field and outlives the view; detaching it lets the old
        // RecyclerView release its holders, and the timer is cancelled so it cannot fire into a
        // dead view.
        if (mList != null) {
            mList.removeCallbacks(mTick);
            mList.setAdapter(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onSocialChanged() {
        render();
    }
    // </editor-fold>

    // <editor-fold desc="Rendering">
    private void render() {
        // render is also reached from name and permission callbacks and from mTick, which can
        // arrive with no view.
        if (!isAdded() || getView() == null) return;
        SocialService social = SocialService.get(requireContext());
        // With the social feature switched off, the screen leaves through SocialUi.leave and
        // nothing is drawn.
        if (!social.enabled()) {
            SocialUi.leave(this);
            return;
        }

        boolean signedIn = social.signedIn();
        SocialModel.Me me = social.state().me();
        // A signed-in user with no Me yet counts as not needing a name, so the list shows until
        // the profile arrives.
        boolean needsName = signedIn && me != null && me.nameUnset();
        // Signed out shows only the consent panel; needing a name shows the name step and
        // Settings; otherwise the list with both actions.
        mAddAction.setVisibility(signedIn && !needsName ? View.VISIBLE : View.GONE);
        mSettingsAction.setVisibility(signedIn ? View.VISIBLE : View.GONE);
        mConsent.setVisibility(signedIn ? View.GONE : View.VISIBLE);
        mNameStep.setVisibility(needsName ? View.VISIBLE : View.GONE);
        mList.setVisibility(signedIn && !needsName ? View.VISIBLE : View.GONE);
        // Clearing the prefill flag here lets the next sign-in suggest a name again.
        if (!signedIn) {
            mNamePrefilled = false;
            renderConsent(social);
            return;
        }
        // Any signed-in render clears the remote sign-out reason, so a later ordinary sign-out
        // shows no stale reason unless onResume sets it again.
        mRemoteSignOutShown = false;

        if (needsName) {
            renderName();
            return;
        }
        // Pending links are only taken while resumed; otherwise they wait for the next render.
        String code = isResumed() ? social.takePendingFriendCode() : null;
        // A waiting friend code opens the add-friend screen with the code as the "code" argument.
        if (code != null) {
            Bundle args = new Bundle();
            args.putString("code", code);
            SocialUi.open(this, AddFriendFragment.class, "ProjectsAddFriendFragment", args);
        }
        // A crew link is only taken when no friend code was opened on this pass, so one render
        // opens at most one screen and the crew link waits for a later render.
        String crew = code == null && isResumed() ? social.takePendingCrewLink() : null;
        if (crew != null) {
            Bundle args = new Bundle();
            args.putString("link", crew);
            SocialUi.open(this, CrewFragment.class, "ProjectsCrewFragment", args);
        }
        // Runs before the rows are built, so a matched invite is acted on in the same render that
        // first sees it.
        answerPendingInvite(social);
        mAdapter.submit(buildRows(social));
        // Account notices only show while resumed, so renders that arrive while another screen is
        // on top do not show them.
        if (isResumed()) AccountNotes.showNotices(requireActivity());

        // Re-render when the next timed thing on screen changes: an invite or call lapsing, a plan
        // starting or ending (on the hub's clock), or a playing time ticking over.
        mList.removeCallbacks(mTick);
        // wake is seconds until the next change; Long.MAX_VALUE stands for nothing timed on
        // screen.
        long now = SocialService.nowSeconds();
        long wake = Long.MAX_VALUE;
        // Each shown invite wakes the screen at its expiry: one expiring at now + 40 gives wake
        // 40.
        for (SocialModel.Invite invite : social.state().invites(now))
            wake = Math.min(wake, invite.expires - now);
        for (SocialModel.Call call : social.state().calls(now))
            wake = Math.min(wake, social.state().secondsLeft(call, now));
        long hubNow = social.state().hubNow(now);
        // Plans count on the hub's clock: before a plan starts it wakes at the start, after that
        // at its end; with hubNow 1000, at 1300 gives 300, and at 900 with until 1500 gives 500.
        for (SocialModel.Plan plan : social.state().plans(now))
            wake = Math.min(wake, (plan.at > hubNow ? plan.at : plan.until) - hubNow);
        // Collects the start times of friends currently playing, skipping any with no start time
        // (0 or less).
        List<Long> playing = new ArrayList<>();
        for (SocialModel.Friend friend : social.state().friends()) {
            SocialModel.Presence presence = social.state().presence(friend.profile.id);
            if (presence.playing() && presence.playingSince > 0) playing.add(presence.playingSince);
        }
        // Only a positive result from PlayedTime.nextTick takes part in the minimum.
        long nextTick = PlayedTime.nextTick(playing, hubNow);
        if (nextTick > 0) wake = Math.min(wake, nextTick);
        // Nothing is posted when no timer was found or when one has already lapsed (wake of 0 or
        // less); otherwise the wait is capped at an hour and padded by half a second so the render
        // lands just past the boundary, e.g. wake 90 posts 90 500 ms and wake 10 000 posts 3 600
        // 500 ms.
        if (wake != Long.MAX_VALUE && wake > 0)
            mList.postDelayed(mTick, Math.min(wake, 60 * 60) * 1000L + 500);
    }

    private void renderConsent(SocialService social) {
        // The options decide which body text and which sign-in buttons show.
        SignInOptions options = social.signInOptions();
        // The body is only set when the view under that id is a TextView; any other view is left
        // untouched.
        View card = getView() == null ? null : getView().findViewById(R.id.projects_consent_body);
        if (card instanceof TextView) {
            // With equal sign-in ways the body text offers both; otherwise the consent body is
            // used, with the chat consent sentence added when chat is enabled.
            String body = options.equalWays()
                    ? getString(R.string.projects_sign_in_body_both)
                    : getString(R.string.projects_social_consent_body);
            if (social.chatEnabled()) body += " " + getString(R.string.projects_chat_consent);
            ((TextView) card).setText(body);
        }
        // The status drives the whole panel: waiting, claiming and checking change the buttons,
        // and the error statuses each pick a message below.
        SocialService.SignInStatus signInStatus = social.signInStatus();
        // CLAIMING keeps the waiting screen up, with the title changed and the note hidden.
        boolean waiting = signInStatus == SocialService.SignInStatus.WAITING
                || signInStatus == SocialService.SignInStatus.CLAIMING;
        boolean claiming = signInStatus == SocialService.SignInStatus.CLAIMING;
        // While CHECKING both sign-in buttons stay visible but disabled and faded to 60 % alpha.
        boolean checking = signInStatus == SocialService.SignInStatus.CHECKING;
        mWaiting.setVisibility(waiting ? View.VISIBLE : View.GONE);
        mSignIn.setVisibility(waiting ? View.GONE : View.VISIBLE);
        mSignIn.setEnabled(!checking);
        mSignIn.setAlpha(checking ? 0.6f : 1f);
        // The second sign-in button appears only when the options offer it and no sign-in is
        // waiting; its label also hides when both ways are equal.
        boolean microsoftSignIn = options.microsoftSignIn;
        mMicrosoft.setVisibility(waiting || !microsoftSignIn ? View.GONE : View.VISIBLE);
        mLinkedLabel.setVisibility(waiting || !microsoftSignIn || options.equalWays()
                ? View.GONE : View.VISIBLE);
        mMicrosoft.setEnabled(!checking);
        mMicrosoft.setAlpha(checking ? 0.6f : 1f);
        // The waiting title, note and mark follow the provider in flight.
        String provider = social.signInProvider();
        // Any provider other than "microsoft", null included, gets the default waiting title, note
        // and small glyph.
        boolean microsoftWindow = "microsoft".equals(provider);
        mWaitingTitle.setText(claiming ? R.string.projects_social_signing_in
                : microsoftWindow ? R.string.projects_sign_in_waiting_microsoft
                : R.string.projects_social_waiting);
        // A null mark while claiming removes the title's start drawable set by an earlier waiting
        // render.
        Drawable mark = claiming ? null
                : microsoftWindow ? microsoftMark(requireContext(), 16)
                : SocialChips.discordMark(requireContext(), 12);
        mWaitingTitle.setCompoundDrawablesRelative(mark, null, null, null);
        mWaitingTitle.setCompoundDrawablePadding(Math.round(8 * getResources().getDisplayMetrics().density));
        // The note's text is only set when the view is a TextView; its visibility is handled
        // either way.
        if (mWaitingNote instanceof TextView)
            ((TextView) mWaitingNote).setText(microsoftWindow
                    ? R.string.projects_sign_in_waiting_microsoft_note : R.string.projects_social_waiting_note);
        mWaitingNote.setVisibility(claiming ? View.GONE : View.VISIBLE);
        // The safety note shows only while waiting on the "microsoft" provider, not once claiming
        // begins.
        mWaitingSafety.setVisibility(!claiming && microsoftWindow ? View.VISIBLE : View.GONE);
        // While claiming, the page can no longer be reopened, so the reopen button hides.
        mReopen.setVisibility(claiming ? View.GONE : View.VISIBLE);

        boolean restricted = signInStatus == SocialService.SignInStatus.RESTRICTED;
        // noAccount only affects the message colour; the remote sign-out case counts only when no
        // sign-in is underway (IDLE).
        boolean noAccount = signInStatus == SocialService.SignInStatus.NOT_LINKED
                || signInStatus == SocialService.SignInStatus.PROVIDER_OFF
                || (mRemoteSignOutShown && signInStatus == SocialService.SignInStatus.IDLE);
        // The first status that matches picks the message; if none does, the message is null and
        // its view hides.
        String message = null;
        if (signInStatus == SocialService.SignInStatus.FAILED)
            message = getString(R.string.projects_social_sign_in_failed);
        else if (signInStatus == SocialService.SignInStatus.UNAVAILABLE)
            message = getString(R.string.projects_social_unavailable);
        else if (restricted) {
            // An unknown end of the restriction is passed to restrictedText as 0.
            Long until = social.restrictedUntil();
            message = SocialUi.restrictedText(requireContext(), until == null ? 0 : until);
        } else if (signInStatus == SocialService.SignInStatus.SIGNUPS_CLOSED)
            message = getString(R.string.projects_social_signups_closed);
        else if (signInStatus == SocialService.SignInStatus.NOT_LINKED)
            message = getString(R.string.projects_identity_not_linked,
                    SocialService.providerName(provider));
        else if (signInStatus == SocialService.SignInStatus.PROVIDER_OFF)
            message = getString(R.string.projects_sign_in_provider_off,
                    SocialService.providerName(provider));
        else if (mRemoteSignOutShown && signInStatus == SocialService.SignInStatus.IDLE)
            message = getString(R.string.projects_social_signed_out_remote);
        mConsentMessage.setText(message);
        mConsentMessage.setVisibility(message == null ? View.GONE : View.VISIBLE);
        // The rules link is tied to the restricted status alone, not to whether a message shows.
        mConsentRules.setVisibility(restricted ? View.VISIBLE : View.GONE);
        // Restriction, missing account and closed sign-ups use the warning colour; failed and
        // unavailable use the muted one.
        mConsentMessage.setTextColor(ContextCompat.getColor(requireContext(),
                restricted || noAccount || signInStatus == SocialService.SignInStatus.SIGNUPS_CLOSED
                        ? R.color.projects_flare_400 : R.color.projects_ash_300));
    }

    private void renderName() {
        // Prefill is attempted once per signed-in stretch, not on every render.
        if (!mNamePrefilled) {
            mNamePrefilled = true;
            // The suggestion is built from the launcher's active account name; a null name still
            // goes through ProfileName.prefill, and an empty result leaves the field alone.
            String suggestion = ProfileName.prefill(minecraftName());
            // A field the user typed into wins; the suggestion only fills it empty.
            if (mNameField.getText().length() == 0 && !suggestion.isEmpty()) {
                mNameField.setText(suggestion);
                mNameField.setSelection(mNameField.getText().length());
            }
        }
        // Re-enables submit after a failure-free render unless a request is still out.
        mNameSubmit.setEnabled(!mNameSending);
    }

    /** The active Minecraft username, for prefill only - null means offer the empty field. */
    private String minecraftName() {
        // Any runtime failure reading the profile just means no suggestion.
        try {
            MinecraftAccount account = PojavProfile.getCurrentProfileContent(requireContext(), null);
            // Demo accounts and a missing account both give null, so nothing is prefilled.
            return account == null || account.isDemo() ? null : account.username;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void submitName() {
        // Guards against double taps and Done presses while a request is out, and against calls
        // after detaching.
        if (mNameSending || !isAdded()) return;
        String entered = mNameField.getText().toString();
        // The strict check (true) adds the submit-only rules that the live check skips.
        ProfileName.Problem problem = ProfileName.check(entered, true);
        String text = nameProblemText(problem);
        if (text != null) {
            showNameError(text);
            Haptics.reject(mNameSubmit);
            return;
        }
        // Disabling before the call and clearing the error means only the callback's result is
        // shown.
        mNameSending = true;
        mNameSubmit.setEnabled(false);
        showNameError(null);
        // The application context outlives the fragment, so the success path can still hide the
        // keyboard after the fragment is gone.
        Context app = requireContext().getApplicationContext();
        SocialService.get(requireContext()).setName(entered, new SocialService.Result<JsonObject>() {
            @Override public void ok(JsonObject data) {
                // Success does not re-enable submit itself: render either hides the name step or,
                // if it still shows, renderName enables the button.
                mNameSending = false;
                InputMethodManager input = (InputMethodManager)
                        app.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (input != null && mNameField != null) input.hideSoftInputFromWindow(mNameField.getWindowToken(), 0);
                // render returns early on its own when the fragment is no longer added.
                render();
            }

            @Override public void failed(SocialProblem failure) {
                // The flag is cleared before the detach check so a later submit is not blocked.
                mNameSending = false;
                if (!isAdded()) return;
                mNameSubmit.setEnabled(true);
                showNameError(SocialUi.problemText(requireContext(), failure));
                Haptics.reject(mNameSubmit);
            }
        });
    }

    private void showNameError(@Nullable String text) {
        // The name views may not exist yet when the text watcher or a callback calls this.
        if (mNameError == null) return;
        mNameError.setText(text);
        mNameError.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    /** The text for a local name check's problem. Null = fine. */
    private String nameProblemText(ProfileName.Problem problem) {
        // Each local problem maps to its message; anything not listed, including a passing check,
        // gives null, which submitName treats as fine.
        switch (problem) {
            case EMPTY: return getString(R.string.projects_name_empty);
            case TOO_SHORT: return getString(R.string.projects_offline_name_too_short);
            case TOO_LONG: return getString(R.string.projects_offline_name_too_long);
            case CHARACTERS: return getString(R.string.projects_name_chars);
            case LETTERS: return getString(R.string.projects_name_letters);
            default: return null;
        }
    }

    private List<Row> buildRows(SocialService social) {
        // Each Row carries an id that must be unique in the list and a content string that must
        // change whenever anything its bind method reads changes, because Adapter.submit only
        // rebinds rows whose content strings differ.
        Context context = requireContext();
        SocialState state = social.state();
        SocialGate gate = social.gate();
        long now = SocialService.nowSeconds();
        // Favourites feed both the friend sections' order and each friend row's star.
        Set<String> favourites = social.prefs().favourites();
        List<Row> rows = new ArrayList<>();

        // The me card is always first.
        SocialModel.Me me = state.me();
        // The me content joins name, status, face, shown badge, marks and whether the limit is
        // active now, e.g. "Ann|online|f1||m|false"; a change in any of these rebinds the card.
        if (me != null) rows.add(new Row(T_ME, "me",
                me.profile.name() + "|" + me.status + "|" + me.profile.faceKey() + "|"
                        + (gate.badges && me.profile.badge != null ? me.profile.badge.key() : "")
                        + "|" + ProfileMarks.key(social, me.profile)
                        + "|" + (me.limited != null && me.limited.active(now)),
                me));

        // At most one banner: the connection problem, else the notification offer.
        SocialService.Connection connection = social.connection();
        // One banner at most, in priority order: replaced connection, unavailable service, then
        // the notification offer, which needs the push gate, no notification permission and an
        // offer not yet answered; all share the id "banner", so switching kinds rebinds one row
        // instead of swapping rows.
        if (connection == SocialService.Connection.REPLACED)
            rows.add(new Row(T_BANNER, "banner", "replaced",
                    new Banner("replaced", R.string.projects_social_replaced,
                            R.string.projects_social_reconnect, false)));
        else if (connection == SocialService.Connection.UNAVAILABLE)
            rows.add(new Row(T_BANNER, "banner", "unavailable",
                    new Banner("unavailable", R.string.projects_social_service_unavailable,
                            R.string.projects_retry, false)));
        else if (gate.push && !SocialNotifications.canNotify(context)
                && !social.prefs().offerDone())
            rows.add(new Row(T_BANNER, "banner", "notify",
                    new Banner("notify", R.string.projects_social_notify_offer,
                            R.string.projects_notify_offer_allow, true)));

        // The messages row: unread count and the newest visible conversation.
        if (social.chat().available()) {
            // The unread total is part of the content key so a count change alone rebinds the row.
            int unread = social.chat().unreadTotal();
            List<ChatBook.Summary> visibleConversations = social.chat().visibleSummaries();
            // The first visible summary is taken as the newest; with none, the row still shows
            // with no preview line.
            ChatBook.Summary newest =
                    visibleConversations.isEmpty() ? null : visibleConversations.get(0);
            // The content key folds in the newest conversation, message key, text and sticker, so
            // a new or edited last message rebinds the row.
            rows.add(new Row(T_MESSAGES, "messages",
                    unread + "|" + (newest == null || newest.last == null ? ""
                            : newest.conv + newest.last.key() + newest.last.text() + newest.last.sticker()),
                    newest));
        }

        // Crews: a header only when there is more than one.
        if (gate.teams) {
            // With no crew a single "crew" row stands in, keyed by the pending crew invite count
            // so a new invite rebinds it.
            List<SocialModel.Crew> crews = state.crews();
            // A single crew gets no header.
            if (crews.size() > 1) rows.add(header("h-crews", getString(R.string.projects_crews_title)));
            if (crews.isEmpty())
                rows.add(new Row(T_CREW, "crew", "none|" + state.teamInvites().size(), null));
            for (SocialModel.Crew crew : crews) {
                SocialModel.Team team = crew.team;
                // The unanswered call, own call and next plan are looked up here for the content
                // key; bindCrew repeats the lookups when drawing the row.
                SocialModel.Call call = unanswered(state, crew, now);
                SocialModel.Call own = own(state, crew, now);
                // Plans are only looked up when the plans gate is on, matching bindCrew.
                SocialModel.Plan plan = gate.plans ? nextPlan(state, crew, now) : null;
                // The crew content key covers everything bindCrew shows: look, online count, the
                // unanswered call, own call id, mute state on the hub clock, request count and the
                // next plan with its under-way flag.
                rows.add(new Row(T_CREW, "crew-" + team.id, team.id + "|" + team.name + "|"
                        + team.tag + "|" + team.emblem + team.color + team.frame + "|"
                        + state.onlineInCrew(team.id) + "|"
                        + (call == null ? "" : call.id + call.place() + call.crews) + "|"
                        + (own == null ? "" : own.id) + "|"
                        + (crew.mute.mutedAt(state.hubNow(now)))
                        + "|" + (gate.requests ? state.requests(team.id, now).size() : 0)
                        + "|" + (plan == null ? "" : plan.id + plan.at + plan.underWay(state.hubNow(now))),
                        crew));
            }
        }

        // Standing invites, crew invites, then incoming requests.
        List<SocialModel.Invite> invites = state.invites(now);
        // Each invite row needs the sender's profile; an invite from an unknown profile is
        // skipped.
        if (!invites.isEmpty()) {
            rows.add(header("h-invites", getString(R.string.projects_social_invites)));
            for (SocialModel.Invite invite : invites) {
                SocialModel.Profile profile = state.profile(invite.fromId);
                if (profile == null) continue;
                rows.add(new Row(T_PERSON, "invite-" + invite.id, "invite|" + profile.name()
                                + profile.faceKey() + "|" + invite.where + invite.host + "|"
                                + ProfileMarks.key(social, profile),
                        new Person("invite", profile, invite)));
            }
        }
        List<SocialModel.TeamInvite> teamInvites = state.teamInvites();
        // Crew invites show only with teams on and either no current team or multiple crews
        // allowed.
        if (gate.teams && (state.team() == null || gate.multi) && !teamInvites.isEmpty()) {
            rows.add(header("h-crew-invites", getString(R.string.projects_crew_invites)));
            for (SocialModel.TeamInvite invite : teamInvites)
                rows.add(new Row(T_PERSON, "team-invite-" + invite.team.id,
                        "teaminvite|" + invite.team.name + invite.team.emblem + invite.team.color
                                + invite.team.frame + "|" + invite.from.name(),
                        new Person("teaminvite", invite.from, invite)));
        }
        // Incoming requests come after all invites and before the friends.
        List<SocialModel.Request> incoming = state.incoming();
        if (!incoming.isEmpty()) {
            rows.add(header("h-requests", getString(R.string.projects_social_requests)));
            for (SocialModel.Request request : incoming)
                rows.add(new Row(T_PERSON, "in-" + request.profile.id,
                        "in|" + request.profile.name() + request.profile.faceKey() + "|"
                                + ProfileMarks.key(social, request.profile),
                        new Person("in", request.profile, request)));
        }

        // Sections split friends into playing, online and offline, ordered with the favourites
        // given.
        SocialState.Sections sections = state.sections(favourites);
        FriendGroups groups = state.groups();
        // With custom groups, presence order is flattened once and then filtered per group so
        // members keep it inside each group.
        if (groups != null && groups.hasGroups()) {
            // Custom groups: a header per group with its members in presence order, then the
            // ungrouped rest.
            List<SocialModel.Friend> order = new ArrayList<>(sections.playing);
            order.addAll(sections.online);
            order.addAll(sections.offline);
            // Each group's header id is "g-" plus the group id, which bindGroupHeader relies on to
            // make it a menu button.
            for (FriendGroups.Group group : groups.groups)
                addGroup(rows, "g-" + group.id, group.name,
                        FriendGroups.inGroup(order, groups, group.id,
                                friend -> friend.profile.id), state, favourites);
            // A null group id asks FriendGroups for the friends in no group; they follow under the
            // "rest" header when any exist.
            List<SocialModel.Friend> rest = FriendGroups.inGroup(order, groups,
                    null, friend -> friend.profile.id);
            if (!rest.isEmpty())
                addGroup(rows, "rest", getString(R.string.projects_parity_groups_rest), rest, state, favourites);
        } else {
            // Presence sections: playing, online, offline.
            addFriends(rows, "playing", R.string.projects_social_playing, sections.playing, state, favourites);
            // Empty sections are skipped inside addFriends, so only non-empty presence sections
            // get a header.
            addFriends(rows, "online", R.string.projects_social_online, sections.online, state, favourites);
            addFriends(rows, "offline", R.string.projects_social_offline, sections.offline, state, favourites);
        }
        // Sent requests come last before the empty row, which only appears once the state has
        // loaded, so an unloaded state shows neither friends nor the empty prompt.
        List<SocialModel.Request> outgoing = state.outgoing();
        if (!outgoing.isEmpty()) {
            rows.add(header("h-sent", getString(R.string.projects_social_sent)));
            for (SocialModel.Request request : outgoing)
                rows.add(new Row(T_PERSON, "out-" + request.profile.id,
                        "out|" + request.profile.name() + request.profile.faceKey() + "|"
                                + ProfileMarks.key(social, request.profile),
                        new Person("out", request.profile, request)));
        }

        // An empty state when there are no friends and no requests.
        if (state.loaded() && state.friends().isEmpty() && incoming.isEmpty() && outgoing.isEmpty())
            rows.add(new Row(T_EMPTY, "empty", "empty", null));
        return rows;
    }

    /** The crew's first plan that is under way or starts within a day. */
    @Nullable
    private static SocialModel.Plan nextPlan(SocialState state, SocialModel.Crew crew, long now) {
        long hubNow = state.hubNow(now);
        // Plans are checked in the order state.plans returns; the first under way or starting
        // within 86 400 s wins, e.g. hubNow 1000 and at 50 000 gives 49 000, which qualifies.
        for (SocialModel.Plan plan : state.plans(now, crew.id()))
            if (plan.underWay(hubNow) || plan.at - hubNow < 86400) return plan;
        return null;
    }

    /** A call from someone else that you have not answered. */
    @Nullable
    private static SocialModel.Call unanswered(SocialState state, SocialModel.Crew crew, long now) {
        // A call counts when someone else raised it and the answers map has no entry under my id.
        String mine = state.myId();
        for (SocialModel.Call call : state.calls(now, crew.id()))
            if (!call.from.equals(mine) && !call.answers.containsKey(mine)) return call;
        return null;
    }

    /** Your own raised call. */
    @Nullable
    private static SocialModel.Call own(SocialState state, SocialModel.Crew crew, long now) {
        // The first call in this crew raised by my id, or null.
        for (SocialModel.Call call : state.calls(now, crew.id()))
            if (call.from.equals(state.myId())) return call;
        return null;
    }

    private Row header(String id, String text) {
        // Plain headers use their text as both content key and bound data.
        return new Row(T_HEADER, id, text, text);
    }

    /** A counted header: the text, then the count in a muted colour. */
    private Row header(String id, String text, int count) {
        // The content key is plain text plus count, e.g. "Online 3", while the bound data is the
        // spanned version with the count muted.
        return new Row(T_HEADER, id, text + " " + count,
                Apart.of(requireContext(), text, String.valueOf(count), R.color.projects_ash_400));
    }

    /** A custom group's header, counting its members not offline, plus its members. */
    private void addGroup(List<Row> rows, String id, String name,
            List<SocialModel.Friend> members, SocialState state, Set<String> favourites) {
        int online = 0;
        // Counts members whose presence state is anything but "offline", so a header reads the
        // number not offline rather than the group's size.
        for (SocialModel.Friend friend : members)
            if (!"offline".equals(state.presence(friend.profile.id).state)) online++;
        // Group headers keep their `g-` id; others get `h-`.
        rows.add(header(id.startsWith("g-") ? id : "h-" + id, name, online));
        // A "g-" id is kept as the group header id; anything else, such as "rest", becomes
        // "h-rest", a plain header with no menu.
        addPeople(rows, members, state, favourites);
    }

    private void addFriends(List<Row> rows, String id, int nameRes,
            List<SocialModel.Friend> members, SocialState state, Set<String> favourites) {
        // An empty section adds neither header nor rows.
        if (members.isEmpty()) return;
        // Presence sections count every member, unlike addGroup which counts only those not
        // offline.
        rows.add(header("h-" + id, getString(nameRes), members.size()));
        addPeople(rows, members, state, favourites);
    }

    private void addPeople(List<Row> rows, List<SocialModel.Friend> members,
            SocialState state, Set<String> favourites) {
        // The gate and hub time are read once for the whole loop rather than per friend.
        boolean badges = SocialService.get(requireContext()).gate().badges;
        SocialService service = SocialService.get(requireContext());
        long hubNow = state.hubNow(SocialService.nowSeconds());
        // Unread counts come from the chat book only when chat is available and my id is known;
        // otherwise 0.
        ChatBook book = service.chat().available() ? service.chat().book() : null;
        String myId = state.myId();
        for (SocialModel.Friend friend : members) {
            SocialModel.Presence presence = state.presence(friend.profile.id);
            PlayedTime.Played played = PlayedTime.of(presence, hubNow);
            int unread = book != null && myId != null
                    ? book.unread(ChatConv.direct(myId, friend.profile.id)) : 0;
            // The friend content key covers every presence field shown, the played-time key, last
            // seen, favourite star, shown badge, marks, live tag key and unread count, so any
            // change rebinds the row.
            rows.add(new Row(T_PERSON, "f-" + friend.profile.id,
                    "f|" + friend.profile.name() + friend.profile.faceKey()
                            + "|" + presence.state + presence.dnd + presence.where + presence.host + presence.ver + (played == null ? "" : played.key())
                            + "|" + friend.lastSeen
                            + "|" + favourites.contains(friend.profile.id)
                            + "|" + (badges && friend.profile.badge != null ? friend.profile.badge.key() : "")
                            + "|" + ProfileMarks.key(service, friend.profile)
                            + "|" + LiveTag.key(friend.profile.id)
                            + "|" + unread,
                    new Person("friend", friend.profile, friend)));
        }
    }

    // </editor-fold>

    // <editor-fold desc="Interaction">
    /**
     * A custom group's header is a button that opens the group's menu; other headers are plain.
     */
    private void bindGroupHeader(TextView view, String id) {
        // Only "g-" ids are group headers; "h-" ids and anything else get the plain reset.
        if (!id.startsWith("g-")) {
            // Cells recycle: reset any binding a group header left here.
            view.setOnClickListener(null);
            view.setOnLongClickListener(null);
            view.setClickable(false);
            view.setFocusable(false);
            view.setBackground(null);
            view.setMinHeight(0);
            view.setCompoundDrawablesRelative(null, null, null, null);
            return;
        }
        // Strips the "g-" prefix: "g-42" gives group id "42".
        String group = id.substring(2);
        // The group can be gone by rebind time; the content description is then null, but the menu
        // is still wired with the id.
        FriendGroups groups = SocialService.get(requireContext()).state().groups();
        FriendGroups.Group found = groups == null ? null : groups.group(group);
        view.setContentDescription(found == null ? null
                : getString(R.string.projects_parity_groups_options, found.name));
        view.setBackgroundResource(R.drawable.projects_row_ripple);
        view.setFocusable(true);
        // Raises the header to a 48 dp touch target, e.g. 144 px at density 3.0.
        view.setMinHeight(Math.round(48 * getResources().getDisplayMetrics().density)); // a touch target
        view.setGravity(android.view.Gravity.CENTER_VERTICAL);
        // A dots icon at the end marks the header as having options.
        Drawable dots = ContextCompat.getDrawable(requireContext(), R.drawable.projects_ic_dots);
        // With no dots drawable the end drawable is set to null, clearing any left from before.
        if (dots != null) {
            dots = dots.mutate();
            dots.setTint(ContextCompat.getColor(requireContext(), R.color.projects_ash_400));
            int size = Math.round(18 * getResources().getDisplayMetrics().density);
            dots.setBounds(0, 0, size, size);
        }
        view.setCompoundDrawablesRelative(null, null, dots, null);
        // Tap and long press open the same group menu; the long press adds haptic feedback first.
        view.setOnClickListener(v -> FriendGroupSheets.groupMenu(requireActivity(), group));
        view.setOnLongClickListener(v -> {
            Haptics.perform(v, HapticMap.Kind.LONG_PRESS);
            FriendGroupSheets.groupMenu(requireActivity(), group);
            return true;
        });
    }

    private void onBanner(Banner banner) {
        SocialService social = SocialService.get(requireContext());
        // Kinds other than the three listed do nothing.
        switch (banner.kind) {
            case "replaced":
                social.reconnect();
                break;
            // A failed service forces a refresh as well as a reconnect; a replaced connection only
            // reconnects.
            case "unavailable":
                social.refresh(true);
                social.reconnect();
                break;
            case "notify":
                askNotifications();
                break;
        }
    }

    /**
     * The notification offer: the system prompt while it can still appear, otherwise the app's
     * notification settings.
     */
    private void askNotifications() {
        FragmentActivity activity = requireActivity();
        // The offer is marked done first, so whichever path follows, the banner is gone on the
        // next render.
        SocialService.get(activity).prefs().setOfferDone();
        // Whether the prompt was asked before is read before markNotificationsAnswered records
        // this answer.
        boolean alreadyAsked = ProjectsHomeCard.notificationsAskedBefore();
        ProjectsHomeCard.markNotificationsAnswered();
        // The system prompt is used only on API 33 and up, while the permission is missing and a
        // prompt can still appear: never asked before, or the system still allows a rationale.
        if (Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED
                && (!alreadyAsked || ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.POST_NOTIFICATIONS))) {
            try {
                // If launching fails, control falls through to the settings page.
                mPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
                return;
            } catch (RuntimeException e) { /* fall through to the settings page */ }
        }
        // API 26 and up can open the app's notification settings directly; older versions open the
        // app details page.
        Intent settings = Build.VERSION.SDK_INT >= 26
                ? new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
                : new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.getPackageName(), null));
        // With no activity to handle the intent, the screen re-renders so the banner drops.
        try {
            activity.startActivity(settings);
        } catch (RuntimeException e) {
            // No settings page to open: re-render, the offer is already marked done.
            render();
        }
    }

    private void answerPendingInvite(SocialService social) {
        // Pending invites are only acted on while resumed; otherwise the id waits for a later
        // render.
        if (mPendingInvite == null || !isResumed()) return;
        long now = SocialService.nowSeconds();
        // A match clears the id before connecting, so a re-render during connect cannot act on it
        // again.
        for (SocialModel.Invite invite : social.state().invites(now)) {
            if (!mPendingInvite.equals(invite.id)) continue;
            mPendingInvite = null;
            connect(invite);
            return;
        }
        // The list has loaded and the invite is not on it - it was answered or lapsed.
        if (social.connection() == SocialService.Connection.LIVE && social.state().loaded())
            mPendingInvite = null;
    }

    private void closeBanner(Banner banner) {
        // Only the notification offer can be closed; closing it marks the offer done just as
        // accepting does.
        if ("notify".equals(banner.kind)) {
            SocialService.get(requireContext()).prefs().setOfferDone();
            render();
        }
    }

    private void onPerson(Person person, View anchor) {
        FragmentActivity activity = requireActivity();
        // Tapping a row opens the friend card, crew invite card or request card; other kinds open
        // the friend card only if that person is already a friend.
        switch (person.kind) {
            case "friend": {
                if (person.profile != null) FriendCard.show(activity, person.profile.id);
                break;
            }
            case "teaminvite": {
                if (person.item instanceof SocialModel.TeamInvite) InviteCard.show(activity,
                        (SocialModel.TeamInvite) person.item);
                break;
            }
            case "in": {
                if (person.item instanceof SocialModel.Request)
                    InviteCard.request(activity, (SocialModel.Request) person.item);
                break;
            }
            default: {
                if (person.profile != null && SocialService.get(activity).state().isFriend(person.profile.id))
                    FriendCard.show(activity, person.profile.id);
                break;
            }
        }
    }

    private void onPrimary(Person person, View button) {
        FragmentActivity activity = requireActivity();
        SocialService social = SocialService.get(activity);
        // Primary buttons exist for friends on the project server, invites, incoming requests and
        // crew invites; outgoing rows have none.
        switch (person.kind) {
            case "invite":
            case "friend": {
                // Friend rows carry a Friend item, not an Invite, so their Join goes to
                // SocialUi.joinProjects, while invite rows connect to the invite's place.
                SocialModel.Invite invite = person.item instanceof SocialModel.Invite
                        ? (SocialModel.Invite) person.item : null;
                if (invite != null) connect(invite);
                else SocialUi.joinProjects(activity);
                break;
            }
            case "in": {
                SocialModel.Profile from = person.profile;
                if (from == null) break;
                // Disabled while the request is out; only failure re-enables it, and the row is
                // rebuilt when the service reports the change.
                button.setEnabled(false);
                social.accept(from.id, new SocialService.Result<JsonObject>() {
                    @Override public void ok(JsonObject data) {
                        Haptics.confirm(button);
                        SocialUi.toast(activity, activity.getString(R.string.projects_social_friend_added, from.name()));
                    }
                    @Override public void failed(SocialProblem problem) {
                        button.setEnabled(true);
                        SocialUi.toastProblem(activity, problem, button);
                    }
                });
                break;
            }
            case "teaminvite": {
                // The kind string guarantees a TeamInvite item here, so the cast is unchecked.
                SocialModel.TeamInvite invite = (SocialModel.TeamInvite) person.item;
                if (invite == null) break;
                button.setEnabled(false);
                social.acceptTeamInvite(invite.team.id, new SocialService.Result<JsonObject>() {
                    @Override public void ok(JsonObject data) {
                        Haptics.confirm(button);
                        BadgeActions.joined(activity,
                                activity.getString(R.string.projects_crew_joined, invite.team.name),
                                invite.team.id);
                        // After joining, the new crew's screen opens with its id as the "crew"
                        // argument.
                        Bundle args = new Bundle();
                        args.putString("crew", invite.team.id);
                        SocialUi.open(SocialFragment.this, CrewFragment.class, "ProjectsCrewFragment", args);
                    }
                    @Override public void failed(SocialProblem problem) {
                        button.setEnabled(true);
                        SocialUi.toastProblem(activity, problem, button);
                    }
                });
                break;
            }
        }
    }

    private void connect(SocialModel.Invite invite) {
        FragmentActivity activity = requireActivity();
        // Invites to the project server use the projects flow; others need a host; an invite with
        // neither does nothing.
        if (invite.onProjects()) ConnectFlow.projects(activity);
        else if (invite.host != null) ConnectFlow.server(activity, invite.host);
    }

    // </editor-fold>

    // <editor-fold desc="Binding">
    /** The long-press menu for one person row. */
    private void personMenu(Person person, View anchor) {
        FragmentActivity activity = requireActivity();
        SocialService social = SocialService.get(activity);
        // Long press opens a menu per kind: friends and requests use the person sheet with a
        // pending state, invites and crew invites build their own items.
        switch (person.kind) {
            case "friend":
                if (person.profile != null) SocialMenuSheet.person(activity, person.profile, null,
                        SocialMenuSheet.Place.FRIENDS, SocialMenus.Pending.NONE, anchor);
                break;
            case "invite": {
                // Invite menus offer Join or Connect according to where the invite points, then
                // Dismiss.
                SocialModel.Invite invite = (SocialModel.Invite) person.item;
                if (invite == null) break;
                List<SocialMenuSheet.Own> own = new ArrayList<>();
                if (invite.onProjects())
                    own.add(new SocialMenuSheet.Own(R.drawable.projects_join_glyph,
                            getString(R.string.projects_social_join), R.color.projects_bone_100,
                            () -> connect(invite)));
                else if (invite.host != null)
                    own.add(new SocialMenuSheet.Own(R.drawable.projects_join_glyph,
                            getString(R.string.projects_connect), R.color.projects_bone_100,
                            () -> connect(invite)));
                own.add(new SocialMenuSheet.Own(R.drawable.projects_ic_x,
                        getString(R.string.projects_social_dismiss), R.color.projects_bone_100, () -> {
                    social.dismissInvite(invite.id);
                    // Dismissing also cancels its notification.
                    SocialNotifications.cancelInvite(activity, invite.fromId);
                }));
                SocialMenuSheet.people(activity, null, own,
                        Collections.singletonList(invite.fromId), null, anchor);
                break;
            }
            case "teaminvite": {
                SocialModel.TeamInvite invite = (SocialModel.TeamInvite) person.item;
                if (invite == null) break;
                List<SocialMenuSheet.Own> own = new ArrayList<>();
                // The crew invite menu's Accept and Decline click the row's own buttons, so they
                // go through onPrimary and onSecondary with the same disabling and error handling.
                View accept = anchor.findViewById(R.id.projects_person_action);
                View decline = anchor.findViewById(R.id.projects_person_secondary);
                own.add(new SocialMenuSheet.Own(R.drawable.projects_ic_check,
                        getString(R.string.projects_social_accept), R.color.projects_bone_100,
                        accept::performClick));
                own.add(new SocialMenuSheet.Own(R.drawable.projects_ic_x,
                        getString(R.string.projects_social_decline), R.color.projects_bone_100,
                        decline::performClick));
                // Reporting the crew is offered only when the reports gate is on.
                if (social.gate().reports)
                    own.add(new SocialMenuSheet.Own(R.drawable.projects_ic_flag,
                            getString(R.string.projects_report_crew), R.color.projects_ash_300,
                            () -> ReportDialog.crew(activity, invite.team, null)));
                SocialMenuSheet.people(activity, invite.team.name, own,
                        Collections.singletonList(invite.from.id), null, anchor);
                break;
            }
            // Incoming and outgoing rows open the person sheet marked with their pending request
            // state.
            case "in":
                if (person.profile != null) SocialMenuSheet.person(activity, person.profile, null,
                        SocialMenuSheet.Place.FRIENDS, SocialMenus.Pending.FRIEND_REQUEST, anchor);
                break;
            case "out":
                if (person.profile != null) SocialMenuSheet.person(activity, person.profile, null,
                        SocialMenuSheet.Place.FRIENDS, SocialMenus.Pending.OUTGOING, anchor);
                break;
        }
    }

    private void onSecondary(Person person, View button) {
        FragmentActivity activity = requireActivity();
        SocialService social = SocialService.get(activity);
        // The shared failure path: re-enable the button and say what went wrong.
        SocialService.Result<Void> back = new SocialService.Result<Void>() {
            // Success needs nothing here; the list is rebuilt when the service reports the change.
            @Override public void ok(Void data) { }
            @Override public void failed(SocialProblem problem) {
                button.setEnabled(true);
                SocialUi.toastProblem(activity, problem, button);
            }
        };
        switch (person.kind) {
            // Dismissing an invite takes no callback, so its button is not disabled.
            case "invite":
                if (person.item instanceof SocialModel.Invite) {
                    social.dismissInvite(((SocialModel.Invite) person.item).id);
                    // Dismissing also cancels its notification.
                    SocialNotifications.cancelInvite(activity,
                            ((SocialModel.Invite) person.item).fromId);
                }
                break;
            // Declining a crew invite, declining a request and cancelling a sent request share the
            // failure path above.
            case "teaminvite":
                if (person.item instanceof SocialModel.TeamInvite) {
                    button.setEnabled(false);
                    social.declineTeamInvite(((SocialModel.TeamInvite) person.item).team.id, back);
                }
                break;
            case "in":
                if (person.profile != null) {
                    button.setEnabled(false);
                    social.decline(person.profile.id, back);
                }
                break;
            case "out":
                if (person.profile != null) {
                    button.setEnabled(false);
                    social.cancelRequest(person.profile.id, back);
                }
                break;
        }
    }

    private void bindMe(View view, SocialModel.Me me) {
        AvatarView avatar = view.findViewById(R.id.projects_me_avatar);
        avatar.setProfile(me.profile);
        avatar.setSurfaceColor(ContextCompat.getColor(view.getContext(), R.color.projects_obsidian_900));
        // The status dot and label come from the Me status, which is part of the me row's content
        // key.
        avatar.setDot(SocialUi.statusDot(me.status));
        ((TextView) view.findViewById(R.id.projects_me_name)).setText(me.profile.name());
        ProfileMarks.inline(view.findViewById(R.id.projects_me_name), me.profile, 14);
        CrewTagChip tag = view.findViewById(R.id.projects_me_tag);
        // BadgeRules.shown applies the gate, so a badge can be set on the profile and still show
        // as none.
        SocialModel.Badge mine = BadgeRules.shown(
                SocialService.get(view.getContext()).gate(), me.profile.badge);
        tag.setBadgeOf(me.profile.id, mine, CrewTagChip.Size.MD);
        // The tag turns into a button opening the badge card only when a badge is shown.
        if (mine != null) tag.makeButton(mine, v -> BadgeCard.show(requireActivity(), me.profile.id));
        ((TextView) view.findViewById(R.id.projects_me_status)).setText(SocialUi.statusLabel(me.status));
        // The spoken description joins the name with marks, the status label and the change-status
        // hint.
        view.setContentDescription(ProfileMarks.spoken(view.getContext(), me.profile) + ", " + getString(SocialUi.statusLabel(me.status)) + ". " + getString(R.string.projects_social_status_change));
        view.setOnClickListener(v -> StatusSheet.show(requireActivity()));

        // The limited-account note, shown while the limit is active.
        TextView limited = view.findViewById(R.id.projects_me_limited);
        // The limited note shows only while the limit is active at the time of binding; later
        // changes reach it because the me content key includes the active flag.
        SocialModel.Limited note = me.limited;
        boolean show = note != null && note.active(SocialService.nowSeconds());
        limited.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            Drawable lock = ContextCompat.getDrawable(view.getContext(), R.drawable.projects_ic_lock);
            if (lock != null) {
                lock = lock.mutate();
                lock.setTint(ContextCompat.getColor(view.getContext(), R.color.projects_gold_300));
                int size = Math.round(13 * getResources().getDisplayMetrics().density);
                lock.setBounds(0, 0, size, size);
                limited.setCompoundDrawablesRelative(lock, null, null, null);
            }
            // Icon, background, press feedback and tap action are only set up while the note
            // shows.
            limited.setBackground(SocialChips.quiet(view.getContext(), 5));
            Press.attach(limited, Press.Style.BUTTON);
            limited.setOnClickListener(v -> AccountNotes.limited(requireActivity(), note));
        }
    }

    /** The messages row: opens the chat list, showing the unread count and newest line. */
    private void bindMessages(View view, @Nullable ChatBook.Summary newest) {
        Context context = view.getContext();
        SocialService social = SocialService.get(context);
        // Shared crew layout: the crew mark is hidden and the plain icon switched to the chats
        // icon.
        view.findViewById(R.id.projects_crew_row_mark).setVisibility(View.GONE);
        ImageView icon = view.findViewById(R.id.projects_crew_row_icon);
        icon.setVisibility(View.VISIBLE);
        icon.setImageResource(R.drawable.projects_ic_chats);
        ((TextView) view.findViewById(R.id.projects_crew_row_name)).setText(R.string.projects_chat_title);
        TextView tag = view.findViewById(R.id.projects_crew_row_tag);
        TextView line = view.findViewById(R.id.projects_crew_row_line);
        // The count is read fresh from the chat service rather than from the row's content key.
        int unread = social.chat().unreadTotal();
        if (unread > 0) {
            tag.setVisibility(View.VISIBLE);
            // Counts above 99 are capped: 150 shows "99+", while the spoken description keeps the
            // real number.
            tag.setText(unread > 99 ? "99+" : String.valueOf(unread));
            tag.setBackgroundResource(R.drawable.projects_chat_unread_badge);
            tag.setTextColor(ContextCompat.getColor(context, R.color.projects_on_gold));
            tag.setContentDescription(context.getResources().getQuantityString(
                    R.plurals.projects_chat_unread, unread, unread));
        } else tag.setVisibility(View.GONE);
        String me = social.state().myId();
        // The preview line needs a newest conversation with a last message and my id; otherwise it
        // hides.
        if (newest == null || newest.last == null || me == null) line.setVisibility(View.GONE);
        else {
            line.setVisibility(View.VISIBLE);
            line.setText(ChatPreview.line(context, social.state(), newest.last, me, true));
            // Bright while anything is unread, muted otherwise.
            line.setTextColor(ContextCompat.getColor(context,
                    unread > 0 ? R.color.projects_bone_100 : R.color.projects_ash_400));
        }
        view.setOnClickListener(v -> Tools.swapFragment(requireActivity(), ChatListFragment.class,
                "ProjectsChatListFragment", null));
    }

    /**
     * Bound data for the T_BANNER row; kind is "replaced", "unavailable" or "notify" as built in
     * buildRows and switched on in onBanner and closeBanner.
     */
    private static final class Banner {
        final String kind;
        /**
         * String resource id for the banner's message.
         */
        final int text;
        /**
         * String resource id for the action button's label.
         */
        final int action;
        /**
         * Whether the close button shows; only the notification offer is built closable.
         */
        final boolean closable;

        Banner(String kind, int text, int action, boolean closable) {
            this.kind = kind;
            this.text = text;
            this.action = action;
            this.closable = closable;
        }
    }

    private void bindBanner(View view, Banner banner) {
        ((TextView) view.findViewById(R.id.projects_banner_text)).setText(banner.text);
        ((ImageView) view.findViewById(R.id.projects_banner_icon)).setImageResource(
                "notify".equals(banner.kind) ? R.drawable.projects_ic_bell : R.drawable.projects_ic_warning);
        // The action and close listeners capture this banner, so a recycled row acts on the banner
        // last bound to it.
        Button action = view.findViewById(R.id.projects_banner_action);
        action.setText(banner.action);
        action.setOnClickListener(v -> onBanner(banner));
        View close = view.findViewById(R.id.projects_banner_close);
        close.setVisibility(banner.closable ? View.VISIBLE : View.GONE);
        close.setOnClickListener(v -> closeBanner(banner));
    }

    /** A crew row, or the no-crew row when crew is null. */
    private void bindCrew(View view, @Nullable SocialModel.Crew crew) {
        // A null crew means the no-crew row; team stays null there and the click opens the crew
        // screen without a "crew" argument.
        SocialModel.Team team = crew == null ? null : crew.team;
        Context context = view.getContext();
        CrewMarkView mark = view.findViewById(R.id.projects_crew_row_mark);
        View icon = view.findViewById(R.id.projects_crew_row_icon);
        TextView name = view.findViewById(R.id.projects_crew_row_name);
        TextView tag = view.findViewById(R.id.projects_crew_row_tag);
        TextView line = view.findViewById(R.id.projects_crew_row_line);
        SocialService social = SocialService.get(context);
        if (team == null) {
            mark.setVisibility(View.GONE);
            icon.setVisibility(View.VISIBLE);
            name.setText(R.string.projects_crew_row_none);
            tag.setVisibility(View.GONE);
            // Pending crew invites show as a count only.
            int invites = social.state().teamInvites().size();
            // The invite count line shows only when there are pending crew invites; its text is
            // cleared otherwise.
            line.setVisibility(invites > 0 ? View.VISIBLE : View.GONE);
            line.setText(invites > 0 ? getResources().getQuantityString(
                    R.plurals.projects_crew_invites_count, invites, invites) : "");
        } else {
            mark.setVisibility(View.VISIBLE);
            icon.setVisibility(View.GONE);
            mark.setLook(team.emblem, team.color, team.frame);
            name.setText(team.name);
            // An empty tag hides its chip.
            tag.setVisibility(team.tag.isEmpty() ? View.GONE : View.VISIBLE);
            tag.setText(team.tag);
            CrewViews.tintTag(tag, team.color);
            long now = SocialService.nowSeconds();
            // The line shows, in order: an unanswered call, your own call, join requests, the next
            // plan, or else how many are online.
            SocialModel.Call theirs = unanswered(social.state(), crew, now);
            // The line takes the first case that applies: a call from someone else, your own call,
            // open join requests, a plan under way or within a day, else the online count.
            SocialModel.Call mine = own(social.state(), crew, now);

            // An unanswered call names the caller, or a generic someone when the profile is
            // unknown, beside where the call is.
            if (theirs != null) {
                SocialModel.Profile caller = social.state().profile(theirs.from);
                String who = caller == null ? getString(R.string.projects_crew_someone) : caller.name();
                line.setText(Apart.of(context, getString(R.string.projects_crew_call_theirs, who),
                        SocialNotifications.callPlace(context, theirs.place(), theirs.serverHost),
                        R.color.projects_ash_300));
                line.setTextColor(ContextCompat.getColor(context, R.color.projects_bone_100));
            } else if (mine != null) {
                // Your own call only appears when no one else's call is waiting.
                line.setText(R.string.projects_crew_call_mine);
                line.setTextColor(ContextCompat.getColor(context, R.color.projects_bone_100));
            } else if (social.gate().requests && !social.state().requests(team.id, now).isEmpty()) {
                // Join requests are counted only with the requests gate on.
                int requests = social.state().requests(team.id, now).size();
                line.setText(context.getResources().getQuantityString(R.plurals.projects_requests_count, requests, requests));
                line.setTextColor(ContextCompat.getColor(context, R.color.projects_bone_100));
            } else if (social.gate().plans && nextPlan(social.state(), crew, now) != null) {
                // Under way, the plan line turns green with a started label; otherwise it shows
                // when the plan starts.
                SocialModel.Plan plan = nextPlan(social.state(), crew, now);
                boolean underWay = plan.underWay(social.state().hubNow(now));
                line.setText(Apart.of(context, getString(R.string.projects_plans_row), R.color.projects_ash_400,
                        underWay ? getString(R.string.projects_plans_started_line)
                                : PlanViews.when(context, plan.at, now), 0));
                // Green while the plan is under way.
                line.setTextColor(ContextCompat.getColor(context,
                        underWay ? R.color.projects_jade_400 : R.color.projects_ash_300));
            } else {
                // The fallback shows how many are online, with a muted note added while the crew
                // is muted on the hub clock.
                int online = social.state().onlineInCrew(team.id);
                String summary = context.getResources().getQuantityString(R.plurals.projects_crew_online, online, online);
                boolean muted = crew != null && crew.mute.mutedAt(social.state().hubNow(now));
                line.setText(muted ? summary + ", " + getString(R.string.projects_crew_muted_after) : summary);
                line.setTextColor(ContextCompat.getColor(context, R.color.projects_ash_400));
            }
            // Every crew row shows its line, whichever case filled it.
            line.setVisibility(View.VISIBLE);
        }
        // The click handler captures this bind's team, so recycled rows open the crew they now
        // show.
        view.setOnClickListener(v -> {
            Bundle args = new Bundle();
            if (team != null) args.putString("crew", team.id);
            Tools.swapFragment(requireActivity(), CrewFragment.class, "ProjectsCrewFragment", args);
        });
        // Only real crews get the long-press crew menu; the no-crew row detaches any menu left by
        // the crew this cell held before.
        if (team != null) {
            String teamId = team.id;
            SocialMenuSheet.attach(view, team.name, v -> {
                SocialMenuSheet.crew(requireActivity(), teamId, false, false, v);
                return true;
            });
        } else {
            // Recycled cells must not keep a menu for the crew that used to live here.
            SocialMenuSheet.detach(view);
        }
    }

    /** The consent screen's links: underlined. */
    private static void textLink(View view) {
        if (!(view instanceof TextView)) return;
        TextView link = (TextView) view;
        // Adds the underline flag to the existing paint flags without clearing the others.
        link.setPaintFlags(link.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        // Tints the link's compound drawables to match its text colour.
        TextViewCompat.setCompoundDrawableTintList(
                link, ContextCompat.getColorStateList(link.getContext(), R.color.projects_bone_100));
    }

    private void bindPerson(View view, Person person, Context context) {
        AvatarView avatar = view.findViewById(R.id.projects_person_avatar);
        CrewMarkView mark = view.findViewById(R.id.projects_person_mark);
        TextView name = view.findViewById(R.id.projects_person_name);
        TextView line = view.findViewById(R.id.projects_person_line);
        View star = view.findViewById(R.id.projects_person_star);
        View unreadBadge = view.findViewById(R.id.projects_person_badge);
        Button action = view.findViewById(R.id.projects_person_action);
        ImageButton secondary = view.findViewById(R.id.projects_person_secondary);
        SocialService social = SocialService.get(context);
        SocialState state = social.state();

        // Every optional part is reset to hidden, enabled and default colour first, because the
        // cell may have shown another kind of row.
        unreadBadge.setVisibility(View.GONE);
        if (unreadBadge instanceof TextView) {
            unreadBadge.setBackgroundResource(R.drawable.projects_social_badge);
            ((TextView) unreadBadge).setTextColor(ContextCompat.getColor(context, R.color.projects_bone_100));
        }
        star.setVisibility(View.GONE);
        action.setVisibility(View.GONE);
        action.setEnabled(true);
        secondary.setVisibility(View.GONE);
        secondary.setEnabled(true);
        line.setTextColor(ContextCompat.getColor(context, R.color.projects_ash_400));
        avatar.setSurfaceColor(ContextCompat.getColor(context, R.color.projects_obsidian_950));
        // Team invites show the crew mark instead of an avatar.
        boolean teamInvite = "teaminvite".equals(person.kind);
        // Crew invites show the crew mark in place of the avatar; the avatar keeps its previous
        // profile since it is hidden.
        avatar.setVisibility(teamInvite ? View.GONE : View.VISIBLE);
        mark.setVisibility(teamInvite ? View.VISIBLE : View.GONE);
        if (!teamInvite) avatar.setProfile(person.profile);
        avatar.setDot(AvatarView.Dot.NONE);
        avatar.setDimmed(false);
        CrewTagChip tag = view.findViewById(R.id.projects_person_tag);
        // The live tag is for friend rows only; recycled rows reset it.
        LiveTag.bindRow(view, "friend".equals(person.kind) && person.profile != null
                && LiveTag.sharing(person.profile.id));
        // Non-friend rows clear the badge chip and the name's content description, which a friend
        // row may have set.
        if (!"friend".equals(person.kind)) {
            tag.setBadgeOf(null, null, CrewTagChip.Size.MD);
            name.setContentDescription(null);
        }

        switch (person.kind) {
            case "friend": {
                // A friend row's item is the Friend built in addPeople.
                SocialModel.Friend friend = (SocialModel.Friend) person.item;
                SocialModel.Presence presence = state.presence(friend.profile.id);
                name.setText(friend.profile.name());
                SocialModel.Badge badge = BadgeRules.shown(social.gate(), friend.profile.badge);
                tag.setBadgeOf(friend.profile.id, badge, CrewTagChip.Size.MD);
                CrewTagChip.labelName(name, badge);
                // Played time is worked out against the hub clock so it agrees with the timer
                // render schedules.
                PlayedTime.Played played = PlayedTime.of(presence, state.hubNow(SocialService.nowSeconds()));
                line.setText(SocialUi.presenceLine(context, presence, played));
                // Friends on the project server get a green presence line and a Join button.
                if (presence.onProjects())
                    line.setTextColor(ContextCompat.getColor(context, R.color.projects_jade_400));
                avatar.setDot(SocialUi.dot(presence));
                // The avatar dims while offline; the name is dimmed separately below.
                avatar.setDimmed(!presence.online()); // offline rows are dimmed
                if (social.prefs().favourites().contains(friend.profile.id))
                    star.setVisibility(View.VISIBLE);
                // Unread direct messages with this friend.
                ChatBook book = social.chat().available() ? social.chat().book() : null;
                // Unread direct messages use the same conversation key as addPeople, so the count
                // shown matches the content key.
                String me = state.myId();
                int unread = book != null && me != null
                        ? book.unread(ChatConv.direct(me, friend.profile.id)) : 0;
                // The unread badge is restyled with the gold chat look; the next bind resets it to
                // the default look.
                if (unread > 0) {
                    TextView count = (TextView) unreadBadge;
                    count.setVisibility(View.VISIBLE);
                    count.setText(unread > 99 ? "99+" : String.valueOf(unread));
                    count.setBackgroundResource(R.drawable.projects_chat_unread_badge);
                    count.setTextColor(ContextCompat.getColor(context, R.color.projects_on_gold));
                    count.setContentDescription(context.getResources().getQuantityString(
                            R.plurals.projects_chat_unread, unread, unread));
                }
                if (presence.onProjects()) {
                    action.setVisibility(View.VISIBLE);
                    action.setText(R.string.projects_social_join);
                }
                break;
            }
            case "invite": {
                SocialModel.Invite invite = (SocialModel.Invite) person.item;
                name.setText(person.profile != null ? person.profile.name() : "");
                // The invite line names the project server, the host, or nothing when the invite
                // has neither.
                String place = invite.onProjects() ? getString(R.string.projects_social_server_projects)
                        : invite.host != null ? invite.host : null;
                line.setText(place == null ? getString(R.string.projects_social_invited_you)
                        : Apart.of(context, getString(R.string.projects_social_invited_you),
                        place, R.color.projects_ash_300));
                line.setTextColor(ContextCompat.getColor(context, R.color.projects_bone_100));
                // The sender's dot follows their current presence; a missing profile shows no dot.
                avatar.setDot(person.profile == null ? AvatarView.Dot.NONE : SocialUi.dot(state.presence(person.profile.id)));
                // Join for the project server, Connect for a host, and no primary button when the
                // invite has neither.
                if (invite.onProjects()) {
                    action.setVisibility(View.VISIBLE);
                    action.setText(R.string.projects_social_join);
                } else if (invite.host != null) {
                    action.setVisibility(View.VISIBLE);
                    action.setText(R.string.projects_connect);
                }
                // Every invite gets a dismiss button, reached through onSecondary.
                secondary.setVisibility(View.VISIBLE);
                secondary.setImageResource(R.drawable.projects_ic_x);
                secondary.setContentDescription(getString(R.string.projects_social_dismiss));
                break;
            }
            // Crew invite rows show the crew's look and name with the inviter in the line, and
            // accept or decline.
            case "teaminvite": {
                SocialModel.TeamInvite invite = (SocialModel.TeamInvite) person.item;
                mark.setLook(invite.team.emblem, invite.team.color, invite.team.frame);
                name.setText(invite.team.name);
                line.setText(getString(R.string.projects_crew_invited_by, invite.from.name()));
                action.setVisibility(View.VISIBLE);
                action.setText(R.string.projects_social_accept);
                secondary.setVisibility(View.VISIBLE);
                secondary.setImageResource(R.drawable.projects_ic_x);
                secondary.setContentDescription(getString(R.string.projects_social_decline));
                break;
            }
            // Incoming requests accept through the primary button and decline through the
            // secondary one.
            case "in":
                name.setText(person.profile != null ? person.profile.name() : "");
                line.setText(R.string.projects_social_wants_to_add);
                action.setVisibility(View.VISIBLE);
                action.setText(R.string.projects_social_accept);
                secondary.setVisibility(View.VISIBLE);
                secondary.setImageResource(R.drawable.projects_ic_x);
                secondary.setContentDescription(getString(R.string.projects_social_decline));
                break;
            // Outgoing requests have only a cancel button.
            case "out":
                name.setText(person.profile != null ? person.profile.name() : "");
                line.setText(R.string.projects_social_waiting_reply);
                secondary.setVisibility(View.VISIBLE);
                secondary.setImageResource(R.drawable.projects_ic_x);
                secondary.setContentDescription(getString(R.string.projects_social_cancel_request));
                break;
        }
        // Friends get a dimmed name while offline and their shown badge; others neither.
        boolean dim = "friend".equals(person.kind) && person.profile != null
                && !state.presence(person.profile.id).online();
        // Only friend rows pass a dimmed flag and a shown badge to ProfileMarks.inline; crew
        // invites pass no profile.
        SocialModel.Badge earned = !"friend".equals(person.kind) || person.profile == null ? null
                : BadgeRules.shown(social.gate(), person.profile.badge);
        ProfileMarks.inline(name, teamInvite ? null : person.profile, 14, dim, earned);
        // Listeners are set on every bind so they capture the Person now shown, never one from an
        // earlier row in this cell.
        action.setOnClickListener(v -> onPrimary(person, action));
        // A local copy keeps the secondary button as the argument the lambda passes on.
        ImageButton button = secondary;
        button.setOnClickListener(v -> onSecondary(person, button));
        view.setOnClickListener(v -> onPerson(person, view));
        // The long-press menu is labelled with the name text just set.
        SocialMenuSheet.attach(view, name.getText(), v -> { personMenu(person, view); return true; });
    }

    /**
     * Bound data for T_PERSON rows; kind is one of "friend", "invite", "teaminvite", "in" or
     * "out", and every click handler switches on it.
     */
    private static final class Person {
        final String kind;
        /**
         * May be null only where a handler checks it; crew invite rows carry the inviter's
         * profile.
         */
        final SocialModel.Profile profile;
        /**
         * The click paths branch on the kind and cast item to the type that kind carries.
         */
        final Object item; // Friend | Invite | TeamInvite | Request

        Person(String kind, SocialModel.Profile profile, Object item) {
            this.kind = kind;
            this.profile = profile;
            this.item = item;
        }
    }
    // </editor-fold>

    // <editor-fold desc="Adapter">
    private final class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Replaced wholesale on each submit; never edited in place, so the old list stays intact
         * for the diff.
         */
        private List<Row> mRows = new ArrayList<>();

        Adapter() {
            // Stable ids let the RecyclerView keep and animate rows across full refreshes;
            // getItemId supplies them from the id map.
            setHasStableIds(true);
        }

        void submit(List<Row> rows) {
            List<Row> old = mRows;
            mRows = rows;
            // The first fill has nothing to diff against, so the whole list is announced at once.
            if (old.isEmpty()) { notifyDataSetChanged(); return; } // first fill: no diff needed
            // Rows match by id and rebind only when their content strings differ;
            // dispatchUpdatesTo turns the result into insert, remove, move and change
            // notifications.
            DiffUtil.calculateDiff(new DiffUtil.Callback() {
                public int getOldListSize() { return old.size(); }
                public int getNewListSize() { return rows.size(); }
                public boolean areItemsTheSame(int o, int n) { return old.get(o).id.equals(rows.get(n).id); }
                public boolean areContentsTheSame(int o, int n) { return old.get(o).content.equals(rows.get(n).content); }
            }).dispatchUpdatesTo(this);
        }

        // Stable ids: each row id string gets a number the first time it is seen.
        private final Map<String, Long> mIds = new HashMap<>();

        /**
         * The map only grows, so each row id keeps the number it first got for the adapter's life:
         * "me" seen first gets 0 and "banner" gets 1, and a banner that leaves and returns gets 1
         * again.
         */
        @Override
        public long getItemId(int position) {
            String key = mRows.get(position).id;
            Long id = mIds.get(key);
            if (id == null) {
                // The new number is the map's size before insertion, giving 0, 1, 2 … in
                // first-seen order with no duplicates.
                id = (long) mIds.size();
                mIds.put(key, id);
            }
            return id;
        }

        @Override public int getItemViewType(int position) { return mRows.get(position).type; }
        @Override public int getItemCount() { return mRows.size(); }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            // Press feedback and outlined button backgrounds are set once per created view, not on
            // every bind.
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view;
            switch (type) {
                case T_ME:
                    view = inflater.inflate(R.layout.item_projects_social_me, parent, false);
                    Press.attach(view, Press.Style.CARD);
                    break;
                case T_BANNER:
                    view = inflater.inflate(R.layout.item_projects_social_banner, parent, false);
                    Button action = view.findViewById(R.id.projects_banner_action);
                    action.setBackground(ChamferDrawable.outlined(parent.getContext()));
                    Press.attach(action, Press.Style.BUTTON);
                    Press.attach(view.findViewById(R.id.projects_banner_close), Press.Style.ICON);
                    break;
                case T_CREW:
                    view = inflater.inflate(R.layout.item_projects_social_crew, parent, false);
                    Press.attach(view, Press.Style.CARD);
                    break;
                case T_HEADER:
                    view = inflater.inflate(R.layout.item_projects_social_header, parent, false);
                    break;
                case T_EMPTY:
                    view = inflater.inflate(R.layout.item_projects_social_empty, parent, false);
                    ContentTiles.show(view.findViewById(R.id.projects_social_empty_icon), PixelSprites.Sprite.FRIENDS, false);
                    break;
                // Messages rows inflate the crew row layout; bindMessages adjusts it.
                case T_MESSAGES:
                    view = inflater.inflate(R.layout.item_projects_social_crew, parent, false);
                    Press.attach(view, Press.Style.CARD);
                    break;
                // The default branch also takes T_PERSON, matching the default in
                // onBindViewHolder.
                case T_PERSON:
                default:
                    view = inflater.inflate(R.layout.item_projects_social_person, parent, false);
                    Press.attach(view, Press.Style.ROW);
                    Button personAction = view.findViewById(R.id.projects_person_action);
                    personAction.setBackground(ChamferDrawable.outlined(parent.getContext()));
                    Press.attach(personAction, Press.Style.BUTTON);
                    Press.attach(view.findViewById(R.id.projects_person_secondary), Press.Style.ICON);
                    break;
            }
            // A bare anonymous ViewHolder; every bind method finds its views by id on the item
            // view.
            return new RecyclerView.ViewHolder(view) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Row row = mRows.get(position);
            View view = holder.itemView;
            Context context = view.getContext();
            switch (row.type) {
                case T_ME:
                    bindMe(view, (SocialModel.Me) row.data);
                    break;
                case T_BANNER:
                    bindBanner(view, (Banner) row.data);
                    break;
                case T_CREW:
                    bindCrew(view, (SocialModel.Crew) row.data);
                    break;
                case T_MESSAGES:
                    bindMessages(view, (ChatBook.Summary) row.data);
                    break;
                // Header rows are a single TextView; their data is a plain string or the spanned
                // counted text, both CharSequence.
                case T_HEADER: {
                    TextView header = (TextView) view;
                    header.setText((CharSequence) row.data);
                    // Called on every header bind, so plain headers also reset any group-header
                    // wiring the cell had.
                    bindGroupHeader(header, row.id);
                    break;
                }
                // The empty state's add button opens the add-friend screen, like the header's Add
                // action.
                case T_EMPTY:
                    view.findViewById(R.id.projects_social_empty_add).setOnClickListener(v ->
                            Tools.swapFragment(requireActivity(), AddFriendFragment.class,
                                    "ProjectsAddFriendFragment", null));
                    break;
                default:
                    bindPerson(view, (Person) row.data, context);
                    break;
            }
        }
    }

    /** A row: its view type, stable id, content key for diffing, and the bound data. */
    private static final class Row {
        /**
         * One of the T_ constants; chooses the layout and the bind method.
         */
        final int type;
        /**
         * Unique within one list; used for diff matching and mapped to the stable item id.
         */
        final String id;
        /**
         * Compared by equals in the diff; it must change whenever anything the bind shows changes,
         * or the row keeps stale content.
         */
        final String content;
        /**
         * Object handed to the bind method for this type, cast there; null for the empty row and
         * the no-crew row.
         */
        final Object data;

        Row(int type, String id, String content, Object data) {
            this.type = type;
            this.id = id;
            this.content = content;
            this.data = data;
        }
    }

    // </editor-fold>
}
