/*
 * Creates rune blocks 98 and 102 and altar blocks 99 to 101, replaces item entry 101 with
 * AltarItem, and filters the item list. renderWorld sends rune ids to VeilRitualRune and every
 * other block to VeilRitualPedestal. Altar 101 keeps a variant in bit 0 of its metadata, which
 * AltarItem, Altar.b_ and the item names read. Runes and altars answer the four-argument a by
 * testing c() on the block below.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Random;

import veil.ritual.RitualPattern;

/** Registration and item listing for Veil ritual blocks. */
public final class VeilRitualBlocks
{
    private VeilRitualBlocks()
    {
    }

    public static boolean renderWorld(
        cv renderer, uu block, int x, int y, int z)
    {
        // A null block takes the pedestal path.
        return block != null && RitualPattern.isRune(block.bn)
            ? VeilRitualRune.renderWorld(renderer, block, x, y, z)
            : VeilRitualPedestal.renderWorld(renderer, block, x, y, z);
    }

    public static void register()
    {
        // All five ids are checked before any block is built, so a clash stops registration before
        // any of them is created.
        for (int id = 98; id <= 102; id++)
        {
            if (uu.m[id] != null)
            {
                throw new IllegalStateException("Occupied ritual block ID " + id);
            }
        }
        new Rune(98);
        new Rune(102);
        new Altar(99, RitualPattern.altarTexture(99, 0, 1), "veil.minorAltar");
        new Altar(100, 182, "veil.coreAltar");
        new Altar(101, 188, "veil.offeringAltar");
    }

    public static void registerItems()
    {
        gm.c[101] = null;
        new AltarItem();
    }

    private static final class AltarItem extends ck
    {
        AltarItem()
        {
            super(-155);
            e(0);
            a(true);
        }

        /**
         * Only bit 0 of the damage survives, so 3 gives 1 and 2 gives 0.
         */
        @Override
        public int b(int damage)
        {
            return damage & 1;
        }

        @Override
        public String a(iz stack)
        {
            // Only an i() of 1 names level III; 0, 2, 3 and every other value give level II.
            return stack.i() == 1 ? "tile.veil.offeringAltarIII"
                : "tile.veil.offeringAltarII";
        }
    }

    /** Drops rune items from the list and makes sure the level III offering altar is present. */
    public static ArrayList visibleItems(ArrayList items)
    {
        ArrayList visible = new ArrayList(items.size());
        boolean foundIII = false;
        for (Object item : items)
        {
            // Rune ids are dropped whatever their metadata.
            if (item instanceof iz && RitualPattern.isRune(((iz)item).c))
            {
                continue;
            }

            visible.add(item);
            // Only id 101 with i() equal to 1 counts; when no such entry is found, new iz(101, 1,
            // 1) is appended at the end.
            if (item instanceof iz && ((iz)item).c == 101
                && ((iz)item).i() == 1)
            {
                foundIII = true;
            }
        }

        if (!foundIII)
        {
            visible.add(new iz(101, 1, 1));
        }

        return visible;
    }

    public static int altarMetadata(xp world, int x, int y, int z, int id)
    {
        // A null world gives 0 rather than failing.
        return world == null ? 0 : world.e(x, y, z);
    }

    private static final class Rune extends uu
    {
        /**
         * Stored so that a(side, metadata) can pass this rune's own id to
         * RitualPattern.runeTexture.
         */
        private final int runeId;

        Rune(int id)
        {
            super(id, RitualPattern.runeTexture(id, 0), uu.aw.bA);
            runeId = id;
            a(0.0F, 0.0F, 0.0F, 1.0F, 1.0F / 16.0F, 1.0F);
            c(0.1F);
            a(uu.d);
            a("veil.rune");
            q();
            j();
        }

        @Override
        public eq e(
            fd world, int x, int y, int z)
        {
            return null;
        }

        @Override
        public boolean c()
        {
            return false;
        }

        @Override
        public boolean d()
        {
            return false;
        }

        @Override
        public int a(int side, int metadata)
        {
            return RitualPattern.runeTexture(runeId, metadata);
        }

        @Override
        public boolean a(fd world, int x, int y, int z)
        {
            // True only when the block below has a positive id with a registered uu.m entry whose
            // c() is true; id 0 and unregistered ids give false.
            int below = world.a(x, y - 1, z);
            return below > 0 && uu.m[below] != null
                && uu.m[below].c();
        }

        /**
         * Returns 351 for every metadata and random draw, and b_ below always gives 4.
         */
        @Override
        public int a(int metadata, Random random)
        {
            return 351;
        }

        @Override
        protected int b_(int metadata)
        {
            return 4;
        }
    }

    private static final class Altar extends uu
    {
        Altar(int id, int texture, String name)
        {
            super(id, texture, uu.u.bA);
            c(4.0F);
            b(20.0F);
            a(uu.h);
            a(name);
            j();
            // Java dispatches this call to the override below even during construction, so
            // VeilRitualPedestal.inventoryBounds runs on the new block.
            g();
        }

        @Override
        public void g()
        {
            VeilRitualPedestal.inventoryBounds(this);
        }

        @Override
        public boolean c()
        {
            return false;
        }

        @Override
        public boolean d()
        {
            return false;
        }

        @Override
        protected int b_(int metadata)
        {
            // Only block 101 keeps bit 0 of its metadata, matching AltarItem's two variants;
            // altars 99 and 100 always give 0.
            return bn == 101 ? metadata & 1 : 0;
        }

        @Override
        public int a(int side, int metadata)
        {
            return VeilRitualPedestal.texture(bn, metadata, side);
        }

        @Override
        public float a(gs player)
        {
            // Three-eighths of what uu.u.a returns for the same player.
            return uu.u.a(player) * 0.375F;
        }

        @Override
        public int a(xp world, int x, int y, int z, int side)
        {
            // Reads metadata through altarMetadata, so a null world counts as metadata 0.
            return a(side,
                VeilRitualBlocks.altarMetadata(world, x, y, z, bn));
        }

        @Override
        public boolean a(fd world, int x, int y, int z)
        {
            int below = world.a(x, y - 1, z);
            return below > 0 && uu.m[below] != null
                && uu.m[below].c();
        }

        @Override
        public boolean a(fd world, int x, int y, int z, gs player)
        {
            return true;
        }
    }
}
