package unnamed;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Frame;

import net.minecraft.client.Minecraft;

/**
 * Stand-in: the desktop game client (readable name: the mod names it only so), the game's main
 * class drawing into a window's canvas. Crashes print their report and stop the loop.
 */
public class GameClient extends Minecraft {
    public final Frame window;

    public GameClient(Component component, Canvas canvas, Object applet, int width, int height, boolean fullscreen, Frame window) {
        super(component, canvas, applet, width, height, fullscreen);
        this.window = window;
    }
}
