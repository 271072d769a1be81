/*
 * Shows a bottom-sheet card for the crew badge someone wears, and wires the title chip that opens
 * it. show() builds the empty content, subscribes a listener to the social service and takes it
 * off when the panel closes. render() rebuilds the views from current state on each change,
 * comparing a string key stored on the content view so that unchanged state keeps the existing
 * views. Two one-element arrays made per panel, the refusal line and the sent flag, are shared by
 * every render and by the asynchronous request callbacks. Refusals returned for a join request are
 * stored in private shared preferences and fed back into the rules input, where they can change
 * the row the card shows.
 */
package gg.melnonix.mobile.social.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.social.BadgeRules;
import gg.melnonix.mobile.social.CrewRules;
import gg.melnonix.mobile.social.SocialModel;
import gg.melnonix.mobile.social.SocialProblem;
import gg.melnonix.mobile.social.SocialService;
import gg.melnonix.mobile.social.SocialState;
import gg.melnonix.mobile.ui.AppDates;
import gg.melnonix.mobile.ui.ChamferDrawable;
import gg.melnonix.mobile.ui.Haptics;
import gg.melnonix.mobile.ui.Press;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.telvira.pojavlaunch.Tools;

/**
 * Bottom-sheet card for a wearer's crew badge: crest, name with the tag chip, an options button, the motto and a line of
 * crew facts, then an action row that matches the viewer's relation to the crew.
 *
 * <p>The card re-renders on every social change, skipping the rebuild while its state key stays equal. Refusals of join
 * requests are remembered on this device until {@link BadgeRules#turkeyDayEnd}.
 */
final class BadgeCard {

    /**
     * Preference file for the refusal memory; REFUSED is the key of its one string entry, which
     * BadgeRules writes and parses.
     */
    private static final String PREFS = "projects_badges";
    private static final String REFUSED = "refused";

    /**
     * Only static helpers; never instantiated.
     */
    private BadgeCard() {
    }

    /** Binds the title chip to the wearer's shown badge; a tap on it opens the card. */
    static void bindTitleChip(FragmentActivity activity, CrewTagChip chip, String wearerId) {
        SocialService service = SocialService.get(activity);
        // BadgeRules.shown applies the gate to the wearer's badge; a null result leaves the chip
        // without a tap action.
        SocialModel.Badge badge = BadgeRules.shown(service.gate(), service.state().badgeOf(wearerId));
        chip.setBadge(badge, CrewTagChip.Size.LG, false);
        if (badge != null) {
            // show checks the gate and the badge again, so a badge that vanishes between binding
            // and tap opens nothing.
            chip.makeButton(badge, view -> show(activity, wearerId));
        }
    }

    /** Opens the card for the wearer's badge; does nothing when badges are off or the wearer has no badge. */
    static void show(FragmentActivity activity, String wearerId) {
        SocialService service = SocialService.get(activity);
        // render repeats these checks; returning here avoids building a panel at all.
        if (!service.gate().badges || service.state().badgeOf(wearerId) == null) {
            return;
        }
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        BottomPanel panel = BottomPanel.of(activity, content, 0.6f);
        // One-element arrays act as mutable locals that lambdas and callbacks can write: line[0]
        // holds refusal text shown instead of the send button, and sent[0] marks a request sent
        // from this card. They live only as long as this panel, so reopening the card starts with
        // both cleared.
        final String[] line = {null};
        final boolean[] sent = {false};
        final SocialService.Listener listener = new SocialService.Listener() {
            @Override
            public void onSocialChanged() {
                // False means the badge, the signed-in id or the badges gate is gone, so the card
                // closes rather than showing stale data.
                if (!render(activity, panel, content, wearerId, line, sent)) {
                    panel.dismiss();
                }
            }
        };
        // The close hook is set before the listener is added, so the listener is removed however
        // the panel ends.
        panel.onClosed(() -> service.removeListener(listener));
        service.addListener(listener);
        // The first build happens before showing; when there is nothing to show the panel is never
        // opened, so the listener added above is taken off here.
        if (!render(activity, panel, content, wearerId, line, sent)) {
            service.removeListener(listener);
            return;
        }
        panel.show();
    }

