/*
 * Encodes IntMetadataType values as VarInts through MinecraftTypes, so small non-negative numbers
 * take fewer bytes and negative ones take five.
 */
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata;

import io.netty.buffer.ByteBuf;

import org.geysermc.mcprotocollib.protocol.codec.MinecraftTypes;

public final class IntMetadataWriterImpl implements IntMetadataType.IntWriter {
    @Override
    public final void writePrimitive(ByteBuf buf, int value) {
        MinecraftTypes.writeVarInt(buf, value);
    }
}
