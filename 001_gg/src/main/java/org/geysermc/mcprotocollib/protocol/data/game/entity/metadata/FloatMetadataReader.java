/*
 * Reads a float metadata value from a Netty byte buffer by passing the buffer to a static
 * MetadataTypes method.
 */
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata;

import io.netty.buffer.ByteBuf;

public final class FloatMetadataReader implements FloatMetadataType.FloatReader {
    @Override
    public final float readPrimitive(final ByteBuf buf) {
        return MetadataTypes.$r8$lambda$fkMdPPHlxHfp647Zfe2aFNMnrJA(buf);
    }
}
