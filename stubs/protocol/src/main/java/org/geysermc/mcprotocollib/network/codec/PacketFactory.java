// Stand-in: replacement of the protocol library's packet reader type (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.network.codec;

import io.netty.buffer.ByteBuf;

/** Reads one packet body (the bytes after the id). */
public interface PacketFactory<T> {
    T construct(ByteBuf buf);
}
