package unnamed;

public final class VeilItemFrameRecipes {
    private VeilItemFrameRecipes() {}

    public static void register(CraftingManager crafter) {
        crafter.addRecipe(new ItemStack(514, 1, 0),
                "SSS", "", "SSS", Character.valueOf('S'),
                Item.itemsList[280],
                Character.valueOf('L'),
                Item.itemsList[334]);
    }
}
