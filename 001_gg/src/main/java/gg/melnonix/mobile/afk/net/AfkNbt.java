/*
 * Decodes network NBT from a Netty buffer into plain Java values. read takes the root type byte,
 * then a fresh Reader walks the tag recursively through value, which dispatches on the tag type
 * and calls string and length for sized payloads. Each Reader keeps its own byte budget, debited
 * by spend, and value checks nesting depth on entry. Text payloads go through modifiedUtf8, and
 * every limit or format violation raised here surfaces as NbtException.
 */
package gg.melnonix.mobile.afk.net;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Minimal network NBT reader. Tags become plain Java values:
 * compounds are maps, lists are lists, arrays stay arrays.
 * Reads are bounded by a byte budget and a nesting depth.
 */
public final class AfkNbt {

    /**
     * Tag type ids as they appear on the wire; value switches on them, and END both marks an empty
     * root and ends a compound's children.
     */
    static final int END = 0;
    static final int BYTE = 1;
    static final int SHORT = 2;
    static final int INT = 3;
    static final int LONG = 4;
    static final int FLOAT = 5;
    static final int DOUBLE = 6;
    static final int BYTE_ARRAY = 7;
    static final int STRING = 8;
    static final int LIST = 9;
    static final int COMPOUND = 10;
    static final int INT_ARRAY = 11;
    static final int LONG_ARRAY = 12;

    /**
     * 2 << 20 is 2,097,152, the budget each Reader starts with; it counts what spend is charged,
     * which includes a fixed surcharge per compound entry, not only wire bytes.
     */
    private static final long MAX_BYTES = 2L << 20;
    /**
     * The root is depth 0 and each compound child or list element adds one, so value rejects depth
     * 513 and deeper.
     */
    private static final int MAX_DEPTH = 512;

    private AfkNbt() {
    }

    /**
     * Reads a root tag per the network codec: nameless except END,
     * which is the single-byte empty root. Only the bytes the tag
     * occupies are consumed.
     */
    public static Object read(ByteBuf buf) {
        // The type byte is read before any Reader exists, so an END root consumes exactly one byte
        // and returns null.
        int type = buf.readUnsignedByte();
        if (type == END) {
            return null;
        }
        // Root tags carry no name in this codec, so decoding goes straight to the payload at depth
        // 0.
        return new Reader(buf).value(type, 0);
    }

    /** Consumes one root tag. */
    public static void skip(ByteBuf buf) {
        // Skipping decodes and discards, so a skipped tag is held to the same size and depth
        // limits and throws the same NbtException.
        read(buf);
    }

    /**
     * Decodes modified UTF-8. One- to three-byte sequences are decoded
     * by hand; anything else falls back to standard UTF-8 for the rest.
     */
    static String modifiedUtf8(byte[] data) {
        StringBuilder out = new StringBuilder(data.length);
        // i is advanced inside each branch by the width of the sequence just decoded, not in the
        // loop header.
        for (int i = 0; i < data.length; ) {
            int c = data[i] & 0xFF;
            if (c < 0x80) {
                out.append((char) c);
                i++;
            } else if ((data[i] & 0xE0) == 0xC0 && i + 1 < data.length) {
                // Five low bits of the lead byte shifted by 6, joined with six bits of the next
                // byte; e.g. C3 A9 gives (0x03 << 6) | 0x29 = 0xE9. A lead byte with no following
                // byte fails the bounds test and falls through to the last branch.
                out.append((char) (((data[i] & 0x1F) << 6) | (data[i + 1] & 0x3F)));
                i += 2;
            } else if ((data[i] & 0xF0) == 0xE0 && i + 2 < data.length) {
                // Four, six and six bits form one char, so a supplementary character stored as two
                // three-byte surrogate sequences comes out as two surrogate chars.
                out.append((char) (((data[i] & 0x0F) << 12)
                        | ((data[i + 1] & 0x3F) << 6)
                        | (data[i + 2] & 0x3F)));
                i += 3;
            } else {
                // Malformed or 4-byte: slow and correct, then done.
                out.append(new String(data, i, data.length - i, StandardCharsets.UTF_8));
                break;
            }
        }
        return out.toString();
    }

    /**
     * One Reader per root, so the budget is never shared between separate read calls.
     */
    private static final class Reader {

        private final ByteBuf buf;
        private long budget = MAX_BYTES;

