/*
 * Unlike a real Minecraft server, this one listens only on loopback, keeps no world beyond an
 * entity id per player, and writes some play packets, such as the login and respawn ones, with
 * fewer fields than the game's.
 */
package stubs.afk;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.geysermc.mcprotocollib.network.packet.PacketRegistry;
import org.geysermc.mcprotocollib.protocol.codec.MinecraftCodec;
import org.geysermc.mcprotocollib.protocol.codec.MinecraftTypes;
import org.geysermc.mcprotocollib.protocol.data.ProtocolState;
import org.geysermc.mcprotocollib.protocol.packet.common.clientbound.ClientboundDisconnectPacket;
import org.geysermc.mcprotocollib.protocol.packet.common.clientbound.ClientboundKeepAlivePacket;
import org.geysermc.mcprotocollib.protocol.packet.common.clientbound.ClientboundTransferPacket;
import org.geysermc.mcprotocollib.protocol.packet.common.serverbound.ServerboundClientInformationPacket;
import org.geysermc.mcprotocollib.protocol.packet.common.serverbound.ServerboundKeepAlivePacket;
import org.geysermc.mcprotocollib.protocol.packet.configuration.clientbound.ClientboundFinishConfigurationPacket;
import org.geysermc.mcprotocollib.protocol.packet.configuration.clientbound.ClientboundRegistryDataPacket;
import org.geysermc.mcprotocollib.protocol.packet.configuration.serverbound.ServerboundFinishConfigurationPacket;
import org.geysermc.mcprotocollib.protocol.packet.ingame.clientbound.ClientboundDisguisedChatPacket;
import org.geysermc.mcprotocollib.protocol.packet.ingame.clientbound.ClientboundLoginPacket;
import org.geysermc.mcprotocollib.protocol.packet.ingame.clientbound.ClientboundPlayerChatPacket;
import org.geysermc.mcprotocollib.protocol.packet.ingame.clientbound.ClientboundRespawnPacket;
import org.geysermc.mcprotocollib.protocol.packet.ingame.clientbound.ClientboundSystemChatPacket;
import org.geysermc.mcprotocollib.protocol.packet.ingame.clientbound.entity.player.ClientboundPlayerCombatKillPacket;
import org.geysermc.mcprotocollib.protocol.packet.ingame.clientbound.entity.player.ClientboundPlayerPositionPacket;
import org.geysermc.mcprotocollib.protocol.packet.ingame.clientbound.entity.player.ClientboundSetHealthPacket;
import org.geysermc.mcprotocollib.protocol.packet.ingame.serverbound.ServerboundChatCommandPacket;
import org.geysermc.mcprotocollib.protocol.packet.ingame.serverbound.ServerboundChatPacket;
import org.geysermc.mcprotocollib.protocol.packet.ingame.serverbound.ServerboundClientCommandPacket;
import org.geysermc.mcprotocollib.protocol.packet.ingame.serverbound.ServerboundPlayerLoadedPacket;
import org.geysermc.mcprotocollib.protocol.packet.ingame.serverbound.level.ServerboundAcceptTeleportationPacket;
import org.geysermc.mcprotocollib.protocol.packet.ingame.serverbound.level.ServerboundPlayerInputPacket;
import org.geysermc.mcprotocollib.protocol.packet.login.clientbound.ClientboundHelloPacket;
import org.geysermc.mcprotocollib.protocol.packet.login.clientbound.ClientboundLoginCompressionPacket;
import org.geysermc.mcprotocollib.protocol.packet.login.clientbound.ClientboundLoginDisconnectPacket;
import org.geysermc.mcprotocollib.protocol.packet.login.clientbound.ClientboundLoginFinishedPacket;
import org.geysermc.mcprotocollib.protocol.packet.login.serverbound.ServerboundKeyPacket;
import org.geysermc.mcprotocollib.protocol.packet.login.serverbound.ServerboundLoginAcknowledgedPacket;

