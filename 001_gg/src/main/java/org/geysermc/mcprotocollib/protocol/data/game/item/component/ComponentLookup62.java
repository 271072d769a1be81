package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import it.unimi.dsi.fastutil.ints.Int2ObjectFunction;

// Resolves an id through the matching static lookup in DataComponentTypes.
public final class ComponentLookup62 implements Int2ObjectFunction {
    @Override
    public final Object get(int key) {
        // The id passes through unchanged; this class adds no range checking.
        return DataComponentTypes.lambdaStatic62(key);
    }
}
