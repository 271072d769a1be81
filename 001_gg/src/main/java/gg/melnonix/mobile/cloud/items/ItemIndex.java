/*
 * Parses a JSON item-art index into a read-only lookup of icons, and supplies static helpers for
 * drawing items with or without an icon. read checks the format number, image name and sheet size,
 * then builds each icon from its layers. An icon is dropped when its layer list is missing,
 * malformed or empty, or when any layer rectangle runs past the sheet. The finished index is
 * queried through icon, which normalises ids with fullId. The tint helpers pick a layer colour
 * from an override, a fixed potion colour table or the layer default. category and standIn pick a
 * 16-row text pattern for items with no icon, and drawingSize picks the scale a source is drawn
 * at.
 */
package gg.melnonix.mobile.cloud.items;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import gg.melnonix.mobile.social.Json;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Reader for the item-art index: the icon sheet, the icons on it and where
 * their layers sit. Every size is in pixels.
 *
 * This reads format 1; a file stating anything else is refused whole rather
 * than half-read.
 */
public final class ItemIndex {
    /** The format this reader understands. */
    public static final int FORMAT = 1;

    /** Sources up to this many pixels are drawn at their own size. */
    public static final int MAX_BLOCK = 48;

    /**
     * Empty when the index gives no "minecraft" string, because read passes "" as the fallback.
     */
    public final String minecraft;
    public final String image;
    /** {w, h} of the sheet, in pixels. */
    public final int[] size;
    /** {x, y, w, h} of the glint patch, or null when there is none. */
    public final int[] glint;
    public final String largeImage;
    /**
     * The "icon" number from the optional "large" section, cast to int, with 0 passed to Json.num
     * as the fallback.
     */
    public final int largeIcon;

    /**
     * Keys are stored exactly as written in the file, but icon looks them up through fullId, so
     * only keys already lowercase and namespaced, such as "minecraft:stone", can be found.
     */
    private final Map<String, Icon> mIcons;

    /** One image that makes up part of an item. */
    public static final class Layer {
        /** {x, y, w, h} on the sheet, in pixels. */
        public final int[] rect;
        /** Where the layer's colour comes from; "potion" takes the potion's
         * colour. */
        public final String tint;
        /** 0xRRGGBB, or -1; used when nothing overrides it. */
        public final int tintDefault;

        /**
         * Package-private, so layers come only from read; the rect array is kept by reference, not
         * copied.
         */
        Layer(int[] rect, String tint, int tintDefault) {
            this.rect = rect;
            this.tint = tint;
            this.tintDefault = tintDefault;
        }
    }

    public static final class Icon {
        /** What sort of icon this is; "flat" when the index does not say. */
        public final String kind;
        public final List<Layer> layers;
        public final boolean dark;
        /**
         * {x, y, w, h} from the entry's "large" array, or null unless it holds exactly four
         * non-negative numbers; unlike layer rects, it is not checked against the sheet size.
         */
        public final int[] large;

        Icon(String kind, List<Layer> layers, boolean dark, int[] large) {
            this.kind = kind;
            this.layers = layers;
            this.dark = dark;
            this.large = large;
        }

        /**
         * True only for the exact lowercase string "flat", which read also uses as the default
         * kind.
         */
        public boolean flat() {
            return "flat".equals(kind);
        }
    }

    /** Which stand-in an item without an icon of its own is drawn from. */
    public enum Category {
        BLOCK, FOOD, BOOK, OTHER
    }

    private ItemIndex(String minecraft, String image, int[] size, int[] glint,
            String largeImage, int largeIcon, Map<String, Icon> icons) {
        this.minecraft = minecraft;
        this.image = image;
        this.size = size;
        this.glint = glint;
        this.largeImage = largeImage;
        this.largeIcon = largeIcon;
        mIcons = icons;
    }

