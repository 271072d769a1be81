// Stand-in: packet of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.packet.login.serverbound;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import org.geysermc.mcprotocollib.protocol.codec.MinecraftPacket;
import org.geysermc.mcprotocollib.protocol.codec.MinecraftTypes;

public record ServerboundHelloPacket(String username, UUID profileId) implements MinecraftPacket {
    @Override
    public void serialize(ByteBuf buf) {
        MinecraftTypes.writeString(buf, username);
        MinecraftTypes.writeUUID(buf, profileId);
    }
}
