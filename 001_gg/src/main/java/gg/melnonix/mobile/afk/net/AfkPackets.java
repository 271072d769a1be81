/*
 * Defines the packet objects that the handler decodes from and encodes to raw buffers. Each
 * inbound class extends In, whose serialize always throws, and parses its fields in its
 * constructor straight from the ByteBuf it is given, in wire order, often ending with
 * skipBytes(readableBytes()) so the buffer is left fully consumed. NBT payloads go through
 * AfkNbt.read. Chat types come either from the packet through ChatTypeRef.read or from registry
 * NBT through decorationOf, and both produce a ChatTypeRef. Brand and CookieResponse are written
 * out, while Terminal and Skip are markers built without a buffer.
 */
package gg.melnonix.mobile.afk.net;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.geysermc.mcprotocollib.protocol.codec.MinecraftPacket;
import org.geysermc.mcprotocollib.protocol.codec.MinecraftTypes;

/**
 * The raw packets our handler reads and writes itself.
 */
final class AfkPackets {

    private AfkPackets() {
    }

    /**
     * A chat type, either as a registry reference or given inline.
     */
    static final class ChatTypeRef {
        /**
         * For a reference, registryId is the wire id minus one and the other two fields are null.
         * Inline types always use -1.
         */
        final int registryId;
        final String translationKey;
        final List<String> parameters;
        ChatTypeRef(int registryId, String key, List<String> params) {
            this.registryId = registryId;
            this.translationKey = key;
            this.parameters = params;
        }

        static ChatTypeRef read(ByteBuf buf) {
            // 0 means the type follows inline; any other value is a reference shifted by one, e.g.
            // 3 becomes registry index 2.
            int refId = MinecraftTypes.readVarInt(buf);
            if (refId != 0) {
                return new ChatTypeRef(refId - 1, null, null);
            }
            String key = MinecraftTypes.readString(buf);
            int count = MinecraftTypes.readVarInt(buf);
            // Each parameter id takes at least one byte, so readable bytes bound any real count. A
            // negative count gives a negative capacity, which ArrayList rejects with
            // IllegalArgumentException.
            List<String> params = new ArrayList<>(Math.min(count, buf.readableBytes()));
            for (int i = 0; i < count; i++) {
                params.add(parameterName(MinecraftTypes.readVarInt(buf)));
            }
            // These remaining fields are read only to advance the buffer: an NBT tag, a string, a
            // VarInt-counted run of VarInts and another NBT tag. All of them are discarded.
            AfkNbt.skip(buf);
            MinecraftTypes.readString(buf);
            int styleLen = MinecraftTypes.readVarInt(buf);
            for (int i = 0; i < styleLen; i++) {
                MinecraftTypes.readVarInt(buf);
            }
            AfkNbt.skip(buf);
            return new ChatTypeRef(-1, key, params);
        }

        /**
         * Only ids 0 and 1 get their own names; any other id, negative ones included, becomes
         * "content".
         */
        static String parameterName(int id) {
            switch (id) {
                case 0: return "sender";
                case 1: return "target";
                default: return "content";
            }
        }
    }

    // Only the chat_type registry is kept; others are skipped.
    static final class RegistryData extends In {
        final String registry;
        final List<String> ids;
        final List<Object> data;
        RegistryData(ByteBuf buf) {
            registry = MinecraftTypes.readString(buf, 32767);
            if (!"minecraft:chat_type".equals(registry)) {
                // For any other registry the whole remainder is dropped and both lists are empty.
                buf.skipBytes(buf.readableBytes());
                ids = Collections.emptyList();
                data = Collections.emptyList();
                return;
            }
            int count = MinecraftTypes.readVarInt(buf);
            // Each entry takes at least two bytes, a string length and a boolean, so readable
            // bytes bound the capacity.
            int capacity = Math.min(count, buf.readableBytes());
            ids = new ArrayList<>(capacity);
            data = new ArrayList<>(capacity);
            for (int i = 0; i < count; i++) {
                ids.add(MinecraftTypes.readString(buf, 32767));
                // ids and data stay index-aligned, so entry i is ids.get(i) with data.get(i); data
                // holds null when the flag is false.
                data.add(buf.readBoolean() ? AfkNbt.read(buf) : null);
            }
        }
    }

