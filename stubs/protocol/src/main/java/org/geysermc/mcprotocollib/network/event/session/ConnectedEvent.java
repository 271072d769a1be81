// Stand-in: replacement of the protocol library's connect event (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.network.event.session;

import org.geysermc.mcprotocollib.network.Session;

public final class ConnectedEvent {
    private final Session session;

    public ConnectedEvent(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }
}
