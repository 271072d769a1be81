package gg.melnonix.mobile.voice;

/**
 * The typed outcome of asking to speak — join / transfer / create. Every
 * refusal code from the host lands in exactly one reason here, so the caller
 * can turn it into the right sentence in the user's language.
 *
 * <p>No {@code android.*} imports. Codes this client doesn't know degrade to
 * {@link Refusal#FAILED} in {@link #fromCode}.
 */
public final class VoiceAnswer
{
    /** Why the request was refused. FAILED covers unknown codes. */
    public enum Refusal
    {
        /** voice is off for the caller: {@code voice_off},
         *  {@code account_restricted} or {@code unauthorized}. */
        OFF,
        /** the friend could not be found ({@code friend_not_found}). */
        UNREACHABLE,
        /** rate limit hit. */
        RATE_LIMITED,
        /** account admission limit reached. */
        ACCOUNT_LIMITED,
        /** the caller's account is muted. */
        STAFF_MUTED,
        /** room is full. */
        ROOM_FULL,
        /** too many voice rooms. */
        ROOMS_FULL,
        /** room not found, closed, or the ticket is invalid. */
        ROOM_GONE,
        /** removed from the room. */
        KICKED,
        /** not a member of the team, or the team wasn't found. */
        NOT_MEMBER,
        /** not allowed. */
        NOT_ALLOWED,
        /** target not found. */
        NOT_FOUND,
        /** the request contained an invalid name. */
        INVALID_NAME,
        /** the name was rejected. */
        NAME_REJECTED,
        /** any code we don't recognize. */
        FAILED,
        /** the room was not empty ({@code room_not_empty}). */
        NOTHING
    }

    /** Shared success instance. */
    public static final VoiceAnswer OK = new VoiceAnswer(null, null, null);

    /** null = OK. */
    public final Refusal refused;
    /** Relative retry delay in ms, or null. */
    public final Long retryAfter;
    /** Absolute retry time in ms, or null. */
    public final Long until;

    public VoiceAnswer(final Refusal refused, final Long retryAfter, final Long until)
    {
        this.refused = refused;
        this.retryAfter = retryAfter;
        this.until = until;
    }

    public static VoiceAnswer refused(final Refusal reason)
    {
        return new VoiceAnswer(reason, null, null);
    }

    public boolean ok()
    {
        return refused == null;
    }

    /**
     * Map a wire error code to a refusal. A null or unknown code maps to
     * {@link Refusal#FAILED}.
     */
    public static VoiceAnswer fromCode(final String code, final Long retryAfter, final Long until)
    {
        final Refusal reason;
        switch (code == null ? "" : code) {
            case "voice_off":
            case "unauthorized":
            case "account_restricted":
                reason = Refusal.OFF;
                break;
            case "voice_muted":      reason = Refusal.STAFF_MUTED; break;
            case "rate_limited":     reason = Refusal.RATE_LIMITED; break;
            case "account_limited":  reason = Refusal.ACCOUNT_LIMITED; break;
            case "room_full":        reason = Refusal.ROOM_FULL; break;
            case "voice_rooms_full": reason = Refusal.ROOMS_FULL; break;
            case "voice_kicked":     reason = Refusal.KICKED; break;
            case "room_not_found":
            case "room_closed":
            case "invalid_ticket":   reason = Refusal.ROOM_GONE; break;
            case "not_member":
            case "team_not_found":   reason = Refusal.NOT_MEMBER; break;
            case "not_allowed":      reason = Refusal.NOT_ALLOWED; break;
            case "not_found":        reason = Refusal.NOT_FOUND; break;
            case "friend_not_found": reason = Refusal.UNREACHABLE; break;
            case "invalid_name":     reason = Refusal.INVALID_NAME; break;
            case "name_rejected":    reason = Refusal.NAME_REJECTED; break;
            case "room_not_empty":   reason = Refusal.NOTHING; break;
            default:                 reason = Refusal.FAILED; break;
        }
        return new VoiceAnswer(reason, retryAfter, until);
    }

    @Override public boolean equals(final Object o)
    {
        if (!(o instanceof VoiceAnswer)) return false;
        final VoiceAnswer a = (VoiceAnswer)o;
        return refused == a.refused && eq(retryAfter, a.retryAfter) && eq(until, a.until);
    }

    private static boolean eq(final Object x, final Object y)
    {
        return x == null ? y == null : x.equals(y);
    }

    @Override public int hashCode()
    {
        return refused == null ? 0 : refused.hashCode();
    }

    @Override public String toString()
    {
        return refused == null ? "ok" : refused.name();
    }
}
