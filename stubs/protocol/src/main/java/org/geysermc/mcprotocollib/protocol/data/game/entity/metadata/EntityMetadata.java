// Stand-in: part of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata;

/** One metadata entry of an entity: its index, kind and value. */
public abstract class EntityMetadata<V, T extends MetadataType<V>> {
    private final int id;
    private final T type;

    protected EntityMetadata(int id, T type) {
        this.id = id;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public T getType() {
        return type;
    }

    public abstract V getValue();
}
