package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import it.unimi.dsi.fastutil.ints.Int2ObjectFunction;

// Int-keyed function that resolves values through a lambda in DataComponentTypes.
public final class DataComponentTypeLookup64 implements Int2ObjectFunction {
    public DataComponentTypeLookup64() {
    }

    @Override
    public final Object get(int i) {
        // No caching or range check here; every key goes straight to DataComponentTypes unchanged.
        return DataComponentTypes._lambda$static$117(i);
    }
}
