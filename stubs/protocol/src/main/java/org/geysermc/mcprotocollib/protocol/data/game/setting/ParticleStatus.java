// Stand-in: replacement of the protocol library's particle setting (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.data.game.setting;

/** Sent as its ordinal. */
public enum ParticleStatus {
    ALL, DECREASED, MINIMAL
}
