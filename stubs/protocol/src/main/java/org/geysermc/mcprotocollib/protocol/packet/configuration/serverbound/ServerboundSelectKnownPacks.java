// Stand-in: packet of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.packet.configuration.serverbound;

import io.netty.buffer.ByteBuf;

import java.util.List;

import org.geysermc.mcprotocollib.protocol.codec.MinecraftPacket;
import org.geysermc.mcprotocollib.protocol.codec.MinecraftTypes;
import org.geysermc.mcprotocollib.protocol.data.game.KnownPack;

public record ServerboundSelectKnownPacks(List<KnownPack> knownPacks) implements MinecraftPacket {
    @Override
    public void serialize(ByteBuf buf) {
        MinecraftTypes.writeVarInt(buf, knownPacks.size());
        for (KnownPack pack : knownPacks) {
            MinecraftTypes.writeString(buf, pack.namespace());
            MinecraftTypes.writeString(buf, pack.id());
            MinecraftTypes.writeString(buf, pack.version());
        }
    }
}
