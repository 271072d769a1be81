/*
 * Switches a bottom bar between hidden, an incoming-ring row and an in-room row, rebuilding it in
 * update whenever VoiceLink pushes a new VoiceState or the hub reports its ring list changed.
 * Attaching registers the view with VoiceLink and the hub and runs a first update; detaching
 * unregisters both, stops meter polling and cancels the clock. update picks the mode (a pending
 * ring wins over the room), refills that mode's views, animates visibility when the mode changes,
 * turns meters on or off and reschedules the one-second line clock. mMode and mState are shared by
 * update, the clock, the row tap and the hide animation's end action.
 */
package gg.melnonix.mobile.voice.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.mods.Motion;
import gg.melnonix.mobile.ui.ChamferDrawable;
import gg.melnonix.mobile.ui.Haptics;
import gg.melnonix.mobile.ui.Press;
import gg.melnonix.mobile.voice.VoiceAnswer;
import gg.melnonix.mobile.voice.VoiceHub;
import gg.melnonix.mobile.voice.VoiceLink;
import gg.melnonix.mobile.voice.VoiceRings;
import gg.melnonix.mobile.voice.VoiceState;

import java.util.Collections;
import java.util.List;

/**
 * The global persistent voice bar at the bottom of the screen. It shows an incoming ring (RING) with
 * Decline/Join, or the room we're in (STAY) with mic and leave buttons.
 * Stateless about policy: everything is read from {@link VoiceLink} and {@link VoiceHub}.
 */
public final class VoiceBar extends FrameLayout implements VoiceLink.Listener, VoiceHub.Listener {

    /**
     * NONE hides the bar, RING shows the first pending ring with the Decline and Join chips, STAY
     * shows mState with mic and leave; mMode keeps the last mode update applied so it can tell
     * when to reveal or hide.
     */
    private enum Mode { NONE, RING, STAY }

    /**
     * Display density read once; dp() multiplies by it and rounds, so at density 2.75 a 64dp
     * height becomes 176 px.
     */
    private final float mDp;
    private final LinearLayout mRow;
    private final LinearLayout mFaces;
    private final TextView mTitle;
    private final TextView mLine;
    private final TextView mUnread;
    private final ImageButton mMic;
    private final ImageButton mLeave;
    private final TextView mDecline;
    private final TextView mJoin;

    private Mode mMode = Mode.NONE;
    private boolean mAttached;
    /**
     * The latest state from onVoiceState; null means we are in no room, so update picks NONE
     * unless a ring is pending.
     */
    private VoiceState mState;
    /** The ringing room behind the current RING mode — drives the pill buttons' intents. */
    private String mRingRoom;
    /** The 1s line clock: refreshes the STAY line while {@link #ticking()} holds. */
    private final Runnable mClock = new Runnable() {
        @Override public void run() {
            // A tick that runs after detach, a switch away from STAY or a cleared state returns
            // without touching the line or posting again.
            if (!mAttached || mMode != Mode.STAY || mState == null) {
                return;
            }
            // The current time in whole seconds, e.g. 12,345 ms becomes 12, which roomLine
            // receives to build the line text.
            mLine.setText(VoiceUi.roomLine(getContext(), mState, System.currentTimeMillis() / 1000));
            // The clock reposts itself only while ticking() still holds, so the loop stops by
            // itself once the room is no longer a live one-to-one call.
            if (ticking()) {
                postDelayed(this, 1000);
            }
        }
    };

    public VoiceBar(Context context) {
        this(context, null);
    }

