// Stand-in: replacement of the protocol library's channel setup (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.network.netty;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.util.function.Function;

import org.geysermc.mcprotocollib.network.Session;

/**
 * Builds a channel's pipeline: read timeout, VarInt frames, packet codec, then the session.
 * Compression and encryption are added later by the session.
 */
public class MinecraftChannelInitializer<S extends Session & ChannelHandler> extends ChannelInitializer<Channel> {
    /** A connection with no packet for this long is dropped (seconds). */
    static final int READ_TIMEOUT = 30;

    private final Function<Channel, S> sessionFactory;
    private final boolean client;

    public MinecraftChannelInitializer(Function<Channel, S> sessionFactory, boolean client) {
        this.sessionFactory = sessionFactory;
        this.client = client;
    }

    @Override
    protected void initChannel(Channel channel) {
        S session = sessionFactory.apply(channel);
        channel.pipeline()
                .addLast("read-timeout", new ReadTimeoutHandler(READ_TIMEOUT))
                .addLast(PacketSizer.NAME, new PacketSizer())
                .addLast(PacketCodecHandler.NAME, new PacketCodecHandler(session, client))
                .addLast("manager", session);
    }
}
