/*
 * Exposes DataComponentTypes._lambda$static$47 as a fastutil Int2ObjectFunction, passing each int
 * key to it unchanged.
 */
package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import it.unimi.dsi.fastutil.ints.Int2ObjectFunction;

public final class DataComponentLookup47 implements Int2ObjectFunction {
    @Override
    public final Object get(final int key) {
        // Holds no state, so each call depends only on the key.
        return DataComponentTypes._lambda$static$47(key);
    }
}