    static final class Ping extends In {
        final int id;

        Ping(ByteBuf buf) {
            this.id = buf.readInt();
        }
    }

    static final class KeepAlive extends In {
        final long id;

        KeepAlive(ByteBuf buf) {
            this.id = buf.readLong();
        }
    }

    static final class Disconnect extends In {
        final Object reason;

        Disconnect(ByteBuf buf) {
            // Holds whatever AfkNbt decoded: a map, string, list or array, or null for an END
            // root.
            this.reason = AfkNbt.read(buf);
        }
    }

    static final class CookieRequest extends In {
        final String key;

        CookieRequest(ByteBuf buf) {
            this.key = MinecraftTypes.readString(buf, 32767);
        }
    }

    static final class CustomQuery extends In {
        final int messageId;

        CustomQuery(ByteBuf buf) {
            // Only the message id is kept; the payload after it is dropped.
            this.messageId = MinecraftTypes.readVarInt(buf);
            buf.skipBytes(buf.readableBytes());
        }
    }

    static final class ChunkBatchFinished extends In {
        ChunkBatchFinished(ByteBuf buf) {
            MinecraftTypes.readVarInt(buf);
        }
    }

    static final class OpenScreen extends In {
        final Object title;

        OpenScreen(ByteBuf buf) {
            // Two leading VarInts are read and discarded before the title NBT.
            MinecraftTypes.readVarInt(buf);
            MinecraftTypes.readVarInt(buf);
            this.title = AfkNbt.read(buf);
        }
    }

    static final class Transfer extends In {
        final String host;
        final int port;

        Transfer(ByteBuf buf) {
            this.host = MinecraftTypes.readString(buf, 32767);
            // The port arrives as a VarInt and is not range-checked here.
            this.port = MinecraftTypes.readVarInt(buf);
        }
    }

    static final class PlayerPosition extends In {
        final int teleportId;
        final double x, y, z;
        final float yRot, xRot;
        final int relatives;

        PlayerPosition(ByteBuf buf) {
            this.teleportId = MinecraftTypes.readVarInt(buf);
            this.x = buf.readDouble();
            this.y = buf.readDouble();
            this.z = buf.readDouble();
            buf.skipBytes(24); // Delta X, Y, Z.
            this.yRot = buf.readFloat();
            this.xRot = buf.readFloat();
            // relatives is kept as the raw int from the wire.
            this.relatives = buf.readInt();
        }
    }

    static final class Hello extends In {
        final byte[] publicKey, challenge;
        final boolean shouldAuthenticate;

        Hello(ByteBuf buf) {
            // A string of at most 20 characters is read and discarded before the two
            // length-prefixed byte arrays.
            MinecraftTypes.readString(buf, 20);
            this.publicKey = MinecraftTypes.readByteArray(buf);
            this.challenge = MinecraftTypes.readByteArray(buf);
            this.shouldAuthenticate = buf.readBoolean();
        }
    }

    static final class LoginCompression extends In {
        final int threshold;

        LoginCompression(ByteBuf buf) {
            this.threshold = MinecraftTypes.readVarInt(buf);
        }
    }

    static final class LoginDisconnect extends In {
        final String json;

        LoginDisconnect(ByteBuf buf) {
            // Unlike the other strings in this file, the limit here is 262144 characters.
            this.json = MinecraftTypes.readString(buf, 262144);
        }
    }

    static final class SelectKnownPacks extends In {
        SelectKnownPacks(ByteBuf buf) {
            buf.skipBytes(buf.readableBytes());
        }
    }

