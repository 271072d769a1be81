/*
 * Exposes a DataComponentTypes static method as a fastutil Int2ObjectFunction over int keys.
 */
package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import it.unimi.dsi.fastutil.ints.Int2ObjectFunction;

// Auto generated lookup class
public final class DataComponentLookup102 implements Int2ObjectFunction {
    @Override
    public final Object get(int key) {
        // Forwards to _lambda$static$28 with the key unchecked and returns its result unchanged.
        return DataComponentTypes._lambda$static$28(key);
    }
}
