// Stand-in: part of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.network.netty;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageCodec;

import java.util.List;

import org.geysermc.mcprotocollib.network.crypt.PacketEncryption;

/** Ciphers every byte on the wire, below the frames. */
public final class PacketEncryptionCodec extends MessageToMessageCodec<ByteBuf, ByteBuf> {
    public static final String NAME = "encryption";

    private final PacketEncryption encryption;

    public PacketEncryptionCodec(PacketEncryption encryption) {
        this.encryption = encryption;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        out.add(Unpooled.wrappedBuffer(encryption.encrypt(ByteBufUtil.getBytes(in))));
        in.skipBytes(in.readableBytes());
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        out.add(Unpooled.wrappedBuffer(encryption.decrypt(ByteBufUtil.getBytes(in))));
        in.skipBytes(in.readableBytes());
    }
}
