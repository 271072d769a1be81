// Stand-in: replacement of the protocol library's packet registry builder (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.codec;

import org.geysermc.mcprotocollib.network.codec.PacketFactory;
import org.geysermc.mcprotocollib.network.packet.PacketRegistry;

/** Packets of one state; each registration takes the next id of its direction. */
public final class MinecraftPacketRegistry extends PacketRegistry {
    public static MinecraftPacketRegistry builder() {
        return new MinecraftPacketRegistry();
    }

    public <T extends MinecraftPacket> MinecraftPacketRegistry registerClientboundPacket(Class<T> packetClass, PacketFactory<T> factory) {
        register(true, packetClass, factory);
        return this;
    }

    public <T extends MinecraftPacket> MinecraftPacketRegistry registerServerboundPacket(Class<T> packetClass, PacketFactory<T> factory) {
        register(false, packetClass, factory);
        return this;
    }
}
