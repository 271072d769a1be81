/*
 * Holds one server-described item as an immutable value. read builds it from JSON and rejects
 * entries without an id, a positive count or, at top level, a slot. Bad optional fields are
 * skipped or defaulted instead. Nested container contents go through the same method with topLevel
 * false. Each with method returns a copy with one field replaced. sameItem and sameStack compare
 * two items field by field, treating absent strings and numbers as fixed defaults.
 */
package gg.melnonix.mobile.cloud.inventory;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import gg.melnonix.mobile.social.Json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An item as the server describes it, for display only. */
public final class InvItem {

    /**
     * -1 also marks missing durability in both durability fields.
     */
    public static final int NO_SLOT = -1;

    public static final class Label {
        public final String tr;
        public final String en;

        public Label(String tr, String en) {
            // Null parts become empty strings, so same never meets a null field.
            this.tr = tr == null ? "" : tr;
            this.en = en == null ? "" : en;
        }

        static Label read(JsonObject obj) {
            return new Label(Json.str(obj, "tr", ""), Json.str(obj, "en", ""));
        }

        boolean same(Label other) {
            return tr.equals(other.tr) && en.equals(other.en);
        }
    }

    public static final class Ench {
        public final String id;
        /**
         * Reads as 1 when the JSON gives no level.
         */
        public final int lvl;
        public final Label label;

        public Ench(String id, int lvl, Label label) {
            this.id = id;
            this.lvl = lvl;
            this.label = label;
        }
    }

    public static final class Inside {
        /** Total occupancy as reported by the server; independent of how many entries {@link #top} holds. */
        public final int count;
        /** Up to 9 sampled occupants; invalid entries are skipped. */
        public final List<InvItem> top;
        /** Stored stack count, or {@code null} when absent or invalid
         * (not an integral number between {@code top.size()} and 256). */
        public final Integer stacks;

        public Inside(int count, List<InvItem> top) {
            this(count, top, null);
        }

        public Inside(int count, List<InvItem> top, Integer stacks) {
            this.count = count;
            // top is copied, so later changes to the caller's list don't reach this object.
            this.top = Collections.unmodifiableList(new ArrayList<>(top));
            this.stacks = stacks;
        }
    }

    public final int slot;
    public final String id;
    public final int count;
    public final Label label;
    public final String name;
    public final List<String> lore;
    /** -1 when the item has no durability. */
    public final int durabilityLeft;
    public final int durabilityMax;
    public final Integer cmd;
    public final String model;
    public final List<Ench> ench;
    public final boolean enchanted;
    public final Inside inside;
    public final String potion;
    /** 24-bit RGB. */
    public final Integer color;
    public final boolean partial;

    private InvItem(int slot, String id, int count, Label label, String name, List<String> lore,
            int durabilityLeft, int durabilityMax, Integer cmd, String model, List<Ench> ench,
            boolean enchanted, Inside inside, String potion, Integer color, boolean partial) {
        this.slot = slot;
        this.id = id;
        this.count = count;
        this.label = label;
        this.name = name;
        this.lore = lore;
        this.durabilityLeft = durabilityLeft;
        this.durabilityMax = durabilityMax;
        this.cmd = cmd;
        this.model = model;
        this.ench = ench;
        this.enchanted = enchanted;
        this.inside = inside;
        this.potion = potion;
        this.color = color;
        this.partial = partial;
    }

    /**
     * Builds a bare item with empty lore and enchantments, nothing inside, and both durability
     * fields at -1, so wears is false.
     */
    public static InvItem of(int slot, String id, int count, String labelTr, String labelEn) {
        return new InvItem(slot, id, count, new Label(labelTr, labelEn), null,
                Collections.emptyList(), NO_SLOT, NO_SLOT, null, null, Collections.emptyList(), false,
                null, null, null, false);
    }

    /**
     * Every with method passes the other fields through unchanged, sharing the same list
     * instances.
     */
    public InvItem withCount(int newCount) {
        return new InvItem(slot, id, newCount, label, name, lore, durabilityLeft, durabilityMax, cmd,
                model, ench, enchanted, inside, potion, color, partial);
    }

    public InvItem withSlot(int newSlot) {
        return new InvItem(newSlot, id, count, label, name, lore, durabilityLeft, durabilityMax, cmd,
                model, ench, enchanted, inside, potion, color, partial);
    }

    public InvItem withName(String rawName) {
        return new InvItem(slot, id, count, label, rawName, lore, durabilityLeft, durabilityMax, cmd,
                model, ench, enchanted, inside, potion, color, partial);
    }

