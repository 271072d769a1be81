// Stand-in: replacement of the protocol library's codec (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.codec;

import io.netty.handler.codec.DecoderException;

import org.geysermc.mcprotocollib.network.codec.PacketFactory;
import org.geysermc.mcprotocollib.protocol.data.ProtocolState;
import org.geysermc.mcprotocollib.protocol.packet.common.clientbound.ClientboundDisconnectPacket;
import org.geysermc.mcprotocollib.protocol.packet.common.clientbound.ClientboundKeepAlivePacket;
import org.geysermc.mcprotocollib.protocol.packet.common.clientbound.ClientboundPingPacket;
import org.geysermc.mcprotocollib.protocol.packet.common.clientbound.ClientboundResourcePackPushPacket;
import org.geysermc.mcprotocollib.protocol.packet.common.clientbound.ClientboundTransferPacket;
import org.geysermc.mcprotocollib.protocol.packet.common.serverbound.ServerboundClientInformationPacket;
import org.geysermc.mcprotocollib.protocol.packet.common.serverbound.ServerboundCustomPayloadPacket;
import org.geysermc.mcprotocollib.protocol.packet.common.serverbound.ServerboundKeepAlivePacket;
import org.geysermc.mcprotocollib.protocol.packet.common.serverbound.ServerboundPongPacket;
import org.geysermc.mcprotocollib.protocol.packet.common.serverbound.ServerboundResourcePackPacket;
import org.geysermc.mcprotocollib.protocol.packet.configuration.clientbound.ClientboundCodeOfConductPacket;
import org.geysermc.mcprotocollib.protocol.packet.configuration.clientbound.ClientboundFinishConfigurationPacket;
import org.geysermc.mcprotocollib.protocol.packet.configuration.clientbound.ClientboundRegistryDataPacket;
import org.geysermc.mcprotocollib.protocol.packet.configuration.clientbound.ClientboundSelectKnownPacks;
import org.geysermc.mcprotocollib.protocol.packet.configuration.clientbound.ClientboundShowDialogConfigurationPacket;
import org.geysermc.mcprotocollib.protocol.packet.configuration.serverbound.ServerboundFinishConfigurationPacket;
import org.geysermc.mcprotocollib.protocol.packet.configuration.serverbound.ServerboundSelectKnownPacks;
import org.geysermc.mcprotocollib.protocol.packet.cookie.clientbound.ClientboundCookieRequestPacket;
import org.geysermc.mcprotocollib.protocol.packet.cookie.serverbound.ServerboundCookieResponsePacket;
import org.geysermc.mcprotocollib.protocol.packet.handshake.serverbound.ClientIntentionPacket;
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
import org.geysermc.mcprotocollib.protocol.packet.login.clientbound.ClientboundCustomQueryPacket;
import org.geysermc.mcprotocollib.protocol.packet.login.clientbound.ClientboundHelloPacket;
import org.geysermc.mcprotocollib.protocol.packet.login.clientbound.ClientboundLoginCompressionPacket;
import org.geysermc.mcprotocollib.protocol.packet.login.clientbound.ClientboundLoginDisconnectPacket;
import org.geysermc.mcprotocollib.protocol.packet.login.clientbound.ClientboundLoginFinishedPacket;
import org.geysermc.mcprotocollib.protocol.packet.login.serverbound.ServerboundCustomQueryAnswerPacket;
import org.geysermc.mcprotocollib.protocol.packet.login.serverbound.ServerboundHelloPacket;
import org.geysermc.mcprotocollib.protocol.packet.login.serverbound.ServerboundKeyPacket;
import org.geysermc.mcprotocollib.protocol.packet.login.serverbound.ServerboundLoginAcknowledgedPacket;

/**
 * The packet ids of the game's protocol 773 (1.21.9 and 1.21.10), every id of every state
 * (status aside). Ids of packets this replacement doesn't name are {@link RawPacket}s. Clientbound
 * packets are read as raw bodies; serverbound packets are only written.
 */
public final class MinecraftCodec {
    /**
     * No STATUS registry is built here, so this codec has no status packets, unlike the library's
     * codec, which also registers the status state.
     */
    public static final PacketCodec CODEC = PacketCodec.builder()
            .protocolVersion(773)
            .minecraftVersion("1.21.9")
            .state(ProtocolState.HANDSHAKE, handshake())
            .state(ProtocolState.LOGIN, login())
            .state(ProtocolState.CONFIGURATION, configuration())
            .state(ProtocolState.GAME, game())
            .build();

