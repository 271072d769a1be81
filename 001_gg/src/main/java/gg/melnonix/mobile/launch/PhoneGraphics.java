/*
 * Turns a device's memory, core count and GL renderer string into one of three graphics tiers, and
 * turns a game version plus a tier into option lines. tier asks gpu to classify the renderer, then
 * checks memory and cores against fixed limits. lines and keys walk the same SETTINGS table, keep
 * only entries whose since/until rungs bracket the version, and compare versions through reached
 * and FirstOptions.atLeast. Versions below the first rung get an empty result from both.
 */
package gg.melnonix.mobile.launch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Creates the graphics preset written next to every other default. Keys a
 * version does not have are left out, and each preset comes in three
 * tiers picked from the device's memory, cores and GPU.
 */
public final class PhoneGraphics {

    private static final long GB = 1024L * 1024 * 1024;

    /**
     * Upper edges of the totalMem buckets, about 4.6 GB and 6.8 GB of
     * reported total memory.
     */
    static final long LIGHT_UP_TO = 4939212390L;
    static final long BALANCED_UP_TO = 7301444403L;
    /**
     * Four or fewer reported cores forces the light tier; a count of zero or less is treated as
     * unknown and skips the check.
     */
    static final int FEW_CORES = 4;

    private PhoneGraphics() {
    }

    /** Rough GPU class read from the GL renderer string. */
    enum Gpu { WEAK, UNKNOWN, STRONG }

    /**
     * Classifies by vendor pattern, first match wins: Adreno number, then Mali-G number, then
     * newer vendor names, then known weak families; anything else, including null, is UNKNOWN.
     */
    static Gpu gpu(String renderer) {
        if (renderer == null) {
            return Gpu.UNKNOWN;
        }
        String r = renderer.toLowerCase(Locale.ROOT);
        Matcher adreno = ADRENO.matcher(r);
        if (adreno.find()) {
            // The pattern captures exactly three digits, so parsing cannot overflow; e.g. "adreno
            // (tm) 618" skips " (tm) ", reads 618 and lands in the 610 to 639 band, giving
            // UNKNOWN, while 506 gives WEAK and 650 gives STRONG.
            int tier = Integer.parseInt(adreno.group(1));
            if (tier >= 640) {
                return Gpu.STRONG;
            }
            if (tier < 610) {
                return Gpu.WEAK;
            }
            return Gpu.UNKNOWN;
        }
        Matcher mali = MALI_G.matcher(r);
        if (mali.find()) {
            int tier = Integer.parseInt(mali.group(1));
            if (tier < 60) {
                return Gpu.WEAK;
            }
            // Two numbering ranges count as strong: two-digit G76 to G99 and three-digit G710 and
            // up; e.g. mali-g52 gives WEAK, mali-g76 STRONG, mali-g610 UNKNOWN.
            if (tier >= 710 || (tier >= 76 && tier < 100)) {
                return Gpu.STRONG;
            }
            return Gpu.UNKNOWN;
        }
        if (r.contains("immortalis") || r.contains("xclipse")) {
            return Gpu.STRONG;
        }
        // These substrings are only tested after the Mali-G pattern failed, so a "mali-g" renderer
        // never reaches them; a match here makes tier return the light preset.
        if (r.contains("mali-t") || r.contains("mali-4") || r.contains("mali-3")
                || r.contains("powervr") || r.contains("sgx")
                || r.contains("vivante") || r.contains("swiftshader")
                || r.contains("llvmpipe") || r.contains("softpipe")) {
            return Gpu.WEAK;
        }
        return Gpu.UNKNOWN;
    }

    /**
     * Both patterns run on the lowercased renderer, so lowercase literals suffice.
     */
    private static final Pattern ADRENO = Pattern.compile("adreno[^0-9]*(\\d{3})");
    private static final Pattern MALI_G = Pattern.compile("mali-g(\\d{2,3})");

    /**
     * Which tier this device gets. A low-RAM class device or a weak GPU
     * always gets the light preset; the rich preset needs plenty of memory
     * and a strong GPU.
     */
    public static Tier tier(long totalMem, boolean lowRamClass, int cores, String renderer) {
        Gpu gpu = gpu(renderer);
        // The order of checks matters: light conditions are all tested before any balanced one, so
        // a 12 GB device with four cores still gets LIGHT.
        if (lowRamClass || gpu == Gpu.WEAK) {
            return Tier.LIGHT;
        }
        // Example: 4 GB reports 4294967296 bytes, at or below LIGHT_UP_TO, so LIGHT; a total of
        // zero skips this test.
        if (totalMem > 0 && totalMem <= LIGHT_UP_TO) {
            return Tier.LIGHT;
        }
        if (cores > 0 && cores <= FEW_CORES) {
            return Tier.LIGHT;
        }
        // Example: 6 GB (6442450944 bytes) with eight cores passes the checks above and lands here
        // as BALANCED.
        if (totalMem > 0 && totalMem <= BALANCED_UP_TO) {
            return Tier.BALANCED;
        }
        if (totalMem <= 0) {
            // Unknown memory never reaches the rich preset.
            return Tier.BALANCED;
        }
        // Example: 8 GB, eight cores and "adreno 650" give RICH; the same device with "adreno 618"
        // gives BALANCED.
        return gpu == Gpu.STRONG ? Tier.RICH : Tier.BALANCED;
    }

