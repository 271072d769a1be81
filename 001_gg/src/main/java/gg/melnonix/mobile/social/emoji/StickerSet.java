/*
 * Parses a JSON sticker manifest into an immutable catalogue, and answers ref lookups and
 * drawable-name questions against it. The parse overloads for a stream, a reader and a string all
 * turn their input into a Gson tree and hand it to parse(JsonElement). That method checks the
 * header, themes, formats, motions and each sticker in turn, and throws IllegalArgumentException
 * at the first fault. Only a manifest that passes every check reaches the private constructor,
 * which indexes the stickers by ref for byRef, isKnown and recent.
 */
package gg.melnonix.mobile.social.emoji;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The sticker catalogue, parsed from a JSON manifest such as {@code stickers/pl1.json}.
 *
 * <p>A malformed manifest is refused with an {@link IllegalArgumentException}
 * rather than partly accepted.
 */
public final class StickerSet {

    /** Asset path of the pl1 manifest. */
    public static final String PL1_ASSET = "stickers/pl1.json";

    /**
     * Used to decode byte streams, so parse(InputStream) does not depend on the platform default
     * charset.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Characters allowed in a name of a pack, and by the same token in a ref.
     * One to eight lowercase ASCII letters and ASCII digits.
     */
    private static boolean isSetName(String s) {
        // The length is checked before the characters, so an empty string or one longer than eight
        // fails without a scan.
        if (s.isEmpty() || s.length() > 8) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false;
        }
        return true;
    }

    /** Characters allowed in a slug and by the same token in a sticker id. */
    private static boolean isStickerId(String s) {
        // Same as isSetName, but allows up to 24 characters and also the dash; for example
        // "happy-cat" passes and "Happy_cat" fails.
        if (s.isEmpty() || s.length() > 24) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether a string can be a sticker ref at all: "set/sticker-id", one slash, two segments - the first the name
     * of a pack and the second the slug of a sticker. This is a shape, not a membership.
     * Membership is {@link #isKnown}.
     */
    public static boolean isRef(String s) {
        if (s == null) return false;
        int slash = s.indexOf('/');
        // A value of -1 (no slash) or 0 (empty pack name) is below 1, and above 8 the pack name is
        // too long; for "pl1/happy-cat" slash is 3 and passes.
        if (slash < 1 || slash > 8) return false;
        // This is the length of the slug after the slash, which must be 1 to 24; for
        // "pl1/happy-cat" it is 13 - 3 - 1 = 9.
        if (s.length() - slash - 1 < 1 || s.length() - slash - 1 > 24) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A dash is accepted only after the slash, and a slash only at its first index, so a
            // second slash anywhere makes the ref fail.
            boolean allowed = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || (i > slash && c == '-') || i == slash;
            if (!allowed) return false;
        }
        return true;
    }

    // -- Parsing -------------------------------------------------------------

    public static StickerSet parse(InputStream in) throws IOException {
        // The stream is decoded as UTF-8 and then parsed through the Reader overload.
        return parse(new InputStreamReader(in, UTF_8));
    }

    public static StickerSet parse(Reader reader) throws IOException {
        JsonElement root;
        try {
            // Gson reports bad syntax and read errors as unchecked exceptions, and these are
            // rethrown as IllegalArgumentException so every malformed manifest fails the same way.
            root = JsonParser.parseReader(reader);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Sticker manifest: not JSON", e);
        }
        return parse(root);
    }

    public static StickerSet parse(String json) {
        JsonElement root;
        try {
            // The same wrapping as the Reader overload, for a manifest that is already in memory.
            root = JsonParser.parseString(json);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Sticker manifest: not JSON", e);
        }
        return parse(root);
    }

    /**
     * This returns the exception rather than throwing it, so callers write "throw fail(...)" and
     * the compiler sees that the branch ends.
     */
    private static IllegalArgumentException fail(String reason) {
        return new IllegalArgumentException("Sticker manifest: " + reason);
    }

    private static JsonObject record(JsonElement value) {
        // Gives null for a missing key, JSON null, a primitive or an array, so callers need only
        // one null check.
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    private static String text(JsonElement value, String name) {
        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            String s = value.getAsString();
            // A string is refused when it is blank after EmojiChars.jsTrim, but the untrimmed
            // original is returned.
            if (!EmojiChars.jsTrim(s).isEmpty()) return s;
        }
        throw fail(name + " is not a text");
    }

    private static List<String> texts(JsonElement value, String name) {
        // An empty array is accepted and gives an empty list, but every element it has must be a
        // non-blank string.
        if (value == null || !value.isJsonArray()) throw fail(name + " is not a list of texts");
        List<String> out = new ArrayList<>();
        for (JsonElement e : value.getAsJsonArray()) {
            if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()
                    || EmojiChars.jsTrim(e.getAsString()).isEmpty()) {
                throw fail(name + " is not a list of texts");
            }
            out.add(e.getAsString());
        }
        return Collections.unmodifiableList(out);
    }

    private static int count(JsonElement value, String name) {
        if (value != null && value.isJsonPrimitive()) {
            JsonPrimitive p = value.getAsJsonPrimitive();
            if (p.isNumber()) {
                double d = p.getAsDouble();
                // Only whole numbers from 0 to Integer.MAX_VALUE are accepted: 3.0 gives 3, while
                // 2.5, -1 and the string "3" all fail.
                if (d >= 0 && d == Math.floor(d) && d <= Integer.MAX_VALUE) return (int) d;
            }
        }
        throw fail(name + " is not a count");
    }

    /** Parses and validates the manifest. Refuses anything that is not a complete, well-formed, version-1 catalogue. */
    public static StickerSet parse(JsonElement rootElement) {
        JsonObject root = record(rootElement);
        if (root == null) throw fail("not an object");

        String set = text(root.get("set"), "set");
        if (!isSetName(set)) throw fail("set \"" + set + "\" is not a set name");
        // Only version 1 is accepted, and the version is parsed a second time just to build the
        // error message.
        if (count(root.get("version"), "version") != 1) {
            throw fail("version " + count(root.get("version"), "version") + " is unknown");
        }

        // Themes.
        JsonElement themesElement = root.get("themes");
        if (themesElement == null || !themesElement.isJsonArray()
                || themesElement.getAsJsonArray().size() == 0) {
            throw fail("no themes");
        }
        List<Theme> themes = new ArrayList<>();
        Set<String> themeIds = new HashSet<>();
        JsonArray themesArray = themesElement.getAsJsonArray();
        for (int i = 0; i < themesArray.size(); i++) {
            JsonObject t = record(themesArray.get(i));
            if (t == null) throw fail("theme " + i + " is not an object");
            Theme theme = new Theme(text(t.get("id"), "theme " + i + " id"),
                    text(t.get("tr"), "theme " + i + " tr"),
                    text(t.get("en"), "theme " + i + " en"));
            themes.add(theme);
            themeIds.add(theme.id);
        }
        // Each id was added to a set, so a smaller set than the list means that at least one id
        // came twice.
        if (themeIds.size() != themes.size()) throw fail("two themes share an id");

        // The atlas shape and the Android drawable prefix.
        JsonObject formats = record(root.get("formats"));
        // An overlay with a columns and rows count is required, but the android block is optional.
        JsonObject overlay = formats == null ? null : record(formats.get("overlay"));
        if (overlay == null) throw fail("no overlay format");
        int columns = count(overlay.get("columns"), "atlas columns");
        int rows = count(overlay.get("rows"), "atlas rows");
        JsonObject android = formats == null ? null : record(formats.get("android"));
        // The default prefix is the pack name plus an underscore, for example "pl1_"; a prefix in
        // the manifest only has to be a non-blank text.
        String prefix = set + "_";
        if (android != null && android.has("prefix")) {
            prefix = text(android.get("prefix"), "android prefix");
        }

        JsonObject motionsObject = record(root.get("motions"));
        if (motionsObject == null) throw fail("no motions");
        // Keeps the order of StickerMotion.NAMES. Every listed name needs a text in the manifest,
        // and other keys in the motions object are ignored.
        Map<String, String> motions = new LinkedHashMap<>();
        for (String name : StickerMotion.NAMES) {
            motions.put(name, text(motionsObject.get(name), "motion " + name));
        }

        // The catalogue itself.
        JsonElement stickersElement = root.get("stickers");
        if (stickersElement == null || !stickersElement.isJsonArray()
                || stickersElement.getAsJsonArray().size() == 0) {
            throw fail("no stickers");
        }
        JsonArray stickersArray = stickersElement.getAsJsonArray();

        // Holds "column,row" keys so that two stickers cannot claim the same atlas cell.
        Set<String> cells = new HashSet<>();
        List<Sticker> stickers = new ArrayList<>();
        for (int i = 0; i < stickersArray.size(); i++) {
            JsonObject s = record(stickersArray.get(i));
            if (s == null) throw fail("sticker " + i + " is not an object");

            String id = text(s.get("id"), "sticker " + i + " id");
            if (!isStickerId(id)) throw fail("id \"" + id + "\" is not a sticker id");

            String ref = text(s.get("ref"), id + " ref");
            // The ref must repeat the pack name and id exactly: with set "pl1" and id "happy-cat"
            // only "pl1/happy-cat" passes.
            if (!ref.equals(set + "/" + id) || !isRef(ref)) throw fail(id + ": ref \"" + ref + "\"");

            String theme = text(s.get("theme"), id + " theme");
            // A theme must be declared in the themes array, which is why the themes are parsed
            // before the stickers.
            if (!themeIds.contains(theme)) throw fail(id + ": unknown theme \"" + theme + "\"");

            JsonObject name = record(s.get("name"));
            JsonObject keywords = record(s.get("keywords"));
            if (name == null || keywords == null) throw fail(id + ": no name or keywords");

            String motion = text(s.get("motion"), id + " motion");
            if (!StickerMotion.isKnown(motion)) {
                throw fail(id + ": unknown motion \"" + motion + "\"");
            }

            // The caption must be a text or an explicit null; null means no caption.
            JsonElement captionElement = s.get("caption");
            // A missing caption key gives a null element, which text() refuses; only an explicit
            // JSON null means no caption.
            String caption = captionElement != null && captionElement.isJsonNull()
                    ? null : text(captionElement, id + " caption");

            JsonObject files = record(s.get("files"));
            JsonObject launcher = files == null ? null : record(files.get("launcher"));
            if (launcher == null) throw fail(id + ": no launcher image");
            JsonElement launcherPath = launcher.get("path");
            if (launcherPath == null || !launcherPath.isJsonPrimitive()
                    || !("launcher/" + id + ".webp").equals(launcherPath.getAsString())) {
                throw fail(id + ": launcher image path");
            }
            // Dashes become underscores: with prefix "pl1_", id "happy-cat" gives "pl1_happy_cat".
            String drawable = prefix + id.replace('-', '_');
            JsonObject androidFile = files == null ? null : record(files.get("android"));
            if (androidFile != null) {
                JsonElement p = androidFile.get("path");
                // An android file is optional, but if it is given its path must match the
                // drawable, for example "android/pl1_happy_cat.webp".
                if (p == null || !p.isJsonPrimitive()
                        || !("android/" + drawable + ".webp").equals(p.getAsString())) {
                    throw fail(id + ": android image path");
                }
            }

            JsonObject atlas = record(s.get("atlas"));
            if (atlas == null) throw fail(id + ": no atlas cell");
            int column = count(atlas.get("column"), id + " atlas column");
            int row = count(atlas.get("row"), id + " atlas row");
            // Cells are zero-based, so with 4 columns the valid columns are 0 to 3; a zero count
            // in the atlas makes every sticker fail.
            if (column >= columns || row >= rows) {
                throw fail(id + ": atlas cell outside the atlas");
            }
            if (!cells.add(column + "," + row)) {
                throw fail(id + ": atlas cell taken");
            }

            // The order, names and keywords are checked here as constructor arguments, left to
            // right, so a bad order is reported before a bad name.
            stickers.add(new Sticker(ref, set, id, theme,
                    count(s.get("order"), id + " order"),
                    text(name.get("tr"), id + " name tr"),
                    text(name.get("en"), id + " name en"),
                    texts(keywords.get("tr"), id + " keywords tr"),
                    texts(keywords.get("en"), id + " keywords en"),
                    caption, motion, column, row, drawable));
        }

        // Ids must be unique and the orders must run 1, 2, 3...
        Set<String> keys = new HashSet<>();
        // Duplicate ids are caught only after the loop, by the same set-size check as for themes.
        for (Sticker s : stickers) keys.add(s.id);
        if (keys.size() != stickers.size()) throw fail("two stickers share an id");
        List<Integer> orders = new ArrayList<>();
        for (Sticker s : stickers) orders.add(s.order);
        Collections.sort(orders);
        for (int i = 0; i < orders.size(); i++) {
            // The sorted orders must be exactly 1 to n, so a gap or a repeat fails: [2, 1, 3]
            // passes, while [1, 3] fails at index 1.
            if (orders.get(i) != i + 1) throw fail("the order is not 1, 2, 3...");
        }

        Collections.sort(stickers, new Comparator<Sticker>() {
            @Override
            public int compare(Sticker a, Sticker b) {
                // The subtraction cannot overflow, because the orders were just shown to run from
                // 1 to the number of stickers.
                return a.order - b.order;
            }
        });

        // The version is fixed at 1, the only value the check above lets through.
        return new StickerSet(set, 1, prefix, themes, stickers, motions);
    }

    // -- A sticker ------------------------------------------------------------

    /** One sticker of the catalogue. */
    public static final class Sticker {
        /** The name of the pack, a slash and the sticker id. */
        public final String ref;
        /**
         * The pack name, which is the same for every sticker of one catalogue.
         */
        public final String set;
        public final String id;
        public final String theme;
        /**
         * The 1-based position, unique within the catalogue, and the key by which stickers() is
         * sorted.
         */
        public final int order;
        public final String nameTr;
        public final String nameEn;
        public final List<String> keywordsTr;
        public final List<String> keywordsEn;
        /** The caption, or {@code null} where the manifest gives none. */
        public final String caption;
        /** One of the motions of the catalogue. */
        public final String motion;
        public final int atlasColumn;
        public final int atlasRow;
        /**
         * The prefix plus the id with dashes turned into underscores, the same name that
         * drawableName gives.
         */
        public final String drawable;

        Sticker(String ref, String set, String id, String theme, int order,
                String nameTr, String nameEn, List<String> keywordsTr, List<String> keywordsEn,
                String caption, String motion, int atlasColumn, int atlasRow, String drawable) {
            this.ref = ref;
            this.set = set;
            this.id = id;
            this.theme = theme;
            this.order = order;
            this.nameTr = nameTr;
            this.nameEn = nameEn;
            this.keywordsTr = keywordsTr;
            this.keywordsEn = keywordsEn;
            this.caption = caption;
            this.motion = motion;
            this.atlasColumn = atlasColumn;
            this.atlasRow = atlasRow;
            this.drawable = drawable;
        }

        public String name(String language) {
            // Only "en" selects the English name; any other value, including null, gives the tr
            // name.
            return "en".equals(language) ? nameEn : nameTr;
        }

        public List<String> keywords(String language) {
            // Follows the same language rule as name(); both lists come from texts() and cannot be
            // modified.
            return "en".equals(language) ? keywordsEn : keywordsTr;
        }

        @Override
        public String toString() {
            return ref;
        }
    }

    /** A theme that groups stickers. */
    public static final class Theme {
        public final String id;
        public final String nameTr;
        public final String nameEn;

        Theme(String id, String nameTr, String nameEn) {
            this.id = id;
            this.nameTr = nameTr;
            this.nameEn = nameEn;
        }

        public String name(String language) {
            // Uses the same rule as Sticker.name: "en" gives English, and anything else gives the
            // tr name.
            return "en".equals(language) ? nameEn : nameTr;
        }
    }

    // -- State ----------------------------------------------------------------

    private final String id;
    /**
     * Always 1, since parse refuses every other version.
     */
    private final int version;
    private final String drawablePrefix;
    private final List<Theme> themes;
    private final List<Sticker> stickers;
    private final Map<String, String> motions;
    /**
     * Filled once in the constructor. Refs are unique because ids are unique within the one pack.
     */
    private final Map<String, Sticker> byRef = new HashMap<>();

    private StickerSet(String id, int version, String drawablePrefix, List<Theme> themes,
            List<Sticker> stickers, Map<String, String> motions) {
        this.id = id;
        this.version = version;
        this.drawablePrefix = drawablePrefix;
        // The caller's lists are wrapped, not copied. parse keeps no other reference to them, so
        // the views stay fixed in practice.
        this.themes = Collections.unmodifiableList(themes);
        this.stickers = Collections.unmodifiableList(stickers);
        this.motions = Collections.unmodifiableMap(motions);
        for (Sticker s : stickers) byRef.put(s.ref, s);
    }

    public String id() {
        return id;
    }

    public int version() {
        return version;
    }

    public List<Theme> themes() {
        return themes;
    }

    /** The catalogue in the order of {@code order}. */
    public List<Sticker> stickers() {
        return stickers;
    }

    public List<Sticker> inTheme(String theme) {
        List<Sticker> out = new ArrayList<>();
        // Returns a new, modifiable list in catalogue order; an unknown or null theme gives an
        // empty list.
        for (Sticker s : stickers) if (s.theme.equals(theme)) out.add(s);
        return out;
    }

    /** Motion name to its text from the manifest. */
    public Map<String, String> motions() {
        return motions;
    }

    // -- Lookup ---------------------------------------------------------------

    /** Lookup by ref. {@code null} for {@code null} or a ref not in this set. */
    public Sticker byRef(String ref) {
        // The null check comes before the map lookup.
        return ref == null ? null : byRef.get(ref);
    }

    /** Whether the string is a well-formed ref of a sticker in this catalogue. */
    public boolean isKnown(String ref) {
        // The shape check comes first, so a malformed string is refused before the map is asked.
        return isRef(ref) && byRef.containsKey(ref);
    }

    /**
     * The stickers for a list of recent sticker refs.
     * Refs that are not in this catalogue are simply omitted.
     */
    public List<Sticker> recent(List<String> refs) {
        List<Sticker> out = new ArrayList<>();
        // The result keeps the order of the input list and keeps any duplicates, while refs that
        // are unknown or null are dropped.
        for (String ref : refs) {
            Sticker s = byRef(ref);
            if (s != null) out.add(s);
        }
        return out;
    }

    /** The drawable name for a sticker id: the prefix plus the id with dashes turned to underscores. */
    public String drawableName(String stickerId) {
        // This does not check that the id belongs to the catalogue; it only applies the same
        // naming rule that parse used.
        return drawablePrefix + stickerId.replace('-', '_');
    }
}
