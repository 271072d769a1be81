/*
 * Reads int component values stored as Minecraft VarInts, decoding each one with
 * MinecraftTypes.readVarInt.
 */
package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import io.netty.buffer.ByteBuf;

import org.geysermc.mcprotocollib.protocol.codec.MinecraftTypes;

public final class VarIntReader implements IntComponentType.IntReader {
    @Override
    public final int readPrimitive(ByteBuf byteBuf) {
        return MinecraftTypes.readVarInt(byteBuf);
    }

    @Override
    public Integer read(ByteBuf buf) {
        // Boxed Integer reads keep the IntReader default.
        return IntComponentType.IntReader.super.read(buf);
    }
}
