package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import it.unimi.dsi.fastutil.ints.Int2ObjectFunction;

// Delegates id lookups to a static function in DataComponentTypes.
public final class DataComponentTypeLookup105 implements Int2ObjectFunction {
    @Override
    public final Object get(int i) {
        // Every int id, negatives included, reaches the target unchanged; this class checks no
        // range.
        return DataComponentTypes._lambda$static$30(i);
    }
}
