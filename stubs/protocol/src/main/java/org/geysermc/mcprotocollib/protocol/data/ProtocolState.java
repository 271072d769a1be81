// Stand-in: replacement of the protocol library's state enum (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.data;

public enum ProtocolState {
    HANDSHAKE, LOGIN, GAME, STATUS, CONFIGURATION
}
