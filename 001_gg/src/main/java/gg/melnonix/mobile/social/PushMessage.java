package gg.melnonix.mobile.social;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A push payload, validated and bounded. A required field that fails validation drops the
 * message with it: a half-read ring is worse than no ring. Every text field is cleaned once,
 * here.
 */
public final class PushMessage {

    public static final String CALL = "call";
    public static final String CALL_END = "call_end";
    public static final String INVITE = "invite";
    public static final String MESSAGE = "message";
    public static final String REQUEST = "request";

    public final String type;
    public final String to;
    public final String sender;
    public final String name;
    public final String id;
    public final long at;
    public final long until;
    public final String kind;
    public final String where;
    public final String host;
    /** The message's conversation id, named by the push or derived from it. */
    public final String conv;
    public final List<String> crews;

    private PushMessage(String type, String to, String sender, String name, String id,
            long at, long until, String kind, String where, String host, String conv,
            List<String> crews) {
        this.type = type;
        this.to = to;
        this.sender = sender;
        this.name = name;
        this.id = id;
        this.at = at;
        this.until = until;
        this.kind = kind;
        this.where = where;
        this.host = host;
        this.conv = conv;
        this.crews = Collections.unmodifiableList(crews);
    }

    public static PushMessage parse(Map<String, String> d) {
        // Only payload version "1" is read; a missing or other version drops the whole push.
        if (d == null || !"1".equals(d.get("v"))) return null;
        final String type = d.get("type");
        final String to = d.get("to");
        // Checked before the type switch, so every kind needs an account id or a tag-shaped
        // address.
        if (type == null || (!SocialModel.isUserId(to) && !PushTag.valid(to))) return null;
        // Cleaned once for all kinds; CALL_END does not use it.
        final String name = clean(d.get("name"));
        switch (type) {
            case CALL: {
                final String sender = d.get("caller");
                final String id = d.get("call");
                if (!SocialModel.isUserId(sender) || !isId(id)) return null;
                final long until = number(d.get("until"));
                // until is absolute seconds, compared with nowSeconds in decide; missing or
                // unparseable reads as 0 and drops the call.
                if (until <= 0) return null;        // no ring duration, no ring
                // Any kind other than "join", including none, becomes "ready".
                final String kind = "join".equals(d.get("kind")) ? "join" : "ready";
                final List<String> crews = new ArrayList<>();
                final String raw = d.get("crews");
                // Comma list, trimmed; malformed and repeated ids are skipped and at most 10 are
                // kept. "a, a,b" keeps a and b when both are crew ids.
                if (raw != null) for (final String c : raw.split(",")) {
                    final String c2 = c.trim();
                    if (SocialModel.isCrewId(c2) && !crews.contains(c2) && crews.size() < 10) crews.add(c2);
                }
                return new PushMessage(type, to, sender, name, id, number(d.get("at")), until,
                        kind, where(d.get("where")), host(d.get("host")), null, crews);
            }
            case CALL_END: {
                final String id = d.get("call");
                if (!isId(id)) return null;
                final String sender = d.get("caller");
                // A cancel survives a missing or malformed caller (sender becomes ""), so an ended
                // call can always be taken down.
                return new PushMessage(type, to, SocialModel.isUserId(sender) ? sender : "",
                        "", id, 0, 0, null, null, null, null, Collections.emptyList());
            }
            case INVITE: {
                final String sender = d.get("sender");
                final String id = d.get("invite");
                if (!SocialModel.isUserId(sender) || !isId(id)) return null;
                long until = number(d.get("expires"));
                final long at = number(d.get("at"));
                // With no expiry, one hour after at: at=1000 gives until=4600. With neither, until
                // stays 0 and decide shows it for an hour.
                if (until <= 0) until = at > 0 ? at + 3600L : 0;   // invitations live an hour
                return new PushMessage(type, to, sender, name, id, at, until, null,
                        where(d.get("where")), host(d.get("host")), null,
                        Collections.emptyList());
            }
            case REQUEST: {
                final String sender = d.get("sender");
                if (!SocialModel.isUserId(sender)) return null;
                // Requests carry no id; their tag is built from the sender.
                return new PushMessage(type, to, sender, name, null, number(d.get("at")), 0,
                        null, null, null, null, Collections.emptyList());
            }
            case MESSAGE: {
                final String sender = d.get("sender");
                String conv = d.get("conv");
                if (!SocialModel.isUserId(sender)) return null;
                if (conv != null) {
                    // The push names its conversation: it must be a direct one with the
                    // sender on the other side of the addressed account.
                    if (!ChatConv.isDirect(conv)) return null;
                    // Null when the sender is not a party to the named conversation.
                    final String other = ChatConv.other(conv, sender);
                    if (other == null) return null;
                    // Only an account-id address can be checked here; a tag-addressed push is
                    // checked against the account in decide.
                    if (SocialModel.isUserId(to) && !sender.equals(ChatConv.other(conv, to))) return null;
                } else if (SocialModel.isUserId(to)) {
                    // No conv in the push: derive it from the account id. A message from
                    // yourself is nothing to you.
                    if (sender.equals(to)) return null;
                    // For a tag-addressed push with no conv, conv stays null and conversation(me)
                    // derives it later.
                    conv = ChatConv.direct(to, sender);
                }
                return new PushMessage(type, to, sender, name, null, number(d.get("at")), 0,
                        null, null, null, conv, Collections.emptyList());
            }
            default:
                return null;
        }
    }

