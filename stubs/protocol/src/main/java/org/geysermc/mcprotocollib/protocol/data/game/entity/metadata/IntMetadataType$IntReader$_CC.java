// Stand-in: part of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata;

import io.netty.buffer.ByteBuf;

/** Static forms of the {@link IntMetadataType.IntReader} defaults, as desugared code calls them. */
public final class IntMetadataType$IntReader$_CC {
    private IntMetadataType$IntReader$_CC() {
    }

    /** The generic read: whatever the reader's boxed read gives. */
    public static Object $default$read(IntMetadataType.IntReader reader, ByteBuf buf) {
        return reader.read(buf);
    }

    /** The boxed read: the reader's primitive value. */
    public static Integer $default$read_2(IntMetadataType.IntReader reader, ByteBuf buf) {
        return reader.readPrimitive(buf);
    }
}
