/*
 * Turns raw item names, labels and lore into plain text and derives display facts for inventory
 * slots: rarity band and colour, tooltip lines, a spoken description, and durability bar width and
 * colour. Every text path goes through cleanText, which calls plain to strip section-sign format
 * pairs and control or bidi code points, then drops private-use code points and collapses
 * whitespace. itemName falls back from the custom name to the localized label to the id path, and
 * tooltip and speech build on it, handing counts and numbers to a host-supplied Words for the
 * wording. No state is held, since every member is static.
 */
package gg.melnonix.mobile.cloud.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Text preparation and presentation-neutral presentation facts for inventory
 * slots.
 */
public final class InvText {

    /** Rarity bands used by item labels and tooltips. */
    public enum Rarity { COMMON, UNCOMMON, RARE, EPIC }

    /** One logical line used to keep tooltip text separate from colour/style. */
    public static final class Line {
        public final String text;
        /**
         * An 0xRRGGBB value with no alpha byte, as in the colour constants below.
         */
        public final int color;
        public final boolean italic;

        public Line(String text, int color, boolean italic) {
            this.text = text;
            this.color = color;
            this.italic = italic;
        }
    }

    /** Host-owned grammar for facts that need localized wording. */
    public interface Words {
        /**
         * Each method returns finished localized text, which tooltip and speech use verbatim.
         */
        String insideMore(int more);
        String insideStack(String item, int count);
        String insideMoreUnknown();
        String durability(int left, int max);
        String partial();
        String count(int count);
        String durabilityPercent(int percent);
        String enchanted();
    }

    /** Minecraft item-name default text and tooltip rarity colours. */
    public static final int WHITE = 0xFFFFFF;
    public static final int RED = 0xFF5555;
    public static final int YELLOW = 0xFFFF55;
    public static final int AQUA = 0x55FFFF;
    public static final int LIGHT_PURPLE = 0xFF55FF;
    public static final int GRAY = 0xAAAAAA;
    public static final int LORE = 0xBC55BC;
    public static final int TITLE = 0x404040;
    /**
     * Characters that, directly after a section sign, form a format pair that plain removes;
     * matching is case-insensitive.
     */
    private static final String LEGACY_FORMAT = "0123456789abcdefklmnorx";

    /**
     * Matched against bareId output, so entries are lowercase paths with no namespace.
     */
    private static final Set<String> EPIC = new HashSet<String>(Arrays.asList(
        "enchanted_golden_apple","dragon_egg","dragon_head","elytra",
        "mace","heavy_core","command_block","chain_command_block",
        "repeating_command_block","command_block_minecart","structure_block",
        "jigsaw","debug_stick","knowledge_book"));

    private static final Set<String> RARE = new HashSet<String>(Arrays.asList(
        "beacon","conduit","end_crystal","golden_apple","trident","nether_star",
        "ominous_trial_key"));

    private static final Set<String> UNCOMMON = new HashSet<String>(Arrays.asList(
        "experience_bottle","dragon_breath","enchanted_book",
        "player_head","zombie_head","creeper_head","skeleton_skull",
        "wither_skeleton_skull","piglin_head","heart_of_the_sea",
        "totem_of_undying","ominous_bottle","trial_key","sniffer_egg",
        "wind_charge","breeze_rod"));

    /**
     * Enchantments in this set are drawn in RED rather than GRAY in tooltips.
     */
    private static final Set<String> CURSES = new HashSet<String>(Arrays.asList(
        "binding_curse","vanishing_curse"));

    private InvText() {}

    /** Remove pair-parsed legacy formatting and drop private-use code points. */
    public static String cleanText(String text) {
        // Null and empty both yield an empty string, so callers only need to test isEmpty.
        if (text == null || text.isEmpty()) return "";
        int[] cps = plain(text);
        StringBuilder b = new StringBuilder();
        for (int cp : cps) {
            if (isPrivateUse(cp)) continue;
            b.appendCodePoint(cp);
        }
        return b.toString().replaceAll("\\s+", " ").trim();
    }

    /** Dark shadow colour for a text colour. */
    public static int shadowOf(int color) {
        // Masking clears each channel's two low bits so the shift cannot carry bits into the next
        // channel, leaving each channel at a quarter; 0xFFFFFF gives 0x3F3F3F.
        return (color & 0xFCFCFC) >> 2;
    }

