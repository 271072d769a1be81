// Stand-in: part of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata;

import io.netty.buffer.ByteBuf;

import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.type.LongEntityMetadata;

/** A metadata kind whose value is a plain long. */
public class LongMetadataType extends MetadataType<Long> {
    public LongMetadataType(int id) {
        super(id);
    }

    public interface LongReader {
        long readPrimitive(ByteBuf buf);

        default Long read(ByteBuf buf) {
            return readPrimitive(buf);
        }
    }

    public interface LongWriter {
        void writePrimitive(ByteBuf buf, long value);

        default void write(ByteBuf buf, Long value) {
            writePrimitive(buf, value);
        }
    }

    public interface LongEntityMetadataFactory {
        LongEntityMetadata createPrimitive(int id, LongMetadataType type, long value);
    }
}