    static final class CodeOfConduct extends In {
        final String text;

        CodeOfConduct(ByteBuf buf) {
            this.text = MinecraftTypes.readString(buf);
        }
    }

    static final class Login extends In {
        final int entityId;

        Login(ByteBuf buf) {
            // Only the entity id is kept; the rest of the packet is dropped.
            this.entityId = buf.readInt();
            buf.skipBytes(buf.readableBytes());
        }
    }

    static final class Respawn extends In {
        Respawn(ByteBuf buf) {
            buf.skipBytes(buf.readableBytes());
        }
    }

    /**
     * A player chat message. Signatures and previous-message entries
     * are skipped; at most 20 previous entries are read.
     */
    static final class PlayerChat extends In {
        final java.util.UUID sender;
        final boolean signed;
        final String content;
        final Object unsignedContent;
        final boolean filtered;
        final ChatTypeRef chatType;
        final Object name;
        final Object target;

        PlayerChat(ByteBuf buf) {
            // The leading VarInt and, below, the index are read and discarded.
            MinecraftTypes.readVarInt(buf);
            this.sender = MinecraftTypes.readUUID(buf);
            MinecraftTypes.readVarInt(buf); // index
            boolean signed = buf.readBoolean();
            // The assignment stores the flag in the field and also tests it; only signed messages
            // carry the fixed 256 skipped bytes.
            if (this.signed = signed) {
                buf.skipBytes(256); // signature
            }
            this.content = MinecraftTypes.readString(buf, 256);
            buf.readLong(); // timestamp
            buf.readLong(); // salt
            int previous = Math.min(MinecraftTypes.readVarInt(buf), 20);
            for (int i = 0; i < previous; i++) {
                // An entry id of 0 is followed by 256 raw bytes, and any other id has nothing more
                // here. Entries [0, 5] read a VarInt, skip 256 bytes, then read a VarInt.
                if (MinecraftTypes.readVarInt(buf) == 0) {
                    buf.skipBytes(256);
                }
            }
            this.unsignedContent = buf.readBoolean() ? AfkNbt.read(buf) : null;
            int filterType = MinecraftTypes.readVarInt(buf);
            if (filterType == 2) {
                // Filter type 2 is followed by a count of longs, so count 3 skips 24 bytes; a
                // negative count skips nothing.
                buf.skipBytes(Math.max(0, MinecraftTypes.readVarInt(buf)) * 8);
            }
            // Only type 1 counts as filtered; types 0 and 2 give false.
            this.filtered = filterType == 1;
            this.chatType = ChatTypeRef.read(buf);
            // The sender name is always present, while the target has a presence flag.
            this.name = AfkNbt.read(buf);
            this.target = buf.readBoolean() ? AfkNbt.read(buf) : null;
        }
    }

    static final class DisguisedChat extends In {
        final Object message;
        final ChatTypeRef chatType;
        final Object name;
        final Object target;

        DisguisedChat(ByteBuf buf) {
            this.message = AfkNbt.read(buf);
            this.chatType = ChatTypeRef.read(buf);
            this.name = AfkNbt.read(buf);
            // Same name and optional-target layout as PlayerChat, after the message and chat type.
            this.target = buf.readBoolean() ? AfkNbt.read(buf) : null;
        }
    }

    static final class SystemChat extends In {
        final Object content;
        final boolean overlay;

        SystemChat(ByteBuf buf) {
            this.content = AfkNbt.read(buf);
            // The overlay flag follows the content NBT.
            this.overlay = buf.readBoolean();
        }
    }

    static final class CombatKill extends In {
        final int playerId;

        CombatKill(ByteBuf buf) {
            this.playerId = MinecraftTypes.readVarInt(buf);
            buf.skipBytes(buf.readableBytes());
        }
    }

    static final class SetHealth extends In {
        final float health;

