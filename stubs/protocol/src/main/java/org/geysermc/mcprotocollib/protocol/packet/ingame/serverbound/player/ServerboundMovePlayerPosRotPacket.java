// Stand-in: packet of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.packet.ingame.serverbound.player;

import io.netty.buffer.ByteBuf;

import org.geysermc.mcprotocollib.protocol.codec.MinecraftPacket;

public record ServerboundMovePlayerPosRotPacket(boolean onGround, boolean horizontalCollision, double x, double y, double z, float yRot, float xRot) implements MinecraftPacket {
    @Override
    public void serialize(ByteBuf buf) {
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(yRot);
        buf.writeFloat(xRot);
        buf.writeByte((onGround ? 0x01 : 0) | (horizontalCollision ? 0x02 : 0));
    }
}
