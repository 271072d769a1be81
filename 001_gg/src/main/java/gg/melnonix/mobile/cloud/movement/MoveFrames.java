package gg.melnonix.mobile.cloud.movement;

import com.google.gson.JsonObject;

import gg.melnonix.mobile.social.Json;

/**
 * The shapes of the frames the movement panel reads from the cloud. Plain data and nothing
 * else - no Android.
 */
public final class MoveFrames {

  private MoveFrames() {
  }

  /** A position with its dimension and facing; missing fields fall back to defaults. */
  public static final class Pos {
    public final int x;
    public final int y;
    public final int z;
    public final String dim;
    public final String facing;

    public Pos(int x, int y, int z, String dim, String facing) {
      this.x = x;
      this.y = y;
      this.z = z;
      this.dim = dim;
      this.facing = facing;
    }

    /**
     * Each coordinate is cast to int, and a missing field reads as 0.
     */
    public static Pos read(JsonObject origin) {
      return new Pos(
          (int) Json.num(origin, "x", 0),
          (int) Json.num(origin, "y", 0),
          (int) Json.num(origin, "z", 0),
          Json.str(origin, "dim", "minecraft:overworld"),
          Json.str(origin, "facing", "south"));
    }
  }

  /**
   * A movement-error frame. "stale" and "invalid" codes only call for a redraw, not a reported
   * failure.
   */
  public static final class Error {
    public final String code;
    public final String reason;
    public final long retryAfter;

    public Error(String code, String reason, long retryAfter) {
      this.code = code;
      this.reason = reason;
      // A negative wait is clamped so retryAfter is never below 0. For example, -5 becomes 0.
      this.retryAfter = Math.max(0, retryAfter);
    }

    public static Error read(JsonObject error) {
      // A frame with no code reads as "invalid", so it only asks for a redraw and shows no
      // failure.
      return new Error(Json.str(error, "code", "invalid"), Json.str(error, "reason"), Json.num(error, "retryAfter", 0));
    }

    public static Error of(String code) {
      return new Error(code, null, 0);
    }

    public boolean redrawOnly() {
      return "stale".equals(code) || "invalid".equals(code);
    }
  }

  /**
   * A "move" frame: whether the account is walking or standing, its goal while doing goto, and
   * why the last walk ended while idle.
   */
  public static final class State {
    public final boolean ok;
    public final String reason;
    public final String doing;
    public final int[] to;
    public final String name;
    public final String ended;
    public final boolean sneak;
    public final boolean tradeLock;

    public State(boolean ok, String reason, String doing, int[] to, String name, String ended, boolean sneak, boolean tradeLock) {
      this.ok = ok;
      this.reason = reason;
      this.doing = doing;
      this.to = to;
      this.name = name;
      this.ended = ended;
      this.sneak = sneak;
      this.tradeLock = tradeLock;
    }

    public static State read(JsonObject frame) {
      // Any state other than "ok" means movement is off, and a missing state counts as "off".
      boolean ok = "ok".equals(Json.str(frame, "state", "off"));
      JsonObject goal = Json.obj(frame, "to");
      int[] to =
          goal == null
              ? null
              : new int[] {
                (int) Json.num(goal, "x", 0),
                (int) Json.num(goal, "y", 0),
                (int) Json.num(goal, "z", 0)
              };
      String doing = Json.str(frame, "doing", "idle");
      String reported = doing;
      // Any activity outside the four walking kinds, including a missing one, is reported as
      // "idle". Callers therefore only ever see those five values.
      switch (reported) {
        case "step":
        case "goto":
        case "approach":
        case "follow":
          break;
        default:
          reported = "idle";
          break;
      }
      // Fields are kept only where they apply. The reason is kept only when off and defaults to
      // "service", the goal only while doing goto, and ended only while idle. So a goal from an
      // earlier goto never shows during follow.
      return new State(
          ok,
          ok ? null : Json.str(frame, "reason", "service"),
          reported,
          "goto".equals(reported) ? to : null,
          Json.str(frame, "name"),
          "idle".equals(reported) ? Json.str(frame, "ended") : null,
          Json.bool(frame, "sneak", false),
          "trade".equals(Json.str(frame, "lock")));
    }

    /**
     * A walking activity on a frame that is not "ok" still counts as not going.
     */
    public boolean going() {
      return ok && ("step".equals(doing) || "goto".equals(doing) || "approach".equals(doing) || "follow".equals(doing));
    }
  }
}
