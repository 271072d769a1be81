/*
 * Supplies the factory that LongMetadataType calls to wrap an entry id, its type and a long value
 * into a LongEntityMetadata.
 */
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata;

import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.type.LongEntityMetadata;

public final class LongEntityFactory implements LongMetadataType.LongEntityMetadataFactory {

    @Override
    public LongEntityMetadata createPrimitive(int id, LongMetadataType type, long value) {
        return new LongEntityMetadata(id, type, value);
    }
}
