// Stand-in: replacement of the protocol library's client command enum (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.data.game;

/** Sent as its ordinal. */
public enum ClientCommand {
    PERFORM_RESPAWN, REQUEST_STATS
}
