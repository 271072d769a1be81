/*
 * Writes a float metadata value as four big-endian IEEE 754 bytes through Netty's writeFloat.
 */
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata;

import io.netty.buffer.ByteBuf;

public final class FloatValueWriter implements FloatMetadataType.FloatWriter {

    @Override
    public void writePrimitive(ByteBuf buf, float value) {
        buf.writeFloat(value);
    }
}
