/*
 * Writes one byte value for ByteMetadataType into a Netty buffer through
 * MetadataTypes.writeSignedByte.
 */
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata;

import io.netty.buffer.ByteBuf;

public final class ByteMetadataWriter implements ByteMetadataType.ByteWriter {
    @Override
    public final void writePrimitive(ByteBuf buf, byte value) {
        MetadataTypes.writeSignedByte(buf, value);
    }
}
