package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import it.unimi.dsi.fastutil.ints.Int2ObjectFunction;

/**
* Int-keyed function that delegates every lookup to DataComponentTypes.
*/
public final class DataComponentTypesLookup92 implements Int2ObjectFunction {

    @Override
    public final Object get(int i) {
        // Same shape as the other lookups, but this one is bound to _lambda$static$1; keep each
        // target distinct.
        return DataComponentTypes._lambda$static$1(i);
    }

}
