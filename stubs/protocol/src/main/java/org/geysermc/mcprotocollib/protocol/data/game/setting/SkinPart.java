// Stand-in: replacement of the protocol library's skin part enum (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.data.game.setting;

/** Each part is the bit of its ordinal in the skin mask. */
public enum SkinPart {
    CAPE, JACKET, LEFT_SLEEVE, RIGHT_SLEEVE, LEFT_PANTS_LEG, RIGHT_PANTS_LEG, HAT
}
