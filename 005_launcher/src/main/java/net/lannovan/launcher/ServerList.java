/*
 * Edits Minecraft's uncompressed servers.dat so that a given name and address hold the first row
 * of the server list. ensureListed parses the file into lists of Tag records whose raw bytes keep
 * each payload unchanged, using payloadEnd to measure tags it never interprets. It drops every row
 * whose ip matches the address and builds one fresh row that keeps the first matching icon. That
 * row goes ahead of the remaining rows, which keep their old order, and the root is then written
 * back. A parse failure or an unexpected layout returns false without writing.
 */
package net.lannovan.launcher;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Minimal Minecraft servers.dat editor that puts the configured server row first.
 * It keeps the other server entries and every untouched NBT field.
 */
public final class ServerList {

    private ServerList() { }

    private static final int END = 0;
    private static final int BYTE = 1;
    private static final int STRING = 8;
    private static final int LIST = 9;
    private static final int COMPOUND = 10;

    /**
     * One named tag of a compound. raw holds only the payload, without the type byte and name,
     * which writeCompound emits before it.
     */
    private static final class Tag {
        final int type;
        final String name;
        final byte[] raw;

        Tag(int type, String name, byte[] raw) {
            this.type = type;
            this.name = name;
            this.raw = raw;
        }
    }

    private static int u8(byte[] b, int o) { return b[o] & 255; }

    /**
     * Big-endian unsigned 16-bit read, the width of NBT name and string lengths.
     */
    private static int u16(byte[] b, int o) { return (u8(b, o) << 8) | u8(b, o + 1); }

    private static int i32(byte[] b, int o) { return ByteBuffer.wrap(b, o, 4).getInt(); }

    /**
     * Returns the offset just past a payload of the given type, recursing into lists and
     * compounds. Fixed-width types add 1, 2, 4 or 8 bytes. The three array types read a 4-byte
     * count and multiply it by an element size of 1, 4 or 8.
     */
    private static int payloadEnd(byte[] b, int type, int offset) throws IOException {
        switch (type) {
            case BYTE: return offset + 1;
            case 2: return offset + 2;
            case 3: case 5: return offset + 4;
            case 4: case 6: return offset + 8;
            case 7: return offset + 4 + i32(b, offset);
            case STRING: return offset + 2 + u16(b, offset);
            // List elements are bare payloads following a 1-byte element type and a 4-byte count,
            // so measuring starts at offset + 5.
            case LIST:
                int elementType = u8(b, offset);
                int count = i32(b, offset + 1);
                offset += 5;
                for (int i = 0; i < count; i++) offset = payloadEnd(b, elementType, offset);
                return offset;
            case COMPOUND:
                // Each compound child carries a type byte and a length-prefixed name before its
                // payload. A type-0 byte ends the compound.
                for (;;) {
                    int childType = u8(b, offset++);
                    if (childType == END) return offset;
                    offset += 2 + u16(b, offset);
                    offset = payloadEnd(b, childType, offset);
                }
            case 11: return offset + 4 + i32(b, offset) * 4;
            case 12: return offset + 4 + i32(b, offset) * 8;
            default: throw new IOException("unknown NBT tag " + type);
        }
    }

    /**
     * Splits a compound payload into Tags up to its END byte. The offset after that byte goes into
     * after[0], so the caller can read the next compound from there.
     */
    private static List<Tag> readCompound(byte[] b, int offset, int[] after) throws IOException {
        ArrayList<Tag> out = new ArrayList<>();
        for (;;) {
            int type = u8(b, offset++);
            if (type == END) { after[0] = offset; return out; }
            int nameLength = u16(b, offset);
            String name = new String(b, offset + 2, nameLength, StandardCharsets.UTF_8);
            int valueStart = offset + 2 + nameLength;
            int valueEnd = payloadEnd(b, type, valueStart);
            byte[] raw = new byte[valueEnd - valueStart];
            System.arraycopy(b, valueStart, raw, 0, raw.length);
            out.add(new Tag(type, name, raw));
            offset = valueEnd;
        }
    }

    /**
     * writeUTF emits a 2-byte length and then the bytes, matching NBT's name layout.
     */
    private static void writeCompound(DataOutputStream out, List<Tag> tags) throws IOException {
        for (Tag t : tags) {
            out.writeByte(t.type);
            out.writeUTF(t.name);
            out.write(t.raw);
        }
        out.writeByte(END);
    }

