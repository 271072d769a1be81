/*
 * Builds a compact voice-lobby chat panel entirely in code: a message list with an empty-state
 * label, a refusal line, an input row with emoji and send buttons, and a slot for an inline emoji
 * and sticker picker. Callers push RoomChat snapshots through update(), and redraw() merges them
 * with locally echoed outgoing messages, drops lines from blocked users, groups consecutive lines
 * by author and time, and hands the rows to a stable-id adapter that diffs them and animates rows
 * newly appended at the tail. Typed text must pass the social chat verdict before it reaches
 * VoiceLink; a refusal shows above the field, and a long press on a row opens retry, copy,
 * discard, delete or report actions. The Host supplies author names and profiles and is told the
 * typing state from field focus, and close() stores the draft in static fields, which update()
 * restores the next time it enters the same room.
 */
package gg.melnonix.mobile.social.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.mods.Motion;
import gg.melnonix.mobile.social.ChatLinks;
import gg.melnonix.mobile.social.ChatMessage;
import gg.melnonix.mobile.social.ChatText;
import gg.melnonix.mobile.social.SocialModel;
import gg.melnonix.mobile.social.SocialService;
import gg.melnonix.mobile.ui.Apart;
import gg.melnonix.mobile.ui.AppDates;
import gg.melnonix.mobile.ui.HapticMap;
import gg.melnonix.mobile.ui.Haptics;
import gg.melnonix.mobile.ui.Press;
import gg.melnonix.mobile.voice.RoomChat;
import gg.melnonix.mobile.voice.RoomChatEchoes;
import gg.melnonix.mobile.voice.VoiceAnswer;
import gg.melnonix.mobile.voice.VoiceLink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Live voice lobby chat as an embedded panel — the compact sibling of {@link ChatFragment}. */
public final class RoomChatPanel {

    /** Supplies names and profiles for chat authors and receives the typing state. */
    public interface Host {
        /**
         * Called with true when the input field gains focus and false when it loses it.
         */
        void typing(boolean on);

        /**
         * Gives the display name for another author's id; own rows use the local "you" string
         * instead.
         */
        String name(String id);

        /**
         * Used for the avatar on the last row of another author's group and as the author passed
         * to a report.
         */
        SocialModel.Profile profile(String user);
    }

    /**
     * Five minutes, or 300000 ms; two neighbouring lines from the same author stay in one visual
     * group only while their timestamps are closer than this.
     */
    private static final long GROUP_MS = 5L * 60L * 1000L;
    /**
     * Shared cap for the field's length filter and for emoji inserted by the picker.
     */
    private static final int FIELD_MAX = 1200;

    private final FragmentActivity mActivity;
    private final Host mHost;
    /**
     * Screen density, used by dp() and for the pixel offsets of the entry animations.
     */
    private final float mDp;

    private final LinearLayout mRoot;
    private final RecyclerView mList;
    private final TextView mEmpty;
    private final TextView mProblem;
    private final ImageButton mEmoji;
    private final EditText mInput;
    private final ImageButton mSend;
    private final FrameLayout mPickerSlot;
    private final Adapter mAdapter = new Adapter();
    /**
     * Holds outgoing messages shown before the server confirms them; cleared when the panel moves
     * to a different room.
     */
    private final RoomChatEchoes mEchoes = new RoomChatEchoes();

    /**
     * Latest snapshot from update(); null until a snapshot with a room arrives, and every reader
     * copies it to a local first.
     */
    private RoomChat.View mChat;
    /**
     * Whether the voice link is live; sending, the emoji button and stickers all require it.
     */
    private boolean mLive;
    /**
     * Set by setShown(); markSeen() reports nothing while the panel is not the visible surface.
     */
    private boolean mShown;
    /**
     * Timestamp of the newest line already reported as seen in the current room.
     */
    private long mSeenSent;
    /**
     * True from the moment a picker is requested until closePicker() runs, including the wait
     * before the picker view is ready.
     */
    private boolean mPickerOpen;
    /**
     * Ids of blocked users; their lines are hidden in redraw() and left out of report context.
     */
    private Set<String> mBlocked = null;
    /**
     * Forces the first update() to run even when it receives null and false, which match the
     * initial field values and would otherwise be skipped as unchanged.
     */
    private boolean mUpdated;

    /** The lobby you are in keeps one draft across panel recreation until you send. */
    private static String sDraftRoom;
    /**
     * Static, so the draft outlives this panel instance; both fields are written only by close()
     * and read only by update().
     */
    private static String sDraft;

