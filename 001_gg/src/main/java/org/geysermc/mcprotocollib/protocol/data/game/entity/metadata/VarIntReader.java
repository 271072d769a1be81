/*
 * Supplies an IntMetadataType.IntReader whose primitive read decodes a VarInt from a Netty ByteBuf
 * via MinecraftTypes.readVarInt. The boxed read and read_2 methods forward to shared helpers on
 * IntMetadataType$IntReader$_CC.
 */
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata;

import io.netty.buffer.ByteBuf;

import org.geysermc.mcprotocollib.protocol.codec.MinecraftTypes;

// Reads a metadata int value encoded as a VarInt.
public final class VarIntReader implements IntMetadataType.IntReader {
    @Override
    public Integer read(ByteBuf buf) {
        return IntMetadataType$IntReader$_CC.$default$read_2(this, buf);
    }

    @Override
    public Object read_2(ByteBuf buf) {
        return IntMetadataType$IntReader$_CC.$default$read(this, buf);
    }

    @Override
    public final int readPrimitive(ByteBuf buf) {
        return MinecraftTypes.readVarInt(buf);
    }
}
