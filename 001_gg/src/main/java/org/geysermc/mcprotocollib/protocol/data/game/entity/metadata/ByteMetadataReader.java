/*
 * Reads one byte value for ByteMetadataType from a Netty buffer by delegating to
 * MetadataTypes.readSignedByte.
 */
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata;

import io.netty.buffer.ByteBuf;

public final class ByteMetadataReader implements ByteMetadataType.ByteReader {
    @Override
    public final byte readPrimitive(ByteBuf buf) {
        return MetadataTypes.readSignedByte(buf);
    }
}
