// Stand-in: replacement of the protocol library's compression settings (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.network.compression;

/** Packets of at least {@code threshold} bytes go compressed by {@code compression}. */
public record CompressionConfig(int threshold, PacketCompression compression, boolean validateDecompression) {
}
