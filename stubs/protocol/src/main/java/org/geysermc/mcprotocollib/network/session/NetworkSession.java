// Stand-in: replacement of the protocol library's session base (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.network.session;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import net.kyori.adventure.text.Component;

import org.geysermc.mcprotocollib.network.Flag;
import org.geysermc.mcprotocollib.network.Session;
import org.geysermc.mcprotocollib.network.compression.CompressionConfig;
import org.geysermc.mcprotocollib.network.crypt.EncryptionConfig;
import org.geysermc.mcprotocollib.network.event.session.ConnectedEvent;
import org.geysermc.mcprotocollib.network.event.session.DisconnectedEvent;
import org.geysermc.mcprotocollib.network.event.session.SessionListener;
import org.geysermc.mcprotocollib.network.netty.PacketCodecHandler;
import org.geysermc.mcprotocollib.network.netty.PacketCompressionCodec;
import org.geysermc.mcprotocollib.network.netty.PacketEncryptionCodec;
import org.geysermc.mcprotocollib.network.packet.Packet;
import org.geysermc.mcprotocollib.protocol.MinecraftProtocol;

/** A session that is the last handler of its channel's pipeline. */
public abstract class NetworkSession extends SimpleChannelInboundHandler<Packet> implements Session {
    private final MinecraftProtocol protocol;
    private final Executor packetHandlerExecutor;
    private final List<SessionListener> listeners = new CopyOnWriteArrayList<>();
    private volatile Channel channel;
    /** Set once the session has ended; it fires its disconnect event once. */
    protected volatile boolean disconnected;

    protected NetworkSession(MinecraftProtocol protocol, Executor packetHandlerExecutor) {
        this.protocol = protocol;
        this.packetHandlerExecutor = packetHandlerExecutor;
    }

    @Override
    public MinecraftProtocol getPacketProtocol() {
        return protocol;
    }

    @Override
    public Channel getChannel() {
        return channel;
    }

    /** No flags are set in this replacement, so every flag has its default. */
    @Override
    public <T> T getFlag(Flag<T> flag, T def) {
        return def;
    }

    @Override
    public void addListener(SessionListener listener) {
        listeners.add(listener);
    }

    @Override
    public void send(Packet packet) {
        send(packet, null);
    }

    @Override
    public void send(Packet packet, Runnable onSent) {
        Channel current = channel;
        if (current == null || !current.isActive()) return;
        // Listeners get no packet-sending or packet-sent event here, unlike the library's session,
        // which reports both around each write and lets a sending listener cancel the packet.
        ChannelFuture future = current.writeAndFlush(packet);
        if (onSent != null) future.addListener(done -> {
            if (done.isSuccess()) onSent.run();
        });
        future.addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
    }

    @Override
    public void switchInboundState(Runnable switcher) {
        onLoop(() -> {
            switcher.run();
            PacketCodecHandler codec = channel.pipeline().get(PacketCodecHandler.class);
            if (codec != null) codec.resume();
        });
    }

    @Override
    public void switchOutboundState(Runnable switcher) {
        onLoop(switcher);
    }

    private void onLoop(Runnable task) {
        Channel current = channel;
        if (current == null || current.eventLoop().inEventLoop()) task.run();
        else current.eventLoop().execute(task);
    }

    @Override
    public void setCompression(CompressionConfig config) {
        onLoop(() -> {
            if (channel.pipeline().get(PacketCompressionCodec.NAME) != null) {
                channel.pipeline().remove(PacketCompressionCodec.NAME);
            }
            if (config != null) {
                channel.pipeline().addAfter("sizer", PacketCompressionCodec.NAME, new PacketCompressionCodec(config));
            }
        });
    }

    @Override
    public void setEncryption(EncryptionConfig config) {
        onLoop(() -> channel.pipeline().addBefore("sizer", PacketEncryptionCodec.NAME,
                new PacketEncryptionCodec(config.encryption())));
    }

    /**
     * Only the disconnected event fires in this stub, whereas the library's session also reports a
     * disconnecting event to its listeners before it closes the channel.
     */
    @Override
    public void disconnect(Component reason, Throwable cause) {
        if (disconnected) return;
        disconnected = true;
        Channel current = channel;
        if (current != null && current.isOpen()) {
            current.close().addListener(done -> fireDisconnected(reason, cause));
        } else {
            fireDisconnected(reason, cause);
        }
    }

    private void fireDisconnected(Component reason, Throwable cause) {
        DisconnectedEvent event = new DisconnectedEvent(this, reason, cause);
        for (SessionListener listener : listeners) listener.disconnected(event);
    }

    protected Component getGenericDisconnectMessage(Throwable cause) {
        return Component.text(cause == null ? "Connection closed." : "Internal error: " + cause);
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        channel = ctx.channel();
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        ConnectedEvent event = new ConnectedEvent(this);
        for (SessionListener listener : listeners) listener.connected(event);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        disconnect(getGenericDisconnectMessage(null), null);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        disconnect(getGenericDisconnectMessage(cause), cause);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Packet packet) {
        packetHandlerExecutor.execute(() -> {
            for (SessionListener listener : listeners) listener.packetReceived(this, packet);
        });
    }
}
