package veil.cubic;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.zip.CRC32;

/**
 * Cube persistence, one file per cube ("x_y_z.cube") under a root directory. A file is written to
 * a ".cube-*.tmp" name, forced to disk and moved into place, so a reader sees the old or the new
 * cube, never half of one. The payload format is shared with subclasses (SqliteCubeStore stores the
 * same payloads in a table).
 */
public class CubeStore implements Closeable {
    /** Called after each step of a commit group ("prepared", "batch-written", "written", "committed"). */
    public interface CommitObserver {
        void after(String event, int index) throws IOException;
    }

    private static final int MAGIC = 0x56435542, FORMAT = 1, HEADER = 25;
    private static final int ARRAYS = 4096 + 3 * 2048;
    private static final int MAX_RUNTIME = 1058845 - HEADER - ARRAYS;

    private final Path root;
    private volatile boolean closed;

    public CubeStore(Path root) throws IOException {
        Path normalized = root.toAbsolutePath().normalize();
        if (Files.isSymbolicLink(normalized)) throw new IOException("Symbolic cube root rejected");
        Files.createDirectories(normalized);
        this.root = normalized;
    }

    protected Path path(CubePos pos) {
        return root.resolve(pos.x + "_" + pos.y + "_" + pos.z + ".cube");
    }

    protected void requireWritable() throws IOException {
        if (closed) throw new IOException("Cube store is closed");
        if (!Files.isWritable(root)) throw new IOException("Cube store is read-only");
    }

    /**
     * Header (magic, format, x, y, z, runtime length, CRC-32 of everything after the header),
     * then blocks, metadata, block light, sky light and the runtime data: 10,265 to 1,058,845 bytes.
     */
    protected byte[] encode(Cube cube) throws IOException {
        if (cube.runtimeData.length > MAX_RUNTIME) throw new IOException("Cube runtime data too large");
        ByteArrayOutputStream body = new ByteArrayOutputStream(ARRAYS + cube.runtimeData.length);
        body.write(cube.blocks);
        body.write(cube.metadata);
        body.write(cube.blockLight);
        body.write(cube.skyLight);
        body.write(cube.runtimeData);
        byte[] rest = body.toByteArray();
        CRC32 crc = new CRC32();
        crc.update(rest);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(HEADER + rest.length);
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(MAGIC);
        out.writeByte(FORMAT);
        out.writeInt(cube.pos.x);
        out.writeInt(cube.pos.y);
        out.writeInt(cube.pos.z);
        out.writeInt(cube.runtimeData.length);
        out.writeInt((int) crc.getValue());
        out.write(rest);
        return bytes.toByteArray();
    }

    protected Cube decode(byte[] payload, CubePos pos) throws IOException {
        if (payload.length < HEADER + ARRAYS || payload.length > HEADER + ARRAYS + MAX_RUNTIME) {
            throw new IOException("Cube file size mismatch");
        }
        ByteBuffer in = ByteBuffer.wrap(payload);
        if (in.getInt() != MAGIC || in.get() != FORMAT) throw new IOException("Unknown cube format");
        if (in.getInt() != pos.x || in.getInt() != pos.y || in.getInt() != pos.z) {
            throw new IOException("Cube stored under another position");
        }
        int runtime = in.getInt();
        if (runtime != payload.length - HEADER - ARRAYS) throw new IOException("Cube file size mismatch");
        int expected = in.getInt();
        CRC32 crc = new CRC32();
        crc.update(payload, HEADER, payload.length - HEADER);
        if ((int) crc.getValue() != expected) throw new IOException("Cube checksum mismatch");
        Cube cube = new Cube(pos);
        in.get(cube.blocks).get(cube.metadata).get(cube.blockLight).get(cube.skyLight);
        cube.runtimeData = new byte[runtime];
        in.get(cube.runtimeData);
        return cube;
    }

    public synchronized Optional<Cube> load(CubePos pos) throws IOException {
        if (closed) throw new IOException("Cube store is closed");
        Path file = path(pos);
        if (!Files.exists(file)) return Optional.empty();
        return Optional.of(decode(Files.readAllBytes(file), pos));
    }

    /** The stored cube heights of one column, lowest first. */
    public synchronized Collection<Integer> knownY(int x, int z) throws IOException {
        if (closed) throw new IOException("Cube store is closed");
        new CubePos(x, 0, z);
        List<Integer> values = new ArrayList<Integer>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(root, x + "_*_" + z + ".cube")) {
            for (Path file : files) {
                String[] parts = file.getFileName().toString().split("_");
                try {
                    if (parts.length == 3) values.add(Integer.parseInt(parts[1]));
                } catch (NumberFormatException ignored) {
                    // Not a cube file of this column (e.g. "1_-2_3_4.cube" split differently).
                }
            }
        }
        Collections.sort(values);
        return values;
    }

    public synchronized void save(Cube cube) throws IOException {
        saveBatch(Collections.singletonList(cube));
    }

    /** Writes each cube through a forced temporary file and an atomic move, then marks it clean. */
    public synchronized void saveBatch(Collection<Cube> cubes) throws IOException {
        requireWritable();
        for (Cube cube : cubes) {
            byte[] payload = encode(cube);
            decode(payload, cube.pos);
            Path target = path(cube.pos);
            Path temporary = root.resolve(".cube-" + target.getFileName() + ".tmp");
            try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                ByteBuffer buffer = ByteBuffer.wrap(payload);
                while (buffer.hasRemaining()) channel.write(buffer);
                channel.force(true);
            }
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            cube.dirty = false;
        }
    }

    @Override
    public synchronized void close() throws IOException {
        closed = true;
    }
}
