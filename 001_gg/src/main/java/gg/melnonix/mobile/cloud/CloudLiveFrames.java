/*
 * Decodes the live socket's JSON frames by their "t" type and hands each to a Listener, and builds
 * the outgoing watch and unwatch frames. CloudLive parses each text message, posts it to the main
 * thread, and passes it to dispatch there. It sends the PING and KEEP strings on its own timers,
 * using the timing constants below, and maps each close code to an After through after(). A
 * dispatch result of false only marks a frame as skipped; no exception is thrown for unknown or
 * incomplete frames.
 */
package gg.melnonix.mobile.cloud;

import com.google.gson.JsonObject;

import gg.melnonix.mobile.cloud.auto.AutoFrames;
import gg.melnonix.mobile.cloud.console.Bars;
import gg.melnonix.mobile.cloud.inventory.InvFrames;
import gg.melnonix.mobile.cloud.movement.MoveFrames;
import gg.melnonix.mobile.social.Json;

import java.util.List;
import java.util.Map;

/**
 * The live socket's frames: decoding incoming ones and building outgoing ones.
 */
public final class CloudLiveFrames {

    private CloudLiveFrames() {
    }

    /** What to do after the socket closed, read from its close code. */
    public enum After {
        /** 4000 */
        REPLACED,
        /** 4001 */
        SIGNED_OUT,
        /** 4004 */
        RECONNECT_NOW,
        /** 4008 */
        WAIT_A_MINUTE,
        /** Any other code. */
        BACKOFF
    }

    /** Receives decoded frames. */
    public interface Listener {
        /**
         * Defaults apply when fields are absent: a frame with no "host" object reports offline, no
         * "leaseSeconds" gives 600, and no "now" gives 0. CloudLive has already resent every watch
         * before this is called.
         */
        void hello(boolean leafOnline, List<String> watched, long lease, long serverTimeMs);

        /**
         * Called for any bye frame with no required fields. CloudLive does not end the socket on
         * it; only a close or failure does that.
         */
        void bye(String reason);

        void host(boolean online);

        /**
         * The code falls back to "bad_request", and the account is passed whatever Json.str
         * returns for "acct", because error frames are not required to name one.
         */
        void error(String reason, String account);

        /**
         * Called only when both "acct" and the nested "live" object are present. Otherwise
         * dispatch returns false.
         */
        void state(String account, JsonObject live);

        void ai(String account, JsonObject ai);

        /**
         * "skipped" defaults to 0 and is narrowed to int, and resync comes from the frame's
         * "snapshot" flag, defaulting to false.
         */
        void console(String account, List<CloudModel.ConsoleLine> lines, int skipped,
                     boolean resync);

        /**
         * Called only when Approval.read yields an approval from the frame's "approval" object and
         * "acct" is present.
         */
        void approval(String account, CloudModel.Approval approval);

        /**
         * The methods from here on are empty defaults, so a listener only overrides the frame
         * kinds it handles.
         */
        default void bars(String account, gg.melnonix.mobile.cloud.console.Bars bars) {
        }

        default void inventory(String account, gg.melnonix.mobile.cloud.inventory.InvFrames.Inv inventory) {
        }

        /** The result of an inventory request, by its id; {@code error} is null on success. */
        default void invResult(String id, gg.melnonix.mobile.cloud.inventory.InvFrames.Error error) {
        }

        default void window(String account, gg.melnonix.mobile.cloud.inventory.InvFrames.Win win) {
        }

        default void invState(String account, gg.melnonix.mobile.cloud.inventory.InvFrames.Status status) {
        }

        default void position(String account, gg.melnonix.mobile.cloud.movement.MoveFrames.Pos pos) {
        }

        default void moveState(String account,
                               gg.melnonix.mobile.cloud.movement.MoveFrames.State state) {
        }

        /** The result of a movement request, by its id; {@code error} is null on success. */
        default void moveResult(String correlationId,
                                gg.melnonix.mobile.cloud.movement.MoveFrames.Error error) {
        }

        default void autoState(String account, gg.melnonix.mobile.cloud.auto.AutoFrames.Update update) {
        }

        /** The result of an auto request, by its id; {@code error} is null on success. */
        default void autoResult(String id, gg.melnonix.mobile.cloud.auto.AutoFrames.Error error) {
        }

