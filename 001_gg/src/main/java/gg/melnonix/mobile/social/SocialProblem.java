/*
 * Wraps a failed social request in a checked exception whose Kind is picked from the server's
 * error code. HTTP failures enter through of(), which reads the body's "error" object and the
 * Retry-After header, then maps the code with kindOf(); socket errors enter through ofSocket(),
 * which maps with socketKind() and also carries "plan". The two maps differ, so the same code can
 * yield different kinds depending on where it arrived. Every constructor funnels into the
 * eight-argument one, which also builds the exception message.
 */
package gg.melnonix.mobile.social;

import com.google.gson.JsonObject;

/** A failed social request, told apart by kind, with the server's details
 *  carried along. */
public final class SocialProblem extends Exception
{
    /**
     * Kinds are never chosen by callers of of() or ofSocket() directly; each comes out of
     * kindOf(), socketKind() or the status checks in of().
     */
    public enum Kind
    {
        /** Couldn't get through at all — offline, or the server faltered. */
        UNAVAILABLE,

        /** No session. */
        SIGNED_OUT,

        /** Something repeated too fast; {@link #retryAfter} carries the wait. */
        RATE_LIMITED,
        NOT_A_CODE,
        /**
         * Reached from both "code_not_found" and "user_not_found" on the HTTP path.
         */
        NO_ONE_WITH_CODE,
        OWN_CODE,
        ALREADY_FRIENDS,
        ALREADY_REQUESTED,
        YOU_BLOCKED,
        LIST_FULL,
        THEIR_LIST_FULL,
        TOO_MANY_REQUESTS,
        THEY_HAVE_TOO_MANY_REQUESTS,
        REQUEST_GONE,
        FRIEND_GONE,
        NOT_A_CREW_CODE,
        NO_CREW_WITH_CODE,
        CREW_INVITE_GONE,
        MEMBER_GONE,
        ALREADY_IN_CREW,
        ALREADY_MEMBER,
        CREW_FULL,
        LEADER_ONLY,
        NOT_PERMITTED,
        HAND_OVER_FIRST,
        BLOCKED_SOMEONE_IN_CREW,
        CREW_INVITES_FULL,
        CREW_NAME,
        CREW_NAME_REJECTED,
        CREW_TAG,
        CREW_MOTTO,
        CREW_MOTTO_REJECTED,
        CREW_TEXT_TODAY,
        CALL_ACTIVE,
        CALL_ENDED,
        NOT_IN_CREW,
        CREW_LIMIT,
        CREWS_CHANGED,
        /**
         * CALL_NEEDS_SERVER and CALL_SERVER_HIDDEN come only from socketKind(); kindOf() has no
         * case for them.
         */
        CALL_NEEDS_SERVER,
        CALL_SERVER_HIDDEN,
        ACCOUNT_LIMITED,

        /** The account is restricted (see {@link #restricted()}). */
        ACCOUNT_RESTRICTED,
        SIGNUPS_CLOSED,
        TEXT_LOCKED,
        TARGET_GONE,
        BLOCKS_FULL,
        /**
         * The chat kinds and MESSAGE_GONE are produced only by socketKind(), so an HTTP body with
         * these codes falls to FAILED or UNAVAILABLE.
         */
        CHAT_OFF,
        CHAT_MUTED,
        CHAT_REJECTED,
        MESSAGE_GONE,
        CHAT_NOT_PERMITTED,
        CHAT_TOO_OLD,
        APPROVAL_REQUIRED,
        JOIN_REQUEST_GONE,
        CREW_REQUESTS_FULL,
        TOO_MANY_JOIN_REQUESTS,
        /**
         * The plan kinds are likewise produced only by socketKind().
         */
        PLAN_TIME,
        PLANS_FULL,
        PLAN_EXISTS,
        PLAN_GONE,
        PLAN_NOTE,
        TEAM_HIDDEN,
        BADGES_OFF,
        BADGE_REQUEST_CLOSED,
        BADGE_REQUESTS_TODAY,
        CHAT_REACTIONS_FULL,
        CHAT_FEATURE_OFF,
        IDENTITY_NOT_LINKED,
        PROVIDER_OFF,
        IDENTITY_EXISTS,
        IDENTITY_NOT_FOUND,
        LAST_IDENTITY,
        IDENTITY_TAKEN,
        PROOF_FAILED,
        IDENTITY_UNAVAILABLE,
        AUTH_PENDING_GONE,
        NAME_INVALID,
        NAME_REJECTED,
        DISCORD_REQUIRED,