/**
 * Stand-in for the game server (offline mode) that the phone AFK bots join (gg.melnonix.mobile.afk.net.AfkMcWire). It
 * speaks the subset the bot uses on loopback: handshake, login (with optional compression, offline-mode encryption,
 * or an online-mode request), configuration (the chat_type registry), and play: join, teleport, keep-alive, chat,
 * commands, sneaking, death and respawn, transfer and disconnect with a reason. Packet ids come from the protocol
 * replacement's codec. Everything it is told lands in {@link #events} as "name: what" lines.
 */
public final class GameServer implements Closeable {
    private static final PacketRegistry LOGIN = MinecraftCodec.CODEC.getCodec(ProtocolState.LOGIN);
    private static final PacketRegistry CONFIG = MinecraftCodec.CODEC.getCodec(ProtocolState.CONFIGURATION);
    private static final PacketRegistry GAME = MinecraftCodec.CODEC.getCodec(ProtocolState.GAME);

    /** Names refused at login as banned, and (when not null) the only names let in. */
    public final Set<String> banned = ConcurrentHashMap.newKeySet();
    public volatile Set<String> whitelist;
    /** Login compression threshold; negative leaves it off. */
    public volatile int compression = -1;
    /** Offline-mode encryption; with {@link #onlineMode} the request asks the client to authenticate. */
    public volatile boolean encrypt;
    public volatile boolean onlineMode;
    /** Period of the keep-alives sent in play. */
    public volatile long keepAliveMs = 5000;
    /** What the server heard, in order, as "name: what". */
    public final List<String> events = new CopyOnWriteArrayList<>();

