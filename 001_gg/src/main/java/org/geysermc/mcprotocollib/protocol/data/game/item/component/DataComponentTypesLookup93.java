package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import it.unimi.dsi.fastutil.ints.Int2ObjectFunction;

/**
* Int-keyed function that delegates every lookup to DataComponentTypes.
*/
public final class DataComponentTypesLookup93 implements Int2ObjectFunction {

    @Override
    public final Object get(int i) {
        // Forwards the key straight to _lambda$static$20; no range check here, so any int reaches
        // it.
        return DataComponentTypes._lambda$static$20(i);
    }

}
