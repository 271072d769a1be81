// Stand-in: packet of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.packet.login.serverbound;

import io.netty.buffer.ByteBuf;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.geysermc.mcprotocollib.protocol.codec.MinecraftPacket;
import org.geysermc.mcprotocollib.protocol.codec.MinecraftTypes;

/** The shared secret and the server's challenge, each encrypted with the server's RSA key. */
public final class ServerboundKeyPacket implements MinecraftPacket {
    private final byte[] sharedKey;
    private final byte[] encryptedChallenge;

    /**
     * Unlike the library class, which can also read this packet and decrypt its fields with the
     * private key, this stub only encrypts and writes it.
     */
    public ServerboundKeyPacket(PublicKey publicKey, SecretKey secretKey, byte[] challenge) {
        this.sharedKey = rsa(publicKey, secretKey.getEncoded());
        this.encryptedChallenge = rsa(publicKey, challenge);
    }

    private static byte[] rsa(Key key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException problem) {
            throw new IllegalStateException("Could not encrypt the login key", problem);
        }
    }

    @Override
    public void serialize(ByteBuf buf) {
        MinecraftTypes.writeByteArray(buf, sharedKey);
        MinecraftTypes.writeByteArray(buf, encryptedChallenge);
    }
}
