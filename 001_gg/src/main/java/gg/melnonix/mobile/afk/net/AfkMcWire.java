/*
 * Connects offline-mode Minecraft Java clients through MCProtocolLib and drives each session from
 * handshake to play with no player at the keyboard. open creates a Connection, resolves its
 * address on a single lookup thread, then connects on one NIO event-loop thread shared by every
 * connection; packet callbacks arrive there and are dispatched by the inbound protocol state to
 * the login, configuration or game handler. Those handlers answer what the server expects, such as
 * keep-alives, pings, teleports, resource packs, chat acknowledgements and respawns, and turn
 * chat, windows, deaths and disconnects into AfkWire.Events calls that post() hands to the engine
 * executor. Inbound and outbound states are switched around each state-changing packet in a fixed
 * order, and once close() or a transfer sets closed, no further event is posted.
 */
package gg.melnonix.mobile.afk.net;

import com.google.gson.JsonParser;

import gg.melnonix.mobile.afk.api.AfkLine;
import gg.melnonix.mobile.afk.core.AfkComponents;
import gg.melnonix.mobile.afk.core.AfkDrop;
import gg.melnonix.mobile.afk.core.AfkRestart;
import gg.melnonix.mobile.afk.core.AfkText;
import gg.melnonix.mobile.afk.core.AfkWire;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.geysermc.mcprotocollib.network.Session;
import org.geysermc.mcprotocollib.network.compression.CompressionConfig;
import org.geysermc.mcprotocollib.network.crypt.AESEncryption;
import org.geysermc.mcprotocollib.network.crypt.EncryptionConfig;
import org.geysermc.mcprotocollib.network.event.session.ConnectedEvent;
import org.geysermc.mcprotocollib.network.event.session.DisconnectedEvent;
import org.geysermc.mcprotocollib.network.event.session.SessionAdapter;
import org.geysermc.mcprotocollib.network.packet.Packet;
import org.geysermc.mcprotocollib.protocol.MinecraftProtocol;
import org.geysermc.mcprotocollib.protocol.data.ProtocolState;
import org.geysermc.mcprotocollib.protocol.data.game.ClientCommand;
import org.geysermc.mcprotocollib.protocol.data.game.ResourcePackStatus;
import org.geysermc.mcprotocollib.protocol.data.game.entity.player.HandPreference;
import org.geysermc.mcprotocollib.protocol.data.game.setting.ChatVisibility;
import org.geysermc.mcprotocollib.protocol.data.game.setting.ParticleStatus;
import org.geysermc.mcprotocollib.protocol.data.game.setting.SkinPart;
import org.geysermc.mcprotocollib.protocol.data.handshake.HandshakeIntent;
import org.geysermc.mcprotocollib.protocol.packet.common.serverbound.ServerboundClientInformationPacket;
import org.geysermc.mcprotocollib.protocol.packet.common.serverbound.ServerboundKeepAlivePacket;
import org.geysermc.mcprotocollib.protocol.packet.common.serverbound.ServerboundPongPacket;
import org.geysermc.mcprotocollib.protocol.packet.common.serverbound.ServerboundResourcePackPacket;
import org.geysermc.mcprotocollib.protocol.packet.configuration.serverbound.ServerboundFinishConfigurationPacket;
import org.geysermc.mcprotocollib.protocol.packet.configuration.serverbound.ServerboundSelectKnownPacks;
import org.geysermc.mcprotocollib.protocol.packet.handshake.serverbound.ClientIntentionPacket;
import org.geysermc.mcprotocollib.protocol.packet.ingame.serverbound.ServerboundChatAckPacket;
import org.geysermc.mcprotocollib.protocol.packet.ingame.serverbound.ServerboundChatCommandPacket;
import org.geysermc.mcprotocollib.protocol.packet.ingame.serverbound.ServerboundChatPacket;
import org.geysermc.mcprotocollib.protocol.packet.ingame.serverbound.ServerboundClientCommandPacket;
import org.geysermc.mcprotocollib.protocol.packet.ingame.serverbound.ServerboundClientTickEndPacket;
import org.geysermc.mcprotocollib.protocol.packet.ingame.serverbound.ServerboundConfigurationAcknowledgedPacket;
import org.geysermc.mcprotocollib.protocol.packet.ingame.serverbound.ServerboundPlayerLoadedPacket;
import org.geysermc.mcprotocollib.protocol.packet.ingame.serverbound.level.ServerboundAcceptTeleportationPacket;
import org.geysermc.mcprotocollib.protocol.packet.ingame.serverbound.level.ServerboundChunkBatchReceivedPacket;
import org.geysermc.mcprotocollib.protocol.packet.ingame.serverbound.level.ServerboundPlayerInputPacket;
import org.geysermc.mcprotocollib.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerPosRotPacket;
import org.geysermc.mcprotocollib.protocol.packet.login.serverbound.ServerboundCustomQueryAnswerPacket;
import org.geysermc.mcprotocollib.protocol.packet.login.serverbound.ServerboundHelloPacket;
import org.geysermc.mcprotocollib.protocol.packet.login.serverbound.ServerboundKeyPacket;
import org.geysermc.mcprotocollib.protocol.packet.login.serverbound.ServerboundLoginAcknowledgedPacket;

