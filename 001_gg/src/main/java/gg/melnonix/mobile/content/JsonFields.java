/*
 * Strict readers for Gson trees that turn each missing, null or wrongly typed field into a checked
 * Unreadable that names the field. Required readers throw on a missing or null value, and optional
 * readers return null for either. Default readers return the fallback only when the key is absent,
 * and a present key, even one holding JSON null, must have the right type. Timestamps go through
 * Rfc3339.parse, and integers get an exact range check on their decimal text.
 */
package gg.melnonix.mobile.content;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

final class JsonFields {
    /**
     * Whole-number text only: an optional minus and digits, with no fraction, exponent or plus
     * sign.
     */
    private static final Pattern INTEGER = Pattern.compile("^-?[0-9]+$");

    private JsonFields() {}

    static final class Unreadable extends Exception {
        Unreadable(String message) { super(message); }
    }

    static JsonObject object(JsonElement value, String field) throws Unreadable {
        if (value == null || !value.isJsonObject()) {
            throw new Unreadable(field + " is not an object");
        }
        return value.getAsJsonObject();
    }

    /**
     * An absent key and an explicit JSON null are treated alike and both give null.
     */
    private static JsonElement present(JsonObject source, String field) {
        JsonElement value = source.get(field);
        return value == null || value.isJsonNull() ? null : value;
    }

    private static boolean has(JsonObject source, String field) {
        return source.has(field);
    }

    /**
     * Only JSON strings pass; numbers and booleans are not converted.
     */
    private static String string(JsonElement value, String field) throws Unreadable {
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new Unreadable(field + " is not a string");
        }
        return value.getAsString();
    }

    static String requiredString(JsonObject source, String field) throws Unreadable {
        JsonElement value = present(source, field);
        if (value == null) throw new Unreadable(field + " is missing");
        return string(value, field);
    }

    /**
     * Unlike optionalString, an explicit null throws here instead of falling back.
     */
    static String defaultString(JsonObject source, String field, String fallback) throws Unreadable {
        if (!has(source, field)) return fallback;
        JsonElement value = source.get(field);
        if (value.isJsonNull()) throw new Unreadable(field + " is null");
        return string(value, field);
    }

    static String optionalString(JsonObject source, String field) throws Unreadable {
        JsonElement value = present(source, field);
        return value == null ? null : string(value, field);
    }

    static long requiredTimestamp(JsonObject source, String field) throws Unreadable {
        Long value = Rfc3339.parse(requiredString(source, field));
        if (value == null) throw new Unreadable(field + " is not a timestamp");
        return value;
    }

    static Long optionalTimestamp(JsonObject source, String field) throws Unreadable {
        String value = optionalString(source, field);
        if (value == null) return null;
        Long timestamp = Rfc3339.parse(value);
        if (timestamp == null) throw new Unreadable(field + " is not a timestamp");
        return timestamp;
    }

    /**
     * An explicit null or the string "true" both throw, because only a JSON boolean is accepted.
     */
    static boolean defaultBoolean(JsonObject source, String field, boolean fallback) throws Unreadable {
        if (!has(source, field)) return fallback;
        JsonElement value = source.get(field);
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
            throw new Unreadable(field + " is not a boolean");
        }
        return value.getAsBoolean();
    }

    static long integer(JsonElement value, String field, long min, long max) throws Unreadable {
        if (value == null || !value.isJsonPrimitive()) {
            throw new Unreadable(field + " is not an integer");
        }
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (!primitive.isNumber()) throw new Unreadable(field + " is not an integer");
        // The number's string form must match INTEGER, so a value written as 5.0 or 1e3 is
        // rejected even though it is whole.
        String text = primitive.getAsNumber().toString();
        if (!INTEGER.matcher(text).matches()) throw new Unreadable(field + " is not an integer");
        // Comparing as BigInteger catches values beyond long, such as 9223372036854775808, as out
        // of range instead of letting them overflow; min and max are inclusive.
        BigInteger number = new BigInteger(text);
        if (number.compareTo(BigInteger.valueOf(min)) < 0
                || number.compareTo(BigInteger.valueOf(max)) > 0) {
            throw new Unreadable(field + " is out of range");
        }
        return number.longValue();
    }

    static long requiredInteger(JsonObject source, String field, long min, long max) throws Unreadable {
        JsonElement value = present(source, field);
        if (value == null) throw new Unreadable(field + " is missing");
        return integer(value, field, min, max);
    }

    static long defaultInteger(JsonObject source, String field, long fallback, long min, long max)
            throws Unreadable {
        // A key that is present with JSON null reaches integer and throws "not an integer".
        return has(source, field) ? integer(source.get(field), field, min, max) : fallback;
    }

    static Long optionalInteger(JsonObject source, String field, long min, long max) throws Unreadable {
        JsonElement value = present(source, field);
        return value == null ? null : integer(value, field, min, max);
    }

    static JsonArray defaultArray(JsonObject source, String field) throws Unreadable {
        // An absent key gives a new empty array, while a present non-array value, including null,
        // throws.
        if (!has(source, field)) return new JsonArray();
        JsonElement value = source.get(field);
        if (!value.isJsonArray()) throw new Unreadable(field + " is not an array");
        return value.getAsJsonArray();
    }

    static List<String> defaultStringList(JsonObject source, String field) throws Unreadable {
        List<String> result = new ArrayList<>();
        JsonArray values = defaultArray(source, field);
        // Every element must be a string, and one bad element fails the whole list under the field
        // name.
        for (JsonElement value : values) result.add(string(value, field));
        return result;
    }

    static JsonObject optionalObject(JsonObject source, String field) throws Unreadable {
        JsonElement value = present(source, field);
        return value == null ? null : object(value, field);
    }
}
