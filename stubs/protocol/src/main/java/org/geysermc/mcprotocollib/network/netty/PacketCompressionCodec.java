// Stand-in: part of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.network.netty;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.MessageToMessageCodec;

import java.util.List;

import org.geysermc.mcprotocollib.network.compression.CompressionConfig;
import org.geysermc.mcprotocollib.protocol.codec.MinecraftTypes;

/** Compressed frames: a VarInt data length (0 = sent as is), then the body, deflated when long enough. */
public final class PacketCompressionCodec extends MessageToMessageCodec<ByteBuf, ByteBuf> {
    public static final String NAME = "compression";
    /** The largest body a compressed frame may announce. */
    private static final int MAX_LENGTH = 8 * 1024 * 1024;

    private final CompressionConfig config;

    public PacketCompressionCodec(CompressionConfig config) {
        this.config = config;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf body, List<Object> out) {
        ByteBuf frame = ctx.alloc().buffer();
        int length = body.readableBytes();
        if (length < config.threshold()) {
            MinecraftTypes.writeVarInt(frame, 0);
            frame.writeBytes(body);
        } else {
            MinecraftTypes.writeVarInt(frame, length);
            config.compression().deflate(body, frame);
        }
        out.add(frame);
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf frame, List<Object> out) throws Exception {
        int length = MinecraftTypes.readVarInt(frame);
        if (length == 0) {
            out.add(frame.retain());
            return;
        }
        if (config.validateDecompression() && (length < config.threshold() || length > MAX_LENGTH)) {
            throw new DecoderException("Badly compressed packet: size " + length);
        }
        ByteBuf body = ctx.alloc().buffer(length);
        try {
            config.compression().inflate(frame, body, length);
            out.add(body);
        } catch (Exception problem) {
            body.release();
            throw problem;
        }
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) {
        config.compression().close();
    }
}
