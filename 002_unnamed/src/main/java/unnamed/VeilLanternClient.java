/*
 * Client hooks for items 509 and 510: 509 uses two icons split at damage 1200, and 510 is fuel
 * that refills a 509 stack either when used or when right-clicked from the cursor onto its slot.
 * Both refill paths check fuel with the same test and refill through LanternRules. hand keeps the
 * held 509 stack when a single-item swap would replace it, and recipes registers crafting for both
 * items.
 */
package unnamed;

import net.minecraft.client.Minecraft;

import veil.survival.LanternRules;

public final class VeilLanternClient {
    private VeilLanternClient() {}

    public static iz hand(iz result, Minecraft minecraft, int slot) {
        if (minecraft.h == null || slot != minecraft.h.c.c) return result;
        iz held = minecraft.h.c.b();
        // Both stacks must be item 509 with count 1; a result of count 2 is returned unchanged.
        return result != null && held != null && result.c == 509 && held.c == 509 && result.a == 1 && held.a == 1 ? held : result;
    }

    public static final class Lamp extends gm {
        /**
         * The constructor passes id - 256 to gm and 1200 to e.
         */
        public Lamp(int id) { super(id - 256); bg = 1; e(1200); }
        // Icon 1 once the damage value leaves the fuelled range
        @Override
        public int a(int damage) { return damage >= 0 && damage < 1200 ? 0 : 1; }
    }

    public static final class Fuel extends gm {
        public Fuel(int id) { super(id - 256); bg = 64; }
        @Override
        public iz a(iz fuel, fd world, gs player) {
            // With world.B set, the stack is returned unchanged and no lantern is filled.
            if (world.B) return fuel;
            // The loop stops after the first lantern it fills, so one use spends one unit of fuel.
            for (int i = 0; i < player.c.a.length; i++) if (fill(player.c.a[i], fuel)) break;
            return fuel;
        }
    }

    /**
     * Valid fuel is item 510 with count 1 to 64 and i() equal to 0.
     */
    private static boolean fuel(iz item) { return item != null && item.c == 510 && item.a > 0 && item.a <= 64 && item.i() == 0; }
    private static boolean fill(iz target, iz refuel) {
        if (!fuel(refuel) || target == null || !LanternRules.canRefill(target.c, target.a, target.i())) return false;
        // The new value is computed by LanternRules from the lantern's current i().
        target.b(LanternRules.refill(target.i())); refuel.a--; return true;
    }

    // Right-clicking a lantern slot while holding fuel on the cursor refills the lantern
    public static boolean click(dw container, int slotId, int buttonId, boolean shift, gs player) {
        if (buttonId != 1 || shift || slotId < 0 || slotId >= container.e.size() || player.be || player.Y <= 0) return false;
        iz refuel = player.c.i();
        gp slot = container.b(slotId);
        iz target = slot.a();
        if (!fuel(refuel) || target == null || target.c != 509 || !slot.b(target) || !slot.b(refuel)) return false;
        // An emptied cursor stack is cleared; the click still returns true when the refill fails,
        // so the slot does not handle it.
        if (fill(target, refuel)) { if (refuel.a == 0) player.c.b((iz) null); slot.c(); }
        return true;
    }

    public static boolean use(Minecraft minecraft, int buttonId) {
        if (buttonId != 1 || minecraft.h == null || minecraft.f == null || minecraft.r != null || !fuel(minecraft.h.c.b())) return false;
        // The held fuel stack is passed to minecraft.c.a.
        minecraft.c.a(minecraft.h, minecraft.f, minecraft.h.c.b()); return true;
    }

    public static void recipes(hk recipes) {
        recipes.a(new iz(510,1,0), "BBB", "BPB", "BBB", 'B', new iz(351,1,15), 'P', gm.c[289]);
        // The crafted 509 stack is built with 900 as its third argument.
        recipes.a(new iz(509,1,900), " G ", "XFS", " G ", 'G', gm.c[266], 'X', uu.m[20], 'F', gm.c[510], 'S', gm.c[341]);
    }
}
