// Stand-in: replacement of the protocol library's client session (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.network.session;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFactory;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;

import java.net.SocketAddress;
import java.util.concurrent.Executor;

import org.geysermc.mcprotocollib.network.ProxyInfo;
import org.geysermc.mcprotocollib.protocol.MinecraftProtocol;

/** A session that dials out. Subclasses choose the event loop, channel type and pipeline. */
public abstract class ClientNetworkSession extends NetworkSession {
    protected final SocketAddress remoteAddress;
    protected final SocketAddress bindAddress;

    /** {@code proxy} must be null: this replacement connects directly. */
    protected ClientNetworkSession(SocketAddress remoteAddress, MinecraftProtocol protocol,
                                   Executor packetHandlerExecutor, SocketAddress bindAddress, ProxyInfo proxy) {
        super(protocol, packetHandlerExecutor);
        if (proxy != null) throw new UnsupportedOperationException("proxies are not supported");
        this.remoteAddress = remoteAddress;
        this.bindAddress = bindAddress;
    }

    public abstract void connect(boolean wait);

    protected abstract EventLoopGroup getEventLoopGroup();

    protected abstract ChannelFactory<? extends Channel> getChannelFactory();

    protected abstract ChannelHandler getChannelHandler();

    protected void setOptions(Bootstrap bootstrap) {
        bootstrap.option(ChannelOption.TCP_NODELAY, true).option(ChannelOption.SO_KEEPALIVE, true);
        if (bindAddress != null) bootstrap.localAddress(bindAddress);
    }
}
