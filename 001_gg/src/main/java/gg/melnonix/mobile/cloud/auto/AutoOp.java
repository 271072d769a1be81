package gg.melnonix.mobile.cloud.auto;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Builds and checks auto control ops: pause, resume and aim. */
public final class AutoOp {
    /**
     * The only modes pause and resume accept; problem() checks against this list.
     */
    public static final List<String> MODES =
            Collections.unmodifiableList(Arrays.asList("fishing", "mining"));

    public static final List<String> ACTIONS =
            Collections.unmodifiableList(Arrays.asList("pause", "resume", "aim"));

    /** Angle limits for aim, in degrees either way. */
    public static final int YAW_MAX = 180;
    /**
     * aim() clamps to these limits, and problem() rejects values beyond them.
     */
    public static final int PITCH_MAX = 90;

    public final JsonObject op;

    private AutoOp(JsonObject op) { this.op = op; }

    public String action() { JsonElement a = op.get("action"); return a == null ? "" : a.getAsString(); }

    private static AutoOp mode(String mode, String action) {
        JsonObject o = new JsonObject();
        o.addProperty("mode", mode);
        o.addProperty("action", action);
        return new AutoOp(o);
    }

    public static AutoOp pause(String mode) { return mode(mode, "pause"); }

    public static AutoOp resume(String mode) { return mode(mode, "resume"); }

    /** Angles are clamped to the limits. */
    public static AutoOp aim(int yaw, int pitch) {
        JsonObject o = new JsonObject();
        o.addProperty("action", "aim");
        // Out-of-range angles are clamped, not rejected: yaw 200 is sent as 180, and pitch -120 as
        // -90.
        o.addProperty("yaw", Math.max(-YAW_MAX, Math.min(YAW_MAX, yaw)));
        o.addProperty("pitch", Math.max(-PITCH_MAX, Math.min(PITCH_MAX, pitch)));
        return new AutoOp(o);
    }

    /** Wraps a copy of the op in an "auto" frame for the given account and request id. */
    public JsonObject frame(String acct, String id) {
        JsonObject f = new JsonObject();
        f.addProperty("t", "auto");
        f.addProperty("acct", acct);
        f.addProperty("id", id);
        // The deep copy keeps the sent frame unchanged if op is altered later, and the reverse.
        f.add("op", op.deepCopy());
        return f;
    }

    public static final class Problem {
        public final String reason;           // the check that failed
        public final String field;            // offending field when reason is "field"

        Problem(String reason, String field) { this.reason = reason; this.field = field; }

        @Override
        public String toString() { return field == null ? reason : reason + ":" + field; }
    }

    /**
     * @return null when the op is valid, else the first problem found: type, action,
     *         unknown field, missing field, then mode or angle values.
     */
    public static Problem problem(JsonElement el) {
        if (el == null || !el.isJsonObject()) return new Problem("type", null);
        JsonObject o = el.getAsJsonObject();
        JsonElement action = o.get("action");
        String a = action != null && action.isJsonPrimitive() && action.getAsJsonPrimitive().isString()
                ? action.getAsString() : null;
        if (a == null || !ACTIONS.contains(a)) return new Problem("action", null);
        // Each action allows exactly these keys besides "action". Pause and resume need mode, and
        // aim needs yaw and pitch.
        List<String> own = "aim".equals(a) ? Arrays.asList("yaw", "pitch") : Collections.singletonList("mode");
        // Unknown keys are reported before missing ones, so an op with both fails as "field".
        for (String key : o.keySet())
            if (!"action".equals(key) && !own.contains(key)) return new Problem("field", key);
        for (String key : own)
            if (!o.has(key)) return new Problem(key, null);
        if (!"aim".equals(a)) {
            JsonElement mode = o.get("mode");
            boolean ok = mode.isJsonPrimitive() && mode.getAsJsonPrimitive().isString()
                    && MODES.contains(mode.getAsString());
            // For pause and resume the mode check is the last one.
            return ok ? null : new Problem("mode", null);
        }
        if (!angle(o.get("yaw"), YAW_MAX)) return new Problem("yaw", null);
        if (!angle(o.get("pitch"), PITCH_MAX)) return new Problem("pitch", null);
        return null;
    }

    /** A finite number within -max..max; NaN and infinity fail. */
    private static boolean angle(JsonElement e, int max) {
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) return false;
        double v = e.getAsDouble();
        // Fractional angles such as 12.5 pass here, though aim() only builds whole degrees.
        return !Double.isNaN(v) && !Double.isInfinite(v) && v >= -max && v <= max;
    }
}
