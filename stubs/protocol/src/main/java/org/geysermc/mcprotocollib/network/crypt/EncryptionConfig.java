// Stand-in: replacement of the protocol library's encryption settings (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.network.crypt;

public record EncryptionConfig(PacketEncryption encryption) {
}