    public VoiceBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDp = context.getResources().getDisplayMetrics().density;
        // Starts hidden; reveal makes it visible once update chooses a mode other than NONE.
        setVisibility(GONE);
        // Solid obsidian background; the hairline above does the separation.
        GradientDrawable surface = new GradientDrawable();
        surface.setColor(ContextCompat.getColor(context, R.color.projects_obsidian_900));
        setBackground(surface);
        View hairline = new View(context);
        hairline.setBackgroundColor(ContextCompat.getColor(context, R.color.projects_hairline));
        // The hairline is at least one pixel: at density 0.4 the rounded height would be 0, and
        // max raises it to 1.
        addView(hairline, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, Math.max(1, Math.round(mDp))));

        // ── The 64dp content column ──
        mRow = new LinearLayout(context);
        mRow.setOrientation(LinearLayout.HORIZONTAL);
        mRow.setGravity(Gravity.CENTER_VERTICAL);
        mRow.setPaddingRelative(dp(12), 0, dp(6), 0);
        mRow.setBackgroundResource(R.drawable.projects_row_ripple);
        // A row tap acts only in STAY (see openRoom); showRing also makes the row non-clickable.
        mRow.setOnClickListener(v -> openRoom());
        mRow.setMinimumHeight(dp(64));
        addView(mRow, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mFaces = new LinearLayout(context);
        mFaces.setOrientation(LinearLayout.HORIZONTAL);
        mFaces.setGravity(Gravity.CENTER_VERTICAL);
        mRow.addView(mFaces, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        LinearLayout text = new LinearLayout(context);
        text.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 gives the text column whatever space the faces, unread chip and
        // buttons leave, so long titles ellipsize instead of pushing the buttons out.
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        textLp.setMarginStart(dp(10));
        mRow.addView(text, textLp);
        mTitle = text(context, 15, R.color.projects_bone_100, R.font.figtree_semibold);
        mLine = text(context, 13, R.color.projects_ash_400, R.font.figtree_regular);
        text.addView(mTitle);
        text.addView(mLine);

        // The chat unread chip: a rounded obsidian pill with a chat glyph.
        mUnread = text(context, 12, R.color.projects_bone_100, R.font.tektur_semibold);
        mUnread.setGravity(Gravity.CENTER);
        mUnread.setMinWidth(dp(28));
        mUnread.setMinHeight(dp(22));
        mUnread.setPadding(dp(7), 0, dp(7), 0);
        GradientDrawable unreadShape = new GradientDrawable();
        unreadShape.setCornerRadius(dp(11));
        unreadShape.setColor(ContextCompat.getColor(context, R.color.projects_obsidian_700));
        mUnread.setBackground(unreadShape);
        Drawable unreadGlyph = ContextCompat.getDrawable(context, R.drawable.projects_ic_chat);
        if (unreadGlyph != null) {
            unreadGlyph = unreadGlyph.mutate();
            unreadGlyph.setTint(ContextCompat.getColor(context, R.color.projects_ash_300));
            unreadGlyph.setBounds(0, 0, dp(13), dp(13));
            mUnread.setCompoundDrawablesRelative(unreadGlyph, null, null, null);
            mUnread.setCompoundDrawablePadding(dp(4));
        }
        // The unread count is spoken in the bar's content description — the chip is decorative.
        mUnread.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        mUnread.setVisibility(GONE);
        LinearLayout.LayoutParams unreadLp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        unreadLp.setMarginStart(dp(8));
        mRow.addView(mUnread, unreadLp);

        mMic = iconButton(context);
        mMic.setOnClickListener(v -> {
            Haptics.toggle(v, true);
            // The icon does not change here; it follows when VoiceLink pushes the resulting state
            // into onVoiceState and showStay.
            VoiceLink.get(getContext()).toggleMic();
        });
        mRow.addView(mMic, new LinearLayout.LayoutParams(dp(48), dp(48)));

        mLeave = iconButton(context);
        mLeave.setImageResource(R.drawable.projects_ic_voice_leave);
        mLeave.setImageTintList(
                ColorStateList.valueOf(ContextCompat.getColor(context, R.color.projects_flare_400)));
        mLeave.setContentDescription(context.getString(R.string.projects_voice_leave));
        mLeave.setOnClickListener(v -> {
            Haptics.confirm(v);
            VoiceLink.get(getContext()).leave();
        });
        mRow.addView(mLeave, new LinearLayout.LayoutParams(dp(48), dp(48)));

        // ── RING mode's two chips ──
        mDecline = chip(context, R.string.projects_voice_decline, false);
        mDecline.setOnClickListener(v -> {
            VoiceHub hub = VoiceHub.instance();
            // mRingRoom is null outside RING mode, so a late tap after showStay cleared it does
            // nothing.
            if (hub != null && mRingRoom != null) {
                hub.decline(mRingRoom);
            }
        });
        mJoin = chip(context, R.string.projects_voice_join, true);
        mJoin.setOnClickListener(v -> {
            // Answering needs a FragmentActivity context; in any other context the Join tap is
            // ignored.
            if (mRingRoom != null && getContext() instanceof FragmentActivity) {
                Haptics.confirm(v);
                VoiceUi.answer((FragmentActivity) getContext(), mRingRoom);
            }
        });
        // Decline and Join sit after mic and leave in the same row; showRing and showStay each
        // hide the other pair, so only one pair shows at a time.
        LinearLayout.LayoutParams declineLp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, dp(48));
        declineLp.setMarginStart(dp(8));
        mRow.addView(mDecline, declineLp);
        LinearLayout.LayoutParams joinLp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, dp(48));
        joinLp.setMarginStart(dp(8));
        joinLp.setMarginEnd(dp(6));
        mRow.addView(mJoin, joinLp);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttached = true;
        // Attaching to VoiceLink before the first update lets state pushes reach this view from
        // now on.
        VoiceLink.get(getContext()).attach(this);
        // Listens even before voice is available, so the rings that come once it is are shown.
        VoiceUi.hub(getContext());
        VoiceHub hub = VoiceHub.instance();
        if (hub != null) {
            hub.addListener(this);
        }
        // animate false: a bar that attaches while a call is already running appears at once
        // instead of sliding in.
        update(false);
    }

    @Override protected void onDetachedFromWindow() {
        // Cleared first so any update or clock tick reached during teardown returns early.
        mAttached = false;
        removeCallbacks(mClock);
        VoiceLink link = VoiceLink.get(getContext());
        link.setMeters(false);
        link.detach(this);
        VoiceHub hub = VoiceHub.instance();
        if (hub != null) {
            hub.removeListener(this);
        }
        super.onDetachedFromWindow();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Stop the meter poll while our screen is behind another (activity switches, dialogs).
        if (mAttached) {
            // Same rule update applies: meters poll only in STAY mode with the window visible.
            VoiceLink.get(getContext()).setMeters(mMode == Mode.STAY && visibility == VISIBLE);
        }
    }

    @Override public void onVoiceState(VoiceState state) {
        mState = state;
        // Each state push re-evaluates the mode and refills the views.
        update(true);
    }

    @Override public void onVoiceNotice(VoiceLink.Notice notice) {
        if (getContext() instanceof FragmentActivity) {
            VoiceUi.notice((FragmentActivity) getContext(), notice);
        }
    }

    @Override public void onVoiceRefused(VoiceAnswer refused) {
        VoiceUi.refused(getContext(), refused, null);
    }

    @Override public void onVoiceChanged() {
        // The hub's rings feed changed.
        update(true);
    }

    private void update(boolean animate) {
        if (!mAttached) {
            return;
        }
        VoiceHub hub = VoiceHub.instance();
        // Without a hub the ring list is empty, so the mode depends on mState alone.
        List<VoiceRings.Ring> rings = hub == null ? Collections.<VoiceRings.Ring>emptyList() : hub.rings().rings();
        Mode next;
        if (!rings.isEmpty()) {
            // A pending ring takes precedence over the room we're in.
            next = Mode.RING;
        } else if (mState != null) {
            next = Mode.STAY;
        } else {
            next = Mode.NONE;
        }
        // The views are refilled on every update even when the mode stays the same, so names,
        // faces and mic state follow each push.
        if (next == Mode.RING) {
            showRing(hub, rings.get(0));
        } else if (next == Mode.STAY) {
            showStay(mState);
        }
        Mode previous = mMode;
        if (next != previous) {
            mMode = next;
            // Hiding passes animate true and lets reveal check Motion; showing animates only from
            // NONE with animate set. NONE to RING with animate true slides in, while RING to STAY
            // computes animate false and just keeps the bar fully shown.
            reveal(next != Mode.NONE, next == Mode.NONE || (animate && previous == Mode.NONE));
        }
        VoiceLink.get(getContext()).setMeters(next == Mode.STAY && getWindowVisibility() == VISIBLE);
        // Any pending tick is removed before deciding, so at most one clock post is queued at a
        // time.
        removeCallbacks(mClock);
        if (ticking()) {
            postDelayed(mClock, 1000);
        }
    }

    /** True while the line clock has something to count: a live one-to-one STAY room's
     *  elapsed time. */
    private boolean ticking() {
        return mMode == Mode.STAY && mState != null
                && mState.oneToOne() && mState.togetherSince != null && mState.live();
    }

    private void showRing(VoiceHub hub, VoiceRings.Ring ring) {
        // Remembers the room of the ring shown, the first in the hub's list, so Decline and Join
        // act on that ring.
        mRingRoom = ring.room;
        Context context = getContext();
        mFaces.removeAllViews();
        VoiceFace face = new VoiceFace(context, 44);
        face.avatar().setProfile(VoiceFace.profileOf(context, ring.from, null));
        mFaces.addView(face, new LinearLayout.LayoutParams(dp(44), dp(44)));
        mTitle.setText(context.getString(R.string.projects_voice_ring_calling, hub.nameOr(ring.from)));
        // An empty with list shows the call kind; otherwise names() lists up to two other invitees
        // plus a count of the rest.
        mLine.setText(ring.with.isEmpty()
                ? context.getString(R.string.projects_voice_call_kind)
                : context.getString(R.string.projects_voice_ring_others, names(hub, ring.with)));
        mMic.setVisibility(GONE);
        mLeave.setVisibility(GONE);
        mUnread.setVisibility(GONE);
        mDecline.setVisibility(VISIBLE);
        mJoin.setVisibility(VISIBLE);
        // The row is not clickable in RING mode, so only the two chips respond to taps.
        mRow.setClickable(false);
        setContentDescription(mTitle.getText());
    }

    private void showStay(VoiceState state) {
        mRingRoom = null;
        Context context = getContext();
        mFaces.removeAllViews();
        // Still waiting for the called person to pick up: show their face dimmed.
        boolean waiting = state.calling != null && state.people.isEmpty();
        int shown = 0;
        if (waiting) {
            VoiceFace face = new VoiceFace(context, 36);
            face.avatar().setProfile(VoiceFace.profileOf(context, state.calling, null));
            face.setAlpha(0.55f);
            mFaces.addView(face, faceLp(shown++));
        }
        for (VoiceState.Person person : state.people) {
            // At most three faces: when waiting, the dimmed callee uses one slot, leaving two for
            // people in the room.
            if (shown == 3) {
                break;
            }
            VoiceFace face = new VoiceFace(context, 36);
            face.setPerson(context, person.id, person);
            face.setSpeaking(person.speaking);
            mFaces.addView(face, faceLp(shown++));
        }
        // If nobody was shown, our own face fills the column so it is never empty.
        if (shown == 0) {
            VoiceFace face = new VoiceFace(context, 36);
            face.avatar().setProfile(VoiceFace.profileOf(context, state.me.id, null));
            face.setSpeaking(state.me.talking);
            mFaces.addView(face, faceLp(0));
        }
        mTitle.setText(VoiceUi.roomTitle(context, state));
        mLine.setText(VoiceUi.roomLine(context, state, System.currentTimeMillis() / 1000));
        mLine.setTextColor(ContextCompat.getColor(context,
                state.reconnecting() ? R.color.projects_bone_100 : R.color.projects_ash_400));
        // The mic shows as muted when we muted or deafened ourselves, a moderator muted us, or
        // state.mic is non-null.
        boolean muted = state.me.mute || state.me.deaf || state.me.mutedByModerator
                || state.mic != null;
        mMic.setImageResource(muted ? R.drawable.projects_ic_voice_mic_slash : R.drawable.projects_ic_voice_mic);
        mMic.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context,
                muted ? R.color.projects_flare_400 : R.color.projects_bone_100)));
        mMic.setContentDescription(context.getString(muted
                ? R.string.projects_voice_unmute_mic : R.string.projects_voice_mute_mic));
        // Disabled while a moderator mute holds, so the bar cannot be used to unmute.
        mMic.setEnabled(!state.me.mutedByModerator);
        mMic.setVisibility(VISIBLE);
        mLeave.setVisibility(VISIBLE);
        // While we're still waiting for them to pick up, the leave button cancels the call.
        mLeave.setContentDescription(context.getString(
                waiting ? R.string.projects_voice_cancel_label : R.string.projects_voice_leave));
        mDecline.setVisibility(GONE);
        mJoin.setVisibility(GONE);
        mRow.setClickable(true);
        // Unread counts only when the room has chat; 150 unread shows as 99+ on the chip while the
        // content description speaks the full 150.
        int unread = state.chat ? state.chatUnread : 0;
        mUnread.setVisibility(unread > 0 ? VISIBLE : GONE);
        mUnread.setText(unread > 99 ? "99+" : String.valueOf(unread));
        String label = context.getString(R.string.projects_voice_bar_label, mTitle.getText());
        setContentDescription(unread > 0
                ? label + ", " + context.getResources().getQuantityString(
                R.plurals.projects_room_chat_unread, unread, unread)
                : label);
    }

    private LinearLayout.LayoutParams faceLp(int index) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(36), dp(36));
        // Faces after the first overlap the previous one by 10dp, so three 36dp faces take 36 + 26
        // + 26 = 88dp.
        if (index > 0) {
            params.setMarginStart(-dp(10));   // the design's -10dp overlap
        }
        return params;
    }

    private void reveal(boolean show, boolean animate) {
        // Cancels a running fade so it cannot fight the new visibility; a cancelled hide does not
        // run its end action.
        animate().cancel();
        if (show) {
            setVisibility(VISIBLE);
            if (animate && Motion.enabled(getContext())) {
                setAlpha(0f);
                setTranslationY(dp(12));
                animate().alpha(1f).translationY(0f).setDuration(220)
                        .setInterpolator(Motion.EASE_OUT).start();
                // The title is announced only on the animated entry.
                announceForAccessibility(mTitle.getText());
            } else {
                setAlpha(1f);
                setTranslationY(0f);
            }
        } else {
            // Already hidden: nothing to fade.
            if (getVisibility() != VISIBLE) {
                return;
            }
            if (!Motion.enabled(getContext())) {
                setVisibility(GONE);
            } else {
                animate().alpha(0f).translationY(dp(8)).setDuration(160)
                        .setInterpolator(Motion.EASE_IN)
                        .withEndAction(() -> {
                            // Hides only if the mode is still NONE when the fade finishes.
                            if (mMode == Mode.NONE) {
                                setVisibility(GONE);
                            }
                        }).start();
            }
        }
    }

    /** Row tap: open the in-room sheet for the room we're in. */
    private void openRoom() {
        if (mMode == Mode.STAY && getContext() instanceof FragmentActivity) {
            VoiceSheet.show((FragmentActivity) getContext());
        }
    }

    private String names(VoiceHub hub, List<String> ids) {
        StringBuilder names = new StringBuilder();
        // Joins at most the first two names; with five ids it shows two names and passes 3 to the
        // names_more string.
        for (int i = 0; i < ids.size() && i < 2; i++) {
            if (i > 0) {
                names.append(", ");
            }
            names.append(hub.nameOr(ids.get(i)));
        }
        return ids.size() > 2
                ? getContext().getString(R.string.projects_voice_names_more, names, ids.size() - 2)
                : names.toString();
    }

    private int dp(int value) {
        // Rounds to the nearest pixel, e.g. 10dp at density 1.5 gives 15.
        return Math.round(value * mDp);
    }

    private TextView text(Context context, int sp, int color, int font) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(ContextCompat.getColor(context, color));
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        // A font that fails to load leaves the default typeface instead of failing construction.
        try {
            view.setTypeface(ResourcesCompat.getFont(context, font));
        } catch (RuntimeException ignored) {
        }
        return view;
    }

    private ImageButton iconButton(Context context) {
        ImageButton button = new ImageButton(context);
        button.setBackgroundResource(R.drawable.projects_icon_button_ripple);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        Press.attach(button, Press.Style.ICON);
        return button;
    }

    private TextView chip(Context context, int label, boolean filled) {
        TextView chip = text(context, 15, filled ? R.color.projects_bone_100 : R.color.projects_ash_300,
                R.font.figtree_semibold);
        chip.setText(label);
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(dp(14), 0, dp(14), 0);
        if (filled) {
            // The filled Join chip gets the chamfer background and a jade call glyph; Decline gets
            // the plain row ripple.
            chip.setBackground(ChamferDrawable.secondary(context));
            Drawable glyph = ContextCompat.getDrawable(context, R.drawable.projects_ic_voice_call);
            if (glyph != null) {
                glyph = glyph.mutate();
                glyph.setTint(ContextCompat.getColor(context, R.color.projects_jade_400));
                glyph.setBounds(0, 0, dp(18), dp(18));
                chip.setCompoundDrawablesRelative(glyph, null, null, null);
                chip.setCompoundDrawablePadding(dp(8));
            }
        } else {
            chip.setBackgroundResource(R.drawable.projects_row_ripple);
        }
        // Both chips start hidden; showRing makes them visible and showStay hides them again.
        chip.setVisibility(GONE);
        Press.attach(chip, Press.Style.BUTTON);
        return chip;
    }
}
