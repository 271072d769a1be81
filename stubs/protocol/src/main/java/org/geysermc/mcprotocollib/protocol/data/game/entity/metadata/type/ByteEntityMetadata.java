// Stand-in: part of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.type;

import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.EntityMetadata;
import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.ByteMetadataType;

public class ByteEntityMetadata extends EntityMetadata<Byte, ByteMetadataType> {
    private final byte value;

    public ByteEntityMetadata(int id, ByteMetadataType type, byte value) {
        super(id, type);
        this.value = value;
    }

    /**
     * The library class also has getPrimitiveValue, which this stub lacks.
     */
    @Override
    public Byte getValue() {
        return value;
    }
}