        /**
         * The map comes from the frame's "orders" object through OrderView.map.
         */
        default void orders(String account, Map<String, gg.melnonix.mobile.cloud.PlusModel.OrderView> orders) {
        }

        default void audit(String account, List<PlusModel.AuditEntry> entries) {
        }

        /** Unread player messages changed. */
        default void message(String account, int count, long at) {
        }

    }

    /**
     * These shorter overloads pass null for each flag they lack, so that subscription is left out
     * of the frame.
     */
    public static JsonObject watch(String account, boolean full, Boolean inv) {
        return watch(account, full, inv, null);
    }

    /** A watch frame for one account. */
    public static JsonObject watch(String account, boolean full) {
        return watch(account, full, null);
    }

    public static JsonObject watch(String account, boolean full, Boolean inv, Boolean move) {
        return watch(account, full, inv, move, null);
    }

    /** A watch frame; each subscription flag is sent only when not null. */
    public static JsonObject watch(String account, boolean full, Boolean inv, Boolean move, Boolean auto) {
        JsonObject f = new JsonObject();
        f.addProperty("t", "watch");
        f.addProperty("acct", account);
        // The ai key is written only when true; a false full omits it rather than sending false.
        if (full) {
            f.addProperty("ai", Boolean.TRUE);
        }
        // A flag of false is sent as false, so the server can turn a subscription off. For
        // example, watch("a", false, true, null, false) gives
        // {"t":"watch","acct":"a","inv":true,"auto":false}. On hello, CloudLive turns off flags
        // into null so they are left out.
        if (inv != null) {
            f.addProperty("inv", inv);
        }
        if (move != null) {
            f.addProperty("move", move);
        }
        if (auto != null) {
            f.addProperty("auto", auto);
        }
        return f;
    }

