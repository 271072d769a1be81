/*
 * Shows one status row on the launcher home that sums up friend and crew activity, built from the
 * HomeLine that SocialService currently reports. The constructor finds the views and sets the
 * first visibility. onResume registers the row as a listener, marks the HOME surface shown and
 * renders at once; onPause must undo all three, including cancelling any pending re-render. render
 * picks the title and info text for the line's kind, schedules a timed re-render for countdowns,
 * and compares a string key so that unchanged lines cost nothing. A tap goes to openFriends; a
 * long-press goes through bindMenu to openMenu, and both re-read the service's line when they
 * fire.
 */
package gg.melnonix.mobile.social.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.social.HomeLine;
import gg.melnonix.mobile.social.SocialMenus;
import gg.melnonix.mobile.social.SocialModel;
import gg.melnonix.mobile.social.SocialNotifications;
import gg.melnonix.mobile.social.SocialService;
import gg.melnonix.mobile.ui.CardMotion;
import gg.melnonix.mobile.ui.ChamferDrawable;
import gg.melnonix.mobile.ui.Press;

import java.util.ArrayList;
import java.util.List;

import net.telvira.pojavlaunch.Tools;

/**
 * Friend presence row on the launcher home.
 *
 * <p>The row listens to the {@link SocialService} while resumed, renders the
 * service's current {@link HomeLine}, and offers a long-press menu for the
 * subject the line names.
 */
public final class SocialHomeRow implements SocialService.Listener {

    /**
     * Host fragment. Every path that can run late (timer ticks, service callbacks, clicks) checks
     * it for an activity or for isAdded before touching context.
     */
    private final Fragment mFragment;

    /**
     * The row container found in the root layout; it receives clicks, the long-press menu, the
     * timer posts and the accessibility description.
     */
    private final View mRow;

    /**
     * Parent of the row, handed to CardMotion.beginLayoutChange whenever the row flips between
     * VISIBLE and GONE.
     */
    private final ViewGroup mSceneRoot;

    /**
     * Shown only when the line has no faces; bindFaces keeps it and mFaces mutually exclusive.
     */
    private final ImageView mIcon;

    /**
     * Holds AvatarViews that bindFaces rebuilds from scratch on each repaint.
     */
    private final LinearLayout mFaces;

    /**
     * Headline view; its current text also labels the long-press menu and the people sheet.
     */
    private final TextView mTitle;

    private final TextView mLine;

    /**
     * Join button, visible only when render decides the line has an action.
     */
    private final Button mAction;

    /**
     * Marker shown only while line.pending is true.
     */
    private final View mDot;

    /**
     * The key of the line currently on screen, so {@link #render} can skip
     * an unchanged line and animate a changed one.
     */
    private String mShown = "";

    public SocialHomeRow(Fragment fragment, View root) {
        mFragment = fragment;
        mRow = root.findViewById(R.id.projects_social_row);
        // The row must sit directly inside a ViewGroup, or this cast throws ClassCastException.
        mSceneRoot = (ViewGroup) mRow.getParent();

        mIcon = mRow.findViewById(R.id.projects_social_row_icon);
        mFaces = mRow.findViewById(R.id.projects_social_row_faces);
        mTitle = mRow.findViewById(R.id.projects_social_row_title);
        mLine = mRow.findViewById(R.id.projects_social_row_line);
        mAction = mRow.findViewById(R.id.projects_social_row_action);
        mDot = mRow.findViewById(R.id.projects_social_row_dot);

        Context context = root.getContext();
        // The outlined chamfer background is set once here; render only toggles the button's
        // visibility and listener.
        mAction.setBackground(ChamferDrawable.outlined(context));

        Press.attach(mAction, Press.Style.BUTTON);
        Press.attach(mRow, Press.Style.CARD);

        // A plain tap always routes through openFriends; the long-press menu is attached later by
        // bindMenu, once a line is known.
        mRow.setOnClickListener(v -> openFriends());

        SocialService service = SocialService.get(context);
        // Uses the same enabled-and-signed-in test as render, so the row starts in the state the
        // first render expects and no layout change is animated on that render.
        mRow.setVisibility(service.enabled() && service.signedIn() ? View.VISIBLE : View.GONE);
    }

