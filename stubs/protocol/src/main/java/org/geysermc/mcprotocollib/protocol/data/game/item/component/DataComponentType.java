// Stand-in: part of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.data.game.item.component;

/** An item component kind, known by its network id. */
public class DataComponentType<T> {
    private final int id;

    public DataComponentType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
