/*
 * Predicts locally what a container operation does to an inventory. Each public operation (pickup,
 * quickMove, drop, hold) copies an immutable State into a Mutable, edits that copy and returns a
 * fresh State, so the input State is never changed. Stack caps come from id tables and suffixes.
 * Armour slots 5 to 8 take only the matching piece and hold one item, and slot 45 acts as the
 * offhand. A shift-click picks a target range from the item kind and the source slot, then merges
 * into matching stacks before filling empty slots.
 */
package gg.melnonix.mobile.cloud.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A local copy of the server's container rules, so a plan can predict what each operation does
 * to the inventory.
 */
public final class InvRules {

	/** Where a shift-click sends a stack. */
	public enum Target { INVENTORY, HOTBAR, EQUIPMENT, OFFHAND }

	/** An immutable inventory: the held slot, the cursor and the slots. */
	public static final class State {
		public final Map<Integer, InvItem> slots;
		public final InvItem cursor;
		public final int held;

		public State(int held, InvItem cursor, Map<Integer, InvItem> slots) {
			this.held = held;
			// A cursor with a zero or negative count is stored as null, so an empty cursor needs
			// only a null check.
			this.cursor = cursor == null || cursor.count <= 0 ? null : cursor;
			// Copying into a sorted read-only map means later edits to the caller's map, or to a
			// Mutable's map, never reach this State.
			this.slots = Collections.unmodifiableMap(new TreeMap<>(slots));
		}

		public static State of(InvFrames.Inv inv) {
			TreeMap<Integer, InvItem> slots = new TreeMap<>();
			// Empty stacks are dropped, and a later item with the same slot replaces an earlier
			// one.
			for (InvItem item : inv.items) if (item.count > 0) slots.put(item.slot, item);
			return new State(inv.held, inv.cursor, slots);
		}

		public static State empty() { return new State(0, null, Collections.emptyMap()); }

		public InvItem at(int slot) { return slots.get(slot); }

		/**
		 * The map is copied so that edits on the Mutable leave this State unchanged.
		 */
		Mutable edit() { return new Mutable(held, cursor, new TreeMap<>(slots)); }
	}

	/** An editable copy of a State. */
	static final class Mutable {
		int held;
		InvItem cursor;
		final TreeMap<Integer, InvItem> slots;

		Mutable(int held, InvItem cursor, TreeMap<Integer, InvItem> slots) {
			this.held = held;
			this.cursor = cursor;
			this.slots = slots;
		}

		void put(int slot, InvItem item) {
			// A null or empty item clears the slot instead of storing a zero stack, which keeps
			// every stored count positive.
			if (item == null || item.count <= 0) slots.remove(slot);
			else slots.put(slot, item.withSlot(slot));
		}

		State done() { return new State(held, cursor, slots); }
	}

	// -- caps and places ---------------------------------------------------------------------

	/** The stack size guessed from the id; never less than the item's own count. */
	public static int maxStack(InvItem item) {
		String id = InvText.bareId(item.id);
		int cap;
		// Plain "bucket" misses the "_bucket" suffix and falls through to SIXTEEN, so it caps at
		// 16, while "water_bucket" matches the suffix and caps at 1.
		if (item.wears()
			|| ONE.contains(id)
			|| id.startsWith("music_disc_")
			|| id.endsWith("_bucket")
			|| endsWithAny(id, ONE_SUFFIX))
			cap = 1;
		else if (SIXTEEN.contains(id) || endsWithAny(id, SIXTEEN_SUFFIX))
			cap = 16;
		else
			cap = 64;
		// A stack already above its cap reports its own count, so an item with a cap of 64 and a
		// count of 80 gives 80.
		return Math.max(cap, item.count);
	}

	/** The four armour parts, in slot order starting at slot 5. */
	public enum Armor { HEAD, CHEST, LEGS, FEET }

	public static Armor armorPart(InvItem item) {
		String id = InvText.bareId(item.id);
		if (id.endsWith("_helmet") || HEADWEAR.contains(id)) return Armor.HEAD;
		if (id.endsWith("_chestplate") || id.equals("elytra")) return Armor.CHEST;
		if (id.endsWith("_leggings")) return Armor.LEGS;
		if (id.endsWith("_boots")) return Armor.FEET;
		return null;
	}

	/**
	 * HEAD has ordinal 0, so HEAD maps to 5, CHEST to 6, LEGS to 7 and FEET to 8, the same range
	 * isArmorSlot checks.
	 */
	private static int armorSlot(Armor part) { return 5 + part.ordinal(); }

	/** Armour slots only take the matching piece. */
	public static boolean mayPlace(int slot, InvItem item) {
		if (!isArmorSlot(slot)) return true;
		Armor part = armorPart(item);
		// Boots (FEET, slot 8) are refused in slot 5, and any item with no armour part is refused
		// in all four armour slots.
		return part != null && armorSlot(part) == slot;
	}

