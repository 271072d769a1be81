// Stand-in: replacement of the protocol library's disconnect event (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.network.event.session;

import net.kyori.adventure.text.Component;

import org.geysermc.mcprotocollib.network.Session;

public final class DisconnectedEvent {
    private final Session session;
    private final Component reason;
    private final Throwable cause;

    public DisconnectedEvent(Session session, Component reason, Throwable cause) {
        this.session = session;
        this.reason = reason;
        this.cause = cause;
    }

    public Session getSession() {
        return session;
    }

    public Component getReason() {
        return reason;
    }

    /** The exception that ended the session, or null. */
    public Throwable getCause() {
        return cause;
    }
}
