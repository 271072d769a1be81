// Stand-in: packet of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.packet.common.serverbound;

import io.netty.buffer.ByteBuf;

import java.util.List;

import org.geysermc.mcprotocollib.protocol.codec.MinecraftPacket;
import org.geysermc.mcprotocollib.protocol.codec.MinecraftTypes;
import org.geysermc.mcprotocollib.protocol.data.game.entity.player.HandPreference;
import org.geysermc.mcprotocollib.protocol.data.game.setting.ChatVisibility;
import org.geysermc.mcprotocollib.protocol.data.game.setting.ParticleStatus;
import org.geysermc.mcprotocollib.protocol.data.game.setting.SkinPart;

/**
 * Only writes itself; the library class can also decode from a ByteBuf through a constructor,
 * which this record lacks.
 */
public record ServerboundClientInformationPacket(String locale, int renderDistance, ChatVisibility chatVisibility, boolean useChatColors, List<SkinPart> visibleParts, HandPreference mainHand, boolean textFilteringEnabled, boolean allowsListing, ParticleStatus particleStatus) implements MinecraftPacket {
    @Override
    public void serialize(ByteBuf buf) {
        MinecraftTypes.writeString(buf, locale);
        buf.writeByte(renderDistance);
        MinecraftTypes.writeVarInt(buf, chatVisibility.ordinal());
        buf.writeBoolean(useChatColors);
        int parts = 0;
        for (SkinPart part : visibleParts) parts |= 1 << part.ordinal();
        buf.writeByte(parts);
        MinecraftTypes.writeVarInt(buf, mainHand.ordinal());
        buf.writeBoolean(textFilteringEnabled);
        buf.writeBoolean(allowsListing);
        MinecraftTypes.writeVarInt(buf, particleStatus.ordinal());
    }
}
