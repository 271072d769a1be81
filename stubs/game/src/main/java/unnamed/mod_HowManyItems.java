package unnamed;

import java.util.ArrayList;
import java.util.List;

import hmi.ContainerRecipeViewer;
import hmi.Utils;
import net.minecraft.client.Minecraft;

/**
 * Stand-in for the recipe-viewer mod's main class, as the mod loader loads it: pushRecipe opens
 * its recipe screen for an item; beside each container screen it draws its panel of all items.
 */
public class mod_HowManyItems extends BaseMod {
    /** The items of the panel drawn last, and the panel's item renderer. */
    public static List shown = new ArrayList();
    public static final bb items = new bb();

    public void load() {
        Utils.mc = ModLoader.getMinecraftInstance();
    }

    /** Opens the recipes that make the item (usage: those that use it) over the parent screen. */
    public static void pushRecipe(da parent, iz item, boolean usage) {
        if (item == null) return;
        id screen = new id();
        screen.j = new ContainerRecipeViewer(item, usage);
        Minecraft.instance().a(screen);
    }

    /**
     * The item panel right of a container screen: every block and item of the game, 18 pixels
     * apart; the patched viewer leaves out those the notes client hides and the rune blocks (the
     * level III altar shown instead) and lets the compass draw its own icon.
     */
    static void itemPanel(id screen) {
        ArrayList all = new ArrayList();
        for (int id = 1; id < gm.c.length; id++) if (id < 256 ? uu.m[id] != null : gm.c[id] != null) all.add(new iz(id, 1, 0));
        Object visible = PatchHooks.call("VeilNotesClient", "visible", all);
        if (visible != null) visible = PatchHooks.call("VeilRitualBlocks", "visibleItems", visible);
        shown = visible == null ? all : (List) visible;
        int left = (screen.c + screen.a) / 2 + 4, columns = Math.max(1, (screen.c - left) / 18);
        for (int i = 0; i < shown.size(); i++) {
            int x = left + i % columns * 18, y = 2 + i / columns * 18;
            if (!PatchHooks.run("VeilCompass", "hmiPreview", items, screen.g, screen.b.p, shown.get(i), x, y)) {
                items.a(screen.g, screen.b.p, (iz) shown.get(i), x, y);
            }
        }
    }
}
