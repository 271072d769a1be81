/*
 * Reads a boolean metadata value as one byte through Netty, where any nonzero byte gives true.
 */
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata;

import io.netty.buffer.ByteBuf;

public final class BooleanValueReader implements BooleanMetadataType.BooleanReader {

    @Override
    public boolean readPrimitive(ByteBuf buf) {
        return buf.readBoolean();
    }
}
