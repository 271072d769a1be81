/*
 * Turns server codes, status enums, Unix-second timestamps and counts into localized sentences for
 * the cloud and plus screens and for notifications. Every method is static and keeps no state of
 * its own; each reads an Android Context to choose string resources and to decide between Turkish
 * grammar and the plain form. A caller passes in a status line, problem, field issue, plan change
 * or notice. A switch on its code picks a resource id, and shared helpers such as causeText,
 * category, at, until, relativeDay and money fill the placeholders. Unknown codes mostly get a
 * generic "other" text, but hint, moderation, why, handoff and notice return null instead, so
 * callers must check for it.
 */
package gg.melnonix.mobile.cloud;

import android.content.Context;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.auto.Auto;
import gg.melnonix.mobile.cloud.movement.Movement;
import gg.melnonix.mobile.language.LanguageManager;
import gg.melnonix.mobile.ui.AppDates;
import gg.melnonix.mobile.ui.ProjectsUi;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * payload enum'larını ve makine kodlarını kullanıcının okuyacağı cümleye
 * çevirir.
 */
public final class CloudWords {

    /**
     * The private constructor keeps the class from being instantiated, because all of its members
     * are static.
     */
    private CloudWords() {
    }

    /**
     * Maps the app language to the two codes that PlusFormat and the item-name lookups accept:
     * Turkish gives "tr", and every other language gives "en".
     */
    public static String lang(Context c) {
        return LanguageManager.isTurkish(c) ? "tr" : "en";
    }

    /**
     * Shorthand used by the date and money helpers below to choose TrGrammar case forms over the
     * plain AppDates output.
     */
    public static boolean turkish(Context c) {
        return LanguageManager.isTurkish(c);
    }

    /**
     * Returns the locale that LanguageManager treats as active, which can differ from the device
     * locale.
     */
    public static Locale locale(Context c) {
        return LanguageManager.effectiveLocale(c);
    }

    /**
     * A null cause is mapped to "other" before the switch, because switching on a null String
     * would throw a NullPointerException. Any cause string that is not listed also falls to the
     * generic text, so this method never returns null. state() and the "stopped" notice both use
     * it.
     */
    public static String causeText(Context c, String cause) {
        switch (cause == null ? "other" : cause) {
            case "wrongPassword":
                return c.getString(R.string.projects_cloud_cause_wrongPassword);
            case "loggedInElsewhere":
                return c.getString(R.string.projects_cloud_cause_loggedInElsewhere);
            case "alreadyConnected":
                return c.getString(R.string.projects_cloud_cause_alreadyConnected);
            case "crashLoop":
                return c.getString(R.string.projects_cloud_cause_crashLoop);
            case "forbiddenTarget":
                return c.getString(R.string.projects_cloud_cause_forbiddenTarget);
            case "premiumOnly":
                return c.getString(R.string.projects_cloud_cause_premiumOnly);
            case "notWhitelisted":
                return c.getString(R.string.projects_cloud_cause_notWhitelisted);
            case "banned":
                return c.getString(R.string.projects_cloud_cause_banned);
            case "unsupportedVersion":
                return c.getString(R.string.projects_cloud_cause_unsupportedVersion);
            case "loginTimeout":
                return c.getString(R.string.projects_cloud_cause_loginTimeout);
            case "secretUnreadable":
                return c.getString(R.string.projects_cloud_cause_secretUnreadable);
            case "invalidCommand":
                return c.getString(R.string.projects_cloud_cause_invalidCommand);
            default:
                return c.getString(R.string.projects_cloud_cause_other);
        }
    }

    // ---- süre ----

    public static String span(Context c, long sec) {
        // The cloud payload gives durations in seconds, but ProjectsUi.span expects milliseconds.
        // For example, 90 seconds is passed as 90000.
        return ProjectsUi.span(c, sec * 1000);
    }

    // durum satırını cümleye döker.
    public static String state(Context c, CloudStatus.Line row) {
        // row.state must not be null, because switching on a null enum throws. RUNNING formats
        // row.uptime in seconds through span. WAITING_IN passes row.seconds as an int format
        // argument. STOPPED_BECAUSE localizes row.cause through causeText. SERVER_BLOCKED_BECAUSE
        // inserts row.blockedReason as it stands, without translating it.
        switch (row.state) {
            case RUNNING:
                return c.getString(R.string.projects_cloud_state_running, span(c, row.uptime));
            case RUNNING_NOW:
                return c.getString(R.string.projects_cloud_state_running_now);
            case CONNECTING:
                return c.getString(R.string.projects_cloud_state_connecting);
            case WAITING:
                return c.getString(R.string.projects_cloud_state_waiting);
            case WAITING_IN:
                // The cast to int drops any fraction or high bits, so the integer placeholder in
                // the resource receives a plain int.
                return c.getString(R.string.projects_cloud_state_waiting_in, (int) row.seconds);
            case QUEUED:
                return c.getString(R.string.projects_cloud_state_queued);
            case QUEUED_FULL:
                return c.getString(R.string.projects_cloud_state_queued_full);
            case STOPPED:
                return c.getString(R.string.projects_cloud_state_stopped);
            case STOPPED_BECAUSE:
                return c.getString(R.string.projects_cloud_state_stopped_because, causeText(c, row.cause));
            case INVALID_COMMAND:
                return c.getString(R.string.projects_cloud_state_invalid_command);
            case EXPIRED:
                return c.getString(R.string.projects_cloud_state_expired);
            case SUSPENDED:
                return c.getString(R.string.projects_cloud_state_suspended);
            case RESTRICTED:
                return c.getString(R.string.projects_cloud_state_restricted);
            case NO_HOST:
                return c.getString(R.string.projects_cloud_state_no_host);
            case PAUSED:
                return c.getString(R.string.projects_cloud_state_paused);
            case OFF:
                return c.getString(R.string.projects_cloud_state_off);
            case SERVER_BLOCKED:
                return c.getString(R.string.projects_cloud_state_server_blocked);
            case SERVER_BLOCKED_BECAUSE:
                return c.getString(R.string.projects_cloud_state_server_blocked_because, row.blockedReason);
            default:
                return c.getString(R.string.projects_cloud_state_unknown);
        }
    }

    /**
     * Returns null both when the row has no hint and for any hint value not listed, so callers
     * must check for null before showing it. LOGGED_IN_ELSEWHERE and ALREADY_CONNECTED share one
     * sentence, as do FORBIDDEN_TARGET and SERVER_BLOCKED. The four row-specific hints put
     * row.hintRow into the text.
     */
    public static String hint(Context c, CloudStatus.Line row) {
        if (row.hint == null) {
            return null;
        }
        switch (row.hint) {
            case WRONG_PASSWORD:
                return c.getString(R.string.projects_cloud_hint_wrong_password);
            case LOGGED_IN_ELSEWHERE:
            case ALREADY_CONNECTED:
                return c.getString(R.string.projects_cloud_hint_logged_in_elsewhere);
            case UNSUPPORTED_VERSION:
                return c.getString(R.string.projects_cloud_hint_unsupported_version);
            case LOGIN_TIMEOUT:
                return c.getString(R.string.projects_cloud_hint_login_timeout);
            case SECRET_UNREADABLE:
                return c.getString(R.string.projects_cloud_hint_secret_unreadable);
            case FORBIDDEN_TARGET:
            case SERVER_BLOCKED:
                return c.getString(R.string.projects_cloud_hint_forbidden_target);
            case PREMIUM_ONLY:
                return c.getString(R.string.projects_cloud_hint_premium_only);
            case NOT_WHITELISTED:
                return c.getString(R.string.projects_cloud_hint_not_whitelisted);
            case NO_HOST:
                return c.getString(R.string.projects_cloud_hint_no_host);
            case CRASH_LOOP:
                return c.getString(R.string.projects_cloud_hint_crash_loop);
            case INVALID_COMMAND:
                return c.getString(R.string.projects_cloud_hint_invalid_command);
            case INVALID_COMMAND_ROW:
                return c.getString(R.string.projects_cloud_hint_invalid_command_row, row.hintRow);
            case INVALID_REPLY_ROW:
                return c.getString(R.string.projects_cloud_hint_invalid_reply_row, row.hintRow);
            case UNREADABLE_COMMAND_ROW:
                return c.getString(R.string.projects_cloud_hint_unreadable_command_row, row.hintRow);
            case UNREADABLE_REPLY_ROW:
                return c.getString(R.string.projects_cloud_hint_unreadable_reply_row, row.hintRow);
            default:
                return null;
        }
    }

