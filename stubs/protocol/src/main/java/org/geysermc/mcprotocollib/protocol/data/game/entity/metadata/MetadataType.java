// Stand-in: part of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata;

/** An entity metadata value kind, known by its network id. */
public class MetadataType<T> {
    private final int id;

    public MetadataType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
