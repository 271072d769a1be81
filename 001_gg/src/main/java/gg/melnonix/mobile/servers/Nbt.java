/*
 * Reads and writes uncompressed NBT as a tree of plain Java objects. readRoot takes the type byte
 * and name of a root compound, then readPayload decodes each payload by its type byte and recurses
 * into compounds and lists. writeRoot and writePayload emit the same layout in the same order, so
 * a tree that was read is written back in the same shape. Values are boxed or array types matched
 * to their tag type, and writePayload casts them back. A value of the wrong Java class for its
 * type fails with ClassCastException. Nesting depth and array or list lengths are capped before
 * any recursion or allocation.
 */
package gg.melnonix.mobile.servers;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The one slice of NBT this launcher needs: enough to write one entry into Minecraft's
 * servers.dat.
 *
 * <p>It is not an NBT library: no SNBT, no typed accessors, no schema.
 */
public final class Nbt {

    private Nbt() {}

    /**
     * Type ids as they appear in the stream. END only closes a compound and marks the element type
     * of an empty list; it never carries a payload.
     */
    public static final byte END = 0;
    public static final byte BYTE = 1;
    public static final byte SHORT = 2;
    public static final byte INT = 3;
    public static final byte LONG = 4;
    public static final byte FLOAT = 5;
    public static final byte DOUBLE = 6;
    public static final byte BYTE_ARRAY = 7;
    public static final byte STRING = 8;
    public static final byte LIST = 9;
    public static final byte COMPOUND = 10;
    public static final byte INT_ARRAY = 11;
    public static final byte LONG_ARRAY = 12;

    /** Bounds recursion on malformed or hostile input. */
    private static final int MAX_DEPTH = 512;

    /**
     * Bounds the allocation before it happens: a number read off the wire is how a four-byte file
     * asks for four gigabytes. servers.dat is kilobytes; sixteen megs is already absurd.
     */
    private static final int MAX_ARRAY = 16 * 1024 * 1024;

    // -------------------------------------------------------------------------------------------
    // The model.

    public static final class Root {
        public final String name;
        public final Compound compound;

        public Root(String name, Compound compound) {
            this.name = name;
            this.compound = compound;
        }
    }

    public static final class Compound {
        /**
         * LinkedHashMap keeps file order, so a rewritten file lists keys as they were read. A
         * repeated key keeps its first position but takes the later value.
         */
        public final Map<String, Tag> tags = new LinkedHashMap<>();

        public Compound putString(String key, String value) {
            tags.put(key, new Tag(STRING, value));
            return this;
        }

        public String getString(String key) {
            Tag tag = tags.get(key);
            // A missing key or a tag of another type gives null, not an exception.
            return tag != null && tag.type == STRING ? (String) tag.value : null;
        }
    }

    public static final class Tag {
        public final byte type;
        /**
         * Boxed by type: INT holds an Integer, STRING a String, COMPOUND a Compound, LIST a
         * ListTag, INT_ARRAY an int[].
         */
        public final Object value;

        public Tag(byte type, Object value) {
            this.type = type;
            this.value = value;
        }
    }

    public static final class ListTag {
        /**
         * Not final, so an empty list can be retyped before elements are added. Values are bare
         * payloads, not Tags, and every one must match elementType.
         */
        public byte elementType;
        public final List<Object> values = new ArrayList<>();

        public ListTag(byte elementType) {
            this.elementType = elementType;
        }
    }

    // -------------------------------------------------------------------------------------------
    // Reading and writing.

    public static Root readRoot(DataInput in) throws IOException {
        byte type = in.readByte();
        if (type != COMPOUND)
            throw new IOException("NBT root is not a compound (type " + type + ")");

        // readUTF and writeUTF use Java's modified UTF-8 with an unsigned 16-bit length prefix,
        // which is the NBT string layout. writeUTF throws on strings longer than 65535 encoded
        // bytes.
        String name = in.readUTF();
        return new Root(name, (Compound) readPayload(in, COMPOUND, 0));
    }

    public static void writeRoot(DataOutput out, Root root) throws IOException {
        out.writeByte(COMPOUND);
        out.writeUTF(root.name);
        writePayload(out, COMPOUND, root.compound, 0);
    }

    private static int readLength(DataInput in) throws IOException {
        int length = in.readInt();
        // The length is a signed int. The bytes FF FF FF FF read as -1 and are refused, and so is
        // any count above 16M, before an array or list is built.
        if (length < 0 || length > MAX_ARRAY)
            throw new IOException("bad NBT length " + length);

        return length;
    }