    public static String timeLeft(Context c, CloudStatus.TimeLeft time) {
        // The count is a long, but getQuantityString takes an int, so it is clamped first. Without
        // the clamp, a value such as 3000000000 would wrap to a negative int. With it, the value
        // becomes 2147483647. The same n chooses the plural form and fills the placeholder.
        int n = (int) Math.min(Integer.MAX_VALUE, time.count);
        // Any unit other than DAYS, HOURS or MINUTES, including ones added later, uses the
        // grace-period plural.
        switch (time.unit) {
            case DAYS:
                return c.getResources().getQuantityString(R.plurals.projects_cloud_days_left, n, n);
            case HOURS:
                return c.getResources().getQuantityString(R.plurals.projects_cloud_hours_left, n, n);
            case MINUTES:
                return c.getResources().getQuantityString(R.plurals.projects_cloud_minutes_left, n, n);
            default:
                return c.getResources().getQuantityString(R.plurals.projects_cloud_grace_left, n, n);
        }
    }

    // ---- tarih, saat, sayı ----

    public static String day(Context c, long t) {
        // Converts the seconds to milliseconds and formats a long date in the device's default
        // time zone. The Turkish flag selects which format AppDates uses.
        return AppDates.longDate(turkish(c), t * 1000, TimeZone.getDefault());
    }

    // Türkçede bulunma hâlinde tarih; yıl farklıysa yıl da eklenir.
    public static String dayLocative(Context c, long day, long now) {
        // The Calendar uses the device's default zone, and its month is zero-based, so one is
        // added to get 1 to 12. For example, 5 March of the current year becomes locativeDate(5,
        // 3), while the same date in another year also passes the year. Non-Turkish output ignores
        // the calendar fields and lets AppDates.day compare the two moments itself.
        Calendar d = Calendar.getInstance();
        d.setTimeInMillis(day * 1000);
        // sameYear is computed before the language check, but only the Turkish branch reads it.
        boolean sameYear = sameYear(day, now);
        if (!turkish(c)) {
            return AppDates.day(false, day * 1000, now * 1000, TimeZone.getDefault());
        }
        int dd = d.get(Calendar.DAY_OF_MONTH);
        int mo = d.get(Calendar.MONTH) + 1;
        return sameYear
                ? TrGrammar.locativeDate(dd, mo)
                : TrGrammar.locativeDate(dd, mo, d.get(Calendar.YEAR));
    }

    // Türkçede ayrılma hâlinde tarih; yıl farklıysa yıl da eklenir.
    public static String dayAblative(Context c, long day, long now) {
        // Mirrors dayLocative but uses the ablative case. Keep the two methods in step when either
        // one changes.
        Calendar d = Calendar.getInstance();
        d.setTimeInMillis(day * 1000);
        boolean sameYear = sameYear(day, now);
        if (!turkish(c)) {
            return AppDates.day(false, day * 1000, now * 1000, TimeZone.getDefault());
        }
        int dd = d.get(Calendar.DAY_OF_MONTH);
        int mo = d.get(Calendar.MONTH) + 1;
        return sameYear
                ? TrGrammar.ablativeDate(dd, mo)
                : TrGrammar.ablativeDate(dd, mo, d.get(Calendar.YEAR));
    }

    /**
     * Compares calendar years in the device's default zone, not the raw difference between the
     * timestamps. For example, 31 December 23:30 and 1 January 00:10 are twenty minutes apart but
     * count as different years, so the year is added.
     */
    private static boolean sameYear(long day, long now) {
        Calendar d = Calendar.getInstance();
        d.setTimeInMillis(day * 1000);
        Calendar n = Calendar.getInstance();
        n.setTimeInMillis(now * 1000);
        return d.get(Calendar.YEAR) == n.get(Calendar.YEAR);
    }

    /**
     * Takes Unix seconds and multiplies by 1000 for AppDates.time. Every caller in this class
     * passes seconds.
     */
    public static String clock(long t) {
        return AppDates.time(t * 1000);
    }

    /**
     * The "today" check is a rolling window, not a calendar day: anything less than 20 hours
     * (72000 seconds) after now shows only the clock time, and past moments also qualify because
     * the difference is negative. For example, with now at 10:00, 05:00 the next day is 19 hours
     * away and shows the time, while 07:00 the next day is 21 hours away and shows the day and
     * month.
     */
    public static String at(Context c, long at, long now) {
        boolean today = at - now < 20 * 3600;
        Calendar d = Calendar.getInstance();
        d.setTimeInMillis(at * 1000);
        if (!turkish(c)) {
            return today ? clock(at) : AppDates.dayMonth(false, at * 1000, TimeZone.getDefault());
        }
        return today
                ? TrGrammar.locativeTime(clock(at))
                : TrGrammar.locativeDate(d.get(Calendar.DAY_OF_MONTH), d.get(Calendar.MONTH) + 1);
    }

    /**
     * Uses the same 20-hour window as at(), but the Turkish forms take the dative case, for
     * "until" phrasing. The non-Turkish output is the same as at().
     */
    public static String until(Context c, long at, long now) {
        boolean today = at - now < 20 * 3600;
        Calendar d = Calendar.getInstance();
        d.setTimeInMillis(at * 1000);
        if (!turkish(c)) {
            return today ? clock(at) : AppDates.dayMonth(false, at * 1000, TimeZone.getDefault());
        }
        return today
                ? TrGrammar.dativeTime(clock(at))
                : TrGrammar.dativeDate(d.get(Calendar.DAY_OF_MONTH), d.get(Calendar.MONTH) + 1);
    }

    /**
     * Forwards to PlusFormat with this context's language code. The same holds for qtyItem and
     * goods below.
     */
    public static String qtyName(Context c, long qty, String name) {
        return PlusFormat.titleItem(qty, name, lang(c));
    }

    public static String qtyItem(Context c, long n, String name) {
        return PlusFormat.qtyItem(n, name, lang(c));
    }

    public static String goods(Context c, long n, String name) {
        return PlusFormat.goods(n, name, lang(c));
    }

