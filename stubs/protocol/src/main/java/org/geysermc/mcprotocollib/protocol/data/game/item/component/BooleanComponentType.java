// Stand-in: part of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import io.netty.buffer.ByteBuf;

import org.geysermc.mcprotocollib.protocol.data.game.item.component.type.BooleanDataComponent;

/** A component kind whose value is a plain boolean. */
public class BooleanComponentType extends DataComponentType<Boolean> {
    /**
     * Takes only the id, where the library constructor also takes a key, reader, writer and
     * factory.
     */
    public BooleanComponentType(int id) {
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

    public interface BooleanDataComponentFactory {
        BooleanDataComponent createPrimitive(BooleanComponentType type, Boolean value);

        default DataComponent<?, ?> create(DataComponentType<?> type, Boolean value) {
            return createPrimitive((BooleanComponentType) type, value);
        }
    }
}
