package gg.melnonix.mobile.afk.api;

import android.content.Context;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.TrGrammar;
import gg.melnonix.mobile.language.LanguageManager;

import java.util.Locale;

/**
 * AFK words in one place: reasons, problems, start results,
 * connection states, send results, durations and past ends.
 */
public final class AfkTexts {
    /**
     * Holds only static methods and is never instantiated.
     */
    private AfkTexts() {
    }

    /**
     * Why a session ended, as something a person reads.
     *
     * @param context
     *            source of localized strings
     * @param reason
     *            why it ended, or null
     * @return the plain-language reason, or an empty string for null
     */
    public static String reason(Context context, AfkReason reason) {
        // A missing reason gives an empty string rather than a generic text, so callers can show
        // the result without checking.
        if (reason == null) {
            return "";
        }
        switch (reason) {
            case KICKED:
                return context.getString(R.string.projects_afk_reason_kicked);
            case LOGIN_REJECTED:
                return context.getString(R.string.projects_afk_reason_login_rejected);
            case CONNECTION_LOST:
                return context.getString(R.string.projects_afk_reason_connection_lost);
            case UNREACHABLE:
                return context.getString(R.string.projects_afk_reason_unreachable);
            case ADDRESS_NOT_FOUND:
                return context.getString(R.string.projects_afk_reason_address_not_found);
            case NO_NETWORK:
                return context.getString(R.string.projects_afk_reason_no_network);
            case WAITING_WIFI:
                return context.getString(R.string.projects_afk_reason_waiting_wifi);
            case ERROR:
                return context.getString(R.string.projects_afk_reason_error);
            case BANNED:
                return context.getString(R.string.projects_afk_reason_banned);
            case NOT_WHITELISTED:
                return context.getString(R.string.projects_afk_reason_not_whitelisted);
            case WRONG_PASSWORD:
                return context.getString(R.string.projects_afk_reason_wrong_password);
            case PREMIUM_ONLY:
                return context.getString(R.string.projects_afk_reason_premium_only);
            case LOGGED_IN_ELSEWHERE:
                return context.getString(R.string.projects_afk_reason_logged_in_elsewhere);
            case ALREADY_CONNECTED:
                return context.getString(R.string.projects_afk_reason_already_connected);
            case LOGIN_TIMEOUT:
                return context.getString(R.string.projects_afk_reason_login_timeout);
            case UNSUPPORTED_VERSION:
                return context.getString(R.string.projects_afk_reason_unsupported_version);
            case BATTERY_LOW:
                return context.getString(R.string.projects_afk_reason_battery_low);
            case TOO_HOT:
                return context.getString(R.string.projects_afk_reason_too_hot);
            case PROCESS_ENDED:
                return context.getString(R.string.projects_afk_reason_process_ended);
            case APP_UPDATED:
                return context.getString(R.string.projects_afk_reason_app_updated);
            // Any constant not listed above, including ones added to AfkReason later, reads as a
            // plain disconnect.
            default:
                return context.getString(R.string.projects_afk_reason_disconnected);
        }
    }

    /**
     * Why saving an account failed.
     *
     * @param context
     *            source of localized strings
     * @param problem
     *            what is wrong
     * @return a plain-language reason
     */
    public static String problem(Context context, AfkProblem problem) {
        // Unlike reason(), there is no null check. Switching on a null enum throws
        // NullPointerException, so callers must pass a problem.
        switch (problem) {
            case NAME_INVALID:
                return context.getString(R.string.projects_afk_problem_name_invalid);
            case NAME_TAKEN:
                return context.getString(R.string.projects_afk_problem_name_taken);
            case ADDRESS_MISSING:
                return context.getString(R.string.projects_afk_problem_address_missing);
            case ADDRESS_INVALID:
                return context.getString(R.string.projects_afk_problem_address_invalid);
            case PORT_INVALID:
                return context.getString(R.string.projects_afk_problem_port_invalid);
            case LOCAL_ADDRESS:
                return context.getString(R.string.projects_afk_problem_local_address);
            case TOO_MANY_COMMANDS:
                return context.getString(R.string.projects_afk_problem_too_many_commands);
            case COMMAND_TOO_LONG:
                return context.getString(R.string.projects_afk_problem_command_too_long);
            case TOO_MANY_ACCOUNTS:
                return context.getString(R.string.projects_afk_problem_too_many_accounts);
            // Any other problem reads as a generic not-saved message.
            default:
                return context.getString(R.string.projects_afk_problem_not_saved);
        }
    }

    /**
     * What happened to a Start press, said as one sentence.
     *
     * @param context
     *            source of localized strings
     * @param result
     *            what happened
     * @return a plain-language result
     */
    public static String start(Context context, AfkStartResult result) {
        // The result must not be null. Results not listed read as not allowed.
        switch (result) {
            case STARTED:
                return context.getString(R.string.projects_afk_start_started);
            case ALREADY_RUNNING:
                return context.getString(R.string.projects_afk_start_already_running);
            case LIMIT_REACHED:
                return context.getString(R.string.projects_afk_start_limit_reached);
            case NOT_AVAILABLE:
                return context.getString(R.string.projects_afk_start_not_available);
            case NO_ACCOUNT:
                return context.getString(R.string.projects_afk_start_no_account);
            default:
                return context.getString(R.string.projects_afk_start_not_allowed);
        }
    }

