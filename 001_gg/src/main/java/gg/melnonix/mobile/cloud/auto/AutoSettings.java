/*
 * Holds the mining and fishing auto settings as mutable objects that are read leniently from Gson
 * JSON, written back, deep-copied, compared and validated. Reading repairs what it can: unknown
 * blocks are dropped, the spare count is clamped and an unknown full reaction becomes wait. The
 * idle interval is not repaired on read, so problems() reports it, together with empty whitelists
 * and bad commands, as field-path/code pairs. Block whitelists are compared, counted and written
 * in MINING_BLOCKS order through ordered(), and a null whitelist stands for every block.
 * MINING_CHOICES groups the same blocks into display rows.
 */
package gg.melnonix.mobile.cloud.auto;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import gg.melnonix.mobile.cloud.CloudText;
import gg.melnonix.mobile.social.Json;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Reading, writing, and validating the auto settings (mining and fishing).
 * Reading is lenient; validation stays strict.
 */
public final class AutoSettings {
    /**
     * Only constants and nested types live here, so the class is never instantiated.
     */
    private AutoSettings() {
    }

    public static final String MINING = "mining";
    public static final String FISHING = "fishing";

    /** The mineable blocks, in canonical display order. */
    public static final List<String> MINING_BLOCKS = Collections.unmodifiableList(Arrays.asList(
            "minecraft:cobblestone",
            "minecraft:stone",
            "minecraft:cobbled_deepslate",
            "minecraft:deepslate",
            "minecraft:andesite",
            "minecraft:diorite",
            "minecraft:granite",
            "minecraft:tuff",
            "minecraft:basalt",
            "minecraft:smooth_basalt",
            "minecraft:blackstone",
            "minecraft:netherrack",
            "minecraft:end_stone",
            "minecraft:obsidian",
            "minecraft:coal_ore",
            "minecraft:deepslate_coal_ore",
            "minecraft:copper_ore",
            "minecraft:deepslate_copper_ore",
            "minecraft:iron_ore",
            "minecraft:deepslate_iron_ore",
            "minecraft:gold_ore",
            "minecraft:deepslate_gold_ore",
            "minecraft:redstone_ore",
            "minecraft:deepslate_redstone_ore",
            "minecraft:lapis_ore",
            "minecraft:deepslate_lapis_ore",
            "minecraft:diamond_ore",
            "minecraft:deepslate_diamond_ore",
            "minecraft:emerald_ore",
            "minecraft:deepslate_emerald_ore",
            "minecraft:nether_gold_ore",
            "minecraft:nether_quartz_ore",
            "minecraft:ancient_debris"));

    /**
     * Tool.read clamps keep into KEEP_MIN..KEEP_MAX, and checkTool rejects values outside it;
     * KEEP_DEFAULT serves both defaults() and a missing tool object.
     */
    public static final int KEEP_MIN = 1;
    public static final int KEEP_MAX = 100;
    public static final int KEEP_DEFAULT = 5;
    /**
     * These bounds are enforced only by Mining.problems, not by Idle.read, so an out-of-range
     * interval survives reading and is reported as "mining.every"; the default 60..180 lies inside
     * them.
     */
    public static final int EVERY_MIN = 20;
    public static final int EVERY_MAX = 3600;
    public static final int EVERY_DEFAULT_MIN = 60;
    public static final int EVERY_DEFAULT_MAX = 180;

    /**
     * Full.read maps any other "do" value to FULL_WAIT, and only FULL_COMMAND makes the command
     * text count for writing, comparing and checking.
     */
    public static final String FULL_KEEP = "keep";
    public static final String FULL_COMMAND = "command";
    public static final String FULL_WAIT = "wait";

    /**
     * One selectable mining row: a single ore bundles the normal and deepslate block
     * so selecting it covers both.
     */
    public static final class Choice {
        public final String group;
        public final List<String> ids;

        Choice(String group, String... ids) {
            this.group = group;
            this.ids = Collections.unmodifiableList(Arrays.asList(ids));
        }