    /**
     * Must be paired with onPause. render runs directly after registering so the row shows the
     * service's state at resume without waiting for a change callback.
     */
    public void onResume() {
        SocialService service = SocialService.get(mFragment.requireContext());
        service.addListener(this);
        service.surfaceShown(SocialService.Surface.HOME, true);
        render();
    }

    /**
     * Service callback; render itself returns early if the fragment is no longer added.
     */
    @Override
    public void onSocialChanged() {
        render();
    }

    /**
     * Undoes onResume in the same order. removeCallbacks matters because render only checks
     * isAdded, so a posted tick would otherwise keep re-rendering and rescheduling itself while
     * the fragment is paused.
     */
    public void onPause() {
        SocialService service = SocialService.get(mFragment.requireContext());
        service.removeListener(this);
        service.surfaceShown(SocialService.Surface.HOME, false);
        mRow.removeCallbacks(mTick);
    }

    /**
     * One shared Runnable instance, so removeCallbacks(mTick) cancels exactly the post made by
     * render; a fresh lambda for each post could never be removed.
     */
    private final Runnable mTick = this::render;

    private void openFriends() {
        FragmentActivity activity = mFragment.getActivity();
        if (activity == null) return;

        // Land on the thing the line is about, not on the doorway
        HomeLine line = SocialService.get(activity).homeLine();
        Bundle args = new Bundle();
        // Crew-related kinds open the crew page, passing the crew id under "crew" only when the
        // line names one; with no crew the page gets an empty Bundle.
        switch (line.kind) {
            case CALL:
            case CREW_ON_PROJECTS:
            case PLAN:
            case JOIN_REQUEST:
                if (line.crew != null) {
                    args.putString("crew", line.crew.id());
                }
                Tools.swapFragment(activity, CrewFragment.class, "ProjectsCrewFragment", args);
                break;

            case MESSAGE:
                // One conversation: open it. Several: the list
                if (line.unread != null) {
                    // With unread counts for 3 conversations the list opens; with 1 the single
                    // conversation in unread.conv opens directly.
                    if (line.unread.conversations > 1) {
                        Tools.swapFragment(activity, ChatListFragment.class, "ProjectsChatListFragment", null);
                    } else {
                        ChatFragment.show(activity, line.unread.conv);
                    }
                    break;
                }
                // fall through

            default:
                // Also reached by MESSAGE when unread is null, through the fall-through above.
                Tools.swapFragment(activity, SocialFragment.class, "ProjectsSocialFragment", null);
        }
    }

