package gg.melnonix.mobile.afk.ui;

import gg.melnonix.mobile.afk.api.AfkReason;
import gg.melnonix.mobile.afk.api.AfkState;
import gg.melnonix.mobile.afk.api.AfkStatus;

/**
 * PURE MODEL OF HOW AN AFK BOT IS PRESENTED — NO ANDROID, NO UI,
 * NO CLOCK OF ITS OWN. every decision that the AFK screens render
 * (which colour, which glyph, which button, when ticking has to
 * stop) lives here; callers pass the current time in.
 *
 * OVERVIEW:
 * * [#span]: a past moment as at most two calendar units:
 * seconds below a minute, minutes below an hour, then hours or
 * days. never a third unit.
 *
 * * [#nextChange]: how long until the rendered text changes, so
 * the screen can schedule one tick for exactly that long.
 */
public final class AfkLook {

    /**
     * Every method here is static and takes the current time as a parameter, so the same inputs
     * always give the same result.
     */
    private AfkLook() {}

    /** Which accent colour a bot's status takes. */
    public enum Tone {
        /** in game. */
        OK,
        /** nothing to report. */
        MUTED,
        /** waiting, no network, or stopped for a reason other than a refusal. */
        WARN,
        /** stopped by a refusal. */
        ERROR
    }

    /** Which station glyph a bot's row shows. */
    public enum Signal {
        /** in game. */
        ONLINE,
        /** any other state, e.g. waiting. */
        PENDING,
        /** no network, or stopped without a refusal. */
        IDLE,
        /** stopped by a refusal. */
        OFFLINE
    }

    /** Which action a row's button offers. */
    public enum Action {
        /** connect the bot. */
        CONNECT,
        /** stop the running bot. */
        STOP,
        /** fix the password first. */
        FIX_PASSWORD,
        /** fix the login settings first. */
        FIX_LOGIN
    }

    /** The unit a span is counted in. */
    public enum Unit { SECOND, MINUTE, HOUR, DAY }

    /**
     * Accent for a bot, reason included: stopped without a reason
     * is muted, stopped by a refusal is red, any other stop reason
     * is amber.
     */
    public static Tone tone(AfkStatus s) {
        switch (s.state) {
            case IN_GAME:    return Tone.OK;
            case WAITING:
            case NO_NETWORK: return Tone.WARN;
            case STOPPED:
                if (s.reason == null) return Tone.MUTED;
                // Only a refusal turns red; a stop for any other reason is amber, and a stop with
                // no reason is muted.
                return s.reason.kind == AfkReason.Kind.REFUSAL ? Tone.ERROR : Tone.WARN;
            default:         return Tone.MUTED;
        }
    }

    /**
     * The glyph for a bot. a refusal gets its own glyph instead of
     * looking like any other stop.
     */
    public static Signal signal(AfkStatus s) {
        switch (s.state) {
            case IN_GAME:    return Signal.ONLINE;
            case NO_NETWORK: return Signal.IDLE;
            // A refusal gets its own glyph. A non-refusal stop shares IDLE with NO_NETWORK, even
            // though tone() gives them different colours.
            case STOPPED:    return refused(s) ? Signal.OFFLINE : Signal.IDLE;
            default:         return Signal.PENDING;
        }
    }

    /** True when the bot was stopped by a refusal. */
    public static boolean refused(AfkStatus s) {
        return s.state == AfkState.STOPPED
                && s.reason != null
                && s.reason.kind == AfkReason.Kind.REFUSAL;
    }

    /**
     * True when the bot is stopped and its reason is one that
     * stops it.
     */
    public static boolean stoppedBecause(AfkStatus s) {
        return s.state == AfkState.STOPPED && s.reason != null && s.reason.stops();
    }

    /**
     * The button a row offers.
     */
    public static Action action(AfkStatus s) {
        // The running check comes first, so a running bot always offers STOP, even if it still
        // carries an old WRONG_PASSWORD or LOGIN_TIMEOUT reason.
        if (s.state.running()) return Action.STOP;
        if (s.reason == AfkReason.WRONG_PASSWORD) return Action.FIX_PASSWORD;
        if (s.reason == AfkReason.LOGIN_TIMEOUT)  return Action.FIX_LOGIN;
        return Action.CONNECT;
    }

    /**
     * Whether a bulk "connect" counts this bot: it is not running
     * and was not stopped by a refusal.
     */
    public static boolean bulkConnects(AfkStatus s) {
        return !s.state.running() && !refused(s);
    }

