// Stand-in: replacement of the protocol library's main hand enum (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.data.game.entity.player;

/** Sent as its ordinal. */
public enum HandPreference {
    LEFT_HAND, RIGHT_HAND
}