    // bugün, yarın ya da o günün tarihi.
    public static String relativeDay(Context c, long at, long now) {
        // dayIndex turns both moments into local calendar-day numbers, so diff counts midnights
        // crossed rather than 24-hour blocks. Today and any past day give "today", and a diff of 1
        // gives "tomorrow". For example, 23:50 today to 00:10 gives diff 1, which is "tomorrow".
        // Larger gaps wrap the date in the "on day" resource.
        long diff = dayIndex(at) - dayIndex(now);
        if (diff <= 0) {
            return c.getString(R.string.projects_cloud_today);
        }
        if (diff == 1) {
            return c.getString(R.string.projects_cloud_tomorrow);
        }
        Calendar d = Calendar.getInstance();
        d.setTimeInMillis(at * 1000);
        if (!turkish(c)) {
            return c.getString(R.string.projects_cloud_on_day,
                    AppDates.dayMonth(false, at * 1000, TimeZone.getDefault()));
        }
        return c.getString(R.string.projects_cloud_on_day,
                TrGrammar.locativeDate(d.get(Calendar.DAY_OF_MONTH), d.get(Calendar.MONTH) + 1));
    }

    // geçmiş bir anı bugün, dün ya da tarih ile saate çevirir.
    public static String past(Context c, long at, long now, boolean withToday) {
        // Here diff counts days from the moment back to now. The same day, or a moment in the
        // future, shows only the clock time, or "today at" when withToday is set. A diff of 1
        // gives "yesterday at". Older moments get the day and month followed by a space and the
        // time. Unlike relativeDay, this method passes the Turkish flag to AppDates.dayMonth
        // instead of using TrGrammar.
        long diff = dayIndex(now) - dayIndex(at);
        String time = clock(at);
        if (diff <= 0) {
            return withToday ? c.getString(R.string.projects_cloud_today_at, time) : time;
        }
        if (diff == 1) {
            return c.getString(R.string.projects_cloud_yesterday_at, time);
        }
        return AppDates.dayMonth(turkish(c), at * 1000, TimeZone.getDefault()) + " " + time;
    }

    /**
     * Both at() and relativeDay() depend on this value, so a change in zone handling here shifts
     * where "today" and "tomorrow" fall.
     */
    private static long dayIndex(long at) {
        Calendar d = Calendar.getInstance();
        d.setTimeInMillis(at * 1000);
        // the calendar date is read in the device's default zone, then numbered as days since
        // the epoch, so a difference is an exact day count, across year boundaries too.
        Calendar u = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() resets every field, including the hour, minute and millisecond that getInstance
        // filled with the current time. This way set() yields exactly midnight UTC, and the
        // division below has no remainder.
        u.clear();
        u.set(d.get(Calendar.YEAR), d.get(Calendar.MONTH), d.get(Calendar.DAY_OF_MONTH));
        // 86400000 is the number of milliseconds in a day. For example, 1970-01-02 at midnight UTC
        // gives index 1.
        return u.getTimeInMillis() / 86400000L;
    }

