/*
 * Defines a versioned binary frame for exchanging skin images and moves it to and from data
 * streams. The Frame constructor checks every combination of kind, account name, digest and
 * payload, so frames from the factories and from read all pass the same rules; read turns a failed
 * check into IOException. On the wire a frame is a version byte, a kind byte, a name-length byte,
 * the name bytes, 32 digest bytes, a two-byte image length and then the image. write and size
 * follow that same layout.
 */
package veil.skin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Versioned binary frame for skin exchange. */
public final class SkinBinary {
    public static final int VERSION = 2;
    public static final int HELLO = 1;
    public static final int OFFER = 2;
    public static final int GET = 3;
    public static final int DATA = 4;
    public static final int SET = 5;
    public static final int DELETE = 6;
    public static final int ACK = 7;
    public static final int RATE = 8;
    public static final int REJECT = 9;

    /**
     * Digest placeholder for frames that carry no image reference: the constructor requires it for
     * HELLO, DELETE, RATE and REJECT and forbids it for GET, DATA and SET.
     */
    public static final String NONE =
            "0000000000000000000000000000000000000000000000000000000000000000";

    private SkinBinary() {}

    public static final class Frame {
        public final int kind;
        public final String name;
        public final String hash;
        public final byte[] image;

        public Frame(int kind, String name, String hash, byte[] image) {
            this.kind = kind;
            this.name = name;
            this.hash = hash;
            // The image is cloned before validation, so later changes to the caller's array do not
            // reach the frame, and a null image becomes an empty array.
            this.image = image == null ? new byte[0] : image.clone();
            // The digest must be 64 lowercase hex characters, which is the form SkinCodec.digest
            // and read both produce.
            if (kind < HELLO || kind > REJECT || name == null || hash == null
                    || !hash.matches("[0-9a-f]{64}")
                    || this.image.length > SkinCodec.MAX_PNG) {
                throw new IllegalArgumentException("Invalid skin frame");
            }
            boolean account = kind == OFFER || kind == GET || kind == DATA;
            if (account) {
                // The name must already be in the lowercase form SkinCodec.account returns, so
                // "Steve" is rejected and "steve" passes; account itself throws for names outside
                // 3 to 16 letters, digits or underscores.
                if (!name.equals(SkinCodec.account(name))) {
                    throw new IllegalArgumentException("Invalid skin account");
                }
            } else if (!name.isEmpty()) {
                throw new IllegalArgumentException("Unexpected skin account");
            }
            boolean payload = kind == DATA || kind == SET;
            // DATA and SET need at least 24 image bytes, the same minimum SkinCodec.read checks,
            // and every other kind must carry none.
            if ((payload && this.image.length < 24)
                    || (!payload && this.image.length != 0)) {
                throw new IllegalArgumentException("Invalid skin payload length");
            }
            // OFFER and ACK are in neither group, so they accept any well-formed digest, including
            // NONE.
            if (((kind == GET || kind == DATA || kind == SET) && hash.equals(NONE))
                    || ((kind == HELLO || kind == DELETE || kind == RATE || kind == REJECT)
                    && !hash.equals(NONE))) {
                throw new IllegalArgumentException("Invalid skin digest");
            }
        }
    }

    /**
     * Only kinds that take an empty name, no image and NONE pass here, such as HELLO or REJECT;
     * empty(GET) throws.
     */
    public static Frame empty(int kind) {
        return new Frame(kind, "", NONE, null);
    }

    public static Frame offer(String account, String hash) {
        return new Frame(OFFER, SkinCodec.account(account), hash, null);
    }

    public static Frame get(String account, String hash) {
        return new Frame(GET, SkinCodec.account(account), hash, null);
    }

    public static Frame data(String account, byte[] image) {
        // The digest is computed from the image bytes, so a DATA frame always names the hash of
        // its own payload.
        return new Frame(DATA, SkinCodec.account(account),
                SkinCodec.digest(image), image);
    }

    public static Frame set(byte[] image) {
        return new Frame(SET, "", SkinCodec.digest(image), image);
    }

    public static Frame ack(String hash) {
        return new Frame(ACK, "", hash, null);
    }

    public static Frame read(DataInputStream input) throws IOException {
        if (input.readUnsignedByte() != VERSION) {
            throw new IOException("Unsupported skin protocol");
        }
        int kind = input.readUnsignedByte();
        int accountLength = input.readUnsignedByte();
        // The length byte is read unsigned, and anything over 16 is rejected before allocation,
        // matching the 16-character account limit.
        if (accountLength > 16) {
            throw new IOException("Skin account exceeds bounds");
        }
        byte[] accountBytes = new byte[accountLength];
        byte[] rawHash = new byte[32];
        input.readFully(accountBytes);
        input.readFully(rawHash);
        StringBuilder account = new StringBuilder(accountLength);
        StringBuilder hash = new StringBuilder(64);
        // Each byte becomes one char from 0 to 255, and the constructor then rejects anything that
        // breaks the account rules.
        for (byte value : accountBytes) account.append((char) (value & 0xff));
        // Rebuilds the lowercase hex string two digits per byte, reversing the packing done in
        // write.
        for (byte value : rawHash) {
            int unsigned = value & 0xff;
            hash.append(Character.forDigit(unsigned >>> 4, 16))
                    .append(Character.forDigit(unsigned & 15, 16));
        }
        int imageLength = input.readUnsignedShort();
        // readUnsignedShort allows up to 65535, so the MAX_PNG cap is checked before the buffer is
        // allocated.
        if (imageLength > SkinCodec.MAX_PNG) {
            throw new IOException("Skin frame exceeds bounds");
        }
        byte[] image = new byte[imageLength];
        input.readFully(image);
        try {
            return new Frame(kind, account.toString(), hash.toString(), image);
        } catch (IllegalArgumentException failure) {
            throw new IOException("Invalid skin frame", failure);
        }
    }

    public static void write(Frame frame, DataOutputStream output) throws IOException {
        output.writeByte(VERSION);
        output.writeByte(frame.kind);
        // The name length and each character go out as single bytes; a valid name has at most 16
        // ASCII characters, so every one fits.
        output.writeByte(frame.name.length());
        for (int i = 0; i < frame.name.length(); i++) {
            output.writeByte(frame.name.charAt(i));
        }
        // Packs the 64 hex digits into 32 bytes, so for example "a3" becomes 10*16+3 = 163.
        for (int i = 0; i < 64; i += 2) {
            output.writeByte(Character.digit(frame.hash.charAt(i), 16) * 16
                    + Character.digit(frame.hash.charAt(i + 1), 16));
        }
        output.writeShort(frame.image.length);
        output.write(frame.image);
    }

    /**
     * Three header bytes, the name, 32 digest bytes, two length bytes and the image; an OFFER for
     * "steve" comes to 3+5+32+2+0 = 42.
     */
    public static int size(Frame frame) {
        return 3 + frame.name.length() + 32 + 2 + frame.image.length;
    }
}