    public InvItem withLore(List<String> newLore) {
        // Unlike most with methods, this one copies the given list.
        return new InvItem(slot, id, count, label, name, Collections.unmodifiableList(new ArrayList<>(newLore)),
                durabilityLeft, durabilityMax, cmd, model, ench, enchanted, inside, potion, color, partial);
    }

    public InvItem withDurability(int left, int max) {
        return new InvItem(slot, id, count, label, name, lore, left, max, cmd, model, ench, enchanted,
                inside, potion, color, partial);
    }

    public InvItem withEnch(List<Ench> newEnch) {
        // enchanted only ever turns on here: a non-empty list sets it, and an empty one keeps the
        // old flag.
        return new InvItem(slot, id, count, label, name, lore, durabilityLeft, durabilityMax, cmd,
                model, Collections.unmodifiableList(new ArrayList<>(newEnch)), enchanted || !newEnch.isEmpty(), inside, potion, color, partial);
    }

    public InvItem withInside(Inside newInside) {
        return new InvItem(slot, id, count, label, name, lore, durabilityLeft, durabilityMax, cmd,
                model, ench, enchanted, newInside, potion, color, partial);
    }

    public InvItem withPotion(String newPotion, Integer newColor) {
        return new InvItem(slot, id, count, label, name, lore, durabilityLeft, durabilityMax, cmd,
                model, ench, enchanted, inside, newPotion, newColor, partial);
    }

    public InvItem withArt(Integer newCmd, String newModel) {
        return new InvItem(slot, id, count, label, name, lore, durabilityLeft, durabilityMax, newCmd,
                newModel, ench, enchanted, inside, potion, color, partial);
    }

    public InvItem withPartial(boolean newPartial) {
        return new InvItem(slot, id, count, label, name, lore, durabilityLeft, durabilityMax, cmd,
                model, ench, enchanted, inside, potion, color, newPartial);
    }

    public boolean wears() {
        // Needs a positive maximum and a known remaining value; read already resets both to -1
        // when the maximum is not positive.
        return durabilityMax > 0 && durabilityLeft >= 0;
    }

    public boolean glints() {
        // enchanted comes from the JSON flag, so an item can glint without any listed
        // enchantments.
        return enchanted || !ench.isEmpty();
    }

    /** Parses an item, or returns {@code null} when it has no id, no positive count or,
     * for top-level entries, no valid slot. Nested entries get {@link #NO_SLOT}. */
    public static InvItem read(JsonObject obj, boolean topLevel) {
        if (obj == null) return null;
        String id = Json.str(obj, "id");
        // The JSON number is truncated to int; a zero, negative or missing count rejects the item.
        int count = (int) Json.num(obj, "count", 0L);
        if (id == null || id.isEmpty() || count <= 0) return null;
        // Nested entries never read a slot, so any slot in their JSON is ignored.
        int slot = topLevel ? (int) Json.num(obj, "slot", NO_SLOT) : NO_SLOT;
        if (topLevel && slot < 0) return null;

        List<String> lore = new ArrayList<>();
        JsonElement loreEl = obj.get("lore");
        if (loreEl != null && loreEl.isJsonArray()) {
            for (JsonElement e : loreEl.getAsJsonArray()) {
                // Non-primitive lore entries are skipped, and at most four lines are kept.
                if (!e.isJsonPrimitive()) continue;
                lore.add(e.getAsString());
                if (lore.size() >= 4) break;
            }
        }

        JsonObject durM = Json.obj(obj, "durability");
        int durLeft = durM == null ? NO_SLOT : (int) Json.num(durM, "left", NO_SLOT);
        int durMax = durM == null ? NO_SLOT : (int) Json.num(durM, "max", NO_SLOT);
        // With a missing or non-positive maximum both values become -1, so {max: 0, left: 5} reads
        // as no durability while {max: 250, left: 12} is kept.
        if (durMax <= 0) {
            durLeft = NO_SLOT;
            durMax = NO_SLOT;
        }

        Long cmdRaw = Json.numOrNull(obj, "cmd");
        List<Ench> ench = new ArrayList<>();
        JsonElement enchEl = obj.get("ench");
        if (enchEl != null && enchEl.isJsonArray()) {
            for (JsonElement e : enchEl.getAsJsonArray()) {
                if (!e.isJsonObject()) continue;
                JsonObject ench1 = e.getAsJsonObject();
                String eid = Json.str(ench1, "id");
                // Enchantments without an id are dropped.
                if (eid == null) continue;
                ench.add(new Ench(eid, (int) Json.num(ench1, "lvl", 1L), Label.read(Json.obj(ench1, "label"))));
            }
        }

        Inside inside = null;
        JsonObject insideObj = Json.obj(obj, "inside");
        if (insideObj != null) {
            List<InvItem> top = new ArrayList<>();
            JsonElement topEl = insideObj.get("top");
            if (topEl != null && topEl.isJsonArray()) {
                for (JsonElement e : topEl.getAsJsonArray()) {
                    // an invalid nested entry is skipped, not the whole container
                    InvItem item = e.isJsonObject() ? read(e.getAsJsonObject(), false) : null;
                    if (item != null) top.add(item);
                    // Stops after nine valid entries; skipped entries don't count toward the nine.
                    if (top.size() >= 9) break;
                }
            }
            // A negative reported count is clamped to 0. stacks is checked against the number of
            // entries actually kept, not the number sent.
            inside = new Inside((int) Math.max(0L, Json.num(insideObj, "count", 0L)), top,
                    stacksOf(insideObj.get("stacks"), top.size()));
        }

        // Only the low 24 bits of color are kept, so 0xff112233 reads as 0x112233.
        Long colorRaw = Json.numOrNull(obj, "color");
        return new InvItem(slot, id, count,
                Label.read(Json.obj(obj, "label")), Json.str(obj, "name"),
                Collections.unmodifiableList(lore), durLeft, durMax,
                cmdRaw == null ? null : cmdRaw.intValue(),
                Json.str(obj, "model"), Collections.unmodifiableList(ench), Json.bool(obj, "enchanted", false),
                inside, Json.str(obj, "potion"), colorRaw == null ? null : (int) (colorRaw & 0xffffffL),
                Json.bool(obj, "partial", false));
    }