/**
 * The MCProtocolLib implementation of {@link AfkWire}.
 *
 * <p>One Netty event-loop group is shared by every connection. Session callbacks are
 * posted onto the engine executor. Address resolution is a blocking lookup, so it runs on
 * its own daemon thread rather than on the shared loop.
 */
public final class AfkMcWire implements AfkWire {

    /** Minimal logging the wire needs. */
    public interface Log {
        /**
         * Used for progress notes; warn receives the throwable for failed lookups, failed connects
         * and connections that end with an ERROR drop.
         */
        void info(String message);
        void warn(String message, Throwable problem);
    }

    /**
     * MCProtocolLib reads this property to skip native transports, so it has to be set
     * before the library opens a socket. NIO needs no native library.
     */
    static {
        // Runs once when this class is initialised, which happens before any AfkMcWire exists and
        // so before any Connection asks the library to open a socket.
        System.setProperty("Mcpl.disable-native-transport", "true");
    }

    /**
     * A registryId of -1 marks a shape that is used as it stands, not an index into a connection's
     * chat_type table; chatLine uses this shape whenever no other shape is found, and takes its
     * parameter list when a shape has none.
     */
    private static final AfkPackets.ChatTypeRef DEFAULT_CHAT =
            new AfkPackets.ChatTypeRef(-1, "chat.type.text", Arrays.asList("sender", "content"));

    /** Fallback shapes of the vanilla chat types, by registry id. */
    private static final Map<String, AfkPackets.ChatTypeRef> VANILLA_CHAT = new HashMap<>();

    static {
        // These entries are consulted only by registry(), and only for a slot whose data
        // AfkPackets.decorationOf cannot turn into a shape; the key is the registry id string the
        // server sends for that slot.
        VANILLA_CHAT.put("minecraft:chat", DEFAULT_CHAT);
        VANILLA_CHAT.put("minecraft:say_command",
                new AfkPackets.ChatTypeRef(-1, "chat.type.announcement", Arrays.asList("sender", "content")));
        VANILLA_CHAT.put("minecraft:msg_command_incoming",
                new AfkPackets.ChatTypeRef(-1, "commands.message.display.incoming", Arrays.asList("sender", "content")));
        VANILLA_CHAT.put("minecraft:msg_command_outgoing",
                new AfkPackets.ChatTypeRef(-1, "commands.message.display.outgoing", Arrays.asList("target", "content")));
        VANILLA_CHAT.put("minecraft:team_msg_command_incoming",
                new AfkPackets.ChatTypeRef(-1, "chat.type.team.text", Arrays.asList("target", "sender", "content")));
        VANILLA_CHAT.put("minecraft:team_msg_command_outgoing",
                new AfkPackets.ChatTypeRef(-1, "chat.type.team.sent", Arrays.asList("target", "sender", "content")));
        VANILLA_CHAT.put("minecraft:emote_command",
                new AfkPackets.ChatTypeRef(-1, "chat.type.emote", Arrays.asList("sender", "content")));
    }

    /**
     * One daemon thread serves every connection, so all SessionAdapter callbacks and scheduled
     * respawns run one at a time on it, and the per-connection fields they touch are not guarded
     * further.
     */
    private final EventLoopGroup group =
            new NioEventLoopGroup(1, new DefaultThreadFactory("projects-afk-net", true));
    /** Dedicated to blocking address lookups, kept off the shared event loop. */
    private final ExecutorService resolverThread = Executors.newSingleThreadExecutor(runnable -> {
        // Daemon, like the event-loop thread, so neither keeps the JVM alive; lookups run one
        // after another, and a slow lookup delays every connection queued behind it.
        Thread thread = new Thread(runnable, "projects-afk-dns");
        thread.setDaemon(true);
        return thread;
    });
    /** Where session callbacks are posted to. */
    private final Executor engine;
    private final AfkResolver resolver;
    private final boolean turkish;
    private final Log log;

    /**
     * The engine executor is only used here, never shut down by this class; the turkish flag is
     * passed to every AfkComponents.render of server text except the render used to pick the chat
     * author's name.
     */
    public AfkMcWire(Executor engine, AfkResolver resolver, boolean turkish, Log log) {
        this.engine = engine;
        this.resolver = resolver;
        this.turkish = turkish;
        this.log = log;
    }

    /** Stops the I/O threads. */
    public void shutdown() {
        // Zero quiet period and a 500 ms cap; shutdownNow interrupts a lookup in progress and
        // drops queued ones, so connections still waiting to resolve never connect and report
        // nothing.
        group.shutdownGracefully(0, 500, java.util.concurrent.TimeUnit.MILLISECONDS);
        resolverThread.shutdownNow();
    }

