/*
 * Builds, once at class load, a PacketCodec that copies the protocol version and per-state packet
 * tables of MinecraftCodec.CODEC but decodes only a chosen set of clientbound packets into
 * AfkPackets.In objects. Every other clientbound id gets a shared Skip that discards the body. The
 * static block fills READERS and SERVERBOUND first and only then calls build, which reads both
 * maps. build walks each protocol state, re-registers definitions in ascending id order and checks
 * that the ids run 0, 1, 2 without gaps. Serverbound entries keep each id bound to a class, but
 * their decoders throw.
 */
package gg.melnonix.mobile.afk.net;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.geysermc.mcprotocollib.network.codec.PacketDefinition;
import org.geysermc.mcprotocollib.network.packet.Packet;
import org.geysermc.mcprotocollib.network.packet.PacketRegistry;
import org.geysermc.mcprotocollib.protocol.codec.MinecraftCodec;
import org.geysermc.mcprotocollib.protocol.codec.MinecraftPacket;
import org.geysermc.mcprotocollib.protocol.codec.MinecraftPacketRegistry;
import org.geysermc.mcprotocollib.protocol.codec.PacketCodec;
import org.geysermc.mcprotocollib.protocol.data.ProtocolState;
import org.geysermc.mcprotocollib.protocol.packet.common.clientbound.ClientboundDisconnectPacket;
import org.geysermc.mcprotocollib.protocol.packet.common.clientbound.ClientboundKeepAlivePacket;
import org.geysermc.mcprotocollib.protocol.packet.common.clientbound.ClientboundPingPacket;
import org.geysermc.mcprotocollib.protocol.packet.common.clientbound.ClientboundResourcePackPushPacket;
import org.geysermc.mcprotocollib.protocol.packet.common.clientbound.ClientboundTransferPacket;
import org.geysermc.mcprotocollib.protocol.packet.common.serverbound.ServerboundCustomPayloadPacket;
import org.geysermc.mcprotocollib.protocol.packet.configuration.clientbound.ClientboundCodeOfConductPacket;
import org.geysermc.mcprotocollib.protocol.packet.configuration.clientbound.ClientboundFinishConfigurationPacket;
import org.geysermc.mcprotocollib.protocol.packet.configuration.clientbound.ClientboundRegistryDataPacket;
import org.geysermc.mcprotocollib.protocol.packet.configuration.clientbound.ClientboundSelectKnownPacks;
import org.geysermc.mcprotocollib.protocol.packet.configuration.clientbound.ClientboundShowDialogConfigurationPacket;
import org.geysermc.mcprotocollib.protocol.packet.cookie.clientbound.ClientboundCookieRequestPacket;
import org.geysermc.mcprotocollib.protocol.packet.cookie.serverbound.ServerboundCookieResponsePacket;
import org.geysermc.mcprotocollib.protocol.packet.ingame.clientbound.ClientboundDisguisedChatPacket;
import org.geysermc.mcprotocollib.protocol.packet.ingame.clientbound.ClientboundLoginPacket;
import org.geysermc.mcprotocollib.protocol.packet.ingame.clientbound.ClientboundPlayerChatPacket;
import org.geysermc.mcprotocollib.protocol.packet.ingame.clientbound.ClientboundRespawnPacket;
import org.geysermc.mcprotocollib.protocol.packet.ingame.clientbound.ClientboundShowDialogGamePacket;
import org.geysermc.mcprotocollib.protocol.packet.ingame.clientbound.ClientboundStartConfigurationPacket;
import org.geysermc.mcprotocollib.protocol.packet.ingame.clientbound.ClientboundSystemChatPacket;
import org.geysermc.mcprotocollib.protocol.packet.ingame.clientbound.entity.player.ClientboundPlayerCombatKillPacket;
import org.geysermc.mcprotocollib.protocol.packet.ingame.clientbound.entity.player.ClientboundPlayerPositionPacket;
import org.geysermc.mcprotocollib.protocol.packet.ingame.clientbound.entity.player.ClientboundSetHealthPacket;
import org.geysermc.mcprotocollib.protocol.packet.ingame.clientbound.inventory.ClientboundOpenScreenPacket;
import org.geysermc.mcprotocollib.protocol.packet.ingame.clientbound.level.ClientboundChunkBatchFinishedPacket;
import org.geysermc.mcprotocollib.protocol.packet.login.clientbound.ClientboundCustomQueryPacket;
import org.geysermc.mcprotocollib.protocol.packet.login.clientbound.ClientboundHelloPacket;
import org.geysermc.mcprotocollib.protocol.packet.login.clientbound.ClientboundLoginCompressionPacket;
import org.geysermc.mcprotocollib.protocol.packet.login.clientbound.ClientboundLoginDisconnectPacket;
import org.geysermc.mcprotocollib.protocol.packet.login.clientbound.ClientboundLoginFinishedPacket;