    /**
     * Builds the whole view tree at once; nothing is shown until update() supplies a snapshot.
     */
    public RoomChatPanel(FragmentActivity activity, Host host) {
        mActivity = activity;
        mHost = host;
        mDp = activity.getResources().getDisplayMetrics().density;
        // Loaded before any redraw, since redraw() and report() read the set without a null check.
        mBlocked = blockedIds(activity);

        // The list takes the remaining height.
        mRoot = new LinearLayout(activity);
        mRoot.setOrientation(LinearLayout.VERTICAL);
        FrameLayout centre = new FrameLayout(activity);
        mList = new RecyclerView(activity);
        LinearLayoutManager lm = new LinearLayoutManager(activity);
        lm.setStackFromEnd(true); // a thread opens on its newest message
        mList.setLayoutManager(lm);
        mList.setAdapter(mAdapter);
        mList.setClipToPadding(false);
        mList.setPadding(0, dp(4), 0, dp(4));
        mList.setVerticalScrollBarEnabled(false);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the empty label sits centred over the list
        // inside the same frame.
        centre.addView(mList, new FrameLayout.LayoutParams(-1, -1));
        mEmpty = new TextView(activity);
        mEmpty.setText(R.string.projects_room_chat_empty);
        mEmpty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mEmpty.setTextColor(ContextCompat.getColor(activity, R.color.projects_ash_400));
        mEmpty.setGravity(Gravity.CENTER);
        mEmpty.setPadding(dp(24), dp(12), dp(24), dp(12));
        font(mEmpty, R.font.figtree_regular);
        centre.addView(mEmpty, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        // Zero height with weight 1 lets the list frame take whatever the problem line, the
        // controls and the picker slot leave over.
        mRoot.addView(centre, new LinearLayout.LayoutParams(-1, 0, 1f));

        // The local refusal, right above the field it belongs to.
        mProblem = new TextView(activity);
        mProblem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        mProblem.setTextColor(ContextCompat.getColor(activity, R.color.projects_flare_400));
        mProblem.setPadding(dp(8), dp(4), dp(8), 0);
        // A polite live region makes screen readers announce a refusal when its text appears.
        mProblem.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        mProblem.setVisibility(View.GONE);
        font(mProblem, R.font.figtree_regular);
        mRoot.addView(mProblem);

        LinearLayout controls = new LinearLayout(activity);
        controls.setOrientation(LinearLayout.HORIZONTAL);
        controls.setGravity(Gravity.BOTTOM);
        controls.setPadding(0, dp(6), 0, 0);
        mEmoji = new ImageButton(activity);
        mEmoji.setImageResource(R.drawable.projects_ic_chat2_smiley);
        mEmoji.setImageTintList(ContextCompat.getColorStateList(activity, R.color.projects_ash_300));
        mEmoji.setBackgroundResource(R.drawable.projects_icon_button_ripple);
        mEmoji.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
        mEmoji.setPadding(dp(12), dp(12), dp(12), dp(12));
        mEmoji.setContentDescription(activity.getString(R.string.projects_picker_open));
        mEmoji.setOnClickListener(v -> togglePicker());
        Press.attach(mEmoji, Press.Style.ICON);
        // Keeps the emoji button at a 48dp square touch target, the same size as the send button.
        controls.addView(mEmoji, new LinearLayout.LayoutParams(dp(48), dp(48)));
        mInput = new EditText(activity);
        mInput.setBackgroundResource(R.drawable.projects_chat_input);
        mInput.setHint(R.string.projects_room_chat_hint);
        mInput.setHintTextColor(ContextCompat.getColor(activity, R.color.projects_ash_400));
        mInput.setTextColor(ContextCompat.getColor(activity, R.color.projects_bone_100));
        mInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        mInput.setMinHeight(dp(48));
        mInput.setMaxLines(5);
        mInput.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        mInput.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // The autofill flag exists only from API 26, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        // The filter caps typed or pasted text at FIELD_MAX characters; emoji from the picker are
        // checked separately in insert().
        mInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(FIELD_MAX)});
        mInput.setPadding(dp(16), dp(10), dp(16), dp(10));
        font(mInput, R.font.figtree_regular);
        LinearLayout.LayoutParams il = new LinearLayout.LayoutParams(0, -2, 1f);
        il.setMarginStart(dp(2));
        controls.addView(mInput, il);

        mSend = new ImageButton(activity);
        mSend.setImageResource(R.drawable.projects_ic_send);
        mSend.setBackgroundResource(R.drawable.projects_chat_send_bg);
        mSend.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
        mSend.setPadding(dp(13), dp(13), dp(13), dp(13));
        mSend.setContentDescription(activity.getString(R.string.projects_chat_send));
        // Starts disabled; updateSend() enables it once the panel is live and the trimmed field is
        // non-empty.
        mSend.setEnabled(false);
        mSend.setOnClickListener(v -> submit());
        Press.attach(mSend, Press.Style.ICON);
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(dp(48), dp(48));
        sl.setMarginStart(dp(8));
        controls.addView(mSend, sl);
        mRoot.addView(controls, new LinearLayout.LayoutParams(-1, -2));

        mPickerSlot = new FrameLayout(activity);
        mPickerSlot.setVisibility(View.GONE);
        mRoot.addView(mPickerSlot,
                new LinearLayout.LayoutParams(-1, -2));

