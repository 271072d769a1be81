/*
 * Defines the Messenger message codes and Bundle keys for client–service traffic, and converts
 * statuses, log lines and alerts to and from compact JSON with one-letter keys. The encoders write
 * enum values as lowercase names and leave out zero, null or empty fields. The decoders read every
 * field through str, strOrNull, num and bool, which turn a missing or wrong-typed field into "",
 * null, 0 or false, so an omitted field comes back as its default. Broken JSON gives an empty
 * object or list instead of an exception.
 */
package gg.melnonix.mobile.afk.link;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import gg.melnonix.mobile.afk.api.AfkAlert;
import gg.melnonix.mobile.afk.api.AfkLine;
import gg.melnonix.mobile.afk.api.AfkReason;
import gg.melnonix.mobile.afk.api.AfkState;
import gg.melnonix.mobile.afk.api.AfkStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Канал AFK-сервис {@literal <->} клиент: коды сообщений {@literal Messenger}, ключи Bundle
 * и JSON-кодеки статусов, строк лога и тревог.
 */
public final class AfkIpc {

    private AfkIpc() {
    }

    // --- от клиента к сервису ---
    public static final int HELLO = 1;         // arg1: 1 — полный режим, 0 — обычный
    public static final int BYE = 2;
    public static final int SEND = 3;
    public static final int STOP = 4;
    public static final int STOP_ALL = 5;
    public static final int RECONNECT = 6;

    // --- от сервиса к клиенту ---
    public static final int STATUSES = 101;    // data: j = [статус,...]
    public static final int STATUS = 102;      // data: j = статус
    public static final int BACKLOG = 103;     // data: a, j = [строка,...]
    public static final int LINE = 104;        // data: j = строка
    public static final int ALERT = 105;       // data: j = тревога
    public static final int SEND_RESULT = 106; // arg1: номер запроса; data: x — ключ результата

    // --- ключи Bundle ---
    public static final String KEY_JSON = "j";
    public static final String KEY_ACCOUNT = "a";
    public static final String KEY_TEXT = "x";

    // --- статус ---

    public static JsonObject status(AfkStatus s) {
        JsonObject j = new JsonObject();
        j.addProperty("a", s.accountId);
        j.addProperty("n", s.name);
        j.addProperty("s", s.state.name().toLowerCase(Locale.ROOT));
        // Zero values are left out. On decoding, num returns 0 for a missing key, so since = 0
        // comes back as 0.
        if (s.since != 0) j.addProperty("t", s.since);
        if (s.inGameSince != 0) j.addProperty("g", s.inGameSince);
        if (s.nextAttemptAt != 0) j.addProperty("x", s.nextAttemptAt);
        if (s.attempt != 0) j.addProperty("c", s.attempt);
        if (s.reason != null) j.addProperty("r", s.reason.key());
        if (s.serverMessage != null) j.addProperty("m", s.serverMessage);
        return j;
    }

    public static AfkStatus status(JsonObject j) {
        // The attempt count is read as a long and narrowed with a cast, which keeps only its low
        // 32 bits.
        return new AfkStatus(str(j, "a"), str(j, "n"),
                state(str(j, "s")),
                num(j, "t"), num(j, "g"), num(j, "x"), (int) num(j, "c"),
                AfkReason.ofKey(strOrNull(j, "r")), strOrNull(j, "m"));
    }

    /**
     * Matches the key against each constant's lowercase name, case-sensitively. An unknown key, or
     * the "" that str gives for a missing field, falls back to CONNECTING.
     */
    static AfkState state(String key) {
        for (AfkState s : AfkState.values()) {
            if (s.name().toLowerCase(Locale.ROOT).equals(key)) return s;
        }
        return AfkState.CONNECTING;   // неизвестное состояние
    }

    public static String statuses(List<AfkStatus> all) {
        JsonArray a = new JsonArray();
        for (AfkStatus s : all) a.add(status(s));
        return a.toString();
    }

    /**
     * Array elements that are not objects are dropped by objects, so the result can be shorter
     * than the JSON array.
     */
    public static List<AfkStatus> statuses(String json) {
        List<AfkStatus> out = new ArrayList<>();
        for (JsonObject j : objects(json)) out.add(status(j));
        return out;
    }

    // --- строка лога ---

    public static JsonObject line(AfkLine l) {
        JsonObject j = new JsonObject();
        j.addProperty("a", l.accountId);
        j.addProperty("q", l.seq);
        j.addProperty("t", l.time);
        j.addProperty("k", l.kind.name().toLowerCase(Locale.ROOT));
        j.addProperty("x", l.text);
        // Spans are written only when there are any. A missing "p" decodes to an empty span list.
        if (!l.spans.isEmpty()) {
            JsonArray p = new JsonArray();
            for (AfkLine.Span s : l.spans) {
                // The four values go in a fixed order: start, end, color, style. The decoder reads
                // them back by index 0 to 3, so both sides must keep this order.
                JsonArray one = new JsonArray();
                one.add(s.start);
                one.add(s.end);
                one.add(s.color);
                one.add(s.style);
                p.add(one);
            }
            j.add("p", p);
        }
        if (l.sender != null) j.addProperty("f", l.sender);
        if (l.mentioned) j.addProperty("m", true);
        return j;
    }

