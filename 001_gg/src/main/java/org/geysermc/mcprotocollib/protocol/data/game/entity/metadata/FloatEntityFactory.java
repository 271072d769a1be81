/*
 * Supplies the factory that FloatMetadataType calls to wrap an entry id, its type and a float
 * value into a FloatEntityMetadata.
 */
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata;

import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.type.FloatEntityMetadata;

public final class FloatEntityFactory implements FloatMetadataType.FloatEntityMetadataFactory {

    @Override
    public FloatEntityMetadata createPrimitive(int id, FloatMetadataType type, float value) {
        return new FloatEntityMetadata(id, type, value);
    }
}
