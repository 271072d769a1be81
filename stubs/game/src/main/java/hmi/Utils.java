package hmi;

import unnamed.id;
import unnamed.iz;

/** Stand-in for the recipe viewer's helpers: the item under the mouse in a container screen. */
public final class Utils {
    public static net.minecraft.client.Minecraft mc;

    private Utils() {}

    /** The stack in the slot under (x, y), or null. */
    public static iz hoveredItem(id screen, int x, int y) {
        return screen == null ? null : screen.hovered(x, y);
    }
}
