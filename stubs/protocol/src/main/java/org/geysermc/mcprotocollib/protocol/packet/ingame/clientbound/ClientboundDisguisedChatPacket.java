// Stand-in: packet of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.packet.ingame.clientbound;

import io.netty.buffer.ByteBuf;

import org.geysermc.mcprotocollib.protocol.codec.RawPacket;

/** Named here for its id; its body is kept undecoded. */
public class ClientboundDisguisedChatPacket extends RawPacket {
    public ClientboundDisguisedChatPacket(ByteBuf in) {
        super(in);
    }
}
