/*
 * Runs an MCProtocolLib client session on NIO channels from a caller-supplied Netty event loop
 * group, and records why the connection ended as an AfkDrop. A failed connect, a closed channel
 * and a pipeline exception all route through end, which stores a reason only if none is set yet
 * and then disconnects with empty text. drop() returns the stored reason. Inbound packets are
 * handled on the Netty loop, Skip packets are dropped before the base session sees them, and any
 * negotiated compression is swapped for AfkCompression.
 */
package gg.melnonix.mobile.afk.net;

import gg.melnonix.mobile.afk.core.AfkDrop;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFactory;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.ConnectTimeoutException;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.ReadTimeoutException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.util.concurrent.TimeoutException;

import net.kyori.adventure.text.Component;

import org.geysermc.mcprotocollib.network.BuiltinFlags;
import org.geysermc.mcprotocollib.network.compression.CompressionConfig;
import org.geysermc.mcprotocollib.network.netty.MinecraftChannelInitializer;
import org.geysermc.mcprotocollib.network.packet.Packet;
import org.geysermc.mcprotocollib.network.session.ClientNetworkSession;
import org.geysermc.mcprotocollib.protocol.MinecraftProtocol;
import org.geysermc.mcprotocollib.protocol.data.ProtocolState;

/**
 * Client session on a shared event loop group that records why
 * the connection ended.
 */
final class AfkNetSession extends ClientNetworkSession {

    /**
     * Used as the text of every disconnect, including the generic message, so ending a session
     * produces no text.
     */
    static final Component NO_TEXT = Component.empty();

    private final EventLoopGroup group;
    /**
     * Written from event loop callbacks; volatile so a thread calling drop() sees the value once
     * it is set.
     */
    private volatile AfkDrop drop;

    AfkNetSession(
            InetSocketAddress address,
            MinecraftProtocol protocol,
            EventLoopGroup group
    ) {
        // Runnable::run keeps packets on the Netty loop.
        super(address, protocol, Runnable::run, null, null);
        // The group reaches Bootstrap only through getEventLoopGroup, and nothing here shuts it
        // down.
        this.group = group;
    }

    AfkDrop drop() {
        return drop;
    }

    /**
     * The first reason wins; later calls keep it but still disconnect with their own cause. A
     * failed connect stores UNREACHABLE, and a later channelInactive leaves it in place.
     */
    void end(AfkDrop reason, Throwable cause) {
        if (drop == null) {
            drop = reason;
        }
        disconnect(NO_TEXT, cause);
    }

    /**
     * Connects asynchronously; a failed connect ends the session as unreachable.
     *
     * @param wait ignored
     */
    @Override
    public void connect(boolean wait) {
        // disconnected comes from the base session, so a session cannot be reconnected once it has
        // ended.
        if (disconnected) {
            throw new IllegalStateException("Session has already been disconnected.");
        }
        // The flag is in seconds and defaults to 15; multiplying by 1000 gives Netty's millisecond
        // option, e.g. 10 becomes 10000.
        Bootstrap bootstrap = new Bootstrap()
                .channelFactory(getChannelFactory())
                .option(
                        ChannelOption.CONNECT_TIMEOUT_MILLIS,
                        getFlag(BuiltinFlags.CLIENT_CONNECT_TIMEOUT, 15) * 1000
                )
                .group(getEventLoopGroup())
                .remoteAddress(remoteAddress)
                .handler(getChannelHandler());
        setOptions(bootstrap);
        // Returns without waiting for the outcome. The listener handles only failure; on success
        // the channel handler takes over.
        bootstrap.connect().addListener(future -> {
            if (!future.isSuccess()) {
                // Every connect failure is stored as UNREACHABLE with no classify step, though the
                // cause is still passed to disconnect.
                end(AfkDrop.of(AfkDrop.Kind.UNREACHABLE), future.cause());
            }
        });
    }

    @Override
    protected EventLoopGroup getEventLoopGroup() {
        return group;
    }

    @Override
    protected ChannelFactory<? extends Channel> getChannelFactory() {
        // Every channel is an NioSocketChannel, so the supplied group has to be able to register
        // NIO channels.
        return NioSocketChannel::new;
    }

    /**
     * Replaces any other compression with AfkCompression, closing the
     * original one.
     */
    @Override
    public void setCompression(CompressionConfig config) {
        // A null config passes through unchanged, and one already using AfkCompression is left
        // alone. Otherwise the supplied compression is closed and replaced, keeping its threshold
        // and validation flag.
        if (config != null && !(config.compression() instanceof AfkCompression)) {
            config.compression().close();
            config = new CompressionConfig(
                    config.threshold(),
                    new AfkCompression(),
                    config.validateDecompression()
            );
        }
        super.setCompression(config);
    }

    /**
     * Client-side channel initializer whose session is this one.
     */
    @Override
    protected ChannelHandler getChannelHandler() {
        AfkNetSession self = this;
        return new MinecraftChannelInitializer<>((ch) -> {
            // Each new channel registers this session with the protocol before the initializer
            // returns it as the channel's session.
            self.getPacketProtocol().newClientSession(self);
            return self;
        }, true);
    }

    /**
     * A closed channel is a lost connection while in game, a disconnect otherwise.
     */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        // The state is read at close time: GAME gives CONNECTION_LOST, any other state gives
        // DISCONNECTED. A reason already stored, e.g. by exceptionCaught, is kept by end.
        boolean playing = getPacketProtocol().getInboundState() == ProtocolState.GAME;
        end(AfkDrop.of(playing ? AfkDrop.Kind.CONNECTION_LOST : AfkDrop.Kind.DISCONNECTED), null);
    }

    /**
     * Ends the session with a classified reason, unless the channel is already closed.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // On a closed channel the reason is left to channelInactive or an earlier end call.
        if (!ctx.channel().isOpen()) {
            return;
        }
        end(classify(cause), cause);
    }

    @Override
    protected Component getGenericDisconnectMessage(Throwable cause) {
        return NO_TEXT;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Packet packet) {
        // Returning here keeps Skip packets away from the base session's packet handling.
        if (packet instanceof AfkPackets.Skip) {
            return;
        }
        super.channelRead0(ctx, packet);
    }

    /**
     * Walks up to five levels of causes, since exceptions often arrive wrapped.
     */
    static AfkDrop classify(Throwable cause) {
        // Looks at the exception and up to four causes below it. The order matters:
        // ConnectException and NoRouteToHostException are SocketExceptions, and Netty's
        // ConnectTimeoutException is a ConnectException, so they must be tested before the
        // IOException branch. A DecoderException wrapping an IOException matches nothing on the
        // first pass and gives CONNECTION_LOST on the second.
        for (int i = 0; i < 5 && cause != null; i++, cause = cause.getCause()) {
            if (cause instanceof ReadTimeoutException || cause instanceof TimeoutException) {
                // The only reason built with the text "Timed out"; every other branch uses
                // AfkDrop.of.
                return new AfkDrop(AfkDrop.Kind.CONNECTION_LOST, null, "Timed out", null);
            }
            if (cause instanceof ConnectTimeoutException
                    || cause instanceof ConnectException
                    || cause instanceof NoRouteToHostException) {
                return AfkDrop.of(AfkDrop.Kind.UNREACHABLE);
            }
            if (cause instanceof SocketException || cause instanceof IOException) {
                return AfkDrop.of(AfkDrop.Kind.CONNECTION_LOST);
            }
        }
        // Reached when nothing in the first five levels matches, or when the cause is null.
        return AfkDrop.of(AfkDrop.Kind.ERROR);
    }
}
