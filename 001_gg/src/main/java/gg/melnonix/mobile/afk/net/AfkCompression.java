/*
 * Zlib packet compression for mcprotocollib built on one Deflater and one Inflater per instance,
 * with two scratch arrays reused across calls. inflate and deflate each copy the readable input
 * into the input array, run their codec, write the result to out, then reset the codec so the next
 * packet starts fresh. The instance holds this mutable state with no locking. close ends both
 * codecs and must be the last call.
 */
package gg.melnonix.mobile.afk.net;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.geysermc.mcprotocollib.network.compression.PacketCompression;

/** Zlib compression on java.util.zip with reused buffers; oversized buffers are not kept. */
final class AfkCompression implements PacketCompression {
    /**
     * 1 MiB. Arrays up to this size are kept for reuse; larger ones are allocated for a single
     * call and then dropped.
     */
    private static final int KEEP_MAX = 1 << 20;

    private final Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION);
    private final Inflater inflater = new Inflater();
    /**
     * inBuffer holds the copied input and outBuffer the produced output; both start at 8192 bytes
     * and only grow.
     */
    private byte[] inBuffer = new byte[8192];
    private byte[] outBuffer = new byte[8192];

    @Override
    public void inflate(ByteBuf in, ByteBuf out, int decompressedLength) throws DataFormatException {
        int length = in.readableBytes();
        byte[] inputBytes = buffer(true, length);
        in.readBytes(inputBytes, 0, length);
        inflater.setInput(inputBytes, 0, length);
        try {
            byte[] outputBytes = buffer(false, decompressedLength);
            int written = 0;
            // Stops at the exact length, at the end of the stream, or when the inflater makes no
            // progress for lack of input or a dictionary. For example, a stream that ends after 90
            // of 100 announced bytes leaves written at 90 and fails the check below.
            while (written < decompressedLength && !inflater.finished()) {
                int produced = inflater.inflate(outputBytes, written, decompressedLength - written);
                written += produced;
                if (produced == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
            }
            if (written != decompressedLength) {
                throw new DecoderException("Badly compressed packet: " + written + " of "
                        + decompressedLength + " bytes");
            }
            out.writeBytes(outputBytes, 0, written);
        } finally {
            // Reset in finally so that a failed packet leaves no stale state for the next one.
            inflater.reset();
        }
    }

    @Override
    public void deflate(ByteBuf in, ByteBuf out) {
        int length = in.readableBytes();
        byte[] inputBytes = buffer(true, length);
        in.readBytes(inputBytes, 0, length);
        deflater.setInput(inputBytes, 0, length);
        deflater.finish();
        // Output is drained in chunks the size of outBuffer, which is at least 8192 bytes and may
        // be larger if inflate grew it.
        byte[] outputBytes = buffer(false, 8192);
        while (!deflater.finished()) {
            out.writeBytes(outputBytes, 0, deflater.deflate(outputBytes, 0, outputBytes.length));
        }
        deflater.reset();
    }

    @Override
    public void close() {
        // After this, neither codec can be used again.
        deflater.end();
        inflater.end();
    }

    /** Grows the buffer on demand. Anything above KEEP_MAX is served but not retained. */
    private byte[] buffer(boolean input, int needed) {
        byte[] buffer = input ? inBuffer : outBuffer;
        if (buffer.length >= needed) {
            return buffer; // already large enough
        }
        byte[] grown = new byte[needed];
        // A 2 MiB request, for example, gets a fresh array, while the kept array stays at its old
        // size.
        if (needed <= KEEP_MAX) {
            if (input) {
                inBuffer = grown;
            } else {
                outBuffer = grown;
            }
        }
        return grown;
    }
}
