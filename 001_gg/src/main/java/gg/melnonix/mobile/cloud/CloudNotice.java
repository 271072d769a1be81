package gg.melnonix.mobile.cloud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import gg.melnonix.mobile.social.Json;
import gg.melnonix.mobile.social.PushTag;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One cloud notice in a shape that does not care how it arrived - socket frame
 * or push - so the same decisions apply to both.
 */
public final class CloudNotice {

    /**
     * The three kinds a notice may carry. Both parsers reject any other kind, so a built notice
     * never has a null or unknown kind.
     */
    public static final String KIND_ALERT = "afk_alert";
    public static final String KIND_DEAL = "afk_deal";
    public static final String KIND_INFO = "afk_info";

    public final String id;
    public final String event;
    public final String kind;
    public final boolean high;
    public final long at;
    public final String tag;
    /** Set when the push is addressed to one recipient. */
    public final String to;
    /** Delivered quietly: record it, but fire no OS alert. Only set from socket frames. */
    public final boolean quiet;
    public final Map<String, String> data;

    private CloudNotice(String id, String event, String kind, boolean high, long at,
                        String tag, String to, boolean quiet, Map<String, String> data) {
        this.id = id;
        this.event = event;
        this.kind = kind;
        this.high = high;
        this.at = at;
        this.tag = tag;
        this.to = to;
        this.quiet = quiet;
        // Callers get a read-only view of the map the parser built.
        this.data = Collections.unmodifiableMap(data);
    }

    private static boolean known(String kind) {
        return KIND_ALERT.equals(kind) || KIND_DEAL.equals(kind) || KIND_INFO.equals(kind);
    }

    /** Parse a relay frame; null when it is not a cloud notice. */
    public static CloudNotice fromSocket(JsonObject frame) {
        JsonObject n = Json.obj(frame, "notice");
        if (n == null) return null;
        String id = Json.str(n, "id");
        String event = Json.str(n, "event");
        String kind = Json.str(n, "kind");
        // A frame needs an id, an event and a known kind. Without any one of them it is not a
        // notice.
        if (id == null || event == null || kind == null || !known(kind)) return null;

        Map<String, String> data = new LinkedHashMap<>();
        JsonObject d = Json.obj(n, "data");
        if (d != null) {
            for (Map.Entry<String, JsonElement> e : d.entrySet()) {
                // Primitives flatten to their string form; nested structures are dropped.
                if (e.getValue().isJsonPrimitive()) {
                    data.put(e.getKey(), e.getValue().getAsString());
                }
            }
        }
        // Only the exact string "high" raises priority. The recipient is always null here, so
        // decide never drops a socket notice as meant for another account.
        return new CloudNotice(id, event, kind,
                "high".equals(Json.str(n, "priority")),
                Json.num(n, "at", 0L),
                Json.str(n, "tag"),
                null,
                Json.bool(n, "quiet", false),
                data);
    }

    /**
     * Parse a push; null when it is not an account notice.
     *
     * A missing kind is not defaulted to high: only "night" maps to the info
     * channel, and any other notice without a known kind is not parsed.
     */
    public static CloudNotice fromPush(Map<String, String> d) {
        // Only version "1" pushes of type "afk" are read. Any other push yields null.
        if (d == null || !"1".equals(d.get("v")) || !"afk".equals(d.get("type"))) return null;
        String id = d.get("id");
        String event = d.get("event");
        String kind = d.get("kind");
        if (id == null || event == null) return null;
        if (kind == null) {
            // "night" is a summary and belongs quietly on the info channel.
            kind = "night".equals(event) ? KIND_INFO : null;
        }
        if (kind == null || !known(kind)) return null;

        // Routing keys are stripped so that data holds only the payload. "priority" and keys such
        // as "acct" or "expires" stay. The caller's map is copied, not changed.
        Map<String, String> data = new HashMap<>(d);
        for (String k : new String[]{"v", "type", "event", "kind", "id", "at", "tag", "to"}) {
            data.remove(k);
        }
        long at = 0;
        try {
            // A missing, null or non-numeric "at" leaves at as 0.
            at = Long.parseLong(d.containsKey("at") ? d.get("at") : "0");
        } catch (NumberFormatException ignored) {
        }

        // Approvals and stops are always high, whatever priority the push carries.
        boolean high = "high".equals(d.get("priority"))
                || "approval".equals(event)
                || "stopped".equals(event);

        return new CloudNotice(id, event, kind, high, at, d.get("tag"), d.get("to"), false, data);
    }

