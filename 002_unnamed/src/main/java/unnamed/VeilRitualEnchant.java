/*
 * Reads and updates ritual enchantments that RitualEncoding packs into an item's i() value: a
 * three-bit mask for rituals 1 to 3, a level and a wear count. speed and wear also consult
 * VeilRitualMemory for per-stack values kept outside the item. When wear pushes past stack.j(), it
 * lowers a by one, clamped at 0, resets the value with b(0) and clears the memory entry.
 */
package unnamed;

import veil.ritual.RitualEncoding;

public final class VeilRitualEnchant
{
    private VeilRitualEnchant()
    {
    }

    public static int mask(iz stack)
    {
        return stack == null ? 0 : RitualEncoding.mask(stack.c, stack.i());
    }

    public static boolean has(iz stack, int ritual)
    {
        // Ritual n maps to bit n - 1, so ritual 3 tests mask 4; any value outside 1 to 3 gives
        // false.
        return ritual >= 1 && ritual <= 3 && (mask(stack) & (1 << (ritual - 1))) != 0;
    }

    public static int armorWear(iz stack)
    {
        return RitualEncoding.armorWear(stack.c, stack.i(), stack.j());
    }

    public static int type(iz stack)
    {
        int mask = mask(stack);
        // Returns the lowest ritual present, so mask 6 gives 2; a mask of 0 gives 0.
        for (int ritual = 1; ritual <= 3; ritual++)
        {
            if ((mask & (1 << (ritual - 1))) != 0)
            {
                return ritual;
            }
        }
        return 0;
    }

    public static int level(iz stack)
    {
        return stack == null ? 0 : RitualEncoding.level(stack.c, stack.i());
    }

    public static boolean worn(iz stack)
    {
        return stack != null && stack.e() && wearValue(stack) > 0;
    }

    public static int wearValue(iz stack)
    {
        // Without a mask, i() itself is the wear; with one, RitualEncoding.wear extracts it.
        return mask(stack) == 0
            ? stack.i() : RitualEncoding.wear(stack.i());
    }

    public static float speed(iz stack, uu block, float base)
    {
        // Ritual 1 adds 15% only when the block matches the one last recorded for this stack; for
        // example, base 2.0 becomes 2.3.
        return has(stack, 1) && block != null && VeilRitualMemory.lastBlock(stack) == block.bn
            ? base * 1.15F : base;
    }

    public static void wear(iz stack, int requested, sn holder)
    {
        int mask = mask(stack);
        // Unenchanted stacks, requests of zero or below, and stacks whose e() is false are left
        // untouched.
        if (mask == 0 || requested <= 0 || !stack.e())
        {
            return;
        }

        int wear = RitualEncoding.wear(stack.i());
        int next;
        if ((mask & 4) != 0)
        {
            // Only every third point of wear is applied; the remainder is carried over.
            int accumulated = VeilRitualMemory.partial(stack) + requested;
            // For example, partial 2 plus a request of 2 gives accumulated 4: wear rises by 1 and
            // 1 is stored back.
            next = wear + accumulated / 3;
            VeilRitualMemory.partial(stack, accumulated % 3);
        }
        else
        {
            next = wear + requested;
        }

        // Only wear strictly above j() uses up the item; wear equal to j() is still re-encoded.
        if (next > stack.j())
        {
            if (holder instanceof gs)
            {
                ((gs)holder).a(
                    jl.F[stack.c], 1);
            }
            stack.a = Math.max(0, stack.a - 1);
            stack.b(0);
            VeilRitualMemory.clear(stack);
        }
        else
        {
            // Writes the new wear back with the same mask.
            stack.b(RitualEncoding.encodeMask(stack.c, next, mask));
        }
    }

    public static String name(iz stack, String desired)
    {
        // desired is returned unchanged, and stack is not read.
        return desired;
    }
}
