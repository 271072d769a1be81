package gg.melnonix.mobile.cloud;

import java.util.List;

/**
 * What an account is doing, said once for every screen: the state sentence's key, its tone and
 * glyph, the settings hint, the main verb, the time left and when the words next change.
 *
 * <p>The order decides: a suspension, then expiry, then the service's hold, then the live state.
 * Every method is static and takes the time as a parameter, so the same account and time always
 * give the same answer. Account times are epoch seconds; {@code nowMs} is milliseconds.
 */
public final class CloudStatus {

    private CloudStatus() {
    }

    public enum State {
        RUNNING, RUNNING_NOW, CONNECTING, WAITING, WAITING_IN, QUEUED, QUEUED_FULL, STOPPED,
        STOPPED_BECAUSE, INVALID_COMMAND, EXPIRED, SUSPENDED, RESTRICTED, NO_HOST, PAUSED, OFF,
        SERVER_BLOCKED, SERVER_BLOCKED_BECAUSE, UNKNOWN
    }

    /** What the user can change in settings (or elsewhere) to get going again. */
    public enum Hint {
        WRONG_PASSWORD, LOGGED_IN_ELSEWHERE, ALREADY_CONNECTED, UNSUPPORTED_VERSION, LOGIN_TIMEOUT,
        SECRET_UNREADABLE, FORBIDDEN_TARGET, SERVER_BLOCKED, PREMIUM_ONLY, NOT_WHITELISTED, NO_HOST,
        CRASH_LOOP, INVALID_COMMAND, INVALID_COMMAND_ROW, INVALID_REPLY_ROW, UNREADABLE_COMMAND_ROW,
        UNREADABLE_REPLY_ROW
    }

    /** OK in game; WARN waiting or stopped for a reason; ERROR refused or blocked; MUTED the rest. */
    public enum Tone { OK, WARN, ERROR, MUTED }

    public enum Signal { IDLE, PENDING, ONLINE, OFFLINE }

    /** The main button of an account: start it, stop it, renew it, or none. */
    public enum Primary { START, STOP, RENEW, NONE }

    /** The rest of the paid time; GRACE counts the grace days of an expired account. */
    public static final class TimeLeft {
        public enum Unit { DAYS, HOURS, MINUTES, GRACE }

        public final long count;
        public final Unit unit;

        TimeLeft(long count, Unit unit) {
            this.count = count;
            this.unit = unit;
        }
    }

    /** One account's status as of a moment. */
    public static final class Line {
        public State state = State.UNKNOWN;
        /** Seconds in game (RUNNING). */
        public long uptime;
        /** Seconds to the next attempt (WAITING_IN). */
        public long seconds;
        public String cause;
        public String blockedReason;
        public Hint hint;
        /** 1-based row number for the *_ROW hints. */
        public int hintRow;
        public Tone tone = Tone.MUTED;
        public Signal signal = Signal.IDLE;
        /** Milliseconds until the words change; 0 or less when they won't by themselves. */
        public long nextChangeMs;
    }

    /** In game right now. */
    public static boolean inGame(CloudModel.Account account) {
        return !account.expired && "online".equals(account.live.state);
    }

    public static Line of(CloudModel.Account account, long nowMs, String lang) {
        Line line = new Line();
        long now = nowMs / 1000;
        CloudModel.Hold hold = account.hold;
        CloudModel.Live live = account.live;
        if (account.moderation != null && "suspend".equals(account.moderation.step)
                && !"overturned".equals(account.moderation.appealState)) {
            set(line, State.SUSPENDED, Tone.ERROR, Signal.OFFLINE);
        } else if (account.expired) {
            set(line, State.EXPIRED, Tone.ERROR, Signal.OFFLINE);
        } else if (hold != null && !hold.kind.isEmpty()) {
            held(account, hold, lang, line);
        } else if (account.host == null && "run".equals(account.desired)) {
            set(line, State.NO_HOST, Tone.WARN, Signal.OFFLINE);
            line.hint = Hint.NO_HOST;
        } else {
            live(account, live, now, nowMs, line);
        }
        line.nextChangeMs = next(line, account, nowMs);
        return line;
    }

