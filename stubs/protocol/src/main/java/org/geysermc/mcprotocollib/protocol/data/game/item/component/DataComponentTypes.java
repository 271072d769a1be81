// Stand-in: part of the protocol library replacement (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import io.netty.buffer.ByteBuf;

/**
 * The item component kinds by network id. Each {@code _lambda$static$N} (and the renamed forms
 * the bundled id lookups call) maps an id to its kind; the {@code $r8$lambda$} members are the
 * plain int and boolean readers and writers.
 */
public final class DataComponentTypes {
    private DataComponentTypes() {
    }

    /**
     * Every lookup in this stub builds a new bare DataComponentType that holds only the id, for
     * any id, so two calls never return the same object and none is a BooleanComponentType or
     * IntComponentType; the library's registry lambdas build typed kinds with a key, reader,
     * writer and factory, one shared instance each, and a factory's create would throw
     * ClassCastException on a kind from here.
     */
    private static DataComponentType<?> type(int id) {
        return new DataComponentType<>(id);
    }

    public static boolean $r8$lambda$lCHPS6pP5b5JaeJM6qvS_WDmypQ(ByteBuf buf) {
        return buf.readBoolean();
    }

    public static void $r8$lambda$KAjC1TcJ46z3LwYztdwEe5GeEmw(ByteBuf buf, boolean value) {
        buf.writeBoolean(value);
    }

    /**
     * Reads a fixed four-byte big-endian int, where the library registers its int components with
     * VarInt readers, so the number of bytes consumed usually differs.
     */
    public static int $r8$lambda$sbPuTMy9L8lp_fmgN2vRstVL24k(ByteBuf buf) {
        return buf.readInt();
    }

    /**
     * Writes four fixed bytes, where the library's int components write a VarInt of one to five
     * bytes; 300, for instance, takes two bytes there and four here.
     */
    public static void $r8$lambda$_QWW_0EuRYkUDOC05sNGFvrgE_I(ByteBuf buf, int value) {
        buf.writeInt(value);
    }

