// Stand-in: packet of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.packet.ingame.clientbound.level;

import io.netty.buffer.ByteBuf;

import org.geysermc.mcprotocollib.protocol.codec.RawPacket;

/** Named here for its id; its body is kept undecoded. */
public class ClientboundChunkBatchFinishedPacket extends RawPacket {
    public ClientboundChunkBatchFinishedPacket(ByteBuf in) {
        super(in);
    }
}