    private static String where(String v) {
        if (v == null) return null;
        // Any value but "projects" becomes "other"; absent stays null.
        return "projects".equals(v) ? "projects" : "other";
    }
    private static String host(String v) {
        // Hostname characters only, at most 253, else null.
        return v != null && v.matches("[A-Za-z0-9.-]{1,253}") ? v : null;
    }
    private static boolean isId(String v) {
        return v != null && v.matches("[A-Za-z0-9_-]{1,64}");
    }
    private static long number(String v) {
        if (v == null) return 0;
        // Missing or unparseable numbers become 0, which callers read as absent.
        try { return Long.parseLong(v.trim()); }
        catch (NumberFormatException e) { return 0; }
    }

    /**
     * Control, format, line/paragraph separator and surrogate characters out of a name,
     * at most 40 characters kept, then trimmed.
     */
    static String clean(String name) {
        if (name == null) return "";
        final StringBuilder out = new StringBuilder();
        // The cap counts UTF-16 units in out and is tested before each append, so a final
        // supplementary character can make it 41. Trimming happens after the cap: 45 spaces then
        // "x" gives "".
        for (int i = 0; i < name.length() && out.length() < 40; ) {
            final int c = name.codePointAt(i);
            i += Character.charCount(c);
            final int t = Character.getType(c);
            // Covers tabs, newlines and the C1 controls.
            if (Character.isISOControl(c)) continue;
            if (t == Character.FORMAT || t == Character.LINE_SEPARATOR
                    || t == Character.PARAGRAPH_SEPARATOR
                    || t == Character.SURROGATE) continue;
            out.appendCodePoint(c);
        }
        return out.toString().trim();
    }

    /**
     * The conversation a notification lands in: the one the push names, otherwise, for a
     * message, the direct conversation between {@code me} and the sender.
     */
    public String conversation(String me) {
        if (conv != null) return conv;
        // Null for non-messages, no account, a malformed account id, or the account being the
        // sender itself.
        if (!MESSAGE.equals(type) || me == null || me.equals(sender)
                || !SocialModel.isUserId(me)) return null;
        return ChatConv.direct(me, sender);
    }

    /** The notification's dedup tag, one per thing a push can address. */
    public String tag() {
        switch (type) {
            // A call and its end share one tag, so the cancel reaches the ring it ends.
            case CALL: case CALL_END: return "call:" + id;
            // Keyed by sender: a newer invite from the same person replaces the older one.
            case INVITE: return "invite:" + sender;
            case MESSAGE: return "message:" + (conv != null ? conv : "sender:" + sender);
            case REQUEST: return "request:" + sender;
            default: return "call:" + id;
        }
    }

