// Stand-in: part of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata;

import io.netty.buffer.ByteBuf;

import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.type.ByteEntityMetadata;

/** A metadata kind whose value is a plain byte. */
public class ByteMetadataType extends MetadataType<Byte> {
    public ByteMetadataType(int id) {
        super(id);
    }

    public interface ByteReader {
        byte readPrimitive(ByteBuf buf);

        default Byte read(ByteBuf buf) {
            return readPrimitive(buf);
        }
    }

    public interface ByteWriter {
        void writePrimitive(ByteBuf buf, byte value);

        default void write(ByteBuf buf, Byte value) {
            writePrimitive(buf, value);
        }
    }

    public interface ByteEntityMetadataFactory {
        ByteEntityMetadata createPrimitive(int id, ByteMetadataType type, byte value);
    }
}
