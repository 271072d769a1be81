// Stand-in: replacement of the protocol library's resource pack status (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.data.game;

/** Sent as its ordinal. */
public enum ResourcePackStatus {
    SUCCESSFULLY_LOADED, DECLINED, FAILED_DOWNLOAD, ACCEPTED, DOWNLOADED, INVALID_URL, FAILED_RELOAD, DISCARDED
}
