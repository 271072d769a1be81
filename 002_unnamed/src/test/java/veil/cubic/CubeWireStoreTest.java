/*
 * Round-trips cubes through the frame format of CubeWire and the files of CubeStore. A cube
 * carrying one block id, one metadata nibble and one sky-light nibble is written and read back. A
 * single changed byte must be refused, both on the wire and on disk. The store is closed and
 * reopened between writing and reading, so loaded data has to come from its files.
 */
package veil.cubic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;

/** The cube frames on the wire (packet 249) and the cube files of the store. */
public class CubeWireStoreTest {
    /**
     * Distinct values go into three separate arrays, so a mix-up between blocks, metadata and sky
     * light shows in the assertions.
     */
    private static Cube cube(int x, int y, int z) {
        Cube cube = new Cube(new CubePos(x, y, z));
        cube.blocks[Cube.index(3, 4, 5)] = 17;
        Cube.nibble(cube.metadata, Cube.index(3, 4, 5), 2);
        Cube.nibble(cube.skyLight, Cube.index(0, 15, 0), 15);
        return cube;
    }

    private static byte[] bytes(CubeWire wire) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wire.write(new DataOutputStream(out));
        return out.toByteArray();
    }

    @Test public void aSnapshotCrossesTheWireWhole() throws IOException {
        CubeWire sent = CubeWire.snapshot(cube(1, 9, -2), 3, 7);
        byte[] wire = bytes(sent);
        // size() must predict the written length exactly.
        assertEquals(sent.size(), wire.length);
        CubeWire got = CubeWire.read(new DataInputStream(new ByteArrayInputStream(wire)));
        assertEquals(CubeWire.SNAPSHOT, got.kind);
        assertEquals(new CubePos(1, 9, -2), got.pos);
        // The revision, the last argument of snapshot, survives the trip.
        assertEquals(7, got.revision);
        assertArrayEquals(sent.cube.blocks, got.cube.blocks);
        assertEquals(2, Cube.nibble(got.cube.metadata, Cube.index(3, 4, 5)));
        assertEquals(15, Cube.nibble(got.cube.skyLight, Cube.index(0, 15, 0)));
    }

    @Test public void aDamagedOrForeignFrameIsRefused() throws IOException {
        byte[] wire = bytes(CubeWire.snapshot(cube(0, 9, 0), 1, 1));
        byte[] damaged = wire.clone();
        // A byte damaged ten from the end of the frame must be detected rather than decoded into a
        // wrong cube.
        damaged[damaged.length - 10] ^= 0x55;
        assertThrows(IOException.class, () -> CubeWire.read(new DataInputStream(new ByteArrayInputStream(damaged))));
        byte[] foreign = wire.clone();
        // Flipping the low bit of the first byte makes the frame one that read does not accept.
        foreign[0] ^= 1;
        assertThrows(IOException.class, () -> CubeWire.read(new DataInputStream(new ByteArrayInputStream(foreign))));
        // An action frame carries a small payload and a y of 146, above the largest signed byte
        // value, and 146 must come back unchanged.
        CubeWire action = CubeWire.action(14, 1, 146, 3, new byte[] {0, 1, 2});
        CubeWire back = CubeWire.read(new DataInputStream(new ByteArrayInputStream(bytes(action))));
        assertEquals(146, back.actionY);
        assertArrayEquals(new byte[] {0, 1, 2}, back.nativePayload);
    }

    @Test public void theStoreKeepsCubesAcrossReopeningAndRejectsDamage() throws IOException {
        Path root = Files.createTempDirectory("cubes");
        try (CubeStore store = new CubeStore(root)) {
            Cube first = cube(2, 9, 2), second = cube(2, -3, 2);
            second.runtimeData = new byte[] {9, 8, 7};
            store.saveBatch(Arrays.asList(first, second));
            // TreeSet sorts and removes duplicates, so the check does not depend on the order in
            // which knownY returns heights.
            assertEquals(Arrays.asList(-3, 9), new java.util.ArrayList<Integer>(new java.util.TreeSet<Integer>(store.knownY(2, 2))));
        }
        try (CubeStore store = new CubeStore(root)) {
            // load gives an Optional: present for a saved cube, empty for one never written.
            Cube loaded = store.load(new CubePos(2, -3, 2)).get();
            assertEquals(17, loaded.block(3, 4, 5));
            assertArrayEquals(new byte[] {9, 8, 7}, loaded.runtimeData);
            assertFalse(store.load(new CubePos(5, 5, 5)).isPresent());
        }
        // Cube files are named x_y_z.cube under the root; this one belongs to the cube at (2, 9,
        // 2).
        Path file = root.resolve("2_9_2.cube");
        // The byte changed here lies inside that cube's saved file, and the store that wrote it is
        // already closed.
        try (RandomAccessFile raw = new RandomAccessFile(file.toFile(), "rw")) {
            raw.seek(100);
            raw.write(raw.read() ^ 0xFF);
        }
        try (CubeStore store = new CubeStore(root)) {
            IOException damaged = assertThrows(IOException.class, () -> store.load(new CubePos(2, 9, 2)));
            // The message is passed as the assertion text, so a different failure shows what was
            // thrown.
            assertTrue(damaged.getMessage(), damaged.getMessage().contains("checksum"));
        }
    }
}
