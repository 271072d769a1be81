// Stand-in: replacement of the protocol library's protocol state holder (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol;

import org.geysermc.mcprotocollib.network.Session;
import org.geysermc.mcprotocollib.protocol.codec.PacketCodec;
import org.geysermc.mcprotocollib.protocol.data.ProtocolState;

/** The codec of a connection and the state each direction is in. */
public final class MinecraftProtocol {
    private final PacketCodec codec;
    private volatile ProtocolState inboundState = ProtocolState.HANDSHAKE;
    private volatile ProtocolState outboundState = ProtocolState.HANDSHAKE;
    private boolean useDefaultListeners = true;

    public MinecraftProtocol(PacketCodec codec) {
        this.codec = codec;
    }

    public PacketCodec getCodec() {
        return codec;
    }

    /**
     * This replacement has no built-in login listener, so a session is always driven by its own
     * listeners; the setting is kept for callers that turn it off.
     */
    public void setUseDefaultListeners(boolean useDefaultListeners) {
        this.useDefaultListeners = useDefaultListeners;
    }

    /** A new client connection starts in HANDSHAKE both ways. */
    public void newClientSession(Session session) {
        inboundState = ProtocolState.HANDSHAKE;
        outboundState = ProtocolState.HANDSHAKE;
    }

    public ProtocolState getInboundState() {
        return inboundState;
    }

    public void setInboundState(ProtocolState state) {
        inboundState = state;
    }

    public ProtocolState getOutboundState() {
        return outboundState;
    }

    public void setOutboundState(ProtocolState state) {
        outboundState = state;
    }
}
