// Stand-in: part of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.type;

import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.EntityMetadata;
import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.BooleanMetadataType;

public class BooleanEntityMetadata extends EntityMetadata<Boolean, BooleanMetadataType> {
    private final boolean value;

    public BooleanEntityMetadata(int id, BooleanMetadataType type, boolean value) {
        super(id, type);
        this.value = value;
    }

    /**
     * The library class also has getPrimitiveValue, which this stub lacks.
     */
    @Override
    public Boolean getValue() {
        return value;
    }
}
