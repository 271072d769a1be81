/*
 * Turns the seal bitmask of an item stack into display names and draws them in a dark box under
 * the item title, clamped to the screen. overlay does this for the stack under the cursor, with
 * lighting and depth testing off while drawing. nativeBackground and nativeText hook HMI label
 * drawing: when the stack from player.a() has seals, the plain backdrop is skipped and the label
 * text is replaced by the same box.
 */
package unnamed;

import hmi.Utils;

import org.lwjgl.opengl.GL11;

/** Seal lines shared by inventory tooltips and native HMI labels. */
public final class VeilRitualTooltip {
    private static final int BACKGROUND = 0xC0000000;
    private static final int ENCHANT_COLOR = 0xFF9BB7FF;

    private VeilRitualTooltip() {
    }

    /**
     * Names follow bit order in an array sized by the bit count; mask 5 gives the first and third
     * names.
     */
    public static String[] sealNames(iz stack) {
        int mask = VeilRitualEnchant.mask(stack);
        String[] names = new String[Integer.bitCount(mask)];
        int index = 0;
        if ((mask & 1) != 0) names[index++] = "Память камня";
        if ((mask & 2) != 0) names[index++] = "Долг защиты";
        if ((mask & 4) != 0) names[index++] = "Закалка";
        return names;
    }

    public static String sealName(iz stack) {
        String[] names = sealNames(stack);
        return names.length == 0 ? "" : names[0];
    }

    public static int[] position(int x, int y, int screenWidth, int screenHeight, int titleWidth, int sealWidth) {
        return position(x, y, screenWidth, screenHeight, titleWidth, sealWidth, 1);
    }

    /**
     * Keeps a 4-pixel margin; with screenWidth 320, width 100 and x 250, x becomes min(250, 216) =
     * 216, and the lower bound 4 wins on a too-small screen.
     */
    public static int[] position(int x, int y, int screenWidth, int screenHeight, int titleWidth, int sealWidth, int textLines) {
        int width = Math.max(titleWidth, sealWidth);
        return new int[] {
                Math.max(4, Math.min(x, screenWidth - width - 4)),
                Math.max(4, Math.min(y, screenHeight - 12 - 10 * textLines)),
                width
        };
    }

    private static int width(sj font, String title, String[] names) {
        int width = font.a(title);
        for (String name : names) {
            width = Math.max(width, font.a(name));
        }
        return width;
    }

    private static void box(id screen, sj font, String title, String[] names, int x, int y) {
        // The box is 11 pixels for the title plus 10 per seal line, with 3 pixels of padding.
        screen.a(x - 3, y - 3, x + width(font, title, names) + 3,
                y + 11 + 10 * names.length, BACKGROUND, BACKGROUND);
        font.a(title, x, y, 0xFFFFFFFF);
        for (int i = 0; i < names.length; i++) {
            font.a(names[i], x, y + 10 * (i + 1), ENCHANT_COLOR);
        }
    }

    public static void nativeBackground(id screen, int left, int top, int right, int bottom,
                                        int topColor, int bottomColor, gp player) {
        //Without a seal HMI's own backdrop is left completely untouched.
        if (player == null || VeilRitualEnchant.mask(player.a()) == 0) {
            screen.a(left, top, right, bottom, topColor, bottomColor);
        }
    }

    public static void nativeText(sj font, String text, int localX, int localY, int color,
                                  id screen, gp player) {
        String[] names = sealNames(player == null ? null : player.a());
        if (names.length == 0) {
            font.a(text, localX, localY, color);
            return;
        }

        // position clamps in screen coordinates, so the offsets are added before clamping and
        // taken off again for drawing.
        int offsetX = (screen.c - screen.a) / 2;
        int offsetY = (screen.d - screen.i) / 2;
        int[] position = position(localX + offsetX, localY + offsetY, screen.c, screen.d,
                font.a(text), width(font, text, names), names.length);
        box(screen, font, text, names, position[0] - offsetX, position[1] - offsetY);
    }

    /**
     * Draws only when these field checks on the screen pass.
     */
    public static void overlay(id screen, int x, int y) {
        if (screen == null || screen.b == null || screen.b.r != screen
                || screen.b.h == null || screen.b.h.c.i() != null) {
            return;
        }

        iz stack = Utils.hoveredItem(screen, x, y);
        String[] names = sealNames(stack);
        if (names.length == 0) return;
        String title = nh.a().b(stack.l());
        if (title.length() == 0) return;

        sj font = screen.g;
        // Placed 12 pixels right of and above the cursor.
        int[] position = position(x + 12, y - 12, screen.c, screen.d,
                font.a(title), width(font, title, names), names.length);
        // Only states that were on are switched back on afterwards.
        boolean lighting = GL11.glIsEnabled(GL11.GL_LIGHTING);
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        GL11.glDisable(GL11.GL_LIGHTING);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        try {
            box(screen, font, title, names, position[0], position[1]);
        } finally {
            if (lighting) GL11.glEnable(GL11.GL_LIGHTING);
            if (depth) GL11.glEnable(GL11.GL_DEPTH_TEST);
        }
    }
}
