package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import it.unimi.dsi.fastutil.ints.Int2ObjectFunction;

// Looks up entries by id through DataComponentTypes.
public final class DataComponentLookup113 implements Int2ObjectFunction {

    @Override
    public Object get(final int id) {
        // Delegates to method 37; the primitive get(int) keeps the id unboxed.
        return DataComponentTypes._lambda$static$37(id);
    }
}
