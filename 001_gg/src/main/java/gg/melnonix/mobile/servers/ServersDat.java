package gg.melnonix.mobile.servers;

import gg.melnonix.mobile.content.AtomicFiles;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This launcher's servers added to Minecraft's multiplayer list.
 *
 * <p>The game keeps its server list in a plain, uncompressed NBT file. That file is read once and
 * written back, atomically, by this class.
 *
 * <p><b>Updates.</b> Entries are added, each one only if its address is not already there, and
 * nothing the player put there is removed.
 *
 * <p><b>Never sorted.</b> The order in the file is the order the player wrote.
 *
 * <p><b>Compressed files.</b> A gzipped servers.dat is refused rather than read.
 */
public final class ServersDat {

    public static final String FILE = "servers.dat";

    private ServersDat() {}

    /** One entry ready for the multiplayer list. */
    public static final class Entry {
        public final String name;
        public final String address;

        public Entry(String name, String address) {
            this.name = name;
            this.address = address;
        }
    }

    /**
     * The launcher's servers, each added only if no server whose address matches it is already
     * there. Changes nothing the player entered.
     *
     * @return whether anything was added, and so whether the file was written.
     */
    public static boolean addServers(File gameDir, List<Entry> entries) throws IOException {
        File file = new File(gameDir, FILE);

        // A missing or empty file starts a fresh list.
        Nbt.Root root;
        // An existing file of zero length counts as missing.
        if (file.isFile() && file.length() > 0) {
            // The same 16 MiB cap as Nbt.MAX_ARRAY.
            root = read(AtomicFiles.read(file, 16L * 1024 * 1024));
        } else {
            root = new Nbt.Root("", new Nbt.Compound());
        }

        Nbt.ListTag list = serverList(root);

        // Walked backwards and inserted at the top, so the entries end up first, in their
        // given order.
        boolean changed = false;
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry entry = entries.get(i);
            // Checked against the list as it grows, so an address given twice in entries is added
            // once.
            if (!contains(list, entry.address)) {
                Nbt.Compound server = new Nbt.Compound()
                        .putString("name", entry.name)
                        .putString("ip", entry.address);

                list.values.add(0, server);
                changed = true;
            }
        }

        // With nothing added, the file is not written and stays exactly as it was.
        if (changed)
            AtomicFiles.write(file, write(root));

        return changed;
    }

    /** Every address the player's own list holds, in file order. */
    public static List<String> addresses(File gameDir) throws IOException {
        List<String> addresses = new ArrayList<>();

        File file = new File(gameDir, FILE);
        // A missing or empty file gives an empty list.
        if (!file.isFile() || file.length() == 0)
            return addresses;

        Nbt.ListTag list = serverList(read(AtomicFiles.read(file, 16L * 1024 * 1024)));
        for (Object value : list.values) {
            // The cast holds because serverList accepts only a list of compounds. An entry without
            // a string "ip" is skipped.
            String address = ((Nbt.Compound) value).getString("ip");
            if (address != null)
                addresses.add(address);
        }

        return addresses;
    }

    /** Plain NBT only; a gzipped file is refused. */
    static Nbt.Root read(byte[] data) throws IOException {
        // Without this check, readRoot would still fail on the first byte, but with a type error
        // that does not say the file is compressed.
        if (data.length >= 2 && (data[0] & 0xFF) == 0x1F && (data[1] & 0xFF) == 0x8B) {
            // Gzip magic.
            throw new IOException("compressed servers.dat is not supported");
        }

        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            return Nbt.readRoot(in);
        } catch (EOFException truncated) {
            throw new IOException("truncated servers.dat", truncated);
        } catch (ClassCastException wrongShape) {
            // A tag of another type where a compound was expected.
            throw new IOException("malformed servers.dat", wrongShape);
        }
    }

    static byte[] write(Nbt.Root root) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the stream flushes it before toByteArray reads the buffer.
        try (DataOutputStream dout = new DataOutputStream(out)) {
            Nbt.writeRoot(dout, root);
        }

        return out.toByteArray();
    }

    // -------------------------------------------------------------------------------------------

    private static Nbt.ListTag serverList(Nbt.Root root) throws IOException {
        // With no "servers" tag yet, a new list of compounds is added to the root.
        Nbt.Tag existing = root.compound.tags.get("servers");
        if (existing == null) {
            Nbt.ListTag list = new Nbt.ListTag(Nbt.COMPOUND);
            root.compound.tags.put("servers", new Nbt.Tag(Nbt.LIST, list));
            return list;
        }

        if (existing.type != Nbt.LIST)
            throw new IOException("servers is not a list");

        Nbt.ListTag list = (Nbt.ListTag) existing.value;

        // An empty list may carry any element type, END included; make it a list of compounds
        // so that entries can be added to it.
        if (list.values.isEmpty())
            list.elementType = Nbt.COMPOUND;

        if (list.elementType != Nbt.COMPOUND)
            throw new IOException("servers is not a list of compounds");

        return list;
    }

    private static boolean contains(Nbt.ListTag list, String address) {
        for (Object value : list.values) {
            String existing = ((Nbt.Compound) value).getString("ip");
            // Stored addresses are trimmed and compared without regard to case; the address passed
            // in is used as given.
            if (existing != null && existing.trim().equalsIgnoreCase(address))
                return true;
        }

        return false;
    }
}
