// Stand-in: packet of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.packet.ingame.serverbound.level;

import io.netty.buffer.ByteBuf;

import org.geysermc.mcprotocollib.protocol.codec.MinecraftPacket;

public record ServerboundPlayerInputPacket(boolean forward, boolean backward, boolean left, boolean right, boolean jump, boolean shift, boolean sprint) implements MinecraftPacket {
    @Override
    public void serialize(ByteBuf buf) {
        buf.writeByte((forward ? 0x01 : 0) | (backward ? 0x02 : 0) | (left ? 0x04 : 0) | (right ? 0x08 : 0)
                | (jump ? 0x10 : 0) | (shift ? 0x20 : 0) | (sprint ? 0x40 : 0));
    }
}
