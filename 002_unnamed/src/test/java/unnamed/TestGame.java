package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

import net.minecraft.client.Minecraft;

/**
 * The game client stand-in started once for all tests, as the game starts (its registrations,
 * then the title screen), with its game directory in a temporary folder. Tests drive it as the
 * game loop does: input events, ticks, frames, and packets arriving from the server.
 */
final class TestGame {
    static final File dir;
    static final Minecraft game;

    static {
        try {
            dir = Files.createTempDirectory("veil-game").toFile();
            Field field = Minecraft.class.getDeclaredField("b");
            field.setAccessible(true);
            field.set(null, dir);
        } catch (IOException | ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
        // the mobile game's touch controls, block touches and unlit held item, read once when their classes load
        System.setProperty("veil.android.touch", "true");
        System.setProperty("veil.android.blockTouch", new File(dir, "touches").getPath());
        System.setProperty("veil.mobile", "true");
        try {
            new File(dir, "touches").createNewFile();
            Class.forName("unnamed.VeilMobileHeldItem");
        } catch (IOException | ClassNotFoundException e) {
            throw new ExceptionInInitializerError(e);
        }
        System.clearProperty("veil.mobile");
        game = new Minecraft(null, null, null, 854, 480, false) {};
        game.c();
    }

    private TestGame() {}

    /** One tick and one frame of the game loop. */
    static void step() {
        game.k();
        game.b(1.0F);
    }

    static void key(int key, char character) {
        Keyboard.press(key, character, true);
        Keyboard.press(key, character, false);
        step();
    }

    /** A left click at a point of the open screen (gui coordinates). */
    static void click(int x, int y) {
        int windowX = x * game.d / game.r.c, windowY = game.e - 1 - y * game.e / game.r.d;
        Mouse.event(0, true, windowX, windowY, 0);
        Mouse.event(0, false, windowX, windowY, 0);
        step();
    }

    /** Clicks the open screen's button with that id. */
    static void press(int id) {
        for (Object item : game.r.e) {
            ke button = (ke) item;
            if (button.f == id) {
                click(button.a + button.c / 2, button.b + button.d / 2);
                return;
            }
        }
        throw new AssertionError("no button " + id + " on " + game.r);
    }

    /** Leaves any world, then joins a new network world through the connecting screen, as Play does. */
    static nb join() {
        if (game.f != null) game.a((fd) null);
        game.a(new GuiConnecting(game, "127.0.0.1", 25565));
        step();
        step();
        return ((tk) game.h).bN;
    }

    /**
     * Loads the chunks around (x, z) as flat land: grass at y 63, air above in full sky
     * light; the player stands at (x, 64, z).
     */
    static void flat(double x, double z) {
        fd world = game.f;
        for (int cx = ((int) x >> 4) - 2; cx <= ((int) x >> 4) + 2; cx++)
            for (int cz = ((int) z >> 4) - 2; cz <= ((int) z >> 4) + 2; cz++) {
                lm chunk = world.c(cx, cz, true);
                for (int bx = 0; bx < 16; bx++)
                    for (int bz = 0; bz < 16; bz++) chunk.b[lm.index(bx, 63, bz)] = 2;
            }
        game.h.c(x, 64, z);
        game.h.w_();
    }

    /** Holds a stack in the first hotbar slot. */
    static void hold(int id) {
        game.h.c.a[0] = new iz(id, 1, 0);
        game.h.c.c = 0;
    }

    /** A right click in the world, then the button released. */
    static void use() {
        Mouse.event(1, true, 0, 0, 0);
        step();
        Mouse.event(1, false, 0, 0, 0);
        step();
    }

    /** A packet from the server, as bytes on the wire; the next tick handles it. */
    static void receive(ki packet) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ki.a(packet, new DataOutputStream(bytes));
            ((tk) game.h).bN.a.a(bytes.toByteArray());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        step();
    }

    /** A float of the GL state (the first value of a colour). */
    static float gl(int name) {
        java.nio.FloatBuffer value = org.lwjgl.BufferUtils.createFloatBuffer(16);
        org.lwjgl.opengl.GL11.glGetFloat(name, value);
        return value.get(0);
    }

    static void chat(String line) {
        receive(new pe(line));
    }

    /** Packets the client wrote to the server since the last call, read back from their bytes. */
    static List<ki> sent() {
        List<byte[]> written = ((tk) game.h).bN.a.b;
        List<ki> packets = new ArrayList<ki>();
        try {
            for (byte[] wire : written) packets.add(ki.b(new DataInputStream(new ByteArrayInputStream(wire))));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        written.clear();
        return packets;
    }

    /** Chat lines the client sent since the last call. */
    static List<String> sentChat() {
        List<String> lines = new ArrayList<String>();
        for (ki packet : sent()) if (packet instanceof pe) lines.add(((pe) packet).a);
        return lines;
    }

    /** Chat lines shown on the hud, newest first. */
    static List<String> shown() {
        List<String> lines = new ArrayList<String>();
        for (sw line : game.v.e) lines.add(line.a);
        return lines;
    }
}
