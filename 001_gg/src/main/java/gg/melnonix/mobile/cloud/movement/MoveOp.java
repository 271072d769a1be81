/*
 * Movement operations are kept as the JSON object that goes on the wire. Every factory starts from
 * of(), which sets "action", and then adds that action's fields. frame() wraps a copy of that
 * object in a "move" envelope that carries the account and the request id. problem() checks any
 * JSON element against ACTIONS, FIELDS and the per-action bounds, and returns a Problem naming the
 * bad part or null. coordinate(), nameOk() and withinReach() check typed input before an operation
 * is built.
 */
package gg.melnonix.mobile.cloud.movement;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * An account movement operation, built and checked here before anything leaves the device. A
 * refused operation says why, so the panel can show that reason.
 */
public final class MoveOp {

  /**
   * Each name here has a FIELDS entry, so once problem() has found the action in this list,
   * FIELDS.get cannot return null.
   */
  public static final List<String> ACTIONS =
      Collections.unmodifiableList(
          Arrays.asList("step", "jump", "sneak", "goto", "approach", "follow", "stop"));

  public static final List<String> DIRS =
      Collections.unmodifiableList(
          Arrays.asList("forward", "back", "left", "right"));

  /** The furthest goal accepted by the reach check. */
  public static final int GOTO_MAX_BLOCKS = 256;

  public static final int STEP_MAX = 8;
  public static final int COORD_MAX = 30_000_000;
  public static final int Y_MIN = -2048;
  public static final int Y_MAX = 2048;

  /**
   * Names must be 3 to 16 characters, using only ASCII letters, digits and underscores.
   */
  private static final Pattern NAME = Pattern.compile("^[A-Za-z0-9_]{3,16}$");
  /**
   * This allows an optional minus and 1 to 8 digits, so the magnitude is at most 99,999,999 and
   * Integer.parseInt cannot overflow; the real bounds are applied afterwards.
   */
  private static final Pattern TYPED = Pattern.compile("^-?[0-9]{1,8}$");

  /**
   * For each action, these are the exact keys besides "action"; problem() refuses both extra keys
   * and missing ones.
   */
  private static final Map<String, List<String>> FIELDS = new HashMap<>();

  static {
    FIELDS.put("step", Arrays.asList("dir", "n"));
    FIELDS.put("jump", Collections.emptyList());
    FIELDS.put("sneak", Collections.singletonList("on"));
    FIELDS.put("goto", Arrays.asList("x", "y", "z"));
    FIELDS.put("approach", Collections.singletonList("name"));
    FIELDS.put("follow", Collections.singletonList("name"));
    FIELDS.put("stop", Collections.emptyList());
  }

  /** The operation as it goes on the wire. */
  public final JsonObject op;

  private MoveOp(JsonObject op) {
    this.op = op;
  }

  public String action() {
    JsonElement a = op.get("action");
    // Every factory sets "action", so the empty string only shows up if the object has lost that
    // key.
    return a == null ? "" : a.getAsString();
  }

  private static MoveOp of(String action) {
    JsonObject o = new JsonObject();
    o.addProperty("action", action);
    return new MoveOp(o);
  }

  public static MoveOp step(String dir, int n) {
    MoveOp op = of("step");
    op.op.addProperty("dir", dir);
    // n is clamped to 1..STEP_MAX, so step("left", 20) sends n=8 and step("left", 0) sends n=1.
    op.op.addProperty("n", Math.max(1, Math.min(STEP_MAX, n)));
    return op;
  }

  public static MoveOp jump() {
    return of("jump");
  }

  public static MoveOp sneak(boolean on) {
    MoveOp op = of("sneak");
    op.op.addProperty("on", on);
    return op;
  }

  public static MoveOp go(int x, int y, int z) {
    MoveOp op = of("goto");
    op.op.addProperty("x", x);
    op.op.addProperty("y", y);
    op.op.addProperty("z", z);
    return op;
  }

  public static MoveOp approach(String name) {
    MoveOp op = of("approach");
    op.op.addProperty("name", name);
    return op;
  }

  public static MoveOp follow(String name) {
    MoveOp op = of("follow");
    op.op.addProperty("name", name);
    return op;
  }

  public static MoveOp stop() {
    return of("stop");
  }

  public JsonObject frame(String acct, String id) {
    JsonObject payload = new JsonObject();
    payload.addProperty("t", "move");
    payload.addProperty("acct", acct);
    payload.addProperty("id", id);
    // A deep copy means later changes to this operation's object do not reach a frame already
    // built.
    payload.add("op", op.deepCopy());
    return payload;
  }

