// Stand-in: replacement of the protocol library's packet base (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.codec;

import io.netty.buffer.ByteBuf;

import org.geysermc.mcprotocollib.network.packet.Packet;

public interface MinecraftPacket extends Packet {
    /** Writes the body (everything after the id). */
    void serialize(ByteBuf buf);
}
