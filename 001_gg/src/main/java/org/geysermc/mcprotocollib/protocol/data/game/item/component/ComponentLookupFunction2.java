/*
 * Adapts DataComponentTypes._lambda$static$110 to fastutil's Int2ObjectFunction, passing each int
 * id straight through to it.
 */
package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import it.unimi.dsi.fastutil.ints.Int2ObjectFunction;

public final class ComponentLookupFunction2 implements Int2ObjectFunction {
    @Override
    public final Object get(int id) {
        return DataComponentTypes._lambda$static$110(id);
    }
}
