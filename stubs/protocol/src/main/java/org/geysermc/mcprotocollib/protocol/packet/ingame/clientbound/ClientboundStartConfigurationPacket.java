// Stand-in: packet of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.packet.ingame.clientbound;

import io.netty.buffer.ByteBuf;

import org.geysermc.mcprotocollib.protocol.codec.RawPacket;

/** Named here for its id; its body is kept undecoded and it ends its protocol state. */
public class ClientboundStartConfigurationPacket extends RawPacket {
    public ClientboundStartConfigurationPacket(ByteBuf in) {
        super(in);
    }

    @Override
    public boolean isTerminal() {
        return true;
    }
}
