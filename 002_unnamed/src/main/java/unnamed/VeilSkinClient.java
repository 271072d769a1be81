package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

import veil.skin.SkinBinary;
import veil.skin.SkinCodec;

/**
 * The player's own skin and the skins of others over packet 251. A chosen PNG is normalised and
 * previewed; saving keeps it in the game directory (skins/veil-skin.png) and sends it to the
 * server (SET), which answers ACK, RATE or REJECT. The server's HELLO asks for the saved skin;
 * OFFER names another player's skin by hash, fetched once with GET and kept from its DATA. On
 * mobile the Android picker is asked for a file (bridge opcode 2) and its result arrives in the
 * skins inbox (the-veil/game/skins/import.png).
 */
public final class VeilSkinClient {
    private static final int BRIDGE = 0x5645494C;
    private static byte[] pending, saved;
    private static BufferedImage preview;
    private static boolean loaded, waiting;
    private static String status = "Скин: стандартный";
    private static final Map<String, byte[]> players = new HashMap<String, byte[]>();

    private VeilSkinClient() {}

    private static File savedFile() {
        return new File(Minecraft.b(), "skins/veil-skin.png");
    }

    private static File inbox() {
        return new File(VeilMobileGame.root != null ? VeilMobileGame.root : Minecraft.b(), "the-veil/game/skins/import.png");
    }

    private static synchronized void load() {
        if (loaded) return;
        loaded = true;
        try {
            if (savedFile().isFile()) {
                saved = SkinCodec.encode(SkinCodec.normalize(SkinCodec.read(Files.readAllBytes(savedFile().toPath()), false)));
                status = "Скин: свой";
            }
        } catch (IOException e) {
            status = "Ошибка: сохранённый скин не читается";
        }
    }

    private static void send(Minecraft game, SkinBinary.Frame frame) {
        if (game.h instanceof tk && ((tk) game.h).bN != null) {
            VeilSkinPacket.register();
            ((tk) game.h).bN.b(new VeilSkinPacket(frame));
        }
    }

    /** Takes a PNG file as the pending skin and shows it. */
    public static synchronized void select(Minecraft game, Path file) throws IOException {
        pending = SkinCodec.importFile(file);
        preview = SkinCodec.read(pending, false);
        status = "Скин выбран, не сохранён";
    }

    /** Keeps the pending skin and sends it to the server. */
    public static synchronized void save(Minecraft game) {
        load();
        if (pending == null) return;
        try {
            File file = savedFile();
            Files.createDirectories(file.getParentFile().toPath());
            Path temporary = file.toPath().resolveSibling("veil-skin.png.tmp");
            Files.write(temporary, pending);
            Files.move(temporary, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            saved = pending;
            pending = null;
            status = "Скин: свой";
            send(game, SkinBinary.set(saved));
        } catch (IOException e) {
            status = "Не удалось сохранить скин: " + e.getMessage();
        }
    }

    /** Back to the standard skin, here and on the server. */
    public static synchronized void reset(Minecraft game) throws IOException {
        load();
        Files.deleteIfExists(savedFile().toPath());
        saved = pending = null;
        preview = null;
        status = "Скин: стандартный";
        send(game, SkinBinary.empty(SkinBinary.DELETE));
    }

    /** Asks the Android side to open its PNG picker. */
    public static synchronized boolean beginMobilePick(Minecraft game) {
        try {
            Files.deleteIfExists(inbox().toPath());
            Class.forName("org.lwjgl.glfw.CallbackBridge").getMethod("nativeNotifyLauncher", int.class, int[].class)
                    .invoke(null, BRIDGE, new int[] {2, 0, 0, 0, 0, 0, 0, 0, 0});
        } catch (ReflectiveOperationException | LinkageError | IOException e) {
            return false;
        }
        waiting = true;
        status = "Ожидание выбора PNG…";
        return true;
    }

    /** While waiting, a file in the inbox becomes the pending skin. */
    private static void poll(Minecraft game) {
        if (!waiting || !inbox().isFile()) return;
        waiting = false;
        try {
            select(game, inbox().toPath());
        } catch (IOException | IllegalArgumentException e) {
            status = "Ошибка: " + e.getMessage();
        } finally {
            inbox().delete();
        }
    }

    public static synchronized boolean mobileWaiting() {
        return waiting;
    }

    /** The pending skin, else the saved one, else null (the standard skin); the same object until it changes. */
    public static synchronized BufferedImage preview(Minecraft game) {
        load();
        poll(game);
        if (preview == null && saved != null) {
            try {
                preview = SkinCodec.read(saved, false);
            } catch (IOException e) {
                saved = null;
            }
        }
        return preview;
    }

    public static synchronized String status(Minecraft game) {
        load();
        poll(game);
        return status;
    }

    /** A skin frame from the server. */
    public static synchronized void receivePacket(nb handler, SkinBinary.Frame frame) {
        Minecraft game = ModLoader.getMinecraftInstance();
        load();
        switch (frame.kind) {
            case SkinBinary.HELLO:
                if (saved != null && game != null) send(game, SkinBinary.set(saved));
                break;
            case SkinBinary.OFFER:
                if (frame.hash.equals(SkinBinary.NONE)) players.remove(frame.name);
                else if (players.get(frame.name) == null || !SkinCodec.digest(players.get(frame.name)).equals(frame.hash))
                    handler.b(new VeilSkinPacket(SkinBinary.get(frame.name, frame.hash)));
                break;
            case SkinBinary.DATA:
                try {
                    SkinCodec.read(frame.image, false);
                    players.put(frame.name, frame.image);
                } catch (IOException e) {
                    players.remove(frame.name);
                }
                break;
            case SkinBinary.ACK:
                status = "Скин сохранён на сервере";
                break;
            case SkinBinary.RATE:
                status = "Не удалось: скин меняли слишком часто";
                break;
            case SkinBinary.REJECT:
                status = "Ошибка: сервер отклонил скин";
                break;
            default:
                break;
        }
    }

    /** Another player's skin as received, null for the standard one. */
    public static synchronized BufferedImage skin(String account) {
        byte[] image = players.get(SkinCodec.account(account));
        try {
            return image == null ? null : SkinCodec.read(image, false);
        } catch (IOException e) {
            return null;
        }
    }
}
