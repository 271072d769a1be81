package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import it.unimi.dsi.fastutil.ints.Int2ObjectFunction;

// Looks up entries by id through DataComponentTypes.
public final class DataComponentLookup110 implements Int2ObjectFunction {

    @Override
    public Object get(final int id) {
        // The id is passed on unchecked; DataComponentTypes alone decides the result.
        return DataComponentTypes._lambda$static$35(id);
    }
}
