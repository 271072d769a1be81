package unnamed;

/** Stand-in: the furnace recipes: smelting list b() (input id to result). */
public final class ey {
    private static final ey instance = new ey();
    private final java.util.Map<Integer, iz> recipes = new java.util.HashMap<Integer, iz>();

    private ey() {
        recipes.put(349, new iz(350, 1, 0));
        recipes.put(4, new iz(1, 1, 0));
    }

    public static ey a() {
        return instance;
    }

    /** Adds a smelting recipe (readable name: the mod names it only so). */
    public void addRecipe(int input, iz result) {
        recipes.put(input, result);
    }

    public java.util.Map b() {
        return recipes;
    }
}
