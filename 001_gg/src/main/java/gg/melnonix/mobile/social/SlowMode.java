package gg.melnonix.mobile.social;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * A crew's slow mode as the client sees it: the wait a player owes before the next send, read
 * off the entries in {@link ChatBook}.
 */
public final class SlowMode {

    /** The slow-mode steps offered, in seconds. */
    public static final int[] STEPS = {0, 5, 10, 30};

    /**
     * Margin added when projecting a hub stamp onto the phone clock.
     */
    public static final long CLOCK_MARGIN_MS = 1_000;

    private SlowMode() {}

    /**
     * The slow-mode seconds in {@code sheets}, or 0 when absent, not a number, or outside (0, 3600].
     */
    static int read(JsonObject sheets) {
        // A string such as "5" is not a number and reads as 0.
        if (sheets == null || !sheets.has("slow") || !sheets.get("slow").isJsonPrimitive()
                || !sheets.get("slow").getAsJsonPrimitive().isNumber()) return 0;
        final double seconds = sheets.get("slow").getAsDouble();
        // The negated form also rejects NaN. Rounding happens after the range check, so 0.4
        // returns 0 and 2.5 returns 3.
        if (!(seconds > 0 && seconds <= 3600)) return 0;
        return (int) Math.round(seconds);
    }

    /**
     * The slow-mode seconds THIS player owes - 0 when slow mode is off, nobody is signed in, the
     * player is not a member, or is a founder or moderator.
     *
     * @param team the team that owns the channel, or null.
     */
    public static int forPlayer(SocialModel.Team team, String signedInId) {
        // team.slow is used as given; it is not matched against STEPS.
        if (team == null || signedInId == null || team.slow <= 0) return 0;
        final SocialModel.Member me = team.member(signedInId);
        return me == null || me.founder || me.moderator ? 0 : team.slow;
    }

    /** {@code seconds} when it is one of the offered steps, 0 otherwise. */
    public static int step(int seconds) {
        // Zero is both an offered step (off) and the answer for an unknown value.
        for (int candidate : STEPS) if (candidate == seconds) return candidate;
        return 0;
    }

    /** The index of {@code seconds} in {@link #STEPS}; 0 when it is none of them. */
    public static int index(int seconds) {
        // Index 0 stands both for off and for an unknown value.
        for (int i = 0; i < STEPS.length; i++) if (STEPS[i] == seconds) return i;
        return 0;
    }

    /**
     * The phone-clock instant before which {@code signedInId} may not send - 0 when nothing is owed.
     * Failed outbox entries count for nothing.
     *
     * @param offset   the hub-to-phone clock offset.
     * @param pivot    the pivot hub id, or 0 for none.
     * @param pivotAt  the pivot's phone instant.
     * @param lastSent a known last send instant, or 0 for none.
     * @param now      the current phone instant.
     */
    public static long until(List<ChatBook.Entry> entries, String signedInId,
                             int slowSeconds, long offset, long pivot, long pivotAt,
                             long lastSent, long now) {
        if (slowSeconds <= 0 || signedInId == null) return 0;
        // Capping at now keeps a future record from pushing the deadline past now plus the wait.
        // MIN_VALUE marks "no send known yet".
        long latest = lastSent > 0 ? Math.min(lastSent, now) : Long.MIN_VALUE;
        for (ChatBook.Entry entry : entries) {
            final long instant;
            if (entry.outbox != null) {
                if (entry.outbox.state == ChatBook.Outbox.State.FAILED) continue;
                final long notBefore = entry.outbox.notBefore;
                if (notBefore == Long.MAX_VALUE) {
                    // No known deadline: the creation time, capped at now.
                    instant = Math.min(entry.outbox.createdAt, now);
                } else {
                    // With a known deadline, the send counts as no earlier than now, so a pending
                    // send always restarts the full wait.
                    instant = Math.max(Math.max(entry.outbox.createdAt, notBefore), now);
                }
            } else if (entry.message != null) {
                if (!signedInId.equals(entry.message.from)) continue;
                instant = hubToPhone(entry.message.id, offset, pivot, pivotAt, now);
            } else {
                // A deleted message of ours still counts.
                if (entry.tombstone == null || !signedInId.equals(entry.tombstone.from)) continue;
                instant = hubToPhone(entry.tombstone.id, offset, pivot, pivotAt, now);
            }
            if (instant > latest) latest = instant;
        }
        // For example, a latest send at 10_000 with 30 seconds gives 40_000. The 1000L keeps the
        // multiply in long.
        return latest == Long.MIN_VALUE ? 0 : latest + slowSeconds * 1000L;
    }

    /**
     * For example, hub id 50_000, offset 2_000 and the 1_000 margin give 49_000, lowered to now if
     * that is earlier.
     */
    private static long hubToPhone(long hubId, long offset, long pivot, long pivotAt, long now) {
        // The hub stamp less the offset plus the margin, capped at now; the pivot id is further
        // capped at its own recorded phone instant.
        final long projected = Math.min(hubId - offset + CLOCK_MARGIN_MS, now);
        return pivot != 0 && hubId == pivot ? Math.min(pivotAt, projected) : projected;
    }

    /** Whole seconds left until {@code until}, rounded up; 0 once reached. */
    public static int left(long until, long now) {
        // Rounding is up, so 1_001 ms left shows 2 seconds. The result is clamped to int range.
        return until <= now ? 0 : (int) Math.min(Integer.MAX_VALUE, (until - now + 999) / 1000);
    }

    /**
     * How long to sleep before the meter's next paint: the sub-second remainder of the time left,
     * or a full second when it divides evenly.
     *
     * @return millis to sleep, or -1 when the meter is spent.
     */
    public static long nextTick(long until, long now) {
        final long phase = until - now;
        if (phase <= 0) return -1;
        final long rem = phase % 1000;
        // For example, with 2_300 ms left this sleeps 300, then 1_000 at each whole second, so
        // each paint lands as the shown count changes.
        return rem == 0 ? 1000 : rem;
    }
}
