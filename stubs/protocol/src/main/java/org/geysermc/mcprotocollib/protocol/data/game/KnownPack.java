// Stand-in: replacement of the protocol library's known pack entry (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.data.game;

public record KnownPack(String namespace, String id, String version) {
}
