// Stand-in: packet of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.packet.handshake.serverbound;

import io.netty.buffer.ByteBuf;

import org.geysermc.mcprotocollib.protocol.codec.MinecraftPacket;
import org.geysermc.mcprotocollib.protocol.codec.MinecraftTypes;
import org.geysermc.mcprotocollib.protocol.data.handshake.HandshakeIntent;

public record ClientIntentionPacket(int protocolVersion, String hostname, int port, HandshakeIntent intent) implements MinecraftPacket {
    @Override
    public void serialize(ByteBuf buf) {
        MinecraftTypes.writeVarInt(buf, protocolVersion);
        MinecraftTypes.writeString(buf, hostname);
        buf.writeShort(port);
        MinecraftTypes.writeVarInt(buf, intent.ordinal() + 1);
    }
}