    /**
     * A STRING payload is a 2-byte length plus the bytes, the same form strValue reads back.
     */
    private static Tag strTag(String name, String value) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        new DataOutputStream(buffer).writeUTF(value);
        return new Tag(STRING, name, buffer.toByteArray());
    }

    private static String strValue(byte[] raw) {
        return new String(raw, 2, u16(raw, 0), StandardCharsets.UTF_8);
    }

    private static Tag find(List<Tag> tags, String name) {
        for (Tag t : tags) if (t.name.equals(name)) return t;
        return null;
    }

    /**
     * Builds the comparison key for an address by trimming it, lowercasing it and dropping a
     * trailing default port, so "Host:25565 " and "host" match.
     */
    private static String norm(String address) {
        return address.trim().toLowerCase(Locale.ROOT).replaceAll(":25565$", "");
    }

    /** @return true if servers.dat was changed; false when the required row already exists or nothing was written. */
    public static boolean ensureListed(File gameDir, String displayName, String address) throws IOException {
        if (address == null || address.isEmpty()) return false;
        File file = new File(gameDir, "servers.dat");
        ArrayList<List<Tag>> servers = new ArrayList<>();
        List<Tag> root = new ArrayList<>();
        if (file.isFile()) {
            // A servers.dat file must never be destructively rebuilt from a partial guess.
            // If its structure is not exactly what this writer understands, skip this
            // convenience operation and preserve the player's file instead.
            byte[] old = readAll(file);
            // The header is a compound type byte, a 2-byte root name length and the name, so the
            // root payload starts at 3 plus that length.
            if (old.length < 3 || u8(old, 0) != COMPOUND) return false;
            try {
                int[] end = new int[1];
                root = readCompound(old, 3 + u16(old, 1), end);
                Tag serversTag = find(root, "servers");
                // An absent or empty servers list leaves servers empty, and the new row becomes
                // the only entry.
                if (serversTag != null && serversTag.type == LIST && i32(serversTag.raw, 1) > 0) {
                    // Any element type other than compound aborts, because rows are rebuilt as
                    // compounds.
                    if (u8(serversTag.raw, 0) != COMPOUND) return false;
                    // Rows start after the element type byte and the count int. Each readCompound
                    // call reports through end where the next row begins.
                    int next = 5;
                    for (int i = 0; i < i32(serversTag.raw, 1); i++) {
                        servers.add(readCompound(serversTag.raw, next, end));
                        next = end[0];
                    }
                }
            } catch (IOException | RuntimeException ex) {
                // Reads past the end of truncated data throw RuntimeExceptions, so these are
                // caught along with IOException and the file is kept.
                return false;
            }
        }

        ArrayList<List<Tag>> matches = new ArrayList<>();
        for (List<Tag> server : servers) {
            Tag ip = find(server, "ip");
            // Every row whose ip gives the same key is collected, so duplicates all collapse into
            // one new row.
            if (ip != null && ip.type == STRING && norm(strValue(ip.raw)).equals(norm(address))) matches.add(server);
        }
        Tag icon = null;
        for (List<Tag> m : matches) if (icon == null) icon = find(m, "icon");
        // Writing is skipped only for a single match that is already first, has exactly the given
        // name and ip and is not hidden. A row that matches only after normalization, such as one
        // differing in case, is still rewritten.
        if (matches.size() == 1 && servers.get(0) == matches.get(0)) {
            List<Tag> m = matches.get(0);
            Tag nm = find(m, "name"), ip = find(m, "ip"), hid = find(m, "hidden");
            if (nm != null && ip != null && strValue(nm.raw).equals(displayName) && strValue(ip.raw).equals(address)
                    && (hid == null || hid.raw[0] == 0)) return false;
        }

        ArrayList<Tag> row = new ArrayList<>();
        row.add(strTag("name", displayName));
        row.add(strTag("ip", address));
        row.add(new Tag(BYTE, "acceptTextures", new byte[]{1}));
        row.add(new Tag(BYTE, "hidden", new byte[]{0}));
        if (icon != null) row.add(icon);
        ArrayList<List<Tag>> ordered = new ArrayList<>();
        ordered.add(row);
        for (List<Tag> s : servers) if (!matches.contains(s)) ordered.add(s);

        ByteArrayOutputStream serversNbt = new ByteArrayOutputStream();
        DataOutputStream serversOut = new DataOutputStream(serversNbt);
        // The list payload header: compound element type and row count.
        serversOut.writeByte(COMPOUND);
        serversOut.writeInt(ordered.size());
        for (List<Tag> server : ordered) writeCompound(serversOut, server);

        ArrayList<Tag> outRoot = new ArrayList<>();
        // The old servers tag is removed and the rebuilt one appended, so servers moves to the end
        // while the other root tags keep their bytes.
        for (Tag t : root) if (!t.name.equals("servers")) outRoot.add(t);
        outRoot.add(new Tag(LIST, "servers", serversNbt.toByteArray()));
        ByteArrayOutputStream fileNbt = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(fileNbt);
        out.writeByte(COMPOUND);
        // The root is written with an empty name.
        out.writeShort(0);
        writeCompound(out, outRoot);

        gameDir.mkdirs();
        // The bytes go to a temporary file first and replace servers.dat by rename. A failed
        // rename throws rather than returning false.
        File temporary = new File(gameDir, "servers.dat.tmp");
        try (FileOutputStream fos = new FileOutputStream(temporary)) {
            fos.write(fileNbt.toByteArray());
        }
        file.delete();
        if (!temporary.renameTo(file)) throw new IOException("servers.dat not written");
        return true;
    }

    private static byte[] readAll(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) != -1; ) buffer.write(chunk, 0, n);
            return buffer.toByteArray();
        }
    }
}
