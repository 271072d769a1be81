// Stand-in: replacement of the protocol library's AES cipher (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.network.crypt;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/** AES/CFB8 with the shared secret as both key and IV, one cipher per direction. */
public final class AESEncryption implements PacketEncryption {
    private final Cipher in;
    private final Cipher out;

    public AESEncryption(Key key) throws GeneralSecurityException {
        in = Cipher.getInstance("AES/CFB8/NoPadding");
        in.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(key.getEncoded()));
        out = Cipher.getInstance("AES/CFB8/NoPadding");
        out.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(key.getEncoded()));
    }

    @Override
    public byte[] encrypt(byte[] data) {
        return data.length == 0 ? data : out.update(data);
    }

    @Override
    public byte[] decrypt(byte[] data) {
        return data.length == 0 ? data : in.update(data);
    }
}
