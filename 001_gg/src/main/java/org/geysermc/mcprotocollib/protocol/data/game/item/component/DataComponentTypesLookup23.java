/*
 * Wraps a static DataComponentTypes id lookup as a stateless Int2ObjectFunction, so it can be
 * passed wherever that interface is expected.
 */
package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import it.unimi.dsi.fastutil.ints.Int2ObjectFunction;

// Delegates id lookups to DataComponentTypes
public final class DataComponentTypesLookup23 implements Int2ObjectFunction {

    @Override
    public final Object get(final int id) {
        // Forwards the id as given and returns its result directly.
        return DataComponentTypes._lambda$static$23(id);
    }
}
