/*
 * Writes a long metadata value with the VarLong encoder in MinecraftTypes, so that LongValueReader
 * can decode it with readVarLong.
 */
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata;

import io.netty.buffer.ByteBuf;

import org.geysermc.mcprotocollib.protocol.codec.MinecraftTypes;

public final class LongValueWriter implements LongMetadataType.LongWriter {

    @Override
    public void writePrimitive(ByteBuf buf, long value) {
        MinecraftTypes.writeVarLong(buf, value);
    }
}
