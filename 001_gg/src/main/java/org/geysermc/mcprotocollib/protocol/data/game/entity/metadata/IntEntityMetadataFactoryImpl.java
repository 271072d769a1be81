/*
 * Supplies the factory that IntMetadataType uses to wrap an int value, together with its id and
 * type, in an IntEntityMetadata.
 */
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata;

import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.type.IntEntityMetadata;

public final class IntEntityMetadataFactoryImpl implements IntMetadataType.IntEntityMetadataFactory {
    @Override
    public final IntEntityMetadata createPrimitive(int id, IntMetadataType type, int value) {
        return new IntEntityMetadata(id, type, value);
    }
}
