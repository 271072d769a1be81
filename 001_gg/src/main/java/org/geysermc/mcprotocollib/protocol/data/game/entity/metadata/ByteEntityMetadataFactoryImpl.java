/*
 * Supplies the factory that ByteMetadataType uses to wrap a decoded byte, together with its id and
 * type, in a ByteEntityMetadata.
 */
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata;

import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.type.ByteEntityMetadata;

public final class ByteEntityMetadataFactoryImpl implements ByteMetadataType.ByteEntityMetadataFactory {
    @Override
    public final ByteEntityMetadata createPrimitive(int id, ByteMetadataType type, byte value) {
        return new ByteEntityMetadata(id, type, value);
    }
}