    private static void held(CloudModel.Account account, CloudModel.Hold hold, String lang, Line line) {
        switch (hold.kind) {
            case "restricted":
                set(line, State.RESTRICTED, Tone.WARN, Signal.OFFLINE);
                break;
            case "paused":
                set(line, State.PAUSED, Tone.WARN, Signal.IDLE);
                break;
            case "off":
                set(line, State.OFF, Tone.MUTED, Signal.IDLE);
                break;
            case "noHost":
                set(line, State.NO_HOST, Tone.WARN, Signal.OFFLINE);
                line.hint = Hint.NO_HOST;
                break;
            case "server":
                String reason = hold.blockedReason != null ? hold.blockedReason.in(lang) : hold.reason;
                boolean said = reason != null && !reason.isEmpty();
                set(line, said ? State.SERVER_BLOCKED_BECAUSE : State.SERVER_BLOCKED, Tone.ERROR, Signal.OFFLINE);
                line.blockedReason = said ? reason : null;
                line.hint = Hint.SERVER_BLOCKED;
                break;
            default:
                // "cause" and any kind this build doesn't know: stopped for the cause given.
                line.cause = hold.cause != null ? hold.cause : hold.reason;
                set(line, "invalidCommand".equals(line.cause) ? State.INVALID_COMMAND : State.STOPPED_BECAUSE,
                        Tone.ERROR, Signal.OFFLINE);
                hint(account, line.cause, hold.row, line);
        }
    }

    private static void live(CloudModel.Account account, CloudModel.Live live, long now, long nowMs, Line line) {
        switch (live.state) {
            case "online":
                long up = live.since == null ? -1 : Math.max(0, now - live.since);
                set(line, up >= 60 ? State.RUNNING : State.RUNNING_NOW, Tone.OK, Signal.ONLINE);
                line.uptime = Math.max(0, up);
                break;
            case "connecting":
                set(line, State.CONNECTING, Tone.MUTED, Signal.PENDING);
                break;
            case "waiting":
                boolean timed = live.retryAt != null && live.retryAt * 1000 > nowMs;
                set(line, timed ? State.WAITING_IN : State.WAITING, Tone.WARN, Signal.PENDING);
                // Rounded up, so "in 1 s" shows until the attempt is due.
                line.seconds = timed ? (live.retryAt * 1000 - nowMs + 999) / 1000 : 0;
                line.cause = live.reason;
                hint(account, live.reason, null, line);
                break;
            case "queued":
                set(line, "full".equals(live.reason) ? State.QUEUED_FULL : State.QUEUED, Tone.MUTED, Signal.PENDING);
                break;
            case "stopped":
                if (live.reason != null && !live.reason.isEmpty() && !"user".equals(live.reason)) {
                    line.cause = live.reason;
                    set(line, "invalidCommand".equals(live.reason) ? State.INVALID_COMMAND : State.STOPPED_BECAUSE,
                            Tone.WARN, Signal.IDLE);
                    hint(account, live.reason, null, line);
                } else {
                    set(line, State.STOPPED, Tone.MUTED, Signal.IDLE);
                }
                break;
            default:
                set(line, State.UNKNOWN, Tone.MUTED, Signal.IDLE);
        }
    }

    private static void set(Line line, State state, Tone tone, Signal signal) {
        line.state = state;
        line.tone = tone;
        line.signal = signal;
    }

    /** The hint for a cause code; a row id points invalid or unreadable rows at their number. */
    private static void hint(CloudModel.Account account, String cause, String row, Line line) {
        if (cause == null) return;
        switch (cause) {
            case "wrongPassword": line.hint = Hint.WRONG_PASSWORD; break;
            case "loggedInElsewhere": line.hint = Hint.LOGGED_IN_ELSEWHERE; break;
            case "alreadyConnected": line.hint = Hint.ALREADY_CONNECTED; break;
            case "unsupportedVersion": line.hint = Hint.UNSUPPORTED_VERSION; break;
            case "loginTimeout": line.hint = Hint.LOGIN_TIMEOUT; break;
            case "forbiddenTarget": line.hint = Hint.FORBIDDEN_TARGET; break;
            case "serverBlocked": line.hint = Hint.SERVER_BLOCKED; break;
            case "premiumOnly": line.hint = Hint.PREMIUM_ONLY; break;
            case "notWhitelisted": line.hint = Hint.NOT_WHITELISTED; break;
            case "noHost": line.hint = Hint.NO_HOST; break;
            case "crashLoop": line.hint = Hint.CRASH_LOOP; break;
            case "invalidCommand":
            case "secretUnreadable":
                boolean invalid = "invalidCommand".equals(cause);
                int command = index(account.config.commands, row, true);
                int rule = index(account.config.rules, row, false);
                if (command > 0) {
                    line.hint = invalid ? Hint.INVALID_COMMAND_ROW : Hint.UNREADABLE_COMMAND_ROW;
                    line.hintRow = command;
                } else if (rule > 0) {
                    line.hint = invalid ? Hint.INVALID_REPLY_ROW : Hint.UNREADABLE_REPLY_ROW;
                    line.hintRow = rule;
                } else {
                    line.hint = invalid ? Hint.INVALID_COMMAND : Hint.SECRET_UNREADABLE;
                }
                break;
            default:
                break;
        }
    }