        /** Any other failure. */
        FAILED
    }

    public final Kind kind;

    /** HTTP status of the answer, or 0 for a socket reply. */
    public final int status;
    /**
     * The server's code string as received; null when an HTTP body had none, in which case the
     * kind came from the status alone.
     */
    public final String code;

    /** Seconds to wait before trying again; meaningful for {@link Kind#RATE_LIMITED}. */
    public final long retryAfter;

    /** Absolute expiry from the server, or null. */
    public final Long until;

    /** The specific thing the server blames, or null. */
    public final String item;

    /** The server's own wording, or null. */
    public final String reason;

    /** The server's plan detail, or null. */
    public final String plan;

    /**
     * Leaves until, item, reason and plan null.
     */
    public SocialProblem(final Kind kind, final int status, final String code,
        final long retryAfter)
    {
        this(kind, status, code, retryAfter, null, null, null);
    }

    /**
     * Leaves plan null; of() builds through this one, so plan is only ever filled on the socket
     * path.
     */
    public SocialProblem(final Kind kind, final int status, final String code,
        final long retryAfter, final Long until, final String item, final String reason)
    {
        this(kind, status, code, retryAfter, until, item, reason, null);
    }

    public SocialProblem(final Kind kind, final int status, final String code,
        final long retryAfter, final Long until, final String item, final String reason,
        final String plan)
    {
        // The message reads, for example, "RATE_LIMITED (rate_limited) HTTP 429", or "SIGNED_OUT
        // HTTP 401" when there is no code; socket problems always show "HTTP 0".
        super(kind + (code == null ? "" : " (" + code + ")") + " HTTP " + status);

        this.kind = kind;
        this.status = status;
        this.code = code;
        this.retryAfter = retryAfter;
        this.until = until;
        this.item = item;
        this.reason = reason;
        this.plan = plan;
    }

    /**
     * Status 0 and no retry wait; the code is kept only for the message and for callers that
     * inspect it.
     */
    public static SocialProblem unavailable(final String code)
    {
        return new SocialProblem(Kind.UNAVAILABLE, 0, code, 0L);
    }

    /** Maps a socket error payload to its kind. */
    public static SocialProblem ofSocket(final JsonObject error)
    {
        // "bad_request" is passed as the fallback code, and since socketKind() has no case for it,
        // such an error ends up as FAILED.
        final String code = Json.str(error, "code", "bad_request");

        return new SocialProblem(socketKind(code), 0, code,
            Json.num(error, "retryAfter", 0L), Json.numOrNull(error, "until"),
            Json.str(error, "item"), Json.str(error, "reason"), Json.str(error, "plan"));
    }

    static Kind socketKind(final String code)
    {
        // An unknown code maps to FAILED here, never to UNAVAILABLE, because a socket reply has no
        // status to fall back on.
        switch (code)
        {
            case "rate_limited": return Kind.RATE_LIMITED;
            case "account_limited": return Kind.ACCOUNT_LIMITED;
            case "call_not_found": return Kind.CALL_ENDED;
            case "call_active": return Kind.CALL_ACTIVE;
            case "call_needs_server": return Kind.CALL_NEEDS_SERVER;
            case "call_server_hidden": return Kind.CALL_SERVER_HIDDEN;
            case "friend_not_found": return Kind.FRIEND_GONE;
            // Unlike kindOf(), which reads "team_not_found" as NO_CREW_WITH_CODE, the socket path
            // treats it as the caller no longer being in that crew.
            case "team_not_found": return Kind.NOT_IN_CREW;
            case "team_not_permitted": return Kind.NOT_PERMITTED;
            case "chat_off": return Kind.CHAT_OFF;
            case "chat_feature_off": return Kind.CHAT_FEATURE_OFF;
            case "chat_muted": return Kind.CHAT_MUTED;
            case "chat_rejected": return Kind.CHAT_REJECTED;
            case "chat_not_permitted": return Kind.CHAT_NOT_PERMITTED;
            case "chat_too_old": return Kind.CHAT_TOO_OLD;
            case "chat_reactions_full": return Kind.CHAT_REACTIONS_FULL;
            case "message_not_found": return Kind.MESSAGE_GONE;
            case "plan_time": return Kind.PLAN_TIME;
            case "limit_team_plans": return Kind.PLANS_FULL;
            case "plan_exists": return Kind.PLAN_EXISTS;
            case "plan_not_found": return Kind.PLAN_GONE;
            case "invalid_plan_note": return Kind.PLAN_NOTE;
            case "unavailable":
            case "internal": return Kind.UNAVAILABLE;
            default: return Kind.FAILED;
        }
    }

