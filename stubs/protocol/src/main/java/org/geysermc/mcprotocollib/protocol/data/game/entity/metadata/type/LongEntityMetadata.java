// Stand-in: part of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.type;

import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.EntityMetadata;
import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.LongMetadataType;

public class LongEntityMetadata extends EntityMetadata<Long, LongMetadataType> {
    private final long value;

    public LongEntityMetadata(int id, LongMetadataType type, long value) {
        super(id, type);
        this.value = value;
    }

    /**
     * The library class also has getPrimitiveValue, which this stub lacks.
     */
    @Override
    public Long getValue() {
        return value;
    }
}