    /** {a, b, ...} of exactly n non-negative ints, or null. */
    private static int[] ints(JsonElement tree, int n) {
        // Returns null for a missing element, a non-array or an array of the wrong length, so
        // callers need only one null check.
        if (tree == null || !tree.isJsonArray()
                || tree.getAsJsonArray().size() != n) {
            return null;
        }
        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            JsonElement e = tree.getAsJsonArray().get(i);
            // isNumber checks the JSON type, so a quoted "5" is refused even though it looks
            // numeric.
            if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
                return null;
            }
            out[i] = e.getAsInt();
            // One negative element, as in [3, -1], makes the whole result null rather than a
            // partly filled array.
            if (out[i] < 0) {
                return null;
            }
        }
        return out;
    }

    /** The finished index, or null when the file is not one this understands. */
    public static ItemIndex read(JsonObject data) {
        // A missing format falls back to 0, which never equals FORMAT, so a file without a format
        // number is refused.
        if (data == null || Json.num(data, "format", 0) != FORMAT) {
            return null;
        }
        String image = Json.str(data, "image");
        int[] size = ints(data.get("size"), 2);
        JsonObject raw = Json.obj(data, "icons");
        // Only these three are required; glint, large and minecraft may be absent without refusing
        // the file.
        if (image == null || size == null || raw == null) {
            return null;
        }
        Map<String, Icon> icons = new HashMap<String, Icon>();
        for (Map.Entry<String, JsonElement> entry : raw.entrySet()) {
            // A non-object entry is skipped, so one bad icon does not refuse the whole index.
            if (!entry.getValue().isJsonObject()) {
                continue;
            }
            JsonObject spec = entry.getValue().getAsJsonObject();
            List<Layer> layers = new ArrayList<Layer>();
            JsonElement rawLayers = spec.get("layers");
            // ok stays true only while every layer parses; a single bad layer drops this icon but
            // keeps the others.
            boolean ok = rawLayers != null && rawLayers.isJsonArray();
            if (ok) {
                for (JsonElement node : rawLayers.getAsJsonArray()) {
                    if (!node.isJsonObject()) {
                        ok = false;
                        break;
                    }
                    int[] r = ints(node.getAsJsonObject().get("rect"), 4);
                    // Each rect must fit inside the sheet: with size {256, 128}, x 240 plus w 16
                    // gives 256 and passes, while x 241 gives 257 and fails.
                    if (r == null
                            || r[0] + r[2] > size[0] || r[1] + r[3] > size[1]) {
                        ok = false;
                        break;
                    }
                    JsonObject tint = Json.obj(node.getAsJsonObject(), "tint");
                    // The tint default goes through color, so a missing or badly written default
                    // becomes -1.
                    layers.add(new Layer(r, Json.str(tint, "source"),
                            color(Json.str(tint, "default"))));
                }
            }
            // An icon whose "layers" array is empty is not stored, so icon returns null for it.
            if (ok && !layers.isEmpty()) {
                icons.put(entry.getKey(), new Icon(Json.str(spec, "kind", "flat"),
                        Collections.unmodifiableList(layers),
                        Json.bool(spec, "dark", false),
                        ints(spec.get("large"), 4)));
            }
        }
        JsonObject large = Json.obj(data, "large");
        return new ItemIndex(Json.str(data, "minecraft", ""), image, size,
                ints(data.get("glint"), 4),
                Json.str(large, "image"), (int) Json.num(large, "icon", 0),
                Collections.unmodifiableMap(icons));
    }

    /**
     * Accepts only '#' followed by exactly six hex digits: "#1A2B3C" gives 0x1A2B3C (1715004),
     * while "1A2B3C" or "#FFF" gives -1. Six digits never exceed 0xFFFFFF, so -1 stays free as the
     * "none" marker.
     */
    static int color(String text) {
        if (text == null || !text.matches("^#[0-9a-fA-F]{6}$")) {
            return -1;
        }
        return Integer.parseInt(text.substring(1), 16);
    }

    /** The icon for a bare or full item id, or null when it is not known. */
    public Icon icon(String itemId) {
        // itemId must not be null, because fullId trims it.
        return mIcons.get(fullId(itemId));
    }

    public int count() {
        return mIcons.size();
    }

    /**
     * Trims and lowercases, then adds the "minecraft:" namespace only when there is no colon: "
     * Stone " becomes "minecraft:stone", and "mod:Thing" becomes "mod:thing".
     */
    public static String fullId(String itemId) {
        String id = itemId.trim().toLowerCase(Locale.ROOT);
        return id.indexOf(':') >= 0 ? id : "minecraft:" + id;
    }

    // ------------------------------------------------------------------
    // Tints.
    // ------------------------------------------------------------------

    private static int mix(int a, int na, int b, int nb) {
        // Weighted per-channel average, rounded, for red, green and blue in turn. Turtle master
        // mixes 0x8BAFE0 ×4 with 0x9146F0 ×3: red (139·4+145·3)/7 ≈ 141.57 rounds to 142, green
        // 910/7 is 130, and blue 1616/7 ≈ 230.86 rounds to 231, giving 0x8E82E7.
        int out = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            int ca = (a >> shift) & 0xFF;
            int cb = (b >> shift) & 0xFF;
            out |= Math.round((float) (ca * na + cb * nb) / (na + nb)) << shift;
        }
        return out;
    }

    /**
     * Named because each is used both as a table entry or mix input and in the turtle_master mix.
     */
    private static final int SLOWNESS = 0x8BAFE0;
    private static final int RESISTANCE = 0x9146F0;

    /**
     * Keys are bare potion names with no namespace and no long_ or strong_ prefix; potionColor
     * strips those before the lookup.
     */
    private static final Map<String, Integer> POTION_COLORS;
    static {
        Map<String, Integer> m = new HashMap<String, Integer>();
        m.put("night_vision", 0xC2FF66);
        m.put("invisibility", 0xF6F6F6);
        m.put("leaping", 0xFDFF84);
        m.put("fire_resistance", 0xFF9900);
        m.put("swiftness", 0x33EBFF);
        m.put("slowness", SLOWNESS);
        m.put("turtle_master", mix(SLOWNESS, 4, RESISTANCE, 3));
        m.put("water_breathing", 0x98DAC0);
        m.put("healing", 0xF82423);
        m.put("harming", 0xA9656A);
        m.put("poison", 0x87A363);
        m.put("regeneration", 0xCD5CAB);
        m.put("strength", 0xFFC700);
        m.put("weakness", 0x484D48);
        m.put("luck", 0x59C106);
        m.put("slow_falling", 0xF3CFB9);
        m.put("wind_charged", 0xBDC9FF);
        m.put("weaving", 0x78695A);
        m.put("oozing", 0x99FFA3);
        m.put("infested", 0x8C9B8C);
        POTION_COLORS = Collections.unmodifiableMap(m);
    }

    /** The colour of a potion id, or -1 when it is not known. */
    public static int potionColor(String potionId) {
        if (potionId == null) {
            return -1;
        }
        // Drops the namespace, then one leading long_ or strong_: "minecraft:long_swiftness"
        // becomes "swiftness" and gives 0x33EBFF. Unknown names give -1.
        String path = fullId(potionId).substring(fullId(potionId).indexOf(':') + 1)
                .replaceFirst("^(long|strong)_", "");
        Integer c = POTION_COLORS.get(path);
        return c == null ? -1 : c;
    }

    /**
     * The colour to draw a layer with. Overrides are masked to 24 bits; a
     * potion layer without one takes the potion's colour.
     */
    public static int layerColor(Layer layer, Integer override, String potion) {
        // Masking makes any override non-negative, so 0xFF112233 becomes 0x112233, and even black
        // (0) wins over the potion colour and the default.
        int color = override == null ? -1 : override & 0xFFFFFF;
        // The potion colour is used only when there is no override; if the potion is unknown too,
        // the layer default is used, and that may itself be -1.
        if ("potion".equals(layer.tint) && color < 0) {
            color = potionColor(potion);
        }
        return color >= 0 ? color : layer.tintDefault;
    }

    /**
     * The glint rule: shown when the server asks for it, or when the item is
     * one Minecraft always draws it on.
     */
    private static final Set<String> ALWAYS_GLINT = new HashSet<String>(
            Arrays.asList("minecraft:enchanted_book",
                    "minecraft:enchanted_golden_apple",
                    "minecraft:experience_bottle", "minecraft:nether_star",
                    "minecraft:end_crystal", "minecraft:written_book",
                    "minecraft:debug_stick"));

    public static boolean glints(String itemId, boolean serverAsked) {
        // Short-circuits: when serverAsked is true, itemId is never normalised, so a null id
        // throws only when serverAsked is false.
        return serverAsked || ALWAYS_GLINT.contains(fullId(itemId));
    }

    // ------------------------------------------------------------------
    // Stand-ins: what an item with nothing of its own is drawn from.
    // ------------------------------------------------------------------

    private static final Pattern BOOK = Pattern.compile("book$");

    /**
     * Most alternatives are unanchored substrings, so "glistering_melon_slice" and "golden_carrot"
     * both match.
     */
    private static final Pattern FOOD = Pattern.compile(
            "apple|bread|beef|porkchop|chicken|mutton|rabbit|cod|salmon|fish"
            + "|potato|carrot|beetroot|melon_slice|berries|cookie|cake$"
            + "|_pie$|_stew$|_soup$|kelp|^chorus_fruit$|^honey_bottle$"
            + "|^rotten_flesh$|^spider_eye$");

    /**
     * Checked before FOOD in category, so "carrot_on_a_stick" and "fishing_rod", which would match
     * carrot and fish, fall to OTHER.
     */
    private static final Pattern NOT_FOOD = Pattern.compile("potion$"
            + "|_(helmet|chestplate|leggings|boots|horse_armor)$|^elytra$|^wolf_armor$"
            + "|_(sword|spear)$|arrow$|^(bow|crossbow|trident|mace)$"
            + "|_(pickaxe|axe|shovel|hoe|bucket|on_a_stick)$"
            + "|^(shears|brush|fishing_rod|flint_and_steel|spyglass|compass|clock|lead)$");

    /**
     * Checked last: "melon" misses FOOD, which only has melon_slice, then matches ^melon$ here;
     * "redstone" matches stone$.
     */
    private static final Pattern BLOCK = Pattern.compile("_(block|planks|log|wood|stem"
            + "|hyphae|ore|bricks|tiles|slab|stairs|wall|fence|fence_gate|door|trapdoor"
            + "|wool|carpet|concrete|concrete_powder|terracotta|glass|glass_pane"
            + "|leaves|pillar|lantern|bars|button|pressure_plate|table|bed"
            + "|shulker_box|copper)$|stone$|sand$|dirt$|deepslate$"
            + "|^(gravel|obsidian|netherrack|pumpkin|melon|sponge|glass)$");

    private static final String[] SACK = {
        "................",
        ".....##..##.....",
        "......####......",
        ".......##.......",
        "......####......",
        ".....######.....",
        "....########....",
        "...##########...",
        "..############..",
        "..############..",
        "..############..",
        "..############..",
        "..############..",
        "...##########...",
        "....########....",
        "................",
    };

    private static final String[] CUBE = {
        ".......##.......",
        ".....######.....",
        "...##########...",
        ".##############.",
        ".#..########..#.",
        ".###..####..###.",
        ".#####....#####.",
        ".######.#######.",
        ".######.#######.",
        ".##############.",
        ".##############.",
        ".##############.",
        "...##########...",
        ".....######.....",
        ".......##.......",
        "................",
    };

    private static final String[] APPLE = {
        "................",
        ".........#......",
        "........#.......",
        "...####.#.####..",
        "..############..",
        ".##############.",
        ".##############.",
        ".##############.",
        ".##############.",
        ".##############.",
        "..############..",
        "..############..",
        "...##########...",
        "....###..###....",
        "................",
        "................",
    };

    private static final String[] BOOK_ROWS = {
        "................",
        "................",
        "...#########....",
        "..##.########...",
        "..##.#########..",
        "..##.#########..",
        "..##.#########..",
        "..##.#########..",
        "..##.#########..",
        "..##.#########..",
        "..##.#########..",
        "..##.#########..",
        "..##.#########..",
        "..##.#########..",
        "...###########..",
        "................",
    };

    /**
     * Only the text after the first colon is tested, and the order decides ties: "enchanted_book"
     * is BOOK before any other test, and "splash_potion" is OTHER at once.
     */
    public static Category category(String itemId) {
        String id = fullId(itemId);
        String name = id.substring(id.indexOf(':') + 1);
        if (name.endsWith("potion")) {
            return Category.OTHER;
        }
        if (BOOK.matcher(name).find()) {
            return Category.BOOK;
        }
        if (NOT_FOOD.matcher(name).find()) {
            return Category.OTHER;
        }
        if (FOOD.matcher(name).find()) {
            return Category.FOOD;
        }
        if (BLOCK.matcher(name).find()) {
            return Category.BLOCK;
        }
        return Category.OTHER;
    }

    public static String[] standIn(Category category) {
        // A null category throws here, because the switch unboxes the enum.
        switch (category) {
            case BLOCK:
                return CUBE;
            case FOOD:
                return APPLE;
            case BOOK:
                return BOOK_ROWS;
            default:
                return SACK;
        }
    }

    /** The size to draw a source of {@code size} pixels at. */
    public static int drawingSize(int size) {
        // Anything up to 16, including zero or negative sizes, is drawn at 16; 17 to 48 keep their
        // own size.
        if (size <= 16) {
            return 16;
        }
        if (size <= MAX_BLOCK) {
            return size;
        }
        // Divides by the smallest factor that brings the size to 48 or below: 64 gives 32, and 100
        // skips 2 (50) and 3 (no), then gives 25. A prime such as 97 reaches factor 97 and gives
        // 1, which Math.max raises to 16.
        for (int factor = 2; factor <= size; factor++) {
            if (size % factor == 0 && size / factor <= MAX_BLOCK) {
                return Math.max(16, size / factor);
            }
        }
        return 32;
    }
}