    /** Whether the account is restricted. */
    public boolean restricted()
    {
        // Only ACCOUNT_RESTRICTED counts; ACCOUNT_LIMITED does not.
        return kind == Kind.ACCOUNT_RESTRICTED;
    }

    /** Builds from an error response body + status + optional Retry-After header. */
    public static SocialProblem of(final int http, final String bodyText,
        final String retryAfterHeader, final boolean crew)
    {
        // Everything below reads from the nested "error" object, so fields at the top level of the
        // body are not consulted.
        final JsonObject body = Json.obj(Json.parseObject(bodyText), "error");
        final String code = Json.str(body, "code");

        // Prefer the body's figure; fall back to the Retry-After header.
        long retryAfter = Json.num(body, "retryAfter", 0L);

        // The header is consulted only when the body gave no positive wait; for example, no body
        // figure and a header of " 30 " gives 30 after trimming.
        if (retryAfter <= 0L && retryAfterHeader != null)
        {
            try
            {
                // A header in date form fails to parse and is caught below, leaving the wait at 0.
                retryAfter = Long.parseLong(retryAfterHeader.trim());
            }
            catch (final NumberFormatException ignored)
            {
                // Not a number of seconds: no wait known.
                retryAfter = 0L;
            }
        }

        // Without a code the status decides: 401 gives SIGNED_OUT (dropping any wait), 429 gives
        // RATE_LIMITED with the wait, 500 and up or 0 gives UNAVAILABLE, and anything else gives
        // FAILED.
        if (code == null)
        {
            if (http == 401) return new SocialProblem(Kind.SIGNED_OUT, http, null, 0L);
            if (http == 429) return new SocialProblem(Kind.RATE_LIMITED, http, null, retryAfter);

            // Status 0 is grouped with server errors so that a request which got no HTTP answer
            // reads as unavailable.
            return new SocialProblem(
                http >= 500 || http == 0 ? Kind.UNAVAILABLE : Kind.FAILED,
                http, null, retryAfter);
        }

        // With a code the status is used only as a fallback inside kindOf(), so a 429 carrying an
        // unlisted code becomes FAILED, not RATE_LIMITED.
        return new SocialProblem(kindOf(code, http, crew), http, code, retryAfter,
            Json.numOrNull(body, "until"), Json.str(body, "item"), Json.str(body, "reason"));
    }