        /** True when any block of this row is in the whitelist. */
        public boolean in(List<String> whitelist) {
            if (whitelist == null) {
                return false;
            }
            for (String id : ids) {
                if (whitelist.contains(id)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The mining rows: the stone blocks one each, then one row per ore (normal +
     * deepslate variant), then the nether ores without a deepslate pair.
     */
    public static final List<Choice> MINING_CHOICES;

    static {
        List<Choice> choices = new ArrayList<Choice>();
        // The first 14 entries of MINING_BLOCKS, cobblestone through obsidian, each get their own
        // "stone" row; reordering or extending that list shifts this split.
        for (int i = 0; i < 14; i++) {
            choices.add(new Choice("stone", MINING_BLOCKS.get(i)));
        }
        String[] ores = {"coal", "copper", "iron", "gold", "redstone", "lapis", "diamond", "emerald"};
        for (String ore : ores) {
            // The ids are built from the ore name, so "iron" yields minecraft:iron_ore and
            // minecraft:deepslate_iron_ore, both of which appear in MINING_BLOCKS.
            choices.add(new Choice("ore", "minecraft:" + ore + "_ore", "minecraft:deepslate_" + ore + "_ore"));
        }
        String[] netherBlocks = {"minecraft:nether_gold_ore", "minecraft:nether_quartz_ore", "minecraft:ancient_debris"};
        for (String nether : netherBlocks) {
            choices.add(new Choice("ore", nether));
        }
        // That makes 14 + 8 + 3 = 25 rows covering all 33 blocks.
        MINING_CHOICES = Collections.unmodifiableList(choices);
    }

    /** A field-path/problem pair. */
    public static final class Problem {
        public final String field;
        public final String problem;

        Problem(String field, String problem) {
            this.field = field;
            this.problem = problem;
        }

        @Override
        public String toString() {
            // Gives text such as "mining.keep:range" or "fishing.command:secret".
            return field + ":" + problem;
        }
    }

    public static final class Mining {
        public boolean enabled;
        /** Whitelisted block ids; null = every block in MINING_BLOCKS. */
        public List<String> blocks;
        /**
         * The references are final, but Tool, Full and Idle have mutable fields, so edits go
         * through these shared objects.
         */
        public final Tool tool;
        public final Full full;
        public final Idle idle;

        public Mining(boolean enabled, List<String> blocks, Tool tool, Full full, Idle idle) {
            this.enabled = enabled;
            this.blocks = blocks;
            this.tool = tool;
            this.full = full;
            this.idle = idle;
        }

        /** A fresh miner: every block, tool switching with the default spare count,
         * full hands wait, no idle moves, default idle interval. Disabled. */
        public static Mining defaults() {
            return new Mining(false, null, new Tool(true, KEEP_DEFAULT), new Full(FULL_WAIT, ""),
                    new Idle(false, false, false, false, EVERY_DEFAULT_MIN, EVERY_DEFAULT_MAX));
        }

        /** Lenient read of the "mining" section; null when absent. */
        public static Mining read(JsonObject m) {
            if (m == null) {
                return null;
            }
            // A missing "tool" object falls back to switching on with KEEP_DEFAULT; the blocks go
            // through readBlocks, so an absent or non-array value becomes null, meaning every
            // block.
            return new Mining(Json.bool(m, "enabled", false), readBlocks(m.get("blocks")),
                    Tool.read(Json.obj(m, "tool")), Full.read(Json.obj(m, "full")), Idle.read(Json.obj(m, "idle")));
        }

        public JsonObject json() {
            JsonObject o = new JsonObject();
            o.addProperty("enabled", enabled);
            // The whitelist is written in canonical order, and a null whitelist is written as an
            // explicit JSON null, which readBlocks turns back into null.
            List<String> ordered = ordered(blocks);
            if (ordered != null) {
                JsonArray arr = new JsonArray();
                for (String b : ordered) {
                    arr.add(b);
                }
                o.add("blocks", arr);
            } else {
                o.add("blocks", JsonNull.INSTANCE);
            }
            o.add("tool", tool.json());
            o.add("full", full.json());
            o.add("idle", idle.json());
            return o;
        }

        public Mining copy() {
            // The block list and each part are copied, so editing the copy leaves the original
            // untouched.
            return new Mining(enabled, blocks == null ? null : new ArrayList<String>(blocks),
                    tool.copy(), full.copy(), idle.copy());
        }

        public boolean same(Mining o) {
            return o != null && enabled == o.enabled && samePartsAs(o);
        }

        /** Same parameters, ignoring the enabled flag. */
        public boolean samePartsAs(Mining o) {
            if (o == null) {
                return false;
            }
            // Both lists are put in canonical order before comparing, so [stone, cobblestone]
            // equals [cobblestone, stone]; null and empty still differ, because null means every
            // block and empty means none.
            List<String> ob = ordered(blocks), oo = ordered(o.blocks);
            return (ob == null ? oo == null : ob.equals(oo))
                    && tool.same(o.tool) && full.same(o.full) && idle.same(o.idle);
        }

        /** Whether the block is on the whitelist (or in the default set when there is none). */
        public boolean breaks(String blockId) {
            return blocks == null ? MINING_BLOCKS.contains(blockId) : blocks.contains(blockId);
        }

        /** The whitelist size for display. */
        public int count() {
            List<String> ordered = ordered(blocks);
            // A null whitelist counts as all 33 blocks; otherwise duplicates and unknown ids are
            // dropped by ordered() before counting.
            return ordered == null ? MINING_BLOCKS.size() : ordered.size();
        }

        /**
         * Everything wrong with the mining section, field paths prefixed "mining".
         * An empty block whitelist (nothing to mine) is rejected.
         */
        public List<Problem> problems() {
            List<Problem> out = new ArrayList<Problem>();
            List<String> ordered = ordered(blocks);
            // Only an explicit empty list is rejected, for example one read from an array holding
            // nothing but unknown ids; null passes.
            if (ordered != null && ordered.isEmpty()) {
                out.add(new Problem("mining.blocks", "range"));
            }
            checkTool("mining", tool, out);
            checkFull("mining", full, out);
            // For example, min 200 with max 100 fails, min 10 fails, and min 20 with max 3600
            // passes.
            if (idle.min < EVERY_MIN || idle.max > EVERY_MAX || idle.min > idle.max) {
                out.add(new Problem("mining.every", "range"));
            }
            return out;
        }
    }

    /** Fishing: the rod tool rules, the full reaction, and look. */
    public static final class Fishing {
        public boolean enabled;
        public final Tool rod;
        public final Full full;
        public boolean look;

        public Fishing(boolean enabled, Tool rod, Full full, boolean look) {
            this.enabled = enabled;
            this.rod = rod;
            this.full = full;
            this.look = look;
        }

        /** A fresh angler: rod switching with the default spare count, full hands wait, look off. */
        public static Fishing defaults() {
            return new Fishing(false, new Tool(true, KEEP_DEFAULT), new Full(FULL_WAIT, ""), false);
        }

        /** Lenient read of the "fishing" section; null when absent. */
        public static Fishing read(JsonObject m) {
            if (m == null) {
                return null;
            }
            return new Fishing(Json.bool(m, "enabled", false), Tool.read(Json.obj(m, "rod")),
                    Full.read(Json.obj(m, "full")), Json.bool(m, "look", false));
        }

        public JsonObject json() {
            JsonObject o = new JsonObject();
            o.addProperty("enabled", enabled);
            o.add("rod", rod.json());
            o.add("full", full.json());
            o.addProperty("look", look);
            return o;
        }

        public Fishing copy() {
            return new Fishing(enabled, rod.copy(), full.copy(), look);
        }

        /** Same settings, including the enabled flag. */
        public boolean same(Fishing o) {
            return o != null && enabled == o.enabled && rod.same(o.rod)
                    && full.same(o.full) && look == o.look;
        }

        /**
         * Unlike same, the enabled flag is ignored, so two anglers differing only in on/off
         * compare equal here.
         */
        public boolean samePartsAs(Fishing o) {
            return o != null && rod.same(o.rod) && full.same(o.full) && look == o.look;
        }

        /** Everything wrong with the fishing section, field paths prefixed "fishing". */
        public List<Problem> problems() {
            List<Problem> out = new ArrayList<Problem>();
            checkTool("fishing", rod, out);
            checkFull("fishing", full, out);
            return out;
        }
    }

    /**
     * Only keep is checked; because Tool.read already clamps it, this fires only for values set
     * directly on the object.
     */
    private static void checkTool(String section, Tool tool, List<Problem> out) {
        if (tool.keep < KEEP_MIN || tool.keep > KEEP_MAX) {
            out.add(new Problem(section + ".keep", "range"));
        }
    }

    /**
     * Commands are checked only in command mode; a CloudText.check failure is reported with its
     * own code, and the sensitivity check runs only when that passes, so each command yields at
     * most one problem.
     */
    private static void checkFull(String section, Full full, List<Problem> out) {
        if (FULL_COMMAND.equals(full.what)) {
            CloudText.Problem c = CloudText.check(full.command);
            if (c != null) {
                out.add(new Problem(section + ".command", c.code));
            } else if (CloudText.looksSensitive(full.command)) {
                out.add(new Problem(section + ".command", "secret"));
            }
        }
    }

    public static final class Tool {
        /** Whether to switch tools. */
        public boolean change;
        /** How many to keep; clamped to KEEP_MIN..KEEP_MAX on read. */
        public int keep;

        public Tool(boolean change, int keep) {
            this.change = change;
            this.keep = keep;
        }

        /**
         * With no object at all, the tool defaults to switching on with KEEP_DEFAULT; the JSON key
         * "switch" feeds the change field.
         */
        static Tool read(JsonObject t) {
            if (t == null) {
                return new Tool(true, KEEP_DEFAULT);
            }
            // keep is read as a long and clamped before the int cast, so 250 becomes 100 and 0
            // becomes 1.
            long keep = Json.num(t, "keep", KEEP_DEFAULT);
            if (keep < KEEP_MIN) {
                keep = KEEP_MIN;
            }
            if (keep > KEEP_MAX) {
                keep = KEEP_MAX;
            }
            return new Tool(Json.bool(t, "switch", true), (int) keep);
        }

        JsonObject json() {
            JsonObject t = new JsonObject();
            t.addProperty("switch", change);
            t.addProperty("keep", keep);
            return t;
        }

        Tool copy() {
            return new Tool(change, keep);
        }

        boolean same(Tool o) {
            return change == o.change && keep == o.keep;
        }
    }

    public static final class Full {
        public String what;
        public String command;
        /** Whether the stored entry was paused; not written back by json(). */
        public final boolean paused;

        public Full(String what, String command) {
            this(what, command, false);
        }

        Full(String what, String command, boolean paused) {
            this.what = what;
            this.command = command;
            this.paused = paused;
        }

        static Full read(JsonObject f) {
            // An unrecognised value such as "drop" falls back to FULL_WAIT, as does a missing
            // "do".
            String doWhat = Json.str(f, "do", FULL_WAIT);
            if (!FULL_KEEP.equals(doWhat) && !FULL_COMMAND.equals(doWhat)) {
                doWhat = FULL_WAIT;
            }
            // paused is true when "paused" is stored either as an object or as boolean true.
            return new Full(doWhat, Json.str(f, "command", ""),
                    Json.obj(f, "paused") != null || Json.bool(f, "paused", false));
        }

        JsonObject json() {
            JsonObject f = new JsonObject();
            f.addProperty("do", what);
            // The command is written only in command mode, so after switching to keep or wait the
            // stored text is dropped on the next write.
            if (FULL_COMMAND.equals(what)) {
                f.addProperty("command", command);
            }
            return f;
        }

        Full copy() {
            return new Full(what, command, paused);
        }

        boolean same(Full o) {
            // The command text matters only in command mode, and paused is never compared.
            return what.equals(o.what) && (!FULL_COMMAND.equals(what) || command.equals(o.command));
        }
    }

    public static final class Idle {
        public boolean look;
        public boolean sneak;
        public boolean jump;
        public boolean step;
        public int min;
        public int max;

        public Idle(boolean look, boolean sneak, boolean jump, boolean step, int min, int max) {
            this.look = look;
            this.sneak = sneak;
            this.jump = jump;
            this.step = step;
            this.min = min;
            this.max = max;
        }

        static Idle read(JsonObject m) {
            // min and max come from a nested "every" object with the defaults as fallbacks and are
            // cast to int without clamping; Mining.problems checks them afterwards.
            JsonObject every = Json.obj(m, "every");
            return new Idle(Json.bool(m, "look", false), Json.bool(m, "sneak", false), Json.bool(m, "jump", false),
                    Json.bool(m, "step", false), (int) Json.num(every, "min", EVERY_DEFAULT_MIN),
                    (int) Json.num(every, "max", EVERY_DEFAULT_MAX));
        }

        /**
         * Reports whether any idle move is switched on; the interval is not considered.
         */
        public boolean any() {
            return look || sneak || jump || step;
        }

        JsonObject json() {
            JsonObject m = new JsonObject();
            m.addProperty("look", look);
            m.addProperty("sneak", sneak);
            m.addProperty("jump", jump);
            m.addProperty("step", step);
            JsonObject every = new JsonObject();
            every.addProperty("min", min);
            every.addProperty("max", max);
            m.add("every", every);
            return m;
        }

        Idle copy() {
            return new Idle(look, sneak, jump, step, min, max);
        }

        boolean same(Idle o) {
            return look == o.look && sneak == o.sneak && jump == o.jump && step == o.step
                    && min == o.min && max == o.max;
        }
    }

    /** The known blocks of a stored list, in stored order without duplicates; null when absent or not an array. */
    static List<String> readBlocks(JsonElement blocks) {
        // Absent, JSON null and non-array values all map to null, which the rest of the class
        // reads as every block.
        if (blocks == null || blocks.isJsonNull() || !blocks.isJsonArray()) {
            return null;
        }
        List<String> out = new ArrayList<String>();
        for (JsonElement e : blocks.getAsJsonArray()) {
            // Entries that are not strings, or not in MINING_BLOCKS, are skipped, and repeats are
            // kept only once, so ["x", 3, "minecraft:stone", "minecraft:stone"] gives
            // [minecraft:stone].
            if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
                String id = e.getAsString();
                if (MINING_BLOCKS.contains(id) && !out.contains(id)) {
                    out.add(id);
                }
            }
        }
        return out;
    }

    /** Sort into canonical MINING_BLOCKS order (issuance and comparison form). */
    public static List<String> ordered(List<String> blocks) {
        if (blocks == null) {
            return null;
        }
        List<String> out = new ArrayList<String>();
        for (String id : MINING_BLOCKS) {
            if (blocks.contains(id)) {
                out.add(id);
            }
        }
        return out;
    }
}
