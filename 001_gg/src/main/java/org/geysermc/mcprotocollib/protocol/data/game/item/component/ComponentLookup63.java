package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import it.unimi.dsi.fastutil.ints.Int2ObjectFunction;

// Resolves an id through the matching static lookup in DataComponentTypes.
public final class ComponentLookup63 implements Int2ObjectFunction {
    @Override
    public final Object get(int key) {
        // Whatever lambdaStatic63 returns, including null, is handed back as is.
        return DataComponentTypes.lambdaStatic63(key);
    }
}
