/*
 * Maps an int key to an object by forwarding it unchanged to MetadataTypes._lambda$static$15.
 */
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata;

import it.unimi.dsi.fastutil.ints.Int2ObjectFunction;

public final class IntMetadataTypeLookup implements Int2ObjectFunction {
    @Override
    public final Object get(final int key) {
        return MetadataTypes._lambda$static$15(key);
    }
}
