// Stand-in: part of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata;

import io.netty.buffer.ByteBuf;

/**
 * The entity metadata kinds by network id. Each {@code _lambda$static$N} (and the renamed forms
 * the bundled id lookups call) maps an id to its kind; the rest read and write plain values.
 */
public final class MetadataTypes {
    private MetadataTypes() {
    }

    /**
     * Every lookup in this stub builds a new bare MetadataType that holds only the id, whatever
     * the id, so repeated calls give distinct objects and never a subtype such as IntMetadataType;
     * the library's registry lambdas build typed kinds that carry their reader, writer and value
     * factory, and its fields keep one shared instance per kind.
     */
    private static MetadataType<?> type(int id) {
        return new MetadataType<>(id);
    }

    public static byte readSignedByte(ByteBuf buf) {
        return buf.readByte();
    }

    public static void writeSignedByte(ByteBuf buf, byte value) {
        buf.writeByte(value);
    }

    public static float $r8$lambda$fkMdPPHlxHfp647Zfe2aFNMnrJA(ByteBuf buf) {
        return buf.readFloat();
    }

    public static Object _lambda$static$1(int id) {
        return type(id);
    }

    public static Object _lambda$static$2(int id) {
        return type(id);
    }

    public static Object _lambda$static$3(int id) {
        return type(id);
    }

    public static Object _lambda$static$4(int id) {
        return type(id);
    }

    public static Object _lambda$static$5(int id) {
        return type(id);
    }

    public static Object _lambda$static$6(int id) {
        return type(id);
    }

    public static Object _lambda$static$7(int id) {
        return type(id);
    }

    public static Object _lambda$static$8(int id) {
        return type(id);
    }

    public static Object _lambda$static$9(int id) {
        return type(id);
    }

    public static Object _lambda$static$12(int id) {
        return type(id);
    }

    public static Object _lambda$static$13(int id) {
        return type(id);
    }

    public static Object _lambda$static$14(int id) {
        return type(id);
    }

    public static Object _lambda$static$15(int id) {
        return type(id);
    }

    public static Object _lambda$static$16(int id) {
        return type(id);
    }

    public static Object _lambda$static$17(int id) {
        return type(id);
    }

    public static Object _lambda$static$18(int id) {
        return type(id);
    }

    public static Object _lambda$static$19(int id) {
        return type(id);
    }

    public static Object _lambda$static$20(int id) {
        return type(id);
    }

    public static Object _lambda$static$21(int id) {
        return type(id);
    }

    public static Object _lambda$static$22(int id) {
        return type(id);
    }

    public static Object _lambda$static$23(int id) {
        return type(id);
    }

    public static Object _lambda$static$24(int id) {
        return type(id);
    }

    public static Object _lambda$static$25(int id) {
        return type(id);
    }

    public static Object _lambda$static$26(int id) {
        return type(id);
    }

    public static Object _lambda$static$27(int id) {
        return type(id);
    }

    public static Object _lambda$static$28(int id) {
        return type(id);
    }

    public static Object _lambda$static$29(int id) {
        return type(id);
    }

    public static Object _lambda$static$30(int id) {
        return type(id);
    }

    public static Object _lambda$static$31(int id) {
        return type(id);
    }

    public static Object _lambda$static$32(int id) {
        return type(id);
    }

    public static Object _lambda$static$33(int id) {
        return type(id);
    }

    public static Object _lambda$static$34(int id) {
        return type(id);
    }

    public static Object _lambda$static$35(int id) {
        return type(id);
    }

    public static Object _lambda$static$39(int id) {
        return type(id);
    }

    public static Object _lambda$static$40(int id) {
        return type(id);
    }

    public static Object _lambda$static$41(int id) {
        return type(id);
    }

    public static Object _lambda$static$42(int id) {
        return type(id);
    }

    public static Object _lambda$static$43(int id) {
        return type(id);
    }

    public static Object get(int id) {
        return type(id);
    }

    public static Object lambdaStatic36(int id) {
        return type(id);
    }

    public static Object lambdaStatic37(int id) {
        return type(id);
    }

    public static Object lambdaStatic38(int id) {
        return type(id);
    }

    public static Object lookup(int id) {
        return type(id);
    }
}