    /**
     * Decodes one frame by its {@code t} and hands it to the listener. Returns
     * false for an unknown type or a frame missing what its type needs.
     */
    public static boolean dispatch(JsonObject f, Listener listener) {
        if (f == null) return false;
        // A missing "t" becomes "" so the switch gets a non-null string and falls to default,
        // returning false.
        String type = Json.str(f, "t", "");
        String acct = Json.str(f, "acct");
        switch (type) {
            case "aiapproval": {
                CloudModel.Approval approval = CloudModel.Approval.read(Json.obj(f, "approval"));
                if (acct != null && approval != null) {
                    listener.approval(acct, approval);
                    return true;
                }
                return false;
            }
            case "autost": {
                if (acct == null) {
                    return false;
                }
                // Update.read gets the whole frame, not a nested object, so every field other than
                // "acct" is its to read.
                listener.autoState(acct, AutoFrames.Update.read(f));
                return true;
            }
            // Request results are matched by "id" alone; no account is needed.
            case "invres": {
                String id = Json.str(f, "id");
                if (id == null) return false;
                InvFrames.Error failed = null;
                JsonObject error = Json.obj(f, "error");
                // An error object, or a missing ok, means the request failed.
                if (error != null || !Json.bool(f, "ok", false)) {
                    // An empty object stands in when there is no error object, so the listener
                    // still gets a non-null error. For example, {"t":"invres","id":"x"} has no
                    // "ok", so it is reported as failed.
                    failed = InvFrames.Error.read(error != null ? error : new JsonObject());
                }
                listener.invResult(id, failed);
                return true;
            }
            case "movres": {
                String id = Json.str(f, "id");
                if (id == null) return false;
                MoveFrames.Error failed = null;
                JsonObject error = Json.obj(f, "error");
                // Same rule as invres: an error object, or "ok" missing or false, means failure.
                if (error != null || !Json.bool(f, "ok", false)) {
                    failed = MoveFrames.Error.read(error != null ? error : new JsonObject());
                }
                listener.moveResult(id, failed);
                return true;
            }
            case "autores": {
                String id = Json.str(f, "id");
                if (id == null) return false;
                AutoFrames.Error failed = null;
                JsonObject error = Json.obj(f, "error");
                if (error != null || !Json.bool(f, "ok", false)) {
                    failed = AutoFrames.Error.read(error != null ? error : new JsonObject());
                }
                listener.autoResult(id, failed);
                return true;
            }
            case "st": {
                JsonObject live = Json.obj(f, "live");
                if (acct != null && live != null) {
                    listener.state(acct, live);
                    return true;
                }
                return false;
            }
            case "aud": {
                if (acct == null) {
                    return false;
                }
                listener.audit(acct, PlusModel.AuditEntry.list(f, "items"));
                return true;
            }
            case "bye": {
                listener.bye(Json.str(f, "reason"));
                return true;
            }
            case "con": {
                // Console frames need an account but may carry no lines; ConsoleLine.list decides
                // what an absent "lines" yields.
                if (acct == null) return false;
                listener.console(acct, CloudModel.ConsoleLine.list(f, "lines"),
                    (int) Json.num(f, "skipped", 0L), Json.bool(f, "snapshot", false));
                return true;
            }
            case "inv": {
                if (acct == null) {
                    return false;
                }
                listener.inventory(acct, InvFrames.Inv.read(f));
                return true;
            }
            case "pos": {
                if (acct == null) {
                    return false;
                }
                listener.position(acct, MoveFrames.Pos.read(f));
                return true;
            }
            case "win": {
                if (acct == null) {
                    return false;
                }
                listener.window(acct, InvFrames.Win.read(f));
                return true;
            }
            case "aist": {
                JsonObject ai = Json.obj(f, "ai");
                if (acct != null && ai != null) {
                    listener.ai(acct, ai);
                    return true;
                }
                return false;
            }
            case "bars": {
                if (acct == null) {
                    return false;
                }
                listener.bars(acct, Bars.read(f));
                return true;
            }
            case "host": {
                listener.host(Json.bool(f, "online", false));
                return true;
            }
            case "pong": {
                // Nothing to hand on; receiving it already reset the silence timer.
                return true;
            }
            case "aimsg": {
                if (acct == null) {
                    return false;
                }
                // "count" is narrowed to int and both values default to 0 when absent.
                listener.message(acct, (int) Json.num(f, "count", 0L), Json.num(f, "at", 0L));
                return true;
            }
            case "aiord": {
                if (acct == null) {
                    return false;
                }
                listener.orders(acct, PlusModel.OrderView.map(Json.obj(f, "orders")));
                return true;
            }
            case "error": {
                listener.error(Json.str(f, "code", "bad_request"), acct);
                return true;
            }
            case "hello": {
                // Json.obj may find no "host" object. The call still runs, because Json.bool is
                // given that result along with the default of false.
                listener.hello(Json.bool(Json.obj(f, "host"), "online", false), Json.strings(f, "accts"),
                    Json.num(f, "leaseSeconds", 600L), Json.num(f, "now", 0L));
                return true;
            }
            case "invst": {
                if (acct == null) {
                    return false;
                }
                listener.invState(acct, InvFrames.Status.read(f));
                return true;
            }
            case "movst": {
                if (acct == null) {
                    return false;
                }
                listener.moveState(acct, MoveFrames.State.read(f));
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * CloudLive sends this only for an account it was watching, after the hello, while the socket
     * is up.
     */
    public static JsonObject unwatch(String account) {
        JsonObject f = new JsonObject();
        f.addProperty("t", "unwatch");
        f.addProperty("acct", account);
        return f;
    }

    /**
     * Raw strings sent as they are by CloudLive's ping and keep timers, so no JSON is built per
     * send.
     */
    public static final String PING = "{\"t\":\"ping\"}";
    public static final String KEEP = "{\"t\":\"keep\"}";

    /** Pings go out at a random interval between these two. */
    public static final long PING_MIN_MS = 30_000L;
    /**
     * CloudLive waits PING_MIN_MS plus a random fraction of the 15,000 ms gap, so each ping goes
     * out 30 to 45 s after the last one.
     */
    public static final long PING_MAX_MS = 45_000L;
    /** How long to wait for any frame after a ping before giving up on the socket. */
    public static final long PONG_WAIT_MS = 20_000L;
    /** How often a keep frame goes out while accounts are watched. */
    public static final long KEEP_MS = 5 * 60 * 1000L;

    /** Maps a close code to what to do next. */
    public static After after(int code) {
        // Only the four 4xxx codes listed get their own outcome. A normal 1000 close or any other
        // code maps to BACKOFF. HTTP failures do not pass through here: CloudLive maps 401 and 404
        // itself.
        switch (code) {
            case 4000:
                return After.REPLACED;
            case 4001:
                return After.SIGNED_OUT;
            case 4004:
                return After.RECONNECT_NOW;
            case 4008:
                return After.WAIT_A_MINUTE;
            default:
                return After.BACKOFF;
        }
    }
}
