// Stand-in: replacement of the protocol library's packet registry (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.network.packet;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.geysermc.mcprotocollib.network.codec.PacketDefinition;
import org.geysermc.mcprotocollib.network.codec.PacketFactory;

/**
 * The packets of one protocol state, by id, in both directions. Registration numbers the packets
 * of a direction from 0 in order; a class registered under several ids sends with the last.
 */
public class PacketRegistry {
    private final List<PacketDefinition<? extends Packet>> clientbound = new ArrayList<>();
    private final List<PacketDefinition<? extends Packet>> serverbound = new ArrayList<>();
    private final Map<Class<?>, Integer> clientboundIds = new HashMap<>();
    private final Map<Class<?>, Integer> serverboundIds = new HashMap<>();

    protected <T extends Packet> void register(boolean toClient, Class<T> packetClass, PacketFactory<T> factory) {
        List<PacketDefinition<? extends Packet>> list = toClient ? clientbound : serverbound;
        list.add(new PacketDefinition<>(list.size(), packetClass, factory));
        (toClient ? clientboundIds : serverboundIds).put(packetClass, list.size() - 1);
    }

    public Collection<PacketDefinition<? extends Packet>> getAllClientboundPackets() {
        return Collections.unmodifiableList(clientbound);
    }

    public Collection<PacketDefinition<? extends Packet>> getAllServerboundPackets() {
        return Collections.unmodifiableList(serverbound);
    }

    /** Reads a body sent in the given direction. */
    public Packet read(boolean toClient, int id, ByteBuf body) {
        List<PacketDefinition<? extends Packet>> list = toClient ? clientbound : serverbound;
        if (id < 0 || id >= list.size()) {
            throw new DecoderException("Unknown packet id " + id);
        }
        return list.get(id).newInstance(body);
    }

    /** The id a packet class is sent under in the given direction. */
    public int id(boolean toClient, Class<?> packetClass) {
        Integer id = (toClient ? clientboundIds : serverboundIds).get(packetClass);
        if (id == null) {
            throw new EncoderException("Unregistered packet " + packetClass.getName());
        }
        return id;
    }
}