    /** Builds the card into {@code content}. Returns false once there is nothing left to show; skips the rebuild while
     * the state key is unchanged. */
    private static boolean render(FragmentActivity activity, BottomPanel panel, LinearLayout content, String wearerId,
                                  String[] line, boolean[] sent) {
        SocialService service = SocialService.get(activity);
        SocialState state = service.state();
        String me = state.myId();
        SocialModel.Badge badge = state.badgeOf(wearerId);
        // Every render needs a badge for the wearer, a signed-in id and badges enabled; otherwise
        // the caller closes or never opens the panel.
        if (badge == null || me == null || !service.gate().badges) {
            return false;
        }
        float density = activity.getResources().getDisplayMetrics().density;
        // The row decides both the action row below and what the options button opens.
        BadgeRules.Row row = BadgeRules.cardRow(input(activity, service, badge, wearerId));
        // Every value the built views depend on goes into the key, including the row, the refusal
        // line, the sent flag and the meta text. A change to any of them forces a rebuild, while
        // repeated notifications with equal values keep the current views, so a send button
        // disabled during a request stays disabled.
        String key = badge.crew + '|' + badge.tag + '|' + badge.color + '|' + badge.frame + '|' + badge.emblem + '|'
                + badge.name + '|' + badge.motto + '|' + badge.createdOn + '|' + badge.members + '|' + badge.requests + '|' + row
                + '|' + line[0] + '|' + sent[0] + '|' + metaLine(activity, service, badge, row);
        // The child count makes an empty content build even if a matching key is still stored on
        // it.
        if (key.equals(content.getTag(R.id.projects_chat_state)) && content.getChildCount() > 0) {
            return true;
        }
        // The key is stored before the rebuild, so a nested render with the same state returns
        // early.
        content.setTag(R.id.projects_chat_state, key);
        content.removeAllViews();

        int gutter = Math.round(18 * density);
        content.setPadding(gutter, Math.round(2 * density), Math.round(12 * density), Math.round(16 * density));

        // header: crest, name with tag chip, options button
        LinearLayout head = new LinearLayout(activity);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);

        CrewMarkView mark = new CrewMarkView(activity);
        mark.setLook(badge.emblem, badge.color, badge.frame);
        // The crest is hidden from accessibility; the name next to it is the heading that gets
        // read.
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        head.addView(mark, new LinearLayout.LayoutParams(Math.round(44 * density), Math.round(44 * density)));

        LinearLayout names = new LinearLayout(activity);
        names.setOrientation(LinearLayout.HORIZONTAL);
        names.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = new TextView(activity);
        name.setText(badge.name);
        name.setTextSize(17);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setTextColor(ContextCompat.getColor(activity, R.color.projects_bone_50));
        // If the font can't be loaded the name keeps the default typeface instead of failing the
        // whole card.
        try {
            name.setTypeface(ResourcesCompat.getFont(activity, R.font.tektur_semibold));
        } catch (RuntimeException ignored) {
        }
        ViewCompat.setAccessibilityHeading(name, true);
        // Zero width with weight 1 gives the name the width left over by the chip, so a long name
        // wraps to two lines and then ellipsizes.
        names.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        CrewTagChip chip = CrewTagChip.make(activity, CrewTagChip.Size.MD);
        chip.setBadge(badge, CrewTagChip.Size.MD, false);
        LinearLayout.LayoutParams chipLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        chipLp.setMarginStart(Math.round(8 * density));
        names.addView(chip, chipLp);
        LinearLayout.LayoutParams namesLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        namesLp.setMarginStart(Math.round(12 * density));
        head.addView(names, namesLp);

