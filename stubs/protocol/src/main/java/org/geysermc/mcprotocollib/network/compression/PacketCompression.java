// Stand-in: replacement of the protocol library's compression interface (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.network.compression;

import io.netty.buffer.ByteBuf;

import java.util.zip.DataFormatException;

public interface PacketCompression {
    /** Inflates all of {@code in} into {@code out}, which must then hold {@code len} more bytes. */
    void inflate(ByteBuf in, ByteBuf out, int len) throws DataFormatException;

    void deflate(ByteBuf in, ByteBuf out);

    void close();
}
