/*
 * The first pass checks that all 24 ids are free before any item is built, so a clash throws
 * before anything is registered. The second pass creates the frame, lamp, fuel and tool items, or
 * plain items, for each id.
 */
package unnamed;

import veil.items.ItemIds;

/** Registers Veil's items on IDs 500-523 and maps old item IDs to current ones. */
public final class VeilItemRegistry {
    private VeilItemRegistry() {}

    public static void register() {
        for (int id = 500; id <= 523; id++)
            if (gm.c[id] != null)
                throw new IllegalStateException(
                        "Occupied Veil item ID " + id);
        for (int id = 500; id <= 523; id++) {
            boolean tool = id <= 503;
            gm item = id == 514
                    ? new VeilItemFrameItem(id)
                    : id == 509
                    ? new VeilLanternClient.Lamp(id)
                    : id == 510
                    ? new VeilLanternClient.Fuel(id)
                    : tool
                    ? new ItemTool(id - 256, id <= 501 ? 2 : 5, false)
                    : new gm(id - 256);
            item.bg = (id == 508 || id == 510 ||
                    id == 514) ? 64 : 1;
            item.setIconIndex(ItemIds.icon(id), 0).setUnlocalizedName(
                    "veil." + ItemIds.key(id));
        }
        ey.a().addRecipe(500, new iz(502, 1, 0));
        ey.a().addRecipe(501, new iz(503, 1, 0));
    }

    public static void migrate(iz stack) {
        // Only when the id changes are the id replaced and stack.b(0) called; an unchanged id
        // leaves the stack as it is.
        int current = ItemIds.currentId(stack.c, stack.i());
        if (current != stack.c) {
            stack.c = current;
            stack.b(0);
        }
    }
}