    /** Decide what the row says, and say it. */
    private void render() {
        // Guards against ticks or callbacks that arrive after the fragment has been removed, since
        // requireContext would throw then.
        if (!mFragment.isAdded()) return;
        Context context = mFragment.requireContext();

        FragmentActivity activity = mFragment.getActivity();
        // Account notices are shown only while the fragment is resumed and signed in, even though
        // render also runs from the constructor-free paths such as onSocialChanged.
        if (activity != null && mFragment.isResumed()
                && SocialService.get(activity).signedIn()) {
            AccountNotes.showNotices(activity);
        }
        SocialService service = SocialService.get(context);
        boolean visible = service.enabled() && service.signedIn();
        // Begins the layout change only when the wanted visibility differs from the current one,
        // so repeated renders in the same state do not animate.
        if (visible != (mRow.getVisibility() == View.VISIBLE)) {
            // Animate the row appearing or disappearing
            CardMotion.beginLayoutChange(mSceneRoot);
            mRow.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        if (!visible) {
            // Clearing the key means the next visible render always repaints, and because mShown
            // is empty then it does so without a crossfade.
            mShown = "";
            return;
        }

        HomeLine line = service.homeLine();
        // Called before the key check so the long-press menu follows the line's kind even when the
        // row's text is unchanged and render returns early.
        bindMenu(line);

        // Recount the line as time passes, so the countdown it shows stays
        // current while the page is open
        mRow.removeCallbacks(mTick);
        long now = SocialService.nowSeconds();
        long seconds = 0;
        // A call's countdown takes precedence over an invite's; an expired invite gives zero or a
        // negative value, which schedules nothing.
        if (line.call != null) {
            seconds = service.state().secondsLeft(line.call, now);
        } else if (line.invite != null) {
            seconds = line.invite.expires - now;
        }
        // Plans are timed against the hub's clock, not the device's
        long hubNow = service.state().hubNow(now);
        if (line.plan != null) {
            // Count toward the plan's start, or toward its end once under way
            seconds = line.plan.at > hubNow
                    ? line.plan.at - hubNow : line.plan.at + 1800 - hubNow;
        } else if (seconds <= 0) {
            // Otherwise count toward the next accepted plan, fifteen minutes
            // before it starts
            String me = service.state().myId();
            // Only plans the user answered "yes" or "maybe" count.
            for (SocialModel.Plan plan : service.state().plans(now)) {
                if (me == null || !("yes".equals(plan.answers.get(me))
                        || "maybe".equals(plan.answers.get(me)))) continue;
                // For plans starting 2000 s and 5000 s from hubNow, left is 1100 and 4100, and the
                // loop keeps the smallest positive value, 1100.
                long left = plan.at - 900 - hubNow;
                if (left > 0 && (seconds <= 0 || left < seconds)) seconds = left;
            }
        }
        if (seconds > 0) {
            // Re-render when the count runs out, and at least hourly
            mRow.postDelayed(mTick, Math.min(seconds, 3600) * 1000 + 500);
        }

        String title;
        String info;
        // Defaults: no join button and the dimmer ash_400 colour unless a case below says
        // otherwise.
        boolean hasAction = false;
        boolean emphasized = false; // lighter ash for the line below the title
        // Every case assigns both title and info; their values feed both the views and the repaint
        // key.
        switch (line.kind) {
            case LOADING:
                title = context.getString(R.string.projects_social_title);
                info = context.getString(R.string.projects_social_home_loading);
                break;

            case UNAVAILABLE:
                title = context.getString(R.string.projects_social_title);
                info = context.getString(R.string.projects_social_home_unavailable);
                break;

            case SIGNED_OUT:
                title = context.getString(R.string.projects_social_home_signed_out);
                info = context.getString(R.string.projects_social_home_connect);
                emphasized = true;
                break;

            case ONLINE:
                title = context.getString(R.string.projects_social_title);
                info = context.getResources().getQuantityString(
                        R.plurals.projects_social_home_online, line.count, line.count);
                break;

            case FRIENDS_ON_PROJECTS: {
                // Lead with the first friend's name
                String who = line.faces.isEmpty() ? "" : line.faces.get(0).name();
                // The plural counts the others besides the named friend: count 3 gives the name
                // plus 2.
                if (line.count <= 1) {
                    title = context.getString(R.string.projects_social_home_projects_alone, who);
                } else {
                    title = context.getResources().getQuantityString(
                            R.plurals.projects_social_home_projects_with, line.count - 1,
                            who, line.count - 1);
                }
                info = context.getString(R.string.projects_social_title);
                hasAction = true;
                break;
            }

            case CREW_ON_PROJECTS: {
                // severalCrews selects between the plural sets for one crew and for several crews;
                // the quantity is line.count in both.
                title = context.getResources().getQuantityString(
                        line.severalCrews
                                ? R.plurals.projects_crews_home_projects
                                : R.plurals.projects_crew_home_projects,
                        line.count, line.count);
                // Falls back to the user's own team when the line names no crew; with neither,
                // info is empty and the info line is hidden.
                SocialModel.Team team = line.crew != null
                        ? line.crew.team : service.state().team();
                info = team != null ? team.name : "";
                hasAction = true;
                break;
            }

            case CALL: {
                SocialModel.Profile who = line.faces.isEmpty() ? null : line.faces.get(0);
                // Name every crew behind the call
                List<String> teams = new ArrayList<>();
                // Collects the team name of every crew the state links to the call; with no call
                // the list stays empty.
                if (line.call != null) {
                    for (SocialModel.Crew crew : service.state().callCrews(line.call)) {
                        teams.add(crew.team.name);
                    }
                }
                title = SocialNotifications.callTitle(context,
                        who == null ? null : who.name(), teams, line.severalCrews);
                // Without a call the info line shows the generic ready text instead of a place.
                info = line.call != null
                        ? SocialNotifications.callPlace(context, line.call.place(),
                                line.call.serverHost)
                        : context.getString(R.string.projects_crew_call_ready);
                emphasized = true;
                break;
            }

            case PLAN: {
                SocialModel.Plan plan = line.plan;
                String crewName = line.crew != null ? line.crew.team.name : "";
                title = context.getString(R.string.projects_plans_home_title, crewName);

                // The join button appears only while the plan is under way by the hub's clock.
                boolean under = plan != null && plan.underWay(hubNow);
                hasAction = under;

                // Empty when there is no plan, the started text once under way, otherwise
                // PlanViews.when with the device's now; with count 2 the plural text for 2 people
                // is appended after ", ".
                String base = plan == null ? "" : under
                        ? context.getString(R.string.projects_plans_started_line)
                        : PlanViews.when(context, plan.at, now);
                info = line.count > 0
                        ? base + ", " + context.getResources().getQuantityString(
                        R.plurals.projects_plans_coming, line.count, line.count) : base;
                emphasized = true;
                break;
            }

            case MESSAGE: {
                SocialModel.Profile who = line.faces.isEmpty() ? null : line.faces.get(0);
                title = context.getString(R.string.projects_chat_push,
                        who == null ? context.getString(R.string.projects_social_someone) : who.name());
                // The unread count takes precedence over the line's count when unread details are
                // present.
                int count = line.unread == null ? line.count : line.unread.count;
                info = context.getResources().getQuantityString(
                        R.plurals.projects_chat_unread, count, count);
                emphasized = true;
                break;
            }

            case INVITE: {
                SocialModel.Profile who = line.faces.isEmpty() ? null : line.faces.get(0);
                SocialModel.Invite invite = line.invite;
                title = context.getString(R.string.projects_social_push_invite,
                        who == null ? context.getString(R.string.projects_social_someone) : who.name());
                // The info falls back in order: the projects server text if the invite is on
                // projects, else the invite's host, else the generic invited-you text.
                info = invite != null && invite.onProjects()
                        ? context.getString(R.string.projects_social_server_projects)
                        : invite != null && invite.host != null
                        ? invite.host : context.getString(R.string.projects_social_invited_you);
                hasAction = invite != null && invite.onProjects();
                emphasized = true;
                break;
            }

            case CREW_INVITE: {
                SocialModel.TeamInvite invite = line.teamInvite;
                // With no invite the info is empty, so the info line is hidden and only the
                // generic title shows.
                title = invite == null
                        ? context.getString(R.string.projects_crew_home_invite_title)
                        : context.getString(R.string.projects_crew_invited_you,
                        invite.from.name(), invite.team.name);
                info = invite == null
                        ? "" : context.getString(R.string.projects_crew_home_invite);
                emphasized = true;
                break;
            }

            case REQUEST: {
                SocialModel.Profile who = line.faces.isEmpty() ? null : line.faces.get(0);
                // Friend requests fall back to the someone_unknown text, while messages and
                // invites use someone.
                title = context.getString(R.string.projects_social_push_request,
                        who == null ? context.getString(R.string.projects_social_someone_unknown) : who.name());
                info = context.getResources().getQuantityString(
                        R.plurals.projects_social_home_requests, line.count, line.count);
                emphasized = true;
                break;
            }

            case JOIN_REQUEST: {
                SocialModel.Profile who = line.faces.isEmpty() ? null : line.faces.get(0);
                String name = who != null ? who.name()
                        : context.getString(R.string.projects_social_someone_unknown);
                // The crew's name appears only when severalCrews is set and a crew is known;
                // otherwise the title names only the person.
                title = line.severalCrews && line.crew != null
                        ? context.getString(R.string.projects_requests_notice_crew,
                        name, line.crew.team.name)
                        : context.getString(R.string.projects_requests_notice, name);
                info = context.getResources().getQuantityString(
                        R.plurals.projects_requests_count, line.count, line.count);
                emphasized = true;
                break;
            }

            case NOBODY_ONLINE:
                title = context.getString(R.string.projects_social_title);
                info = context.getString(R.string.projects_social_home_nobody);
                break;

            // Also covers any kind without its own case.
            case NO_FRIENDS:
            default:
                title = context.getString(R.string.projects_social_title);
                info = context.getString(R.string.projects_social_home_no_friends);
                break;
        }

        // Face IDs and face keys, not the whole profiles, go into the
        // repaint key
        StringBuilder faces = new StringBuilder();
        // For each face, the id and face key are followed by a comma, so a changed avatar alters
        // the key even when the names stay the same.
        for (SocialModel.Profile face : line.faces) {
            faces.append(face.id).append(face.faceKey()).append(',');
        }

        // The subject's chosen style is folded into the key so choosing one
        // repaints the row
        SocialModel.Profile subject = subject(line);
        String mark = ProfileMarks.key(service, subject);

        // Anything that changes what is drawn (kind, texts, colour choice, action, dot, faces or
        // mark) changes the key. The kind leads, followed by "|", which the slide test below
        // relies on.
        String key = line.kind + "|" + title + "|" + info + "|" + emphasized + "|"
                + hasAction + "|" + line.pending + "|" + faces + "|" + mark;
        // Returning here leaves the views untouched; the tick for this line has already been
        // rescheduled above.
        if (key.equals(mShown)) return;

        // Crossfade only when the kind of line changes, not when the same
        // line is updated
        boolean slide = mShown.startsWith(line.kind + "|");
        if (!mShown.isEmpty() && !slide) CardMotion.crossfade(mRow);
        mShown = key;

        // Its returned string is used only in the pending content description below.
        String spoken = ProfileMarks.sentence(mTitle, title, subject, 14);
        // A second bind, after mTitle has gone through ProfileMarks.sentence, so the label read
        // from mTitle.getText() reflects that call.
        bindMenu(line);
        mLine.setText(info);
        mLine.setVisibility(info.isEmpty() ? View.GONE : View.VISIBLE);
        mLine.setTextColor(ContextCompat.getColor(context,
                emphasized ? R.color.projects_ash_300 : R.color.projects_ash_400));

        mAction.setVisibility(hasAction ? View.VISIBLE : View.GONE);
        if (hasAction) {
            // The activity is looked up at click time, so a click after detach does nothing.
            mAction.setOnClickListener(v -> {
                FragmentActivity a = mFragment.getActivity();
                if (a != null) SocialUi.joinProjects(a);
            });
        }
        mDot.setVisibility(line.pending ? View.VISIBLE : View.GONE);

        // The description is set only while pending; passing null otherwise clears a description
        // left over from an earlier pending line.
        mRow.setContentDescription(line.pending
                ? spoken + ". " + info + ". " + context.getString(R.string.projects_social_pending)
                : null);

        // Faces are bound last, after the key has confirmed a change, so avatars are not rebuilt
        // on unchanged renders.
        bindFaces(context, line.faces);
    }

    /**
     * Whose marks colour the headline: the person the line is about, if any.
     */
    private static SocialModel.Profile subject(HomeLine line) {
        switch (line.kind) {
            case CALL:
            case MESSAGE:
            case INVITE:
            case FRIENDS_ON_PROJECTS:
            case REQUEST:
            case JOIN_REQUEST:
                return line.faces.isEmpty() ? null : line.faces.get(0);

            case CREW_INVITE:
                return line.teamInvite == null ? null : line.teamInvite.from;

            default:
                return null;
        }
    }

    /** Drop, or restore, the long-press menu to match what is on screen. */
    private void bindMenu(HomeLine line) {
        FragmentActivity activity = mFragment.getActivity();
        if (activity == null) return;

        switch (line.kind) {
            case LOADING:
            case UNAVAILABLE:
            case NOBODY_ONLINE:
            case NO_FRIENDS:
                SocialMenuSheet.detach(mRow);
                return;

            default:
                SocialMenuSheet.attach(mRow, mTitle.getText(),
                        anchor -> {
                            openMenu(activity, SocialService.get(activity).homeLine(), anchor);
                            return true;
                        });
        }
    }

    /**
     * Open the friend menu for the subject the line names. The line is
     * re-read when the menu opens rather than taken from when the listener
     * was attached, so the menu answers what the row is showing now.
     */
    private void openMenu(FragmentActivity activity, HomeLine line, View anchor) {
        SocialService service = SocialService.get(activity);

        // The line's faces travel along as the people the sheet is about
        List<SocialMenuSheet.Own> rows = new ArrayList<>();
        // The ids of the line's faces are passed as the people the sheet watches.
        List<String> watching = new ArrayList<>();
        for (SocialModel.Profile face : line.faces) watching.add(face.id);
        String crew = line.crew == null ? null : line.crew.id();
        // Same navigation as the crew branch of openFriends, with the crew id captured when the
        // menu opened.
        Runnable goCrew = () -> {
            Bundle args = new Bundle();
            if (crew != null) args.putString("crew", crew);
            Tools.swapFragment(activity, CrewFragment.class, "ProjectsCrewFragment", args);
        };

        switch (line.kind) {
            case CALL: {
                SocialModel.Call call = line.call;
                // A connect row is offered only when the call is on projects or has another host;
                // which flow runs is decided again when the row is tapped.
                if (call != null && (call.onProjects()
                        || call.otherHost() != null)) {
                    rows.add(new SocialMenuSheet.Own(R.drawable.projects_join_glyph,
                            activity.getString(R.string.projects_connect), R.color.projects_bone_100,
                            () -> {
                                if (call.onProjects()) {
                                    ConnectFlow.projects(activity);
                                } else {
                                    ConnectFlow.server(activity, call.otherHost());
                                }
                            }));
                }
                rows.add(new SocialMenuSheet.Own(R.drawable.projects_ic_crew,
                        activity.getString(R.string.projects_menu_open_crew), R.color.projects_bone_100, goCrew));
                break;
            }

            case MESSAGE: {
                HomeLine.Unread unread = line.unread;
                if (unread != null) {
                    rows.add(new SocialMenuSheet.Own(R.drawable.projects_ic_chat,
                            activity.getString(R.string.projects_menu_open_chat), R.color.projects_bone_100,
                            () -> FriendCard.openChat(activity, unread.conv)));
                }
                break;
            }

            case INVITE: {
                SocialModel.Invite invite = line.invite;
                if (invite != null && invite.onProjects()) {
                    rows.add(new SocialMenuSheet.Own(R.drawable.projects_join_glyph,
                            activity.getString(R.string.projects_social_join), R.color.projects_bone_100,
                            () -> ConnectFlow.projects(activity)));
                } else if (invite != null && invite.host != null) {
                    rows.add(new SocialMenuSheet.Own(R.drawable.projects_join_glyph,
                            activity.getString(R.string.projects_connect), R.color.projects_bone_100,
                            () -> ConnectFlow.server(activity, invite.host)));
                }
                // Any present invite gets a dismiss row, which dismisses it in the service and
                // then cancels the notification keyed by the sender's id.
                if (invite != null) {
                    rows.add(new SocialMenuSheet.Own(R.drawable.projects_ic_x,
                            activity.getString(R.string.projects_social_dismiss), R.color.projects_bone_100,
                            () -> {
                                service.dismissInvite(invite.id);
                                SocialNotifications.cancelInvite(
                                        activity, invite.fromId);
                            }));
                }
                break;
            }

            case FRIENDS_ON_PROJECTS:
                rows.add(new SocialMenuSheet.Own(R.drawable.projects_join_glyph,
                        activity.getString(R.string.projects_social_join), R.color.projects_bone_100,
                        () -> ConnectFlow.projects(activity)));
                break;

            case CREW_ON_PROJECTS:
                rows.add(new SocialMenuSheet.Own(R.drawable.projects_join_glyph,
                        activity.getString(R.string.projects_social_join), R.color.projects_bone_100,
                        () -> ConnectFlow.projects(activity)));
                rows.add(new SocialMenuSheet.Own(R.drawable.projects_ic_crew,
                        activity.getString(R.string.projects_menu_open_crew), R.color.projects_bone_100, goCrew));
                break;

            case CREW_INVITE:
                // A crew invite line without invite details opens no menu at all.
                if (line.teamInvite == null) return;
                rows.add(new SocialMenuSheet.Own(R.drawable.projects_ic_crew,
                        activity.getString(R.string.projects_menu_open_crew), R.color.projects_bone_100, goCrew));
                break;

            case PLAN: {
                // Join only while the plan is under way
                SocialModel.Plan plan = line.plan;
                // Whether the plan is under way is checked against the hub's clock when the menu
                // opens, not when the row was last rendered.
                if (plan != null && plan.underWay(service.state()
                        .hubNow(SocialService.nowSeconds()))) {
                    rows.add(new SocialMenuSheet.Own(R.drawable.projects_join_glyph,
                            activity.getString(R.string.projects_social_join), R.color.projects_bone_100,
                            () -> ConnectFlow.projects(activity)));
                }
                rows.add(new SocialMenuSheet.Own(R.drawable.projects_ic_crew,
                        activity.getString(R.string.projects_menu_open_crew), R.color.projects_bone_100, goCrew));
                break;
            }

            case REQUEST:
                // A friend request is about the sender alone, not a crew
                if (line.faces.isEmpty()) return;
                SocialMenuSheet.person(activity, line.faces.get(0), null,
                        SocialMenuSheet.Place.HOME,
                        SocialMenus.Pending.FRIEND_REQUEST, anchor);
                return;

            case JOIN_REQUEST: {
                SocialModel.JoinRequest request = line.joinRequest;
                // Both the request and a crew id are required; if either is missing no sheet
                // opens.
                if (request == null || crew == null) return;
                SocialMenuSheet.person(activity, request.from, crew,
                        SocialMenuSheet.Place.REQUEST,
                        SocialMenus.Pending.JOIN_REQUEST, anchor);
                return;
            }

            // Kinds without a case here, such as SIGNED_OUT or ONLINE, reach the people sheet with
            // no extra rows.
            default:
                break;
        }

        // The sheet's label is read from mTitle now, when the menu opens.
        SocialMenuSheet.people(activity, mTitle.getText(), rows, watching, crew, anchor);
    }

    /** Show the line's avatars, or the icon when there are none. */
    private void bindFaces(Context context, List<SocialModel.Profile> faces) {
        // With no faces the icon stands alone; with any face the icon hides and the avatar strip
        // shows.
        mIcon.setVisibility(faces.isEmpty() ? View.VISIBLE : View.GONE);
        mFaces.setVisibility(faces.isEmpty() ? View.GONE : View.VISIBLE);
        // The strip is rebuilt from scratch each call, so faces from earlier lines never linger.
        mFaces.removeAllViews();

        float density = context.getResources().getDisplayMetrics().density;
        // A single face is drawn larger than a group of overlapping ones
        int size = Math.round((faces.size() == 1 ? 44 : 34) * density);

        for (int i = 0; i < faces.size(); i++) {
            AvatarView face = new AvatarView(context);
            face.setProfile(faces.get(i));
            face.setSurfaceColor(ContextCompat.getColor(context, R.color.projects_obsidian_900));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            // Every face after the first overlaps the previous one by 12 dp, which is -24 px at
            // density 2.0.
            if (i > 0) params.setMarginStart(-Math.round(12 * density));
            mFaces.addView(face, params);
        }
    }
}
