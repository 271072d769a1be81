/*
 * Encodes and decodes the binary frames exchanged for cubic worlds: a hello carrying the gameplay
 * height offer and world identity, cube snapshots, unloads, client actions and server events. The
 * static factories build a frame. write validates it and emits a fixed header followed by a
 * kind-specific body. read parses the same layout, checks its CRCs and runs the same validation
 * before returning. The layout depends on process-wide switches, full() here and the height mode
 * in CubeWorldProfile, so both endpoints must run with the same settings. A snapshot's encoded
 * body is built once and cached on the instance.
 */
package veil.cubic;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

public final class CubeWire {
    public static final int HELLO = 1;
    public static final int SNAPSHOT = 2;
    public static final int UNLOAD = 3;
    public static final int ACTION = 4;
    public static final int EVENT = 5;
    public static final int CAPABILITY_MAGIC = 0x5643;
    public static final int SPAWNER_INFO = 200;
    /**
     * Upper limit, checked on both write and read, for an action or event payload; spawner events
     * use the smaller MAX_SPAWNER_BYTES instead.
     */
    public static final int MAX_ACTION_BYTES = 2048;
    public static final int MAX_SPAWNER_BYTES = 128;
    /**
     * True when the marker resource is on the classpath. full() also turns on through the
     * veil.cubic.full system property, which it reads on every call.
     */
    private static final boolean FULL_ARTIFACT =
            CubeWire.class.getResource("/veil-full-cubic.enabled") != null;
    public static boolean full() {
        return FULL_ARTIFACT || Boolean.getBoolean("veil.cubic.full");
    }
    /**
     * Schema number written after the magic, which read requires to match exactly: 3 without full
     * mode, otherwise 6 for beta height, 11 for bounded height and 7 for neither.
     */
    private static int schema() {
        return full() ? (CubeWorldProfile.betaHeight() ? 6
                : (CubeWorldProfile.boundedHeight() ? 11 : 7)) : 3;
    }
    /**
     * Uncompressed snapshot size: the cube sections plus a trailing 4-byte CRC. Full bounded mode
     * adds 2048 bytes for two 256-entry int height tables (2 x 256 x 4). read uses this as the
     * exact raw length, and inflate requires the decompressed size to equal it.
     */
    private static int snapshotBytes() {
        return 10244
                + (full() && CubeWorldProfile.boundedHeight()
                ? 2048 : 0);
    }
    /**
     * Deflate output may be up to 64 bytes longer than the raw snapshot. This sizes the deflate
     * buffer and bounds the length field accepted on read, at most 12356, which fits the unsigned
     * short it is sent in.
     */
    private static int compressedLimit() {
        return snapshotBytes() + 64;
    }
    /** Negotiated gameplay height of the emitting endpoint. */
    public int profileMinY = CubeWorldProfile.minimumY();
    public int profileMaxY = CubeWorldProfile.maximumY();
    /**
     * Written only in bounded-height mode; validate requires it to be non-negative.
     */
    public long worldEpoch;
    public UUID worldUid = new UUID(0L, 0L);
    public int dimension;

    /**
     * Defaults to HELLO, so a plain new instance is a hello frame; read overwrites it with the
     * received byte.
     */
    public int kind = HELLO;
    public CubePos pos = new CubePos(0, 0, 0);
    public long epoch;
    public long revision;
    public Cube cube;
    /**
     * May be null on write, where it is encoded as 256 Integer.MIN_VALUE entries, so a decoded
     * frame gets an array of that sentinel rather than null. Height tables are carried only in
     * full bounded mode.
     */
    public int[] skyHeights;
    public int[] weatherHeights;
    public int nativeId;
    public int actionX, actionY, actionZ;
    public byte[] nativePayload;
    /**
     * Cached encoded snapshot body, deflated in full mode and raw otherwise. It is set by
     * payload() on first use, or by read to the received bytes.
     */
    private byte[] snapshotPayload;

    /**
     * Takes pos from source so that validate's requirement that cube.pos equals pos holds. The
     * cube field holds source.copy(), not source itself, and the encoded body is built lazily by
     * payload().
     */
    public static CubeWire snapshot(Cube source, long epochValue,
                                    long revisionValue) {
        CubeWire wire = new CubeWire();
        wire.kind = SNAPSHOT;
        wire.pos = source.pos;
        wire.epoch = epochValue;
        wire.revision = revisionValue;
        wire.cube = source.copy();
        return wire;
    }

