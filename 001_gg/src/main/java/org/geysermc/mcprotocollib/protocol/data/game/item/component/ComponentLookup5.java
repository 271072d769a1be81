package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import it.unimi.dsi.fastutil.ints.Int2ObjectFunction;

// Resolves an id through the matching static lookup in DataComponentTypes.
public final class ComponentLookup5 implements Int2ObjectFunction {
    /**
     * Overriding the primitive get lets fastutil callers pass int ids without boxing.
     */
    @Override
    public final Object get(int key) {
        return DataComponentTypes.lambdaStatic5(key);
    }
}
