/*
 * Acts as a fastutil int-to-object function that returns whatever MetadataTypes._lambda$static$12
 * gives for the key.
 */
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata;

import it.unimi.dsi.fastutil.ints.Int2ObjectFunction;

public final class IntMetadataTypeLookup2 implements Int2ObjectFunction {
    @Override
    public final Object get(final int key) {
        return MetadataTypes._lambda$static$12(key);
    }
}
