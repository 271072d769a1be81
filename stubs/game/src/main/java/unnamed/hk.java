package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in: the crafting manager. a(result, rows..., key, ingredient, ...) adds a shaped recipe;
 * ingredients are stacks, items or blocks. It starts with the game's fishing rod recipe.
 */
public class hk {
    private static final hk instance = new hk();
    private final List recipes = new ArrayList();

    private hk() {
        a(new iz(346, 1, 0), "  /", " /S", "/ S", '/', gm.c[280], 'S', gm.c[287]);
    }

    public static hk a() { return instance; }

    /** All recipes. */
    public List b() { return recipes; }

    /** The result of the recipe a 3 x 3 crafting grid holds, or null (the patched game crafts nothing with a story note in the grid). */
    public iz a(mq grid) {
        if (PatchHooks.bool("VeilNotesClient", "blocksCraft", grid)) return null;
        for (Object candidate : recipes) {
            is recipe = (is) candidate;
            for (int left = 0; left + recipe.a <= 3; left++)
                for (int top = 0; top + recipe.b <= 3; top++) if (matches(recipe, grid, left, top)) return recipe.b().k();
        }
        return null;
    }

    private static boolean matches(is recipe, mq grid, int left, int top) {
        for (int x = 0; x < 3; x++)
            for (int y = 0; y < 3; y++) {
                boolean inside = x >= left && x < left + recipe.a && y >= top && y < top + recipe.b;
                iz wanted = inside ? recipe.c[(y - top) * recipe.a + x - left] : null, found = grid.f_(y * 3 + x);
                if (wanted == null ? found != null : found == null || found.c != wanted.c || found.i() != wanted.i()) return false;
            }
        return true;
    }

    public void a(iz result, Object... recipe) {
        List<String> rows = new ArrayList<String>();
        int i = 0;
        while (i < recipe.length && recipe[i] instanceof String) rows.add((String) recipe[i++]);
        Map<Character, iz> key = new HashMap<Character, iz>();
        for (; i + 1 < recipe.length; i += 2) {
            Object value = recipe[i + 1];
            key.put((Character) recipe[i], value instanceof iz ? (iz) value
                    : value instanceof gm ? new iz(((gm) value).bf, 1, 0) : new iz(((uu) value).bn, 1, 0));
        }
        int width = 0;
        for (String row : rows) width = Math.max(width, row.length());
        iz[] grid = new iz[width * rows.size()];
        for (int y = 0; y < rows.size(); y++)
            for (int x = 0; x < rows.get(y).length(); x++) grid[y * width + x] = key.get(rows.get(y).charAt(x));
        recipes.add(new is(width, rows.size(), grid, result));
    }
}
