/*
 * Writes a boolean metadata value as one byte through Netty: 1 for true and 0 for false.
 */
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata;

import io.netty.buffer.ByteBuf;

public final class BooleanValueWriter implements BooleanMetadataType.BooleanWriter {

    @Override
    public void writePrimitive(ByteBuf buf, boolean value) {
        buf.writeBoolean(value);
    }
}