        // Any edit hides a visible refusal, so a message stays on screen only until the user
        // changes the text it was about.
        mInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) { }
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) { }
            @Override public void afterTextChanged(Editable s) {
                if (mProblem.getVisibility() == View.VISIBLE) mProblem.setVisibility(View.GONE);
                updateSend();
            }
        });
        // Focus is what "typing" means.
        mInput.setOnFocusChangeListener((v, focused) -> {
            // Focusing the field closes the picker without asking for the keyboard, because the
            // field already has focus.
            if (focused) closePicker(false);
            mHost.typing(focused);
        });
        // When the picker covers the keyboard area, a tap on the field closes it and asks for the
        // keyboard again.
        mInput.setOnClickListener(v -> {
            if (mPickerOpen) closePicker(true); // reopen the keyboard
        });
    }

    /**
     * The root to add to a parent; the panel does not attach itself.
     */
    public View view() { return mRoot; }

    /**
     * The latest chat snapshot and voice-link live state. Entering the room a draft was saved
     * for restores that draft into an empty field.
     */
    public void update(RoomChat.View chat, boolean live) {
        // Skips the work when neither the snapshot reference nor the live flag changed; a new
        // snapshot object with equal content still triggers a redraw.
        if (mUpdated && chat == mChat && live == mLive) return;
        mUpdated = true;
        // Example: a panel closed in room "r" with "hi" typed saved both values; the next panel's
        // first update for room "r" finds mChat null and an empty field and restores "hi" with the
        // caret at the end. Text already in the field is never overwritten, and an empty saved
        // draft is ignored.
        boolean retainDraft = chat != null
                && (mChat == null || !chat.room.equals(mChat.room))
                && chat.room.equals(sDraftRoom) && mInput.getText().length() == 0
                && sDraft != null && !sDraft.isEmpty();
        if (retainDraft) {
            mInput.setText(sDraft);
            mInput.setSelection(mInput.getText().length());
        }
        // Echoes belong to one room, so they are dropped only when moving from one known room to
        // another; a null snapshot keeps them.
        if (chat != null && mChat != null && !chat.room.equals(mChat.room)) mEchoes.clear();
        // Entering a room restarts seen-tracking, so the first newest line with a positive
        // timestamp there gets reported.
        if (chat != null && (mChat == null || !chat.room.equals(mChat.room))) mSeenSent = 0;
        mChat = chat;
        mLive = live;
        // A dropped link disables the field and emoji button and dims the emoji button to half
        // opacity, while the text already typed stays in place.
        mInput.setEnabled(live);
        mEmoji.setEnabled(live);
        mEmoji.setAlpha(live ? 1f : 0.5f);
        updateSend();
        redraw();
    }

    /** Recomputes the blocked set and repaints only when it changed. */
    public void socialChanged() {
        // A fresh set is built on each call, so equals() compares contents, and an unchanged block
        // list costs no redraw.
        Set<String> now = blockedIds(mActivity);
        if (now.equals(mBlocked)) return;
        mBlocked = now;
        redraw();
    }

    /**
     * Returns a new mutable set of profile ids read from the social service's current blocked
     * list; callers may replace mBlocked with it.
     */
    public static Set<String> blockedIds(Context context) {
        Set<String> out = new HashSet<>();
        for (SocialModel.Profile p : SocialService.get(context).state().blocked()) out.add(p.id);
        return out;
    }

    /** An outgoing optimistic message (text, or a sticker identity). */
    private void echo(String body, String sticker) {
        // No snapshot means no room and no own id, so nothing is echoed.
        RoomChat.View chat = mChat;
        if (chat == null) return;
        mEchoes.add(body, sticker, chat.me, SystemClock.elapsedRealtime());
        redraw();
        // A second redraw 5.1 seconds later runs rows() again with a later clock, so the echo list
        // is re-evaluated without waiting for the next snapshot.
        mList.postDelayed(this::redraw, 5100L);
    }

    /** Merge persisted history and optimistic messages, then submit one complete row model. */
    private void redraw() {
        // Also runs with a null snapshot; mEchoes.rows() receives it as is.
        RoomChat.View chat = mChat;
        List<RoomChat.Line> kept = new ArrayList<>();
        for (RoomChat.Line line : mEchoes.rows(chat, SystemClock.elapsedRealtime())) {
            // Another author's line is hidden when that author is blocked; own lines are always
            // kept.
            if (!line.mine && mBlocked.contains(line.u)) continue;
            kept.add(line);
        }
        List<Row> rows = rows(kept);
        mEmpty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        // Read before submitting, because the diff changes the list's extent and the answer would
        // no longer say where the user was reading.
        boolean wasAtEnd = !mList.canScrollVertically(1);
        // True only when the last row's key differs from the previous last row, or the list went
        // from empty to non-empty.
        boolean grew = mAdapter.submit(rows);
        boolean mine = !rows.isEmpty() && rows.get(rows.size() - 1).line.mine;
        // The list follows a new tail when the user was already at the bottom or the new tail is
        // their own line, and the scroll is posted so it runs after the adapter applies the diff.
        if (grew && (wasAtEnd || mine)) {
            mList.post(() -> mList.scrollToPosition(Math.max(0, mAdapter.getItemCount() - 1)));
        }
        // Every redraw may bring a newer line, so the seen report is checked each time.
        markSeen();
    }

    /** Whether the panel is the visible surface; the newest line is marked seen while shown. */
    public void setShown(boolean shown) {
        // Becoming visible reports the newest line right away instead of waiting for the next
        // redraw.
        mShown = shown;
        markSeen();
    }

    /** The back button closes the inline emoji picker before leaving voice. */
    public boolean back() {
        // Returns true only when it consumed the back press by closing the picker, so the caller
        // handles back otherwise.
        if (!mPickerOpen) return false;
        closePicker(false);
        return true;
    }

    /** Leaving the live panel must not leave the keyboard open or its draft unsaved. */
    public void close() {
        // The room is saved together with the text, so the draft comes back only for that room;
        // with no snapshot the room is null and the draft can never match.
        RoomChat.View chat = mChat;
        sDraftRoom = chat == null ? null : chat.room;
        sDraft = mInput.getText().toString();
        closePicker(false);
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding by window token works whichever view holds focus in that window.
        if (imm != null) imm.hideSoftInputFromWindow(mInput.getWindowToken(), 0);
    }

    private void markSeen() {
        RoomChat.View chat = mChat;
        if (!mShown || chat == null) return;
        // The newest line comes from the snapshot itself, not from the filtered rows, so a newest
        // line by a blocked author still counts as seen.
        RoomChat.Line newest = chat.newest();
        // mSeenSent only moves forward within a room, so each newer line is reported once. It
        // starts at 0 on entering a room, so a
        // line with at == 0 is never reported.
        if (newest == null || newest.at <= mSeenSent) return;
        mSeenSent = newest.at;
        // The reported value is the line's timestamp, matching what mSeenSent stores.
        VoiceLink.get(mActivity).chatSeen(newest.at);
    }

    private void updateSend() {
        // Whitespace alone keeps the button disabled, because only the trimmed length counts.
        boolean ok = mLive && mInput.getText().toString().trim().length() > 0;
        mSend.setEnabled(ok);
    }

    private void submit() {
        Context context = mActivity;
        String text = mInput.getText().toString();
        // The social service judges the untrimmed text; its verdict picks between sending, doing
        // nothing and showing a refusal.
        ChatText.Verdict verdict = SocialService.get(context).chat().verdict(text);
        String message;
        switch (verdict.problem) {
            case NONE:
                // Accepted: both the wire and the echo get the trimmed body.
                VoiceLink.get(context).chatSend(text.trim());
                echo(text.trim(), null);
                // Clearing the field fires the text watcher, which disables the send button again.
                mInput.setText("");
                mList.post(() -> mList.scrollToPosition(Math.max(0, mAdapter.getItemCount() - 1)));
                return;
            // An empty verdict ends silently: no haptic and no refusal line.
            case EMPTY:
                return;
            case TOO_LONG:
                message = context.getString(R.string.projects_chat_too_long);
                break;
            case LINK:
                // Link refusals are worded from the rule that matched and the typed text, using
                // the same helper as the full chat screen.
                message = ChatFragment.linkWords(context, verdict.rule, text);
                break;
            case PHONE:
                message = context.getString(R.string.projects_chat_phone);
                break;
            default:
                message = context.getString(R.string.projects_chat_words);
        }
        // Refusals that reach here keep the typed text in the field so the user can correct it,
        // and the message stays until the next edit.
        Haptics.reject(mSend);
        mProblem.setText(message);
        mProblem.setVisibility(View.VISIBLE);
    }

    // --- sticker and inline emoji picker ---------------------------------------------

    private void togglePicker() {
        // The emoji button toggles; closing from it asks for the keyboard again.
        if (mPickerOpen) { closePicker(true); return; }
        // Keyboards and pickers never share the bottom edge.
        InputMethodManager imm = (InputMethodManager) mActivity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(mInput.getWindowToken(), 0);
        // Stickers are offered only when the chat's sticker sets contain this id; otherwise the
        // picker shows emoji alone.
        boolean stickers = SocialService.get(mActivity).chat().stickerSets().contains("pl1");
        // A partially reviewed thread keeps the user on the message they were reading. Only a
        // thread already sitting on its newest row follows this local tray opening.
        boolean wasAtEnd = !mList.canScrollVertically(1);
        // Set before the picker is built so ready() can tell whether the picker was closed in the
        // meantime.
        mPickerOpen = true;
        EmojiSheet.inline(mActivity, stickers, new EmojiSheet.Pick() {
            @Override public void emoji(String value) { insert(value); }
            @Override public void sticker(String id, View origin) {
                // The picker can stay open after the link drops, so sending is checked again at
                // pick time.
                if (!mLive) { Haptics.reject(origin); return; } // left the room while open
                VoiceLink.get(mActivity).chatSticker(id);
                echo(null, id);
                // Records the sticker as used only after it was sent and echoed.
                EmojiStore.usedSticker(mActivity, id);
                Haptics.confirm(origin);
                mList.post(() -> mList.scrollToPosition(Math.max(0, mAdapter.getItemCount() - 1)));
            }
        }, new EmojiSheet.Inline() {
            @Override public void ready(View view) {
                // If the picker was closed before its view arrived, the late view is dropped
                // instead of shown.
                if (!mPickerOpen) return;
                mPickerSlot.removeAllViews();
                mPickerSlot.addView(view);
                mPickerSlot.setVisibility(View.VISIBLE);
                // Uses the scroll position captured before the tray opened, since opening it
                // shrinks the list.
                if (wasAtEnd) mList.post(() ->
                        mList.scrollToPosition(Math.max(0, mAdapter.getItemCount() - 1)));
                // With motion enabled the tray fades in and rises 12dp over 280 ms; otherwise it
                // appears at once.
                if (Motion.enabled(mActivity)) {
                    mPickerSlot.setAlpha(0f);
                    mPickerSlot.setTranslationY(12f * mDp);
                    mPickerSlot.animate().alpha(1f).translationY(0f)
                            .setDuration(280L).setInterpolator(Motion.EASE_OUT).start();
                }
            }

            // The picker's own close request never asks for the keyboard.
            @Override public void close() { closePicker(false); }
        });
    }

    private void closePicker(boolean refocusField) {
        // Calling it when already closed does nothing, which also covers the focus listener firing
        // after a refocus below.
        if (!mPickerOpen) return;
        mPickerOpen = false;
        // A tray closed mid-animation is reset to full opacity and zero offset, so the next open
        // starts from a clean state.
        mPickerSlot.animate().cancel();
        mPickerSlot.setAlpha(1f);
        mPickerSlot.setTranslationY(0f);
        mPickerSlot.removeAllViews();
        mPickerSlot.setVisibility(View.GONE);
        // The flag is cleared before focus is requested, so the focus listener's closePicker call
        // returns at once.
        if (refocusField) {
            mInput.requestFocus();
            InputMethodManager imm = (InputMethodManager) mActivity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(mInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** An emoji lands at the caret; the cap is checked BEFORE the insert. */
    private void insert(String piece) {
        // The selection may run backwards, or be -1 with no caret; min and max order the ends and
        // clamp them to 0. Example: a selection from 5 back to 2 gives a = 2 and b = 5, and the
        // piece replaces those three characters.
        int a = Math.max(0, Math.min(mInput.getSelectionStart(), mInput.getSelectionEnd()));
        int b = Math.max(0, Math.max(mInput.getSelectionStart(), mInput.getSelectionEnd()));
        android.text.Editable ed = mInput.getText();
        // The check uses ChatText.length on both parts; an emoji that would pass the cap is
        // silently ignored.
        if (ChatText.length(ed.toString()) + ChatText.length(piece) > FIELD_MAX) return;
        ed.replace(a, b, piece);
        // Places the caret right after the inserted piece, clamped to the text length.
        mInput.setSelection(Math.min(ed.length(), a + piece.length()));
    }

    /**
     * Long-press on a room chat row. A pending or failed row offers retry, copy and discard;
     * a sent row offers copy, delete and report as allowed. A sticker has no text to copy.
     */
    private void menu(RoomChat.Line line) {
        // Menu rows are added case by case, and the dialog is shown only when at least one row was
        // added.
        FragmentActivity a = mActivity;
        RoomChat.View chat = mChat;
        // Tombstones have no actions, and without a snapshot there is no room to act in.
        if (chat == null || "deleted".equals(line.state)) return;
        View sheet = LayoutInflater.from(a).inflate(R.layout.dialog_projects_actions, null, false);
        TextView quote = (TextView) sheet.findViewById(R.id.projects_actions_quote);
        // The quote previews what the menu acts on: a sticker's name, or the message text.
        quote.setText(line.sticker() ? EmojiStore.stickerName(a, line.st) : line.text);
        quote.setVisibility(View.VISIBLE);
        LinearLayout list = (LinearLayout) sheet.findViewById(R.id.projects_actions_list);
        AlertDialog dialog = new AlertDialog.Builder(a).setView(sheet).create();

        // Unsent rows get local actions only, keyed by the request id rid rather than the message
        // id.
        if ("failed".equals(line.state) || "pending".equals(line.state)) {
            if (line.retriable()) {
                list.addView(CrewViews.actionRow(a, R.drawable.projects_ic_arrows_clockwise,
                        a.getString(R.string.projects_retry), R.color.projects_bone_100,
                        v -> { dialog.dismiss(); VoiceLink.get(a).chatRetry(line.rid); }));
            }
            if (!line.sticker()) list.addView(copyRow(a, dialog, line));
            // Discard is offered only for failed rows; a pending row can still complete.
            if ("failed".equals(line.state)) {
                list.addView(CrewViews.actionRow(a, R.drawable.projects_ic_trash,
                        a.getString(R.string.projects_chat_discard), R.color.projects_flare_400,
                        v -> { dialog.dismiss(); VoiceLink.get(a).chatDiscard(line.rid); }));
            }
            // A pending sticker that cannot be retried yields no rows, so no empty dialog appears.
            if (list.getChildCount() != 0) dialog.show();
            return;
        }

        if (!line.sticker()) list.addView(copyRow(a, dialog, line));
        // Delete goes through a danger confirmation and then the voice link, using the server id
        // of the line.
        if (line.canDelete) {
            list.addView(CrewViews.actionRow(a, R.drawable.projects_ic_trash,
                    a.getString(R.string.projects_chat_delete),
                    R.color.projects_flare_400, v -> {
                dialog.dismiss();
                SocialUi.confirmDanger(a, a.getString(R.string.projects_chat_delete_ask), null,
                        a.getString(R.string.projects_chat_delete), () ->
                        VoiceLink.get(a).chatDelete(line.id, answer -> {
                    // A not-found answer is silent; any other refusal shows a not-allowed message
                    // or a general failure.
                    if (answer.ok()) {
                        SocialUi.toast(a, a.getString(R.string.projects_chat_deleted));
                    } else if (answer.refused != VoiceAnswer.Refusal.NOT_FOUND) {
                        SocialUi.toast(a, a.getString(answer.refused
                                == VoiceAnswer.Refusal.NOT_ALLOWED
                                ? R.string.projects_room_chat_not_allowed
                                : R.string.projects_room_chat_delete_failed));
                    }
                }));
            }));
        }
        // Reporting needs another author's line with a seal, and the social gate must allow
        // reports; a divider sets it apart from the other actions.
        if (!line.mine && line.seal != null
                && SocialService.get(a).gate().reports) {
            list.addView(CrewViews.divider(a));
            list.addView(CrewViews.actionRow(a, R.drawable.projects_ic_flag,
                    a.getString(R.string.projects_report), R.color.projects_bone_100, v -> {
                dialog.dismiss();
                report(chat, line);
            }));
        }
        if (list.getChildCount() != 0) dialog.show();
    }

    private static View copyRow(FragmentActivity a, AlertDialog dialog, RoomChat.Line line) {
        return CrewViews.actionRow(a, R.drawable.projects_ic_copy,
                a.getString(R.string.projects_chat_copy), R.color.projects_bone_100, v -> {
            dialog.dismiss();
            // A null text is copied as an empty string; the row is never added for stickers.
            SocialUi.copy(a, "Projects", line.text == null ? "" : line.text);
            Haptics.confirm(v);
            SocialUi.toast(a, a.getString(R.string.projects_social_copied));
        });
    }

    /** Reports a line with the earlier lines from unblocked people as context. */
    private void report(RoomChat.View chat, RoomChat.Line target) {
        // The context is built from the lines before the target, skipping authors who are blocked
        // now.
        List<ChatMessage> ring = new ArrayList<>();
        for (RoomChat.Line l : chat.before(target)) {
            if (!mBlocked.contains(l.u)) ring.add(message(chat.room, l));
        }
        // The author's profile comes from the host and is passed unchanged to the report dialog.
        SocialModel.Profile author = mHost.profile(target.u);
        ReportDialog.message(mActivity, message(chat.room, target), ring, author);
    }

    /** A room line as a chat message for the report packet. */
    static ChatMessage message(String room, RoomChat.Line line) {
        // The room id gets a "v:" prefix; a null text or seal becomes an empty string, and every
        // field this packet does not use is zero, null or an empty list.
        return new ChatMessage("v:" + room, line.at, line.u,
                line.text == null ? "" : line.text, line.st,
                line.seal == null ? "" : line.seal,
                0L, null, 0L, null, null, Collections.emptyList());
    }

    /** The display text for a failed row's failure code. */
    static String failureText(Context context, RoomChat.Line line) {
        // A null failure code is treated as "failed", which matches no case and falls through to
        // the generic message.
        String code = line.failure == null ? "failed" : line.failure;
        switch (code) {
            case "bad_request":
                return context.getString(R.string.projects_chat_not_sent);
            case "chat_feature_off":
                return context.getString(R.string.projects_chat2_feature_off);
            case "chat_off": return context.getString(R.string.projects_chat_off);
            case "chat_rejected":
                // A link refusal is worded from its rule when the server named one, otherwise with
                // the generic link message.
                if ("link".equals(line.reason)) {
                    return line.rule == null
                            ? context.getString(R.string.projects_chat_link)
                            : ChatFragment.linkWords(context, ChatLinks.Rule.of(line.rule),
                                    line.text == null ? "" : line.text);
                }
                if ("phone".equals(line.reason)) {
                    return context.getString(R.string.projects_chat_phone);
                }
                return context.getString(R.string.projects_chat_words);
            case "chat_muted":
                // A mute with a positive end time names that moment; without one the generic
                // failure message is shown.
                return line.until > 0 ? context.getString(R.string.projects_chat_muted_until,
                        SocialUi.moment(context, line.until))
                        : context.getString(R.string.projects_chat_failed);
            case "rate_limited": return context.getString(R.string.projects_chat_rate);
            case "limited":
                // The limited message picks between two strings through SocialUi.limitedRes.
                return context.getString(SocialUi.limitedRes(context,
                        R.string.projects_links_limited, R.string.projects_links_limited_account));
            default: return context.getString(R.string.projects_chat_failed);
        }
    }

    // --- row model and viewholder ----------------------------------------------------

    private static final class Row {
        /**
         * The line this row renders; the row adds its grouping flags and keys.
         */
        final RoomChat.Line line;
        /**
         * Identity for DiffUtil, stable ids and freshness, taken from the echo store so it can
         * follow a row between redraws.
         */
        final String key;
        final boolean first;
        final boolean last;
        /**
         * Every field that bind() draws from, joined into one string, so DiffUtil rebinds when any
         * of them, including a grouping flag, changes.
         */
        final String content;

        Row(RoomChat.Line line, String key, boolean first, boolean last) {
            this.line = line;
            this.key = key;
            this.first = first;
            this.last = last;
            this.content = line.id + "|" + line.state + "|" + line.text + "|" + line.st + "|"
                    + line.by + "|" + line.failure + "|" + line.canDelete + "|" + line.at
                    + "|" + first + "|" + last;
        }
    }

    /**
     * Worked example: lines by one author at t, t+1 min and t+7 min give first flags true, false,
     * true and last flags false, true, true, because the 6-minute gap exceeds GROUP_MS.
     */
    private List<Row> rows(List<RoomChat.Line> lines) {
        List<Row> out = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            RoomChat.Line line = lines.get(i);
            boolean first = i == 0 || !together(lines.get(i - 1), line);
            boolean last = i == lines.size() - 1 || !together(line, lines.get(i + 1));
            out.add(new Row(line, mEchoes.key(line), first, last));
        }
        return out;
    }

    private static boolean together(RoomChat.Line a, RoomChat.Line b) {
        // A different author or a tombstone on either side always breaks the group.
        if (!a.u.equals(b.u) || "deleted".equals(a.state) || "deleted".equals(b.state)) return false;
        // A line with no timestamp joins its neighbour from the same author, since there is no gap
        // to measure.
        if (a.at == 0 || b.at == 0) return true;
        return Math.abs(b.at - a.at) < GROUP_MS;
    }

    /** Stable ids per row key; rows newly added at the tail are marked fresh to animate. */
    private final class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Current row model; replaced wholesale on each submit and read by position during
         * binding.
         */
        private List<Row> mRows = new ArrayList<>();
        /**
         * Key-to-id map; ids are never removed or reused, so a row keeps its id across every
         * submit.
         */
        private final java.util.Map<String, Long> mIds = new java.util.HashMap<>();
        /**
         * Keys whose next bind should animate; each entry is consumed by the first bind of that
         * key.
         */
        private final Set<String> mFresh = new HashSet<>();

        /**
         * Stable ids let RecyclerView keep item identity and animations across changes.
         */
        Adapter() { setHasStableIds(true); }

        boolean submit(List<Row> rows) {
            List<Row> old = mRows;
            mRows = rows;
            // From an empty list there is nothing to diff, so everything rebinds, and a non-empty
            // result counts as growth.
            if (old.isEmpty()) {
                notifyDataSetChanged();
                return !rows.isEmpty();
            }
            // The tail is compared by key only; content changes on the same row do not count as a
            // move.
            String oldTail = ((Row) old.get(old.size() - 1)).key;
            boolean tailMoved = !rows.isEmpty()
                    && !rows.get(rows.size() - 1).key.equals(oldTail);
            if (tailMoved) {
                Set<String> seen = new HashSet<>();
                for (Row row : old) seen.add(row.key);
                // Walks back from the new tail and marks keys absent from the old list, stopping
                // at the first known key. Example: old [a, b] and new [a, b, c, d] mark d and c;
                // rows inserted in the middle are not marked.
                for (int i = rows.size() - 1; i >= 0
                        && !seen.contains(rows.get(i).key); i--) {
                    mFresh.add(rows.get(i).key);
                }
            }
            // The callback compares keys for identity and content strings for changes, then
            // dispatches minimal updates to this adapter.
            DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override public int getOldListSize() { return old.size(); }
                @Override public int getNewListSize() { return rows.size(); }

                @Override
                public boolean areItemsTheSame(int oldPos, int newPos) {
                    return ((Row) old.get(oldPos)).key.equals(((Row) rows.get(newPos)).key);
                }

                @Override
                public boolean areContentsTheSame(int oldPos, int newPos) {
                    return ((Row) old.get(oldPos)).content.equals(((Row) rows.get(newPos)).content);
                }
            }).dispatchUpdatesTo(this);
            // Also true when the tail was removed and an older row became the tail.
            return tailMoved;
        }

        @Override public long getItemId(int position) {
            String key = mRows.get(position).key;
            Long id = mIds.get(key);
            if (id == null) {
                // Ids come from the map's size, so keys get 0, 1, 2 and so on in the order they
                // are first asked for.
                id = (long) mIds.size();
                mIds.put(key, id);
            }
            return id.longValue();
        }

        @Override public int getItemCount() { return mRows.size(); }

        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_projects_chat_message, parent, false);
            // Press feedback and link touch handling are attached once per created view, not per
            // bind.
            Press.attach(view.findViewById(R.id.projects_msg_box), Press.Style.CARD);
            Press.attach(view.findViewById(R.id.projects_msg_sticker_box), Press.Style.CARD);
            Press.attach(view.findViewById(R.id.projects_msg_failed), Press.Style.BUTTON);
            ChatLinkViews.attachTouch((TextView) view.findViewById(R.id.projects_msg_bubble));
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Row row = mRows.get(position);
            // remove() returns true only for the first bind of a fresh key, so a row animates once
            // and later rebinds stay still.
            bind(holder.itemView, row, mFresh.remove(row.key));
        }
    }

    /**
     * Sets every visible part on every bind, because a recycled view keeps whatever its previous
     * row left behind.
     */
    private void bind(View row, Row item, boolean animate) {
        Context context = row.getContext();
        RoomChat.Line line = item.line;
        boolean mine = line.mine;
        boolean deleted = "deleted".equals(line.state);
        boolean pending = "pending".equals(line.state);
        boolean failed = "failed".equals(line.state);
        LinearLayout rowView = (LinearLayout) row;
        // Own rows align to the end, others to the start; bottom gravity keeps the avatar level
        // with the last bubble.
        rowView.setGravity((mine ? Gravity.END : Gravity.START) | Gravity.BOTTOM);
        // Group starts get 6dp above them and continuing rows 1dp, so groups read as blocks.
        rowView.setPadding(rowView.getPaddingLeft(), dp(item.first ? 6 : 1),
                rowView.getPaddingRight(), 0);
        LinearLayout column = row.findViewById(R.id.projects_msg_column);
        column.setGravity(mine ? Gravity.END : Gravity.START);

        View faceSlot = row.findViewById(R.id.projects_msg_face_slot);
        AvatarView avatar = row.findViewById(R.id.projects_msg_avatar);
        View nameRow = row.findViewById(R.id.projects_msg_name_row);
        TextView name = row.findViewById(R.id.projects_msg_name);
        row.findViewById(R.id.projects_msg_tag).setVisibility(View.GONE);
        String who = mine ? context.getString(R.string.projects_crew_you) : mHost.name(line.u);

        faceSlot.setVisibility(mine ? View.GONE : View.VISIBLE);
        // The avatar is made invisible rather than gone, keeping its width so that a group's
        // bubbles line up; only the last row of another author's group shows the face.
        avatar.setVisibility(mine || !item.last ? View.INVISIBLE : View.VISIBLE);
        if (!mine && item.last) {
            avatar.setProfile(mHost.profile(line.u));
            avatar.setSurfaceColor(ContextCompat.getColor(context, R.color.projects_obsidian_900));
        }
        // Another author's name appears once, on the first row of each group.
        nameRow.setVisibility(!mine && item.first ? View.VISIBLE : View.GONE);
        if (!mine && item.first) name.setText(who);

        // Parts of the shared message row this panel never shows.
        row.findViewById(R.id.projects_msg_quote).setVisibility(View.GONE);
        row.findViewById(R.id.projects_msg_reactions).setVisibility(View.GONE);
        row.findViewById(R.id.projects_msg_card).setVisibility(View.GONE);
        row.findViewById(R.id.projects_msg_link_refused).setVisibility(View.GONE);
        row.findViewById(R.id.projects_msg_seen).setVisibility(View.GONE);

        LinearLayout box = row.findViewById(R.id.projects_msg_box);
        TextView bubble = row.findViewById(R.id.projects_msg_bubble);
        View stickerBox = row.findViewById(R.id.projects_msg_sticker_box);
        android.widget.ImageView stickerImage = row.findViewById(R.id.projects_msg_sticker);
        TextView unknown = row.findViewById(R.id.projects_msg_sticker_unknown);

        // Before the list has been laid out its width is 0, so the display width is used instead.
        int screen = mList.getWidth() > 0 ? mList.getWidth()
                : context.getResources().getDisplayMetrics().widthPixels;
        // Example at density 2.625 on a 1080px list: max(525, 842.4) rounds to 842, and
        // subtracting dp(28) = 74 leaves a 768px bubble.
        int maxWidth = Math.round(Math.max(200f * mDp, screen * 0.78f));
        bubble.setMaxWidth(maxWidth - dp(28));

        // A deleted sticker is drawn as a tombstone bubble instead of an image.
        boolean sticker = line.sticker() && !deleted;
        // Text that EmojiStore judges to be big emoji loses the bubble and is drawn at 36sp.
        boolean big = !sticker && !deleted && EmojiStore.isBigEmoji(line.text);
        stickerBox.setVisibility(sticker ? View.VISIBLE : View.GONE);
        box.setVisibility(sticker ? View.GONE : View.VISIBLE);

        String spoken;
        if (sticker) {
            int res = EmojiStore.stickerRes(context, line.st);
            String label = EmojiStore.stickerName(context, line.st);
            // An unknown sticker id resolves to 0 and shows the fallback view instead of an image.
            stickerImage.setVisibility(res != 0 ? View.VISIBLE : View.GONE);
            unknown.setVisibility(res != 0 ? View.GONE : View.VISIBLE);
            if (res != 0) stickerImage.setImageResource(res);
            spoken = mine ? context.getString(R.string.projects_stickers_sent_mine, label == null ? "" : label)
                    : context.getString(R.string.projects_stickers_sent, who, label == null ? "" : label);
            stickerBox.setContentDescription(spoken);
            // A rebind of the same row is NOT a re-send.
            boolean reset = !item.key.equals(stickerImage.getTag(R.id.projects_chat_sticker_row));
            stickerImage.setTag(R.id.projects_chat_sticker_row, item.key);
            if (reset) EmojiStore.stopSticker(stickerImage);
            // A sticker plays on its own only on the fresh bind of a newly arrived row.
            if (animate && res != 0) EmojiStore.playSticker(stickerImage, line.st, true);
        } else if (deleted) {
            CharSequence text = deletedText(context, line);
            spoken = text.toString();
            bubble.setText(text);
            // Text size is reset here because a recycled view may have held a 36sp emoji row.
            bubble.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            bubble.setTypeface(bubble.getTypeface(), Typeface.ITALIC);
            bubble.setTextColor(ContextCompat.getColor(context, R.color.projects_ash_400));
            box.setBackground(ChatFragment.deletedShape(context, mine, item.first, item.last));
            box.setPadding(dp(14), dp(9), dp(14), dp(9));
            Drawable icon = ContextCompat.getDrawable(context, R.drawable.projects_ic_prohibit);
            if (icon != null) {
                // mutate() keeps the tint and bounds off the shared drawable that other views load
                // from the same resource.
                icon = icon.mutate();
                icon.setTint(ContextCompat.getColor(context, R.color.projects_ash_400));
                icon.setBounds(0, 0, dp(15), dp(15));
            }
            // A null icon clears the slot, so a failed lookup leaves no stale icon.
            bubble.setCompoundDrawablesRelative(icon, null, null, null);
            bubble.setCompoundDrawablePadding(dp(6));
        } else {
            String textValue = line.text == null ? "" : line.text;
            spoken = textValue;
            // Links are found using the chat's current link lists, and a tapped link opens through
            // ChatLinkViews with its host and trusted flag.
            CharSequence text = ChatLinkViews.withLinks(context, textValue,
                    ChatLinks.messageLinks(textValue,
                            SocialService.get(context).chat().linkLists()),
                    link -> ChatLinkViews.open(mActivity, link.link.url, link.host,
                            link.trusted));
            bubble.setText(text);
            bubble.setTypeface(ChatFragment.regularFace(context), Typeface.NORMAL);
            bubble.setTextColor(ContextCompat.getColor(context, R.color.projects_bone_100));
            bubble.setTextSize(TypedValue.COMPLEX_UNIT_SP, big ? 36f : 15f);
            // Clears the prohibit icon a recycled tombstone row may have left.
            bubble.setCompoundDrawablesRelative(null, null, null, null);
            if (big) {
                box.setBackground(null);
                box.setPadding(dp(4), 0, dp(4), 0);
            } else {
                box.setBackground(ChatFragment.bubbleShape(context, mine, item.first, item.last, failed));
                box.setPadding(dp(14), dp(9), dp(14), dp(9));
            }
        }
        View target = sticker ? stickerBox : box;
        // Pending rows are drawn at 70% opacity until the server confirms them.
        target.setAlpha(pending ? 0.7f : 1f);

        TextView time = row.findViewById(R.id.projects_msg_time);
        android.widget.ImageView status = row.findViewById(R.id.projects_msg_status);
        View meta = row.findViewById(R.id.projects_msg_meta);
        TextView failedLine = row.findViewById(R.id.projects_msg_failed);
        // A line without a positive timestamp shows no time.
        String stamp = line.at > 0 ? AppDates.time(line.at) : "";
        // Time and status show on the last row of a group and on every pending row, never on a
        // failed row, whose failure line takes that place.
        meta.setVisibility(item.last || pending ? (failed ? View.GONE : View.VISIBLE) : View.GONE);
        time.setText(pending ? context.getString(R.string.projects_chat_pending) : stamp);
        // Only own rows get a status: a clock while pending, a check once sent.
        if (mine && (pending || line.sent())) {
            status.setVisibility(View.VISIBLE);
            status.setImageResource(pending ? R.drawable.projects_ic_clock : R.drawable.projects_ic_check);
            status.setImageTintList(ContextCompat.getColorStateList(context,
                    pending ? R.color.projects_ash_400 : R.color.projects_gold_300));
        } else {
            status.setVisibility(View.GONE);
        }

        if (failed) {
            failedLine.setVisibility(View.VISIBLE);
            boolean retriable = line.retriable();
            CharSequence label = failureText(context, line);
            // A retriable failure adds a retry label to the failure text through Apart.of.
            failedLine.setText(retriable
                    ? Apart.of(context, label,
                            context.getString(R.string.projects_retry),
                            R.color.projects_bone_100) : label);
            Drawable icon = ContextCompat.getDrawable(context, R.drawable.projects_ic_warning_circle);
            if (icon != null) {
                icon = icon.mutate();
                icon.setTint(ContextCompat.getColor(context, R.color.projects_flare_400));
                icon.setBounds(0, 0, dp(15), dp(15));
                failedLine.setCompoundDrawablesRelative(icon, null, null, null);
            }
            // A failed row is assumed not to tap through to its line; the handler reads the
            // retriable flag computed at bind time.
            failedLine.setOnClickListener(v -> {
                if (retriable) {
                    Haptics.press(v);
                    VoiceLink.get(mActivity).chatRetry(line.rid);
                } else {
                    // Not retriable: the tap opens the row menu instead.
                    menu(line);
                }
            });
        } else {
            failedLine.setVisibility(View.GONE);
            // The listener is cleared so a recycled view cannot retry a line it no longer shows.
            failedLine.setOnClickListener(null);
        }

        // A recycled child may still be mid-animation; every bind settles it before animating.
        column.animate().cancel();
        column.setAlpha(1f);
        column.setTranslationX(0f);
        // A fresh row rises 10dp into place over 260 ms, and only when motion is enabled.
        if (animate && Motion.enabled(context)) {
            column.setTranslationY(10f * mDp);
            column.animate().translationY(0f).setDuration(260L).setInterpolator(Motion.EASE_OUT).start();
        } else {
            column.setTranslationY(0f);
        }

        // The tail adds the failed or pending state to the spoken description.
        String tail = failed ? context.getString(R.string.projects_chat_failed)
                : pending ? context.getString(R.string.projects_chat_pending) : "";
        // Stickers were described above, with their sticker name.
        if (!sticker) {
            box.setContentDescription(who + ": " + spoken + (stamp.isEmpty() ? "" : ", " + stamp)
                    + (tail.isEmpty() ? "" : ", " + tail));
        }

        // Tombstones lose every click and long-click that a recycled view may still carry, then
        // the bind ends early.
        if (deleted) {
            box.setOnLongClickListener(null);
            box.setLongClickable(false);
            bubble.setOnLongClickListener(null);
            bubble.setLongClickable(false);
            box.setOnClickListener(null);
            box.setClickable(false);
            return;
        }
        // One listener serves both the target and the bubble, so a long press on the text itself
        // also opens the menu.
        android.view.View.OnLongClickListener longPress = v -> {
            Haptics.perform(v, HapticMap.Kind.LONG_PRESS);
            menu(line);
            return true;
        };
        target.setLongClickable(true);
        target.setOnLongClickListener(longPress);
        bubble.setOnLongClickListener(longPress);
        if (sticker) {
            String id = line.st;
            // Tapping a sticker replays it; false here differs from the true passed on a fresh
            // bind.
            target.setOnClickListener(v -> EmojiStore.playSticker(stickerImage, id, false));
            target.setClickable(true);
        } else {
            // Only failed text rows are clickable, opening the same menu; other rows clear the
            // listener and clickability.
            box.setOnClickListener(failed ? v -> menu(line) : null);
            box.setClickable(failed);
        }
    }

    /** The tombstone text, chosen by who deleted the line. */
    static String deletedText(Context context, RoomChat.Line line) {
        // Staff removal is worded first, then moderator removal; any other value falls back to own
        // or sender wording.
        if ("staff".equals(line.by)) {
            return context.getString(R.string.projects_chat_deleted_staff);
        }
        if ("mod".equals(line.by)) {
            return context.getString(R.string.projects_room_chat_deleted_mod);
        }
        return context.getString(line.mine ? R.string.projects_chat_deleted_mine
                : R.string.projects_chat_deleted_sender);
    }

    /**
     * Rounds to whole pixels; at density 2.625, dp(12) is 31.5 and rounds to 32.
     */
    private int dp(int value) { return Math.round(value * mDp); }

    private static void font(TextView view, int res) {
        // A font that fails to load throws a runtime exception, which is swallowed so the view
        // keeps its default typeface.
        try { view.setTypeface(androidx.core.content.res.ResourcesCompat.getFont(view.getContext(), res)); }
        catch (RuntimeException ignored) { }
    }
}
