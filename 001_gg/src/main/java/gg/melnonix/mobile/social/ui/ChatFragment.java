/*
 * Shows one chat conversation as a RecyclerView of message, day, unread, plan and join rows, above
 * a composer that handles plain sends, replies, edits, quick replies, stickers and link previews.
 * Each render reads the current book and state from SocialService and rebuilds every row with a
 * content string that sums up what the row displays. The adapter diffs those rows by id and
 * content, so only rows that changed are bound again. The fragment listens to the service from
 * onResume to onPause, so any social change renders again, and every runnable it posts on the list
 * (render tick, seen check, slow-mode tick, link-card request) is removed on pause and on view
 * teardown. Composer state lives in fields (edit target, reply target, slow window, emoji tray)
 * and updateComposer derives the visible composer from it; drafts move between panels through a
 * static handoff map keyed by conversation.
 */
package gg.melnonix.mobile.social.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.CloudWords;
import gg.melnonix.mobile.mods.Motion;
import gg.melnonix.mobile.social.BadgeRules;
import gg.melnonix.mobile.social.ChatBook;
import gg.melnonix.mobile.social.ChatCards;
import gg.melnonix.mobile.social.ChatConv;
import gg.melnonix.mobile.social.ChatDays;
import gg.melnonix.mobile.social.ChatLinkUi;
import gg.melnonix.mobile.social.ChatLinks;
import gg.melnonix.mobile.social.ChatMessage;
import gg.melnonix.mobile.social.ChatText;
import gg.melnonix.mobile.social.ChatTyping;
import gg.melnonix.mobile.social.MutePresets;
import gg.melnonix.mobile.social.PlayedTime;
import gg.melnonix.mobile.social.SlowMode;
import gg.melnonix.mobile.social.SocialChat;
import gg.melnonix.mobile.social.SocialModel;
import gg.melnonix.mobile.social.SocialProblem;
import gg.melnonix.mobile.social.SocialService;
import gg.melnonix.mobile.social.SocialState;
import gg.melnonix.mobile.ui.Apart;
import gg.melnonix.mobile.ui.AppDates;
import gg.melnonix.mobile.ui.CardMotion;
import gg.melnonix.mobile.ui.ContentTiles;
import gg.melnonix.mobile.ui.HapticMap;
import gg.melnonix.mobile.ui.Haptics;
import gg.melnonix.mobile.ui.PixelSprites;
import gg.melnonix.mobile.ui.Press;
import gg.melnonix.mobile.ui.ScreenHeader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import net.telvira.pojavlaunch.Tools;

/**
 * One conversation: its message list, the composer with its reply and edit bars, and the emoji tray.
 * Grouping, day lines, plans and join lines are derived from the book on every render and diffed into the list.
 */
public class ChatFragment extends Fragment implements SocialService.Listener {
    /**
     * Fragment tag handed to the swap and open helpers when the conversation is shown on its own
     * rather than inside the list.
     */
    public static final String TAG = "ProjectsChatFragment";
    /**
     * Argument key for the conversation id; onCreate reads it into mConv, and a missing argument
     * leaves mConv null, which fails the ChatConv.valid check in onResume and leaves the screen.
     */
    public static final String ARG_CONV = "conv";

    /**
     * Saved-state key for the message being edited; onSaveInstanceState and keepHandoff store it
     * in place of the reply key, never both.
     */
    private static final String STATE_EDITING = "editing";
    /**
     * Saved-state key for the reply target, stored only when no edit is in progress.
     */
    private static final String STATE_REPLY = "reply";
    /** A pane's unsent text must outlive the fragment that held it. */
    private static final String STATE_DRAFT = "draft";
    /**
     * Key for the elapsedRealtime value taken when a handoff bundle was kept; takeHandoff passes
     * it to ChatPanes.fresh and drops bundles it judges stale.
     */
    private static final String STATE_KEPT_AT = "keptAt";
    /** Drafts handed from one panel of a conversation to the next; nothing survives the process. */
    private static final Map<String, Bundle> HANDOFF = new HashMap<>();
    /**
     * Adapter view types. T_DAY, T_NEW and T_PLAN all use the day layout and bindDay; T_JOIN
     * builds its line in code; only T_MESSAGE uses the message layout.
     */
    private static final int T_MESSAGE = 0;
    private static final int T_DAY = 1;
    private static final int T_NEW = 2;
    private static final int T_PLAN = 3;
    private static final int T_JOIN = 4;
    /** Pause before asking for a preview of a link in the draft. */
    private static final long COMPOSER_CARD_MS = 600;
    /** Bubbles from the same person group while they are this close together. */
    private static final long GROUP_MS = 5 * 60 * 1000L;
    /** How long a quote jump keeps loading older pages for its target. */
    private static final long PENDING_GOTO_MS = 10 * 1000L;
    /** How long the newest message must stay visible before it counts as seen. */
    private static final long READ_AFTER_MS = 1_000L;

    private ScreenHeader mHeader;
    private CrewTagChip mHeaderTag;
    private RecyclerView mList;
    private LinearLayoutManager mLayout;
    private TextView mNotice;
    private TextView mEmpty;
    private TextView mJump;
    private TextView mClosed;
    private TextView mProblem;
    private TextView mCounter;
    private View mProblemRow;
    private View mComposer;
    private View mEditBar;
    private TextView mEditText;
    private View mQuick;
    private LinearLayout mQuickRow;
    private EditText mInput;
    private ImageButton mSend;
    private ImageButton mEmoji;
    private ImageButton mBell;
    private Button mDiscord;
    /**
     * True from the moment openPicker starts until closePicker runs; the tray's ready callback
     * checks it so a grid that arrives after a close is not shown.
     */
    private boolean mPickerOpen;
    private FrameLayout mPickerSlot;
    /**
     * Starts disabled; it is enabled only once the tray view is placed in its slot, and disabled
     * again by closePicker and onDestroyView, so a back press reaches other screens whenever the
     * tray is shut.
     */
    private final OnBackPressedCallback mPickerBack = new OnBackPressedCallback(false) {
        @Override public void handleOnBackPressed() { closePicker(false); }
    };
    private View mReplyBar;
    private TextView mReplyName;
    private TextView mReplyText;
    private ImageView mReplySticker;
    private FrameLayout mComposerCard;
    /**
     * Reply target; startEditing clears it first and startReply stops any edit first, so this and
     * mEditing are never both set.
     */
    private ChatMessage mReplyTo;
    /**
     * Message being edited; while set, sends go to chat().edit, slow mode does not apply and the
     * send button shows a check.
     */
    private ChatMessage mEditing;
    private String mConv;
    /**
     * Row id of a quote-jump target that should glow when its row is bound; glow clears it so the
     * effect runs once.
     */
    private String mGlow;
    /**
     * Message id a quote jump is still waiting for, or 0; each render retries it and loads older
     * pages until found or until PENDING_GOTO_MS have passed since mPendingGoToAt.
     */
    private long mPendingGoTo;
    private long mPendingGoToAt;
    /** The unread divider, pinned for the fragment's life so it never slides under a message arriving now. */
    private long mUnreadAt = -1;
    /** Follow only from the live edge; scrolling back suspends follow until the reader returns to the end. */
    private boolean mFollow = true;
    /**
     * Counts arrivals that landed while the reader was scrolled back; reset whenever the list
     * reaches the end or scrollToBottom runs.
     */
    private int mUnseenBelow;
    private final Adapter mAdapter = new Adapter();
    /**
     * Render posted on the list so captions that change with time (mute end, greeting expiry,
     * played time) refresh on their own.
     */
    private final Runnable mTick = this::render;
    private final Runnable mSeenCheck = this::seenCheck;
    /**
     * Id of the newest message from the other side that the seen timer is currently running for,
     * or 0 when no timer runs.
     */
    private long mWatching;
    /**
     * Keys of crewId, userId and join time for joins greeted from this screen, so the say-hi
     * button hides at once even while BadgeRules.canGreet still allows it.
     */
    private final Set<String> mGreeted = new HashSet<>();
    private View mTyping;
    private AvatarView mTypingFace;
    private TextView mTypingText;
    /**
     * Last shown state of the typing line, so its fade runs only when the state flips rather than
     * on every render.
     */
    private boolean mTypingShown;
    /** Slow-mode seconds for this conversation, and when the current wait ends. */
    private int mSlow;
    private long mSlowUntil;
    /** Shown when a send landed in the slow window. */
    private boolean mSlowNote;
    /**
     * Whether the quick-reply chips are currently dimmed; lets dimQuick return early when asked
     * for the state it already shows.
     */
    private boolean mQuickDimmed;
    /** Redraws the composer while a slow window is open. */
    private final Runnable mSlowTick = this::slowTick;
    private final Runnable mComposerCardAsk = this::askComposerCard;
    /**
     * Only the first render with rows places the list at the unread line or the end; later renders
     * follow or raise the jump pill instead.
     */
    private boolean mFirstRender = true;

    /**
     * The layout id given to Fragment's constructor is inflated by the default onCreateView.
     */
    public ChatFragment() {
        super(R.layout.fragment_projects_chat);
    }

    /**
     * On layouts where the resource flag asks for two panes, the list fragment is swapped in with
     * the conversation under the OPEN key so it opens the panel itself; otherwise this fragment is
     * shown alone with ARG_CONV.
     */
    public static void show(FragmentActivity activity, String conv) {
        Bundle args = new Bundle();
        if (activity.getResources().getBoolean(R.bool.projects_chat_two_pane)) {
            args.putString("gg.melnonix.mobile.social.OPEN", conv);
            Tools.swapFragment(activity, ChatListFragment.class, "ProjectsChatListFragment", args);
            return;
        }
        args.putString(ARG_CONV, conv);
        Tools.swapFragment(activity, ChatFragment.class, TAG, args);
    }

    /**
     * Same two-pane decision as show, but routed through SocialUi.open from an existing fragment.
     */
    public static void open(Fragment fragment, String conv) {
        if (fragment.getResources().getBoolean(R.bool.projects_chat_two_pane)) {
            Bundle args = new Bundle();
            args.putString("gg.melnonix.mobile.social.OPEN", conv);
            SocialUi.open(fragment, ChatListFragment.class, "ProjectsChatListFragment", args);
            return;
        }
        Bundle args = new Bundle();
        args.putString(ARG_CONV, conv);
        SocialUi.open(fragment, ChatFragment.class, TAG, args);
    }