        // options: the crew menu or a report, depending on the row
        ImageButton option = new ImageButton(activity);
        option.setImageResource(R.drawable.projects_ic_dots);
        option.setImageTintList(ContextCompat.getColorStateList(activity, R.color.projects_ash_300));
        option.setBackgroundResource(R.drawable.projects_icon_button_ripple);
        option.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int pad = Math.round(12 * density);
        option.setPadding(pad, pad, pad, pad);
        option.setContentDescription(activity.getString(R.string.projects_menu_options));
        Press.attach(option, Press.Style.ICON);
        // Copies taken at this render; the click acts on the row and badge as they were then, even
        // if state has changed since.
        BadgeRules.Row openRow = row;
        SocialModel.Badge openBadge = badge;
        option.setOnClickListener(view -> {
            // Both branches dismiss the card first. A crew-menu row opens the crew menu anchored
            // to this button; any other row reports the crew, passing a summary and the wearer id.
            if (BadgeRules.menuIsCrews(openRow)) {
                panel.dismiss();
                SocialMenuSheet.crew(activity, openBadge.crew, false, false, view);
            } else {
                panel.dismiss();
                ReportDialog.crewFromTag(activity, summary(openBadge), wearerId);
            }
        });
        head.addView(option, new LinearLayout.LayoutParams(Math.round(48 * density), Math.round(48 * density)));
        content.addView(head);

        // the motto and the crew facts beneath it
        LinearLayout bio = new LinearLayout(activity);
        bio.setOrientation(LinearLayout.VERTICAL);
        // 56dp is the 44dp crest plus the 12dp margin before the names, so the motto starts under
        // the name.
        bio.setPadding(Math.round(56 * density), 0, Math.round(8 * density), 0); // aligned under the names, not the crest
        // The motto is expected to be non-null; an empty motto adds no line, and summary() turns
        // it into null.
        if (!badge.motto.isEmpty()) {
            TextView bioText = new TextView(activity);
            bioText.setText(badge.motto);
            bioText.setTextSize(14);
            bioText.setMaxLines(2);
            bioText.setEllipsize(TextUtils.TruncateAt.END);
            bioText.setTextColor(ContextCompat.getColor(activity, R.color.projects_ash_300));
            bio.addView(bioText);
        }
        TextView meta = new TextView(activity);
        meta.setTextSize(13);
        meta.setTextColor(ContextCompat.getColor(activity, R.color.projects_ash_400));
        meta.setPadding(0, Math.round(4 * density), 0, 0);
        // This is the same call that went into the key, so the shown text always matches the
        // stored key.
        meta.setText(metaLine(activity, service, badge, row));
        bio.addView(meta);
        content.addView(bio);

