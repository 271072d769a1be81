// Stand-in: part of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.data.game.item.component;

/** A component value of an item stack, with its kind. */
public abstract class DataComponent<V, T extends DataComponentType<V>> {
    private final T type;

    protected DataComponent(T type) {
        this.type = type;
    }

    public T getType() {
        return type;
    }

    public abstract V getValue();
}
