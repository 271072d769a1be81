// Stand-in: part of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.data.game.item.component.type;

import org.geysermc.mcprotocollib.protocol.data.game.item.component.DataComponent;
import org.geysermc.mcprotocollib.protocol.data.game.item.component.IntComponentType;

public class IntDataComponent extends DataComponent<Integer, IntComponentType> {
    private final int value;

    public IntDataComponent(IntComponentType type, int value) {
        super(type);
        this.value = value;
    }

    @Override
    public Integer getValue() {
        return value;
    }
}
