// Stand-in: replacement of the protocol library's listener adapter (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.network.event.session;

import org.geysermc.mcprotocollib.network.Session;
import org.geysermc.mcprotocollib.network.packet.Packet;

/** A listener that ignores every event; subclasses override what they need. */
public class SessionAdapter implements SessionListener {
    @Override
    public void packetReceived(Session session, Packet packet) {
    }

    @Override
    public void connected(ConnectedEvent event) {
    }

    @Override
    public void disconnected(DisconnectedEvent event) {
    }
}
