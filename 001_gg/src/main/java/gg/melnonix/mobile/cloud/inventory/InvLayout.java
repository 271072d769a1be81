package gg.melnonix.mobile.cloud.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The container screens, as pixel positions on the panel canvas.
 *
 * <p>Every hit rectangle starts 1px above and left of the slot's item position.
 */
public final class InvLayout {

    /**
     * Positions are written out as literal multiples of 18, the same value as SLOT.
     */
    private static final int GAP = 4;

    private InvLayout() {}

    private static Spot spot(Area area, int slot, Kind kind, int x, int y) {
        return new Spot(area, slot, kind, x, y);
    }

    /** A laid-out slot: where it draws. */
    public static final class Spot {
        public final Area area;
        public final int slot;
        public final Kind kind;
        /** top-left of the 16px item */
        public final int x, y;
        Spot(Area area, int slot, Kind kind, int x, int y) {
            this.area = area; this.slot = slot; this.kind = kind; this.x = x; this.y = y;
        }
        /** stable identity of the slot, e.g. "inv:9" or "win:0" */
        public String key() { return key(area, slot); }
        /** whether this is one of the four armor slots */
        public boolean armor()    { return kind == Kind.HEAD || kind == Kind.CHEST || kind == Kind.LEGS || kind == Kind.FEET; }
        /**
         * Keys have the form "inv:N" or "win:N"; Screen.spot(String), Step.keys and cursorOrigin
         * all use this format.
         */
        public static String key(Area a, int slot) { return (a == Area.INV ? "inv:" : "win:") + slot; }
    }

    public enum Area {
        INV,
        WIN
    }

    public enum Kind {
        WINDOW,
        MAIN,
        HOTBAR,
        HEAD,
        CHEST,
        LEGS,
        FEET,
        OFFHAND
    }

    public enum ScreenKind {
        PLAYER,
        GENERIC,
        HOPPER,
        DISPENSER,
        SHULKER,
        SINGLE
    }

    /** A whole layout: size, the two labels, and every slot. */
    public static final class Screen {
        public final ScreenKind kind;
        public final int width;
        public final int height;
        /** top-left of the title label */
        public final int[] title;
        /** whether the title is centered; otherwise it is left-aligned */
        public final boolean titleCentered;
        /** top-left of the player inventory label, or null when there is none */
        public final int[] inventoryLabel;
        public final List<Spot> slots;
        /** rows of container slots above the player section (0 = no container grid) */
        public final int windowRows;
        Screen(ScreenKind kind, int width, int height, int[] title, boolean centered,
                int[] inventoryLabel, List<Spot> slots, int windowRows) {
            this.kind = kind; this.width = width; this.height = height; this.title = title;
            this.titleCentered = centered; this.inventoryLabel = inventoryLabel;
            // Callers get a read-only view of the slot list. Its order is the order in which at()
            // and putBack search.
            this.slots = Collections.unmodifiableList(slots);
            this.windowRows = windowRows;
        }

        public Spot spot(String key) {
            for (Spot s : slots) if (s.key().equals(key)) return s;
            return null;
        }
        public Spot spot(Area area, int slot) {
            for (Spot s : slots) if (s.area == area && s.slot == slot) return s;
            return null;
        }
        /** the slot under a point, hit-tested on the 18px square around the item */
        public Spot at(float px, float py) {
            for (Spot s : slots) {
                // The item spans x..x+15, so the square runs from x-1 up to but not including
                // x+17. An item at x=8 is hit for px 7 up to but not including 25. Slots are 18px
                // apart, so neighbouring squares meet but never overlap.
                if (px >= s.x - 1 && px < s.x + 17 && py >= s.y - 1 && py < s.y + 17) return s;
            }
            return null;
        }
    }

