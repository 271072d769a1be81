/*
 * Turns inventory JSON objects into immutable value classes. Win and Inv both parse their items
 * through InvItem.list, which already skips unusable entries. They then prune that mutable result
 * by slot range before wrapping it unmodifiable. The constructors clamp the numbers again, so
 * values built directly keep the same ranges. Status normalises state to "ok" or "off" and reason
 * to a fixed set. Error holds a refused operation's code and a non-negative retry delay.
 */
package gg.melnonix.mobile.cloud.inventory;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import gg.melnonix.mobile.social.Json;

import java.util.Collections;
import java.util.List;

/** Parsed inventory frames: an open or closed window, the player inventory and the service status. */
public final class InvFrames {

    public static final class Win {
        public final long wseq;
        public final boolean closed;
        public final String type;
        public final String title;
        public final int size;
        public final List<InvItem> items;

        public Win(long wseq, String type, String title, int size, List<InvItem> items, boolean closed) {
            this.wseq = wseq;
            this.type = type;
            this.title = title == null ? "" : title;
            // Clamped to 0..54: a size of 90 is stored as 54, and -3 as 0.
            this.size = Math.max(0, Math.min(54, size));
            // The list is wrapped as an unmodifiable view, not copied, so the caller must not
            // change it afterwards.
            this.items = Collections.unmodifiableList(items);
            this.closed = closed;
        }

        public static Win read(JsonObject obj) {
            long wseq = Json.num(obj, "wseq", 0L);
            // A closed frame ignores every other field and yields an empty window with a null
            // type.
            if (Json.bool(obj, "closed", false))
                return new Win(wseq, null, "", 0, Collections.emptyList(), true);
            JsonObject open = Json.obj(obj, "open");
            int size = (int) Json.num(open, "size", 0L);
            List<InvItem> items = InvItem.list(obj != null && obj.has("items") && obj.get("items").isJsonArray() ? obj.getAsJsonArray("items") : null, true);
            // items outside the window's slots are dropped
            int limit = size > 0 ? Math.min(size, 54) : 54;
            // Walks backwards so removing an index doesn't shift the entries still to visit.
            for (int i = items.size() - 1; i >= 0; i--) if (items.get(i).slot >= limit) items.remove(i);
            // A frame that is neither flagged closed nor carries an open object is still marked
            // closed.
            return new Win(wseq, Json.str(open, "type", "unknown"), Json.str(open, "title", ""), size, items, open == null);
        }
    }

    public static final class Inv {
        public final int held;
        public final boolean snap;
        public final InvItem cursor;
        public final List<InvItem> items;

        public Inv(int held, InvItem cursor, List<InvItem> items, boolean snap) {
            // Clamped to 0..8, so 12 becomes 8 and -1 becomes 0.
            this.held = Math.max(0, Math.min(8, held));
            this.cursor = cursor;
            this.items = Collections.unmodifiableList(items);
            this.snap = snap;
        }

        public static Inv read(JsonObject obj) {
            JsonElement cursor = obj == null ? null : obj.get("cursor");
            List<InvItem> items = InvItem.list(obj != null && obj.has("items") && obj.get("items").isJsonArray() ? obj.getAsJsonArray("items") : null, true);
            // only slots 5..45 are kept
            for (int i = items.size() - 1; i >= 0; i--) {
                int s = items.get(i).slot;
                if (s < 5 || s > 45) items.remove(i);
            }
            // The cursor item is read with topLevel false, so it needs no slot and gets NO_SLOT.
            return new Inv((int) Json.num(obj, "held", 0L),
                    cursor != null && cursor.isJsonObject() ? InvItem.read(cursor.getAsJsonObject(), false) : null,
                    items, Json.bool(obj, "snap", false));
        }
    }

    public static final class Status {
        public final String state;
        public final String reason;
        public final String lock;

        public Status(String state, String reason, String lock) {
            // Any state other than exactly "ok", null included, becomes "off".
            this.state = "ok".equals(state) ? "ok" : "off";
            this.reason = reason;
            this.lock = lock;
        }

        public boolean ok() { return "ok".equals(state); }

        /**
         * A lock counts only while the service is ok.
         */
        public boolean tradeLock() { return ok() && "trade".equals(lock); }

        public static Status read(JsonObject obj) {
            String reason = Json.str(obj, "reason");
            // unknown reasons become "service"; a missing one stays null
            reason = switch (reason == null ? "service" : reason) {
                case "not_running", "version", "restart", "service", "setting" -> reason;
                default -> "service";
            };
            return new Status(Json.str(obj, "state", "off"), reason, Json.str(obj, "lock"));
        }
    }

    /** A refused inventory op, as the invres frame or the client says it. */
    public static final class Error {
        public final String code;
        public final String reason;
        public final long retryAfter;

        public Error(String code, String reason, long retryAfter) {
            this.code = code;
            this.reason = reason;
            // Negative delays become 0.
            this.retryAfter = Math.max(0, retryAfter);
        }

        public static Error read(JsonObject error) {
            // Without a code the error is "invalid", and a missing retryAfter reads as 0.
            return new Error(Json.str(error, "code", "invalid"), Json.str(error, "reason"), Json.num(error, "retryAfter", 0));
        }

        public static Error of(String code) {
            // For errors raised by the client, with no reason and no delay.
            return new Error(code, null, 0);
        }
    }

    private InvFrames() {
    }
}
