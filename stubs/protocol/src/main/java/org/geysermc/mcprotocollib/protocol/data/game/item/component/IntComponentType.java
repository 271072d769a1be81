// Stand-in: part of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import io.netty.buffer.ByteBuf;

import org.geysermc.mcprotocollib.protocol.data.game.item.component.type.IntDataComponent;

/** A component kind whose value is a plain int. */
public class IntComponentType extends DataComponentType<Integer> {
    /**
     * Takes only the id, where the library constructor also takes a key, reader, writer and
     * factory.
     */
    public IntComponentType(int id) {
        super(id);
    }

    public interface IntReader {
        int readPrimitive(ByteBuf buf);

        default Integer read(ByteBuf buf) {
            return readPrimitive(buf);
        }
    }

    public interface IntWriter {
        void writePrimitive(ByteBuf buf, int value);

        default void write(ByteBuf buf, Integer value) {
            writePrimitive(buf, value);
        }
    }

    public interface IntDataComponentFactory {
        IntDataComponent createPrimitive(IntComponentType type, Integer value);

        default DataComponent<?, ?> create(DataComponentType<?> type, Integer value) {
            return createPrimitive((IntComponentType) type, value);
        }
    }
}
