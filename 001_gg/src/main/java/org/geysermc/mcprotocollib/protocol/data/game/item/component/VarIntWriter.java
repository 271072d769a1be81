/*
 * Writes int component values as Minecraft VarInts through MinecraftTypes.writeVarInt.
 */
package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import io.netty.buffer.ByteBuf;

import org.geysermc.mcprotocollib.protocol.codec.MinecraftTypes;

public final class VarIntWriter implements IntComponentType.IntWriter {
    @Override
    public final void writePrimitive(ByteBuf byteBuf, int value) {
        // The encoded length varies with the value: small non-negative numbers take one byte, and
        // negative numbers take five.
        MinecraftTypes.writeVarInt(byteBuf, value);
    }

    @Override
    public void write(ByteBuf buf, Integer value) {
        IntComponentType.IntWriter.super.write(buf, value);
    }
}
