/*
 * Builds the collapsible answer block on a board row from a map of user id to answer. bind hides
 * the block when the map is empty; otherwise it groups ids through AnswerPeople, rebuilds the
 * child list with fill, and restores the open state kept by Host. flip toggles that state in
 * place: it animates the chevron and the list height, then recounts people from the child tags for
 * accessibility. fill writes, for each group, a heading, one row per shown id, and a more/less
 * toggle when the group folds; that toggle rebuilds the list and animates it with regrow. The
 * running height animator is stored in a tag on the list, so bind and animateHeight can end or
 * cancel it before starting new work.
 */
package gg.melnonix.mobile.social.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.mods.Motion;
import gg.melnonix.mobile.social.AnswerPeople;
import gg.melnonix.mobile.social.BadgeRules;
import gg.melnonix.mobile.social.SocialModel;
import gg.melnonix.mobile.social.SocialService;
import gg.melnonix.mobile.social.SocialState;
import gg.melnonix.mobile.ui.Apart;
import gg.melnonix.mobile.ui.Haptics;
import gg.melnonix.mobile.ui.Press;

import java.util.List;
import java.util.Map;

/**
 * The collapsible "who answered what" block on a board: resolves the id → answer map into
 * grouped, expandable lists of people.
 *
 * <p>Names come from the profiles {@link SocialState} resolves; ids without a profile show
 * as "someone".
 */
final class AnswerList {

    /**
     * Holds only static methods and is never instantiated.
     */
    private AnswerList() {}

    /** State the section can't keep itself (it rebuilds per board): expanded-or-not, and
     *  whether one long group is shown in full. */
    interface Host {
        /**
         * Open state is keyed by room id, and both bind and flip read it from here rather than
         * from view visibility, so it survives the rows being rebuilt.
         */
        boolean isOpen(String roomId);
        void setOpen(String roomId, boolean open);
        /**
         * Keyed by room and answer; fill reads it to decide whether a folded group lists everyone
         * or only its first people.
         */
        boolean showsAll(String roomId, String answer);
        void setShowsAll(String roomId, String answer, boolean all);
        /**
         * Called with a person row's uid and the clicked view, from a tap or from the
         * SocialMenuSheet handler; the viewer's own row never calls it.
         */
        void person(String viewedUserId, View anchor);
    }

/**
 * answerKeys and answerLabels are parallel arrays paired by index, and chipText is the summary
 * shown while closed. An empty map only hides the block and returns, leaving the previous children
 * in place but not visible.
 */
static void bind(View row, String roomId, Map<String, String> answers,
                        String[] answerKeys, int[] answerLabels, CharSequence chipText,
                        Host host) {
        View block = row.findViewById(R.id.projects_answers);
        Context ctx = row.getContext();
        if (answers.isEmpty()) {
            block.setVisibility(View.GONE);
            return;
        }
        block.setVisibility(View.VISIBLE);

        SocialService service = SocialService.get(ctx);
        SocialState state = service.state();
        // The resolver returns null for ids without a profile; the viewer's id is passed so
        // AnswerPeople can treat it separately.
        List<AnswerPeople.Group> groups = AnswerPeople.of(
                answers, answerKeys, state.myId(), id -> {
                    SocialModel.Profile profile = state.profile(id);
                    return profile == null ? null : profile.name();
                });

        View toggle = block.findViewById(R.id.projects_answers_toggle);
        TextView summary = block.findViewById(R.id.projects_answers_summary);
        ImageView chevron = block.findViewById(R.id.projects_answers_chevron);
        LinearLayout list = block.findViewById(R.id.projects_answers_list);

        boolean open = host.isOpen(roomId);
        int total = AnswerPeople.total(groups);

        // Finish any running height animation before re-binding.
        Object running = list.getTag(R.id.projects_answers_anim);
        // end() rather than cancel(), so animateHeight's end listener runs its full reset
        // (WRAP_CONTENT, alpha 1, GONE when closing) and clears the tag before the state below is
        // applied.
        if (running instanceof Animator) ((Animator) running).end();
        showSummary(ctx, summary, open, chipText);
        chevron.setRotation(open ? 180f : 0f);
        // The children are rebuilt before visibility is set, so an open list never shows stale
        // rows.
        fill(list, roomId, groups, answerKeys, answerLabels, host);
        list.setVisibility(open ? View.VISIBLE : View.GONE);
        // Reset any height a prior animation pinned.
        ViewGroup.LayoutParams params = list.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        list.setLayoutParams(params);

        // The accessibility action and the click both call flip with the same arguments.
        describe(toggle, ctx, open, total, () -> flip(block, roomId, chipText, host));
        Press.attach(toggle, Press.Style.ROW);
        toggle.setOnClickListener(v -> flip(block, roomId, chipText, host));
    }

