package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import net.minecraft.client.Minecraft;

/** Stand-in: closing the desktop game's window stops the game and waits for its thread (readable name: the mod names it only so). */
public class ClientWindowListener extends WindowAdapter {
    private final Minecraft game;
    private final Thread thread;

    public ClientWindowListener(Minecraft game, Thread thread) {
        this.game = game;
        this.thread = thread;
    }

    public void windowClosing(WindowEvent event) {
        game.f();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        event.getWindow().dispose();
    }
}
