package gg.melnonix.mobile.cloud.items;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import gg.melnonix.mobile.cloud.plus.ItemFacts;
import gg.melnonix.mobile.social.Json;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Items.json v1: schema-checked parsing plus ranked offline search over item and
 * enchantment names. One normalizer, {@link #fold}, serves both the search and the index,
 * so a query and an entry are always folded the same way, and accented text stays
 * searchable when typed without its accents. Safe from any thread once parsed.
 *
 * An enchantment's position in {@code ench} is its handle, and every position inside
 * {@code groups} is a position in {@code ench}, so referential integrity is checked here.
 */
public final class ItemData implements ItemFacts {

    /** The one schema this client reads. */
    public static final int FORMAT = 1;
    /** Larger input is refused before the parse. */
    public static final int MAX_BYTES = 4 * 1024 * 1024;

    private static final String VANILLA = "minecraft:";

    private final String mMinecraft;
    private final List<ItemInfo> mItems;
    private final List<EnchantmentInfo> mEnchantments;
    /** {@code groups} as stored: each group is a sorted array of positions into {@link #mEnchantments}. */
    private final int[][] mGroups;
    private final Map<String, ItemInfo> mItemById;
    private final Map<String, EnchantmentInfo> mEnchantmentById;

    private ItemData(String minecraft, List<ItemInfo> items, List<EnchantmentInfo> enchantments,
            int[][] groups, Map<String, ItemInfo> itemById, Map<String, EnchantmentInfo> enchantmentById) {
        mMinecraft = minecraft;
        mItems = Collections.unmodifiableList(items);
        mEnchantments = Collections.unmodifiableList(enchantments);
        mGroups = groups;
        mItemById = itemById;
        mEnchantmentById = enchantmentById;
    }

    /**
     * Parses and validates one Items.json. Null for anything unreadable: garbage, another
     * format, a missing or malformed field, an id that is not vanilla, a duplicate id, a
     * group that does not point at an enchantment in the same file, an exclusion that
     * excludes itself. No partial acceptance.
     */
    public static ItemData parse(String json) {
        if (json == null || json.length() > MAX_BYTES) return null;
        try {
            JsonObject root = Json.parseObject(json);
            if (root == null) return null;
            return read(root);
        } catch (RuntimeException e) {
            return null;
        } catch (StackOverflowError e) {
            // Deeply nested input must not take the whole app down.
            return null;
        }
    }

    private static ItemData read(JsonObject root) {
        Long format = integer(root.get("format"));
        if (format == null || format != FORMAT) return null;
        String minecraft = textOf(root.get("mc"));
        if (minecraft == null || minecraft.length() > 32) return null;
        JsonElement itemsEl = root.get("items");
        JsonElement enchEl = root.get("ench");
        JsonElement groupsEl = root.get("groups");
        if (itemsEl == null || !itemsEl.isJsonArray()
                || enchEl == null || !enchEl.isJsonArray()
                || groupsEl == null || !groupsEl.isJsonArray()) return null;

        // Enchantments first: groups and item rows point into this array.
        JsonArray enchArr = enchEl.getAsJsonArray();
        int enchCount = enchArr.size();
        List<EnchantmentInfo> enchantments = new ArrayList<>(enchCount);
        Map<String, EnchantmentInfo> enchantmentById = new HashMap<>();
        for (int i = 0; i < enchCount; i++) {
            EnchantmentInfo info = parseEnchantment(enchArr.get(i), i, enchCount);
            if (info == null || enchantmentById.containsKey(info.id)) return null;
            enchantments.add(info);
            enchantmentById.put(info.id, info);
        }
        // Exclusions may point forward, so they resolve only once every handle exists.
        for (EnchantmentInfo info : enchantments) {
            List<String> excludes = new ArrayList<>(info.mExcludes.length);
            for (int j : info.mExcludes) excludes.add(enchantments.get(j).id);
            info.mFacts = new ItemFacts.Enchantment(info.id, info.maxLevel, info.curse, excludes);
        }

        JsonArray groupsArr = groupsEl.getAsJsonArray();
        int groupCount = groupsArr.size();
        int[][] groups = new int[groupCount][];
        // Items share their group's id list by reference.
        List<List<String>> groupIds = new ArrayList<>(groupCount);
        for (int i = 0; i < groupCount; i++) {
            int[] group = ascending(groupsArr.get(i), enchCount);
            if (group == null || group.length == 0) return null;
            groups[i] = group;
            List<String> ids = new ArrayList<>(group.length);
            for (int handle : group) ids.add(enchantments.get(handle).id);
            groupIds.add(ids);
        }

        JsonArray itemsArr = itemsEl.getAsJsonArray();
        List<ItemInfo> items = new ArrayList<>(itemsArr.size());
        Map<String, ItemInfo> itemById = new HashMap<>();
        for (int i = 0; i < itemsArr.size(); i++) {
            ItemInfo info = parseItem(itemsArr.get(i), groupCount, groupIds);
            if (info == null || itemById.containsKey(info.id)) return null;
            items.add(info);
            itemById.put(info.id, info);
        }
        if (items.isEmpty()) return null;
        return new ItemData(minecraft, items, enchantments, groups, itemById, enchantmentById);
    }

    private static EnchantmentInfo parseEnchantment(JsonElement el, int index, int count) {
        if (!el.isJsonArray()) return null;
        JsonArray row = el.getAsJsonArray();
        if (row.size() < 4 || row.size() > 5) return null;
        String id = vanillaId(row.get(0));
        Long maxLevel = integer(row.get(1));
        String tr = textOf(row.get(2));
        String en = textOf(row.get(3));
        if (id == null || maxLevel == null || maxLevel < 1 || maxLevel > 255
                || tr == null || en == null) return null;
        boolean curse = false;
        int[] excludes = new int[0];
        List<String> aliases = Collections.emptyList();
        if (row.size() == 5) {
            JsonElement extraEl = row.get(4);
            if (!extraEl.isJsonObject()) return null;
            JsonObject extra = extraEl.getAsJsonObject();
            aliases = aliasesOf(extra);
            if (aliases == null) return null;
            JsonElement curseEl = extra.get("c");
            if (curseEl != null) {
                Double v = number(curseEl);
                if (v == null) return null;
                curse = v == 1;
            }
            JsonElement excludeEl = extra.get("x");
            if (excludeEl != null) {
                excludes = ascending(excludeEl, count);
                if (excludes == null) return null;
                for (int e : excludes) if (e == index) return null; // an enchantment may not exclude itself
            }
        }
        return new EnchantmentInfo(id, (int) (long) maxLevel, new Names(tr, en),
                curse, aliases, index, excludes);
    }

    private static ItemInfo parseItem(JsonElement el, int groupCount, List<List<String>> groupIds) {
        if (!el.isJsonArray()) return null;
        JsonArray row = el.getAsJsonArray();
        if (row.size() < 6 || row.size() > 7) return null;
        String id = vanillaId(row.get(0));
        Long stack = integer(row.get(1));
        Long maxDamage = integer(row.get(2));
        String tr = textOf(row.get(3));
        String en = textOf(row.get(4));
        Long group = integer(row.get(5));
        if (id == null || stack == null || stack < 1 || stack > 99
                || maxDamage == null || maxDamage < 0 || maxDamage > Integer.MAX_VALUE
                || tr == null || en == null || group == null) return null;
        // -1 means the item has no enchantment group.
        if (group != -1 && (group < 0 || group >= groupCount)) return null;
        List<String> aliases = Collections.emptyList();
        Names desc = null;
        boolean operator = false;
        if (row.size() == 7) {
            JsonElement extraEl = row.get(6);
            if (!extraEl.isJsonObject()) return null;
            JsonObject extra = extraEl.getAsJsonObject();
            aliases = aliasesOf(extra);
            if (aliases == null) return null;
            JsonElement descEl = extra.get("d");
            if (descEl != null) {
                if (!descEl.isJsonArray() || descEl.getAsJsonArray().size() != 2) return null;
                String dTr = textOf(descEl.getAsJsonArray().get(0));
                String dEn = textOf(descEl.getAsJsonArray().get(1));
                if (dTr == null || dEn == null) return null;
                desc = new Names(dTr, dEn);
            }
            JsonElement opEl = extra.get("o");
            if (opEl != null) {
                Double v = number(opEl);
                if (v == null) return null;
                operator = v == 1;
            }
        }
        List<String> groupIdList = group < 0 ? Collections.<String>emptyList()
                : groupIds.get((int) (long) group);
        ItemFacts.Item facts = new ItemFacts.Item(id, (int) (long) stack, (int) (long) maxDamage, groupIdList, operator);
        return new ItemInfo(id, (int) (long) stack, (int) (long) maxDamage, new Names(tr, en), desc, aliases,
                operator, (int) (long) group, facts);
    }

    /** The extra slot's aliases or null when the slot is malformed; absent is empty. */
    private static List<String> aliasesOf(JsonObject extra) {
        JsonElement el = extra.get("a");
        if (el == null) return Collections.emptyList();
        if (!el.isJsonArray() || el.getAsJsonArray().size() > MAX_ALIASES) return null;
        List<String> aliases = new ArrayList<>();
        for (JsonElement a : el.getAsJsonArray()) {
            if (!a.isJsonPrimitive() || !a.getAsJsonPrimitive().isString()) return null;
            String alias = a.getAsString();
            // Malformed or repeated aliases reject the whole slot.
            if (!aliasOk(alias) || aliases.contains(alias)) return null;
            aliases.add(alias);
        }
        return Collections.unmodifiableList(aliases);
    }

    private static final int MAX_ALIASES = 24;

    private static boolean aliasOk(String a) {
        int n = a.length();
        if (n < 2 || n > 40) return false;
        boolean lastSpace = true;
        for (int i = 0; i < n; i++) {
            char c = a.charAt(i);
            if (c == ' ') {
                if (lastSpace) return false;
                lastSpace = true;
            } else if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                lastSpace = false;
            } else {
                return false;
            }
        }
        return !lastSpace;
    }

    /** A structurally valid vanilla id: the prefix plus 1 to 64 of [a-z0-9_]. */
    public static boolean isVanillaId(String id) {
        if (id == null || !id.startsWith(VANILLA)) return false;
        int n = id.length() - VANILLA.length();
        if (n < 1 || n > 64) return false;
        for (int i = VANILLA.length(); i < id.length(); i++) {
            char c = id.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_')) return false;
        }
        return true;
    }

    private static String vanillaId(JsonElement el) {
        if (el == null || !el.isJsonPrimitive() || !el.getAsJsonPrimitive().isString()) return null;
        String id = el.getAsString();
        return isVanillaId(id) ? id : null;
    }

    /** A display text on disk: non-empty, not edge-padded, at most 240 chars. */
    private static String textOf(JsonElement el) {
        if (el == null || !el.isJsonPrimitive() || !el.getAsJsonPrimitive().isString()) return null;
        String s = el.getAsString();
        int n = s.length();
        if (n == 0 || n > MAX_NAME) return null;
        if (isJsSpace(s.charAt(0)) || isJsSpace(s.charAt(n - 1))) return null;
        return s;
    }

    private static final int MAX_NAME = 240;

    /** {@code Number.isSafeInteger}: a finite whole number within the exact double range. */
    private static Long integer(JsonElement el) {
        Double v = number(el);
        if (v == null || Double.isNaN(v) || Double.isInfinite(v)) return null;
        if (v != Math.rint(v) || Math.abs(v) > MAX_SAFE_INTEGER) return null;
        return (long) (double) v;
    }

    private static Double number(JsonElement el) {
        if (el == null || !el.isJsonPrimitive() || !el.getAsJsonPrimitive().isNumber()) return null;
        return el.getAsDouble();
    }

    /**
     * A JSON array as a strictly ascending int list with every element a whole number
     * in {@code [0, limit)}: the group and exclusion shape.
     */
    private static int[] ascending(JsonElement el, int limit) {
        if (el == null || !el.isJsonArray()) return null;
        JsonArray arr = el.getAsJsonArray();
        int[] out = new int[arr.size()];
        long last = -1;
        for (int i = 0; i < out.length; i++) {
            Long v = integer(arr.get(i));
            if (v == null || v < 0 || v >= limit || v <= last) return null;
            out[i] = (int) (long) v;
            last = v;
        }
        return out;
    }

    /** Largest integer a double holds exactly along with all smaller ones. */
    private static final double MAX_SAFE_INTEGER = 9007199254740991d;
    /** Javascript's whitespace set. */
    private static boolean isJsSpace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\u000b' || c == '\f' || c == '\r'
                || c == 0xa0 || c == 0x1680 || c == 0x202f || c == 0x205f || c == 0x3000
                || c == 0xfeff || c == 0x2028 || c == 0x2029
                || (c >= 0x2000 && c <= 0x200a);
    }

    // ── Queries over the parsed table ────────────────────────────────────────────

    public String minecraft() { return mMinecraft; }
    public List<ItemInfo> items() { return mItems; }
    public List<EnchantmentInfo> enchantments() { return mEnchantments; }

    public ItemInfo itemInfo(String id) { return mItemById.get(id); }
    public EnchantmentInfo enchantmentInfo(String id) { return mEnchantmentById.get(id); }

    // ── ItemFacts ────────────────────────────────────────────────────────────────

    @Override
    public ItemFacts.Item item(String id) {
        ItemInfo info = mItemById.get(id);
        return info == null ? null : info.mFacts;
    }

    @Override
    public ItemFacts.Enchantment enchantment(String id) {
        EnchantmentInfo info = mEnchantmentById.get(id);
        return info == null ? null : info.mFacts;
    }

    public String name(String id, String locale) {
        ItemInfo info = mItemById.get(id);
        return info == null ? null : info.names.get(locale);
    }

    public String enchantmentName(String id, String locale) {
        EnchantmentInfo info = mEnchantmentById.get(id);
        return info == null ? null : info.names.get(locale);
    }

    /** Every enchantment this item can carry, in table order, as a fresh list: empty for no group. */
    public List<EnchantmentInfo> enchantmentsFor(ItemInfo info) {
        if (info.mGroup < 0 || info.mGroup >= mGroups.length) return new ArrayList<>();
        List<EnchantmentInfo> out = new ArrayList<>(mGroups[info.mGroup].length);
        for (int i : mGroups[info.mGroup]) out.add(mEnchantments.get(i));
        return out;
    }

    /** Whether the data says this item can carry the enchantment. */
    public boolean fits(String itemId, String enchantmentId) {
        ItemInfo item = mItemById.get(itemId);
        EnchantmentInfo enchantment = mEnchantmentById.get(enchantmentId);
        if (item == null || enchantment == null || item.mGroup < 0 || item.mGroup >= mGroups.length) return false;
        // Groups are ascending, so a binary search suffices.
        return java.util.Arrays.binarySearch(mGroups[item.mGroup], enchantment.mIndex) >= 0;
    }

    /** Checks both orders: the exclusions should be symmetric but this does not rely on it. */
    public boolean canCombine(EnchantmentInfo a, EnchantmentInfo b) {
        int x = indexOf(a);
        int y = indexOf(b);
        if (x < 0 || y < 0 || x == y) return false;
        return !contains(a.mExcludes, y) && !contains(b.mExcludes, x);
    }

    public boolean canCombine(String a, String b) {
        EnchantmentInfo ia = mEnchantmentById.get(a);
        EnchantmentInfo ib = mEnchantmentById.get(b);
        return ia != null && ib != null && canCombine(ia, ib);
    }

    private int indexOf(EnchantmentInfo info) {
        int i = info.mIndex;
        return i >= 0 && i < mEnchantments.size() && mEnchantments.get(i) == info ? i : -1;
    }

    private static boolean contains(int[] values, int needle) {
        for (int v : values) if (v == needle) return true;
        return false;
    }

    /** Roman numerals for levels 1 to 10, digits otherwise. */
    public static String levelText(int level) {
        return level >= 1 && level <= ROMAN.length ? ROMAN[level - 1] : String.valueOf(level);
    }

    /** Picks a version among the manifest's {@code versions} objects; see the overload below. */
    public static String pickVersion(JsonObject manifest, String installed) {
        JsonObject versions = Json.obj(manifest, "versions");
        List<String> present = new ArrayList<>();
        if (versions != null) {
            for (java.util.Map.Entry<String, JsonElement> e : versions.entrySet()) {
                if (e.getValue().isJsonObject()) present.add(e.getKey());
            }
        }
        return pickVersion(present, Json.str(manifest, "default"), installed);
    }

    /**
     * With an installed version: that version if present, else the newest one not above it,
     * else the oldest. Without one: the default if present, else the newest. Versions are
     * ordered numerically, so "26.3.1" sorts above "9.0".
     */
    public static String pickVersion(Collection<String> available, String defaultVersion, String installed) {
        List<String> present = new ArrayList<>(available);
        Collections.sort(present, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                int c = compareVersions(a, b);
                return c != 0 ? c : a.compareTo(b);
            }
        });
        if (installed != null && !installed.isEmpty()) {
            if (present.contains(installed)) return installed;
            String best = null;
            for (String version : present) {
                if (compareVersions(version, installed) <= 0) best = version;
            }
            if (best != null) return best;
            return present.isEmpty() ? null : present.get(0);
        }
        if (defaultVersion != null && present.contains(defaultVersion)) return defaultVersion;
        return present.isEmpty() ? null : present.get(present.size() - 1);
    }

    public static int compareVersions(String a, String b) {
        long[] pa = versionParts(a);
        long[] pb = versionParts(b);
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length ? pa[i] : 0;
            long y = i < pb.length ? pb[i] : 0;
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }

    private static long[] versionParts(String version) {
        int count = 1;
        for (int i = 0; i < version.length(); i++) {
            if (version.charAt(i) == '.') count++;
        }
        long[] out = new long[count];
        int part = 0;
        boolean digits = true;
        for (int i = 0; i < version.length(); i++) {
            char c = version.charAt(i);
            if (c == '.') {
                part++;
                digits = true;
            } else if (digits && c >= '0' && c <= '9') {
                if (out[part] < 922337203685477571L) out[part] = out[part] * 10 + (c - '0');
            } else {
                // A non-digit ends the part's number; the rest of the part is ignored.
                digits = false;
            }
        }
        return out;
    }

    // ── Offline search: one fold, ranked tiers ───────────────────────────────────

    private static final Locale TURKISH = Locale.forLanguageTag("tr");
    /** The dotless i that NFD cannot fold onto {@code i}: search must not care which one was typed. */
    private static final int DOTLESS_I = 0x131;
    /** The tier of a near-word (typo) match, the lowest. */
    private static final int TYPO = 9;
    /** Passing a negative limit selects {@link #DEFAULT_LIMIT}. */
    public static final int NO_LIMIT = -1;
    /** Hits returned when no limit is given. */
    public static final int DEFAULT_LIMIT = 20;
    private static final String[] NO_WORDS = new String[0];

    private static final String[] ROMAN = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};

    private volatile Folded[] mItemsTr;
    private volatile Folded[] mItemsEn;
    private volatile Folded[] mEnchantmentsTr;
    private volatile Folded[] mEnchantmentsEn;
    private volatile Set<String> mRepeatedTr;
    private volatile Set<String> mRepeatedEn;
    /** Serializes the lazy builders behind their double-checked volatile reads. */
    private final Object mLock = new Object();

    /**
     * One entry's searchable fields, already folded and split into words; built on first
     * search and cached.
     */
    private static final class Folded {
        final Field[] own;
        final Field[] other;
        final Field[] aliases;
        /** own + other + aliases, for the near words tier and the substring tier. */
        final Field[] all;

        Folded(Field[] own, Field[] other, Field[] aliases) {
            this.own = own;
            this.other = other;
            this.aliases = aliases;
            this.all = new Field[own.length + other.length + aliases.length];
            System.arraycopy(own, 0, all, 0, own.length);
            System.arraycopy(other, 0, all, own.length, other.length);
            System.arraycopy(aliases, 0, all, own.length + other.length, aliases.length);
        }
    }

    private static final class Field {
        final String whole;
        final String[] words;

        private Field(String whole, String[] words) {
            this.whole = whole;
            this.words = words;
        }

        static Field of(String raw) {
            String folded = fold(raw);
            // Words are runs of letters and numbers; anything else separates them.
            StringBuilder joined = new StringBuilder(folded.length());
            int wordCount = 0;
            boolean pending = false;
            for (int i = 0; i < folded.length();) {
                int cp = folded.codePointAt(i);
                i += Character.charCount(cp);
                // Apostrophes are dropped without splitting the word.
                if (isApostrophe(cp)) continue;
                if (isLetterOrNumber(cp)) {
                    if (pending && joined.length() > 0) joined.append(' ');
                    pending = false;
                    if (joined.length() == 0 || joined.charAt(joined.length() - 1) == ' ') wordCount++;
                    joined.appendCodePoint(cp);
                } else {
                    pending = true;
                }
            }
            if (wordCount == 0) return new Field("", NO_WORDS);
            String[] words = new String[wordCount];
            int at = 0;
            for (int i = 0, start = 0; i <= joined.length(); i++) {
                if (i == joined.length() || joined.charAt(i) == ' ') {
                    words[at++] = joined.substring(start, i);
                    start = i + 1;
                }
            }
            return new Field(joined.toString(), words);
        }

        /** Anything Unicode files under letters or numbers. */
        private static boolean isLetterOrNumber(int cp) {
            if (Character.isLetter(cp)) return true;
            int type = Character.getType(cp);
            return type == Character.DECIMAL_DIGIT_NUMBER
                    || type == Character.LETTER_NUMBER
                    || type == Character.OTHER_NUMBER;
        }

        /** Right single quotation, ASCII quote, backtick, acute accent and modifier apostrophe. */
        private static boolean isApostrophe(int cp) {
            return cp == 0x2019 || cp == '\'' || cp == '`' || cp == 0xB4 || cp == 0x2BC;
        }
    }

    /** The canonical folder: Turkish lower case, combining marks gone, one i for every i. */
    public static String fold(String raw) {
        String lowered = raw.toLowerCase(TURKISH);
        String decomposed = Normalizer.normalize(lowered, Normalizer.Form.NFD);
        StringBuilder out = new StringBuilder(decomposed.length());
        for (int i = 0; i < decomposed.length();) {
            int cp = decomposed.codePointAt(i);
            i += Character.charCount(cp);
            // Nonspacing, spacing and enclosing marks are all dropped.
            if (isMark(cp)) continue;
            if (cp == DOTLESS_I) cp = 'i';
            out.appendCodePoint(cp);
        }
        return out.toString();
    }

    private static boolean isMark(int cp) {
        int type = Character.getType(cp);
        return type == Character.NON_SPACING_MARK
                || type == Character.COMBINING_SPACING_MARK
                || type == Character.ENCLOSING_MARK;
    }

    private static Field[] fieldsOf(List<String> raw) {
        Field[] out = new Field[raw.size()];
        for (int i = 0; i < out.length; i++) out[i] = Field.of(raw.get(i));
        return out;
    }

    private static Field[] namesOf(Names names, Names desc, boolean english) {
        String name = english ? names.en : names.tr;
        if (desc == null) return new Field[] {Field.of(name)};
        String text = english ? desc.en : desc.tr;
        return new Field[] {Field.of(name), Field.of(text)};
    }

    private Folded[] foldedItems(boolean english) {
        Folded[] cached = english ? mItemsEn : mItemsTr;
        if (cached != null) return cached;
        synchronized (mLock) {
            cached = english ? mItemsEn : mItemsTr;
            if (cached != null) return cached;
            Folded[] built = new Folded[mItems.size()];
            for (int i = 0; i < built.length; i++) {
                ItemInfo info = mItems.get(i);
                // The locale's own language ranks above the other one.
                built[i] = new Folded(namesOf(info.names, info.desc, english),
                        namesOf(info.names, info.desc, !english), fieldsOf(info.aliases));
            }
            if (english) mItemsEn = built; else mItemsTr = built;
            return built;
        }
    }

    private Folded[] foldedEnchantments(boolean english) {
        Folded[] cached = english ? mEnchantmentsEn : mEnchantmentsTr;
        if (cached != null) return cached;
        synchronized (mLock) {
            cached = english ? mEnchantmentsEn : mEnchantmentsTr;
            if (cached != null) return cached;
            Folded[] built = new Folded[mEnchantments.size()];
            for (int i = 0; i < built.length; i++) {
                EnchantmentInfo info = mEnchantments.get(i);
                built[i] = new Folded(new Field[] {Field.of(english ? info.names.en : info.names.tr)},
                        new Field[] {Field.of(english ? info.names.tr : info.names.en)}, fieldsOf(info.aliases));
            }
            if (english) mEnchantmentsEn = built; else mEnchantmentsTr = built;
            return built;
        }
    }

    /** Builds every cached table for the locale ahead of the first search. */
    public void warm(String locale) {
        boolean english = isEnglish(locale);
        foldedItems(english);
        foldedEnchantments(english);
        repeated(english);
    }

    /** Whether each query word begins a distinct word of the field, in any order. */
    private static boolean wordsStart(Field field, String[] query) {
        if (query.length == 1) {
            // One word needs no used-mask.
            for (String word : field.words) if (word.startsWith(query[0])) return true;
            return false;
        }
        boolean[] used = new boolean[field.words.length];
        for (String term : query) {
            int at = -1;
            for (int i = 0; i < field.words.length; i++) {
                if (!used[i] && field.words[i].startsWith(term)) { at = i; break; }
            }
            if (at < 0) return false;
            used[at] = true;
        }
        return true;
    }

    /** Whether every query word is near some word of the field. */
    private static boolean wordsNear(Field field, String[] query, Aligner aligner) {
        for (String term : query) {
            if (!wordNear(field, term, aligner)) return false;
        }
        return true;
    }

    private static boolean wordNear(Field field, String term, Aligner aligner) {
        // Words under four letters take no typos: prefix match only.
        if (term.length() < 4) {
            for (String word : field.words) if (word.startsWith(term)) return true;
            return false;
        }
        int budget = term.length() >= 7 ? 2 : 1;
        for (String word : field.words) {
            if (aligner.distance(term, word, budget) <= budget) return true;
            // Also a mistyped prefix of a longer word.
            if (word.length() > term.length()
                    && aligner.distance(term, word.substring(0, term.length()), budget) <= budget) return true;
        }
        return false;
    }

    /**
     * The tier of one entry for the query, lower is better, or NO_WORD when no tier
     * matches. "Own" is the locale's language, "other" the second one. Tier 9 (a near
     * word) is assigned by the caller.
     */
    private static int rank(Folded folded, String query, String[] words) {
        Field lang = folded.own.length > 0 ? folded.own[0] : null;
        if (lang != null && lang.whole.equals(query)) return 0;
        for (Field field : folded.aliases) if (field.whole.equals(query)) return 1;
        if (lang != null && lang.whole.startsWith(query)) return 2;
        for (Field field : folded.own) if (wordsStart(field, words)) return 3;
        Field english = folded.other.length > 0 ? folded.other[0] : null;
        if (english != null && english.whole.equals(query)) return 4;
        if (english != null && english.whole.startsWith(query)) return 5;
        for (Field field : folded.other) if (wordsStart(field, words)) return 6;
        for (Field field : folded.aliases) {
            if (field.whole.startsWith(query) || wordsStart(field, words)) return 7;
        }
        // A query of three or more characters anywhere inside a field.
        if (query.length() >= 3) {
            for (Field field : folded.all) {
                if (field.whole.contains(query)) return 8;
            }
        }
        return NO_WORD;
    }

    private static final int NO_WORD = -1;

    /**
     * Ranks the first {@code count} entries and returns the positions of the best
     * {@code capacity}, in tier order. Near words are tried only on unmatched entries and
     * only when the exact tiers leave the result short.
     */
    private static int[] rankedOrder(Folded[] folded, int count, Field query, int capacity) {
        if (capacity <= 0 || count == 0) return new int[0];
        int[] matchIndex = new int[count];
        int[] matchRank = new int[count];
        int[] nearIndex = new int[count];
        int matched = 0;
        int near = 0;
        for (int i = 0; i < count; i++) {
            int rank = rank(folded[i], query.whole, query.words);
            if (rank < 0) {
                nearIndex[near++] = i;
            } else {
                matchIndex[matched] = i;
                matchRank[matched] = rank;
                matched++;
            }
        }
        if (matched < capacity && near > 0) {
            Aligner aligner = new Aligner();
            for (int f = 0; f < near; f++) {
                int i = nearIndex[f];
                for (Field field : folded[i].all) {
                    if (wordsNear(field, query.words, aligner)) {
                        matchIndex[matched] = i;
                        matchRank[matched] = TYPO;
                        matched++;
                        break;
                    }
                }
            }
        }
        int keep = Math.min(matched, capacity);
        int[] top = new int[keep];
        int at = 0;
        for (int tier = 0; tier <= TYPO; tier++) {
            for (int j = 0; j < matched && at < keep; j++) {
                if (matchRank[j] == tier) top[at++] = matchIndex[j];
            }
        }
        return top;
    }

    /** An extra search candidate supplied by the caller, searched by its names only. */
    public static final class Extra {
        public final String ref;
        public final List<String> names;

        public Extra(String ref, List<String> names) {
            this.ref = ref;
            List<String> copy = new ArrayList<>(names.size());
            for (String name : names) copy.add(name == null ? "" : name);
            this.names = Collections.unmodifiableList(copy);
        }
    }

    /** A ranked hit: table item or extra. */
    public static final class Hit {
        public final String ref;
        public final ItemInfo item;
        public final Extra extra;

        Hit(String ref, ItemInfo item, Extra extra) {
            this.ref = ref;
            this.item = item;
            this.extra = extra;
        }
    }

    /**
     * Searches names and descriptions of the table merged with the extras. An empty query
     * gives an empty result. Operator items are left out.
     */
    public List<Hit> search(String query, String locale, List<Extra> extras, int limit) {
        return searchItems(this, query, locale, extras, limit, false);
    }

    /** As above; {@code includePackItems} also admits operator items. */
    public List<Hit> search(String query, String locale, List<Extra> extras, int limit,
            boolean includePackItems) {
        return searchItems(this, query, locale, extras, limit, includePackItems);
    }

    public static List<Hit> searchItems(ItemData data, String query, String locale,
            List<Extra> extras, int limit, boolean includePackItems) {
        Field probe = Field.of(query == null ? "" : query);
        if (probe.whole.isEmpty()) return new ArrayList<>();
        boolean english = isEnglish(locale);
        // Extras first, then the table rows that may be offered.
        int extraCount = extras == null ? 0 : extras.size();
        int tableCount = data == null ? 0 : data.mItems.size();
        int candidateCount = extraCount + tableCount;
        Folded[] folds = new Folded[candidateCount];
        Object[] refs = new Object[candidateCount];
        int gathered = 0;
        for (int i = 0; i < extraCount; i++) {
            Extra extra = extras.get(i);
            folds[gathered] = new Folded(fieldsOf(extra.names), new Field[0], new Field[0]);
            refs[gathered] = extra;
            gathered++;
        }
        if (data != null) {
            Folded[] tableFolds = data.foldedItems(english);
            for (int i = 0; i < tableFolds.length; i++) {
                ItemInfo item = data.mItems.get(i);
                if (!includePackItems && item.operator) continue;
                folds[gathered] = tableFolds[i];
                refs[gathered] = item;
                gathered++;
            }
        }
        int[] top = rankedOrder(folds, gathered, probe, limit < 0 ? DEFAULT_LIMIT : limit);
        List<Hit> hits = new ArrayList<>(top.length);
        for (int index : top) {
            Object ref = refs[index];
            if (ref instanceof ItemInfo) {
                ItemInfo item = (ItemInfo) ref;
                hits.add(new Hit(item.id, item, null));
            } else {
                Extra extra = (Extra) ref;
                hits.add(new Hit(extra.ref, null, extra));
            }
        }
        return hits;
    }

    private static boolean isEnglish(String locale) {
        return "en".equals(locale);
    }

    /** Ids of items whose folded name and description in this locale equal another item's. */
    private Set<String> repeated(boolean english) {
        Set<String> cached = english ? mRepeatedEn : mRepeatedTr;
        if (cached != null) return cached;
        synchronized (mLock) {
            cached = english ? mRepeatedEn : mRepeatedTr;
            if (cached != null) return cached;
        Map<String, Integer> counts = new HashMap<>();
        String[] texts = new String[mItems.size()];
        for (int i = 0; i < texts.length; i++) {
            ItemInfo info = mItems.get(i);
            String gloss = info.desc == null ? "" : fold(info.desc.get(english ? "en" : "tr"));
            String text = fold(info.names.get(english ? "en" : "tr")) + "\n" + gloss;
            texts[i] = text;
            Integer seen = counts.get(text);
            counts.put(text, (seen == null ? 0 : seen) + 1);
        }
        Set<String> out = new HashSet<>();
        for (int i = 0; i < texts.length; i++) {
            if (counts.get(texts[i]) > 1) out.add(mItems.get(i).id);
        }
        if (english) mRepeatedEn = out; else mRepeatedTr = out;
        return out;
        }
    }

    /**
     * The item's name in the other language when its shown name and description tie with
     * another item's in this locale; null otherwise.
     */
    public String nameHint(ItemInfo item, String locale) {
        boolean english = isEnglish(locale);
        if (!repeated(english).contains(item.id)) return null;
        return english ? item.names.tr : item.names.en;
    }

    /**
     * Searches one item's enchantments, or all of them when the item is null, with the same
     * fold and ranking as the items. An empty query returns the scope in table order, cut
     * to the limit.
     */
    public List<EnchantmentInfo> searchEnchantments(String query, String locale, ItemInfo item, int limit) {
        Field probe = Field.of(query == null ? "" : query);
        List<EnchantmentInfo> scope = item == null ? new ArrayList<>(mEnchantments) : enchantmentsFor(item);
        if (probe.whole.isEmpty()) {
            int keep = limit < 0 ? scope.size() : Math.min(limit, scope.size());
            return new ArrayList<>(scope.subList(0, keep));
        }
        Folded[] table = foldedEnchantments(isEnglish(locale));
        Folded[] folds = new Folded[scope.size()];
        for (int i = 0; i < folds.length; i++) folds[i] = table[scope.get(i).mIndex];
        int[] top = rankedOrder(folds, folds.length, probe, limit < 0 ? DEFAULT_LIMIT : limit);
        List<EnchantmentInfo> hits = new ArrayList<>(top.length);
        for (int index : top) hits.add(scope.get(index));
        return hits;
    }

    // ── Edit distance ────────────────────────────────────────────────────────────

    /**
     * Restricted Damerau-Levenshtein ("optimal string alignment"): insert, delete,
     * substitute and adjacent transposition each cost one. Buffers grow to the longest
     * word seen and are reused.
     */
    private static final class Aligner {
        private int[] mBefore = new int[32];
        private int[] mPrev = new int[32];
        private int[] mRow = new int[32];

        /** The distance, or budget + 1 as soon as a whole row is over budget. */
        int distance(String a, String b, int budget) {
            if (Math.abs(a.length() - b.length()) > budget) return budget + 1;
            int n = b.length() + 1;
            if (n > mPrev.length) {
                mBefore = new int[n];
                mPrev = new int[n];
                mRow = new int[n];
            }
            int[] before = mBefore;
            int[] prev = mPrev;
            int[] row = mRow;
            for (int j = 0; j < n; j++) prev[j] = j;
            for (int i = 1; i <= a.length(); i++) {
                char ca = a.charAt(i - 1);
                row[0] = i;
                int lowest = i;
                for (int j = 1; j <= b.length(); j++) {
                    char cb = b.charAt(j - 1);
                    int cost = Math.min(prev[j] + 1, row[j - 1] + 1);
                    cost = Math.min(cost, prev[j - 1] + (ca == cb ? 0 : 1));
                    if (i > 1 && j > 1 && ca == b.charAt(j - 2) && a.charAt(i - 2) == cb) {
                        cost = Math.min(cost, before[j - 2] + 1);
                    }
                    row[j] = cost;
                    if (cost < lowest) lowest = cost;
                }
                if (lowest > budget) return budget + 1;
                // Rotate the three rows instead of copying.
                int[] spent = before;
                before = prev;
                prev = row;
                row = spent;
            }
            return prev[b.length()];
        }
    }

    /** One parsed item row. */
    public static final class ItemInfo {
        public final String id;
        public final int stack;
        public final int maxDamage;
        public final Names names;
        /** The item's description, or null. */
        public final Names desc;
        /** Extra search names from the file. */
        public final List<String> aliases;
        public final boolean operator;

        private final int mGroup;
        private final ItemFacts.Item mFacts;

        private ItemInfo(String id, int stack, int maxDamage, Names names, Names desc,
                List<String> aliases, boolean operator, int group, ItemFacts.Item facts) {
            this.id = id;
            this.stack = stack;
            this.maxDamage = maxDamage;
            this.names = names;
            this.desc = desc;
            this.aliases = aliases;
            this.operator = operator;
            mGroup = group;
            mFacts = facts;
        }

        public String name(String locale) { return names.get(locale); }

        public String description(String locale) { return desc == null ? null : desc.get(locale); }

        public ItemFacts.Item facts() { return mFacts; }
    }

    public static final class EnchantmentInfo {
        public final String id;
        public final int maxLevel;
        public final Names names;
        public final boolean curse;
        /** Extra search names from the file. */
        public final List<String> aliases;

        private final int mIndex;
        private final int[] mExcludes;
        private ItemFacts.Enchantment mFacts;

        private EnchantmentInfo(String id, int maxLevel, Names names, boolean curse,
                List<String> aliases, int index, int[] excludes) {
            this.id = id;
            this.maxLevel = maxLevel;
            this.names = names;
            this.curse = curse;
            this.aliases = aliases;
            mIndex = index;
            mExcludes = excludes;
        }

        public String name(String locale) { return names.get(locale); }

        public ItemFacts.Enchantment facts() { return mFacts; }
    }

    /** The {@code [tr, en]} pair of the wire format. */
    public static final class Names {
        public final String tr;
        public final String en;

        Names(String tr, String en) {
            this.tr = tr;
            this.en = en;
        }

        /** English for "en", Turkish for anything else. */
        public String get(String locale) {
            return isEnglish(locale) ? en : tr;
        }
    }
}