    private MinecraftCodec() {
    }

    private static MinecraftPacketRegistry handshake() {
        MinecraftPacketRegistry r = MinecraftPacketRegistry.builder();
        out(r, 0x00, ClientIntentionPacket.class);
        return r;
    }

    private static MinecraftPacketRegistry login() {
        MinecraftPacketRegistry r = MinecraftPacketRegistry.builder();
        in(r, 0x00, ClientboundLoginDisconnectPacket.class, ClientboundLoginDisconnectPacket::new);
        in(r, 0x01, ClientboundHelloPacket.class, ClientboundHelloPacket::new);
        in(r, 0x02, ClientboundLoginFinishedPacket.class, ClientboundLoginFinishedPacket::new);
        in(r, 0x03, ClientboundLoginCompressionPacket.class, ClientboundLoginCompressionPacket::new);
        in(r, 0x04, ClientboundCustomQueryPacket.class, ClientboundCustomQueryPacket::new);
        in(r, 0x05, ClientboundCookieRequestPacket.class, ClientboundCookieRequestPacket::new);
        out(r, 0x00, ServerboundHelloPacket.class);
        out(r, 0x01, ServerboundKeyPacket.class);
        out(r, 0x02, ServerboundCustomQueryAnswerPacket.class);
        out(r, 0x03, ServerboundLoginAcknowledgedPacket.class);
        out(r, 0x04, ServerboundCookieResponsePacket.class);
        return r;
    }

    private static MinecraftPacketRegistry configuration() {
        MinecraftPacketRegistry r = MinecraftPacketRegistry.builder();
        in(r, 0x00, ClientboundCookieRequestPacket.class, ClientboundCookieRequestPacket::new);
        in(r, 0x02, ClientboundDisconnectPacket.class, ClientboundDisconnectPacket::new);
        in(r, 0x03, ClientboundFinishConfigurationPacket.class, ClientboundFinishConfigurationPacket::new);
        in(r, 0x04, ClientboundKeepAlivePacket.class, ClientboundKeepAlivePacket::new);
        in(r, 0x05, ClientboundPingPacket.class, ClientboundPingPacket::new);
        in(r, 0x07, ClientboundRegistryDataPacket.class, ClientboundRegistryDataPacket::new);
        in(r, 0x09, ClientboundResourcePackPushPacket.class, ClientboundResourcePackPushPacket::new);
        in(r, 0x0b, ClientboundTransferPacket.class, ClientboundTransferPacket::new);
        in(r, 0x0e, ClientboundSelectKnownPacks.class, ClientboundSelectKnownPacks::new);
        in(r, 0x12, ClientboundShowDialogConfigurationPacket.class, ClientboundShowDialogConfigurationPacket::new);
        in(r, 0x13, ClientboundCodeOfConductPacket.class, ClientboundCodeOfConductPacket::new);
        out(r, 0x00, ServerboundClientInformationPacket.class);
        out(r, 0x01, ServerboundCookieResponsePacket.class);
        out(r, 0x02, ServerboundCustomPayloadPacket.class);
        out(r, 0x03, ServerboundFinishConfigurationPacket.class);
        out(r, 0x04, ServerboundKeepAlivePacket.class);
        out(r, 0x05, ServerboundPongPacket.class);
        out(r, 0x06, ServerboundResourcePackPacket.class);
        out(r, 0x07, ServerboundSelectKnownPacks.class);
        // The remaining serverbound ids below 0x0a are filled with RawPacket entries in this stub,
        // not with the named packet classes the library registers.
        rawTo(r, false, 0x0a);
        return r;
    }

