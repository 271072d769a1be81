/*
 * Wraps one static DataComponentTypes method as a fastutil Int2ObjectFunction, so it can serve as
 * an int-keyed lookup.
 */
package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import it.unimi.dsi.fastutil.ints.Int2ObjectFunction;

public final class DataComponentTypes$$ExternalSyntheticLambda61 implements Int2ObjectFunction {
    @Override
    public final Object get(final int key) {
        // Passes the key on unchanged and returns that method's result as is.
        return DataComponentTypes._lambda$static$114(key);
    }
}
