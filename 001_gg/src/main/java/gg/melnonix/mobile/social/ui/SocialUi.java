/*
 * Turns social data from SocialModel and SocialProblem into text, spans and avatar dots for the
 * social fragments, and wraps the shared actions they trigger: fragment navigation, toasts,
 * confirm dialogs, clipboard, sharing and link opening. Presence text comes from presenceText,
 * presenceLine colours its place and version, and the three-argument presenceLine appends a tinted
 * clock icon and the played time with a spoken form. Problems go through problemText, which maps
 * each kind to a string and hands identity kinds to identityProblemText, account limits to
 * limitedText and restrictions to restrictedText. The toast, toastLong, toastAction and
 * toastProblem methods all go through one private show, which picks an in-app ActionToast on a
 * focused activity and otherwise a platform Toast. The class holds no fields; it reads
 * SocialService and VoiceHub afresh on each call.
 */
package gg.melnonix.mobile.social.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.TtsSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.social.PlayedTime;
import gg.melnonix.mobile.social.SocialModel;
import gg.melnonix.mobile.social.SocialProblem;
import gg.melnonix.mobile.social.SocialService;
import gg.melnonix.mobile.ui.AppDates;
import gg.melnonix.mobile.ui.ConfirmDialog;
import gg.melnonix.mobile.ui.Haptics;
import gg.melnonix.mobile.ui.ProjectsUi;
import gg.melnonix.mobile.voice.VoiceHub;

import net.telvira.pojavlaunch.Tools;

/** Social-window helpers shared by the fragments. */
public final class SocialUi {

    /**
     * Keeps the class from being instantiated outside itself; everything here is static.
     */
    private SocialUi() {}

