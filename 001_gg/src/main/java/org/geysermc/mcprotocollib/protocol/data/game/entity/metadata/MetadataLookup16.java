package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata;

import it.unimi.dsi.fastutil.ints.Int2ObjectFunction;

// Resolves an int id through the lookup defined in MetadataTypes.
public final class MetadataLookup16 implements Int2ObjectFunction<Object> {

    @Override
    public Object get(int key) {
        // The result and the handling of unknown keys come entirely from MetadataTypes.
        return MetadataTypes._lambda$static$16(key);
    }
}