    public static boolean isPrivateUse(int cp) {
        // Covers the BMP private-use area and all of supplementary planes 15 and 16.
        return cp >= 0xE000 && cp <= 0xF8FF || cp >= 0xF0000 && cp <= 0x10FFFF;
    }

    private static int[] plain(String text) {
        List<Integer> out = new ArrayList<Integer>();
        // True while the previous code point was a section sign, so the current one is tested as a
        // format character.
        boolean contextual = false;
        int index = 0;
        while (index < text.length()) {
            int cp = text.codePointAt(index);
            index += Character.charCount(cp);
            if (contextual) {
                contextual = false;
                // A non-format character after a section sign is kept; only the sign is dropped,
                // and a trailing sign simply disappears.
                if (cp < 128 && LEGACY_FORMAT.indexOf(Character.toLowerCase((char)cp)) >= 0) continue;
            }
            if (cp == '\u00A7') {
                contextual = true;
                continue;
            }
            // Tab and newline count as controls here, so "a\nb" becomes "ab" rather than "a b".
            if (isControl(cp)) continue;
            out.add(cp);
        }
        int cps[] = new int[out.size()];
        for (int k = 0; k < cps.length; k++) cps[k] = out.get(k);
        return cps;
    }

    private static boolean isControl(int cp) {
        return cp <= 31
            || cp >= 0x7F && cp <= 0x9F
            || cp == 0x061C
            || cp == 0x200E || cp == 0x200F
            || cp >= 0x202A && cp <= 0x202E
            || cp >= 0x2066 && cp <= 0x2069;
    }

    /**
     * Drops everything up to the first colon and lowercases, so "minecraft:Diamond_Sword" becomes
     * "diamond_sword"; a null id throws NullPointerException.
     */
    public static String bareId(String id) {
        int c = id.indexOf(':');
        return (c >= 0 ? id.substring(c + 1) : id).toLowerCase(Locale.ROOT);
    }

    private static String labelOf(InvItem.Label l, String lang) {
        String v = "en".equals(lang) ? l.en : l.tr;
        // If the preferred language's text is empty, falls back to tr and then to en, so either
        // non-empty entry is used.
        if (v.isEmpty()) v = l.tr.isEmpty() ? l.en : l.tr;
        return cleanText(v);
    }

    /**
     * Falls back to the item id path when neither the custom name nor the
     * label contains readable text.
     */
    public static String itemName(InvItem item, String lang) {
        String name = item.name == null ? "" : cleanText(item.name);
        if (!name.isEmpty()) return name;
        String label = labelOf(item.label, lang);
        // With no name or label, "minecraft:diamond_sword" is shown as "diamond sword".
        return label.isEmpty() ? bareId(item.id).replace('_', ' ') : label;
    }

    private static Rarity baseRarity(String id) {
        if (EPIC.contains(id)) return Rarity.EPIC;
        // Every music disc counts as rare by prefix, and every armor trim template counts as
        // uncommon by suffix.
        if (RARE.contains(id) || id.startsWith("music_disc_")) return Rarity.RARE;
        if (UNCOMMON.contains(id) || id.endsWith("_armor_trim_smithing_template"))
            return Rarity.UNCOMMON;
        return Rarity.COMMON;
    }

    public static Rarity rarityOf(InvItem item) {
        String id = bareId(item.id);
        Rarity r = baseRarity(id);
        // A glint raises the item one band with EPIC as the ceiling (COMMON or UNCOMMON to RARE,
        // RARE or EPIC to EPIC); enchanted books keep their base band.
        if (item.glints() && !id.equals("enchanted_book"))
            return r == Rarity.RARE || r == Rarity.EPIC ? Rarity.EPIC : Rarity.RARE;
        return r;
    }

    public static int rarityColor(Rarity rarity) {
        switch (rarity) {
            case UNCOMMON: return YELLOW;
            case RARE: return AQUA;
            case EPIC: return LIGHT_PURPLE;
            case COMMON:
            default: return WHITE;
        }
    }

