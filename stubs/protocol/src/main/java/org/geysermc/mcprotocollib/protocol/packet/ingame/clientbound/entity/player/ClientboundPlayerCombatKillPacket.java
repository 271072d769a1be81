// Stand-in: packet of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.packet.ingame.clientbound.entity.player;

import io.netty.buffer.ByteBuf;

import org.geysermc.mcprotocollib.protocol.codec.RawPacket;

/** Named here for its id; its body is kept undecoded. */
public class ClientboundPlayerCombatKillPacket extends RawPacket {
    public ClientboundPlayerCombatKillPacket(ByteBuf in) {
        super(in);
    }
}