    /**
     * Expand or collapse without a rebind.
     */
private static void flip(View block, String roomId, CharSequence chipText, Host host) {
        Context ctx = block.getContext();
        // The stored state is the source of truth; flip inverts it and writes it back before
        // touching any view.
        boolean was = host.isOpen(roomId);
        boolean open = !was;
        host.setOpen(roomId, open);

        View toggle = block.findViewById(R.id.projects_answers_toggle);
        TextView summary = block.findViewById(R.id.projects_answers_summary);
        ImageView chevron = block.findViewById(R.id.projects_answers_chevron);
        LinearLayout list = block.findViewById(R.id.projects_answers_list);

        Haptics.toggle(toggle, open);
        showSummary(ctx, summary, open, chipText);

        // Animation needs both the motion setting and an attached window; otherwise the chevron
        // and the list jump straight to their end state.
        boolean motion = Motion.enabled(ctx) && list.isAttachedToWindow();
        chevron.animate().cancel();
        if (motion) {
            // If the list was open, the chevron rotates back to 0 over 200 ms; if it was closed,
            // it turns to 180 over 260 ms.
            chevron.animate().rotation(was ? 0f : 180f)
                    .setDuration(was ? 200L : 260L)
                    .setInterpolator(was ? Motion.EASE_IN_OUT : Motion.EASE_OUT).start();
        } else {
            chevron.setRotation(was ? 0f : 180f);
        }
        // Only heights and visibility change here; the children stay the same, so the count below
        // reflects what fill built.
        animateHeight(list, open, motion);

        // Counts person rows, the only children tagged with a String (their uid), plus the
        // Integer count a folded group's toggle carries for the people it hides. Headings carry
        // no tag. This matches the total bind uses.
        int total = 0;
        // Example: a heading, three person rows and a toggle tagged 5 count as 0 + 3 + 5 = 8. When
        // a group is fully shown, its toggle has no tag, so every person is counted through its
        // own row.
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            if (tag instanceof String) total++;
            else if (tag instanceof Integer) total += (Integer) tag;
        }
        describe(toggle, ctx, open, total, () -> flip(block, roomId, chipText, host));

        // Announce the new state to screen readers.
        toggle.announceForAccessibility(ctx.getString(
                open ? R.string.projects_answers_expanded : R.string.projects_answers_collapsed));
    }

    /** What the toggle currently shows: the toggle label while open, the closed text otherwise. */
private static void showSummary(Context ctx, TextView summary, boolean open, CharSequence closedText) {
        // Open shows the fixed toggle label in bright colour and semibold; closed shows the
        // caller's chip text in dimmer colour and regular weight.
        summary.setText(open ? ctx.getString(R.string.projects_answers_toggle) : closedText);
        summary.setTextColor(androidx.core.content.ContextCompat.getColor(ctx,
                open ? R.color.projects_bone_100 : R.color.projects_ash_300));
        int weight = open ? R.font.figtree_semibold : R.font.figtree_regular;
        // If the font fails to load, the exception is ignored and the previous typeface stays.
        try {
            summary.setTypeface(androidx.core.content.res.ResourcesCompat.getFont(ctx, weight));
        } catch (RuntimeException ignored) { }
    }

    /** Content description, state description and the expand/collapse accessibility action. */
private static void describe(View toggle, Context ctx, boolean open, int count, Runnable flip) {
        // The description reads as the toggle label, a comma, then the plural count string chosen
        // by count, for example one form for 1 and another for 8.
        toggle.setContentDescription(
                ctx.getString(R.string.projects_answers_toggle) + ", "
                        + ctx.getResources().getQuantityString(
                                R.plurals.projects_answers_count, count, count));
        androidx.core.view.ViewCompat.setStateDescription(toggle, ctx.getString(
                open ? R.string.projects_answers_expanded : R.string.projects_answers_collapsed));
        // Offer the matching action in the accessibility actions menu and drop the other one.
        androidx.core.view.ViewCompat.replaceAccessibilityAction(toggle,
                open ? androidx.core.view.accessibility.AccessibilityNodeInfoCompat
                        .AccessibilityActionCompat.ACTION_COLLAPSE
                        : androidx.core.view.accessibility.AccessibilityNodeInfoCompat
                                .AccessibilityActionCompat.ACTION_EXPAND,
                ctx.getString(open ? R.string.projects_answers_collapse : R.string.projects_answers_expand),
                (target, args) -> { flip.run(); return true; });
        // Only one of expand or collapse is offered at a time; the replaced action runs flip,
        // which calls describe again with the opposite state and swaps the pair.
        androidx.core.view.ViewCompat.removeAccessibilityAction(toggle,
                (open
                        ? androidx.core.view.accessibility.AccessibilityNodeInfoCompat
                                .AccessibilityActionCompat.ACTION_EXPAND
                        : androidx.core.view.accessibility.AccessibilityNodeInfoCompat
                                .AccessibilityActionCompat.ACTION_COLLAPSE)
                        .getId());
    }

    /**
     * Opening measures the list's natural height and animates up to it from its current
     * height. Closing animates down to zero, then hides.
     */
