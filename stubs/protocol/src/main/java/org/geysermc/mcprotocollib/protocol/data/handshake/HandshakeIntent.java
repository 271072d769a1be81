// Stand-in: replacement of the protocol library's handshake intent (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.data.handshake;

/** The next state a handshake asks for; sent as ordinal + 1. */
public enum HandshakeIntent {
    STATUS, LOGIN, TRANSFER
}
