/*
 * Gson-based readers that pull fields out of server frames and stored documents. Each takes a
 * possibly null object and a key, checks the element's JSON type before converting, and otherwise
 * returns null, an empty container or the caller's default. The parse methods catch Gson's runtime
 * exceptions. The readers build on one another: the defaulted str wraps str, numOrNull relies on
 * has and num, and objects walks arr.
 */
package gg.melnonix.mobile.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Read-only JSON navigation. Every reader is total: a missing key, a wrong
 *  type, a malformed document — all of them produce the caller's default,
 *  never an exception. */
public final class Json {

    private Json() {}

    // ---- navigation ------------------------------------------------------

    /** Parse a document. Null (never a throw) on malformed JSON or a
     *  non-object root. */
    public static JsonObject parseObject(String json) {
        // Null or an empty string returns null without parsing.
        if (json == null || json.isEmpty()) return null;
        try {
            JsonElement root = JsonParser.parseString(json);
            // A valid document whose root is an array or a primitive also gives null.
            if (root != null && root.isJsonObject()) return root.getAsJsonObject();
        } catch (RuntimeException ignored) { /* malformed input reads as null */ }
        return null;
    }

    /** Parse any root. Null on failure. */
    public static JsonElement parse(String json) {
        if (json == null || json.isEmpty()) return null;
        try {
            // Any root kind is returned here, so callers must check what they got.
            return JsonParser.parseString(json);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        // A key holding a non-object, JSON null included, gives null.
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    public static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        // A missing or non-array value gives a fresh empty array, so callers can iterate it
        // without a null check.
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    public static boolean has(JsonObject o, String key) {
        // A key that is present but holds JSON null counts as absent.
        return o != null && o.has(key) && !o.get(key).isJsonNull();
    }

    // ---- scalars ---------------------------------------------------------

    public static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || !e.isJsonPrimitive()) return null;
        JsonPrimitive p = e.getAsJsonPrimitive();
        // Numbers and booleans are not turned into text, so {"id": 5} gives null.
        return p.isString() ? p.getAsString() : null;
    }

    public static String str(JsonObject o, String key, String dflt) {
        String v = str(o, key);
        return v != null ? v : dflt;
    }

    public static boolean bool(JsonObject o, String key, boolean dflt) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || !e.isJsonPrimitive()) return dflt;
        JsonPrimitive p = e.getAsJsonPrimitive();
        // Only a real boolean counts; the string "true" gives the default.
        return p.isBoolean() ? p.getAsBoolean() : dflt;
    }

    public static long num(JsonObject o, String key, long dflt) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || !e.isJsonPrimitive()) return dflt;
        JsonPrimitive p = e.getAsJsonPrimitive();
        // A numeric string such as "12" is not a number here and gives the default.
        if (!p.isNumber()) return dflt;
        try {
            double d = p.getAsDouble();
            if (Double.isNaN(d) || Double.isInfinite(d)) return dflt;
            // Example: 12.9 gives 12 and -1.5 gives -1.
            return (long) d;   // truncating
        } catch (RuntimeException e2) {
            return dflt;
        }
    }

    /** Distinguishes "absent" from a present 0: null unless the key holds a
     *  number. */
    public static Long numOrNull(JsonObject o, String key) {
        if (!has(o, key)) return null;
        JsonElement e = o.get(key);
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) return null;
        // Example: {"n": 0} gives 0, while {"n": null} and {"n": "0"} give null.
        return num(o, key, 0);
    }

    public static List<String> strings(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        // A missing key gives the immutable empty list; otherwise a new mutable list is built.
        if (e == null || !e.isJsonArray()) return Collections.emptyList();
        List<String> out = new ArrayList<>();
        for (JsonElement el : e.getAsJsonArray()) {
            // Non-string elements are skipped, so ["a", 1, "b"] gives [a, b].
            if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()) {
                out.add(el.getAsString());
            }
        }
        return out;
    }

    public static List<JsonObject> objects(JsonObject o, String key) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement el : arr(o, key)) {
            // Non-object elements are skipped without notice.
            if (el.isJsonObject()) out.add(el.getAsJsonObject());
        }
        return out;
    }
}
