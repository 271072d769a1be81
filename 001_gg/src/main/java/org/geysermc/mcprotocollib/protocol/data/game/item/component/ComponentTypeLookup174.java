/*
 * Adapts DataComponentTypes.resolveComponent98 to fastutil's raw Int2ObjectFunction, so get(int)
 * returns whatever that method yields for the key.
 */
package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import it.unimi.dsi.fastutil.ints.Int2ObjectFunction;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class ComponentTypeLookup174 implements Int2ObjectFunction {
    @Override
    public final Object get(int key) {
        return DataComponentTypes.resolveComponent98(key);
    }
}
