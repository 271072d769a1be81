/*
 * Computes HMAC proofs that bind a challenge nonce to session fields, and checks received proofs
 * by recomputing them with each embedded seal passed in the public-key digest position. The two
 * proof builders, prove and proveInGame, serialize their inputs in a fixed big-endian layout and
 * key the MAC with deriveKey, which hashes a decoded domain string and the unmasked seed words.
 * The verify methods call those builders and compare results with MessageDigest.isEqual. Every
 * algorithm name, domain tag and error message comes through decryptString.
 */
package veil.security;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds and verifies HMAC proofs over a nonce and session data.
 *
 * <p>The HMAC key is a digest derived from embedded seed words. The proofs
 * can be checked against up to two embedded server seals.
 */
public final class VeilChallenge {

    public static final int PROTOCOL = 1447382069;

    /**
     * Masked words; deriveKey unmasks each one by its index before hashing it into the HMAC key.
     */
    private static final long[] seedWords = {
    };

    /**
     * Seal for slot 1, turned into big-endian bytes by longsToBytes; prove rejects a digest that
     * is not 32 bytes, so only a four-word seal can ever verify.
     */
    private static final long[] sealKeyOne = {
    };

    private static final long[] sealKeyTwo = {
    };

    /** Length of the challenge nonce in bytes. */
    public static final int NONCE_BYTES = 32;
    /** Length of the proof in bytes. */
    public static final int PROOF_BYTES = 32;
    /** Length of a server seal in bytes. */
    public static final int SEAL_BYTES = 32;

    private VeilChallenge() {
        // utility
    }

    /**
     * Computes the HMAC proof for a given nonce and session data.
     */
    public static byte[] prove(final byte[] nonce, final int protocol,
                               final long timestamp, final String minecraftName,
                               final String playerId, final String modVersion,
                               final byte[] publicKeyDigest) throws IOException {
        // Any null or wrong-length input fails here before anything is written, and the digest
        // must be exactly PROOF_BYTES long.
        if (nonce == null || nonce.length != NONCE_BYTES
                || minecraftName == null || playerId == null
                || modVersion == null || publicKeyDigest == null
                || publicKeyDigest.length != PROOF_BYTES) {
            throw new IOException(decryptString("", -1377761379, 145));
        }

        try {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream(256);
            final DataOutputStream out = new DataOutputStream(buffer);
            final byte[] domain = decryptString("", 917581543, 31).getBytes(StandardCharsets.UTF_8);
            // Each variable-length field carries a 2-byte length prefix so boundaries stay
            // unambiguous: name "ab" with id "c" encodes as 00 02 61 62 00 01 63, while "a" with
            // "bc" gives 00 01 61 00 02 62 63.
            out.writeShort(domain.length);
            out.write(domain);
            out.write(nonce);
            // writeByte keeps only the low 8 bits, so protocols differing by a multiple of 256
            // give the same proof here, whereas proveInGame writes all four bytes.
            out.writeByte(protocol);
            out.writeLong(timestamp);
            writeString(out, minecraftName);
            writeString(out, playerId);
            writeString(out, modVersion);
            out.writeShort(publicKeyDigest.length);
            out.write(publicKeyDigest);
            out.flush();

            final Mac mac = Mac.getInstance(decryptString("", 604843721, 61));
            mac.init(new SecretKeySpec(deriveKey(), decryptString("", -1176267524, 99)));
            return mac.doFinal(buffer.toByteArray());
        } catch (GeneralSecurityException e) {
            // A missing algorithm or rejected key is rethrown as IOException, so callers handle
            // one checked type.
            throw new IOException(decryptString("", 309139840, 195), e);
        }
    }

    public static byte[] proveInGame(final byte[] nonce, final int protocol,
                                     final int chunkX, final int chunkZ,
                                     final byte[] minecraftUuid, final byte[] publicKeyDigest)
            throws IOException {
        // The in-game variant takes an 8-byte nonce and a 32-byte UUID array rather than
        // NONCE_BYTES and string fields.
        if (nonce == null || nonce.length != 8
                || minecraftUuid == null || minecraftUuid.length != 32
                || publicKeyDigest == null || publicKeyDigest.length != PROOF_BYTES) {
            throw new IOException(decryptString("", -268815111, 177));
        }

        try {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream(128);
            final DataOutputStream out = new DataOutputStream(buffer);
            final byte[] domain = decryptString("", -740552516, 225).getBytes(StandardCharsets.UTF_8);
            out.writeShort(domain.length);
            out.write(domain);
            out.write(nonce);
            out.writeInt(protocol);
            out.writeInt(chunkX);
            out.writeInt(chunkZ);
            // UUID and digest lengths were fixed by the check above, so they go in raw with no
            // length prefix.
            out.write(minecraftUuid);
            out.write(publicKeyDigest);
            out.flush();

            final Mac mac = Mac.getInstance(decryptString("", 1995140771, 23));
            mac.init(new SecretKeySpec(deriveKey(), decryptString("", 1226933663, 253)));
            return mac.doFinal(buffer.toByteArray());
        } catch (GeneralSecurityException e) {
            throw new IOException(decryptString("", 1626283538, 61), e);
        }
    }

    /** Returns true when at least one server seal is non-zero. */
    public static boolean hasServerSeals() {
        // OR-folding means an empty or all-zero seal counts as absent.
        return !isAllZero(sealKeyOne) || !isAllZero(sealKeyTwo);
    }