  /**
   * What is wrong with an operation, before it leaves the device (null when it is fine), so a
   * refused button says which field was wrong.
   */
  public static Problem problem(JsonElement raw) {
    // Null, arrays and primitives are all refused with the reason "type".
    if (raw == null || !raw.isJsonObject()) return new Problem("type", null);

    JsonObject op = raw.getAsJsonObject();
    String action = null;
    JsonElement a = op.get("action");
    // The action must be a JSON string, so a numeric or object "action" is refused as "action".
    if (a != null && a.isJsonPrimitive() && a.getAsJsonPrimitive().isString()) {
      action = a.getAsString();
    }
    if (action == null || !ACTIONS.contains(action)) return new Problem("action", null);

    List<String> allowed = FIELDS.get(action);
    // Unknown keys are checked before missing ones. {"action":"jump","x":1} gives "field:x", while
    // {"action":"goto","x":1,"y":2} gives the reason "z", because the missing key's name is itself
    // the reason.
    for (String k : op.keySet()) {
      if (!"action".equals(k) && !allowed.contains(k)) return new Problem("field", k);
    }
    for (String k : allowed) {
      if (!op.has(k)) return new Problem(k, null);
    }

    switch (action) {
      case "step":
        {
          String dir = string(op.get("dir"));
          if (dir == null || !DIRS.contains(dir)) return new Problem("dir", null);
          Long n = integer(op.get("n"));
          // integer() rejects fractions, so an n of 2.5 is refused here just like 0 or 9.
          if (n == null || n < 1 || n > STEP_MAX) return new Problem("n", null);
          return null;
        }
      case "sneak":
        {
          JsonElement on = op.get("on");
          // Only a JSON boolean passes; the string "true" is refused.
          if (on == null || !on.isJsonPrimitive() || !on.getAsJsonPrimitive().isBoolean()) {
            return new Problem("on", null);
          }
          return null;
        }
      case "goto":
        {
          Long x = integer(op.get("x"));
          // x and z may each be up to ±30,000,000, while y is held to -2048..2048.
          if (x == null || Math.abs(x) > COORD_MAX) return new Problem("x", null);
          Long y = integer(op.get("y"));
          if (y == null || y < Y_MIN || y > Y_MAX) return new Problem("y", null);
          Long z = integer(op.get("z"));
          if (z == null || Math.abs(z) > COORD_MAX) return new Problem("z", null);
          return null;
        }
      case "approach":
      case "follow":
        {
          String name = string(op.get("name"));
          return (name != null && NAME.matcher(name).matches()) ? null : new Problem("name", null);
        }
      // jump and stop carry no fields, so the key checks above are all they need.
      default:
        return null;
    }
  }

  private static String string(JsonElement e) {
    return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() ? e.getAsString() : null;
  }

  /** A whole number within the exactly representable double range, or null. */
  private static Long integer(JsonElement e) {
    if (e == null || !e.isJsonPrimitive()) return null;
    JsonPrimitive p = e.getAsJsonPrimitive();
    if (!p.isNumber()) return null;
    double d = p.getAsDouble();
    // Math.rint catches fractions: 3.5 rounds to 4.0, which differs from 3.5, so the result is
    // null.
    if (Double.isNaN(d) || Double.isInfinite(d) || d != Math.rint(d) || Math.abs(d) > 9_007_199_254_740_991d) {
      return null;
    }
    return (long) d;
  }

  /** Straight-line distance check against {@link #GOTO_MAX_BLOCKS}. */
  public static boolean withinReach(MoveFrames.Pos at, int x, int y, int z) {
    // This is a straight-line distance in three dimensions. From (0,64,0), the goal (200,64,150)
    // is 250 blocks away and passes, but (200,64,200) is about 282.8 and fails.
    double dx = x - at.x;
    double dy = y - at.y;
    double dz = z - at.z;
    return Math.sqrt(dx * dx + dy * dy + dz * dz) <= GOTO_MAX_BLOCKS;
  }

  public static boolean nameOk(String name) {
    return name != null && NAME.matcher(name).matches();
  }

  /**
   * Reads a typed coordinate. A leading minus sign or en dash is taken as the negative sign;
   * {@code vertical} selects the Y bounds instead of the horizontal ones.
   */
  public static Integer coordinate(String raw, boolean vertical) {
    if (raw == null) return null;
    String t = raw.trim();
    // Only the first character is swapped, so "−12" becomes "-12" and then parses to -12.
    if (!t.isEmpty() && (t.charAt(0) == '\u2212' || t.charAt(0) == '\u2013')) {
      t = '-' + t.substring(1);
    }
    if (!TYPED.matcher(t).matches()) return null;
    int c = Integer.parseInt(t);
    // With vertical set, "3000" gives null because it is above 2048; without it, "3000" gives
    // 3000.
    return vertical ? (c < Y_MIN || c > Y_MAX ? null : c) : (Math.abs(c) > COORD_MAX ? null : c);
  }

  /** Why an operation was refused, for the panel to show. */
  public static final class Problem {
    public final String reason;
    public final String field;

    Problem(String reason, String field) {
      this.reason = reason;
      this.field = field;
    }

    @Override
    public String toString() {
      // This prints "field:x" when a field is named and just the reason, such as "name",
      // otherwise.
      return field == null ? reason : reason + ":" + field;
    }
  }
}
