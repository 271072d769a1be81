/*
 * Adapts a static DataComponentTypes method to fastutil's Int2ObjectFunction, turning an int key
 * into an object.
 */
package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import it.unimi.dsi.fastutil.ints.Int2ObjectFunction;

public final class DataComponentTypes$$ExternalSyntheticLambda63 implements Int2ObjectFunction {
    @Override
    public final Object get(final int key) {
        // Forwards the key directly and returns the static method's result with no conversion.
        return DataComponentTypes._lambda$static$116(key);
    }
}
