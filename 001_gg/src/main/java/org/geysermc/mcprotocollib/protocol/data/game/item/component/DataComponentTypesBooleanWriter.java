/*
 * Writes boolean component values to a Netty ByteBuf by handing the unboxed value and the buffer
 * to DataComponentTypes.$r8$lambda$KAjC1TcJ46z3LwYztdwEe5GeEmw.
 */
package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import io.netty.buffer.ByteBuf;

public final class DataComponentTypesBooleanWriter implements BooleanComponentType.BooleanWriter {
    @Override
    public final void writePrimitive(ByteBuf byteBuf, boolean value) {
        DataComponentTypes.$r8$lambda$KAjC1TcJ46z3LwYztdwEe5GeEmw(byteBuf, value);
    }

    @Override
    public void write(ByteBuf buf, Boolean value) {
        // Boxed Boolean writes keep the BooleanWriter default.
        BooleanComponentType.BooleanWriter.super.write(buf, value);
    }
}
