package gg.melnonix.mobile.social;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Crew appearance: the allowed values, the palettes, the frame shapes, and the measures used to
 * draw them.
 */
public final class CrewLook {

    private CrewLook() {}

    /** Fallbacks for a missing or unknown value. */
    public static final String DEFAULT_COLOR = "gold";
    public static final String DEFAULT_FRAME = "cut";

    /**
     * This order is the display order that emblemsFor keeps.
     */
    public static final List<String> EMBLEMS = Collections.unmodifiableList(Arrays.asList(
            "sword", "shield", "axe", "crown", "trophy", "flag", "target", "skull", "ghost",
            "flame", "bolt", "sun", "moon", "star", "planet", "snowflake", "waves",
            "leaf", "tree", "cactus", "paw", "cat", "horse", "bird", "fish", "butterfly",
            "heart", "diamond", "cube", "rocket", "potion", "wand", "castle", "controller",
            "alien", "robot"));
    /**
     * A subset of EMBLEMS. Its own order is never used for display.
     */
    public static final List<String> FIRST_EMBLEMS = Collections.unmodifiableList(Arrays.asList(
            "sword", "shield", "crown", "flame", "bolt", "star", "skull", "diamond", "heart",
            "rocket", "tree", "paw", "ghost", "cube", "axe", "trophy", "moon", "flag",
            "target", "planet"));
    public static final List<String> COLORS = Collections.unmodifiableList(Arrays.asList(
            "gold", "copper", "crimson", "rose", "purple", "navy", "blue", "teal",
            "green", "silver", "ivory", "obsidian"));
    public static final List<String> FRAMES = Collections.unmodifiableList(Arrays.asList(
            "cut", "shield", "banner", "hex"));

    /** Three palette roles. */
    public static final class Colors {
        public final int fill, edge, glyph;
        Colors(int fill, int edge, int glyph) { this.fill = fill; this.edge = edge; this.glyph = glyph; }
    }

    /** Glyph inks: gold for most colors, bone for the cooler ones. */
    private static final int GOLD_GLYPH = 0xFFF6D58E;
    private static final int BONE_GLYPH = 0xFFF3EBDD;

    public static Colors colors(String color) {
        // color() runs first, so null and unknown names reach the gold default.
        switch (color(color)) {
            case "crimson": return new Colors(0xFF6E1C22, 0xFFD9574D, GOLD_GLYPH);
            case "rose": return new Colors(0xFF6C2141, 0xFFDB6E99, GOLD_GLYPH);
            case "copper": return new Colors(0xFF74361A, 0xFFD9824E, GOLD_GLYPH);
            case "silver": return new Colors(0xFF3A3D48, 0xFFB3B9C8, BONE_GLYPH);
            // The light ivory fill takes its own dark glyph ink instead of either shared ink.
            case "ivory": return new Colors(0xFFD6CAB4, 0xFFF3EBDD, 0xFF2A1D10);
            case "blue": return new Colors(0xFF17466E, 0xFF5AA6E0, BONE_GLYPH);
            case "teal": return new Colors(0xFF12514F, 0xFF46BDB4, BONE_GLYPH);
            case "navy": return new Colors(0xFF1C2B57, 0xFF6F8EE0, GOLD_GLYPH);
            case "green": return new Colors(0xFF1C4F31, 0xFF5DB47E, GOLD_GLYPH);
            case "purple": return new Colors(0xFF452868, 0xFFA57BE0, GOLD_GLYPH);
            case "obsidian": return new Colors(0xFF141118, 0xFF6B6172, GOLD_GLYPH);
            default: return new Colors(0xFF6E4A12, 0xFFE89A2C, GOLD_GLYPH); // gold
        }
    }

    /** Unknown or missing value renders gold. */
    public static String color(String color) {
        return color != null && COLORS.contains(color) ? color : DEFAULT_COLOR;
    }

    public static String frame(String frame) {
        return frame != null && FRAMES.contains(frame) ? frame : DEFAULT_FRAME;
    }

    public static String emblem(String emblem) {
        // The emblem fallback is "shield", not a named constant.
        return emblem != null && EMBLEMS.contains(emblem) ? emblem : "shield";
    }

    /**
     * The emblems on offer: all of them when earned, else only those in [#FIRST_EMBLEMS], in
     * [#EMBLEMS] order.
     */
    public static List<String> emblemsFor(boolean earned) {
        // Returns the shared unmodifiable list. The other branch returns a fresh, modifiable copy.
        if (earned) return EMBLEMS;
        List<String> first = new ArrayList<>();
        for (String emblem : EMBLEMS) if (FIRST_EMBLEMS.contains(emblem)) first.add(emblem);
        return first;
    }

    /**
     * A frame's measures: its outline as an SVG path and the emblem's center y on the same
     * coordinates.
     */
    public static final class FrameShape {
        public final String path;
        public final float glyphY;
        FrameShape(String path, float glyphY) { this.path = path; this.glyphY = glyphY; }
    }

    /**
     * frameIndex normalizes first, so unknown or null names give the "cut" shape.
     */
    public static FrameShape shape(String name) { return DEFS[frameIndex(name)]; }

    /**
     * Edge width by size: 2.2 at size 22 and below, falling linearly to 1.4 at size 64 and above,
     * rounded to 2 decimals.
     */
    public static float edgeWidth(float size) {
        // t is 0 at size 22 and 1 at size 64. At size 43, t = 0.5, which gives 1.8.
        float t = Math.min(1f, Math.max(0f, (size - 22f) / 42f));
        float dp = 2.2f - 0.8f * t;
        // Rounds to hundredths. Size 32 gives 2.2 − 0.8 × 10/42 ≈ 2.0095, which becomes 2.01.
        return Math.round(dp * 100) / 100.0f;
    }

    /** Name-tag tint: the palette edge at 24% alpha. */
    public static int tagTint(String color) { return (int) (0.24f * 255 + 0.5f) << 24 | (colors(color).edge & 0x00ffffff); }

    // In FRAMES order.
    private static final FrameShape[] DEFS = {
        new FrameShape("M9 1.5H38.5V31L31 38.5H1.5V9Z", 20), // cut
        new FrameShape("M20 1.5L36.5 6.5V19C36.5 28.6 29.6 35.2 20 38.5C10.4 35.2 3.5 28.6 3.5 19V6.5Z", 18.5f), // shield
        new FrameShape("M4.5 1.5H35.5V38.5L20 31L4.5 38.5Z", 16.5f), // banner
        new FrameShape("M20 1.5L36.5 10.75V29.25L20 38.5L3.5 29.25V10.75Z", 20) // hex
    };

    private static int frameIndex(String frame) {
        switch (frame(frame)) {
            // frame() already maps unknown names to "cut". The default arm only lets the switch
            // return on every path.
            default: case "cut": return 0;
            case "shield": return 1;
            case "banner": return 2;
            case "hex": return 3;
        }
    }
}