    private static Object readPayload(DataInput in, byte type, int depth) throws IOException {
        // Each compound child or list element is read one level deeper, so the root's own children
        // sit at depth 1.
        if (depth > MAX_DEPTH)
            throw new IOException("NBT nested too deeply");

        switch (type) {
            case BYTE: return in.readByte();
            case SHORT: return in.readShort();
            case INT: return in.readInt();
            case LONG: return in.readLong();
            case FLOAT: return in.readFloat();
            case DOUBLE: return in.readDouble();
            case STRING: return in.readUTF();

            case BYTE_ARRAY: {
                // The length is checked before allocation. If fewer bytes follow than were
                // announced, readFully throws EOFException.
                byte[] data = new byte[readLength(in)];
                in.readFully(data);
                return data;
            }
            case INT_ARRAY: {
                int[] data = new int[readLength(in)];
                for (int i = 0; i < data.length; i++)
                    data[i] = in.readInt();
                return data;
            }
            case LONG_ARRAY: {
                long[] data = new long[readLength(in)];
                for (int i = 0; i < data.length; i++)
                    data[i] = in.readLong();
                return data;
            }

            case COMPOUND: {
                Compound compound = new Compound();
                while (true) {
                    // Only an END byte ends the loop. A stream that stops first ends in
                    // EOFException.
                    byte childType = in.readByte();
                    if (childType == END)
                        return compound;
                    // The type is checked before the key is read, so an unknown type fails at once
                    // and not partway through its payload.
                    if (childType < BYTE || childType > LONG_ARRAY)
                        throw new IOException("bad NBT tag type " + childType);

                    String key = in.readUTF();
                    compound.tags.put(key, new Tag(childType, readPayload(in, childType, depth + 1)));
                }
            }

            case LIST: {
                byte elementType = in.readByte();
                int length = readLength(in);

                ListTag list = new ListTag(elementType);
                // Only a non-empty list must name a real type. An empty list may declare any byte,
                // END included, and keeps it as given.
                if (length > 0 && (elementType <= END || elementType > LONG_ARRAY))
                    throw new IOException("bad NBT list element type " + elementType);

                for (int i = 0; i < length; i++)
                    list.values.add(readPayload(in, elementType, depth + 1));

                return list;
            }

            default:
                throw new IOException("bad NBT tag type " + type);
        }
    }

    private static void writePayload(DataOutput out, byte type, Object value, int depth) throws IOException {
        if (depth > MAX_DEPTH)
            throw new IOException("NBT nested too deeply");

        switch (type) {
            case BYTE: out.writeByte((Byte) value); break;
            case SHORT: out.writeShort((Short) value); break;
            case INT: out.writeInt((Integer) value); break;
            case LONG: out.writeLong((Long) value); break;
            case FLOAT: out.writeFloat((Float) value); break;
            case DOUBLE: out.writeDouble((Double) value); break;
            case STRING: out.writeUTF((String) value); break;

            case BYTE_ARRAY: {
                byte[] data = (byte[]) value;
                // Arrays are written as an int count followed by the elements, the layout
                // readLength expects.
                out.writeInt(data.length);
                out.write(data);
                break;
            }
            case INT_ARRAY: {
                int[] data = (int[]) value;
                out.writeInt(data.length);
                for (int v : data)
                    out.writeInt(v);
                break;
            }
            case LONG_ARRAY: {
                long[] data = (long[]) value;
                out.writeInt(data.length);
                for (long v : data)
                    out.writeLong(v);
                break;
            }

            case COMPOUND:
                for (Map.Entry<String, Tag> tag : ((Compound) value).tags.entrySet()) {
                    // Type byte, then key, then payload: the order the COMPOUND case of
                    // readPayload reads them.
                    out.writeByte(tag.getValue().type);
                    out.writeUTF(tag.getKey());
                    writePayload(out, tag.getValue().type, tag.getValue().value, depth + 1);
                }
                // Every compound closes with END, so an empty compound is the single byte 0.
                out.writeByte(END);
                break;

            case LIST: {
                ListTag list = (ListTag) value;
                // The stored element type is written even for an empty list, so an empty list
                // typed END reads back as END.
                out.writeByte(list.elementType);
                out.writeInt(list.values.size());
                for (Object v : list.values)
                    writePayload(out, list.elementType, v, depth + 1);
                break;
            }

            default:
                // END or an unknown type throws. Inside a list this is reached only when the list
                // has elements.
                throw new IOException("bad NBT tag type " + type);
        }
    }
}
