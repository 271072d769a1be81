/*
 * Holds the mark catalog parsed from a {rev, marks[]} body, plus helpers that read a user's mark
 * keys and work out which of the owner's marks are shown or hidden. read validates each Def and
 * caps the list, and toJson writes the same shape back. The lookups get, shown, first and own
 * return defs in catalog order. The static list helpers combine the owner's marks, a map of
 * pending edits keyed by mark key, the keys that arrived and a ledger into the marksHidden list to
 * send or the hidden list to keep after a frame. Colors, glyphs and shapes must come from the
 * fixed id lists near the end.
 */
package gg.melnonix.mobile.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The mark catalog: {rev, marks[]}. Invalid entries are dropped one at a time
 * and duplicate keys keep their first entry.
 */
public final class MarkCatalog {

    /** Most marks read from one catalog or key list. */
    public static final int MAX_MARKS = 31;

    /** Longest mark key. */
    static final int MAX_KEY_CHARS = 24;

    /** Longest mark name, in code points. */
    static final int MAX_NAME_CHARS = 32;

    /**
     * Keys are 1 to 24 characters of lowercase letters, digits, underscore or hyphen, so they
     * never contain the comma that key() uses as a separator.
     */
    private static final Pattern KEY = Pattern.compile("[a-z0-9_-]{1," + MAX_KEY_CHARS + "}");

    /** One mark: key, Turkish and English names, color, glyph and shape. */
    public static final class Def {
        public final String key;
        public final String nameTr;
        public final String nameEn;
        public final String color;
        /** One of {@link MarkCatalog#GLYPHS}. */
        public final String glyph;
        /** One of {@link MarkCatalog#SHAPES}. */
        public final String shape;

        public Def(String key, String nameTr, String nameEn, String color,
                   String glyph, String shape) {
            this.key = key;
            this.nameTr = nameTr;
            this.nameEn = nameEn;
            this.color = color;
            this.glyph = glyph;
            this.shape = shape;
        }

        public String name(boolean tr) {
            return tr ? nameTr : nameEn;
        }

        /** Opaque ARGB of the mark's color. */
        public int argb() {
            // Takes the RGB entry at the color's position in COLORS and sets the alpha byte to
            // 0xff; read accepts only colors listed in COLORS.
            return 0xff000000 | RGB[COLORS.indexOf(color)];
        }

        static Def read(JsonObject o) {
            final String key = Json.str(o, "key");
            final JsonObject name = Json.obj(o, "name");
            final String tr = Json.str(name, "tr");
            final String en = Json.str(name, "en");
            final String color = Json.str(o, "color");
            final String glyph = Json.str(o, "glyph");
            final String shape = Json.str(o, "shape");
            // A single invalid field drops the whole entry, and the caller skips it and keeps
            // reading.
            if (!isKey(key) || !readable(tr) || !readable(en)
                    || !COLORS.contains(color)
                    || !GLYPHS.contains(glyph)
                    || !SHAPES.contains(shape)) {
                return null;
            }
            return new Def(key, tr, en, color, glyph, shape);
        }

        JsonObject toJson() {
            final JsonObject o = new JsonObject();
            o.addProperty("key", key);
            final JsonObject name = new JsonObject();
            name.addProperty("tr", nameTr);
            name.addProperty("en", nameEn);
            o.add("name", name);
            o.addProperty("color", color);
            o.addProperty("glyph", glyph);
            o.addProperty("shape", shape);
            return o;
        }
    }

    public final long rev;
    /** Catalog order is display order. */
    public final List<Def> defs;

    public MarkCatalog(long rev, List<Def> defs) {
        this.rev = rev;
        // The list is copied and wrapped, so neither this catalog's users nor later edits to the
        // caller's list can change defs.
        this.defs = Collections.unmodifiableList(new ArrayList<>(defs));
    }

