// Stand-in: packet of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.packet.configuration.clientbound;

import io.netty.buffer.ByteBuf;

import org.geysermc.mcprotocollib.protocol.codec.RawPacket;

/** Named here for its id; its body is kept undecoded and it ends its protocol state. */
public class ClientboundFinishConfigurationPacket extends RawPacket {
    public ClientboundFinishConfigurationPacket(ByteBuf in) {
        super(in);
    }

    @Override
    public boolean isTerminal() {
        return true;
    }
}
