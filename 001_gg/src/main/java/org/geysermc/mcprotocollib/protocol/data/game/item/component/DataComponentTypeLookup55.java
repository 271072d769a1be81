/*
 * Exposes one static DataComponentTypes method through fastutil's Int2ObjectFunction interface,
 * keyed by int.
 */
package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import it.unimi.dsi.fastutil.ints.Int2ObjectFunction;

@SuppressWarnings({"RedundantTypeArguments", "unchecked"})
public final class DataComponentTypeLookup55 implements Int2ObjectFunction {
    @Override
    public final Object get(int key) {
        return DataComponentTypes._lambda$static$55(key);
    }
}