	public static boolean mayPickup(int slot, InvItem item) {
		if (!isArmorSlot(slot)) return true;
		// Only armour slots look at enchantments, and they refuse to give up an item that carries
		// binding_curse.
		for (InvItem.Ench ench : item.ench)
			if ("binding_curse".equals(InvText.bareId(ench.id))) return false;
		return true;
	}

	/** Armour slots hold a single item. */
	public static int slotLimit(int slot, InvItem item) {
		if (isArmorSlot(slot)) return 1;
		return maxStack(item);
	}

	// -- picking up and putting down -----------------------------------------------------------

	/** A click on a slot: button 0 moves the whole stack, any other button half or one. */
	public static State pickup(State state, int slot, int button) {
		Mutable m = state.edit();
		InvItem in = m.slots.get(slot);
		InvItem carried = m.cursor;

		if (in == null) {
			// On an empty slot, button 0 puts down the whole carried stack and other buttons put
			// down one item, each limited by the slot's room and its placement rule.
			if (carried != null) m.cursor = safeInsert(m, slot, carried, button == 0 ? carried.count : 1);
			return m.done();
		}
		if (!mayPickup(slot, in)) return m.done();

		if (carried == null) {
			// Half rounds up onto the cursor, so a slot of 5 gives 3 to the cursor and leaves 2.
			int take = button == 0 ? in.count : (in.count + 1) / 2;
			m.cursor = withCount(in, take);
			m.put(slot, withCount(in, in.count - take));
			return m.done();
		}
		if (mayPlace(slot, carried)) {
			// The same item merges whatever fits. A different item swaps only when the whole
			// carried stack fits the slot's limit; otherwise nothing changes.
			if (in.sameItem(carried))
				m.cursor = safeInsert(m, slot, carried, button == 0 ? carried.count : 1);
			else if (carried.count <= slotLimit(slot, carried)) {
				m.cursor = in;
				m.put(slot, carried);
			}
			return m.done();
		}
		// When placement is refused but the items match, the stack is pulled onto the cursor up to
		// the cursor's cap. A cursor of 60 and a slot of 10 of a 64-cap item take 4 and leave 6.
		if (in.sameItem(carried)) {
			int take = Math.min(in.count, maxStack(carried) - carried.count);
			if (take > 0) {
				m.cursor = withCount(carried, carried.count + take);
				m.put(slot, withCount(in, in.count - take));
			}
		}
		return m.done();
	}

	private static InvItem safeInsert(Mutable m, int slot, InvItem carried, int amount) {
		if (!mayPlace(slot, carried)) return carried;
		InvItem in = m.slots.get(slot);
		// The amount moved is the smallest of the request, the carried count and the room. A
		// request of 64 with 20 carried and room for 10 moves 10 and leaves 10 on the cursor.
		int room = slotLimit(slot, carried) - (in == null ? 0 : in.count);
		int move = Math.min(amount, Math.min(carried.count, room));
		if (move <= 0) return carried;
		if (in == null) m.put(slot, withCount(carried, move));
		else if (in.sameItem(carried)) m.put(slot, withCount(in, in.count + move));
		else return carried;
		return withCount(carried, carried.count - move);
	}

	/**
	 * Merges the stack into matching stacks in the range, then into the first empty slot that
	 * takes it; returns what is left.
	 */
	static InvItem moveInto(Mutable m, InvItem carried, List<Integer> range) {
		// Items capped at 1 skip the merge pass. If the sum fits, everything goes in; otherwise
		// the slot is filled to its limit and the overflow carries on. A slot of 50 and a carry of
		// 30 with a limit of 64 leave 64 in the slot and 16 carried.
		if (maxStack(carried) > 1) for (int slot : range) {
			if (carried == null) break;
			InvItem in = m.slots.get(slot);
			if (in == null || !in.sameItem(carried)) continue;
			int room = slotLimit(slot, in);
			int sum = in.count + carried.count;
			if (sum <= room) { m.put(slot, withCount(in, sum)); carried = null; }
			else if (in.count < room) {
				carried = withCount(carried, sum - room);
				m.put(slot, withCount(in, room));
			}
		}
		if (carried == null) return null;
		// Only the first empty slot that accepts the item is filled, so any leftover goes back to
		// the caller for another pass.
		for (int slot : range) {
			if (m.slots.containsKey(slot) || !mayPlace(slot, carried)) continue;
			int count = Math.min(slotLimit(slot, carried), carried.count);
			m.put(slot, withCount(carried, count));
			return withCount(carried, carried.count - count);
		}
		return carried;
	}

	private static List<Integer> range(int from, int to) {
		List<Integer> out = new ArrayList<>();
		for (int i = from; i < to; i++) out.add(i);
		return out;
	}