    public static CubeWire unload(CubePos position, long epochValue) {
        CubeWire wire = new CubeWire();
        wire.kind = UNLOAD;
        wire.pos = position;
        wire.epoch = epochValue;
        return wire;
    }
    /**
     * Derives pos from the block coordinates with CubePos.fromBlocks, which validate later
     * requires, and clones the payload array. Epoch and revision stay 0, as ACTION validation
     * demands.
     */
    public static CubeWire action(int nativeIdValue, int x, int y, int z,
                                  byte[] payload) {
        CubeWire wire = new CubeWire();
        wire.kind = ACTION;
        wire.nativeId = nativeIdValue;
        wire.actionX = x;
        wire.actionY = y;
        wire.actionZ = z;
        wire.pos = CubePos.fromBlocks(x, y, z);
        wire.nativePayload = payload.clone();
        return wire;
    }

    /**
     * Builds on action() and then switches the kind. Unlike actions, events need a positive epoch
     * and a positive revision, so callers must pass nonzero values or write rejects the frame.
     */
    public static CubeWire event(int nativeIdValue, int x, int y, int z,
                                 byte[] payload, long epochValue,
                                 long revisionValue) {
        CubeWire wire = action(nativeIdValue, x, y, z, payload);
        wire.kind = EVENT;
        wire.epoch = epochValue;
        wire.revision = revisionValue;
        return wire;
    }

    /**
     * Predicts how many bytes write will emit. The 35-byte header is the 4-byte magic, 2-byte
     * schema, 1-byte kind, three 4-byte coordinates and two 8-byte longs, and bounded mode adds
     * the 8-byte world epoch. A bounded HELLO adds 28 (two ints, the two UUID longs and one int).
     * A snapshot adds its encoded body, plus a 2-byte length in full mode. An action or event adds
     * 19 (id byte, three ints, length short, CRC int) plus the payload.
     */
    public int size() {
        try {
            int header = 35
                    + (CubeWorldProfile.boundedHeight() ? 8 : 0);
            if (kind == HELLO) {
                return header
                        + (CubeWorldProfile.boundedHeight() ? 28 : 0);
            }
            if (kind == SNAPSHOT) {
                // Calling size on a snapshot encodes and caches the body, and write later sends
                // those same bytes.
                return header + payload().length + (full() ? 2 : 0);
            }
            if (kind == ACTION || kind == EVENT) {
                return header + 19 + nativePayload.length;
            }
            return header;
        } catch (IOException impossible) {
            throw new IllegalStateException(
                    "Cannot encode cubic snapshot", impossible);
        }
    }

    /**
     * Validation runs before the first byte is written, so an invalid frame throws without writing
     * anything. The field order here must match read exactly.
     */
    public void write(DataOutputStream out) throws IOException {
        validate();
        out.writeInt(1447248689);
        out.writeShort(schema());
        out.writeByte(kind);
        out.writeInt(pos.x);
        out.writeInt(pos.y);
        out.writeInt(pos.z);
        out.writeLong(epoch);
        out.writeLong(revision);
        // Bounded mode carries the world epoch in every frame, not only in HELLO.
        if (CubeWorldProfile.boundedHeight()) {
            out.writeLong(worldEpoch);
        }
        // Only a bounded HELLO carries the height offer and world identity, and validate requires
        // its position, epoch and revision to be zero.
        if (kind == HELLO
                && CubeWorldProfile.boundedHeight()) {
            out.writeInt(profileMinY);
            out.writeInt(profileMaxY);
            out.writeLong(worldUid.getMostSignificantBits());
            out.writeLong(worldUid.getLeastSignificantBits());
            out.writeInt(dimension);
        }
        if (kind == SNAPSHOT) {
            byte[] compressed = payload();
            // In full mode the body is deflated and of variable size, so its length is sent first;
            // otherwise the reader expects the fixed raw size.
            if (full()) {
                out.writeShort(compressed.length);
            }
            out.write(compressed);
        }
        if (kind == ACTION || kind == EVENT) {
            // The CRC covers the header fields as well as the body (see nativeCRC), so a receiver
            // rejects a body paired with a different kind, position, epoch or revision.
            byte[] body = actionBody();
            out.write(body);
            out.writeInt(nativeCRC(body));
        }
    }

