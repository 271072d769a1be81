// Stand-in: part of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.data.game.item.component.type;

import org.geysermc.mcprotocollib.protocol.data.game.item.component.DataComponent;
import org.geysermc.mcprotocollib.protocol.data.game.item.component.BooleanComponentType;

public class BooleanDataComponent extends DataComponent<Boolean, BooleanComponentType> {
    private final boolean value;

    public BooleanDataComponent(BooleanComponentType type, boolean value) {
        super(type);
        this.value = value;
    }

    @Override
    public Boolean getValue() {
        return value;
    }
}