        // action row
        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.setMinimumHeight(Math.round(52 * density));
        actions.setPadding(Math.round(4 * density), Math.round(14 * density), 0, 0);
        actions.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); // announces state changes
        // The actions live region lets screen readers announce the text when the row changes, for
        // example from the send button to a refusal line.
        state.crew(badge.crew);

        switch (row) {
            case OWN:
                // OWN: take-off calls BadgeActions.wear with null, and both buttons share the
                // width equally with an 8dp gap from weightStart.
                actions.addView(button(activity, R.string.projects_badge_take_off, false,
                        view -> {
                            panel.dismiss();
                            BadgeActions.wear(activity, null, view);
                        }), weight());
                actions.addView(button(activity, R.string.projects_menu_open_crew, true,
                        view -> {
                            panel.dismiss();
                            openCrew(activity, badge.crew);
                        }), weightStart(density));
                break;
            case MEMBER:
                // MEMBER and INVITED pair a weighted status line with a button of natural width on
                // its right.
                actions.addView(quiet(activity, activity.getString(R.string.projects_badge_member)), weight());
                actions.addView(button(activity, R.string.projects_menu_open_crew, true,
                        view -> {
                            panel.dismiss();
                            openCrew(activity, badge.crew);
                        }), wrap());
                break;
            case INVITED:
                actions.addView(quiet(activity, activity.getString(R.string.projects_badge_invited)), weight());
                actions.addView(button(activity, R.string.projects_social_accept, true,
                        view -> {
                            Haptics.press(view);
                            // Success gives only a haptic; the card changes only when a later
                            // social change re-renders it with a new row.
                            service.acceptTeamInvite(badge.crew, new SocialService.Result<JsonObject>() {
                                @Override
                                public void ok(JsonObject value) {
                                    Haptics.confirm(view);
                                }

                                @Override
                                public void failed(SocialProblem problem) {
                                    SocialUi.toastProblem(activity, problem, view);
                                }
                            });
                        }), wrap());
                break;
            case WAITING:
                // sent[0] is true only after a request from this card succeeded, so the waiting
                // line reads sent here and pending otherwise.
                actions.addView(quiet(activity, activity.getString(sent[0]
                        ? R.string.projects_requests_sent : R.string.projects_requests_pending)), weight());
                actions.addView(button(activity, R.string.projects_requests_withdraw, false,
                        view -> {
                            Haptics.press(view);
                            service.withdrawJoinRequest(badge.crew, new SocialService.Result<Void>() {
                                @Override
                                public void ok(Void value) {
                                    // Clearing the flag changes the key, so if the crew later
                                    // shows as waiting again the line reads pending.
                                    sent[0] = false;
                                }

                                @Override
                                public void failed(SocialProblem problem) {
                                    SocialUi.toastProblem(activity, problem, view);
                                }
                            });
                        }), wrap());
                break;
            case ASK:
                // A refusal line replaces the send button for the rest of this panel's life;
                // nothing clears line[0].
                if (line[0] != null) {
                    actions.addView(quiet(activity, line[0]), weight());
                } else {
                    // The callback can arrive after the card is closed; the showing check stops a
                    // closed panel from being rebuilt or dismissed again.
                    Runnable rerender = () -> {
                        if (panel.showing() && !render(activity, panel, content, wearerId, line, sent)) {
                            panel.dismiss();
                        }
                    };
                    actions.addView(button(activity, R.string.projects_requests_send, true,
                            view -> ask(activity, badge, wearerId, view, line, sent, rerender)), weight());
                }
                break;
            default: // other rows show only the refusal line, if any
                if (line[0] != null) {
                    actions.addView(quiet(activity, line[0]), weight());
                }
                break;
        }
        // The default row with no refusal line leaves the action row empty, so it is not added at
        // all.
        if (actions.getChildCount() > 0) {
            content.addView(actions);
        }
        return true;
    }

    /**
     * Sends a join request from the badge. The button is disabled at once to stop repeat taps
     * while the call is in flight and is enabled again only on failure; on success sent[0] changes
     * the key, so the rerender replaces the row.
     */
    private static void ask(FragmentActivity activity, SocialModel.Badge badge, String wearerId, View button,
                            String[] line, boolean[] sent, Runnable rerender) {
        button.setEnabled(false);
        Haptics.press(button);
        SocialService.get(activity).requestFromBadge(badge.crew, wearerId, new SocialService.Result<JsonObject>() {
            @Override
            public void ok(JsonObject value) {
                Haptics.confirm(button);
                sent[0] = true;
                rerender.run();
            }

            @Override
            public void failed(SocialProblem problem) {
                button.setEnabled(true);
                // Problem codes with no refusal mapping get the generic toast and leave the button
                // usable for a retry.
                BadgeRules.Refusal refusal = BadgeRules.refusalOf(problem.code);
                if (refusal == null) {
                    SocialUi.toastProblem(activity, problem, button);
                    return;
                }
                Haptics.reject(button);
                // Other refusals store the crew with an expiry from BadgeRules.turkeyDayEnd(now);
                // input() reads it back through refusedNow on every render.
                if (refusal != BadgeRules.Refusal.MEMBER) { // a membership refusal is not remembered
                    long now = System.currentTimeMillis();
                    remember(activity, badge.crew, BadgeRules.turkeyDayEnd(now), now);
                }
                // The text is set before the rerender, so the rebuilt ASK row shows it in place of
                // the send button.
                line[0] = refusalText(activity, refusal);
                rerender.run();
            }
        });
    }

    private static String refusalText(Context context, BadgeRules.Refusal refusal) {
        switch (refusal) {
            case CLOSED:
                return context.getString(R.string.projects_badge_refused_closed);
            case TODAY:
                return context.getString(R.string.projects_badge_refused_today);
            case WAITING_FULL:
                return context.getString(R.string.projects_badge_refused_waiting_full);
            case FULL:
                return context.getString(R.string.projects_badge_refused_full);
            case BLOCKED:
                return context.getString(R.string.projects_badge_refused_blocked);
            case OWN_DAILY:
                return context.getString(R.string.projects_badge_refused_own_daily);
            case OWN_WAITING:
                return context.getString(R.string.projects_social_error_too_many_join_requests);
            // With a known limit of 3 the plural string is formatted with 3; a limit of 0 or less
            // falls back to the generic crew-limit message.
            case OWN_CREWS: { // the quantity line when the crew limit is known
                int limit = SocialService.get(context).state().crewLimit();
                return limit > 0
                        ? context.getResources().getQuantityString(R.plurals.projects_crews_limit, limit, limit)
                        : context.getString(R.string.projects_social_error_crew_limit);
            }
            default:
                return context.getString(R.string.projects_badge_member);
        }
    }

    /**
     * Collects what BadgeRules.cardRow needs to choose the row: ownership, friendship, current
     * crews and limit, the multi gate, pending invites and own requests reduced to team ids,
     * whether requests are enabled, and the remembered refusal.
     */
    private static BadgeRules.CardInput input(Context context, SocialService service, SocialModel.Badge badge,
                                              String wearerId) {
        SocialState state = service.state();
        // Own requests are filtered with a time in seconds, while the refusal memory below uses
        // milliseconds; the two units must not be mixed.
        long nowSec = SocialService.nowSeconds();
        BadgeRules.CardInput input = new BadgeRules.CardInput();
        input.crew = badge.crew;
        input.requests = badge.requests;
        // wearerId must not be null, as equals is called on it; myId may be null.
        input.own = wearerId.equals(state.myId());
        input.friend = state.isFriend(wearerId);
        input.crews = state.crewIds();
        input.crewLimit = state.crewLimit();
        input.multi = service.gate().multi;
        List<String> invited = new ArrayList<>();
        for (SocialModel.TeamInvite invite : state.teamInvites()) {
            invited.add(invite.team.id);
        }
        input.invites = invited;
        List<String> waiting = new ArrayList<>();
        for (SocialModel.MyRequest request : state.myRequests(nowSec)) {
            waiting.add(request.team.id);
        }
        input.waiting = waiting;
        input.requestsOn = service.gate().badgeRequests;
        input.refusedToday = BadgeRules.refusedNow(memory(context), badge.crew, System.currentTimeMillis());
        return input;
    }

    /**
     * The crew facts: the founding month and year, if known, and the crew size ({@link CrewViews#size}). Own and member
     * rows use {@link CrewRules#ownCap} as the size cap.
     */
    private static String metaLine(Context context, SocialService service, SocialModel.Badge badge, BadgeRules.Row row) {
        // With a readable creation day the line is the founded text, a comma, then the size; with
        // an unreadable day it is the size alone.
        StringBuilder line = new StringBuilder();
        String founded = foundedOn(context, badge.createdOn);
        if (founded != null) {
            line.append(context.getString(R.string.projects_crew_founded, founded));
        }
        // Own and member rows cap the size through CrewRules.ownCap with the team member limit
        // from state; other rows use the badge's own maximum.
        int cap = row == BadgeRules.Row.OWN || row == BadgeRules.Row.MEMBER
                ? CrewRules.ownCap(badge.maxMembers, service.state().limits().teamMembers) : badge.maxMembers;
        String size = CrewViews.size(context, badge.members, cap);
        if (line.length() > 0) {
            line.append(", ");
        }
        return line.append(size).toString();
    }

    /** The founding month and year of an ISO day in UTC, or null when the day can't be read. */
    static String foundedOn(Context context, String iso) {
        // A null or unreadable day gives null, which metaLine treats as no founded text.
        Long date = AppDates.isoDay(iso);
        return date == null ? null : AppDates.monthYear(AppDates.turkish(context), date, AppDates.UTC);
    }

    /** The team summary the report dialog takes, built from the badge. */
    private static SocialModel.TeamSummary summary(SocialModel.Badge badge) {
        // The report dialog gets a summary built only from badge fields, with an empty motto
        // passed as null.
        return new SocialModel.TeamSummary(badge.crew, badge.name, badge.tag, badge.emblem, badge.color, badge.frame,
                badge.motto.isEmpty() ? null : badge.motto, badge.members, "open", badge.maxMembers);
    }

    private static void openCrew(FragmentActivity activity, String teamId) {
        Bundle args = new Bundle();
        args.putString("crew", teamId);
        // After the fragment manager has saved its state no swap is attempted, so the tap then
        // does nothing instead of committing a transaction late.
        if (!activity.getSupportFragmentManager().isStateSaved()) {
            Tools.swapFragment(activity, CrewFragment.class, "ProjectsCrewFragment", args);
        }
    }

    private static Button button(Context activity, int label, boolean goldFilled, View.OnClickListener listener) {
        float density = activity.getResources().getDisplayMetrics().density;
        // The borderless style leaves the look to the chamfer background set below.
        Button button = new Button(activity, null, android.R.attr.borderlessButtonStyle);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setMinHeight(Math.round(48 * density));
        button.setPadding(Math.round(18 * density), 0, Math.round(18 * density), 0);
        button.setTextColor(ContextCompat.getColor(activity,
                goldFilled ? R.color.projects_on_gold : R.color.projects_bone_100));
        // Filled buttons get the primary chamfer and their own text colour and font; outlined ones
        // get the other set.
        button.setBackground(goldFilled ? ChamferDrawable.primary(activity) : ChamferDrawable.outlined(activity));
        int font = goldFilled ? R.font.tektur_semibold : R.font.figtree_semibold;
        try {
            button.setTypeface(ResourcesCompat.getFont(activity, font));
        } catch (RuntimeException ignored) {
        }
        Press.attach(button, Press.Style.BUTTON);
        button.setOnClickListener(listener);
        return button;
    }

    private static TextView quiet(Context activity, String text) {
        TextView line = new TextView(activity);
        line.setText(text);
        line.setTextSize(14);
        line.setTextColor(ContextCompat.getColor(activity, R.color.projects_ash_300));
        return line;
    }

    /**
     * Zero width with weight 1 takes the width left in the row.
     */
    private static LinearLayout.LayoutParams weight() {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    }

    /**
     * Used for the second of two weighted buttons, which then split the row with an 8dp gap
     * between them.
     */
    private static LinearLayout.LayoutParams weightStart(float density) {
        LinearLayout.LayoutParams params = weight();
        params.setMarginStart(Math.round(8 * density));
        return params;
    }

    /**
     * Natural size for a button placed beside a weighted status line.
     */
    private static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static Map<String, Long> memory(Context context) {
        // The stored string is read and parsed on each call, so every render sees the latest
        // refusals; when nothing is stored readMemory gets null.
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return BadgeRules.readMemory(prefs.getString(REFUSED, null));
    }

    private static void remember(Context context, String teamId, long tomorrow, long now) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The whole map is re-read, updated through BadgeRules.withRefusal and written back as one
        // string. apply() writes to disk in the background but updates the in-memory preferences
        // at once, so the rerender that follows already sees the refusal.
        Map<String, Long> next = BadgeRules.withRefusal(memory(context), teamId, tomorrow, now);
        prefs.edit().putString(REFUSED, BadgeRules.writeMemory(next)).apply();
    }
}