    /**
     * Reads one frame in write's layout. The magic and schema must match first, and every length
     * is bounded before any allocation. The frame then passes the same validate as write before it
     * is returned. Malformed or truncated input surfaces as IOException, including EOFException
     * from the stream.
     */
    public static CubeWire read(DataInputStream in) throws IOException {
        if (in.readInt() != 1447248689
                || in.readUnsignedShort() != schema()) {
            throw new IOException("Unsupported cubic wire schema");
        }
        CubeWire wire = new CubeWire();
        wire.kind = in.readUnsignedByte();
        try {
            // The CubePos constructor may reject coordinates with IllegalArgumentException; this
            // is turned into IOException so callers handle a single failure type.
            wire.pos = new CubePos(in.readInt(), in.readInt(), in.readInt());
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Invalid cubic wire coordinate", invalid);
        }
        wire.epoch = in.readLong();
        wire.revision = in.readLong();
        if (CubeWorldProfile.boundedHeight()) {
            wire.worldEpoch = in.readLong();
        }
        if (wire.kind == HELLO
                && CubeWorldProfile.boundedHeight()) {
            wire.profileMinY = in.readInt();
            wire.profileMaxY = in.readInt();
            wire.worldUid = new UUID(in.readLong(), in.readLong());
            wire.dimension = in.readInt();
        }
        if (wire.kind == SNAPSHOT) {
            byte[] raw;
            if (full()) {
                int length = in.readUnsignedShort();
                // Length 0 and anything above compressedLimit are rejected before the buffer is
                // allocated.
                if (length < 1 || length > compressedLimit()) {
                    throw new IOException("Invalid cubic compressed length");
                }
                // The received compressed bytes are cached, so re-encoding this frame sends them
                // unchanged.
                wire.snapshotPayload = new byte[length];
                in.readFully(wire.snapshotPayload);
                raw = inflate(wire.snapshotPayload);
            } else {
                raw = new byte[snapshotBytes()];
                in.readFully(raw);
                wire.snapshotPayload = raw;
            }
            DataInputStream cubeStream = new DataInputStream(
                    new ByteArrayInputStream(raw));
            wire.cube = new Cube(wire.pos);
            // The Cube constructor allocates the section arrays, which are filled in place in the
            // same order that payload writes them.
            for (byte[] section : arrays(wire.cube)) {
                cubeStream.readFully(section);
            }
            if (full()
                    && CubeWorldProfile.boundedHeight()) {
                wire.skyHeights = readHeights(cubeStream);
                wire.weatherHeights = readHeights(cubeStream);
            }
            // The CRC sits in the last 4 bytes and covers everything before it. It is read after
            // the sections and height tables, so their total must be exactly raw.length - 4 for it
            // to line up.
            java.util.zip.CRC32 checksum = new java.util.zip.CRC32();
            checksum.update(raw, 0, raw.length - 4);
            if (cubeStream.readInt() != (int) checksum.getValue()) {
                throw new IOException("Cubic wire CRC mismatch");
            }
            // CubeWorldProfile.validate returns early unless beta or bounded mode is on, and this
            // branch skips bounded mode. In effect, only beta mode rejects non-empty cubes outside
            // the height band here.
            if (!CubeWorldProfile.boundedHeight()) {
                CubeWorldProfile.validate(wire.cube);
            }
        }
        if (wire.kind == ACTION || wire.kind == EVENT) {
            wire.nativeId = in.readUnsignedByte();
            wire.actionX = in.readInt();
            wire.actionY = in.readInt();
            wire.actionZ = in.readInt();
            // A zero length is rejected here, matching validate's rule that payloads are
            // non-empty.
            int length = in.readUnsignedShort();
            if (length == 0 || length > MAX_ACTION_BYTES) {
                throw new IOException("Invalid cubic action length");
            }
            wire.nativePayload = new byte[length];
            in.readFully(wire.nativePayload);
            // The body is re-encoded from the parsed fields to recompute the CRC. Because the
            // header fields are already parsed into this instance, nativeCRC covers the same bytes
            // as on write.
            if (in.readInt() != wire.nativeCRC(wire.actionBody())) {
                throw new IOException("Cubic action CRC mismatch");
            }
        }
        wire.validate();
        return wire;
    }

