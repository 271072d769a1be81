// Stand-in: packet of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.packet.common.serverbound;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import org.geysermc.mcprotocollib.protocol.codec.MinecraftPacket;
import org.geysermc.mcprotocollib.protocol.codec.MinecraftTypes;
import org.geysermc.mcprotocollib.protocol.data.game.ResourcePackStatus;

public record ServerboundResourcePackPacket(UUID id, ResourcePackStatus status) implements MinecraftPacket {
    @Override
    public void serialize(ByteBuf buf) {
        MinecraftTypes.writeUUID(buf, id);
        MinecraftTypes.writeVarInt(buf, status.ordinal());
    }
}
