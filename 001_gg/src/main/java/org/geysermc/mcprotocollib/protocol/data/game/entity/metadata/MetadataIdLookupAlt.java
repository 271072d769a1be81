/*
 * Exposes MetadataTypes.lookup, rather than get, as a fastutil Int2ObjectFunction from an int id
 * to its result.
 */
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata;

import it.unimi.dsi.fastutil.ints.Int2ObjectFunction;

public final class MetadataIdLookupAlt implements Int2ObjectFunction {
    @Override
    public final Object get(int id) {
        return MetadataTypes.lookup(id);
    }
}