private static void animateHeight(LinearLayout list, boolean open, boolean motion) {
        // cancel() rather than end(): the old listener marks itself cancelled and leaves the
        // pinned height alone, so the new animation starts from the current height.
        Object running = list.getTag(R.id.projects_answers_anim);
        if (running instanceof Animator) ((Animator) running).cancel();
        ViewGroup.LayoutParams params = list.getLayoutParams();

        if (!motion) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            list.setLayoutParams(params);
            list.setVisibility(open ? View.VISIBLE : View.GONE);
            list.setAlpha(1f);
            return;
        }
        // A list that is already visible starts from its current height, for example 120 px when a
        // collapse interrupts an open; a hidden list starts from 0.
        int from = list.getVisibility() == View.VISIBLE ? list.getHeight() : 0;
        // Measure against the parent's content width.
        View parent = (View) list.getParent();
        // Without a parent the list's own width is used; max(0, …) below keeps padding from
        // producing a negative spec.
        int width = parent == null ? list.getWidth()
                : parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        // An exact width with an unspecified height yields the height of all the children, which
        // becomes the open target.
        list.measure(
                View.MeasureSpec.makeMeasureSpec(Math.max(0, width), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int to = open ? list.getMeasuredHeight() : 0;

        // Visible during the animation even when closing.
        list.setVisibility(View.VISIBLE);
        // The height is pinned to the start value before the animator runs, so the list doesn't
        // jump to WRAP_CONTENT on the first frame.
        params.height = from;
        list.setLayoutParams(params);

        // An open from nothing fades in from transparent; otherwise start from the current alpha.
        float startAlpha = open && from == 0 ? 0f : list.getAlpha();
        // Opening takes 280 ms with ease-out; closing takes 220 ms with ease-in-out.
        ValueAnimator grow = ValueAnimator.ofInt(from, to);
        grow.setDuration(open ? 280L : 220L);
        grow.setInterpolator(open ? Motion.EASE_OUT : Motion.EASE_IN_OUT);
        grow.addUpdateListener(a -> {
            params.height = (int) a.getAnimatedValue();
            list.setLayoutParams(params);
            // Grow and fade together.
            float t = a.getAnimatedFraction();
            // Opening from transparent at t = 0.5 gives alpha 0.7, and alpha reaches 1 at about t
            // = 0.71, ahead of the height. Closing scales the start alpha linearly down to 0.
            list.setAlpha(open ? startAlpha + (1f - startAlpha) * Math.min(1f, t * 1.4f)
                    : startAlpha * (1f - t));
        });
        grow.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;
            @Override public void onAnimationCancel(Animator a) { cancelled = true; }
            // onAnimationEnd also fires after a cancel, so the tag is always cleared, but only a
            // completed run restores WRAP_CONTENT and alpha and hides a closed list.
            @Override public void onAnimationEnd(Animator a) {
                list.setTag(R.id.projects_answers_anim, null);
                if (cancelled) return; // a newer animation owns the params
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                list.setLayoutParams(params);
                list.setAlpha(1f);
                if (!open) list.setVisibility(View.GONE);
            }
        });
        // The tag is what bind and the next animateHeight look up to end or cancel this run.
        list.setTag(R.id.projects_answers_anim, grow);
        grow.start();
    }

/**
 * Clears the list and rebuilds every group from scratch; person rows carry their uid as a tag and
 * folded toggles carry an Integer, which is what flip counts.
 */