    public static Object _lambda$static$0(int id) {
        return type(id);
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

    public static Object _lambda$static$10(int id) {
        return type(id);
    }

    public static Object _lambda$static$11(int id) {
        return type(id);
    }

    public static Object _lambda$static$12(int id) {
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

    public static Object _lambda$static$36(int id) {
        return type(id);
    }

    public static Object _lambda$static$37(int id) {
        return type(id);
    }

    public static Object _lambda$static$38(int id) {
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

    public static Object _lambda$static$44(int id) {
        return type(id);
    }

    public static Object _lambda$static$45(int id) {
        return type(id);
    }

    public static Object _lambda$static$46(int id) {
        return type(id);
    }

    public static Object _lambda$static$47(int id) {
        return type(id);
    }

    public static Object _lambda$static$48(int id) {
        return type(id);
    }

    public static Object _lambda$static$49(int id) {
        return type(id);
    }

    public static Object _lambda$static$50(int id) {
        return type(id);
    }

    public static Object _lambda$static$51(int id) {
        return type(id);
    }

    public static Object _lambda$static$52(int id) {
        return type(id);
    }

    public static Object _lambda$static$53(int id) {
        return type(id);
    }

    public static Object _lambda$static$54(int id) {
        return type(id);
    }

    public static Object _lambda$static$55(int id) {
        return type(id);
    }

    public static Object _lambda$static$56(int id) {
        return type(id);
    }

    public static Object _lambda$static$57(int id) {
        return type(id);
    }

    public static Object _lambda$static$58(int id) {
        return type(id);
    }

    public static Object _lambda$static$59(int id) {
        return type(id);
    }

    public static Object _lambda$static$66(int id) {
        return type(id);
    }

    public static Object _lambda$static$69(int id) {
        return type(id);
    }

    public static Object _lambda$static$72(int id) {
        return type(id);
    }

    public static Object _lambda$static$73(int id) {
        return type(id);
    }

    public static Object _lambda$static$76(int id) {
        return type(id);
    }

    public static Object _lambda$static$77(int id) {
        return type(id);
    }

    public static Object _lambda$static$78(int id) {
        return type(id);
    }

    public static Object _lambda$static$79(int id) {
        return type(id);
    }

    public static Object _lambda$static$80(int id) {
        return type(id);
    }

    public static Object _lambda$static$81(int id) {
        return type(id);
    }

    public static Object _lambda$static$82(int id) {
        return type(id);
    }

    public static Object _lambda$static$83(int id) {
        return type(id);
    }

    public static Object _lambda$static$84(int id) {
        return type(id);
    }

    public static Object _lambda$static$85(int id) {
        return type(id);
    }

    public static Object _lambda$static$86(int id) {
        return type(id);
    }

    public static Object _lambda$static$87(int id) {
        return type(id);
    }

    public static Object _lambda$static$88(int id) {
        return type(id);
    }

    public static Object _lambda$static$89(int id) {
        return type(id);
    }

    public static Object _lambda$static$90(int id) {
        return type(id);
    }

    public static Object _lambda$static$91(int id) {
        return type(id);
    }

    public static Object _lambda$static$92(int id) {
        return type(id);
    }

    public static Object _lambda$static$93(int id) {
        return type(id);
    }

    public static Object _lambda$static$94(int id) {
        return type(id);
    }

    public static Object _lambda$static$95(int id) {
        return type(id);
    }

    public static Object _lambda$static$96(int id) {
        return type(id);
    }

    public static Object _lambda$static$100(int id) {
        return type(id);
    }

    public static Object _lambda$static$101(int id) {
        return type(id);
    }

    public static Object _lambda$static$102(int id) {
        return type(id);
    }

    public static Object _lambda$static$103(int id) {
        return type(id);
    }

    public static Object _lambda$static$104(int id) {
        return type(id);
    }

    public static Object _lambda$static$105(int id) {
        return type(id);
    }

    public static Object _lambda$static$106(int id) {
        return type(id);
    }

    public static Object _lambda$static$107(int id) {
        return type(id);
    }

    public static Object _lambda$static$108(int id) {
        return type(id);
    }

    public static Object _lambda$static$109(int id) {
        return type(id);
    }

    public static Object _lambda$static$110(int id) {
        return type(id);
    }

    public static Object _lambda$static$111(int id) {
        return type(id);
    }

    public static Object _lambda$static$112(int id) {
        return type(id);
    }

    public static Object _lambda$static$113(int id) {
        return type(id);
    }

    public static Object _lambda$static$114(int id) {
        return type(id);
    }

    public static Object _lambda$static$115(int id) {
        return type(id);
    }

    public static Object _lambda$static$116(int id) {
        return type(id);
    }

    public static Object _lambda$static$117(int id) {
        return type(id);
    }

    public static Object _lambda$static$118(int id) {
        return type(id);
    }

    public static Object _lambda$static$119(int id) {
        return type(id);
    }

    public static Object _lambda$static$120(int id) {
        return type(id);
    }

    public static Object _lambda$static$121(int id) {
        return type(id);
    }

    public static Object _lambda$static$122(int id) {
        return type(id);
    }

    public static Object _lambda$static$123(int id) {
        return type(id);
    }

    public static Object _lambda$static$124(int id) {
        return type(id);
    }

    public static Object _lambda$static$125(int id) {
        return type(id);
    }

    public static Object _lambda$static$126(int id) {
        return type(id);
    }

    public static Object _lambda$static$127(int id) {
        return type(id);
    }

    public static Object _lambda$static$128(int id) {
        return type(id);
    }

    public static Object _lambda$static$129(int id) {
        return type(id);
    }

    public static Object _lambda$static$130(int id) {
        return type(id);
    }

    public static Object _lambda$static$131(int id) {
        return type(id);
    }

    public static Object componentValue13(int id) {
        return type(id);
    }

    public static Object componentValue14(int id) {
        return type(id);
    }

    public static Object componentValue15(int id) {
        return type(id);
    }

    public static Object lambdaStatic5(int id) {
        return type(id);
    }

    public static Object lambdaStatic62(int id) {
        return type(id);
    }

    public static Object lambdaStatic63(int id) {
        return type(id);
    }

    public static Object resolveComponent97(int id) {
        return type(id);
    }

    public static Object resolveComponent98(int id) {
        return type(id);
    }

    public static Object resolveComponent99(int id) {
        return type(id);
    }
}