        Reader(ByteBuf buf) {
            this.buf = buf;
        }

        private void spend(long bytes) {
            // The budget is reduced before the comparison, so the charge that takes it below zero
            // is the one that throws.
            if ((budget -= bytes) < 0) {
                throw new NbtException("NBT too large");
            }
        }

        Object value(int type, int depth) {
            // Checked on entry, so even a primitive at depth 513 throws.
            if (depth > MAX_DEPTH) {
                throw new NbtException("NBT too deep");
            }
            switch (type) {
                case BYTE:
                    // Primitives are charged their wire size before the read.
                    spend(1);
                    return buf.readByte();
                case SHORT:
                    spend(2);
                    return buf.readShort();
                case INT:
                    spend(4);
                    return buf.readInt();
                case LONG:
                    spend(8);
                    return buf.readLong();
                case FLOAT:
                    spend(4);
                    return buf.readFloat();
                case DOUBLE:
                    spend(8);
                    return buf.readDouble();
                case STRING:
                    return string();
                case COMPOUND: {
                    Map<String, Object> map = new LinkedHashMap<>();
                    // Children are read until an END type byte; the type byte itself is never
                    // charged.
                    for (int child; (child = buf.readUnsignedByte()) != END; ) {
                        String name = string();
                        // A map entry costs more than its NBT bytes.
                        spend(36);
                        // The entry surcharge lands after the name but before the value, so an
                        // entry named "a" holding a byte charges 3 + 36 + 1 = 40.
                        Object value = value(child, depth + 1);
                        // A duplicate name replaces the earlier value, while LinkedHashMap keeps
                        // the key at its first insertion position.
                        map.put(name, value);
                    }
                    return map;
                }
                case BYTE_ARRAY: {
                    // length has already checked that this many bytes are readable, so the
                    // allocation can never exceed the buffer.
                    byte[] array = new byte[length(1)];
                    buf.readBytes(array);
                    return array;
                }
                case INT_ARRAY:
                    // Element count is checked as count * 4 against readable bytes, then each int
                    // is read in order.
                    int[] ints = new int[length(4)];
                    for (int i = 0; i < ints.length; i++) {
                        ints[i] = buf.readInt();
                    }
                    return ints;
                case LONG_ARRAY:
                    long[] longs = new long[length(8)];
                    for (int i = 0; i < longs.length; i++) {
                        longs[i] = buf.readLong();
                    }
                    return longs;
                case LIST: {
                    int child = buf.readUnsignedByte();
                    int listSize = buf.readInt();
                    if (listSize < 0) {
                        throw new NbtException("negative list");
                    }
                    // Charged up front before any element: 4 per declared element plus 5, and
                    // elements are charged again as read; a list of 1000 bytes costs 4005 + 1000 =
                    // 5005.
                    spend(listSize * 4L + 5);
                    // An END element type is accepted only for an empty list.
                    if (child == END && listSize > 0) {
                        throw new NbtException("list of end tags");
                    }
                    // Capacity is capped at 1024 so a large declared size does not preallocate;
                    // the list grows as elements arrive.
                    List<Object> list = new ArrayList<>(Math.min(listSize, 1024));
                    for (int i = 0; i < listSize; i++) {
                        list.add(value(child, depth + 1));
                    }
                    return list;
                }
                default:
                    throw new NbtException("unknown tag " + type);
            }
        }

        /**
         * The long multiplication keeps count * unit from overflowing. An INT_ARRAY of 3 needs 12
         * readable bytes and charges 16, the extra 4 being the prefix.
         */
        private int length(int unit) {
            int size = buf.readInt();
            if (size < 0 || (long) size * unit > buf.readableBytes()) {
                throw new NbtException("bad array length");
            }
            spend((long) size * unit + 4);
            return size;
        }

        private String string() {
            // The length is an unsigned short, 0 to 65535, so the array is bounded before it is
            // allocated; the charge adds 2 for the prefix. If fewer bytes remain, readBytes throws
            // Netty's IndexOutOfBoundsException rather than NbtException.
            int len = buf.readUnsignedShort();
            spend(len + 2);
            byte[] data = new byte[len];
            buf.readBytes(data);
            return modifiedUtf8(data);
        }
    }

    /** Thrown when the bytes are not valid or exceed the limits. */
    public static final class NbtException extends RuntimeException {

        NbtException(String message) {
            super(message);
        }

    }



}
