/*
 * A self-building FrameLayout button that listens to SocialService while attached and redraws
 * itself from the service's state. render builds a string key for what it would show and skips the
 * rebuild when the key is unchanged and the view is visible. Otherwise it picks one of three
 * looks: a sign-in prompt, a connect teaser, or a signed-in summary with up to three overlapping
 * avatars, an online count and a waiting dot. A tap unwraps the context to a FragmentActivity and
 * swaps in SocialFragment. setShownHere and the service's enabled flag can hide the view, and
 * hiding clears the key so the next showing redraws in full.
 */
package gg.melnonix.mobile.social.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.mods.Motion;
import gg.melnonix.mobile.social.SocialModel;
import gg.melnonix.mobile.social.SocialService;
import gg.melnonix.mobile.social.SocialState;
import gg.melnonix.mobile.ui.CardMotion;
import gg.melnonix.mobile.ui.FocusRing;
import gg.melnonix.mobile.ui.Press;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.telvira.pojavlaunch.Tools;

/**
 * The friends pill. It opens the social panel; while signed out it shows a sign-in or connect
 * prompt; while signed in, stacked online faces, a count and a dot when something waits.
 * Hidden when the social area is off or the screen has turned it off.
 *
 * <p>Self-contained — it reads through {@link SocialService} and opens {@link SocialFragment}
 * itself. */
public final class FriendsPill extends FrameLayout implements SocialService.Listener {

    /**
     * mPill is the tappable, focusable surface. mDot is added to the outer frame instead, so it
     * can overlap the pill's corner.
     */
    private final LinearLayout mPill;
    private final LinearLayout mFaces;
    private final ImageView mIcon;
    private final TextView mLabel;
    private final TextView mCount;
    private final View mDot;

    /**
     * Screen-level permission to show the pill; it starts true and is changed through
     * setShownHere.
     */
    private boolean mHere = true;
    /** Key of the last rendered state; an unchanged key skips the redraw. */
    private String mShown = "";

    public FriendsPill(Context context) {
        this(context, null);
    }

    /**
     * All views are built in code. The pill stays GONE until render runs on attach.
     */
    public FriendsPill(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;

        mPill = new LinearLayout(context);
        mPill.setOrientation(LinearLayout.HORIZONTAL);
        mPill.setGravity(Gravity.CENTER_VERTICAL);
        mPill.setMinimumHeight(Math.round(48 * density));
        mPill.setPaddingRelative(Math.round(12 * density), 0, Math.round(14 * density), 0);
        mPill.setClickable(true);
        mPill.setFocusable(true);
        // The pill's height is fixed at 48 dp; only its width follows the content.
        addView(mPill, new LayoutParams(LayoutParams.WRAP_CONTENT, Math.round(48 * density),
                Gravity.CENTER_VERTICAL));

        mFaces = new LinearLayout(context);
        mFaces.setOrientation(LinearLayout.HORIZONTAL);
        // The faces, icon and texts are hidden from accessibility, because the pill's content
        // description carries the whole summary.
        mFaces.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        mPill.addView(mFaces, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));

        mIcon = new ImageView(context);
        mIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        mPill.addView(mIcon, new LinearLayout.LayoutParams(Math.round(20 * density),
                Math.round(20 * density)));

        mLabel = text(context, 14);
        // If loading the font throws, the default bold typeface is used instead.
        try {
            mLabel.setTypeface(ResourcesCompat.getFont(context, R.font.figtree_semibold));
        } catch (RuntimeException fontUnavailable) {
            mLabel.setTypeface(Typeface.DEFAULT_BOLD);
        }
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        labelParams.setMarginStart(Math.round(8 * density));
        mPill.addView(mLabel, labelParams);

        mCount = text(context, 14);
        try {
            mCount.setTypeface(ResourcesCompat.getFont(context, R.font.tektur_semibold));
        } catch (RuntimeException fontUnavailable) {
            mCount.setTypeface(Typeface.DEFAULT_BOLD);
        }
        // Tabular figures give every digit the same width, so the count does not shift as it
        // changes.
        mCount.setFontFeatureSettings("tnum");
        LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        countParams.setMarginStart(Math.round(7 * density));
        mPill.addView(mCount, countParams);

        mDot = new View(context);
        mDot.setBackgroundResource(R.drawable.projects_news_dot);
        mDot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // A 9 dp dot pinned top-end on the outer frame, 7 dp from the top.
        LayoutParams dotParams = new LayoutParams(Math.round(9 * density), Math.round(9 * density),
                Gravity.END | Gravity.TOP);
        dotParams.topMargin = Math.round(7 * density);
        dotParams.setMarginEnd(Math.round(1 * density));
        addView(mDot, dotParams);

