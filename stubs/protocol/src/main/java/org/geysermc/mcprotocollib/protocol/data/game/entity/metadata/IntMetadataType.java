// Stand-in: part of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata;

import io.netty.buffer.ByteBuf;

import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.type.IntEntityMetadata;

/** A metadata kind whose value is a plain int. */
public class IntMetadataType extends MetadataType<Integer> {
    public IntMetadataType(int id) {
        super(id);
    }

    public interface IntReader {
        int readPrimitive(ByteBuf buf);

        default Integer read(ByteBuf buf) {
            return readPrimitive(buf);
        }

        /** The generic form of {@link #read}. */
        default Object read_2(ByteBuf buf) {
            return read(buf);
        }
    }

    public interface IntWriter {
        void writePrimitive(ByteBuf buf, int value);

        default void write(ByteBuf buf, Integer value) {
            writePrimitive(buf, value);
        }
    }

    public interface IntEntityMetadataFactory {
        IntEntityMetadata createPrimitive(int id, IntMetadataType type, int value);
    }
}
