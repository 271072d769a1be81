package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import it.unimi.dsi.fastutil.ints.Int2ObjectFunction;

// Int-keyed function that resolves values through a lambda in DataComponentTypes.
public final class DataComponentTypeLookup65 implements Int2ObjectFunction {
    public DataComponentTypeLookup65() {
    }

    @Override
    public final Object get(int i) {
        // Holds no state, so any key's result comes solely from the DataComponentTypes method.
        return DataComponentTypes._lambda$static$118(i);
    }
}
