// Stand-in: replacement of the protocol library's session listener (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.network.event.session;

import org.geysermc.mcprotocollib.network.Session;
import org.geysermc.mcprotocollib.network.packet.Packet;

public interface SessionListener {
    void packetReceived(Session session, Packet packet);

    void connected(ConnectedEvent event);

    void disconnected(DisconnectedEvent event);
}