	/** Where one shift-click of one slot lands, and the range that decides it. */
	private static Object[] quickMoveRange(Map<Integer, InvItem> slots, int slot, InvItem item) {
		Armor armor = armorPart(item);
		// Ranges are half-open. Armour slots and the offhand send items back to slots 9 to 44.
		if (isArmorSlot(slot) || slot == 45) // equipment and offhand go back to the inventory
			return new Object[] { Target.INVENTORY, 9, 45 };
		// Armour goes to its own slot and a shield goes to the offhand only when that slot is
		// empty. Otherwise slots 9 to 35 send to the hotbar (36 to 44), and every other slot sends
		// to 9 to 35.
		if (armor != null && !slots.containsKey(armorSlot(armor)))
			return new Object[] { Target.EQUIPMENT, armorSlot(armor), armorSlot(armor) + 1 };
		if ("shield".equals(InvText.bareId(item.id)) && !slots.containsKey(45))
			return new Object[] { Target.OFFHAND, 45, 46 };
		if (slot >= 9 && slot < 36) return new Object[] { Target.HOTBAR, 36, 45 };
		return new Object[] { Target.INVENTORY, 9, 36 };
	}

	/** Where a shift-click would send the slot's contents, or null for an empty slot. */
	public static Target quickMoveTarget(State state, int slot) {
		InvItem item = state.slots.get(slot);
		if (item == null) return null;
		return (Target) quickMoveRange(state.slots, slot, item)[0];
	}

	private static boolean quickMoveOnce(Mutable m, int slot) {
		InvItem in = m.slots.get(slot);
		if (in == null) return false;
		Object[] where = quickMoveRange(m.slots, slot, in);
		InvItem rest = moveInto(m, in, range((int) where[1], (int) where[2]));
		boolean moved;
		// A merge that only partly fits still counts as a move, because the source count changed.
		moved = (rest == null ? 0 : rest.count) != in.count;
		if (moved) m.put(slot, rest);
		return moved;
	}

	/** Shift-click, repeated until nothing moves or the source stack changes. */
	public static State quickMove(State state, int slot) {
		Mutable m = state.edit();
		InvItem start = m.slots.get(slot);
		if (start == null || !mayPickup(slot, start)) return m.done();
		// Each pass fills at most one empty slot, so shift-click repeats. The loop is capped at 64
		// passes and stops early once the source is emptied or holds a different item.
		for (int pass = 0; pass < 64 && quickMoveOnce(m, slot); pass++) {
			InvItem now = m.slots.get(slot);
			if (now == null || !now.sameItem(start)) break; // the source stack is gone
		}
		return m.done();
	}

	public static State drop(State state, int slot, boolean whole) {
		Mutable m = state.edit();
		InvItem in = m.slots.get(slot);
		// Nothing drops while the cursor holds an item. With whole false one item drops, so 5
		// becomes 4 and 1 becomes empty.
		if (in == null || m.cursor != null || !mayPickup(slot, in)) return m.done();
		m.put(slot, whole ? null : withCount(in, in.count - 1));
		return m.done();
	}

	/** Like {@link InvItem#withCount}, but null for a count of zero or less. */
	private static InvItem withCount(InvItem item, int count) {
		// Returning null for a count of zero or less lets callers pass the result straight to put
		// or store it as the cursor.
		return count > 0 ? item.withCount(count) : null;
	}

	public static State hold(State state, int slot) {
		Mutable m = state.edit();
		// The held slot is set with no range check.
		m.held = slot;
		return m.done();
	}

	private static boolean isArmorSlot(int slot) { return slot >= 5 && slot <= 8; }

	private static boolean endsWithAny(String id, String[] suffixes) {
		for (String s : suffixes) if (id.endsWith(s)) return true;
		return false;
	}

	// -- the tables --------------------------------------------------------------------------

	private static final String[] ONE_SUFFIX = {
		"_sword", "_pickaxe", "_axe", "_shovel", "_hoe", "_spear", "_helmet", "_chestplate",
		"_leggings", "_boots", "_horse_armor", "_shulker_box", "_bed", "_boat", "_raft",
		"_minecart", "_bundle", "_banner_pattern"
	};
	private static final Set<String> ONE = new HashSet<>(Arrays.asList(
		"potion", "splash_potion", "lingering_potion", "enchanted_book", "written_book",
		"writable_book", "cake", "saddle", "minecart", "totem_of_undying", "elytra", "shield",
		"bow", "crossbow", "trident", "mace", "fishing_rod", "carrot_on_a_stick",
		"warped_fungus_on_a_stick", "flint_and_steel", "shears", "brush", "spyglass",
		"bundle", "goat_horn", "knowledge_book", "debug_stick", "mushroom_stew",
		"rabbit_stew", "beetroot_soup", "suspicious_stew", "shulker_box"));

	private static final String[] SIXTEEN_SUFFIX = { "_sign", "_hanging_sign", "_banner" };
	private static final Set<String> SIXTEEN = new HashSet<>(Arrays.asList(
		"ender_pearl", "snowball", "egg", "blue_egg", "brown_egg", "bucket",
		"honey_bottle", "armor_stand"));

	private static final Set<String> HEADWEAR = new HashSet<>(Arrays.asList(
		"turtle_helmet", "carved_pumpkin", "player_head", "zombie_head", "creeper_head",
		"skeleton_skull", "wither_skeleton_skull", "piglin_head", "dragon_head"));

	private InvRules() {}
}
