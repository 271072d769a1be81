// Stand-in: packet of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.packet.login.clientbound;

import io.netty.buffer.ByteBuf;

import org.geysermc.mcprotocollib.protocol.codec.RawPacket;

/** Named here for its id; its body is kept undecoded. */
public class ClientboundHelloPacket extends RawPacket {
    public ClientboundHelloPacket(ByteBuf in) {
        super(in);
    }
}
