// Stand-in: packet of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.packet.common.serverbound;

import io.netty.buffer.ByteBuf;

import org.geysermc.mcprotocollib.protocol.codec.RawPacket;

/** Named here for its id; its body is kept undecoded. */
public class ServerboundCustomPayloadPacket extends RawPacket {
    public ServerboundCustomPayloadPacket(ByteBuf in) {
        super(in);
    }
}
