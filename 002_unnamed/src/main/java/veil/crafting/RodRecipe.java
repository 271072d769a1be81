/*
 * Holds a fixed ingredient grid of item ids for result 346, with 0 marking an empty slot, and main
 * prints the grid and the result as one JSON line.
 */
package veil.crafting;

/** Shaped 3x3 rod recipe: two sticks, two strings and one iron. */
public final class RodRecipe {
    public static final int ROD = 346;
    public static final int STICK = 280;
    public static final int STRING = 287;
    public static final int IRON = 265;
    public static final int WIDTH = 3;
    public static final int HEIGHT = 3;

    /**
     * The grid is read in rows of WIDTH: stick, string, empty; stick, empty, string; iron, empty,
     * empty.
     */
    private static final int[] ITEMS = new int[] {
        STICK, STRING, 0, STICK, 0, STRING, IRON, 0, 0
    };

    private RodRecipe() {
    }

    /**
     * A slot outside 0 to 8 throws ArrayIndexOutOfBoundsException.
     */
    public static int ingredient(int slot) {
        return ITEMS[slot];
    }

    public static int[] ingredients() {
        // Returns a clone, so changes by the caller never reach the shared grid.
        return ITEMS.clone();
    }

    public static void main(String[] arguments) {
        StringBuilder json = new StringBuilder();
        json.append("{\"schema\":1,\"width\":3,\"height\":3,\"ingredients\":[");
        for (int i = 0; i < ITEMS.length; i++) {
            if (i > 0) {
                json.append(',');
            }
            json.append(ITEMS[i]);
        }
        // The result always has count 1 and data 0, and the flags that follow are fixed literals.
        json.append("],\"result\":{\"id\":").append(ROD)
            .append(",\"count\":1,\"data\":0},\"mirror\":true,\"hidden\":true,\"requires_reading\":false}");
        System.out.println(json);
    }
}
