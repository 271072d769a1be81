/*
 * Wraps a static DataComponentTypes method as a fastutil Int2ObjectFunction keyed by int.
 */
package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import it.unimi.dsi.fastutil.ints.Int2ObjectFunction;

@SuppressWarnings({"RedundantTypeArguments", "unchecked"})
public final class DataComponentTypeLookup54 implements Int2ObjectFunction {
    @Override
    public final Object get(int key) {
        return DataComponentTypes._lambda$static$54(key);
    }
}