    private static int index(List<?> rows, String id, boolean commands) {
        if (id == null) return 0;
        for (int i = 0; i < rows.size(); i++) {
            Object row = rows.get(i);
            String rowId = commands ? ((CloudModel.CommandView) row).id : ((CloudModel.RuleView) row).id;
            if (id.equals(rowId)) return i + 1;
        }
        return 0;
    }

    /** Hints the settings screen can fix (a password, a version, a server, a row). */
    public static boolean fixInSettings(Hint hint) {
        if (hint == null) return false;
        switch (hint) {
            case WRONG_PASSWORD:
            case UNSUPPORTED_VERSION:
            case SECRET_UNREADABLE:
            case FORBIDDEN_TARGET:
            case SERVER_BLOCKED:
            case INVALID_COMMAND:
            case INVALID_COMMAND_ROW:
            case INVALID_REPLY_ROW:
            case UNREADABLE_COMMAND_ROW:
            case UNREADABLE_REPLY_ROW:
                return true;
            default:
                return false;
        }
    }

    public static Primary primary(CloudModel.Account account) {
        if (account.moderation != null && "suspend".equals(account.moderation.step)
                && !"overturned".equals(account.moderation.appealState)) {
            return Primary.NONE;
        }
        if (account.expired) return renewable(account) ? Primary.RENEW : Primary.NONE;
        CloudModel.Hold hold = account.hold;
        if (hold != null && ("restricted".equals(hold.kind) || "paused".equals(hold.kind)
                || "off".equals(hold.kind))) {
            return Primary.NONE;
        }
        // What the user asked for decides: an account meant to run can be stopped, even while it
        // waits or is held for a cause.
        return "run".equals(account.desired) ? Primary.STOP : Primary.START;
    }

    /** The renewal (or, once expired, the reactivation) can be bought now. */
    public static boolean renewable(CloudModel.Account account) {
        return account.renewalOpen || account.expired;
    }

    public static TimeLeft timeLeft(CloudModel.Account account, long nowMs) {
        long now = nowMs / 1000;
        if (account.expired) {
            long grace = Math.max(0, account.graceUntil - now);
            return new TimeLeft((grace + 86399) / 86400, TimeLeft.Unit.GRACE);
        }
        long left = Math.max(0, account.expiresAt - now);
        if (left >= 2 * 86400) return new TimeLeft(left / 86400, TimeLeft.Unit.DAYS);
        if (left >= 3600) return new TimeLeft(left / 3600, TimeLeft.Unit.HOURS);
        return new TimeLeft(left / 60, TimeLeft.Unit.MINUTES);
    }

    /** Expired, or three days or less left. */
    public static boolean timeShort(CloudModel.Account account, long nowMs) {
        return account.expired || account.expiresAt - nowMs / 1000 <= 3 * 86400;
    }

    private static long next(Line line, CloudModel.Account account, long nowMs) {
        long next = 0;
        CloudModel.Live live = account.live;
        if (line.state == State.RUNNING_NOW && live.since != null) {
            next = live.since * 1000 + 60_000 - nowMs;
        } else if (line.state == State.RUNNING) {
            // The uptime shows minutes, so the next whole minute of it.
            next = 60_000 - (nowMs - live.since * 1000) % 60_000;
        } else if (line.state == State.WAITING_IN) {
            long rest = (live.retryAt * 1000 - nowMs) % 1000;
            next = rest == 0 ? 1000 : Math.max(50, rest);
        }
        // Time left under two days counts in hours or minutes: look again each minute.
        if (!account.expired && account.expiresAt > 0 && account.expiresAt - nowMs / 1000 < 2 * 86400) {
            next = next <= 0 ? 60_000 : Math.min(next, 60_000);
        }
        return next;
    }
}