    /** The parsed catalog, or null when rev or marks is missing or malformed. */
    public static MarkCatalog read(JsonObject root) {
        // rev must be a non-negative whole number, and it is checked before being read as a long.
        if (root == null || !isNumber(root.get("rev"))) return null;
        final JsonElement marks = root.get("marks");
        if (marks == null || !marks.isJsonArray()) return null;
        final List<Def> defs = new ArrayList<>();
        final Set<String> seen = new HashSet<>();
        int i = 0;
        for (final JsonElement el : marks.getAsJsonArray()) {
            // The cap counts every element, valid or not: a marks array of 40 entries reads only
            // the first 31, even when some of those are dropped.
            if (i++ >= MAX_MARKS) break;
            final Def d = el.isJsonObject() ? Def.read(el.getAsJsonObject()) : null;
            // seen.add returns false for a key already taken, so a later duplicate is dropped and
            // the first entry wins.
            if (d != null && seen.add(d.key)) defs.add(d);
        }
        return new MarkCatalog(root.get("rev").getAsLong(), defs);
    }

    /** The body {@link #read} parses back. */
    public JsonObject toJson() {
        final JsonObject root = new JsonObject();
        root.addProperty("rev", rev);
        final JsonArray marks = new JsonArray();
        for (final Def d : defs) marks.add(d.toJson());
        root.add("marks", marks);
        return root;
    }

    public Def get(String key) {
        if (key == null) return null;
        // A linear scan, which stays short because read keeps at most MAX_MARKS defs.
        for (final Def d : defs) if (d.key.equals(key)) return d;
        return null;
    }

    /** Whether every key has a def in this catalog. */
    public boolean knowsAll(List<String> keys) {
        for (final String k : keys) if (get(k) == null) return false;
        return true;
    }

    /** The defs for the given keys, in catalog order; unknown keys are skipped. */
    public List<Def> shown(List<String> keys) {
        if (keys == null || keys.isEmpty()) return Collections.emptyList();
        final List<Def> out = new ArrayList<>();
        // Order follows the catalog, not the keys: with BUILTIN, the keys ["premium", "admin"]
        // give admin and then premium.
        for (final Def d : defs) if (keys.contains(d.key)) out.add(d);
        return out;
    }

    /** The first def in catalog order among the keys, or null. */
    public Def first(List<String> keys) {
        if (keys == null) return null;
        // Picks by catalog order, so with BUILTIN the keys ["verified", "admin"] yield admin.
        for (final Def d : defs) if (keys.contains(d.key)) return d;
        return null;
    }

    public static boolean isKey(String key) {
        return key != null && KEY.matcher(key).matches();
    }

    /**
     * The mark keys of a user body: {@code marks}, or else the legacy single
     * {@code mark} when it is "admin" or "verified".
     */
    public static List<String> keysOf(JsonObject root) {
        if (root == null) return Collections.emptyList();
        // A non-empty marks array wins; the single mark field is read only when marks is missing,
        // malformed or holds no valid key.
        final List<String> marks = readKeys(root.get("marks"));
        if (!marks.isEmpty()) return marks;
        final String one = Json.str(root, "mark");
        return "admin".equals(one) || "verified".equals(one)
                ? Collections.singletonList(one) : Collections.emptyList();
    }

    /** The hidden keys, or null when the body has no {@code marksHidden}. */
    public static List<String> hiddenOf(JsonObject root) {
        // A present but malformed marksHidden gives an empty list rather than null, so it still
        // counts as the body saying nothing is hidden.
        return root != null && root.has("marksHidden")
                ? readKeys(root.get("marksHidden")) : null;
    }

    static List<String> readKeys(JsonElement el) {
        if (el == null || !el.isJsonArray()) return Collections.emptyList();
        final List<String> keys = new ArrayList<>();
        int i = 0;
        for (final JsonElement k : el.getAsJsonArray()) {
            // As in read, the cap counts raw elements, and non-string keys, invalid keys and
            // repeats are dropped.
            if (i++ >= MAX_MARKS) break;
            if (k.isJsonPrimitive() && k.getAsJsonPrimitive().isString()) {
                final String s = k.getAsString();
                if (isKey(s) && !keys.contains(s)) keys.add(s);
            }
        }
        // An empty result is the shared empty list, and a non-empty one is wrapped so callers
        // cannot change it.
        return keys.isEmpty() ? Collections.emptyList()
                : Collections.unmodifiableList(keys);
    }

