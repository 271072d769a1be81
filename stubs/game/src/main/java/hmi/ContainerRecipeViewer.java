package hmi;

import java.util.ArrayList;
import java.util.List;

import unnamed.*;

/** Stand-in for the recipe viewer's container: the crafting recipes that make an item (or use it). */
public class ContainerRecipeViewer extends dw {
    public final iz a;
    public final boolean b;
    public final List<dt> c = new ArrayList<dt>();

    public ContainerRecipeViewer(iz item, boolean usage) {
        this.a = item;
        this.b = usage;
        // the patched viewer lists only the recipes the mod leaves visible
        Object visible = PatchHooks.call("VeilRodRecipe", "visibleRecipes", hk.a().b());
        for (Object candidate : visible == null ? hk.a().b() : (java.util.List) visible) {
            dt recipe = (dt) candidate;
            if (usage ? uses(recipe, item) : recipe.b() != null && recipe.b().c == item.c) c.add(recipe);
        }
        // the first recipe's ingredients, then its result, as slots
        if (!c.isEmpty() && c.get(0) instanceof is) {
            iz[] grid = ((is) c.get(0)).c;
            iz[] shown = java.util.Arrays.copyOf(grid, grid.length + 1);
            shown[grid.length] = c.get(0).b();
            for (int i = 0; i < shown.length; i++) e.add(new gp(shown, i));
        }
    }

    private static boolean uses(dt recipe, iz item) {
        if (!(recipe instanceof is)) return false;
        for (iz ingredient : ((is) recipe).c) if (ingredient != null && ingredient.c == item.c) return true;
        return false;
    }
}