    /**
     * The conversation id is read once per fragment instance; a null bundle leaves mConv null.
     */
    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mConv = args == null ? null : args.getString(ARG_CONV);
    }

    /**
     * Wires the header, list, composer, tray and key handling, then restores composer state from a
     * handoff bundle on a fresh create or from saved state after recreation, never from both.
     */
    @Override public void onViewCreated(@NonNull View view, @Nullable Bundle saved) {
        Context context = view.getContext();

        mHeader = view.findViewById(R.id.projects_chat_header);
        // In the two-pane screen the list sits beside this panel, so it needs no back button.
        if (getParentFragment() instanceof ChatListFragment) mHeader.setBackVisible(false);
        // The returned bell button is kept so renderHeader can swap its icon and description when
        // the conversation is muted.
        mBell = mHeader.addAction(R.drawable.projects_ic_bell, R.string.projects_chat_notifications,
                v -> openMute());
        mHeader.addAction(R.drawable.projects_ic_dots, R.string.projects_chat_more, v -> openMore());

        mList = view.findViewById(R.id.projects_chat_list);
        mLayout = new LinearLayoutManager(context);
        // Stacking from the end keeps a short conversation against the composer instead of at the
        // top of the screen.
        mLayout.setStackFromEnd(true);
        mList.setLayoutManager(mLayout);
        mList.setAdapter(mAdapter);
        // Item motion only when motion is enabled.
        if (Motion.enabled(context)) {
            DefaultItemAnimator animator = new DefaultItemAnimator();
            // Change animations are off because rows rebind whenever their content string changes,
            // and a crossfade on every rebind would flicker.
            animator.setSupportsChangeAnimations(false);
            animator.setAddDuration(220);
            animator.setRemoveDuration(190);
            animator.setMoveDuration(280);
            mList.setItemAnimator(animator);
        } else {
            mList.setItemAnimator(null);
        }
        mList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(@NonNull RecyclerView list, int dx, int dy) {
                // canScrollVertically(1) is false exactly when nothing is left below, which is
                // what decides following; reaching the end again resets the unseen count and hides
                // the jump pill.
                boolean atEnd = !list.canScrollVertically(1);
                if (atEnd != mFollow) {
                    mFollow = atEnd;
                    if (atEnd) {
                        mUnseenBelow = 0;
                        showJump(false);
                    }
                }
                // Load older history when scrolling up near the top.
                if (dy < 0 && mLayout.findFirstVisibleItemPosition() <= 3) {
                    SocialService.get(list.getContext()).chat().loadOlder(mConv);
                }
                // Every scroll rechecks whether the newest message from the other side is on
                // screen, starting or cancelling its seen timer.
                watchNewest();
            }
        });
        // SwipeToReply never lets a row swipe away; it only drags the bubble column and starts a
        // reply on release past its threshold.
        new ItemTouchHelper(new SwipeToReply(context)).attachToRecyclerView(mList);

        mNotice = view.findViewById(R.id.projects_chat_notice);
        mEmpty = view.findViewById(R.id.projects_chat_empty);
        mJump = view.findViewById(R.id.projects_chat_jump);
        mClosed = view.findViewById(R.id.projects_chat_closed);
        mProblem = view.findViewById(R.id.projects_chat_problem);
        mCounter = view.findViewById(R.id.projects_chat_counter);
        mProblemRow = view.findViewById(R.id.projects_chat_problem_row);
        mComposer = view.findViewById(R.id.projects_chat_composer);
        mEditBar = view.findViewById(R.id.projects_chat_edit_bar);
        mEditText = view.findViewById(R.id.projects_chat_edit_text);
        mQuick = view.findViewById(R.id.projects_chat_quick);
        mQuickRow = view.findViewById(R.id.projects_chat_quick_row);
        mInput = view.findViewById(R.id.projects_chat_input);
        mSend = view.findViewById(R.id.projects_chat_send);
        mEmoji = view.findViewById(R.id.projects_chat_emoji);
        mDiscord = view.findViewById(R.id.projects_chat_discord);
        mReplyBar = view.findViewById(R.id.projects_chat_reply_bar);
        mReplyName = view.findViewById(R.id.projects_chat_reply_name);
        mReplyText = view.findViewById(R.id.projects_chat_reply_text);
        mReplySticker = view.findViewById(R.id.projects_chat_reply_sticker);
        mComposerCard = view.findViewById(R.id.projects_chat_composer_card);

        mTyping = view.findViewById(R.id.projects_chat_typing);
        mTypingText = view.findViewById(R.id.projects_chat_typing_text);
        mTypingFace = view.findViewById(R.id.projects_chat_typing_face);
        // The surface colour is given to the avatar, presumably to blend its edge with the typing
        // line behind it; set once since the view lives with the fragment's view.
        mTypingFace.setSurfaceColor(ContextCompat.getColor(context, R.color.projects_obsidian_850));
        mSend.setImageTintList(ContextCompat.getColorStateList(context, R.color.projects_chat_send_ink));
        Press.attach(mSend, Press.Style.ICON);
        mSend.setOnClickListener(v -> submit());
        Press.attach(mEmoji, Press.Style.ICON);
        mEmoji.setOnClickListener(v -> openPicker());
        // The keyboard and this tray are exclusive: either side of the flip must leave the other shut,
        // and a back press closes the tray before any screen behind it
        mPickerSlot = view.findViewById(R.id.projects_chat_picker_slot);
        mPickerOpen = false;
        // Returning false lets the EditText still handle the touch, so tapping the field both
        // shuts the tray and raises the keyboard.
        mInput.setOnTouchListener((vw, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && mPickerOpen) closePicker(false);
            return false;
        });
        // Registered with the view lifecycle owner, so the callback is removed with the view and
        // cannot close a tray of a destroyed view.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), mPickerBack);
        View editCancel = view.findViewById(R.id.projects_chat_edit_cancel);
        Press.attach(editCancel, Press.Style.ICON);
        editCancel.setOnClickListener(v -> stopEditing(true));
        View replyCancel = view.findViewById(R.id.projects_chat_reply_cancel);
        Press.attach(replyCancel, Press.Style.ICON);
        replyCancel.setOnClickListener(v -> stopReply());

        // mutate gives this text view its own drawable state, so tinting and bounding it does not
        // change the same icon elsewhere; 16 dp is converted to pixels with the screen density.
        Drawable chevron = ContextCompat.getDrawable(context, R.drawable.projects_ic_arrow_down);
        if (chevron != null) {
            chevron = chevron.mutate();
            chevron.setTint(ContextCompat.getColor(context, R.color.projects_gold_300));
            int size = Math.round(16 * getResources().getDisplayMetrics().density);
            chevron.setBounds(0, 0, size, size);
            mJump.setCompoundDrawablesRelative(null, null, chevron, null);
        }
        Press.attach(mJump, Press.Style.BUTTON);
        mJump.setOnClickListener(v -> scrollToBottom(true));
        ContentTiles.above(mEmpty, PixelSprites.Sprite.CHAT, true, 32);

        // Each edit recomputes the whole composer (problems, counter, send state, quick replies,
        // link card) and reports typing.
        mInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                updateComposer();
                typed();
            }
        });
        // A hardware Enter sends; Shift+Enter and the soft keyboard's Enter fall through to a newline.
        mInput.setOnKeyListener((vw, key, event) -> {
            if (key != KeyEvent.KEYCODE_ENTER && key != KeyEvent.KEYCODE_NUMPAD_ENTER) return false;
            // The soft-keyboard flag and Shift both let Enter reach the field as a newline by
            // returning false.
            if ((event.getFlags() & KeyEvent.FLAG_SOFT_KEYBOARD) != 0 || event.isShiftPressed()) return false;
            // Only the first key-down sends; the key-up and auto-repeats are still consumed by
            // returning true, so a held Enter neither sends twice nor types a newline.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) submit();
            return true;
        });

        // Builds chips only for crew conversations; they are added once per view and shown or
        // hidden later by updateComposer.
        buildQuickReplies(context);

        // Direct conversations get the Discord button and a badge chip before the title;
        // renderHeader later hides the button when the other person has no Discord link.
        if (ChatConv.isDirect(mConv)) {
            Drawable line = SocialChips.discordMark(context, 13);
            if (line != null) mDiscord.setCompoundDrawablesRelative(line, null, null, null);
            mDiscord.setBackground(SocialChips.quiet(context, 7));
            mDiscord.setVisibility(View.VISIBLE);
            Press.attach(mDiscord, Press.Style.BUTTON);
            mDiscord.setOnClickListener(v -> {
                SocialService service = SocialService.get(requireContext());
                SocialModel.Profile other = service.state().profile(ChatConv.other(mConv, service.state().myId()));
                if (other != null) SocialUi.openDiscord(requireActivity(), other);
            });
            mHeaderTag = CrewTagChip.make(context, CrewTagChip.Size.LG);
            mHeader.setTitleLead(mHeaderTag);
        }

        // Runs once before any render, so the composer's hint, send state and problem row are
        // correct from the first frame.
        updateComposer();

        // A fresh create (no saved state) first tries a draft handed over from a previous panel
        // for this conversation; if one is found it wins and the saved-state branch below is
        // skipped.
        if (saved == null) {
            Bundle handoff = takeHandoff(mConv);
            if (handoff != null) {
                restoreComposer(handoff);
                CharSequence draft = handoff.getCharSequence(STATE_DRAFT);
                if (draft != null && draft.length() > 0) {
                    mInput.setText(draft);
                    // The cursor goes to the end of the restored draft so typing continues where
                    // it left off.
                    mInput.setSelection(mInput.getText().length());
                }
                return;
            }
        }
        // After recreation only the edit or reply target is restored; the EditText restores its
        // own text through view state.
        if (saved != null) restoreComposer(saved);
    }

    /**
     * Stores only the edit target or, failing that, the reply target; a list-hosted panel also
     * keeps its draft in the static handoff map.
     */
    @Override public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mEditing != null) outState.putLong(STATE_EDITING, mEditing.id);
        else if (mReplyTo != null) outState.putLong(STATE_REPLY, mReplyTo.id);
        // A list-hosted panel hands its draft to the next panel for this conversation.
        if (getParentFragment() instanceof ChatListFragment) keepHandoff();
    }

    /** Keeps the edit or reply target, the draft and the time it was kept. */
    private void keepHandoff() {
        // Nothing is kept before the view exists or when the panel has no conversation.
        if (mConv == null || mInput == null) return;
        Bundle keep = new Bundle();
        if (mEditing != null) keep.putLong(STATE_EDITING, mEditing.id);
        else if (mReplyTo != null) keep.putLong(STATE_REPLY, mReplyTo.id);
        // The draft is stored as a plain String, so any spans in the field are dropped.
        keep.putCharSequence(STATE_DRAFT, mInput.getText().toString());
        keep.putLong(STATE_KEPT_AT, SystemClock.elapsedRealtime());
        // A later keep for the same conversation replaces this bundle; only one draft per
        // conversation is held.
        HANDOFF.put(mConv, keep);
    }
    /**
     * Removes the bundle even when it is stale, so each handoff is read at most once and old ones
     * do not linger.
     */
    private static Bundle takeHandoff(String conv) {
        if (conv == null) return null;
        Bundle keep = HANDOFF.remove(conv);
        if (keep == null) return null;
        if (!ChatPanes.fresh(keep.getLong(STATE_KEPT_AT), SystemClock.elapsedRealtime())) return null;
        return keep;
    }

    /**
     * A standalone conversation on top of the back stack moves into the two-pane list, or back to it, when the
     * window's layout asks for that. Returns whether this fragment was replaced.
     */
    private boolean toPanes() {
        // Only a top-level fragment can move; a panel inside the list is already in the two-pane
        // screen.
        if (!isAdded() || getParentFragment() != null) return false;
        FragmentManager manager = getParentFragmentManager();
        // Once state is saved no back-stack transaction may be committed, so the move waits for a
        // later resume.
        if (manager.isStateSaved()) return false;
        int count = manager.getBackStackEntryCount();
        // The move applies only when the top back-stack entry carries this class's name, so a
        // conversation under another screen is left alone.
        if (count < 1 || !ChatFragment.class.getName().equals(manager.getBackStackEntryAt(count - 1).getName())) {
            return false;
        }
        String below = count >= 2 ? manager.getBackStackEntryAt(count - 2).getName() : null;
        // ChatPanes.onWindow gets the current two-pane flag, true, and whether the list sits right
        // below, and returns STAY, BACK_TO_LIST or another move.
        ChatPanes.Move move = ChatPanes.onWindow(getResources().getBoolean(R.bool.projects_chat_two_pane), true,
                ChatListFragment.class.getName().equals(below));
        if (move == ChatPanes.Move.STAY || mConv == null) return false;
        // The draft is kept before popping so the panel that opens next for this conversation
        // picks it up through takeHandoff.
        keepHandoff();
        FragmentActivity activity = requireActivity();
        String conv = mConv;
        // mConv and the activity are copied to locals first because after the pop this fragment
        // may no longer be attached.
        manager.popBackStack();
        if (move == ChatPanes.Move.BACK_TO_LIST) {
            // With the list already below, it is asked to open this conversation when it resumes
            // after the pop.
            ChatListFragment.openOnResume(conv);
        } else {
            Bundle args = new Bundle();
            args.putString("gg.melnonix.mobile.social.OPEN", conv);
            Tools.swapFragment(activity, ChatListFragment.class, "ProjectsChatListFragment", args);
        }
        return true;
    }

    /**
     * Needs the book and a conversation; the edit target is tried first and, if that message is
     * gone, the reply target is tried instead, so a vanished message simply restores nothing.
     */
    private void restoreComposer(Bundle saved) {
        ChatBook book = SocialService.get(requireContext()).chat().book();
        if (book == null || mConv == null) return;
        if (saved.containsKey(STATE_EDITING)) {
            ChatMessage message = book.message(mConv, saved.getLong(STATE_EDITING));
            if (message != null) {
                startEditing(message);
                return;
            }
        }
        if (saved.containsKey(STATE_REPLY)) {
            ChatMessage message = book.message(mConv, saved.getLong(STATE_REPLY));
            if (message != null) startReply(message);
        }
    }

    /**
     * Returning null when motion is off or no view exists lets the default transition run;
     * entering fades in while rising 28 dp over 280 ms, leaving fades out while sinking 60% of
     * that over 190 ms.
     */
    @Override public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // Entering rises into place; leaving sinks away.
        View view = getView();
        if (view == null || !Motion.enabled(view.getContext())) return null;
        float drift = 28f * view.getResources().getDisplayMetrics().density;
        AnimatorSet set = new AnimatorSet();
        if (enter) {
            set.playTogether(
                    ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f),
                    ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, drift, 0f));
            set.setDuration(280);
            set.setInterpolator(Motion.EASE_OUT);
            return set;
        }
        set.playTogether(
                ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f),
                ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0f, drift * .6f));
        set.setDuration(190);
        set.setInterpolator(Motion.EASE_IN);
        return set;
    }

    /**
     * Order matters: leave if signed out or the id is invalid, let a resized window move the
     * panel, pin the unread anchor, then listen, mark the conversation shown, refresh and render.
     */
    @Override public void onResume() {
        super.onResume();
        SocialService service = SocialService.get(requireContext());
        if (!service.signedIn() || !ChatConv.valid(mConv)) {
            leave();
            return;
        }
        // A window resize may move this conversation into or out of the two-pane list.
        if (toPanes()) return;
        ChatBook book = service.chat().book();
        // The unread anchor is read only while still unset (-1), so coming back to the screen
        // never moves the divider.
        if (mUnreadAt < 0 && book != null) mUnreadAt = book.firstUnread(mConv);
        service.addListener(this);
        service.conversationShown(mConv);
        // The listener is added before refreshing, so data that arrives from this refresh triggers
        // onSocialChanged and a render.
        service.refresh(false);
        // Warms the emoji data before the picker opens.
        EmojiStore.whenLoaded(requireContext(), () -> { });
        render();
    }

    /**
     * Undoes onResume: stops listening, clears the shown conversation and cancels all four posted
     * runnables, so nothing renders or reports seen while paused.
     */
    @Override public void onPause() {
        super.onPause();
        SocialService service = SocialService.get(requireContext());
        service.removeListener(this);
        service.conversationShown(null);
        if (mList != null) {
            mList.removeCallbacks(mTick);
            mList.removeCallbacks(mSeenCheck);
            mList.removeCallbacks(mComposerCardAsk);
            mList.removeCallbacks(mSlowTick);
        }
        // Clearing the watched id means the next watchNewest after resume starts a fresh
        // one-second timer.
        mWatching = 0;
        if (mTyping != null) {
            mTyping.animate().cancel();
            // The typing line is hidden without animation and mTypingShown reset, so the next
            // render fades it in again if someone is still typing.
            mTyping.setVisibility(View.GONE);
        }
        mTypingShown = false;
    }

    /**
     * Cancels posted work and detaches the adapter, then resets composer and tray state so a
     * recreated view starts with no edit, reply, slow note or open tray; mPickerSlot becomes null
     * so a late tray callback finds no slot.
     */
    @Override public void onDestroyView() {
        if (mList != null) {
            mList.removeCallbacks(mTick);
            mList.removeCallbacks(mSeenCheck);
            mList.removeCallbacks(mComposerCardAsk);
            mList.removeCallbacks(mSlowTick);
            mList.setAdapter(null);
        }
        mEditing = null;
        mReplyTo = null;
        mSlowNote = false;
        mQuickDimmed = false;
        mPickerOpen = false;
        mPickerBack.setEnabled(false);
        mPickerSlot = null;
        mTypingShown = false;
        mPendingGoTo = 0;
        super.onDestroyView();
    }

    @Override public void onSocialChanged() { render(); }

    /**
     * Central refresh, run on every social change, on resume, on timers and after a greeting: it
     * rebuilds rows, adjusts scrolling, retries quote jumps, marks seen, redraws the composer and
     * typing line, and schedules the next timed render.
     */
    private void render() {
        // Renders can arrive from posted runnables or the service after the view is gone; they are
        // ignored then.
        if (!isAdded() || getView() == null) return;
        Context context = requireContext();
        SocialService service = SocialService.get(context);
        if (!service.enabled() || !service.signedIn()) {
            leave();
            return;
        }
        // Account notices are shown only while resumed, so a background render does not pop them.
        if (isResumed()) AccountNotes.showNotices(requireActivity());

        SocialChat chat = service.chat();
        SocialState state = service.state();
        ChatBook book = chat.book();

        // The unread anchor may still be unset on resume if the book was not loaded yet; it is
        // pinned on the first render that has a book.
        if (book != null && mUnreadAt < 0) mUnreadAt = book.firstUnread(mConv);

        renderHeader(context, service);

        // A reply target that vanished is cleared before the rows are built.
        if (mReplyTo != null && (book == null || book.message(mConv, mReplyTo.id) == null)) stopReply();

        // Rows are built from scratch each time; the adapter's diff decides which views actually
        // change.
        List<Row> rows = rows(context, service, book);
        // The count before submit tells a first fill of an empty list (0) apart from real
        // arrivals.
        int before = mAdapter.getItemCount();
        boolean grew = mAdapter.submit(rows);
        // The empty hint needs a loaded book, so an unloaded conversation shows neither messages
        // nor the hint.
        mEmpty.setVisibility(rows.isEmpty() && book != null ? View.VISIBLE : View.GONE);

        // First paint lands at the unread line, or at the newest message.
        if (mFirstRender && !rows.isEmpty()) {
            mFirstRender = false;
            // Row.NEW is present only while the unread anchor matches a message in the book;
            // without it the list lands on the newest row instead.
            int line = positionOf(Row.NEW);
            if (line >= 0) mList.scrollToPosition(line);
            else scrollToBottom(false);
        } else if (grew && before > 0) {
            if (mFollow) scrollToBottom(true);
            else {
                mUnseenBelow++;
                showJump(true);
            }
        }

        // A quote jump is retried on each render for up to 10 seconds: if the target is still
        // missing another older page is requested, otherwise (found, or time up) the pending jump
        // is dropped.
        if (mPendingGoTo != 0) {
            if (SystemClock.elapsedRealtime() - mPendingGoToAt <= PENDING_GOTO_MS && !showMessage(mPendingGoTo)) {
                chat.loadOlder(mConv);
            } else {
                mPendingGoTo = 0;
            }
        }

        // Marking seen only while resumed keeps a render from a paused screen from clearing unread
        // state.
        if (isResumed()) chat.seen(mConv);

        // Slow-mode seconds and the end of the current wait are refreshed before the composer is
        // drawn, since both feed slowWait and the problem line.
        mSlow = chat.slow(mConv);
        mSlowUntil = mSlow > 0 ? chat.slowUntil(mConv) : 0;
        renderComposer(context, service, state);
        scheduleSlowTick();
        renderTyping(context, service);
        // Any earlier timed render is cancelled before choosing the next one, so at most one is
        // pending.
        mList.removeCallbacks(mTick);
        SocialModel.ChatState me = state.chat();
        long now = SocialService.nowSeconds();
        long hubNow = state.hubNow(now);
        // nextTick is in seconds: while muted, wake when the mute ends but at most an hour ahead;
        // a mute ending 7200 s from now wakes in 3600 s and then chooses again.
        long nextTick = me.mutedUntil != null && me.mutedUntil > hubNow
                ? Math.min(3600, me.mutedUntil - hubNow) : 0;
        String crew = ChatConv.crewId(mConv);
        if (crew != null) {
            // Wake when the newest join greeting expires.
            long ends = BadgeRules.nextGreetEnd(state.joins(crew, now), state.myId(), now);
            // The greeting end replaces the mute wake only when it comes sooner or no wake was
            // set; ends is an absolute second, so ends - now is the delay.
            if (ends > 0 && (nextTick == 0 || ends - now < nextTick)) {
                nextTick = ends - now;
            }
        } else {
            // Wake when the played-time caption next changes.
            String othersId = ChatConv.other(mConv, state.myId());
            // Played time shows only for a friend whose presence says playing with a known start.
            SocialModel.Presence other = othersId != null && state.isFriend(othersId) ? state.presence(othersId) : null;
            if (other != null && other.playing() && other.playingSince > 0) {
                // PlayedTime.nextTick gives the seconds until the caption next changes; the
                // earlier of this and the mute wake is kept.
                long tick = PlayedTime.nextTick(Collections.singletonList(other.playingSince), hubNow);
                if (tick > 0 && (nextTick == 0 || tick < nextTick)) nextTick = tick;
            }
        }
        // Seconds become milliseconds plus half a second of slack, so a 60 s delay posts at 60 500
        // ms and the caption has surely changed when it runs.
        if (nextTick > 0) mList.postDelayed(mTick, nextTick * 1000L + 500);
        // Rows may have moved under the viewport, so the seen timer is checked again after every
        // render.
        watchNewest();
    }

    /** Title, caption, badge and mute bell for the conversation. */
    private void renderHeader(Context context, SocialService service) {
        SocialState state = service.state();
        String crewId = ChatConv.crewId(mConv);
        if (crewId != null) {
            SocialModel.Crew crew = state.crew(crewId);
            // An unknown crew falls back to a generic title and no caption.
            mHeader.setTitle(crew == null ? getString(R.string.projects_chat_crew) : crew.team.name);
            int online = crew == null ? 0 : state.onlineInCrew(crewId);
            // The quantity string picks its plural form from the online count and also prints it.
            mHeader.setCaption(crew == null ? null
                    : context.getResources().getQuantityString(R.plurals.projects_crew_online, online, online));
        } else {
            SocialModel.Profile other = state.profile(ChatConv.other(mConv, state.myId()));
            mHeader.setTitle(other == null ? getString(R.string.projects_chat_title) : other.name());
            // The Discord button, shown in onViewCreated for direct chats, is hidden again when
            // the other profile is unknown or has no Discord link.
            if (mDiscord != null)
                mDiscord.setVisibility(other != null && other.hasDiscord() ? View.VISIBLE : View.GONE);
            // Presence and played time are shown only for friends; anyone else gets no caption.
            mHeader.setCaption(other != null && state.isFriend(other.id)
                    ? SocialUi.presenceLine(context, state.presence(other.id),
                    PlayedTime.of(state.presence(other.id), state.hubNow(SocialService.nowSeconds()))) : null);
            if (mHeaderTag != null) {
                // BadgeRules.shown decides from the service gate whether the badge may appear; a
                // null result clears the chip.
                SocialModel.Badge badge = other == null ? null : BadgeRules.shown(service.gate(), other.badge);
                mHeaderTag.setBadge(badge, CrewTagChip.Size.LG, true);
                if (badge != null && other != null) {
                    String id = other.id;
                    // The id is copied so the click opens the badge card for the person shown when
                    // this render ran.
                    mHeaderTag.makeButton(badge, v -> BadgeCard.show(requireActivity(), id));
                }
            }
            ProfileMarks.inline((TextView) mHeader.findViewById(R.id.projects_header_title), other, 16);
        }
        // The title opens the crew or person menu.
        View anchor = mHeader.findViewById(R.id.projects_header_title);
        String crew = ChatConv.crewId(mConv);
        String other = crew == null ? ChatConv.other(mConv, state.myId()) : null;
        // The title menu is attached on every render with the current crew or person id; a
        // conversation with neither gets none.
        if (crew != null || other != null) {
            SocialMenuSheet.attach(anchor, mHeader.getTitleText(), v -> {
                if (!isAdded()) return true;
                if (crew != null) SocialMenuSheet.crew(requireActivity(), crew, false, true, v);
                else SocialMenuSheet.person(requireActivity(), other, null, SocialMenuSheet.Place.DIRECT_CHAT, v);
                return true;
            });
        }
        ChatBook book = service.chat().book();
        // The bell reflects the mute state at the current second; a mute that has ended shows as
        // unmuted even before the book is updated.
        boolean muted = book != null && book.mutedAt(mConv, SocialService.nowSeconds());
        mBell.setImageResource(muted ? R.drawable.projects_ic_bell_slash : R.drawable.projects_ic_bell);
        // Screen readers hear the muted word appended to the bell's label while muted.
        mBell.setContentDescription(muted
                ? getString(R.string.projects_chat_notifications) + ", " + getString(R.string.projects_crew_muted)
                : getString(R.string.projects_chat_notifications));
    }

    /**
     * Maps the service's write refusal to a closed-composer reason; a null reason keeps the
     * composer open, and any refusal not listed (such as NONE) also keeps it open.
     */
    private void renderComposer(Context context, SocialService service, SocialState state) {
        SocialChat.Refusal writable = service.chat().canWrite(mConv);
        String reason;
        switch (writable) {
            case OFF:
                reason = getString(R.string.projects_chat_off);
                break;
            case UNAVAILABLE:
                // Only a loaded state whose gate says chat is off counts as off.
                if (!service.gate().chat && state.loaded()) reason = getString(R.string.projects_chat_off);
                else reason = null;
                break;
            case NOT_FRIENDS:
                reason = getString(R.string.projects_chat_not_friends);
                break;
            case NOT_IN_CREW:
                reason = getString(R.string.projects_chat_not_in_crew);
                break;
            case MUTED:
                Long until = state.chat().mutedUntil;
                // A mute with no known end shows the generic not-sent line rather than an end
                // time.
                reason = until == null ? getString(R.string.projects_chat_not_sent)
                        : getString(R.string.projects_chat_muted_until, SocialUi.moment(context, until));
                break;
            default:
                reason = null;
                break;
        }

        boolean open = reason == null;
        // A closed composer drops any edit (keeping the draft text) and any reply, since neither
        // can be sent.
        if (!open && mEditing != null) stopEditing(false);
        if (!open && mReplyTo != null) stopReply();
        mComposer.setVisibility(open ? View.VISIBLE : View.GONE);
        // The tray closes with the composer.
        if (!open) closePicker(false);
        mClosed.setVisibility(open ? View.GONE : View.VISIBLE);
        if (!open) mClosed.setText(reason);
        // A closed composer hides its problem row and link card.
        if (!open) mProblemRow.setVisibility(View.GONE);
        if (!open) mComposerCard.setVisibility(View.GONE);
        mEmoji.setVisibility(open ? View.VISIBLE : View.GONE);
        // The live-only notice appears only above an open composer, checked at the hub's current
        // time.
        boolean liveOnly = open && state.chat().liveOnlyAt(state.hubNow(SocialService.nowSeconds()));
        mNotice.setVisibility(liveOnly ? View.VISIBLE : View.GONE);
        if (liveOnly) mNotice.setText(R.string.projects_chat_live_only);

        // Quick replies show only in crew chats with an empty draft and no edit or reply;
        // updateComposer applies the same rule on every keystroke.
        boolean showQuick = open && ChatConv.isCrew(mConv) && mEditing == null && mReplyTo == null
                && mInput.getText().length() == 0;
        mQuick.setVisibility(showQuick ? View.VISIBLE : View.GONE);
        updateComposer();
    }

    /**
     * Shows who is typing. While the server offers typing, the list's bottom padding leaves room for the typing line
     * so it never covers the last bubble.
     */
    private void renderTyping(Context context, SocialService service) {
        // Bottom padding is 42 dp while typing is offered and 8 dp otherwise, and changes only
        // when it differs, so the typing line never covers the last bubble and renders do not
        // force needless layout.
        SocialChat chat = service.chat();
        float density = context.getResources().getDisplayMetrics().density;
        boolean offered = chat.offers("typing");
        int slack = Math.round((offered ? 42 : 8) * density);
        if (mList.getPaddingBottom() != slack) {
            mList.setPadding(mList.getPaddingLeft(), mList.getPaddingTop(), mList.getPaddingRight(), slack);
        }
        SocialState state = service.state();
        List<String> names = new ArrayList<>();
        SocialModel.Profile face = null;
        // Without the typing offer the loop sees no writers, so the line hides.
        for (String id : offered ? chat.writers(mConv) : Collections.<String>emptyList()) {
            // Only writers shown online count.
            if (!state.presence(id).online()) continue;
            SocialModel.Profile profile = state.profile(id);
            if (profile == null) continue;
            // The first online writer with a known profile supplies the face shown beside the
            // text.
            if (face == null) face = profile;
            names.add(profile.name());
        }
        // ChatTyping.shape returns null when nobody should be shown; otherwise shape[0] is the
        // total and shape[1] is passed as both plural quantity and count for the three-or-more
        // wording.
        int[] shape = ChatTyping.shape(names);
        boolean show = shape != null;
        if (show) {
            int total = shape[0];
            String text = total == 1 ? getString(R.string.projects_typing_one, names.get(0))
                    : total == 2 ? getString(R.string.projects_typing_two, names.get(0), names.get(1))
                    : context.getResources().getQuantityString(R.plurals.projects_typing_more, shape[1],
                    names.get(0), names.get(1), shape[1]);
            mTypingText.setText(text);
            mTypingFace.setProfile(face);
        }
        // Text and face above are refreshed every render, but the show or hide animation runs only
        // when visibility flips.
        if (show == mTypingShown) return;
        mTypingShown = show;
        mTyping.animate().cancel();
        if (!show) {
            // Hiding fades over 140 ms and only then goes GONE; with motion off it goes GONE at
            // once.
            if (Motion.enabled(context)) {
                mTyping.animate().alpha(0f).setDuration(140).setInterpolator(Motion.EASE_IN)
                        .withEndAction(() -> mTyping.setVisibility(View.GONE)).start();
            } else {
                mTyping.setVisibility(View.GONE);
            }
            return;
        }
        // Showing fades in from zero while rising 6 dp over 180 ms.
        mTyping.setVisibility(View.VISIBLE);
        if (Motion.enabled(context)) {
            mTyping.setAlpha(0f);
            mTyping.setTranslationY(6 * density);
            mTyping.animate().alpha(1f).translationY(0)
                    .setDuration(180).setInterpolator(Motion.EASE_OUT).start();
        }
    }

    /** The newest message from the other side counts as seen once it has stayed visible for READ_AFTER_MS. */
    private void watchNewest() {
        // Only a resumed screen with a list counts as viewing.
        if (!isResumed() || mList == null) return;
        SocialService service = SocialService.get(requireContext());
        ChatBook book = service.chat().book();
        // Seen reporting needs a loaded book and the reads offer from the server.
        if (book == null || !service.chat().offers("reads")) return;
        long newest = book.newestTheirs(mConv);
        // A newest message that is missing or off screen cancels any running timer, so a message
        // must stay visible for the whole second.
        if (newest <= 0 || !visible(newest)) {
            mWatching = 0;
            mList.removeCallbacks(mSeenCheck);
            return;
        }
        // The same message already being timed keeps its timer, so scrolling does not restart the
        // one-second count.
        if (newest == mWatching) return;
        mWatching = newest;
        mList.removeCallbacks(mSeenCheck);
        mList.postDelayed(mSeenCheck, READ_AFTER_MS);
    }

    /**
     * Runs once per timer: it checks visibility again when it fires and reports only if the
     * message is still on screen; either way it clears mWatching so a later watchNewest can time
     * it again.
     */
    private void seenCheck() {
        if (!isResumed() || mWatching == 0) return;
        if (visible(mWatching)) SocialService.get(requireContext()).chat().seenOnScreen(mConv, mWatching);
        mWatching = 0;
    }

    /**
     * Scans only the visible range and stops at the row count, since layout positions can briefly
     * run past the rows just submitted.
     */
    private boolean visible(long messageId) {
        int first = mLayout.findFirstVisibleItemPosition();
        int last = mLayout.findLastVisibleItemPosition();
        if (first < 0 || last < 0) return false;
        for (int position = first; position <= last && position < mAdapter.mRows.size(); position++) {
            Row row = mAdapter.mRows.get(position);
            if (row.entry != null && row.entry.message != null && row.entry.message.id == messageId) return true;
        }
        return false;
    }

    /** Re-derives the problem line, counter, send button, quick replies and link card from the draft. */
    private void updateComposer() {
        // Also called from teardown paths and text changes before attachment; without a field or
        // context there is nothing to draw.
        if (mInput == null || getContext() == null) return;
        SocialChat chat = SocialService.get(requireContext()).chat();
        String draft = mInput.getText().toString();
        ChatText.Verdict state = chat.verdict(draft);
        // Length is measured by ChatText.length on the cleaned draft, the same measure the counter
        // and 250/300 limits below use.
        int length = ChatText.length(ChatText.clean(draft));
        int wait = slowWait();
        // Once the wait reaches zero the "slow mode is on" note is dropped, so it shows only
        // during the wait that a send ran into.
        if (wait == 0) mSlowNote = false;
        CharSequence cue = composerHint();
        // The hint is set only when it changes, since setting it redraws the field.
        if (!TextUtils.equals(mInput.getHint(), cue)) mInput.setHint(cue);

        String problem = null;
        switch (state.problem) {
            case TOO_LONG: problem = getString(R.string.projects_chat_too_long); break;
            case PHONE: problem = getString(R.string.projects_chat_phone); break;
            // A link problem is worded by the rule the verdict names, with the form-hint wording
            // chosen from the draft text.
            case LINK: problem = linkWords(state.rule, draft); break;
            case WORDS: problem = getString(R.string.projects_chat_words); break;
            default: break;
        }
        // A limited account hears about links before it sends them.
        SocialModel.Limited limited = state.problem == ChatText.Problem.NONE
                && !ChatLinks.find(ChatText.clean(draft)).isEmpty() ? chat.linksLimited() : null;
        // With no text problem and at least one link in the cleaned draft, a links limit on the
        // account becomes the problem line and also blocks sending.
        if (limited != null) problem = limitedLinks(limited);
        int problemColor = R.color.projects_flare_400;
        // Slow-mode lines are hints in ash, and the waiting ones are not announced on every tick.
        boolean quiet = false;
        // Priority of the line: a real problem first, then the slow note after a refused send,
        // then the remaining wait, then a plain statement of the slow-mode setting when not
        // editing.
        if (problem == null && mSlowNote) {
            problem = getString(R.string.projects_chat_calm_slow_on);
            problemColor = R.color.projects_ash_300;
        } else if (problem == null && wait > 0) {
            problem = getResources().getQuantityString(R.plurals.projects_chat_calm_slow_wait, wait, wait);
            problemColor = R.color.projects_ash_400;
            quiet = true;
        } else if (problem == null && mSlow > 0 && mEditing == null) {
            problem = getString(R.string.projects_chat_calm_slow_set,
                    getString(R.string.projects_span_seconds, mSlow));
            problemColor = R.color.projects_ash_400;
            quiet = true;
        }

        // The counter shows at 250 characters or more, for example 260 of 300, turning
        // flare-coloured past 300; it shows the wait seconds instead only when the wait is not
        // already the quiet problem line, such as under the slow note.
        boolean waitCount = wait > 0 && !quiet && length < 250;
        boolean counting = waitCount || length >= 250;
        boolean composing = mComposer.getVisibility() == View.VISIBLE;
        // While slow mode is on the row stays INVISIBLE rather than GONE, keeping its height so
        // the composer does not jump as slow lines come and go.
        mProblemRow.setVisibility(composing && (problem != null || counting) ? View.VISIBLE
                : composing && mSlow > 0 ? View.INVISIBLE : View.GONE);
        // Quiet slow-mode lines leave the live region off, so screen readers are not told every
        // tick of the countdown; real problems are announced politely.
        int liveRegion = quiet ? View.ACCESSIBILITY_LIVE_REGION_NONE : View.ACCESSIBILITY_LIVE_REGION_POLITE;
        if (mProblem.getAccessibilityLiveRegion() != liveRegion) mProblem.setAccessibilityLiveRegion(liveRegion);
        // The text is set only when it changes, so an unchanged problem is not announced again.
        if (!TextUtils.equals(mProblem.getText(), problem)) mProblem.setText(problem);
        mProblem.setTextColor(ContextCompat.getColor(requireContext(), problemColor));
        mCounter.setVisibility(counting ? View.VISIBLE : View.GONE);
        mCounter.setText(waitCount ? getString(R.string.projects_span_seconds, wait)
                : getString(R.string.projects_crew_count, length, 300));
        mCounter.setTextColor(ContextCompat.getColor(requireContext(),
                !waitCount && length > 300 ? R.color.projects_flare_400 : R.color.projects_ash_400));
        // The icon-only send button names the slow limit while one runs.
        String sendLabel = getString(wait > 0 ? R.string.projects_chat_calm_slow_on : R.string.projects_chat_send);
        if (!TextUtils.equals(mSend.getContentDescription(), sendLabel)) mSend.setContentDescription(sendLabel);

        // Sending needs no text problem, no links limit, a writable conversation, no wait, and
        // when editing, cleaned text that differs from the message's current text.
        boolean sendable = state.problem == ChatText.Problem.NONE && limited == null
                && chat.canWrite(mConv) == SocialChat.Refusal.NONE
                && (mEditing == null || !ChatText.clean(draft).equals(mEditing.text)) && wait == 0;
        // Pulse the button only once it is attached.
        if (sendable != mSend.isEnabled()) {
            mSend.setEnabled(sendable);
            if (Motion.enabled(requireContext()) && mSend.isAttachedToWindow()) {
                mSend.animate().cancel();
                // Enabling pulses up from 86% scale and disabling settles down from 104%; a
                // detached button is only enabled or disabled, with no animation.
                mSend.setScaleX(sendable ? 0.86f : 1.04f);
                mSend.setScaleY(sendable ? 0.86f : 1.04f);
                mSend.animate().scaleX(1f).scaleY(1f).setDuration(sendable ? 220 : 160)
                        .setInterpolator(sendable ? Motion.EASE_OUT : Motion.EASE_DRAWER).start();
            }
        }
        // Same rule as in renderComposer, applied here so the chips appear and vanish as the draft
        // empties and fills.
        boolean showQuick = mComposer.getVisibility() == View.VISIBLE && ChatConv.isCrew(mConv)
                && mEditing == null && mReplyTo == null && draft.isEmpty();
        if (showQuick != (mQuick.getVisibility() == View.VISIBLE))
            mQuick.setVisibility(showQuick ? View.VISIBLE : View.GONE);
        // Dimming tracks the wait, so chips undim on the tick where the wait ends.
        dimQuick(wait > 0);
        renderComposerCard(draft);
    }

    /** Seconds left in the slow window; edits are not slowed. */
    private int slowWait() {
        // SlowMode.left gets the wait end and the wall clock in milliseconds and returns whole
        // seconds left.
        if (mSlow <= 0 || mEditing != null) return 0;
        return SlowMode.left(mSlowUntil, System.currentTimeMillis());
    }


    /** Dimmed chips stay in place, disabled, while a slow window runs. */
    private void dimQuick(boolean cooling) {
        // Returns early when the dim state is unchanged, so per-keystroke and per-tick calls cost
        // nothing.
        if (mQuickRow == null || cooling == mQuickDimmed) return;
        mQuickDimmed = cooling;
        // Animates only when the chips are on screen; otherwise the alpha is set directly so a
        // hidden row is already right when it appears.
        boolean animate = Motion.enabled(requireContext()) && mQuickRow.isAttachedToWindow()
                && mQuick.getVisibility() == View.VISIBLE;
        for (int i = 0; i < mQuickRow.getChildCount(); i++) {
            View chip = mQuickRow.getChildAt(i);
            chip.setEnabled(!cooling);
            chip.animate().cancel();
            if (animate) {
                chip.animate().alpha(cooling ? 0.4f : 1f).setDuration(150).setInterpolator(Motion.EASE_OUT).start();
            } else {
                chip.setAlpha(cooling ? 0.4f : 1f);
            }
        }
    }

    /** Crew chats get their own hint. */
    private CharSequence composerHint() {
        // Read on every updateComposer; the hint is only reapplied when the wording differs.
        return getString(ChatConv.isCrew(mConv) ? R.string.projects_chat_hint_crew : R.string.projects_chat_hint);
    }

    /** Refreshes slow-mode state while a window is open. */
    private void slowTick() {
        if (!isAdded() || mInput == null) return;
        SocialChat chat = SocialService.get(requireContext()).chat();
        mSlow = chat.slow(mConv);
        mSlowUntil = mSlow > 0 ? chat.slowUntil(mConv) : 0;
        updateComposer();
        scheduleSlowTick();
    }

    /**
     * Keeps at most one tick pending, and none when slow mode is off, the screen is paused or the
     * composer is hidden; SlowMode.nextTick gives the delay in milliseconds and a value of 0 or
     * less ends the chain.
     */
    private void scheduleSlowTick() {
        if (mList == null) return;
        mList.removeCallbacks(mSlowTick);
        if (mSlow <= 0 || !isResumed() || mComposer.getVisibility() != View.VISIBLE) return;
        long next = SlowMode.nextTick(mSlowUntil, System.currentTimeMillis());
        if (next > 0) mList.postDelayed(mSlowTick, next);
    }

    /** The words for the rule that fired, or the generic line when none was named. */
    private String linkWords(ChatLinks.Rule rule, String text) {
        return linkWords(requireContext(), rule, text);
    }
    /**
     * A null rule is treated as "other", which falls to the generic wording.
     */
    static String linkWords(Context context, ChatLinks.Rule rule, String text) {
        String refusal = rule == null ? "other" : rule.wire();
        // A form link typed without a scheme gets the hint wording.
        if ("form".equals(refusal) && !text.toLowerCase(Locale.ROOT).contains("://")) refusal = "formHint";
        // ChatLinkUi.ruleWords reduces the wire name to one of the keys below; anything it returns
        // that is not listed gets the generic line.
        switch (ChatLinkUi.ruleWords(refusal)) {
            case "shortener": return context.getString(R.string.projects_links_rule_shortener);
            case "invite": return context.getString(R.string.projects_links_rule_invite);
            case "file": return context.getString(R.string.projects_links_rule_file);
            case "count": return context.getString(R.string.projects_links_rule_count);
            case "long": return context.getString(R.string.projects_links_rule_long);
            case "http": return context.getString(R.string.projects_links_rule_http);
            case "form": return context.getString(R.string.projects_links_rule_form);
            case "formHint": return context.getString(R.string.projects_links_rule_form_hint);
            case "off": return context.getString(R.string.projects_links_rule_off);
            case "lookalike": return context.getString(R.string.projects_links_rule_lookalike);
            default: return context.getString(R.string.projects_links_rule_other);
        }
    }

    /** The links limit line, with at least one day left. */
    private String limitedLinks(SocialModel.Limited limited) {
        int days = SocialModel.Limited.daysLeft(limited.until, SocialService.nowSeconds());
        return getString(SocialUi.limitedRes(requireContext(), R.string.projects_links_limited,
                R.string.projects_links_limited_account))
                + " " + getResources().getQuantityString(R.plurals.projects_links_limited_opens,
                Math.max(1, days), Math.max(1, days));
    }

    /**
     * The preview of the first allowed link in the draft, shown with the composer. A missing card is asked for
     * after a short pause.
     */
    private void renderComposerCard(String draft) {
        SocialChat chat = SocialService.get(requireContext()).chat();
        ChatLinks.MessageLink live = null;
        if (mComposer.getVisibility() == View.VISIBLE && mEditing == null && chat.linkLists() != null) {
            for (ChatLinks.MessageLink link : ChatLinks.messageLinks(ChatText.clean(draft), chat.linkLists())) {
                if (link.ok) {
                    live = link;
                    break;
                }
            }
        }
        // Each redraw cancels the pending request, so a card is asked for only after the draft has
        // stayed unchanged for 600 ms; typing a character every 300 ms never asks.
        mList.removeCallbacks(mComposerCardAsk);
        if (live == null) {
            mComposerCard.setVisibility(View.GONE);
            mComposerCard.removeAllViews();
            // Clearing the tag means a request already in flight in askComposerCard finds nothing
            // to ask for.
            mComposerCard.setTag(R.id.projects_chat_composer_link, null);
            return;
        }
        ChatCards.Card card = chat.composerCard(live.link.url);
        // With no card yet, the link is stored on the view for the delayed request; a hidden card
        // stays hidden until one exists, while a visible one is bound again in its waiting form.
        if (card == null) {
            mComposerCard.setTag(R.id.projects_chat_composer_link, live);
            mList.postDelayed(mComposerCardAsk, COMPOSER_CARD_MS);
            if (mComposerCard.getVisibility() != View.VISIBLE) return;
        }
        // A refused link hides the card and shows the refusal in the problem row.
        if (card != null && card.state == ChatCards.State.REFUSED) {
            mComposerCard.setVisibility(View.GONE);
            mProblemRow.setVisibility(View.VISIBLE);
            mProblem.setText(R.string.projects_links_refused);
            return;
        }
        // The link is copied to a final local for the click lambda.
        ChatLinks.MessageLink link = live;
        ChatLinkViews.bindCard(mComposerCard, card, live, card == null, card != null,
                v -> ChatLinkViews.open(requireActivity(), link.link.url, link.host, link.trusted));
    }

    /**
     * Reads the link left by renderComposerCard, so the request always names the latest allowed
     * link; an absent tag asks nothing.
     */
    private void askComposerCard() {
        if (!isAdded()) return;
        Object tag = mComposerCard.getTag(R.id.projects_chat_composer_link);
        if (tag instanceof ChatLinks.MessageLink) {
            ChatLinks.MessageLink link = (ChatLinks.MessageLink) tag;
            SocialService.get(requireContext()).chat().wantComposerCard(link.link.url, link.host);
        }
    }

    /** Tells the chat that this user is typing a new message. */
    private void typed() {
        // Edits never report typing, and neither does a blank draft or a field without focus.
        if (mInput == null || mEditing != null) return;
        if (!mInput.hasFocus() || mInput.getText().toString().trim().isEmpty()) return;
        SocialService.get(requireContext()).chat().typed(mConv);
    }

    /**
     * Edit mode sends the new text as an edit and clears the composer at once, showing a toast
     * only if the edit fails; otherwise the draft is sent with the reply target and the
     * synchronous refusal decides what happens next.
     */
    private void submit() {
        FragmentActivity activity = requireActivity();
        SocialService service = SocialService.get(activity);
        String draft = mInput.getText().toString();

        if (mEditing != null) {
            ChatMessage target = mEditing;
            // Edit state is dropped before the field is cleared, so the text change redraws a
            // composer that is no longer in edit mode.
            stopEditing(false);
            mInput.setText("");
            service.chat().edit(target.conv, target.id, draft, new SocialChat.Done() {
                @Override public void ok() { }
                @Override public void failed(SocialProblem problem) {
                    SocialUi.toastProblem(getContext(), problem, mSend);
                }
            });
            return;
        }

        SocialChat.Refusal refused = service.chat().send(mConv, draft, mReplyTo);
        // On success the draft and reply go, following resumes and the list scrolls to the newly
        // added row.
        if (refused == SocialChat.Refusal.NONE) {
            mInput.setText("");
            stopReply();
            mFollow = true;
            scrollToBottom(true);
            return;
        }
        // A slow refusal leaves the draft in place and shows the slow note and wait instead of an
        // error.
        if (refused == SocialChat.Refusal.SLOW) {
            slowRefused();
            return;
        }
        // The reject haptic plays for every other refusal, including EMPTY, which then returns
        // without a message.
        Haptics.reject(mSend);
        // A refusal is an event outside the composer's state, so it paints the problem row itself.
        mProblem.setTextColor(ContextCompat.getColor(activity, R.color.projects_flare_400));
        mProblem.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        String refusal;
        switch (refused) {
            case EMPTY: return;
            case TOO_LONG: refusal = getString(R.string.projects_chat_too_long); break;
            case PHONE: refusal = getString(R.string.projects_chat_phone); break;
            // The verdict is taken again so the line names the link rule that caused the refusal.
            case LINK: refusal = linkWords(service.chat().verdict(draft).rule, draft); break;
            case WORDS: refusal = getString(R.string.projects_chat_words); break;
            case LIMITED_LINKS: {
                SocialModel.Limited limited = service.chat().linksLimited();
                refusal = limited == null ? getString(SocialUi.limitedRes(requireContext(),
                        R.string.projects_links_limited, R.string.projects_links_limited_account))
                        : limitedLinks(limited);
                break;
            }
            default: refusal = getString(R.string.projects_chat_not_sent); break;
        }
        mProblemRow.setVisibility(View.VISIBLE);
        mProblem.setText(refusal);
    }

    /** One tap sends the quick reply straight away. */
    private void sendQuick(View chip, String text) {
        SocialChat.Refusal refused = SocialService.get(requireContext()).chat().send(mConv, text);
        if (refused == SocialChat.Refusal.SLOW) {
            slowRefused();
            return;
        }
        if (refused != SocialChat.Refusal.NONE) {
            Haptics.reject(chip);
            return;
        }
        mFollow = true;
        scrollToBottom(true);
    }

    /**
     * Adds four chips once, each capturing its own text for the click; called only from
     * onViewCreated, so chips are not duplicated within one view.
     */
    private void buildQuickReplies(Context context) {
        if (!ChatConv.isCrew(mConv)) return;
        int[] ids = {
                R.string.projects_chat_quick_coming, R.string.projects_chat_quick_five,
                R.string.projects_chat_quick_where, R.string.projects_chat_quick_come
        };
        float density = getResources().getDisplayMetrics().density;
        for (int id : ids) {
            String text = getString(id);
            TextView chip = new TextView(context);
            chip.setText(text);
            chip.setTextSize(14f);
            chip.setTextColor(ContextCompat.getColor(context, R.color.projects_ash_300));
            chip.setBackground(SocialChips.quiet(context, 7));
            chip.setGravity(Gravity.CENTER);
            chip.setMinHeight(Math.round(36 * density));
            chip.setPadding(Math.round(14 * density), 0, Math.round(14 * density), 0);
            chip.setClickable(true);
            chip.setFocusable(true);
            // Font loading can throw at runtime; the chip then keeps the default typeface.
            try {
                chip.setTypeface(ResourcesCompat.getFont(context, R.font.figtree_semibold));
            } catch (RuntimeException ignored) { }
            Press.attach(chip, Press.Style.BUTTON);
            chip.setOnClickListener(v -> sendQuick(v, text));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, Math.round(36 * density));
            lp.setMarginEnd(Math.round(8 * density));
            mQuickRow.addView(chip, lp);
        }
    }

    /** Opens the emoji and sticker tray in place of the keyboard; a second tap goes back to the keyboard. */
    private void openPicker() {
        if (mPickerOpen) {
            closePicker(true);
            return;
        }
        FragmentActivity activity = requireActivity();
        InputMethodManager keyboard =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before the tray opens, so the two never show together.
        if (keyboard != null) keyboard.hideSoftInputFromWindow(mInput.getWindowToken(), 0);

        SocialChat chat = SocialService.get(activity).chat();
        // Stickers are offered only outside editing and when the sticker set checked here is
        // available, since an edit cannot become a sticker.
        boolean showStickers = mEditing == null && chat.stickerSets().contains("pl1");
        // The flag is set before the inline tray is requested, so its ready callback can tell
        // whether the tray was closed in the meantime.
        mPickerOpen = true;
        EmojiSheet.inline(activity, showStickers, new EmojiSheet.Pick() {
            @Override public void emoji(String emoji) { insert(emoji); }
            @Override public void sticker(String id, View origin) { sendSticker(id, origin); }
        }, new EmojiSheet.Inline() {
            @Override public void ready(View view) {
                // The tray may have closed before the grid was ready.
                FrameLayout slot = mPickerSlot;
                if (!mPickerOpen || slot == null || !isAdded()) return;
                // Any earlier tray view is removed before the new one is added, so reopening never
                // stacks grids.
                slot.removeAllViews();
                slot.addView(view);
                slot.setVisibility(View.VISIBLE);
                // Back closes the tray only from this point, once it is actually on screen.
                mPickerBack.setEnabled(true);
                if (Motion.enabled(slot.getContext())) {
                    slot.setAlpha(0f);
                    slot.setTranslationY(12 * slot.getResources().getDisplayMetrics().density);
                    slot.animate().alpha(1f).translationY(0).setDuration(280)
                            .setInterpolator(Motion.EASE_OUT).start();
                }
            }
            @Override public void close() {
                closePicker(false);
            }
        });
    }

    /**
     * Does nothing when the tray is already shut; otherwise it resets any running entry animation
     * so the next open starts from a clean state, and only a tap on the emoji button reopens the
     * keyboard.
     */
    private void closePicker(boolean reopenKeyboard) {
        if (!mPickerOpen) return;
        mPickerOpen = false;
        mPickerBack.setEnabled(false);
        FrameLayout slot = mPickerSlot;
        if (slot != null) {
            slot.animate().cancel();
            slot.setAlpha(1f);
            slot.setTranslationY(0);
            slot.removeAllViews();
            slot.setVisibility(View.GONE);
        }
        if (reopenKeyboard && mInput != null && isAdded()) {
            mInput.requestFocus();
            InputMethodManager keyboard = (InputMethodManager) requireContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (keyboard != null) keyboard.showSoftInput(mInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void insert(String emoji) {
        if (mInput == null) return;
        // Selection ends can be -1 or reversed; they are ordered and clamped to 0 so the emoji
        // replaces the selected range or lands at the cursor.
        int start = Math.max(0, Math.min(mInput.getSelectionStart(), mInput.getSelectionEnd()));
        int end = Math.max(0, Math.max(mInput.getSelectionStart(), mInput.getSelectionEnd()));
        Editable text = mInput.getText();
        // An emoji that would push the draft past 1200 characters is dropped.
        if (ChatText.length(text.toString()) + ChatText.length(emoji) > 1200) return;
        text.replace(start, end, emoji);
        // The cursor is placed just after the inserted emoji, capped at the text length.
        mInput.setSelection(Math.min(text.length(), start + emoji.length()));
    }

    /**
     * Reloads the slow window from the service, since a refused send may have started or extended
     * it, then shows the note and restarts the countdown.
     */
    private void slowRefused() {
        SocialService service = SocialService.get(requireContext());
        mSlow = service.chat().slow(mConv);
        mSlowUntil = mSlow > 0 ? service.chat().slowUntil(mConv) : 0;
        mSlowNote = true;
        updateComposer();
        scheduleSlowTick();
    }

    /**
     * Stickers use the current reply target; success records the sticker as used, confirms on the
     * tapped tile, clears the reply and scrolls to the end.
     */
    private void sendSticker(String stickerId, View origin) {
        // The tray may deliver after this view went away.
        if (!isAdded() || mList == null) return;
        SocialChat.Refusal refused = SocialService.get(requireContext()).chat().sendSticker(mConv, stickerId, mReplyTo);
        if (refused == SocialChat.Refusal.SLOW) {
            slowRefused();
            return;
        }
        if (refused != SocialChat.Refusal.NONE) {
            Haptics.reject(origin);
            return;
        }
        EmojiStore.usedSticker(requireContext(), stickerId);
        Haptics.confirm(origin);
        stopReply();
        mFollow = true;
        scrollToBottom(true);
    }

    /**
     * Entering edit mode drops any reply, fills the field with the message text and moves the
     * cursor to the end; send stays disabled until the text differs from the original.
     */
    void startEditing(ChatMessage message) {
        stopReply();
        mEditing = message;
        mEditText.setText(message.text);
        mEditBar.setVisibility(View.VISIBLE);
        CardMotion.fadeIn(mEditBar);
        mSend.setImageResource(R.drawable.projects_ic_check);
        mInput.setText(message.text);
        mInput.setSelection(mInput.getText().length());
        // showKeyboard also closes the emoji tray.
        showKeyboard(mInput);
        updateComposer();
    }

    void startReply(ChatMessage message) {
        // A list tap can outlive the transaction that hosted this panel.
        if (!isAdded()) return;
        // Starting a reply abandons an edit and clears its text, since an edit draft is not a
        // reply.
        if (mEditing != null) stopEditing(true);
        mReplyTo = message;
        Context context = requireContext();
        SocialService service = SocialService.get(context);
        String me = service.state().myId();
        SocialModel.Profile author = service.state().profile(message.from);
        // The bar names the viewer, a fallback for unknown authors, or the author's name.
        String name = message.from.equals(me) ? getString(R.string.projects_reply_you)
                : author == null ? getString(R.string.projects_crew_someone) : author.name();
        mReplyName.setText(getString(R.string.projects_reply_replying, name));
        if (message.isSticker()) {
            int res = EmojiStore.stickerRes(context, message.sticker);
            mReplySticker.setVisibility(res != 0 ? View.VISIBLE : View.GONE);
            if (res != 0) mReplySticker.setImageResource(res);
            // A sticker reply shows its image when the sticker resolves and a fixed label instead
            // of text.
            mReplyText.setText(R.string.projects_stickers_unknown);
        } else {
            mReplySticker.setVisibility(View.GONE);
            // Newlines become spaces so the quote fits the bar's single line.
            mReplyText.setText(message.text.replace('\n', ' '));
        }
        // Only a bar that was hidden fades in; switching from one reply target to another just
        // updates its text.
        boolean wasHidden = mReplyBar.getVisibility() != View.VISIBLE;
        mReplyBar.setVisibility(View.VISIBLE);
        if (wasHidden) CardMotion.fadeIn(mReplyBar);
        // Quick replies are hidden at once rather than waiting for the text-change redraw.
        mQuick.setVisibility(View.GONE);
        showKeyboard(mInput);
        updateComposer();
    }

    /**
     * Redraws the composer only while the field and context still exist, since this also runs
     * during teardown paths.
     */
    private void stopReply() {
        if (mReplyTo == null) return;
        mReplyTo = null;
        if (mReplyBar != null) mReplyBar.setVisibility(View.GONE);
        // This also runs during teardown.
        if (mInput != null && getContext() != null) updateComposer();
    }

    /**
     * Focuses the field and raises the keyboard on the next frame, or once the window gains focus
     * if it has none yet.
     */
    private void showKeyboard(EditText field) {
        // The tray and the keyboard never show together.
        closePicker(false);
        field.requestFocus();
        if (field.hasWindowFocus()) {
            field.post(() -> raiseKeyboard(field));
            return;
        }
        // A keyboard request before the window has focus is ignored, so wait for focus.
        field.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
            @Override public void onWindowFocusChanged(boolean gained) {
                if (!gained) return;
                ViewTreeObserver tree = field.getViewTreeObserver();
                if (tree.isAlive()) tree.removeOnWindowFocusChangeListener(this);
                field.post(() -> raiseKeyboard(field));
            }
        });
    }

    /**
     * Asks for the keyboard through both the insets controller and InputMethodManager, and only if
     * the field is still attached.
     */
    private void raiseKeyboard(EditText field) {
        if (!isAdded() || !field.isAttachedToWindow()) return;
        // Only while an edit or reply still wants the keyboard.
        if (mEditing == null && mReplyTo == null) return;
        field.requestFocus();
        WindowCompat.getInsetsController(requireActivity().getWindow(), field)
                .show(WindowInsetsCompat.Type.ime());
        InputMethodManager keyboard =
                (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboard != null) keyboard.showSoftInput(field, 0);
    }

    /**
     * Leaves edit mode, puts the send icon back and either keeps the draft (false) or clears it
     * (true).
     */
    private void stopEditing(boolean clear) {
        if (mEditing == null) return;
        mEditing = null;
        mEditBar.setVisibility(View.GONE);
        mSend.setImageResource(R.drawable.projects_ic_send);
        if (clear) mInput.setText("");
        updateComposer();
    }

    /** Closes this conversation: in its list pane, or by leaving the screen. */
    private void leave() {
        if (getParentFragment() instanceof ChatListFragment) {
            ((ChatListFragment) getParentFragment()).closeConversation(mConv);
        } else {
            SocialUi.leave(this);
        }
    }

    /**
     * Shows the mute sheet with the current mute wording; Long.MAX_VALUE marks an indefinite mute,
     * a preset with no end is stored as Long.MAX_VALUE, and unmuting stores 0.
     */
    private void openMute() {
        FragmentActivity activity = requireActivity();
        SocialService service = SocialService.get(activity);
        ChatBook book = service.chat().book();
        if (book == null) return;
        long now = SocialService.nowSeconds();
        String muted = null;
        // The wording is built only when a mute is in force right now.
        if (book.mutedAt(mConv, now)) {
            long until = book.mutedUntil(mConv);
            muted = until == Long.MAX_VALUE ? getString(R.string.projects_crew_muted)
                    : getString(R.string.projects_crew_muted_until, CloudWords.until(activity, until, now));
        }
        MuteSheet.show(activity, getString(R.string.projects_chat_notifications), mHeader.getTitleText(), muted, now,
                null, null, new MuteSheet.Choice() {
            @Override public void preset(MutePresets.Preset preset, View origin) {
                Long until = MutePresets.until(preset, SocialService.nowSeconds(), TimeZone.getDefault());
                service.chat().setMuted(mConv, until == null ? Long.MAX_VALUE : until);
                Haptics.confirm(origin);
            }
            @Override public void unmute(View origin) {
                service.chat().setMuted(mConv, 0);
                Haptics.confirm(origin);
            }
        });
    }

    /**
     * Builds an action dialog with a report row (direct chats with a friend, when reports are
     * enabled) and a clear-history row that asks for confirmation before clearing.
     */
    private void openMore() {
        FragmentActivity activity = requireActivity();
        SocialService service = SocialService.get(activity);
        View content = LayoutInflater.from(activity).inflate(R.layout.dialog_projects_actions, null, false);
        LinearLayout list = content.findViewById(R.id.projects_actions_list);
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(content).create();

        SocialModel.Profile other = ChatConv.isDirect(mConv)
                ? service.state().profile(ChatConv.other(mConv, service.state().myId())) : null;
        // Report needs the reports gate and a friend.
        if (other != null && service.gate().reports && service.state().isFriend(other.id)) {
            list.addView(CrewViews.actionRow(activity, R.drawable.projects_ic_flag,
                    getString(R.string.projects_report), R.color.projects_bone_100, v -> {
                dialog.dismiss();
                ReportDialog.player(activity, other);
            }));
        }
        list.addView(CrewViews.actionRow(activity, R.drawable.projects_ic_trash,
                getString(R.string.projects_chat_clear), R.color.projects_flare_400, v -> {
            dialog.dismiss();
            SocialUi.confirmDanger(activity, getString(R.string.projects_chat_clear),
                    getString(R.string.projects_chat_clear_ask), getString(R.string.projects_chat_clear),
                    () -> {
                        service.chat().clearHistory(mConv);
                        SocialUi.toast(activity, activity.getString(R.string.projects_chat_cleared));
                    });
        }));
        dialog.show();
    }

    /**
     * Linear search over the current rows; -1 when the id is absent.
     */
    private int positionOf(String id) {
        List<Row> rows = mAdapter.mRows;
        for (int position = 0; position < rows.size(); position++) {
            if (rows.get(position).id.equals(id)) return position;
        }
        return -1;
    }

    /**
     * Messages, plans and join lines in one time order, with day lines and the unread marker between them. A row's
     * content string covers everything its view shows, so any change rebinds it.
     */
    private List<Row> rows(Context context, SocialService service, ChatBook book) {
        List<Row> rows = new ArrayList<>();
        // Without a book or a signed-in id there are no rows, and render then hides the empty hint
        // for a missing book.
        if (book == null) return rows;
        String me = service.state().myId();
        if (me == null) return rows;
        SocialChat chat = service.chat();

        List<ChatBook.Entry> entries = book.entries(mConv);

        List<Local> local = new ArrayList<>();
        long now = SocialService.nowSeconds();
        String crewId = ChatConv.crewId(mConv);
        // Plan times are in seconds and become milliseconds to sort against message times.
        if (crewId != null && service.gate().plans) {
            for (SocialModel.Plan plan : service.state().plans(now, crewId)) {
                local.add(new Local(plan.createdAt * 1000L, plan, null));
            }
        }
        if (crewId != null && service.gate().teams) {
            for (SocialState.CrewJoin join : service.state().joins(crewId, now)) {
                // Joins by blocked people are left out.
                boolean blocked = false;
                for (SocialModel.Profile b : service.state().blocked()) {
                    if (b.id.equals(join.userId)) blocked = true;
                }
                // Join times are converted to milliseconds through book.hubNowMs before sorting
                // with the messages.
                if (!blocked) local.add(new Local(book.hubNowMs(join.at * 1000L), null, join));
            }
        }
        // Plans and joins are sorted together by time so they can be merged with the already
        // ordered entries.
        Collections.sort(local, (a, b) -> Long.compare(a.at, b.at));
        // For each message, how many plans and joins come before it, so grouping can break around them.
        int[] before = new int[entries.size() + 1];
        int cursor = 0;
        for (int i = 0; i < entries.size(); i++) {
            long at = entries.get(i).time();
            while (cursor < local.size() && local.get(cursor).at <= at) cursor++;
            before[i] = cursor;
        }
        before[entries.size()] = local.size();

        // The seen marker is computed only when reads are offered and the viewer shares reads.
        String seenKey = chat.offers("reads")
                && service.state().me() != null && service.state().me().shareRead
                ? book.seenKey(mConv) : null;
        // The link lists are folded into each row's content, so a change to them rebinds every
        // message row.
        ChatLinks.Lists links = chat.linkLists();
        boolean greetAllowed = service.gate().badges;
        // day starts at -1 so the first row always gets a day line.
        long day = -1;
        int at = 0;
        for (int i = 0; i < entries.size(); i++) {
            ChatBook.Entry entry = entries.get(i);
            long ms = entry.time();

            // Extras due before this entry are emitted first; addLocal returns the day it ended on
            // so day lines are not repeated.
            while (at < before[i]) {
                day = addLocal(context, service, rows, local.get(at), day, now);
                at++;
            }

            long d = dayOf(ms);
            // Day line ids are built from the day number, so each day keeps the same row id across
            // renders.
            if (d != day) {
                day = d;
                String label = dayLabel(context, ms);
                rows.add(new Row(T_DAY, "day:" + d, label, null, label, false, false));
            }
            // The unread marker sits right before the pinned first unread message, and only when
            // that message is in the book.
            if (mUnreadAt > 0 && entry.message != null && entry.message.id == mUnreadAt) {
                rows.add(new Row(T_NEW, Row.NEW, "new", null, getString(R.string.projects_chat_new), false, false));
            }
            ChatBook.Entry prev = i > 0 ? entries.get(i - 1) : null;
            ChatBook.Entry next = i + 1 < entries.size() ? entries.get(i + 1) : null;
            // In the example above, entry 1 has before[1] greater than before[0], so an extra
            // lands before it and it starts a new group, while entry 0 ends its group.
            boolean landsBefore = i > 0 && before[i] > before[i - 1];
            boolean landsAfter = before[i + 1] > before[i];
            // A group starts at the first entry, on a change of sender or a long gap, at the
            // unread marker, after a plan or join, or at a reply; a reply always starts its own
            // group.
            boolean newGroup = prev == null || !together(prev, entry, me)
                    || mUnreadAt > 0 && entry.message != null && entry.message.id == mUnreadAt
                    || landsBefore || entry.replyId() > 0;
            // The end of a group mirrors the start rule, looking at the next entry, so the bubble
            // corners and avatar are placed on the right rows.
            boolean groupEnds = next == null || !together(entry, next, me)
                    || mUnreadAt > 0 && next.message != null && next.message.id == mUnreadAt
                    || landsAfter || next.replyId() > 0;

            // Delivery state for the content string; the deletion author and failure reason are
            // included so their lines rebind when they change.
            String state = entry.deleted() ? "deleted:" + entry.tombstone.by
                    : entry.failed() ? "failed:" + entry.outbox.failure
                    : entry.pending() ? "pending" : "sent";
            // A queued send while the connection is not live.
            boolean waiting = entry.outbox != null && service.connection() != SocialService.Connection.LIVE;
            // Text, sticker, state, edit time, group flags, deleting flag and waiting flag all
            // feed the content string.
            String content = entry.key() + "|" + entry.text() + "|" + entry.sticker()
                    + "|" + state + "|" + (entry.message == null ? 0 : entry.message.editedAt)
                    + "|" + newGroup + groupEnds + "|" + entry.deleting + "|" + waiting;
            boolean mine = entry.mine(me);
            // The sender's name, face, badge and marks rebind the row when they change.
            if (!mine) {
                SocialModel.Profile author = service.state().profile(entry.from(me));
                // An unknown author contributes an empty string; a badge counts only while the
                // badges gate is on, matching what bindMessage draws.
                content += "|" + (author == null ? "" : author.name() + author.faceKey()
                        + (greetAllowed && author.badge != null ? author.badge.key() : "")
                        + "|" + ProfileMarks.key(service, author));
            }
            if (entry.deleted()) {
                content += "|" + deletedText(context, entry.tombstone, me, service.state());
            }
            if (entry.replyId() > 0) {
                ChatBook.Quote quote = chat.quote(mConv, entry.replyId(), entry.replyFrom());
                // The quoted message's kind, text and sticker are included so a quote that loads
                // or is deleted later rebinds the reply.
                content += "|q" + quote.kind + (quote.message == null ? "" : quote.message.text + quote.message.sticker);
            }
            for (ChatMessage.Reaction reaction : entry.reactions) {
                content += "|r" + reaction.e + reaction.by;
            }
            if (entry.message != null) {
                ChatCards.Card card = chat.card(mConv, entry.message.id);
                if (card != null) content += "|c" + card.state + card.title;
            }
            // The seen marker falls on the single entry whose key matches the book's seen key.
            boolean seen = entry.key().equals(seenKey);
            // Link lists decide which links are live, so a change to them rebinds the rows.
            content += "|s" + seen + "|l" + (links == null ? "off"
                    : links.trusted.hashCode() + "/" + links.blocked.hashCode() + links.invites);
            Row row = new Row(T_MESSAGE, entry.key(), content, entry, null, newGroup, groupEnds);
            row.seen = seen;
            rows.add(row);
        }
        // Plans and joins after the newest message.
        while (at < local.size()) {
            day = addLocal(context, service, rows, local.get(at), day, now);
            at++;
        }
        return rows;
    }

    /** A row that is not a message: a day line if the day turned, then the plan or join line. */
    private long addLocal(Context context, SocialService service, List<Row> rows, Local arrival, long day,
                          long now) {
        long d = dayOf(arrival.at);
        if (d != day) {
            String label = dayLabel(context, arrival.at);
            rows.add(new Row(T_DAY, "day:" + d, label, null, label, false, false));
        }
        String me = service.state().myId();
        if (arrival.plan != null) {
            SocialModel.Plan plan = arrival.plan;
            SocialModel.Profile by = service.state().profile(plan.by);
            // The viewer's own plans use the "you made" wording; others name the maker, with a
            // fallback for unknown profiles.
            String text = plan.by.equals(me)
                    ? getString(R.string.projects_plans_made_you, PlanViews.when(context, plan.at, now))
                    : getString(R.string.projects_plans_made,
                    by == null ? getString(R.string.projects_crew_someone) : by.name(),
                    PlanViews.when(context, plan.at, now, true));
            rows.add(new Row(T_PLAN, "plan:" + plan.id, "plan|" + text, null, text, false, false));
            return d;
        }
        SocialState.CrewJoin join = arrival.join;
        // An extra with neither plan nor join adds only its day line.
        if (join == null) return d;
        boolean me_ = join.userId.equals(me);
        SocialModel.Profile subject = service.state().profile(join.userId);
        String text = me_ ? getString(R.string.projects_welcome_you)
                : getString(R.string.projects_requests_accepted,
                subject == null ? getString(R.string.projects_crew_someone) : subject.name());
        // A greeting sent from here hides the prompt at once.
        boolean greet = BadgeRules.canGreet(join, me, now)
                && !mGreeted.contains(join.crewId + join.userId + join.at);
        // The content ends with the greet flag, which bindJoin reads back with endsWith("|true")
        // to decide whether to show the say-hi button.
        rows.add(new Row(T_JOIN, "join:" + join.userId + ":" + join.at,
                "join|" + text + "|" + greet, null, text, false, false, join));
        return d;
    }

    /** Same sender, same day, at most GROUP_MS apart. */
    private static boolean together(ChatBook.Entry a, ChatBook.Entry b, String me) {
        if (!a.from(me).equals(b.from(me))) return false;
        long at = a.time(), due = b.time();
        return dayOf(at) == dayOf(due) && Math.abs(due - at) <= GROUP_MS;
    }

    /**
     * Local day number in the device's current time zone, as decided by ChatDays.
     */
    private static long dayOf(long ms) {
        return ChatDays.localDay(ms, TimeZone.getDefault());
    }

    /**
     * Today and yesterday get their own words, recent days a count of days ago, and anything older
     * a formatted date.
     */
    private static String dayLabel(Context context, long ms) {
        long now = System.currentTimeMillis();
        TimeZone zone = TimeZone.getDefault();
        switch (ChatDays.kind(ms, now, zone)) {
            case TODAY: return context.getString(R.string.projects_chat_today);
            case YESTERDAY: return context.getString(R.string.projects_chat_yesterday);
            case DAYS_AGO:
                return context.getString(R.string.projects_chat_days_ago,
                        (int) ChatDays.daysAgo(ms, now, zone));
            default: return AppDates.day(context, ms, now);
        }
    }

    /** Scrolls to the newest row and hides the jump pill. */
    private void scrollToBottom(boolean animate) {
        int last = mAdapter.getItemCount() - 1;
        if (last < 0) return;
        mUnseenBelow = 0;
        showJump(false);
        // Smooth only when the end is near.
        int visible = mLayout.findLastVisibleItemPosition();
        if (animate && Motion.enabled(requireContext()) && visible >= 0 && last - visible < 12) {
            mList.smoothScrollToPosition(last);
        } else {
            mList.scrollToPosition(last);
        }
    }

    /**
     * Does nothing when already in the asked state; hiding is immediate, and showing fades in
     * while rising 8 dp over 200 ms when motion is on.
     */
    private void showJump(boolean show) {
        if (show == (mJump.getVisibility() == View.VISIBLE)) return;
        if (!show) {
            mJump.animate().cancel();
            mJump.setVisibility(View.GONE);
            return;
        }
        mJump.setVisibility(View.VISIBLE);
        if (Motion.enabled(requireContext())) {
            mJump.setAlpha(0f);
            mJump.setTranslationY(8 * getResources().getDisplayMetrics().density);
            mJump.animate().alpha(1f).translationY(0).setDuration(200).setInterpolator(Motion.EASE_OUT).start();
        }
    }

    /** Jumps to a quoted message, loading older pages until it shows up. */
    private void goTo(long messageId) {
        if (showMessage(messageId)) return;
        mPendingGoTo = messageId;
        mPendingGoToAt = SystemClock.elapsedRealtime();
        SocialService.get(requireContext()).chat().loadOlder(mConv);
    }
    /**
     * Finds the row for the message, scrolls it a third of the way down the list, and glows it
     * once the list has laid out; mGlow also makes it glow if it binds later.
     */
    private boolean showMessage(long messageId) {
        String rowId = null;
        // Every row is scanned and the last match wins.
        for (Row row : mAdapter.mRows) {
            if (row.entry != null && row.entry.message != null && row.entry.message.id == messageId)
                rowId = row.id;
        }
        if (rowId == null) return false;
        int position = positionOf(rowId);
        if (position < 0) return false;
        mGlow = rowId;
        mLayout.scrollToPositionWithOffset(position, mList.getHeight() / 3);
        // The post waits for the scroll's layout pass, since before that the holder for the
        // position may not exist.
        mList.post(() -> {
            if (mList == null) return;
            RecyclerView.ViewHolder holder = mList.findViewHolderForAdapterPosition(position);
            if (holder != null) glow(holder.itemView);
        });
        return true;
    }

    /** Briefly fades a row in to mark a jump target. */
    private void glow(View row) {
        mGlow = null;
        View box = row.findViewById(R.id.projects_msg_column);
        if (box == null || !Motion.enabled(row.getContext())) return;
        box.animate().cancel();
        box.setAlpha(0.45f);
        box.animate().alpha(1f).setDuration(600).setInterpolator(Motion.EASE_OUT).start();
    }

    /**
     * Binds day lines, the unread marker and plan lines: only the marker shows the side lines and
     * drops the pill background, and only plans get the gold calendar icon; lines use ash at alpha
     * 115 of 255 for the marker and obsidian otherwise.
     */
    private void bindDay(View row, Row target) {
        boolean divider = target.type == T_NEW;
        boolean plan = target.type == T_PLAN;
        TextView label = row.findViewById(R.id.projects_day_text);
        label.setText(target.label);
        label.setTextColor(ContextCompat.getColor(row.getContext(), divider ? R.color.projects_bone_100
                : plan ? R.color.projects_gold_300 : R.color.projects_ash_400));
        Drawable mark = plan ? ContextCompat.getDrawable(row.getContext(), R.drawable.projects_ic_calendar) : null;
        if (mark != null) {
            mark = mark.mutate();
            mark.setTint(ContextCompat.getColor(row.getContext(), R.color.projects_gold_300));
            int size = Math.round(14 * row.getResources().getDisplayMetrics().density);
            mark.setBounds(0, 0, size, size);
        }
        // The drawable is set every bind, so a recycled view that last showed a plan loses its
        // calendar icon.
        label.setCompoundDrawablesRelative(mark, null, null, null);
        label.setCompoundDrawablePadding(Math.round(6 * row.getResources().getDisplayMetrics().density));
        label.setBackgroundResource(divider ? 0 : R.drawable.projects_pill_background);
        row.findViewById(R.id.projects_day_line_start).setVisibility(divider ? View.VISIBLE : View.GONE);
        row.findViewById(R.id.projects_day_line_end).setVisibility(divider ? View.VISIBLE : View.GONE);
        int lineColor = divider
                ? ColorUtils.setAlphaComponent(ContextCompat.getColor(row.getContext(), R.color.projects_ash_500), 115)
                : ContextCompat.getColor(row.getContext(), R.color.projects_obsidian_700);
        row.findViewById(R.id.projects_day_line_start).setBackgroundColor(lineColor);
        row.findViewById(R.id.projects_day_line_end).setBackgroundColor(lineColor);
    }

    /** The join line: who joined, and a button to say hi. */
    private View joinLine(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER);
        line.setPadding(Math.round(16 * density), Math.round(8 * density),
                Math.round(16 * density), Math.round(8 * density));
        line.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

        TextView text = new TextView(context);
        text.setId(R.id.projects_day_text);
        text.setTextSize(13f);
        text.setTextColor(ContextCompat.getColor(context, R.color.projects_ash_300));
        text.setBackgroundResource(R.drawable.projects_pill_background);
        text.setGravity(Gravity.CENTER_VERTICAL);
        text.setMinHeight(Math.round(28 * density));
        text.setPadding(Math.round(12 * density), 0, Math.round(12 * density), 0);
        Drawable mark = ContextCompat.getDrawable(context, R.drawable.projects_ic_user_plus);
        if (mark != null) {
            mark = mark.mutate();
            mark.setTint(ContextCompat.getColor(context, R.color.projects_gold_300));
            int size = Math.round(14 * density);
            mark.setBounds(0, 0, size, size);
            text.setCompoundDrawablesRelative(mark, null, null, null);
            text.setCompoundDrawablePadding(Math.round(6 * density));
        }
        line.addView(text);

        TextView hi = new TextView(context);
        hi.setId(R.id.projects_chat_state);
        hi.setText(R.string.projects_welcome_say_hi);
        hi.setTextSize(13f);
        hi.setTextColor(ContextCompat.getColor(context, R.color.projects_gold_200));
        hi.setGravity(Gravity.CENTER);
        hi.setMinHeight(Math.round(36 * density));
        hi.setPadding(Math.round(14 * density), 0, Math.round(14 * density), 0);
        hi.setBackground(SocialChips.gold(context, 7));
        try {
            // Font loading can throw at runtime; the button then keeps the default typeface.
            hi.setTypeface(ResourcesCompat.getFont(context, R.font.figtree_semibold));
        } catch (RuntimeException ignored) { }
        Press.attach(hi, Press.Style.BUTTON);
        LinearLayout.LayoutParams sayParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sayParams.setMarginStart(Math.round(8 * density));
        line.addView(hi, sayParams);
        return line;
    }

    /**
     * Shows the say-hi button only when the row's content says greeting is allowed, resetting any
     * fade left on a recycled view.
     */
    private void bindJoin(View row, Row target) {
        ((TextView) row.findViewById(R.id.projects_day_text)).setText(target.label);
        TextView say = row.findViewById(R.id.projects_chat_state);
        SocialState.CrewJoin join = target.join;
        boolean offer = join != null && target.content.endsWith("|true");
        say.animate().cancel();
        say.setAlpha(1f);
        say.setVisibility(offer ? View.VISIBLE : View.GONE);
        if (!offer) return;
        say.setOnClickListener(v -> {
            if (join == null) return;
            SocialChat chat = SocialService.get(requireContext()).chat();
            // The hi sticker when the pack is there, else the welcome text.
            SocialChat.Refusal sent = chat.stickerSets().contains("pl1")
                    && EmojiStore.stickerRes(requireContext(), "pl1/hi") != 0
                    ? chat.sendSticker(mConv, "pl1/hi", null)
                    : chat.send(mConv, getString(R.string.projects_welcome_text));
            if (sent == SocialChat.Refusal.SLOW) {
                slowRefused();
                return;
            }
            if (sent != SocialChat.Refusal.NONE) {
                Haptics.reject(v);
                return;
            }
            Haptics.confirm(v);
            // The greeted key makes the next render build this row with the greet flag false,
            // which hides the button for good on this screen.
            mGreeted.add(join.crewId + join.userId + join.at);
            mFollow = true;
            // With motion on, the button fades for 160 ms and the render runs when the fade ends;
            // otherwise it renders at once.
            if (Motion.enabled(v.getContext())) {
                say.animate().alpha(0f).setDuration(160).setInterpolator(Motion.EASE_OUT)
                        .withEndAction(this::render).start();
            } else {
                render();
            }
        });
    }

    /** Binds one message row. {@code fresh} rows slide in and autoplay their sticker. */
    private void bindMessage(View row, Row target, boolean fresh) {
        Context context = row.getContext();
        SocialService service = SocialService.get(context);
        SocialChat chat = service.chat();
        ChatBook.Entry entry = target.entry;
        if (entry == null) return;
        String me = service.state().myId();
        if (me == null) return;
        boolean mine = entry.mine(me);
        // Only crew chats show faces and names.
        boolean wearsFaces = ChatConv.isCrew(mConv);

        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout line = (LinearLayout) row;
        // Mine sit at the end edge, others at the start, both aligned to the bottom so the avatar
        // lines up with the last bubble.
        line.setGravity((mine ? Gravity.END : Gravity.START) | Gravity.BOTTOM);
        // A group's first row gets 6 dp above it and later rows 1 dp, which packs grouped bubbles
        // tightly.
        line.setPadding(line.getPaddingLeft(), Math.round((target.first ? 6 : 1) * density),
                line.getPaddingRight(), 0);

        LinearLayout column = row.findViewById(R.id.projects_msg_column);
        column.setGravity(mine ? Gravity.END : Gravity.START);

        View avatarSlot = row.findViewById(R.id.projects_msg_face_slot);
        AvatarView avatar = row.findViewById(R.id.projects_msg_avatar);
        View nameRow = row.findViewById(R.id.projects_msg_name_row);
        TextView name = row.findViewById(R.id.projects_msg_name);
        CrewTagChip chip = row.findViewById(R.id.projects_msg_tag);
        SocialModel.Profile author = mine ? null : service.state().profile(entry.from(me));
        boolean formsShow = wearsFaces && !mine;
        // The face slot shows only for others in crew chats; in direct chats it is GONE so bubbles
        // use its width.
        avatarSlot.setVisibility(formsShow ? View.VISIBLE : View.GONE);
        // The avatar shows on the group's last row; the slot keeps its width on the others.
        avatar.setVisibility(formsShow && target.last ? View.VISIBLE : View.INVISIBLE);
        if (formsShow && target.last) {
            avatar.setProfile(author);
            avatar.setSurfaceColor(ContextCompat.getColor(context, R.color.projects_obsidian_950));
        }
        // The name and badge show only on the first row of another person's group in a crew chat.
        nameRow.setVisibility(formsShow && target.first ? View.VISIBLE : View.GONE);
        if (formsShow && target.first) {
            name.setText(author == null ? getString(R.string.projects_crew_someone) : author.name());
            chip.setBadgeOf(author == null ? null : author.id,
                    author == null ? null : BadgeRules.shown(service.gate(), author.badge), CrewTagChip.Size.SM);
            ProfileMarks.inline(name, author, 12);
        }

        bindQuote(row, entry, me);

        LinearLayout captionBox = row.findViewById(R.id.projects_msg_box);
        TextView bubble = row.findViewById(R.id.projects_msg_bubble);
        View stickerBox = row.findViewById(R.id.projects_msg_sticker_box);
        ImageView sticker = row.findViewById(R.id.projects_msg_sticker);
        TextView stickerUnknown = row.findViewById(R.id.projects_msg_sticker_unknown);
        FrameLayout cardBox = row.findViewById(R.id.projects_msg_card);
        TextView refusal = row.findViewById(R.id.projects_msg_link_refused);
        // Before the list is measured its width is 0, so the screen width is used instead.
        int listWidth = mList.getWidth() > 0 ? mList.getWidth() : context.getResources().getDisplayMetrics().widthPixels;
        // Bubbles are bounded by the reading column, not the screen width.
        int index = Math.min(listWidth, context.getResources().getDimensionPixelSize(R.dimen.projects_column_max));
        // Max width is 78% of the column, at least 200 dp, minus 28 dp of padding: a 600 px column
        // at density 2 gives max(400, 468) - 56 = 412 px.
        bubble.setMaxWidth(Math.round(Math.max(200 * density, index * 0.78f)) - Math.round(28 * density));

        String stickerId = entry.sticker();
        // A deleted sticker is drawn as a deleted text line instead of its image.
        boolean onSticker = stickerId != null && !entry.deleted();
        // A lone emoji shows large, without a bubble.
        boolean bigEmoji = !onSticker && !entry.deleted() && EmojiStore.isBigEmoji(entry.text());
        stickerBox.setVisibility(onSticker ? View.VISIBLE : View.GONE);
        captionBox.setVisibility(onSticker ? View.GONE : View.VISIBLE);
        // The card and refusal lines start hidden on every bind and are shown again only by the
        // branches below.
        cardBox.setVisibility(View.GONE);
        refusal.setVisibility(View.GONE);
        if (onSticker) {
            int resource = EmojiStore.stickerRes(context, stickerId);
            // The sticker's name goes into its content description; a missing name reads as empty.
            String wording = EmojiStore.stickerName(context, stickerId);
            sticker.setVisibility(resource != 0 ? View.VISIBLE : View.GONE);
            stickerUnknown.setVisibility(resource != 0 ? View.GONE : View.VISIBLE);
            if (resource != 0) sticker.setImageResource(resource);
            String who = mine ? getString(R.string.projects_crew_you)
                    : author == null ? "" : author.name();
            stickerBox.setContentDescription(mine
                    ? getString(R.string.projects_stickers_sent_mine, wording == null ? "" : wording)
                    : getString(R.string.projects_stickers_sent, who, wording == null ? "" : wording));
            // A recycled view stops the sticker of the row it showed before.
            boolean decoded = target.id.equals(sticker.getTag(R.id.projects_chat_sticker_row));
            sticker.setTag(R.id.projects_chat_sticker_row, target.id);
            if (!decoded) EmojiStore.stopSticker(sticker);
            // Only rows that just arrived autoplay their sticker.
            if (fresh && resource != 0) EmojiStore.playSticker(sticker, stickerId, true);
        } else if (entry.deleted()) {
            bubble.setText(deletedText(context, entry.tombstone, me, service.state()));
            bubble.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            // Italic is added to the current typeface; the text branch sets the regular face back
            // on reuse.
            bubble.setTypeface(bubble.getTypeface(), Typeface.ITALIC);
            bubble.setTextColor(ContextCompat.getColor(context, R.color.projects_ash_400));
            captionBox.setBackground(deletedShape(context, mine, target.first, target.last));
            captionBox.setPadding(Math.round(14 * density), Math.round(9 * density),
                    Math.round(14 * density), Math.round(9 * density));
            Drawable denied = ContextCompat.getDrawable(context, R.drawable.projects_ic_prohibit);
            if (denied != null) {
                denied = denied.mutate();
                denied.setTint(ContextCompat.getColor(context, R.color.projects_ash_400));
                int size = Math.round(15 * density);
                denied.setBounds(0, 0, size, size);
            }
            bubble.setCompoundDrawablesRelative(denied, null, null, null);
            bubble.setCompoundDrawablePadding(Math.round(6 * density));
        } else {
            // Links are only parsed for rows from the book or the outbox; the first allowed link
            // is the one that can have a card.
            List<ChatLinks.MessageLink> found = entry.message != null || entry.outbox != null
                    ? ChatLinks.messageLinks(entry.text(), chat.linkLists()) : Collections.<ChatLinks.MessageLink>emptyList();
            ChatLinks.MessageLink first = null;
            for (ChatLinks.MessageLink link : found) { if (link.ok) { first = link; break; } }
            ChatCards.Card card = entry.message == null ? null : chat.card(mConv, entry.message.id);
            // A stored card for a different URL than the first allowed link is ignored, so an
            // edited message cannot show a stale preview.
            if (card != null && first != null && !card.url.equals(first.link.url)) card = null;

            // A refused link stays plain text.
            boolean refused = card != null && card.state == ChatCards.State.REFUSED;
            bubble.setText(refused ? entry.text() : ChatLinkViews.withLinks(context, entry.text(), found, link ->
                    ChatLinkViews.open(requireActivity(), link.link.url, link.host, link.trusted)));
            // The regular face clears the italic a deleted bind may have left on this recycled
            // view.
            bubble.setTypeface(regularFace(context), Typeface.NORMAL);
            bubble.setTextColor(ContextCompat.getColor(context, R.color.projects_bone_100));
            bubble.setTextSize(TypedValue.COMPLEX_UNIT_SP, bigEmoji ? 36 : 15);
            bubble.setCompoundDrawablesRelative(null, null, null, null);
            if (bigEmoji) {
                // A big emoji has no bubble background and only 4 dp side padding.
                captionBox.setBackground(null);
                captionBox.setPadding(Math.round(4 * density), 0, Math.round(4 * density), 0);
            } else {
                captionBox.setBackground(bubbleShape(context, mine, target.first, target.last, entry.failed()));
                captionBox.setPadding(Math.round(14 * density), Math.round(9 * density),
                        Math.round(14 * density), Math.round(9 * density));
            }
            if (refused) {
                refusal.setVisibility(View.VISIBLE);
            } else if (first != null && entry.message != null && !bigEmoji) {
                // Cards are only fetched for messages younger than a week.
                boolean recent = entry.message.id > 0 && service.chat().book() != null
                        && service.chat().book().hubNowMs(System.currentTimeMillis())
                        - entry.message.id < 7L * 24 * 60 * 60 * 1000;
                // A missing card for a recent message is requested; the card box then shows as
                // waiting until one arrives.
                if (card == null && recent) chat.wantCard(mConv, entry.message);
                if (card != null || recent) {
                    ChatLinks.MessageLink link = first;
                    ChatLinkViews.bindCard(cardBox, card, first, card == null, false,
                            v -> ChatLinkViews.open(requireActivity(), link.link.url, link.host, link.trusted));
                }
            }
        }

        // Deleting and pending rows are dimmed.
        float alpha = entry.deleting ? 0.4f : entry.pending() ? 0.7f : 1f;
        View body = onSticker ? stickerBox : captionBox;
        bindReactions(row, entry, me);
        TextView stamp = row.findViewById(R.id.projects_msg_time);
        ImageView status = row.findViewById(R.id.projects_msg_status);
        View meta = row.findViewById(R.id.projects_msg_meta);
        TextView failed = row.findViewById(R.id.projects_msg_failed);
        boolean seen = target.seen;
        // The time line is hidden on inner group rows that are neither pending, edited nor seen,
        // and always on failed rows, which show the failure line instead.
        meta.setVisibility(!target.last && !entry.pending()
                && (entry.message == null || !entry.message.edited()) && !seen || entry.failed() ? View.GONE : View.VISIBLE);
        // A queued send shows the waiting word instead of its time.
        String clock = AppDates.time(entry.time());
        boolean edited = entry.message != null && entry.message.edited();
        boolean waiting = entry.outbox != null && service.connection() != SocialService.Connection.LIVE;
        // Queued sends while offline show the waiting word, edited messages show the time with the
        // edited word.
        stamp.setText(waiting ? getString(R.string.projects_chat_waiting)
                : edited ? clock + Apart.GAP + getString(R.string.projects_chat_edited) : clock);

        TextView seenText = row.findViewById(R.id.projects_msg_seen);
        seenText.setVisibility(seen && !entry.deleted() && !entry.failed() ? View.VISIBLE : View.GONE);
        // statusState feeds the change tag below, so the tick, clock and seen changes can animate
        // once.
        String statusState;
        if (entry.deleted()) {
            status.setVisibility(View.GONE);
            statusState = "deleted";
        } else if (mine && !entry.failed() && !seen) {
            status.setVisibility(View.VISIBLE);
            boolean pendingSend = entry.pending();
            status.setImageResource(pendingSend ? R.drawable.projects_ic_clock : R.drawable.projects_ic_check);
            status.setImageTintList(ContextCompat.getColorStateList(context,
                    pendingSend ? R.color.projects_ash_400 : R.color.projects_gold_300));
            statusState = pendingSend ? "pending" : "sent";
        } else {
            status.setVisibility(View.GONE);
            statusState = entry.failed() ? "failed" : seen ? "seen" : "theirs";
        }

        if (entry.failed()) {
            failed.setVisibility(View.VISIBLE);
            // Failures from a named refusal cannot be retried and open the message actions
            // instead; offline and unknown failures retry by the outbox nonce.
            boolean retry = retriable(entry.outbox.failure);
            CharSequence problem = failureText(entry.outbox.failure, entry.outbox.rule, entry.text());
            failed.setText(retry ? Apart.of(context, problem, getString(R.string.projects_retry), R.color.projects_bone_100)
                    : problem);
            Drawable alert = ContextCompat.getDrawable(context, R.drawable.projects_ic_warning_circle);
            if (alert != null) {
                alert = alert.mutate();
                alert.setTint(ContextCompat.getColor(context, R.color.projects_flare_400));
                int size = Math.round(15 * density);
                alert.setBounds(0, 0, size, size);
                failed.setCompoundDrawablesRelative(alert, null, null, null);
            }
            // Retriable failures retry; the rest open the message actions.
            LinearLayout actionColumn = column;
            failed.setOnClickListener(v -> {
                if (retry) {
                    Haptics.press(v);
                    chat.retry(entry.outbox.nonce);
                } else {
                    MessageActions.show(requireActivity(), this, mConv, entry, actionColumn);
                }
            });
        } else {
            failed.setVisibility(View.GONE);
        }

        // Animate only when this row's status changed since its last bind.
        Object prior = row.getTag(R.id.projects_chat_state);
        // The tag holds the row id and state joined by '#'; a change only counts when the same
        // row's state differs, so a view recycled from another message does not animate.
        boolean marking = prior instanceof String && ((String) prior).startsWith(target.id + "#")
                && !prior.equals(target.id + "#" + statusState);
        row.setTag(R.id.projects_chat_state, target.id + "#" + statusState);
        boolean animate = Motion.enabled(context);
        // Running animations are cancelled first so a fast rebind never leaves a half-finished
        // alpha or scale.
        body.animate().cancel();
        status.animate().cancel();
        seenText.animate().cancel();
        seenText.setAlpha(1f);
        // The seen text fades in over 180 ms when a message turns seen.
        if (marking && animate && seen && !entry.deleted()) {
            seenText.setAlpha(0f);
            seenText.animate().alpha(1f).setDuration(180).setInterpolator(Motion.EASE_OUT).start();
        }

        // A freshly deleted message pops back from 97% scale and 25% opacity over 220 ms.
        if (marking && animate && entry.deleted()) {
            body.setAlpha(0.25f);
            body.setScaleX(0.97f);
            body.setScaleY(0.97f);
            body.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(220).setInterpolator(Motion.EASE_OUT).start();
        } else if (marking && animate) {
            body.setScaleX(1f);
            body.setScaleY(1f);
            body.animate().alpha(alpha).setDuration(180).setInterpolator(Motion.EASE_OUT).start();
            status.setAlpha(0f);
            status.setScaleX(0.6f);
            status.setScaleY(0.6f);
            status.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(200).setInterpolator(Motion.EASE_OUT).start();
        } else {
            body.setAlpha(alpha);
            body.setScaleX(1f);
            body.setScaleY(1f);
            status.setAlpha(1f);
            status.setScaleX(1f);
            status.setScaleY(1f);
        }
        // Clear any swipe offset left on a recycled row.
        column.animate().cancel();
        column.setAlpha(1f);
        column.setTranslationX(0f);
        // New arrivals slide up 10 dp into place over 260 ms.
        if (fresh && animate) {
            column.setTranslationY(10 * density);
            column.animate().translationY(0f).setDuration(260).setInterpolator(Motion.EASE_OUT).start();
        } else {
            column.setTranslationY(0f);
        }

        String authorName = mine ? getString(R.string.projects_crew_you) : author == null ? "" : author.name();
        // Deleted rows read author, text and time aloud, and every click and long-click is removed
        // from the parts a live message would use.
        if (entry.deleted()) {
            captionBox.setContentDescription(authorName + ": " + bubble.getText() + ", " + clock);
            // Deleted rows offer no message actions.
            captionBox.setOnLongClickListener(null);
            captionBox.setLongClickable(false);
            captionBox.setOnClickListener(null);
            captionBox.setClickable(false);
            body.setOnLongClickListener(null);
            body.setLongClickable(false);
            body.setOnClickListener(null);
            body.setClickable(false);
            bubble.setOnLongClickListener(null);
            bubble.setLongClickable(false);
            row.findViewById(R.id.projects_msg_card).setOnLongClickListener(null);
            row.findViewById(R.id.projects_msg_quote).setOnLongClickListener(null);
            bindSenderMenu(row, entry, me);
            return;
        }
        // The spoken detail follows the same order as the visible status: failed, waiting, seen,
        // then pending or sent for own messages, and nothing for others.
        String detail = entry.failed() ? getString(R.string.projects_chat_failed)
                : waiting ? getString(R.string.projects_chat_waiting) : seen ? getString(R.string.projects_seen)
                : mine ? getString(entry.pending() ? R.string.projects_chat_pending : R.string.projects_chat_sent)
                : "";
        if (!onSticker) {
            body.setContentDescription(authorName + ": " + entry.text()
                    + ", " + clock + (edited ? ", " + getString(R.string.projects_chat_edited) : "")
                    + (detail.isEmpty() ? "" : ", " + detail));
        }
        // Long-pressing the body, bubble, card or quote opens the message actions anchored on the
        // column.
        View.OnLongClickListener menu = v -> {
            Haptics.perform(v, HapticMap.Kind.LONG_PRESS);
            MessageActions.show(requireActivity(), this, mConv, entry, column);
            return true;
        };
        body.setLongClickable(true);
        body.setOnLongClickListener(menu);
        bubble.setOnLongClickListener(menu);
        row.findViewById(R.id.projects_msg_card).setOnLongClickListener(menu);
        row.findViewById(R.id.projects_msg_quote).setOnLongClickListener(menu);
        bindSenderMenu(row, entry, me);
        if (onSticker) {
            // Tapping a sticker replays it once without looping.
            body.setOnClickListener(v -> EmojiStore.playSticker(sticker, stickerId, false));
            body.setClickable(true);
        } else {
            // A failed message opens its actions on a tap.
            body.setOnClickListener(entry.failed() ? v -> MessageActions.show(requireActivity(), this, mConv, entry, column) : null);
            body.setClickable(entry.failed());
        }
    }

    /** The quoted message above a reply; a blocked author's words are never shown. */
    private void bindQuote(View row, ChatBook.Entry entry, String me) {
        View quote = row.findViewById(R.id.projects_msg_quote);
        // A deleted message shows no quote.
        long replyId = entry.deleted() ? 0 : entry.replyId();
        if (replyId <= 0) {
            quote.setVisibility(View.GONE);
            quote.setOnClickListener(null);
            return;
        }
        Context context = row.getContext();
        SocialService service = SocialService.get(context);
        ChatBook.Quote found = service.chat().quote(mConv, replyId, entry.replyFrom());

        TextView name = row.findViewById(R.id.projects_msg_quote_name);
        TextView text = row.findViewById(R.id.projects_msg_quote_text);
        ImageView sticker = row.findViewById(R.id.projects_msg_quote_sticker);
        // The quote sticker starts hidden and is shown only when a quoted sticker resolves.
        sticker.setVisibility(View.GONE);
        quote.setVisibility(View.VISIBLE);

        // Quotes from blocked people read as earlier messages.
        boolean blocked = false;
        if (found.from != null) {
            for (SocialModel.Profile muted : service.state().blocked()) {
                if (muted.id.equals(found.from)) blocked = true;
            }
        }
        if (found.kind == ChatBook.Quote.Kind.MESSAGE && found.message != null && !blocked) {
            SocialModel.Profile author = service.state().profile(found.message.from);
            name.setVisibility(View.VISIBLE);
            name.setText(found.message.from.equals(me) ? getString(R.string.projects_reply_you)
                    : author == null ? getString(R.string.projects_crew_someone) : author.name());
            if (found.message.isSticker()) {
                int res = EmojiStore.stickerRes(context, found.message.sticker);
                if (res != 0) {
                    sticker.setVisibility(View.VISIBLE);
                    sticker.setImageResource(res);
                }
                text.setText(R.string.projects_stickers_unknown);
            } else {
                text.setText(found.message.text.replace('\n', ' '));
            }
            long messageId = found.message.id;
            quote.setOnClickListener(v -> goTo(messageId));
            quote.setClickable(true);
            quote.setContentDescription(getString(R.string.projects_reply_quoted)
                    + ": " + name.getText() + ", " + text.getText());
        } else {
            name.setVisibility(View.GONE);
            // A blocked author's deleted quote still reads as an earlier message, so blocking
            // hides even the fact of deletion.
            boolean refused = found.kind == ChatBook.Quote.Kind.DELETED && !blocked;
            text.setText(refused ? R.string.projects_reply_deleted : R.string.projects_reply_earlier);
            quote.setOnClickListener(null);
            quote.setClickable(false);
            quote.setContentDescription(getString(R.string.projects_reply_quoted) + ": " + text.getText());
        }
    }

    /** Hidden rather than drawn empty when a message has no reactions. */
    private void bindReactions(View row, ChatBook.Entry entry, String me) {
        WrapLayout flow = row.findViewById(R.id.projects_msg_reactions);
        List<ChatMessage.Reaction> reactions = entry.deleted()
                ? Collections.<ChatMessage.Reaction>emptyList() : entry.reactions;
        if (reactions.isEmpty() || entry.message == null) {
            flow.setVisibility(View.GONE);
            flow.removeAllViews();
            return;
        }
        Context context = row.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        flow.setVisibility(View.VISIBLE);
        // Emoji already shown before this bind.
        Set<String> existing = new HashSet<>();
        // Emoji on the chips before this bind are collected from their tags.
        for (int i = 0; i < flow.getChildCount(); i++) {
            Object emoji = flow.getChildAt(i).getTag(R.id.projects_chat_state);
            if (emoji instanceof String) existing.add((String) emoji);
        }
        // New chips pop in only when the same message is bound again.
        boolean touched = Boolean.TRUE.equals(flow.getTag(R.id.projects_chat_state))
                && entry.key().equals(flow.getTag(R.id.projects_menu_action));
        flow.removeAllViews();
        long messageId = entry.message.id;
        for (ChatMessage.Reaction reaction : reactions) {
            boolean mine = reaction.has(me);
            TextView chip = new TextView(context);
            // Each chip shows the emoji and its count; mine are drawn with the mine background and
            // lighter text.
            chip.setText(reaction.e + "  " + reaction.count());
            chip.setTextSize(13f);
            chip.setGravity(Gravity.CENTER);
            chip.setMinHeight(Math.round(28 * density));
            chip.setPadding(Math.round(9 * density), 0, Math.round(10 * density), 0);
            chip.setTextColor(ContextCompat.getColor(context,
                    mine ? R.color.projects_bone_50 : R.color.projects_bone_100));
            chip.setBackground(SocialChips.reaction(context, mine));
            String announce = getResources().getQuantityString(R.plurals.projects_reactions_chip,
                    reaction.count(), reaction.e, reaction.count());
            // When the viewer reacted, the spoken line counts the others: a count of 1 uses the
            // alone wording, a count of 3 says the viewer and 2 others.
            if (mine) announce = reaction.count() == 1
                    ? getString(R.string.projects_reactions_chip_mine_alone, reaction.e)
                    : getResources().getQuantityString(R.plurals.projects_reactions_chip_mine,
                    reaction.count() - 1, reaction.e, reaction.count() - 1);
            chip.setContentDescription(announce);
            chip.setTag(R.id.projects_chat_state, reaction.e);
            chip.setOnClickListener(v -> {
                Haptics.press(v);
                ReactionSheet.show(requireActivity(), mConv, messageId, reaction.e);
            });
            Press.attach(chip, Press.Style.BUTTON);
            flow.addView(chip, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, Math.round(28 * density)));
            if (touched && !existing.contains(reaction.e) && Motion.enabled(context)) {
                chip.setScaleX(0.6f);
                chip.setScaleY(0.6f);
                chip.setAlpha(0f);
                chip.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(220).setInterpolator(Motion.EASE_OUT).start();
            }
        }
        // The flag and key are stored last, so the next bind of this message can tell which chips
        // are new.
        flow.setTag(R.id.projects_chat_state, Boolean.TRUE);
        flow.setTag(R.id.projects_menu_action, entry.key());
    }

    /** Who removed a message: the viewer, staff, a crew leader or moderator, or the sender. */
    static String deletedText(Context context, ChatBook.Tombstone gravestone, String me, SocialState state) {
        if (me != null && gravestone.by.equals(me)) return context.getString(R.string.projects_chat_deleted_mine);
        if (gravestone.byStaff()) return context.getString(R.string.projects_chat_deleted_staff);
        if (gravestone.by.isEmpty() || gravestone.bySender()) {
            return context.getString(R.string.projects_chat_deleted_sender);
        }
        SocialModel.Crew crew = state.crew(ChatConv.crewId(gravestone.conv));
        SocialModel.Member who = crew == null ? null : crew.team.member(gravestone.by);
        if (who != null && who.founder) return context.getString(R.string.projects_chat_deleted_leader);
        if (who != null && who.moderator) return context.getString(R.string.projects_chat_deleted_moderator);
        return context.getString(R.string.projects_chat_deleted_sender);
    }

    /**
     * Loaded once for the process; if the first load throws, the default typeface is kept from
     * then on.
     */
    private static Typeface sRegular;

    static Typeface regularFace(Context context) {
        if (sRegular == null) {
            try {
                sRegular = ResourcesCompat.getFont(context, R.font.figtree_regular);
            } catch (RuntimeException ignored) {
                sRegular = Typeface.DEFAULT;
            }
        }
        return sRegular;
    }

    /** In crew chats, long-pressing another sender's avatar or name opens their menu. */
    private void bindSenderMenu(View row, ChatBook.Entry entry, String me) {
        View avatar = row.findViewById(R.id.projects_msg_avatar);
        View nameRow = row.findViewById(R.id.projects_msg_name_row);
        String from = entry.from(me);
        String crew = ChatConv.crewId(mConv);
        boolean menu = crew != null && !from.equals(me);
        for (View target : new View[]{avatar, nameRow}) {
            if (!menu) {
                target.setOnLongClickListener(null);
                target.setLongClickable(false);
            } else {
                target.setOnLongClickListener(v -> {
                    SocialMenuSheet.person(requireActivity(), from, crew, SocialMenuSheet.Place.CHAT, v);
                    return true;
                });
            }
        }
    }

    /** The bubble's corners with a dashed outline instead of a fill. */
    static Drawable deletedShape(Context context, boolean mine, boolean first, boolean last) {
        GradientDrawable shape = (GradientDrawable) bubbleShape(context, mine, first, last, false);
        float density = context.getResources().getDisplayMetrics().density;
        shape.setColor(Color.TRANSPARENT);
        shape.setStroke(Math.max(1, Math.round(density)), ContextCompat.getColor(context, R.color.projects_obsidian_700),
                4 * density, 3 * density);
        return shape;
    }

    /**
     * Bubble corners narrow where a group continues. A failed send gets a flare outline; mine get their own edge.
     */
    static Drawable bubbleShape(Context context, boolean mine, boolean first, boolean last, boolean failed) {
        float density = context.getResources().getDisplayMetrics().density;
        float big = 18 * density, small = 5 * density;
        float tl, tr, br, bl;
        if (mine) {
            tl = big; tr = first ? big : small; br = small; bl = big;
        } else {
            tl = first ? big : small; tr = big; br = big; bl = small;
        }
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadii(new float[]{tl, tl, tr, tr, br, br, bl, bl});
        shape.setColor(ContextCompat.getColor(context, mine ? R.color.projects_chat_mine : R.color.projects_chat_theirs));
        // A failed send always gets the flare outline, even when it is mine.
        if (failed) shape.setStroke(Math.max(1, Math.round(density)),
                ContextCompat.getColor(context, R.color.projects_flare_400));
        else if (mine) shape.setStroke(Math.max(1, Math.round(density)),
                ContextCompat.getColor(context, R.color.projects_chat_mine_edge));
        return shape;
    }

    /** Offline is a reason to retry; every named refusal (policy, limits, standing) is one to stop. */
    static boolean retriable(ChatBook.Failure failure) {
        if (failure == null) return true;
        switch (failure) {
            case LINK:
            case PHONE:
            case WORDS:
            case LIMITED_LINKS:
            case FEATURE_OFF:
            case NOT_FRIENDS:
            case NOT_IN_CREW:
            case INVALID:
                return false;
            default:
                return true;
        }
    }

    /** The line shown under a failed send. */
    private String failureText(ChatBook.Failure failure, String rule, String body) {
        if (failure == null) return getString(R.string.projects_chat_failed);
        switch (failure) {
            case LINK: return rule == null ? getString(R.string.projects_chat_link)
                    : linkWords(ChatLinks.Rule.of(rule), body);
            case PHONE: return getString(R.string.projects_chat_phone);
            case WORDS: return getString(R.string.projects_chat_words);
            case NOT_FRIENDS: return getString(R.string.projects_chat_not_friends);
            case NOT_IN_CREW: return getString(R.string.projects_chat_not_in_crew);
            case FEATURE_OFF: return getString(R.string.projects_chat2_feature_off);
            case LINKS: return getString(R.string.projects_chat2_failure_links);
            case LIMITED_LINKS: return getString(SocialUi.limitedRes(requireContext(),
                    R.string.projects_links_limited, R.string.projects_links_limited_account));
            case STICKERS: return getString(R.string.projects_chat2_failure_stickers);
            case OFF: return getString(R.string.projects_chat_off);
            case SLOW: return getString(R.string.projects_chat_calm_slow_failure);
            case RATE: return getString(R.string.projects_chat_rate);
            case MUTED: return getString(R.string.projects_chat_failed);
            // A limited account hears its own daily cap.
            case DAILY: {
                SocialModel.Me me = SocialService.get(requireContext()).state().me();
                return me == null || me.limited == null || !me.limited.active(SocialService.nowSeconds())
                        || !me.limited.has("chat_messages") ? getString(R.string.projects_chat_daily)
                        : getString(me.limited.accountAge() ? R.string.projects_limited_chat_today_account
                        : R.string.projects_limited_chat_today, me.limited.perDay("chat_messages"));
            }
            default: return getString(R.string.projects_chat_failed);
        }
    }

    /** Up to twenty messages before the given one. */
    List<ChatMessage> context(ChatMessage pivot) {
        Context context = getContext();
        if (context == null) return new ArrayList<>();
        ChatBook book = SocialService.get(context).chat().book();
        return book == null ? new ArrayList<>() : book.before(pivot, 20);
    }

    /** A plan or join that sits between messages by time. */
    private static final class Local {
        final long at;
        final SocialModel.Plan plan;
        final SocialState.CrewJoin join;

        Local(long at, SocialModel.Plan plan, SocialState.CrewJoin join) {
            this.at = at;
            this.plan = plan;
            this.join = join;
        }
    }

    /**
     * One list row; id is stable across renders and content changes whenever anything the row
     * draws changes.
     */
    private static final class Row {
        /** Id of the unread marker row. */
        static final String NEW = "new";
        final int type;
        final String id;
        final String content;
        final ChatBook.Entry entry;
        final String label;
        /**
         * first and last mark the start and end of a message group and shape corners, padding,
         * names and avatars.
         */
        final boolean first;
        final boolean last;
        final SocialState.CrewJoin join;
        /** Whether this row carries the seen marker. */
        boolean seen;

        Row(int type, String id, String content, ChatBook.Entry entry, String label,
            boolean first, boolean last) {
            this(type, id, content, entry, label, first, last, null);
        }
        Row(int type, String id, String content, ChatBook.Entry entry, String label,
            boolean first, boolean last, SocialState.CrewJoin join) {
            this.type = type;
            this.id = id;
            this.content = content;
            this.entry = entry;
            this.label = label;
            this.first = first;
            this.last = last;
            this.join = join;
        }
    }

    /**
     * Holds the current rows, gives each row id a stable numeric id and marks arrivals at the end
     * as fresh so they animate once.
     */
    private final class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<Row> mRows = new ArrayList<>();
        /** Stable ids, one per row id. */
        private final Map<String, Long> mIds = new HashMap<>();
        /** Messages that arrived at the end since the last submit; they animate in once. */
        private final Set<String> mFresh = new HashSet<>();

        Adapter() {
            setHasStableIds(true);
        }

        /** Diffs the new rows in; returns whether a new row arrived at the end. */
        boolean submit(List<Row> rows) {
            // Returns true when the last row id changed, which render treats as a new arrival at
            // the end.
            List<Row> old = mRows;
            mRows = rows;
            // The first fill notifies a full change instead of diffing, and reports growth
            // whenever there are rows.
            if (old.isEmpty()) {
                notifyDataSetChanged();
                return !rows.isEmpty();
            }
            String oldLast = old.get(old.size() - 1).id;
            boolean grew = !rows.isEmpty() && !rows.get(rows.size() - 1).id.equals(oldLast);
            if (grew) {
                Set<String> existing = new HashSet<>();
                for (Row oldRow : old) existing.add(oldRow.id);
                // Walks back from the end until it meets a row that was already present; the
                // message rows in that tail are marked fresh. Loading older pages adds rows at the
                // top, which never reach this tail.
                for (int i = rows.size() - 1; i >= 0; i--) {
                    if (existing.contains(rows.get(i).id)) break;
                    if (rows.get(i).type == T_MESSAGE) mFresh.add(rows.get(i).id);
                }
            }
            // The diff runs on the calling thread; rows match by id and count as unchanged when
            // their content strings are equal.
            DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override public int getOldListSize() { return old.size(); }
                @Override public int getNewListSize() { return rows.size(); }
                @Override public boolean areItemsTheSame(int oldPos, int newPos) {
                    return old.get(oldPos).id.equals(rows.get(newPos).id);
                }
                @Override public boolean areContentsTheSame(int oldPos, int newPos) {
                    return old.get(oldPos).content.equals(rows.get(newPos).content);
                }
            }).dispatchUpdatesTo(this);
            return grew;
        }

        /**
         * Numbers are assigned lazily as positions are asked for.
         */
        @Override public long getItemId(int position) {
            String id = mRows.get(position).id;
            Long known = mIds.get(id);
            if (known == null) {
                known = (long) mIds.size();
                mIds.put(id, known);
            }
            return known;
        }

        @Override public int getItemViewType(int position) { return mRows.get(position).type; }
        @Override public int getItemCount() { return mRows.size(); }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View row;
            // Press feedback and link touch handling are attached once when the view is created,
            // not on every bind.
            if (viewType == T_MESSAGE) {
                row = inflater.inflate(R.layout.item_projects_chat_message, parent, false);
                Press.attach(row.findViewById(R.id.projects_msg_box), Press.Style.CARD);
                Press.attach(row.findViewById(R.id.projects_msg_sticker_box), Press.Style.CARD);
                Press.attach(row.findViewById(R.id.projects_msg_quote), Press.Style.CARD);
                Press.attach(row.findViewById(R.id.projects_msg_failed), Press.Style.BUTTON);
                ChatLinkViews.attachTouch(row.findViewById(R.id.projects_msg_bubble));
            } else if (viewType == T_JOIN) {
                row = joinLine(parent.getContext());
            } else {
                row = inflater.inflate(R.layout.item_projects_chat_day, parent, false);
            }
            return new RecyclerView.ViewHolder(row) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Row target = mRows.get(position);
            if (target.type == T_MESSAGE) {
                // remove returns true only on the first bind after arrival, so later rebinds of
                // the same message do not animate or autoplay again.
                bindMessage(holder.itemView, target, mFresh.remove(target.id));
                if (target.id.equals(mGlow)) glow(holder.itemView);
            } else if (target.type == T_JOIN) {
                bindJoin(holder.itemView, target);
            } else {
                bindDay(holder.itemView, target);
            }
        }
    }

    /**
     * Dragging a message sideways past the threshold starts a reply when released. The row never actually swipes
     * away: the column follows the finger with resistance and springs back.
     */
    private final class SwipeToReply extends ItemTouchHelper.Callback {
        private boolean mArmed;
        private RecyclerView.ViewHolder mSwiping;
        private final float mThreshold;
        private final float mMax;
        private final Drawable mArrow;

        SwipeToReply(Context context) {
            float density = context.getResources().getDisplayMetrics().density;
            // The arm threshold is 64 dp and the visible drag is capped at 88 dp.
            mThreshold = 64 * density;
            mMax = 88 * density;
            Drawable arrow = ContextCompat.getDrawable(context, R.drawable.projects_ic_chat2_reply);
            mArrow = arrow == null ? null : arrow.mutate();
            if (mArrow != null) {
                mArrow.setTint(ContextCompat.getColor(context, R.color.projects_gold_300));
            }
        }

        /**
         * A drag is allowed only on a loaded message the book says can be replied to, with the
         * replies offer, a writable conversation and no edit in progress.
         */
        private boolean replyable(RecyclerView.ViewHolder holder) {
            int position = holder.getBindingAdapterPosition();
            if (position < 0 || position >= mAdapter.mRows.size() || !isAdded()) return false;
            Row row = mAdapter.mRows.get(position);
            if (row.type != T_MESSAGE || row.entry == null || row.entry.message == null) return false;
            SocialChat chat = SocialService.get(requireContext()).chat();
            ChatBook book = chat.book();
            return book != null && book.canReply(row.entry) && chat.offers("replies")
                    && chat.canWrite(mConv) == SocialChat.Refusal.NONE && mEditing == null;
        }

        @Override
        public int getMovementFlags(RecyclerView list, RecyclerView.ViewHolder holder) {
            // The drag goes toward the end edge: right in left-to-right layouts and left in
            // right-to-left ones.
            if (!replyable(holder)) return 0;
            return makeMovementFlags(0, list.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                    ? ItemTouchHelper.LEFT : ItemTouchHelper.RIGHT);
        }

        @Override
        public void onChildDraw(Canvas canvas, RecyclerView list, RecyclerView.ViewHolder holder, float dX, float dY,
                int actionState, boolean active) {
            View column = holder.itemView.findViewById(R.id.projects_msg_column);
            if (column == null) return;
            float distance = Math.abs(dX);
            // Past the threshold the column follows at a quarter of the finger's pace.
            float eased = distance <= mThreshold ? distance
                    : mThreshold + (Math.min(distance, mMax * 2) - mThreshold) * 0.25f;
            float sign = dX < 0 ? -1f : 1f;
            column.setTranslationX(Math.min(eased, mMax) * sign);
            if (active) {
                mSwiping = holder;
                boolean armed = distance >= mThreshold;
                // A tick haptic plays once each time the drag crosses the threshold outward.
                if (armed && !mArmed) Haptics.perform(column, HapticMap.Kind.TICK);
                mArmed = armed;
            }
            // The arrow fades in with progress to the threshold and grows from 60% to 100% of 22
            // dp, centred 18 dp in from the edge the drag comes from.
            if (mArrow != null && distance > 4) {
                View item = holder.itemView;
                float density = item.getResources().getDisplayMetrics().density;
                int size = Math.round(22 * density);
                float progress = Math.min(1f, distance / mThreshold);
                int centerY = item.getTop() + item.getHeight() / 2;
                float inset = density * 18;
                float half = size / 2f;
                int centerX = Math.round(item.getLeft() + inset + half);
                if (sign < 0) centerX = Math.round(item.getRight() - inset - half);
                mArrow.setAlpha(Math.round(255 * progress));
                int radius = Math.round(size * (progress * 0.4f + 0.6f) / 2f);
                mArrow.setBounds(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
                mArrow.draw(canvas);
            }
        }

        @Override
        public void clearView(RecyclerView list, RecyclerView.ViewHolder holder) {
            super.clearView(list, holder);
            View column = holder.itemView.findViewById(R.id.projects_msg_column);
            if (column != null) {
                if (Motion.enabled(list.getContext())) {
                    column.animate().translationX(0f).setDuration(200).setInterpolator(Motion.EASE_OUT).start();
                } else {
                    column.setTranslationX(0f);
                }
            }
            if (mArmed && holder == mSwiping) {
                int position = holder.getBindingAdapterPosition();
                if (position >= 0 && position < mAdapter.mRows.size()) {
                    Row row = mAdapter.mRows.get(position);
                    if (row.entry != null && row.entry.message != null) startReply(row.entry.message);
                }
            }
            mArmed = false;
            mSwiping = null;
        }

        @Override
        public float getSwipeEscapeVelocity(float defaultValue) {
            // Neither fling speed nor distance can ever complete a swipe, so rows never leave the
            // list.
            return Float.MAX_VALUE;
        }

        @Override
        public float getSwipeThreshold(RecyclerView.ViewHolder holder) {
            return Float.MAX_VALUE;
        }

        @Override
        public boolean onMove(RecyclerView list, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target) {
            // Rows cannot be reordered.
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder holder, int direction) { }
    }
}
