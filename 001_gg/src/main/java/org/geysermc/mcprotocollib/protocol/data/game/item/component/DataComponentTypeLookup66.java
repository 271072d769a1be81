package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import it.unimi.dsi.fastutil.ints.Int2ObjectFunction;

// Int-keyed function that resolves values through a lambda in DataComponentTypes.
public final class DataComponentTypeLookup66 implements Int2ObjectFunction {
    public DataComponentTypeLookup66() {
    }

    @Override
    public final Object get(int i) {
        // Null or out-of-range handling, if any, happens inside DataComponentTypes, not here.
        return DataComponentTypes._lambda$static$119(i);
    }
}
