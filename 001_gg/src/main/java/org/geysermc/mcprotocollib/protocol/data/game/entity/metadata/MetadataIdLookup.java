/*
 * Exposes MetadataTypes.get as a fastutil Int2ObjectFunction, mapping an int id to whatever that
 * method returns.
 */
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata;

import it.unimi.dsi.fastutil.ints.Int2ObjectFunction;

public final class MetadataIdLookup implements Int2ObjectFunction {
    @Override
    public final Object get(int id) {
        return MetadataTypes.get(id);
    }
}