        Press.attach(mPill, Press.Style.BUTTON);
        mPill.setTag(R.id.projects_focus_shape,
                new FocusRing.Shape(0, Math.round(6 * density), 18 * density));
        mPill.setOnClickListener(v -> open());
        setVisibility(GONE);
    }

    private static TextView text(Context context, int sp) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setMaxLines(1);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    // region lifecycle

    /** Whether the pill may be shown on the current screen. */
    public void setShownHere(boolean shownHere) {
        // Re-renders only when the value actually changes.
        if (shownHere == mHere) return;
        mHere = shownHere;
        render();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is registered only while attached. The render here picks up any change that
        // happened while the view was detached.
        SocialService.get(getContext()).addListener(this);
        render();
    }

    @Override
    protected void onDetachedFromWindow() {
        SocialService.get(getContext()).removeListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onSocialChanged() {
        render();
    }

    // endregion

    private void open() {
        Context context = getContext();
        // Walks down wrapper contexts until it reaches a FragmentActivity or a context that is not
        // a wrapper.
        while (context instanceof ContextWrapper && !(context instanceof FragmentActivity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (!(context instanceof FragmentActivity)) return;
        FragmentActivity activity = (FragmentActivity) context;
        // Once the activity's state is saved, the tap is ignored rather than starting a fragment
        // swap.
        if (activity.getSupportFragmentManager().isStateSaved()) return;
        Tools.swapFragment(activity, SocialFragment.class, "ProjectsSocialFragment", null);
    }

    private void render() {
        Context context = getContext();
        SocialService social = SocialService.get(context);
        // Hidden either by the screen or because social is off; clearing mShown means the next
        // visible render cannot be skipped.
        if (!mHere || !social.enabled()) {
            setVisibility(GONE);
            mShown = "";
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        boolean signedIn = social.signedIn();
        boolean equalWays = social.signInOptions().equalWays();

        // Key of what would be shown; a change of signed-in state crossfades the pill.
        String key;
        // Signed-out keys are "out" or "out|any". A signed-in key has the form "in|2|false|"
        // followed by each face's id and faceKey and a comma, so any change in the count, the
        // waiting flag or a face changes the key.
        if (!signedIn) key = equalWays ? "out|any" : "out";
        else {
            SocialState state = social.state();
            List<SocialModel.Profile> faces = onlineFaces(social);
            int online = state.onlineCount();
            boolean news = waiting(social);
            StringBuilder k = new StringBuilder("in|").append(online).append('|').append(news).append('|');
            for (SocialModel.Profile face : faces) {
                k.append(face.id).append(face.faceKey()).append(',');
            }
            key = k.toString();
        }
        // An identical key only skips the redraw while the view is visible, so a pill hidden by
        // other means still gets redrawn.
        if (key.equals(mShown) && getVisibility() == VISIBLE) return;
        // Only the first three characters are compared, so "out" and "out|any" match each other,
        // and any two "in|" keys match. A crossfade therefore happens only when the signed-in
        // state flips, something was shown before, and motion is enabled.
        if (!mShown.isEmpty() && !mShown.startsWith(key.substring(0, Math.min(3, key.length())))
                && Motion.enabled(context)) {
            CardMotion.crossfade(mPill);
        }
        mShown = key;
        setVisibility(VISIBLE);

        // equalWays selects the plain sign-in prompt; otherwise the connect teaser below is shown.
        if (!signedIn && equalWays) {
            // Signed out with several sign-in ways: a plain "sign in" prompt.
            background(R.drawable.projects_friends_pill);
            mFaces.setVisibility(GONE);
            mFaces.removeAllViews();
            mIcon.setVisibility(VISIBLE);
            mIcon.setImageResource(R.drawable.projects_ic_users);
            mIcon.setImageTintList(ContextCompat.getColorStateList(context,
                    R.color.projects_ash_300));
            mLabel.setVisibility(VISIBLE);
            mLabel.setText(R.string.projects_social_pill_sign_in);
            mLabel.setTextColor(ContextCompat.getColor(context, R.color.projects_bone_100));
            mCount.setVisibility(GONE);
            mDot.setVisibility(GONE);
            mPill.setContentDescription(context.getString(R.string.projects_social_pill_sign_in_label));
            return;
        }
        if (!signedIn) {
            // The Discord connect teaser.
            background(R.drawable.projects_friends_pill_discord);
            mFaces.setVisibility(GONE);
            mFaces.removeAllViews();
            mIcon.setVisibility(VISIBLE);
            mIcon.setImageResource(R.drawable.projects_ic_discord_glyph);
            mIcon.setImageTintList(null); // the glyph keeps its own colours
            mLabel.setVisibility(VISIBLE);
            mLabel.setText(R.string.projects_social_pill_connect);
            mLabel.setTextColor(Color.WHITE);
            mCount.setVisibility(GONE);
            mDot.setVisibility(GONE);
            mPill.setContentDescription(context.getString(R.string.projects_social_pill_connect_label));
            return;
        }

        // These values are read again rather than shared with the key code above, which computed
        // them inside its own branch.
        SocialState state = social.state();
        List<SocialModel.Profile> faces = onlineFaces(social);
        int online = state.onlineCount();
        boolean news = waiting(social);

        background(R.drawable.projects_friends_pill);
        mLabel.setVisibility(GONE);
        // Avatars are rebuilt from scratch on every render that gets past the key check.
        mFaces.removeAllViews();
        mFaces.setVisibility(faces.isEmpty() ? GONE : VISIBLE);
        int faceSize = Math.round(22 * density);
        for (int i = 0; i < faces.size(); i++) {
            AvatarView face = new AvatarView(context);
            face.setProfile(faces.get(i));
            face.setSurfaceColor(ContextCompat.getColor(context, R.color.projects_obsidian_800));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(faceSize, faceSize);
            // A negative start margin overlaps the 22 dp faces by 7 dp, so each face after the
            // first begins 15 dp after the previous one.
            if (i > 0) params.setMarginStart(-Math.round(7 * density));
            mFaces.addView(face, params);
        }
        // With nothing online the pill shows the users icon instead of faces.
        mIcon.setVisibility(faces.isEmpty() ? VISIBLE : GONE);
        mIcon.setImageResource(R.drawable.projects_ic_users);
        mIcon.setImageTintList(ContextCompat.getColorStateList(context, R.color.projects_ash_300));
        // The count is hidden at zero, but its text is still updated.
        mCount.setVisibility(online > 0 ? VISIBLE : GONE);
        mCount.setText(String.valueOf(online));
        mCount.setTextColor(ContextCompat.getColor(context, R.color.projects_bone_100));
        mDot.setVisibility(news ? VISIBLE : GONE);

        // The plural resource gets online both as the quantity and as the formatted number; the
        // pending text is appended when something waits.
        String summary = context.getResources().getQuantityString(
                R.plurals.projects_social_pill_online, online, online);
        if (news) summary = summary + ". " + context.getString(R.string.projects_social_pending);
        mPill.setContentDescription(summary);
    }

    /**
     * Sets the pill background and then restores the 12 dp and 14 dp side padding, since setting a
     * background can replace the view's padding with the drawable's own.
     */
    private void background(int drawable) {
        float density = getResources().getDisplayMetrics().density;
        mPill.setBackgroundResource(drawable);
        mPill.setPaddingRelative(Math.round(12 * density), 0, Math.round(14 * density), 0);
    }

    /** Up to three faces: the Playing section first, then the rest of Online. */
    private static List<SocialModel.Profile> onlineFaces(SocialService social) {
        // The sections are computed with the user's favourites, which can affect how friends are
        // split between the lists.
        Set<String> favourites = social.prefs().favourites();
        SocialState.Sections sections = social.state().sections(favourites);
        List<SocialModel.Profile> faces = new ArrayList<>();
        for (SocialModel.Friend friend : sections.playing) {
            // Stops at three faces, filling from Playing first; Online only adds faces while fewer
            // than three are taken.
            if (faces.size() >= 3) break;
            faces.add(friend.profile);
        }
        for (SocialModel.Friend friend : sections.online) {
            if (faces.size() >= 3) break;
            faces.add(friend.profile);
        }
        return faces;
    }

    /** Whether anything is waiting on the user: incoming requests, invites, team items when
     * teams are on, or unread chat. */
    private static boolean waiting(SocialService social) {
        SocialState state = social.state();
        // The current time in seconds is passed to the queries that depend on time (invites, calls
        // and requests).
        long now = SocialService.nowSeconds();
        if (!state.incoming().isEmpty() || !state.invites(now).isEmpty()) return true;
        // Team invites, an unanswered call and requests count as waiting only when the gate's
        // teams flag is set.
        if (social.gate().teams && (!state.teamInvites().isEmpty()
                || state.unansweredCall(now) != null
                || state.requestCount(now) > 0)) {
            return true;
        }
        // Unread chat is checked only after all the request and invite checks have found nothing.
        return social.chat().unreadTotal() > 0;
    }
}
