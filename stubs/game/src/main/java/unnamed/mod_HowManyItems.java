package unnamed;

import hmi.ContainerRecipeViewer;
import net.minecraft.client.Minecraft;

/** Stand-in for the recipe-viewer mod's main class: pushRecipe opens its recipe screen for an item. */
public class mod_HowManyItems {
    /** Opens the recipes that make the item (usage: those that use it) over the parent screen. */
    public static void pushRecipe(da parent, iz item, boolean usage) {
        if (item == null) return;
        id screen = new id();
        screen.j = new ContainerRecipeViewer(item, usage);
        Minecraft.instance().a(screen);
    }
}
