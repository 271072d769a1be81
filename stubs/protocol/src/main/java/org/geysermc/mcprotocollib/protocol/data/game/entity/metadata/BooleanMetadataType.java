// Stand-in: part of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata;

import io.netty.buffer.ByteBuf;

import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.type.BooleanEntityMetadata;

/** A metadata kind whose value is a plain boolean. */
public class BooleanMetadataType extends MetadataType<Boolean> {
    public BooleanMetadataType(int id) {
        super(id);
    }

    public interface BooleanReader {
        boolean readPrimitive(ByteBuf buf);

        default Boolean read(ByteBuf buf) {
            return readPrimitive(buf);
        }
    }

    public interface BooleanWriter {
        void writePrimitive(ByteBuf buf, boolean value);

        default void write(ByteBuf buf, Boolean value) {
            writePrimitive(buf, value);
        }
    }

    public interface BooleanEntityMetadataFactory {
        BooleanEntityMetadata createPrimitive(int id, BooleanMetadataType type, boolean value);
    }
}
