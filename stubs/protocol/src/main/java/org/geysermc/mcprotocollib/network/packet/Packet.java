// Stand-in: replacement of the protocol library's packet type (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.network.packet;

public interface Packet {
    /**
     * A terminal packet ends its protocol state: nothing after it is decoded until the session's
     * {@code switchInboundState} has run.
     */
    default boolean isTerminal() {
        return false;
    }
}
