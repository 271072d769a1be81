/*
 * Wraps the static DataComponentTypes.componentValue13 lookup as a fastutil Int2ObjectFunction,
 * passing each int key through unchanged and returning its result.
 */
package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import it.unimi.dsi.fastutil.ints.Int2ObjectFunction;

public final class ComponentValueFunction13 implements Int2ObjectFunction<Object> {

    @Override
    public Object get(int key) {
        return DataComponentTypes.componentValue13(key);
    }
}