private static void fill(LinearLayout list, String roomId, List<AnswerPeople.Group> groups,
                            String[] answerKeys, int[] answerLabels, Host host) {
        list.removeAllViews();
        Context ctx = list.getContext();
        SocialService service = SocialService.get(ctx);
        SocialState state = service.state();
        String myId = state.myId();
        float density = ctx.getResources().getDisplayMetrics().density;

        for (AnswerPeople.Group group : groups) {
            // The loop doesn't break, so if a key repeats, the label at the later index is used.
            int label = 0;
            for (int i = 0; i < answerKeys.length; i++) {
                if (answerKeys[i].equals(group.answer)) {
                    label = answerLabels[i];
                }
            }

            TextView head = new TextView(ctx);
            // Label and count, the count in a dimmer colour.
            head.setText(Apart.of(ctx, ctx.getString(label),
                    String.valueOf(group.count()), R.color.projects_ash_400));
            head.setTextSize(12);
            head.setTextColor(ContextCompat.getColor(ctx, R.color.projects_ash_300));
            head.setPadding(Math.round(4f * density), Math.round(10f * density), 0,
                    Math.round(2f * density));
            try {
                head.setTypeface(androidx.core.content.res.ResourcesCompat.getFont(ctx,
                        R.font.figtree_semibold));
            } catch (RuntimeException ignored) { }
            // A group label is a heading for the people under it.
            androidx.core.view.ViewCompat.setAccessibilityHeading(head, true);
            list.addView(head);

            boolean all = host.showsAll(roomId, group.answer);
            // shown(all) decides which ids get rows; when all is false, the rest are represented
            // only by the toggle's count.
            List<String> shown = group.shown(all);
            for (String id : shown) {
                SocialModel.Profile profile = state.profile(id);
                // The viewer's own id always uses the "you" string, even when a profile exists;
                // other ids without a profile use the "someone" string.
                String name = id.equals(myId)
                        ? ctx.getString(R.string.projects_crew_you)
                        : profile == null
                                ? ctx.getString(R.string.projects_crew_someone)
                                : profile.name();
                list.addView(person(ctx, id, profile, name, id.equals(myId), host));
            }

            if (group.folds()) {
                TextView toggle = new TextView(ctx);
                // While everyone is shown the toggle offers "less"; otherwise it shows the plural
                // "more" text with the hidden count.
                toggle.setText(all
                        ? ctx.getString(R.string.projects_answers_less)
                        : ctx.getResources().getQuantityString(R.plurals.projects_answers_more,
                                group.hidden(), group.hidden()));
                // A folded group's toggle carries how many people it hides, for flip's count.
                if (!all) toggle.setTag(group.hidden());
                toggle.setTextSize(13);
                toggle.setTextColor(ContextCompat.getColor(ctx, R.color.projects_bone_100));
                toggle.setGravity(Gravity.CENTER_VERTICAL);
                toggle.setMinHeight(Math.round(40f * density));
                toggle.setPadding(Math.round(4f * density), 0, Math.round(8f * density), 0);
                toggle.setBackgroundResource(R.drawable.projects_row_ripple);
                try {
                    toggle.setTypeface(androidx.core.content.res.ResourcesCompat.getFont(ctx,
                            R.font.figtree_semibold));
                } catch (RuntimeException ignored) { }
                Press.attach(toggle, Press.Style.ROW);
                SocialState fillState = state;
                toggle.setOnClickListener(v -> {
                    // The flag is flipped first so the fill below reads the new value. The rebuild
                    // uses the groups captured when this fill ran, re-resolving names against the
                    // profiles available now.
                    host.setShowsAll(roomId, group.answer, !all);
                    // Keep the old height, rebuild, then animate to the new one.
                    int before = list.getHeight();
                    List<AnswerPeople.Group> resorted =
                            AnswerPeople.of(answersOf(groups), answerKeys, fillState.myId(), uid -> {
                                SocialModel.Profile resolved = fillState.profile(uid);
                                return resolved == null ? null : resolved.name();
                            });
                    fill(list, roomId, resorted, answerKeys, answerLabels, host);
                    regrow(list, before);
                });
                list.addView(toggle);
            }
        }
    }

    /** The groups flattened back into the answer map every grouping operation starts from. */
    private static Map<String, String> answersOf(List<AnswerPeople.Group> groups) {
        // Insertion order follows group order, then id order within each group. Example: yes[a, b]
        // and no[c] become {a=yes, b=yes, c=no}; an id listed under two answers keeps the later
        // one.
        Map<String, String> map = new java.util.LinkedHashMap<>();
        for (AnswerPeople.Group group : groups) {
            for (String uid : group.ids) map.put(uid, group.answer);
        }
        return map;
    }

    /** Animate a child list from its pinned extent to wherever it naturally measures now. */
    private static void regrow(LinearLayout list, int from) {
        // Without motion or a window it returns at once, leaving the layout params as they were.
        if (!Motion.enabled(list.getContext()) || !list.isAttachedToWindow()) return;
        View outerParent = (View) list.getParent();
        // Same measurement as animateHeight: exact parent content width and an unspecified height.
        list.measure(
                View.MeasureSpec.makeMeasureSpec(
                        Math.max(0, outerParent == null ? list.getWidth()
                                : outerParent.getWidth() - outerParent.getPaddingLeft()
                                        - outerParent.getPaddingRight()),
                        View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int to = list.getMeasuredHeight();
        ViewGroup.LayoutParams params = list.getLayoutParams();
        params.height = from;
        list.setLayoutParams(params);
        // Only the height animates here, always for 280 ms with ease-out; alpha is not touched,
        // unlike in animateHeight.
        ValueAnimator grow = ValueAnimator.ofInt(from, to);
        grow.setDuration(280L);
        grow.setInterpolator(Motion.EASE_OUT);
        grow.addUpdateListener(a -> {
            params.height = (int) a.getAnimatedValue();
            list.setLayoutParams(params);
        });
        grow.addListener(new AnimatorListenerAdapter() {
            // With no cancel tracking, any end of this animator restores WRAP_CONTENT and clears
            // the tag.
            @Override public void onAnimationEnd(Animator a) {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                list.setLayoutParams(params);
                list.setTag(R.id.projects_answers_anim, null);
            }
        });
        list.setTag(R.id.projects_answers_anim, grow);
        grow.start();
    }

    private static View person(Context ctx, String uid, SocialModel.Profile profile,
                               String name, boolean me, Host host) {
        float density = ctx.getResources().getDisplayMetrics().density;
        LinearLayout line = new LinearLayout(ctx);
        // The uid tag is the String that flip counts as one person.
        line.setTag(uid);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setMinimumHeight(Math.round(44f * density));
        line.setPaddingRelative(Math.round(4f * density), Math.round(2f * density),
                Math.round(8f * density), Math.round(2f * density));

        AvatarView avatar = new AvatarView(ctx);
        avatar.setProfile(profile);
        // Other people get their presence dot; the viewer's own row doesn't.
        avatar.setSurfaceColor(ContextCompat.getColor(ctx, R.color.projects_obsidian_900));
        avatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The presence dot is set only for other people.
        if (!me) {
            avatar.setDot(SocialUi.dot(SocialService.get(ctx).state().presence(uid)));
        }
        line.addView(avatar, new LinearLayout.LayoutParams(
                Math.round(28f * density), Math.round(28f * density)));

        // The badge chip, when the profile has one that may be shown.
        SocialModel.Badge tag = profile == null ? null
                : BadgeRules.shown(SocialService.get(ctx).gate(), profile.badge);
        // BadgeRules decides, using the service gate, whether the profile's badge may be shown;
        // without a profile there is no chip.
        if (tag != null) {
            CrewTagChip chip = CrewTagChip.make(ctx, CrewTagChip.Size.SM);
            chip.setBadge(tag, CrewTagChip.Size.SM, false);
            LinearLayout.LayoutParams tagLp =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tagLp.setMarginStart(Math.round(10f * density));
            line.addView(chip, tagLp);
        }

        // Profile marks are added inline to the name text.
        TextView text = new TextView(ctx);
        text.setText(name);
        // The badge shown, or null, is passed on to labelName and ProfileMarks.
        CrewTagChip.labelName(text, tag);
        if (!me) ProfileMarks.inline(text, profile, 14, false, tag);
        text.setTextSize(14);
        text.setMaxLines(1);
        text.setEllipsize(android.text.TextUtils.TruncateAt.END);
        text.setTextColor(ContextCompat.getColor(ctx, R.color.projects_bone_100));
        LinearLayout.LayoutParams textLp =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        // The name sits 6 dp after a badge chip, or 10 dp after the avatar when there is no chip.
        textLp.setMarginStart(Math.round((tag != null ? 6 : 10) * density));
        line.addView(text, textLp);

        // Other people's rows are tappable and open the person through Host; the viewer's own row
        // isn't clickable but is announced by its name.
        if (!me) {
            line.setBackgroundResource(R.drawable.projects_row_ripple);
            line.setClickable(true);
            line.setFocusable(true);
            Press.attach(line, Press.Style.ROW);
            line.setOnClickListener(v -> host.person(uid, v));
            SocialMenuSheet.attach(line, name, v -> { host.person(uid, v); return true; });
        } else {
            line.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            line.setContentDescription(name);
        }
        return line;
    }
}
