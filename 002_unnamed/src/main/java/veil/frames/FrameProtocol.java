/*
 * Encodes an item frame's state as short text packets starting with '!' and decodes them back into
 * an array of filled flag, entity id, guard and rotation. An empty frame is always "!E10"; a
 * filled one is "!F1" followed by four hex digits of entity id, four of guard and one of rotation,
 * twelve characters in all.
 */
package veil.frames;

public final class FrameProtocol {
    public static final int EFFECT_PLACE = 3000;
    public static final int EFFECT_ADD_ITEM = 3001;
    public static final int EFFECT_ROTATE_ITEM = 3002;
    public static final int EFFECT_REMOVE_ITEM = 3003;
    public static final int EFFECT_BREAK = 3004;

    private FrameProtocol() {
    }

    public static String empty() {
        return "!E10";
    }

    public static String filled(final int entityId, final int guard, final int rotation) {
        if (!valid(entityId, guard, rotation)) {
            throw new IllegalArgumentException("Invalid frame state");
        }
        // Example: entity 255, guard 16, rotation 3 gives "!F100FF00103".
        return "!F1" + hex(entityId, 4) + hex(guard, 4) + hex(rotation, 1);
    }

    public static boolean claims(final String packet) {
        // Only the prefix is checked, so a claimed packet may still decode to null.
        return packet != null && packet.startsWith("!");
    }

    public static int[] decode(final String packet) {
        if (packet == null) {
            return null;
        }
        if (packet.length() == 4 && packet.startsWith("!E1")) {
            return digit(packet.charAt(3)) == 0 ? new int[] {0, 0, 0, 0} : null;
        }
        // Hex digits of either case are accepted; a bad digit makes parse return -1, which valid
        // then rejects.
        if (packet.length() == 12 && packet.startsWith("!F1")) {
            final int entityId = parse(packet, 3, 7);
            final int guard = parse(packet, 7, 11);
            final int rotation = digit(packet.charAt(11));
            return valid(entityId, guard, rotation)
                ? new int[] {1, entityId, guard, rotation}
                : null;
        }
        return null;
    }

    public static boolean valid(final int entityId, final int guard, final int rotation) {
        // These bounds keep each field within its fixed hex width: 32767 is 7FFF and rotation fits
        // one digit.
        return entityId > 0 && entityId <= 32_767 && guard >= 0 && guard <= 32_767
            && rotation >= 0 && rotation < 8;
    }

    public static boolean effect(final int type) {
        return type >= EFFECT_PLACE && type <= EFFECT_BREAK;
    }

    private static String hex(final int value, final int width) {
        String text = Integer.toHexString(value).toUpperCase();
        while (text.length() < width) {
            text = "0" + text;
        }
        return text;
    }

    private static int parse(final String text, final int start, final int end) {
        int value = 0;
        for (int index = start; index < end; index++) {
            final int digit = digit(text.charAt(index));
            if (digit < 0) {
                return -1;
            }
            value = value << 4 | digit;
        }
        return value;
    }

    private static int digit(final char value) {
        return value >= '0' && value <= '9' ? value - '0'
            : value >= 'A' && value <= 'F' ? value - 'A' + 10
                : value >= 'a' && value <= 'f' ? value - 'a' + 10 : -1;
    }
}