    public String get(String key) {
        return data.get(key);
    }

    public long number(String key, long fallback) {
        String s = data.get(key);
        if (s == null) return fallback;
        try {
            // The value is trimmed first: " 42 " gives 42, while "4.5" or "" give the fallback.
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public String account() {
        return data.get("acct");
    }

    public String name() {
        return data.get("name");
    }

    /** The approval this notice needs a decision on, or null. */
    public String approvalId() {
        // An explicit "approval" field wins. Otherwise a tag such as "approval:42" yields "42".
        if ("approval".equals(event) || "approval_closed".equals(event)) {
            String a = data.get("approval");
            if (a != null) return a;
        }
        if (tag != null && tag.startsWith("approval:")) return tag.substring("approval:".length());
        return null;
    }

    /**
     * Whether this notice should be shown, cancel an earlier one, or be dropped.
     *
     * Order matters. A notice not addressed to this recipient is dropped before its
     * event is read, and a closure outranks expiry.
     */
    public Decision decide(String myRegistrationId, long now) {
        return decide(myRegistrationId, null, now);
    }

    public Decision decide(String myRegistrationId, String myUsername, long now) {
        if (to != null && !PushTag.addressedTo(to, myRegistrationId, myUsername)) {
            return new Decision(Action.DROP, "another account");
        }
        // A closure is checked before expiry and before showable. showable does not list
        // "approval_closed", so checked later it would be dropped as unknown.
        if ("approval_closed".equals(event)) return new Decision(Action.CANCEL, "closed");
        if ("approval".equals(event)) {
            // expires is in epoch seconds, since show multiplies it by 1000, so now must be in
            // seconds too. A value of 0 or a missing one means the approval never expires.
            long expires = number("expires", 0);
            if (expires > 0 && expires <= now) return new Decision(Action.DROP, "expired");
        }
        if (!showable(event)) return new Decision(Action.DROP, "unknown event");
        return new Decision(Action.SHOW, "ok");
    }

    /** Events this build knows how to display. */
    public static boolean showable(String event) {
        // event must not be null, because a switch on a null string throws NullPointerException.
        return switch (event) {
            case "found", "summary", "night", "weekly", "paused",
                    "stopped", "approval", "message", "incident",
                    "moderation", "renewal", "quota", "expired",
                    "deal_done", "deal_failed" -> true;
            default -> false;
        };
    }

    public enum Action { SHOW, CANCEL, DROP }

    /** What to do with a notice, and the reason, for the log. */
    public static final class Decision {
        public final Action action;
        public final String why;

        Decision(Action action, String why) {
            this.action = action;
            this.why = why;
        }
    }

    /** Bucket counts from a "hub=11,rotw=3" string, dropping zeroes. */
    public Map<String, Integer> counts() {
        Map<String, Integer> out = new LinkedHashMap<>();
        String s = data.get("counts");
        if (s == null) return out;
        // "hub=11,rotw=3,x=0,=5,bad" gives {hub=11, rotw=3}. Zero counts, empty names, parts
        // without '=' and non-numbers are all skipped, and order follows the string.
        for (String part : s.split(",")) {
            int eq = part.indexOf('=');
            if (eq <= 0) continue;
            try {
                int n = Integer.parseInt(part.substring(eq + 1).trim());
                if (n > 0) out.put(part.substring(0, eq).trim(), n);
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }
}