    /**
     * What to do with a push: show it (with a timeout in milliseconds), cancel it, or drop it
     * with a reason.
     */
    public static final class Decision {
        public enum Action { SHOW, CANCEL, DROP }
        public final Action action;
        public final String why;
        public final long timeoutMs;
        private Decision(Action a, String why, long t) { action = a; this.why = why; timeoutMs = t; }
        static Decision show(long t) { return new Decision(Action.SHOW, "", t); }
        static Decision cancel() { return new Decision(Action.CANCEL, "", 0); }
        static Decision drop(String why) { return new Decision(Action.DROP, why, 0); }
    }

    public Decision decide(String me, long nowSeconds, Set<String> endedIds,
            Set<String> kinds, boolean crewReady) {
        // No muted conversations.
        return decide(me, nowSeconds, endedIds, kinds, crewReady, Collections.emptySet());
    }

    public Decision decide(String me, long nowSeconds, Set<String> endedIds,
            Set<String> kinds, boolean crewReady, Set<String> mutedConvs) {
        // No push tag: only pushes addressed by account id pass.
        return decide(me, null, nowSeconds, endedIds, kinds, crewReady, mutedConvs);
    }

    /**
     * The push is addressed either to the account id or to this device's push tag.
     *
     * @param endedIds call ids whose cancel already arrived.
     * @param kinds which notifications this device has enabled.
     * @param crewReady whether crew calls may ring.
     * @param mutedConvs this device's muted conversations (by conv id).
     */
    public Decision decide(String me, String myPushTag, long nowSeconds, Set<String> endedIds,
            Set<String> kinds, boolean crewReady, Set<String> mutedConvs) {
        // A push addressed by tag must carry this store's current tag.
        if (!PushTag.addressedTo(to, me, myPushTag)) return Decision.drop("not for the signed-in account");
        // A push addressed to another account or a stale tag is dropped before any kind is looked
        // at.
        switch (type) {
            case CALL:
                // Settings are checked before ended or expired, so the drop reason names the first
                // rule that failed.
                if (!kinds.contains("call") || !crewReady) return Decision.drop("crew calls off");
                // A cancel that arrived before its ring suppresses the ring.
                if (id != null && endedIds.contains(id)) return Decision.drop("already ended");
                if (until <= nowSeconds) return Decision.drop("expired");
                // until=1060, now=1000 gives 60000 ms.
                return Decision.show((until - nowSeconds) * 1000);
            case CALL_END:
                // Cancels ignore the enabled kinds, so a ring shown before calls were turned off
                // can still be removed.
                return Decision.cancel();
            case INVITE:
                if (!kinds.contains("invite")) return Decision.drop("invites off");
                if (until > 0 && until <= nowSeconds) return Decision.drop("expired");
                // No expiry: one hour, 3,600,000 ms.
                return Decision.show(until > 0 ? (until - nowSeconds) * 1000 : 3600_000);
            case REQUEST:
                if (!kinds.contains("request")) return Decision.drop("requests off");
                return Decision.show(0);
            case MESSAGE: {
                // Recomputed for me, since a tag-addressed message may have no conv of its own.
                final String conv = conversation(me);
                // Only this account's own conversation addresses it.
                if (conv == null || !sender.equals(ChatConv.other(conv, me)))
                    return Decision.drop("not this account's conversation");
                if (!kinds.contains("message")) return Decision.drop("messages off");
                // At most a day old (86400 s); at=0, time unknown, never expires here.
                if (at > 0 && nowSeconds - at > 86400) return Decision.drop("expired");
                if (mutedConvs.contains(conv))
                    return Decision.drop("conversation muted");
                return Decision.show(0);
            }
            default:
                return Decision.drop("unknown");
        }
    }
}