    /** A string id of a key list: each key followed by a comma. */
    public static String key(List<String> keys) {
        // ["admin", "verified"] gives "admin,verified,", and an empty or null list gives "".
        if (keys == null || keys.isEmpty()) return "";
        final StringBuilder sb = new StringBuilder();
        for (final String k : keys) sb.append(k).append(',');
        return sb.toString();
    }

    /** «lead, name, name» — the lead followed by each mark's name. */
    public static String spoken(String lead, List<Def> defs, boolean tr) {
        final StringBuilder sb = new StringBuilder(lead);
        // Each def's name is taken in the language that tr picks: lead "Marks" with BUILTIN admin
        // and premium in English gives "Marks, Projects admin, Premium Club member".
        for (final Def d : defs) sb.append(", ").append(d.name(tr));
        return sb.toString();
    }

    /**
     * The owner's marks in catalog order: shown keys as shown, otherwise
     * hidden keys as hidden.
     */
    public List<Own> own(List<String> shown, List<String> hidden) {
        final List<Own> out = new ArrayList<>();
        for (final Def d : defs) {
            // The shown check comes first, so a key in both lists counts as shown; keys in neither
            // list are left out.
            if (shown != null && shown.contains(d.key)) {
                out.add(new Own(d, true));
            } else if (hidden != null && hidden.contains(d.key)) {
                out.add(new Own(d, false));
            }
        }
        return out;
    }

    /**
     * The hidden list to send: owned marks hidden by a pending edit or, without
     * one, by their current state, plus arrived keys that are not owned.
     */
    public static List<String> hiddenToSend(List<Own> set, Map<String, Boolean> edits,
                                            List<String> arrived) {
        final List<String> hidden = new ArrayList<>();
        final Set<String> owned = new HashSet<>();
        for (final Own o : set) {
            owned.add(o.def.key);
            final Boolean sent = edits.get(o.def.key);
            // A pending edit in edits overrides the current state, where true keeps the mark
            // visible and false hides it; with no edit, a mark that is not shown stays hidden.
            if (sent != null ? !sent : !o.shown) hidden.add(o.def.key);
        }
        if (arrived != null) {
            for (final String k : arrived) {
                // Arrived keys that the owner does not hold yet are sent as hidden, each listed
                // once.
                if (!owned.contains(k) && !hidden.contains(k)) hidden.add(k);
            }
        }
        return hidden;
    }