    /**
     * Drop {@code fragment} off the back stack from inside one of its own clicks,
     * via {@code popBackStack(name, POP_BACK_STACK_INCLUSIVE)} -- leaving the stack
     * below the fragment untouched.
     */
    public static void leave(Fragment fragment) {
        // Returns early when the fragment is not attached or is already on its way out, so a
        // repeated click does not try to pop again once removal has started.
        if (!fragment.isAdded() || fragment.isRemoving()) return;
        FragmentManager fm = fragment.getParentFragmentManager();
        // Popping after the state was saved would throw: bail instead.
        if (fm.isStateSaved()) return;
        // The back stack entry is looked up by the fragment's class name, so this relies on the
        // fragment having been pushed under that same name; if no entry matches, the manager pops
        // nothing. INCLUSIVE pops the named entry itself as well as any entries above it.
        fm.popBackStack(fragment.getClass().getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /** Swap the central fragment, from a fragment of this window. Does nothing unless
     *  the fragment is added, resumed and its manager's state is not saved yet. */
    public static void open(Fragment fragment, Class<? extends Fragment> target, String tag) {
        // Forwards with null args to the four-argument overload.
        open(fragment, target, tag, null);
    }

    /**
     * Same guard as the documented overload; args is handed unchanged to Tools.swapFragment
     * together with the target class and tag.
     */
    public static void open(Fragment fragment, Class<? extends Fragment> target, String tag,
                            Bundle args) {
        // Stricter than leave: the caller must also be resumed, so a click that arrives while the
        // fragment is paused or stopping starts no swap.
        if (!fragment.isAdded() || !fragment.isResumed()) return;
        FragmentManager fm = fragment.getParentFragmentManager();
        // A normal commit after the state is saved throws, so the swap is skipped instead.
        if (fm.isStateSaved()) return;
        Tools.swapFragment(fragment.requireActivity(), target, tag, args);
    }

    /** The presence line from a friend's {@link SocialModel.Presence}, with the version
     *  after a place dimmed and, off Projects, the place itself highlighted. */
    public static CharSequence presenceLine(Context context, SocialModel.Presence presence) {
        // presenceText decides the words; this method only lays colour spans over them.
        String text = presenceText(context, presence);
        // Spans are added only when the friend is playing, has a version, and the text really ends
        // with a space plus that version; any other shape is returned plain. Example: for
        // "Singleplayer 1.20.1" with ver "1.20.1", length 19 minus 6 gives verStart 13.
        if (presence.playing() && presence.ver != null && text.endsWith(" " + presence.ver)) {
            SpannableString spanned = new SpannableString(text);
            int verStart = text.length() - presence.ver.length();
            // The place part, from 0 up to verStart - 1 so the separating space is left out, gets
            // the bright colour only off Projects; in the example that is 0 to 12, exactly
            // "Singleplayer".
            if (!presence.onProjects()) {
                spanned.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.projects_bone_100)),
                    0, verStart - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // In every styled case the version, from verStart to the end, is dimmed.
            spanned.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.projects_ash_400)),
                verStart, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return spanned;
        }
        return text;
    }

    /**
     * The presence line with the played-time clock after it.
     *
     * The clock is centered on the text with {@code ALIGN_CENTER} from API 29 on;
     * below that the constant does not exist, so the icon sits on the baseline.
     */
    public static CharSequence presenceLine(Context context, SocialModel.Presence presence,
                                             PlayedTime.Played played) {
        // Starts from the coloured line, and the builder keeps its place and version spans.
        CharSequence line = presenceLine(context, presence);
        if (played == null) return line; // nothing to show: say nothing, not "0m".

        // A builder is needed because the icon slot and played text are appended after the
        // existing spans.
        SpannableStringBuilder sb = new SpannableStringBuilder(line);
        // Start of the played-time part: the colour and spoken spans cover it all.
        int mark = sb.length();
        // The space sits after mark, so it falls under the grey and spoken spans too.
        sb.append(' ');

        // getDrawable can return null; then no icon is added and only the played text follows the
        // space.
        Drawable raw = ContextCompat.getDrawable(context, R.drawable.projects_ic_clock);
        int color = ContextCompat.getColor(context, R.color.projects_ash_400);
        if (raw != null) {
            // mutate gives this drawable its own state, so the tint does not carry over to other
            // uses of the same clock resource.
            Drawable tinted = raw.mutate();
            tinted.setTint(color);

            float density = context.getResources().getDisplayMetrics().density;
            // The icon size follows 12sp, so it scales with the user's font size. Example: density
            // 2 and font scale 1 give textPx 24 and gap 4; bounds are 32 wide by 24 high, leaving
            // 24 for the clock between the two 4px insets.
            int textPx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                context.getResources().getDisplayMetrics()));
            int gap = Math.round(2 * density);
            InsetDrawable inset = new InsetDrawable(tinted, gap, 0, gap, 0);
            inset.setBounds(0, 0, Math.round(density * 4) + textPx, textPx);

            int align = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                ? 1   // DynamicDrawableSpan.ALIGN_BASELINE
                : 2;  // DynamicDrawableSpan.ALIGN_CENTER
            // start is the index of the thin space about to be appended, so the ImageSpan covers
            // exactly that one character.
            int start = sb.length();
            sb.append('\u2009'); // THIN SPACE: the slot the clock image replaces.
            sb.setSpan(new ImageSpan(inset, align), start, start + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The short token, such as "4h", comes right after the icon, or right after the space when
        // there is no icon.
        sb.append(playedText(context, played));
        // The grey run starts at mark, before the space, and reaches the end, so space, icon slot
        // and token are styled as one piece.
        sb.setSpan(new ForegroundColorSpan(color), mark, sb.length(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Screen readers get real words instead of the short token: ", 4 hours" rather
        // than "4h".
        sb.setSpan(new TtsSpan.TextBuilder(", " + playedSpoken(context, played)).build(),
            mark, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    /** The short played time: "4h", "16m". */
    public static String playedText(Context context, PlayedTime.Played played) {
        // Any unit other than MINUTES is read as hours.
        int res = played.unit == PlayedTime.Unit.MINUTES
            ? R.string.projects_played_minutes : R.string.projects_played_hours;
        // played.value fills the format argument of the chosen string.
        return context.getString(res, played.value);
    }

    /** The same duration, spelled out with the quantity plural. */
    public static String playedSpoken(Context context, PlayedTime.Played played) {
        int res = played.unit == PlayedTime.Unit.MINUTES
            ? R.plurals.projects_played_spoken_minutes : R.plurals.projects_played_spoken_hours;
        // value is passed twice: once as the quantity that picks the plural form, once as the
        // format argument; in English 1 takes the singular form and 4 the plural.
        return context.getResources().getQuantityString(res, played.value, played.value);
    }

    /**
     * Order decides the text: playing wins over online, and online over the offline fallback, so a
     * friend who is playing and also in voice shows the playing line.
     */
    public static String presenceText(Context context, SocialModel.Presence presence) {
        if (presence.playing()) return presence.withVersion(playingPlace(context, presence));
        if (presence.online()) {
            // The voice hub may be null or unavailable; in either case, or when the friend is on
            // do not disturb, the in-voice text is never shown.
            VoiceHub hub = VoiceHub.instance();
            if (!presence.dnd && hub != null && hub.available() && hub.rings().inVoice(presence.id)) {
                return context.getString(R.string.projects_voice_in_voice);
            }
            return context.getString(presence.dnd ? R.string.projects_social_presence_dnd
                : R.string.projects_social_presence_launcher);
        }
        // Offline: the known last-seen bucket if there is one, otherwise the plain offline text.
        String last = lastSeenText(context, presence.lastSeen);
        return last != null ? last : context.getString(R.string.projects_social_presence_offline);
    }

    /**
     * Reached only for playing presences; presenceText passes the result through withVersion.
     */
    private static String playingPlace(Context context, SocialModel.Presence presence) {
        if (presence.onProjects()) return context.getString(R.string.projects_social_on_projects);
        // equals is called on the constant, so a null where is fine and falls through to the plain
        // playing text.
        if ("singleplayer".equals(presence.where)) return context.getString(R.string.projects_social_presence_singleplayer);
        if ("other".equals(presence.where)) {
            // A null and an empty host both count as no host name and give the generic "other"
            // text.
            return presence.host == null || presence.host.isEmpty()
                ? context.getString(R.string.projects_social_presence_other)
                : context.getString(R.string.projects_social_presence_other_host, presence.host);
        }
        // No place, or a kind this build doesn't name yet: plain "playing".
        return context.getString(R.string.projects_social_presence_playing);
    }

    /** "Last seen today" — null when there is no known bucket to localize. */
    public static String lastSeenText(Context context, String lastSeen) {
        // The null check comes before the switch, which would throw NullPointerException on a null
        // String.
        if (lastSeen == null) return null;
        switch (lastSeen) {
            case "today": return context.getString(R.string.projects_social_seen_today);
            case "yesterday": return context.getString(R.string.projects_social_seen_yesterday);
            case "week": return context.getString(R.string.projects_social_seen_week);
            case "long": return context.getString(R.string.projects_social_seen_long);
            // Unknown buckets return null as well, and presenceText then shows the plain offline
            // text.
            default: return null;
        }
    }

    /**
     * Checks run offline, then do not disturb, then playing: an offline friend gets no dot even
     * with dnd set, and dnd hides the playing dot.
     */
    public static AvatarView.Dot dot(SocialModel.Presence presence) {
        if (!presence.online()) return AvatarView.Dot.NONE;
        if (presence.dnd) return AvatarView.Dot.DND;
        if (presence.playing()) return AvatarView.Dot.PLAYING;
        return AvatarView.Dot.LAUNCHER;
    }

    /** The user's own chosen status as an avatar dot, not a friend's presence. */
    public static AvatarView.Dot statusDot(String status) {
        // status must not be null: switching on a null String throws NullPointerException.
        switch (status) {
            case "dnd":       return AvatarView.Dot.DND;
            case "invisible": return AvatarView.Dot.INVISIBLE;
            default:          return AvatarView.Dot.LAUNCHER; // "online" — and anything newer
        }
    }

    public static int statusLabel(String status) {
        // Same three-way split as statusDot: unknown values read as online, and a null status
        // throws here too.
        switch (status) {
            case "dnd":       return R.string.projects_social_status_dnd;
            case "invisible": return R.string.projects_social_status_invisible;
            default:          return R.string.projects_social_status_online;
        }
    }

    /** The user-facing text for a social problem. */
    public static String problemText(Context context, SocialProblem problem) {
        // Kept for a muted chat without an end time and an unknown rejection reason.
        int res = R.string.projects_chat_not_sent;
        // Most kinds set res and break to the shared getString at the end; only CREW_LIMIT with a
        // positive limit, ACCOUNT_LIMITED, ACCOUNT_RESTRICTED, CHAT_MUTED with an end time and the
        // identity kinds return early.
        switch (problem.kind) {
            case UNAVAILABLE: res = R.string.projects_social_error_unavailable; break;
            case SIGNED_OUT: res = R.string.projects_social_error_signed_out; break;
            case RATE_LIMITED:
                // Rate limits on name or identity changes get their own daily-limit texts; any
                // other item, null included, gets the generic rate-limit text.
                res = "name_changes".equals(problem.item) ? R.string.projects_name_today
                    : "identity_changes".equals(problem.item) ? R.string.projects_identity_today
                    : R.string.projects_social_error_rate_limited;
                break;
            case NOT_A_CODE: res = R.string.projects_social_error_not_a_code; break;
            case NO_ONE_WITH_CODE: res = R.string.projects_social_error_no_one; break;
            case OWN_CODE: res = R.string.projects_social_error_own_code; break;
            case ALREADY_FRIENDS: res = R.string.projects_social_error_already_friends; break;
            case ALREADY_REQUESTED: res = R.string.projects_social_error_already_requested; break;
            case YOU_BLOCKED: res = R.string.projects_social_error_you_blocked; break;
            case LIST_FULL: res = R.string.projects_social_error_list_full; break;
            case THEIR_LIST_FULL: res = R.string.projects_social_error_their_list_full; break;
            case TOO_MANY_REQUESTS: res = R.string.projects_social_error_too_many_requests; break;
            case THEY_HAVE_TOO_MANY_REQUESTS: res = R.string.projects_social_error_they_have_too_many; break;
            case REQUEST_GONE: res = R.string.projects_social_error_request_gone; break;
            case FRIEND_GONE: res = R.string.projects_social_error_friend_gone; break;
            case NOT_A_CREW_CODE: res = R.string.projects_crew_not_code; break;
            case NO_CREW_WITH_CODE: res = R.string.projects_social_error_no_crew; break;
            case CREW_INVITE_GONE: res = R.string.projects_social_error_crew_invite_gone; break;
            case MEMBER_GONE: res = R.string.projects_social_error_member_gone; break;
            case ALREADY_IN_CREW: res = R.string.projects_social_error_already_in_crew; break;
            case ALREADY_MEMBER: res = R.string.projects_social_error_already_member; break;
            case CREW_FULL: res = R.string.projects_social_error_crew_full; break;
            case LEADER_ONLY: res = R.string.projects_social_error_leader_only; break;
            case NOT_PERMITTED: res = R.string.projects_social_error_not_permitted; break;
            case HAND_OVER_FIRST: res = R.string.projects_social_error_hand_over_first; break;
            case BLOCKED_SOMEONE_IN_CREW: res = R.string.projects_social_error_blocked_in_crew; break;
            case CREW_INVITES_FULL: res = R.string.projects_social_error_crew_invites_full; break;
            case CREW_NAME: res = R.string.projects_social_error_crew_name; break;
            case CREW_NAME_REJECTED: res = R.string.projects_social_error_crew_name_rejected; break;
            case CREW_TAG: res = R.string.projects_social_error_crew_tag; break;
            case CREW_MOTTO: res = R.string.projects_social_error_crew_motto; break;
            case CREW_MOTTO_REJECTED: res = R.string.projects_social_error_crew_motto_rejected; break;
            case CREW_TEXT_TODAY: res = R.string.projects_social_error_crew_text_today; break;
            case CALL_ACTIVE: res = R.string.projects_social_error_call_active; break;
            case CALL_ENDED: res = R.string.projects_social_error_call_ended; break;
            case NOT_IN_CREW: res = R.string.projects_social_error_not_in_crew; break;
            case CREW_LIMIT: {
                // Reads the live crew limit from the service state; a limit of 3 picks the plural
                // form for 3 and puts 3 into the text.
                int crewLimit = SocialService.get(context).state().crewLimit();
                if (crewLimit > 0) {
                    return context.getResources().getQuantityString(R.plurals.projects_crews_limit,
                        crewLimit, crewLimit);
                }
                // A zero or negative limit leaves no count to show, so the text without a number
                // is used.
                res = R.string.projects_social_error_crew_limit;
                break;
            }
            case CREWS_CHANGED: res = R.string.projects_crews_changed; break;
            case CALL_NEEDS_SERVER: res = R.string.projects_social_error_call_needs_server; break;
            case CALL_SERVER_HIDDEN: res = R.string.projects_social_error_call_server_hidden; break;
            // limitedText chooses the wording from problem.item.
            case ACCOUNT_LIMITED: return limitedText(context, problem);
            case ACCOUNT_RESTRICTED:
                // A missing end time becomes 0, which restrictedText treats as a restriction with
                // no end.
                return restrictedText(context, problem.until == null ? 0L : problem.until);
            case SIGNUPS_CLOSED: res = R.string.projects_social_signups_closed; break;
            case TEXT_LOCKED: res = R.string.projects_social_error_text_locked; break;
            case TARGET_GONE: res = R.string.projects_report_gone; break;
            case BLOCKS_FULL: res = R.string.projects_social_error_blocks_full; break;
            case CHAT_OFF: res = R.string.projects_chat_off; break;
            case CHAT_MUTED:
                if (problem.until != null) {
                    return context.getString(R.string.projects_chat_muted_until,
                        moment(context, problem.until));
                }
                // Without an end time, res keeps the default set before the switch.
                break;
            case CHAT_REJECTED:
                // A reason that is null or not listed keeps the default as well.
                if ("link".equals(problem.reason)) {
                    res = R.string.projects_chat_link;
                } else if ("phone".equals(problem.reason)) {
                    res = R.string.projects_chat_phone;
                } else if ("words".equals(problem.reason) || "invalid".equals(problem.reason)) {
                    res = R.string.projects_chat_words;
                }
                break;
            case MESSAGE_GONE: res = R.string.projects_chat_gone; break;
            case CHAT_NOT_PERMITTED: res = R.string.projects_chat_not_allowed; break;
            case CHAT_TOO_OLD: res = R.string.projects_chat_too_old; break;
            case APPROVAL_REQUIRED: res = R.string.projects_social_error_approval_required; break;
            case JOIN_REQUEST_GONE: res = R.string.projects_social_error_join_request_gone; break;
            case CREW_REQUESTS_FULL: res = R.string.projects_social_error_crew_requests_full; break;
            case TOO_MANY_JOIN_REQUESTS: res = R.string.projects_social_error_too_many_join_requests; break;
            case PLAN_TIME: res = R.string.projects_social_error_plan_time; break;
            case PLANS_FULL: res = R.string.projects_plans_full; break;
            case PLAN_EXISTS: res = R.string.projects_social_error_plan_exists; break;
            case PLAN_GONE: res = R.string.projects_social_error_plan_gone; break;
            case TEAM_HIDDEN: res = R.string.projects_badge_hidden_why; break;
            case BADGES_OFF: res = R.string.projects_badge_error_off; break;
            case BADGE_REQUEST_CLOSED: res = R.string.projects_badge_refused_closed; break;
            case BADGE_REQUESTS_TODAY: res = R.string.projects_badge_refused_today; break;
            case CHAT_REACTIONS_FULL:
                // Only the "kinds" reason picks the per-kind text; any other reason gets the
                // full-list text.
                res = "kinds".equals(problem.reason) ? R.string.projects_reactions_kinds
                    : R.string.projects_reactions_full;
                break;
            case CHAT_FEATURE_OFF: res = R.string.projects_chat2_feature_off; break;
            case NAME_INVALID: res = R.string.projects_name_chars; break;
            case NAME_REJECTED: res = R.string.projects_name_rejected; break;
            case DISCORD_REQUIRED: res = R.string.projects_discord_only; break;
            case IDENTITY_NOT_LINKED:
            case PROVIDER_OFF:
            case IDENTITY_EXISTS:
            case IDENTITY_NOT_FOUND:
            case LAST_IDENTITY:
            case IDENTITY_TAKEN:
            case PROOF_FAILED:
            case IDENTITY_UNAVAILABLE:
            case AUTH_PENDING_GONE:
                // Identity kinds are delegated with a fixed provider key. identityProblemText has
                // a case for each kind listed here, so it never calls back for them; a kind added
                // to this group without a case there would pass between the two methods without
                // end.
                return identityProblemText(context, problem, "microsoft");
            // Any kind without a case above shows the generic failure text.
            default: res = R.string.projects_social_error_failed; break;
        }
        return context.getString(res);
    }

    /** Identity problems, phrased with the display name of {@code provider}. */
    public static String identityProblemText(Context context, SocialProblem problem, String provider) {
        // The provider's display name fills the placeholder in the texts that take one; the
        // not-found, last-identity, proof-failed and pending-gone texts take none.
        String name = SocialService.providerName(provider);
        switch (problem.kind) {
            case RATE_LIMITED:
                // Only identity-change rate limits are reworded here; other rate limits go back to
                // problemText, which handles RATE_LIMITED itself and does not call back.
                if ("identity_changes".equals(problem.item)) {
                    return context.getString(R.string.projects_identity_today);
                }
                return problemText(context, problem);
            case IDENTITY_NOT_LINKED: return context.getString(R.string.projects_identity_not_linked, name);
            case PROVIDER_OFF: return context.getString(R.string.projects_identity_provider_off, name);
            case IDENTITY_EXISTS: return context.getString(R.string.projects_identity_exists, name);
            case IDENTITY_NOT_FOUND: return context.getString(R.string.projects_identity_not_found);
            case LAST_IDENTITY: return context.getString(R.string.projects_identity_last);
            case IDENTITY_TAKEN: return context.getString(R.string.projects_identity_taken, name);
            case PROOF_FAILED: return context.getString(R.string.projects_identity_proof_failed);
            case IDENTITY_UNAVAILABLE: return context.getString(R.string.projects_identity_unavailable, name);
            case AUTH_PENDING_GONE: return context.getString(R.string.projects_identity_pending_gone);
            // Every other kind falls back to problemText.
            default: return problemText(context, problem);
        }
    }

    /** Whether the signed-in account's limit is one that comes from the account's age. */
    public static boolean accountAge(Context context) {
        // Each step is null-checked: no signed-in profile or no limit gives false.
        SocialModel.Me me = SocialService.get(context).state().me();
        return me != null && me.limited != null && me.limited.accountAge();
    }

    /** Pick the account-age variant of a text when {@link #accountAge} holds. */
    public static int limitedRes(Context context, int withoutAccountAge, int withAccountAge) {
        // Returns one of the two resource ids unchanged; the caller resolves it.
        return accountAge(context) ? withAccountAge : withoutAccountAge;
    }

    /** The @handle of someone who has a Discord, or null when it would only repeat
     *  the shown name. */
    public static String handle(SocialModel.Profile profile) {
        // Needs a Discord link, a non-empty username that differs from name(); equals is
        // case-sensitive, so username "sam" with name "Sam" still yields "@sam". username must not
        // be null, since isEmpty is called on it.
        return profile.hasDiscord() && !profile.username.isEmpty()
            && !profile.username.equals(profile.name())
            ? "@" + profile.username : null;
    }

    /**
     * The text for a limited account, by the limited item. Day counts are the
     * remaining days, at least 1; with no end time given, one day from now is assumed.
     */
    public static String limitedText(Context context, SocialProblem problem) {
        // A null item becomes empty, since the switch cannot take null, and falls through to the
        // generic text.
        String item = problem.item == null ? "" : problem.item;
        // now is in epoch seconds, the same unit as problem.until.
        long now = SocialService.nowSeconds();
        // Read once and reused for every branch's choice of variant.
        boolean accountAge = accountAge(context);
        switch (item) {
            case "crew_invites":
                return context.getString(accountAge ? R.string.projects_limited_invites_today_account
                    : R.string.projects_limited_invites_today);

            case "crew_link": {
                // With no end time, now + 86400 puts the end one day ahead. Math.max keeps the
                // count at 1 or more, so if daysLeft gives 0 for an end inside the current day,
                // the text still reads 1 day.
                int days = Math.max(1, SocialModel.Limited.daysLeft(
                    problem.until != null ? problem.until : now + 86400, now));
                // days is both the plural quantity and the format argument.
                return context.getResources().getQuantityString(accountAge
                        ? R.plurals.projects_limited_no_link_account : R.plurals.projects_limited_no_link,
                    days, days);
            }
            case "crew_found": {
                // Same day-count rule as crew_link, for founding a crew.
                int days = Math.max(1, SocialModel.Limited.daysLeft(
                    problem.until != null ? problem.until : now + 86400, now));
                return context.getResources().getQuantityString(accountAge
                        ? R.plurals.projects_limited_no_crew_account : R.plurals.projects_limited_no_crew,
                    days, days);
            }
            case "crew_plans": {
                // Same day-count rule again, for crew plans.
                int days = Math.max(1, SocialModel.Limited.daysLeft(
                    problem.until != null ? problem.until : now + 86400, now));
                return context.getResources().getQuantityString(accountAge
                        ? R.plurals.projects_limited_no_plans_account : R.plurals.projects_limited_no_plans,
                    days, days);
            }

            // Lookup limits are daily, so no day count is shown.
            case "code_lookups":
                return context.getString(accountAge ? R.string.projects_limited_lookups_today_account
                    : R.string.projects_limited_lookups_today);

            // Unknown items and a null item get the generic limited text.
            default:
                return context.getString(accountAge ? R.string.projects_limited_generic_account
                    : R.string.projects_limited_generic);
        }
    }

    public static String restrictedText(Context context, long until) {
        // Zero or negative means no end date; until 0 gives the "forever" text, any positive value
        // is shown as a day.
        return until <= 0
            ? context.getString(R.string.projects_mod_restricted_forever)
            : context.getString(R.string.projects_mod_restricted_until, day(context, until));
    }

    /** A day, from an epoch-second timestamp. */
    public static String day(Context context, long epochSeconds) {
        // AppDates takes milliseconds, so seconds are multiplied by 1000, e.g. 90 seconds becomes
        // 90000 ms; the current time in milliseconds is passed alongside.
        return AppDates.day(context, epochSeconds * 1000, System.currentTimeMillis());
    }

    /** A date with time, from an epoch-second timestamp. */
    public static String moment(Context context, long epochSeconds) {
        // Same seconds-to-milliseconds step, without the current time.
        return AppDates.dateTime(context, epochSeconds * 1000);
    }

    public static void openRules(Activity activity) {
        // The rules address is read from resources and handed to ProjectsUi.openUrl.
        ProjectsUi.openUrl(activity, activity.getString(R.string.projects_mod_rules_url));
    }

    public static void toast(Context context, String text) {
        // long_ only sets the duration of the platform Toast fallback; ActionToast is not given a
        // duration.
        show(context, text, false);
    }

    public static void toastLong(android.content.Context context, String text) {
        show(context, text, true);
    }

    public static void toastAction(android.content.Context context, String text,
                                    String action, Runnable onAction) {
        // Action toasts ask for the long duration; the action and callback reach only ActionToast,
        // because the platform fallback shows the text alone.
        show(context, text, true, action, onAction);
    }

    private static void show(android.content.Context context, String text, boolean long_) {
        show(context, text, long_, null, null);
    }

    private static void show(android.content.Context context, String text, boolean long_,
                              String action, Runnable onAction) {
        // A null context shows nothing at all.
        if (context == null) return;
        // A non-activity context asks the service for its current UI activity, which may be null.
        Activity activity = context instanceof Activity ? (Activity) context
            : SocialService.get(context).uiActivity();
        if (activity == null || activity.isFinishing()) {
            // No live activity to own the feedback: fall back to a platform toast.
            Toast.makeText(context, text, long_ ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            return;
        }
        // The in-app toast is used only while the activity's window has focus.
        if (activity.hasWindowFocus()) {
            ActionToast.show(activity, text, action, onAction);
            return;
        }
        // The activity exists but has no focus yet. Retry shortly instead of dropping
        // the message.
        Context app = context.getApplicationContext();
        // One retry after 250 ms: if the activity is finishing or still unfocused by then, the
        // text goes out as a platform toast on the application context instead of being lost.
        activity.getWindow().getDecorView().postDelayed(() -> {
            if (!activity.isFinishing() && activity.hasWindowFocus()) {
                ActionToast.show(activity, text, action, onAction);
            } else {
                Toast.makeText(app, text, long_ ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        }, 250L);
    }

    public static void toastProblem(android.content.Context context, SocialProblem problem,
                                    View origin) {
        if (context == null) return;
        // The rejection haptic plays on the tapped view when one is given; a null origin skips it.
        if (origin != null) Haptics.reject(origin);
        // Problem messages always ask for the long duration.
        show(context, problemText(context, problem), true);
    }

    public static void confirm(Activity activity, String title, String body,
                               String ok, Runnable action) {
        // Passes danger false; confirmDanger makes the same call with true.
        ConfirmDialog.show(activity, title, body, ok, /* danger */ false, action);
    }

    /** The destructive variant of {@link #confirm}. */
    public static void confirmDanger(Activity activity, String title, String body,
                                     String ok, Runnable action) {
        ConfirmDialog.show(activity, title, body, ok, true, action);
    }

    public static void copy(Context context, String label, String text) {
        // getSystemService may return null; then nothing is copied and no error is raised.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
    }

    /** Share text through the system chooser. */
    public static void share(Activity activity, String text) {
        // Plain text with the content in EXTRA_TEXT, the form share targets read.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text);
        try {
            // createChooser with a null title uses the platform's default chooser title;
            // ActivityNotFoundException is a RuntimeException, so a failed start lands in the
            // catch.
            activity.startActivity(Intent.createChooser(share, null));
        } catch (RuntimeException none) {
            // Nothing to share with: fall back to the clipboard.
            copy(activity, "Projects", text);
            // The toast tells the user the text was copied, since nothing was shared.
            toast(activity, activity.getString(R.string.projects_social_copied));
        }
    }

    /** Open a profile's Discord link in whatever app handles it. */
    public static void openDiscord(Activity activity, SocialModel.Profile profile) {
        String link = profile.discordProfileUrl();
        // A profile without a Discord link makes this a no-op.
        if (link == null) return;
        // CATEGORY_BROWSABLE limits matching to activities that accept links opened from a
        // browser.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            activity.startActivity(intent);
        } catch (RuntimeException none) {
            // No app can open the link, so the user gets a short toast instead of a crash.
            toast(activity, activity.getString(R.string.projects_link_no_app));
        }
    }

    /** Start connecting the Projects account. */
    public static void joinProjects(FragmentActivity activity) {
        // ConnectFlow.projects runs the connection flow with this activity.
        ConnectFlow.projects(activity);
    }

    public static SocialService service(Context context) {
        // Shorthand for SocialService.get, so fragments need only this class.
        return SocialService.get(context);
    }
}
