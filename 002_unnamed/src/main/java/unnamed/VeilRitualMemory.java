/*
 * Keeps per-stack lastBlock and partial values outside the item, in a map with weak keys. sync
 * stores the latest values for one slot in static fields and applies them to the held stack when
 * slot, id and i() all match. data also applies them when it first creates an entry for a matching
 * held stack, which covers a stack that appears after the sync arrived.
 */
package unnamed;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;

/** Client-side per-stack ritual state kept outside the item stack. */
public final class VeilRitualMemory
{
    /**
     * With weak keys, entries can be dropped once a stack is otherwise unreachable; clear removes
     * one immediately.
     */
    private static final Map<iz, Data> DATA = new WeakHashMap<iz, Data>();

    private static final class Data
    {
        int lastBlock;
        int partial;
    }

    /**
     * The last accepted sync values; slot stays -1 until the first valid sync.
     */
    private static int slot = -1;
    private static int itemId;
    private static int raw;
    private static int lastBlock;
    private static int subwear;

    private VeilRitualMemory()
    {
    }

    /**
     * A new entry is seeded from the stored sync only when this exact object is held in the synced
     * slot with the same id and i(); otherwise both values start at 0.
     */
    private static Data data(iz stack)
    {
        Data data = DATA.get(stack);
        if (data == null)
        {
            data = new Data();
            DATA.put(stack, data);

            Minecraft client = ModLoader.getMinecraftInstance();
            if (client != null && client.h != null
                && client.h.c.c == slot
                && client.h.c.b() == stack
                && stack.c == itemId && stack.i() == raw)
            {
                data.lastBlock = lastBlock;
                data.partial = subwear;
            }
        }

        return data;
    }

    /** Stores the synced state of a hotbar slot and applies it to the held stack when it matches. */
    public static void sync(
        int newSlot, int newItemId, int newRaw, int newLastBlock, int newSubwear)
    {
        // Invalid input is dropped as a whole: slot must be 0 to 8, lastBlock 0 to 255 and subwear
        // 0 to 2, the same ranges the setters accept.
        if (newSlot < 0 || newSlot > 8 || newLastBlock < 0 || newLastBlock > 255
            || newSubwear < 0 || newSubwear > 2)
        {
            return;
        }

        slot = newSlot;
        itemId = newItemId;
        raw = newRaw;
        lastBlock = newLastBlock;
        subwear = newSubwear;

        Minecraft client = ModLoader.getMinecraftInstance();
        if (client != null && client.h != null
            && client.h.c.c == slot)
        {
            iz current = client.h.c.b();
            if (current != null && current.c == itemId
                && current.i() == raw)
            {
                // data may have seeded a new entry already; these writes also overwrite an entry
                // that existed before the sync.
                Data data = data(current);
                data.lastBlock = lastBlock;
                data.partial = subwear;
            }
        }
    }

    public static int lastBlock(iz stack)
    {
        // Reading creates an entry for a non-null stack, which can pull in synced values.
        return stack == null ? 0 : data(stack).lastBlock;
    }

    public static void lastBlock(iz stack, int blockId)
    {
        if (stack != null && blockId >= 0 && blockId <= 255)
        {
            data(stack).lastBlock = blockId;
        }
    }

    public static int partial(iz stack)
    {
        return stack == null ? 0 : data(stack).partial;
    }

    public static void partial(iz stack, int value)
    {
        // Only 0, 1 or 2 are stored, the remainder range that wear produces with % 3; anything
        // else is ignored.
        if (stack != null && value >= 0 && value < 3)
        {
            data(stack).partial = value;
        }
    }

    public static void clear(iz stack)
    {
        DATA.remove(stack);
    }
}