    /**
     * The caller guarantees a non-null code, since of() only calls this after its null check.
     */
    static Kind kindOf(final String code, final int http, final boolean crew)
    {
        switch (code)
        {
            // With crew set, a rate limit is read as the crew's text having already been changed
            // today rather than as a generic wait; retryAfter is still carried either way.
            case "rate_limited": return crew ? Kind.CREW_TEXT_TODAY : Kind.RATE_LIMITED;
            case "account_limited": return Kind.ACCOUNT_LIMITED;
            case "account_restricted": return Kind.ACCOUNT_RESTRICTED;
            case "limit_friends": return Kind.LIST_FULL;
            case "limit_friends_target": return Kind.THEIR_LIST_FULL;
            case "limit_outgoing_requests": return Kind.TOO_MANY_REQUESTS;
            case "limit_incoming_requests": return Kind.THEY_HAVE_TOO_MANY_REQUESTS;
            case "limit_team_invites": return Kind.CREW_INVITES_FULL;
            case "invalid_code": return Kind.NOT_A_CODE;
            // Both codes collapse to one kind, so callers cannot tell them apart except through
            // the code field.
            case "code_not_found": case "user_not_found": return Kind.NO_ONE_WITH_CODE;
            case "already_friends": return Kind.ALREADY_FRIENDS;
            case "already_requested": return Kind.ALREADY_REQUESTED;
            case "blocked": return Kind.YOU_BLOCKED;
            case "self": return Kind.OWN_CODE;
            case "friend_not_found": return Kind.FRIEND_GONE;
            case "request_not_found": return Kind.REQUEST_GONE;
            case "team_not_found": return Kind.NO_CREW_WITH_CODE;
            case "team_invite_not_found": return Kind.CREW_INVITE_GONE;
            case "team_request_not_found": return Kind.JOIN_REQUEST_GONE;
            case "team_not_permitted": return Kind.NOT_PERMITTED;
            case "member_not_found": return Kind.MEMBER_GONE;
            case "already_member": return Kind.ALREADY_MEMBER;
            case "already_in_team": return Kind.ALREADY_IN_CREW;
            case "limit_team_members": return Kind.CREW_FULL;
            case "team_founder_only": return Kind.LEADER_ONLY;
            case "limit_crews": return Kind.CREW_LIMIT;
            case "crews_changed": return Kind.CREWS_CHANGED;
            case "founder_must_transfer": return Kind.HAND_OVER_FIRST;
            case "limit_team_requests": return Kind.CREW_REQUESTS_FULL;
            case "limit_blocks": return Kind.BLOCKS_FULL;
            case "limit_outgoing_team_requests": return Kind.TOO_MANY_JOIN_REQUESTS;
            case "blocked_member": return Kind.BLOCKED_SOMEONE_IN_CREW;
            case "invalid_team_name": return Kind.CREW_NAME;
            case "team_name_rejected": return Kind.CREW_NAME_REJECTED;
            case "invalid_team_tag": return Kind.CREW_TAG;
            case "invalid_team_motto": return Kind.CREW_MOTTO;
            case "team_motto_rejected": return Kind.CREW_MOTTO_REJECTED;
            case "team_text_locked": return Kind.TEXT_LOCKED;
            case "signups_closed": return Kind.SIGNUPS_CLOSED;
            case "target_not_found": return Kind.TARGET_GONE;
            case "call_not_found": return Kind.CALL_ENDED;
            case "call_active": return Kind.CALL_ACTIVE;
            case "unavailable": case "internal": return Kind.UNAVAILABLE;
            case "identity_exists": return Kind.IDENTITY_EXISTS;
            case "identity_not_found": return Kind.IDENTITY_NOT_FOUND;
            case "last_identity": return Kind.LAST_IDENTITY;
            case "identity_taken": return Kind.IDENTITY_TAKEN;
            case "proof_failed": return Kind.PROOF_FAILED;
            // An "unauthorized" code is treated like a bare 401.
            case "unauthorized": return Kind.SIGNED_OUT;
            case "identity_unavailable": return Kind.IDENTITY_UNAVAILABLE;
            case "auth_pending_not_found": return Kind.AUTH_PENDING_GONE;
            case "invalid_name": return Kind.NAME_INVALID;
            case "name_rejected": return Kind.NAME_REJECTED;
            case "discord_required": return Kind.DISCORD_REQUIRED;
            case "provider_off": return Kind.PROVIDER_OFF;
            case "identity_not_linked": return Kind.IDENTITY_NOT_LINKED;
            case "badges_off": return Kind.BADGES_OFF;
            case "badge_request_closed": return Kind.BADGE_REQUEST_CLOSED;
            case "limit_badge_requests": return Kind.BADGE_REQUESTS_TODAY;
            case "team_approval_required": return Kind.APPROVAL_REQUIRED;
            case "team_hidden": return Kind.TEAM_HIDDEN;
            // An unlisted code with status 503 gives UNAVAILABLE; with 400 it gives FAILED.
            default:
                if (http >= 500) return Kind.UNAVAILABLE;
                return Kind.FAILED;
        }
    }
}