    /**
     * Fixed order of the four byte sections, which both payload and read rely on.
     */
    private static byte[][] arrays(Cube value) {
        return new byte[][]{value.blocks, value.metadata, value.blockLight,
                value.skyLight};
    }
    /**
     * Always reads exactly 256 ints, then applies the range check.
     */
    private static int[] readHeights(DataInputStream input) throws IOException {
        int[] result = new int[256];
        for (int index = 0; index < result.length; index++) {
            result[index] = input.readInt();
        }
        checkHeights(result);
        return result;
    }
    /**
     * null passes, since writeHeights encodes it as sentinels. Each entry must be
     * Integer.MIN_VALUE or lie in -67104768..67104768 inclusive; for example, 67104769 throws.
     */
    private static void checkHeights(int[] result) throws IOException {
        if (result == null) { return; }
        if (result.length != 256) {
            throw new IOException("Invalid cubic column header length");
        }
        for (int height : result) {
            if (height != Integer.MIN_VALUE && (height < -67104768
                    || height > 67104768)) {
                throw new IOException("Invalid cubic column header height");
            }
        }
    }
    private static void writeHeights(DataOutputStream output, int[] result)
            throws IOException {
        checkHeights(result);
        for (int index = 0; index < 256; index++) {
            output.writeInt(result == null ? Integer.MIN_VALUE : result[index]);
        }
    }

    /**
     * Builds the snapshot body once and caches it, so later changes to cube or the height tables
     * do not reach this instance's encoding. The layout is the four sections, then the two height
     * tables in full bounded mode, then a CRC32 of all preceding bytes; in full mode the whole
     * block is deflated. synchronized stops concurrent size and write calls from building it
     * twice.
     */
    private synchronized byte[] payload() throws IOException {
        if (snapshotPayload != null) { return snapshotPayload; }
        ByteArrayOutputStream raw = new ByteArrayOutputStream(
                snapshotBytes());
        DataOutputStream dataOut = new DataOutputStream(raw);
        for (byte[] section : arrays(cube)) { dataOut.write(section); }
        if (full()
                && CubeWorldProfile.boundedHeight()) {
            writeHeights(dataOut, skyHeights);
            writeHeights(dataOut, weatherHeights);
        }
        dataOut.flush();

        java.util.zip.CRC32 checksum = new java.util.zip.CRC32();
        // The stream is flushed first so the checksum sees every byte written so far. The CRC
        // itself is appended afterwards and is not part of its own input.
        checksum.update(raw.toByteArray());
        dataOut.writeInt((int) checksum.getValue());
        dataOut.flush();
        byte[] uncompressed = raw.toByteArray();
        if (!full()) {
            snapshotPayload = uncompressed;
            return uncompressed;
        }
        java.util.zip.Deflater deflater =
                new java.util.zip.Deflater(java.util.zip.Deflater.BEST_SPEED);
        try {
            deflater.setInput(uncompressed);
            deflater.finish();
            // A single deflate call into a buffer of compressedLimit bytes. If the output does not
            // fit, finished() stays false and the frame is refused rather than truncated.
            byte[] buffer = new byte[compressedLimit()];
            int written = deflater.deflate(buffer);
            if (!deflater.finished() || written == 0) {
                throw new IOException(
                        "Cubic snapshot compression exceeded bound");
            }
            return snapshotPayload = java.util.Arrays.copyOf(
                    buffer, written);
        } finally {
            // end releases the native compression state whether or not compression succeeded.
            deflater.end();
        }
    }

