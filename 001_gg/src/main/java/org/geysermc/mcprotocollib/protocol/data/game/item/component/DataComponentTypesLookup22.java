/*
 * Lets callers resolve an integer id through Int2ObjectFunction by forwarding it to a static
 * DataComponentTypes method.
 */
package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import it.unimi.dsi.fastutil.ints.Int2ObjectFunction;

// Delegates id lookups to DataComponentTypes
public final class DataComponentTypesLookup22 implements Int2ObjectFunction {

    @Override
    public final Object get(final int id) {
        // No range check here; any id handling happens in DataComponentTypes.
        return DataComponentTypes._lambda$static$22(id);
    }
}