    /**
     * Verifies a proof against every available server seal, returning
     * the 1-based slot of the seal that matched (0 if none).
     */
    public static int verifyPlatform(final byte[] nonce, final int protocol,
                                     final long timestamp, final String minecraftName,
                                     final String playerId, final String modVersion,
                                     final byte[] proof) {
        if (nonce == null || nonce.length != NONCE_BYTES || proof == null || proof.length != PROOF_BYTES) {
            return 0;
        }

        boolean slotOne = false;
        boolean slotTwo = false;
        // Both slots are tried even after slot 1 matches; if both match, slot 1 is reported.
        try {
            if (!isAllZero(sealKeyOne)) {
                // A seal that does not convert to 32 bytes makes prove throw, and the catch below
                // turns that into 0.
                final byte[] expected = prove(nonce, protocol, timestamp, minecraftName, playerId, modVersion, longsToBytes(sealKeyOne));
                slotOne = MessageDigest.isEqual(expected, proof);
            }
            if (!isAllZero(sealKeyTwo)) {
                final byte[] expected = prove(nonce, protocol, timestamp, minecraftName, playerId, modVersion, longsToBytes(sealKeyTwo));
                slotTwo = MessageDigest.isEqual(expected, proof);
            }
        } catch (IOException ex) {
            return 0;
        }

        if (slotOne) {
            return 1;
        }
        if (slotTwo) {
            return 2;
        }
        return 0;
    }

    public static boolean verify(final byte[] nonce, final int protocol,
                                 final long timestamp, final String minecraftName,
                                 final String playerId, final String modVersion,
                                 final byte[] proof) {
        // Any matching slot counts as success; the slot number is discarded.
        return verifyPlatform(nonce, protocol, timestamp, minecraftName, playerId, modVersion, proof) != 0;
    }

    /** Verifies a proof against one server seal slot (1 or 2) only. */
    public static boolean verifyInGame(final byte[] nonce, final int protocol,
                                       final int chunkX, final int chunkZ,
                                       final byte[] minecraftUuid, final int slot, final byte[] proof) {
        if (nonce == null || nonce.length != 8 || minecraftUuid == null || minecraftUuid.length != 32
                || proof == null || proof.length != PROOF_BYTES) {
            return false;
        }

        try {
            // Only 1 and 2 select a seal; slot 0 or 3 maps to null and returns false.
            final long[] key = slot == 1 ? sealKeyOne : slot == 2 ? sealKeyTwo : null;
            if (key == null || isAllZero(key)) {
                return false;
            }
            final byte[] expected = proveInGame(nonce, protocol, chunkX, chunkZ, minecraftUuid, longsToBytes(key));
            return MessageDigest.isEqual(expected, proof);
        } catch (IOException ex) {
            return false;
        }
    }

    private static boolean isAllZero(final long[] values) {
        // Any non-zero bit in any word leaves folded non-zero.
        long folded = 0L;
        for (int index = 0; index < values.length; index++) {
            folded |= values[index];
        }
        return folded == 0L;
    }

    private static byte[] longsToBytes(final long[] values) {
        // Big-endian: the word 0x0102030405060708 becomes bytes 01 02 03 04 05 06 07 08, the same
        // order deriveKey feeds its digest.
        final byte[] output = new byte[values.length * 8];

        for (int index = 0; index < values.length; index++) {
            final long value = values[index];
            final int cursor = index * 8;
            output[cursor] = (byte) (value >>> 56);
            output[cursor + 1] = (byte) (value >>> 48);
            output[cursor + 2] = (byte) (value >>> 40);
            output[cursor + 3] = (byte) (value >>> 32);
            output[cursor + 4] = (byte) (value >>> 24);
            output[cursor + 5] = (byte) (value >>> 16);
            output[cursor + 6] = (byte) (value >>> 8);
            output[cursor + 7] = (byte) value;
        }

        return output;
    }

    /** Hashes a domain string and the unmasked seed words into the HMAC key. */
    private static byte[] deriveKey() throws GeneralSecurityException {
        // The digest's output length sets the HMAC key size.
        final MessageDigest digest = MessageDigest.getInstance(decryptString("", 347906086, 75));
        digest.update(decryptString("", -1036373168, 149).getBytes(StandardCharsets.UTF_8));

        for (int index = 0; index < seedWords.length; index++) {
            // Each word is XORed with (index + 1) times a 64-bit constant, with multiplication
            // wrapping on overflow; index 0 uses the constant itself and index 1 its double mod
            // 2^64.
            final long masked = seedWords[index] ^ (0x9e3779b97f4a7c15L * (index + 1));
            for (int shift = 56; shift >= 0; shift -= 8) {
                digest.update((byte) (masked >>> shift));
            }
        }

        return digest.digest();
    }

    private static void writeString(final DataOutputStream out, final String value) throws IOException {
        // writeShort stores only the low 16 bits of the UTF-8 byte count.
        final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    /**
     * Applies a per-character XOR: for index i, key1 is xorKey XOR (i * multiplier + 90) masked to
     * 14 bits, and key2 is xorKey shifted right by 0, 4, 8 or 12 bits (by i mod 4) and masked to
     * 12 bits. Their XOR, with the low bit forced to 1, is applied, so output length equals input
     * length and only the low 14 bits of each char change.
     */
    private static String decryptString(String value, int xorKey, int multiplier) {

        final char[] c = value.toCharArray();

        for (int i = 0; i < c.length; i++) {

            final int key1 = (xorKey ^ (i * multiplier) + 90) & 0x3FFF;
            final int key2 = (xorKey >>> (i & 3) * 4) & 0xFFF;

            c[i] ^= key1 ^ key2 | 1;
        }

        return new String(c);
    }
}
