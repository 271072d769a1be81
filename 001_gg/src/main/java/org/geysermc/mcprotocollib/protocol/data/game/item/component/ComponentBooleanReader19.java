/*
 * Reads a boolean for an item component from a Netty buffer, leaving the actual decoding to
 * DataComponentTypes.
 */
package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import io.netty.buffer.ByteBuf;

public final class ComponentBooleanReader19 implements BooleanComponentType.BooleanReader {
   public Boolean read(final ByteBuf buf) {
      return BooleanComponentType.BooleanReader.super.read(buf);
   }

   /**
    * The boxed read relies on this primitive read; the class keeps no state.
    */
   public final boolean readPrimitive(final ByteBuf buf) {
      return DataComponentTypes.$r8$lambda$lCHPS6pP5b5JaeJM6qvS_WDmypQ(buf);
   }
}