/**
 * A lean copy of the Minecraft codec, built once in the static initializer: the clientbound packets
 * listed in READERS are decoded by own readers, every other clientbound packet has its bytes skipped
 * and becomes a Skip. Serverbound packets keep their ids, some mapped to own classes.
 */
final class AfkCodec {
    /**
     * Maps a library clientbound packet class to the reader used in its place. Keys are matched
     * against definition.getPacketClass() during build, so a key that appears in no state's table
     * is simply never used.
     */
    private static final Map<Class<?>, Reader> READERS = new HashMap<>();
    /**
     * Swaps a library serverbound class for an AfkPackets class at the same id. Ids not listed
     * keep the library class.
     */
    private static final Map<Class<?>, Class<? extends MinecraftPacket>> SERVERBOUND = new HashMap<>();
    /**
     * Assigned at the end of the static initializer, after both maps are filled.
     */
    static final PacketCodec CODEC;

    /** Packets we actually read, everything else skips. */
    static List<Class<?>> readClasses() {
        // Returns a fresh list, so callers cannot change READERS through it; its order follows the
        // HashMap and is not fixed.
        return new ArrayList<>(READERS.keySet());
    }

    private AfkCodec() {
    }

    /**
     * Decodes one clientbound packet body. build passes the current state, though every reader
     * registered here ignores it.
     */
    interface Reader {
        AfkPackets.In read(ByteBuf in, ProtocolState protocolState);
    }

    static {
        READERS.put(ClientboundLoginDisconnectPacket.class, (b, s) -> new AfkPackets.LoginDisconnect(b));
        READERS.put(ClientboundHelloPacket.class, (b, s) -> new AfkPackets.Hello(b));
        READERS.put(ClientboundLoginFinishedPacket.class, (b, s) -> {
            // The body of this packet is not parsed, so the reader consumes all readable bytes
            // before returning the marker.
            b.skipBytes(b.readableBytes());
            return new AfkPackets.Terminal(AfkPackets.Terminal.Kind.LOGIN_FINISHED);
        });
        READERS.put(ClientboundLoginCompressionPacket.class, (b, s) -> new AfkPackets.LoginCompression(b));
        READERS.put(ClientboundCustomQueryPacket.class, (b, s) -> new AfkPackets.CustomQuery(b));
        READERS.put(ClientboundCookieRequestPacket.class, (b, s) -> new AfkPackets.CookieRequest(b));
        READERS.put(ClientboundDisconnectPacket.class, (b, s) -> new AfkPackets.Disconnect(b));
        READERS.put(ClientboundKeepAlivePacket.class, (b, s) -> new AfkPackets.KeepAlive(b));
        READERS.put(ClientboundPingPacket.class, (b, s) -> new AfkPackets.Ping(b));
        READERS.put(ClientboundResourcePackPushPacket.class, (b, s) -> new AfkPackets.ResourcePackPush(b));
        READERS.put(ClientboundTransferPacket.class, (b, s) -> new AfkPackets.Transfer(b));
        // This reader and the start-configuration one return a Terminal marker without reading
        // from the buffer.
        READERS.put(ClientboundFinishConfigurationPacket.class,
                (b, s) -> new AfkPackets.Terminal(AfkPackets.Terminal.Kind.FINISH_CONFIGURATION));
        READERS.put(ClientboundRegistryDataPacket.class, (b, s) -> new AfkPackets.RegistryData(b));
        READERS.put(ClientboundSelectKnownPacks.class, (b, s) -> new AfkPackets.SelectKnownPacks(b));
        // One ShowDialog class serves both packets: the flag is false for the configuration-state
        // packet and true for the game-state packet.
        READERS.put(ClientboundShowDialogConfigurationPacket.class,
                (b, s) -> new AfkPackets.ShowDialog(b, false));
        READERS.put(ClientboundShowDialogGamePacket.class, (b, s) -> new AfkPackets.ShowDialog(b, true));
        READERS.put(ClientboundCodeOfConductPacket.class, (b, s) -> new AfkPackets.CodeOfConduct(b));
        READERS.put(ClientboundLoginPacket.class, (b, s) -> new AfkPackets.Login(b));
        READERS.put(ClientboundRespawnPacket.class, (b, s) -> new AfkPackets.Respawn(b));
        READERS.put(ClientboundPlayerChatPacket.class, (b, s) -> new AfkPackets.PlayerChat(b));
        READERS.put(ClientboundDisguisedChatPacket.class, (b, s) -> new AfkPackets.DisguisedChat(b));
        READERS.put(ClientboundSystemChatPacket.class, (b, s) -> new AfkPackets.SystemChat(b));
        READERS.put(ClientboundStartConfigurationPacket.class,
                (b, s) -> new AfkPackets.Terminal(AfkPackets.Terminal.Kind.START_CONFIGURATION));
        READERS.put(ClientboundPlayerCombatKillPacket.class, (b, s) -> new AfkPackets.CombatKill(b));
        READERS.put(ClientboundSetHealthPacket.class, (b, s) -> new AfkPackets.SetHealth(b));
        READERS.put(ClientboundPlayerPositionPacket.class, (b, s) -> new AfkPackets.PlayerPosition(b));
        READERS.put(ClientboundChunkBatchFinishedPacket.class, (b, s) -> new AfkPackets.ChunkBatchFinished(b));
        READERS.put(ClientboundOpenScreenPacket.class, (b, s) -> new AfkPackets.OpenScreen(b));

        // These two serverbound ids are registered under own classes instead of the library ones.
        SERVERBOUND.put(ServerboundCookieResponsePacket.class, AfkPackets.CookieResponse.class);
        SERVERBOUND.put(ServerboundCustomPayloadPacket.class, AfkPackets.Brand.class);

        // Must stay after the puts above, because build reads both maps.
        CODEC = build();
    }

