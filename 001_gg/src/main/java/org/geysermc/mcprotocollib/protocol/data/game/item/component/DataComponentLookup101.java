/*
 * Exposes a DataComponentTypes static method as a fastutil Int2ObjectFunction over int keys.
 */
package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import it.unimi.dsi.fastutil.ints.Int2ObjectFunction;

// Auto generated lookup class
public final class DataComponentLookup101 implements Int2ObjectFunction {
    @Override
    public final Object get(int key) {
        // The key is passed through unchecked and the result is returned unchanged.
        return DataComponentTypes._lambda$static$27(key);
    }
}
