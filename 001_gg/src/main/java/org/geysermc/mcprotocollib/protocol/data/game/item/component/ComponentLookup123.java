package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import it.unimi.dsi.fastutil.ints.Int2ObjectFunction;

// Delegates the lookup to a static function in DataComponentTypes.
public final class ComponentLookup123 implements Int2ObjectFunction {
    /**
     * Implements fastutil's int-keyed get, so id lookups skip Integer boxing.
     */
    @Override
    public final Object get(final int id) {
        return DataComponentTypes._lambda$static$45(id);
    }

}
