// Stand-in: replacement of the protocol library's versioned codec (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.codec;

import java.util.EnumMap;
import java.util.Map;

import org.geysermc.mcprotocollib.network.packet.PacketRegistry;
import org.geysermc.mcprotocollib.protocol.data.ProtocolState;

/** A protocol version and the packet registry of each state. */
public final class PacketCodec {
    private final int protocolVersion;
    private final String minecraftVersion;
    private final Map<ProtocolState, PacketRegistry> states;

    private PacketCodec(Builder builder) {
        this.protocolVersion = builder.protocolVersion;
        this.minecraftVersion = builder.minecraftVersion;
        this.states = new EnumMap<>(builder.states);
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public String getMinecraftVersion() {
        return minecraftVersion;
    }

    /** The registry of a state, or null when the codec has none. */
    public PacketRegistry getCodec(ProtocolState state) {
        return states.get(state);
    }

    public static final class Builder {
        private int protocolVersion;
        private String minecraftVersion;
        private final Map<ProtocolState, PacketRegistry> states = new EnumMap<>(ProtocolState.class);

        public Builder protocolVersion(int protocolVersion) {
            this.protocolVersion = protocolVersion;
            return this;
        }

        public Builder minecraftVersion(String minecraftVersion) {
            this.minecraftVersion = minecraftVersion;
            return this;
        }

        public Builder state(ProtocolState state, MinecraftPacketRegistry registry) {
            states.put(state, registry);
            return this;
        }

        public PacketCodec build() {
            return new PacketCodec(this);
        }
    }
}
