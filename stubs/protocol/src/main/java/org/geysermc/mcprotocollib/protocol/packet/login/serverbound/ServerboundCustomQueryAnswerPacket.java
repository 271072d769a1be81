// Stand-in: packet of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.packet.login.serverbound;

import io.netty.buffer.ByteBuf;

import org.geysermc.mcprotocollib.protocol.codec.MinecraftPacket;
import org.geysermc.mcprotocollib.protocol.codec.MinecraftTypes;

/** The answer to a login query; null data means the query is not understood. */
public record ServerboundCustomQueryAnswerPacket(int transactionId, byte[] data) implements MinecraftPacket {
    @Override
    public void serialize(ByteBuf buf) {
        MinecraftTypes.writeVarInt(buf, transactionId);
        buf.writeBoolean(data != null);
        if (data != null) buf.writeBytes(data);
    }
}
