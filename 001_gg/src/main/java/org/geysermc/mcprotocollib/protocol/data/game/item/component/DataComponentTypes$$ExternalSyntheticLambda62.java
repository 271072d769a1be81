/*
 * Exposes a static DataComponentTypes method through fastutil's Int2ObjectFunction interface for
 * int-keyed callers.
 */
package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import it.unimi.dsi.fastutil.ints.Int2ObjectFunction;

public final class DataComponentTypes$$ExternalSyntheticLambda62 implements Int2ObjectFunction {
    @Override
    public final Object get(final int key) {
        // Holds no state, so each call depends only on the key given.
        return DataComponentTypes._lambda$static$115(key);
    }
}