    /**
     * Drops pending edits that are confirmed (the owned mark's state already
     * matches) or whose key is no longer owned.
     */
    public static void settle(Map<String, Boolean> edits, List<Own> set) {
        final Iterator<Map.Entry<String, Boolean>> it = edits.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<String, Boolean> edit = it.next();
            boolean pending = false;
            for (final Own o : set) {
                if (o.def.key.equals(edit.getKey())) {
                    // An edit stays pending only while the owned state still differs from it: an
                    // edit of false for admin is dropped once admin reads as not shown. A key
                    // missing from set leaves pending false, so its entry is removed.
                    pending = o.shown != edit.getValue();
                    break;
                }
            }
            if (!pending) it.remove();
        }
    }

    /**
     * The frame's hidden keys merged with the ledger, minus arrived keys; null
     * when the frame says nothing about hidden marks. Returned unmodifiable.
     */
    public static List<String> hiddenAfterFrame(List<String> ledger,
            List<String> frameHidden, List<String> arrived) {
        if (frameHidden == null) return null;
        final List<String> out = new ArrayList<>();
        // Frame keys come first in their own order, then ledger keys not already listed, and keys
        // in arrived are left out of both; arrived and ledger must not be null.
        for (final String k : frameHidden) if (!arrived.contains(k)) out.add(k);
        for (final String k : ledger) {
            if (!arrived.contains(k) && !out.contains(k)) out.add(k);
        }
        return Collections.unmodifiableList(out);
    }

    /** Whether a ledger key, not arrived, is missing from the frame's hidden keys. */
    public static boolean wentUnsaid(List<String> ledger,
            List<String> frameHidden, List<String> arrived) {
        if (frameHidden == null) return false;
        for (final String k : ledger) {
            // With ledger ["staff"], frame hidden ["admin"] and nothing arrived this returns true,
            // because staff was not in the frame.
            if (!arrived.contains(k) && !frameHidden.contains(k)) return true;
        }
        return false;
    }

    /** The request body {marksHidden: [...]}. */
    public static JsonObject hiddenBody(List<String> hidden) {
        final JsonArray a = new JsonArray();
        for (final String k : hidden) a.add(new JsonPrimitive(k));
        final JsonObject body = new JsonObject();
        body.add("marksHidden", a);
        return body;
    }

    /** Non-blank, at most MAX_NAME_CHARS code points, no control characters. */
    static boolean readable(String s) {
        if (s == null) return false;
        final int n = s.codePointCount(0, s.length());
        // trim strips only characters up to U+0020, so a name made only of those fails, while
        // other blank characters get past this check.
        if (n < 1 || n > MAX_NAME_CHARS || s.trim().isEmpty()) return false;
        // The loop steps by code point so a surrogate pair counts once: a name of 32 emoji is 64
        // chars but still within the limit.
        for (int i = 0; i < s.length(); i += Character.charCount(s.codePointAt(i))) {
            if (Character.isISOControl(s.codePointAt(i))) return false;
        }
        return true;
    }

    private static boolean isNumber(JsonElement el) {
        if (el == null || !el.isJsonPrimitive() || !el.getAsJsonPrimitive().isNumber()) return false;
        final double d = el.getAsDouble();
        // 3.0 passes, while 3.5 and -1 fail.
        return d == Math.rint(d) && d >= 0;
    }

    /** Color ids; {@code RGB} holds their values in the same order. */
    public static final List<String> COLORS = Collections.unmodifiableList(Arrays.asList(
            "blue", "red", "purple", "green", "orange", "teal", "indigo", "pink", "slate"));
    /**
     * Must keep the same length and order as COLORS, because argb indexes it by a COLORS position.
     */
    private static final int[] RGB = {
            0x2A8AF0, 0xE0434A, 0x9B5EEB, 0x219453,
            0xD95F1A, 0x138D89, 0x6673E8, 0xDF378B,
            0x7F7A9F
    };

    /** Glyph ids. */
    public static final List<String> GLYPHS = Collections.unmodifiableList(Arrays.asList(
            "check", "star", "cloud", "bolt", "crown", "heart", "flask", "play", "trophy"));

    /** Shape ids. */
    public static final List<String> SHAPES = Collections.unmodifiableList(Arrays.asList(
            "seal", "round", "shield"));

    /** The built-in catalog (rev 0), used until another is loaded. */
    public static final MarkCatalog BUILTIN = new MarkCatalog(0, Arrays.asList(
            new Def("admin", "Projects yöneticisi", "Projects admin", "red", "check", "seal"),
            new Def("moderator", "Projects moderatörü", "Projects moderator", "purple", "check", "seal"),
            new Def("staff", "Projects personeli", "Projects staff", "green", "check", "seal"),
            new Def("verified", "Doğrulanmış hesap", "Verified account", "blue", "check", "seal"),
            new Def("premium", "Premium Club üyesi", "Premium Club member", "orange", "star", "seal")));

    /** One of the owner's marks and whether it is shown. */
    public static final class Own {
        public final Def def;
        public final boolean shown;

        Own(Def def, boolean shown) {
            this.def = def;
            this.shown = shown;
        }
    }

}
