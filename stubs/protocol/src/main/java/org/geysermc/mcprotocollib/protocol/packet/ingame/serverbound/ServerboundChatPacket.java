// Stand-in: packet of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.packet.ingame.serverbound;

import io.netty.buffer.ByteBuf;

import java.util.Arrays;
import java.util.BitSet;

import org.geysermc.mcprotocollib.protocol.codec.MinecraftPacket;
import org.geysermc.mcprotocollib.protocol.codec.MinecraftTypes;

/** A chat line; the signature (256 bytes) may be null for unsigned chat. The acknowledgements are 20 bits. */
public record ServerboundChatPacket(String message, long timeStamp, long salt, byte[] signature, int offset, BitSet acknowledgedMessages, int checksum) implements MinecraftPacket {
    @Override
    public void serialize(ByteBuf buf) {
        MinecraftTypes.writeString(buf, message);
        buf.writeLong(timeStamp);
        buf.writeLong(salt);
        buf.writeBoolean(signature != null);
        if (signature != null) buf.writeBytes(signature);
        MinecraftTypes.writeVarInt(buf, offset);
        buf.writeBytes(Arrays.copyOf(acknowledgedMessages.toByteArray(), 3));
        buf.writeByte(checksum);
    }
}
