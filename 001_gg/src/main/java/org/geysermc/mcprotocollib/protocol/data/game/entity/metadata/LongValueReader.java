/*
 * Reads a long metadata value with the VarLong decoder in MinecraftTypes, the counterpart of
 * LongValueWriter's encoding.
 */
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata;

import io.netty.buffer.ByteBuf;

import org.geysermc.mcprotocollib.protocol.codec.MinecraftTypes;

public final class LongValueReader implements LongMetadataType.LongReader {

    @Override
    public long readPrimitive(ByteBuf buf) {
        return MinecraftTypes.readVarLong(buf);
    }
}
