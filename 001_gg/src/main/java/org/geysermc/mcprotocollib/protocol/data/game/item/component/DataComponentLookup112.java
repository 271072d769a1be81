package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import it.unimi.dsi.fastutil.ints.Int2ObjectFunction;

// Looks up entries by id through DataComponentTypes.
public final class DataComponentLookup112 implements Int2ObjectFunction {

    @Override
    public Object get(final int id) {
        // Delegates to method 36, not 35 as DataComponentLookup110 does; keep each pairing.
        return DataComponentTypes._lambda$static$36(id);
    }
}