    @Override
    public AfkWire.Conn open(AfkWire.Target target, AfkWire.Events events) {
        // open returns at once; the Conn is usable for close() immediately, while chat and sneak
        // do nothing until the session exists and has reached GAME.
        Connection connection = new Connection(target, events);
        resolverThread.execute(connection::resolveAndConnect);
        return connection;
    }

    /** Deterministic offline-mode UUID — {@code md5("OfflinePlayer:" + name)} with the v3
     *  bits forced, the id a non-premium server derives from the name. */
    public static UUID offlineUuid(String name) {
        // The same function builds the id sent in the login Hello, so a given name always yields
        // the same id on every connect.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A Java username is 3 to 16 characters of {@code [a-zA-Z0-9_]}. Names may arrive with
     * decorations around them, so trailing non-name characters are dropped and the last run
     * of name characters is taken. Returns {@code null} when that run is not a valid name.
     */
    static String playerName(String raw) {
        // Null yields null rather than throwing.
        if (raw == null) return null;
        String candidate = raw.trim();
        // Walks back from the end over trailing non-name characters, then over the run of name
        // characters before them; for "[VIP] Steve_99 »" the first loop skips " »", the second
        // stops at the space, and "Steve_99" is returned.
        int end = candidate.length();
        while (end > 0 && !nameChar(candidate.charAt(end - 1))) end--;
        int start = end;
        while (start > 0 && nameChar(candidate.charAt(start - 1))) start--;
        int length = end - start;
        // A run outside 3..16 is rejected, not trimmed: "<Al>" gives "Al" and so null, a
        // 17-character run gives null, and an empty or all-symbol string gives length 0 and null.
        if (length < 3 || length > 16) return null;
        return candidate.substring(start, end);
    }

    private static boolean nameChar(char value) {
        // ASCII only, so accented or other non-ASCII letters end a name run.
        return value >= 'a' && value <= 'z' || value >= 'A' && value <= 'Z'
                || value >= '0' && value <= '9' || value == '_';
    }

    /** Whether a disconnect reason says the client or server version is not supported. */
    static boolean versionRefusal(String english, List<String> keys) {
        // Translation keys are checked first and win regardless of the text; keys must not be
        // null, since the list is iterated without a check.
        for (String key : keys) {
            if (key.equals("multiplayer.disconnect.outdated_client")
                    || key.equals("multiplayer.disconnect.outdated_server")
                    || key.equals("multiplayer.disconnect.incompatible")) return true;
        }
        // With no English text and no matching key, the reason is not treated as a version
        // refusal.
        if (english == null) return false;
        // Each marker is matched as a substring of what AfkRestart.plainUpper returns for the
        // text, so the markers are written in that upper-case form.
        String upper = AfkRestart.plainUpper(english);
        for (String marker : VERSION_WORDS) if (upper.contains(marker)) return true;
        return false;
    }

    /**
     * Read only by versionRefusal at run time, so declaring it below the method does not affect
     * initialisation order.
     */
    private static final String[] VERSION_WORDS = {"OUTDATED CLIENT", "OUTDATED SERVER",
            "INCOMPATIBLE CLIENT", "UNSUPPORTED CLIENT", "UNSUPPORTED PROTOCOL",
            "UNSUPPORTED VERSION", "DESTEKLENMEYEN SURUM", "SURUMU DESTEKLENMIYOR", "ESKI SURUM"};

    /** Locale-independent lowercase. */
    static String lower(String value) {
        // Locale.ROOT keeps the result the same whatever the default locale is, so a Turkish
        // default locale does not change how 'I' is lowered.
        return value.toLowerCase(Locale.ROOT);
    }

    /** One phantom's TCP session and everything it has been told so far. */
    final class Connection extends SessionAdapter implements AfkWire.Conn {
        /**
         * Supplies the login name, the host and port to resolve, the locale sent in client
         * information and whether the handshake uses the transfer intent.
         */
        private final AfkWire.Target target;
        private final AfkWire.Events events;
        /**
         * Host and port written into the handshake come from the resolver's answer, which may
         * differ from the target's own host and port.
         */
        private String handshakeHost;
        private int handshakePort;

        /**
         * Created per connection in resolveAndConnect and assigned before session, so any non-null
         * session implies a non-null protocol.
         */
        private MinecraftProtocol protocol;
        /**
         * Volatile because it is published from the lookup thread and read on the event loop and
         * by callers of chat, sneak and close.
         */
        private volatile AfkNetSession session;
        /**
         * Set from the caller's thread by close() or on the event loop by a transfer; once true,
         * post() drops every task, so no ended event follows close().
         */
        private volatile boolean closed;

        /**
         * Integer.MIN_VALUE stands for no Login seen yet, so a CombatKill arriving before Login
         * does not match an ordinary entity id.
         */
        private int entityId = Integer.MIN_VALUE;
        /**
         * Guards respawn() so several death signals for one life lead to a single request and a
         * single died event.
         */
        private boolean respawnAsked;
        /**
         * Reset on Login and Respawn so the loaded packet goes out once after each, on the first
         * position packet that follows.
         */
        private boolean loadedSent;
        /**
         * Last position and rotation, starting at zero; relative teleports add to these values, so
         * they must track every PlayerPosition handled.
         */
        private double x;
        private double y;
        private double z;
        private float yRot;
        private float xRot;
        /**
         * Count of signed player-chat messages not yet acknowledged; it never passes 64, because
         * the ack at 64 resets it.
         */
        private int unacked;

        /**
         * Both maps are keyed by the slot index in the last chat_type registry packet, which is
         * the id chat packets refer to; chatTypeIds holds every slot, chatTypes only those with a
         * known shape.
         */
        private final Map<Integer, AfkPackets.ChatTypeRef> chatTypes = new HashMap<>();
        private final Map<Integer, String> chatTypeIds = new HashMap<>();

        Connection(AfkWire.Target target, AfkWire.Events events) {
            this.target = target;
            this.events = events;
        }

        /** Runs on the dedicated lookup thread; the session then lives on the event loop. */
        void resolveAndConnect() {
            // Checked before the lookup, after it and after publishing the session, so a close()
            // racing with this method either stops it here or finds the session and ends it.
            if (closed) return;
            AfkResolver.Resolved address;
            try {
                // Any failed lookup, whether UnknownHostException or a runtime failure, is
                // reported as ADDRESS_NOT_FOUND; only the runtime case is logged.
                address = resolver.resolve(target.host, target.port);
            } catch (UnknownHostException problem) {
                post(() -> events.ended(AfkDrop.of(AfkDrop.Kind.ADDRESS_NOT_FOUND)));
                return;
            } catch (RuntimeException problem) {
                log.warn("address lookup failed", problem);
                post(() -> events.ended(AfkDrop.of(AfkDrop.Kind.ADDRESS_NOT_FOUND)));
                return;
            }
            if (closed) return;

            handshakeHost = address.host;
            handshakePort = address.port;
            // AfkCodec.CODEC fixes the protocol version the handshake announces, because
            // connected() reads it back from the protocol's codec.
            protocol = new MinecraftProtocol(AfkCodec.CODEC);
            // Packets are answered by this class rather than the library's listeners.
            protocol.setUseDefaultListeners(false);

            // The session runs on the shared group, and this Connection is its only listener, so
            // every session event comes through the methods below.
            AfkNetSession newSession = new AfkNetSession(
                    new InetSocketAddress(address.address, address.port), protocol, group);
            newSession.addListener(this);
            // Published only after the listener is attached, so a session seen by close() or
            // chat() is already wired to report its events.
            session = newSession;
            if (closed) return;
            try {
                // A runtime failure while starting the connect is logged and reported as ERROR;
                // failures after that arrive through disconnected().
                newSession.connect(false);
            } catch (RuntimeException problem) {
                log.warn("connect failed", problem);
                post(() -> events.ended(AfkDrop.of(AfkDrop.Kind.ERROR)));
            }
        }

        private void post(Runnable task) {
            // Tasks are dropped once closed is set, which is why the transfer branch posts its
            // event before setting the flag.
            if (!closed) engine.execute(task);
        }

        // --- AfkWire.Conn ---------------------------------------------------------------

        @Override
        public void chat(String text) {
            // Text sent before GAME, or after close, is silently dropped rather than queued.
            AfkNetSession active = session;
            if (active == null || closed) return;
            if (protocol.getOutboundState() != ProtocolState.GAME) return;
            // A leading "/" turns the text into a command without the slash, so "/spawn" sends
            // "spawn" and "/" alone sends an empty command.
            if (text.startsWith("/")) {
                active.send(new ServerboundChatCommandPacket(text.substring(1)));
                return;
            }
            // Sent unsigned.
            active.send(new ServerboundChatPacket(text, System.currentTimeMillis(), 0L,
                    null, 0, new BitSet(20), 0));
        }

        @Override
        public void sneak(boolean sneaking) {
            // Only the shift input is set; every other input stays false.
            AfkNetSession active = session;
            // Same gating as chat: nothing is sent before the session exists, after close or
            // outside GAME.
            if (active == null || closed) return;
            if (protocol.getOutboundState() != ProtocolState.GAME) return;
            active.send(new ServerboundPlayerInputPacket(false, false, false, false,
                    false, sneaking, false));
        }

        @Override
        public void close() {
            // Set before ending the session, so the disconnected event the end causes posts
            // nothing and callers get no ended event after close().
            closed = true;
            AfkNetSession current = session;
            // A session not yet created means resolveAndConnect will see closed and stop on its
            // own.
            if (current != null) current.end(AfkDrop.of(AfkDrop.Kind.DISCONNECTED), null);
        }

        // --- SessionAdapter (runs on the event loop) ------------------------------------

        @Override
        public void connected(ConnectedEvent event) {
            // The inbound state moves to LOGIN before the intention is written, so any reply is
            // decoded as a login packet; the outbound state moves only afterwards, so the
            // intention itself is encoded in the handshake state.
            AfkNetSession current = session;
            if (current == null) return;
            current.switchInboundState(() -> protocol.setInboundState(ProtocolState.LOGIN));
            current.send(new ClientIntentionPacket(protocol.getCodec().getProtocolVersion(),
                    handshakeHost, handshakePort,
                    target.transfer ? HandshakeIntent.TRANSFER : HandshakeIntent.LOGIN));
            current.switchOutboundState(() -> protocol.setOutboundState(ProtocolState.LOGIN));
            // The Hello carries the derived offline id for the target name, the same id an
            // offline-mode server computes.
            current.send(new ServerboundHelloPacket(target.name, offlineUuid(target.name)));
            post(events::loggingIn);
        }

        @Override
        public void disconnected(DisconnectedEvent event) {
            AfkNetSession current = session;
            // A drop recorded by an earlier end() takes priority; otherwise the cause is
            // classified, and no cause at all means CONNECTION_LOST.
            AfkDrop drop = current == null ? null : current.drop();
            if (drop == null) {
                drop = event.getCause() == null
                        ? AfkDrop.of(AfkDrop.Kind.CONNECTION_LOST)
                        : AfkNetSession.classify(event.getCause());
            }
            Throwable problem = event.getCause();
            // Only unexpected errors with a cause are logged; kicks, refusals and ordinary closes
            // are just reported.
            if (drop.kind == AfkDrop.Kind.ERROR && problem != null) log.warn("AFK connection error", problem);
            AfkDrop finalDrop = drop;
            post(() -> events.ended(finalDrop));
        }

        @Override
        public void packetReceived(Session rawSession, Packet packet) {
            AfkNetSession active = session;
            if (active == null || closed) return;
            // Packets are routed by the inbound state at the moment they arrive; anything received
            // in another state is ignored.
            ProtocolState state = protocol.getInboundState();
            if (state == ProtocolState.LOGIN) {
                login(active, packet);
            } else if (state == ProtocolState.CONFIGURATION) {
                configuration(active, packet);
            } else if (state == ProtocolState.GAME) {
                game(active, packet);
            }
        }

        // --- LOGIN ----------------------------------------------------------------------

        private void login(AfkNetSession active, Packet packet) {
            // The inbound state switches before the acknowledgement so the next packets are read
            // as configuration ones, and the outbound state switches after it because the
            // acknowledgement is itself a login packet; brand and client information then go out
            // in CONFIGURATION.
            if (packet instanceof AfkPackets.Terminal) {
                active.switchInboundState(() -> protocol.setInboundState(ProtocolState.CONFIGURATION));
                active.send(new ServerboundLoginAcknowledgedPacket());
                active.switchOutboundState(() -> protocol.setOutboundState(ProtocolState.CONFIGURATION));
                active.send(new AfkPackets.Brand());
                active.send(new ServerboundClientInformationPacket(target.locale, 2,
                        ChatVisibility.FULL, true, Arrays.asList(SkinPart.values()),
                        HandPreference.RIGHT_HAND, false, true, ParticleStatus.MINIMAL));
                post(events::configuring);

            } else if (packet instanceof AfkPackets.LoginCompression) {
                int threshold = ((AfkPackets.LoginCompression) packet).threshold;
                // A negative threshold leaves compression off; zero or more turns it on with that
                // threshold.
                if (threshold >= 0) active.setCompression(new CompressionConfig(threshold, new AfkCompression(), false));

            } else if (packet instanceof AfkPackets.Hello) {
                encryption(active, (AfkPackets.Hello) packet);

            } else if (packet instanceof AfkPackets.LoginDisconnect) {
                // The reason is parsed as a JSON component; if parsing or conversion fails the raw
                // JSON string becomes the reason, and kick() renders whichever it gets.
                Object reason;
                try {
                    reason = AfkComponents.fromJson(JsonParser.parseString(((AfkPackets.LoginDisconnect) packet).json));
                } catch (RuntimeException problem) {
                    reason = ((AfkPackets.LoginDisconnect) packet).json;
                }
                active.end(kick(AfkDrop.Kind.LOGIN_REJECTED, reason), null);

            } else if (packet instanceof AfkPackets.CustomQuery) {
                // Every query is answered without data.
                active.send(new ServerboundCustomQueryAnswerPacket(((AfkPackets.CustomQuery) packet).messageId, null));

            } else if (packet instanceof AfkPackets.CookieRequest) {
                // The response is built from the key alone, so every cookie request gets an answer
                // carrying no stored data.
                active.send(new AfkPackets.CookieResponse(((AfkPackets.CookieRequest) packet).key));
            }
        }

        private void encryption(AfkNetSession active, AfkPackets.Hello hello) {
            // A server that asks for authentication ends the session as PREMIUM_ONLY before any
            // key is made.
            if (hello.shouldAuthenticate) {
                // This client does not do premium authentication.
                active.end(AfkDrop.of(AfkDrop.Kind.PREMIUM_ONLY), null);
                return;
            }
            try {
                // A fresh 128-bit AES secret is made for each connection, and the server's public
                // key is rebuilt from its X.509 bytes.
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(128);
                SecretKey secret = generator.generateKey();
                PublicKey serverKey =
                        KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(hello.publicKey));
                // Encryption is switched on once the key packet itself has been written.
                active.send(new ServerboundKeyPacket(serverKey, secret, hello.challenge),
                        () -> {
                            try {
                                // Runs after the key packet has been written, so that packet
                                // leaves unencrypted and every later byte is encrypted; any
                                // failure here or in key setup ends the session as ERROR with the
                                // problem attached.
                                active.setEncryption(new EncryptionConfig(new AESEncryption(secret)));
                            } catch (Exception problem) {
                                active.end(AfkDrop.of(AfkDrop.Kind.ERROR), problem);
                            }
                        });
            } catch (Exception problem) {
                active.end(AfkDrop.of(AfkDrop.Kind.ERROR), problem);
            }
        }

        // --- CONFIGURATION --------------------------------------------------------------

        private void configuration(AfkNetSession active, Packet packet) {
            // Keep-alives and pings are echoed with the same id so the server keeps the connection
            // open during configuration.
            if (packet instanceof AfkPackets.KeepAlive) {
                active.send(new ServerboundKeepAlivePacket(((AfkPackets.KeepAlive) packet).id));

            } else if (packet instanceof AfkPackets.Ping) {
                active.send(new ServerboundPongPacket(((AfkPackets.Ping) packet).id));

            } else if (packet instanceof AfkPackets.Terminal) {
                // Same ordering as the login switch: inbound first so game packets are read
                // correctly, the finish packet in the configuration state, then outbound.
                active.switchInboundState(() -> protocol.setInboundState(ProtocolState.GAME));
                active.send(ServerboundFinishConfigurationPacket.INSTANCE);
                active.switchOutboundState(() -> protocol.setOutboundState(ProtocolState.GAME));

            } else if (packet instanceof AfkPackets.SelectKnownPacks) {
                // No packs are claimed as known.
                active.send(new ServerboundSelectKnownPacks(Collections.emptyList()));

            } else if (packet instanceof AfkPackets.RegistryData) {
                // Registry data is stored for later chat formatting; no reply is sent for it.
                registry((AfkPackets.RegistryData) packet);

            } else if (!common(active, packet)) {
                // A code-of-conduct packet opens an untitled window event; any other unhandled
                // configuration packet is ignored.
                if (packet instanceof AfkPackets.CodeOfConduct) post(() -> events.window(""));
            }
        }

        /** Packets handled the same way in CONFIGURATION and GAME. */
        private boolean common(AfkNetSession active, Packet packet) {
            // Returns true when one of these packets was handled, so configuration() can tell
            // whether to look further.
            if (packet instanceof AfkPackets.Disconnect) {
                active.end(kick(AfkDrop.Kind.KICKED, ((AfkPackets.Disconnect) packet).reason), null);

            } else if (packet instanceof AfkPackets.CookieRequest) {
                active.send(new AfkPackets.CookieResponse(((AfkPackets.CookieRequest) packet).key));

            } else if (packet instanceof AfkPackets.ResourcePackPush) {
                // The pack is reported as accepted, downloaded and loaded without being fetched.
                UUID id = ((AfkPackets.ResourcePackPush) packet).id;
                // The three statuses are sent in order for the pack id.
                active.send(new ServerboundResourcePackPacket(id, ResourcePackStatus.ACCEPTED));
                active.send(new ServerboundResourcePackPacket(id, ResourcePackStatus.DOWNLOADED));
                active.send(new ServerboundResourcePackPacket(id, ResourcePackStatus.SUCCESSFULLY_LOADED));

            } else if (packet instanceof AfkPackets.Transfer) {
                AfkPackets.Transfer transfer = (AfkPackets.Transfer) packet;
                // Posted while closed is still false; setting closed next suppresses the ended
                // event from the end() that follows, so the caller sees only the transfer.
                post(() -> events.transfer(transfer.host, transfer.port));
                closed = true;
                active.end(AfkDrop.of(AfkDrop.Kind.DISCONNECTED), null);

            } else if (packet instanceof AfkPackets.ShowDialog) {
                // The title is rendered here on the event loop and only the string is posted.
                String title = dialogTitle(((AfkPackets.ShowDialog) packet).dialog);
                post(() -> events.window(title));

            } else {
                // Unmatched packets are left to the caller; game() ignores them.
                return false;
            }
            return true;
        }

        // --- GAME -----------------------------------------------------------------------

        private void game(AfkNetSession active, Packet packet) {
            if (packet instanceof AfkPackets.KeepAlive) {
                active.send(new ServerboundKeepAlivePacket(((AfkPackets.KeepAlive) packet).id));

            } else if (packet instanceof AfkPackets.Ping) {
                active.send(new ServerboundPongPacket(((AfkPackets.Ping) packet).id));

            } else if (packet instanceof AfkPackets.PlayerPosition) {
                position(active, (AfkPackets.PlayerPosition) packet);

            } else if (packet instanceof AfkPackets.ChunkBatchFinished) {
                // Every finished chunk batch is answered with this fixed value.
                active.send(new ServerboundChunkBatchReceivedPacket(7.0f));

            } else if (packet instanceof AfkPackets.SystemChat) {
                AfkPackets.SystemChat chat = (AfkPackets.SystemChat) packet;
                // Overlay messages are dropped; other system messages become SYSTEM lines with no
                // author.
                if (!chat.overlay) {
                    AfkText text = AfkComponents.render(chat.content, turkish);
                    post(() -> events.line(AfkLine.Kind.SYSTEM, text, null));
                }

            } else if (packet instanceof AfkPackets.PlayerChat) {
                AfkPackets.PlayerChat chat = (AfkPackets.PlayerChat) packet;
                // The && keeps unsigned messages from being counted; after 63 signed messages
                // nothing is sent, the 64th sends an ack for 64 and the count returns to zero.
                if (chat.signed && ++unacked >= 64) {
                    // Signed messages are acknowledged in batches of 64.
                    active.send(new ServerboundChatAckPacket(unacked));
                    unacked = 0;
                }
                // Filtered messages still count toward the ack but are not shown; unsigned
                // content, when present, replaces the signed content in the line.
                if (!chat.filtered) {
                    Object content = chat.unsignedContent != null ? chat.unsignedContent : chat.content;
                    chatLine(chat.chatType, content, chat.name, chat.target);
                }

            } else if (packet instanceof AfkPackets.DisguisedChat) {
                AfkPackets.DisguisedChat chat = (AfkPackets.DisguisedChat) packet;
                chatLine(chat.chatType, chat.message, chat.name, chat.target);

            } else if (packet instanceof AfkPackets.Login) {
                // The id is kept so CombatKill can tell whether the local player died; both flags
                // reset for the new life.
                entityId = ((AfkPackets.Login) packet).entityId;
                loadedSent = false;
                respawnAsked = false;
                post(events::joined);

            } else if (packet instanceof AfkPackets.Respawn) {
                // A respawn starts a new life, so the next position sends the loaded packet again
                // and a later death may ask for another respawn.
                loadedSent = false;
                respawnAsked = false;

            } else if (packet instanceof AfkPackets.CombatKill) {
                // Kills of other entities are ignored.
                if (((AfkPackets.CombatKill) packet).playerId == entityId) respawn(active);

            } else if (packet instanceof AfkPackets.SetHealth) {
                // Zero or less health counts as death; a positive value clears the guard so a
                // later death is handled again.
                if (((AfkPackets.SetHealth) packet).health <= 0.0f) respawn(active);
                else respawnAsked = false;

            } else if (packet instanceof AfkPackets.OpenScreen) {
                // Only the plain text of the title is passed on.
                String title = AfkComponents.render(((AfkPackets.OpenScreen) packet).title, turkish).text;
                post(() -> events.window(title));

            } else if (packet instanceof AfkPackets.Terminal) {
                // The server asked to reconfigure: acknowledge and move both directions
                // back to CONFIGURATION.
                active.switchInboundState(() -> protocol.setInboundState(ProtocolState.CONFIGURATION));
                active.send(new ServerboundConfigurationAcknowledgedPacket());
                active.switchOutboundState(() -> protocol.setOutboundState(ProtocolState.CONFIGURATION));
                post(events::configuring);

            } else {
                // Anything left, including Disconnect, Transfer, resource packs, dialogs and
                // cookies, goes to the shared handler; unknown packets are ignored.
                common(active, packet);
            }
        }

        /** Asks for a respawn once, one second later, until the next life resets the flag. */
        private void respawn(AfkNetSession active) {
            // A second death signal within the same life is a no-op, so died is posted once per
            // life.
            if (respawnAsked) return;
            respawnAsked = true;
            // Scheduled on the session's own event loop one second later, and the closed check
            // runs when the task fires, so a close within that second cancels the request.
            active.getChannel().eventLoop().schedule(() -> {
                if (!closed) active.send(new ServerboundClientCommandPacket(ClientCommand.PERFORM_RESPAWN));
            }, 1, TimeUnit.SECONDS);
            // The died event is posted at once, not when the request is sent.
            post(events::died);
        }

        private void position(AfkNetSession active, AfkPackets.PlayerPosition packet) {
            // Each bit makes one coordinate relative: with relatives 0x03, x=10 and packet.x=2
            // give x=12, y adds the same way, and z, yaw and pitch are taken as absolute.
            int relatives = packet.relatives;
            x = (relatives & 0x01) != 0 ? x + packet.x : packet.x;
            y = (relatives & 0x02) != 0 ? y + packet.y : packet.y;
            z = (relatives & 0x04) != 0 ? z + packet.z : packet.z;
            yRot = (relatives & 0x08) != 0 ? yRot + packet.yRot : packet.yRot;
            xRot = (relatives & 0x10) != 0 ? xRot + packet.xRot : packet.xRot;
            // The teleport is accepted with the computed values, then confirmed with a move and a
            // tick end, in that order.
            active.send(new ServerboundAcceptTeleportationPacket(packet.teleportId, x, y, z, yRot, xRot));
            active.send(new ServerboundMovePlayerPosRotPacket(true, false, x, y, z, yRot, xRot));
            active.send(ServerboundClientTickEndPacket.INSTANCE);
            // The loaded packet follows only the first position after a Login or Respawn.
            if (!loadedSent) {
                loadedSent = true;
                active.send(ServerboundPlayerLoadedPacket.INSTANCE);
            }
        }

        /** Learn the chat_type registry slot by slot, so chat packets can look their
         *  shape up by id. */
        private void registry(AfkPackets.RegistryData packet) {
            // Other registries are ignored; a new chat_type packet clears both maps, so a registry
            // sent again after reconfiguration replaces the old one.
            if (!"minecraft:chat_type".equals(packet.registry)) return;
            chatTypes.clear();
            chatTypeIds.clear();
            // The slot index is the id chat packets use, so ids and data are read at the same
            // index and must be the same length.
            for (int i = 0; i < packet.ids.size(); i++) {
                String id = packet.ids.get(i);
                AfkPackets.ChatTypeRef ref = AfkPackets.decorationOf(packet.data.get(i));
                // The server's own decoration wins; the vanilla shape is the fallback; with
                // neither, the slot keeps its id but has no shape, and chatLine then uses
                // DEFAULT_CHAT.
                if (ref == null) ref = VANILLA_CHAT.get(id);
                if (ref != null) chatTypes.put(i, ref);
                chatTypeIds.put(i, id);
            }
        }

        private void chatLine(AfkPackets.ChatTypeRef network, Object message, Object sender, Object target) {
            // A non-negative registryId is looked up in this connection's table; -1 means the
            // packet carried its own shape, which is used directly.
            AfkPackets.ChatTypeRef ref = network.registryId >= 0 ? chatTypes.get(network.registryId) : network;
            String named = network.registryId >= 0 ? chatTypeIds.get(network.registryId) : null;
            if (ref == null) ref = DEFAULT_CHAT;
            // Incoming private messages are reported as PRIVATE lines.
            boolean whisper = "minecraft:msg_command_incoming".equals(named)
                    || "commands.message.display.incoming".equals(ref.translationKey);
            List<Object> with = new ArrayList<>();
            // Each parameter picks its argument: "sender" takes the sender, "target" takes the
            // target or an empty string, and any other name takes the message; for the
            // incoming-message shape this gives [sender, message].
            for (String parameter : ref.parameters == null ? DEFAULT_CHAT.parameters : ref.parameters) {
                if ("sender".equals(parameter)) with.add(sender);
                else if ("target".equals(parameter)) with.add(target != null ? target : "");
                else with.add(message);
            }
            // A LinkedHashMap keeps "translate" before "with" in the component handed to the
            // renderer.
            Map<String, Object> line = new LinkedHashMap<>();
            line.put("translate", ref.translationKey);
            line.put("with", with);
            AfkText text = AfkComponents.render(line, turkish);
            // The sender is rendered without the turkish flag and reduced to a player name, so a
            // decorated sender can still give a plain author, while an unusable one gives null.
            String author = playerName(AfkComponents.render(sender, false).text);
            AfkLine.Kind kind = whisper ? AfkLine.Kind.PRIVATE : AfkLine.Kind.CHAT;
            post(() -> events.line(kind, text, author));
        }

        /** The rendered title of a dialog, or an empty string when it has none. */
        private String dialogTitle(Object dialog) {
            // Anything other than a map with a non-null "title" yields an empty title.
            if (!(dialog instanceof Map)) return "";
            Object title = ((Map<?, ?>) dialog).get("title");
            if (title == null) return "";
            return AfkComponents.render(title, turkish).text;
        }

        /**
         * Build the disconnect record from the server's reason, turning a version refusal
         * into {@link AfkDrop.Kind#UNSUPPORTED_VERSION}.
         */
        private AfkDrop kick(AfkDrop.Kind kind, Object reason) {
            // The same reason gives the shown text, its English text and its translation keys; a
            // key such as "multiplayer.disconnect.outdated_client" turns a KICKED or
            // LOGIN_REJECTED drop into UNSUPPORTED_VERSION.
            String text = AfkComponents.render(reason, turkish).text;
            String english = AfkComponents.english(reason);
            List<String> keys = AfkComponents.keys(reason);
            AfkDrop.Kind refined = versionRefusal(english, keys) ? AfkDrop.Kind.UNSUPPORTED_VERSION : kind;
            return new AfkDrop(refined, text, english, keys);
        }
    }
}