    /**
     * Needed for the cast of the definition's class at the serverbound fallback.
     */
    @SuppressWarnings("unchecked")
    private static PacketCodec build() {
        // The protocol and Minecraft versions are copied, so the lean codec reports the same
        // version as the library codec.
        PacketCodec real = MinecraftCodec.CODEC;
        PacketCodec.Builder builder = PacketCodec.builder()
                .protocolVersion(real.getProtocolVersion())
                .minecraftVersion(real.getMinecraftVersion());
        for (ProtocolState state : ProtocolState.values()) {
            PacketRegistry protocol = real.getCodec(state);
            // A state with no registry in the library codec gets no registry here either.
            if (protocol == null) {
                continue;
            }
            MinecraftPacketRegistry packetBuilder = MinecraftPacketRegistry.builder();
            // Sorted by id because registration order decides the new ids. For example,
            // definitions with ids 2, 0, 1 are registered as 0, 1, 2, while a set with ids 0, 1, 3
            // fails at index 2 because 3 != 2.
            List<PacketDefinition<? extends Packet>> clientbound = sorted(protocol.getAllClientboundPackets());
            for (int packetId = 0; packetId < clientbound.size(); packetId++) {
                PacketDefinition<?> definition = clientbound.get(packetId);
                // registration assigns ids in order, so they must match the original ids
                if (definition.getId() != packetId) {
                    throw new IllegalStateException("clientbound ids not contiguous in " + state);
                }
                Reader reader = READERS.get(definition.getPacketClass());
                if (reader != null) {
                    // Every read packet registers under the common AfkPackets.In class, with one
                    // registration per id; the lambda captures this state for the reader.
                    packetBuilder.registerClientboundPacket(AfkPackets.In.class,
                            buffer -> reader.read(buffer, state));
                } else {
                    // One Skip is created per id and returned for every packet with that id, so
                    // Skip instances are shared and carry only the id.
                    final AfkPackets.Skip skip = new AfkPackets.Skip(packetId);
                    packetBuilder.registerClientboundPacket(AfkPackets.Skip.class, buffer -> {
                        // Consumes the whole body so that nothing is left unread in the frame.
                        buffer.skipBytes(buffer.readableBytes());
                        return skip;
                    });
                }
            }
            // Serverbound definitions get the same sort and the same gap check as the clientbound
            // ones.
            List<PacketDefinition<? extends Packet>> serverbound = sorted(protocol.getAllServerboundPackets());
            for (int packetId = 0; packetId < serverbound.size(); packetId++) {
                PacketDefinition<?> definition = serverbound.get(packetId);
                if (definition.getId() != packetId) {
                    throw new IllegalStateException("serverbound ids not contiguous in " + state);
                }
                Class<? extends MinecraftPacket> packetClass = SERVERBOUND.get(definition.getPacketClass());
                if (packetClass == null) {
                    // Unmapped ids keep the library's own packet class.
                    packetClass = (Class<? extends MinecraftPacket>) definition.getPacketClass();
                }
                // Only the id-to-class binding matters here; decoding a serverbound packet through
                // this codec throws.
                packetBuilder.registerServerboundPacket(packetClass, buffer -> {
                    throw new UnsupportedOperationException("serverbound");
                });
            }
            // Installs the rebuilt registry for this state; the result is built once all states
            // have been processed.
            builder.state(state, packetBuilder);
        }
        return builder.build();
    }

    private static List<PacketDefinition<? extends Packet>> sorted(Collection<PacketDefinition<? extends Packet>> definitions) {
        // The library's collection is copied into a new list so that it is not modified; the list
        // is then sorted in ascending order by id.
        List<PacketDefinition<? extends Packet>> list = new ArrayList<>(definitions);
        Collections.sort(list, new Comparator<PacketDefinition<? extends Packet>>() {
            @Override
            public int compare(PacketDefinition<? extends Packet> a, PacketDefinition<? extends Packet> b) {
                return Integer.compare(a.getId(), b.getId());
            }
        });
        return list;
    }
}
