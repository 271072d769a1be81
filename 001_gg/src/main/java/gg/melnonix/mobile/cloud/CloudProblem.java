package gg.melnonix.mobile.cloud;

import com.google.gson.JsonObject;

import gg.melnonix.mobile.social.Json;

/**
 * A failed cloud call: its kind, HTTP status, error code, retry delay and the error object.
 */
public final class CloudProblem extends Exception {

  public enum Kind {
    /** no answer, a 5xx, or an answer without a code. */
    UNAVAILABLE,

    /** 401. */
    SIGNED_OUT,

    /** 429. */
    RATE_LIMITED,

    /** code {@code host_offline}. */
    HOST_OFFLINE,

    /** 412 or code {@code rev_conflict}. */
    CONFLICT,

    /** any other answer with a code. */
    REFUSED,

    /** a failure reported through {@link #failed}. */
    FAILED,
  }

  public final Kind kind;
  public final int status;
  public final String code;
  /** from {@code error.retryAfter}, else the header; 0 when neither gives one. */
  public final long retryAfter;

  public final JsonObject error;

  public CloudProblem(Kind kind, int status, String code, long retryAfter, JsonObject error) {
    this(
        kind,
        status,
        code,
        retryAfter,
        error,
        kind + (code != null ? " " + code : "") + (status > 0 ? " (" + status + ")" : ""));
  }

  private CloudProblem(
      Kind kind, int status, String code, long retryAfter, JsonObject error, String message) {
    super(message);
    this.kind = kind;
    this.status = status;
    this.code = code;
    this.retryAfter = retryAfter;
    // error is never null, so the accessors below always read from an object.
    this.error = error != null ? error : new JsonObject();
  }

  public static CloudProblem unavailable(String why) {
    return new CloudProblem(Kind.UNAVAILABLE, 0, null, 0, null, "unavailable: " + why);
  }

  public static CloudProblem failed(String why) {
    return new CloudProblem(Kind.FAILED, 0, null, 0, null, "failed: " + why);
  }

  /** builds the problem from an HTTP error answer. */
  public static CloudProblem of(int status, String text, String retryAfterHeader) {
    JsonObject error = Json.obj(Json.parseObject(text), "error");
    String code = Json.str(error, "code");
    long retryAfter = Json.num(error, "retryAfter", 0);
    // A retryAfter in the body wins; the header is used only when the body gives none or a value
    // not above 0, and only as whole seconds.
    if (retryAfter <= 0 && retryAfterHeader != null) {
      try {
        retryAfter = Long.parseLong(retryAfterHeader.trim());
      } catch (NumberFormatException ignored) {
      }
    }

    Kind kind;
    if (code == null) {
      // Without a code, 412 and 5xx are both UNAVAILABLE; only 401 and 429 are told apart.
      kind =
          status == 401
              ? Kind.SIGNED_OUT
              : status == 429 ? Kind.RATE_LIMITED : Kind.UNAVAILABLE;
    } else if (status == 401) {
      kind = Kind.SIGNED_OUT;
    } else if (status == 429) {
      kind = Kind.RATE_LIMITED;
    } else if ("host_offline".equals(code)) {
      kind = Kind.HOST_OFFLINE;
    } else if (status == 412 || "rev_conflict".equals(code)) {
      kind = Kind.CONFLICT;
    } else if (status >= 500) {
      kind = Kind.UNAVAILABLE;
    } else {
      kind = Kind.REFUSED;
    }

    // A negative delay becomes 0.
    return new CloudProblem(kind, status, code, Math.max(0, retryAfter), error);
  }

  /** this exact code, so {@code e.is("order_rejected")} and not a catch on {@link #kind}. */
  public boolean is(String code) {
    // The argument must not be null; a problem with no code never matches.
    return code.equals(this.code);
  }

  /** {@code error.field}. */
  public String field() {
    return Json.str(error, "field");
  }

  /** {@code error.reason}. */
  public String reason() {
    return Json.str(error, "reason");
  }

  /** An order refused with reason "question" under the "rmt" rule. */
  public boolean asksMoney() {
    return is("order_rejected") && "question".equals(reason()) && "rmt".equals(string("rule"));
  }

  /** {@code error.problem}. */
  public String problem() {
    return Json.str(error, "problem");
  }

  /** {@code error.until}, or null. */
  public Long until() {
    return Json.numOrNull(error, "until");
  }

  public long number(String term, long otherwise) {
    return Json.num(error, term, otherwise);
  }

  public String string(String term) {
    return Json.str(error, term);
  }

  public JsonObject object(String term) {
    return Json.obj(error, term);
  }

  /** the service is paused or Plus is off. */
  public boolean paused() {
    return is("service_paused") || is("plus_off");
  }
}
