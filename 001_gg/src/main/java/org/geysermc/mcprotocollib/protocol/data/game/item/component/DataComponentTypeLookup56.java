/*
 * Adapts a static DataComponentTypes method into a fastutil Int2ObjectFunction that maps int keys.
 */
package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import it.unimi.dsi.fastutil.ints.Int2ObjectFunction;

@SuppressWarnings({"RedundantTypeArguments", "unchecked"})
public final class DataComponentTypeLookup56 implements Int2ObjectFunction {
    @Override
    public final Object get(int key) {
        return DataComponentTypes._lambda$static$56(key);
    }
}
