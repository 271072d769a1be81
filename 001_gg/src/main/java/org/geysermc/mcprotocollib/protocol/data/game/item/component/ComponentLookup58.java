/*
 * Gives fastutil callers an int-keyed lookup by passing each key unchanged to
 * DataComponentTypes._lambda$static$111 and returning its result.
 */
package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import it.unimi.dsi.fastutil.ints.Int2ObjectFunction;

public final class ComponentLookup58 implements Int2ObjectFunction<Object> {
    @Override
    public final Object get(final int key) {
        return DataComponentTypes._lambda$static$111(key);
    }
}