    /**
     * The layout for a window type with the given number of container slots (clamped to 0..54);
     * a null type is the player inventory.
     */
    public static Screen screenFor(String windowType, int containerSlots) {
        if (windowType == null) return playerOnly();
        // Negative counts become 0 and anything above 54 becomes 54 (six rows of 9).
        int cs = Math.max(0, Math.min(54, containerSlots));

        if ("lectern".equals(windowType)) {
            // A lectern always shows at least one slot and has no player section, so its inventory
            // label is null. Height for one slot: 19 + 18 + 6 = 43.
            int visible = Math.max(1, cs);
            List<Spot> slots = new ArrayList<>();
            for (int i = 0; i < visible; i++)
                slots.add(spot(Area.WIN, i, Kind.WINDOW, 8 + 18 * (i % 9), 18 + 18 * (i / 9)));
            int contRows = (int) Math.ceil(visible / 9.0);
            return new Screen(ScreenKind.SINGLE, 176, 19 + contRows * 18 + 6,
                    new int[]{8, 6}, false, null, slots, contRows);
        }

        if ("hopper".equals(windowType)) {
            // A count of 0 shows the full 5 slots. A count above 5 is cut to 5. The 3x3 and
            // shulker branches below follow the same rule.
            int visible = Math.min(5, cs > 0 ? cs : 5);
            List<Spot> slots = new ArrayList<>();
            for (int i = 0; i < visible; i++) slots.add(spot(Area.WIN, i, Kind.WINDOW, 44 + 18 * i, 20));
            // Main rows sit at y51, y69 and y87, and the hotbar sits at y109, the same as on the
            // player screen.
            slots.addAll(playerRows(51, 109));
            return new Screen(ScreenKind.HOPPER, 176, 133, new int[]{8, 6}, false, new int[]{8, 39}, slots, 1);
        }
        if ("generic_3x3".equals(windowType) || "crafter_3x3".equals(windowType)) {
            int visible = Math.min(9, cs > 0 ? cs : 9);
            List<Spot> slots = new ArrayList<>();
            for (int i = 0; i < visible; i++)
                slots.add(spot(Area.WIN, i, Kind.WINDOW, 62 + 18 * (i % 3), 17 + 18 * (i / 3)));
            slots.addAll(playerRows(84, 142));
            // the 3x3 title is centered
            return new Screen(ScreenKind.DISPENSER, 176, 166, new int[]{0, 6}, true,
                    new int[]{8, 72}, slots, 3);
        }
        if ("shulker_box".equals(windowType)) {
            int visible = Math.min(27, cs > 0 ? cs : 27);
            List<Spot> slots = new ArrayList<>();
            for (int i = 0; i < visible; i++)
                slots.add(spot(Area.WIN, i, Kind.WINDOW, 8 + 18 * (i % 9), 18 + 18 * (i / 9)));
            slots.addAll(playerRows(84, 142));
            return new Screen(ScreenKind.SHULKER, 176, 167, new int[]{8, 6}, false,
                    new int[]{8, 73}, slots, 3);
        }

        // everything else: rows of 9, panel height 114 + N*18
        int rows = windowRows(windowType, cs);
        // Example with 3 rows: the panel is 168 high, the inventory label is at y74, main starts
        // at y85 and the hotbar is at y143.
        int panelH = 114 + rows * 18;
        // a generic_9xN shows its full grid; other types clamp to the slot count
        int visible = windowType.matches("^generic_9x([1-6])$") ? rows * 9 : Math.min(cs, rows * 9);
        List<Spot> slots = new ArrayList<>();
        for (int i = 0; i < visible; i++)
            slots.add(spot(Area.WIN, i, Kind.WINDOW, 8 + 18 * (i % 9), 18 + 18 * (i / 9)));
        slots.addAll(playerRows(31 + rows * 18, 89 + rows * 18));
        return new Screen(ScreenKind.GENERIC, 176, panelH, new int[]{8, 6}, false,
                new int[]{8, 20 + rows * 18}, slots, rows);
    }

    /** rows of a generic_9xN window, else enough rows of 9 for the slot count (1..6) */
    public static int windowRows(String windowType, int containerSlots) {
        // A null type is treated as "", which never matches, so it falls through to the count
        // rule.
        Matcher m = GENERIC.matcher(windowType == null ? "" : windowType);
        // The group is a single digit from 1 to 6, so parsing cannot fail.
        if (m.matches()) return Integer.parseInt(m.group(1));
        // Examples: 10 slots gives ceil(10/9) = 2 rows, 0 slots gives 1 row, and 54 slots gives 6
        // rows.
        return Math.max(1, Math.min(6, (int) Math.ceil(Math.max(1, containerSlots) / 9.0)));
    }

    private static final Pattern GENERIC =
            Pattern.compile("^generic_9x([1-6])$");

    /** player inventory (27 main + 9 hotbar) at the given base positions */
    private static List<Spot> playerRows(int invBaseY, int hotbarY) {
        List<Spot> slots = new ArrayList<>();
        // Main slots are numbered 9..35 in rows of 9 and hotbar slots 36..44. Main slots are added
        // first, so searches over slots reach them before the hotbar.
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                slots.add(spot(Area.INV, MAIN_FIRST + r * 9 + c, Kind.MAIN,
                        8 + 18 * c, invBaseY + 18 * r));
        for (int h = 0; h < 9; h++)
            slots.add(spot(Area.INV, HOTBAR_FIRST + h, Kind.HOTBAR, 8 + 18 * h, hotbarY));
        return slots;
    }

    /** first main inventory slot */
    public static final int MAIN_FIRST = 9;
    /** first hotbar slot */
    public static final int HOTBAR_FIRST = 36;
    public static final int PANEL_WIDTH = 176;

    /** first armor slot and the offhand slot of the player inventory */
    public static final int ARMOR_FIRST = 5, OFFHAND_SLOT = 45;
    public static final int SLOT = 18;

    /** the player inventory: armor row at y20, offhand at x84, main at y51, hotbar at y109 */
    private static Screen playerOnly() {
        List<Spot> slots = new ArrayList<>();
        Kind[] armor = {Kind.HEAD, Kind.CHEST, Kind.LEGS, Kind.FEET};
        for (int a = 0; a < 4; a++)
            slots.add(spot(Area.INV, ARMOR_FIRST + a, armor[a], 8 + 18 * a, 20));
        slots.add(spot(Area.INV, OFFHAND_SLOT, Kind.OFFHAND, 84, 20));
        slots.addAll(playerRows(51, 109));
        return new Screen(ScreenKind.PLAYER, 176, 133, new int[]{8, 6}, false,
                new int[]{8, 39}, slots, 0);
    }

    /**
     * Whether a slot can be acted on: every window slot, every slot of the player screen, no
     * player slot under a lectern, and otherwise only the main and hotbar slots.
     */
    public static boolean slotUsable(Screen screen, Spot spot) {
        // The order of these checks matters: window slots are always usable, even on a lectern,
        // where the player slots are not.
        if (spot.area == Area.WIN) return true;
        if (screen.kind == ScreenKind.PLAYER) return true;
        if (screen.kind == ScreenKind.SINGLE) return false;
        return spot.kind == Kind.MAIN || spot.kind == Kind.HOTBAR;
    }

    /**
     * The gui-scale for a screen of the given width: as many whole panel widths (176px) as fit,
     * at least 1.
     */
    public static int guiScale(int screenWidth) {
        // Example: a width of 800 gives scale 4. Any width below 176 still gives scale 1.
        return Math.max(1, screenWidth / 176);
    }

}