    public static AfkLine line(JsonObject j) {
        List<AfkLine.Span> spans = new ArrayList<>();
        JsonElement pe = j.get("p");
        if (pe != null && pe.isJsonArray()) {
            for (JsonElement e : pe.getAsJsonArray()) {
                // Entries that are not arrays, or that do not have exactly four elements, are
                // skipped instead of failing the whole line.
                if (!e.isJsonArray() || e.getAsJsonArray().size() != 4) continue;
                JsonArray one = e.getAsJsonArray();
                spans.add(new AfkLine.Span(one.get(0).getAsInt(), one.get(1).getAsInt(),
                        one.get(2).getAsInt(), one.get(3).getAsInt()));
            }
        }
        return new AfkLine(str(j, "a"), num(j, "q"), num(j, "t"),
                lineKind(str(j, "k")), str(j, "x"), spans,
                strOrNull(j, "f"), bool(j, "m"));
    }

    static AfkLine.Kind lineKind(String key) {
        for (AfkLine.Kind k : AfkLine.Kind.values()) {
            if (k.name().toLowerCase(Locale.ROOT).equals(key)) return k;
        }
        // A line kind that is unknown or missing falls back to SYSTEM.
        return AfkLine.Kind.SYSTEM;
    }

    public static String lines(List<AfkLine> all) {
        JsonArray a = new JsonArray();
        for (AfkLine l : all) a.add(line(l));
        return a.toString();
    }

    public static List<AfkLine> lines(String json) {
        List<AfkLine> out = new ArrayList<>();
        for (JsonObject j : objects(json)) out.add(line(j));
        return out;
    }

    // --- тревога ---

    public static JsonObject alert(AfkAlert a) {
        JsonObject j = new JsonObject();
        j.addProperty("a", a.accountId);
        j.addProperty("n", a.name);
        j.addProperty("k", a.kind.name().toLowerCase(Locale.ROOT));
        // Empty text is not written. On decoding, str turns the missing "x" back into "".
        if (!a.text.isEmpty()) j.addProperty("x", a.text);
        if (a.reason != null) j.addProperty("r", a.reason.key());
        j.addProperty("t", a.time);
        return j;
    }

    /** Тревога неизвестного типа возвращается как null. */
    public static AfkAlert alert(JsonObject j) {
        String type = str(j, "k");
        AfkAlert.Kind kind = null;
        for (AfkAlert.Kind k : AfkAlert.Kind.values()) {
            if (k.name().toLowerCase(Locale.ROOT).equals(type)) kind = k;
        }
        // An alert type that is unknown or missing gives null. AfkClient checks for null before
        // passing an alert to its sink.
        if (kind == null) return null;
        return new AfkAlert(str(j, "a"), str(j, "n"), kind, str(j, "x"),
                AfkReason.ofKey(strOrNull(j, "r")), num(j, "t"));
    }

    // --- разбор ---

    /** Разбор JSON-объекта; при ошибке разбора или не-объекте возвращает пустой объект. */
    public static JsonObject object(String json) {
        try {
            // AfkClient calls this only after checking that json is not null. A syntax error is a
            // RuntimeException, which the catch turns into an empty object.
            JsonElement e = JsonParser.parseString(json);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    static List<JsonObject> objects(String json) {
        List<JsonObject> out = new ArrayList<>();
        // A message without a JSON payload yields an empty list. For example, a STATUSES message
        // with no data reaches the sink as an empty list.
        if (json == null) return out;
        try {
            JsonElement e = JsonParser.parseString(json);
            if (!e.isJsonArray()) return out;
            for (JsonElement el : e.getAsJsonArray()) {
                if (el.isJsonObject()) out.add(el.getAsJsonObject());
            }
        } catch (RuntimeException ignored) {
            // Битый JSON: пустой список.
        }
        return out;
    }

    static String str(JsonObject j, String k) {
        String s = strOrNull(j, k);
        return s == null ? "" : s;
    }

    static String strOrNull(JsonObject j, String k) {
        JsonElement e = j.get(k);
        // getAsString also accepts numeric and boolean primitives, so 5 reads as "5" and true
        // reads as "true". Arrays, objects and JSON null give null.
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    static long num(JsonObject j, String k) {
        JsonElement e = j.get(k);
        // A string primitive such as "5" gives 0, because only real JSON numbers are accepted.
        return e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber() ? 0 : e.getAsLong();
    }

    static boolean bool(JsonObject j, String k) {
        JsonElement e = j.get(k);
        // Only a real JSON true counts. The string "true", a number or a missing key all give
        // false.
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() && e.getAsBoolean();
    }
}
