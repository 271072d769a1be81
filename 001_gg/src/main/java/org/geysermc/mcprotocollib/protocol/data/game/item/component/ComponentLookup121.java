package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import it.unimi.dsi.fastutil.ints.Int2ObjectFunction;

// Delegates the lookup to a static function in DataComponentTypes.
public final class ComponentLookup121 implements Int2ObjectFunction {
    @Override
    public final Object get(final int id) {
        // The result passes through unchanged; no range or null check happens here.
        return DataComponentTypes._lambda$static$44(id);
    }

}
