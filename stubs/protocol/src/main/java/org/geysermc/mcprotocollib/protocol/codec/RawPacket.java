// Stand-in: part of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.codec;

import io.netty.buffer.ByteBuf;

/** A packet this replacement keeps as its undecoded body; it is written back unchanged. */
public class RawPacket implements MinecraftPacket {
    private final byte[] body;

    public RawPacket(ByteBuf in) {
        body = new byte[in.readableBytes()];
        in.readBytes(body);
    }

    @Override
    public void serialize(ByteBuf buf) {
        buf.writeBytes(body);
    }
}
