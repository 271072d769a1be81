/*
 * Serves as an IntComponentType.IntWriter whose writePrimitive passes the Netty buffer and int
 * value unchanged to a static DataComponentTypes method.
 */
package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import io.netty.buffer.ByteBuf;

public final class DataComponentIntWriter implements IntComponentType.IntWriter {
    @Override
    public final void writePrimitive(final ByteBuf buf, final int value) {
        DataComponentTypes.$r8$lambda$_QWW_0EuRYkUDOC05sNGFvrgE_I(buf, value);
    }
}
