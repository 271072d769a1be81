/*
 * Adapts a static DataComponentTypes method to fastutil's Int2ObjectFunction, holding no state of
 * its own.
 */
package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import it.unimi.dsi.fastutil.ints.Int2ObjectFunction;

// Delegates id lookups to DataComponentTypes
public final class DataComponentTypesLookup21 implements Int2ObjectFunction {

    @Override
    public final Object get(final int id) {
        // The id goes through unchecked and the result comes back unchanged.
        return DataComponentTypes._lambda$static$21(id);
    }
}