    // İstanbul saatine göre günün kaçıncı dakikası.
    public static int turkeyMinutes(long at) {
        // The zone is fixed to Europe/Istanbul whatever the device zone is, so the result stays
        // the same across devices. The result ranges from 0 to 1439. For example, 14:30 in
        // Istanbul gives 14 * 60 + 30 = 870.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Europe/Istanbul"));
        c.setTimeInMillis(at * 1000);
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    /**
     * The number is formatted by PlusFormat for the current language code, with no currency label.
     * amount() adds the label when a server provides one.
     */
    public static String money(Context c, long n) {
        return PlusFormat.money(n, lang(c));
    }

    public static String moneyDative(Context c, long n) {
        // Turkish needs a dative suffix that matches the spoken number, so TrGrammar receives both
        // the formatted text and the raw value. Other languages get the formatted money unchanged.
        String m = money(c, n);
        return turkish(c) ? TrGrammar.dative(m, n) : m;
    }

    // ---- hata ----

    // önce sınıfa, sonra koda bakılır.
    public static String problem(Context c, CloudProblem x) {
        // The problem kind is checked first. SIGNED_OUT, RATE_LIMITED, HOST_OFFLINE, UNAVAILABLE
        // and FAILED return here whatever the code says. RATE_LIMITED with reason "daily" gets the
        // daily-limit text. FAILED whose message starts with "failed: seal" gets the seal text.
        // Every other kind breaks out and is decided by x.code.
        switch (x.kind) {
            case SIGNED_OUT:
                return c.getString(R.string.projects_cloud_error_signed_out);
            case RATE_LIMITED:
                return "daily".equals(x.reason())
                        ? c.getString(R.string.projects_plus_parse_daily)
                        : c.getString(R.string.projects_cloud_error_rate_limited);
            case HOST_OFFLINE:
                return c.getString(R.string.projects_cloud_error_host_offline);
            case UNAVAILABLE:
                return c.getString(R.string.projects_cloud_error_unavailable);
            case FAILED:
                return x.getMessage() != null && x.getMessage().startsWith("failed: seal")
                        ? c.getString(R.string.projects_cloud_error_seal)
                        : c.getString(R.string.projects_cloud_failed);
            default:
                break;
        }
        // A null code becomes "", which matches no case and falls to the generic failed text.
        switch (x.code == null ? "" : x.code) {
            case "service_paused":
                return c.getString(R.string.projects_cloud_error_paused);
            case "not_running":
                return c.getString(R.string.projects_cloud_error_not_running);
            case "feature_off":
                return c.getString(R.string.projects_cloud_error_feature_off);
            case "not_contacted":
                return c.getString(R.string.projects_plus_inbox_cannot);
            // The reason refines the rejection: "length" means too long, "marker" means the marker
            // text, and any other reason, including null, gets the general rejection.
            case "text_rejected":
                String reason = x.reason();
                return "length".equals(reason) ? c.getString(R.string.projects_plus_inbox_too_long)
                        : "marker".equals(reason) ? c.getString(R.string.projects_plus_inbox_marker)
                        : c.getString(R.string.projects_plus_inbox_rejected);
            case "approval_not_found":
            case "approval_closed":
                return c.getString(R.string.projects_cloud_error_approval_closed);
            case "account_not_found":
                return c.getString(R.string.projects_cloud_error_gone);
            case "account_suspended":
                return c.getString(R.string.projects_cloud_error_suspended);
            case "account_expired":
                return c.getString(R.string.projects_cloud_error_expired);
            case "plus_off":
                return c.getString(R.string.projects_cloud_error_plus_off);
            case "plus_not_active":
                return c.getString(R.string.projects_cloud_error_plus_not_active);
            case "invalid_plus_config":
                return c.getString(R.string.projects_cloud_error_invalid);
            case "downgrade_limit":
                return c.getString(R.string.projects_cloud_error_downgrade_limit);
            case "player_restricted":
                return c.getString(R.string.projects_cloud_restricted);
            case "server_blocked":
                return c.getString(R.string.projects_cloud_issue_blocked);
            case "server_full":
                return c.getString(R.string.projects_cloud_issue_full);
            case "plus_text_rejected":
                return judgeText(c, x.reason());
            // Only the reasons "no_item", "no_amount" and "many_items" have their own texts. Any
            // other reason, null included, is reported as the unsafe-parse message.
            case "parse_failed": {
                String why = x.reason();
                if ("no_item".equals(why)) {
                    return c.getString(R.string.projects_plus_parse_no_item);
                }
                if ("no_amount".equals(why)) {
                    return c.getString(R.string.projects_plus_parse_no_amount);
                }
                if ("many_items".equals(why)) {
                    return c.getString(R.string.projects_plus_parse_many);
                }
                return c.getString(R.string.projects_plus_parse_unsafe);
            }
            // The reason is looked up in CloudText.Problem first, but "secret" is answered before
            // that result is used. A reason that CloudText does not know gives the send-failed
            // text. A known one is worded by textIssue from the problem's own code.
            case "invalid_command": {
                CloudText.Problem textProblem = CloudText.Problem.of(x.reason());
                if ("secret".equals(x.reason())) {
                    return c.getString(R.string.projects_cloud_issue_secret);
                }
                if (textProblem == null) {
                    return c.getString(R.string.projects_cloud_console_send_failed);
                }
                return textIssue(c, textProblem.code);
            }
            case "secret_unreadable":
                return c.getString(R.string.projects_cloud_secret_unreadable);
            default:
                return c.getString(R.string.projects_cloud_failed);
        }
    }

    // metnin reddedilme nedenini cümleye çevirir.
    public static String judgeText(Context c, String why) {
        // A null reason becomes "", so both null and unknown reasons produce the
        // inappropriate-content sentence. problem() calls this for "plus_text_rejected".
        switch (why == null ? "" : why) {
            case "redirect":
                return c.getString(R.string.projects_plus_judge_redirect);
            case "contact":
                return c.getString(R.string.projects_plus_judge_contact);
            case "impersonation":
                return c.getString(R.string.projects_plus_judge_impersonation);
            default:
                return c.getString(R.string.projects_plus_judge_inappropriate);
        }
    }

    // metin sorununun kodunu cümleye çevirir.
    private static String textIssue(Context c, String code) {
        // code must not be null, because switching on a null String throws. Both callers pass a
        // value that is already non-null. Unknown codes get the generic text-issue sentence.
        switch (code) {
            case "length":
                return c.getString(R.string.projects_cloud_issue_length);
            case "empty":
                return c.getString(R.string.projects_cloud_issue_empty);
            case "control":
                return c.getString(R.string.projects_cloud_issue_control);
            case "backslash":
                return c.getString(R.string.projects_cloud_issue_backslash);
            case "variable":
                return c.getString(R.string.projects_cloud_issue_variable);
            case "space":
                return c.getString(R.string.projects_cloud_issue_space);
            case "secret":
                return c.getString(R.string.projects_cloud_issue_secret);
            case "unicode":
                return c.getString(R.string.projects_cloud_issue_unicode);
            default:
                return c.getString(R.string.projects_cloud_issue_other);
        }
    }

    // ---- alan sorunları ----

    // sunucunun bir alan için bildirdiği sorunu cümleye çevirir.
    public static String issue(Context c, CloudEdit.Issue x, CloudModel.Limits lim) {
        // The checks run in a fixed order, and each step returns as soon as it matches. Prefixed
        // problems come first, then problem codes that mean the same for every field, then fishing
        // and mining through Auto, then movement, then per-field wording, and last the
        // field-independent leftovers. x.problem and x.field must both be non-null because methods
        // are called on them. lim is read only for the "cooldown" and "every" fields.
        String p = x.problem;
        if (p.startsWith("content/")) {
            // "content/" is 8 characters long, so substring(8) leaves the category. For example,
            // "content/spam" gives "spam", which category() then localizes.
            return c.getString(R.string.projects_cloud_issue_content, category(c, p.substring(8)));
        }
        if (p.startsWith("placeholder_part/")) {
            // "placeholder_part/" is 17 characters long, so "placeholder_part/3" parses to part 3.
            // A suffix that is not a number keeps the default of 1, and the bare code
            // "placeholder_part" below also shows part 1.
            int part = 1;
            try {
                part = Integer.parseInt(p.substring(17));
            } catch (NumberFormatException ignored) {
            }
            return c.getString(R.string.projects_feat_ph_issue_part, part);
        }
        switch (p) {
            case "wrongPassword":
                return c.getString(R.string.projects_cloud_issue_wrong_password);
            case "wrongPasswordSealed":
                return c.getString(R.string.projects_cloud_issue_wrong_password_sealed);
            case "placeholder_start":
                return c.getString(R.string.projects_feat_ph_issue_start);
            case "placeholder_row":
                return c.getString(R.string.projects_feat_ph_issue_row);
            case "placeholder_part":
                return c.getString(R.string.projects_feat_ph_issue_part, 1);
            case "placeholder_command":
                return c.getString(R.string.projects_feat_ph_issue_command);
            case "placeholder_sender":
                return c.getString(R.string.projects_feat_ph_issue_sender);
            case "placeholder_length":
                return c.getString(R.string.projects_feat_ph_issue_length);
            default:
                break;
        }
        // balık ve maden alanlarının sorunlarını önce Auto çevirmeye çalışır.
        if (x.field.equals("fishing") || x.field.equals("mining")
                || x.field.startsWith("fishing.")
                || x.field.startsWith("mining.")) {
            String t = Auto.issue(c, x.field, p);
            if (t != null) {
                return t;
            }
        }
        // hareket sorunları oyuncu ya da barındırıcı yuvasına göre anlatılır.
        if ("movement".equals(x.field)) {
            // Every movement issue returns inside this block. "player/2" becomes the text for
            // player slot 2, and an id that cannot be parsed defaults to 1. Any other problem is
            // worded as the host slot 0.
            if ("off".equals(p)) {
                return c.getString(R.string.projects_feat_move_service_off);
            }
            if (p.startsWith("player/")) {
                long id = 1;
                try {
                    id = Long.parseLong(p.substring(7));
                } catch (NumberFormatException ignored) {
                }
                return Movement.slot(c, "player", id);
            }
            return Movement.slot(c, "host", 0);
        }
        // Each listed field returns from its case. Fields that are not listed leave the switch and
        // reach the field-independent checks after it.
        switch (x.field) {
            case "server": {
                switch (p) {
                    case "dot":
                        return c.getString(R.string.projects_cloud_issue_host_dot);
                    case "full":
                        return c.getString(R.string.projects_cloud_issue_full);
                    case "private":
                        return c.getString(R.string.projects_cloud_issue_host_private);
                    case "blocked":
                        return c.getString(R.string.projects_cloud_issue_blocked);
                    case "changeLimit":
                        return c.getString(R.string.projects_cloud_issue_change_limit);
                    case "protected":
                        return c.getString(R.string.projects_cloud_issue_name_protected);
                    default:
                        return c.getString(R.string.projects_cloud_issue_host);
                }
            }
            case "port":
                return "portRange".equals(p)
                        ? c.getString(R.string.projects_cloud_issue_port_range)
                        : c.getString(R.string.projects_cloud_issue_port);
            case "ownerOnly":
                return "server".equals(p)
                        ? c.getString(R.string.projects_cloud_issue_owner_server)
                        : c.getString(R.string.projects_cloud_issue_owner);
            case "name":
            case "owner": {
                return "duplicate".equals(p)
                        ? c.getString(R.string.projects_cloud_issue_name_duplicate)
                        : "protected".equals(p)
                        ? c.getString(R.string.projects_cloud_issue_name_protected)
                        : c.getString(R.string.projects_cloud_issue_name);
            }
            case "antiAfk":
                return c.getString(R.string.projects_cloud_issue_anti_afk);
            case "count":
                return c.getString(R.string.projects_cloud_issue_limit);
            case "match":
                switch (p) {
                    case "empty":
                        return c.getString(R.string.projects_cloud_issue_empty);
                    case "tooLong":
                        return c.getString(R.string.projects_cloud_issue_length);
                    case "tooComplex":
                        return c.getString(R.string.projects_cloud_issue_too_complex);
                    default:
                        return c.getString(R.string.projects_cloud_issue_invalid);
                }
            case "at": {
                switch (p) {
                    case "empty":
                        return c.getString(R.string.projects_cloud_issue_times_empty);
                    case "many":
                        return c.getString(R.string.projects_cloud_issue_times_many);
                    case "duplicate":
                        return c.getString(R.string.projects_cloud_issue_times_duplicate);
                    default:
                        return c.getString(R.string.projects_cloud_issue_times_format);
                }
            }
            // The minimum cooldown comes from the server limits, so the text shows the current
            // rule rather than a fixed number. "every" instead reports lim.minIntervalSec, unless
            // the problem is "order".
            case "cooldown":
                return c.getString(R.string.projects_cloud_issue_every, lim.minRuleCooldownSec);
            case "every":
                return "order".equals(p)
                        ? c.getString(R.string.projects_cloud_issue_order)
                        : c.getString(R.string.projects_cloud_issue_every, lim.minIntervalSec);
            case "version":
                return c.getString(R.string.projects_cloud_issue_version);
            case "delay":
                return c.getString(R.string.projects_cloud_issue_delay);
        }
        // "reseal" and "keep" share one sentence. These checks apply to any field that did not
        // return above.
        if ("reseal".equals(p) || "keep".equals(p)) {
            return c.getString(R.string.projects_cloud_secret_reseal);
        }
        if ("order".equals(p)) {
            return c.getString(R.string.projects_cloud_issue_order);
        }
        if ("range".equals(p)) {
            return c.getString(R.string.projects_cloud_issue_range);
        }
        // Only problems that CloudText recognises, plus "secret", are passed to textIssue.
        // Everything else gets the generic issue text.
        if (CloudText.Problem.of(p) != null || "secret".equals(p)) {
            return textIssue(c, p);
        }
        return c.getString(R.string.projects_cloud_issue_other);
    }

    /**
     * A null category becomes "other", and unknown categories also get the "other" text, so a
     * moderation or content message always has a category word.
     */
    public static String category(Context c, String category) {
        switch (category == null ? "other" : category) {
            case "personal_info":
                return c.getString(R.string.projects_cloud_category_personal_info);
            case "scam":
                return c.getString(R.string.projects_cloud_category_scam);
            case "advertising":
                return c.getString(R.string.projects_cloud_category_advertising);
            case "spam":
                return c.getString(R.string.projects_cloud_category_spam);
            case "impersonation":
                return c.getString(R.string.projects_cloud_category_impersonation);
            case "off_platform":
                return c.getString(R.string.projects_cloud_category_off_platform);
            case "harassment":
                return c.getString(R.string.projects_cloud_category_harassment);
            case "sexual":
                return c.getString(R.string.projects_cloud_category_sexual);
            case "hate":
                return c.getString(R.string.projects_cloud_category_hate);
            case "minor_safety":
                return c.getString(R.string.projects_cloud_category_minor_safety);
            case "rmt":
                return c.getString(R.string.projects_cloud_category_rmt);
            case "evasion":
                return c.getString(R.string.projects_cloud_category_evasion);
            default:
                return c.getString(R.string.projects_cloud_category_other);
        }
    }

    // hesabın moderasyon kaydını cümleye çevirir; kayıt yoksa null.
    public static String moderation(Context c, CloudModel.Account account) {
        // The appeal state takes precedence over the step. "overturned" picks its wording by
        // whether the step was "suspend", "open" means the appeal was received, and "upheld" means
        // the decision stands. Only without one of these is the step itself described. An unknown
        // step returns null. m.step must be non-null whenever it reaches the switch.
        CloudModel.Moderation m = account.moderation;
        if (m == null) {
            return null;
        }
        String category = category(c, m.category);
        if ("overturned".equals(m.appealState)) {
            return c.getString("suspend".equals(m.step)
                    ? R.string.projects_cloud_mod_overturned
                    : R.string.projects_cloud_mod_overturned_other, account.name);
        }
        if ("open".equals(m.appealState)) {
            return c.getString(R.string.projects_cloud_mod_appeal_received);
        }
        if ("upheld".equals(m.appealState)) {
            return c.getString(R.string.projects_cloud_mod_upheld);
        }
        switch (m.step) {
            case "suspend":
                return c.getString(R.string.projects_cloud_mod_suspend, account.name, category);
            case "restrict_rows":
                return c.getString(R.string.projects_cloud_mod_rows, account.name, category);
            case "pause_ai":
                return c.getString(R.string.projects_cloud_mod_ai, account.name, category);
            case "warn":
                return c.getString(R.string.projects_cloud_mod_warn, account.name, category);
            default:
                return null;
        }
    }

    // vaka, hesabı askıya alan kayıt mı.
    private static boolean suspendedBy(String acct, String caseId) {
        // The account comes from CloudService.seen, the last-seen copy. The result is true only
        // when that copy's moderation record has the same case id and its step is "suspend". A
        // null case id, an account that was never seen, or a missing record all give false. The
        // "lifted" and "overturned" notices use this to choose the suspension wording.
        if (caseId == null) {
            return false;
        }
        CloudModel.Account a = CloudService.seen(acct);
        CloudModel.Moderation m = a == null ? null : a.moderation;
        return m != null
                && caseId.equals(m.caseId)
                && "suspend".equals(m.step);
    }

    // ---- yapay zeka ----

    // yapay zekanın durumunu cümleye çevirir.
    public static String ai(Context c, CloudModel.AiView view, long now) {
        // PlusFormat.ai turns the view, which may be null, into one state. The end time is
        // view.until when there is a view. A break ends "until" a time, using the dative, and a
        // schedule resumes "at" a time, using the locative. Each timed case has a plain form for
        // when no end is known.
        PlusFormat.Ai state = PlusFormat.ai(view);
        Long end = view == null ? null : view.until;
        switch (state) {
            case ON:
                return c.getString(R.string.projects_plus_ai_on);
            case ON_NOTIFY_ONLY:
                return c.getString(R.string.projects_plus_ai_notify_only);
            case ON_TRADE_HALTED:
                return c.getString(R.string.projects_plus_ai_trade_halted);
            case PAUSED_BREAK:
                return end == null
                        ? c.getString(R.string.projects_plus_ai_break_plain)
                        : c.getString(R.string.projects_plus_ai_break, until(c, end, now));
            case PAUSED_SCHEDULE:
                return end == null
                        ? c.getString(R.string.projects_plus_ai_schedule_plain)
                        : c.getString(R.string.projects_plus_ai_schedule, at(c, end, now));
            case PAUSED_QUOTA: {
                // When the view gives no end time, the quota's exhaustedUntil is used instead.
                if (end == null) {
                    end = view != null && view.quota != null ? view.quota.exhaustedUntil : null;
                }
                CloudModel.QuotaBrief quota = view == null ? null : view.quota;
                // pct5 is checked before pctWeek, so when both are at or above 100 the pct5
                // sentence wins. The weekly case formats its end with relativeDay, because it can
                // be days away, while the others use the 20-hour rule in at().
                if (quota != null && quota.pct5 >= 100) {
                    return end == null
                            ? c.getString(R.string.projects_plus_ai_quota_5h_plain)
                            : c.getString(R.string.projects_plus_ai_quota_5h, at(c, end, now));
                }
                if (quota != null && quota.pctWeek >= 100) {
                    return end == null
                            ? c.getString(R.string.projects_plus_ai_quota_week_plain)
                            : c.getString(R.string.projects_plus_ai_quota_week, relativeDay(c, end, now));
                }
                return end == null
                        ? c.getString(R.string.projects_plus_ai_quota_plain)
                        : c.getString(R.string.projects_plus_ai_quota, at(c, end, now));
            }
            case PAUSED_BUDGET:
                return c.getString(R.string.projects_plus_ai_budget);
            case PAUSED_OUTAGE:
                return c.getString(R.string.projects_plus_ai_outage);
            case PAUSED_HOST:
                return c.getString(R.string.projects_plus_ai_host);
            case PAUSED_SERVICE:
                return c.getString(R.string.projects_plus_ai_service);
            case PAUSED:
                return c.getString(R.string.projects_plus_ai_paused);
            case OFF_PLAYER:
                return c.getString(R.string.projects_plus_ai_player);
            case OFF_STAFF:
                return c.getString(R.string.projects_plus_ai_staff);
            case OFF_RESTRICTED:
                return c.getString(R.string.projects_plus_ai_restricted);
            case OFF_SERVICE:
                return c.getString(R.string.projects_plus_ai_service_off);
            case OFF_SERVER:
                return c.getString(R.string.projects_plus_ai_server);
            case OFF_GATE:
                return c.getString(R.string.projects_plus_ai_gate);
            case OFF_MUTED:
                return c.getString(R.string.projects_plus_ai_muted);
            case OFF_MODERATION:
                return c.getString(R.string.projects_plus_ai_moderation);
            case OFF:
                return c.getString(R.string.projects_plus_ai_off);
            default:
                return c.getString(R.string.projects_plus_ai_unknown);
        }
    }

    // onay isteme nedenini cümleye çevirir; bilinmeyen nedende null.
    public static String why(Context c, String why) {
        // why must be non-null, because switching on a null String throws. Unknown reasons return
        // null, so the caller can leave the line out.
        switch (why) {
            case "price_unusual":
                return c.getString(R.string.projects_plus_why_price);
            case "above":
                return c.getString(R.string.projects_plus_why_above);
            case "new_counterpart":
                return c.getString(R.string.projects_plus_why_new);
            case "budget":
                return c.getString(R.string.projects_plus_why_budget);
            case "always":
                return c.getString(R.string.projects_plus_why_always);
            case "daily":
                return c.getString(R.string.projects_plus_why_daily);
            default:
                return null;
        }
    }

    // ---- devir ----

    // devrin nedenini cümleye çevirir; neden yoksa null.
    public static String handoff(Context c, List<String> stopped) {
        // PlusFormat.handoffWhy reduces the list of stop reasons to one code, and when it gives
        // none this method returns null. Reasons that are not listed get the generic handoff text.
        String why = PlusFormat.handoffWhy(stopped);
        if (why == null) {
            return null;
        }
        String what;
        switch (why) {
            case "halted":
                what = c.getString(R.string.projects_handoff_why_halted);
                break;
            case "owner_order":
                what = c.getString(R.string.projects_handoff_why_owner_order);
                break;
            case "place":
                what = c.getString(R.string.projects_handoff_why_place);
                break;
            case "window":
                what = c.getString(R.string.projects_handoff_why_window);
                break;
            case "pay":
                what = c.getString(R.string.projects_handoff_why_pay);
                break;
            case "offer":
                what = c.getString(R.string.projects_handoff_why_offer);
                break;
            case "server":
                what = c.getString(R.string.projects_handoff_why_server);
                break;
            case "cap":
                what = c.getString(R.string.projects_handoff_why_cap);
                break;
            default:
                what = c.getString(R.string.projects_handoff_why_other);
                break;
        }
        // durduran nedenlerde başa "durduruldu" eklenir.
        if (PlusFormat.handoffStopped(why)) {
            return c.getString(R.string.projects_handoff_stopped) + " " + what;
        }
        return what;
    }

    // ---- limitler ----

    private static String amount(Context c, Long n, PlusModel.Server s) {
        String p = money(c, n == null ? 0 : n);
        return s != null && s.moneyLabel != null
                ? p + "\u00a0" + s.moneyLabel.in(lang(c)) : p;
    }

    /**
     * Minute limits are shown as the raw number, a space and the minutes word, for example 15 plus
     * the word for minutes. All other limits are formatted as money with the server label.
     */
    private static String limitValue(Context c, long n, boolean minutes, PlusModel.Server s) {
        return minutes
                ? n + " " + c.getString(R.string.projects_plus_limit_minutes)
                : amount(c, n, s);
    }

    // plus ayarındaki bir değişikliği cümleye çevirir.
    public static String change(Context c, PlusFormat.Change what, CloudService sync) {
        // Without an account, no server money label can be found, so the amounts appear as bare
        // numbers.
        return change(c, what, sync, null);
    }

    public static String change(Context c, PlusFormat.Change what,
                                CloudService sync, String acct) {
        // The item name is looked up only when the change names an item, and the server document
        // only when an account is given. A null server means amount() skips the money label. Row
        // cases read what.before and what.after, and bound and added changes also read the buy
        // flag. LIMIT wording depends on which of before and after are present.
        String lang = lang(c);
        String item = what.item == null ? ""
                : sync.itemName(acct, what.item, lang);
        CloudModel.PlusDoc doc = acct == null ? null : sync.lastPlus(acct);
        PlusModel.Server s = doc == null ? null : doc.server;
        switch (what.kind) {
            case ROW_BOUND:
                return c.getString(what.buy
                                ? R.string.projects_plus_change_bound_buy
                                : R.string.projects_plus_change_bound_sell,
                        item, amount(c, what.before, s), amount(c, what.after, s));
            case ROW_TARGET:
                return c.getString(R.string.projects_plus_change_target,
                        item, amount(c, what.before, s), amount(c, what.after, s));
            case ROW_QTY:
                return c.getString(R.string.projects_plus_change_qty,
                        item, String.valueOf(what.before), String.valueOf(what.after));
            case ROW_ON:
                return c.getString(R.string.projects_plus_change_on, item);
            case ROW_OFF:
                return c.getString(R.string.projects_plus_change_off, item);
            case ROW_OTHER:
                return c.getString(R.string.projects_plus_change_row, item);
            case ROW_ADDED:
                return c.getString(what.buy
                                ? R.string.projects_plus_change_added_buy
                                : R.string.projects_plus_change_added_sell,
                        item);
            case ROW_REMOVED:
                return c.getString(R.string.projects_plus_change_removed, item);
            case LIMIT: {
                // approvalTimeoutMin is the only field counted in minutes. Every other limit is
                // treated as an amount of money.
                String field = what.field == null ? "" : what.field;
                String label = limitLabel(c, field);
                boolean minutes = "approvalTimeoutMin".equals(field);
                // A limit with no value after the change is described as cleared. The per-deal and
                // budget fields explain that buying stops, while the approval fields explain that
                // no approval will be asked.
                if (what.after == null) {
                    switch (field) {
                        case "perDealMax":
                        case "totalBudget":
                            return c.getString(R.string.projects_plus_change_cleared_no_buying, label);
                        case "approvalAbove":
                            return c.getString(R.string.projects_plus_change_cleared_no_ask, label);
                        case "newCounterpartApprovalAbove":
                            return c.getString(R.string.projects_plus_change_cleared_no_ask_more, label);
                        default:
                            return c.getString(R.string.projects_plus_change_cleared, label);
                    }
                }
                String to = limitValue(c, what.after, minutes, s);
                // A limit with no earlier value is described as newly set. Otherwise the text
                // shows both the old and the new value.
                if (what.before == null) {
                    return c.getString(R.string.projects_plus_change_limit_set, label, to);
                }
                String from = limitValue(c, what.before, minutes, s);
                return c.getString(R.string.projects_plus_change_limit,
                        label, from, to);
            }
            case AI_ON:
                return c.getString(R.string.projects_plus_change_ai_on);
            case AI_OFF:
                return c.getString(R.string.projects_plus_change_ai_off);
            case SCHEDULE_ON:
                return c.getString(R.string.projects_plus_change_schedule_on);
            case SCHEDULE_OFF:
                return c.getString(R.string.projects_plus_change_schedule_off);
            case SCHEDULE_HOURS:
                return c.getString(R.string.projects_plus_change_schedule_hours);
            case BREAK_ON:
                return c.getString(R.string.projects_plus_change_break_on);
            case BREAK_OFF:
                return c.getString(R.string.projects_plus_change_break_off);
            case PERSONA:
                return c.getString(R.string.projects_plus_change_persona);
            case REPLIES:
                return c.getString(R.string.projects_plus_change_replies);
            case BLOCKED:
                return c.getString(R.string.projects_plus_change_blocked);
            case FINE:
                return c.getString(R.string.projects_plus_change_fine);
            default:
                return c.getString(R.string.projects_plus_change_other);
        }
    }

    // bildirimdeki eşyanın adı; özel eşyada hatırlanan ad, yoksa genel bir ad.
    private static String noticeItem(Context c, CloudPrefs prefs, String acct, String item, String lang) {
        // A custom item has no catalogue name, so the remembered name is looked up under the
        // account id, a "|" and the item key. Without an account, or when nothing is remembered,
        // the generic custom-item word is shown. All other items are named through prefs.itemName.
        if (item.startsWith("custom:")) {
            String remembered = acct == null
                    ? null
                    : prefs.rememberedName(acct + "|" + item, lang);
            return remembered != null
                    ? remembered
                    : c.getString(R.string.projects_plus_custom_item);
        }
        return prefs.itemName(item, lang);
    }

    /**
     * Fields with a title of their own get it. Any other field falls back to limitLabel, so
     * approvalTimeoutMin shows its label and an unknown field shows its raw name. field must be
     * non-null.
     */
    public static String limitTitle(Context c, String field) {
        switch (field) {
            case "perDealMax":
                return c.getString(R.string.projects_plus_limit_title_perDealMax);
            case "approvalAbove":
                return c.getString(R.string.projects_plus_limit_title_approvalAbove);
            case "newCounterpartApprovalAbove":
                return c.getString(R.string.projects_plus_limit_title_newCounterpartApprovalAbove);
            case "balanceFloor":
                return c.getString(R.string.projects_plus_limit_title_balanceFloor);
            case "dailySpendMax":
                return c.getString(R.string.projects_plus_limit_title_dailySpendMax);
            case "totalBudget":
                return c.getString(R.string.projects_plus_limit_title_totalBudget);
            default:
                return limitLabel(c, field);
        }
    }

    /**
     * An unknown field is returned unchanged, so a new limit shows its raw key instead of failing.
     */
    public static String limitLabel(Context c, String field) {
        switch (field) {
            case "perDealMax":
                return c.getString(R.string.projects_plus_limit_perDealMax);
            case "approvalAbove":
                return c.getString(R.string.projects_plus_limit_approvalAbove);
            case "newCounterpartApprovalAbove":
                return c.getString(R.string.projects_plus_limit_newCounterpartApprovalAbove);
            case "balanceFloor":
                return c.getString(R.string.projects_plus_limit_balanceFloor);
            case "dailySpendMax":
                return c.getString(R.string.projects_plus_limit_dailySpendMax);
            case "totalBudget":
                return c.getString(R.string.projects_plus_limit_totalBudget);
            case "approvalTimeoutMin":
                return c.getString(R.string.projects_plus_limit_approvalTimeoutMin);
            default:
                return field;
        }
    }

    // ---- bildirimler ----

    // başlık ve gövde; bilinmeyen olayda ya da moderasyon adımı yoksa null.
    public static String[] notice(Context c, CloudNotice n, CloudPrefs prefs, long now) {
        // The values that many events share are prepared before the switch. A missing name becomes
        // the cloud title, a missing item becomes "", the quantity defaults to 1 and the price
        // defaults to 0. itemPay is true only when a "pay" value is present and is not "money".
        // The result holds the title first and the body second.
        String lang = lang(c);
        String name = n.name() == null ? c.getString(R.string.projects_cloud_title) : n.name();
        String itemRaw = n.get("item");
        String item = itemRaw == null ? "" : noticeItem(c, prefs, n.get("acct"), itemRaw, lang);
        String payRaw = n.get("pay");
        boolean itemPay = payRaw != null && !"money".equals(payRaw);
        long qtyN = n.number("qty", 1);
        long priceN = n.number("price", 0);
        String title = c.getString(R.string.projects_cloud_title);
        String titlePlus = c.getString(R.string.projects_plus_title);
        switch (n.event) {
            // A moderation notice needs a step, and it returns null for a missing or unknown step,
            // so no empty notice is built. The category is localized through category(), which
            // maps null to "other".
            case "moderation": {
                String step = n.get("step");
                if (step == null) {
                    return null;
                }
                String category = category(c, n.get("category"));
                String body;
                if ("appeal_received".equals(step)) {
                    body = c.getString(R.string.projects_cloud_mod_appeal_received);
                } else if ("lifted".equals(step)) {
                    // kaldırılan ceza hesabı askıya alan vakaysa ayrı metin.
                    boolean mine = suspendedBy(n.get("acct"), n.get("case"));
                    // The wording depends on suspendedBy, which reads the locally seen account, so
                    // it can differ from a device where that account was never loaded.
                    body = c.getString(mine
                            ? R.string.projects_cloud_mod_lifted_suspend
                            : R.string.projects_cloud_mod_lifted, name);
                } else if ("overturned".equals(step)) {
                    boolean mine = suspendedBy(n.get("acct"), n.get("case"));
                    body = c.getString(mine
                            ? R.string.projects_cloud_mod_overturned
                            : R.string.projects_cloud_mod_overturned_other, name);
                } else if ("upheld".equals(step)) {
                    body = c.getString(R.string.projects_cloud_mod_upheld);
                } else if ("suspend".equals(step)) {
                    body = c.getString(R.string.projects_cloud_mod_suspend, name, category);
                } else if ("restrict_rows".equals(step)) {
                    body = c.getString(R.string.projects_cloud_mod_rows, name, category);
                } else if ("pause_ai".equals(step)) {
                    body = c.getString(R.string.projects_cloud_mod_ai, name, category);
                } else if ("warn".equals(step)) {
                    body = c.getString(R.string.projects_cloud_mod_warn, name, category);
                } else {
                    return null;
                }
                return new String[]{title, body};
            }
            // causeText handles a missing cause, so this notice always has a body.
            case "stopped":
                return new String[]{title,
                        c.getString(R.string.projects_cloud_notice_stopped, name, causeText(c, n.get("cause")))};
            case "message": {
                // A count of 1 or less uses the single-message sentence. Larger counts use the
                // plural resource, with the name and the count as its arguments.
                int count = (int) n.number("count", 1);
                String body = count > 1
                        ? c.getResources().getQuantityString(R.plurals.projects_cloud_notice_messages, count, name, count)
                        : c.getString(R.string.projects_cloud_notice_message, name);
                return new String[]{titlePlus, body};
            }
            // "handoff" and "confirm_item" have their own bodies. Every other approval kind is
            // shown as a deal line, and its title carries the account name.
            case "approval": {
                String kind = n.get("approvalKind");
                if ("handoff".equals(kind)) {
                    return new String[]{titlePlus, c.getString(R.string.projects_notice_handoff, name)};
                }
                if ("confirm_item".equals(kind)) {
                    return new String[]{titlePlus,
                            c.getString(R.string.projects_notice_first_sight, name, item)};
                }
                // ödeme eşyaysa adet ve eşya adı, değilse para tutarı.
                String trade = itemPay
                        ? qtyItem(c, priceN, noticeItem(c, prefs, n.get("acct"), payRaw, lang))
                        : money(c, priceN);
                // When the payment is an item, the price number is used as that item's quantity.
                // For example, a price of 3 with an item payment reads as three of that item
                // rather than as an amount of money.
                return new String[]{c.getString(R.string.projects_cloud_notice_approval, name),
                        c.getString(R.string.projects_cloud_notice_deal_line, goods(c, qtyN, item), trade)};
            }
            case "deal_done":
                // Only the side "sell" gives the sold text. Any other side, or none, gives the
                // bought text. The price is put in the dative case for Turkish.
                return new String[]{titlePlus,
                        c.getString("sell".equals(n.get("side"))
                                ? R.string.projects_cloud_notice_sold
                                : R.string.projects_cloud_notice_bought, name, goods(c, qtyN, item),
                                moneyDative(c, priceN))};
            case "paused": {
                // "service" and "outage" have their own texts. Any other reason, or a missing one,
                // is worded as a pause by staff.
                String reason = n.get("reason");
                if ("service".equals(reason)) {
                    return new String[]{titlePlus, c.getString(R.string.projects_cloud_notice_paused_service)};
                }
                if ("outage".equals(reason)) {
                    return new String[]{titlePlus,
                            c.getString(R.string.projects_cloud_notice_paused_outage, name)};
                }
                return new String[]{titlePlus, c.getString(R.string.projects_cloud_notice_paused_staff, name)};
            }
            case "deal_failed":
                return new String[]{titlePlus, c.getString(R.string.projects_cloud_notice_deal_failed, name, item)};
            case "quota":
                // "80" and "bought" have fixed texts. "gift" shows when the gift ends, and any
                // other value means the quota is full. A gift with no positive expiry time reads
                // as ending today. A full quota with no positive reset time uses the plain text
                // instead of a time.
                String which = n.get("which");
                return "80".equals(which)
                        ? new String[]{titlePlus, c.getString(R.string.projects_cloud_notice_quota_80, name)}
                        : "bought".equals(which)
                        ? new String[]{titlePlus,
                        c.getString(R.string.projects_credits_notice_bought, name)}
                        : "gift".equals(which)
                        ? new String[]{titlePlus,
                        c.getString(R.string.projects_cloud_notice_gift_ending,
                                n.number("expires", 0) > 0
                                        ? relativeDay(c, n.number("expires", 0), now)
                                        : c.getString(R.string.projects_cloud_today))}
                        : new String[]{titlePlus,
                        n.number("resetAt", 0) > 0
                                ? c.getString(R.string.projects_cloud_notice_quota_full,
                                at(c, n.number("resetAt", 0), now))
                                : c.getString(R.string.projects_cloud_notice_quota_full_plain)};
            case "expired":
                return new String[]{title, c.getString(R.string.projects_cloud_notice_expired, name)};
            case "renewal": {
                // The day count is raised to at least 1, so a missing or zero value still reads as
                // one day. For example, 0 becomes 1.
                int days = (int) Math.max(1, n.number("days", 1));
                return new String[]{title,
                        c.getResources().getQuantityString(R.plurals.projects_cloud_notice_renewal, days, name, days)};
            }
            case "found":
                return new String[]{titlePlus,
                        c.getString(R.string.projects_cloud_notice_found, name, item, money(c, priceN))};
            case "weekly": {
                // The count of deals defaults to 0 and also chooses the plural form, so zero deals
                // still produce a sentence.
                int n2 = (int) n.number("deals", 0);
                return new String[]{titlePlus,
                        c.getResources().getQuantityString(R.plurals.projects_cloud_notice_weekly, n2, name, n2)};
            }
            case "incident":
                return new String[]{titlePlus,
                        c.getString(R.string.projects_cloud_notice_incident, name)};
            case "summary":
                // The message and deal counts default to 0 and are cast to int for the format
                // arguments.
                return new String[]{titlePlus,
                        c.getString(R.string.projects_cloud_notice_summary, name,
                                (int) n.number("pms", 0), (int) n.number("deals", 0))};
            case "night":
                // The night digest uses its own title rather than the cloud or plus title, and
                // nightText builds its body.
                return new String[]{c.getString(R.string.projects_cloud_notice_night),
                        nightText(c, n)};
            default:
                return null;
        }
    }

    // gece özetini olay türü başına çoğul metinlerle birleştirir; bilinmeyen
    // türler tek bir "diğer" satırında toplanır.
    private static String nightText(Context c, CloudNotice n) {
        // The parts follow the iteration order of n.counts(), joined by ", ". Counts for unknown
        // keys are added together and appended last as a single "other" part. For example, message
        // 3, then unknown keys with 2 and 1, gives the messages text and then "other" with 3.
        // Empty counts give "".
        StringBuilder out = new StringBuilder();
        int other = 0;

        for (Map.Entry<String, Integer> entry : n.counts().entrySet()) {
            int count = entry.getValue();
            String text;
            switch (entry.getKey()) {
                case "message":
                    text = c.getResources().getQuantityString(R.plurals.projects_cloud_night_messages, count, count);
                    break;
                case "deal_done":
                    text = c.getResources().getQuantityString(R.plurals.projects_cloud_night_deals, count, count);
                    break;
                case "stopped":
                    text = c.getResources().getQuantityString(R.plurals.projects_cloud_night_stopped, count, count);
                    break;
                case "found":
                    text = c.getResources().getQuantityString(R.plurals.projects_cloud_night_found, count, count);
                    break;
                default:
                    other += count;
                    continue;
            }
            if (out.length() > 0) {
                out.append(", ");
            }
            out.append(text);
        }
        if (other > 0) {
            if (out.length() > 0) {
                out.append(", ");
            }
            out.append(c.getResources().getQuantityString(R.plurals.projects_cloud_night_other, other, other));
        }
        return out.toString();
    }

    /** 1..7 gün numaralarını gün adlarıyla boşlukla birleştirir. */
    public static String days(Context c, List<Integer> days) {
        StringBuilder out = new StringBuilder();
        // The array is indexed by day number minus one, so day 1 uses ids[0].
        int[] ids = {R.string.projects_plus_day_1, R.string.projects_plus_day_2, R.string.projects_plus_day_3,
                R.string.projects_plus_day_4, R.string.projects_plus_day_5, R.string.projects_plus_day_6,
                R.string.projects_plus_day_7};
        // The loop walks 1 to 7 instead of the list, so the output is always in week order and
        // each day appears at most once. For example, [3, 1, 3] gives day 1 then day 3. Numbers
        // outside 1 to 7 are ignored.
        for (int i = 1; i <= 7; i++) {
            if (days.contains(i)) {
                if (out.length() > 0) {
                    out.append(' ');
                }
                out.append(c.getString(ids[i - 1]));
            }
        }
        return out.toString();
    }
}