    private final ServerSocket socket;
    private final Map<String, Player> online = new ConcurrentHashMap<>();
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "afk-game-server-tick");
        thread.setDaemon(true);
        return thread;
    });
    private final KeyPair rsa;
    private int nextEntity = 100;

    public GameServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            rsa = generator.generateKeyPair();
        } catch (Exception problem) {
            throw new IOException(problem);
        }
        Thread accept = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    Thread serve = new Thread(() -> serve(client), "afk-game-server-conn");
                    serve.setDaemon(true);
                    serve.start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "afk-game-server");
        accept.setDaemon(true);
        accept.start();
        ticker.scheduleWithFixedDelay(this::keepAlive, 250, 250, TimeUnit.MILLISECONDS);
    }

    /** Runs on 127.0.0.1:25565 (or the port given) until stopped, printing what it hears. */
    public static void main(String[] args) throws Exception {
        GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 25565);
        System.out.println("AFK game server stand-in on 127.0.0.1:" + server.port());
        for (int seen = 0; ; Thread.sleep(200)) {
            while (seen < server.events.size()) System.out.println(server.events.get(seen++));
        }
    }

    public int port() {
        return socket.getLocalPort();
    }

    public List<String> players() {
        return new ArrayList<>(online.keySet());
    }

    /** Waits until {@code event} ("name: what") has been heard. */
    public boolean await(String event, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (events.contains(event)) return true;
            Thread.sleep(20);
        }
        return events.contains(event);
    }

    /** A system line to everyone in game. */
    public void broadcast(String text) {
        for (Player player : online.values()) {
            player.send(GAME, ClientboundSystemChatPacket.class, b -> {
                Nbt.string(b, text);
                b.writeBoolean(false);
            });
        }
    }

    /** A player's chat line (unsigned, chat type 0 = minecraft:chat) to everyone in game. */
    public void chat(String sender, String text) {
        for (Player player : online.values()) {
            player.send(GAME, ClientboundPlayerChatPacket.class, b -> {
                MinecraftTypes.writeVarInt(b, 0);
                MinecraftTypes.writeUUID(b, offlineUuid(sender));
                MinecraftTypes.writeVarInt(b, 0);
                b.writeBoolean(false);
                MinecraftTypes.writeString(b, text);
                b.writeLong(System.currentTimeMillis());
                b.writeLong(0L);
                MinecraftTypes.writeVarInt(b, 0);
                b.writeBoolean(false);
                MinecraftTypes.writeVarInt(b, 0);
                MinecraftTypes.writeVarInt(b, 1);
                Nbt.string(b, sender);
                b.writeBoolean(false);
            });
        }
    }

    /** A private message to {@code name}, as a server plugin sends it (no signed sender). */
    public void whisper(String sender, String name, String text) {
        Player player = online.get(name);
        if (player == null) return;
        player.send(GAME, ClientboundDisguisedChatPacket.class, b -> {
            Nbt.string(b, text);
            MinecraftTypes.writeVarInt(b, 0);
            MinecraftTypes.writeString(b, "commands.message.display.incoming");
            MinecraftTypes.writeVarInt(b, 2);
            MinecraftTypes.writeVarInt(b, 0);
            MinecraftTypes.writeVarInt(b, 2);
            b.writeByte(0);
            MinecraftTypes.writeString(b, "commands.message.display.incoming");
            MinecraftTypes.writeVarInt(b, 0);
            b.writeByte(0);
            Nbt.string(b, sender);
            b.writeBoolean(false);
        });
    }

    /** Kills {@code name}: health 0 and a death message; a respawn request brings it back. */
    public void kill(String name) {
        Player player = online.get(name);
        if (player == null) return;
        player.send(GAME, ClientboundSetHealthPacket.class, b -> {
            b.writeFloat(0f);
            MinecraftTypes.writeVarInt(b, 20);
            b.writeFloat(5f);
        });
        player.send(GAME, ClientboundPlayerCombatKillPacket.class, b -> {
            MinecraftTypes.writeVarInt(b, player.entityId);
            Nbt.string(b, name + " died");
        });
    }

    /** Disconnects {@code name} with a translated reason such as "multiplayer.disconnect.banned". */
    public void kick(String name, String translationKey) {
        Player player = online.get(name);
        if (player != null) player.kick(translationKey);
    }

    /** Sends {@code name} on to another server. */
    public void transfer(String name, String host, int port) {
        Player player = online.get(name);
        if (player == null) return;
        player.send(GAME, ClientboundTransferPacket.class, b -> {
            MinecraftTypes.writeString(b, host);
            MinecraftTypes.writeVarInt(b, port);
        });
    }

    @Override
    public void close() throws IOException {
        ticker.shutdownNow();
        socket.close();
        for (Player player : online.values()) player.close();
    }

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends a keep-alive once keepAliveMs has passed, 5 s by default against the game's 15 s;
     * replies are only logged and never timed, so unlike a vanilla server nothing here drops a
     * silent client except the 30 s read timeout set in serve.
     */
    private void keepAlive() {
        long now = System.currentTimeMillis();
        for (Player player : online.values()) {
            if (now - player.lastKeepAlive < keepAliveMs) continue;
            player.lastKeepAlive = now;
            player.send(GAME, ClientboundKeepAlivePacket.class, b -> b.writeLong(now));
        }
    }

    private void serve(Socket client) {
        Player player = new Player(client);
        try {
            client.setSoTimeout(30_000);
            player.play();
        } catch (IOException | RuntimeException ended) {
            // the client went away or broke the protocol; its connection ends here
        } finally {
            if (player.name != null) {
                online.remove(player.name, player);
                events.add(player.name + ": left");
            }
            player.close();
        }
    }

    /** One connection, read on its own thread; writes come from any thread. */
    private final class Player {
        final Socket client;
        DataInputStream in;
        OutputStream out;
        int threshold = -1;
        String name;
        int entityId;
        volatile long lastKeepAlive;
        volatile boolean playing;

        Player(Socket client) {
            this.client = client;
        }

        void play() throws IOException {
            in = new DataInputStream(client.getInputStream());
            out = client.getOutputStream();
            ByteBuf handshake = read();
            MinecraftTypes.readVarInt(handshake);
            int protocol = MinecraftTypes.readVarInt(handshake);
            MinecraftTypes.readString(handshake);
            handshake.readUnsignedShort();
            int intent = MinecraftTypes.readVarInt(handshake);
            // Intent 1 asks for status; a vanilla server answers with the server-list status and a
            // ping reply, but this stub ends the connection without reading further.
            if (intent == 1) return;
            ByteBuf hello = read();
            MinecraftTypes.readVarInt(hello);
            name = MinecraftTypes.readString(hello, 16);
            events.add(name + ": hello" + (intent == 3 ? " (transfer)" : ""));
            if (protocol != MinecraftCodec.CODEC.getProtocolVersion()) {
                refuse("{\"translate\":\"multiplayer.disconnect.outdated_client\",\"with\":[\""
                        + MinecraftCodec.CODEC.getMinecraftVersion() + "\"]}");
                return;
            }
            if (banned.contains(name)) {
                refuse("{\"translate\":\"multiplayer.disconnect.banned\"}");
                return;
            }
            Set<String> allowed = whitelist;
            if (allowed != null && !allowed.contains(name)) {
                refuse("{\"translate\":\"multiplayer.disconnect.not_whitelisted\"}");
                return;
            }
            // A vanilla server asks for encryption only in online mode and then checks the player
            // with the session server before finishing login; here encrypt adds encryption to an
            // offline login, and onlineMode only sets the authenticate flag, with no check that
            // the client did authenticate.
            if (encrypt || onlineMode) handshakeKeys();
            if (compression >= 0) {
                int limit = compression;
                send(LOGIN, ClientboundLoginCompressionPacket.class, b -> MinecraftTypes.writeVarInt(b, limit));
                threshold = limit;
            }
            send(LOGIN, ClientboundLoginFinishedPacket.class, b -> {
                MinecraftTypes.writeUUID(b, offlineUuid(name));
                MinecraftTypes.writeString(b, name);
                MinecraftTypes.writeVarInt(b, 0);
            });
            expect(LOGIN, ServerboundLoginAcknowledgedPacket.class);
            configure();
            join();
            while (true) game(read());
        }

        private void refuse(String json) {
            send(LOGIN, ClientboundLoginDisconnectPacket.class, b -> MinecraftTypes.writeString(b, json));
            events.add(name + ": refused " + json);
        }

        private void handshakeKeys() throws IOException {
            byte[] challenge = new byte[4];
            new SecureRandom().nextBytes(challenge);
            boolean authenticate = onlineMode;
            send(LOGIN, ClientboundHelloPacket.class, b -> {
                MinecraftTypes.writeString(b, "");
                MinecraftTypes.writeByteArray(b, rsa.getPublic().getEncoded());
                MinecraftTypes.writeByteArray(b, challenge);
                b.writeBoolean(authenticate);
            });
            ByteBuf key = expect(LOGIN, ServerboundKeyPacket.class);
            try {
                Cipher decrypt = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                decrypt.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
                byte[] secret = decrypt.doFinal(MinecraftTypes.readByteArray(key));
                if (!Arrays.equals(challenge, decrypt.doFinal(MinecraftTypes.readByteArray(key)))) {
                    throw new IOException("challenge mismatch");
                }
                SecretKeySpec aes = new SecretKeySpec(secret, "AES");
                Cipher inCipher = Cipher.getInstance("AES/CFB8/NoPadding");
                inCipher.init(Cipher.DECRYPT_MODE, aes, new IvParameterSpec(secret));
                Cipher outCipher = Cipher.getInstance("AES/CFB8/NoPadding");
                outCipher.init(Cipher.ENCRYPT_MODE, aes, new IvParameterSpec(secret));
                synchronized (this) {
                    in = new DataInputStream(new CipherInputStream(client.getInputStream(), inCipher));
                    out = new CipherOutputStream(client.getOutputStream(), outCipher);
                }
                events.add(name + ": encrypted");
            } catch (java.security.GeneralSecurityException problem) {
                throw new IOException(problem);
            }
        }

        private void configure() throws IOException {
            // Sends one registry, chat_type, with a single entry that has no narration decoration,
            // and no known-packs offer first; a vanilla server offers its known packs and then
            // sends every synced registry before finishing configuration.
            send(CONFIG, ClientboundRegistryDataPacket.class, b -> {
                MinecraftTypes.writeString(b, "minecraft:chat_type");
                MinecraftTypes.writeVarInt(b, 1);
                MinecraftTypes.writeString(b, "minecraft:chat");
                b.writeBoolean(true);
                Map<String, Object> chat = new LinkedHashMap<>();
                chat.put("translation_key", "chat.type.text");
                chat.put("parameters", Arrays.asList("sender", "content"));
                Nbt.compound(b, Collections.singletonMap("chat", chat));
            });
            send(CONFIG, ClientboundFinishConfigurationPacket.class, b -> { });
            while (true) {
                ByteBuf packet = read();
                int id = MinecraftTypes.readVarInt(packet);
                if (id == CONFIG.id(false, ServerboundFinishConfigurationPacket.class)) return;
                if (id == CONFIG.id(false, ServerboundClientInformationPacket.class)) {
                    events.add(name + ": locale " + MinecraftTypes.readString(packet, 16));
                }
            }
        }

        private void join() {
            entityId = nextEntity++;
            // Online before the client hears of its join, so what follows the join reaches it.
            playing = true;
            lastKeepAlive = System.currentTimeMillis();
            Player old = online.put(name, this);
            if (old != null) old.kick("multiplayer.disconnect.duplicate_login");
            // Writes only the entity id and the hardcore flag; the game's login packet goes on
            // with dimensions, view distance, spawn info and more.
            send(GAME, ClientboundLoginPacket.class, b -> {
                b.writeInt(entityId);
                b.writeBoolean(false);
            });
            teleport();
            events.add(name + ": joined");
        }

        private void teleport() {
            send(GAME, ClientboundPlayerPositionPacket.class, b -> {
                MinecraftTypes.writeVarInt(b, entityId);
                b.writeDouble(0.5).writeDouble(64).writeDouble(0.5);
                b.writeDouble(0).writeDouble(0).writeDouble(0);
                b.writeFloat(0).writeFloat(0);
                b.writeInt(0);
            });
        }

        /**
         * Only logs what arrives: chat is not relayed to other players as a vanilla server would,
         * movement and teleport ids are not checked, and any packet not named here is ignored
         * without error.
         */
        private void game(ByteBuf packet) {
            int id = MinecraftTypes.readVarInt(packet);
            if (id == GAME.id(false, ServerboundChatCommandPacket.class)) {
                events.add(name + ": /" + MinecraftTypes.readString(packet, 256));
            } else if (id == GAME.id(false, ServerboundChatPacket.class)) {
                events.add(name + ": chat " + MinecraftTypes.readString(packet, 256));
            } else if (id == GAME.id(false, ServerboundAcceptTeleportationPacket.class)) {
                events.add(name + ": teleport " + MinecraftTypes.readVarInt(packet));
            } else if (id == GAME.id(false, ServerboundPlayerLoadedPacket.class)) {
                events.add(name + ": loaded");
            } else if (id == GAME.id(false, ServerboundPlayerInputPacket.class)) {
                events.add(name + ": sneak " + ((packet.readByte() & 0x20) != 0));
            } else if (id == GAME.id(false, ServerboundKeepAlivePacket.class)) {
                events.add(name + ": keep-alive");
            } else if (id == GAME.id(false, ServerboundClientCommandPacket.class)
                    && MinecraftTypes.readVarInt(packet) == 0) {
                events.add(name + ": respawn");
                // The respawn body is a single zero byte, where the game's packet carries full
                // spawn info and a flag for which data is kept.
                send(GAME, ClientboundRespawnPacket.class, b -> b.writeByte(0));
                send(GAME, ClientboundSetHealthPacket.class, b -> {
                    b.writeFloat(20f);
                    MinecraftTypes.writeVarInt(b, 20);
                    b.writeFloat(5f);
                });
                teleport();
            }
        }

        void kick(String translationKey) {
            send(GAME, ClientboundDisconnectPacket.class,
                    b -> Nbt.compound(b, Collections.singletonMap("translate", translationKey)));
            events.add(name + ": kicked " + translationKey);
            close();
        }

        /** Writes one packet of {@code state}'s table, framed and compressed as agreed. */
        synchronized void send(PacketRegistry state, Class<?> packet, Consumer<ByteBuf> body) {
            ByteBuf data = Unpooled.buffer();
            MinecraftTypes.writeVarInt(data, state.id(true, packet));
            body.accept(data);
            byte[] bytes = new byte[data.readableBytes()];
            data.readBytes(bytes);
            ByteBuf frame = Unpooled.buffer();
            if (threshold >= 0) {
                if (bytes.length < threshold) {
                    MinecraftTypes.writeVarInt(frame, 0);
                    frame.writeBytes(bytes);
                } else {
                    MinecraftTypes.writeVarInt(frame, bytes.length);
                    Deflater deflater = new Deflater();
                    deflater.setInput(bytes);
                    deflater.finish();
                    byte[] chunk = new byte[8192];
                    while (!deflater.finished()) frame.writeBytes(chunk, 0, deflater.deflate(chunk));
                    deflater.end();
                }
                bytes = new byte[frame.readableBytes()];
                frame.readBytes(bytes);
                frame.clear();
            }
            MinecraftTypes.writeVarInt(frame, bytes.length);
            frame.writeBytes(bytes);
            try {
                frame.readBytes(out, frame.readableBytes());
                out.flush();
            } catch (IOException gone) {
                close();
            }
        }

        /** Reads one frame: the packet id and body. */
        private ByteBuf read() throws IOException {
            int length = readVarInt(in);
            byte[] frame = new byte[length];
            in.readFully(frame);
            ByteBuf buf = Unpooled.wrappedBuffer(frame);
            if (threshold < 0) return buf;
            int size = MinecraftTypes.readVarInt(buf);
            if (size == 0) return buf;
            Inflater inflater = new Inflater();
            try {
                byte[] rest = new byte[buf.readableBytes()];
                buf.readBytes(rest);
                inflater.setInput(rest);
                byte[] data = new byte[size];
                int done = 0;
                while (done < size) done += inflater.inflate(data, done, size - done);
                return Unpooled.wrappedBuffer(data);
            } catch (java.util.zip.DataFormatException problem) {
                throw new IOException(problem);
            } finally {
                inflater.end();
            }
        }

        private ByteBuf expect(PacketRegistry state, Class<?> packet) throws IOException {
            ByteBuf buf = read();
            int id = MinecraftTypes.readVarInt(buf);
            if (id != state.id(false, packet)) throw new IOException("expected " + packet.getSimpleName() + ", got " + id);
            return buf;
        }

        void close() {
            playing = false;
            try {
                client.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private static int readVarInt(InputStream in) throws IOException {
        int value = 0;
        for (int i = 0; i < 5; i++) {
            int b = in.read();
            if (b < 0) throw new IOException("closed");
            value |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("VarInt too long");
    }

    /** Network NBT (nameless root) for text components: strings, compounds and lists of strings. */
    static final class Nbt {
        private Nbt() {
        }

        static void string(ByteBuf b, String value) {
            b.writeByte(8);
            utf(b, value);
        }

        static void compound(ByteBuf b, Map<String, ?> value) {
            b.writeByte(10);
            body(b, value);
        }

        private static void body(ByteBuf b, Map<String, ?> value) {
            for (Map.Entry<String, ?> entry : value.entrySet()) {
                Object v = entry.getValue();
                b.writeByte(v instanceof Map ? 10 : v instanceof List ? 9 : 8);
                utf(b, entry.getKey());
                if (v instanceof Map) {
                    @SuppressWarnings("unchecked") Map<String, ?> map = (Map<String, ?>) v;
                    body(b, map);
                } else if (v instanceof List) {
                    List<?> list = (List<?>) v;
                    b.writeByte(8);
                    b.writeInt(list.size());
                    for (Object item : list) utf(b, String.valueOf(item));
                } else {
                    utf(b, String.valueOf(v));
                }
            }
            b.writeByte(0);
        }

        private static void utf(ByteBuf b, String value) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                new DataOutputStream(bytes).writeUTF(value);
            } catch (IOException impossible) {
                throw new IllegalStateException(impossible);
            }
            b.writeBytes(bytes.toByteArray());
        }
    }
}
