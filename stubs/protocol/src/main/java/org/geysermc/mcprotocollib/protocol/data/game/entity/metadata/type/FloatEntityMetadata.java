// Stand-in: part of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.type;

import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.EntityMetadata;
import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.FloatMetadataType;

public class FloatEntityMetadata extends EntityMetadata<Float, FloatMetadataType> {
    private final float value;

    public FloatEntityMetadata(int id, FloatMetadataType type, float value) {
        super(id, type);
        this.value = value;
    }

    /**
     * The library class also has getPrimitiveValue, which this stub lacks.
     */
    @Override
    public Float getValue() {
        return value;
    }
}
