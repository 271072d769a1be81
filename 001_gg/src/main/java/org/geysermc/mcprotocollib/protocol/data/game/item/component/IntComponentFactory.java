/*
 * Builds IntDataComponent objects by pairing an IntComponentType with its Integer value.
 */
package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import org.geysermc.mcprotocollib.protocol.data.game.item.component.type.IntDataComponent;

public final class IntComponentFactory implements IntComponentType.IntDataComponentFactory {
    @Override
    public final IntDataComponent createPrimitive(IntComponentType type, Integer value) {
        return new IntDataComponent(type, value);
    }

    @Override
    public DataComponent create(DataComponentType type, Integer value) {
        // The generic DataComponentType overload is left to the interface default; createPrimitive
        // is the only creation logic in this class.
        return IntComponentType.IntDataComponentFactory.super.create(type, value);
    }
}
