// Stand-in: replacement of the protocol library's chat setting (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.data.game.setting;

/** Sent as its ordinal. */
public enum ChatVisibility {
    FULL, SYSTEM, HIDDEN
}
