package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import it.unimi.dsi.fastutil.ints.Int2ObjectFunction;

/**
* Int-keyed function that delegates every lookup to DataComponentTypes.
*/
public final class DataComponentTypesLookup91 implements Int2ObjectFunction {

    @Override
    public final Object get(int i) {
        // Passes the key unchanged to _lambda$static$19 and returns its result; nothing is cached,
        // so every call runs it.
        return DataComponentTypes._lambda$static$19(i);
    }

}
