// Stand-in: replacement of the protocol library's session flag key (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.network;

/** A typed key of a session setting. */
public final class Flag<T> {
    private final String key;

    public Flag(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }
}
