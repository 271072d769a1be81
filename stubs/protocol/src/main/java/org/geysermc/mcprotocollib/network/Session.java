// Stand-in: replacement of the protocol library's session API (org.geysermc.mcprotocollib, not served), with the members its callers use.
package org.geysermc.mcprotocollib.network;

import io.netty.channel.Channel;

import net.kyori.adventure.text.Component;

import org.geysermc.mcprotocollib.network.compression.CompressionConfig;
import org.geysermc.mcprotocollib.network.crypt.EncryptionConfig;
import org.geysermc.mcprotocollib.network.event.session.SessionListener;
import org.geysermc.mcprotocollib.network.packet.Packet;
import org.geysermc.mcprotocollib.protocol.MinecraftProtocol;

/** One connection: sends packets, switches protocol states and reports events to its listeners. */
public interface Session {
    MinecraftProtocol getPacketProtocol();

    Channel getChannel();

    <T> T getFlag(Flag<T> flag, T def);

    void addListener(SessionListener listener);

    void send(Packet packet);

    /** Sends the packet; {@code onSent} runs on the event loop once it has been written. */
    void send(Packet packet, Runnable onSent);

    /** Runs {@code switcher} on the event loop, then decodes what arrived after a terminal packet. */
    void switchInboundState(Runnable switcher);

    /** Runs {@code switcher} on the event loop after the packets sent before it were encoded. */
    void switchOutboundState(Runnable switcher);

    void setCompression(CompressionConfig config);

    void setEncryption(EncryptionConfig config);

    void disconnect(Component reason, Throwable cause);
}
