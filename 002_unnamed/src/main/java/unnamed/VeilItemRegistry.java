package unnamed;

import veil.items.ItemIds;

/** Registers Veil's items on IDs 500-523 and maps old item IDs to current ones. */
public final class VeilItemRegistry {
    private VeilItemRegistry() {}

    public static void register() {
        for (int id = 500; id <= 523; id++)
            if (Item.itemsList[id] != null)
                throw new IllegalStateException(
                        "Occupied Veil item ID " + id);
        for (int id = 500; id <= 523; id++) {
            boolean tool = id <= 503;
            Item item = id == 514
                    ? new VeilItemFrameItem(id)
                    : id == 509
                    ? new VeilLanternClient.Lamp(id)
                    : id == 510
                    ? new VeilLanternClient.Fuel(id)
                    : tool
                    ? new ItemTool(id - 256, id <= 501 ? 2 : 5, false)
                    : new Item(id - 256);
            item.maxStackSize = (id == 508 || id == 510 ||
                    id == 514) ? 64 : 1;
            item.setIconIndex(ItemIds.icon(id), 0).setUnlocalizedName(
                    "veil." + ItemIds.key(id));
        }
        RecipeRegistry.getInstance().addRecipe(500, new ItemStack(502, 1, 0));
        RecipeRegistry.getInstance().addRecipe(501, new ItemStack(503, 1, 0));
    }

    public static void migrate(ItemStack stack) {
        int current = ItemIds.currentId(stack.itemId, stack.getItemDamage());
        if (current != stack.itemId) {
            stack.itemId = current;
            stack.setItemDamage(0);
        }
    }
}
