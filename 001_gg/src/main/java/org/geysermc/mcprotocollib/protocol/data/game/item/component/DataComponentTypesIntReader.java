/*
 * Reads int component values from a Netty ByteBuf by handing the buffer to
 * DataComponentTypes.$r8$lambda$sbPuTMy9L8lp_fmgN2vRstVL24k.
 */
package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import io.netty.buffer.ByteBuf;

public final class DataComponentTypesIntReader implements IntComponentType.IntReader {
    @Override
    public final int readPrimitive(ByteBuf byteBuf) {
        return DataComponentTypes.$r8$lambda$sbPuTMy9L8lp_fmgN2vRstVL24k(byteBuf);
    }

    @Override
    public Integer read(ByteBuf buf) {
        // Boxed Integer reads keep the IntReader default.
        return IntComponentType.IntReader.super.read(buf);
    }
}