    /** {@link Inside#stacks} rule: an integral number from {@code sampleSize} to 256, else {@code null}. */
    static Integer stacksOf(JsonElement raw, int sampleSize) {
        // Strings, booleans and objects give null even when they hold digits.
        if (raw == null || !raw.isJsonPrimitive() || !raw.getAsJsonPrimitive().isNumber()) return null;
        double v = raw.getAsDouble();
        // With three sampled entries, 4.0 gives 4, while 2.5 (fractional), 2 (below the sample)
        // and 300 (above 256) all give null.
        if (v != Math.rint(v) || v < sampleSize || v > 256) return null;
        return (int) v;
    }

    public static List<InvItem> list(JsonArray arr, boolean topLevel) {
        List<InvItem> out = new ArrayList<>();
        // A null array yields an empty list. Non-object and rejected entries are left out, and the
        // result is a plain mutable list that the frame readers prune in place.
        if (arr != null) for (JsonElement e : arr) {
            InvItem item = e.isJsonObject() ? read(e.getAsJsonObject(), topLevel) : null;
            if (item != null) out.add(item);
        }
        return out;
    }

    /** Same kind of item: ignores slot, count, label, inside and partial. */
    public boolean sameItem(InvItem other) {
        // Absent name, potion and model compare as empty strings, and absent color and cmd as -1.
        // Lore and both durability values must match exactly.
        return id.equals(other.id)
                && java.util.Objects.equals(name == null ? "" : name, other.name == null ? "" : other.name)
                && lore.equals(other.lore)
                && sameEnch(other.ench)
                && java.util.Objects.equals(potion == null ? "" : potion, other.potion == null ? "" : other.potion)
                && java.util.Objects.equals(color == null ? -1 : color, other.color == null ? -1 : other.color)
                && durabilityLeft == other.durabilityLeft
                && durabilityMax == other.durabilityMax
                && java.util.Objects.equals(cmd == null ? -1 : cmd, other.cmd == null ? -1 : other.cmd)
                && java.util.Objects.equals(model == null ? "" : model, other.model == null ? "" : other.model)
                && glints() == other.glints();
    }

    /** Same item with the same count, label and partial flag. */
    public boolean sameStack(InvItem other) {
        // A null other is simply not the same stack; the label parts are compared with Label.same.
        return other != null && count == other.count && sameItem(other) && label.same(other.label)
                && partial == other.partial;
    }

    private boolean sameEnch(List<Ench> other) {
        // Order matters: the same enchantments listed in a different order differ, and their
        // labels are ignored.
        if (ench.size() != other.size()) return false;
        for (int i = 0; i < ench.size(); i++)
            if (!ench.get(i).id.equals(other.get(i).id) || ench.get(i).lvl != other.get(i).lvl) return false;
        return true;
    }
}
