// Stand-in: replacement of the protocol library's stream cipher interface (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.network.crypt;

import java.security.GeneralSecurityException;

/** A length-preserving stream cipher for each direction. */
public interface PacketEncryption {
    byte[] encrypt(byte[] data) throws GeneralSecurityException;

    byte[] decrypt(byte[] data) throws GeneralSecurityException;
}