        SetHealth(ByteBuf buf) {
            this.health = buf.readFloat();
            // Only the health float is kept; the rest of the packet is dropped.
            buf.skipBytes(buf.readableBytes());
        }
    }

    static final class ShowDialog extends In {
        final Object dialog;

        ShowDialog(ByteBuf buf, boolean optional) {
            // In the optional form a VarInt of 0 means inline NBT follows, and any other value
            // leaves dialog null; the plain form always reads NBT. Whatever remains is then
            // dropped.
            this.dialog = (!optional || MinecraftTypes.readVarInt(buf) == 0) ? AfkNbt.read(buf) : null;
            buf.skipBytes(buf.readableBytes());
        }
    }

    static final class ResourcePackPush extends In {
        final java.util.UUID id;

        ResourcePackPush(ByteBuf buf) {
            // Only the pack UUID is kept.
            this.id = MinecraftTypes.readUUID(buf);
            buf.skipBytes(buf.readableBytes());
        }
    }

    /** A packet that is ignored, identified only by its id. */
    static final class Skip extends In {
        /**
         * The id is whatever the caller passed; AfkNetSession.channelRead0 drops Skip packets
         * before the base session handles them.
         */
        final int id;

        Skip(int id) {
            this.id = id;
        }
    }

    static final class Brand implements MinecraftPacket {
        @Override
        public void serialize(ByteBuf buf) {
            // Both the channel name and the payload are written as Minecraft strings.
            MinecraftTypes.writeString(buf, "minecraft:brand");
            MinecraftTypes.writeString(buf, "vanilla");
        }
    }

    static final class CookieResponse implements MinecraftPacket {
        final String key;

        CookieResponse(String key) {
            this.key = key;
        }

        @Override
        public void serialize(ByteBuf buf) {
            // The request key is echoed back so the response matches the request it answers.
            MinecraftTypes.writeString(buf, key);
            // No payload.
            buf.writeBoolean(false);
        }
    }

    /** Marks a protocol state transition. */
    static final class Terminal extends In {
        enum Kind {LOGIN_FINISHED, FINISH_CONFIGURATION, START_CONFIGURATION}
        final Kind kind;

        /**
         * Every Terminal reports isTerminal() as true, whatever its kind.
         */
        Terminal(Kind kind) {
            this.kind = kind;
        }

        @Override
        public boolean isTerminal() {
            return true;
        }
    }

    /** Same on every class: these packets are only ever read */
    abstract static class In implements MinecraftPacket {

        @Override
        public final void serialize(ByteBuf buf) {
            // Reached only if an inbound packet is ever written out.
            throw new UnsupportedOperationException("clientbound");
        }

    }

    /**
     * Walks value["chat"]["translation_key"]; any missing or wrong-typed level returns null.
     * parameters may be a list or a single string, list entries that are not strings are skipped,
     * and a missing parameters entry yields an empty list.
     */
    static ChatTypeRef decorationOf(Object value) {
        if (!(value instanceof Map)) {
            return null;
        }
        Object chat = ((Map<?, ?>) value).get("chat");
        if (!(chat instanceof Map)) {
            return null;
        }
        Map<?, ?> c = (Map<?, ?>) chat;
        Object key = c.get("translation_key");
        if (!(key instanceof String)) {
            return null;
        }
        List<String> slots = new ArrayList<>();
        Object params = c.get("parameters");
        if (params instanceof List) {
            for (Object o : (List<?>) params) {
                if (o instanceof String) {
                    // replace removes every "minecraft:" occurrence, so ["minecraft:sender",
                    // "minecraft:content"] becomes ["sender", "content"], matching the names
                    // parameterName produces.
                    slots.add(((String) o).replace("minecraft:", ""));
                }
            }
        } else if (params instanceof String) {
            slots.add(((String) params).replace("minecraft:", ""));
        }
        // -1 marks the type as inline, as in ChatTypeRef.read.
        return new ChatTypeRef(-1, (String) key, slots);
    }
}
