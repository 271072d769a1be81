// Stand-in: part of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.type;

import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.EntityMetadata;
import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.IntMetadataType;

public class IntEntityMetadata extends EntityMetadata<Integer, IntMetadataType> {
    private final int value;

    public IntEntityMetadata(int id, IntMetadataType type, int value) {
        super(id, type);
        this.value = value;
    }

    /**
     * The library class also has getPrimitiveValue, which this stub lacks.
     */
    @Override
    public Integer getValue() {
        return value;
    }
}
