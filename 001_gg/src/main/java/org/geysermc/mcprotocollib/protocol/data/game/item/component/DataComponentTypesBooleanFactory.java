/*
 * Builds BooleanDataComponent objects for a BooleanComponentType, pairing the given type with the
 * given value.
 */
package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import org.geysermc.mcprotocollib.protocol.data.game.item.component.type.BooleanDataComponent;

public final class DataComponentTypesBooleanFactory implements BooleanComponentType.BooleanDataComponentFactory {
    @Override
    public final BooleanDataComponent createPrimitive(BooleanComponentType booleanComponentType, Boolean value) {
        // A new component is built on each call, pairing the exact type and value passed in.
        return new BooleanDataComponent(booleanComponentType, value);
    }

    @Override
    public DataComponent create(DataComponentType type, Boolean value) {
        // Restates the BooleanDataComponentFactory default unchanged, so general callers follow
        // that interface's own path.
        return BooleanComponentType.BooleanDataComponentFactory.super.create(type, value);
    }
}
