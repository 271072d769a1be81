package unnamed;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

import net.minecraft.client.Minecraft;

/**
 * Stand-in glue: hands queued keyboard and mouse events to the open screen, as the game loop does;
 * in the world the patched game lets the mod's use key use the held item and opens the chat only
 * where the mod says chat is available.
 */
public final class Input {
    private Input() {}

    public static void dispatch(Minecraft game) {
        // a click in the world older than the window (ms) is dropped; the patched game asks the touch client for the window
        Object window = PatchHooks.call("VeilMobileBlockTouch", "mouseInputWindow", game);
        while (Mouse.next()) {
            if (game.r != null) game.r.d();
            else if (Mouse.getEventButtonState() && (System.nanoTime() - Mouse.getEventNanoseconds()) / 1000000L <= (window == null ? 200L : (Long) window)) {
                game.clickMouse(Mouse.getEventButton());
            }
        }
        while (Keyboard.next()) {
            if (game.r != null) game.r.e();
            else if (PatchHooks.bool("VeilFishingClient", "keyboardUse", game)) game.clickMouse(1);
            else if (Keyboard.getEventKeyState() && Keyboard.getEventKey() == game.z.p.b
                    && !Boolean.FALSE.equals(PatchHooks.call("VeilMobileChat", "available", game))) game.a(mod_BetaTweaks.chat());
        }
    }

    public static int mouseX(Minecraft game) {
        return game.r == null ? 0 : Mouse.getX() * game.r.c / Math.max(1, game.d);
    }

    public static int mouseY(Minecraft game) {
        return game.r == null ? 0 : game.r.d - Mouse.getY() * game.r.d / Math.max(1, game.e) - 1;
    }
}