    public static List<Line> tooltip(InvItem item, String lang, Words words) {
        List<Line> lines = new ArrayList<Line>();
        lines.add(new Line(itemName(item, lang), rarityColor(rarityOf(item)), false));
        InvItem.Inside inside = item.inside;
        if (inside != null && !inside.top.isEmpty()) {
            // At most five child stacks are listed, while sample totals the counts of every entry
            // in top, listed or not.
            int shown = Math.min(5, inside.top.size());
            int sample = 0;
            for (InvItem child : inside.top) sample += child.count;
            for (int index = 0; index < shown; index++) {
                InvItem child = inside.top.get(index);
                // The child's localized label wins, and itemName, with its custom-name preference,
                // is used only when that label is empty.
                String label = labelOf(child.label, lang);
                if (label.isEmpty()) label = itemName(child, lang);
                lines.add(new Line(words.insideStack(label, child.count), WHITE, false));
            }
            // A known stack total gives an exact remainder, for example 8 stacks with 5 shown adds
            // "3 more"; otherwise a sample smaller than the total count adds an unknown "more",
            // and a longer top list adds its own unlisted count.
            if (inside.stacks != null) {
                int more = inside.stacks - shown;
                if (more > 0) lines.add(new Line(words.insideMore(more), WHITE, true));
            } else if (sample < inside.count) {
                lines.add(new Line(words.insideMoreUnknown(), WHITE, true));
            } else if (inside.top.size() > shown) {
                lines.add(new Line(words.insideMore(inside.top.size() - shown), WHITE, true));
            }
        }
        for (InvItem.Ench e : item.ench) {
            String label = labelOf(e.label, lang);
            if (!label.isEmpty()) lines.add(new Line(label,
                CURSES.contains(bareId(e.id)) ? RED : GRAY, false));
        }
        for (String raw : item.lore) {
            String lore = cleanText(raw);
            if (!lore.isEmpty()) lines.add(new Line(lore, LORE, false));
        }
        // A durability line is added only for items that wear and are damaged.
        if (item.wears() && item.durabilityLeft < item.durabilityMax) {
            lines.add(new Line(words.durability(item.durabilityLeft,
                item.durabilityMax), WHITE, false));
        }
        if (item.partial) lines.add(new Line(words.partial(), GRAY, false));
        return lines;
    }

    public static int durabilityPercent(InvItem item) {
        if (!item.wears()) return -1;
        // Returns -1 for items that don't wear; 200 left of 250 gives 80, clamped to 0..100.
        return Math.max(0, Math.min(100,
            Math.round(item.durabilityLeft * 100.0f / item.durabilityMax)));
    }

    /** Spoken description: name, count, durability and enchantment. */
    public static String speech(InvItem item, String lang, Words words) {
        StringBuilder builder = new StringBuilder(itemName(item, lang));
        if (item.count > 1) {
            builder.append(", ").append(words.count(item.count));
        }
        int durability = durabilityPercent(item);
        // The percent check skips non-wearing items, and the comparison skips undamaged ones.
        if (durability >= 0 && item.durabilityLeft < item.durabilityMax) {
            builder.append(", ").append(words.durabilityPercent(durability));
        }
        if (item.glints()) {
            builder.append(", ").append(words.enchanted());
        }
        return builder.toString();
    }

    public static int durabilityWidth(int left, int max) {
        if (max <= 0) return 0;
        // The bar is 13 units long; 60 left of 100 gives 13 - 40 * 13 / 100 = 7.8, which rounds to
        // 8.
        float fill = 13f - (max - left) * 13f / max;
        return Math.max(0, Math.min(13, Math.round(fill)));
    }

    public static int durabilityColor(int left, int max) {
        // The remaining fraction maps to a hue from 0 (red) to 1/3 (green), so only segments 0 to
        // 2 are reached.
        float fraction = max > 0
            ? Math.max(0f, Math.min(1f, left / (float)max)) : 0f;
        float hue = fraction / 3f;
        float value = hue * 6f;
        // Half durability gives value 1.0, segment 1 and factor 0, which is yellow 0xFFFF00; a
        // quarter gives value 0.5, segment 0 and q 127, which is 0xFF7F00.
        int segment = (int)Math.floor(value) % 6;
        float factor = value - (float)Math.floor(value);
        int q = (int)(255 * factor);
        int t = (int)(255 * (1f - factor));
        int red;
        int green;
        int blue;
        switch (segment) {
            case 0: red = 255; green = q; blue = 0; break;
            case 1: red = t; green = 255; blue = 0; break;
            case 2: red = 0; green = 255; blue = q; break;
            case 3: red = 0; green = t; blue = 255; break;
            case 4: red = q; green = 0; blue = 255; break;
            default: red = 255; green = 0; blue = t; break;
        }
        return red << 16 | green << 8 | blue;
    }

    /**
     * Window titles get the same cleaning as item text.
     */
    public static String title(String text) {
        return cleanText(text);
    }
}