    /**
     * Accepts only a stream that decompresses to exactly snapshotBytes() and leaves no trailing
     * input. The buffer is one byte larger than expected, so an oversize stream shows up as
     * written exceeding snapshotBytes() instead of being cut silently. The loop stops when inflate
     * returns 0, which covers both needing more input and a finished stream.
     */
    private static byte[] inflate(byte[] compressed) throws IOException {
        java.util.zip.Inflater inflater = new java.util.zip.Inflater();
        try {
            inflater.setInput(compressed);
            byte[] buffer = new byte[snapshotBytes() + 1];
            int written = 0;
            while (written < buffer.length && !inflater.finished()) {
                int inflated = inflater.inflate(buffer, written,
                        buffer.length - written);
                if (inflated == 0) { break; }
                written += inflated;
            }
            if (written != snapshotBytes()
                    || !inflater.finished()
                    || inflater.getRemaining() != 0) {
                throw new IOException("Invalid cubic compressed snapshot");
            }
            return java.util.Arrays.copyOf(buffer, written);
        } catch (java.util.zip.DataFormatException malformed) {
            throw new IOException("Invalid cubic compressed snapshot",
                    malformed);
        } finally {
            inflater.end();
        }
    }
    /**
     * Layout of an action or event body: id byte, block coordinates, unsigned-short length, then
     * the payload. The id is written as one byte and read back unsigned, so only values 0..255
     * round-trip.
     */
    private byte[] actionBody() throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        out.writeByte(nativeId);
        out.writeInt(actionX);
        out.writeInt(actionY);
        out.writeInt(actionZ);
        out.writeShort(nativePayload.length);
        out.write(nativePayload);
        out.flush();
        return stream.toByteArray();
    }
    /**
     * CRC32 over the kind, position, epoch, revision and body, cast to int so it compares directly
     * with readInt.
     */
    private int nativeCRC(byte[] body) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        out.writeByte(kind);
        out.writeInt(pos.x);
        out.writeInt(pos.y);
        out.writeInt(pos.z);
        out.writeLong(epoch);
        out.writeLong(revision);
        out.write(body);
        out.flush();
        java.util.zip.CRC32 checksum = new java.util.zip.CRC32();
        checksum.update(stream.toByteArray());
        return (int) checksum.getValue();
    }
    /**
     * Shared by write and read; throws IOException on the first broken rule. Every frame needs a
     * kind of 1..5, a non-negative epoch, revision and world epoch, and a world UID. Snapshots,
     * unloads and events need a positive epoch, and a snapshot needs a cube at pos and a positive
     * revision.
     */
    private void validate() throws IOException {
        if (kind == SNAPSHOT) {
            checkHeights(skyHeights);
            checkHeights(weatherHeights);
        }
        if (worldEpoch < 0L || worldUid == null) {
            throw new IOException("Invalid cubic world identity");
        }
        // The hello's offered range must pass CubeWorldProfile.checkBounds. For example,
        // -4096..4095 passes, while -4090..4095 fails because -4090 is not a multiple of 16.
        if (kind == HELLO
                && CubeWorldProfile.boundedHeight()) {
            try {
                CubeWorldProfile.checkBounds(
                        profileMinY, profileMaxY);
            } catch (IllegalArgumentException invalid) {
                throw new IOException(
                        "Invalid cubic profile offer", invalid);
            }
            if (pos.x != 0 || pos.y != 0 || pos.z != 0
                    || epoch != 0L || revision != 0L) {
                throw new IOException("Invalid cubic profile HELLO");
            }
        }
        if (kind < HELLO || kind > EVENT
                || epoch < 0L || revision < 0L
                || ((kind == SNAPSHOT || kind == UNLOAD || kind == EVENT)
                    && epoch == 0L)
                || (kind == SNAPSHOT
                    && (cube == null || revision == 0L
                    || !cube.pos.equals(pos)))) {
            throw new IOException("Invalid cubic wire frame");
        }
        // Actions always allow ids 14 and 15, and allow 130 only in full mode without beta height.
        // They must carry zero epoch and revision, a payload of 1..2048 bytes and coordinates
        // accepted by CubePolicy.formatValid. Their pos must match the cube containing those
        // coordinates.
        if (kind == ACTION
                && (((nativeId != 14 && nativeId != 15)
                    && (nativeId != 130
                    || !full()
                    || CubeWorldProfile.betaHeight()))
                    || epoch != 0L
                    || revision != 0L
                || nativePayload == null || nativePayload.length == 0
                || nativePayload.length > MAX_ACTION_BYTES
                || !CubePolicy.formatValid(actionX, actionY, actionZ)
                || !pos.equals(
                CubePos.fromBlocks(actionX, actionY, actionZ)))) {
            throw new IOException("Invalid cubic action frame");
        }
        // Id 200 counts as a spawner event only in full mode. The flag is consulted only for EVENT
        // frames, where it also lowers the payload cap to 128 bytes.
        boolean spawnerEvent = nativeId == SPAWNER_INFO && full();
        // Events allow ids 54 and 61, id 130 under the same rule as actions, and spawner events.
        // Unlike actions they need a positive revision; their positive epoch is already required
        // above.
        if (kind == EVENT
                && (((nativeId != 54 && nativeId != 61)
                    && (nativeId != 130
                    || !full()
                    || CubeWorldProfile.betaHeight())
                    && !spawnerEvent)
                || revision == 0L
                || nativePayload == null || nativePayload.length == 0
                || nativePayload.length > (spawnerEvent
                ? MAX_SPAWNER_BYTES : MAX_ACTION_BYTES)
                || !CubePolicy.formatValid(actionX, actionY, actionZ)
                || !pos.equals(
                CubePos.fromBlocks(actionX, actionY, actionZ)))) {
            throw new IOException("Invalid cubic event frame");
        }
    }
}
