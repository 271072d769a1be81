/*
 * Supplies the factory that BooleanMetadataType calls to wrap an entry id, its type and a boolean
 * value into a BooleanEntityMetadata.
 */
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata;

import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.type.BooleanEntityMetadata;

public final class BooleanEntityFactory implements BooleanMetadataType.BooleanEntityMetadataFactory {

    @Override
    public BooleanEntityMetadata createPrimitive(int id, BooleanMetadataType type, boolean value) {
        return new BooleanEntityMetadata(id, type, value);
    }
}
