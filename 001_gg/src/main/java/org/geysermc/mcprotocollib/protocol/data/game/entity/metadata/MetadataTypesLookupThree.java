/*
 * Adapts a static MetadataTypes method to fastutil's Int2ObjectFunction, forwarding each int id
 * and returning the result unchanged.
 */
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata;

import it.unimi.dsi.fastutil.ints.Int2ObjectFunction;

public final class MetadataTypesLookupThree implements Int2ObjectFunction {
    @Override
    public final Object get(int id) {
        return MetadataTypes._lambda$static$27(id);
    }
}