    /**
     * Versions at which settings appear or disappear, as the arguments of
     * {@link FirstOptions#atLeast}.
     */
    private static final int[] V1_7_2 = {1, 7, 2, 13, 38};
    private static final int[] V1_8 = {1, 8, 0, 14, 25};
    private static final int[] V1_8_1 = {1, 8, 1, 15, 31};
    private static final int[] V1_13 = {1, 13, 0, 18, 15};
    private static final int[] V1_16 = {1, 16, 0, 20, 27};
    private static final int[] V1_16_ENTITIES = {1, 16, 0, 20, 17};
    private static final int[] V1_18 = {1, 18, 0, 21, 38};
    private static final int[] ENUMS_QUOTED = {1, 19, 0, 22, 11};
    private static final int[] V1_21_6 = {1, 21, 6, 25, 17};
    private static final int[] V1_21_11 = {1, 21, 11, 25, 41};
    private static final int[] V1_21_11_LEAVES = {1, 21, 11, 25, 44};

    /**
     * Passes the five rung numbers to atLeast in array order.
     */
    private static boolean reached(String version, int[] rung) {
        return FirstOptions.atLeast(version, rung[0], rung[1], rung[2], rung[3], rung[4]);
    }

    public static boolean supports(String version) {
        return reached(version, V1_7_2);
    }

    /**
     * Table order is the output order of keys and lines; the last three constructor values are the
     * light, balanced and rich values.
     */
    private static final List<Setting> SETTINGS = Collections.unmodifiableList(Arrays.asList(
            new Setting("renderDistance", false, null, null, "6", "8", "10"),
            new Setting("simulationDistance", false, V1_18, null, "5", "5", "6"),
            new Setting("maxFps", false, null, null, "60", "60", "60"),
            // fancyGraphics is replaced by graphicsMode from 1.16 on, so
            // one version never carries both.
            new Setting("fancyGraphics", false, null, V1_16, "false", "false", "true"),
            // 0 fast / 1 fancy.
            new Setting("graphicsMode", false, V1_16, V1_21_11, "0", "0", "1"),
            new Setting("graphicsPreset", true, V1_21_11, null, "custom", "custom", "custom"),
            new Setting("cutoutLeaves", false, V1_21_11_LEAVES, null, "false", "false", "true"),
            new Setting("improvedTransparency", false, V1_21_11, null, "false", "false", "false"),
            new Setting("weatherRadius", false, V1_21_11, null, "5", "5", "10"),
            new Setting("particles", false, null, null, "1", "1", "0"),
            // clouds is replaced by renderClouds from 1.8 on.
            new Setting("clouds", false, null, V1_8, "false", "false", "true"),
            new Setting("renderClouds", true, V1_8, null, "false", "fast", "fast"),
            new Setting("cloudRange", false, V1_21_6, null, "32", "32", "64"),
            new Setting("entityShadows", false, V1_8_1, null, "false", "true", "true"),
            new Setting("entityDistanceScaling", false, V1_16_ENTITIES, null, "0.5", "0.75", "1.0"),
            new Setting("biomeBlendRadius", false, V1_13, null, "0", "1", "2"),
            new Setting("mipmapLevels", false, null, null, "2", "2", "4")));

    /** Keys the preset writes for this version. */
    public static Set<String> keys(String version) {
        // LinkedHashSet keeps the table order; an unsupported version yields an empty set.
        Set<String> owned = new LinkedHashSet<>();
        if (!supports(version)) {
            return owned;
        }
        for (Setting s : SETTINGS) {
            if (current(s, version)) {
                owned.add(s.key);
            }
        }
        return owned;
    }

    public static List<String> lines(String version, Tier tier) {
        List<String> lines = new ArrayList<>();
        if (!supports(version)) {
            return lines;
        }
        // Text settings are wrapped in double quotes only from the ENUMS_QUOTED rung on; numeric
        // and boolean values never are.
        boolean quoted = reached(version, ENUMS_QUOTED);
        for (Setting s : SETTINGS) {
            if (!current(s, version)) {
                continue;
            }
            // The tier ordinal indexes values, so Tier must keep the order LIGHT, BALANCED, RICH
            // to match the Setting constructor.
            String value = s.values[tier.ordinal()];
            // Example: renderClouds at BALANCED gives renderClouds:"fast" at or above ENUMS_QUOTED
            // and renderClouds:fast below it.
            lines.add(s.key + ':' + ((s.text && quoted) ? "\"" + value + "\"" : value));
        }
        return lines;
    }

    /**
     * since is inclusive and until exclusive, so fancyGraphics and graphicsMode, which share the
     * V1_16 rung, never both apply to one version.
     */
    private static boolean current(Setting s, String version) {
        if (s.since != null && !reached(version, s.since)) {
            return false;
        }
        return s.until == null || !reached(version, s.until);
    }

    public enum Tier { LIGHT, BALANCED, RICH }

    private static final class Setting {
        final String key;
        /**
         * Marks a value that gets quotes once the version reaches ENUMS_QUOTED.
         */
        final boolean text;
        final int[] since;
        final int[] until;
        final String[] values;

        Setting(String key, boolean text, int[] since, int[] until,
                String light, String balanced, String rich) {
            this.key = key;
            this.text = text;
            this.since = since;
            this.until = until;
            this.values = new String[]{light, balanced, rich};
        }
    }
}
