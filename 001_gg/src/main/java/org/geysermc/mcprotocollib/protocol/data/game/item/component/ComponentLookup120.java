package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import it.unimi.dsi.fastutil.ints.Int2ObjectFunction;

// Delegates the lookup to a static function in DataComponentTypes.
public final class ComponentLookup120 implements Int2ObjectFunction {
    /**
     * Primitive int overload from fastutil, so callers looking up by id avoid boxing.
     */
    @Override
    public final Object get(final int id) {
        return DataComponentTypes._lambda$static$43(id);
    }

}