    /**
     * Milliseconds the bot has been in game, or -1 when it
     * isn't. non-positive marks mean "not timing".
     */
    public static long uptime(AfkStatus s, long now) {
        // Returns -1 rather than 0, so a bot that entered the game 0 ms ago is still told apart
        // from one that is not being timed.
        if (s.state != AfkState.IN_GAME || s.inGameSince <= 0L) return -1L;
        // If now reads earlier than the mark, this clamps to 0 instead of going negative.
        return Math.max(0L, now - s.inGameSince);
    }

    /**
     * Decompose [millis] into at most two units. Output is a tiny
     * tuple of (value, Unit ordinal) pairs the caller turns into
     * a string.
     *
     * Shape per threshold:
     * - < 60 s    -> [N, SECOND]
     * - < 60 min  -> [N, MINUTE]
     * - < 24 h    -> [hours, HOUR, minutes, MINUTE] or [hours, HOUR]
     * - else      -> [days, DAY, hours, HOUR] or [days, DAY]
     */
    public static int[] span(long millis) {
        // Sub-second parts are cut off. Negative input clamps to 0, so -1500 gives [0, SECOND].
        long totalSeconds = Math.max(0L, millis / 1000L);
        if (totalSeconds < 60L) {
            return new int[] { (int) totalSeconds, Unit.SECOND.ordinal() };
        }
        long totalMinutes = totalSeconds / 60L;
        if (totalMinutes < 60L) {
            return new int[] { (int) totalMinutes, Unit.MINUTE.ordinal() };
        }
        long totalHours = totalMinutes / 60L;
        if (totalHours < 24L) {
            // 90 min gives [1, HOUR, 30, MINUTE]; 120 min gives [2, HOUR].
            int remMin = (int) (totalMinutes % 60L);
            return remMin == 0
                    ? new int[] { (int) totalHours, Unit.HOUR.ordinal() }
                    : new int[] { (int) totalHours, Unit.HOUR.ordinal(), remMin, Unit.MINUTE.ordinal() };
        }
        long totalDays = totalHours / 24L;
        // Minutes are dropped once the span reaches days. 25 h 59 min gives [1, DAY, 1 HOUR], and
        // 48 h gives [2, DAY].
        int remHours = (int) (totalHours % 24L);
        return remHours == 0
                ? new int[] { (int) totalDays, Unit.DAY.ordinal() }
                : new int[] { (int) totalDays, Unit.DAY.ordinal(), remHours, Unit.HOUR.ordinal() };
    }

    /**
     * Milliseconds until the next visible change, or 0 when no
     * tick is needed.
     *
     * - IN_GAME: time to the next whole second while under a
     *   minute of uptime, to the next whole minute after that;
     *   0 when not timing.
     * - WAITING with a future attempt: time to the next whole
     *   second of the countdown within the last minute, otherwise
     *   to the next whole minute; never below 50 ms.
     * - WAITING without a future attempt: 1 s.
     * - anything else: 0.
     */
    public static long nextChange(AfkStatus s, long now) {
        if (s.state == AfkState.IN_GAME) {
            long up = uptime(s, now);
            if (up < 0L) return 0L;
            // For example, 12_300 ms of uptime waits 700 ms, when the display turns to 13 s.
            if (up < 60_000L) return 1_000L - up % 1_000L;
            // For example, 90_000 ms of uptime waits 30_000 ms, when the display turns to 2 min.
            return 60_000L - up % 60_000L;
        }
        if (s.state == AfkState.WAITING && s.nextAttemptAt > now) {
            long until = s.nextAttemptAt - now;
            // An attempt exactly 60 s away already counts down in seconds.
            if (until <= 60_000L) {
                long step = until % 1_000L;
                // A remainder of 0 means a whole second, not "no tick", so 3_000 ms left waits
                // 1_000 ms. Tiny remainders are raised to 50 ms.
                return Math.max(50L, step == 0L ? 1_000L : step);
            }
            long step = until % 60_000L;
            // For example, 150_000 ms left waits 30_000 ms; 120_000 ms left waits a full 60_000
            // ms.
            return Math.max(50L, step == 0L ? 60_000L : step);
        }
        // This covers an attempt that is due or overdue, where nextAttemptAt <= now; it keeps
        // ticking every second until the state changes.
        if (s.state == AfkState.WAITING) return 1_000L;
        return 0L;
    }
}
