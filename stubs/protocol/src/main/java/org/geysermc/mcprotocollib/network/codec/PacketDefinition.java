// Stand-in: replacement of the protocol library's packet definition (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.network.codec;

import io.netty.buffer.ByteBuf;

import org.geysermc.mcprotocollib.network.packet.Packet;

/** A packet id of one state and direction, with its class and reader. */
public final class PacketDefinition<T extends Packet> {
    private final int id;
    private final Class<T> packetClass;
    private final PacketFactory<T> factory;

    public PacketDefinition(int id, Class<T> packetClass, PacketFactory<T> factory) {
        this.id = id;
        this.packetClass = packetClass;
        this.factory = factory;
    }

    public int getId() {
        return id;
    }

    public Class<T> getPacketClass() {
        return packetClass;
    }

    public T newInstance(ByteBuf buf) {
        return factory.construct(buf);
    }
}
