/*
 * On mobile, draws the latest chat lines as its own overlay while the vanilla list draws none,
 * echoes typed lines locally, and opens or closes the Android keyboard as a gc screen appears or
 * goes.
 */
package unnamed;

import java.util.List;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;

/** Draws chat lines as an overlay on mobile. */
public final class VeilMobileChat {
    private static final int CLOSED_TICKS = 240;
    private static final int ROW = 10;
    /**
     * Last state sent to the keyboard, so it is only called on a change.
     */
    private static boolean keyboardOpen;

    private VeilMobileChat() { }

    public static boolean mobile() { return Boolean.getBoolean("veil.mobile"); }

    public static boolean available(Minecraft client) {
        // Parsed as client.l() || (mobile() && ...).
        return client.l() || mobile() && client.f != null && client.h != null;
    }

    /** Opens or closes the platform keyboard together with the chat screen. */
    public static void tick(Minecraft client) {
        if (!Boolean.getBoolean("veil.android.keyboard")) return;
        boolean open = client.r instanceof gc;
        // Opening is deferred in a window smaller than 240 by 200; the state is left unrecorded,
        // so it retries next tick.
        if (open == keyboardOpen || open && (client.d < 240 || client.e < 200)) return;
        keyboardOpen = open;
        int height = Math.max(200, client.e), width = Math.max(240, client.d);
        // The keyboard rectangle is a full-width strip 20 pixels high at the bottom.
        VeilMobileGame.keyboard(open, false, false, 0, height - 20, width, 20, width, height);
    }

    public static void local(Minecraft client, String line) {
        if (!mobile() || client.f == null || client.f.B || client.v == null || line.trim().isEmpty()) return;
        client.v.a("§7<Вы> §f" + line.trim());
    }

    /** On mobile the overlay draws the chat, so the vanilla list draws no lines. */
    public static int vanillaLineCount(List<?> chatLines) {
        return mobile() ? 0 : chatLines.size();
    }

    public static int lineWidth(Minecraft client) {
        if (!mobile() || client.z == null) return 320;
        // Two-thirds viewport plus 4-pixel margins on both sides.
        return Math.max(100, Math.min(320, new qq(client.z, client.d, client.e)
                .a() * 2 / 3 - 8));
    }

    public static void render(uq hud, Minecraft client, List<sw> lines) {
        if (!mobile() || lines.isEmpty() || client.f == null
                || client.r != null && !(client.r instanceof gc)) return;
        boolean open = client.r instanceof gc;
        int height = new qq(client.z, client.d, client.e).b();
        // While open, shows up to five lines that fit above the bottom: height 60 gives 3.
        int count = Math.min(lines.size(), open ? Math.min(5, Math.max(1, (height - 24) / ROW)) : 5);
        int top = open ? height - 17 - count * ROW : 29;
        // Blend state is saved so the finally block restores it.
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        GL11.glEnable(GL11.GL_BLEND); GL11.glBlendFunc(770, 771);
        try {
            for (int i = 0; i < count; i++) {
                // Index 0 lands on the bottom row and index count-1 on the top.
                sw line = lines.get(count - i - 1);
                // Lines stay opaque while chat is open, otherwise they fade out with age.
                int life = open ? 255 : Math.min(255, Math.max(0, (CLOSED_TICKS - line.b) * 8));
                if (life < 8) continue;
                int y = top + i * ROW;
                // Background alpha is three fifths of the text alpha: 255 gives 153.
                hud.a(4, y - 1, 10 + client.q.a(line.a), y + 9, life * 3 / 5 << 24);
                GL11.glEnable(GL11.GL_BLEND);
                client.q.a(line.a, 7, y, life << 24 | 0xffffff);
            }
        } finally { if (!blend) GL11.glDisable(GL11.GL_BLEND); }
    }
}
