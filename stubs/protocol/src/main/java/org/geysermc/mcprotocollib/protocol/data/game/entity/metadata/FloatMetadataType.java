// Stand-in: part of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata;

import io.netty.buffer.ByteBuf;

import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.type.FloatEntityMetadata;

/** A metadata kind whose value is a plain float. */
public class FloatMetadataType extends MetadataType<Float> {
    public FloatMetadataType(int id) {
        super(id);
    }

    public interface FloatReader {
        float readPrimitive(ByteBuf buf);

        default Float read(ByteBuf buf) {
            return readPrimitive(buf);
        }
    }

    public interface FloatWriter {
        void writePrimitive(ByteBuf buf, float value);

        default void write(ByteBuf buf, Float value) {
            writePrimitive(buf, value);
        }
    }

    public interface FloatEntityMetadataFactory {
        FloatEntityMetadata createPrimitive(int id, FloatMetadataType type, float value);
    }
}