    private static MinecraftPacketRegistry game() {
        MinecraftPacketRegistry r = MinecraftPacketRegistry.builder();
        in(r, 0x0b, ClientboundChunkBatchFinishedPacket.class, ClientboundChunkBatchFinishedPacket::new);
        in(r, 0x15, ClientboundCookieRequestPacket.class, ClientboundCookieRequestPacket::new);
        in(r, 0x20, ClientboundDisconnectPacket.class, ClientboundDisconnectPacket::new);
        in(r, 0x21, ClientboundDisguisedChatPacket.class, ClientboundDisguisedChatPacket::new);
        in(r, 0x2b, ClientboundKeepAlivePacket.class, ClientboundKeepAlivePacket::new);
        in(r, 0x30, ClientboundLoginPacket.class, ClientboundLoginPacket::new);
        in(r, 0x39, ClientboundOpenScreenPacket.class, ClientboundOpenScreenPacket::new);
        in(r, 0x3b, ClientboundPingPacket.class, ClientboundPingPacket::new);
        in(r, 0x3f, ClientboundPlayerChatPacket.class, ClientboundPlayerChatPacket::new);
        in(r, 0x42, ClientboundPlayerCombatKillPacket.class, ClientboundPlayerCombatKillPacket::new);
        in(r, 0x46, ClientboundPlayerPositionPacket.class, ClientboundPlayerPositionPacket::new);
        in(r, 0x4f, ClientboundResourcePackPushPacket.class, ClientboundResourcePackPushPacket::new);
        in(r, 0x50, ClientboundRespawnPacket.class, ClientboundRespawnPacket::new);
        in(r, 0x66, ClientboundSetHealthPacket.class, ClientboundSetHealthPacket::new);
        in(r, 0x74, ClientboundStartConfigurationPacket.class, ClientboundStartConfigurationPacket::new);
        in(r, 0x77, ClientboundSystemChatPacket.class, ClientboundSystemChatPacket::new);
        in(r, 0x7f, ClientboundTransferPacket.class, ClientboundTransferPacket::new);
        in(r, 0x8a, ClientboundShowDialogGamePacket.class, ClientboundShowDialogGamePacket::new);
        out(r, 0x00, ServerboundAcceptTeleportationPacket.class);
        out(r, 0x05, ServerboundChatAckPacket.class);
        out(r, 0x06, ServerboundChatCommandPacket.class);
        out(r, 0x08, ServerboundChatPacket.class);
        out(r, 0x0a, ServerboundChunkBatchReceivedPacket.class);
        out(r, 0x0b, ServerboundClientCommandPacket.class);
        out(r, 0x0c, ServerboundClientTickEndPacket.class);
        out(r, 0x0f, ServerboundConfigurationAcknowledgedPacket.class);
        out(r, 0x14, ServerboundCookieResponsePacket.class);
        out(r, 0x15, ServerboundCustomPayloadPacket.class);
        out(r, 0x1b, ServerboundKeepAlivePacket.class);
        out(r, 0x1e, ServerboundMovePlayerPosRotPacket.class);
        out(r, 0x2a, ServerboundPlayerInputPacket.class);
        out(r, 0x2b, ServerboundPlayerLoadedPacket.class);
        out(r, 0x2c, ServerboundPongPacket.class);
        out(r, 0x30, ServerboundResourcePackPacket.class);
        // The remaining serverbound ids below 0x42 are filled with RawPacket entries in this stub,
        // not with the library's named packet classes.
        rawTo(r, false, 0x42);
        return r;
    }

    /** Registers a clientbound packet at {@code id}, the ids before it as raw packets. */
    private static <T extends MinecraftPacket> void in(MinecraftPacketRegistry r, int id, Class<T> packetClass, PacketFactory<T> factory) {
        // Ids this stub doesn't name become RawPacket entries that keep the undecoded body,
        // whereas the library registers a named, decoded packet class at each id.
        rawTo(r, true, id);
        r.registerClientboundPacket(packetClass, factory);
    }

    /** Registers a serverbound packet at {@code id}, the ids before it as raw packets. */
    private static <T extends MinecraftPacket> void out(MinecraftPacketRegistry r, int id, Class<T> packetClass) {
        rawTo(r, false, id);
        // This stub can't read serverbound packets back, since the factory always throws. The
        // library registers each serverbound packet with a constructor that decodes it.
        r.registerServerboundPacket(packetClass, buf -> {
            throw new DecoderException("serverbound packets are only written here");
        });
    }

    /** Fills the ids of a direction up to {@code count} with raw packets. */
    private static void rawTo(MinecraftPacketRegistry r, boolean toClient, int count) {
        while ((toClient ? r.getAllClientboundPackets() : r.getAllServerboundPackets()).size() < count) {
            if (toClient) r.registerClientboundPacket(RawPacket.class, RawPacket::new);
            else r.registerServerboundPacket(RawPacket.class, RawPacket::new);
        }
    }
}
