// Stand-in: part of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.network.netty;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayDeque;

import org.geysermc.mcprotocollib.network.Session;
import org.geysermc.mcprotocollib.network.packet.Packet;
import org.geysermc.mcprotocollib.network.packet.PacketRegistry;
import org.geysermc.mcprotocollib.protocol.MinecraftProtocol;
import org.geysermc.mcprotocollib.protocol.codec.MinecraftPacket;
import org.geysermc.mcprotocollib.protocol.codec.MinecraftTypes;

/**
 * Frame to packet and back, by the session's current inbound and outbound state. After a
 * terminal packet, frames are held (and reading paused) until {@link #resume} runs.
 */
public final class PacketCodecHandler extends ChannelDuplexHandler {
    public static final String NAME = "codec";

    private final Session session;
    private final boolean client;
    private final ArrayDeque<ByteBuf> held = new ArrayDeque<>();
    private ChannelHandlerContext ctx;
    private boolean paused;

    PacketCodecHandler(Session session, boolean client) {
        this.session = session;
        this.client = client;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) {
        while (!held.isEmpty()) held.poll().release();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        if (!(msg instanceof ByteBuf)) {
            ctx.fireChannelRead(msg);
        } else if (paused) {
            held.add((ByteBuf) msg);
        } else {
            decode((ByteBuf) msg);
        }
    }

    /** Decodes the held frames with the state now set; runs on the event loop. */
    public void resume() {
        paused = false;
        ctx.channel().config().setAutoRead(true);
        while (!paused && !held.isEmpty()) decode(held.poll());
    }

    private void decode(ByteBuf frame) {
        Packet packet;
        try {
            MinecraftProtocol protocol = session.getPacketProtocol();
            PacketRegistry registry = protocol.getCodec().getCodec(protocol.getInboundState());
            if (registry == null) throw new DecoderException("No packets in " + protocol.getInboundState());
            int id = MinecraftTypes.readVarInt(frame);
            packet = registry.read(client, id, frame);
            if (frame.isReadable()) {
                throw new DecoderException("Packet " + id + " in " + protocol.getInboundState()
                        + " not fully read: " + frame.readableBytes() + " bytes left");
            }
        } finally {
            frame.release();
        }
        if (packet.isTerminal()) {
            paused = true;
            ctx.channel().config().setAutoRead(false);
        }
        ctx.fireChannelRead(packet);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
        if (!(msg instanceof Packet)) {
            ctx.write(msg, promise);
            return;
        }
        ByteBuf frame = ctx.alloc().buffer();
        try {
            MinecraftProtocol protocol = session.getPacketProtocol();
            PacketRegistry registry = protocol.getCodec().getCodec(protocol.getOutboundState());
            MinecraftTypes.writeVarInt(frame, registry.id(!client, msg.getClass()));
            ((MinecraftPacket) msg).serialize(frame);
        } catch (RuntimeException problem) {
            frame.release();
            promise.setFailure(problem);
            return;
        }
        ctx.write(frame, promise);
    }
}
