// Stand-in: packet of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.packet.common.serverbound;

import io.netty.buffer.ByteBuf;

import org.geysermc.mcprotocollib.protocol.codec.MinecraftPacket;

public record ServerboundPongPacket(int id) implements MinecraftPacket {
    @Override
    public void serialize(ByteBuf buf) {
        buf.writeInt(id);
    }
}
