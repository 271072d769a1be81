/*
 * Holds one immutable inventory op, built only through the static factories, each of which fills
 * just the fields its action needs and leaves the rest at null, 0, -1 or false. toJson writes the
 * action name, then switches on it to add only that action's fields. frame wraps that JSON in an
 * envelope of type "invop" with the account and id. validId is a separate check; frame does not
 * call it.
 */
package gg.melnonix.mobile.cloud.inventory;

import com.google.gson.JsonObject;

/**
 * An inventory action on the inventory socket. Click, drop and close ops carry the {@code wseq}
 * they were computed against.
 */
public final class InvOp {

    /** op name: click, drop, use, hold, close or snapshot */
    public final String action;
    public final InvLayout.Area area;
    /** container index (click/drop), hotbar index (use/hold) */
    public final int slot;
    /**
     * Pickup button for click; the planner passes 0 and 1.
     */
    public final int button;
    public final String mode;
    public final boolean stack;
    /**
     * Use, hold and snapshot always carry 0 here.
     */
    public final long wseq;

    private InvOp(String action, InvLayout.Area area, int slot, int button, String mode, boolean stack, long wseq) {
        this.action = action; this.area = area; this.slot = slot;
        this.button = button; this.mode = mode; this.stack = stack; this.wseq = wseq;
    }

    public static InvOp click(InvLayout.Area area, int slot, int button, String mode, long wseq) {
        return new InvOp("click", area, slot, button, mode, false, wseq);
    }
    public static InvOp drop(InvLayout.Area area, int slot, boolean stack, long wseq) {
        return new InvOp("drop", area, slot, 0, null, stack, wseq);
    }
    public static InvOp use(int slot) { return new InvOp("use", null, slot, 0, null, false, 0); }
    public static InvOp hold(int slot) { return new InvOp("hold", null, slot, 0, null, false, 0); }
    /**
     * Slot -1 because close targets no slot; only wseq is serialized for it.
     */
    public static InvOp close(long wseq) { return new InvOp("close", null, -1, 0, null, false, wseq); }
    public static InvOp snapshot() { return new InvOp("snapshot", null, -1, 0, null, false, 0); }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("action", action);
        // Fields outside an action's case are left out, so snapshot and any unknown action send
        // only the action name.
        switch (action) {
            case "click":
                // Any area other than WIN, including null, is written as "inv".
                o.addProperty("area", area == InvLayout.Area.WIN ? "win" : "inv");
                o.addProperty("slot", slot);
                o.addProperty("button", button);
                o.addProperty("mode", mode);
                o.addProperty("wseq", wseq);
                break;
            case "drop":
                o.addProperty("area", area == InvLayout.Area.WIN ? "win" : "inv");
                o.addProperty("slot", slot);
                o.addProperty("stack", stack);
                o.addProperty("wseq", wseq);
                break;
            case "use": case "hold":
                o.addProperty("slot", slot);
                break;
            case "close":
                o.addProperty("wseq", wseq);
                break;
            default:
                break;
        }
        return o;
    }

    /** the invop frame wrapping this op for the given account and id */
    public JsonObject frame(String acct, String id) {
        JsonObject f = new JsonObject();
        f.addProperty("t", "invop");
        f.addProperty("acct", acct);
        f.addProperty("id", id);
        f.add("op", toJson());
        return f;
    }

    /** 1 to 32 letters, digits, '_' or '-' */
    public static boolean validId(String id) {
        // For example "acct_7-b" passes, while an empty id or one of 33 characters fails.
        return id != null && id.matches("^[A-Za-z0-9_-]{1,32}$");
    }

    /**
     * Gives the bare op JSON, without the frame envelope.
     */
    @Override public String toString() { return toJson().toString(); }
}