    /**
     * What happened to a command, said as one sentence.
     *
     * @param context
     *            source of localized strings
     * @param result
     *            what happened
     * @return a plain-language result
     */
    public static String send(Context context, AfkSendResult result) {
        // The result must not be null. Results not listed read as not running.
        switch (result) {
            case SENT:
                return context.getString(R.string.projects_afk_send_sent);
            case EMPTY:
                return context.getString(R.string.projects_afk_send_empty);
            case TOO_LONG:
                return context.getString(R.string.projects_afk_send_too_long);
            case TOO_FAST:
                return context.getString(R.string.projects_afk_send_too_fast);
            case NOT_IN_GAME:
                return context.getString(R.string.projects_afk_send_not_in_game);
            default:
                return context.getString(R.string.projects_afk_send_not_running);
        }
    }

    /**
     * The connection state as a line of text.
     *
     * @param context
     *            source of localized strings
     * @param status
     *            the current status
     * @param now
     *            the current time, so a wait can be counted down
     * @return a plain-language state
     */
    public static String state(Context context, AfkStatus status, long now) {
        // The status must not be null. Its state alone picks which line is shown.
        switch (status.state) {
            case IN_GAME:
                return context.getString(R.string.projects_afk_state_in_game);
            case WAITING:
                // Counts down only while the next attempt still lies ahead. Once it is due or
                // past, the line says reconnecting instead of showing a zero or negative wait.
                if (status.nextAttemptAt > now) {
                    return context.getString(R.string.projects_afk_state_waiting,
                            duration(context, status.nextAttemptAt - now));
                }
                return context.getString(R.string.projects_afk_state_reconnecting);
            case NO_NETWORK:
                // With no stored reason, the NO_NETWORK reason text is used.
                return reason(context, status.reason == null ? AfkReason.NO_NETWORK
                        : status.reason);
            case STOPPED:
                // A stop with a reason shows that reason. Without one, it shows a plain stopped
                // line.
                return status.reason == null
                        ? context.getString(R.string.projects_afk_state_stopped)
                        : reason(context, status.reason);
            default:
                // In any other state, a positive attempt count means a retry, and zero means the
                // first connect.
                return status.attempt > 0
                        ? context.getString(R.string.projects_afk_state_reconnecting)
                        : context.getString(R.string.projects_afk_state_connecting);
        }
    }

    /**
     * A remaining wait as a person reads it.
     *
     * @param context
     *            source of localized strings
     * @param millis
     *            the wait that remains
     * @return seconds under a minute, otherwise rounded-up minutes
     */
    public static String duration(Context context, long millis) {
        // Rounds up to whole seconds, with a floor of one. For example, 1 ms and 1000 ms both give
        // 1, 1001 ms gives 2, and zero or negative gives 1.
        long seconds = Math.max(1L, (millis + 999L) / 1000L);
        // From 60 s on, minutes are rounded up as well. For example, 60 s gives 1, 61 s gives 2,
        // and 150 s gives 3.
        return seconds < 60L
                ? context.getString(R.string.projects_afk_seconds, (int) seconds)
                : context.getString(R.string.projects_afk_minutes,
                        (int) ((seconds + 59L) / 60L));
    }

    /**
     * An hour and minute as an event reads.
     *
     * @param context
     *            source of localized strings
     * @param at
     *            epoch millis
     * @return the clock time
     */
    public static String timeAt(Context context, long at) {
        java.util.Date date = new java.util.Date(at);
        // Turkish always uses a fixed 24-hour HH:mm passed through TrGrammar.locativeTime. Other
        // languages follow the device's 12/24-hour setting.
        if (LanguageManager.isTurkish(context)) {
            return TrGrammar.locativeTime(new java.text.SimpleDateFormat("HH:mm",
                    Locale.ROOT).format(date));
        }
        return android.text.format.DateFormat.getTimeFormat(context).format(date);
    }

    /**
     * A past end in words: when it happened, and why.
     *
     * @param context
     *            source of localized strings
     * @param end
     *            the record the session left
     * @return one sentence, plain words
     */
    public static String end(Context context, gg.melnonix.mobile.afk.api.AfkEnd end) {
        // Formats the clock as timeAt does, but without locativeTime, because AfkWhen.phrase
        // applies that itself for Turkish.
        boolean turkish = LanguageManager.isTurkish(context);
        java.util.Date date = new java.util.Date(end.at);
        String time = turkish
                ? new java.text.SimpleDateFormat("HH:mm", Locale.ROOT).format(date)
                : android.text.format.DateFormat.getTimeFormat(context).format(date);
        // Both clock formatters and the day count use the default zone, so the shown time and the
        // today/yesterday choice agree.
        String when = gg.melnonix.mobile.afk.api.AfkWhen.phrase(turkish, time, end.at,
                System.currentTimeMillis(), java.util.TimeZone.getDefault());
        // Kinds not listed read as an unknown end, still with the when phrase.
        switch (end.kind) {
            case CRASHED:
                return context.getString(R.string.projects_afk_end_crashed, when);
            case CLOSED_BY_PHONE:
                return context.getString(R.string.projects_afk_end_closed_by_phone, when);
            case LOW_MEMORY:
                return context.getString(R.string.projects_afk_end_low_memory, when);
            case APP_UPDATED:
                return context.getString(R.string.projects_afk_end_app_updated, when);
            default:
                return context.getString(R.string.projects_afk_end_unknown, when);
        }
    }
}
