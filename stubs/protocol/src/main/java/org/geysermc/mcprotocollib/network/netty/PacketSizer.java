// Stand-in: part of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.network.netty;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageCodec;
import io.netty.handler.codec.CorruptedFrameException;

import java.util.List;

import org.geysermc.mcprotocollib.protocol.codec.MinecraftTypes;

/** Splits the stream into frames, each led by its VarInt length (at most 3 bytes). */
final class PacketSizer extends ByteToMessageCodec<ByteBuf> {
    static final String NAME = "sizer";

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf frame, ByteBuf out) {
        MinecraftTypes.writeVarInt(out, frame.readableBytes());
        out.writeBytes(frame);
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        in.markReaderIndex();
        int length = 0;
        for (int i = 0; i < 3; i++) {
            if (!in.isReadable()) {
                in.resetReaderIndex();
                return;
            }
            byte b = in.readByte();
            length |= (b & 0x7F) << (7 * i);
            if (b >= 0) {
                if (in.readableBytes() < length) {
                    in.resetReaderIndex();
                    return;
                }
                out.add(in.readRetainedSlice(length));
                return;
            }
        }
        throw new CorruptedFrameException("length wider than 21 bits");
    }
}
